/*
 * Gathers everything one holder owns into one document: account data copied as flat fields, the
 * wallet balance, and lists of medias, tickets, ticket usages and wallet usages. The nested types
 * are the list elements. A ticket carries its performances, its payments and a nested entitlement.
 * Lists are typed by the element class passed to each FtList, and every field or list is built
 * with its owning node as parent. Nothing here derives one field from another, so callers must
 * keep totals such as WalletBalance in step with the usage lists themselves.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtDate;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtStringArray;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNMediaCashoutOption;
import com.alvorio.ticket.lookup.LkSNMediaCodeType;
import com.alvorio.ticket.lookup.LkSNMediaType;
import com.alvorio.ticket.lookup.LkSNTicketStatus;
import com.alvorio.ticket.lookup.LkSNTransactionType;

/** A portfolio: the medias, tickets and wallet an account (or nobody) holds together. */
public class DOPortfolio extends JvDocument {
    /**
     * The same kind of id is stored again on each ticket as DOTicket.PortfolioId.
     */
    public final FtUUID PortfolioId = new FtUUID(this);
    public final FtString PortfolioGroup = new FtString(this);
    public final FtString IconName = new FtString(this);
    /**
     * Account id, code, name, category and picture are flattened into fields of the portfolio
     * rather than held as a nested account node.
     */
    public final FtUUID AccountId = new FtUUID(this);
    public final FtString AccountCode = new FtString(this);
    public final FtString AccountName = new FtString(this);
    public final FtUUID AccountCategoryId = new FtUUID(this);
    public final FtString AccountCategoryRecursiveName = new FtString(this);
    public final FtUUID AccountProfilePictureId = new FtUUID(this);
    /**
     * Set on its own: this class never sums WalletUsageList into it.
     */
    public final FtCurrency WalletBalance = new FtCurrency(this);
    /**
     * Media ids as strings, kept apart from the MediaId fields in MediaList; nothing here keeps
     * the two in step.
     */
    public final FtStringArray MediaPrintFailedIDs = new FtStringArray(this);
    /**
     * Each list gets its element class, so MediaList holds DOMedia nodes, TicketList DOTicket
     * nodes, and so on.
     */
    public final FtList<DOMedia> MediaList = new FtList<>(this, DOMedia.class);
    public final FtList<DOTicket> TicketList = new FtList<>(this, DOTicket.class);
    public final FtList<DOTicketUsageRef> TicketUsageList = new FtList<>(this, DOTicketUsageRef.class);
    public final FtList<DOWalletUsage> WalletUsageList = new FtList<>(this, DOWalletUsage.class);

    /** A media of the portfolio. */
    public static class DOMedia extends JvDocument {
        public final FtUUID MediaId = new FtUUID(this);
        public final FtString MediaCalcCode = new FtString(this);
        public final FtLookup<LkSNMediaType> MediaType = new FtLookup<>(this, LkSNMediaType.class);
        /**
         * Uses LkSNTicketStatus, the same lookup as DOTicket.TicketStatus, so medias and tickets
         * share one set of status values.
         */
        public final FtLookup<LkSNTicketStatus> MediaStatus = new FtLookup<>(this, LkSNTicketStatus.class);
        public final FtLookup<LkSNMediaCashoutOption> MediaCashoutOption =
                new FtLookup<>(this, LkSNMediaCashoutOption.class);
        public final FtString IconName = new FtString(this);
        /**
         * A media can carry several codes, each paired with its own code type.
         */
        public final FtList<DOMediaCode> MediaCodeList = new FtList<>(this, DOMediaCode.class);

        public DOMedia() {
        }

        public DOMedia(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** A code of a media. */
    public static class DOMediaCode extends JvDocument {
        public final FtString MediaCode = new FtString(this);
        /**
         * The type is what tells apart the codes of one media.
         */
        public final FtLookup<LkSNMediaCodeType> MediaCodeType = new FtLookup<>(this, LkSNMediaCodeType.class);

        public DOMediaCode() {
        }

        public DOMediaCode(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** A ticket of the portfolio. */
    public static class DOTicket extends JvDocument {
        public final FtUUID TicketId = new FtUUID(this);
        public final FtString TicketCode = new FtString(this);
        public final FtLookup<LkSNTicketStatus> TicketStatus = new FtLookup<>(this, LkSNTicketStatus.class);
        /** The ticket's product has quick upgrades (TPB_QuickUpgrade). */
        public final FtBoolean QuickUpgradable = new FtBoolean(this);
        /**
         * The id of the portfolio this ticket belongs to, the same kind of value as
         * DOPortfolio.PortfolioId.
         */
        public final FtUUID PortfolioId = new FtUUID(this);
        public final FtUUID ProductId = new FtUUID(this);
        public final FtString ProductCode = new FtString(this);
        public final FtString ProductName = new FtString(this);
        public final FtUUID ProductCategoryId = new FtUUID(this);
        public final FtBoolean ProductMembership = new FtBoolean(this);
        public final FtString IconName = new FtString(this);
        public final FtInteger GroupQuantity = new FtInteger(this);
        /**
         * UnitAmount and UnitFaceAmount are two separate amounts; neither is computed from the
         * other here.
         */
        public final FtCurrency UnitAmount = new FtCurrency(this);
        public final FtCurrency UnitFaceAmount = new FtCurrency(this);
        public final FtBoolean Refundable = new FtBoolean(this);
        public final FtTimestamp EncodeDateTime = new FtTimestamp(this);
        /**
         * The first-usage timestamp and FirstUsageUpgradeDays are stored side by side; this class
         * does no date arithmetic on them.
         */
        public final FtTimestamp FirstUsageDateTime = new FtTimestamp(this);
        public final FtInteger FirstUsageUpgradeDays = new FtInteger(this);
        /**
         * The validity bounds are FtDate values, dates only, unlike EncodeDateTime and
         * FirstUsageDateTime, which are timestamps.
         */
        public final FtDate ValidDateFrom = new FtDate(this);
        public final FtDate ValidDateTo = new FtDate(this);
        public final FtUUID RenewDstTicketId = new FtUUID(this);
        /**
         * Payment method and redeemed performance ids are held as strings in string arrays, not as
         * FtUUID fields.
         */
        public final FtStringArray PaymentMethodIDs = new FtStringArray(this);
        public final FtStringArray RedeemedPerformanceIDs = new FtStringArray(this);
        /**
         * One nested entitlement per ticket, built with the ticket as its parent through the
         * parentNode constructor.
         */
        public final DOEntitlement Entitlement = new DOEntitlement(this);
        /**
         * Reuses DOPerformanceRef, the same type used for performance lists elsewhere.
         */
        public final FtList<DOPerformanceRef> PerformanceList = new FtList<>(this, DOPerformanceRef.class);
        /**
         * Elements are the top-level DOPaymentRecap, not the nested one in DOPrint_TrnReceipt.
         */
        public final FtList<DOPaymentRecap> PaymentList = new FtList<>(this, DOPaymentRecap.class);

        public DOTicket() {
        }

        public DOTicket(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** A charge or top-up of the portfolio's wallet. */
    public static class DOWalletUsage extends JvDocument {
        public final FtTimestamp LogDateTime = new FtTimestamp(this);
        /**
         * EntityType and EntityCode together name what the wallet entry is tied to.
         */
        public final FtLookup<LkSNEntityType> EntityType = new FtLookup<>(this, LkSNEntityType.class);
        public final FtString EntityCode = new FtString(this);
        public final FtUUID TransactionId = new FtUUID(this);
        public final FtLookup<LkSNTransactionType> TransactionType =
                new FtLookup<>(this, LkSNTransactionType.class);
        public final FtString IconName = new FtString(this);
        /**
         * The amount of this one entry; the portfolio's WalletBalance is not updated from it here.
         */
        public final FtCurrency Amount = new FtCurrency(this);
        /**
         * The same id-and-name pair that DOPortfolioSlot uses to name a points balance.
         */
        public final FtUUID MembershipPointId = new FtUUID(this);
        public final FtString MembershipPointName = new FtString(this);
        /**
         * Location, workstation and user are stored as names only, with no ids beside them.
         */
        public final FtString LocationName = new FtString(this);
        public final FtString WorkstationName = new FtString(this);
        public final FtString UserAccountName = new FtString(this);

        public DOWalletUsage() {
        }

        public DOWalletUsage(JvNode parentNode) {
            super(parentNode);
        }
    }

    public DOPortfolio() {
    }

    /**
     * Used when the portfolio is nested under another node; the no-arg constructor makes a
     * standalone document.
     */
    public DOPortfolio(JvNode parentNode) {
        super(parentNode);
    }
}
