/*
 * Handles books that live in files: a folder browser on the shared list, adding a file as a
 * numbered book, loading and saving library files of book settings, removing books with
 * renumbering, and charset helpers. All book data is kept as "n.key=value" lines in
 * BookReaderMidlet's settings text. bookOf reads n from such a line, and removal and library
 * saving rewrite those lines under new numbers. The browser keeps the shown folder in a static
 * field without its trailing slash; openFolder fills the list and handleCommand acts on the
 * selected entry.
 */
package app.reader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * File books: the file browser, libraries of books, file operations and charsets.
 */
final class BookStore {

    /** the folder the browser shows, null for the roots */
    private static String folder;

    /** goes one folder up, from the top to the roots */
    static final CommandListener browser = new CommandListener() {
        public void commandAction(Command c, Displayable d) {
            if (c == BookReaderMidlet.browseCommand) {
                openFolder(folder == null || folder.lastIndexOf('/') <= 7 ? null : folderOf(folder) + "/");
            }
        }
    };

    private BookStore() {
    }

    /** sets the book's end to the file's size */
    static void attachFile(String bkey, String url) throws IOException {
        // bkey is a book key like "3.". The "to" value is written only after the existence check,
        // and that key is what marks the number as taken.
        FileConnection fc = (FileConnection) Connector.open(url, Connector.READ);
        try {
            if (!fc.exists()) {
                throw new IOException(Strings.fileError + url);
            }
            BookReaderMidlet.put(bkey + "to", Long.toString(fc.fileSize()));
        } finally {
            FileIO.close(fc);
        }
    }

    /**
     * shows the browser
     * @param url - null: the roots; a file: its folder; "x/": folder x
     */
    static void openFolder(String url) {
        folder = url == null ? null : url.endsWith("/") ? url.substring(0, url.length() - 1) : folderOf(url);
        String error = null;
        Vector names = new Vector();
        try {
            listFolder(names);
        } catch (Exception e) {
            error = Strings.fileError + folder;
            folder = null;
            names.removeAllElements();
            try {
                listFolder(names);
            } catch (Exception e2) {
            }
        }
        BookReaderMidlet.clearList();
        BookReaderMidlet.list.setTitle(folder == null ? "/" : folder);
        for (int i = 0; i < names.size(); i++) {
            BookReaderMidlet.list.append((String) names.elementAt(i), null);
        }
        BookReaderMidlet.showList(2);
        if (error != null) {
            showError(error);
        }
    }

    /** the entries of the folder, folders first, each part sorted */
    private static void listFolder(Vector names) throws IOException {
        Enumeration e;
        FileConnection fc = null;
        if (folder == null) {
            e = FileSystemRegistry.listRoots();
        } else {
            fc = (FileConnection) Connector.open(folder + "/", Connector.READ);
            if (!fc.exists()) {
                throw new IOException(folder);
            }
            e = fc.list();
        }
        // An insertion sort by String.compareTo keeps folders (names ending in "/") in slots 0 to
        // folders-1 and files after them. Example: "b.txt", "a/", "a.txt" give [b.txt], then [a/,
        // b.txt], then [a/, a.txt, b.txt].
        int folders = 0;
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            boolean isFolder = name.endsWith("/");
            int i = isFolder ? 0 : folders;
            int end = isFolder ? folders : names.size();
            while (i < end && name.compareTo((String) names.elementAt(i)) > 0) {
                i++;
            }
            names.insertElementAt(name, i);
            if (isFolder) {
                folders++;
            }
        }
        // For the roots fc is null, and close does nothing with null.
        FileIO.close(fc);
    }

    /**
     * the selected entry of the browser: a folder is entered, a library is loaded
     * @return null, "ACTION_UPDATEBOOKLIST" after a library, else the number of the book with the file
     */
    static String handleCommand(Command c) {
        int index = BookReaderMidlet.list.getSelectedIndex();
        if (index < 0) {
            return null;
        }
        String name = BookReaderMidlet.list.getString(index);
        String url = pathTo(folder, name);
        if (name.endsWith("/")) {
            openFolder(url);
            return null;
        }
        if (name.endsWith(".props")) {
            String error = loadLibrary(url);
            if (error != null) {
                showError(error);
                return null;
            }
            return "ACTION_UPDATEBOOKLIST";
        }
        // A file that is already a book reuses that book's number. Otherwise it gets the first
        // free number, with its size as "to", its URL and bookmark 0 at position 0 titled by the
        // file name. If attachFile fails, nothing has been stored yet.
        int n = bookWithFile(url);
        if (n < 0) {
            n = firstFree();
            try {
                attachFile(n + ".", url);
            } catch (IOException e) {
                showError(e.getMessage());
                return null;
            }
            BookReaderMidlet.put(n + ".file", url);
            BookReaderMidlet.put(n + ".0", "0:" + name);
        }
        return Integer.toString(n);
    }

    /**
     * writes the values of the file books, renumbered from 0, to the file
     * @return an error text or null
     */
    static String saveLibrary(String url) {
        // Maps each old book number to a new consecutive number, counting only books with a file;
        // the others map to -1. Example: books 0 (file), 1 (no file), 2 (file) map to 0, -1, 1.
        int[] numbers = new int[firstFree()];
        int count = 0;
        for (int n = 0; n < numbers.length; n++) {
            numbers[n] = BookReaderMidlet.get(n + ".file") != null ? count++ : -1;
        }
        StringBuffer sb = new StringBuffer();
        String text = BookReaderMidlet.settingsText;
        int end;
        // Starts at 1 to skip the leading newline. Lines that belong to no saved book are left
        // out, and the rest keep everything from the dot under the new number.
        for (int start = 1; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
            String line = text.substring(start, end);
            int book = bookOf(line);
            if (book >= 0 && book < numbers.length && numbers[book] >= 0) {
                sb.append(numbers[book]).append(line.substring(line.indexOf('.'))).append('\n');
            }
        }
        FileConnection fc = null;
        OutputStream out = null;
        try {
            fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
            if (fc.exists()) {
                // An existing file is truncated so that no old tail remains after the shorter
                // text.
                fc.truncate(0);
            } else {
                fc.create();
            }
            out = fc.openOutputStream();
            out.write(sb.toString().getBytes("UTF-8"));
            return null;
        } catch (Exception e) {
            return Strings.fileError + url;
        } finally {
            FileIO.close(out);
            FileIO.close(fc);
        }
    }

    /**
     * loads the books of a library file under new numbers; a book whose file is there already is updated
     * @return an error text or null
     */
    private static String loadLibrary(String url) {
        String text;
        try {
            // At most 200000 bytes are read.
            text = new String(FileIO.readFile(url, 200000), "UTF-8");
        } catch (Exception e) {
            return Strings.fileError + url;
        }
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // A trailing '\r' is dropped for CRLF files, and empty lines are skipped. Any line
            // that is not a book line aborts the load before anything is stored.
            String line = text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end);
            start = end + 1;
            if (line.length() > 0) {
                if (bookOf(line) < 0) {
                    return Strings.badLine + line;
                }
                lines.addElement(line);
            }
        }
        Hashtable numbers = new Hashtable();
        int next = firstFree();
        // Pass 0 numbers the books that have a ".file=" line, taking the number of the existing
        // book with that URL or else a new one. Pass 1 gives new numbers to the remaining books.
        // Example: with books 0 to 4, library book 0 with a new file gets 5, book 1 whose file is
        // book 4 gets 4, and fileless book 2 gets 6.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < lines.size(); i++) {
                String line = (String) lines.elementAt(i);
                String book = line.substring(0, line.indexOf('.'));
                if (numbers.get(book) == null && (pass == 1 || line.startsWith(book + ".file="))) {
                    int n = pass == 0 ? bookWithFile(line.substring(line.indexOf('=') + 1)) : -1;
                    numbers.put(book, Integer.toString(n >= 0 ? n : next++));
                }
            }
        }
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int dot = line.indexOf('.');
            int eq = line.indexOf('=');
            // Each value is put under its new number, so an updated book's keys are overwritten.
            BookReaderMidlet.put(numbers.get(line.substring(0, dot)) + line.substring(dot, eq), line.substring(eq + 1));
        }
        return null;
    }

    /** 20 closes the book, 21 removes it, 22 deletes its file and removes it, 23 removes the missing ones */
    static void fileOperation(int item) {
        if (item == 23) {
            // Goes from the highest number down, because removing a book renumbers only the books
            // above it, which were already checked.
            for (int n = firstFree() - 1; n >= 0; n--) {
                String url = BookReaderMidlet.get(n + ".file");
                if (url != null && !FileIO.exists(url)) {
                    removeBook(n);
                }
            }
            return;
        }
        String last = BookReaderMidlet.get("lasttext");
        // lasttext holds a key like "3.", so this reads "3.file". Operations 20 to 22 do nothing
        // unless the open book has a file.
        String url = BookReaderMidlet.get(last + "file");
        if (url == null) {
            return;
        }
        if (item == 20) {
            // Closing only forgets the open book; its settings stay.
            BookReaderMidlet.put("lasttext", null);
            return;
        }
        if (item == 22) {
            FileConnection fc = null;
            try {
                fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
                // If the delete fails, the error is shown and the book is kept.
                fc.delete();
            } catch (Exception e) {
                showError(Strings.fileError + url);
                return;
            } finally {
                FileIO.close(fc);
            }
        }
        removeBook(BookReaderMidlet.toInt(last.substring(0, last.indexOf('.')), -1));
    }

    /** removes book n; the later books and lasttext move down by one */
    private static void removeBook(int n) {
        String text = BookReaderMidlet.settingsText;
        StringBuffer sb = new StringBuffer("\n");
        int end;
        // Drops the lines of book n, moves higher books down by one and copies all other lines
        // unchanged. Example: removing book 1 turns "2.to=..." into "1.to=...".
        for (int start = 1; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
            String line = text.substring(start, end);
            int book = bookOf(line);
            if (book > n) {
                sb.append(book - 1).append(line.substring(line.indexOf('.'))).append('\n');
            } else if (book != n) {
                sb.append(line).append('\n');
            }
        }
        BookReaderMidlet.settingsText = sb.toString();
        String last = BookReaderMidlet.get("lasttext");
        int open = last == null ? -1 : BookReaderMidlet.toInt(last.substring(0, last.indexOf('.')), -1);
        // An open book n is forgotten, and a higher open book follows its new number. Example:
        // lasttext "3." becomes "2." after book 1 is removed.
        if (open >= n) {
            BookReaderMidlet.put("lasttext", open == n ? null : (open - 1) + ".");
        }
    }

    /** the book number of a settings line, -1 for other lines and for menu items' values */
    private static int bookOf(String line) {
        int dot = line.indexOf('.');
        int eq = line.indexOf('=');
        // Needs only digits before the first dot and an '=' after it, and excludes the
        // ".editprop=" and ".after=" keys. Examples: "12.to=500" gives 12, "fs_caching=1" has no
        // dot and "lasttext=3." has its dot after the '=', so both give -1.
        if (dot <= 0 || eq < dot || line.startsWith(".editprop=", dot) || line.startsWith(".after=", dot)) {
            return -1;
        }
        for (int i = 0; i < dot; i++) {
            if (line.charAt(i) < '0' || line.charAt(i) > '9') {
                return -1;
            }
        }
        return Integer.parseInt(line.substring(0, dot));
    }

    private static int bookWithFile(String url) {
        // Searches only books numbered consecutively from 0, like firstFree.
        for (int n = 0; BookReaderMidlet.get(n + ".to") != null; n++) {
            if (url.equals(BookReaderMidlet.get(n + ".file"))) {
                return n;
            }
        }
        return -1;
    }

    private static int firstFree() {
        // The first number without "n.to" is also the count of books.
        int n = 0;
        while (BookReaderMidlet.get(n + ".to") != null) {
            n++;
        }
        return n;
    }

    private static void showError(String text) {
        Alert alert = new Alert(Strings.openError, text, null, AlertType.WARNING);
        // With FOREVER the alert stays until the user dismisses it.
        alert.setTimeout(Alert.FOREVER);
        // after the list that is being shown: the alert goes back to it
        BookReaderMidlet.display.setCurrent(alert);
    }

    /** the 256 chars of resource /KEY.cs, null if there is none */
    static char[] loadCharset(String key) {
        // A missing resource fails inside readAll and is caught, giving null. Exactly 256 chars
        // are required, so that each byte value indexes one char.
        try {
            InputStream in = BookStore.class.getResourceAsStream("/" + key + ".cs");
            char[] chars = new String(FileIO.readAll(in), "UTF-8").toCharArray();
            return chars.length == 256 ? chars : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** appends the charsets of setting charsets to the list, selects enc */
    static void listCharsets(String enc) {
        String names = BookReaderMidlet.get("charsets");
        int start = 0;
        // The setting is a comma-separated list of names; without it nothing is appended.
        while (names != null && start < names.length()) {
            int end = names.indexOf(',', start);
            if (end < 0) {
                end = names.length();
            }
            String name = names.substring(start, end);
            int i = BookReaderMidlet.list.append(name, null);
            if (name.equals(enc)) {
                BookReaderMidlet.list.setSelectedIndex(i, true);
            }
            start = end + 1;
        }
    }

    /** the charset key of a name in the list: the names are the keys */
    static String charsetKey(String name) {
        return name;
    }

    /** setting fs_charreplace is pairs of chars: each first char becomes the second */
    static void replaceChars(byte[] buf, int off, int len) {
        // Chars are turned into byte values by their index in the active charset, the custom one
        // if set. Pairs whose chars are not both in the charset are skipped. Pairs run in order,
        // so a later pair sees bytes changed by an earlier one.
        String pairs = BookReaderMidlet.get("fs_charreplace");
        String charset = new String(Layout.customCharset != null ? Layout.customCharset : Layout.defaultCharset);
        for (int p = 0; p + 1 < pairs.length(); p += 2) {
            int from = charset.indexOf(pairs.charAt(p));
            int to = charset.indexOf(pairs.charAt(p + 1));
            for (int i = off; from >= 0 && to >= 0 && i < off + len; i++) {
                if ((buf[i] & 0xff) == from) {
                    buf[i] = (byte) to;
                }
            }
        }
    }

    static String folderOf(String url) {
        return url == null ? null : url.substring(0, url.lastIndexOf('/'));
    }

    /** the first root */
    static String defaultFolder() {
        Enumeration roots = FileSystemRegistry.listRoots();
        String root = roots.hasMoreElements() ? (String) roots.nextElement() : "c/";
        return pathTo(null, root.substring(0, root.length() - 1));
    }

    static String pathTo(String folder, String name) {
        return (folder == null ? "file://" : folder) + "/" + name;
    }

    /** replaces the extension from (null: any) by to */
    static String changeExtension(String url, String from, String to) {
        int dot = url.lastIndexOf('.');
        if (dot > url.lastIndexOf('/') && (from == null || url.substring(dot + 1).equals(from))) {
            return url.substring(0, dot + 1) + to;
        }
        return url;
    }
}
