/*
 * Builds and manages a scrollable help window that lists every keyboard command with a non-blank
 * description next to its first shortcut, followed by a fixed section on additional functions. The
 * constructor builds the whole widget tree at once on the current display, so it has to run on the
 * UI thread. Closing only hides the shell, so open() can show the same window again later. The
 * shell is disposed only through releaseApplicationResources(), and hasApplicationResources()
 * reports whether that has already happened.
 */
package se.valtatix.lisa.gui;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import se.valtatix.i18n.I18nString;
import se.valtatix.lisa.gui.keyboard.KeyMap;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.gui.platform.Toolkit;

public class HelpWindow implements Application.ApplicationComponent {
    private final int WIN_WIDTH = 650;
    private final int WIN_HEIGHT = 650;
    private Shell mShell;
    private ScrolledComposite mScrolledComposite;

    public HelpWindow() {
        createContent(Display.getCurrent());
    }

    private void createContent(Display display) {
        // A resize listener re-runs recalculate(), so the scrolled area's minimum size keeps track
        // of the content whenever the user resizes the window.
        mShell = Toolkit.getPlatformToolkit().createShell(display, SWT.SHELL_TRIM);
        mShell.setLayout(new FillLayout());
        mShell.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
        mShell.setText(I18nString.Help.toString());
        mShell.setSize(WIN_WIDTH, WIN_HEIGHT);
        mShell.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent controlEvent) {
                recalculate();
            }
        });

        // The close hook is routed to close(), which hides the shell instead of disposing it, so
        // the window and its labels can be reused by the next open().
        new WindowCloseListener(mShell) {
            @Override
            public void onClose() {
                close();
            }
        };

        mScrolledComposite = new ScrolledComposite(mShell, SWT.H_SCROLL | SWT.V_SCROLL);
        // With both expand flags set, the content is stretched to the viewport and scroll bars
        // appear only when the viewport is smaller than the minimum size set in recalculate().
        mScrolledComposite.setExpandHorizontal(true);
        mScrolledComposite.setExpandVertical(true);
        mScrolledComposite.setLayout(new FillLayout());

        final Composite content = new Composite(mScrolledComposite, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 10;
        layout.marginHeight = 10;
        layout.verticalSpacing = 20;
        content.setLayout(layout);
        content.setBackground(display.getSystemColor(SWT.COLOR_WHITE));

        KeyMap keyMap = KeyMap.getKeyMap();
        for (KeyMap.Command cc : KeyMap.Command.values()) {
            // trimToNull turns null, empty and whitespace-only descriptions into null, so commands
            // without a readable description get no entry at all.
            if (StringUtils.trimToNull(cc.getDescription()) != null) {
                Composite helpComposite = getHelpComposite(content);
                Label shortCut = new Label(helpComposite, SWT.NONE);
                // This expects KeyMap to return at least one shortcut for every described command.
                // Only the first one is shown, in brackets.
                shortCut.setText("[" + keyMap.getShortcut(cc)[0].toString() + "]");
                shortCut.setLayoutData(new GridData());
                shortCut.setFont(ResourceHolder.Fonts.STANDARD_LARGE_BOLD.getFont());

                Label description = new Label(helpComposite, SWT.NONE);
                description.setText(cc.getDescription());
                description.setLayoutData(new GridData());
                description.setFont(ResourceHolder.Fonts.STANDARD_LARGE.getFont());
            }
        }

        Composite additionalFunctionComposite = getHelpComposite(content);
        Label titleLabel = new Label(additionalFunctionComposite, SWT.NONE);
        titleLabel.setLayoutData(new GridData());
        titleLabel.setText(I18nString.Additional_functions.toString());
        titleLabel.setFont(ResourceHolder.Fonts.STANDARD_LARGE_BOLD.getFont());

        Label functionLabel = new Label(additionalFunctionComposite, SWT.NONE);
        functionLabel.setLayoutData(new GridData());
        functionLabel.setText(I18nString.format(I18nString.Pick_first_queue_call_description, I18nString.Pick_the_first_call));
        functionLabel.setFont(ResourceHolder.Fonts.STANDARD_LARGE.getFont());

        // The content has to be attached before recalculate(), because recalculate() measures it
        // through getContent().
        mScrolledComposite.setContent(content);
        recalculate();
    }

    private Composite getHelpComposite(Composite parent) {
        Composite helpComposite = new Composite(parent, SWT.NONE);
        helpComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
        GridLayout helpCompositeLayout = new GridLayout();
        helpCompositeLayout.verticalSpacing = 15;
        helpComposite.setLayout(helpCompositeLayout);
        return helpComposite;
    }

    private void recalculate() {
        // The first pass measures the content's natural width. The second pass measures it again
        // at that width capped to 350 to get the matching height. For example, content that is
        // naturally 500 wide is measured again with a width hint of 350, and that result becomes
        // the minimum size that decides when scroll bars appear.
        Point contentSize = mScrolledComposite.getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT);
        contentSize = mScrolledComposite.getContent().computeSize(Math.min(350, contentSize.x), SWT.DEFAULT);
        mScrolledComposite.setMinSize(contentSize);
        mShell.layout(new Control[]{mScrolledComposite, mScrolledComposite.getContent()});

    }

    public void open() {
        // A disposed shell cannot be reopened, so once resources have been released this call does
        // nothing.
        if (!mShell.isDisposed()) {
            mShell.open();
        }
    }

    public void close() {
        mShell.setVisible(false);
    }


    @Override
    public void releaseApplicationResources() {
        // Disposal runs through UI.syncExec, so it can be requested from a thread other than the
        // UI thread.
        UI.syncExec(new UI.UIRunnable(mShell) {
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
}
