package com.alvorio.entity.dataobject;

import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOWsLang;

/**
 * A translation entity, cached by language: the program's texts in that language.
 */
public class DOEnt_Translation extends DOEntBase {
    public final FtString LangISO = new FtString(this);
    public final DOWsLang.DOLangItem Lang = new DOWsLang.DOLangItem(this);

    public DOEnt_Translation() {
    }

    public DOEnt_Translation(JvNode parentNode) {
        super(parentNode);
    }
}
