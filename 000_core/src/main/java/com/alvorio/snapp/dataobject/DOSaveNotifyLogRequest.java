/*
 * Declares a standalone document holding a list of notification log entries. Each entry records a
 * sale notification type, a timestamp and two detail groups, one for a media lookup and one for a
 * cash amount. The no-argument constructor builds it with no parent node, and the other
 * constructor places it under an existing node.
 */
package com.alvorio.snapp.dataobject;

import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNNotifySaleType;

/**
 * The notification logs the program collects (media lookups, cash inputs, ...) and posts with
 * the next transaction.
 */
public class DOSaveNotifyLogRequest extends JvDocument {
    /**
     * Items are DONotifyLogItem nodes, and the list is given the name "NotifyLog" as well as the
     * element class.
     */
    public final FtList<DONotifyLogItem> NotifyLogList = new FtList<>(this, DONotifyLogItem.class, "NotifyLog");

    public DOSaveNotifyLogRequest() {
    }

    public DOSaveNotifyLogRequest(JvNode parentNode) {
        super(parentNode);
    }

    /** A notify log item. */
    public static class DONotifyLogItem extends JvNode {
        /**
         * Every item is built with both a MediaLookup and a CashInput group, whatever its
         * NotifySaleType holds.
         */
        public final DOMediaLookup MediaLookup = new DOMediaLookup(this);
        public final FtLookup<LkSNNotifySaleType> NotifySaleType = new FtLookup<>(this, LkSNNotifySaleType.class);
        public final DOCashInput CashInput = new DOCashInput(this);
        public final FtTimestamp LogDateTime = new FtTimestamp(this);

        public DONotifyLogItem(JvNode parentNode) {
            super(parentNode);
        }

        /** A media lookup. */
        public static class DOMediaLookup extends JvNode {
            public final FtString MediaCode = new FtString(this);
            public final FtUUID MediaId = new FtUUID(this);
            public final FtUUID PortfolioId = new FtUUID(this);

            public DOMediaLookup(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** A cash input. */
        public static class DOCashInput extends JvNode {
            public final FtCurrency Amount = new FtCurrency(this);

            public DOCashInput(JvNode parentNode) {
                super(parentNode);
            }
        }
    }
}
