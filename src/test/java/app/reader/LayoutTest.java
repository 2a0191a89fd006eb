/*
 * Checks how Layout turns bytes into lines and where the page sits on the screen. The helpers
 * build a Layout over a string's 8-bit or UTF-16LE bytes and pull one line at a time until
 * nextLine reports the end. The static flags paragraphEnded, the margins and the screen size are
 * read straight from Layout after each call.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Line breaking and the page's place on the screen. */
public class LayoutTest extends ReaderTest {

    /**
     * A negative end takes every byte of the text; any other end is passed through as the count of
     * bytes to read.
     */
    private static Layout layout(String text, int end, boolean wide) throws Exception {
        Layout layout = new Layout();
        byte[] bytes = text.getBytes(wide ? "UTF-16LE" : "ISO-8859-1");
        layout.setText(bytes, 0, end < 0 ? bytes.length : end, false, wide, 10);
        return layout;
    }

    /**
     * nextLine gives the length of the line left in lineChars, or a negative number once the text
     * is used up, which becomes null here.
     */
    private static String next(Layout layout, int width) {
        int len = layout.nextLine(width);
        return len < 0 ? null : new String(layout.lineChars, 0, len);
    }

    @Test
    public void eachWrapModeBreaksWhereItMay() throws Exception {
        // The width fits exactly "aaaa bbbb-cc", so mode 0 cuts inside the word, mode 1 after the
        // hyphen and mode 2 only after the space; the second line is always the rest of the
        // fourteen characters.
        int width = canvas.layout.font.stringWidth("aaaa bbbb-cc");
        String[] first = {"aaaa bbbb-cc", "aaaa bbbb-", "aaaa "};
        for (int mode = 0; mode < 3; mode++) {
            Layout layout = layout("aaaa bbbb-cccc", -1, false);
            layout.wrapMode = mode;
            assertEquals(first[mode], next(layout, width));
            // A line ended by the width, not by a newline, leaves the paragraph open.
            assertFalse(Layout.paragraphEnded);
            assertEquals("aaaa bbbb-cccc".substring(first[mode].length()), next(layout, width));
        }
    }

    @Test
    public void paragraphsEndAtTheLineEndAndAreIndented() throws Exception {
        Layout layout = layout("ab\ncd\n\nef", -1, false);
        layout.indentParagraphs = true;
        layout.indentSpaces = 2;
        assertEquals("  ab", next(layout, 1000));
        assertTrue(Layout.paragraphEnded);
        // "ab" and its newline take bytes 0 to 2, so the next line starts at byte 3; the empty
        // line between the paragraphs gets no indent.
        assertEquals(3, layout.linePos);
        assertEquals("  cd", next(layout, 1000));
        assertEquals("", next(layout, 1000));
        assertEquals("  ef", next(layout, 1000));
        assertEquals(null, next(layout, 1000));
    }

    @Test
    public void wideTextAndTheEndOfTheBytesGiven() throws Exception {
        // An end of 8 bytes covers only the first four two-byte characters, so the newline and "y"
        // are never read.
        Layout layout = layout("\u041f\u0440\u0438 x\ny", 8, true);
        assertEquals("\u041f\u0440\u0438 ", next(layout, 1000));
        assertEquals(8, layout.linePos);
        assertEquals(null, next(layout, 1000));
        // An end of 100 past the ten bytes still yields the text once and then the end.
        layout = layout("last words", 100, false);
        assertEquals("last words", next(layout, 1000));
        assertEquals(null, next(layout, 1000));
    }

    @Test
    public void thePageTopIsAtTheTopRightOrLeftOfTheScreen() {
        openBundled();
        Layout.measure(canvas);
        // One pixel just inside the margins at the top left, top right and bottom left, one for
        // each orientation value.
        int[][] spots = {{Layout.marginLeft + 1, Layout.marginTop + 1},
            {Layout.screenWidth - Layout.marginRight - 2, Layout.marginTop + 1},
            {Layout.marginLeft + 1, Layout.screenHeight - Layout.marginTop - 2}};
        for (int orient = 0; orient < 3; orient++) {
            BookReaderMidlet.putInt("orient", orient);
            Layout.computeLayout();
            Image image = Image.createImage(Layout.screenWidth, Layout.screenHeight);
            Layout.drawBar(image.getGraphics(), 0, 0, 10, 5, 8);
            int[] pixel = new int[1];
            image.getRGB(pixel, 0, 1, spots[orient][0], spots[orient][1], 1, 1);
            assertEquals("orientation " + orient, 0, pixel[0] & 0xffffff);
            // A spot 30 pixels further into the screen stays white whatever the orientation.
            image.getRGB(pixel, 0, 1, spots[0][0] + 30, spots[0][1] + 30, 1, 1);
            assertEquals(0xffffff, pixel[0] & 0xffffff);
        }
        // Clears the setting so later tests lay out in the default orientation.
        BookReaderMidlet.put("orient", null);
    }
}
