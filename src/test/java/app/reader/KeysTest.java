/*
 * Presses real keys to drive key bindings, the key lock and its password, the idle action, device
 * info and minimize, then checks the settings each one writes. DeviceControl's lightLevel and
 * vibraDuration record what the reader asked of the light and the vibration.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

/** Key bindings, the key lock, the idle action, info screens, edit items, minimize and vibration. */
public class KeysTest extends ReaderTest {

    /**
     * Setting values for the verbs, in the order Assign key lists them; this is the last row group
     * of Strings.menuItems.
     */
    private static final String[] VERBS = {"select", "selectlast", "closemenu", "pgup", "pgdn", "up", "down"};

    @Test
    public void everyVerbCanBeBoundToAKeyAndTheKeysRestored() {
        openBundled();
        for (int i = 0; i < VERBS.length; i++) {
            menu("81" + (i + 1));
            // 81 plus a digit picks a verb, and mode 3 then takes the next key press.
            assertEquals(3, canvas.mode);
            press('7');
            assertEquals(VERBS[i], setting("keyverb.7"));
        }
        // The first binding of 7 records that the key had none before, so Restore keys can remove
        // the binding again.
        assertEquals("none", setting("origkey.keyverb.7"));
        menu("811");
        press(SOFT1);
        // SOFT1 has no char, so it is bound by its code, -6.
        assertEquals("select", setting("codeverb.-6"));
        int line = canvas.nextLinePos;
        press('7');
        // Key 7 now holds down, the last verb bound, so it moves to the start of the next line.
        assertEquals(line, canvas.position);
        menu("82");
        assertNull(setting("keyverb.7"));
        assertNull(setting("origkey.keyverb.7"));
    }

    @Test
    public void anItemOrASubmenuIsBoundWithPound() {
        openBundled();
        // Fire opens the menu and 1 opens Go to; # then a digit binds that row, here Start, to the
        // next key pressed.
        press(FIRE, '1', '#', '1');
        assertEquals(3, canvas.mode);
        press('9');
        assertEquals("item.40", setting("keyverb.9"));
        // At the top level, # then 2 binds the whole Bookmarks group instead of one row.
        press(FIRE, '#', '2');
        press('3');
        assertEquals("item.4", setting("keyverb.3"));
        // 9 runs Start, back to position 0; 3 opens Bookmarks and 1 its Add bookmark box.
        press(RIGHT, '9');
        assertEquals(0, canvas.position);
        press('3', '1');
        assertTrue(current() instanceof TextBox);
        command(BookReaderMidlet.backCommand);
        menu("83");
        String keys = ((Alert) current()).getString();
        assertTrue(keys, keys.indexOf("'9'=" + Commands.itemName(40)) >= 0);
        assertTrue(keys, keys.indexOf("'" + Strings.keyLabel12 + "'=" + Strings.verbSelect) >= 0);
        assertTrue(keys, keys.indexOf(Strings.keyCodePrefix + "-7=" + Strings.verbCloseMenu) >= 0);
        BookReaderMidlet.display.setCurrent(canvas);
        menu("82");
        assertNull(setting("keyverb.9"));
    }

    @Test
    public void keyTestShowsTheCodesUntilPound() throws Exception {
        openBundled();
        menu("84");
        press(LEFT);
        assertTrue(MarkSearchTest.shownText().startsWith(Strings.keyCodeLabel + LEFT + "\n" + Strings.closeHint));
        press('#');
        assertEquals(0, canvas.mode);
    }

    @Test
    public void theKeyLockOpensWithOneTwoThreeAndThePassword() {
        openBundled();
        menu("0");
        // A wrong digit inside the sequence leaves the lock on.
        press('1', '2', '5', '3');
        assertEquals(3, canvas.mode);
        press('1', '2', '3');
        assertEquals(0, canvas.mode);
        menu("761");
        enter("42");
        menu("0");
        press('1', '2', '3');
        enter("41");
        assertEquals(Strings.wrongPassword, ((TextBox) current()).getTitle());
        enter("42");
        assertEquals(canvas, current());
        BookReaderMidlet.put("password", null);
    }

    @Test
    public void idleLightOffAndLightsDimmedWhenLocked() throws Exception {
        openBundled();
        menu("764");
        enter("1");
        menu("725");
        // 764 turns on Dim when locked and 725 picks 30% light, so locking turns the light off and
        // unlocking brings back 30.
        menu("0");
        assertEquals(0, DeviceControl.lightLevel);
        press('1', '2', '3');
        assertEquals(30, DeviceControl.lightLevel);
        menu("763");
        enter("0");
        menu("762");
        enter("lightoff");
        // With Idle minutes at 0 and the action lightoff, the action runs during the wait and sets
        // light mode 1, Light off.
        Thread.sleep(800);
        BookReaderMidlet.put("idle_action", null);
        BookReaderMidlet.put("keylock_dim", null);
        assertEquals(0, DeviceControl.lightLevel);
        assertEquals(1, BookCanvas.lightMode);
    }

    @Test
    public void deviceInfoAndANumberItemRefusingAnEmptyValue() throws Exception {
        openBundled();
        menu("77");
        String info = MarkSearchTest.shownText();
        assertTrue(info, info.indexOf("Text Block:2048") >= 0 && info.indexOf("RMS:") >= 0);
        assertTrue(info, info.indexOf("paints: " + setting("pt_normal") + ", 0, 0") >= 0);
        press('1');
        menu("763");
        enter("");
        assertEquals(Strings.valueRequired, ((Alert) current()).getString());
    }

    @Test
    public void minimizeSavesAndLeavesTheScreenAndVibrationTakesItsLength() throws Exception {
        openBundled();
        BookReaderMidlet.put("minimized", "1");
        // From the first row, Up three times wraps to Minimize; the stored record shows the
        // settings were saved.
        press(FIRE, UP, UP, UP, FIRE);
        assertTrue(new String(BookReaderMidlet.store.getRecord(1), "UTF-8").indexOf("\nminimized=1\n") >= 0);
        BookReaderMidlet.put("viblen", "150");
        canvas.vibrateDefault();
        assertEquals(150, DeviceControl.vibraDuration);
    }
}
