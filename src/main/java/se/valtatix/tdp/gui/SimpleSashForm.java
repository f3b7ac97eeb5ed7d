/*
 * Splits a composite into two panes separated by a draggable sash, using FormLayout so that each
 * pane is attached to the sash and the sash alone holds the split position. The sash starts at a
 * percentage of the client area plus a pixel offset. Each drag and each resize of this widget goes
 * through resize, which clamps the position between the two minimum sizes, pins the sash at that
 * absolute pixel offset and notifies the optional SashMovedListener. Callers put their content
 * into the two composites returned by the getters, and each of those fills itself with FillLayout.
 */
package se.valtatix.tdp.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Sash;

/**
 * SimpleSashForm is a trivial implementation of a SashForm-like widget built
 * from two composites and a sash in a FormLayout. It implements a very simple
 * minimum size limit functionality as well.
 */
public class SimpleSashForm extends Composite
{

    /**
     * Passed straight to the Sash. SWT.VERTICAL gives an upright sash, so the panes sit side by
     * side and positions are x values; any other value takes the stacked branch and uses y values.
     */
    private int mOrientation = SWT.HORIZONTAL;
    private Composite mFirstComposite;
    private Composite mSecondComposite;

    /**
     * Minimum pane sizes in pixels along the split axis, 0 by default. They are enforced only when
     * resize runs, so setting them does not move the sash until the next drag or resize of this
     * widget.
     */
    private int mFirstMinSize;
    private int mSecondMinSize;
    /**
     * Used for the initial placement only: the sash attaches at mPercent of the client area plus
     * mPixels. After the first move that changes the position, that attachment is replaced by an
     * absolute pixel offset, so the split no longer scales with the widget's size.
     */
    private int mPixels;
    private int mPercent;
    private Sash mSash;

    /**
     * Called with the new sash position (x for a vertical sash, y otherwise), and only when resize
     * actually moves the sash, not when a drag is clamped back to the current spot.
     */
    public interface SashMovedListener
    {
        public void sashMoved(int newPos);
    };

    private SashMovedListener mListener;

    /**
     * Create a new SimpleSashForm
     * 
     * @param parent
     *            Parent composite
     * @param orientation
     *            Orientation SWT.HORIZONTAL or SWT.VERTICAL
     * @param percent
     *            Place sash at this percent
     * @param pixels
     *            and then pixels from the percent
     */
    public SimpleSashForm(Composite parent, int orientation, int percent, int pixels)
    {
        super(parent, SWT.NONE);

        this.mOrientation = orientation;
        this.mPixels = pixels;
        this.mPercent = percent;

        // The fields must be set before create, because the sash's initial attachment is built
        // from mPercent and mPixels there.
        create();
    }

    /**
     * Create the SimpleSashForm
     */
    private void create()
    {
        mFirstComposite = new Composite(this, SWT.NONE);
        mFirstComposite.setLayout(new FillLayout());

        // Each pane is later attached to the sash rather than to fixed coordinates, so changing
        // the sash's attachment alone resizes both panes.
        mSash = new Sash(this, mOrientation);
        mSash.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));

        mSecondComposite = new Composite(this, SWT.NONE);
        mSecondComposite.setLayout(new FillLayout());

        setLayout(new FormLayout());
        FormData formData = new FormData();

        // Vertical sash: the first pane spans from the left edge to the sash and the second from
        // the sash to the right edge, both at full height. The sash has only a left attachment, so
        // its width comes from its own preferred size.
        if (mOrientation == SWT.VERTICAL)
        {
            formData.left = new FormAttachment(0, 0);
            formData.right = new FormAttachment(mSash, 0);
            formData.top = new FormAttachment(0, 0);
            formData.bottom = new FormAttachment(100, 0);
            mFirstComposite.setLayoutData(formData);

            formData = new FormData();
            formData.left = new FormAttachment(mPercent, mPixels);
            formData.top = new FormAttachment(0, 0);
            formData.bottom = new FormAttachment(100, 0);
            mSash.setLayoutData(formData);

            formData = new FormData();
            formData.left = new FormAttachment(mSash, 0);
            formData.right = new FormAttachment(100, 0);
            formData.top = new FormAttachment(0, 0);
            formData.bottom = new FormAttachment(100, 0);
            mSecondComposite.setLayoutData(formData);
        }
        else
        {
            // Horizontal sash: the same scheme turned on its side, with the first pane above the
            // sash and the second below it, each at full width.
            formData.left = new FormAttachment(0, 0);
            formData.right = new FormAttachment(100, 0);
            formData.top = new FormAttachment(0, 0);
            formData.bottom = new FormAttachment(mSash, 0);
            mFirstComposite.setLayoutData(formData);

            formData = new FormData();
            formData.left = new FormAttachment(0, 0);
            formData.right = new FormAttachment(100, 0);
            formData.top = new FormAttachment(mPercent, mPixels);
            mSash.setLayoutData(formData);

            formData = new FormData();
            formData.left = new FormAttachment(0, 0);
            formData.right = new FormAttachment(100, 0);
            formData.top = new FormAttachment(mSash, 0);
            formData.bottom = new FormAttachment(100, 0);
            mSecondComposite.setLayoutData(formData);
        }

        mSash.addSelectionListener(new SashSelectionListener());
        layout();

        // Running resize on every size change keeps the minimum sizes honoured when the widget
        // shrinks. If the window narrows so that the second pane would get less than
        // mSecondMinSize, the sash is pulled back toward the first pane.
        addControlListener(new ControlAdapter()
        {
            public void controlResized(ControlEvent ce)
            {
                // Resize events can arrive during teardown, when the sash may already be disposed.
                if (SimpleSashForm.this.isDisposed() || mSash.isDisposed())
                {
                    return;
                }
                // re-apply the size limits to the current sash position
                resize(mSash.getBounds().x, mSash.getBounds().y, null);
            }
        });

    }

    /**
     * Routes sash drags into resize and passes the event so that the clamped position is written
     * back into it.
     */
    class SashSelectionListener extends SelectionAdapter
    {

        @Override
        public void widgetSelected(SelectionEvent event)
        {
            resize(event.x, event.y, event);
        }
    }

    /**
     * Move the sash towards the given position, clamped by the minimum sizes
     * of both composites.
     */
    void resize(int x, int y, SelectionEvent event)
    {
        // This is the FormData built in create, changed in place; the following layout call picks
        // up the new attachment.
        FormData sashData = (FormData) mSash.getLayoutData();
        Rectangle shellRect = mSash.getParent().getClientArea(); // Available width of sash
        Rectangle sashRect = mSash.getBounds(); // Current position of sash

        if (mOrientation == SWT.VERTICAL)
        {
            // Largest x that still leaves mSecondMinSize for the second pane. For example, client
            // width 500, sash width 4 and second minimum 100 give 396, so a drag to 450 stops at
            // 396.
            int maxRight = shellRect.width - sashRect.width - mSecondMinSize;

            int newX = Math.min(x, maxRight);
            // The lower bound is applied last, so when both minimums cannot fit, mFirstMinSize
            // wins. With a first minimum of 50, a drag to 20 becomes 50.
            newX = Math.max(newX, mFirstMinSize);
            if (event != null)
            {
                // The clamped value goes back into the selection event, so the rest of its
                // handling works with the limited position.
                event.x = newX;
            }
            // Only a real change triggers relayout and the listener, so repeated resize events at
            // a stable position do nothing.
            if (newX != sashRect.x)
            {
                // Offset from the left edge at 0 percent, which replaces the initial percent-based
                // attachment with an absolute pixel position.
                sashData.left = new FormAttachment(0, newX);
                mSash.getParent().layout();
                if (mListener != null)
                {
                    mListener.sashMoved(newX);
                }
            }
            
        }
        else
        {
            // Same clamp on the y axis: client height minus sash height minus the second minimum,
            // then raised to at least mFirstMinSize.
            int newY = shellRect.height - sashRect.height - mSecondMinSize;
            newY = Math.min(y, newY);
            newY = Math.max(newY, mFirstMinSize);
            if (event != null)
            {
                event.y = newY; // update the event's y, in case further processing needs to do something with it
            }
            if (newY != sashRect.y)
            {
                // Absolute pixel offset from the top, as in the vertical branch.
                sashData.top = new FormAttachment(0, newY);
                mSash.getParent().layout();
                if (mListener != null)
                {
                    mListener.sashMoved(newY);
                }
            }
        }
    }

    /**
     * @return Composite for first widget
     */
    public Composite getFirstComposite()
    {
        return mFirstComposite;
    }

    /**
     * @return Composite for second widget
     */
    public Composite getSecondComposite()
    {
        return mSecondComposite;
    }

    /**
     * Set minimum size for the first composite
     * 
     * @param minSize
     */
    public void setFirstMiniumSize(int minSize)
    {
        this.mFirstMinSize = minSize;
    }

    /**
     * Set minimum size for second composite
     * @param minSize
     */
    public void setSecondMinimumSize(int minSize)
    {
        this.mSecondMinSize = minSize;
    }

    /**
     * @return Sash object
     */
    public Sash getSash()
    {
        return mSash;
    }

    /**
     * Keeps a single listener: a new one replaces any earlier one, and null turns notifications
     * off.
     */
    public void setSashMovedListener(SashMovedListener sashMovedListener)
    {
        mListener = sashMovedListener;
    }
}
