/*
 * Shows one email conversation control in a white, margin-free grid cell and keeps the shell title
 * in step with it. The control is built inside an invisible sibling composite and then moved into
 * this composite by setSelection, which pushes any child already shown back into that hidden
 * holder. createEmailOnlyConversation builds the control synchronously before queuing the swap, so
 * the later asynchronous steps find mEmailConversation already set.
 */
package se.valtatix.tdp.messaging;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.UI.UIRunnable;

final class EmailConversationComposite extends Composite {

	private EmailConversationControl mEmailConversation;
	private String mEmail;
	private final Application mApplication;

	private Composite mHiddenComposite;

	public EmailConversationComposite(Composite parent, int style, Application application) {
		super(parent, style);
		mApplication = application;
		createContent();
		// The conversation control may be sitting in the hidden holder, which belongs to the
		// parent and not to this composite, so disposing this composite would not reach it and the
		// holder is disposed here along with it.
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent event) {
				if (mEmailConversation != null) {
					mEmailConversation.dispose();
				}
				if (!mHiddenComposite.isDisposed()) {
					mHiddenComposite.dispose();
				}
			}
		});
	}

	private void createContent() {

		setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
		GridData tabFolderData = new GridData(SWT.FILL, SWT.FILL, true, true);
		setLayoutData(tabFolderData);

		GridLayout layout = new GridLayout();
		layout.marginBottom = 0;
		layout.marginHeight = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginTop = 0;
		layout.marginWidth = 0;

		setLayout(layout);

		// Invisible holder for conversation controls that are not currently shown
		GridData hiddenLayoutData = new GridData(SWT.DEFAULT, SWT.DEFAULT, false, false, 1, 1);
		hiddenLayoutData.exclude = true;
		// Created on the parent as a sibling, and exclude keeps the grid layout from giving it any
		// space.
		mHiddenComposite = new Composite(getParent(), SWT.NONE);
		mHiddenComposite.setLayoutData(hiddenLayoutData);
		mHiddenComposite.setVisible(false);
	}

	public void createEmailOnlyConversation(final String email, final String message) {

		// syncExec lets mEmailConversation be assigned before setSelection reads it to build its
		// runnable.
		UI.syncExec(new UIRunnable() {

			@Override
			public void run() {
				mEmailConversation = new EmailConversationControl(mHiddenComposite, SWT.NONE, email, mApplication);
				mEmail = email;
				mEmailConversation.setInitialMessage(message);
				GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
				mEmailConversation.setLayoutData(data);
			}
		});
		setSelection(email);
	}

	public void setSelection(final String email) {
		UI.asyncExec(new UIRunnable(mEmailConversation) {

			@Override
			public void run() {
				mEmailConversation.hasReceivedFocus();

				// Swap the currently shown control out for the conversation
				Control[] children = getChildren();
				if (children.length > 0) {
					// Only the first child counts as the shown control, and if it is already the
					// conversation it is moved out and straight back in.
					children[0].setParent(mHiddenComposite);
				}

				mEmailConversation.setParent(EmailConversationComposite.this);

				setTitle(email);

				mEmailConversation.focusOnTextInput();
				layout(true, false);
			}
		});
	}

	public void focusReceived() {
		UI.asyncExec(new UIRunnable(this) {
			@Override
			public void run() {
				Control shown = null;
				Control[] children = getChildren();
				if (children.length > 0) {
					shown = children[0];
				}

				if (shown != null && !shown.isDisposed()) {
					// Assumes every shown child is an EmailConversationControl, so any other
					// control would fail this cast.
					EmailConversationControl selected = (EmailConversationControl) shown;
					selected.hasReceivedFocus();

					setTitle(mEmail);
					layout(true, false);
				}
			}
		});
	}

	private void setTitle(final String title) {
		UI.asyncExec(new UIRunnable(this) {

			@Override
			public void run() {
				Shell shell = getShell();
				if (!shell.isDisposed()) {
					// The title is the localized Email label, then " - ", then the given text.
					shell.setText(I18nString.Email.toString() + " - " + title);
				}
			}
		});
	}
}
