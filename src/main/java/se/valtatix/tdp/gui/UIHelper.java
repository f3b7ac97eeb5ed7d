/*
 * Static helpers for SWT widgets, grouped around a few jobs: turning a Label into a pressable
 * image button, building GridLayouts with chosen margins and spacing, fading a Shell in and out
 * with display timers, painting a vertical gradient background, and dumping or relaying out a
 * control tree to standard error. The class is abstract with only static members, so it is never
 * instantiated. Fade in and fade out share one piece of state, a marker stored in the shell's data
 * under a fixed key, which lets a fade out stop a running fade in. The image button code keeps its
 * per-label state only in the listeners it attaches.
 */
package se.valtatix.tdp.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.OSDetect;

public abstract class UIHelper
{
    // on Mac the button image is applied as the label's background image
    private static final boolean USE_BACKGROUND = OSDetect.isMac();

    /**
     * Supplies the three images of an image button and its action. The transparent image is the
     * label's foreground on Mac and, on other platforms, the area where a release counts as a
     * click. The raised image is the resting look, and the sunken image is shown while the mouse
     * is down.
     */
    public static interface ImageButtonBinding
    {
        public Image getTransparentImage();

        public Image getRaisedImage();

        public Image getSunkenImage();

        public void execute();
    }

    /**
     * Resets the label to its resting images, for example after the binding's images change,
     * without touching listeners. A disposed label is left alone.
     */
    public static final void updateImageButton(final Label imageLabel, final ImageButtonBinding binding)
    {
        if (imageLabel.isDisposed() == false)
        {
            if (UIHelper.USE_BACKGROUND)
            {
                imageLabel.setImage(binding.getTransparentImage());
                imageLabel.setBackgroundImage(binding.getRaisedImage());
            }
            else
            {
                imageLabel.setImage(binding.getRaisedImage());
            }
        }
    }

    public static final void createImageButton(final Label imageLabel, final ImageButtonBinding binding)
    {
        if (imageLabel == null || imageLabel.isDisposed())
        {
            return;
        }

        // All MouseUp and MouseDown listeners are removed first, so calling this again on the same
        // label does not stack handlers. This also removes any such listener added elsewhere.
        for (int type : new int[] { SWT.MouseUp, SWT.MouseDown })
        {
            for (Listener listener : imageLabel.getListeners(type))
            {
                imageLabel.removeListener(type, listener);
            }
        }

        if (UIHelper.USE_BACKGROUND)
        {
            imageLabel.setImage(binding.getTransparentImage());
            imageLabel.setBackgroundImage(binding.getRaisedImage());
            
            // Mac variant: the raised and sunken looks are swapped in as the background image
            // behind the fixed transparent image.
            Listener listener = new Listener()
            {
                @Override
                public void handleEvent(Event e)
                {
                    switch (e.type)
                    {
                        case SWT.MouseDown:
                            imageLabel.setBackgroundImage(binding.getSunkenImage());
                            break;
                        case SWT.MouseUp:
                            // The action runs only if the release point, in label coordinates,
                            // falls inside the raised image's bounds, so pressing and then
                            // dragging off the button cancels the click. For example, a 24 by 24
                            // image accepts a release at (10, 10) but not at (30, 10).
                            if (binding.getRaisedImage().getBounds().contains(e.x, e.y))
                            {
                                binding.execute();
                            }
                            // execute may dispose the label, so disposal is checked before the
                            // raised look is restored.
                            if (!imageLabel.isDisposed())
                            {
                                imageLabel.setBackgroundImage(binding.getRaisedImage());
                            }
                            break;
                    }
                }
            };

            imageLabel.addListener(SWT.MouseUp, listener);
            imageLabel.addListener(SWT.MouseDown, listener);
        }
        else
        {
            // Other platforms swap the label's foreground image itself; the transparent image is
            // used only for its bounds as the click area.
            imageLabel.setImage(binding.getRaisedImage());

            Listener listener = new Listener()
            {
                @Override
                public void handleEvent(Event e)
                {
                    switch (e.type)
                    {
                        case SWT.MouseDown:
                            imageLabel.setImage(binding.getSunkenImage());
                            break;
                        case SWT.MouseUp:
                            if (binding.getTransparentImage().getBounds().contains(e.x, e.y))
                            {
                                binding.execute();
                            }
                            if (!imageLabel.isDisposed())
                            {
                                imageLabel.setImage(binding.getRaisedImage());
                            }
                            break;
                    }
                }
            };

            imageLabel.addListener(SWT.MouseUp, listener);
            imageLabel.addListener(SWT.MouseDown, listener);
        }
        
        // Relays out only this label within its parent, since its image size may have changed.
        imageLabel.getParent().layout(new Control[] { imageLabel });
    }

    /**
     * GridLayout with every margin and all spacing set to zero, so cells touch each other and the
     * parent's edges.
     */
    public static GridLayout createGridLayout(int columns, boolean allEqual)
    {
        GridLayout gridLayout = new GridLayout(columns, allEqual);
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 0;
        gridLayout.marginLeft = 0;
        gridLayout.marginBottom = 0;
        gridLayout.marginRight = 0;
        gridLayout.marginTop = 0;
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        return gridLayout;
    }

    /**
     * Puts padding on all four sides through the per-side margins and zeroes marginWidth and
     * marginHeight, which GridLayout would otherwise add on top. Spacing between cells keeps
     * GridLayout's defaults. For example, padding 5 gives 5 pixels on every side.
     */
    public static GridLayout createGridLayout(int columns, int padding, boolean equalWidth)
    {
        GridLayout gridLayout = new GridLayout(columns, equalWidth);
        gridLayout.marginBottom = padding;
        gridLayout.marginHeight = 0;
        gridLayout.marginLeft = padding;
        gridLayout.marginRight = padding;
        gridLayout.marginTop = padding;
        gridLayout.marginWidth = 0;
        return gridLayout;
    }

    /**
     * Same padding as the overload above, plus interpadding as both the horizontal and vertical
     * spacing between cells.
     */
    public static GridLayout createGridLayout(int columns, int padding, int interpadding, boolean equalWidth)
    {
        GridLayout gridLayout = createGridLayout(columns, padding, equalWidth);
        gridLayout.verticalSpacing = interpadding;
        gridLayout.horizontalSpacing = interpadding;
        return gridLayout;
    }

    /**
     * Columns of equal width.
     */
    public static GridLayout createGridLayout(int columns, int padding)
    {
        return createGridLayout(columns, padding, true);
    }

    /**
     * SWT labels and buttons treat a single & as a mnemonic marker, so each one is doubled to show
     * it literally: "A & B" becomes "A && B". Neither the pattern nor the replacement contains
     * regex or group characters, so replaceAll acts as a plain replace, and null comes back as
     * null.
     */
    public static String escapeAmpersand(String input)
    {
        return (input != null) ? input.replaceAll("&", "&&") : input;
    }

    /**
     * Point p is in display coordinates. The composite's top-left corner is converted to display
     * coordinates, and the client area's width and height give the extent; the client area's own x
     * and y offsets are not used.
     */
    public static final boolean detectWithin(Composite composite, Point p)
    {
        Point position = composite.toDisplay(0, 0);
        Rectangle clientArea = composite.getClientArea();

        if (p.x >= position.x && p.x < (position.x + clientArea.width) && p.y >= position.y && p.y < (position.y + clientArea.height))
        {
            return true;
        }

        return false;
    }

    /**
     * Makes the shell visible at alpha 0, then raises alpha by fadeInStep every fadeTimerMs
     * milliseconds until finalAlpha. For example, step 20 and final 200 take ten ticks, the last
     * landing exactly on 200. A step of zero or less is rejected, because alpha would never reach
     * the target and the timer would run forever.
     */
    public static void fadeIn(final Shell shell, final int fadeInStep, final int fadeTimerMs, final int finalAlpha)
    {
        if (fadeInStep <= 0)
        {
            throw new IllegalArgumentException("Fade in step must be a positive number greater than 0.");
        }

        shell.setAlpha(0);
        shell.setVisible(true);
        // A fresh marker under the shared key signals that a fade in is running; fadeOut clears it
        // to stop this loop.
        shell.setData("_fadeinoutkey", new Object());

        Runnable run = new Runnable()
        {
            public void run()
            {
                if (shell == null || shell.isDisposed())
                {
                    return;
                }
                // Clamped so the last step never overshoots finalAlpha.
                final int cur = Math.min(finalAlpha, fadeInStep + shell.getAlpha());
                // stop if a fade out has been started in the meantime
                if (shell.getData("_fadeinoutkey") != null)
                {
                    shell.setAlpha(cur);
                    // Rescheduling only while alpha is below the target ends the loop after the
                    // tick that reaches it.
                    if (cur < finalAlpha)
                    {
                        shell.getDisplay().timerExec(fadeTimerMs, this);
                    }
                }
            }
        };

        // The first step also waits fadeTimerMs, so the shell stays fully transparent for one
        // interval.
        shell.getDisplay().timerExec(fadeTimerMs, run);
    }

    /**
     * Lowers alpha by fadeOutStep every fadeTimerMs milliseconds, starting from the current alpha.
     * At zero the shell is hidden and fadeCompleteRunnable, if given, runs once. A step of zero or
     * less is rejected because alpha would never reach zero.
     */
    public static void fadeOut(final Shell shell, final int fadeOutStep, final int fadeTimerMs, final Runnable fadeCompleteRunnable)
    {
        if (fadeOutStep <= 0)
        {
            throw new IllegalArgumentException("Fade in step must be a positive number greater than 0.");
        }

        // Clearing the marker makes a running fade in stop at its next tick, so the two loops do
        // not fight over alpha.
        shell.setData("_fadeinoutkey", null);

        Runnable run = new Runnable()
        {
            public void run()
            {
                if (shell == null || shell.isDisposed())
                {
                    return;
                }
                // Floored at 0 so that a step larger than the remaining alpha still ends the fade:
                // alpha 30 with step 50 hides the shell on that tick.
                final int cur = Math.max(0, shell.getAlpha() - fadeOutStep);

                if (cur == 0)
                {
                    shell.setVisible(false);

                    // reset the alpha back to full opacity shortly after hiding the shell
                    shell.getDisplay().timerExec(250, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Without this, a later plain setVisible(true) would show a fully
                            // transparent shell.
                            if (!shell.isDisposed())
                            {
                                shell.setAlpha(255);
                            }
                        }
                    });

                    if (fadeCompleteRunnable != null)
                    {
                        fadeCompleteRunnable.run();
                    }
                }
                else
                {
                    shell.setAlpha(cur);
                    shell.getDisplay().timerExec(fadeTimerMs, this);
                }
            }
        };

        shell.getDisplay().timerExec(fadeTimerMs, run);
    }

    /**
     * Builds a one-pixel-wide image as tall as the client area, holding a vertical gradient from
     * fromColor at the top to toColor at the bottom; as a background image it repeats across the
     * width. The height is at least 1 because an SWT image cannot have a zero dimension.
     */
    public static void applyGradientBG(Composite composite, Color fromColor, Color toColor)
    {
        Rectangle rect = composite.getClientArea();

        Image newImage = new Image(composite.getDisplay(), 1, Math.max(1, rect.height));
        GC gc = new GC(newImage);
        gc.setForeground(fromColor);
        gc.setBackground(toColor);
        gc.fillGradientRectangle(rect.x, rect.y, rect.width, rect.height, true);
        // Draws a 2-pixel line across the top in fromColor, the current foreground.
        gc.setLineWidth(2);
        gc.drawLine(0, 0, rect.width, 0);
        gc.dispose();

        // The previous background image is disposed, so any image already set on this composite
        // must belong to it and not be shared elsewhere. This is also why calling the method
        // again, for example on each resize, does not pile up images.
        if (composite.getBackgroundImage() != null)
        {
            composite.getBackgroundImage().dispose();
        }

        composite.setBackgroundImage(newImage);
    }

    /**
     * Appends the state of one control without a newline. Besides toString, it writes the identity
     * hash in hex to tell apart controls that print alike, both visibility flags, location, size,
     * layout, and layout data with its exclude flag for GridData and RowData.
     */
    private static void debugPrintControl(StringBuilder sb, Control control)
    {
        Object layoutData = control.getLayoutData();
        sb.append(control);
        sb.append(" <@").append(Integer.toHexString(System.identityHashCode(control))).append(">");
        sb.append(" (");
        sb.append("disposed=").append(control.isDisposed());
        sb.append(" isVisible=").append(control.isVisible());
        sb.append(" getVisible=").append(control.getVisible());
        sb.append(" position=").append(control.getLocation());
        sb.append(" size=").append(control.getSize());
        if (control instanceof Composite)
        {
            sb.append(" layout=").append(((Composite) control).getLayout());
        }
        sb.append(" layoutdata=").append(layoutData);
        if (layoutData instanceof GridData)
        {
            sb.append(" <").append("exclude:").append(((GridData) layoutData).exclude).append(">");
        }
        else if (layoutData instanceof RowData)
        {
            sb.append(" <").append("exclude:").append(((RowData) layoutData).exclude).append(">");
        }
        sb.append(")");
    }

    /**
     * Prints to standard error the chain from the topmost ancestor down to the control itself,
     * then, after a blank line, the control and all its descendants.
     */
    public static void debugHierarchy(Control control)
    {
        StringBuilder sb = new StringBuilder();
        UIHelper.debugParents(sb, 0, control);
        sb.append("\n");
        UIHelper.debugHierarchy(sb, 0, control);
        System.err.println(sb.toString());
    }

    /**
     * Recurses to the root first so the output runs top-down. Each level returns its depth plus
     * one, which indents the next line by one more space.
     */
    private static int debugParents(StringBuilder sb, int tabs, Control control)
    {
        if (control.getParent() != null)
        {
            tabs = debugParents(sb, tabs, control.getParent());
        }
        for (int i = 0; i < tabs; i++)
        {
            sb.append(" ");
        }
        debugPrintControl(sb, control);
        sb.append("\n");
        return tabs + 1;
    }

    /**
     * Depth-first walk that indents each level below the starting control by two more spaces.
     */
    private static void debugHierarchy(StringBuilder sb, int tabs, Control control)
    {
        for (int i = 0; i < tabs; i++)
        {
            sb.append("  ");
        }
        debugPrintControl(sb, control);
        sb.append("\n");

        if (control instanceof Composite)
        {
            Composite composite = (Composite) control;
            for (Control child : composite.getChildren())
            {
                UIHelper.debugHierarchy(sb, tabs + 1, child);
            }
        }

    }

    /**
     * Lays out the control and every ancestor, innermost first, and logs each one to standard
     * error.
     */
    public static void layoutHierarchy(Control control)
    {
        StringBuilder sb = new StringBuilder();
        layoutHierarchy(sb, control);
        System.err.println(sb.toString());
    }

    /**
     * A non-composite is not laid out, but its parents still are. The walk ends at the null parent
     * above the top-level shell.
     */
    public static void layoutHierarchy(final StringBuilder sb, final Control control)
    {
        if (control == null)
        {
            return;
        }
        if (control instanceof Composite)
        {
            sb.append("Layouting: ");
            debugPrintControl(sb, control);
            sb.append("\n");
            ((Composite) control).layout();
        }
        layoutHierarchy(sb, control.getParent());
    }

    /**
     * The control's layout data must be a GridData. Setting exclude along with visibility makes
     * GridLayout give a hidden control no space, and the parent relays out just this control so
     * the change shows at once. Null or disposed controls are ignored.
     */
    public static void setGridDataVisibility(Control control, boolean visible)
    {
        if (control != null && !control.isDisposed())
        {
            control.setVisible(visible);
            ((GridData) control.getLayoutData()).exclude = !visible;
            control.getParent().layout(new Control[] { control });
        }
    }

    /**
     * The text is resolved once here with toString, so the description stays at the value it has
     * at this call.
     */
    public static void setAccessibilityDescription(Control control, I18nString description)
    {
        setAccessibilityDescription(control, description.toString());
    }

    /**
     * Each call adds another listener rather than replacing an earlier one. The listener answers
     * description requests with the captured string.
     */
    public static void setAccessibilityDescription(Control control, final String description)
    {
        control.getAccessible().addAccessibleListener(new AccessibleAdapter()
        {
            public void getDescription(AccessibleEvent ae)
            {
                ae.result = description;
            }
        });
    }
}
