/*
 * Drives the font, backlight, autoscroll and status bar rows of the menu and checks the layout,
 * the stored settings, the emulated light level and pixels of the painted canvas. Font settings
 * are kept per font set, with keys ending in the set number, and per book under the "0." prefix.
 * Timed behaviour is checked by sleeping in the test thread while the reader's own thread scrolls.
 * Each test sets back the settings it changed so the shared reader starts the next test in its
 * default state.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

/** Fonts, backlight, autoscroll and the status bar. */
public class SettingsTest extends ReaderTest {

    @Test
    public void fontSetsSizesStylesSpacingAndColours() {
        openBundled();
        // Row 41 picks font set 1 and stores it for the book, 42 goes back to set 0.
        menu("41");
        assertEquals(1, Layout.fontSet);
        assertEquals("1", setting("0.font"));
        assertEquals(Font.SIZE_SMALL, canvas.layout.font.getSize());
        menu("42");
        assertEquals(0, Layout.fontSet);
        menu("43");
        assertEquals(Font.SIZE_LARGE, canvas.layout.font.getSize());
        menu("44");
        menu("45");
        assertTrue(canvas.layout.font.isBold() && canvas.layout.font.isItalic());
        menu("46");
        // Row 46 adds one pixel between lines and 47 takes it away.
        assertEquals(canvas.layout.fontHeight + 1, canvas.layout.lineHeight);
        menu("47");
        assertEquals(canvas.layout.fontHeight, canvas.layout.lineHeight);
        menu("48");
        // Row 48 swaps the colours to white text on black.
        assertEquals(0xffffff, canvas.layout.foreColor);
        assertEquals(0, canvas.layout.backColor);
        // Clears the size, bold, italic and swapped colours of font set 0.
        for (String key : new String[] {"f_size.0", "f_bold.0", "f_ital.0", "f_invcol.0"}) {
            BookReaderMidlet.put(key, null);
        }
        menu("49");
        // Row 49 takes the background from the colour the display reports for its first colour
        // type.
        assertEquals(BookReaderMidlet.display.getColor(0), canvas.layout.backColor);
        BookReaderMidlet.put("f_uicol.0", null);
    }

    @Test
    public void theMenuHasAFontOfItsOwn() {
        openBundled();
        // The menu gets font set 1 while reading stays on set 0; opening the menu switches sets
        // and closing it switches back.
        menu("401");
        assertEquals("1", setting("menufont"));
        assertEquals(0, Layout.fontSet);
        press(FIRE);
        assertEquals(1, Layout.fontSet);
        press(SOFT2);
        assertEquals(0, Layout.fontSet);
        menu("402");
        assertNull(setting("menufont"));
    }

    @Test
    public void backlightModesAndLevels() {
        openBundled();
        // Row 725 sets level 30, stored as blint, with light mode 2.
        menu("725");
        assertEquals(30, DeviceControl.lightLevel);
        assertEquals("30", setting("blint"));
        assertEquals("2", setting("light"));
        // Row 722 turns the light off in mode 1; row 721 lights it again at level 30, and a second
        // press gives mode 0.
        menu("722");
        assertEquals(0, DeviceControl.lightLevel);
        assertEquals("1", setting("light"));
        menu("721");
        assertEquals(30, DeviceControl.lightLevel);
        menu("721");
        assertEquals("0", setting("light"));
    }

    @Test
    public void autoscrollTypesGoOnByLinePageAndSmoothly() throws Exception {
        openBundled();
        // The interval is 1500 ms; a page scroll needs one full interval, so it gets 2600 ms,
        // while line and smooth scrolling move within 1000 ms.
        menu("734");
        enter("1500");
        for (int type = 0; type < 3; type++) {
            menu("735");
            enter(Integer.toString(type));
            menu("11");
            int line = canvas.nextLinePos;
            int page = canvas.pageEnd;
            // Row 731 starts autoscroll and a second press stops it.
            menu("731");
            Thread.sleep(type == 1 ? 2600 : 1000);
            menu("731");
            assertTrue("type " + type, canvas.position >= (type == 1 ? page : line));
            // A line scroll in 1000 ms must stay on the first page.
            assertTrue("type " + type, type != 0 || canvas.position < page);
        }
        menu("732");
        // One step down from 1500 gives 500 and two steps up give 2500, so each step is 1000 ms
        // here.
        assertEquals("500", setting("as_int"));
        menu("733");
        menu("733");
        assertEquals("2500", setting("as_int"));
        menu("731");
        BookReaderMidlet.put("as_type", null);
    }

    @Test
    public void theCountdownBarShowsTheTimeLeftOfAPage() throws Exception {
        openBundled();
        menu("735");
        enter("1");
        // Row 7362 turns the countdown bar on for page autoscroll.
        menu("7362");
        enter("1");
        menu("731");
        // The private allowTicker flag is set by reflection so the bar is painted without waiting
        // for the scroll thread.
        final Field tick = BookCanvas.class.getDeclaredField("allowTicker");
        tick.setAccessible(true);
        Thread.sleep(600);
        final Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        ui(new Runnable() {
            public void run() {
                try {
                    tick.set(canvas, Boolean.TRUE); // as the thread does between two pages
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
                canvas.paint(image.getGraphics());
            }
        });
        int[] top = new int[1];
        image.getRGB(top, 0, 1, Layout.screenWidth - 1, 0, 1, 1);
        // Autoscroll and its settings are stopped and cleared before the check, so a failure
        // cannot leave them running.
        menu("731");
        BookReaderMidlet.put("as_ticker", null);
        BookReaderMidlet.put("as_type", null);
        // The countdown bar paints red in the top right pixel.
        assertEquals(0xff0000, top[0] & 0xffffff);
    }

    @Test
    public void theStatusBarHidesShowsWhileHeldAndMoves() {
        openBundled();
        int withBar = canvas.pageEnd;
        // Hiding the bar frees its height for text, so the page ends later.
        menu("742");
        enter("1");
        int without = canvas.pageEnd;
        assertTrue(without > withBar);
        // Seven and four open the status bar menu; holding fire there shows the bar until fire is
        // released.
        press(FIRE, '7', '4');
        ui(new Runnable() {
            public void run() {
                canvas.keyPressed(FIRE);
                canvas.serviceRepaints();
            }
        });
        assertEquals(withBar, canvas.pageEnd);
        ui(new Runnable() {
            public void run() {
                canvas.keyReleased(FIRE);
                canvas.serviceRepaints();
            }
        });
        assertEquals(without, canvas.pageEnd);
        menu("742");
        enter("");
        // Row 743 with 0 moves the bar to the top, where the right edge of its top row is black.
        menu("743");
        enter("0");
        int[] bar = new int[1];
        press(RIGHT);
        shot().getRGB(bar, 0, 1, Layout.marginLeft + Layout.pageWidth - 1, Layout.marginTop, 1, 1);
        // Puts the bar back at position 2.
        BookReaderMidlet.put("sbpos", "2");
        assertEquals(0, bar[0] & 0xffffff);
    }

    @Test
    public void theStatusTextHasTheClockAndThePercentRead() throws Exception {
        openBundled();
        // The private infoBarText method builds the status text; it is called here with a null
        // argument.
        Method text = BookCanvas.class.getDeclaredMethod("infoBarText", String.class);
        text.setAccessible(true);
        menu("745");
        // The clock is shifted by 7200000 ms, two hours, and row 746 shows it in 12-hour form.
        enter("7200000");
        menu("746");
        enter("1");
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis() + 7200000);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        // An hour of 15 gives "3:", padded to "03:"; a single digit hour is always padded with a
        // zero.
        String expected = (hour > 12 ? hour - 12 : hour) + ":";
        String shown = (String) text.invoke(canvas, new Object[] {null});
        assertTrue(shown, shown.startsWith(expected.length() == 2 ? "0" + expected : expected));
        // The percent is the page end times 100 divided by the length, for example 5000 of 20000
        // gives 25.
        assertTrue(shown, shown.endsWith("-" + canvas.pageEnd * 100 / canvas.textLength + "%"));
        menu("744");
        // With the format "%" only the percent is shown.
        enter("%");
        assertEquals(canvas.pageEnd * 100 / canvas.textLength + "%", text.invoke(canvas, new Object[] {null}));
        // Restores the status text format to t-%A.
        BookReaderMidlet.put("infobar", "t-%A");
    }

    /** the canvas painted into an image */
    static Image shot() {
        // Paints on the event thread so the picture matches what the canvas shows.
        final Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        ui(new Runnable() {
            public void run() {
                canvas.paint(image.getGraphics());
            }
        });
        return image;
    }
}
