/*
 * Declares the message shape for a full-text entity search. The request carries an entity type and
 * a search text, and the answer carries a list of matched items, each with an icon name, code, id,
 * name and profile picture id. Request and Answer are built once for each command object, with the
 * command as their parent node. Every leaf field gets its own enclosing node as parent.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.ticket.lookup.LkSNEntityType;

/**
 * The FullTextLookup command of the back office: the full text lookup of entities (accounts,
 * products, ...).
 */
public class DOCmd_FullTextLookup extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        /**
         * Passing LkSNEntityType.class ties this field to that lookup, which matches its generic
         * type.
         */
        public final FtLookup<LkSNEntityType> EntityType = new FtLookup<>(this, LkSNEntityType.class);
        public final FtString FullText = new FtString(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        /**
         * The list is given DOFTLookupItem.class for its entries and the name "Item" for them.
         */
        public final FtList<DOFTLookupItem> ItemList = new FtList<>(this, DOFTLookupItem.class, "Item");

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** A ftlookup item. */
    public static class DOFTLookupItem extends JvNode {
        public final FtString IconName = new FtString(this);
        public final FtString ItemCode = new FtString(this);
        public final FtUUID ItemId = new FtUUID(this);
        public final FtString ItemName = new FtString(this);
        public final FtUUID ProfilePictureId = new FtUUID(this);

        public DOFTLookupItem(JvNode parentNode) {
            super(parentNode);
        }
    }
}
