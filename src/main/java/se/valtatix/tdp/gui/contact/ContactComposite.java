/*
 * Shows one contact in a scrollable panel: an avatar and name header, a separator, a grid of
 * fields, and a bottom row that switches between an edit button and Cancel/Save. setContactAdapter
 * loads a contact. It decides whether the contact is editable from its type, asks
 * ContactUpdateCallback for update permission, and fills the header and the fields. In edit mode,
 * Save gathers the changed fields into the shared ContactUpdater, which also receives avatar
 * changes through the header's AvatarReplaceCallback, and hands it to the callback on a background
 * thread. The result comes back on the UI thread and either commits or rolls back the edits.
 * recalculate keeps the scroll minimum size in step with the content after every layout change.
 */
package se.valtatix.tdp.gui.contact;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.homeapiclient.dao.ContactUpdater;
import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ContactAvatarCache;
import se.valtatix.tdp.ContactDirectory;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.DummyContact;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.RuntimeConfig;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.gui.FlatButton;
import se.valtatix.tdp.gui.UIHelper;
import se.valtatix.tdp.viewablecontact.ContactAdapter;
import se.valtatix.topclient.facade.ExtensionTracker;

public class ContactComposite extends ScrolledComposite
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ContactComposite.class);
    /**
     * Single-column content composite shown by the scrolled pane; every section is a child of it,
     * in build order.
     */
    Composite mWrapper;

    /**
     * Hooks supplied by the owner to save edits and to gate editing; hasUpdatePermission can
     * receive a null contact when the adapter carries none.
     */
    public interface ContactUpdateCallback
    {
        /**
         * Called on the uploader thread, not the UI thread, with the current contact and the
         * accumulated updater; the returned flag selects commit or failure handling.
         */
        boolean onUpdate(Contact contact, ContactUpdater contactUpdater);
        boolean hasUpdatePermission(Contact contact);
    }

    /**
     * contactUpdater may be null, in which case update permission is always false and the button
     * row stays hidden.
     */
    public ContactComposite(
            Composite parent, 
            int style, 
            ContactCompositeListener contactCompositeListener,
            ContactUpdateCallback contactUpdater,
            Application application)
    {
        // Both scroll bars are always requested on top of the caller's style.
        super(parent, style | SWT.H_SCROLL | SWT.V_SCROLL);
        // Forces the background onto every child so the panel reads as one surface; white is
        // skipped in high-contrast mode so the system colours stay.
        setBackgroundMode(SWT.INHERIT_FORCE);
        
        if(!getDisplay().getHighContrast())
            setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
        
        mWrapper = new Composite(this, SWT.NONE);
        setContent(mWrapper);
        // Drawing stays off until setContactAdapter queues setRedraw(true), so the half-built
        // panel is never painted.
        setRedraw(false);
        // With both expand flags set, the content fills the viewport, and scroll bars appear only
        // when the viewport is smaller than the minimum size set by recalculate.
        setExpandHorizontal(true);
        setExpandVertical(true);      
        mContactCompositeListener = contactCompositeListener;
        mContactUpdaterCb = contactUpdater;
        mApplication = application;
        mWrapper.setLayout(UIHelper.createGridLayout(1, true));
               
        // build() must run after the fields above are assigned, because buildBottom passes
        // mContactCompositeListener to the fields composite.
        build();
        
        ControlAdapter resizeListener = new ControlAdapter()
        {
            @Override
            public void controlResized(ControlEvent event)
            {
                recalculate();
            }
        };
        addControlListener(resizeListener);
        
        // Deferred until queued events run, so the first measurement happens once the shell has
        // given this control its real size.
        UI.asyncExec(new UI.UIRunnable(this)
        {
            @Override
            public void run()
            {
                recalculate();
                mWrapper.layout(true, true);
            }
        });

    }
    
    /**
     * Measures the content at its natural width, then again at a width capped at 350 so wide text
     * wraps and the height grows instead. For example, a natural width of 500 gives the height
     * measured at 350, while a width of 200 is measured unchanged. The result becomes the scroll
     * minimum, then the shell re-lays out this control and its content.
     */
    private void recalculate()
    {
        Point contentSize = getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT);
        contentSize = getContent().computeSize(Math.min(350, contentSize.x), SWT.DEFAULT);
        setMinSize(contentSize);
        getShell().layout(new Control[]{this, getContent()});
    }
    
    /**
     * Sections go top to bottom into the one-column grid, so this order is the visual order;
     * setEditMode(false) comes last because it touches widgets created by every builder.
     */
    private void build()
    {   
        buildTop();
        buildSeparator();
        buildBottom();
        buildEditButton();
        setEditMode(false);
    }
    
    private void buildTop()
    {
        GridData topData = new GridData();
        topData.grabExcessHorizontalSpace = true;
        topData.horizontalAlignment = GridData.FILL;
        topData.grabExcessVerticalSpace = false;
        topData.verticalAlignment = GridData.FILL;
        mHeader = new ContactHeader(mWrapper, SWT.NONE, mAvatarReplaceCallback);
        mHeader.setLayoutData(topData);
    }
    
    private void buildSeparator()
    {
        Label separator = new Label(mWrapper, SWT.SEPARATOR | SWT.HORIZONTAL);
        GridData separatorData = new GridData(GridData.FILL, GridData.FILL, true, false);
        separator.setLayoutData(separatorData);
    }
    
    private void buildBottom()
    {
        mContactFieldsComposite = new ContactFieldsComposite(mWrapper, SWT.NONE, mContactCompositeListener);
        // Only the fields section grabs extra vertical space, and it is pinned to the top, so
        // leftover height falls below it.
        GridData contactFieldsData = new GridData(GridData.FILL, SWT.TOP, true, true);
        mContactFieldsComposite.setLayoutData(contactFieldsData);
    }
    
    private void buildEditButton()
    {
        // Hidden until setContactAdapter finds update permission; it sits at the bottom right of
        // the grid.
        mBottomButtonComposite = new Composite(mWrapper, SWT.NONE);
        RowLayout rowLayout = new RowLayout();
        rowLayout.marginWidth = 10;
        rowLayout.marginHeight = 5;
        mBottomButtonComposite.setLayout(rowLayout);
        mBottomButtonComposite.setVisible(false);        
        mBottomButtonComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, false));
        
        // Holds the failure label, Cancel and Save in three columns; this row is shown in edit
        // mode and mEdit outside it.
        mSaveButtons = new Composite(mBottomButtonComposite, SWT.NONE);
        mSaveButtons.setLayout(new GridLayout(3, false));
        mSaveButtons.setLayoutData(new RowData());
        mSaveFailedLabel = new Label(mSaveButtons, SWT.RIGHT);
        mSaveFailedLabel.setText(I18nString.Save_Contact_Failed.toString());
        mSaveFailedLabel.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
        mSaveFailedLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, true, 1, 1));
        // Shown only after a failed save; Save and Cancel hide it again.
        mSaveFailedLabel.setVisible(false);
        mCancel = new Button(mSaveButtons, SWT.PUSH);
        mCancel.setText(I18nString.Cancel.toString());
        mCancel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
        mCancel.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                rollbackChanges(true);
            }
        });
        
        mSave = new Button(mSaveButtons, SWT.PUSH);
        mSave.setText(I18nString.Save.toString());
        mSave.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
        mSave.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                saveChanges();
            }
        });

        // Image-only button, so it gets a tooltip and an accessible name; it reacts on mouse down,
        // not on selection.
        mEdit = new FlatButton(mBottomButtonComposite);
        mEdit.setImage(ResourceHolder.Images.EDIT_CONTACT.getImage());
        mEdit.setLayoutData(new RowData());        
        mEdit.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseDown(MouseEvent e)
            {
                setEditMode(true);
            }
        });
        mEdit.setToolTipText(I18nString.Edit_Contact.toString());
        mEdit.getAccessible().addAccessibleListener(new AccessibleAdapter()
        {
            @Override
            public void getName(AccessibleEvent ae)
            {
                ae.result = I18nString.Edit_Contact.toString();
            }
        });
    }
    
    /**
     * Restores fields and avatar to their last committed state; exitEditMode true leaves edit
     * mode, false stays in it, as after a failed save of an existing contact.
     */
    private void rollbackChanges(boolean exitEditMode)
    {
        mSaveFailedLabel.setVisible(false);
        mContactFieldsComposite.rollbackFields();
        mHeader.rollbackAvatar();
        mContactUpdater = new ContactUpdater();
        setEditMode(!exitEditMode);
    }
    /**
     * Makes the current field values and avatar the baseline for later rollbacks, then leaves or
     * stays in edit mode as requested.
     */
    private void commitChanges(boolean exitEditMode)
    {
        mContactFieldsComposite.commitFields();
        mHeader.commitAvatar();
        setEditMode(!exitEditMode);
    }
    private void saveChanges()
    {
        mSaveFailedLabel.setVisible(false);
        // Controls stay disabled until the upload finishes or nothing turns out to need saving.
        setControlsEnabled(false);
        
        // A new contact has no stored values to compare against, so every field is marked dirty
        // and sent.
        if(contactIsNew())
            mContactFieldsComposite.markAllAsDirtyFields();
            
        
        Map<String, String> dirtyFields = mContactFieldsComposite.getDirtyFields();
        
        if(contactIsNew())
        {
            // The type travels as a field keyed by the enum's simple name, and its value is
            // upper-cased to match a constant, e.g. "personal" becomes PERSONAL. For a new contact
            // this entry must be present and valid, otherwise toUpperCase or valueOf throws.
            Contact.ContactType ct =
                    Contact.ContactType.valueOf(dirtyFields.get(Contact.ContactType.class.getSimpleName()).toUpperCase());
            
            // The new contact is rebuilt as an unbound copy with the chosen type before upload.
            mContact = createUnboundContact(mContact, ct);
        }
        // The type entry is removed so it is never sent as an ordinary field.
        dirtyFields.remove(Contact.ContactType.class.getSimpleName());
        
        // Avatar changes recorded on mContactUpdater since the last commit or rollback go out
        // with these fields.
        mContactUpdater.setFields(dirtyFields);
        
        // doUpdate false means there is nothing to send; the controls are re-enabled at once and
        // edit mode is kept.
        if(mContactUpdater.doUpdate())
        {
            asyncUploadContactFields(mContactUpdater);
        }
        else
        {
            LOGGER.info("Nothing to save");
            setControlsEnabled(true);
        }
    }
    private void setControlsEnabled(boolean enabled)
    {
        mSave.setEnabled(enabled);
        mCancel.setEnabled(enabled);
        mHeader.setEnabled(enabled);
        mContactFieldsComposite.setEnabled(enabled);
    }
    /**
     * Switches the bottom row between the edit button and the save row. Setting RowData.exclude
     * along with visibility keeps the hidden one from taking space. The header's left column is
     * then matched to the fields' widest label column, and the scroll minimum is recomputed.
     */
    private void setEditMode(boolean editMode)
    {
        mContactFieldsComposite.setEditMode(editMode);
        ((RowData)mSaveButtons.getLayoutData()).exclude = !editMode;
        ((RowData)mEdit.getLayoutData()).exclude = editMode;        
        mSaveButtons.setVisible(editMode);
        mEdit.setVisible(!editMode);
        mHeader.setEditMode(editMode);
        
        // Only the bottom row is re-laid out, since that is where exclusion changed.
        mBottomButtonComposite.getParent().layout(new Control[] {mBottomButtonComposite} );
        mHeader.setLeftColumnWidth(mContactFieldsComposite.getMaxWidth());
        recalculate();
    }
    
    /**
     * Runs the save callback on a daemon thread, so a slow call neither blocks the UI nor keeps
     * the process alive; the outcome is applied back on the UI thread.
     */
    private void asyncUploadContactFields(final ContactUpdater contactUpdater)
    {
        new Thread()
        {
            {
                setDaemon(true);
                setName("contact-uploader-thread");
            }
            
            @Override
            public void run()
            {
                // Blocking call made off the UI thread; no widget is touched here.
                boolean success = mContactUpdaterCb.onUpdate(mContact, contactUpdater);
                
                // Every widget change is posted back to the UI thread.
                UI.asyncExec(new UI.UIRunnable(mContactFieldsComposite)
                {
                    @Override
                    public void run()
                    {
                        // Re-enabled for both outcomes.
                        setControlsEnabled(true);        
                        if(success)
                        {
                            // Success commits the new values and leaves edit mode.
                            commitChanges(true);
                            mContactUpdater = new ContactUpdater();
                            // A newly created contact is swapped for the stored one found by its
                            // callable number, so later saves target that record; if none is
                            // found, the unbound copy stays.
                            if(contactIsNew())
                            {
                                try
                                {
                                    Contact contact = 
                                            mApplication.getComponent(ContactDirectory.class)
                                                .lookupBestMatch(Utils.getCallableNumber(mContact));
                                    
                                    if(contact != null)
                                    {
                                        mContact = contact;
                                    }
                                    else
                                    {
                                        LOGGER.warn("Failed to look up personal contact");
                                    }
                                        
                                }
                                catch(InterruptedException e)
                                {
                                    LOGGER.error("Interrupted while looking up personal contact", e);
                                }
                                
                            }
                        }
                        else
                        {
                            // On failure a new contact keeps the entered values as its baseline so
                            // the user can retry, while an existing contact reverts to its last
                            // committed state; both stay in edit mode.
                            if(contactIsNew())
                                commitChanges(false);
                            else
                                rollbackChanges(false);
                                
                            mSaveFailedLabel.setVisible(true);
                            LOGGER.warn("Failed to save contact");
                        }
                        
                    }
                });
            }
        }.start();
        
    }
    
    /**
     * A null contact is never new; only an id equal to "0" counts as new.
     */
    private boolean contactIsNew()
    {
        return mContact != null && "0".equals(mContact.getId());
    }
    
    /**
     * Overload with no custom fields.
     */
    public void setContactAdapter(ContactAdapter contact, boolean edit)
    {
        setContactAdapter(contact, null, edit);
    }
    
    /**
     * Replaces the shown contact. A null adapter clears mContact and leaves the widgets as they
     * were, apart from re-layout and turning redraw back on. editMode enters edit mode only when
     * the callback grants update permission.
     */
    public void setContactAdapter(ContactAdapter contactAdapter, List<String> customFields, boolean editMode)
    {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        
        boolean hasUpdatePermission = false;
        
        if(contactAdapter == null)
        {
            mContact = null;
        }
        else
        {
            if(contactAdapter.getContact() != null)
            {
                if(contactAdapter.getContact().getType() == Contact.ContactType.GLOBAL)
                {
                    // Global contacts are not edited in place: a PERSONAL copy becomes mContact,
                    // and that copy is what a save sends.
                    mContact = createUnboundContact(contactAdapter.getContact(), Contact.ContactType.PERSONAL);
                    setEditable(true);
                }
                else if(mApplication.getComponent(RuntimeConfig.class).multiTenantMode.get()
                        && contactAdapter.getContact().getType() == Contact.ContactType.EXTRA)
                {
                    // EXTRA contacts are editable only in multi-tenant mode; otherwise they fall
                    // through to the branch below and are read-only.
                    mContact = contactAdapter.getContact();
                    setEditable(true);
                }
                else
                {
                    mContact = contactAdapter.getContact();
                    Contact.ContactType ct = contactAdapter.getContact().getType();
                    // Editable only for PERSONAL, SHARED and BOUND types.
                    setEditable(ct == Contact.ContactType.PERSONAL || ct == Contact.ContactType.SHARED || ct == Contact.ContactType.BOUND);
                }
            }
            else
            {
                mContact = null;
            }
            
            // Without a callback there is never update permission, so the button row stays hidden.
            if(mContactUpdaterCb != null)
                hasUpdatePermission = mContactUpdaterCb.hasUpdatePermission(mContact);
            else
                hasUpdatePermission = false;
        
            mContactFieldsComposite.setContactAdapter(contactAdapter);
            // Applied after setEditable, so permission decides the row's visibility even for an
            // editable type.
            mBottomButtonComposite.setVisible(hasUpdatePermission);
            
            // Standard fields are gathered in mapping order, which the LinkedHashMap keeps. Null
            // values are skipped, and an ANUMBER value that ContactDirectory2 reports as a
            // flow-free number is dropped.
            for(ContactFieldsComposite.LabelMapping lm : ContactFieldsComposite.LabelMapping.mapping)
            {
                String value = contactAdapter.getValueForColumn(lm.mField, null);
                boolean isFlowFreeNumber = lm.mField.equals(Contact.CommonFields.ANUMBER.toString()) && ContactDirectory2.isFlowFreeNumber(value);
                
                if(value != null && !isFlowFreeNumber)
                    fields.put(lm.mField, value);
            }
            
            // Custom fields default to "" so each one always gets an entry, even when the contact
            // lacks it.
            if(customFields != null)
            {
                for(String cf : customFields)
                    fields.put(cf, contactAdapter.getValueForColumn(cf, ""));
            }
            
            // getAvatar returns an image to show now and may later call back with another;
            // setAvatar ignores null. The callback checks disposal because it can arrive after the
            // header is gone, and it commits so a later rollback keeps the loaded image.
            mHeader.setAvatar(contactAdapter.getAvatar(new ContactAvatarCache.AvatarCallback()
            {
                @Override
                public void onAvatar(Image image)
                {
                    if(image != null && !mHeader.isDisposed())
                    {
                        mHeader.setAvatar(image);
                        mHeader.commitAvatar();
                    }
                }
            }));
            
            // The immediate avatar becomes the committed baseline.
            mHeader.commitAvatar();
            
            // The type is passed only for a new contact; existing contacts get null.
            final Contact.ContactType contactType = contactIsNew() ? mContact.getType() : null;
            setFields(
                    contactAdapter.getFormattedName(),
                    contactAdapter.getFormattedTitle(),
                    fields,
                    contactType);
            
            mHeader.mNameTitleComposite.setOperatorMessage(contactAdapter.getCurrentOperatorMessage());
            mHeader.mNameTitleComposite.setCurrentProfileStatus(contactAdapter.getCurrentProfileStatus());
            ExtensionTracker extension = contactAdapter.getExtensionTracker();
            if(extension != null)
                mHeader.mNameTitleComposite.monitorExtension(contactAdapter, extension);
        }
        // Runs for null and non-null adapters alike.
        mHeader.setLeftColumnWidth(mContactFieldsComposite.getMaxWidth());
        
        layout(true, true);
        // Redraw was switched off in the constructor and is re-enabled only after queued events,
        // so the new layout is painted once.
        UI.asyncExec(new UI.UIRunnable(mHeader, mContactFieldsComposite)
        {
            @Override
            public void run()
            {
                setRedraw(true);
            }
        });
        
        if(hasUpdatePermission && editMode)
            setEditMode(true);
    }
    
    /**
     * Copies every field value of contact into a fresh DummyContact of the requested type; the
     * source contact is not modified.
     */
    private Contact createUnboundContact(Contact contact, Contact.ContactType contactType)
    {
        DummyContact dummyContact = new DummyContact(null, contactType, null);
        
        for(String key : contact.getFieldKeys())
            dummyContact.addField(key, contact.getField(key).getValue());
        
        return dummyContact;
    }
    
    private void setFields(String name, String title, Map<String, String> fields, Contact.ContactType contactType)
    {
        mHeader.mNameTitleComposite.setName(name);
        mHeader.mNameTitleComposite.setTitle(title);
        
        mContactFieldsComposite.setFields(mApplication, fields, contactType);
    }
    
    /**
     * Field initializers run before the constructor body, so this callback and mContactUpdater
     * exist when build() hands the callback to ContactHeader. Avatar changes are only recorded on
     * mContactUpdater here and are sent with the next save.
     */
    private final ContactHeader.AvatarReplaceCallback mAvatarReplaceCallback = new ContactHeader.AvatarReplaceCallback()
    {
        // Loads the file, shows its first frame and records the file on the updater; a file with
        // no frames returns false and changes nothing.
        private boolean handleUpload(File file)
        {
            boolean success = false;
            
            ImageLoader il = new ImageLoader();
            ImageData[] data = il.load(file.getAbsolutePath());
            
            if(data.length > 0)
            {
                final Image image = new Image(null, data[0]);

                try
                {
                    mHeader.setAvatar(image);
                    mContactUpdater.updateAvatar(file);
                    
                    success = true;
                }
                finally
                {
                    // The label shows the rounded image made by setAvatar, so this decoded source
                    // is released in every case.
                    image.dispose();    
                }
                
            }
            return success;
        }

        // Removal is always reported as a success.
        private boolean handleRemove()
        {
            mContactUpdater.removeAvatar();
            return true;
        }

        // null means remove, a File means upload, and any other object is refused with false.
        @Override
        public boolean handle(Object avatar)
        {
            if(avatar == null)
                return handleRemove();
            else if(avatar instanceof File)
                return handleUpload((File)avatar);
            else
                return false;
        }
    };
    
    private ContactFieldsComposite mContactFieldsComposite;
    private final ContactCompositeListener mContactCompositeListener;
    private final ContactUpdateCallback mContactUpdaterCb;

    /**
     * Shows or hides the whole bottom row, and its children as far as edit mode allows;
     * GridData.exclude keeps a hidden row from taking space.
     */
    private void setEditable(boolean editable)
    {
        ((GridData)mBottomButtonComposite.getLayoutData()).exclude = !editable;
        mBottomButtonComposite.setVisible(editable);
        for(Control c : mBottomButtonComposite.getChildren())
            c.setVisible(editable && !((RowData)c.getLayoutData()).exclude);
    }
    
    /**
     * Updater for pending changes, replaced after a successful save or a rollback; saveChanges
     * sets its fields and the avatar callback adds to it.
     */
    private ContactUpdater mContactUpdater = new ContactUpdater();
    private final Application mApplication;
    
    /**
     * Contact being shown or edited; null when there is none. It is replaced by a copy for global
     * contacts and by the stored record after a new contact is saved.
     */
    private Contact mContact;
    private ContactHeader mHeader;
    private FlatButton mEdit;
    private Composite mSaveButtons;
    private Button mCancel;
    private Button mSave;
    private Composite mBottomButtonComposite;
    private Label mSaveFailedLabel;

}
