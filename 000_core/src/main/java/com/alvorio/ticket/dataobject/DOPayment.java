/*
 * Models the cart payment as totals (Amount, Due, Tendered, Balance) and a list of Split entries.
 * Each Split embeds two child nodes built with itself as parent. DOOriginalPaymentDetail describes
 * a refunded payment, and DODetail holds one detail document per method kind. The method detail
 * classes DOPayCredit, DOPayWallet and DOPayMembershipPoint are defined here and reused by
 * DOPaymentRecap, and clear() resets the three running totals after the base clear.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNPaymentStatus;
import com.alvorio.ticket.lookup.LkSNPaymentType;

/**
 * The payment of the cart: the amount due, what was tendered, the balance left and one split per
 * payment method used.
 */
public class DOPayment extends JvDocument {
    /**
     * Amount and Due are separate currency fields; clear() resets Due, Tendered and Balance but
     * not Amount.
     */
    public final FtCurrency Amount = new FtCurrency(this);
    public final FtCurrency Due = new FtCurrency(this);
    public final FtCurrency Tendered = new FtCurrency(this);
    public final FtCurrency Balance = new FtCurrency(this);
    public final FtString PaymentMethodName = new FtString(this);
    public final FtList<Split> SplitList = new FtList<>(this, Split.class);

    /**
     * One part of a payment: a method, its amount (and in a foreign currency), its status and the
     * method's details.
     */
    public static class Split extends JvDocument {
        public final FtUUID SplitId = new FtUUID(this);
        public final FtLookup<LkSNPaymentType> PaymentType = new FtLookup<>(this, LkSNPaymentType.class);
        public final FtUUID PayMethodId = new FtUUID(this);
        public final FtString PayMethodName = new FtString(this);
        public final FtString IconName = new FtString(this);
        public final FtLookup<LkSNPaymentStatus> Status = new FtLookup<>(this, LkSNPaymentStatus.class);
        /**
         * A split keeps three currency figures (Amount, FlushedAmount and CurrencyAmount), with
         * CurrencyISO and ExchangeRate beside them; this class does no arithmetic between them.
         */
        public final FtCurrency Amount = new FtCurrency(this);
        public final FtCurrency FlushedAmount = new FtCurrency(this);
        public final FtCurrency CurrencyAmount = new FtCurrency(this);
        public final FtString CurrencyISO = new FtString(this);
        public final FtCurrency ExchangeRate = new FtCurrency(this);
        public final FtBoolean Change = new FtBoolean(this);
        public final FtInteger PaymentCount = new FtInteger(this);
        public final FtString DescDetail1 = new FtString(this);
        public final FtString DescDetail2 = new FtString(this);
        /**
         * EditMode is a flag beside EditAmount, so an edit in progress is held as text apart from
         * the Amount value.
         */
        public final FtBoolean EditMode = new FtBoolean(this);
        /** The amount as the user is typing it. */
        public final FtString EditAmount = new FtString(this);
        /**
         * MetaDataList and PaymentDataList are two separate lists of the same DOMetaDataItem type.
         */
        public final FtList<DOMetaDataItem> MetaDataList = new FtList<>(this, DOMetaDataItem.class);
        public final FtList<DOMetaDataItem> PaymentDataList = new FtList<>(this, DOMetaDataItem.class);
        /**
         * Both children are built with the split as parent, so every split has them whether or not
         * it refunds anything or uses a method with details.
         */
        public final DOOriginalPaymentDetail OriginalPaymentDetail = new DOOriginalPaymentDetail(this);
        public final DODetail Detail = new DODetail(this);

        /** The payment this split refunds. */
        public static class DOOriginalPaymentDetail extends JvNode {
            /**
             * Identifies the original payment by UUID and by an integer index, with its time and
             * amount kept alongside.
             */
            public final FtUUID OriginalPaymentId = new FtUUID(this);
            public final FtInteger OriginalPaymentIndex = new FtInteger(this);
            public final FtTimestamp OriginalPaymentDateTime = new FtTimestamp(this);
            public final FtCurrency OriginalPaymentAmount = new FtCurrency(this);

            /**
             * Extends JvNode, not JvDocument, and has only this constructor, so it exists only
             * under a parent such as a Split.
             */
            public DOOriginalPaymentDetail(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** Details that depend on the payment method. */
        public static class DODetail extends JvNode {
            /**
             * All five method details are created for every split; nothing in this class picks one
             * by PaymentType.
             */
            public final DOPayCreditCard CreditCard = new DOPayCreditCard(this);
            public final DOPayCredit Credit = new DOPayCredit(this);
            public final DOPayWallet Wallet = new DOPayWallet(this);
            public final DOPayMembershipPoint MembershipPoint = new DOPayMembershipPoint(this);
            public final DOIntercompanyCostCenter IntercompanyCostCenter = new DOIntercompanyCostCenter(this);

            /**
             * Like DOOriginalPaymentDetail, it has only a parent constructor and so cannot be
             * built alone.
             */
            public DODetail(JvNode parentNode) {
                super(parentNode);
            }
        }

        public Split() {
        }

        public Split(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** A payment on credit: the account that owes it. */
    public static class DOPayCredit extends JvDocument {
        public final FtUUID AccountId = new FtUUID(this);

        public DOPayCredit() {
        }

        public DOPayCredit(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** A payment from the wallet of a media. */
    public static class DOPayWallet extends JvDocument {
        public final FtUUID PortfolioId = new FtUUID(this);
        /**
         * PortfolioSlotHoldId here and in DOPayMembershipPoint is a UUID separate from
         * PortfolioId.
         */
        public final FtUUID PortfolioSlotHoldId = new FtUUID(this);
        public final FtUUID PluginId = new FtUUID(this);
        public final FtString MediaCode = new FtString(this);
        public final FtString MediaData = new FtString(this);
        public final FtString MediaTDSSN = new FtString(this);
        public final FtBoolean Swiped = new FtBoolean(this);
        public final FtString AccountCode = new FtString(this);
        public final FtString AccountName = new FtString(this);
        public final FtCurrency InitialBalance = new FtCurrency(this);

        public DOPayWallet() {
        }

        public DOPayWallet(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** A payment with the membership points of a media. */
    public static class DOPayMembershipPoint extends JvDocument {
        public final FtUUID MembershipPointId = new FtUUID(this);
        public final FtUUID PortfolioId = new FtUUID(this);
        public final FtUUID PortfolioSlotHoldId = new FtUUID(this);
        public final FtString MediaCode = new FtString(this);

        public DOPayMembershipPoint() {
        }

        public DOPayMembershipPoint(JvNode parentNode) {
            super(parentNode);
        }
    }

    public DOPayment() {
    }

    public DOPayment(JvNode parentNode) {
        super(parentNode);
    }

    /**
     * Drops the payments (pay later, a skipped payment step): due, tendered and balance read 0, the
     * figures SaleFlow.setLastTransPayment is given then, and a receipt prints them.
     */
    @Override
    public void clear() {
        // The base clear runs first, then the three setMoney calls leave Due, Tendered and Balance
        // at 0 whatever the base clear put there. Amount, PaymentMethodName and SplitList are left
        // to the base clear alone.
        super.clear();
        Due.setMoney(0);
        Tendered.setMoney(0);
        Balance.setMoney(0);
    }
}
