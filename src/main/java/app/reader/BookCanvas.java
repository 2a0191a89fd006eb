package app.reader;

import com.nokia.mid.ui.DeviceControl;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

/**
 * Canvas that shows the book text, the menu and the info screens.
 */
public final class BookCanvas extends Canvas implements Runnable, CommandListener {

    Layout layout; // rendering engine

    /** text position of the first byte in buffer, -1 if nothing is loaded */
    int bufferStart;
    /** current position in the text */
    int position = 0;

    /** farthest position book was scrolled */
    int maxPosition;

    /** loaded part of the text, two halves */
    byte[] buffer;

    private static int drawHeight;
    private static int drawWidth;

    /** book key prefix of the book preferences */
    public String bookKey = null;

    /** character used to finish line, 13 or 10 */
    private static int endOfLine;

    int textLength;

    /** counts the cycles of the background thread */
    long tick = 0L;
    /** time of the latest key event */
    long lastKeyTime;

    boolean wide;
    int mode;

    /** temporary bytes for the text of input screens */
    byte[] scratch = new byte[2000];
    boolean closeOnRelease;
    int subMode;
    /** how many keys of the unlock sequence were pressed */
    int unlockStep;
    Thread thread;

    private int autoscrollType;
    private int autoInterval;
    private boolean scrolling;
    private boolean allowTicker;

    /** page image for smooth scrolling */
    Image smoothImage;
    int smoothOffset;
    long scrollPeriodEnd;
    long scrollPeriodStart;

    /** verb to bind to the next pressed key */
    private String verbToAssign;

    public static int pendingCommand;
    static int lightMode;
    private static int lightDim = 100;

    /** position after the last fully shown line, -1 at the end of text */
    int pageEnd;
    /** position after the first shown line */
    int nextLinePos;

    long hintUntil;
    boolean hintBelowMenu;
    String hintText;
    int scrollingKey;
    /** show the status bar until the key is released */
    boolean showStatus;

    private long backlightOffTime;
    private boolean busy;
    /** set when an item was run directly, not from the menu */
    private boolean directItem;
    private int currentItem;

    private static final char[] IMAGE_TAG = "#image:".toCharArray();
    private static byte[] imageData;

    public BookCanvas() {
        layout = new Layout();
        Commands.textChars = layout.lineChars;

        setFullScreenMode(true);

        lightDim = BookReaderMidlet.getInt("blint", 100);

        buffer = new byte[BookReaderMidlet.getInt("textblock", 0) << 1];
        mode = -1;
        scrolling = false;
        autoInterval = BookReaderMidlet.getInt("as_int", 10000);
        autoscrollType = BookReaderMidlet.getInt("as_type", 0);

        thread = new Thread(this);
        thread.start();
        busy = false;
    }

    /**
     * Load Text into buffer, position, textLength
     */
    public final String openBook(String bkey) {
        try {
            imageData = null;

            String fileUrl;
            if ((fileUrl = BookReaderMidlet.get(bkey + "file")) != null) {
                BookStore.attachFile(bkey, fileUrl);
            }

            scrollingKey = 0;
            resetIdleTimer();
            smoothImage = null;
            Commands.select(0);

            hintUntil = 0L;
            bookKey = bkey;

            layout.useFontSet(BookReaderMidlet.toInt(getPref("font"), 0));

            backlightOffTime = 0L;

            endOfLine = BookReaderMidlet.toInt(getPref("eol"), 10);
            textLength = BookReaderMidlet.toInt(getPref("to"), 0) - BookReaderMidlet.toInt(getPref("from"), 0);
            if (textLength <= 0) {
                throw new IllegalArgumentException("Cannot open book [" + getPref("from") + ", " + getPref("to") + "]");
            }
            bufferStart = -1;
            position = 0;
            boolean firstOpen = getPref("pos") == null;

            String cs = getPref("enc");
            wide = "ucle".equals(cs) || "ucbe".equals(cs);

            seekTo(BookReaderMidlet.toInt(getPref("pos"), 0));

            if (bookKey == null) {
                BookReaderMidlet.put("lasttext", null);
            } else {
                scrolling = false;
                scrollPeriodEnd = 0L;

                maxPosition = BookReaderMidlet.toInt(getPref("maxpos"), position);

                if (fileUrl == null || !firstOpen) {
                    setEncoding(getPref("enc"));
                }

                BookReaderMidlet.put("lasttext", bookKey);
                setPref("opentime", "" + System.currentTimeMillis());

                leaveMode();

                pageEnd = -1;
                nextLinePos = -1;
                lightMode = BookReaderMidlet.getInt("light", 0);
                updateBacklight();
            }

        } catch (Exception e) {
            setPref("failed", "");
            bookKey = null;
            BookReaderMidlet.put("lasttext", bookKey);

            Alert alert = new Alert(Strings.openError, bkey + ":\n" + e.toString(), null, AlertType.WARNING);
            alert.setTimeout(Alert.FOREVER);
            BookReaderMidlet.display.setCurrent(alert, BookReaderMidlet.list);
        }
        return bookKey;
    }

    /**
     * replaces single line breaks followed by text with spaces, double line breaks are kept
     *
     * @param at - offset in buffer to start modify from
     * @param length - how many bytes to check
     */
    private void collapseLines(int at, int length) {
        int value = 0;
        int breakAt = -1;
        int state = 3;
        for (int i = at, end = at + length; i < end; i++) {
            value = buffer[i] & 0xff;
            if (wide) {
                value = buffer[++i] == 0 ? value : '\u00ff';
            }
            if (value == endOfLine) {
                if (state == 3) {
                    state = 2;
                    breakAt = i;
                } else {
                    state = 1;
                }
            } else {
                if (value > 32 && state == 2) {
                    if (wide) {
                        breakAt--;
                    }
                    buffer[breakAt] = 32;
                }
                state = 3;
            }
        }
    }

    /**
     * swaps the bytes of each pair, used for big endian text
     */
    private void swapBytes(int start, int length) {
        while (length > 0) {
            byte value = buffer[start];
            buffer[start] = buffer[start + 1];
            buffer[start + 1] = value;
            start += 2;
            length -= 2;
        }
    }

    /** encoding change */
    private void setEncoding(String cs) {
        Layout.customCharset = null;
        wide = false;
        if (cs == null || "ucle".equals(cs) || "ucbe".equals(cs)) {
            wide = cs != null;

        } else if ((Layout.customCharset = BookStore.loadCharset(cs)) == null) {
            cs = null;
        }

        if ("ucbe".equals(cs) != "ucbe".equals(getPref("enc"))) {
            swapBytes(0, buffer.length);
        }
        if (wide && layout.fontParams[0] != 1) {
            layout.changeFont(0, true);
        }

        setPref("enc", cs);
        layout.chooseRenderer(true, wide);
    }

    /**
     * shows the password box of the key lock
     */
    public final void showPasswordBox() {
        String password = BookReaderMidlet.get("password");

        int constraints = TextField.PASSWORD | TextField.NUMERIC;
        for (int i = 0; i < password.length(); i++) {
            if (password.charAt(i) < '0' || password.charAt(i) > '9') {
                constraints -= TextField.NUMERIC;
                break;
            }
        }

        newTextBox(Strings.passwordPrompt, "", constraints, -1).removeCommand(BookReaderMidlet.backCommand);
    }

    /**
     * handle full-text search
     */
    private boolean findText(String pat, boolean findNext) {
        if (pat.length() == 0) {
            return false;
        }
        boolean caseSensitive;
        byte[] pattern;

        if (wide) {
            caseSensitive = true;
            pattern = new byte[pat.length() * 2];
            for (int i = 0; i < pat.length(); i++) {
                char value = pat.charAt(i);
                // wide pack: low byte first
                pattern[i * 2] = (byte) (value & 0xff);
                pattern[i * 2 + 1] = (byte) (value >> 8 & 0xff);
            }
        } else {
            caseSensitive = BookReaderMidlet.get("search_casesens") != null;
            pattern = new byte[pat.length()];
            if (encodeString(pat, new byte[pat.length() * 2], 0, true)) {
                // a char that the charset lacks is in no 8-bit text
                return false;
            }
            encodeString(pat, pattern, 0, true);
        }

        final byte[] caseTable = BookReaderMidlet.caseTable;
        if (!caseSensitive) {
            for (int i = 0; i < pattern.length; i++) {
                pattern[i] = caseTable[0xff & pattern[i]];
            }
        }

        boolean fromStart = !findNext && BookReaderMidlet.get("search_from0") != null;
        boolean wrap = !fromStart && BookReaderMidlet.get("search_wrap") != null;
        int matched = 0;
        int start = fromStart ? 0 : position;
        int pos = start + 1;
        int limit = textLength;
        int loaded = 0;
        int index = 0;
        while (true) {
            if (pos >= limit) {
                // continue search with 0->position:
                if (!wrap || limit != textLength) {
                    break;
                }
                matched = 0;
                pos = 0;
                limit = start;
            }
            if (index >= loaded) {
                seekTo(pos);
                if ((loaded = textLength - bufferStart) > buffer.length) {
                    loaded = buffer.length;
                }
                index = pos - bufferStart;
            }
            byte c = buffer[index];
            if (!caseSensitive) {
                c = caseTable[0xff & c];
            }
            if (c == pattern[matched]) {
                matched++;
                if (matched == pattern.length) {
                    break;
                }
            } else if (matched > 0) {
                // look again from one byte after the start of this partial match
                pos -= matched;
                index = loaded;
                matched = 0;
            }
            pos++;
            index++;
        }

        boolean found = false;
        if (matched == pattern.length) {
            // matched? Place at match start:
            start = pos - matched + 1;
            found = true;
        }
        seekTo(start);
        return found;
    }

    private void checkPassword(TextBox box) {
        if (box.getString().equals(BookReaderMidlet.get("password"))) {
            if (bookKey != null) {
                BookReaderMidlet.display.setCurrent(this);
                return;
            }
            BookReaderMidlet.instance.showStart();
            return;
        }
        // the first wrong password shows a warning, the second one exits
        if (!Strings.wrongPassword.equals(box.getTitle())) {
            box.setString("");
            box.setTicker(new Ticker(Strings.wrongPassword));
            // the host may show no ticker (MicroEmulator does not): the title tells too, and counts
            box.setTitle(Strings.wrongPassword);
            return;
        }
        BookReaderMidlet.exit();
    }

    private void addBookmark(String text) {
        int index;
        for (index = 0; getPref("" + index) != null; index++) {
        }
        setPref("" + index, Integer.toString(position) + ":" + text);
        BookReaderMidlet.display.setCurrent(this);
        setMessage(Strings.bookmarkAdded);
    }

    /**
     * How text box and list commands are handled.
     */
    public final void commandAction(Command c, Displayable d) {
        boolean backToCanvas = true;

        if (!d.isShown()) {
            return;
        }

        if (c == BookReaderMidlet.browseCommand && BookReaderMidlet.listMode == 2) {
            BookStore.browser.commandAction(c, d);
            return;
        }

        if (d instanceof TextBox) {
            String alertText = null;
            TextBox box = (TextBox) d;
            String pat = box.getString();

            if (c != BookReaderMidlet.okCommand) {
                if (pendingCommand == -7 && box.getTitle().equals(Strings.notFound)) {
                    backToCanvas = false;
                    BookReaderMidlet.display.setCurrent(this);
                    openMenu(53);
                }
            } else if (pendingCommand == -5) {
                if (pat.length() > 0) {
                    BookReaderMidlet.put("idle_time", pat);
                }
            } else if (pendingCommand == -8) {
                if (pat.length() > 0) {
                    addBookmark(pat);
                }
            } else if (pendingCommand == -7) {
                if (currentItem == 59) {
                    // search in the web
                    try {
                        BookReaderMidlet.save(false);

                        String url = BookReaderMidlet.get("web_engine");
                        int i;
                        if ((i = url.indexOf("%s")) >= 0) {
                            // the words go in as UTF-8: letters, digits and -_.~ as they are, other bytes as %XX
                            byte[] u = pat.getBytes("UTF-8");
                            String q = "";
                            for (int k = 0; k < u.length; k++) {
                                int ch = u[k] & 0xff;
                                q += (ch | 32) >= 'a' && (ch | 32) <= 'z' || ch >= '0' && ch <= '9' || "-_.~".indexOf(ch) >= 0
                                        ? String.valueOf((char) ch) : "%" + Integer.toHexString(0x100 | ch).substring(1).toUpperCase();
                            }
                            url = url.substring(0, i) + q + url.substring(i + 2);
                        }
                        BookReaderMidlet.instance.platformRequest(url);

                    } catch (Exception ex) {
                        alertText = ex.getMessage();
                    }

                } else if (findText(pat, false)) {
                    BookReaderMidlet.put("lastsearch", pat);

                } else {
                    box.setTitle(Strings.notFound);
                    backToCanvas = false;
                }

            } else if (pendingCommand == -1) {
                checkPassword(box);
                backToCanvas = false;

            } else if (pendingCommand == -9) {
                if (currentItem == 15) {
                    // Save library: the file books to a *.props file
                    if ((alertText = BookStore.saveLibrary(pat)) == null) {
                        alertText = Strings.done;
                    }
                } else if (currentItem == 158) {
                    // bookmark label
                    if (pat.length() != 0) {
                        setPref("label", pat);
                    }

                } else { // a property key expected in *.editprop for currentItem codes

                    String key = BookReaderMidlet.get("" + currentItem + ".editprop");
                    if (key != null) {
                        boolean percent = false;
                        if (key.length() > 0 && key.charAt(0) == '%') {
                            key = key.substring(1);
                            percent = true;
                        }
                        if (pat.length() == 0) {
                            pat = null;
                        }

                        if (percent && pat == null) {
                            alertText = Strings.valueRequired;
                        } else if (key.length() > 0) {
                            BookReaderMidlet.put(key, pat);

                            if (currentItem == 133) {
                                autoInterval = BookReaderMidlet.getInt("as_int", 10000);
                            }

                        } else if (currentItem == 42 || currentItem == 43) {
                            // check goto <%>
                            int res;
                            if ((res = Integer.parseInt(pat)) >= 0 && (currentItem != 42 || res <= 99)
                                    && (currentItem != 43 || res < textLength)) {
                                if (currentItem == 42) {
                                    res = res * textLength / 100;
                                } else if (wide && (res & 1) == 1) {
                                    res--;
                                }
                                seekTo(res);
                            } else {
                                alertText = Strings.invalidValue;
                            }
                        }
                    }
                }
            }

            if (alertText != null) {
                backToCanvas = false;
                Alert alert = new Alert(Commands.itemName(currentItem), alertText,
                        null, alertText != Strings.done ? AlertType.WARNING : AlertType.INFO);
                alert.setTimeout(Alert.FOREVER);

                if (alertText != Strings.done) {
                    BookReaderMidlet.display.setCurrent(alert);
                } else {
                    BookReaderMidlet.display.setCurrent(alert, this);
                    leaveMode(); // settings has changed
                }
            }
            if (backToCanvas) {
                BookReaderMidlet.display.setCurrent(this);
                leaveMode();
            }
            return;
        }

        if (c != List.SELECT_COMMAND && c != BookReaderMidlet.selectCommand && c != BookReaderMidlet.openCommand) {
            if (c == BookReaderMidlet.exitCommand && bookKey != null) {
                c = BookReaderMidlet.backCommand;
            }
            if (c == BookReaderMidlet.backCommand) {
                if (bookKey != null) {
                    BookReaderMidlet.display.setCurrent(this);
                    return;
                }
            } else if (c == BookReaderMidlet.exitCommand) {
                if (BookReaderMidlet.listMode == 0 || BookReaderMidlet.listMode == 2) {
                    BookReaderMidlet.put("lasttext", null);
                }
                BookReaderMidlet.exit();
            }
            return;
        }

        String value = null;

        if (BookReaderMidlet.listMode != 0 && BookReaderMidlet.listMode != 1 && BookReaderMidlet.listMode != 3) {
            if (BookReaderMidlet.listMode == 2) {
                if ((value = BookStore.handleCommand(c)) == "ACTION_UPDATEBOOKLIST") {
                    value = null;
                    BookReaderMidlet.fillBookList(false, bookKey);
                    BookReaderMidlet.showList(0);
                }
            } else if (BookReaderMidlet.listMode == 4) {
                int selected = BookReaderMidlet.list.getSelectedIndex();
                String encoding = null;
                if (selected == 1) {
                    encoding = "ucle";
                } else if (selected == 2) {
                    encoding = "ucbe";
                } else if (selected >= 3) {
                    encoding = BookStore.charsetKey(BookReaderMidlet.list.getString(BookReaderMidlet.list.getSelectedIndex()));
                }
                setEncoding(encoding);
                BookReaderMidlet.display.setCurrent(this);
            }
        } else {
            value = Integer.toString(BookReaderMidlet.list.getSelectedIndex());

            String fname;
            if (!Platform.caching && BookReaderMidlet.listMode == 0
                    && (fname = BookReaderMidlet.get(value + ".file")) != null
                    && !FileIO.exists(fname)) {
                value = null;
            }
        }

        if (value != null) {
            if (BookReaderMidlet.listMode == 3 && BookReaderMidlet.listSubMode == 1) {
                removeSelectedItem();
                if (BookReaderMidlet.list.size() == 0) {
                    BookReaderMidlet.display.setCurrent(this);
                }

            } else {
                if (BookReaderMidlet.listMode != 0 && BookReaderMidlet.listMode != 2) {
                    if (BookReaderMidlet.listMode == 1 || BookReaderMidlet.listMode == 3) {
                        String pref = getPref(value);
                        seekTo(Integer.parseInt(pref.substring(0, pref.indexOf(":"))));
                    }
                } else if (!(value + ".").equals(bookKey)) {
                    openBook(value + ".");
                }
                if (bookKey != null) {
                    BookReaderMidlet.display.setCurrent(this);
                }
            }
        }
    }

    /**
     * removes the selected bookmark, shifting the following ones down
     */
    private void removeSelectedItem() {
        int i = BookReaderMidlet.list.getSelectedIndex();
        int selected = i;

        if (i > -1) {
            while (i + 1 < BookReaderMidlet.list.size()) {
                setPref(i + "", getPref((i + 1) + ""));
                BookReaderMidlet.list.set(i, BookReaderMidlet.list.getString(i + 1), BookReaderMidlet.list.getImage(i + 1));
                i++;
            }
            setPref(i + "", null);
            BookReaderMidlet.list.delete(BookReaderMidlet.list.size() - 1);
            if (selected >= BookReaderMidlet.list.size()) {
                selected = BookReaderMidlet.list.size() - 1;
            }
            if (selected >= 0) {
                BookReaderMidlet.list.setSelectedIndex(selected, true);
            }
        }
    }

    /**
     * Returns percentage of the text read up to the page end
     */
    private int percentRead() {
        return Math.min(pageEnd <= 0 ? 100 : pageEnd * 100 / textLength, 100);
    }

    private String infoBarText(String infobar) {
        if (infobar == null) {
            infobar = BookReaderMidlet.get("infobar");
        }
        if (infobar == null) {
            return timeAsString();
        }

        if (!scrolling) {
            int i;
            if ((i = infobar.indexOf('A')) != -1) {
                infobar = infobar.substring(0, i) + infobar.substring(i + 1);
            }
        }
        int i;
        if ((i = infobar.indexOf('%')) != -1) {
            infobar = infobar.substring(0, i) + percentRead() + infobar.substring(i);
        }
        if ((i = infobar.indexOf('t')) != -1) {
            infobar = infobar.substring(0, i) + timeAsString() + infobar.substring(i + 1);
        }
        return infobar;
    }

    /** returns the current time as hh:mm */
    private static String timeAsString() {
        final StringBuffer s = new StringBuffer();
        Calendar calendar = Calendar.getInstance();

        int value;
        if ((value = BookReaderMidlet.getInt("timecomp", 0)) != 0) {
            calendar.setTime(new Date(calendar.getTime().getTime() + value));
        }
        if ((value = calendar.get(Calendar.HOUR_OF_DAY)) > 12 && BookReaderMidlet.get("ampm") != null) {
            value -= 12;
        }
        if (value < 10) {
            s.append('0');
        }
        s.append(value);
        s.append(':');
        if ((value = calendar.get(Calendar.MINUTE)) < 10) {
            s.append('0');
        }
        s.append(value);
        return s.toString();
    }

    /**
     * loads length bytes of the text from ptr
     * @param offset - offset in buffer to put data into
     */
    private int loadChunk(int ptr, int offset, int length) {
        int len;
        int half;
        InputStream in;
        smoothImage = null;
        String fname;
        if ((fname = getPref("file")) != null) {
            if ((len = FileIO.read(fname, buffer, ptr, offset, length)) == -1) {
                bookKey = null;
                BookStore.openFolder(null);
                return -1;
            }
            if ("ucbe".equals(getPref("enc"))) {
                swapBytes(offset, length);
            }
            if (BookReaderMidlet.get("fs_compress_paras") != null) {
                collapseLines(offset, len);
            }

        } else {

            try {
                half = buffer.length >> 1;
                int part = ptr / half;
                in = getClass().getResourceAsStream("/" + bookKey + part);
                len = FileIO.readFully(in, buffer, offset, half);
                if (length > half && len == half) {
                    in.close();
                    in = getClass().getResourceAsStream("/" + bookKey + (part + 1));
                    len += FileIO.readFully(in, buffer, offset + half, half);
                }
                in.close();
            } catch (Exception e) {
                len = 0;
            }
        }
        return len;
    }

    /**
     * Moves to pos, reloading buffer halves when needed
     */
    private synchronized void seekTo(int pos) {
        if (pos < 0) {
            pos = 0;
        } else if (pos >= textLength) {
            pos = textLength - 1;
        }
        if (wide && pos % 2 == 1) {
            pos--;
        }

        boolean doLoad = false;
        boolean isForward = pos > position;
        if (bufferStart >= 0) {
            if (pos < bufferStart) {
                doLoad = true;
            } else {
                int inBuffer = pos - bufferStart;
                if (inBuffer + (textLength - pos) > buffer.length) {
                    doLoad = buffer.length - inBuffer < 2000;
                }
            }
        }

        int loadedAt = 0;
        int loadedLength = 0;

        position = pos;

        if (bufferStart < 0 || doLoad) {
            busy = true;
            repaint();
            serviceRepaints();

            // length of a buffer half
            int half = buffer.length >> 1;
            int newStart = position - position % half;

            // keep the half that stays valid and load only the other one
            if (bufferStart >= 0 && (isForward ? newStart - bufferStart : bufferStart - newStart) <= half) {
                System.arraycopy(buffer, isForward ? half : 0, buffer, isForward ? 0 : half, half);
                loadChunk(newStart + (isForward ? half : 0), isForward ? half : 0, half);
                loadedAt = isForward ? half : 0;
                loadedLength = half;
            } else {
                loadChunk(newStart, 0, half << 1);
                loadedAt = 0;
                loadedLength = half << 1;
            }

            bufferStart = newStart;
            busy = false;
        }

        if (loadedLength > 0 && bufferStart == 0) {
            checkTextStart();
        }
        if (loadedLength > 0 && !wide && getPref("file") != null && BookReaderMidlet.get("fs_charreplace") != null) {
            BookStore.replaceChars(buffer, loadedAt, loadedLength);
        }
        layout.setText(buffer, position - bufferStart, textLength - bufferStart, true, wide, endOfLine);
    }

    /**
     * on first opening detects byte order mark and line ends; clears the byte order mark
     */
    private void checkTextStart() {
        if (position == 0 && getPref("pos") == null) {
            setPrefInt("pos", 0);
            String fname;
            if ((fname = getPref("file")) != null) {
                String enc;
                if ((enc = buffer[0] == -1 && buffer[1] == -2 ? "ucle"
                        : buffer[1] == -1 && buffer[0] == -2 ? "ucbe" : null) == null) {
                    enc = BookReaderMidlet.get("defenc");
                }
                setEncoding(enc);

                int ch = 0;
                boolean prevBreak = false;
                int n = buffer.length - 2;
                for (int i = 0; i < n; i++) {
                    if (wide && i % 2 != 0) {
                        if (buffer[i] != 0) {
                            continue;
                        }
                    } else {
                        ch = 0xff & buffer[i];
                        if (wide) {
                            continue;
                        }
                    }
                    if (ch == 10) {
                        break;
                    }
                    if (ch == 13) {
                        if (prevBreak) {
                            endOfLine = 13;
                            setPrefInt("eol", endOfLine);
                            break;
                        }
                        prevBreak = true;
                    }
                }
            }
        }
        if (buffer[0] == -1 && buffer[1] == -2 || buffer[0] == -2 && buffer[1] == -1) {
            buffer[1] = 0;
            buffer[0] = 0;
        }
    }

    public final void paint(Graphics g) {
        long startTime = System.currentTimeMillis();

        String timeKey = "pt_normal";
        Layout.measure(this);
        Layout.computeLayout();

        if (bookKey == null) {
            g.drawString("(c) Pagecraft", Layout.screenWidth >> 1, Layout.screenHeight >> 1,
                    Graphics.HCENTER | Graphics.BASELINE);
            return;
        }

        if (busy && BookReaderMidlet.busyImage != null) {
            g.drawImage(BookReaderMidlet.busyImage, Layout.screenWidth >> 1,
                    Layout.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
            return;
        }

        char[] hintChars = null;
        int barType = 3;
        String infoBar = null;

        if (mode == 3 && subMode == 1) {
            infoBar = "";
            barType = 2;
        } else if (hintUntil != 0L) {
            barType = 4;
            hintChars = charsOrNull(hintText);

            if (!hintBelowMenu && mode == 2) {
                // centered on menubar
                layout.drawTextBox(g, hintChars, 0, hintChars.length, 0,
                        Layout.pageHeight - layout.lineHeight - 3, Layout.pageWidth, layout.lineHeight + 3, 13);
                return;
            }
        } else if (mode == 2) {
            barType = 3;
        } else if (mode == 0 && (showStatus || BookReaderMidlet.get("sbhide") == null)) {
            barType = BookReaderMidlet.getInt("sbpos", 0);
        }

        int yAdd = 0;
        drawWidth = Layout.pageWidth;
        drawHeight = Layout.pageHeight;

        // leave margins for scrollbar/infobar
        if (barType == 0) {
            drawWidth -= 2;
        } else if (barType == 1) {
            yAdd = 2;
        } else if (barType == 2) {
            yAdd = layout.fontHeight;
            if (infoBar == null) {
                infoBar = BookReaderMidlet.get("infobar");
            }
            if ("-".equals(infoBar)) {
                yAdd = 8;
            }
        } else if (barType == 4) {
            yAdd = layout.fontHeight + 2;
        }

        drawHeight -= yAdd;
        boolean clearBackground = true;
        if (mode == 0 && scrolling) {
            if (autoscrollType == 2) {
                clearBackground = false;
            }
        }
        long now;
        if (scrolling && allowTicker) {
            if (autoscrollType == 1) {
                allowTicker = false;
                if ((now = System.currentTimeMillis()) > scrollPeriodStart
                        && now < scrollPeriodEnd) {
                    // indicate remaining time
                    g.setColor(0x00ff0000);
                    g.drawLine(Layout.screenWidth - 1, 0, Layout.screenWidth - 1,
                            (int) (Layout.screenHeight * (now - scrollPeriodStart) / (scrollPeriodEnd - scrollPeriodStart)));
                    return;
                }
            }
        }

        if (clearBackground) {
            g.setColor(layout.backColor);
            g.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);
        }

        g.setColor(layout.foreColor);
        g.setClip(Layout.marginLeft, Layout.marginTop, Layout.viewWidth, Layout.viewHeight);
        if (mode == 2) {
            Commands.paintMenu(layout, g, bookKey);
        } else if (mode == 0 && scrolling && autoscrollType == 2) {
            // smooth scrolling draws the page image shifted by smoothOffset
            if (smoothImage == null) {
                smoothImage = Image.createImage(Layout.screenWidth, Layout.screenHeight);
                smoothOffset = -1;
            } else if (smoothOffset == layout.lineHeight - 1) {
                scrollForward(false);
                smoothOffset = -1;
            }
            timeKey = "pt_smooth_1";
            Graphics imageGraphics = smoothImage.getGraphics();
            if (smoothOffset == -1) {
                imageGraphics.setColor(layout.backColor);
                imageGraphics.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);
                imageGraphics.setColor(layout.foreColor);
                drawPage(imageGraphics, false);
                timeKey = "pt_smooth_buf";
            }
            smoothOffset++;
            g.setColor(layout.backColor);
            if (Layout.orientation == 0) {
                g.drawImage(smoothImage, Layout.marginLeft, Layout.marginTop - smoothOffset, Graphics.TOP | Graphics.LEFT);
                if (smoothOffset > 0) {
                    g.fillRect(Layout.marginLeft, Layout.marginTop - smoothOffset + drawHeight, Layout.pageWidth, smoothOffset);
                }
            } else if (Layout.orientation == 1) {
                g.drawImage(smoothImage, Layout.screenWidth + smoothOffset, Layout.marginTop, Graphics.TOP | Graphics.RIGHT);
                if (smoothOffset > 0) {
                    g.fillRect(Layout.screenWidth - Layout.marginRight - drawHeight, Layout.marginTop, smoothOffset, Layout.pageWidth);
                }
            } else if (Layout.orientation == 2) {
                g.drawImage(smoothImage, Layout.marginLeft - smoothOffset, Layout.marginTop, Graphics.TOP | Graphics.LEFT);
                if (smoothOffset > 0) {
                    g.fillRect(Layout.marginLeft + drawHeight - smoothOffset, Layout.marginTop, smoothOffset, Layout.pageWidth);
                }
            }
            g.setColor(layout.foreColor);
            g.translate(Layout.marginLeft, Layout.marginTop);
            drawPage(g, true);
        } else {
            g.translate(Layout.marginLeft, Layout.marginTop);
            drawPage(g, false);
        }

        g.translate(-g.getTranslateX(), -g.getTranslateY());

        Layout.resetClip(g);

        if (barType == 0) {
            Layout.drawBar(g, Layout.pageWidth - 1, 0, 1, Layout.pageHeight * position / textLength, 8);
        } else if (barType == 1) {
            Layout.drawBar(g, 0, Layout.pageHeight - 1, Layout.pageWidth * position / textLength, 1, 8);
        } else if (barType == 4) {
            Layout.drawBar(g, 0, Layout.pageHeight - yAdd, Layout.pageWidth, yAdd, 4);
            layout.drawChars(g, hintChars, 0, hintChars.length, 1, drawHeight + 1);
        } else if (barType == 2) {
            // text before '-' goes left, after it right, progress bar between
            int rightWidth = 0;
            String text = infoBarText(infoBar);
            char[] chars = text.toCharArray();
            int dash;
            if ((dash = text.indexOf('-')) == -1) {
                dash = chars.length;
            } else {
                rightWidth = layout.charsWidth(chars, dash + 1, chars.length - 1 - dash);
            }
            int leftWidth;
            if ((leftWidth = layout.charsWidth(chars, 0, dash)) > 0) {
                layout.drawChars(g, chars, 0, dash, 0, drawHeight);
            }
            if (rightWidth > 0) {
                layout.drawChars(g, chars, dash + 1, chars.length - 1 - dash, Layout.pageWidth - rightWidth, drawHeight);
            }
            if (hintUntil == 0L || mode != 2) {
                Layout.resetClip(g);
                if (leftWidth > 0) {
                    leftWidth++;
                }
                if (rightWidth > 0) {
                    rightWidth++;
                }
                int barWidth = Layout.pageWidth - leftWidth - rightWidth - 1;
                int barTop = Layout.pageHeight - yAdd;
                g.setColor(layout.foreColor);
                Layout.drawProgress(g, leftWidth, barTop + (yAdd - 6) / 2, barWidth, 6, pageEnd >= 0 ? position : textLength, textLength);
            }
        }

        if (mode == 0) {
            BookReaderMidlet.put(timeKey, "" + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Background thread: backlight, key lock screen, idle action, continuous and automatic scrolling.
     */
    public final void run() {
        int scrollSyncDelay = BookReaderMidlet.getInt("contscroll_start", 500);

        while (thread != null) {
            long sleep = 300L;
            if (isShown()) {
                long now = System.currentTimeMillis();

                if (lightMode == 2 && now - backlightOffTime > 40000L) {
                    backlightOffTime = now;
                    if (mode == 0) {
                        if (BookReaderMidlet.get("se_noss") != null) {
                            lights(false);
                        }
                        updateBacklight();
                    }
                }

                if (mode == 3 && subMode == 2) {
                    if (now - lastKeyTime > 3000L) {
                        lastKeyTime = now;
                        showInput(keyLockText(), 2, false);
                        repaint();
                    }
                } else if (mode == 0) {
                    String idleAction;
                    if ((idleAction = BookReaderMidlet.get("idle_action")) != null
                            && now - lastKeyTime > BookReaderMidlet.getInt("idle_time", 30) * 60000) {
                        if ("exit".equals(idleAction)) {
                            BookReaderMidlet.exit();
                        } else if ("lightoff".equals(idleAction)) {
                            lightMode = 1;
                            updateBacklight();
                        }
                    }

                    if (hintUntil > 0L && hintUntil < tick) {
                        hintUntil = 0L;
                        repaint();
                    }
                    if (!scrolling && scrollingKey != 0) {
                        if (lastKeyTime + scrollSyncDelay < now) {
                            // key held long enough: scroll on
                            scrollByKey(scrollingKey);
                            repaint();
                        }

                    } else if (scrolling) {
                        if (now <= scrollPeriodEnd && autoscrollType != 2) {
                            if (autoscrollType == 1 && BookReaderMidlet.get("as_ticker") != null) {
                                allowTicker = true;
                                repaint();
                                serviceRepaints();
                            }
                        } else {
                            int pageLines = drawHeight / layout.lineHeight;

                            scrollPeriodStart = now;
                            scrollPeriodEnd = autoscrollType == 1 ? autoInterval : autoInterval / pageLines;
                            if (autoscrollType == 2) {
                                scrollPeriodEnd /= layout.lineHeight;
                                sleep = scrollPeriodEnd;
                            }
                            scrollPeriodEnd += now;
                            if (autoscrollType != 2) {
                                scrollForward(autoscrollType == 1);
                            }
                            repaint();
                        }
                    }
                }
            }
            try {
                Thread.sleep(sleep);
            } catch (Exception e) {
            }

            tick += 1L;
        }
    }

    private TextBox newTextBox(String title, String initialValue, int constraints, int nextCommand) {
        if (initialValue == null) {
            initialValue = (constraints & TextField.NUMERIC) != 0 ? "0" : "";
        }
        TextBox box;
        (box = new TextBox(title, initialValue, 50, constraints)).addCommand(BookReaderMidlet.okCommand);
        box.addCommand(BookReaderMidlet.backCommand);
        box.setCommandListener(this);

        pendingCommand = nextCommand;
        BookReaderMidlet.display.setCurrent(box);
        return box;
    }

    private void updateBacklight() {
        if (lightMode != 0) {
            lights(lightMode == 2);
        }
    }

    /**
     * switches the backlight to the configured level or off
     */
    private static void lights(boolean isOn) {
        DeviceControl.setLights(0, isOn ? lightDim : 0);
    }

    public final void vibrateDefault() {
        vibrate(BookReaderMidlet.getInt("viblen", 0));
    }

    private static void vibrate(int mSec) {
        if (mSec <= 0) {
            return;
        }
        try {
            DeviceControl.startVibra(50, mSec);
        } catch (Exception e) {
        }
    }

    public final void hideNotify() {
        scrollingKey = 0;
    }

    public final void keyReleased(int keyCode) {
        scrollingKey = 0;

        if (mode == 3 && closeOnRelease) {
            leaveMode();
        } else if (showStatus) {
            showStatus = false;
            repaint();
        }
        resetIdleTimer();
    }

    /** text of the key lock screen */
    private String keyLockText() {
        StringBuffer sp = new StringBuffer();
        sp.append(timeAsString()).append('\n');
        sp.append(Strings.keysLocked).append('\n');
        if (unlockStep == 1) {
            sp.append("1");
        } else if (unlockStep == 2) {
            sp.append("12");
        }
        return sp.append("_\n").toString();
    }

    public final void keyPressed(int keyCode) {
        resetIdleTimer();
        hintUntil = 0L;
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }

        String keyOrder = Layout.orientation == 0 ? "0123456789*#\b\u0001\u0006\u0002\u0005"
                : Layout.orientation == 1 ? "0369258147*#\b\u0005\u0002\u0001\u0006" : "0741852963*#\b\u0002\u0005\u0006\u0001";

        if (mode == 3) {
            if (subMode == 3) {
                // waiting for the key to bind verbToAssign to
                boolean digit = keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#';
                if (action == FIRE) {
                    leaveMode();
                } else if (!digit && action != 0 && action <= FIRE) {
                    showInput(Strings.pressKey + '\n' + Strings.keyAssignHint + '\n', 3, false);
                } else {
                    String binding;
                    if (digit) {
                        int at = keyOrder.indexOf(keyCode);
                        binding = "keyverb." + at;
                    } else {
                        binding = "codeverb." + keyCode;
                    }
                    setKeyBinding(binding, verbToAssign);
                    leaveMode();
                }
            } else if (subMode == 2) {
                // key lock: 1, 2, 3 unlocks
                if (keyCode - '1' == unlockStep) {
                    unlockStep++;
                } else {
                    unlockStep = 0;
                }
                if (unlockStep == 3) {
                    leaveMode();
                    if (BookReaderMidlet.get("password") != null) {
                        showPasswordBox();
                    } else {
                        updateBacklight();
                    }
                } else {
                    showInput(keyLockText(), 2, false);
                    if (BookReaderMidlet.get("keylock_dim") != null) {
                        lights(false);
                    }
                }
            } else if (subMode == 0) {
                if (keyCode == KEY_POUND) {
                    leaveMode();
                } else {
                    showInput(Strings.keyCodeLabel + keyCode + '\n' + Strings.closeHint, 0, false);
                }
            } else {
                leaveMode();
            }
            repaint();
            return;
        }

        showStatus = false;
        if ((keyCode >= '0' && keyCode <= '9' || keyCode == '#' || keyCode == '*')
                && (BookReaderMidlet.get("digitkeys") != null || action == 0 || action > FIRE)) {
            action = keyCode;
        }
        int keyPos = (mode == 2 && action >= '0' && action <= '9' ? "0123456789" : keyOrder).indexOf(action);
        String verb = BookReaderMidlet.get("codeverb." + keyCode);

        if (mode == 2) {
            if (lightMode == 1) {
                updateBacklight();
            }
            if ("closemenu".equals(verb)) {
                leaveMode();
            } else {
                if ("select".equals(verb) || "selectlast".equals(verb)) {
                    keyPos = 12;
                }
                selectMenuItem(keyPos);
            }
            repaint();
            return;
        }

        String scrollVerb;
        if (scrolling && (scrollVerb = BookReaderMidlet.get("as_verb." + keyPos)) != null) {
            verb = scrollVerb;
        }
        if (verb == null) {
            verb = BookReaderMidlet.get("keyverb." + keyPos);
        }
        runVerb(verb);
        updateBacklight();
    }

    private static void setKeyBinding(String binding, String value) {
        if (BookReaderMidlet.get("origkey." + binding) == null) {
            String orig = BookReaderMidlet.get(binding);
            BookReaderMidlet.put("origkey." + binding, orig != null ? orig : "none");
        }
        BookReaderMidlet.put(binding, value);
    }

    private void runVerb(String verb) {
        if (verb != null) {
            int scroll = 0;
            boolean doRepaint = true;
            if (verb.startsWith("item.")) {
                int item;
                if ((item = Integer.parseInt(verb.substring(5))) == 130 && scrolling && autoscrollType == 2) {
                    doRepaint = false;
                }
                runItem(item);
            } else if (verb.equals("up")) {
                scroll = 1;
            } else if (verb.equals("down")) {
                scroll = 2;
            } else if (verb.equals("pgup")) {
                scroll = 3;
            } else if (verb.equals("pgdn")) {
                scroll = 4;
            } else if (verb.equals("select") || verb.equals("selectlast")) {
                openMenu(verb.equals("selectlast") != (BookReaderMidlet.get("sel_openlast") != null) ? -2 : 0);
            }
            if (scroll != 0) {
                if (BookReaderMidlet.get("contscroll") != null) {
                    scrollingKey = scroll;
                }
                scrollByKey(scroll);
            } else {
                scrollingKey = 0;
            }
            if (doRepaint) {
                repaint();
            }
        }
    }

    /** remembers the key time and restarts the autoscroll period */
    private void resetIdleTimer() {
        lastKeyTime = System.currentTimeMillis();
        if (scrolling) {
            scrollPeriodStart = lastKeyTime;
            scrollPeriodEnd = autoscrollType == 1 ? autoInterval : autoInterval / (drawHeight / layout.lineHeight);
            if (autoscrollType == 2) {
                scrollPeriodEnd /= layout.lineHeight;
            }
            scrollPeriodEnd += lastKeyTime;
        }
    }

    private synchronized void scrollByKey(int key) {
        smoothOffset = -1;
        if (key != 1 && key != 3) {
            scrollForward(key == 4 ^ BookReaderMidlet.get("inv_scrollby") != null);
            return;
        }
        scrollBack(key == 3 ^ BookReaderMidlet.get("inv_scrollby") != null);
    }

    /**
     * scrolls back by a line or a page, laying out lines from 2000 bytes before
     */
    private void scrollBack(boolean page) {
        if (position > 0) {
            int lines = 1;
            if (page) {
                lines = drawHeight / layout.lineHeight;
                if (BookReaderMidlet.get("incbotln") != null && drawHeight % layout.lineHeight != 0) {
                    lines++;
                }
                if (BookReaderMidlet.get("spareline") != null) {
                    lines--;
                }
            }
            int target = position;
            seekTo(position - 2000);
            // ring of the latest line starts
            int[] starts = new int[lines];
            int idx = 0;
            boolean wrapped = false;
            while (true) {
                int lineStart = layout.linePos + bufferStart;
                if (layout.nextLine(drawWidth) < 0 || layout.linePos + bufferStart > target) {
                    int back;
                    if ((back = idx - lines) < 0) {
                        back = wrapped ? starts.length + back : 0;
                    }
                    int start = starts[back];
                    System.gc();
                    seekTo(start);
                    return;
                }
                if (idx >= starts.length) {
                    idx = 0;
                    wrapped = true;
                }
                starts[idx++] = lineStart;
            }
        }
    }

    private void scrollForward(boolean page) {
        if (pageEnd != -1) {
            seekTo(page ? pageEnd : nextLinePos);
        }
    }

    private void refreshSettings(boolean menuFontCheck) {
        int menuFont;
        if (menuFontCheck && !directItem && (menuFont = BookReaderMidlet.getInt("menufont", -1)) != -1) {
            int bookFont = BookReaderMidlet.toInt(getPref("font"), 0);
            if (menuFont != bookFont) {
                layout.useFontSet(mode == 2 ? bookFont : menuFont);
            }
        }
        layout.indentSpaces = BookReaderMidlet.getInt("tibrcnt", 2);
        layout.justify = BookReaderMidlet.get("justify") != null;
        layout.indentParagraphs = BookReaderMidlet.get("indent") != null;
    }

    /** text of the first shown line, at most 30 chars */
    private String currentLine() {
        char[] charset = Layout.defaultCharset;
        if (Layout.customCharset != null) {
            charset = Layout.customCharset;
        }
        int at = position - bufferStart;
        // chars of the line: a wide char takes two bytes
        int count = (nextLinePos - position) >> (wide ? 1 : 0);
        if (at >= 0 && count > 0) {
            if (count > 30) {
                count = 30;
            }
            int len = 0;
            char[] cs = new char[count];
            while (count-- > 0) {
                int ch;
                if (wide) {
                    ch = buffer[at] & 0xff | (0xff & buffer[at + 1]) << 8;
                    at++;
                } else {
                    ch = charset[0xff & buffer[at]];
                }
                if (ch == 10 || ch == 13) {
                    break;
                }
                cs[len] = (char) ch;
                at++;
                len++;
            }
            return new String(cs, 0, len);
        }
        return "";
    }

    private char[] charsOrNull(String s) {
        char[] cs = null;
        if (s != null) {
            if (layout.fontParams[0] == 1) {
                cs = s.toCharArray();
            } else {
                byte[] bs = new byte[s.length()];
                encodeString(s, bs, 0, false);
                cs = new char[bs.length];
                for (int i = 0; i < cs.length; i++) {
                    cs[i] = (char) (0xff & bs[i]);
                }
            }
        }
        return cs;
    }

    /**
     * encodes s with the charset; if a char is missing writes the whole string as wide chars
     * @return true if the string was written as wide chars
     */
    private static boolean encodeString(String s, byte[] bs, int at, boolean useCustom) {
        String charset = new String(useCustom && Layout.customCharset != null ? Layout.customCharset : Layout.defaultCharset);
        for (int i = 0; i < s.length(); i++) {
            int index;
            if ((index = charset.indexOf(s.charAt(i))) < 0) {
                for (int j = 0; j < s.length(); j++) {
                    bs[at++] = (byte) (s.charAt(j) & 0xff);
                    bs[at++] = (byte) (s.charAt(j) >> 8);
                }
                return true;
            }
            bs[at++] = (byte) (index & 0xff);
        }
        return false;
    }

    private void setMessage(String message) {
        hintText = message;
        hintUntil = tick + 2L;
        hintBelowMenu = false;
        repaint();
    }

    private void showInput(String text, int sub, boolean close) {
        refreshSettings(mode == 2);
        this.closeOnRelease = close;
        mode = 3;
        this.subMode = sub;
        if (sub == 1 && BookReaderMidlet.get("nofsinfo") != null) {
            Layout.screenWidth = 0;
            setFullScreenMode(false);
        }
        boolean isWide = encodeString(text, scratch, 0, false);
        layout.wrapMode = 2;
        layout.setText(scratch, 0, text.length() << (isWide ? 1 : 0), false, isWide, 10);
    }

    private void leaveMode() {
        if (mode == 3 && subMode == 1 && BookReaderMidlet.get("nofsinfo") != null) {
            Layout.screenWidth = 0;
            setFullScreenMode(true);
        }
        refreshSettings(mode == 2);
        lastKeyTime = System.currentTimeMillis();
        setPrefInt("font", Layout.fontSet);
        layout.wrapMode = BookReaderMidlet.getInt("wrap", 2);
        mode = 0;
        layout.setText(buffer, position - bufferStart, textLength - bufferStart, true, wide, endOfLine);
        repaint();
    }

    private void openMenu(int item) {
        directItem = false;
        refreshSettings(mode != 2);
        savePosition();
        Commands.select(item);
        mode = 2;
        repaint();
    }

    private void runItem(int item) {
        savePosition();
        if (Commands.submenuIndex(item) >= 0) {
            openMenu(-item);
            return;
        }
        directItem = true;
        executeItem(item);
        if (mode == 2) {
            leaveMode();
        }
    }

    private void selectMenuItem(int index) {
        int item;
        if ((item = Commands.itemAt(index)) == 0) {
            leaveMode();
            return;
        }
        if (item != -1) {
            if (Commands.assignMode) {
                verbToAssign = "item." + item;
                showInput(Strings.pressKey + '\n', 3, false);
                return;
            }
            int result = executeItem(item);
            if (mode == 2 && (result == 1 || result == 0 && index == 12)) {
                leaveMode();
            }
        }
    }

    private boolean listBookmarks() {
        BookReaderMidlet.list.setTitle(Commands.itemName(48));
        int i;
        String s;
        for (i = 0; (s = getPref("" + i)) != null; i++) {
            BookReaderMidlet.setListItem(i, s.substring(s.indexOf(":") + 1), null);
        }
        if (i == 0) {
            return false;
        }
        BookReaderMidlet.list.setSelectedIndex(0, true);
        while (i < BookReaderMidlet.list.size()) {
            BookReaderMidlet.list.delete(i);
        }
        BookReaderMidlet.showList(3);
        return true;
    }

    /** lists the key bindings found in the settings text */
    private String keyBindingsText() {
        StringBuffer keys = new StringBuffer();
        StringBuffer codes = new StringBuffer();
        int end;
        for (int start = 0; (end = BookReaderMidlet.settingsText.indexOf('\n', start + 1)) >= 0; start = end) {
            String[] names = {"*", "#", Strings.keyLabel12, Strings.keyLabel13, Strings.keyLabel14,
                    Strings.keyLabel15, Strings.keyLabel16};
            int eq;
            if ((end - start > 9 && BookReaderMidlet.settingsText.substring(start + 1, start + 9).equals("keyverb.")
                    || end - start > 10 && BookReaderMidlet.settingsText.substring(start + 1, start + 10).equals("codeverb."))
                    && (eq = BookReaderMidlet.settingsText.indexOf("=", start + 9)) > 0 && eq < end) {
                StringBuffer target = keys;
                boolean isKey = BookReaderMidlet.settingsText.charAt(start + 1) == 'k';
                String key = BookReaderMidlet.settingsText.substring(start + (isKey ? 9 : 10), eq);
                String verb = BookReaderMidlet.settingsText.substring(eq + 1, end);
                if (isKey) {
                    int index;
                    if (key.length() == 2 && key.charAt(0) == '1' && (index = key.charAt(1) - '0') >= 0
                            && index < names.length) {
                        key = names[index];
                    }
                    keys.append('\'').append(key).append('\'');
                } else {
                    target = codes;
                    codes.append(Strings.keyCodePrefix).append(key);
                }
                target.append('=').append(verbName(verb)).append("\n\r");
            }
        }
        keys.append((Object) codes);
        return keys.toString();
    }

    private static String verbName(String verb) {
        if (verb.equals("up")) {
            verb = Strings.verbUp;
        } else if (verb.equals("down")) {
            verb = Strings.verbDown;
        } else if (verb.equals("pgup")) {
            verb = Strings.verbPageUp;
        } else if (verb.equals("pgdn")) {
            verb = Strings.verbPageDown;
        } else if (verb.equals("select")) {
            verb = Strings.verbSelect;
        } else if (verb.equals("selectlast")) {
            verb = Strings.verbSelectLast;
        } else if (verb.equals("closemenu")) {
            verb = Strings.verbCloseMenu;
        } else if (verb.startsWith("item.")) {
            verb = Commands.itemName(Integer.parseInt(verb.substring(5)));
        }
        return verb;
    }

    /** book info for item 156, device info otherwise */
    private String infoText(int item) {
        StringBuffer sb = new StringBuffer();
        if (item == 156) {
            int from = BookReaderMidlet.toInt(getPref("from"), 0);
            int to = BookReaderMidlet.toInt(getPref("to"), 0);
            int total = BookReaderMidlet.toInt(getPref("total"), to - from);
            sb.append(BookReaderMidlet.instance.getAppProperty("MIDlet-Name")).append(' ')
                    .append(BookReaderMidlet.instance.getAppProperty("MIDlet-Version")).append('\n');
            String label;
            if ((label = getPref("label")) != null) {
                sb.append(label).append('\n');
            }
            sb.append(Strings.positionLabel).append(BookReaderMidlet.formatNumber(position)).append('/')
                    .append(BookReaderMidlet.formatNumber(textLength)).append('\n');
            if (getPref("1") != null) {
                String chapter = null;
                String mark;
                for (int i = 0; (mark = getPref("" + i)) != null; i++) {
                    int colon;
                    if ((colon = mark.indexOf(':')) > 0) {
                        if (Integer.parseInt(mark.substring(0, colon)) > position) {
                            break;
                        }
                        chapter = mark.substring(colon + 1);
                    }
                }
                if (chapter != null) {
                    sb.append(Strings.chapterLabel).append(chapter).append('\n');
                }
            }
            if (from != 0 || to != total) {
                sb.append(Strings.totalLabel).append(BookReaderMidlet.formatNumber(from + position)).append('/')
                        .append(BookReaderMidlet.formatNumber(total)).append('\n');
            }
            if (getPref("hasimgs") != null) {
                sb.append("imgs: YES\n");
            }
            String fname;
            if ((fname = getPref("file")) != null) {
                int slash = fname.lastIndexOf('/');
                sb.append(fname.substring(slash + 1)).append('\n').append(fname.substring(0, slash + 1))
                        .append('\n');
            }
        } else {
            sb.append("RAM:").append(BookReaderMidlet.formatNumber((int) Runtime.getRuntime().freeMemory())).append('\n');
            sb.append("Text Block:").append(BookReaderMidlet.get("textblock")).append('\n');
            sb.append("List icon size:").append(BookReaderMidlet.display.getBestImageWidth(1)).append('x')
                    .append(BookReaderMidlet.display.getBestImageHeight(1)).append('\n');
            try {
                sb.append("RMS:").append(BookReaderMidlet.formatNumber(BookReaderMidlet.store.getSize())).append('+')
                        .append(BookReaderMidlet.formatNumber(BookReaderMidlet.store.getSizeAvailable())).append('\n');
            } catch (Exception e) {
                sb.append(e.toString()).append('\n');
            }
            if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
                sb.append("File access:YES");
                sb.append(Platform.caching ? ",Caching" : ",NonCaching");
                sb.append('\n');
            }
            sb.append("paints: ").append(BookReaderMidlet.getInt("pt_normal", 0)).append(", ")
                    .append(BookReaderMidlet.getInt("pt_smooth_buf", 0)).append(", ")
                    .append(BookReaderMidlet.getInt("pt_smooth_1", 0));
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * runs a menu item
     * @return 0 - nothing to do with the menu, 1 - close the menu, 2 - keep it
     */
    private int executeItem(int item) {
        currentItem = item;
        String after;
        int result = (after = BookReaderMidlet.get("" + item + ".after")) == null ? 0 : after.equals("menu") ? 2 : 1;
        String message = null;
        AlertType type = AlertType.INFO;
        String editValue = null;
        String editTitle = null;
        int constraints = 0;
        int flags = Commands.itemFlags(item, bookKey);
        // 1 starts, 2 stops autoscroll
        int autoScrollState = 0;
        int group;
        if ((group = Commands.groupOf(item)) == 19) {
            Layout.screenWidth = 0;
        } else if (item != 48 && item != 51) {
            if (item != 46 && item != 47) {
                if (item == 158) {
                    newTextBox(Commands.itemName(158), getPref("label"), 0, -9);
                } else if (item == 49) {
                    setPrefInt("storedpos", position);
                    setMessage(Strings.bookmarkAdded);
                } else if (item == 50) {
                    autoScrollState = 2;
                    seekTo(BookReaderMidlet.toInt(getPref("storedpos"), position));
                } else if (item != 51) {
                    if (item == 52) {
                        String key;
                        for (int i = 0; getPref(key = "" + i) != null; i++) {
                            setPref(key, null);
                        }
                    } else if (group == 9) {
                        autoScrollState = 2;
                        String text = null;
                        if (item == 54) {
                            text = currentLine();
                            item = 53;
                        } else if ((item == 55 || item == 53) && (text = BookReaderMidlet.get("lastsearch")) == null) {
                            text = "";
                            item = 53;
                        }
                        if (item == 55) {
                            findText(text, true);
                        } else if (item == 53) {
                            result = 1;
                            newTextBox(Commands.itemName(53), text, 0, -7);
                        } else if (item == 59) {
                            newTextBox(Commands.itemName(59), "", 0, -7);
                        }
                    } else if (group == 11) {
                        if (item >= 73 && item <= 82) {
                            lightMode = 2;
                            int dim;
                            if ((dim = (item - 73) * 10 + 10) != lightDim) {
                                result = 2;
                                lightDim = dim;
                            }
                            BookReaderMidlet.putInt("blint", lightDim);
                        } else if (item == 71 || item == 70) {
                            if (item == 70) {
                                lightMode++;
                                if (lightMode > 2) {
                                    lightMode = 0;
                                }
                            } else {
                                lightMode = 1;
                            }
                            setMessage(lightMode == 0 ? Strings.systemDefault : lightMode == 2 ? Strings.on : Strings.off);
                        }
                        updateBacklight();
                        BookReaderMidlet.putInt("light", lightMode);
                    } else if (item == 119) {
                        showStatus = true;
                    } else if (item == 8) {
                        busy = true;
                        repaint();
                        serviceRepaints();
                        BookReaderMidlet.save(false);
                        busy = false;
                        Display.getDisplay(BookReaderMidlet.instance).setCurrent(null);
                    } else if (item == 143) {
                        // restore the original key bindings
                        String key;
                        while ((key = BookReaderMidlet.findKeyWithPrefix("origkey.")) != null) {
                            String orig = BookReaderMidlet.get(key);
                            BookReaderMidlet.put(key, null);
                            BookReaderMidlet.put(key.substring(8), orig.equals("none") ? null : orig);
                        }
                        result = 1;
                    } else if (group == 24) {
                        if (item == 146) {
                            verbToAssign = "select";
                        } else if (item == 147) {
                            verbToAssign = "selectlast";
                        } else if (item == 148) {
                            verbToAssign = "closemenu";
                        } else if (item == 149) {
                            verbToAssign = "pgup";
                        } else if (item == 150) {
                            verbToAssign = "pgdn";
                        } else if (item == 151) {
                            verbToAssign = "up";
                        } else if (item == 152) {
                            verbToAssign = "down";
                        }
                        showInput(Strings.pressKey + '\n', 3, false);
                    } else if (item == 160) {
                        message = keyBindingsText();
                    } else {
                        if (item == 1 || item == 68) {
                            busy = true;
                            repaint();
                            serviceRepaints();
                            if (item == 68) {
                                BookReaderMidlet.settingsText = null;
                            }
                            BookReaderMidlet.exit();
                            return 2;
                        }
                        if (item == 9) {
                            BookReaderMidlet.save(false);
                            unlockStep = 0;
                            showInput(keyLockText(), 2, false);
                            if (BookReaderMidlet.get("keylock_dim") != null) {
                                lights(false);
                            }
                        } else if (item == 40) {
                            autoScrollState = 2;
                            seekTo(0);
                        } else if (item == 41) {
                            autoScrollState = 2;
                            leaveMode();
                            // the page's height is the reading screen's, not the menu's
                            serviceRepaints();
                            seekTo(textLength - 2);
                            // the last page ends with the text
                            position = textLength;
                            scrollBack(true);
                        } else if (item == 10) {
                            if (BookReaderMidlet.get("1.0") == null) {
                                result = 2;
                            } else {
                                autoScrollState = 2;
                                BookReaderMidlet.fillBookList(false, bookKey);
                                savePosition();
                                BookReaderMidlet.showList(0);
                            }
                        } else if (item == 44) {
                            autoScrollState = 2;
                            seekTo(BookReaderMidlet.toInt(getPref("maxpos"), position));
                        } else if (item == 45) {
                            if (getPref("1") == null) {
                                result = 2;
                            } else {
                                autoScrollState = 2;
                                result = 1;
                                BookReaderMidlet.fillBookmarks(bookKey);
                                BookReaderMidlet.showList(1);
                            }
                        } else if (item == 98) {
                            if (BookReaderMidlet.get("fs_compress_paras") != null) {
                                collapseLines(0, textLength < buffer.length ? textLength : buffer.length);
                            } else {
                                seekTo(position);
                            }
                        } else if (item == 39) {
                            String enc = getPref("enc");
                            if (!"ucle".equals(enc) && !"ucbe".equals(enc)) {
                                BookReaderMidlet.put("defenc", enc);
                            }
                        } else if (item == 38) {
                            String enc = getPref("enc");
                            result = 1;
                            BookReaderMidlet.list.setTitle(Commands.itemName(38));
                            BookReaderMidlet.clearList();
                            BookReaderMidlet.list.append(Strings.encodingDefault, null);
                            BookReaderMidlet.list.append(Strings.encodingUnicode, null);
                            BookReaderMidlet.list.append(Strings.encodingUnicodeBE, null);
                            BookReaderMidlet.list.setSelectedIndex(enc == null ? 0 : enc.equals("ucle") ? 1 : 2, true);
                            BookStore.listCharsets(enc);
                            BookReaderMidlet.showList(4);
                        } else if (item != 20 && item != 21 && item != 22 && item != 23) {
                            if (item == 17) {
                                String folder;
                                if ((folder = BookReaderMidlet.get("fs_libfolder")) != null && folder.length() > 0) {
                                    BookStore.openFolder(folder + "/");
                                } else {
                                    message = Strings.noLibraryFolder;
                                    type = AlertType.WARNING;
                                }
                            } else if (item == 11) {
                                BookStore.openFolder(getPref("file"));
                            } else if (item == 15) {
                                String folder;
                                if ((folder = BookStore.folderOf(getPref("file"))) == null) {
                                    folder = BookStore.defaultFolder();
                                }
                                editValue = BookStore.pathTo(folder, "filelist.props");
                            } else if (item == 32) {
                                endOfLine = endOfLine == 10 ? 13 : 10;
                                setPrefInt("eol", endOfLine);
                            } else if (group != 16 && group != 17) {
                                if (item == 161) {
                                    showInput(Strings.keyTestHint + '\n' + Strings.closeHint, 0, false);
                                } else if (item != 156 && item != 157) {
                                    if (item == 42) {
                                        autoScrollState = 2;
                                    } else if (item == 43) {
                                        autoScrollState = 2;
                                        editTitle = Commands.itemName(item) + " [0-" + (textLength - 1) + "]";
                                    } else if (group == 21 && item != 133 && item != 137) {
                                        if (item == 130) {
                                            autoScrollState = scrolling ? 2 : 1;
                                            if (!directItem) {
                                                setMessage(autoScrollState == 1 ? Strings.on : Strings.off);
                                            }
                                        } else {
                                            autoScrollState = 1;
                                            int step = BookReaderMidlet.getInt("as_step", 1000);
                                            if (item == 131) {
                                                if (autoInterval > step) {
                                                    autoInterval -= step;
                                                }
                                                setMessage(Integer.toString(autoInterval));
                                            } else if (item == 132) {
                                                if (autoInterval < 30000) {
                                                    autoInterval += step;
                                                }
                                                setMessage(Integer.toString(autoInterval));
                                            }
                                        }
                                        autoscrollType = BookReaderMidlet.getInt("as_type", 0);
                                        if (autoscrollType == 2) {
                                            smoothOffset = -1;
                                        }
                                        BookReaderMidlet.putInt("as_int", autoInterval);
                                    }
                                } else {
                                    showInput(infoText(item), 1, directItem);
                                }
                            } else {
                                // font settings
                                try {
                                    busy = true;
                                    repaint();
                                    serviceRepaints();
                                    System.gc();
                                    if (item == 106) {
                                        int size;
                                        int newSize;
                                        if ((size = BookReaderMidlet.getInt("f_size." + Layout.fontSet,
                                                layout.fontParams[1])) == 16) {
                                            newSize = 8;
                                        } else if (size == 8) {
                                            newSize = 0;
                                        } else {
                                            newSize = 16;
                                        }
                                        BookReaderMidlet.put("f_size." + Layout.fontSet, "" + newSize);
                                    } else if (item == 111) {
                                        BookReaderMidlet.put("f_bold." + Layout.fontSet, "");
                                    } else if (item == 112) {
                                        BookReaderMidlet.put("f_ital." + Layout.fontSet, "");
                                    } else if (item == 109) {
                                        BookReaderMidlet.put("f_invcol." + Layout.fontSet, "");
                                    } else if (item == 110) {
                                        BookReaderMidlet.put("f_uicol." + Layout.fontSet, "");
                                    } else if (item == 107 || item == 108) {
                                        int spacing = BookReaderMidlet.getInt("f_intlin." + Layout.fontSet, 0)
                                                + (item == 107 ? 1 : -1);
                                        BookReaderMidlet.putInt("f_intlin." + Layout.fontSet, spacing);
                                        setMessage(Integer.toString(spacing));
                                        hintBelowMenu = true;
                                    }
                                    if (item == 113) {
                                        BookReaderMidlet.put("menufont", null);
                                        layout.useFontSet(BookReaderMidlet.toInt(getPref("font"), 0));
                                        result = 2;
                                    } else if (item == 114) {
                                        layout.changeFont(1, Commands.menuWide);
                                        BookReaderMidlet.put("menufont", "" + Layout.fontSet);
                                        result = 2;
                                    } else if (item != 104 && item != 105) {
                                        if (item == 104) {
                                            layout.changeFont(-1, wide);
                                        } else if (item == 105) {
                                            layout.changeFont(1, wide);
                                        } else {
                                            layout.useFontSet(Layout.fontSet);
                                        }
                                    } else {
                                        Layout.fontSet = BookReaderMidlet.toInt(getPref("font"), 0);
                                        layout.changeFont(item == 104 ? -1 : 1, wide);
                                        setPrefInt("font", Layout.fontSet);
                                        int menuFont;
                                        if (!directItem && (menuFont = BookReaderMidlet.getInt("menufont", Layout.fontSet))
                                                != Layout.fontSet) {
                                            layout.useFontSet(menuFont);
                                        }
                                    }
                                } finally {
                                    busy = false;
                                }
                            }
                        } else {
                            BookStore.fileOperation(item);
                            bookKey = BookReaderMidlet.get("lasttext");
                            if (bookKey == null) {
                                BookStore.openFolder(null);
                            }
                        }
                    }
                }
            } else {
                String text = currentLine().trim();
                if (item == 47 && text.length() != 0) {
                    addBookmark(text);
                } else {
                    newTextBox(Commands.itemName(46), text, 0, -8);
                }
            }
        } else {
            result = listBookmarks() ? 1 : 2;
            if (item == 51 && result == 1) {
                BookReaderMidlet.listSubMode = 1;
                BookReaderMidlet.list.setTitle(Commands.itemName(51));
            }
            autoScrollState = 2;
        }

        String prop;
        if (editValue == null && flags != 0
                && (prop = BookReaderMidlet.get("" + item + ".editprop")) != null) {
            if (prop.length() > 0 && prop.charAt(0) == '%') {
                prop = prop.substring(1);
                constraints = TextField.NUMERIC;
            }
            editValue = currentValue(prop, item);
        }
        if (editValue != null) {
            newTextBox(editTitle != null ? editTitle : Commands.itemName(item), editValue, constraints, -9);
        }
        if (message != null) {
            String title = Commands.itemName(item);
            Alert alert = new Alert(title, message, null, type);
            alert.setTimeout(Alert.FOREVER);
            BookReaderMidlet.display.setCurrent(alert);
            result = 2;
        }
        if (autoScrollState == 1) {
            scrolling = true;
        } else if (autoScrollState == 2) {
            scrolling = false;
        }
        return result;
    }

    /** value shown in the edit box of an item */
    private String currentValue(String key, int item) {
        if (item == 42) {
            return Integer.toString(position * 100 / textLength);
        }
        if (item == 43) {
            return Integer.toString(position);
        }
        String value = null;
        if (key.length() > 0) {
            value = BookReaderMidlet.get(key);
            if (item == 19 || item == 18) {
                String folder = null;
                if (item == 18) {
                    folder = value;
                } else {
                    String fname;
                    if (item == 19 && (fname = getPref("file")) != null) {
                        folder = BookStore.folderOf(fname);
                    }
                }
                value = folder != null ? folder : BookStore.defaultFolder();
            }
        }
        if (value == null) {
            value = "";
        }
        return value;
    }

    /** loads the image a line refers to, null if the line is not an image */
    private Image loadImage(char[] line, int length, String imgFile) {
        Image image = null;
        int i = 0;
        int matched = 0;
        for (; line[i] <= ' '; i++) {
        }
        for (; matched < 7 && IMAGE_TAG[matched] == line[i]; i++, matched++) {
        }
        if (matched == 7) {
            int start = i;
            for (; i < length && line[i] >= ' '; i++) {
            }
            if (i > start) {
                String name = new String(line, start, i - start);
                String range;
                int colon;
                if ((range = getPref("img." + name)) != null
                        && (colon = range.indexOf(':')) > 0) {
                    int offset = BookReaderMidlet.toInt(range.substring(0, colon), -1);
                    int len = BookReaderMidlet.toInt(range.substring(colon + 1), -1);
                    if (offset != -1 && len != -1) {
                        if (imageData == null) {
                            try {
                                imageData = FileIO.readFile(imgFile, 50000);
                            } catch (Exception e) {
                                imageData = new byte[0];
                            }
                        }
                        if (imageData != null && imageData.length > 0) {
                            image = Image.createImage(imageData, offset, len);
                        }
                    }
                }
            }
        }
        return image;
    }

    /**
     * draws the lines of the page and updates pageEnd and nextLinePos
     * @param shifted - smooth scrolling, page is drawn shifted by smoothOffset
     */
    private void drawPage(Graphics graphics, boolean shifted) {
        int x = 0;
        graphics.setFont(layout.font);
        if (Layout.orientation == 1) {
            x = Layout.screenWidth - Layout.sideOffset - layout.fontHeight - graphics.getTranslateX();
        }
        int y = 0;
        boolean partialLast = shifted || BookReaderMidlet.get("incbotln") != null;
        int top = 0;
        if (shifted) {
            top = drawHeight - drawHeight % layout.lineHeight - smoothOffset;
            y = -smoothOffset;
            if (Layout.orientation != 1) {
                x -= smoothOffset;
            } else {
                x += smoothOffset;
            }
        }
        if (mode == 0) {
            pageEnd = -1;
            nextLinePos = -1;
        }
        boolean more = true;
        boolean spare = BookReaderMidlet.get("spareline") != null;
        int savedPos = layout.linePos;
        int lineLen = -1;
        int imageWidth = 0;
        boolean hasImages = getPref("hasimgs") != null;
        String imgFile = null;
        if (hasImages && (imgFile = getPref("file")) != null) {
            imgFile = BookStore.changeExtension(imgFile, null, "bin");
        }
        boolean rtl;
        if (rtl = !wide) {
            char[] charset = Layout.defaultCharset;
            if (Layout.customCharset != null) {
                charset = Layout.customCharset;
            }
            rtl = charset[200] == '\u05b8' || charset[200] == '\u0628';
        }
        int paraSpace = 0;
        int paraExtra = 0;
        if (mode == 0 && (paraSpace = BookReaderMidlet.getInt("paraspace", 0)) != 0) {
            paraExtra = paraSpace == 1 ? 0 : paraSpace == 2 ? layout.lineHeight
                    : BookReaderMidlet.getInt("paraspace_pt", 20) * layout.lineHeight / 20;
        }
        while (more && (lineLen = layout.nextLine(drawWidth)) >= 0) {
            int lh = layout.lineHeight;
            if (paraSpace != 0 && lineLen == 0) {
                continue;
            }
            if (lineLen > 0) {
                Image image;
                if ((image = imgFile == null ? null : loadImage(layout.lineChars, lineLen, imgFile)) != null) {
                    lh = image.getHeight();
                    if (!Layout.nativeRotation && Layout.orientation != 0) {
                        imageWidth = lh;
                        lh = image.getWidth();
                    } else {
                        imageWidth = image.getWidth();
                    }
                } else if (paraSpace != 0 && Layout.paragraphEnded) {
                    lh += paraExtra;
                }
                if (y >= top) {
                    if (layout.fontParams[0] == 1 || image != null) {
                        graphics.setClip(0, 0, Layout.viewWidth, drawHeight);
                    }
                    if (image != null) {
                        int imageY = y;
                        if (Layout.orientation == 1) {
                            imageY -= Layout.marginLeft - graphics.getTranslateX();
                        }
                        Layout.drawImage(graphics, image, (Layout.pageWidth - imageWidth) / 2, imageY);
                    } else {
                        int h;
                        if ((h = drawHeight - y) > layout.fontHeight) {
                            h = layout.fontHeight;
                        } else if (Layout.orientation == 1 && h < layout.fontHeight) {
                            x += layout.fontHeight - h;
                        }
                        layout.drawLine(graphics, lineLen, x, drawWidth, h, rtl);
                    }
                }
            }
            y += lh;
            if (Layout.orientation != 1) {
                x += lh;
            } else {
                x -= lh;
            }
            more = y < drawHeight && (partialLast || y + layout.lineHeight <= drawHeight);
            if (mode == 0) {
                if (nextLinePos == -1) {
                    nextLinePos = layout.linePos;
                }
                if (more == spare) {
                    pageEnd = layout.linePos;
                }
            }
        }
        if (mode == 0) {
            if (lineLen == -1) {
                pageEnd = -1;
            } else if (pageEnd == -1) {
                pageEnd = nextLinePos;
            }
            if (nextLinePos >= 0) {
                nextLinePos += bufferStart;
            }
            if (pageEnd >= 0) {
                pageEnd += bufferStart;
                if (position >= maxPosition) {
                    maxPosition = position;
                }
            } else {
                // end of text reached
                setPref("complete", "1");
                maxPosition = textLength;
                scrolling = false;
            }
        }
        layout.linePos = savedPos;
    }

    public final void savePosition() {
        if (bookKey != null) {
            setPrefInt("pos", position);
            setPrefInt("maxpos", maxPosition);
        }
    }

    private void setPref(String key, String value) {
        BookReaderMidlet.put(bookKey + key, value);
    }

    private void setPrefInt(String key, int value) {
        BookReaderMidlet.putInt(bookKey + key, value);
    }

    private String getPref(String key) {
        return BookReaderMidlet.get(bookKey + key);
    }
}
