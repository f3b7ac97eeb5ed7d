/*
 * Shows a small always-on-top popup with one button per Emoticon; clicking a button inserts that
 * emoticon's string into a shared StyledText. The constructor builds and packs the buttons.
 * showHide toggles the popup at a position relative to a given point, and the popup hides itself
 * again when it loses activation. As an ApplicationComponent it disposes its shell on the UI
 * thread at release and reports whether the shell still exists.
 */
package se.valtatix.tdp.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;

import se.valtatix.tdp.Application;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.gui.platform.Toolkit;

public class EmoticonKeyboard implements Application.ApplicationComponent {

	private Shell mShell;
    private StyledText mText;

    /**
     * The name is used as the button tooltip, and the unicode string is the text inserted and
     * shown on the button.
     */
    public enum Emoticon {
        SMILEY("smiley", "\uD83D\uDE03"),
        LAUGHING("laughing", "\uD83D\uDE06"),
        WINK("wink", "\uD83D\uDE09"),
        DISAPPOINTED("disappointed", "\uD83D\uDE1E"),
        THUMBS_UP("thumbsup", "\uD83D\uDC4D"),
        THUMBS_DOWN("thumbsdown", "\uD83D\uDC4E"),
        OK_HAND("ok_hand", "\uD83D\uDC4C"),
        CRY("cry", "\uD83D\uDE2D"),
        SUNGLASSES("sunglasses", "\uD83D\uDE0E"),
        TM("tm", "\u2122");

        private final String name;
        private final String unicode;

        Emoticon(String name, String unicode) {
            this.name = name;
            this.unicode = unicode;
        }

        public String getUnicode() {
            return unicode;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * The StyledText is shared with the caller; this class only inserts into it and never disposes
     * it.
     */
    public EmoticonKeyboard(Shell parent, StyledText text) {
        mShell = Toolkit.getPlatformToolkit().createShell(parent, SWT.ON_TOP);
        mText = text;
        createContent();

        // Hide the keyboard when it loses focus
        mShell.addShellListener(new ShellAdapter() {

            // The shell is hidden rather than disposed, so showHide can open it again.
            @Override
            public void shellDeactivated(ShellEvent shellEvent) {
                ((Shell) shellEvent.getSource()).setVisible(false);
            }
        });

        // Adjust shell to correct size
        mShell.pack();
    }

    private void createContent() {
        // Five equal-width columns, so the ten emoticons form two rows.
        mShell.setLayout(UIHelper.createGridLayout(5, true));

        for (final Emoticon emoticon : Emoticon.values()) {
            final Button emoticonButton = new Button(mShell, SWT.NONE);
            emoticonButton.setText(emoticon.unicode);
            emoticonButton.setToolTipText(emoticon.name);

            emoticonButton.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent selectionEvent) {
                    // insert emoticon to text box
                    mText.insert(emoticon.unicode);

                    // move the caret past the inserted emoticon
                    int offset = mText.getCaretOffset();

                    // length() counts UTF-16 units, so a character stored as two chars moves the
                    // caret by 2, past the whole inserted string.
                    mText.setCaretOffset(offset + emoticon.unicode.length());
                    selectionEvent.doit = false;
                }
            });
        }
    }

	@Override
	public void releaseApplicationResources() {
		// Goes through UI.asyncExec, so this can be called from any thread.
		UI.asyncExec(new UI.UIRunnable(mShell) {
			@Override
			public void run() {
				mShell.dispose();
			}
		});
        
	}
	
	@Override
	public boolean hasApplicationResources() {
		return !mShell.isDisposed();
	}
	
    /**
     * Puts the popup's bottom-right corner offset pixels above and to the left of (x, y); for
     * example x=800, y=600, a 250x110 popup and offset 5 give location (545, 485).
     */
    public void showHide(final int x, final int y, final int offset) {
    	UI.asyncExec(new UI.UIRunnable(mShell) {
			
			@Override
			public void run() {
		        Point size = mShell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		        mShell.getDisplay().getBounds();
		        mShell.setLocation(x - size.x - offset, y - size.y - offset);
		        mShell.setSize(size);
		        mShell.layout();
		        // Each call flips visibility; forceActive makes the shell active so a later
		        // deactivation hides it again.
		        mShell.setVisible(!mShell.getVisible());
		        if (mShell.getVisible()) {
		            mShell.forceActive();
		        }
				
			}
		});
        
    }
}
