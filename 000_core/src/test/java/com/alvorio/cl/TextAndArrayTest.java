/*
 * Checks two text helpers: JvHTMLParser fills {{Name key=value}} placeholders through a callback,
 * and JvMultiLang picks the section of a [lang]-tagged text for an item's language and fills
 * %1-style parameters.
 */
package com.alvorio.cl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Texts the data goes through: HTML templates and language texts.
 */
public class TextAndArrayTest {

    @Test
    public void htmlTemplate() {
        String html = JvHTMLParser.parse("<img src='{{ImageCache name=\"ok.png\" size=32}}'>{{Unknown}} {{Empty}}", (name, params) -> {
            if (name.equals("ImageCache"))
                return params.get("name") + "@" + params.get("size");
            // Returning "" drops the placeholder, as {{Empty}} shows, while returning null leaves
            // it in the text unchanged, as {{Unknown}} shows.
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
        // %1 takes the first element of the array.
        assertEquals("Plain 5", JvMultiLang.translate(it, "Plain %1", new String[] { "5" }));
    }
}
