/*
 * Draws the contact header: a rounded avatar beside the name and title block, plus a change-image
 * row shown only in edit mode. Avatar edits are staged: setAvatar shows a new image, commitAvatar
 * records the shown one as the baseline, and rollbackAvatar restores it. setAvatar never disposes
 * the baseline, so it is still there to restore. Picker choices go to the owner's
 * AvatarReplaceCallback. The owner also sets the left column width so the avatar lines up with the
 * fields below.
 */
package se.valtatix.tdp.gui.contact;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;

import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.gui.UIHelper;

public class ContactHeader extends Composite
{
    /**
     * Combo item indices; items are added at exactly these positions, and the blank item is the
     * resting selection.
     */
    private static final int AVATAR_COMBO_NOTHING = 0;
    private static final int AVATAR_COMBO_UPLOAD = 1;
    private static final int AVATAR_COMBO_NONE = 2;
    /**
     * Side length handed to createRoundedImage for the shown avatar.
     */
    private static final int AVATAR_SIDE_LENGTH = 72;

    protected NameTitleComposite mNameTitleComposite;
    private Label mAvatar;
    /**
     * Last committed image; setAvatar never disposes it, so rollbackAvatar can restore it.
     */
    private Image mCommittedAvatarImage;
    private GridData mAvatarWrapperData;
    private GridData mAvatarData;
    private Composite mAvatarWrapper;
    private FileDialog mFileUploadDialog;
    private Combo mAvatarCombo;
    private Label mAvatarLabel;
    private final AvatarReplaceCallback mAvatarReplaceCallback;

    /**
     * Receives a File to upload, or null to remove the image.
     */
    public interface AvatarReplaceCallback
    {
        boolean handle(Object avatar);
    }

    public ContactHeader(Composite parent, int style, AvatarReplaceCallback arc)
    {
        super(parent, style);
        mAvatarReplaceCallback = arc;

        // Two columns: the avatar wrapper and the name/title block on the first row, and the
        // change-image label and combo on the second.
        GridLayout layout = UIHelper.createGridLayout(2, 10, false);
        layout.verticalSpacing = 0;
        layout.horizontalSpacing = 0;
        layout.marginWidth = 0;
        setLayout(layout);
        createContent();

        addDisposeListener(new DisposeListener()
        {
            @Override
            public void widgetDisposed(DisposeEvent event)
            {
                // Releases both the shown and the committed image when the header is disposed.
                mAvatar.getImage().dispose();
                if(mCommittedAvatarImage != null)
                    mCommittedAvatarImage.dispose();
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // The combo follows the header's enabled state, so it is locked while a save runs.
        super.setEnabled(enabled);
        mAvatarCombo.setEnabled(enabled);
    }

    private void createContent()
    {
        // One dialog, reused for every upload and filtered to PNG and JPEG files.
        mFileUploadDialog = new FileDialog(getShell(), SWT.OPEN);
        mFileUploadDialog.setFilterNames(new String[] {I18nString.Image_files.toString() + " (.png, .jpg, .jpeg)" });
        mFileUploadDialog.setFilterExtensions(new String[] {"*.png;*.jpg;*.jpeg" });

        mAvatarWrapper = new Composite(this, SWT.NONE);
        GridLayout avatarWrapperLayout = UIHelper.createGridLayout(1, 0, false);
        mAvatarWrapper.setLayout(avatarWrapperLayout);
        mAvatarWrapperData = new GridData();
        mAvatarWrapperData.horizontalAlignment = GridData.FILL;
        mAvatarWrapperData.verticalAlignment = GridData.FILL;
        mAvatarWrapperData.grabExcessHorizontalSpace = false;
        mAvatarWrapper.setLayoutData(mAvatarWrapperData);
        mAvatar = new Label(mAvatarWrapper, SWT.NONE);
        mAvatarData = new GridData(SWT.RIGHT, SWT.TOP, true, true);
        mAvatar.setLayoutData(mAvatarData);

        // The placeholder is shown and committed first, so there is always a baseline to roll back
        // to.
        setAvatar(ResourceHolder.Images.UNKNOWN_CONTACT.getImage());
        commitAvatar();

        mNameTitleComposite = new NameTitleComposite(this, SWT.NONE);
        mNameTitleComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));  
        
        mAvatarLabel = new Label(this, 0);
        mAvatarLabel.setText(I18nString.Change_image.toString());
        mAvatarLabel.setAlignment(SWT.RIGHT);
        mAvatarLabel.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
        mAvatarLabel.setFont(ResourceHolder.Fonts.STANDARD_TINY.getFont());
        GridData gd = new GridData(GridData.FILL, SWT.CENTER, false, false);
        // Excluded until edit mode, like the combo below.
        gd.exclude = true;
        mAvatarLabel.setLayoutData(gd);
        
        mAvatarCombo = new Combo(this, SWT.READ_ONLY | SWT.DROP_DOWN);
        mAvatarCombo.add("", AVATAR_COMBO_NOTHING);
        mAvatarCombo.add(I18nString.Upload.toString(), AVATAR_COMBO_UPLOAD);
        mAvatarCombo.add(I18nString.None.toString(), AVATAR_COMBO_NONE);
        mAvatarCombo.select(AVATAR_COMBO_NOTHING);
        
        GridData gd1 = new GridData(GridData.FILL, SWT.DEFAULT, true, false);
        gd1.exclude = true;
        mAvatarCombo.setLayoutData(gd1);
        mAvatarCombo.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                Combo c = (Combo)event.widget;

                // Only Upload and None act; the blank item does nothing.
                switch(c.getSelectionIndex())
                {
                case AVATAR_COMBO_UPLOAD:
                    String filename = mFileUploadDialog.open();
                    // open returns null when the dialog is cancelled; only existing, readable
                    // regular files reach the callback.
                    if(filename != null)
                    {
                        File file = new File(filename);
                        if(file.isFile() && file.canRead())
                            mAvatarReplaceCallback.handle(file);
                    }
                    break;

                case AVATAR_COMBO_NONE:
                    // The owner records the removal, then the placeholder is shown; it becomes the
                    // baseline only when the owner commits.
                    mAvatarReplaceCallback.handle(null);
                    setAvatar(ResourceHolder.Images.UNKNOWN_CONTACT.getImage());
                    
                    break;
                    
                default:
                    break;
                }
                c.select(AVATAR_COMBO_NOTHING);

            }
        });
        getShell().layout();
    }
    
    /**
     * Shows the label and combo only in edit mode, then re-lays out the parent so the freed row
     * collapses.
     */
    void setEditMode(boolean editMode)
    {
        setVisible(mAvatarCombo, editMode);
        setVisible(mAvatarLabel, editMode);
        getParent().layout();
    }

    /**
     * Sets both minimum and hint, so the avatar column takes exactly the width the owner passes,
     * which is the fields' widest label width.
     */
    protected void setLeftColumnWidth(int width)
    {
        mAvatarWrapperData.minimumWidth = width;
        mAvatarWrapperData.widthHint = width;
        layout(true, true);
    }

    /**
     * Null or disposed images are ignored. The previously shown image is disposed unless it is the
     * committed baseline. The new image is a rounded copy, and the size hints follow its bounds.
     */
    protected void setAvatar(Image image)
    {
        if(image != null && !image.isDisposed())
        {
            if(mAvatar.getImage() != null && mAvatar.getImage() != mCommittedAvatarImage)
                mAvatar.getImage().dispose();
            
            Image rounded = Utils.createRoundedImage(image, AVATAR_SIDE_LENGTH,  mAvatar.getBackground());
            mAvatar.setImage(rounded);
            mAvatarData.heightHint = rounded.getBounds().height;
            mAvatarData.widthHint = rounded.getBounds().width;
            
            getParent().layout();
        }
    }
    
    protected void commitAvatar()
    {
        if(mCommittedAvatarImage != null && mCommittedAvatarImage != mAvatar.getImage())
            mCommittedAvatarImage.dispose();
        mCommittedAvatarImage = mAvatar.getImage();
    }
    
    /**
     * Does nothing when there is no usable baseline.
     */
    protected void rollbackAvatar()
    {
        if(mCommittedAvatarImage != null &&!mCommittedAvatarImage.isDisposed())
        {
            Image staged = mAvatar.getImage();
            mAvatar.setImage(mCommittedAvatarImage);
            if(staged != null && staged != mCommittedAvatarImage)
                staged.dispose();
        }
    }
    
    /**
     * Pairs visibility with GridData.exclude so a hidden control gives up its grid cell; the
     * control's layout data must be a GridData.
     */
    static void setVisible(Control control, boolean visible)
    {
        control.setVisible(visible);
        ((GridData)control.getLayoutData()).exclude = !visible;
    }

}
