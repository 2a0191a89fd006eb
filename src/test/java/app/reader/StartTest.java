/*
 * Tests a first start: the list shows the bundled book, choosing it opens the canvas, and pressing
 * right pages forward until pageEnd is -1, checking at each step that the canvas text matches the
 * book at its position; after exiting through the menu and restarting, a new canvas shows the same
 * book at the same position.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends ReaderTest {

    @Test
    public void firstStartListsTheBundledBookThatPagesThroughAllPartsAndReopens() throws Exception {
        assertSame(BookReaderMidlet.list, current());
        assertEquals(0, BookReaderMidlet.listMode);
        assertEquals("The Clockmaker of Harrow Lane", BookReaderMidlet.list.getString(0));

        choose(0);
        assertSame(canvas, current());
        assertEquals("0.", canvas.bookKey);
        String book = bundledBook();
        assertEquals(book.length(), canvas.textLength);

        int pages = 0;
        // The loop ends when pageEnd becomes -1, which this test treats as the last page.
        while (canvas.pageEnd != -1) {
            int before = canvas.position;
            press(RIGHT);
            assertTrue(canvas.position > before);
            assertEquals(book.substring(canvas.position, canvas.position + 40), textAtPosition(40));
            pages++;
        }
        // The end lies past 4096 characters (2 × 2048).
        assertTrue(canvas.position > 2 * 2048);
        press(LEFT, LEFT);
        int position = canvas.position;
        assertEquals(book.substring(position, position + 40), textAtPosition(40));

        // exit from the menu and start again: the book opens at the same page
        BookCanvas first = canvas;
        press(FIRE, UP, UP); // Exit, the row above the last
        canvas.keyPressed(FIRE);
        restart();
        assertNotSame(first, canvas);
        assertSame(canvas, current());
        assertEquals("0.", canvas.bookKey);
        // The restart resumes where reading stopped, two pages before the end, not at the book's
        // start.
        assertEquals(position, canvas.position);
        assertTrue(pages > 5);
    }
}
