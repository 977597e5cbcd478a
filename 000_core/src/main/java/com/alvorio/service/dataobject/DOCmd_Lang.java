package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.dataobject.DOWsLang;

/**
 * The Lang command of the back office: the texts of the user interface in one language.
 */
public class DOCmd_Lang extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        public final FtString Command = new FtString(this);
        public final DOLoadLangRequest LoadLang = new DOLoadLangRequest(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }

        /** The LoadLang request. */
        public static class DOLoadLangRequest extends JvNode {
            public final FtString LangISO = new FtString(this);

            public DOLoadLangRequest(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        public final DOWsLang.DOLangItem LoadLang = new DOWsLang.DOLangItem(this);

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }
    }
}
