package com.alvorio.cl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

/**
 * String and array conversions the data goes through: null handling, splitting and joining, set
 * operations, hex, templates and language texts.
 */
public class TextAndArrayTest {

    @Test
    public void stringsAndNulls() {
        assertTrue(JvString.isSameText("abc", "ABC"));
        assertTrue(JvString.isSameText(null, null));
        assertFalse(JvString.isSameText(null, ""));
        assertFalse(JvString.isSameString("abc", "ABC"));
        assertNull(JvString.getNull(""));
        assertEquals("", JvString.getEmpty(null));
        assertNull(JvString.getTrimmedNull("   "));
        assertEquals("0042", JvString.leadZero(42, 4));
        assertEquals("-07", JvString.leadZero(-7, 2));
        assertEquals("123", JvString.leadZero(123, 2));
        assertEquals("John O'neil-Smith", JvString.getPascalCase("jOHN o'NEIL-smith"));
        assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;", JvString.escapeHtml("<a href=\"x\">&"));
        assertEquals("a big...", JvString.truncSmart("a big brown fox", 10));
        assertTrue(JvString.compareTo(null, "a", true) < 0);
        assertEquals(0, JvString.compareTo("A", "a", true));
        assertEquals("1B40FF", JvString.byteArrayToHexString(JvString.hexStringToByteArray("1b 40 ff")));
        assertEquals(16, JvString.generateRandomHex(16).length());
        assertTrue(JvString.isValidUUID(JvUtils.newSqlStrUUID()));
        assertFalse(JvString.isValidUUID("not-a-uuid"));
        assertEquals("https://www.youtube.com/embed/dQw4w9WgXcQ?autoplay=1&controls=0&rel=0&fs=1&loop=1&playlist=dQw4w9WgXcQ",
                JvString.getYoutubeFullScreenURL("https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=3"));
        assertNull(JvString.getYoutubeFullScreenURL(" "));
    }

    @Test
    public void arrays() {
        String[] a = JvArray.add("x", (String[]) null);
        a = JvArray.add("y", a);
        assertArrayEquals(new String[] { "x", "y" }, a);
        assertArrayEquals(new String[] { "x", "y", "z" }, JvArray.add(a, new String[] { "z" }));
        assertArrayEquals(new String[] { "x", "y" }, JvArray.distinct(new String[] { "x", "y", "x" }));
        assertArrayEquals(new String[] { "y" }, JvArray.intersect(a, new String[] { "y", "q" }));
        assertArrayEquals(new String[] { "x" }, JvArray.subtract(a, new String[] { "y" }));
        assertArrayEquals(new String[] { "a", "d" }, JvArray.binarySubtract(new String[] { "a", "b", "c", "d" }, new String[] { "b", "c" }));
        assertArrayEquals(new String[] { "y" }, JvArray.remove(a, "x"));
        assertEquals(1, JvArray.indexOf("y", a));
        assertEquals(0, JvArray.size(null));
        assertTrue(JvArray.isEmpty((int[]) null));
        assertTrue(JvArray.contains(5, JvArray.newArray(4, 5)));
        assertTrue(JvArray.isSameArray(null, new String[0]));

        assertEquals("x - y", JvArray.arrayToString(a, " - "));
        assertArrayEquals(new String[] { "a", "", "b" }, JvArray.stringToArray("a||b", "|"));
        assertEquals(0, JvArray.stringToArray(null, ",").length);
        assertArrayEquals(new int[] { 12, 2024, 3 }, JvArray.stringToIntArray("12/2024/ 3", "/"));
    }

    @Test(expected = NumberFormatException.class)
    public void badIntArray() {
        JvArray.stringToIntArray("/12", "/");
    }

    @Test
    public void htmlTemplate() {
        String html = JvHTMLParser.parse("<img src='{{ImageCache name=\"ok.png\" size=32}}'>{{Unknown}} {{Empty}}", (name, params) -> {
            if (name.equals("ImageCache"))
                return params.get("name") + "@" + params.get("size");
            return name.equals("Empty") ? "" : null;
        });
        assertEquals("<img src='ok.png@32'>{{Unknown}} ", html);
    }

    @Test
    public void multiLanguageTexts() {
        com.alvorio.dataobject.DOWsLang.DOLangItem it = new com.alvorio.dataobject.DOWsLang.DOLangItem();
        it.LanguageAK.setString("it");
        assertEquals("Vendite", JvMultiLang.translate(it, "[en]Sales[it]Vendite"));
        it.LanguageAK.setString("de");
        assertEquals("Sales", JvMultiLang.translate(it, "[en]Sales[it]Vendite"));
        assertEquals("Plain 5", JvMultiLang.translate(it, "Plain %1", new String[] { "5" }));
    }

    @Test
    public void cacheExpiresAndEvicts() {
        HashMap<String, Integer> removed = new HashMap<>();
        JvCache<String> cache = new JvCache<>(60, 2, elem -> removed.put(elem, 1));
        cache.put("a", "A");
        cache.put("b", "B");
        assertEquals("A", cache.get("a")); // a is now the most recent
        cache.put("c", "C");
        assertNull(cache.get("b"));
        assertTrue(removed.containsKey("B"));
        assertEquals("C", cache.remove("c"));
        assertFalse(removed.containsKey("C"));
        JvCache<String> none = new JvCache<>(0, 5);
        none.put("x", "X");
        JvThreadUtils.sleep(5);
        assertNull(none.get("x"));
    }
}
