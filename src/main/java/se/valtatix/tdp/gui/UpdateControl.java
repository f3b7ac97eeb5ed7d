/*
 * Shows an update notice bar: a message, an underlined restart link and a small X, all painted
 * directly on a blue background at a fixed height. The paint listener lays out the text for the
 * current width and records where the link and the X were drawn. The mouse listener compares each
 * release against those recorded rectangles and calls upgrade or dismiss on the UpdateAction given
 * to initialize. Because the hit areas exist only after a paint, clicks before the first paint do
 * nothing.
 */
package se.valtatix.tdp.gui;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.ResourceHolder;

public class UpdateControl extends Composite
{
    /**
     * Hit areas written by each paint and read by mouseUp; both are null until the first paint.
     */
    private AtomicReference<Rectangle> mRestartArea = new AtomicReference<Rectangle>();
    private AtomicReference<Rectangle> mDismissArea = new AtomicReference<Rectangle>();

    public interface UpdateAction
    {
        void upgrade();

        void dismiss();
    }

    /**
     * Created for each instance and disposed by the dispose listener below.
     */
    private final Color mBackgroundColor = new Color(getDisplay(), 23, 149, 207);
    /**
     * Set by initialize, which must be called before clicks are handled, because mouseUp calls the
     * stored action directly.
     */
    private final AtomicReference<UpdateAction> mTriggerUpgrade;

    public UpdateControl(Composite parent, int style)
    {
        super(parent, style);

        this.addDisposeListener(new DisposeListener()
        {
            @Override
            public void widgetDisposed(DisposeEvent disposeEvent)
            {
                mBackgroundColor.dispose();
            }
        });
        
        setLayout(new GridLayout(3, false));

        addPaintListener(new PaintListener()
        {
            public void paintControl(PaintEvent paintEvent)
            {
                paintEvent.gc.setAntialias(SWT.ON);
                paintEvent.gc.setFont(ResourceHolder.Fonts.STANDARD_BOLD.getFont());

                Rectangle clientArea = getClientArea();
                int centery = clientArea.height / 2;
                int edgepad = 8;
                int interpad = 4;

                int x_size = 8;
                int x_half = x_size / 2;
                // Left edge of the 8-pixel X, leaving 8 pixels to the right edge; for example, a
                // width of 400 gives 384.
                int x_posx = clientArea.width - x_size - edgepad;

                Point text0size = paintEvent.gc.stringExtent(I18nString.Application_updated.toString());
                Point text1size = paintEvent.gc.stringExtent(I18nString.Application_updated_restart.toString());

                int textheight = Math.max(text0size.y, text1size.y);

                int restartwidth = text1size.x;
                int restartheight = textheight;
                int restartposx;
                int restartposy;
                
                int posy = centery - (textheight / 2);

                paintEvent.gc.setForeground(paintEvent.display.getSystemColor(SWT.COLOR_WHITE));
                // Both texts are drawn only if they fit before the X. For example, text widths of
                // 150 and 100 need 8 + 150 + 4 + 100 = 262, which is less than 384 at width 400.
                // Otherwise only the restart text is drawn, at the left edge.
                if (x_posx > edgepad + text0size.x + interpad + text1size.x)
                {
                    paintEvent.gc.drawText(I18nString.Application_updated.toString(), edgepad, posy);
                    restartposx = edgepad + text0size.x + interpad;
                    restartposy = centery - (restartheight / 2);
                    paintEvent.gc.drawText(I18nString.Application_updated_restart.toString(), restartposx, restartposy);
                    // The underline sits at the bottom of the text line and marks the restart text
                    // as the clickable link.
                    paintEvent.gc.drawLine(edgepad + text0size.x + interpad,
                            posy + textheight,
                            edgepad + text0size.x + interpad + text1size.x,
                            posy + textheight);
                }
                else
                {
                    restartposx = edgepad;
                    restartposy = centery - (restartheight / 2);
                    paintEvent.gc.drawText(I18nString.Application_updated_restart.toString(), edgepad, centery - (restartheight / 2));
                    paintEvent.gc.drawLine(edgepad, posy + textheight, edgepad + text1size.x, posy + textheight);
                }
                
                // The restart area follows whichever layout was just drawn, so hit testing matches
                // what is on screen.
                mRestartArea.set(new Rectangle(restartposx, restartposy, restartwidth, restartheight));
                
                paintEvent.gc.setLineWidth(2);
                
                paintEvent.gc.drawLine(x_posx, centery - x_half, x_posx + x_size, centery + x_half);
                paintEvent.gc.drawLine(x_posx, centery + x_half, x_posx + x_size, centery - x_half);
                
                // The dismiss area is the X's 8 by 8 square, centred vertically.
                mDismissArea.set(new Rectangle(x_posx, centery - x_half, x_size, x_size));
            }
        });

        addMouseListener(new MouseAdapter()
        {

            private boolean checkContains(MouseEvent mouseEvent, final Rectangle r)
            {
                if(r == null)
                {
                    return false;
                }
                // Strict comparisons, so the rectangle's edge pixels do not count as inside.
                if (mouseEvent.x > r.x &&
                        mouseEvent.x < r.x + r.width &&
                        mouseEvent.y > r.y &&
                        mouseEvent.y < r.y + r.height)
                {
                    return true;
                }
                return false;
            }

            @Override
            public void mouseUp(MouseEvent mouseEvent)
            {
                // The restart area is tested first; releases outside both areas are ignored.
                if (checkContains(mouseEvent, mRestartArea.get()))
                {
                    mTriggerUpgrade.get().upgrade();
                }
                else if (checkContains(mouseEvent, mDismissArea.get()))
                {
                    mTriggerUpgrade.get().dismiss();
                }
            }
        });
        
        mTriggerUpgrade = new AtomicReference<UpdateAction>();
        setBackground(mBackgroundColor);
    }

    /**
     * Height is always 40 pixels whatever hHint says, while the width is what the superclass
     * computes.
     */
    @Override
    public Point computeSize(int wHint, int hHint, boolean changed)
    {
        Point point = super.computeSize(wHint, hHint, changed);
        point.y = 40;
        return point;
    }

    /**
     * Replaces any action set earlier.
     */
    public void initialize(UpdateAction updateAction)
    {
        mTriggerUpgrade.set(updateAction);
    }
}
