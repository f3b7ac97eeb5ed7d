/*
 * Builds the About dialog and registers it as an application component. The constructor lays out
 * the whole shell once: the logo spans two rows beside the name and version, followed by the build
 * lines, a release-notes link and an OK button. open and close only change visibility, so the
 * dialog can be shown again without being rebuilt. The window button, Escape and OK all just hide
 * it; the shell is disposed only when the application releases component resources.
 */
package se.valtatix.tdp;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

import se.valtatix.api.appmanager.dto.BrandingType;
import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.gui.UIHelper;
import se.valtatix.tdp.gui.platform.Toolkit;

public final class AboutWindow implements Application.ApplicationComponent
{
   public static final String RELEASE_NOTES_BASE_URL = "https://appmanager.example/package/";
   
	private final Shell mShell;

	public AboutWindow(final Display display, final String applicationName, final Image logo)
	{
		final int style = SWT.TOOL | SWT.TITLE | SWT.CLOSE; 
				
		mShell = Toolkit.getPlatformToolkit().createShell(display, style);
		mShell.setText( I18nString.About.toString() + " " + applicationName);
		mShell.setLayout(UIHelper.createGridLayout(1, 20, false));
		mShell.addTraverseListener(event -> {if (event.detail == SWT.TRAVERSE_ESCAPE) {close();}});
		mShell.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent shellEvent) {
				// Vetoing the close keeps the shell alive for later open calls; close() hides it
				// instead.
				shellEvent.doit = false;
				close();
			}
		});

		// Application information		
		final Composite infoComp = new Composite(mShell, SWT.NONE);
		// Two columns: the logo takes the left cell, so every later row needs a filler widget on
		// the left to put its content in the right column.
		infoComp.setLayout(UIHelper.createGridLayout(2, 5, false));

		final Label logolabel = new Label(infoComp, SWT.NONE);

		// A vertical span of 2 lets both the name and the version sit to the right of the logo.
		final GridData imageGD = new GridData(SWT.CENTER, SWT.FILL, true, false, 1, 2);
		logolabel.setLayoutData(imageGD);
		logolabel.setImage(logo);

		final Label name = new Label(infoComp, SWT.NONE);
		final GridData nameGD = new GridData(SWT.BEGINNING, SWT.TOP, true, true, 1, 1);
		name.setLayoutData(nameGD);
		name.setFont(ResourceHolder.Fonts.STANDARD_LARGER.getFont());
		name.setText(applicationName.toUpperCase());

		String beta = "";
		if ( Utils.isBeta()) {
			beta = " (BETA)";	
		}
		
		final Label version = new Label(infoComp, SWT.NONE);
		final GridData versionGD = new GridData(SWT.BEGINNING, SWT.TOP, true, true, 1, 1);
		version.setLayoutData(versionGD);
		version.setText(I18nString.Version.toString()+ " " + Utils.getTypedAppVersion() + beta);
		version.setForeground(display.getSystemColor(SWT.COLOR_DARK_GRAY));

		
		String build = Utils.getBuild();
		// A build string with exactly three single-space-separated parts, for example "x y z",
		// becomes three rows x, y and z. Anything else, including an empty string, two parts or a
		// double space, shows SNAPSHOT instead.
		if (build.contains(" ") && build.split(" ").length == 3) {
			String[] parts = build.split(" ");
			
			for (int i = 0; i < 3; i++) {
				// grid filler
				new Label(infoComp, SWT.NONE);
				
   			final Label buildLabel = new Label(infoComp, SWT.NONE);
   			buildLabel.setText(parts[i]);
   			buildLabel.setForeground(display.getSystemColor(SWT.COLOR_DARK_GRAY));
			}
			
		} else {
			// grid filler
			new Label(infoComp, SWT.NONE);
			
	      final Label build2 = new Label(infoComp, SWT.NONE);
	      build2.setText("SNAPSHOT");
	      build2.setForeground(display.getSystemColor(SWT.COLOR_DARK_GRAY));
		}
		
		// Empty link that fills the left cell, so the release-notes link lands in the right
		// column.
		new Link(infoComp, SWT.NONE);
		Link releaseNotesLink = new Link(infoComp, SWT.NONE);
		final String releaseNotesUrl = createReleaseNotesURL();
		// SWT Link does not open the href by itself, so the selection listener below launches the
		// same URL.
		releaseNotesLink.setText("<a href=\"" + releaseNotesUrl + "\">" + I18nString.Release_notes.toString() + "</a>");
		releaseNotesLink.addSelectionListener(new SelectionAdapter() {
		   
		   @Override
		   public void widgetSelected(SelectionEvent selectionEvent) {
		      Utils.launch(releaseNotesUrl);
		   }
		   
		});
		
		// OK button
		final Button okBut = new Button(mShell, SWT.NONE);
		// Trailing alignment puts the button at the right edge; widthHint, set on the same
		// GridData object, fixes its width at 90 pixels.
		final GridData okButGD = new GridData(SWT.TRAIL, SWT.BOTTOM, true, false, 2, 1);
		okBut.setLayoutData(okButGD);
		okButGD.widthHint = 90;
		okBut.setText(I18nString.OK.toString());
		okBut.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				close();
			}
		});
		// Enter then activates OK, which hides the dialog.
		mShell.setDefaultButton(okBut);

		
		// Packing first gives the shell its final size, so centerDialog positions it using the
		// real dimensions.
		mShell.pack();
		mShell.layout();
		mShell.setLocation(Utils.centerDialog(mShell));
	}

	public final void open()
	{
		mShell.setVisible(true);
		mShell.setFocus();

	}

	public final void close()
	{
		mShell.setVisible(false);
	}
	
	@Override
	public void releaseApplicationResources()
	{
	   // SWT widgets may only be disposed on their display thread, so disposal is handed to
	   // UI.syncExec instead of being done directly.
	   UI.syncExec(new UI.UIRunnable(mShell) {
	      
	      @Override
	      public void run() {
	         mShell.dispose();
	      }
	   });
	}

	@Override
	public boolean hasApplicationResources()
	{
		// Stays true after close(), which only hides the shell; it turns false only after
		// disposal.
		return !mShell.isDisposed();
	}
	
	private String createReleaseNotesURL() {
	   String application = Utils.getApplication();
	   String version = Utils.getVersion();
	   BrandingType brandingType = Branding.getBrandingType();
      // Unbranded builds use a fixed directory name, and others use the brand's directory.
      // Example: application "app", brand directory "b" and version "1.0" give the base URL +
      // "app/b?version=1.0".
      String brandDirectoryName = brandingType.equals(BrandingType.UNBRANDED) ? "valtatix" : brandingType.getDirectoryName();
      String packageName = application + "/" + brandDirectoryName;
      return RELEASE_NOTES_BASE_URL + packageName + "?version=" + version;
	}
}
