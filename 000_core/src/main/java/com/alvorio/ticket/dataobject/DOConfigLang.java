/*
 * Groups translated texts under one language code. LangISO names the language of the document.
 * TranslationList holds DOTranslationItem entries, each a text with a language code of its own.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** The texts of one language. */
public class DOConfigLang extends JvDocument {
    public final FtString LangISO = new FtString(this);
    public final FtList<DOTranslationItem> TranslationList = new FtList<>(this, DOTranslationItem.class);

    /** A text in one language. */
    public static class DOTranslationItem extends JvDocument {
        /**
         * The item has its own LangISO beside the document's, so the language of an entry is read
         * from the item itself.
         */
        public final FtString LangISO = new FtString(this);
        public final FtString Translation = new FtString(this);

        public DOTranslationItem() {
        }

        public DOTranslationItem(JvNode parentNode) {
            super(parentNode);
        }
    }

    public DOConfigLang() {
    }

    public DOConfigLang(JvNode parentNode) {
        super(parentNode);
    }
}
