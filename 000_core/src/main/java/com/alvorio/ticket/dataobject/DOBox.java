/*
 * Models a cash box as a tree of typed fields. Header fields name the box and give its status,
 * fiscal date and user. DepositList collects DOBoxDeposit entries, each with a deposit-type
 * lookup, an amount, a time and a user. DetailList collects DOBoxDetail entries, one for each
 * payment plugin and currency. Both nested classes extend JvDocument like the box and have a
 * parent-node constructor, so they can be built under the box's lists.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtDate;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNBoxDepositType;
import com.alvorio.ticket.lookup.LkSNBoxStatus;

/**
 * A cash box: the money a user handles on a fiscal day, its deposits and its contents per payment
 * method.
 */
public class DOBox extends JvDocument {
    public final FtString BoxCode = new FtString(this);
    public final FtUUID BoxId = new FtUUID(this);
    public final FtLookup<LkSNBoxStatus> BoxStatus = new FtLookup<>(this, LkSNBoxStatus.class);
    public final FtList<DOBoxDeposit> DepositList = new FtList<>(this, DOBoxDeposit.class);
    public final FtList<DOBoxDetail> DetailList = new FtList<>(this, DOBoxDetail.class);
    public final FtDate FBoxDate = new FtDate(this);
    public final FtString UserAccountName = new FtString(this);

    /** A deposit (or opening, closing, drawer opening) recorded on the box. */
    public static class DOBoxDeposit extends JvDocument {
        public final FtLookup<LkSNBoxDepositType> BoxDepositType = new FtLookup<>(this, LkSNBoxDepositType.class);
        public final FtCurrency DepositAmount = new FtCurrency(this);
        public final FtTimestamp DepositDateTime = new FtTimestamp(this);
        /**
         * The user on a deposit is a separate field from the box's UserAccountName, so each
         * deposit keeps its own user name.
         */
        public final FtString UserAccountName = new FtString(this);

        public DOBoxDeposit() {
        }

        public DOBoxDeposit(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** What the box holds for one payment method and currency. */
    public static class DOBoxDetail extends JvDocument {
        public final FtCurrency Amount = new FtCurrency(this);
        public final FtBoolean AutoFill = new FtBoolean(this);
        public final FtCurrency CurrencyAmount = new FtCurrency(this);
        public final FtString CurrencyISO = new FtString(this);
        public final FtUUID PluginId = new FtUUID(this);
        public final FtInteger Quantity = new FtInteger(this);

        public DOBoxDetail() {
        }

        public DOBoxDetail(JvNode parentNode) {
            super(parentNode);
        }
    }

    public DOBox() {
    }

    /**
     * Hands the parent node to JvDocument, so the box can be built as a child of another node.
     */
    public DOBox(JvNode parentNode) {
        super(parentNode);
    }
}
