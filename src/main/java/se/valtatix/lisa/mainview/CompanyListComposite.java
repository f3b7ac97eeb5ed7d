/*
 * Shows a label above a scrollable, multi-select list of customer companies sorted by name. When
 * the contact directory reports that it is ready, the list is rebuilt on the UI thread, and
 * mCompanies is kept row-aligned with the widget so that a row index maps straight to a customer
 * id. User selections are turned into customer ids and published through the
 * OnCustomerSelectionChanged proxy. When a call is picked, a customer id is resolved from the
 * call's RDNIS, its original RDNIS or its queue number. All customers accessible from that id are
 * then selected, and the call's contact is highlighted.
 */
package se.valtatix.lisa.mainview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import se.valtatix.eventbus.EventBus;
import se.valtatix.i18n.I18nString;
import se.valtatix.lisa.ApplicationEvents;
import se.valtatix.lisa.CallData;
import se.valtatix.lisa.Lisa;
import se.valtatix.lisa.LisaExtensionTracker;
import se.valtatix.lisa.viewablecontact.ViewableContactDirectory;
import se.valtatix.tdp.BotInstrumenter;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.gui.UIHelper;
import se.valtatix.tdp.viewablecontact.ViewableContact;
import se.valtatix.tdp.viewablecontact.ViewableContactUnknown;

public class CompanyListComposite extends Composite {
    
    /**
     * Both the widget and mCompanies are cleared together, and names are added only after sorting,
     * so row i always shows mCompanies.get(i). A customer without a name is shown as its decimal
     * id, for example 42 becomes "42". The list is then resized to its preferred size because a
     * ScrolledComposite does not size its content by itself.
     */
    private ViewableContactDirectory.OnViewableContactDirectoryReady mOnViewableContactDirectoryReady = new ViewableContactDirectory.OnViewableContactDirectoryReady() {
        @Override
        public void onViewableContactDirectoryReady(ViewableContactDirectory directory) {
            UI.asyncExec(new UI.UIRunnable(mCompanyList) {
                @Override
                public void run() {
                    mCompanyList.removeAll();
                    mCompanies.clear();
                    List<Integer> mCustomerIds = mDirectory.getCustomerIds();
                    for (Integer cid : mCustomerIds) {
                        String name = mDirectory.getCustomerName(cid);
                        if (name == null) {
                            name = "" + cid;
                        }
                        mCompanies.add(new Company(cid, name));
                    }
                    Collections.sort(mCompanies);
                    for (Company company : mCompanies) {
                        mCompanyList.add(company.mName);
                    }
                    mCompanyList.setSize(mCompanyList.computeSize(SWT.DEFAULT, SWT.DEFAULT));
                }
            });
        }
    };
    /**
     * A result of -1 is treated as no customer found. RDNIS is tried first, the original RDNIS
     * only if that gave -1, and the queue A-number last. The contact falls back to the queue
     * contact in the same way. Nothing is selected or highlighted unless some customer id was
     * resolved.
     */
    private final LisaExtensionTracker.OnPick mOnPickListener = new LisaExtensionTracker.OnPick() {
        public void onPick(CallData call) {
            int cid = -1;
            ViewableContact contact = null;

            if (call.getCall().getRdnis() != null) {
                cid = mDirectory.getCustomerId(call.getCall().getRdnis());
                contact = call.getRdnisContact();
            }

            if (call.getCall().getOriginalRdnis() != null) {
                if (cid == -1) {
                    cid = mDirectory.getCustomerId(call.getCall().getOriginalRdnis());
                }

                if (contact == null) {
                    contact = call.getRdnisContact();
                }
            }

            if (cid == -1) {
                cid = mDirectory.getCustomerId(call.getCall().getQueue().getAnumber());
            }

            if( contact == null ) {
                contact = mDirectory.getQueueContact(call.getCall().getQueue().getAnumber()); 
            }

            // Selects every customer id the directory reports as accessible from cid, not only cid
            // itself; unknown contacts are never highlighted.
            if (cid != -1) {
                setSelection(mDirectory.getAccessibleCustomerIds(cid));
                if (contact != null && !(contact instanceof ViewableContactUnknown)) {
                    CompanyListComposite.this.mOnHighlightContactProxy.onHighlightContact(contact);
                }
            }
        }
    };

    /**
     * Sorted and compared by name only; compareTo uses String ordering, so names are ordered
     * case-sensitively.
     */
    class Company implements Comparable<Company> {
        final int mCustomerId;
        final String mName;

        Company(Integer cid, String name) {
            mCustomerId = cid;
            mName = name;
        }

        public int compareTo(Company otherCompany) {
            return mName.compareTo(otherCompany.mName);
        }

        @Override
        public boolean equals(Object o) {
            boolean same = false;
            if (o instanceof Company) {
                same = compareTo((Company) o) == 0;
            }
            return same;
        }

        @Override
        public int hashCode() {
            return (mCustomerId + mName).hashCode();
        }
    }

    /**
     * Linear search over the rows; gives -1 when the id is not listed, for example before the
     * directory has loaded.
     */
    private int indexOf(int customerId) {
        for (int i = 0; i < mCompanies.size(); i++) {
            if (mCompanies.get(i).mCustomerId == customerId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps input order, mapping each id to its row; ids not in the list become -1 entries.
     */
    private int[] indexOf(int[] customerIds) {
        int[] result = new int[customerIds.length];
        int i = 0;
        for (int customerId : customerIds) {
            result[i++] = indexOf(customerId);
        }
        return result;
    }

    /**
     * Row-aligned with mCompanyList; the selection listener and indexOf depend on this order.
     */
    private List<Company> mCompanies = new ArrayList<>();
    private Label mCompanyLabel;
    private org.eclipse.swt.widgets.List mCompanyList;
    private ViewableContactDirectory mDirectory;
    private final OnCustomerSelectionChanged mOnCustomerSelectionChangedProxy;
    ApplicationEvents.OnHighlightContact mOnHighlightContactProxy;

    public interface OnCustomerSelectionChanged {
        /**
         * Declared for synchronous execution on the event bus.
         */
        @EventBus.Callback(execution = EventBus.Execution.SYNC)
        void onCustomerSelectionChanged(int[] customerIds);
    }

    public enum BotId implements BotInstrumenter.SWTBotID {
        MULTITENANT_COMPANY_LIST
    }
    
    public CompanyListComposite(Composite parent, int style, Lisa appplication, ViewableContactDirectory viewableContactDirectory, LisaExtensionTracker callHandler) {
        super(parent, style);

        setLayout(UIHelper.createGridLayout(1, false));

        mCompanyLabel = new Label(this, SWT.NONE);
        mCompanyLabel.setFont(ResourceHolder.Fonts.STANDARD_SMALL_BOLD.getFont());
        mCompanyLabel.setText(I18nString.Company.toString());

        // Both scrollbars are allowed; expandHorizontal stretches the list to the viewport width,
        // while its height comes from the explicit setSize after each rebuild.
        ScrolledComposite scroll = new ScrolledComposite(this, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        mCompanyList = new org.eclipse.swt.widgets.List(scroll, SWT.MULTI);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        scroll.setLayoutData(gd);
        scroll.setExpandHorizontal(true);
        scroll.setContent(mCompanyList);
        
        // Set white as scroll composite background 
        Color white = scroll.getDisplay().getSystemColor(SWT.COLOR_WHITE);
        scroll.setBackground(white);

        mDirectory = viewableContactDirectory;

        // Selected row indices are translated into customer ids through mCompanies before
        // publishing; for example rows [0, 2] publish the ids of the first and third sorted
        // companies.
        mCompanyList.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                int[] indexes = mCompanyList.getSelectionIndices();
                int[] selectedCustomerIds = new int[indexes.length];
                for (int i = 0; i < indexes.length; i++) {
                    selectedCustomerIds[i] = mCompanies.get(indexes[i]).mCustomerId;
                }
                mOnCustomerSelectionChangedProxy.onCustomerSelectionChanged(selectedCustomerIds);
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent event) {
            }
        });
        BotInstrumenter botInstrumenter = BotInstrumenter.getInstrumenter(getShell());
        botInstrumenter.setId(mCompanyList, BotId.MULTITENANT_COMPANY_LIST);
        appplication.getEventBus().subscribe(ViewableContactDirectory.OnViewableContactDirectoryReady.class, mOnViewableContactDirectoryReady);
        appplication.getEventBus().subscribe(LisaExtensionTracker.OnPick.class, mOnPickListener);
        mOnCustomerSelectionChangedProxy = appplication.getEventBus().getProxy(OnCustomerSelectionChanged.class);
        mOnHighlightContactProxy = appplication.getEventBus().getProxy(ApplicationEvents.OnHighlightContact.class);
    }

    /**
     * syncExec blocks the caller until the selection is applied. SWT's setSelection sends no
     * selection event, so the ids are published explicitly, exactly as given, including any that
     * have no row.
     */
    void setSelection(final int... customerids) {
        UI.syncExec(new UI.UIRunnable(mCompanyList) {
            @Override
            public void run() {
                mCompanyList.setSelection(indexOf(customerids));
                mOnCustomerSelectionChangedProxy.onCustomerSelectionChanged(customerids);
            }
        });
    }


}
