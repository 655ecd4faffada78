/*
 * Checks GraphicsUtil's wrapping and language header and TextBuffer's one-byte storage, reaching
 * both types by name through the Host and calling them reflectively. All tests share one static
 * Host, built on first use, so each test calls start() first.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Wrapping, the language header and the one-byte character conversion of GraphicsUtil. */
public class TextRulesTest {
    private static Host host;
    private static Class<?> text;

    private static Object text(String s) throws Exception {
        return text.getConstructor(String.class).newInstance(s);
    }

    /**
     * With no table passed, the returned array holds the line count and then each line's start
     * index; 124 is '|', the forced break.
     */
    private static short[] wrap(String s, int width) throws Exception {
        return (short[]) Host.call(host.type("GraphicsUtil"), "wrapText", text(s), null, width, (short) 124);
    }

    private static int width(String s) throws Exception {
        return (Integer) Host.call(host.type("GraphicsUtil"), "getTextWidth", text(s));
    }

    private static void start() throws Exception {
        if (host == null) {
            host = new Host();
            text = host.type("TextBuffer");
        }
    }

    @Test
    public void linesBreakAtTheSeparatorAtTheLastSpaceThatFitsOrInsideALongWord() throws Exception {
        start();
        // At width 200 only the '|' at index 5 breaks, giving starts 0 and 6; narrower, the last
        // fitting space splits first, giving 0, 3, 6.
        assertArrayEquals(new short[] {2, 0, 6}, wrap("aa aa|b", 200));
        assertArrayEquals(new short[] {3, 0, 3, 6}, wrap("aa aa|b", width("aa a")));
        assertArrayEquals(new short[] {2, 0, 2}, wrap("aaaa", width("aa")));
        // Two adjacent separators make an empty line starting at 2.
        assertArrayEquals(new short[] {3, 0, 2, 3}, wrap("a||b", 200));
        short[] table = new short[10];
        // With a table supplied, the count lands in its first slot: one line for "a b".
        Host.call(host.type("GraphicsUtil"), "wrapText", text("a b"), table, 200, (short) 124);
        assertEquals(1, table[0]);
    }

    @Test
    public void theHeaderNamesEachLanguageAndASavedLanguageItLacksIsNone() throws Exception {
        start();
        Class<?> util = host.type("GraphicsUtil");
        assertEquals(-1, Host.call(util, "resolveLanguage", -1));
        assertEquals(1, Host.call(util, "resolveLanguage", 1));
        // The header has no language 2, so it resolves to -1.
        assertEquals(-1, Host.call(util, "resolveLanguage", 2));
        assertEquals("de/", Host.call(util, "getLanguageFolder", 1));
        assertEquals("Deutsch", Host.call(util, "getText", 1, 0, null).toString());
        assertEquals("Language", Host.call(util, "getText", 0, 1, null).toString());
    }

    @Test
    public void oneByteTextAbove127IsWindows1252BothWays() throws Exception {
        start();
        Object wide = text.getConstructor(int.class).newInstance(4);
        Host.call(wide, "append", text("\u0080\u00e4"));
        assertEquals("\u20ac\u00e4", wide.toString());
        Object narrow = text.getConstructor(int.class).newInstance(4);
        Host.set(narrow, "mode", (byte) -127);
        Host.call(narrow, "setCharAt", 0, '\u20ac');
        Host.call(narrow, "setCharAt", 1, '\u00e4');
        // U+0416 has no Windows-1252 byte, so it is stored as '?'.
        Host.call(narrow, "setCharAt", 2, '\u0416');
        byte[] data = (byte[]) Host.field(narrow, "data");
        assertArrayEquals(new byte[] {(byte) 0x80, (byte) 0xe4, '?'}, new byte[] {data[0], data[1], data[2]});
    }
}
