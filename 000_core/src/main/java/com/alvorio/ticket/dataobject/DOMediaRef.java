/*
 * Gathers in one flat document what is shown for a media. This covers its identity and codes, its
 * statuses and printing, a transaction, its portfolio and counts, the owning account, the main
 * product and main ticket, and the wallet and point balances. Most facts appear as an id with a
 * code or name beside it. Every instance also carries a nested DOExtMediaRef built with this
 * document as parent, for what a plugin reports about the same media.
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
import com.alvorio.cl.lookup.LkCommonStatus;
import com.alvorio.ticket.lookup.LkSNDocEditorType;
import com.alvorio.ticket.lookup.LkSNExtSystemType;
import com.alvorio.ticket.lookup.LkSNTicketStatus;

/**
 * A media (card, ticket barcode, wristband) as media lookups and the cart show it: its status, its
 * portfolio, the account and the main ticket on it, the wallet.
 */
public class DOMediaRef extends JvDocument {
    public final FtUUID MediaId = new FtUUID(this);
    /** The code shown for the media. */
    public final FtString MediaCalcCode = new FtString(this);
    /**
     * MediaCodes is an array of strings, held alongside the single MediaCalcCode.
     */
    public final FtStringArray MediaCodes = new FtStringArray(this);
    /**
     * MediaStatus and MainTicketStatus share the LkSNTicketStatus lookup, CommonStatus is a
     * separate LkCommonStatus value, and MediaStatusDesc is text kept beside the lookup.
     */
    public final FtLookup<LkSNTicketStatus> MediaStatus = new FtLookup<>(this, LkSNTicketStatus.class);
    public final FtString MediaStatusDesc = new FtString(this);
    public final FtLookup<LkCommonStatus> CommonStatus = new FtLookup<>(this, LkCommonStatus.class);
    /**
     * Unlike DOExtMediaRef.ExtSystemType, this one is a typed lookup rather than an integer code.
     */
    public final FtLookup<LkSNExtSystemType> ExtSystemType = new FtLookup<>(this, LkSNExtSystemType.class);
    public final FtBoolean ExclusiveUse = new FtBoolean(this);
    public final FtBoolean PrintAtHome = new FtBoolean(this);
    public final FtTimestamp PrintDateTime = new FtTimestamp(this);
    /**
     * Two template ids are kept: DocTemplateId, and a SetPOS_ pair that adds an editor type
     * lookup.
     */
    public final FtUUID DocTemplateId = new FtUUID(this);
    public final FtUUID SetPOS_DocTemplateId = new FtUUID(this);
    public final FtLookup<LkSNDocEditorType> SetPOS_DocEditorType =
            new FtLookup<>(this, LkSNDocEditorType.class);
    public final FtUUID TransactionId = new FtUUID(this);
    public final FtString TransactionCode = new FtString(this);
    public final FtString LocationName = new FtString(this);
    public final FtString OpAreaName = new FtString(this);
    public final FtString WorkstationName = new FtString(this);
    /**
     * PortfolioId and MainPortfolioId are separate UUIDs; the counts that follow are plain
     * integers.
     */
    public final FtUUID PortfolioId = new FtUUID(this);
    public final FtUUID MainPortfolioId = new FtUUID(this);
    public final FtInteger PortfolioMediaCount = new FtInteger(this);
    public final FtInteger TicketCount = new FtInteger(this);
    public final FtInteger IncProdCount = new FtInteger(this);
    public final FtInteger GuestProductTypeCount = new FtInteger(this);
    public final FtInteger ActivePrivilegeCardCount = new FtInteger(this);
    public final FtUUID AccountId = new FtUUID(this);
    public final FtString AccountCode = new FtString(this);
    public final FtString AccountName = new FtString(this);
    public final FtString AccountCategoryRecursiveName = new FtString(this);
    public final FtUUID AccountProfilePictureId = new FtUUID(this);
    public final FtUUID MainProductId = new FtUUID(this);
    public final FtString MainProductCode = new FtString(this);
    public final FtString MainProductName = new FtString(this);
    public final FtUUID MainTicketId = new FtUUID(this);
    public final FtString MainTicketCode = new FtString(this);
    public final FtLookup<LkSNTicketStatus> MainTicketStatus = new FtLookup<>(this, LkSNTicketStatus.class);
    public final FtCurrency MainTicketPrice = new FtCurrency(this);
    public final FtInteger MainTicketGroupQuantity = new FtInteger(this);
    public final FtBoolean MainTicketUpgrade = new FtBoolean(this);
    public final FtString MainTicketEventName = new FtString(this);
    public final FtUUID MainTicketPerformanceId = new FtUUID(this);
    public final FtTimestamp MainTicketPerformanceDateTimeFrom = new FtTimestamp(this);
    public final FtString MainTicketLocationName = new FtString(this);
    public final FtString MainTicketSeatName = new FtString(this);
    /**
     * The wallet figures are currency values plus one date; MembershipPointBalanceList uses
     * DOPortfolioSlot, the same item type as DOMembershipPointTransaction.SlotList.
     */
    public final FtCurrency WalletBalance = new FtCurrency(this);
    public final FtCurrency WalletCreditLimit = new FtCurrency(this);
    public final FtDate WalletExpireDate = new FtDate(this);
    public final FtList<DOPortfolioSlot> MembershipPointBalanceList = new FtList<>(this, DOPortfolioSlot.class);
    /**
     * Created with this document as its parent node, so every DOMediaRef has one from
     * construction.
     */
    public final DOExtMediaRef ExtMediaRef = new DOExtMediaRef(this);

    /** What an external system (a plugin) tells about the media. */
    public static class DOExtMediaRef extends JvDocument {
        public final FtUUID PluginId = new FtUUID(this);
        /** The code of an LkSNExtSystemType item. */
        public final FtInteger ExtSystemType = new FtInteger(this);
        /**
         * MediaStatus, AccountName and WalletBalance repeat outer DOMediaRef fields under the same
         * names and types, so the plugin's values sit apart from the media's own.
         */
        public final FtLookup<LkSNTicketStatus> MediaStatus = new FtLookup<>(this, LkSNTicketStatus.class);
        public final FtString AccountName = new FtString(this);
        public final FtString IconName = new FtString(this);
        public final FtCurrency WalletBalance = new FtCurrency(this);

        public DOExtMediaRef() {
        }

        /**
         * Used by the ExtMediaRef field above; the no-argument constructor builds one apart from
         * any media.
         */
        public DOExtMediaRef(JvNode parentNode) {
            super(parentNode);
        }
    }

    public DOMediaRef() {
    }

    public DOMediaRef(JvNode parentNode) {
        super(parentNode);
    }
}
