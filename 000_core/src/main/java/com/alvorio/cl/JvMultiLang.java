package com.alvorio.cl;

import com.alvorio.dataobject.DOWsLang;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Texts that carry several languages, as the back office stores names and captions:
 * "[en]Daily sales[it]Vendite del giorno". translate picks the part of one language; a text
 * without language marks is the same in every language. Placeholders %1, %2, ... take parameters.
 */
public class JvMultiLang {
    private static final Pattern PART = Pattern.compile("\\[([A-Za-z]{2,3}(?:[-_][A-Za-z]{2})?)\\]([^\\[]*)");

    /** The part in the language of the program's locale. */
    public static String translate(String text) {
        return pick(Locale.getDefault().getLanguage(), text);
    }

    /** The part in the language's LanguageAK (its ISO code), else the program's locale. */
    public static String translate(DOWsLang.DOLangItem lang, String text) {
        String iso = lang == null || lang.LanguageAK.isNull() ? Locale.getDefault().getLanguage() : lang.LanguageAK.getString();
        return pick(iso, text);
    }

    public static String translate(DOWsLang.DOLangItem lang, String text, String[] params) {
        String s = translate(lang, text);
        for (int i = params.length; i >= 1 && s != null; i--)
            s = s.replace("%" + i, params[i - 1] == null ? "" : params[i - 1]);
        return s;
    }

    /** The part of the language iso ("en"), else the first part; a text without marks as it is. */
    private static String pick(String iso, String text) {
        if (text == null || !text.startsWith("["))
            return text;
        Matcher m = PART.matcher(text);
        String first = null;
        while (m.find()) {
            String code = m.group(1).toLowerCase();
            if (first == null)
                first = m.group(2);
            if (iso != null && (code.equalsIgnoreCase(iso) || code.startsWith(iso.toLowerCase() + "-") || code.startsWith(iso.toLowerCase() + "_")))
                return m.group(2);
        }
        return first != null ? first : text;
    }
}
