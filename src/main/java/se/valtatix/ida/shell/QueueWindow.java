/*
 * Builds and runs the queue statistics window: a shell holding a filled statistics area above a
 * button row for fullscreen, reset and the time statistics were last started. The constructor
 * builds all widgets, then registers an update callback on the QueueHandler that refreshes the
 * "since" label on the display thread. open() must be called after construction to size, show and
 * resume the handler, and disposing the shell pauses it again. Fullscreen toggling swaps the
 * statistics composite for a new one built in the other mode, while the volatile warning level is
 * carried over into each new composite.
 */
package se.valtatix.ida.shell;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.joda.time.format.DateTimeFormat;

import se.valtatix.i18n.I18nString;
import se.valtatix.ida.control.QueueStatisticsComposite;
import se.valtatix.ida.statistics.QueueHandler;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.OSDetect;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.gui.platform.Toolkit;

public final class QueueWindow implements Application.ApplicationComponent {

	private final Shell mShell;
	private final Image mVendorLogo;
	private Composite mStatisticsWrapper;
	private QueueStatisticsComposite mQueueStatisticsComposite;
	private final QueueHandler mQueueHandler;
	private final Application mApplication;
	
	private static final String TEXT_MODE_FULLSCREEN = I18nString.Fullscreen.toString();
	private static final String TEXT_RESET = I18nString.Reset.toString();
	private static final String TEXT_LAST_RESET = I18nString.Statistics_since.toString();
	private Label mResetTimeLabel;
	/**
	 * Volatile because it can be set from any thread, while recreateQueueStatisticsControl reads
	 * it on the UI thread to seed each new statistics composite.
	 */
	private volatile int mServiceWarningLevel;
	
	/**
	 *  Create the application window,
	 */
	public QueueWindow(Display display, final boolean ontop, final Application application, final Image vendorLogo, final int serviceWarningLevel) {
		mVendorLogo = vendorLogo;
		mQueueHandler = application.getComponent(QueueHandler.class);
		mServiceWarningLevel = serviceWarningLevel;
		mApplication = application;
		int style = SWT.SHELL_TRIM;
		if (ontop)
			style |= SWT.ON_TOP;
		mShell = Toolkit.getPlatformToolkit().createShell(display, style);
		mShell.setLayout(new GridLayout(1, false));
		mShell.setText(I18nString.TeamLeader.toString());
		mShell.setBackgroundMode(SWT.INHERIT_DEFAULT);
		// The sized window icons are only set when the platform is not Mac.
		if (!OSDetect.isMac())
			mShell.setImages(ResourceHolder.SizedImages.CALLGROUP.toArray());
		createContents();
		setFocus();
		// Runs on the display thread, and returns early if the window was closed between
		// scheduling and running.
		final Runnable updateTextRunnable = new Runnable() {
			@Override
			public void run() {
				if (mResetTimeLabel.isDisposed())
					return;
				mResetTimeLabel.setText(getFormattedTime(mQueueHandler.getStartOfStatisticsTimestamp()));
			}
		};
		// The handler may run this callback from any thread, so the label is only touched through
		// asyncExec; both disposal checks keep asyncExec away from a dead label or display.
		mQueueHandler.addOnUpdateRunnable(new Runnable() {
			
			@Override
			public void run() {
				if (mResetTimeLabel.isDisposed() || mResetTimeLabel.getDisplay().isDisposed() )
					return;
				mResetTimeLabel.getDisplay().asyncExec(updateTextRunnable);
			}
		});
	}	

	public void setAlwaysOnTop(boolean ontop) {
		Toolkit.getPlatformToolkit().setAlwaysOnTop(mShell, ontop);
	}
	
	/**
	 * Sets the service warning level, clamped to 0..100
	 */
	public void setServiceWarningLevel(int level) {
		// Clamps before storing, e.g. 150 becomes 100 and -5 becomes 0, so the field and the
		// composite always hold a value in 0..100.
		if (level > 100)
			level = 100;
		else if (level < 0)
			level = 0;
		mServiceWarningLevel = level;
		// Null only if called before createContents has run.
		if (mQueueStatisticsComposite != null)
			mQueueStatisticsComposite.setServiceWarningLevel(level);
	}
	
	public void setFocus() {
		mShell.setFocus();
		mShell.setActive();
	}
	
	/**
	 * Open the window.
	 * <li>Sets the windows size to 930x430</li>
	 * <li>Opens the window via {@link Shell#setVisible(boolean)}</li>
	 * <li>Adds a {@link DisposeListener} from the parameter</li>
	 * <li>Begins updating {@link QueueHandler}
	 * @param disposeListener The {@link DisposeListener} fired when the window closes
	 */
	public void open(DisposeListener disposeListener) {
		mShell.setSize(new Point(930, 430));
		mShell.setVisible(true);
		// The caller's listener is added before the pausing one, so it is notified first when the
		// shell is disposed.
		mShell.addDisposeListener(disposeListener);
		// Statistics updates start only once the window is visible; the listener below pauses them
		// on close so the handler does not keep working for a closed window.
		mQueueHandler.resume();
		mShell.addDisposeListener(new DisposeListener() {			
			@Override
			public void widgetDisposed(DisposeEvent e) {
				mQueueHandler.pause();
			}
		});
	}
	
	/**
	 * Closes the window, disposes {@link Shell}
	 */
	public void close() {
		mShell.dispose();
	}

	/**
	 *  Toggles the window to fullscreen, when already fullscreen, it changes to windowed mode
	 */
	public void toggleFullscreen() {
		boolean nextMode = !mShell.getFullScreen();
		mShell.setFullScreen(nextMode);
		// The composite is rebuilt rather than changed because the fullscreen flag is only passed
		// to its constructor.
		recreateQueueStatisticsControl(nextMode);
		// Deferred so the background and the forced Resize run after the mode change and the new
		// composite have been processed; white is used in fullscreen, the normal widget colour
		// otherwise.
		UI.asyncExec(new UI.UIRunnable(mShell) {
            public void run() {
				if (mShell.getFullScreen())
					mShell.setBackground(mShell.getDisplay().getSystemColor(SWT.COLOR_WHITE));
				else
					mShell.setBackground(mShell.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
            	mShell.notifyListeners(SWT.Resize, null);
            }
		});
	}

	private static String getFormattedTime(long timestamp) {
		// Joda prints the epoch-millisecond value in the default time zone.
		return DateTimeFormat.forPattern("YYYY-MM-dd HH:mm:ss").print(timestamp);
	}
	
	/**
	 * Create contents of the window.
	 * <li>Creates {@link QueueStatisticsComposite}</li>
	 * <li>Creates button composite</li>
	 * <li>Initializes primary window layout</li>
	 */
	private void createContents() {
		mStatisticsWrapper = new Composite(mShell, SWT.NONE);
		mStatisticsWrapper.setLayout(new FillLayout());
		mStatisticsWrapper.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		mStatisticsWrapper.setBackgroundMode(SWT.INHERIT_DEFAULT);				
		// The button row takes full width but not extra height, so all vertical growth goes to the
		// statistics wrapper above it.
		createButtonComposite(mShell).setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 1, 1));
		// The window always starts in windowed mode.
		recreateQueueStatisticsControl(false);
	}
	
	/**
	 * Creates (or recreates) statistics composite, disposes the current statistics composite first
	 * @param isFullscreen
	 */
	private void recreateQueueStatisticsControl(final boolean isFullscreen) {
		// The old composite must be disposed first, since FillLayout would otherwise split the
		// wrapper between both children.
		if (mQueueStatisticsComposite != null)
			mQueueStatisticsComposite.dispose();
		mQueueStatisticsComposite = new QueueStatisticsComposite(mStatisticsWrapper, SWT.NONE, mApplication, mVendorLogo, isFullscreen, mServiceWarningLevel);
		mQueueStatisticsComposite.layout();
		// The wrapper is relaid so the new child fills it at once.
		mStatisticsWrapper.layout();
	}
	
	/**
	 * Creates the button composite
	 * Holding labels and buttons for:
	 * <li><b>Fullscreen</b> - toggles between fullscreen and windowed mode</li>
	 * <li><b>Reset</b> - clears the currently held statistics</li>
	 * <li><b>Statistics since</b> - displays the start time of the statistics</li>
	 * @param parent
	 * @return the created composite
	 */
	private Composite createButtonComposite(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);		
		composite.setLayout(new GridLayout(8, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 7, 1));

		Button nextMode = new Button(composite, SWT.TOGGLE);
		nextMode.setText(TEXT_MODE_FULLSCREEN);
		nextMode.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				toggleFullscreen();
			}
		});
		
		
		Button reset = new Button(composite, SWT.PUSH);
		reset.setText(TEXT_RESET);
		
		Label resetText = new Label(composite, SWT.NONE);
		resetText.setText(TEXT_LAST_RESET);
		mResetTimeLabel = new Label(composite, SWT.NONE);
		// Shows the current time until the handler's first update replaces it with its own start
		// timestamp.
		mResetTimeLabel.setText(getFormattedTime(System.currentTimeMillis()));
		
		// An empty label that grabs the spare horizontal space, keeping the controls before it
		// packed to the left.
		Label emptyLabel = new Label(composite, SWT.NONE);
		emptyLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		
		reset.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The handler does the clearing; the label is refreshed later through the update
				// callback, not here.
				mQueueHandler.clearStatistics();
			}
		});
		
		return composite;
	}

	/**
	 * Disposes everything in the complete window
	 */
	@Override
	public void releaseApplicationResources() {
		// syncExec blocks the caller until the widgets are disposed on the UI thread, so
		// hasApplicationResources can report false right after this returns.
		UI.syncExec(new UI.UIRunnable() {
			@Override
			public void run() {
				mQueueStatisticsComposite.dispose();
				mStatisticsWrapper.dispose();
				mShell.dispose();
			};
		});
	}

	/**
	 * Returns true while any part of the window is not yet disposed
	 */
	@Override
	public boolean hasApplicationResources() {
		// True while any of the three widgets is still alive, so a partial disposal still counts
		// as holding resources.
		return !mQueueStatisticsComposite.isDisposed() || !mStatisticsWrapper.isDisposed() || !mShell.isDisposed();
	}	
}
