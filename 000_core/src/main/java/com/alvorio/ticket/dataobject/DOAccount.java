/*
 * Declares the account data object: identity and category fields, language and note fields, tax
 * exemption data, a nested finance group, and three lists of related records (account relations,
 * locations and membership point movements). Every field is a final node built with the account as
 * parent, so the lists and the finance group exist as soon as the account does. The two
 * constructors build it either with no parent or as a child of another node.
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
import com.alvorio.ticket.lookup.LkSNAccountStatus;

/**
 * An account (a person, an organization ...): its data, finance settings, relations, metadata and
 * counters.
 */
public class DOAccount extends DODynBase {
    public final FtString AccountCode = new FtString(this);
    public final FtString AccountCodeExt = new FtString(this);
    public final DOAccountFinance AccountFinance = new DOAccountFinance(this);
    public final FtUUID AccountId = new FtUUID(this);
    /**
     * The relation list's elements are DOAccountRelation documents; unlike the Workstation and
     * NotifyLog lists, no item name is passed.
     */
    public final FtList<DOAccountRelation> AccountRelationList = new FtList<>(this, DOAccountRelation.class);
    public final FtLookup<LkSNAccountStatus> AccountStatus = new FtLookup<>(this, LkSNAccountStatus.class);
    public final FtString CategoryCode = new FtString(this);
    public final FtUUID CategoryId = new FtUUID(this);
    public final FtString CategoryRecursiveName = new FtString(this);
    public final FtString DefaultLangISO = new FtString(this);
    /**
     * HasFinance is a separate flag; the AccountFinance group is always constructed, whatever this
     * flag holds.
     */
    public final FtBoolean HasFinance = new FtBoolean(this);
    public final FtString IconName = new FtString(this);
    /**
     * The count fields are plain integers, and nothing in this class derives them from any list.
     */
    public final FtInteger InstallmentContractCount = new FtInteger(this);
    public final FtString LangISO = new FtString(this);
    public final FtList<DOLocationOwner> LocationList = new FtList<>(this, DOLocationOwner.class);
    public final FtUUID MainPortfolioId = new FtUUID(this);
    /**
     * Mask ids are kept as strings in a string array, not as UUID fields.
     */
    public final FtStringArray MaskIDs = new FtStringArray(this);
    public final FtList<DOMembershipTransaction> MembershipTransactionList =
            new FtList<>(this, DOMembershipTransaction.class);
    /**
     * NewNote is a single string; existing notes are not listed here, only counted in NoteCount.
     */
    public final FtString NewNote = new FtString(this);
    /** A new profile picture to upload, base64 encoded. */
    public final FtString NewProfilePicture = new FtString(this);
    public final FtInteger NoteCount = new FtInteger(this);
    public final FtInteger PortfolioCount = new FtInteger(this);
    public final FtUUID ProfilePictureId = new FtUUID(this);
    public final FtBoolean TaxExemptCertificateApproved = new FtBoolean(this);
    public final FtString TaxExemptCertificateCode = new FtString(this);
    /**
     * The expiration is an FtDate, unlike the FtTimestamp fields in the membership transactions.
     */
    public final FtDate TaxExemptCertificateExpiration = new FtDate(this);
    public final FtInteger TaxExemptCount = new FtInteger(this);

    /** The account's credit settings, balances and sale channel. */
    public static class DOAccountFinance extends JvNode {
        /**
         * Money amounts in this group are FtCurrency fields, while CreditDays and
         * ItemsPerTransaction are integers.
         */
        public final FtCurrency AdvDeposit = new FtCurrency(this);
        public final FtBoolean AutoPayCredits = new FtBoolean(this);
        public final FtCurrency Balance = new FtCurrency(this);
        public final FtInteger CreditDays = new FtInteger(this);
        public final FtCurrency CreditPerTransaction = new FtCurrency(this);
        public final FtInteger ItemsPerTransaction = new FtInteger(this);
        public final FtBoolean OutstandingDebt = new FtBoolean(this);
        public final FtUUID OutstandingSaleChannelId = new FtUUID(this);
        public final FtStringArray PaymentMethodIDs = new FtStringArray(this);
        public final FtBoolean ResPurgeLock = new FtBoolean(this);
        public final FtString SaleChannelCode = new FtString(this);
        public final FtUUID SaleChannelId = new FtUUID(this);
        public final FtString SaleChannelName = new FtString(this);
        /**
         * TotalAvailable, TotalCredit and TotalOpen are stored values; nothing in this class
         * computes one from the others.
         */
        public final FtCurrency TotalAvailable = new FtCurrency(this);
        public final FtCurrency TotalCredit = new FtCurrency(this);
        public final FtCurrency TotalOpen = new FtCurrency(this);

        public DOAccountFinance(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** A relation of the account to another account. */
    public static class DOAccountRelation extends JvDocument {
        /**
         * Relation rows are JvDocuments with their own no-argument constructor, so a relation can
         * be built standalone as well as inside the list.
         */
        public final FtUUID AccountId = new FtUUID(this);
        public final FtString AccountName = new FtString(this);
        public final FtString IconName = new FtString(this);
        public final FtUUID ProfilePictureId = new FtUUID(this);
        public final FtUUID RelationId = new FtUUID(this);
        public final FtString RelationName = new FtString(this);

        public DOAccountRelation() {
        }

        public DOAccountRelation(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** A movement of the account's membership points. */
    public static class DOMembershipTransaction extends JvDocument {
        public final FtUUID TransactionId = new FtUUID(this);
        public final FtTimestamp LogDateTime = new FtTimestamp(this);
        public final FtUUID MembershipPointId = new FtUUID(this);
        public final FtString MembershipPointName = new FtString(this);
        public final FtString TransactionCode = new FtString(this);
        /**
         * Points and Balance use FtCurrency, so point amounts have the same field type as money
         * amounts.
         */
        public final FtCurrency Points = new FtCurrency(this);
        public final FtCurrency Balance = new FtCurrency(this);

        public DOMembershipTransaction() {
        }

        public DOMembershipTransaction(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * Builds the account with no parent node.
     */
    public DOAccount() {
    }

    public DOAccount(JvNode parentNode) {
        super(parentNode);
    }
}
