/*
 * Shows a modal prompt with an optional image, a message label, a text field prefilled with a
 * default value, and Cancel and OK buttons, then blocks until the prompt is closed. open builds a
 * fresh shell on every call, centres it over the parent and runs the display's event loop until
 * that shell is disposed. open clears mInputRef before showing the shell, then the button
 * listeners write it: OK stores the field's text and Cancel stores null. Both then dispose the
 * shell, which ends the loop so open can return the stored value.
 */
package se.valtatix.tdp.gui;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.gui.platform.Toolkit;

/**
 * Simple input dialog.
 */
public final class InputDialog extends Dialog
{
    /**
     * The style goes to Dialog and is read back in open, where SWT.RIGHT_TO_LEFT changes the
     * button order.
     */
    public InputDialog(final Shell parent, final int style)
    {
        super(parent, style);
    }
    
    /**
     * See {@link #open(String, String, Image, String)}.
     * 
     * @see #open(String, String, Image, String)
     */
    public String open(final String title, final String message, final String defaultValue)
    {
        // Delegates with a null image, so no image label is created.
        return open(title, message, null, defaultValue);
    }
    
    /**
     * Opens a dialog asking the user to enter a value.
     * The {@link Image} may be null.
     * @param title
     * @param message
     * @param image
     * @param defaultValue
     * @return the inputted value or null if it was cancelled.
     */
    public String open(final String title, final String message, final Image image, final String defaultValue)
    {
        final Shell shell = getParent();
        // Application-modal with dialog trim, so the application's other windows take no input
        // while the prompt is up.
        final Shell dialog = Toolkit.getPlatformToolkit().createShell(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        final GridLayout gridlayout = UIHelper.createGridLayout(1, 15, false);
        gridlayout.verticalSpacing = 15;
        dialog.setLayout(gridlayout);
        dialog.setText(title);
        
        // Setup the image if it's set
        if (image != null) {
            new Label(dialog, SWT.BORDER).setImage(image);
        }
        
        // Setup the input and label
        final Composite inputComposite = new Composite(dialog, SWT.NONE);
        inputComposite.setLayout(new FillLayout(SWT.VERTICAL));
        inputComposite.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 1, 1));
        final Label label = new Label(inputComposite, SWT.NONE);
        label.setFont(ResourceHolder.Fonts.STANDARD_TINY_ITALIC.getFont());
        label.setText(message);
        final Text inputText = new Text(inputComposite, SWT.BORDER);
        // defaultValue must be non-null, because SWT's Text.setText rejects null.
        inputText.setText(defaultValue);
        
        final Composite buttonComposite = new Composite(dialog, SWT.RIGHT);
        buttonComposite.setLayout(UIHelper.createGridLayout(2, 0, true));
        buttonComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.DEFAULT, true, false, 1, 1));
        final Button cancelButton = new Button(buttonComposite, SWT.PUSH);
        cancelButton.setText(I18nString.Cancel.toString());
        cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, true, 1, 1));
        cancelButton.addSelectionListener(new SelectionAdapter()
        {
            @Override public void widgetSelected(final SelectionEvent event)
            {
                mInputRef.set(null);
                dialog.dispose();
            }
        });
        
        final Button okButton = new Button(buttonComposite, SWT.PUSH);
        okButton.setText(I18nString.OK.toString());
        okButton.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, true, 1, 1));
        okButton.addSelectionListener(new SelectionAdapter()
        {
            @Override public void widgetSelected(final SelectionEvent event)
            {
                mInputRef.set(inputText.getText());
                dialog.dispose();
            }
        });
        
        // Under SWT.RIGHT_TO_LEFT, OK is moved before Cancel in the button row's child order,
        // reversing the default Cancel-then-OK sequence.
        if ((getStyle() & SWT.RIGHT_TO_LEFT) != 0) {
            okButton.moveAbove(cancelButton);
        }
        
        final Point parentPosition = shell.toDisplay(0, 0);
        final Point parentSize = shell.getSize();
        final Point shellSize = dialog.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        // The dialog is centred using its packed size. For a parent at (100,100) sized 800x600 and
        // a dialog of 300x200, the origin is (100+400-150, 100+300-100) = (350, 300). The width is
        // then raised to at least DEFAULT_WIDTH without re-centring, so a dialog widened from 300
        // to 350 sits 25 pixels right of centre.
        dialog.setLocation(parentPosition.x + parentSize.x / 2 - shellSize.x / 2, parentPosition.y + parentSize.y / 2 - shellSize.y / 2);
        dialog.setSize(Math.max(shellSize.x, DEFAULT_WIDTH), shellSize.y);
        
        // Pressing Enter in the text field triggers OK.
        dialog.setDefaultButton(okButton);
        mInputRef.set(null);
        dialog.open();
        final Display display = shell.getDisplay();
        // Local event loop: open does not return until a listener or the window system disposes
        // the shell.
        while (!dialog.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return mInputRef.get();
    }
    
    private static final int DEFAULT_WIDTH = 350;
    /**
     * Holds the value written by the button listeners, which open reads once the loop ends.
     */
    private final AtomicReference<String> mInputRef = new AtomicReference<String>();
}
