/*
 * Builds the main window frame. It places and sizes the shell from stored preferences, then nests
 * SimpleSashForms into a north/south split. The north half is divided into west and east areas,
 * and the south half into a center and an east area, with an extra west area in multi-tenant mode.
 * Each sash writes its moved offset back to the preference it was seeded from, and the getters
 * hand out the resulting composites.
 */
package se.valtatix.lisa.mainview;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import se.valtatix.lisa.LisaPreferenceStorage;
import se.valtatix.tdp.BotInstrumenter;
import se.valtatix.tdp.Options;
import se.valtatix.tdp.PreferenceStorage;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.gui.SimpleSashForm;
import se.valtatix.tdp.gui.UIHelper;

public class MainViewShell {

	private static final int MINIMUM_HEIGHT = 780;
	private static final int MINIMUM_WIDTH = 1050;
	private SimpleSashForm mNorthSashForm;
	private SimpleSashForm mSouthSashForm;
	private SimpleSashForm mSouthWestSashForm;
	private SimpleSashForm mNorthSouthSashForm;
	private Shell mShell;
	private boolean mMultiTenantMode;
	
	MainViewShell(Shell shell, LisaPreferenceStorage prefs, boolean multiTenantMode){
		mShell = shell;
		mMultiTenantMode = multiTenantMode;
		Display display = shell.getDisplay();
		// Position falls back to the primary monitor's top-left corner and size to the minimums.
		// For example, with no stored width the shell opens 1050 wide.
		int posx = prefs.getPosX(display.getPrimaryMonitor().getBounds().x);
		int posy = prefs.getPosY(display.getPrimaryMonitor().getBounds().y);
		shell.setMinimumSize(MINIMUM_WIDTH, MINIMUM_HEIGHT);
		shell.setBounds(posx, posy,
				prefs.getWidth(MINIMUM_WIDTH),
				prefs.getHeight(MINIMUM_HEIGHT));
		
		shell.setImages(new Image[]{
				Options.getInstance().getImage("icon.application"),
				Options.getInstance().getImage("icon.shell_symbol")});
		shell.setLayout(UIHelper.createGridLayout(1, 0));
		
		mNorthSouthSashForm = new SimpleSashForm(shell, SWT.HORIZONTAL, 0, prefs.northSouthSashOffset.get());
		mNorthSouthSashForm.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		mNorthSouthSashForm.setFirstMiniumSize(270);
		mNorthSouthSashForm.setSecondMinimumSize(200);
		
		Composite south = mNorthSouthSashForm.getSecondComposite();
		
		mSouthSashForm = new SimpleSashForm(south, SWT.VERTICAL, 0, prefs.southSashOffset.get());
		mSouthSashForm.setSecondMinimumSize(200);
		// In multi-tenant mode the south form's first composite is split again, which moves the
		// center area to this form's second composite; otherwise mSouthWestSashForm stays null.
		if (multiTenantMode) {
			mSouthWestSashForm = new SimpleSashForm(mSouthSashForm.getFirstComposite(), SWT.VERTICAL, 0, prefs.southWestSashOffset.get());
		}
		
		mNorthSashForm = new SimpleSashForm(mNorthSouthSashForm.getFirstComposite(), SWT.VERTICAL, 0, prefs.northSashOffset.get());
		mNorthSashForm.setFirstMiniumSize(230);
		mNorthSashForm.setSecondMinimumSize(420);
		
		addSashListener(mNorthSashForm, prefs.northSashOffset);
		addSashListener(mNorthSouthSashForm, prefs.northSouthSashOffset);
		addSashListener(mSouthSashForm, prefs.southSashOffset);
		if (multiTenantMode) {
			addSashListener(mSouthWestSashForm, prefs.southWestSashOffset);
		}
		
		// Runs after setBounds, so it checks the final restored position.
		Utils.ensureShellIsOnScreen(shell);

		// mShellId is already assigned here, because field initializers run before the constructor
		// body even though they are declared further down.
		BotInstrumenter.createInstrumenter(shell, mShellId);
	}
	
	/**
	 * Writes every new offset to the same preference that supplied the form's initial offset, so
	 * the next construction restores the moved sash.
	 */
	private void addSashListener(SimpleSashForm sashForm, final PreferenceStorage.IntegerPreference preference) {
		sashForm.setSashMovedListener(new SimpleSashForm.SashMovedListener() {
			
			@Override
			public void sashMoved(int offset) {
				preference.set(offset);
			}
		});
	}

	public SimpleSashForm getNorthSash() {
		return mNorthSashForm;
	}
	
	public Composite getNorthWest() {
		return mNorthSashForm.getFirstComposite();
	}
	
	
	public Composite getNorhtEast() {
		return mNorthSashForm.getSecondComposite();
	}
	
	public Composite getSouthWest() {
		return mSouthWestSashForm.getFirstComposite();
	}
	
	public SimpleSashForm getSouthWestSashForm() {
		return mSouthWestSashForm;
	}
	
	/**
	 * The center area lives in a different form depending on the mode chosen at construction.
	 */
	public Composite getSouthCenter() {
		if (mMultiTenantMode) {
			return mSouthWestSashForm.getSecondComposite();
		}
		else {
			return mSouthSashForm.getFirstComposite();
		}
	}
	
	public Composite getSouthEast() {
		return mSouthSashForm.getSecondComposite();
	}
	
	Shell getShell() {
		return mShell;
	}
	
	/**
	 * Shared by all instances: the first shell gets id 1, the next gets 2, and ids are never
	 * reused within the process.
	 */
	private final static AtomicInteger SHELL_ID = new AtomicInteger(0);
	private final int mShellId = SHELL_ID.incrementAndGet();
	
}
