/*
 * Static helpers for attachments: downloading one attachment through the API client into a local
 * file with progress, cancellation and error reporting, and asking the user where to save a file
 * with a check before overwriting. Only one download can run at a time across the whole process,
 * guarded by IS_DOWNLOADING. A second call made while one runs is answered with onCanceled at
 * once. Any outcome other than a fully written file deletes whatever was written at the target
 * path and reports onError.
 */
package se.valtatix.tdp.messaging;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.internal.client.ApiClient;
import se.valtatix.api.internal.dto.AttachmentDTO;
import se.valtatix.api.internal.resource.AttachmentResource;
import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.OSDetect;
import se.valtatix.tdp.gui.CustomMessageBox;
import se.valtatix.tdp.net.ApplicationApiClient;

public class AttachmentUtil
{
    /**
     * 20 * 1024 * 1024 = 20971520 bytes.
     */
    public static final int MAX_FILE_SIZE = 20 * 1024 * 1024; // 20mb;

    /**
     * Shared by every caller; set when a download starts and cleared in both the result and the
     * error paths, so a later download can begin.
     */
    private static final AtomicBoolean IS_DOWNLOADING = new AtomicBoolean( false );
    private static final Logger LOGGER = LoggerFactory.getLogger( AttachmentUtil.class );

    public static void downloadAttachment( final Application application, final AttachmentDTO attachment, final Path path, final ViewAttachment.DownloadCallback downloadCallback,
            final AtomicBoolean cancelDownload )
    {
        // getAndSet claims the slot atomically: only the caller that sees false proceeds, so two
        // concurrent calls can never both start a download.
        if( !IS_DOWNLOADING.getAndSet( true ) )
        {
            final boolean existedBefore = path != null && Files.exists( path );
            final ApplicationApiClient apiClient = application.getComponent( ApplicationApiClient.class );
            apiClient.execute( new ApiClient.InternalApiRunnable<AttachmentResource, InputStream>()
            {

                @Override
                public InputStream run( AttachmentResource r )
                {
                    // Only fetches the stream; all reading and writing happens in onResult.
                    return r.fetchAttachment( attachment.getUuid() );
                }

                @Override
                public void onResult( InputStream result )
                {
                    // Stays false unless the loop ends without cancellation; the finally block
                    // uses it to decide whether to delete the file and report an error.
                    boolean success = false;
                    try( OutputStream stream = Files.newOutputStream( path ) )
                    {
                        final byte[] BUFFER = new byte[8192];
                        int totalReadBytes = 0;

                        // One step per percent of the declared size, e.g. 500000 bytes gives
                        // 5000-byte steps; sizes below 100 give a step of 0, so every chunk then
                        // reports progress.
                        final int NOTIFY_THRESHOLD = attachment.getFileSize().intValue() / 100; // Approx. one update per percentage.
                        int readBytesThreshold = NOTIFY_THRESHOLD;
                        int read;

                        // Cancellation is checked before each read, so a cancel stops the copy
                        // within one 8192-byte chunk.
                        while( !cancelDownload.get() && ( read = result.read( BUFFER ) ) != -1 )
                        {
                            stream.write( BUFFER, 0, read );
                            // increase total number of bytes read
                            totalReadBytes += read;
                            // The threshold moves by one step per report even if a chunk crossed
                            // several steps, e.g. with 5000-byte steps an 8192-byte first chunk
                            // reports and raises the threshold only to 10000.
                            if( totalReadBytes >= readBytesThreshold )
                            {
                                readBytesThreshold += NOTIFY_THRESHOLD;
                                if( downloadCallback != null )
                                {
                                    downloadCallback.updateProgress( totalReadBytes );
                                }
                            }
                        }
                        // A cancelled download leaves success false, so after onCanceled the
                        // finally block also deletes the partial file and calls onError.
                        if( cancelDownload.get() )
                        {
                            if( downloadCallback != null )
                            {
                                downloadCallback.onCanceled();
                            }
                        }
                        else
                        {
                            success = true;
                            if( downloadCallback != null )
                            {
                                downloadCallback.onSuccess();
                            }
                        }
                    }
                    catch( final IOException e )
                    {
                        // An IOException while opening, reading or writing leaves success false,
                        // which triggers the cleanup below.
                        LOGGER.warn( "Could not download attachment.", e );
                    }
                    finally
                    {
                        // Cleared before cleanup and callbacks, so a callback can start a new
                        // download.
                        IS_DOWNLOADING.set( false );
                        try
                        {
                            // The try-with-resources covers only the output file, so the input
                            // stream is closed here by hand.
                            result.close();
                        }
                        catch( IOException e )
                        {
                        }

                        if( !success )
                        {
                            try
                            {
                            	// NoSuchFileException is ignored because the file may never have
                            	// been created if opening it failed.
                            	Files.delete( path );
                            }
                            catch( NoSuchFileException e )
                            {
                            }
                            catch ( IOException e )
                            {
                            	LOGGER.warn( "Could not clean up files after error.", e );
                            }
                            
                            if ( downloadCallback != null )
                            {
                            	downloadCallback.onError();
                            }
                        }
                    }
                }

                public void onError( final ApiClient.ApiClientException e )
                {
                    // No stream was obtained, so the flag is released and a file at the target
                    // path that did not exist before the download is deleted before reporting the
                    // error.
                    IS_DOWNLOADING.set( false );

                    try
                    {
						if( !existedBefore )
						{
							Files.delete( path );
						}
					}
                    catch( NoSuchFileException e1 )
					{					
					}
                    catch ( IOException ioe )
					{
                    	LOGGER.warn( "Could not clean up files after error.", ioe );
					}
                    
                    if ( downloadCallback != null )
                    {
                    	downloadCallback.onError();
                    }

                    LOGGER.warn( "Problem connecting to API while trying to download attachment.", e );
                }
            } );
        }
        else
        {
            // A refused call is reported as a cancel, not an error, and nothing is fetched.
            if( downloadCallback != null )
            {
                downloadCallback.onCanceled();
            }
        }
    }

    /**
     * Open a dialog asking to where a file should be saved.
     * 
     * @param parent
     *            The parent shell that the dialog should attach to.
     * @param filename
     *            The default filename.
     * @return The path selected or null if no path was selected.
     */
    public static Path saveDialog( final Shell parent, final String filename )
    {
        // Atomic holders let the anonymous button Runnables below change the loop state and the
        // chosen path.
        final AtomicBoolean done = new AtomicBoolean( false );
        final AtomicReference<Path> saveToPath = new AtomicReference<Path>();
        final FileDialog fileDialog = new FileDialog( parent, SWT.SAVE );
        fileDialog.setFileName( filename );
        // On Mac no starting folder is set; elsewhere the dialog opens in the user's home folder.
        if( OSDetect.isMac() )
        {
            fileDialog.setFilterPath( null );
        }
        else
        {
            fileDialog.setFilterPath( System.getProperty( "user.home" ) );
        }

        // Repeats until the user picks a file that does not yet exist, confirms overwriting an
        // existing one, or cancels.
        while( !done.get() )
        {
            String saveTo = fileDialog.open();
            if( saveTo == null )
            {
                // Cancelling the dialog ends the loop and returns null.
                saveToPath.set( null );
                break;
            }
            else
            {
                saveToPath.set( Paths.get( saveTo ) );
                // A path that does not exist is accepted at once with no question asked.
                if( Files.notExists( saveToPath.get() ) )
                {
                    done.set( true );
                }
                else
                {
                    final CustomMessageBox replaceDialog = new CustomMessageBox( parent );
                    replaceDialog.setTitle( "" );
                    replaceDialog.setMessage( I18nString.format( I18nString.The_file_already_exists, saveToPath.get().getFileName() ) );
                    replaceDialog.setIcon( SWT.ICON_QUESTION );
                    // Yes sets done and keeps the chosen path; No clears the path and leaves done
                    // false, so the loop reopens the file dialog.
                    final List<CustomMessageBox.CustomMessageBoxButton> buttons = Arrays.asList( new CustomMessageBox.CustomMessageBoxButton( I18nString.Yes.toString(), new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            done.set( true );
                        }
                    } ), new CustomMessageBox.CustomMessageBoxButton( I18nString.No.toString(), new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            saveToPath.set( null );
                        }
                    } ) );
                    replaceDialog.setButtons( buttons );
                    replaceDialog.open();
                }
            }
        }

        // Null when the user cancelled, otherwise the accepted path.
        return saveToPath.get();
    }
}
