package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtStringArray;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;

/**
 * The GetStoreSnapshot command of the back office: the ids of the entities the workstation keeps
 * cached (catalogs, events, products, ...).
 */
public class DOCmd_GetStoreSnapshot extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        public DORequest(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        public final FtStringArray CalendarIDs = new FtStringArray(this);
        public final FtStringArray CatalogIDs = new FtStringArray(this);
        public final FtStringArray DocTemplateIDs = new FtStringArray(this);
        public final FtStringArray EventIDs = new FtStringArray(this);
        public final FtStringArray MaskIDs = new FtStringArray(this);
        public final FtStringArray ProductIDs = new FtStringArray(this);
        public final FtStringArray PromoRuleIDs = new FtStringArray(this);
        public final FtStringArray TaxIDs = new FtStringArray(this);

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }
    }
}
