package app.reader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The text engine: font sets, line breaking and drawing. Page coordinates are mapped to the screen
 * by the margins and the orientation.
 */
final class Layout {

    static int screenWidth;
    static int screenHeight;
    /** 0 upright, 1 the page's top at the screen's right, 2 at its left */
    static int orientation;
    /** images and text can be drawn rotated */
    static boolean nativeRotation = true;
    static int marginLeft;
    static int marginTop;
    static int marginRight;
    /** distance of the page's top from the screen's right edge in orientation 1 */
    static int sideOffset;
    /** the page area on the screen */
    static int viewWidth;
    static int viewHeight;
    /** the page as read */
    static int pageWidth;
    static int pageHeight;
    static int fontSet;
    /** ISO-8859-1 */
    static final char[] defaultCharset = new char[256];
    static char[] customCharset;
    /** the latest line ended with the line end char */
    static boolean paragraphEnded;

    /** the layout whose colours the bars take */
    private static Layout current;
    /** one line of text, drawn rotated in orientations 1 and 2 */
    private static Image lineImage;

    char[] lineChars = new char[512];
    /** [0] 1 = system font, [1] its size */
    int[] fontParams = new int[2];
    Font font;
    int fontHeight;
    int lineHeight;
    int foreColor;
    int backColor;
    /** offset after the latest line */
    int linePos;
    /** 0 break anywhere, 1 after a space or '-', 2 after a space */
    int wrapMode = 2;
    /** indent in spaces */
    int indentSpaces;
    /** justify wrapped lines */
    boolean justify;
    /** indent the first lines of paragraphs */
    boolean indentParagraphs;

    private byte[] text;
    private int textEnd;
    private boolean wideText;
    private char[] charset = defaultCharset;
    private int eol = 10;

    static {
        for (int i = 0; i < 256; i++) {
            defaultCharset[i] = (char) i;
        }
    }

    Layout() {
        current = this;
        useFontSet(0);
    }

    static void measure(Canvas canvas) {
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
    }

    static void computeLayout() {
        orientation = BookReaderMidlet.getInt("orient", 0);
        if (orientation < 0 || orientation > 2) {
            orientation = 0;
        }
        int margin = BookReaderMidlet.getInt("margin", 2);
        marginLeft = margin;
        marginTop = margin;
        marginRight = margin;
        sideOffset = margin;
        viewWidth = screenWidth - 2 * margin;
        viewHeight = screenHeight - 2 * margin;
        pageWidth = orientation == 0 ? viewWidth : viewHeight;
        pageHeight = orientation == 0 ? viewHeight : viewWidth;
    }

    /** font set n, set 0 when there is none */
    void useFontSet(int n) {
        if (BookReaderMidlet.get("f_size." + n) == null) {
            n = 0;
        }
        fontSet = n;
        int size = BookReaderMidlet.getInt("f_size." + n, Font.SIZE_MEDIUM);
        int style = (BookReaderMidlet.get("f_bold." + n) != null ? Font.STYLE_BOLD : 0)
                | (BookReaderMidlet.get("f_ital." + n) != null ? Font.STYLE_ITALIC : 0);
        font = Font.getFont(Font.FACE_SYSTEM, style, size);
        fontParams[0] = 1;
        fontParams[1] = size;
        fontHeight = font.getHeight();
        lineHeight = Math.max(1, fontHeight + BookReaderMidlet.getInt("f_intlin." + n, 0));
        foreColor = 0;
        backColor = 0xffffff;
        if (BookReaderMidlet.get("f_uicol." + n) != null) {
            foreColor = BookReaderMidlet.display.getColor(Display.COLOR_FOREGROUND);
            backColor = BookReaderMidlet.display.getColor(Display.COLOR_BACKGROUND);
        }
        if (BookReaderMidlet.get("f_invcol." + n) != null) {
            int c = foreColor;
            foreColor = backColor;
            backColor = c;
        }
    }

    /**
     * steps through the font sets that exist
     * @param wide - the text needs a font with every char: the system fonts all have them
     */
    void changeFont(int delta, boolean wide) {
        int count = 1;
        while (BookReaderMidlet.get("f_size." + count) != null) {
            count++;
        }
        useFontSet(((fontSet + delta) % count + count) % count);
    }

    /** how the bytes become chars: 16-bit little endian, or 8-bit through a charset */
    void chooseRenderer(boolean useCustom, boolean wide) {
        wideText = wide;
        charset = useCustom && customCharset != null ? customCharset : defaultCharset;
    }

    void setText(byte[] bytes, int start, int end, boolean useCustom, boolean wide, int eolChar) {
        text = bytes;
        linePos = start;
        textEnd = Math.min(end, bytes.length);
        eol = eolChar;
        chooseRenderer(useCustom, wide);
    }

    private int charAt(int i) {
        return wideText ? text[i] & 0xff | (text[i + 1] & 0xff) << 8 : charset[text[i] & 0xff];
    }

    /**
     * lays out the next line into lineChars
     * @return its length, -1 at the end of the text
     */
    int nextLine(int width) {
        int step = wideText ? 2 : 1;
        int pos = linePos;
        if (pos + step > textEnd) {
            return -1;
        }
        int len = 0;
        int w = 0;
        paragraphEnded = false;
        if (indentParagraphs && (pos < step || charAt(pos - step) == eol) && charAt(pos) != eol) {
            for (; len < indentSpaces; len++) {
                lineChars[len] = ' ';
            }
            w = font.charWidth(' ') * len;
        }
        int breakLen = -1;
        int breakPos = -1;
        while (pos + step <= textEnd) {
            int c = charAt(pos);
            if (c == eol) {
                pos += step;
                paragraphEnded = true;
                break;
            }
            if (c < ' ') {
                pos += step;
                continue;
            }
            int cw = font.charWidth((char) c);
            if (w + cw > width && len > 0 || len == lineChars.length) {
                if (c == ' ') {
                    pos += step;
                } else if (wrapMode != 0 && breakLen > 0) {
                    len = breakLen;
                    pos = breakPos;
                }
                break;
            }
            lineChars[len++] = (char) c;
            w += cw;
            pos += step;
            if (c == ' ' || wrapMode == 1 && c == '-') {
                breakLen = len;
                breakPos = pos;
            }
        }
        linePos = pos;
        return len;
    }

    /**
     * draws lineChars at the line position pos: the page's y in orientation 0, the screen's x in the others
     * @param h - the visible height of the line
     */
    void drawLine(Graphics g, int len, int pos, int width, int h, boolean rtl) {
        if (h <= 0) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        Graphics lg = g;
        int y = pos;
        if (orientation == 0) {
            g.clipRect(0, pos, width, h);
        } else {
            lg = lineImageGraphics(width, g.getColor());
            width = Math.min(width, lineImage.getWidth());
            y = 0;
        }
        int end = len;
        while (end > 0 && lineChars[end - 1] == ' ') {
            end--;
        }
        int lead = 0;
        while (lead < end && lineChars[lead] == ' ') {
            lead++;
        }
        int spaces = 0;
        int extra = 0;
        if (justify && !paragraphEnded && linePos < textEnd
                && (extra = width - font.charsWidth(lineChars, 0, end)) > 0) {
            for (int i = lead; i < end; i++) {
                if (lineChars[i] == ' ') {
                    spaces++;
                }
            }
        }
        if (!rtl && spaces == 0) {
            lg.drawChars(lineChars, 0, end, 0, y, Graphics.TOP | Graphics.LEFT);
        } else {
            int x = rtl ? width : 0;
            for (int i = 0; i < end; i++) {
                int w = font.charWidth(lineChars[i]);
                if (i >= lead && lineChars[i] == ' ' && spaces > 0) {
                    int add = extra / spaces;
                    w += add;
                    extra -= add;
                    spaces--;
                }
                if (rtl) {
                    x -= w;
                }
                lg.drawChar(lineChars[i], x, y, Graphics.TOP | Graphics.LEFT);
                if (!rtl) {
                    x += w;
                }
            }
        }
        if (orientation != 0) {
            int top = orientation == 1 ? 0 : viewHeight - width;
            g.setClip(pos, top, h, width);
            g.drawRegion(lineImage, 0, 0, width, h, orientation == 1 ? Sprite.TRANS_ROT90 : Sprite.TRANS_ROT270,
                    pos, top, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** draws chars at page (x, y) in the colour of g */
    void drawChars(Graphics g, char[] chars, int off, int len, int x, int y) {
        drawText(g, chars, off, len, x, y, g.getColor());
    }

    int charsWidth(char[] chars, int off, int len) {
        return len <= 0 ? 0 : font.charsWidth(chars, off, len);
    }

    /**
     * draws one line of text in a box of the page
     * @param style - bits: 1 fill, 4 frame, 8 centre
     */
    void drawTextBox(Graphics g, char[] chars, int off, int len, int x, int y, int w, int h, int style) {
        if ((style & 1) != 0) {
            fillPage(g, x, y, w, h, backColor);
        }
        if ((style & 4) != 0) {
            fillPage(g, x, y, w, 1, foreColor);
            fillPage(g, x, y + h - 1, w, 1, foreColor);
            fillPage(g, x, y, 1, h, foreColor);
            fillPage(g, x + w - 1, y, 1, h, foreColor);
        }
        int tw = charsWidth(chars, off, len);
        drawText(g, chars, off, len, (style & 8) != 0 ? x + (w - tw) / 2 : x + 2, y + (h - fontHeight) / 2,
                foreColor);
    }

    private void drawText(Graphics g, char[] chars, int off, int len, int x, int y, int color) {
        int w = charsWidth(chars, off, len);
        if (w <= 0) {
            return;
        }
        if (orientation == 0) {
            g.setFont(font);
            g.setColor(color);
            g.drawChars(chars, off, len, marginLeft + x, marginTop + y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        Graphics lg = lineImageGraphics(w, color);
        lg.drawChars(chars, off, len, 0, 0, Graphics.TOP | Graphics.LEFT);
        w = Math.min(w, lineImage.getWidth());
        int sx = orientation == 1 ? screenWidth - marginRight - y - fontHeight : marginLeft + y;
        int sy = orientation == 1 ? marginTop + x : marginTop + viewHeight - x - w;
        g.drawRegion(lineImage, 0, 0, w, fontHeight, orientation == 1 ? Sprite.TRANS_ROT90 : Sprite.TRANS_ROT270,
                sx, sy, Graphics.TOP | Graphics.LEFT);
    }

    /** the line image, cleared to the back colour, its graphics set to the font and color */
    private Graphics lineImageGraphics(int width, int color) {
        int w = Math.max(screenWidth, screenHeight);
        if (lineImage == null || lineImage.getWidth() < w || lineImage.getHeight() < fontHeight) {
            lineImage = Image.createImage(Math.max(w, 1), fontHeight);
        }
        Graphics lg = lineImage.getGraphics();
        lg.setColor(backColor);
        lg.fillRect(0, 0, width, fontHeight);
        lg.setColor(color);
        lg.setFont(font);
        return lg;
    }

    /** fills a rectangle of the page */
    private static void fillPage(Graphics g, int x, int y, int w, int h, int color) {
        if (w <= 0 || h <= 0) {
            return;
        }
        g.setColor(color);
        if (orientation == 0) {
            g.fillRect(marginLeft + x, marginTop + y, w, h);
        } else if (orientation == 1) {
            g.fillRect(screenWidth - marginRight - y - h, marginTop + x, h, w);
        } else {
            g.fillRect(marginLeft + y, marginTop + viewHeight - x - w, h, w);
        }
    }

    static void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * fills a rectangle of the page
     * @param shade - eighths from the back colour to the fore colour
     */
    static void drawBar(Graphics g, int x, int y, int w, int h, int shade) {
        int fore = current.foreColor;
        int back = current.backColor;
        int color = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int b = back >> shift & 0xff;
            color |= (b + ((fore >> shift & 0xff) - b) * shade / 8) << shift;
        }
        fillPage(g, x, y, w, h, color);
        g.setColor(fore);
    }

    static void drawProgress(Graphics g, int x, int y, int w, int h, int value, int max) {
        drawBar(g, x, y, w, h, 2);
        drawBar(g, x, y, max > 0 ? (int) ((long) w * value / max) : 0, h, 8);
    }

    /** draws an image at page (x, y) on a graphics translated to the page's margins */
    static void drawImage(Graphics g, Image img, int x, int y) {
        int w = img.getWidth();
        int h = img.getHeight();
        if (orientation == 0) {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        } else if (orientation == 1) {
            g.drawRegion(img, 0, 0, w, h, Sprite.TRANS_ROT90, screenWidth - marginLeft - sideOffset - y - h, x,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(img, 0, 0, w, h, Sprite.TRANS_ROT270, y, viewHeight - x - w, Graphics.TOP | Graphics.LEFT);
        }
    }
}
