/*
 * Shows a contact's company description in a white multi-line text panel and, when editing is
 * allowed, lets the user switch into edit mode, then save or cancel. The constructor builds the
 * field, adds the buttons if permitted, and calls updateCompanyComposite, the single refresh every
 * mode change goes through for text, editability, button visibility and layout. The last saved
 * description is stored on the text widget and restored on each refresh. Saving sends a changed
 * description through a ContactUpdater and the update callback on a background thread, then
 * returns to the UI thread to commit the value or show a failure label.
 */
package se.valtatix.tdp.gui.contact;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.homeapiclient.dao.ContactUpdater;
import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.gui.FlatButton;
import se.valtatix.tdp.viewablecontact.ContactAdapter;

public class CompanyComposite extends Composite {

    private static final Logger LOGGER = LoggerFactory.getLogger(CompanyComposite.class);

    /**
     * The same key names the widget data slot holding the saved description and the field entry in
     * the map given to ContactUpdater.
     */
    private final static String DESCRIPTION_KEY = Contact.CommonFields.CUSTOMER_DESCRIPTION.toString();

    private final ContactAdapter mContactAdapter;
    private final ContactUpdater mContactUpdater = new ContactUpdater();
    private final ContactComposite.ContactUpdateCallback mContactUpdateCallback;
    private boolean mEditMode = false;
    /**
     * Fixed at construction; when false the button widgets are never created and stay null, so
     * every use of them sits behind this flag.
     */
    private boolean mAllowedToEdit;

    private Composite mFieldsComposite;
    private Text mDescriptionText;

    private Composite mEditButtonsComposite;
    private FlatButton mEdit;
    private Button mSave;
    private Button mCancel;
    private Label mSaveFailedLabel;

    public CompanyComposite(Composite parent, ContactAdapter contactAdapter, ContactComposite.ContactUpdateCallback contactUpdateCallback, boolean allowedToEdit) {
        super(parent, SWT.NONE);
        mContactAdapter = contactAdapter;
        mContactUpdateCallback = contactUpdateCallback;
        mAllowedToEdit = allowedToEdit;

        setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
        setLayoutData(new GridData(SWT.DEFAULT, SWT.DEFAULT, true, true));
        setLayout(new GridLayout());

        // Fields and buttons must exist before the refresh, which reads the text widget and the
        // buttons' layout data.
        buildCompanyFields();
        if(mAllowedToEdit) {
            buildEditButtons();
        }
        updateCompanyComposite();
    }

    private void buildEditButtons() {
        mEditButtonsComposite = new Composite(this, SWT.NONE);
        mEditButtonsComposite.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false));

        // Four columns hold the failure label, Cancel, Save and Edit; the label grabs the spare
        // width and aligns to its end, pushing the buttons right.
        final GridLayout layout = new GridLayout(4, false);
        layout.marginRight = 10;
        mEditButtonsComposite.setLayout(layout);
        mEditButtonsComposite.setBackground(getBackground());

        mSaveFailedLabel = new Label(mEditButtonsComposite, SWT.RIGHT);
        mSaveFailedLabel.setLayoutData(new GridData(
            SWT.END, SWT.CENTER, true, true, 1, 1));
        mSaveFailedLabel.setText(I18nString.Save_Contact_Failed.toString());
        mSaveFailedLabel.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
        // Stays hidden until a save reports failure.
        mSaveFailedLabel.setVisible(false);

        mCancel = new Button(mEditButtonsComposite, SWT.PUSH);
        mCancel.setLayoutData(new GridData(
            SWT.END, SWT.CENTER, false, false, 1, 1));
        mCancel.setText(I18nString.Cancel.toString());
        mCancel.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent event) {
                // Leaving edit mode refreshes from the stored description, so typed but unsaved
                // text is replaced when one is stored.
                setEditMode(false);
            }
        });

        mSave = new Button(mEditButtonsComposite, SWT.PUSH);
        mSave.setLayoutData(new GridData(
            SWT.END, SWT.CENTER, false, false, 1, 1));
        mSave.setText(I18nString.Save.toString());
        mSave.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent event) {
                saveChanges();
            }
        });

        mEdit = new FlatButton(mEditButtonsComposite);
        mEdit.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        mEdit.setImage(ResourceHolder.Images.EDIT_CONTACT.getImage());
        mEdit.setBackground(getBackground());
        mEdit.setToolTipText(I18nString.Edit_Contact.toString());
        mEdit.addMouseListener(new MouseAdapter() {
            @Override public void mouseDown(MouseEvent e) {
                // Pressing the edit image enters edit mode, which swaps it for Save and Cancel.
                setEditMode(true);
            }
        });
    }

    private void buildCompanyFields() {

        mFieldsComposite = new Composite(this, SWT.NONE);
        mFieldsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        mFieldsComposite.setBackground(getBackground());
        final GridLayout companyFieldsLayout = new GridLayout(2, false);
        mFieldsComposite.setLayout(companyFieldsLayout);

        final Label descriptionLabel = new Label(mFieldsComposite, SWT.NONE);
        final GridData descriptionLabelData = new GridData(SWT.DEFAULT, SWT.TOP, false, false);
        descriptionLabel.setLayoutData(descriptionLabelData);
        descriptionLabel.setText(I18nString.Information.toString() + ":");
        descriptionLabel.setBackground(getBackground());
        descriptionLabel.setFont(ResourceHolder.Fonts.STANDARD_TINY.getFont());
        descriptionLabel.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));

        mDescriptionText = new Text(mFieldsComposite, SWT.MULTI | SWT.WRAP);
        mDescriptionText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        mDescriptionText.setBackground(getBackground());
        // Input is capped at 1000 characters.
        mDescriptionText.setTextLimit(1000);

        // The saved description is kept on the widget so cancelling can restore it
        mDescriptionText.setData(DESCRIPTION_KEY,
            mContactAdapter.getValueForColumn(Contact.CommonFields.CUSTOMER_DESCRIPTION, null));
    }

    private void setEditMode(boolean editMode) {
        mEditMode = editMode;
        updateCompanyComposite();
    }

    private void updateCompanyComposite() {
        final Object description = mDescriptionText.getData(DESCRIPTION_KEY);
        // With no stored description the widget's current text is left untouched; the cast relies
        // on only Strings being stored under this key.
        if(description != null) {
            mDescriptionText.setText((String)description);
        }

        // The text is editable only when editing is both allowed and switched on; for allowed
        // panels the block below sets this again.
        mDescriptionText.setEditable(mAllowedToEdit && mEditMode);

        if(mAllowedToEdit) {
            ((GridData)mEdit.getLayoutData()).exclude = mEditMode;
            mEdit.setVisible(!mEditMode);
            ((GridData)mSave.getLayoutData()).exclude = !mEditMode;
            mSave.setVisible(mEditMode);
            ((GridData)mCancel.getLayoutData()).exclude = !mEditMode;
            mCancel.setVisible(mEditMode);

            // Any mode change clears an earlier save failure message.
            mSaveFailedLabel.setVisible(false);

            mDescriptionText.setEditable(mEditMode);
            if(mEditMode) {
                mDescriptionText.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
            }
            else {
                mDescriptionText.setBackground(getBackground());
            }
        }

        // Needed so the changed exclude flags and visibility are applied to the layout.
        layout();
    }

    private void saveChanges() {
        final String newValue = mDescriptionText.getText();
        // The comparison uses the contact's current field value, not the description stored on the
        // widget.
        final String oldValue = mContactAdapter.getContact().getField(Contact.CommonFields.CUSTOMER_DESCRIPTION).getValue();
        // Unchanged text sends nothing and keeps edit mode on; for example pressing Save right
        // after Edit does nothing visible, and Cancel is needed to leave.
        if(newValue != null && !newValue.equals(oldValue)) {
            Map<String, String> dirtyFields = new HashMap<String, String>();
            dirtyFields.put(DESCRIPTION_KEY, newValue);
            mContactUpdater.setFields(dirtyFields);

            // Only when doUpdate returns true does the upload start; otherwise the panel stays as
            // it is.
            if(mContactUpdater.doUpdate()) {
                new Thread() {
                    {
                        // A daemon thread does not keep the JVM running while the upload is
                        // pending.
                        setDaemon(true);
                        setName("contact-description-uploader-thread");
                    }

                    @Override
                    public void run() {
                        // The callback runs off the UI thread; its boolean decides which branch
                        // the UI later takes.
                        final boolean success = mContactUpdateCallback.onUpdate(mContactAdapter.getContact(), mContactUpdater);

                        // SWT widgets may only be touched on the UI thread, so the outcome is
                        // handed back through UI.asyncExec.
                        UI.asyncExec(new UI.UIRunnable(CompanyComposite.this) {
                            @Override
                            public void run() {
                                if(success) {
                                    // The new text becomes the stored value so later refreshes and
                                    // cancels show it, then edit mode is left.
                                    mDescriptionText.setData(DESCRIPTION_KEY, newValue);
                                    setEditMode(false);
                                }
                                else {
                                    // On failure edit mode and the typed text stay, and the red
                                    // label shows until the next mode change.
                                    mSaveFailedLabel.setVisible(true);
                                    LOGGER.warn("Failed to save contact");
                                }
                            }
                        });
                    }
                }.start();
            }
        }
    }
}
