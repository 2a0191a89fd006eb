/*
 * Drives one full session: it sets a password, locks the keys and fails the password twice, so the
 * reader saves and exits; it then restarts and uses reset.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A second wrong password exits; reset and exit leaves the defaults for the next start. */
public class ExitTest extends ReaderTest {

    @Test
    public void wrongPasswordTwiceExitsAndResetBringsBackTheDefaults() throws Exception {
        openBundled();
        press(RIGHT);
        int position = canvas.position;
        // 761 is Settings, Lock and idle, Password; from then on, opening the key lock asks for
        // 42.
        menu("761");
        enter("42");
        menu("0");
        press('1', '2', '3');
        // First wrong entry is 1; the second, 2, goes through the OK command on the same box, and
        // it must exit and save the password and the page position.
        enter("1");
        ((TextBox) current()).setString("2");
        canvas.commandAction(BookReaderMidlet.okCommand, current());
        String saved = new String(RecordStore.openRecordStore("settings", false).getRecord(1), "UTF-8");
        assertTrue(saved.indexOf("\npassword=42\n") >= 0);
        assertTrue(saved.indexOf("\n0.pos=" + position + "\n") >= 0);

        restart();
        for (int i = 0; i < 100 && !(current() instanceof TextBox); i++) {
            Thread.sleep(10); // the book is shown, then the password box over it
        }
        assertEquals(Strings.passwordPrompt, ((TextBox) current()).getTitle());
        enter("42");
        assertSame(canvas, current());
        assertEquals(position, canvas.position);

        // Fire opens the menu and Up wraps from the first row to the last one, Reset settings and
        // exit.
        press(FIRE, UP);
        canvas.keyPressed(FIRE); // reset settings and exit
        // Reset deletes every record store, so the next start finds no password and no position.
        assertEquals(0, RecordStore.listRecordStores() == null ? 0 : RecordStore.listRecordStores().length);
        restart();
        assertSame(BookReaderMidlet.list, current());
        assertNull(setting("password"));
        assertNull(setting("0.pos"));
    }
}
