/*
 * An application component that builds a fixed palette of colors within a channel band and maps
 * any object to one of them by hash code, so equal keys always get the same color. The colors are
 * created in the constructor and disposed by releaseApplicationResources, which empties the list.
 * After that, pickColor returns the system black color for every key.
 */
package se.valtatix.tdp.messaging;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

import se.valtatix.tdp.Application;

public final class ColorPicker implements Application.ApplicationComponent
{

    public static final int DEFAULT_TOT_COLORS = 50;
    public static final int DEFAULT_COLOR_BAND_START = 50;
    public static final int DEFAULT_COLOR_BAND_WIDTH = 150;

    public ColorPicker(Display display)
    {
        this(display, DEFAULT_TOT_COLORS, DEFAULT_COLOR_BAND_START, DEFAULT_COLOR_BAND_WIDTH);
    }

    /**
     * Will generate a band of colors which are only a subset of all possible
     * colors. The amount of colors is defined in totColors which has to be the
     * amount of colors that are moving from 0 to 255. The configuration of the
     * band has to satisfy the constraint: colorBandStart + colorBandWidth <=
     * 255.
     * 
     * @param totColors
     *            number of colors to generate in the band
     * @param colorBandStart
     *            offset of the color band
     * @param colorBandWidth
     *            width of the color band
     */
    public ColorPicker(Display display, int totColors, int colorBandStart,
            int colorBandWidth)
    {

        // Rejects a band that would leave the 0 to 255 channel range, e.g. start 50 with width 150
        // ends at 200 and is allowed.
        if (colorBandStart < 0 || colorBandWidth < 0
                || colorBandStart + colorBandWidth > 255)
        {
            throw new IllegalArgumentException("Illegal configuration");
        }

        mBlackColor = display.getSystemColor(SWT.COLOR_BLACK);
        mColors = new ArrayList<Color>(totColors);
        mTotColors = totColors;

        // Integer division, so with the defaults 150 / 50 = 3 and i runs 0, 3, ..., 147, giving 50
        // colors.
        int stepsize = (colorBandWidth / totColors);
        for (int i = 0; i < colorBandWidth; i += stepsize)
        {
            // The channels cycle at different speeds and each stays within start to start + width
            // - 1; e.g. with the defaults, i = 30 gives r = 50 + 120 = 170, g = 50 + 90 = 140, b =
            // 50 + 60 = 110.
            int r = (colorBandStart + ((i * 4) % (colorBandWidth)));
            int g = (colorBandStart + ((i * 3) % (colorBandWidth)));
            int b = (colorBandStart + ((i * 2) % (colorBandWidth)));
            mColors.add(new Color(display, new RGB(r, g, b)));
        }

    }

    /**
     * Picks a color based on the hash code of an object.
     * 
     * @param key
     *            an object, if this is null the color will be returned as
     *            black.
     * @return a Color based on the hash
     */
    public Color pickColor(Object key)
    {
        synchronized (mColors)
        {
            // Null keys, and any call after the colors were released, get black instead of a
            // palette entry.
            if ((key == null) || (mColors.isEmpty()))
            {
                return mBlackColor;
            }

            // The remainder of a negative hash is negative, so abs makes it a valid index, e.g. a
            // hash of -107 with 50 colors gives -7 and then index 7.
            return mColors.get(Math.abs(key.hashCode() % mTotColors));
        }
    }

    @Override
    public void releaseApplicationResources()
    {
        // The list is copied and emptied under the lock, then the colors are disposed outside it,
        // so pickColor sees an empty list rather than handing out a color that is being disposed.
        ArrayList<Color> clone = new ArrayList<Color>(mTotColors);

        synchronized (mColors)
        {
            clone.addAll(mColors);
            mColors.clear();
        }

        for (Color color : clone)
        {
            if (color != null)
            {
                color.dispose();
            }
        }
    }

    @Override
    public boolean hasApplicationResources()
    {
        // True from construction until releaseApplicationResources empties the list.
        return !mColors.isEmpty();
    }

    private final ArrayList<Color> mColors;
    private final int mTotColors;
    private final Color mBlackColor;

}
