/*
 * Loads each ResourceHolder.Images constant and checks that its image exists and is not disposed.
 * Constants named TRANSPARENT_<width>x<height> must also have exactly those pixel bounds.
 */
package se.valtatix.tdp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

class ResourceHolderTest {

    @Test
    void everyImageLoadsAndTransparentImagesHaveTheSizeTheirNameGives() {
        // Creates the SWT display if there is none, since SWT images are made on a display.
        Display.getDefault();
        Pattern size = Pattern.compile("TRANSPARENT_(\\d+)x(\\d+)");
        for (ResourceHolder.Images constant : ResourceHolder.Images.values()) {
            Image image = constant.getImage();
            assertNotNull(image, constant.name());
            assertFalse(image.isDisposed(), constant.name());
            Matcher m = size.matcher(constant.name());
            if (m.matches()) {
                Rectangle bounds = image.getBounds();
                // The name sets the expected size, so TRANSPARENT_16x24 expects width 16 and
                // height 24; comparing "WxH" strings shows both values in one failure message.
                assertEquals(Integer.parseInt(m.group(1)) + "x" + Integer.parseInt(m.group(2)),
                        bounds.width + "x" + bounds.height, constant.name());
            }
        }
    }
}
