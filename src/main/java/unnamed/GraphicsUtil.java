package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * Text and fonts: the language header and text banks, the one-byte character conversion, bitmap
 * fonts, word wrapping and drawing. An instance is one font; everything else is static and works
 * on the font set by setFont and the Graphics set by setGraphics.
 *
 * A font is a sheet image with every glyph side by side, full height, and its metrics file (.rff):
 * byte height, byte baseline (blank rows below the glyphs), short count, then count records of
 * short char, short x in the sheet and byte width (the gap after the glyph included), sorted by
 * char.
 *
 * /hdr holds a byte language count, then for each language its folder, its own name (text 0) and
 * its title (text 1), each a byte length and one-byte text. A text bank (text1.bin, text2.bin in
 * the language folder) holds a short first id, a short count, then count texts, each a short
 * length and one-byte text.
 */
public final class GraphicsUtil {
    // the MIDlet, whose JAD properties the more-games overlay reads
    public static MIDlet midlet;
    // Windows-1252 chars for the one-byte codes 128 to 159; the codes above 159 are Latin-1
    private static final short[] CP1252 = {
        0x20AC, 0x81, 0x201A, 0x192, 0x201E, 0x2026, 0x2020, 0x2021, 0x2C6, 0x2030, 0x160, 0x2039, 0x152, 0x8D, 0x17D, 0x8F,
        0x90, 0x2018, 0x2019, 0x201C, 0x201D, 0x2022, 0x2013, 0x2014, 0x2DC, 0x2122, 0x161, 0x203A, 0x153, 0x9D, 0x17E, 0x178};
    /**
     * The font and Graphics that all static measuring and drawing use; both must be set before any
     * text is measured or drawn.
     */
    private static GraphicsUtil font;
    private static Graphics graphics;
    private static String[] folders;
    private static TextBuffer[][] languageTexts;
    private static int language;
    /**
     * Indexed by text id across all loaded banks; it starts empty and only ever grows.
     */
    private static TextBuffer[] texts = new TextBuffer[0];

    private Image image;
    private int height;
    private int baseline;
    private short[] codes;
    private short[] offsets;
    private byte[] widths;

    public static void init(MIDlet app) {
        midlet = app;
    }

    public static short decodeChar(short raw) {
        // Only 128 to 159 differ from Unicode; every other value passes through as is.
        if (raw >= 128 && raw < 160) {
            return CP1252[raw - 128];
        }
        return raw;
    }

    /**
     * A char with no one-byte code becomes '?'.
     */
    public static short encodeChar(short code) {
        if (code >= 160 && code < 256) {
            return code;
        }
        // Codes 128 to 159 come back only where the table holds them as themselves, as it holds
        // 0x81 at index 1; 0x80 gives '?'.
        for (int i = 0; i < CP1252.length; i++) {
            if (CP1252[i] == code) {
                return (short) (128 + i);
            }
        }
        return code < 128 ? code : (short) '?';
    }

    public static short readShort(byte[] data, int pos) {
        // Big-endian and signed: 0xFFFF comes back as -1, so callers that need an unsigned value
        // mask it with 0xffff.
        return (short) ((data[pos] & 255) << 8 | data[pos + 1] & 255);
    }

    private static TextBuffer readText(byte[] data, int pos, int length) {
        TextBuffer text = new TextBuffer();
        // Mode 1 marks one-byte text, which charAt decodes; the text points into data rather than
        // copying it.
        text.mode = 1;
        text.data = data;
        text.offset = pos;
        text.length = (short) length;
        return text;
    }

    /**
     * Returns the language count.
     */
    public static int parseLanguageHeader(byte[] hdr) {
        // Counts and lengths are signed bytes, so each field holds at most 127 bytes.
        int count = hdr[0];
        folders = new String[count];
        languageTexts = new TextBuffer[count][2];
        int pos = 1;
        for (int i = 0; i < count; i++) {
            int length = hdr[pos++];
            folders[i] = new String(hdr, pos, length);
            pos += length;
            for (int id = 0; id < 2; id++) {
                length = hdr[pos++];
                languageTexts[i][id] = readText(hdr, pos, length);
                pos += length;
            }
        }
        return count;
    }

    /**
     * A saved language that the header does not hold, -1 among them, gives -1.
     */
    public static int resolveLanguage(int saved) {
        return saved >= 0 && saved < folders.length ? saved : -1;
    }

    public static String getLanguageFolder(int index) {
        return folders[index];
    }

    public static void setLanguage(int index) {
        language = index;
    }

    public static int getLanguage() {
        return language;
    }

    /**
     * Reads bank number bank of the current language into the text table.
     */
    public static void loadTextBank(int bank) {
        // The folder is joined straight to "text": folder "xx/" and bank 2 give "/xx/text2.bin".
        byte[] data = FixedMath.readResource(new StringBuffer().append("/").append(folders[language]).append("text")
                .append(bank).append(".bin").toString());
        int first = readShort(data, 0);
        int count = readShort(data, 2);
        // The table grows to the bank's last id and keeps the ids already loaded, so banks may
        // load in any order; an id that a bank repeats is overwritten.
        if (texts.length < first + count) {
            TextBuffer[] grown = new TextBuffer[first + count];
            System.arraycopy(texts, 0, grown, 0, texts.length);
            texts = grown;
        }
        int pos = 4;
        for (int i = 0; i < count; i++) {
            int length = readShort(data, pos);
            texts[first + i] = readText(data, pos + 2, length);
            pos += length + 2;
        }
    }

    /**
     * With no buffer the table's own entry is returned, so changing it changes the text for every
     * later caller.
     */
    private static TextBuffer copyText(TextBuffer text, TextBuffer into) {
        if (into == null) {
            return text;
        }
        into.data = text.data;
        into.offset = text.offset;
        into.length = text.length;
        into.mode = text.mode;
        return into;
    }

    /**
     * The text is shared; a buffer passed in is pointed at it instead.
     */
    public static TextBuffer getText(int id, TextBuffer into) {
        return copyText(texts[id], into);
    }

    /**
     * Ids 0 (the language's own name) and 1 (its title) of a language's table.
     */
    public static TextBuffer getText(int lang, int id, TextBuffer into) {
        return copyText(languageTexts[lang][id], into);
    }

    public static Object createFont(Image sheet, byte[] metrics) {
        GraphicsUtil created = new GraphicsUtil();
        created.image = sheet;
        created.height = metrics[0];
        created.baseline = metrics[1];
        int count = readShort(metrics, 2);
        created.codes = new short[count];
        created.offsets = new short[count];
        created.widths = new byte[count];
        for (int i = 0; i < count; i++) {
            int pos = 4 + i * 5;
            created.codes[i] = readShort(metrics, pos);
            created.offsets[i] = readShort(metrics, pos + 2);
            created.widths[i] = metrics[pos + 4];
        }
        return created;
    }

    public static void setFont(Object newFont) {
        font = (GraphicsUtil) newFont;
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    public static int getFontHeight() {
        return font.height;
    }

    public static int getBaseline() {
        return font.baseline;
    }

    public static int getCharHeight() {
        return font.height - font.baseline;
    }

    private static int charAt(TextBuffer text, int index) {
        short ch = text.charAt(index);
        // Only one-byte texts are decoded, and only above 127; the mask keeps chars above 0x7FFF
        // positive for the glyph search.
        if ((text.mode & 127) != 0 && ch > 127) {
            ch = decodeChar(ch);
        }
        return ch & 0xffff;
    }

    // binary search in the sorted glyph codes; -1 for a char the font lacks
    private static int glyph(int ch) {
        int low = 0;
        int high = font.codes.length - 1;
        while (low <= high) {
            // + binds before >>, so this is (low + high) / 2.
            int middle = low + high >> 1;
            // Codes are stored as signed shorts; the mask keeps the order of the file's unsigned
            // sort.
            int code = font.codes[middle] & 0xffff;
            if (code == ch) {
                return middle;
            }
            if (code < ch) {
                low = middle + 1;
            } else {
                high = middle - 1;
            }
        }
        return -1;
    }

    private static int charWidth(int ch) {
        int index = glyph(ch);
        // A missing glyph counts 0 wide and is also skipped when drawn, so measured and drawn
        // widths agree.
        return index < 0 ? 0 : font.widths[index];
    }

    private static int rangeWidth(TextBuffer text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            width += charWidth(charAt(text, i));
        }
        return width;
    }

    public static int getTextWidth(TextBuffer text) {
        return rangeWidth(text, 0, text.length);
    }

    /**
     * Anchors as in Graphics; VCENTER is taken as TOP, since callers shift for it themselves.
     */
    private static void drawRange(TextBuffer text, int start, int end, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= rangeWidth(text, start, end) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= rangeWidth(text, start, end);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            // BOTTOM moves up by the full height, the blank baseline rows included.
            y -= font.height;
        }
        for (int i = start; i < end; i++) {
            int index = glyph(charAt(text, i));
            if (index >= 0) {
                graphics.drawRegion(font.image, font.offsets[index], 0, font.widths[index], font.height, Sprite.TRANS_NONE, x,
                        y, Graphics.TOP | Graphics.LEFT);
                x += font.widths[index];
            }
        }
    }

    public static void drawText(TextBuffer text, int x, int y, int anchor) {
        drawRange(text, 0, text.length, x, y, anchor);
    }

    /**
     * Fills lines with the start of each line from index 1 and the line count at index 0, breaking
     * at separator and, where a line would pass width, at its last space. Given null, a new table
     * is made.
     */
    public static short[] wrapText(TextBuffer text, short[] lines, int width, short separator) {
        // Each line takes at least one char, so length + 2 slots always suffice; a table passed in
        // needs room for the line count plus one.
        short[] table = lines == null ? new short[text.length + 2] : lines;
        int count = 0;
        int start = 0;
        while (start < text.length) {
            int end = start;
            int lastSpace = -1;
            int used = 0;
            while (end < text.length) {
                int ch = charAt(text, end);
                if (ch == separator) {
                    break;
                }
                used += charWidth(ch);
                // end > start keeps at least one char on a line even if it alone is wider than
                // width, so the loop always advances.
                if (used > width && end > start) {
                    // A break at a space leaves the space out; a line with no space after its
                    // start breaks mid-word instead. Example: width 20, glyphs 6 wide, "ab cd": c
                    // brings the line to 24, so it is "ab" and the next line starts at c.
                    if (lastSpace > start) {
                        end = lastSpace;
                    }
                    break;
                }
                if (ch == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            table[++count] = (short) start;
            start = end;
            // Only one separator or space is skipped; a second one begins the next line.
            if (start < text.length && (charAt(text, start) == separator || charAt(text, start) == ' ')) {
                start++;
            }
        }
        table[0] = (short) count;
        // A table passed in is returned as is, its slots past the count keeping their old values.
        if (lines == null) {
            short[] exact = new short[count + 1];
            System.arraycopy(table, 0, exact, 0, count + 1);
            table = exact;
        }
        return table;
    }

    /**
     * Draws count lines of a wrapped text from line first, each getFontHeight() + 2 below the last,
     * leaving out the spaces and '|' that end a line; with VCENTER the block is centred on y.
     */
    public static void drawLines(TextBuffer text, short[] lines, int first, int count, int x, int y, int anchor) {
        int step = font.height + 2;
        if ((anchor & Graphics.VCENTER) != 0) {
            // The block is count lines high without the 2-pixel gap after the last: 3 lines of
            // height 10 give 34, so y moves up 17.
            y -= count * step - 2 >> 1;
        }
        for (int line = first; line < first + count; line++) {
            int start = lines[line];
            // Lines are numbered from 1; the last one runs to the end of the text.
            int end = line < lines[0] ? lines[line + 1] : text.length;
            while (end > start && (charAt(text, end - 1) == ' ' || charAt(text, end - 1) == '|')) {
                end--;
            }
            // The VCENTER flag passes on, and drawRange treats it as TOP.
            drawRange(text, start, end, x, y, anchor);
            y += step;
        }
    }
}
