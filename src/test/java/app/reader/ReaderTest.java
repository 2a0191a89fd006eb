package app.reader;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the reader once per test JVM in MicroEmulator's Headless host and drives it as a user does:
 * keys on the canvas and commands on the screen shown, all on the emulator's event thread.
 */
public abstract class ReaderTest {

    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SOFT1 = -6;
    static final int SOFT2 = -7;

    static BookCanvas canvas;

    @BeforeClass
    public static void startReader() throws Exception {
        if (BookReaderMidlet.instance == null) {
            Thread host = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--appclassloader", "system",
                        "--impl", "org.microemu.cldc.file.FileSystem",
                        "--propertiesjad", "target/reader.jad", "app.reader.BookReaderMidlet"});
                }
            });
            host.setDaemon(true);
            host.start();
            for (int i = 0; i < 500 && BookReaderMidlet.canvas == null; i++) {
                Thread.sleep(20);
            }
            current();
        }
        canvas = BookReaderMidlet.canvas;
    }

    /** starts the reader again, as the host does after an exit */
    static void restart() throws Exception {
        BookCanvas first = BookReaderMidlet.canvas;
        BookReaderMidlet.instance = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        for (int i = 0; i < 500 && BookReaderMidlet.canvas == first; i++) {
            Thread.sleep(10);
        }
        canvas = BookReaderMidlet.canvas;
    }

    /** runs r on the event thread, then waits for the repaints it asked for */
    static void ui(Runnable r) {
        for (int pass = 0; pass < 2; pass++) {
            final CountDownLatch done = new CountDownLatch(1);
            final Runnable task = pass == 0 ? r : null;
            BookReaderMidlet.display.callSerially(new Runnable() {
                public void run() {
                    try {
                        if (task != null) {
                            task.run();
                        }
                    } finally {
                        done.countDown();
                    }
                }
            });
            try {
                assertTrue("event thread", done.await(10, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void press(final int... keyCodes) {
        for (final int code : keyCodes) {
            ui(new Runnable() {
                public void run() {
                    canvas.keyPressed(code);
                    canvas.keyReleased(code);
                    canvas.serviceRepaints();
                }
            });
        }
    }

    /** opens the menu with fire, picks the rows by their digits, closes the menu if it stays */
    static void menu(String digits) {
        press(FIRE);
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
        if (canvas.mode == 2 && BookReaderMidlet.display.getCurrent() == canvas) {
            press(SOFT2);
        }
    }

    /** the screen shown, once it is */
    static Displayable current() {
        for (int i = 0; i < 500; i++) {
            Displayable d = BookReaderMidlet.display.getCurrent();
            if (d != null && d.isShown()) {
                ui(new Runnable() {
                    public void run() {
                        BookReaderMidlet.canvas.serviceRepaints();
                    }
                });
                return d;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("nothing is shown");
    }

    static void command(final Command c) {
        final Displayable d = current();
        ui(new Runnable() {
            public void run() {
                canvas.commandAction(c, d);
            }
        });
        if (BookReaderMidlet.display.getCurrent() != null) {
            current();
        }
    }

    /** types text into the box shown and presses OK */
    static void enter(String text) {
        ((TextBox) current()).setString(text);
        command(BookReaderMidlet.okCommand);
    }

    /** chooses row i of the list shown */
    static void choose(int i) {
        BookReaderMidlet.list.setSelectedIndex(i, true);
        command(javax.microedition.lcdui.List.SELECT_COMMAND);
    }

    /** the bundled book open at its start, the canvas shown and reading */
    static void openBundled() {
        ui(new Runnable() {
            public void run() {
                canvas.savePosition();
                canvas.openBook("0.");
                BookReaderMidlet.display.setCurrent(canvas);
            }
        });
        current();
        menu("11");
    }

    /** the text at the canvas's position */
    static String textAtPosition(int length) {
        return new String(canvas.buffer, canvas.position - canvas.bufferStart, length);
    }

    static String setting(String key) {
        return BookReaderMidlet.get(key);
    }

    /** the bundled book's text, from its parts */
    static String bundledBook() throws Exception {
        StringBuffer text = new StringBuffer();
        InputStream in;
        for (int part = 0; (in = ReaderTest.class.getResourceAsStream("/0." + part)) != null; part++) {
            text.append(new String(FileIO.readAll(in), "ISO-8859-1"));
        }
        return text.toString();
    }
}
