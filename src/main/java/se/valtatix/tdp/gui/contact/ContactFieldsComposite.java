/*
 * Builds an SWT panel that shows one contact as rows of a right-aligned label beside a value
 * field, with call, email, SMS or open-link buttons next to the value. setFields throws away every
 * row and rebuilds them from a key-to-value map: known keys use the LabelMapping table, other keys
 * become plain text rows, and a yes/no combo for the contact type can be added last. Each input
 * control keeps its last committed value as widget data. setEditMode switches the controls between
 * read-only and editable, getDirtyFields compares current values against that stored value, and
 * commitFields or rollbackFields moves the stored value or restores from it. setContactAdapter
 * supplies the contact whose type and id these steps read.
 */
package se.valtatix.tdp.gui.contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.BotInstrumenter;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.RuntimeConfig;
import se.valtatix.tdp.gui.FlatButton;
import se.valtatix.tdp.gui.UIHelper;
import se.valtatix.tdp.utils.Matchers;
import se.valtatix.tdp.viewablecontact.ContactAdapter;

public class ContactFieldsComposite extends Composite {
	private static final Logger LOG = LoggerFactory.getLogger(ContactFieldsComposite.class);
	/**
	 * Every row adds exactly NUM_COLS direct children: a label, then a composite holding the
	 * input. setEmptyVisible and activateLinks walk getChildren() in steps of this value, so a row
	 * with a different number of children would put them out of step.
	 */
	private static final int NUM_COLS = 2;
	/**
	 * Key under which each input keeps its last committed value, the baseline for dirty checks,
	 * rollback and Escape.
	 */
	private static final String DATA_LASTTEXT_ID = "lasttext";
	/**
	 * Key under which each input keeps its field key; getDirtyFields uses it as the key of the
	 * returned map.
	 */
	private static final String DATA_FIELD_ID = "field";
	/**
	 * Field name, compared in lower case, that setFields leaves out when it adds rows for unmapped
	 * keys.
	 */
	private static final String KEYWORD_KEY = "sökord";
	/**
	 * Set on each row's label and pointing at that row's input, so code walking the first column
	 * can read the row's value.
	 */
	private static final String INPUT_CONTROL_ID = "inputcontrol";
	/**
	 * Holds the URL text that activateLinks found; the link button's listener reads it when
	 * clicked.
	 */
	private static final String DATA_LINK = "link";
	/**
	 * Link buttons carry "url" under this key so activateLinks can tell them apart from other
	 * action buttons.
	 */
	private static final String DATA_BUTTONTYPE = "type";

	/**
	 * IDs for BotInstrumenter; only rows whose mapping names one get an ID.
	 */
	public enum BotId implements BotInstrumenter.SWTBotID {
		FIELD_ANUMBER
	}

	/**
	 * Labels of the current rows, used to give every label the width of the widest one.
	 */
	private ArrayList<Label> mLabels = new ArrayList<>();
	private ContactAdapter mContactAdapter;
	/**
	 * Inputs that can become modifiable in edit mode, in row order; index 0 gets focus first and
	 * only these are checked for changes.
	 */
	private List<Control> mEditables = new ArrayList<>();
	/**
	 * Action buttons of all rows, hidden in edit mode and shown again outside it.
	 */
	private List<Control> mActionControls = new ArrayList<>();
	private volatile boolean mIsEditable = false;
	/**
	 * Insertion order (PERSONAL, then SHARED) becomes the combo's item order, so the fallback
	 * index 0 is PERSONAL's label.
	 */
	private Map<Contact.ContactType, String> mContactTypes = new LinkedHashMap<>();
	private Color mLinkColor;
	private Color mLabelColor;
	/**
	 * May be null; each action listener checks for null before calling it.
	 */
	private final ContactCompositeListener mContactCompositeListener;


	public ContactFieldsComposite(Composite parent, int style, ContactCompositeListener contactCompositeListener) {
		super(parent, style);
		mContactCompositeListener = contactCompositeListener;
		GridLayout layout = UIHelper.createGridLayout(NUM_COLS, 10, false); // create a basic grid layout
		layout.horizontalSpacing = 5;
		layout.verticalSpacing = 2;
		setLayout(layout); // set the layout

		// System colors belong to the display, so only the two colors built here are disposed
		// along with the composite.
		if (getDisplay().getHighContrast()) {
			mLabelColor = getDisplay().getSystemColor(SWT.COLOR_TITLE_FOREGROUND);
			mLinkColor = getDisplay().getSystemColor(SWT.COLOR_GREEN);
		} else {
			mLinkColor = new Color(getDisplay(), new RGB(31, 122, 201));
			mLabelColor = new Color(getDisplay(), new RGB(102, 102, 102));
			addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent event) {
					mLinkColor.dispose();
					mLabelColor.dispose();
				}
			});
		}
		// Must run before setFields so the contact-type combo has items to show.
		setupContactTypes();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		Control[] children = getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].setEnabled(enabled);
		}
	}

	/**
	 * With true every row is shown. With false a row is hidden in both columns when its value
	 * trims to empty; for example, a value of "  " hides the row. exclude also removes the row's
	 * space from the grid, and layout() applies the change.
	 */
	private void setEmptyVisible(boolean showEmpty) {
		Control[] children = getChildren();
		if (showEmpty) {
			for (int i = 0; i < children.length; i++) {
				((GridData) children[i].getLayoutData()).exclude = false;
				children[i].setVisible(true);
			}
		} else {
			for (int i = 0; i < children.length; i += NUM_COLS) {
				// The child at i is always a row's label, so it carries the input reference set
				// when the row was built.
				Control control = (Control) children[i].getData(INPUT_CONTROL_ID);
				boolean show = ((ContactControl) control).getValue().trim().length() > 0;
				for (int j = 0; j < NUM_COLS; j++) {
					((GridData) children[i + j].getLayoutData()).exclude = !show;
					children[i + j].setVisible(show);
				}
			}
		}
		layout();
	}

	/**
	 * Children are disposed and the lists cleared first, because the lists hold widgets that are
	 * about to be disposed. Rows are then added in three passes: mapped fields in table order,
	 * unmapped keys, and the optional contact-type row.
	 */
	protected void setFields(Application application, Map<String, String> fields, Contact.ContactType contactType) {
		mLabels.clear();
		mEditables.clear();
		mActionControls.clear();
		Composite parent = this;
		for (Control child : parent.getChildren()) {
			child.dispose();
		}
		for (LabelMapping lm : LabelMapping.mapping) {
			String value = fields.get(lm.mKey);
			// A missing value becomes "" when its mapping says YES. The row still exists so it can
			// be filled in edit mode, but setEmptyVisible(false) hides it while viewing.
			if (value != null || lm.mShowIfEmpty != LabelMapping.ShowIfEmpty.NO) {
				if (value == null)
					value = "";
				// A null adapter or contact gives ct null, which counts as neither BOUND nor
				// EXTRA, so every row becomes editable.
				Contact.ContactType ct = mContactAdapter != null && mContactAdapter.getContact() != null ? mContactAdapter.getContact().getType() : null;
				boolean isMultiTenantExtra = application.getComponent(RuntimeConfig.class).multiTenantMode.get() && ct == Contact.ContactType.EXTRA;
				// Example: ANUMBER is not editable by mapping, so it stays read-only for a BOUND
				// contact but becomes editable for a PERSONAL contact or for EXTRA in multi-tenant
				// mode.
				boolean editable = lm.mEditable || (ct != Contact.ContactType.BOUND && ct != Contact.ContactType.EXTRA) || isMultiTenantExtra;
				addCommonField(application, parent, lm.mLabel, value, lm.mTypes, lm.mField, lm.mBotId, editable);
			}
		}
		// Unmapped keys whose name starts with "_" are skipped, and so are null values; unlike
		// mapped rows, these rows are always editable.
		for (String field : fields.keySet()) {
			boolean isKeyword = field.toLowerCase().equals(KEYWORD_KEY);
			if (!field.startsWith("_") && !LabelMapping.contains(field) && !isKeyword) {
				// Everything not mapped (except the reserved ones starting with _) are viewed as standard text types
				String value = fields.get(field);
				if (value != null) {
					// TEXT matches no case in addCommonField, so each such row gets a hidden link
					// button.
					Type[] types = new Type[1];
					types[0] = Type.TEXT;

					addCommonField(application, parent, field, value, types, field, null, true);
				}
			}
		}
		if (contactType != null) {
			// The field key is the simple name of Contact.ContactType, which is the key this row
			// reports in getDirtyFields.
			addContactType(parent, I18nString.Shared.toString(), contactType, Contact.ContactType.class.getSimpleName());
		}
		// layout() must run before the label sizes are read; after it, every label gets the widest
		// width as both minimum and hint, so the value column lines up.
		layout();
		int width = getMaxWidth();
		for (Label l : mLabels) {
			((GridData) l.getLayoutData()).minimumWidth = width;
			((GridData) l.getLayoutData()).widthHint = width;
		}

		// Rows start in view mode with empty rows hidden, and link buttons are shown only where a
		// URL is found.
		setEmptyVisible(false);
		activateLinks();
	}

	/**
	 * Disposed labels are skipped; with no labels the result is 0.
	 */
	protected int getMaxWidth() {
		int max = 0;
		for (Label l : mLabels) {
			if (!l.isDisposed()) {
				Point p = l.getSize();
				max = Math.max(p.x, max);
			}
		}
		return max;
	}

	private Label createFieldLabel(Composite parent, String labelText) {
		Label label = new Label(parent, SWT.NONE);
		label.setFont(ResourceHolder.Fonts.STANDARD_TINY.getFont());
		label.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
		label.setText(labelText);
		label.setForeground(mLabelColor);
		label.setAlignment(SWT.TRAIL);
		// The label's minimum width starts at its natural text width; setFields later widens it to
		// the widest label.
		GridData gridDataLeft = new GridData(SWT.FILL, SWT.TOP, false, true);
		gridDataLeft.horizontalIndent = 0;
		gridDataLeft.minimumWidth = label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		label.setLayoutData(gridDataLeft);
		return label;
	}

	private Composite createTwoColComposite(Composite parent) {
		// Second grid cell of a row: the input in its first column and the action buttons in its
		// second.
		Composite twoColComposite = new Composite(parent, SWT.NONE);
		twoColComposite.setLayout(UIHelper.createGridLayout(2, false));
		GridData gridDataRight = new GridData(SWT.FILL, SWT.FILL, true, false);
		twoColComposite.setLayoutData(gridDataRight);
		return twoColComposite;
	}

	private void addCommonField(Application application,
								Composite parent,
								final String label,
								final String value,
								Type[] types,
								String fieldKey,
								BotId botid, boolean editable) {
		// Builds one row and registers its label. The action button for each type is chosen like
		// this: PHONE_NUMBER gives a call button and SMS an SMS button, both only when SIP is
		// available, and EMAIL gives an email button. Any other case, including PHONE_NUMBER or
		// SMS without SIP, falls through to a link button.
		Label fieldLabel = createFieldLabel(parent, label);

		Composite twoColComposite = createTwoColComposite(parent);

		Control inputControl = createContactField(twoColComposite, value, fieldKey, botid, editable);
		inputControl.setLayoutData(new GridData(SWT.FILL, -1, true, false, 1, 1));
		// setEmptyVisible reads the row's value through this reference.
		fieldLabel.setData(INPUT_CONTROL_ID, inputControl);
		// Screen readers announce the input by its row label.
		inputControl.getAccessible().addAccessibleListener(new AccessibleAdapter() {
			public void getName(AccessibleEvent ae) {
				ae.result = label;
			}
		});

		// Must be the input's next sibling, because activateLinks reads the input at index 0 and
		// the actions at index 1.
		Composite actionComposite = new Composite(twoColComposite, SWT.NONE);
		RowLayout actionLayout = new RowLayout(SWT.HORIZONTAL);
		actionLayout.marginTop = 0;
		actionLayout.marginBottom = 0;
		actionComposite.setLayout(actionLayout);
		actionComposite.setLayoutData(new GridData(SWT.DEFAULT, SWT.DEFAULT, false, false));

		boolean hasSIP = application.getComponent(RuntimeConfig.class).hasSIP();

		if (types != null) {
			for (Type t : types) {
				if (t == Type.PHONE_NUMBER && hasSIP)
					addCallAction(actionComposite, value);
				else if (t == Type.EMAIL)
					addEmailAction(actionComposite, value);
				else if (t == Type.SMS && hasSIP)
					addSmsAction(actionComposite, value);
				else
					addLinkAction(actionComposite);
			}
		}

		// Each button gets new RowData with exclude false and is recorded for edit mode; a link
		// button stays invisible until activateLinks checks its row's text.
		for (Control child : actionComposite.getChildren()) {
			RowData rowData = new RowData();
			rowData.exclude = false;
			child.setLayoutData(rowData);
			mActionControls.add(child);
		}
		mLabels.add(fieldLabel);
	}

	private void addContactType(Composite parent, String labelText, Contact.ContactType value, String fieldKey) {
		// Same row shape as addCommonField, but the second cell holds only the combo, so
		// activateLinks skips this row and it has no actions to hide.
		Label fieldLabel = createFieldLabel(parent, labelText);

		Composite twoColComposite = createTwoColComposite(parent);

		Control inputControl = createContactTypeControl(twoColComposite, value, fieldKey);
		inputControl.setLayoutData(new GridData(SWT.FILL, -1, true, false, 1, 1));
		fieldLabel.setData(INPUT_CONTROL_ID, inputControl);
		inputControl.getAccessible().addAccessibleListener(new AccessibleAdapter() {
			public void getName(AccessibleEvent ae) {
				ae.result = labelText;
			}
		});

		mLabels.add(fieldLabel);
	}


	/**
	 * Chooses which action button addCommonField attaches to a row.
	 */
	enum Type {
		TEXT,
		EMAIL,
		PHONE_NUMBER,
		SMS
	}

	/**
	 * One entry per known field: the map key to look up, its label, whether it shows when absent,
	 * whether it is editable whatever the contact type, its action types and an optional BotId.
	 * The shorter constructors fill in TEXT and a null BotId.
	 */
	protected static class LabelMapping {
		private LabelMapping(Contact.CommonFields field, I18nString i18nString, ShowIfEmpty showIfEmpty, boolean editable) {
			this(field, i18nString, showIfEmpty, editable, Type.TEXT);
		}

		private LabelMapping(Contact.CommonFields field, String label, ShowIfEmpty showIfEmpty, boolean editable) {
			this(field, label, showIfEmpty, editable, Type.TEXT);
		}

		/**
		 * The types are varargs; passing none gives an empty array and so a row with no action
		 * buttons.
		 */
		private LabelMapping(Contact.CommonFields field, String label, ShowIfEmpty showIfEmpty, boolean editable, Type... types) {
			this(field, label, showIfEmpty, editable, null, types);
		}

		private LabelMapping(Contact.CommonFields field, I18nString i18nString, ShowIfEmpty showIfEmpty, boolean editable, Type... types) {
			this(field, i18nString.toString(), showIfEmpty, editable, null, types);
		}

		private LabelMapping(Contact.CommonFields field, I18nString i18nString, ShowIfEmpty showIfEmpty, boolean editable, BotId botId, Type... types) {
			this(field, i18nString.toString(), showIfEmpty, editable, botId, types);
		}

		private LabelMapping(String field, I18nString i18nString, ShowIfEmpty showIfEmpty, boolean editable) {
			this(field, i18nString.toString(), showIfEmpty, editable, Type.TEXT);
		}

		private LabelMapping(Contact.CommonFields field, String label, ShowIfEmpty showIfEmpty, boolean editable, BotId botId, Type... types) {
			mField = field.toString();
			mLabel = label;
			mShowIfEmpty = showIfEmpty;
			mTypes = types;
			mKey = field.toString();
			mEditable = editable;
			mBotId = botId;
		}

		/**
		 * For keys that are plain strings rather than CommonFields values; the key serves as both
		 * lookup key and field key.
		 */
		private LabelMapping(String key, String label, ShowIfEmpty showIfEmpty, boolean editable, Type... types) {
			mField = key;
			mLabel = label;
			mShowIfEmpty = showIfEmpty;
			mTypes = types;
			mKey = key;
			mEditable = editable;
			mBotId = null;
		}

		/**
		 * Linear scan by key; it keeps mapped keys out of setFields' generic pass.
		 */
		private static boolean contains(String field) {
			for (LabelMapping lm : mapping) {
				if (lm.mKey.equals(field)) {
					return true;
				}
			}
			return false;
		}

		private enum ShowIfEmpty {YES, NO}

		;

		/**
		 * Stored on the input as its field key, while mKey is looked up in the fields map; all
		 * constructors set both to the same string.
		 */
		final protected String mField;
		private final String mLabel;
		private final Type[] mTypes;
		private final String mKey;
		private final ShowIfEmpty mShowIfEmpty;
		private final boolean mEditable;
		private final BotId mBotId;

		/**
		 * Entry order is the on-screen row order.
		 */
		static LabelMapping[] mapping = {
				new LabelMapping(Contact.CommonFields.FIRSTNAME, I18nString.First_Name, ShowIfEmpty.YES, true),
				new LabelMapping(Contact.CommonFields.LASTNAME, I18nString.Last_Name, ShowIfEmpty.YES, true),
				new LabelMapping(Contact.CommonFields.ANUMBER, I18nString.Phone_Number, ShowIfEmpty.YES, false, BotId.FIELD_ANUMBER, Type.PHONE_NUMBER),
				new LabelMapping(Contact.CommonFields.ALTTELEPHONE1, I18nString.Phone_Number.toString() + " #2", ShowIfEmpty.YES, true, Type.PHONE_NUMBER),
				new LabelMapping(Contact.CommonFields.ALTTELEPHONE2, I18nString.Phone_Number.toString() + " #3", ShowIfEmpty.YES, true, Type.PHONE_NUMBER),
				new LabelMapping(Contact.CommonFields.MOBILE, I18nString.Mobile_Number, ShowIfEmpty.YES, false, Type.PHONE_NUMBER, Type.SMS),
				new LabelMapping(Contact.CommonFields.ADRESS, I18nString.Street_Address, ShowIfEmpty.YES, true),
				new LabelMapping(Contact.CommonFields.POSTALCODE, I18nString.Postal_Code, ShowIfEmpty.YES, true),
				new LabelMapping(Contact.CommonFields.COUNTRY, I18nString.Country, ShowIfEmpty.YES, true),
				new LabelMapping(Contact.CommonFields.CITY, I18nString.City, ShowIfEmpty.YES, true),
				new LabelMapping(Contact.CommonFields.EMAIL, I18nString.Email, ShowIfEmpty.YES, false, Type.EMAIL),
				new LabelMapping(Contact.CommonFields.DESCRIPTION, I18nString.Description, ShowIfEmpty.YES, true),
				new LabelMapping(Contact.CommonFields.DEPARTMENT, I18nString.Department, ShowIfEmpty.YES, true),
				new LabelMapping(Contact.CommonFields.OCCUPATION, I18nString.Title, ShowIfEmpty.YES, true),
				new LabelMapping(Contact.CommonFields.REGNR, I18nString.ID_Number, ShowIfEmpty.YES, true),
				new LabelMapping(Contact.CommonFields.COMPANYNAME, I18nString.Company, ShowIfEmpty.YES, true),
				new LabelMapping(Contact.CommonFields.ANSWERMESSAGE, I18nString.Answer_Message, ShowIfEmpty.NO, true),
				new LabelMapping("virtsmsnumber", I18nString.SMS_number, ShowIfEmpty.NO, false),
				new LabelMapping(Contact.CommonFields.KEYWORDS, I18nString.Keyword.toString(), ShowIfEmpty.YES, true)
		};
	}

	protected boolean inEditMode() {
		return mIsEditable;
	}

	/**
	 * Steps in order: set the flag, show or hide empty rows, switch modifiability and background,
	 * hide or show action buttons, focus the first editable field. Leaving edit mode reruns
	 * activateLinks because the loop above makes every action button visible, including link
	 * buttons whose text may no longer hold a URL.
	 */
	protected void setEditMode(boolean editMode) {
		mIsEditable = editMode;
		setEmptyVisible(editMode);
		for (Control editable : mEditables) {
			((ContactControl) editable).setModifiable(editMode);
			if (editMode) {
				editable.setBackground(editable.getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
			} else {
				editable.setBackground(editable.getParent().getBackground());
			}
		}
		for (Control actionControl : mActionControls) {
			Object data = actionControl.getLayoutData();
			if (data instanceof RowData) {
				((RowData) data).exclude = editMode;
				actionControl.setVisible(!editMode);
				// This lays out the row's two-column composite, so excluded buttons give up their
				// space.
				actionControl.getParent().getParent().layout();
			}
		}
		focusFirstEditableField();
		if (!editMode) {
			activateLinks();
		}
	}

	/**
	 * Every action button of each row is checked. For a "url" button, the first match of
	 * Matchers.URL_PATTERN in the text is stored as the link, which is the matched part and not
	 * the whole value, and the button is shown; with no match it is hidden and excluded.
	 */
	private void activateLinks() {
		Control[] children = getChildren();
		for (int i = 0; i < children.length; i += NUM_COLS) {
			Control[] subChildren = ((Composite) children[i + NUM_COLS - 1]).getChildren();
			// A contact-type row has only its combo here, so it is skipped.
			if (subChildren.length > 1) {
				ContactTextControl text = (ContactTextControl) subChildren[0];
				Control[] children1 = ((Composite) subChildren[1]).getChildren();
				for (Control child : children1) {
					FlatButton fb = (FlatButton) child;
					String type = (String) fb.getData(DATA_BUTTONTYPE);
					if ("url".equals(type)) {
						boolean visible = false;
						String value = text.getText();
						Matcher matcher = Matchers.URL_PATTERN.matcher(value);
						if (matcher.find()) {
							fb.setData(DATA_LINK, matcher.group());
							visible = true;
						}
						((RowData) fb.getLayoutData()).exclude = !visible;
						fb.setVisible(visible);
					}
				}
			}
		}
	}

	/**
	 * A field is reported when its value differs from the stored baseline. When the contact id is
	 * "0", every non-empty field is reported even if unchanged, which requires the adapter and
	 * contact to be set. Example: first name "Ann" both stored and current is reported only when
	 * the id is "0".
	 */
	protected HashMap<String, String> getDirtyFields() {
		HashMap<String, String> dirtyFields = new HashMap<String, String>();
		for (Control editable : mEditables) {
			String field = (String) editable.getData(DATA_FIELD_ID);
			String newValue = ((ContactControl) editable).getValue();
			String oldValue = (String) editable.getData(DATA_LASTTEXT_ID);
			if (!newValue.equals(oldValue)) {
				dirtyFields.put(field, newValue);
			} else if (mContactAdapter.getContact().getId().equals("0") && newValue != null && !newValue.isEmpty()) {
				dirtyFields.put(field, newValue);
			}
		}
		return dirtyFields;
	}

	/**
	 * With every baseline blanked, each non-empty field counts as changed; empty fields still
	 * equal "" and are not reported.
	 */
	protected void markAllAsDirtyFields() {
		for (Control editable : mEditables) {
			editable.setData(DATA_LASTTEXT_ID, "");
		}
	}

	/**
	 * Call after the changes are saved, so the current values become the new baseline.
	 */
	protected void commitFields() {
		for (Control editable : mEditables) {
			editable.setData(DATA_LASTTEXT_ID, ((ContactControl) editable).getValue());
		}
	}

	protected void rollbackFields() {
		// For the combo, the stored enum name goes back through setValue, which parses it with
		// valueOf.
		for (Control editable : mEditables) {
			((ContactControl) editable).setValue((String) editable.getData(DATA_LASTTEXT_ID));
		}
	}

	private class ContactTextControl extends Text implements ContactControl {
		ContactTextControl(Composite parent, int style) {
			super(parent, style);
		}

		/**
		 * SWT rejects subclasses of its widgets unless checkSubclass is overridden.
		 */
		protected void checkSubclass() {
			//We want subclassing
		}

		@Override
		public void setModifiable(boolean modifiable) {
			setEditable(modifiable);
		}

		@Override
		public void setValue(String value) {
			setText(value);
		}

		@Override
		public String getValue() {
			return getText();
		}

		@Override
		public void clearControlSelection() {
			clearSelection();
		}
	}

	private class ContactTypeComboControl extends Combo implements ContactControl {
		ContactTypeComboControl(Composite parent, int style) {
			super(parent, style);
		}

		protected void checkSubclass() {
			//We want subclassing
		}

		@Override
		public void setModifiable(boolean changable) {
			// The combo is read-only, so it is made modifiable by enabling it.
			setEnabled(changable);
		}

		@Override
		public void setValue(String value) {
			// Expects an enum constant name in any case; valueOf throws IllegalArgumentException
			// for other names. The blank baseline of markAllAsDirtyFields keeps the selection.
			if (value.isEmpty())
				return;
			Contact.ContactType contactType = Contact.ContactType.valueOf(value.toUpperCase());
			select(indexOf(getReadable(contactType)));
		}

		@Override
		public String getValue() {
			// Maps the selected label back to the enum name; getItem throws
			// IllegalArgumentException for an invalid index such as no selection, and that case
			// returns "".
			try {
				return getContactType(getItem(getSelectionIndex())).toString();
			} catch (IllegalArgumentException e) {
				return "";
			}
		}

		@Override
		public void clearControlSelection() {
			// Text selection is cleared only for combos without READ_ONLY.
			if ((getStyle() & SWT.READ_ONLY) != SWT.READ_ONLY) {
				clearSelection();
			}
		}
	}

	/**
	 * Lets edit-mode, dirty-check and rollback code handle text fields and the combo the same way.
	 */
	private interface ContactControl {
		void setModifiable(boolean modifiable);

		void setValue(String value);

		String getValue();

		void clearControlSelection();
	}

	private final FocusListener mFocusListener = new FocusAdapter() {
		// Attached only to text fields, so a selection highlight does not stay behind when focus
		// moves on.
		public void focusLost(FocusEvent event) {
			final Widget widget = event.widget;
			((ContactControl) widget).clearControlSelection();
		}
	};

	private final TraverseListener mTraverseListener = new TraverseListener() {
		// Escape restores only this control's baseline. Tab keys force doit true so that focus
		// moves on instead of a tab being typed into the multi-line text.
		public void keyTraversed(TraverseEvent event) {
			if (event.detail == SWT.TRAVERSE_ESCAPE) {
				((ContactControl) event.widget).setValue((String) event.widget.getData(DATA_LASTTEXT_ID));
			} else if (event.detail == SWT.TRAVERSE_TAB_NEXT || event.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
				event.doit = true;
			}
		}
	};

	/**
	 * Fields start read-only with the initial text as baseline. Only editable fields join
	 * mEditables, so the others never become modifiable and never appear in getDirtyFields.
	 */
	private ContactTextControl createContactField(Composite parent, String text, String fieldKey, BotId botid, boolean editable) {
		final ContactTextControl textComponent = new ContactTextControl(parent, SWT.MULTI | SWT.WRAP);
		textComponent.setData(DATA_FIELD_ID, fieldKey);
		textComponent.setData(DATA_LASTTEXT_ID, text);
		if (editable)
			mEditables.add(textComponent);
		textComponent.setLayoutData(new GridData(SWT.FILL, -1, true, false));
		textComponent.setEditable(false);
		textComponent.setText(text);
		textComponent.addFocusListener(mFocusListener);
		textComponent.addTraverseListener(mTraverseListener);
		// An ID is set only when the shell has an instrumenter.
		if (botid != null) {
			BotInstrumenter bi = BotInstrumenter.getInstrumenter(getShell());
			if (bi != null)
				bi.setId(textComponent, botid);
		}
		// Copy puts the whole text on the clipboard as plain text and skips empty text; the
		// clipboard is disposed right after use.
		final Menu menu = new Menu(textComponent);
		final MenuItem copy = new MenuItem(menu, SWT.PUSH);
		copy.setText(I18nString.Copy.toString());
		copy.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String t = textComponent.getText();
				if (t != null && !t.isEmpty()) {
					Clipboard clipboard = new Clipboard(getDisplay());
					clipboard.setContents(new Object[] { t }, new Transfer[] { TextTransfer.getInstance() });
					clipboard.dispose();
				}
			}
		});
		textComponent.setMenu(menu);
		textComponent.setBackground(textComponent.getParent().getBackground());
		return textComponent;
	}

	/**
	 * The combo always joins mEditables, whatever the contact type. A type without a label, which
	 * setupContactTypes gives only to PERSONAL and SHARED, finds no item and falls back to index
	 * 0.
	 */
	private ContactTypeComboControl createContactTypeControl(Composite parent, Contact.ContactType value, String fieldKey) {
		ContactTypeComboControl typeCombo = new ContactTypeComboControl(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		typeCombo.setData(DATA_FIELD_ID, fieldKey);
		typeCombo.setData(DATA_LASTTEXT_ID, value.toString());
		typeCombo.addTraverseListener(mTraverseListener);
		typeCombo.setEnabled(false);
		mEditables.add(typeCombo);
		for (Contact.ContactType key : mContactTypes.keySet()) {
			typeCombo.add(mContactTypes.get(key));
		}
		if (typeCombo.indexOf(getReadable(value)) == -1) {
			typeCombo.select(0);
		} else {
			typeCombo.select(typeCombo.indexOf(getReadable(value)));
		}
		return typeCombo;
	}

	/**
	 * The row's label asks whether the contact is shared, so PERSONAL is shown as No and SHARED as
	 * Yes.
	 */
	private void setupContactTypes() {
		mContactTypes.put(Contact.ContactType.PERSONAL, I18nString.No.toString());
		mContactTypes.put(Contact.ContactType.SHARED, I18nString.Yes.toString());
	}

	/**
	 * Returns "" for types without a label.
	 */
	private String getReadable(Contact.ContactType contactType) {
		if (mContactTypes.containsKey(contactType)) {
			return mContactTypes.get(contactType);
		}
		return "";
	}

	/**
	 * Reverse lookup of the label; an unknown label gives UNKNOWN.
	 */
	private Contact.ContactType getContactType(String readable) {
		for (Map.Entry<Contact.ContactType, String> e : mContactTypes.entrySet()) {
			if (e.getValue().equals(readable)) {
				return e.getKey();
			}
		}
		return Contact.ContactType.UNKNOWN;
	}

	/**
	 * Shows a clickable text in the link color that fires the listener on Selection.
	 */
	private FlatButton createActionLabel(Composite parent, String text, Listener listener) {
		FlatButton label = new FlatButton(parent);
		label.setText(text);
		label.setForeground(mLinkColor);
		label.addListener(SWT.Selection, listener);
		return label;
	}


	/**
	 * The number is captured when the row is built, so edits made later are not what gets dialed
	 * until setFields rebuilds the rows.
	 */
	private void addCallAction(Composite parent, final String value) {
		final Listener listener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (mContactCompositeListener != null) {
					LOG.info("User started call from contact card");
					mContactCompositeListener.onCall(value);
				}
			}
		};
		FlatButton b = createActionLabel(parent, I18nString.Call_VERB.toString(), listener);
		b.setToolTipText(I18nString.Call_VERB.toString() + " " + value);
	}

	private void addEmailAction(Composite parent, final String value) {
		final Listener listener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (mContactCompositeListener != null) {
					mContactCompositeListener.onEmail(value);
				}
			}
		};
		FlatButton b = createActionLabel(parent, I18nString.Email_VERB.toString(), listener);
		b.setToolTipText(I18nString.Email_VERB.toString() + " " + value);
	}


	private void addSmsAction(Composite parent, final String value) {
		final Listener listener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (mContactCompositeListener != null) {
					// Reads mContactAdapter when clicked, not when the button was built.
					mContactCompositeListener.onSMS(mContactAdapter, value);
				}
			}
		};
		FlatButton b = createActionLabel(parent, I18nString.SMS_VERB.toString(), listener);
		b.setToolTipText(I18nString.SMS_VERB.toString() + " " + value);
	}

	private void addLinkAction(Composite parent) {
		final Listener listener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				String link = (String) event.widget.getData(DATA_LINK);
				LOG.info("Opening link: '" + link + "'");
				if (!link.startsWith("http")) {
					link = "http://" + link;
				}
				Program.launch(link);
			}
		};
		FlatButton b = createActionLabel(parent, I18nString.Show.toString(), listener);
		b.setData(DATA_BUTTONTYPE, "url");
		b.setToolTipText(I18nString.Click_to_open_link.toString());

		RowData rowData = new RowData();
		rowData.exclude = true;
		b.setVisible(false);
		b.setLayoutData(rowData);
	}

	/**
	 * forceFocus goes to the first editable field in row order.
	 */
	public void focusFirstEditableField() {
		if (!mEditables.isEmpty()) {
			mEditables.get(0).forceFocus();
		}
	}


	/**
	 * setFields reads this adapter's contact type to decide editability, the SMS action passes it
	 * on, and getDirtyFields reads its contact id.
	 */
	public void setContactAdapter(ContactAdapter contactAdapter) {
		mContactAdapter = contactAdapter;
	}
}
