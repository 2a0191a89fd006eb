/*
 * Keeps every setting in one newline-delimited string, loaded from the "settings" record store or
 * from the bundled defaults. The string is read and edited through get and put, and save writes it
 * back on pause and on exit. startApp runs once per instance: it builds a lower-case byte table,
 * creates the commands and one shared implicit list whose listener is the canvas, then reopens the
 * last book or shows the book list. Books are stored as numbered keys such as "0.to", "0.file" and
 * "0.0", and a book key is the number followed by a dot, as in "0.".
 */
package app.reader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The start of the reader: settings store, list screens and commands.
 */
public class BookReaderMidlet extends MIDlet {

    /**
     * Set on the first startApp, so a later startApp call returns at once instead of rebuilding
     * the screens.
     */
    static BookReaderMidlet instance;
    static Display display;
    /** one implicit list for every list screen */
    static List list;
    static RecordStore store;
    /** the settings: "\nkey=value\nkey=value\n", null after a reset */
    static String settingsText;
    /** 0 books, 1 bookmarks to jump, 2 file browser, 3 bookmarks, 4 encodings */
    static int listMode;
    static int listSubMode;
    /** byte to the byte of its lower-case char */
    static byte[] caseTable;
    static Image busyImage;

    static Command okCommand;
    static Command backCommand;
    static Command exitCommand;
    static Command selectCommand;
    static Command openCommand;
    static Command browseCommand;

    static BookCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause, and returning here keeps the loaded settings, the
        // list and the canvas as they are.
        if (instance != null) {
            return;
        }
        instance = this;
        display = Display.getDisplay(this);
        loadSettings();
        // Only the presence of the key matters; its value is ignored.
        Platform.caching = get("fs_caching") != null;

        // Maps each byte to the byte of its lower-case char by looking up that char in the default
        // charset. A char with no lower-case form in the charset maps to itself, and indexOf picks
        // the first of any duplicates. Example: if 'A' is at 0x41 and 'a' at 0x61, caseTable[0x41]
        // becomes 0x61.
        String lower = new String(Layout.defaultCharset);
        caseTable = new byte[256];
        for (int b = 0; b < 256; b++) {
            int c = lower.indexOf(Character.toLowerCase(Layout.defaultCharset[b]));
            caseTable[b] = (byte) (c < 0 ? b : c);
        }
        try {
            // A missing or unreadable image leaves busyImage null.
            busyImage = Image.createImage("/busy.png");
        } catch (Exception e) {
            busyImage = null;
        }

        okCommand = new Command(Strings.ok, Command.OK, 1);
        backCommand = new Command(Strings.back, Command.BACK, 2);
        exitCommand = new Command(Strings.exit, Command.EXIT, 3);
        selectCommand = new Command(Strings.select, Command.ITEM, 1);
        openCommand = new Command(Strings.open, Command.ITEM, 1);
        browseCommand = new Command(Strings.up, Command.ITEM, 2);

        list = new List("", List.IMPLICIT);
        canvas = new BookCanvas();
        list.setCommandListener(canvas);

        String last = get("lasttext");
        // A null result from openBook falls back to the start list.
        if (last != null && canvas.openBook(last) != null) {
            display.setCurrent(canvas);
        } else {
            showStart();
        }
        // The password box is opened over whichever screen was just made current.
        if (get("password") != null) {
            canvas.showPasswordBox();
        }
    }

    protected void pauseApp() {
        // The store is not closed here, so it stays usable after a resume.
        save(false);
    }

    protected void destroyApp(boolean unconditional) {
        // A null settingsText means a reset; then no position is saved and save deletes the store.
        if (settingsText != null) {
            canvas.savePosition();
        }
        save(true);
    }

    /** settings of the last run from the record store, else the defaults */
    private static void loadSettings() {
        try {
            // The store is created when missing, and only record 1 is ever used.
            store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() > 0) {
                settingsText = new String(store.getRecord(1), "UTF-8");
                return;
            }
            // The leading "\n" lets get and put find the first key through their "\n"+key+"="
            // search. The trailing newline gives the last value an end for get's indexOf('\n').
            settingsText = "\n" + new String(FileIO.readAll(
                    BookReaderMidlet.class.getResourceAsStream("/settings.props")), "UTF-8");
            if (!settingsText.endsWith("\n")) {
                settingsText += "\n";
            }
        } catch (Exception e) {
            // Any failure leaves an empty settings text, so get returns null for every key.
            settingsText = "\n";
        }
    }

    /** writes the settings; after a reset deletes them so that the next start has the defaults */
    static void save(boolean closing) {
        try {
            if (settingsText == null) {
                store.closeRecordStore();
                RecordStore.deleteRecordStore("settings");
                return;
            }
            byte[] data = settingsText.getBytes("UTF-8");
            // The first save of a fresh store adds record 1, which later saves overwrite.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            if (closing) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /** saves the open book's position unless reset, saves the settings and ends */
    static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    /**
     * Searching "\n"+key+"=" matches only a whole key at the start of a line, so "0.to" never
     * matches "10.to". Example: in "\na=1\nb=2\n", get("b") finds "\nb=" at 4, moves to 7 and
     * returns "2".
     */
    static String get(String key) {
        if (settingsText == null) {
            return null;
        }
        String k = "\n" + key + "=";
        int i = settingsText.indexOf(k);
        if (i < 0) {
            return null;
        }
        i += k.length();
        return settingsText.substring(i, settingsText.indexOf('\n', i));
    }

    /** replaces or appends the line of key, removes it when value is null */
    static void put(String key, String value) {
        if (settingsText == null) {
            return;
        }
        String k = "\n" + key + "=";
        int i = settingsText.indexOf(k);
        // The cut ends before the newline that precedes the key, and k puts that newline back. The
        // tail starts at the old line's ending newline. Example: put("a","5") on "\na=1\nb=2\n"
        // gives "\na=5\nb=2\n", and put("a",null) gives "\nb=2\n".
        if (i >= 0) {
            settingsText = settingsText.substring(0, i) + (value == null ? "" : k + value)
                    + settingsText.substring(settingsText.indexOf('\n', i + 1));
        } else if (value != null) {
            // Appends after the final newline, so the text must already end in "\n".
            settingsText = settingsText + key + "=" + value + "\n";
        }
    }

    static int getInt(String key, int def) {
        return toInt(get(key), def);
    }

    static void putInt(String key, int value) {
        put(key, Integer.toString(value));
    }

    /**
     * A null or non-numeric string gives def, because the exception from trim or parseInt is
     * caught.
     */
    static int toInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** the first key starting with prefix, or null */
    static String findKeyWithPrefix(String prefix) {
        int i = settingsText.indexOf("\n" + prefix);
        // Returns the text between the newline and the next '=', which is the whole key.
        return i < 0 ? null : settingsText.substring(i + 1, settingsText.indexOf('=', i));
    }

    void showStart() {
        fillBookList(false, get("lasttext"));
        showList(0);
    }

    static void showList(int mode) {
        listMode = mode;
        listSubMode = 0;
        // Every command is removed first, so each mode shows only its own set. Modes 0 and 2 get
        // open and exit, only mode 2 also gets up, and all other modes get select and back.
        list.removeCommand(okCommand);
        list.removeCommand(backCommand);
        list.removeCommand(exitCommand);
        list.removeCommand(selectCommand);
        list.removeCommand(openCommand);
        list.removeCommand(browseCommand);
        if (mode == 0 || mode == 2) {
            list.addCommand(openCommand);
            list.addCommand(exitCommand);
            if (mode == 2) {
                list.addCommand(browseCommand);
            }
        } else {
            list.addCommand(selectCommand);
            list.addCommand(backCommand);
        }
        display.setCurrent(list);
    }

    /**
     * lists the books 0, 1, ... by their titles
     * @param keepSelection - false selects the current book
     */
    static void fillBookList(boolean keepSelection, String current) {
        list.setTitle(Strings.bookList);
        clearList();
        // Books are numbered consecutively from 0 while "n.to" exists, so a gap in the numbers
        // ends the list.
        for (int n = 0; get(n + ".to") != null; n++) {
            String title = get(n + ".0");
            String file = get(n + ".file");
            if (title != null) {
                // The title is bookmark 0 ("pos:title") after its first colon, else the file name
                // after the last slash, else "n.".
                title = title.substring(title.indexOf(':') + 1);
            } else {
                title = file != null ? file.substring(file.lastIndexOf('/') + 1) : n + ".";
            }
            setListItem(n, title, null);
            // current is a book key like "3.", which is compared with "n.".
            if (!keepSelection && (n + ".").equals(current)) {
                list.setSelectedIndex(n, true);
            }
        }
    }

    /** lists the bookmarks of the book and selects the one at the saved position */
    static void fillBookmarks(String bookKey) {
        list.setTitle(Commands.itemName(45));
        clearList();
        int pos = getInt(bookKey + "pos", 0);
        int selected = 0;
        String mark;
        // Each bookmark is stored as "pos:text". The selection is the last bookmark, in list
        // order, whose position is at most the saved pos. Example: with marks 0:A, 500:B and 900:C
        // and pos 700, row 1 is selected.
        for (int i = 0; (mark = get(bookKey + i)) != null; i++) {
            int colon = mark.indexOf(':');
            setListItem(i, mark.substring(colon + 1), null);
            if (toInt(mark.substring(0, colon), 0) <= pos) {
                selected = i;
            }
        }
        if (list.size() > 0) {
            list.setSelectedIndex(selected, true);
        }
    }

    static void setListItem(int i, String text, Image img) {
        if (i < list.size()) {
            list.set(i, text, img);
        } else {
            list.append(text, img);
        }
    }

    static void clearList() {
        list.deleteAll();
    }

    /** digits in groups of three */
    static String formatNumber(int n) {
        String digits = Integer.toString(n);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < digits.length(); i++) {
            // A space goes before a digit when the number of digits left is a multiple of three,
            // but never right after the minus sign. Example: 1234567 gives "1 234 567", and -1234
            // gives "-1 234".
            if (i > 0 && digits.charAt(i - 1) != '-' && (digits.length() - i) % 3 == 0) {
                sb.append(' ');
            }
            sb.append(digits.charAt(i));
        }
        return sb.toString();
    }
}
