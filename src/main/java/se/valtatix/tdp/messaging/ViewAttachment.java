/*
 * Shows an attachment in its own shell: while the file downloads into a shared temp directory, a
 * progress bar and a Cancel button are shown, and on success they are replaced by the image
 * (scaled down to fit the monitor) or by the file name, plus a Save button. The constructor builds
 * the widgets, packs the shell and only then starts the download, so every callback finds its
 * widgets in place. Download callbacks hand their widget work to UI.asyncExec. mDownloadCanceled
 * is shared with AttachmentUtil.downloadAttachment, and mAttachmentFile is set before the download
 * and later read by the Save and image code.
 */
package se.valtatix.tdp.messaging;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.internal.dto.AttachmentDTO;
import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.gui.CustomMessageBox;
import se.valtatix.tdp.gui.UIHelper;
import se.valtatix.tdp.gui.platform.Toolkit;

public class ViewAttachment {
    /**
     * Temp copy of the attachment, named by its UUID inside TMP_DIR, so the same attachment always
     * maps to the same path; it stays null if the temp directory could not be created.
     */
    private Path mAttachmentFile;
    private AttachmentDTO mAttachment;
    private Application mApplication;
    private Shell mShell;
    /**
     * Monitor used both to cap the image size and to center the shell once content is shown.
     */
    private Monitor mMonitor;
    private ProgressBar mProgressBar;
    private Label mDownloadingLabel;
    private Button mCancelButton;

    private Label mFileLabel;
    private Button mSaveButton;
    /**
     * Set by the Cancel button and passed to downloadAttachment; an AtomicBoolean so a value
     * written by the UI thread is seen by the thread doing the download.
     */
    private AtomicBoolean mDownloadCanceled = new AtomicBoolean(false);

    private static final Path TMP_DIR = Paths.get(System.getProperty("java.io.tmpdir"), "se.valtatix.tdp.messaging");
    private static final Logger LOGGER = LoggerFactory.getLogger(ViewAttachment.class);
    /**
     * Pixels kept free around the content when fitting an image to the monitor's client area.
     */
    private static final int MINIMUM_SHELL_PADDING = 50;

    public ViewAttachment(Shell parent, Application application, AttachmentDTO attachment, Monitor monitor) {
        mApplication = application;
        mAttachment = attachment;
        mMonitor = monitor;

        mShell = Toolkit.getPlatformToolkit().createShell(parent);
        mShell.setLayout(UIHelper.createGridLayout(1, 2, false));
        createContent();
        mShell.pack();
        downloadFile();
    }

    public void open() {
        // The shell may already be disposed when open is called, because an error or a cancel
        // closes it, and closing an SWT shell disposes it.
        if (!mShell.isDisposed()) {
            mShell.open();
        }
    }

    private void createContent() {
        mProgressBar = new ProgressBar(mShell, SWT.SMOOTH);
        mProgressBar.setLayoutData(new GridData());
        mProgressBar.setBounds(10, 10, 200, 32);
        mProgressBar.setMinimum(0);
        // The maximum is the attachment size, and updateProgress feeds in the running total in the
        // same unit, so the bar is full once the whole file has been read.
        mProgressBar.setMaximum(mAttachment.getFileSize());

        mDownloadingLabel = new Label(mShell, SWT.NONE);
        mDownloadingLabel.setLayoutData(new GridData());
        mDownloadingLabel.setText(I18nString.Fetching_file.toString());

        mCancelButton = new Button(mShell, SWT.NONE);
        mCancelButton.setLayoutData(new GridData());
        mCancelButton.setText(I18nString.Cancel.toString());
        mCancelButton.setToolTipText(I18nString.Cancel.toString());
        UIHelper.setAccessibilityDescription(mCancelButton, I18nString.Cancel.toString());

        mCancelButton.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseUp(MouseEvent mouseEvent) {
                // Only raises the flag; the download side is expected to stop and report
                // onCanceled, which closes the shell. Disabling the button keeps the user from
                // cancelling twice.
                mDownloadCanceled.set(true);
                mCancelButton.setEnabled(false);
            }
        });

        mFileLabel = new Label(mShell, SWT.NONE);
        mFileLabel.setLayoutData(new GridData());
        mFileLabel.setToolTipText(mAttachment.getFileName());
        UIHelper.setAccessibilityDescription(mFileLabel, mAttachment.getFileName());
        // The file label and Save button start hidden and are only revealed by showContent after a
        // successful download.
        UIHelper.setGridDataVisibility(mFileLabel, false);

        mSaveButton = new Button(mShell, SWT.NONE);
        mSaveButton.setLayoutData(new GridData());
        mSaveButton.setText(I18nString.Save.toString());
        mSaveButton.setToolTipText(I18nString.Save.toString());
        UIHelper.setAccessibilityDescription(mSaveButton, I18nString.Save.toString());
        UIHelper.setGridDataVisibility(mSaveButton, false);

        mSaveButton.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseUp(MouseEvent mouseEvent) {
                Path file = AttachmentUtil.saveDialog(mShell, mAttachment.getFileName());
                // A null path from the dialog means no target was chosen, so nothing is copied.
                if (file == null) {
                    return;
                }

                try {
                    // Copies from the temp file, so the download is not repeated; REPLACE_EXISTING
                    // overwrites a file the user picked that already exists.
                    Files.copy(mAttachmentFile, file, StandardCopyOption.REPLACE_EXISTING);
                } catch (FileAlreadyExistsException e) {
                    LOGGER.info("File already exists.");
                } catch (IOException e) {
                    LOGGER.warn("Could not copy files.", e);
                    // Only I/O failures reach the user, as an error dialog showing the exception
                    // message.
                    CustomMessageBox.showErrorDialog(mShell, I18nString.Could_not_save_file.toString(), e.getMessage());
                }
            }

        });
    }

    private void downloadFile() {
        try {
            // createDirectories succeeds if the directory already exists, so every viewer can
            // share it.
            Files.createDirectories(TMP_DIR);
            mAttachmentFile = TMP_DIR.resolve(mAttachment.getUuid());
        } catch (IOException e) {
            LOGGER.warn("Could not create tmp-dir or resolve attachment", e);
        }

        DownloadCallback downloadCallback = new DownloadCallback() {

            @Override
            public void onSuccess() {
                // onSuccess and onError call methods that post their own work to the UI thread, so
                // they may be called from any thread.
                showContent();
            }

            @Override
            public void onError() {
                showError();
            }

            @Override
            public void onCanceled() {
                UI.asyncExec(new UI.UIRunnable() {

                    @Override
                    public void run() {
                        mShell.close();
                    }
                });
            }

            @Override
            public void updateProgress(final int accumulatedRead) {
                // Each progress report posts its own UI update carrying the running total captured
                // in accumulatedRead.
                UI.asyncExec(new UI.UIRunnable(mProgressBar) {

                    @Override
                    public void run() {
                        mProgressBar.setSelection(accumulatedRead);
                    }
                });
            }
        };

        // Starts the download with the target path, the callbacks and the shared cancel flag.
        AttachmentUtil.downloadAttachment(mApplication, mAttachment, mAttachmentFile, downloadCallback, mDownloadCanceled);
    }

    /**
     * Returns the image unchanged when it fits. Otherwise it returns a scaled copy and disposes
     * the original, so the caller owns only the returned image. Throws SWTException when the file
     * cannot be decoded as an image.
     */
    private Image loadAndFitImage() throws SWTException {
        Image image = new Image(Display.getCurrent(), mAttachmentFile.toAbsolutePath().toString());
        Rectangle clientArea = mMonitor.getClientArea();
        Rectangle imageArea = image.getBounds();
        Point saveSize = mSaveButton.computeSize(SWT.DEFAULT, SWT.DEFAULT);

        // The room left for the image is the monitor's client area minus the Save button's
        // preferred size and the padding.
        int maxWidth = clientArea.width - saveSize.x - MINIMUM_SHELL_PADDING;
        int maxHeight = clientArea.height - saveSize.y - MINIMUM_SHELL_PADDING;
        if (imageArea.width <= maxWidth && imageArea.height <= maxHeight) {
            return image;
        }

        // match height
        int newHeight = maxHeight;
        // Tries the height limit first, keeping the aspect ratio. Example: client area 1920x1080,
        // Save button 60x30 gives a limit of 1810x1000; a 4000x2000 image becomes 2000 wide at
        // height 1000, which is too wide.
        int newWidth = imageArea.width * newHeight / imageArea.height;

        if (newWidth > maxWidth) {
            // match width
            newWidth = maxWidth;
            // Falls back to the width limit, which is then the tighter one. In the example: width
            // 1810, height 2000*1810/4000 = 905.
            newHeight = imageArea.height * newWidth / imageArea.width;
        }

        Image scaled = new Image(Display.getCurrent(), newWidth, newHeight);
        GC gc = new GC(scaled);
        gc.setAntialias(SWT.ON);
        gc.setInterpolation(SWT.HIGH);
        // Draws the whole source rectangle into the smaller target, with antialias and high
        // interpolation set for a smoother downscale.
        gc.drawImage(image, 0, 0, imageArea.width, imageArea.height, 0, 0, newWidth, newHeight);
        gc.dispose();
        image.dispose();

        return scaled;
    }

    private void showContent() {
        UI.asyncExec(new UI.UIRunnable(mShell, mDownloadingLabel, mFileLabel, mSaveButton) {

            @Override
            public void run() {
                // The shell stays hidden while widgets are swapped, resized and moved, so the user
                // only sees the final layout.
                mShell.setVisible(false);
                UIHelper.setGridDataVisibility(mProgressBar, false);
                UIHelper.setGridDataVisibility(mDownloadingLabel, false);
                UIHelper.setGridDataVisibility(mCancelButton, false);

                try {
                    final Image image = loadAndFitImage();
                    mFileLabel.setImage(image);
                    mFileLabel.addDisposeListener(new DisposeListener() {

                        @Override
                        public void widgetDisposed(DisposeEvent disposeEvent) {
                            image.dispose();
                        }
                    });
                } catch (SWTException e) {
                    // These codes mean the file is simply not a displayable image, which is
                    // expected and not logged; any other code is logged. In every case the label
                    // falls back to the file name.
                    switch (e.code) {
                    case SWT.ERROR_UNSUPPORTED_DEPTH:
                    case SWT.ERROR_INVALID_IMAGE:
                    case SWT.ERROR_UNSUPPORTED_FORMAT:
                        // not an image that can be shown, the file name is shown instead
                        break;
                    default:
                        LOGGER.warn("Could not load file.", e);
                        break;
                    }
                    mFileLabel.setText(mAttachment.getFileName());
                }

                UIHelper.setGridDataVisibility(mFileLabel, true);
                UIHelper.setGridDataVisibility(mSaveButton, true);

                // The shell is packed to the new content before its size is read for centering.
                mShell.pack();
                // center shell on the monitor
                Rectangle bounds = mMonitor.getBounds();
                Rectangle rect = mShell.getBounds();
                // Example: monitor x=1920, width 1920, shell width 400 gives x = 1920 +
                // (1920-400)/2 = 2680.
                int x = bounds.x + (bounds.width - rect.width) / 2;
                int y = bounds.y + (bounds.height - rect.height) / 2;
                mShell.setLocation(x, y);
                mShell.setVisible(true);
            }
        });
    }

    private void showError() {
        UI.asyncExec(new UI.UIRunnable(mShell) {

            @Override
            public void run() {
                // The dialog is parented to the parent shell because mShell is closed right after
                // it.
                CustomMessageBox.showErrorDialog(mShell.getParent(), I18nString.Error_downloading_file.toString(),
                    I18nString.Could_not_download_file.toString());
                mShell.close();
            }
        });
    }

    /**
     * Callbacks that the download uses to report its outcome and its progress to the viewer.
     */
    public interface DownloadCallback {

        public void onSuccess();

        public void onError();

        public void onCanceled();

        public void updateProgress(int accumulatedRead);
    }
}
