/*
 * Asks for the serial number of an entity type on another fiscal date. The request gives
 * EntityType and FiscalDate, and the answer returns Serial as an integer.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtDate;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.ticket.lookup.LkSNEntityType;

/**
 * The Serial command of the back office: serial numbers of entities for another fiscal date.
 */
public class DOCmd_Serial extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        public final FtString Command = new FtString(this);
        public final DOOtherDate OtherDate = new DOOtherDate(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }

        /** An other date. */
        public static class DOOtherDate extends JvNode {
            public final FtLookup<LkSNEntityType> EntityType = new FtLookup<>(this, LkSNEntityType.class);
            public final FtDate FiscalDate = new FtDate(this);

            public DOOtherDate(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        public final DOOtherDate OtherDate = new DOOtherDate(this);

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }

        /** An other date. */
        public static class DOOtherDate extends JvNode {
            public final FtInteger Serial = new FtInteger(this);

            public DOOtherDate(JvNode parentNode) {
                super(parentNode);
            }
        }
    }
}
