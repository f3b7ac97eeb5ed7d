/*
 * A two-column row with a delete icon and the attached file's name, backed by an ObservablePointer
 * that holds the current attachment Path. setFile and clearFile always change the pointer and the
 * label text together, so the label matches the value that observers registered through
 * addObserver can read. Releasing the mouse over the delete icon runs clearFile, the same path as
 * a programmatic clear.
 */
package se.valtatix.tdp.messaging;

import java.nio.file.Path;
import java.util.Observer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.gui.UIHelper;
import se.valtatix.tdp.utils.ObservablePointer;

/**
 * This is the composite visited in a regular attachment.
 */
public class AttachmentComposite extends Composite
{

    public AttachmentComposite( final Composite parent, final int style )
    {
        super( parent, style );

        // Two columns so the clear icon and the file label sit side by side in a single row.
        setLayout( UIHelper.createGridLayout( 2, 0, false ) );

        mClearButton = new CLabel( this, SWT.NONE );
        mClearButton.setLayoutData( new GridData( SWT.BEGINNING, SWT.CENTER, false, false ) );
        mClearButton.setImage( ResourceHolder.Images.DELETE_SMALL.getImage() );
        // Acts on mouseUp rather than mouseDown, so the clear happens when the click is released
        // over the icon.
        mClearButton.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseUp( final MouseEvent mouseEvent )
            {
                clearFile();
            }
        } );

        mAttachedFileLabel = new CLabel( this, SWT.NONE );
        mAttachedFileLabel.setLayoutData( new GridData( SWT.BEGINNING, SWT.CENTER, false, false ) );
        mAttachedFileLabel.setImage( ResourceHolder.Images.ATTACHMENT_LINK.getImage() );
        // The label shows only its icon until setFile supplies a name.
        mAttachedFileLabel.setText( "" );
    }

    /**
     * Registers the observer so it can be notified when the attachment is set or changed.
     * 
     * @param observer
     *            the observer to notify
     */
    public void addObserver( Observer observer )
    {
        mAttachmentFile.addObserver( observer );
    }

    /**
     * Removes all observers for this composite.
     */
    public void deleteObservers()
    {
        mAttachmentFile.deleteObservers();
    }

    /**
     * Sets the file for this attachment. A new file should never be set unless the old one has been cleared.
     * 
     * @param file
     *            the new file
     */
    public void setFile( Path file )
    {
        mAttachmentFile.set( file );
        // Shows only the last path element, e.g. a file at /tmp/docs/report.pdf is labelled
        // "report.pdf"; a null file gives an empty label.
        mAttachedFileLabel.setText( mAttachmentFile.get() != null ? mAttachmentFile.get().getFileName().toString() : "" );
    }

    /**
     * Gets the attached file.
     * 
     * @return the file
     */
    public Path getFile()
    {
        return mAttachmentFile.get();
    }

    /**
     * Clears the set file.
     */
    public void clearFile()
    {
        // Both steps are needed so the pointer and the visible label never disagree.
        mAttachmentFile.clear();
        mAttachedFileLabel.setText( "" );
    }

    /**
     * Holds the single current attachment; observers are registered on this pointer, not on the
     * widget.
     */
    private ObservablePointer<Path> mAttachmentFile = new ObservablePointer<Path>();

    private CLabel mAttachedFileLabel;

    private CLabel mClearButton;
}
