/*
 * Panel that shows the running version, a status icon and the release list from the
 * ApplicationUpdater component, with a button that fetches the list again. reload runs the fetch
 * on a new daemon thread and passes the result to UI.asyncExec. That runnable rebuilds the list
 * and sets the icon, so widgets are only touched inside it. The constructor calls reload once and
 * each button press starts another thread, so several fetches may be in flight and each replaces
 * the list when it completes.
 */
package se.valtatix.tdp.gui;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import se.valtatix.api.appmanager.dto.ReleaseDTO;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.updater.ApplicationUpdater;

public class ReleaseInfoControl extends Composite
{
    public ReleaseInfoControl(Composite parent, int style, Application application)
    {
        super(parent, style);
        // Looked up once, because both the version label and every reload use it.
        mApplicationUpdater = application.getComponent(ApplicationUpdater.class);
        
        setLayout(new GridLayout(2, false));
        // INHERIT_FORCE makes all children, including the Text entries added later, draw on this
        // white background.
        setBackgroundMode(SWT.INHERIT_FORCE);
        setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
        
        mCurrentVersion = new Label(this, SWT.NONE);
        mCurrentVersion.setText("Current: " + mApplicationUpdater.getCurrentVersion().getVersionString());
        mCurrentVersion.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, false, 2, 1));
        mCurrentVersion.setFont(ResourceHolder.Fonts.STANDARD_LARGE.getFont());
        
        mStatusIcon = new Label(this, SWT.NONE);
        // Stays the gray unknown icon until a fetch returns at least one release.
        mStatusIcon.setImage(ResourceHolder.Images.UNKNOWN_GRAY_TINY.getImage());

        mCheckButton = new Button(this, SWT.PUSH);
        mCheckButton.setText("Check for update");
        mCheckButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        mCheckButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent selectionEvent) {
                reload();
            }
        });
        
        mChangesList = new Composite(this, SWT.NONE);
        mChangesList.setLayout(new RowLayout(SWT.VERTICAL));
        mChangesList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        
        reload();
    }
    
    private void reload()
    {
        new Thread() {
            {
                setDaemon(true);
                setName("update-info-control-thread");
            }
            
            @Override
            public void run()
            {
                // Runs off the UI thread, so this call can take its time without freezing the
                // window.
                final List<ReleaseDTO> releases = mApplicationUpdater.listReleases();
                UI.asyncExec(new UI.UIRunnable(ReleaseInfoControl.this, mChangesList) {
                    @Override
                    public void run()
                    {
                        // Clear out everything in there first
                        for (Control c:mChangesList.getChildren()) {
                            c.dispose();
                        }
                        
                        // With an empty list the panel stays empty and the icon keeps its previous
                        // image.
                        if (!releases.isEmpty()) {
                            for (ReleaseDTO release:releases) {
                                StringBuilder sb = new StringBuilder();
                                // Each entry is a header of version, date and hash joined by " - "
                                // between dashed lines, followed by the release notes. Null fields
                                // are left out, so a release with only a hash shows just the hash
                                // between the lines.
                                sb.append("---------\n");
                                if (release.getBuildVersion() != null) {
                                    sb.append(release.getBuildVersion().getVersionString()).append(" - ");
                                }
                                if (release.getReleaseDate() != null) {
                                    sb.append(release.getReleaseDate()).append(" - ");
                                }
                                if (release.getHash() != null) {
                                    sb.append(release.getHash());
                                }
                                sb.append("\n---------\n");
                                if (release.getReleaseNotes() != null) {
                                    sb.append(release.getReleaseNotes());
                                }
                                
                                Text text = new Text(mChangesList, SWT.MULTI | SWT.NO_BACKGROUND);
                                text.setText(sb.toString());
                            }
                            
                            // Only the first list entry is compared with the running version: the
                            // busy icon shows if it is newer, otherwise the available icon.
                            boolean newerExists = mApplicationUpdater.isNewer(releases.get(0).getBuildVersion());
                            if (newerExists) {
                                mStatusIcon.setImage(ResourceHolder.Images.STATUS_BUSY_TINY.getImage());
                            } else {
                                mStatusIcon.setImage(ResourceHolder.Images.STATUS_AVAILABLE_TINY.getImage());
                            }
                        }
                        // Lays out this control so the new Text children get sizes and positions.
                        layout(true, true);
                    }
                });
            }
        }.start();
    }
    
    private final ApplicationUpdater mApplicationUpdater;
    private final Label mCurrentVersion;
    private final Label mStatusIcon;
    private final Button mCheckButton;
    private final Composite mChangesList;
}
