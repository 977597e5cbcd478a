package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;

/**
 * The CommonList command of the back office: the short lists the report filters offer
 * (locations, operating areas, access areas, workstations, users, tags, organizations).
 */
public class DOCmd_CommonList extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        public final FtBoolean ActiveOnly = new FtBoolean(this);
        public final FtString ListType = new FtString(this);
        public final FtUUID ParentId = new FtUUID(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        public final FtList<DOListItem> ItemList = new FtList<>(this, DOListItem.class, "Item");

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** A list item. */
    public static class DOListItem extends JvNode {
        public final FtString ItemCode = new FtString(this);
        public final FtUUID ItemId = new FtUUID(this);
        public final FtString ItemName = new FtString(this);

        public DOListItem(JvNode parentNode) {
            super(parentNode);
        }
    }
}
