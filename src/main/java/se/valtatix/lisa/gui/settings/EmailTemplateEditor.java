/*
 * Builds the e-mail template panel: a check box that turns templates on, subject, CC and BCC
 * fields, a body area, and a row of buttons that insert placeholder tokens. A shared focus
 * listener records the subject or body field that was focused last, and each insert button puts
 * its token into that field. toggleEditableFields runs after construction, on check-box changes
 * and on focus changes. It enables the fields from the check box, and the insert buttons only when
 * the box is checked and a target field is known. save and reset commit or revert every bound
 * field together.
 */
package se.valtatix.lisa.gui.settings;

import static se.valtatix.i18n.I18nString.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import se.valtatix.i18n.I18nString;
import se.valtatix.lisa.LisaPreferenceStorage;

public class EmailTemplateEditor extends Composite {

	/**
	 * Focusing subject or body makes it the insert target, while focusing CC or BCC clears the
	 * target and so disables the insert buttons. Losing focus keeps the target, so clicking an
	 * insert button, which takes focus away, still inserts into the field edited just before.
	 */
	private final FocusAdapter mFocusListener = new FocusAdapter() {
		@Override
		public void focusGained(FocusEvent fe) {
			if (fe.widget != mSubjectText && fe.widget != mBodyText) {
				mLastFocused = null;
			} else {
				mLastFocused = (StringPreferenceField) fe.widget;
			}
			toggleEditableFields();
		}

		@Override
		public void focusLost(FocusEvent fe) {
			toggleEditableFields();
		}
	};

	/**
	 * Every field committed by save and reverted by reset, including the check box.
	 */
	private final PreferenceField[] mAllFields;
	/**
	 * Controls whose enabled state follows the check box alone.
	 */
	private final Control[] mToggleFields;

	private final Color mActiveColor;
	private final Color mInactiveColor;
	private final Label mSubjectLabel;
	private final StringPreferenceField mSubjectText;
	private final Label mCCLabel;
	private final StringPreferenceField mCCText;
	private final Label mBCCLabel;
	private final StringPreferenceField mBCCText;
	private final StringPreferenceField mBodyText;
	private final LisaPreferenceStorage mPrefs;
	private final Composite mButtonWrapper;
	private final BooleanPreferenceButton mUseTemplateButton;
	/**
	 * Insert target for the token buttons; it stays null until subject or body gains focus.
	 */
	StringPreferenceField mLastFocused;

	public EmailTemplateEditor(Composite parent, LisaPreferenceStorage prefs) {
		super(parent, SWT.NONE);
		this.mPrefs = prefs;
		GridLayout layout = new GridLayout(2, false);
		setLayout(layout);

		mUseTemplateButton = new BooleanPreferenceButton(this, "use-mail-templates", Use_Email_Template, prefs.useEmailTemplates);

		mUseTemplateButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent se) {
				toggleEditableFields();
			}
		});
		mUseTemplateButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

		mSubjectLabel = new Label(this, SWT.NONE);
		mSubjectLabel.setText(Subject.toString());
		mSubjectText = new StringPreferenceField(this, SWT.NONE, mPrefs.mailTemplateSubject);
		mSubjectText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		mCCLabel = new Label(this, SWT.NONE);
		mCCLabel.setText("CC");
		mCCText = new StringPreferenceField(this, SWT.NONE, prefs.mailTemplateCC);
		mCCText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		mBCCLabel = new Label(this, SWT.NONE);
		mBCCLabel.setText("BCC");
		mBCCText = new StringPreferenceField(this, SWT.NONE, prefs.mailTemplateBCC);
		mBCCText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// The body is multi-line with scroll bars and spans both grid columns, taking the spare
		// height.
		mBodyText = new StringPreferenceField(this, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL, mPrefs.mailTemplateBody);
		mBodyText.setText(mPrefs.mailTemplateBody.get());
		mBodyText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		mButtonWrapper = new Composite(this, SWT.NONE);
		mButtonWrapper.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 2, 1));
		mButtonWrapper.setLayout(new RowLayout());

		for (final TemplatePart part : TemplatePart.values()) {
			final Button button = new Button(mButtonWrapper, SWT.PUSH);
			// The token is kept as widget data so the shared listener shape reads it from
			// whichever button fired.
			button.setData(part.mPattern);
			button.setText(part.mLabel);
			button.setToolTipText(part.mTooltip);
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent se) {
					// With no target the click does nothing; the buttons are also disabled
					// whenever the target is null.
					if (mLastFocused != null) {
						mLastFocused.insert((String) se.widget.getData());
					}
				}
			});
		}

		mAllFields = new PreferenceField[]{mUseTemplateButton, mSubjectText, mCCText, mBCCText, mBodyText};
		mToggleFields = new Control[]{mSubjectText, mCCText, mBCCText, mBodyText};
		mSubjectText.addFocusListener(mFocusListener);
		mBodyText.addFocusListener(mFocusListener);
		mCCText.addFocusListener(mFocusListener);
		mBCCText.addFocusListener(mFocusListener);
		mInactiveColor = getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
		mActiveColor = getDisplay().getSystemColor(SWT.COLOR_BLACK);
		// Sets the first enabled state from the stored check-box value.
		toggleEditableFields();
	}

	private void toggleEditableFields() {
		boolean enabled = mUseTemplateButton.getSelection();
		mSubjectLabel.setForeground(enabled ? mActiveColor : mInactiveColor);
		for (Control c : mToggleFields) {
			c.setEnabled(enabled);
		}
		mSubjectText.setEnabled(enabled);
		mBodyText.setEnabled(enabled);
		// Insert buttons need both the check box and a target, so a checked box with nothing
		// focused yet leaves them disabled.
		enabled &= mLastFocused != null;
		for (Control c : mButtonWrapper.getChildren()) {
			c.setEnabled(enabled);
		}
	}

	/**
	 * Reverts every field to its stored value, then recomputes the enabled state from the
	 * restored check box.
	 */
	void reset() {
		for (PreferenceField field : mAllFields) {
			field.cancel();
		}
		toggleEditableFields();
	}

	/**
	 * Writes each field's current value into its preference, in array order.
	 */
	void save() {
		for (PreferenceField field : mAllFields) {
			field.save();
		}
	}

	/**
	 * Placeholder tokens offered as insert buttons; the label and tooltip are turned into strings
	 * once, when the enum is first initialised.
	 */
	public enum TemplatePart {
		ANUMBER("%INCOMING_NUMBER%", Phone_Number, Phone_number_from_last_incoming_call),
		FIRSTNAME("%FIRST_NAME%", First_Name, Receipients_first_name),
		LASTNAME("%LAST_NAME%", Last_Name, Receipients_last_name),
		DATETIME("%DATETIME%", Time, Time_of_the_last_incoming_call),
		CALLER_NAME("%CALLER_NAME%", Caller_Name, Name_of_caller);

		public final String mPattern;
		public final String mLabel;
		public final String mTooltip;

		TemplatePart(final String pattern, I18nString label, I18nString tooltip) {
			this.mPattern = pattern;
			this.mLabel = label.toString();
			this.mTooltip = tooltip.toString();
		}
	}
}
