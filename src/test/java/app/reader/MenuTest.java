/*
 * Presses keys on the menu and checks which row's box opens, how star and left climb back up, the
 * setting that reopens the last menu, and that rows needing a file are disabled for the bundled
 * book.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The menu driven by its keys. */
public class MenuTest extends ReaderTest {

    @Test
    public void arrowsMoveWrapOpenAndRunRows() {
        openBundled();
        // The arrows move across and wrap inside the menu, so this path ends on item 158.
        press(FIRE, DOWN, RIGHT, UP, FIRE);
        assertEquals(Commands.itemName(158), ((TextBox) current()).getTitle());
        command(BookReaderMidlet.backCommand);
    }

    @Test
    public void starAndLeftGoUpAMenuAndCloseItAtTheTop() {
        openBundled();
        press(FIRE, '2', LEFT, '#', '#', FIRE, '1');
        assertEquals(Commands.itemName(46), ((TextBox) current()).getTitle());
        command(BookReaderMidlet.backCommand);
        // Star in a submenu goes up to the top menu, mode 2; star at the top closes it to mode 0.
        press(FIRE, '3', '*');
        assertEquals(2, canvas.mode);
        press('*');
        assertEquals(0, canvas.mode);
    }

    @Test
    public void selectOpensTheLastMenuWhenSetSo() {
        openBundled();
        // Row 12 is highlighted and the menu closed; with sel_openlast set, fire reopens it on
        // that row and fire runs it, jumping to the end.
        press(FIRE, '1', DOWN, SOFT2);
        BookReaderMidlet.put("sel_openlast", "1");
        press(FIRE, FIRE);
        BookReaderMidlet.put("sel_openlast", null);
        assertTrue(canvas.position > canvas.textLength / 2);
    }

    @Test
    public void fileRowsAreDisabledForABookWithoutAFile() {
        openBundled();
        // Disabled rows do nothing, so the menu stays open on the canvas.
        press(FIRE, '5', '2', '7', '8');
        assertEquals(2, canvas.mode);
        assertSame(canvas, current());
        assertEquals("0.", setting("lasttext"));
        // Item 20 has flags 0 and item 10 flags 1 for the book named "0.".
        assertEquals(0, Commands.itemFlags(20, "0."));
        assertEquals(1, Commands.itemFlags(10, "0."));
    }
}
