/*
 * Holds every text the reader shows as a constant, so screens, alerts and tests all use the same
 * value. Most are whole messages or titles. Several are prefixes that code joins with a value,
 * such as a key code, a file address or a settings line. menuItems gives the row labels of each
 * menu group. The tests pick rows with digit paths, '1' for the first row up to '0' for the tenth,
 * so "761" is Settings, Lock and idle, Password. The class has no state and cannot be
 * instantiated.
 */
package app.reader;

/**
 * Every text that the reader shows.
 */
final class Strings {

    static final String openError = "Cannot open";
    static final String passwordPrompt = "Password";
    static final String wrongPassword = "Wrong password";
    static final String bookmarkAdded = "Bookmark added";
    static final String notFound = "Not found";
    static final String done = "Done";
    static final String valueRequired = "A value is required";
    static final String invalidValue = "Invalid value";
    /**
     * The three digits named here are the unlock sequence: KeysTest and ExitTest press '1', '2',
     * '3' to leave the lock, and a password is asked for after them when one is set.
     */
    static final String keysLocked = "Keys locked, press 1 2 3";
    static final String pressKey = "Press a key";
    static final String keyAssignHint = "Arrow keys cannot be assigned";
    /**
     * Shown with the pressed code on the key test screen, then a line end and closeHint; KeysTest
     * checks that the screen text starts this way.
     */
    static final String keyCodeLabel = "Key code: ";
    static final String closeHint = "# closes";
    static final String keyTestHint = "Press keys to see their codes";
    /**
     * Prefix for keys listed by their numeric code rather than a name, as in "Code -7=Close menu"
     * in the key list.
     */
    static final String keyCodePrefix = "Code ";
    /**
     * keyLabel12 to keyLabel16 name Fire and the four arrows in the key list, giving entries such
     * as "'Fire'=Menu".
     */
    static final String keyLabel12 = "Fire";
    static final String keyLabel13 = "Up";
    static final String keyLabel14 = "Down";
    static final String keyLabel15 = "Left";
    static final String keyLabel16 = "Right";
    /**
     * verbUp to verbCloseMenu label bound actions in the key list; they are the same actions as
     * the last row group of menuItems, the verbs offered by Assign key.
     */
    static final String verbUp = "Line up";
    static final String verbDown = "Line down";
    static final String verbPageUp = "Page up";
    static final String verbPageDown = "Page down";
    static final String verbSelect = "Menu";
    static final String verbSelectLast = "Last menu";
    static final String verbCloseMenu = "Close menu";
    static final String positionLabel = "Position: ";
    static final String chapterLabel = "Chapter: ";
    static final String totalLabel = "Total: ";
    static final String systemDefault = "System default";
    static final String on = "On";
    static final String off = "Off";
    static final String noLibraryFolder = "No library folder is set";
    static final String encodingDefault = "Default";
    static final String encodingUnicode = "Unicode";
    static final String encodingUnicodeBE = "Unicode big endian";
    static final String bookList = "Books";
    static final String ok = "OK";
    static final String back = "Back";
    static final String exit = "Exit";
    static final String select = "Select";
    static final String open = "Open";
    static final String up = "Up";
    static final String menuTitle = "Menu";
    static final String assignTitle = "Assign: ";
    /**
     * fileError is followed by the address that could not be read, and badLine by the settings
     * line that has no '=' sign.
     */
    static final String fileError = "Cannot read ";
    static final String badLine = "Bad line: ";

    /** names of the menu rows, group by group in the order of Commands.MENUS */
    static final String[][] menuItems = {
        {"Go to", "Bookmarks", "Search", "Font", "Books", "Text", "Settings", "Keys", "Book info", "Key lock",
            "Minimize", "Exit", "Reset settings and exit"},
        {"Start", "End", "Percent", "Position", "Farthest read", "Store position", "Stored position"},
        {"Add bookmark", "Quick bookmark", "Bookmarks", "Go to bookmark", "Delete bookmark", "Delete all",
            "Book label"},
        {"Find", "Find next", "Find this line", "Web search", "Match case", "Wrap around", "From start",
            "Web address"},
        {"Next font", "Previous font", "Size", "Bold", "Italic", "More spacing", "Less spacing",
            "Inverted colours", "Phone colours", "Menu font"},
        {"Next menu font", "As the book"},
        {"Book list", "Open file", "Library folder", "Set library folder", "Library here", "Save library",
            "Close book", "Remove from list", "Delete file", "Remove missing", "Cached files"},
        {"Encoding", "Default encoding", "Line ends", "Join lines now", "Join lines", "Replace chars", "Wrap",
            "Justify", "Indent", "Indent size", "Paragraph space", "Space points"},
        {"Screen", "Backlight", "Autoscroll", "Status bar", "Scrolling", "Lock and idle", "Device info"},
        {"Orientation", "Margin", "Info not full screen"},
        {"Light mode", "Light off", "10%", "20%", "30%", "40%", "50%", "60%", "70%", "80%", "90%", "100%"},
        {"On/off", "Faster", "Slower", "Interval", "Type", "Options"},
        {"Step", "Countdown bar"},
        {"Show status", "Hide status", "Position", "Text", "Clock shift", "12-hour clock"},
        {"Hold to scroll", "Hold delay", "Swap scroll keys", "Cut last line", "Spare line",
            "Select opens last menu", "Digit keys"},
        {"Password", "Idle action", "Idle minutes", "Dim when locked", "Light refresh"},
        {"Assign key", "Restore keys", "Key list", "Key test"},
        {"Menu", "Last menu", "Close menu", "Page up", "Page down", "Line up", "Line down"}};

    private Strings() {
    }
}
