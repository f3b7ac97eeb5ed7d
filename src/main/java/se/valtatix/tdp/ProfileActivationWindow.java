/*
 * Shows a ProfileActivationControl in its own shell and blocks the caller in an SWT event loop
 * until the user activates or cancels, either of which disposes the shell. ProfileActivator
 * receives the chosen profile, end time and note.
 */
package se.valtatix.tdp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.joda.time.DateTime;

import se.valtatix.homeapiclient.dao.Profile;
import se.valtatix.tdp.gui.platform.Toolkit;

public class ProfileActivationWindow {
	
	public static abstract class ProfileActivator {
		
		public abstract void activateIndefinite(Profile profile, String operatornote);

		public abstract void activateEndDate(Profile profile, DateTime dateTime, String operatornote);

	}
	
	
	private final Shell mShell;
	
	/**
	 * @param style Style to apply to the shell
	 */
	public ProfileActivationWindow(Shell parent, int style) {
		mShell = Toolkit.getPlatformToolkit().createShell(parent, style);
		// FillLayout makes the single control fill the whole shell.
		mShell.setLayout(new FillLayout());
	}

	public final void open(Collection<Profile> profiles, Object selected, ProfileActivator activator, boolean enableOperatornote) {
		// Copies the collection into a list and casts selected, so selected must be a Profile or
		// null.
		open(new ArrayList<Profile>(profiles), (Profile) selected, activator, enableOperatornote);
	}
	
	public final void open(List<Profile> profiles, Profile selected, ProfileActivator activator, boolean isProfile) {
		final ProfileActivationControl profileActivationControl = new ProfileActivationControl(mShell, SWT.NONE);		
		profileActivationControl.open(profiles, selected, activator, isProfile);

		mShell.pack();
		mShell.open();
		// Dispatches pending events and sleeps when none are queued, returning only once the shell
		// is disposed.
		while (!mShell.isDisposed()) {
			if (!mShell.getDisplay().readAndDispatch()) {
				mShell.getDisplay().sleep();
			}
		}
	}
	
	protected Shell getShell() {
		return mShell;
	}

}
