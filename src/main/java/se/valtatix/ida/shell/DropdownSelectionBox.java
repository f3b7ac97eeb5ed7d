/*
 * Shows a modal dialog in which the user picks one entry from a read-only drop-down, and returns
 * that entry's index. setText and setMessage configure the shell before open() is called. open()
 * builds the widgets, runs its own event loop until the shell is disposed, and returns the chosen
 * index, or -1 when the dialog is cancelled or closed. Each instance serves one open() call, since
 * the shell is disposed on exit.
 */
package se.valtatix.ida.shell;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.OSDetect;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.gui.UIHelper;
import se.valtatix.tdp.gui.platform.Toolkit;

public class DropdownSelectionBox {
	private final Shell mShell;
	
	public DropdownSelectionBox(Shell parent) {
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 4;
		mShell = Toolkit.getPlatformToolkit().createShell(parent, SWT.PRIMARY_MODAL | SWT.CLOSE);
		mShell.setLayout(gridLayout);
	}
	
	public void setText(String aText) {
		mShell.setText(aText);
	}
	
	/**
	 * Read once by open(); a non-null message wraps the combo in a Group titled with it.
	 */
	private final AtomicReference<String> mMessageRef = new AtomicReference<String>();
	public void setMessage(String aMessage) {
		this.mMessageRef.set(aMessage);
	}
	
	public int open(List<String> aOptions) {
		String msg = mMessageRef.get();
		
		Composite container;
		if (msg != null) {
			Group grp = new Group(mShell, SWT.NONE);
			grp.setText(msg);
			grp.setLayout(new GridLayout(1, false));
			grp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			container = grp;
		} else {
			container = mShell;
		}
		
		Combo combo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		for (String opt : aOptions) {
			combo.add(opt);
		}
		// The first option is preselected, so pressing OK without touching the combo returns 0.
		// With an empty list nothing is selected, and OK yields -1.
		combo.select(0);
		
		/*
		 * Button Composite
		 */
		Composite btns = new Composite(mShell, SWT.NONE);
		btns.setLayout(UIHelper.createGridLayout(2, true));
		btns.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, true, false));
		
		final Button ok = new Button(btns, SWT.PUSH);
		final Button cancel = new Button(btns, SWT.PUSH);
		if (OSDetect.isMac()) {
			// On Mac, Cancel is placed before OK in the button row.
			cancel.moveAbove(ok);
		}
		ok.setText(I18nString.OK.toString());
		cancel.setText(I18nString.Cancel.toString());
		ok.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		cancel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		// Stays -1 unless OK is pressed; Cancel and the close box leave it untouched.
		final AtomicInteger result = new AtomicInteger(-1);
		
		// One listener serves OK, Cancel and Close. It records the index only for OK, then
		// disposes the shell, which ends the loop in open().
		Listener closeDialogListener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (event.widget == ok) {
					result.set(combo.getSelectionIndex());
				}
				mShell.dispose();
			}
		};
		
		ok.addListener(SWT.Selection, closeDialogListener);
		cancel.addListener(SWT.Selection, closeDialogListener);
		mShell.addListener(SWT.Close, closeDialogListener);
		
		/*
		 * Open window, tell it some important things such as which button is the default
		 */
		mShell.setSize(mShell.computeSize(400, SWT.DEFAULT));
		mShell.setLocation(Utils.centerDialog(mShell));
		mShell.setDefaultButton(ok);
		mShell.open();
		
		final Display display = mShell.getDisplay();
		// This nested event loop blocks the caller while still dispatching UI events, so open()
		// must be called on the UI thread.
		while (!mShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		
		return result.get();
		
	}
	
}
