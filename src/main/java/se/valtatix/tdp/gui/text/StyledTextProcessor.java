/*
 * Creates SWT StyledText widgets that show inline images and clickable link icons, and appends
 * text to them. Images are attached as StyleRange data with GlyphMetrics that reserve space, and
 * the paint listener draws them there. Emoticon sequences are covered by their image, while email
 * and URL matches get a one-character link icon placed right after the match. The mouse handlers
 * recover the link by reading the word before the icon. One appendRichText applies ranges
 * immediately; the other only collects them, and applyStyleRanges must be called afterwards to set
 * them all at once.
 */
package se.valtatix.tdp.gui.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.PaintObjectEvent;
import org.eclipse.swt.custom.PaintObjectListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.ResourceHolder.Images;
import se.valtatix.tdp.utils.Matchers;

/**
 * Helper class for adding styles and links to a StyledText.
 */
final public class StyledTextProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(StyledTextProcessor.class);

    /**
     * Maps each emoticon character sequence to the image that covers it; calcPositions matches the
     * sequences case-sensitively, so "xd" is not replaced.
     */
    private enum TextImageReplacement {
        HEART("<3", Images.CHAT_HEART.getImage()), EVILGRIN("xD", Images.EMOTICON_EVILGRIN.getImage()), GRIN(":D", Images.EMOTICON_GRIN.getImage()),
        HAPPY(";D", Images.EMOTICON_HAPPY.getImage()), SMILE(":)", Images.EMOTICON_SMILE.getImage()), SURPRISED(":O", Images.EMOTICON_SURPRISED.getImage()),
        TONGUE(":P", Images.EMOTICON_TONGUE.getImage()), UNHAPPY(":(", Images.EMOTICON_UNHAPPY.getImage()), WINK(";)", Images.EMOTICON_WINK.getImage()),
        YES("(y)", Images.EMOTICON_YES.getImage()), NO("(n)", Images.EMOTICON_NO.getImage());

        private final String mText;
        private final Image mImage;

        TextImageReplacement(String text, Image image) {
            this.mText = text;
            this.mImage = image;
        }
    }

    /**
     * Only serves as a holder for the Type enum, which pairs each link kind with the action run on
     * click and the tooltip prefix shown on hover.
     */
    private static class ContextAction {
        private enum Type {
            LINK(new ContextExecutor() {
                @Override
                public boolean execute(String data) {
                    return Program.launch(data.startsWith("http") ? data : "http://" + data);
                }
            }, I18nString.Click_to_open_link.toString()),
            EMAIL(new ContextExecutor() {
                @Override
                public boolean execute(String data) {
                    return Program.launch("mailto:" + data);
                }
            }, I18nString.Click_to_send_email.toString());

            private final ContextExecutor mExecutor;
            private final String mTooltip;

            Type(ContextExecutor executor, String tooltip) {
                this.mExecutor = executor;
                this.mTooltip = tooltip;
            }

            public boolean execute(String data) {
                return mExecutor.execute(data);
            }

            public String getTooltip() {
                return mTooltip;
            }
        }
    }

    /**
     * Registers painting, hover, click and focus handlers on a new widget; the text content and
     * ranges are added later through the append methods.
     */
    public static StyledText createStyledText(Composite parent, int style) {
        final StyledText styledText = new StyledText(parent, style);
        final Cursor handCursor = parent.getDisplay().getSystemCursor(SWT.CURSOR_HAND);
        final Cursor textCursor = parent.getDisplay().getSystemCursor(SWT.CURSOR_IBEAM);

        styledText.addPaintObjectListener(new PaintObjectListener() {
            public void paintObject(PaintObjectEvent event) {
                // Image data is drawn at the place the glyph metrics reserved; Control data is not
                // drawn but moved to that spot.
                if (event.style.data instanceof Image) {
                    GC gc = event.gc;
                    StyleRange style = event.style;
                    Image image = (Image) style.data;
                    int x = event.x;
                    int y = event.y;
                    gc.drawImage(image, x, y);
                } else if (event.style.data instanceof Control) {
                    Control control = (Control) event.style.data;
                    control.setLocation(event.x, event.y);
                }
            }
        });
        styledText.addMouseMoveListener(new MouseMoveListener() {
            public void mouseMove(MouseEvent event) {
                try {
                    // Probes five pixels left of the pointer; getOffsetAtLocation throws
                    // IllegalArgumentException where no character lies, which the catch below
                    // treats as "not over a link".
                    int offset = styledText.getOffsetAtLocation(new Point(event.x - 5, event.y));
                    StyleRange style = styledText.getStyleRangeAtOffset(offset);
                    if (style != null && style.data != null && style.data instanceof Image) {
                        StringBuilder builder = new StringBuilder(styledText.getText(0, offset - 1));
                        builder.reverse();
                        int index = findFirstSeparator(builder);
                        String value = index != -1 ? new StringBuilder(builder.substring(0, index)).reverse().toString() : builder.reverse().toString();
                        // Compared by reference, so only the same Image object used when the link
                        // icon was added makes this a link.
                        if (style.data == Images.LINK_EMAIL.getImage()) {
                            styledText.setCursor(handCursor);
                            styledText.setToolTipText(ContextAction.Type.EMAIL.getTooltip() + " " + value);
                        } else if (style.data == Images.LINK_URL.getImage()) {
                            styledText.setCursor(handCursor);
                            styledText.setToolTipText(ContextAction.Type.LINK.getTooltip() + " " + value);
                        } else { // Image but not a link?
                            styledText.setCursor(textCursor);
                            styledText.setToolTipText("");
                        }
                    } else { // No image
                        styledText.setCursor(textCursor);
                        styledText.setToolTipText("");
                    }
                } catch (IllegalArgumentException ex) {
                    // No character under event.x, event.y
                    styledText.setCursor(textCursor);
                    styledText.setToolTipText("");
                }
            }
        });
        styledText.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent event) {
                try {
                    // Same offset and word lookup as the hover handler; a click on any other image
                    // or on plain text does nothing.
                    int offset = styledText.getOffsetAtLocation(new Point(event.x - 5, event.y));
                    StyleRange style = styledText.getStyleRangeAtOffset(offset);
                    if (style != null && style.data != null && style.data instanceof Image) {
                        StringBuilder builder = new StringBuilder(styledText.getText(0, offset - 1));
                        builder.reverse();
                        int index = findFirstSeparator(builder);
                        String value = index != -1 ? new StringBuilder(builder.substring(0, index)).reverse().toString() : builder.reverse().toString();
                        if (style.data == Images.LINK_EMAIL.getImage()) {
                            ContextAction.Type.EMAIL.execute(value);
                        } else if (style.data == Images.LINK_URL.getImage()) {
                            ContextAction.Type.LINK.execute(value);
                        }
                    }
                } catch (IllegalArgumentException ex) {
                    // No character under event.x, event.y
                }
            }
        });
        styledText.addListener(SWT.FocusOut, new Listener() {
            public void handleEvent(Event event) {
                // Reset the caret to the start when focus is lost
                styledText.setSelection(0);
            }
        });

        return styledText;
    }

    /**
     * Returns the index of the first space or newline, or -1 when there is none, in which case
     * callers take the whole text as the word.
     */
    private static int findFirstSeparator(StringBuilder builder) {
        int index = -1;
        for (int i = 0; i < builder.length(); i++) {
            char c = builder.charAt(i);
            if (c == ' ' || c == '\n') {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Splits the image height so two thirds sit above the baseline, and pads with ascent on both
     * sides. For a 16 by 16 image with ascent 0, right is 10 and left is 6, giving metrics 10
     * above, 6 below and width 19.
     */
    public static void addImage(StyledText styledText, int start, int length, Image image, int ascent) {
        Rectangle rect = image.getBounds();
        int right = 2 * rect.height / 3;
        int left = rect.height - right;
        StyleRange range = new StyleRange();
        range.data = image;
        range.start = start;
        range.length = length;
        range.metrics = new GlyphMetrics(right + ascent, left + ascent, rect.width + ascent * 2 + 3);
        try {
            styledText.setStyleRange(range);
        } catch (IllegalArgumentException ex) {
            // setStyleRange throws IllegalArgumentException for a range outside the text; the
            // image is then skipped and only logged.
            LOGGER.error("Failed to add image " + range);
        }
    }

    public static void appendRichText(StyledText styledText, String text, boolean annotate) {
        // Match positions are relative to text, so the widget length before appending is added to
        // turn them into widget offsets.
        int offset = styledText.getText().length();
        styledText.append(text);

        if (annotate) {
            Map<TextImageReplacement, ArrayList<Integer>> map = StyledTextProcessor.calcPositions(text);
            for (TextImageReplacement r : TextImageReplacement.values()) {
                ArrayList<Integer> positions = map.get(r);
                for (Integer i : positions) {
                    int start = offset + i;
                    int length = r.mText.length();
                    // The range spans the emoticon's characters, so their glyphs are replaced by
                    // one reserved box holding the image.
                    StyledTextProcessor.addImage(styledText, start, length, r.mImage, 0);
                }
            }
        }

        Matcher mailMatcher = Matchers.EMAIL_PATTERN.matcher(text);
        byte[] ignore = new byte[text.length() + 10];
        while (mailMatcher.find()) {
            Arrays.fill(ignore, mailMatcher.start(), mailMatcher.end(), (byte) 1);
            // The icon goes on the character right after the match. When the match ends the text,
            // U+FFFC is appended so the icon has a character to occupy; otherwise it takes over
            // the following character, such as a space.
            int pos = offset + mailMatcher.end();
            if (pos == styledText.getText().length()) {
                styledText.append("\uFFFC");
            }
            StyledTextProcessor.addImage(styledText, pos, 1, Images.LINK_EMAIL.getImage(), 0);
        }

        // URL matches sharing characters with an email match get no second icon, as in the
        // list-building overload.
        Matcher urlMatcher = Matchers.URL_PATTERN.matcher(text);
        while (urlMatcher.find()) {
            if (isMarked(ignore, urlMatcher)) {
                continue;
            }
            int pos = offset + urlMatcher.end();
            if (pos == styledText.getText().length()) {
                styledText.append("\uFFFC");
            }
            StyledTextProcessor.addImage(styledText, pos, 1, Images.LINK_URL.getImage(), 0);
        }
    }

    /**
     * Converts text into styled elements. Returns the length of the appended text.
     */
    public static int appendRichText(StyledText styledText, final String text, int offset, ArrayList<StyleRange> styleRanges, boolean annotate) {
        int length = text.length();
        Map<TextImageReplacement, ArrayList<Integer>> map = StyledTextProcessor.calcPositions(text);

        styledText.append(text);
        if (annotate) {
            for (TextImageReplacement r : TextImageReplacement.values()) {
                ArrayList<Integer> positions = map.get(r);
                for (Integer i : positions) {
                    StyledTextProcessor.insertImage(styleRanges, i + offset, r.mText.length(), r.mImage);
                }
            }
        }

        Matcher mailMatcher = Matchers.EMAIL_PATTERN.matcher(text);
        // Marks every character covered by an email match, so a URL match sharing any of those
        // characters gets no second icon. The extra ten bytes leave room beyond the text end.
        byte[] ignore = new byte[length + 10];
        while (mailMatcher.find()) {
            StyledTextProcessor.insertImage(styleRanges, offset + mailMatcher.end(), 1, Images.LINK_EMAIL.getImage());
            Arrays.fill(ignore, mailMatcher.start(), mailMatcher.end(), (byte) 1);
        }

        Matcher urlMatcher = Matchers.URL_PATTERN.matcher(text);
        while (urlMatcher.find()) {
            if (!isMarked(ignore, urlMatcher)) {
                // Unlike the other overload, no U+FFFC is appended when the icon falls past the
                // text end; applyStyleRanges pads with spaces instead.
                StyledTextProcessor.insertImage(styleRanges, offset + urlMatcher.end(), 1, Images.LINK_URL.getImage());
                Arrays.fill(ignore, urlMatcher.start(), urlMatcher.end(), (byte) 1);
            }
        }
        return length;
    }

    /**
     * Whether any character of the current match is marked in ignore.
     */
    private static boolean isMarked(byte[] ignore, Matcher matcher) {
        for (int i = matcher.start(); i < matcher.end(); i++) {
            if (ignore[i] != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inserts style ranges for rich text in the StyledText. Returns the number of padding spaces appended to the text.
     */
    public static int applyStyleRanges(StyledText styledText, ArrayList<StyleRange> styleRanges) {
        if (!styleRanges.isEmpty()) {
            // Sort the style range list so that text length can be calculated by looking at only the last element
            // Note: this requires no overlapping style ranges
            Collections.sort(styleRanges, new Comparator<StyleRange>() {
                @Override
                public int compare(StyleRange a, StyleRange b) {
                    return a.start - b.start;
                }
            });
            StyleRange lastRange = styleRanges.get(styleRanges.size() - 1);
            // How far the last range reaches past the text. For text of length 20 and a last icon
            // at start 20 with length 1, this is 1 and one space is appended; a negative value
            // appends nothing and is reported as 0.
            int difference = ((lastRange.start + lastRange.length) - styledText.getText().length());

            // Length has to match before setting style ranges, so insert some spaces to pad up the text length
            for (int i = 0; i < difference; i++) {
                styledText.append(" ");
            }

            // Replaces every style range in the widget with this list, so ranges set earlier by
            // other means are lost.
            styledText.setStyleRanges(styleRanges.toArray(new StyleRange[styleRanges.size()]));
            return Math.max(0, difference);
        }
        return 0;
    }

    private static void insertImage(ArrayList<StyleRange> styleRanges, int start, int length, Image image) {
        StyleRange range = new StyleRange();
        range.start = start;
        range.length = length;
        Rectangle rect = image.getBounds();

        // Spreads the image width evenly over the covered characters: a 16-pixel image over ":)"
        // gives 8 pixels per character. Length must be nonzero or this division throws; callers
        // pass 1 or a sequence length.
        int charLength = rect.width / range.length;
        range.metrics = new GlyphMetrics(0, 0, charLength);

        range.data = image;
        styleRanges.add(range);
    }

    /**
     * Every replacement gets a list, possibly empty, so callers can iterate map.get(r) without a
     * null check.
     */
    private static Map<TextImageReplacement, ArrayList<Integer>> calcPositions(String text) {
        Map<TextImageReplacement, ArrayList<Integer>> map = new HashMap<TextImageReplacement, ArrayList<Integer>>();
        for (TextImageReplacement r : TextImageReplacement.values()) {
            map.put(r, new ArrayList<Integer>());
            // Continue searching two characters past each match
            for (int i = 0; i < text.length(); i += 2) {
                // After a match at i, the loop's i += 2 resumes two characters later, so "<3<3"
                // yields 0 and 2; for the three-character sequences this restarts on their closing
                // parenthesis, which cannot begin another match.
                i = text.indexOf(r.mText, i);
                if (i == -1) {
                    break;
                }
                map.get(r).add(i);
            }
        }
        return map;
    }

    /**
     * Callback run with the link text on click; the result is whatever Program.launch reports, and
     * the click handler ignores it.
     */
    public interface ContextExecutor {
        boolean execute(String data);
    }
}
