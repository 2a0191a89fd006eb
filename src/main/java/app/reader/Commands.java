package app.reader;

import javax.microedition.lcdui.Graphics;

/**
 * The menu: its tree, the selected row and its painting.
 */
final class Commands {

    /** the layout's line buffer */
    static char[] textChars;
    /** the next chosen item is bound to a key */
    static boolean assignMode;
    /** the menu's texts need a font with every char */
    static boolean menuWide = true;

    /** group ids, in the order of MENUS */
    private static final int[] GROUPS = {0, 1, 2, 9, 16, 17, 3, 4, 5, 19, 11, 21, 10, 6, 7, 8, 23, 24};
    /** the items of each group; the names are in Strings.menuItems */
    private static final int[][] MENUS = {
        {3, 4, 5, 6, 7, 12, 13, 14, 156, 9, 8, 1, 68},
        {40, 41, 42, 43, 44, 49, 50},
        {46, 47, 48, 45, 51, 52, 158},
        {53, 55, 54, 59, 56, 57, 58, 60},
        {105, 104, 106, 111, 112, 107, 108, 109, 110, 24},
        {114, 113},
        {10, 11, 17, 18, 19, 15, 20, 21, 22, 23, 117},
        {38, 39, 32, 98, 61, 62, 63, 64, 65, 66, 67, 69},
        {25, 26, 27, 28, 29, 30, 157},
        {83, 84, 85},
        {70, 71, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82},
        {130, 131, 132, 133, 137, 31},
        {86, 87},
        {119, 88, 89, 90, 91, 92},
        {93, 94, 95, 96, 97, 99, 100},
        {101, 102, 103, 115, 116},
        {34, 143, 160, 161},
        {146, 147, 148, 149, 150, 151, 152}};
    /** pairs: an item that opens a submenu, the group it opens */
    private static final int[] SUBMENUS = {3, 1, 4, 2, 5, 9, 6, 16, 7, 3, 12, 4, 13, 5, 14, 23, 24, 17, 25, 19,
        26, 11, 27, 21, 28, 6, 29, 7, 30, 8, 31, 10, 34, 24};
    /** items that work on the book's file */
    private static final int[] FILE_ITEMS = {11, 15, 19, 20, 21, 22, 23, 98};

    /** index in MENUS of the open menu */
    private static int menu;
    /** selected row of the open menu */
    private static int row;

    private Commands() {
    }

    /**
     * opens a menu
     * @param n - 0 the top menu; n &gt; 0 the menu holding item n, on it; -2 the menu last left;
     * other n &lt; 0 the submenu that item -n opens
     */
    static void select(int n) {
        assignMode = false;
        if (n == 0) {
            menu = 0;
            row = 0;
        } else if (n > 0) {
            menu = indexOf(GROUPS, groupOf(n));
            row = indexOf(MENUS[menu], n);
        } else if (n != -2) {
            menu = indexOf(GROUPS, submenuIndex(-n));
            row = 0;
        }
    }

    /**
     * handles a key position: a digit picks a row (1 the first, 0 the tenth), 12 and 16 the selected row,
     * 13 and 14 move, 10 and 15 go up a menu, 11 toggles assignMode
     * @return the item to run, 0 to close the menu, -1 for nothing
     */
    static int itemAt(int pos) {
        int[] rows = MENUS[menu];
        if (pos >= 0 && pos <= 9) {
            int r = pos == 0 ? 9 : pos - 1;
            if (r >= rows.length) {
                return -1;
            }
            row = r;
        } else if (pos == 13 || pos == 14) {
            row = (row + (pos == 13 ? rows.length - 1 : 1)) % rows.length;
            return -1;
        } else if (pos == 10 || pos == 15) {
            if (menu == 0) {
                return 0;
            }
            select(opener(GROUPS[menu]));
            return -1;
        } else if (pos == 11) {
            assignMode = !assignMode;
            return -1;
        } else if (pos != 12 && pos != 16) {
            return -1;
        }
        int item = rows[row];
        if (itemFlags(item, BookReaderMidlet.get("lasttext")) == 0) {
            return -1;
        }
        int group = submenuIndex(item);
        if (group >= 0 && !assignMode) {
            menu = indexOf(GROUPS, group);
            row = 0;
            return -1;
        }
        return item;
    }

    static String itemName(int n) {
        int g = indexOf(GROUPS, groupOf(n));
        return g < 0 ? "" : Strings.menuItems[g][indexOf(MENUS[g], n)];
    }

    /** the group holding item n, -1 if none */
    static int groupOf(int n) {
        for (int g = 0; g < MENUS.length; g++) {
            if (indexOf(MENUS[g], n) >= 0) {
                return GROUPS[g];
            }
        }
        return -1;
    }

    /** the group that item n opens, -1 if none */
    static int submenuIndex(int n) {
        for (int i = 0; i < SUBMENUS.length; i += 2) {
            if (SUBMENUS[i] == n) {
                return SUBMENUS[i + 1];
            }
        }
        return -1;
    }

    /** 0 when the item is disabled: file items for a book without a file */
    static int itemFlags(int n, String bookKey) {
        return indexOf(FILE_ITEMS, n) >= 0 && BookReaderMidlet.get(bookKey + "file") == null ? 0 : 1;
    }

    /** the title, the numbered rows, the selected one inverted, disabled ones dimmed */
    static void paintMenu(Layout layout, Graphics g, String bookKey) {
        int[] rows = MENUS[menu];
        int lh = layout.lineHeight;
        int width = Layout.pageWidth;
        String title = menu == 0 ? Strings.menuTitle : itemName(opener(GROUPS[menu]));
        if (assignMode) {
            title = Strings.assignTitle + title;
        }
        int len = toChars(title);
        Layout.drawBar(g, 0, 0, width, lh + 2, 2);
        layout.drawTextBox(g, textChars, 0, len, 0, 0, width, lh + 2, 8);
        int visible = Math.max(1, (Layout.pageHeight - lh - 2) / lh);
        int first = Math.max(0, Math.min(row - visible + 1, rows.length - visible));
        for (int r = first; r < rows.length && r < first + visible; r++) {
            len = toChars((r < 10 ? (r + 1) % 10 + " " : "  ") + itemName(rows[r]));
            int y = lh + 2 + (r - first) * lh;
            int fore = layout.foreColor;
            int back = layout.backColor;
            if (r == row) {
                layout.foreColor = back;
                layout.backColor = fore;
            } else if (itemFlags(rows[r], bookKey) == 0) {
                layout.foreColor = (fore & 0xfefefe) / 2 + (back & 0xfefefe) / 2;
            }
            layout.drawTextBox(g, textChars, 0, len, 0, y, width, lh, r == row ? 1 : 0);
            layout.backColor = back;
            layout.foreColor = fore;
        }
    }

    /** the item that opens the group */
    private static int opener(int group) {
        int i = 1;
        while (SUBMENUS[i] != group) {
            i += 2;
        }
        return SUBMENUS[i - 1];
    }

    private static int toChars(String s) {
        int len = Math.min(s.length(), textChars.length);
        s.getChars(0, len, textChars, 0);
        return len;
    }

    private static int indexOf(int[] a, int v) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == v) {
                return i;
            }
        }
        return -1;
    }
}
