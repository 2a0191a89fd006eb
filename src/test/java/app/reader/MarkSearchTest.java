/*
 * Drives bookmarks, the book info screen, find with its options and web search through the menu
 * rows, on the bundled book, checking the canvas position and the stored settings. Bookmarks are
 * kept under keys "0.N" as "position:label", and the list of marks shows them in key order.
 * Settings changed by a test are set back before it ends, since all tests share one running
 * reader.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Bookmarks and search in the bundled book. */
public class MarkSearchTest extends ReaderTest {

    @Test
    public void bookmarksAreAddedListedJumpedToAndDeleted() throws Exception {
        openBundled();
        press(RIGHT);
        int page = canvas.position;
        // Row 21 opens a box with the first line shown, from the position to the next line's
        // start.
        menu("21"); // add: the box holds the first line
        assertEquals(bundledBook().substring(page, canvas.nextLinePos).trim(), ((TextBox) current()).getString());
        enter("Mark A");
        // The bundled book already holds four marks, so the new one takes key 0.4 and, below, row
        // 4 of the list of six.
        assertEquals(page + ":Mark A", setting("0.4"));
        press(RIGHT);
        int next = canvas.position;
        // A quick mark needs no box and takes the line itself as its label.
        menu("22"); // quick
        assertEquals(next + ":" + bundledBook().substring(next, canvas.nextLinePos).trim(), setting("0.5"));

        // Back to the start, so that choosing mark A must move the canvas.
        menu("11");
        menu("23"); // the list of marks
        assertEquals(3, BookReaderMidlet.listMode);
        assertEquals(6, BookReaderMidlet.list.size());
        choose(4);
        assertEquals(page, canvas.position);
        // In list mode 1 the row of the mark at the current position is preselected.
        menu("24"); // go to bookmark: the mark at the position is selected
        assertEquals(1, BookReaderMidlet.listMode);
        assertEquals(4, BookReaderMidlet.list.getSelectedIndex());
        choose(5);
        assertEquals(next, canvas.position);

        // Deleting row 4 moves mark B from key 0.5 down to 0.4 with its label kept, and 0.5 is
        // removed.
        menu("25"); // delete: the later marks move down
        choose(4);
        assertEquals(5, BookReaderMidlet.list.size());
        assertEquals(next + ":" + setting("0.4").substring(setting("0.4").indexOf(':') + 1), setting("0.4"));
        assertNull(setting("0.5"));
        // Brings the canvas back after the list and waits until it is shown again.
        BookReaderMidlet.display.setCurrent(canvas);
        current();
        // The marks are saved here and restored after "delete all", so later tests still find the
        // four bundled marks.
        String marks = BookReaderMidlet.settingsText;
        menu("26"); // delete all
        assertNull(setting("0.0"));
        assertNull(setting("0.1"));
        BookReaderMidlet.settingsText = marks;
    }

    @Test
    public void bookInfoShowsTheLabelAndTheChapter() throws Exception {
        openBundled();
        // Row 27 sets the label and row 14 moves to position 2000, which lies in chapter II.
        menu("27");
        enter("My label");
        menu("14");
        enter("2000");
        // Fire and 9 open the info screen in mode 3; its text is read from the canvas scratch
        // bytes, and 5 closes it back to mode 0.
        press(FIRE, '9');
        assertEquals(3, canvas.mode);
        String info = shownText();
        assertTrue(info, info.indexOf("My label") >= 0);
        assertTrue(info, info.indexOf(Strings.chapterLabel + "II. The Apprentice") >= 0);
        assertTrue(info, info.indexOf("Reader 1.0.0") >= 0);
        press('5');
        assertEquals(0, canvas.mode);
    }

    @Test
    public void findFindsNextThisLineAndNotFoundGoesBackToTheMenu() throws Exception {
        String book = bundledBook();
        openBundled();
        menu("31");
        enter("clock");
        // Search starts just after the current position, so from position 0 a match at 0 is
        // skipped.
        int first = book.toLowerCase().indexOf("clock", 1);
        assertEquals(first, canvas.position);
        assertEquals("clock", setting("lastsearch"));
        menu("32");
        assertEquals(book.toLowerCase().indexOf("clock", first + 1), canvas.position);

        menu("33"); // this line
        String line = ((TextBox) current()).getString();
        assertEquals(book.substring(canvas.position, canvas.nextLinePos).trim(), line.trim());

        // The this-line box searches for what is typed into it; a failed search shows a box titled
        // with the not-found text.
        enter("no such words");
        assertEquals(Strings.notFound, ((TextBox) current()).getTitle());
        command(BookReaderMidlet.backCommand);
        assertSame(canvas, current());
        // Back from the failed search returns to the canvas with the menu still open in mode 2.
        assertEquals(2, canvas.mode);
        press(FIRE);
        assertEquals(Commands.itemName(53), ((TextBox) current()).getTitle());
        enter("\u0416\u0443\u043a"); // letters that the charset lacks are in no 8-bit text
        assertEquals(Strings.notFound, ((TextBox) current()).getTitle());
        command(BookReaderMidlet.backCommand);
        press(SOFT2);

        // From position 2000, past chapter II's own heading, the next "II." is the tail of "III.".
        menu("14");
        enter("2000");
        menu("31");
        enter("II."); // past chapter II it stands inside "III.", after one more I
        assertEquals(book.indexOf("III.") + 1, canvas.position);
    }

    @Test
    public void matchCaseWrapAroundAndFromStartChangeWhereFindLands() throws Exception {
        String book = bundledBook();
        openBundled();
        menu("31");
        // Search ignores case unless row 35 is set, so "elsa" lands on "Elsa".
        enter("elsa");
        assertEquals(book.indexOf("Elsa"), canvas.position);
        menu("35");
        enter("1");
        menu("31");
        enter("elsa");
        assertEquals(Strings.notFound, ((TextBox) current()).getTitle());
        command(BookReaderMidlet.backCommand);
        press(SOFT2);
        menu("35");
        // An empty entry clears the option again.
        enter("");

        // At the end of the book "Harrow" has no later match until row 36 lets the search wrap
        // around to the start.
        menu("12");
        menu("31");
        enter("Harrow");
        assertEquals(Strings.notFound, ((TextBox) current()).getTitle());
        command(BookReaderMidlet.backCommand);
        press(SOFT2);
        menu("36");
        enter("1");
        menu("31");
        enter("Harrow");
        assertEquals(book.indexOf("Harrow"), canvas.position);
        menu("36");
        enter("");

        // With row 37 set the search starts at the start even though the canvas already stands on
        // the first "Harrow".
        menu("37");
        enter("1");
        menu("31");
        enter("Harrow");
        assertEquals(book.indexOf("Harrow"), canvas.position);
        menu("32"); // next goes on from here
        assertEquals(book.indexOf("Harrow", book.indexOf("Harrow") + 1), canvas.position);
        menu("37");
        enter("");
    }

    @Test
    public void webSearchAsksThePlatformForTheAddressWithTheWords() throws Exception {
        // The listener keeps the text of the last message the emulator shows, set from its own
        // thread.
        final String[] asked = new String[1];
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                asked[0] = text;
            }
        });
        openBundled();
        menu("38");
        // Row 38 takes an address pattern in which %s stands for the search words.
        enter("http://localhost:8080/find?w=%s&x=1");
        menu("34");
        enter("moon");
        // Waits up to 100 times 20 ms, two seconds, for the request to reach the listener.
        for (int i = 0; i < 100 && asked[0] == null; i++) {
            Thread.sleep(20);
        }
        assertTrue(asked[0], asked[0].endsWith("http://localhost:8080/find?w=moon&x=1"));
    }

    /** the text of the info screen shown */
    static String shownText() throws Exception {
        // Counts bytes up to the first zero, which ends the info text; the scratch buffer must
        // hold one.
        int end = 0;
        while (canvas.scratch[end] != 0) {
            end++;
        }
        return new String(canvas.scratch, 0, end, "ISO-8859-1");
    }
}
