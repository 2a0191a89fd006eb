/*
 * Writes small books into the emulator's file system and opens them through the reader's file
 * browser. It checks how a file becomes a book and which settings that leaves behind. Since the
 * tests write the files themselves, the bytes, encodings and line ends are known exactly. Tests
 * that change a global setting set it back to null.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Alert;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Books from files: the browser, encodings, line ends, libraries and file operations. */
public class FileBookTest extends ReaderTest {

    /**
     * Folder in the emulator behind the address in URL.
     */
    static final File FOLDER = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/books");
    static final String URL = "file:///c/books";

    static String write(String name, byte[] data) throws Exception {
        FOLDER.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(FOLDER, name));
        out.write(data);
        out.close();
        return URL + "/" + name;
    }

    /** opens the file from the library folder in the browser */
    static void open(String name) {
        // Starts from the bundled book, then uses 53 (Books, Library folder) to open the browser
        // at fs_libfolder; listMode 2 is the browser.
        openBundled();
        BookReaderMidlet.put("fs_libfolder", URL);
        menu("53");
        assertEquals(2, BookReaderMidlet.listMode);
        for (int i = 0; i < BookReaderMidlet.list.size(); i++) {
            if (BookReaderMidlet.list.getString(i).equals(name)) {
                choose(i);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /** the first line of the page, as the add-bookmark box gets it */
    static String firstLine() {
        // 21 is Bookmarks, Add bookmark: its box is filled with the top line of the page, which is
        // read and then closed with Back.
        menu("21");
        String line = ((TextBox) current()).getString();
        command(BookReaderMidlet.backCommand);
        return line;
    }

    @Test
    public void aTextFileOpensAsANewBookOnceAndIsListed() throws Exception {
        String url = write("plain.txt", "Plain first line\nsecond line\n".getBytes("ISO-8859-1"));
        open("plain.txt");
        String book = canvas.bookKey;
        assertEquals(url, setting(book + "file"));
        assertEquals("0:plain.txt", setting(book + "0"));
        // 29 is the byte length: 17 for "Plain first line\n" plus 12 for "second line\n".
        assertEquals("29", setting(book + "to"));
        assertEquals("Plain first line", firstLine());
        open("plain.txt");
        assertEquals(book, canvas.bookKey);
        menu("51");
        // The first char of the book key is the book's row in the book list.
        assertEquals("plain.txt", BookReaderMidlet.list.getString(Integer.parseInt(book.substring(0, 1))));
        BookReaderMidlet.display.setCurrent(canvas);
    }

    @Test
    public void unicodeBothWaysWithAByteOrderMarkAndCarriageReturns() throws Exception {
        write("le.txt", ("\ufeff\u041f\u0440\u0438\u0432\u0435\u0442\r\rnext").getBytes("UTF-16LE"));
        open("le.txt");
        // The UTF-16LE byte order mark selects ucle, and text whose line ends are only \r stores
        // 13 as its line end char, so the first line stops at the first \r.
        assertEquals("ucle", setting(canvas.bookKey + "enc"));
        assertEquals("13", setting(canvas.bookKey + "eol"));
        assertEquals("\u041f\u0440\u0438\u0432\u0435\u0442", firstLine());
        write("be.txt", ("\ufeffBig end\u00e9\nx").getBytes("UTF-16BE"));
        open("be.txt");
        assertEquals("ucbe", setting(canvas.bookKey + "enc"));
        assertEquals("Big end\u00e9", firstLine());
        menu("61");
        // The encoding list has Default, Unicode, Unicode big endian and then a charset; row 2 is
        // selected for the big endian book, and choosing Default removes the enc setting.
        assertEquals(2, BookReaderMidlet.list.getSelectedIndex());
        choose(0);
        assertNull(setting(canvas.bookKey + "enc"));
    }

    @Test
    public void aCharsetIsChosenFromTheListAndKeptAsDefault() throws Exception {
        write("cyr.txt", "\u041a\u043d\u0438\u0433\u0430 one\n".getBytes("windows-1251"));
        open("cyr.txt");
        menu("61");
        assertEquals(4, BookReaderMidlet.list.size());
        choose(3);
        assertEquals("cp1251", setting(canvas.bookKey + "enc"));
        assertEquals("\u041a\u043d\u0438\u0433\u0430 one", firstLine());
        // 62 copies the book's encoding to defenc, so cyr2.txt then opens as cp1251 with no choice
        // made.
        menu("62");
        assertEquals("cp1251", setting("defenc"));
        write("cyr2.txt", "\u041c\u0438\u0440\n".getBytes("windows-1251"));
        open("cyr2.txt");
        assertEquals("\u041c\u0438\u0440", firstLine());
        menu("61");
        choose(1);
        menu("62");
        assertEquals("ucle", setting(canvas.bookKey + "enc"));
        assertEquals("cp1251", setting("defenc"));
        BookReaderMidlet.put("defenc", null);
    }

    @Test
    public void lineEndsJoinLinesAndReplaceChars() throws Exception {
        write("lines.txt", "one\ntwo\n\nthree_x\n".getBytes("ISO-8859-1"));
        open("lines.txt");
        // With line end char 10 the first line is "one\n", so the next line starts at offset 4.
        assertEquals(4, canvas.nextLinePos);
        menu("63");
        // 63 switches the line end to 13; the file has no \r, so the whole text is one line and
        // the next line position reaches textLength.
        assertEquals("13", setting(canvas.bookKey + "eol"));
        assertEquals(canvas.textLength, canvas.nextLinePos);
        menu("63");
        menu("65");
        // 63 switches back, 65 sets Join lines to 1 and 64 joins now, so "one" and "two" become
        // one line.
        enter("1");
        menu("64");
        assertEquals("one two", firstLine());
        menu("66");
        // Replace chars takes pairs: "_ " maps '_' to a space and "x-" maps 'x' to '-', so after
        // reopening the text reads "three -", and the empty line stays a paragraph break.
        enter("_ x-");
        try {
            ui(new Runnable() {
                public void run() {
                    canvas.openBook(canvas.bookKey);
                }
            });
            assertEquals("one two\n\nthree -\n", textAtPosition(canvas.textLength));
        } finally {
            BookReaderMidlet.put("fs_compress_paras", null);
            BookReaderMidlet.put("fs_charreplace", null);
        }
    }

    @Test
    public void aLibrarySavesAndLoadsBackAndFileOperationsWork() throws Exception {
        String url = write("lib.txt", "Library book\n".getBytes("ISO-8859-1"));
        String gone = write("gone.txt", "Gone soon\n".getBytes("ISO-8859-1"));
        open("gone.txt");
        open("lib.txt");
        String book = canvas.bookKey;
        menu("56");
        assertEquals(URL + "/filelist.props", ((TextBox) current()).getString());
        enter(URL + "/filelist.props");
        assertEquals(Strings.done, ((Alert) current()).getString());

        menu("58"); // remove from the list: the browser opens
        assertNull(setting("lasttext"));
        assertEquals(2, BookReaderMidlet.listMode);
        // Removing the book drops its file entry and the lasttext setting, and the browser comes
        // back.
        assertFalse(BookReaderMidlet.settingsText.indexOf("file=" + url + "\n") >= 0);
        open("filelist.props");
        // Opening a .props file loads it as a library, which shows the book list (listMode 0) with
        // the saved entry back in it.
        assertEquals(0, BookReaderMidlet.listMode);
        assertTrue(BookReaderMidlet.settingsText.indexOf("file=" + url + "\n") >= 0);
        String text = BookReaderMidlet.settingsText;
        // gone.txt was already listed when the library was loaded, yet it appears only once.
        assertEquals(text.indexOf("file=" + gone + "\n"), text.lastIndexOf("file=" + gone + "\n"));
        new File(FOLDER, "gone.txt").delete();

        BookReaderMidlet.display.setCurrent(canvas);
        open("lib.txt");
        menu("50"); // remove the books whose files are gone
        assertFalse(BookReaderMidlet.settingsText.indexOf(gone) >= 0);
        menu("59"); // delete the file
        assertFalse(new File(FOLDER, "lib.txt").exists());
        assertNull(setting("lasttext"));
    }

    @Test
    public void closeBookOpensTheBrowserAndErrorsAreShown() throws Exception {
        write("close.txt", "Close me\n".getBytes("ISO-8859-1"));
        write("bad.props", "0.file=x\nno equals sign\n".getBytes("ISO-8859-1"));
        open("close.txt");
        menu("57");
        assertNull(setting("lasttext"));
        assertEquals(2, BookReaderMidlet.listMode);
        open("bad.props");
        assertEquals(Strings.badLine + "no equals sign", ((Alert) current()).getString());

        BookReaderMidlet.put("fs_libfolder", URL + "/none");
        BookReaderMidlet.display.setCurrent(canvas);
        current();
        menu("53");
        assertEquals(Strings.fileError + URL + "/none", ((Alert) current()).getString());
        // When the library folder cannot be read, an alert is shown and the browser lists the
        // root, whose first row is c/.
        assertEquals("c/", BookReaderMidlet.list.getString(0));

        BookReaderMidlet.put("9.to", "10");
        BookReaderMidlet.put("9.file", URL + "/missing.txt");
        ui(new Runnable() {
            public void run() {
                canvas.openBook("9.");
            }
        });
        assertTrue(((Alert) current()).getString().indexOf("missing.txt") >= 0);
        BookReaderMidlet.put("9.to", null);
    }

    @Test
    public void aPictureLineShowsTheImageFromTheBinTwin() throws Exception {
        BufferedImage red = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        Graphics g = red.getGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 8, 8);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(red, "png", png);
        write("pic.bin", png.toByteArray());
        write("pic.txt", "#image:dot\nafter\n".getBytes("ISO-8859-1"));
        // The props point to pic.txt, whose 17 bytes are 11 for "#image:dot\n" and 6 for
        // "after\n"; they mark the book as having images and give picture dot as 0: followed by
        // the PNG's byte count in pic.bin.
        write("pic.props", ("0.file=" + URL + "/pic.txt\n0.to=17\n0.hasimgs=\n0.img.dot=0:" + png.size() + "\n")
                .getBytes("ISO-8859-1"));
        open("pic.props");
        open("pic.txt");
        int[] pixel = new int[1];
        // The pixel is sampled at the page's horizontal centre, 4 pixels below the top margin,
        // which is inside the 8-pixel-high red picture expected on the first line.
        SettingsTest.shot().getRGB(pixel, 0, 1, Layout.marginLeft + Layout.pageWidth / 2, Layout.marginTop + 4, 1, 1);
        assertEquals(0xff0000, pixel[0] & 0xffffff);
    }
}
