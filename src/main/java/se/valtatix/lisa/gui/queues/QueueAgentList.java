/*
 * Shows a queue's members as a two-column table of agent and logged-in state, kept current by a
 * queue listener. Each QueueMember is resolved to a ViewableContact through the directory, with an
 * unknown-contact placeholder as the fallback. The table rows are those contacts, while mContacts
 * remembers which member each row came from. Contacts that have an extension tracker get a
 * busy-lamp listener that refreshes their row when the status changes. Disposing the composite
 * unregisters the queue listener and the busy-lamp listeners and frees the context menu.
 */
package se.valtatix.lisa.gui.queues;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TableColumn;

import se.valtatix.i18n.I18nString;
import se.valtatix.lisa.Lisa;
import se.valtatix.lisa.LisaUtil;
import se.valtatix.lisa.gui.BlfStatusListener;
import se.valtatix.lisa.gui.ContactRightClickMenu;
import se.valtatix.lisa.gui.table.AbstractTableModel;
import se.valtatix.lisa.gui.table.SortableColumn;
import se.valtatix.lisa.gui.table.StringSorter;
import se.valtatix.lisa.gui.table.TypeSafeTable;
import se.valtatix.lisa.viewablecontact.ViewableContactDirectory;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.viewablecontact.ViewableContact;
import se.valtatix.tdp.viewablecontact.ViewableContactUnknown;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.Queue;
import se.valtatix.topclient.QueueListener;
import se.valtatix.topclient.QueueListenerAdapter;
import se.valtatix.topclient.QueueMember;
import se.valtatix.topclient.facade.ExtensionTracker;

public class QueueAgentList extends Composite {
    /**
     * The model must exist before the table can use it, and its constructor creates the columns.
     * Current members are loaded before the listener is registered, and from then on changes
     * arrive through mQueueListener.
     */
    public QueueAgentList(Composite parent, Queue queue, final Lisa lisa, final ViewableContactDirectory directory) {
        super(parent, 0);
        this.setLayout(new FillLayout());
        mDirectory = directory;
        mTable = new TypeSafeTable<>(this, SWT.FULL_SELECTION);
        mTable.setLinesVisible(true);

        mTableModel = new QueueAgentModel(mTable);
        mTable.setTableModel(mTableModel);
        mTable.setHeaderVisible(true);

        Menu menu = new Menu(mTable);
        final ContactRightClickMenu contactRightClickMenu = new ContactRightClickMenu(menu, lisa);

        // Each time a menu is requested for the table, the items are rebuilt for the current
        // selection before the menu is attached.
        mTable.addTableMenuListener(new TypeSafeTable.TableMenuListener<ViewableContact>() {
            @Override
            public void onTableMenu(List<ViewableContact> selected) {
                contactRightClickMenu.prepareMenuItems(selected);
                mTable.setMenu(menu);
            }
        });
        
        for(QueueMember member : queue.getMembers()){
            mTableModel.add(member);
        }

        // Removing the listener on dispose stops queue callbacks from posting updates to a model
        // whose table is gone.
        queue.addQueueListener(mQueueListener);
        addDisposeListener(e -> {
            queue.removeQueueListener(mQueueListener);
            for(QueueMemberBlfListener listener : mTableModel.maExtensionListeners.values()){
                listener.dispose();
            }
            menu.dispose();
        });
    }

    /**
     * Every callback hands its model change to UI.asyncExec, so the table and model are changed
     * only inside those runnables and never directly from the callback.
     */
    QueueListener mQueueListener = new QueueListenerAdapter() {
        public void onNewQueueMember(final QueueMember qm) {
            UI.asyncExec(new UI.UIRunnable() {
                @Override
                public void run() {
                    mTableModel.add(qm);
                }
            });
        }

        public void onRemovedQueueMember(final QueueMember qm) {
            UI.asyncExec(new UI.UIRunnable() {
                @Override
                public void run() {
                    mTableModel.remove(qm);
                }
            });
        }

        public void onQueueMemberUpdate(final QueueMember qm) {
            UI.asyncExec(new UI.UIRunnable() {
                @Override
                public void run() {
                    mTableModel.onMemberUpdated(qm);
                }
            });
        }
    };

    final QueueAgentModel mTableModel;
    static final String CONTACT_KEY = "contact";
    final ViewableContactDirectory mDirectory;
    final TypeSafeTable<ViewableContact, QueueAgentModel> mTable;

    /**
     * Rows are ViewableContact objects; the model also keeps the member for each contact and the
     * busy-lamp listener for each contact.
     */
    class QueueAgentModel extends AbstractTableModel<ViewableContact> {
        public QueueAgentModel(TypeSafeTable table) {
            super(table);
            mAgentsColumn = new SortableColumn<ViewableContact>(table, SWT.LEFT);
            mAgentsColumn.setSorter(new StringSorter<>(mAgentsColumn, this));
            mAgentsColumn.setText(I18nString.Agent.toString());
            mAgentsColumn.setWidth(150);

            mLoggedInColumn = new SortableColumn<>(table, SWT.CENTER);
            mLoggedInColumn.setSorter(new StringSorter<>(mLoggedInColumn, this));
            mLoggedInColumn.setText(I18nString.Logged_in.toString());
            mLoggedInColumn.setWidth(50);
        }

        @Override
        public Image getImage(TableColumn column, ViewableContact contact) {
            Image image = null;
            if(column == mAgentsColumn) {
                image = contact.getImage(ResourceHolder.ImageSizes.TINY);
            }
            return image;
        }

        @Override
        public String getText(TableColumn column, ViewableContact contact) {
            String text = "";
            if(column == mAgentsColumn) {
                text = LisaUtil.formatCallerNameAndNumber(contact, contact.getAnumber());
            } else if(column == mLoggedInColumn) {
                // Finds the member whose contact is this same object, using reference equality, by
                // scanning every entry. This costs time linear in the number of members for each
                // cell drawn, and an empty string is shown when no entry matches.
                for(Map.Entry<QueueMember,ViewableContact> entry:mContacts.entrySet()){
                    if(entry.getValue()==contact){
                        text = entry.getKey().isLoggedin() ? I18nString.Yes.toString() : I18nString.No.toString();
                    }
                }
            }
            return text;
        }

        /**
         * Prefers the contact linked to the member's extension and falls back to a directory
         * lookup by number. If both yield null, a placeholder built from the number is used, so a
         * row is always added.
         */
        public void add(QueueMember member) {
            ViewableContact contact;
            Extension ext = member.getExtension();
            if(ext != null) {
                contact = mDirectory.getViewableContactFromExtension(ext);
            } else {
                contact = mDirectory.getContact(member.getAnumber());
            }

            if(contact == null) {
                contact = new ViewableContactUnknown(member.getAnumber());
            }

            mContacts.put(member,contact);
            add(contact);
        }

        /**
         * Only contacts with an extension tracker get a busy-lamp listener, which is stored so
         * that remove can dispose of it later.
         */
        @Override
        public void add(ViewableContact contact){
            ExtensionTracker extension = contact.getExtensionTracker();
           if(extension != null){
               maExtensionListeners.put(contact, new QueueMemberBlfListener(contact));
           }
           super.add(contact);
        }

        /**
         * Drops the mapping first and then removes the row for the contact that was mapped.
         */
        public void remove(QueueMember member) {
            ViewableContact contact = mContacts.remove(member);
            remove(contact);
        }

        @Override
        public void remove(ViewableContact member) {
            // Disposing the listener stops its status updates for a row that is leaving the table.
            QueueMemberBlfListener listener = maExtensionListeners.remove(member);
            if(listener!=null){
                listener.dispose();
            }
            super.remove(member);
        }

        /**
         * Refreshes the row of the member's contact without rebuilding it, which is enough for
         * changes such as the logged-in state.
         */
        private void onMemberUpdated(QueueMember qm){
            mTable.onRowUpdatedAsync(mContacts.get(qm));
        }
      
        final HashMap<ViewableContact, QueueMemberBlfListener> maExtensionListeners = new HashMap<>();
        /**
         * Keyed by the member as received; updates and removals must pass a member that is equal
         * to the one added, or the lookup finds nothing.
         */
        final HashMap<QueueMember,ViewableContact> mContacts = new HashMap<>();
        final SortableColumn<ViewableContact> mAgentsColumn;
        final SortableColumn<ViewableContact> mLoggedInColumn;

    }
    
    /**
     * Listens to the contact's extension tracker; a status change only triggers a row refresh.
     */
    class QueueMemberBlfListener extends BlfStatusListener{
        final ViewableContact mContact;

        QueueMemberBlfListener(ViewableContact contact) {
            super(contact.getExtensionTracker(), null);
            mContact = contact;
        }

        /**
         * The image argument is not used, because getImage reads the current image from the
         * contact whenever the row is redrawn.
         */
        @Override
        protected void updateImage(ResourceHolder.SizedImages image) {
            mTable.onRowUpdatedAsync(mContact);
        }
    }
}
