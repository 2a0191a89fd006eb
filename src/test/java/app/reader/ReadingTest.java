/*
 * Reads the bundled book and checks how the line, page and digit keys move the position, how held
 * keys and the page settings change that, and how the go-to rows jump, store and refuse places.
 * Each test opens the book at position 0 and reads nextLinePos and pageEnd from the canvas before
 * pressing. Settings changed for a test are cleared right after the keys that use them.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Reading, scrolling and going to places in the bundled book. */
public class ReadingTest extends ReaderTest {

    @Test
    public void pageAndLineKeysScrollAndComeBack() {
        openBundled();
        // At position 0 the next line's start and the page end are where one line down and one
        // page down should land.
        int line = canvas.nextLinePos;
        int page = canvas.pageEnd;
        press(DOWN);
        assertEquals(line, canvas.position);
        press(UP);
        assertEquals(0, canvas.position);
        press(RIGHT);
        assertEquals(page, canvas.position);
        press('8');
        // After the 8 key, left and 2 together bring the position back to the start.
        press(LEFT, '2');
        assertEquals(0, canvas.position);
    }

    @Test
    public void swappedScrollKeysPageWithTheLineKeys() {
        openBundled();
        int page = canvas.pageEnd;
        // The setting is cleared straight after the press so a failed check cannot leave the keys
        // swapped for later tests.
        BookReaderMidlet.put("inv_scrollby", "1");
        press(DOWN);
        BookReaderMidlet.put("inv_scrollby", null);
        assertEquals(page, canvas.position);
    }

    @Test
    public void holdingAKeyScrollsOnUntilItIsReleased() throws Exception {
        openBundled();
        BookReaderMidlet.put("contscroll", "1");
        int line = canvas.nextLinePos;
        // The key is pressed without a release, so with contscroll set it keeps scrolling during
        // the 1.5 s wait.
        ui(new Runnable() {
            public void run() {
                canvas.keyPressed(DOWN);
            }
        });
        Thread.sleep(1500);
        ui(new Runnable() {
            public void run() {
                canvas.keyReleased(DOWN);
            }
        });
        BookReaderMidlet.put("contscroll", null);
        int stopped = canvas.position;
        assertTrue(stopped > line);
        // Once released nothing moves on, checked again after 700 ms.
        Thread.sleep(700);
        assertEquals(stopped, canvas.position);
    }

    @Test
    public void cutLastLineShowsOneLineMoreAndSpareLineRepeatsTheLastOne() {
        openBundled();
        int page = canvas.pageEnd;
        BookReaderMidlet.put("incbotln", "1");
        // Down and up lay the page out again with the new setting, and the page end moves.
        press(DOWN, UP);
        int longer = canvas.pageEnd;
        BookReaderMidlet.put("incbotln", null);
        BookReaderMidlet.put("spareline", "1");
        press(DOWN, UP);
        int shorter = canvas.pageEnd;
        // With spareline set, the next page starts at the shorter page end, so its first line is
        // the last one shown before.
        press(RIGHT);
        BookReaderMidlet.put("spareline", null);
        assertTrue(longer > page);
        assertTrue(shorter < page);
        assertEquals(shorter, canvas.position);
    }

    @Test
    public void goToEndStartPercentPositionFarthestAndStored() {
        openBundled();
        // At the end the page end is either -1 or the text length, and the position lies in the
        // last 1000 characters.
        menu("12");
        assertTrue(canvas.pageEnd == -1 || canvas.pageEnd == canvas.textLength);
        assertTrue(canvas.position > canvas.textLength - 1000);
        int end = canvas.position;
        menu("11");
        assertEquals(0, canvas.position);
        // Row 15 returns to the farthest place read, here the end.
        menu("15");
        assertEquals(end, canvas.position);

        menu("13");
        enter("50");
        // Fifty percent of the length with integer division, for example 20001 gives 10000.
        assertEquals(canvas.textLength / 2, canvas.position);
        // Row 16 stores this position; row 17 later comes back to it from position 1000.
        menu("16");
        menu("14");
        // The position box starts filled with the current position.
        assertEquals(Integer.toString(canvas.position), ((TextBox) current()).getString());
        enter("1000");
        assertEquals(1000, canvas.position);
        menu("17");
        assertEquals(canvas.textLength / 2, canvas.position);
    }

    @Test
    public void anInvalidPercentOrPositionIsRefused() {
        openBundled();
        menu("13");
        // 100 percent and a position equal to the length are both out of range, and the position
        // stays at 0.
        enter("100");
        assertEquals(Strings.invalidValue, ((Alert) current()).getString());
        menu("14");
        enter(Integer.toString(canvas.textLength));
        assertEquals(Strings.invalidValue, ((Alert) current()).getString());
        assertEquals(0, canvas.position);
        // Brings the canvas back over the alert so later tests start from it.
        BookReaderMidlet.display.setCurrent(canvas);
        current();
    }

    @Test
    public void aBookOpensWhereItWasLeft() {
        openBundled();
        press(RIGHT, RIGHT);
        int position = canvas.position;
        ui(new Runnable() {
            public void run() {
                // Saving and opening the same book again must bring back the position; the
                // non-zero check keeps the test from passing at the start.
                canvas.savePosition();
                canvas.openBook("0.");
            }
        });
        assertEquals(position, canvas.position);
        assertNotEquals(0, position);
    }
}
