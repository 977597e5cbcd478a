/*
 * Models the cart of a sale in progress as one document tree rooted at DOShopCart. The cart holds
 * sale-wide settings, the buyer and shipping accounts, and survey and metadata lists. It also
 * holds nested nodes for the transaction, reservation, open tab, membership, voucher issue,
 * installment contract issue and refund and payments, plus the grand totals and action nodes. Its
 * Items list holds DOShopCartItem lines, and each line holds its own Items, per-unit details,
 * options, performances and new media, so lines form a tree. All members are final fields created
 * with their owner as parent, so every node exists from construction and only values and list
 * contents change later.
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
import com.alvorio.cl.document.JvActionNode;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNBiometricCheckLevel;
import com.alvorio.ticket.lookup.LkSNBiometricEnrollment;
import com.alvorio.ticket.lookup.LkSNDocEditorType;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNExtSystemType;
import com.alvorio.ticket.lookup.LkSNGroupTicketOption;
import com.alvorio.ticket.lookup.LkSNProductPriorityLevel;
import com.alvorio.ticket.lookup.LkSNProductType;
import com.alvorio.ticket.lookup.LkSNSaleFlowType;
import com.alvorio.ticket.lookup.LkSNSaleStatus;
import com.alvorio.ticket.lookup.LkSNShopCartItemType;
import com.alvorio.ticket.lookup.LkSNTransactionType;

/**
 * The shop cart of the sale in progress: its items, the account, the reservation it belongs to, the
 * transaction being built, the payments and the totals.
 */
public class DOShopCart extends JvDocument {
    /**
     * The transaction node's class extends JvNode and has only a parent constructor, so it exists
     * only inside a cart. The same holds for the voucher issue node and both installment contract
     * nodes below.
     */
    public final DOCartTransaction Transaction = new DOCartTransaction(this);
    public final FtLookup<LkSNSaleFlowType> SaleFlowType = new FtLookup<>(this, LkSNSaleFlowType.class);
    public final FtUUID SaleChannelId = new FtUUID(this);
    /** Milliseconds since the epoch when the cart got its first item. */
    public final FtInteger TransactionStartTime = new FtInteger(this);
    /**
     * The three stage durations are separate integers; the class neither sums them nor relates
     * them to TransactionStartTime.
     */
    public final FtInteger DurationSelection = new FtInteger(this);
    public final FtInteger DurationPayment = new FtInteger(this);
    public final FtInteger DurationPrint = new FtInteger(this);
    public final FtBoolean Loading = new FtBoolean(this);
    public final FtBoolean TreatAsStraightSale = new FtBoolean(this);
    public final FtBoolean HidePriceVisibility = new FtBoolean(this);
    public final FtBoolean TaxExempt = new FtBoolean(this);
    public final FtBoolean HasApplicablePromos = new FtBoolean(this);
    /**
     * NeedHold, HasHold and HoldId are stored independently, and nothing here keeps HasHold in
     * step with whether HoldId is set.
     */
    public final FtBoolean NeedHold = new FtBoolean(this);
    public final FtBoolean HasHold = new FtBoolean(this);
    public final FtUUID HoldId = new FtUUID(this);
    /**
     * The three Sup fields keep a fiscal date and a user account by both id and name, apart from
     * the cart's own account fields.
     */
    public final FtDate SupFiscalDate = new FtDate(this);
    public final FtUUID SupUserAccountId = new FtUUID(this);
    public final FtString SupUserAccountName = new FtString(this);
    /**
     * The account is kept by id, code, full name, and first and last name as separate stored
     * fields, so setting a new AccountId alone leaves the other account fields showing the
     * previous account.
     */
    public final FtUUID AccountId = new FtUUID(this);
    public final FtString AccountCode = new FtString(this);
    public final FtString AccountName = new FtString(this);
    public final FtString AccountFirstName = new FtString(this);
    public final FtString AccountLastName = new FtString(this);
    public final FtLookup<LkSNEntityType> AccountEntityType = new FtLookup<>(this, LkSNEntityType.class);
    /**
     * The account's sale channel is held apart from SaleChannelId, so the cart can carry both the
     * channel it sells on and the one tied to the account.
     */
    public final FtUUID AccountSaleChannelId = new FtUUID(this);
    /**
     * Like DOProduct.PaymentMethodIDs, the account's payment methods are ids held as strings.
     */
    public final FtStringArray AccountPaymentMethodIDs = new FtStringArray(this);
    /**
     * The shipping account repeats the id and name fields but has no code or entity type.
     */
    public final FtUUID ShipAccountId = new FtUUID(this);
    public final FtString ShipAccountName = new FtString(this);
    public final FtString ShipAccountFirstName = new FtString(this);
    public final FtString ShipAccountLastName = new FtString(this);
    public final FtUUID GroupWithPortfolioId = new FtUUID(this);
    public final FtString GroupWithPortfolioDesc = new FtString(this);
    /**
     * Locations use DOLocationOwner, the element type of DOProduct.LocationList as well.
     */
    public final FtList<DOLocationOwner> LocationList = new FtList<>(this, DOLocationOwner.class);
    public final FtString ReceiptEmailAddress = new FtString(this);
    public final FtString ReceiptLangISO = new FtString(this);
    /**
     * Creating and sending the order confirmation are two separate flags, and the template for it
     * is held by id in OrderDocTemplateId.
     */
    public final FtBoolean CreateOrderConfirmation = new FtBoolean(this);
    public final FtBoolean SendOrderConfirmation = new FtBoolean(this);
    public final FtUUID OrderDocTemplateId = new FtUUID(this);
    public final FtUUID WishedAdvPaymentAccountId = new FtUUID(this);
    public final FtCurrency WishedAdvPaymentAmount = new FtCurrency(this);
    /**
     * Schedule ids are held as strings, while DOResourceScheduleRef keeps the same kind of id in a
     * UUID field.
     */
    public final FtStringArray ResourceScheduleIDs = new FtStringArray(this);
    /**
     * Sale-level and transaction-level surveys are kept apart, each as an id array with its own
     * metadata list.
     */
    public final FtStringArray SaleSurveyIDs = new FtStringArray(this);
    public final FtList<DOMetaDataItem> SaleSurveyMetaDataList = new FtList<>(this, DOMetaDataItem.class);
    public final FtStringArray TransactionSurveyIDs = new FtStringArray(this);
    public final FtList<DOMetaDataItem> TransactionSurveyMetaDataList =
            new FtList<>(this, DOMetaDataItem.class);
    /**
     * These are only the top-level lines; each line can hold sub-lines in its own Items list.
     */
    public final FtList<DOShopCartItem> Items = new FtList<>(this, DOShopCartItem.class);
    public final FtList<DOCreditItem> CreditItems = new FtList<>(this, DOCreditItem.class);
    /**
     * The reservation, open tab, membership, voucher issue, installment contract issue and refund,
     * and payment nodes are all created with the cart. Each is present whether or not the sale
     * uses it, so a null check never tells whether it applies.
     */
    public final DOReservation Reservation = new DOReservation(this);
    public final DOOpentabRef Opentab = new DOOpentabRef(this);
    public final DOMembershipRef MembershipTicket = new DOMembershipRef(this);
    public final DOVoucherIssue VoucherIssue = new DOVoucherIssue(this);
    public final DOInstallmentContractIssue InstallmentContractIssue = new DOInstallmentContractIssue(this);
    public final DOInstallmentContractRefund InstallmentContractRefund = new DOInstallmentContractRefund(this);
    public final DOPayment Payments = new DOPayment(this);
    /**
     * The cart totals are stored values, and this class derives none of them from the lines, so
     * changing Items leaves them as they were until something sets them again. CurrencyRounding is
     * a fifth currency value held next to them.
     */
    public final FtCurrency SubTotal = new FtCurrency(this);
    public final FtCurrency TotalTax = new FtCurrency(this);
    public final FtCurrency TotalAmount = new FtCurrency(this);
    public final FtCurrency TotalDue = new FtCurrency(this);
    public final FtCurrency CurrencyRounding = new FtCurrency(this);
    /**
     * Each line carries its own action nodes as well as these cart-level ones.
     */
    public final JvActionNode ActionCheckOut = new JvActionNode(this);
    public final JvActionNode ActionEmptyCart = new JvActionNode(this);
    public final JvActionNode ActionOpentabView = new JvActionNode(this);
    /** Approve the reservation. */
    public final JvActionNode ActionResApp = new JvActionNode(this);
    /** Pay the reservation. */
    public final JvActionNode ActionResPay = new JvActionNode(this);
    /** Validate the reservation. */
    public final JvActionNode ActionResVal = new JvActionNode(this);
    /** Print the reservation. */
    public final JvActionNode ActionResPrn = new JvActionNode(this);
    /** Take a deposit on the reservation. */
    public final JvActionNode ActionResDep = new JvActionNode(this);
    /** Put the reservation in a print batch. */
    public final JvActionNode ActionResBat = new JvActionNode(this);
    /** Reservation options. */
    public final JvActionNode ActionResOpt = new JvActionNode(this);

    /** The transaction the cart will post. */
    public static class DOCartTransaction extends JvNode {
        /**
         * The type is stored both as a lookup and as a description string, and the two are set
         * independently.
         */
        public final FtLookup<LkSNTransactionType> TransactionType =
                new FtLookup<>(this, LkSNTransactionType.class);
        public final FtString TransactionTypeDesc = new FtString(this);
        public final FtInteger TransactionReason = new FtInteger(this);
        public final FtString TransactionCode = new FtString(this);
        /**
         * The fiscal date is a separate FtDate, so it can hold a day other than the date part of
         * TransactionDateTime.
         */
        public final FtTimestamp TransactionDateTime = new FtTimestamp(this);
        public final FtDate TransactionFiscalDate = new FtDate(this);
        /**
         * LicenseId, StationSerial and TransactionSerial are integers, unlike the UUID ids used
         * across the cart, and the license is also kept by its code.
         */
        public final FtInteger LicenseId = new FtInteger(this);
        public final FtString LicenseCode = new FtString(this);
        public final FtInteger StationSerial = new FtInteger(this);
        public final FtInteger TransactionSerial = new FtInteger(this);
        public final FtString TDSSN = new FtString(this);
        public final FtString SaleCode = new FtString(this);

        public DOCartTransaction(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** The voucher being issued by a voucher issue sale. */
    public static class DOVoucherIssue extends JvNode {
        /**
         * The voucher's account is held by id, code and name, apart from the cart's own account.
         */
        public final FtUUID AccountId = new FtUUID(this);
        public final FtString AccountCode = new FtString(this);
        public final FtString AccountName = new FtString(this);
        public final FtInteger Quantity = new FtInteger(this);
        /**
         * Validity is two FtDate fields, holding days without a time.
         */
        public final FtDate ValidFrom = new FtDate(this);
        public final FtDate ValidTo = new FtDate(this);
        public final FtBoolean Payment = new FtBoolean(this);

        public DOVoucherIssue(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** The installment contract the sale issues. */
    public static class DOInstallmentContractIssue extends JvNode {
        /**
         * The contract is held by id and code, with the plan, account and contract template held
         * by id.
         */
        public final FtUUID InstallmentContractId = new FtUUID(this);
        public final FtString InstallmentContractCode = new FtString(this);
        public final FtUUID InstallmentPlanId = new FtUUID(this);
        public final FtUUID AccountId = new FtUUID(this);
        public final FtUUID ContractDocTemplateId = new FtUUID(this);
        /**
         * FinancedAmount is a currency value stored as given; nothing here derives it from the
         * cart totals.
         */
        public final FtCurrency FinancedAmount = new FtCurrency(this);
        public final FtString CardTokenCode = new FtString(this);
        public final FtString DocumentName = new FtString(this);
        /** The signed contract document, base64 encoded. */
        public final FtString DocumentData = new FtString(this);

        public DOInstallmentContractIssue(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** The installment contract being refunded. */
    public static class DOInstallmentContractRefund extends JvNode {
        public final FtUUID InstallmentContractId = new FtUUID(this);
        public final FtString InstallmentContractCode = new FtString(this);
        /**
         * RefundAmount and UnsettledAmount are two independent currency values.
         */
        public final FtCurrency RefundAmount = new FtCurrency(this);
        public final FtCurrency UnsettledAmount = new FtCurrency(this);

        public DOInstallmentContractRefund(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * One line of the cart: a product (or media, portfolio, voucher, promo ...) with its quantity,
     * prices, performances, details per unit and sub-items.
     */
    public static class DOShopCartItem extends JvDocument {
        public final FtUUID ShopCartItemId = new FtUUID(this);
        public final FtLookup<LkSNShopCartItemType> ShopCartItemType =
                new FtLookup<>(this, LkSNShopCartItemType.class);
        /** A ticket line that TPB_QuickUpgrade can upgrade (copied from the ticket). */
        public final FtBoolean QuickUpgradable = new FtBoolean(this);
        public final FtUUID ProductId = new FtUUID(this);
        public final FtString ProductCode = new FtString(this);
        public final FtString ProductName = new FtString(this);
        /**
         * The translated name is a single string here, where DOProduct keeps whole translation
         * lists.
         */
        public final FtString ProductNameITL = new FtString(this);
        public final FtLookup<LkSNProductType> ProductType = new FtLookup<>(this, LkSNProductType.class);
        public final FtUUID ProductCategoryId = new FtUUID(this);
        public final FtUUID ProductAccountCategoryId = new FtUUID(this);
        public final FtLookup<LkSNProductPriorityLevel> ProductPriorityLevel =
                new FtLookup<>(this, LkSNProductPriorityLevel.class);
        public final FtList<DOMetaDataItem> ProductMetaDataList = new FtList<>(this, DOMetaDataItem.class);
        public final FtString IconName = new FtString(this);
        public final FtString SubIcon = new FtString(this);
        /**
         * Quantity, its step, the held quantity and the voucher maximum are separate integers, and
         * nothing here rounds Quantity to QuantityStep or bounds it by the others.
         */
        public final FtInteger Quantity = new FtInteger(this);
        public final FtInteger QuantityStep = new FtInteger(this);
        public final FtInteger HoldedQuantity = new FtInteger(this);
        public final FtInteger VoucherQuantityMax = new FtInteger(this);
        /**
         * UnitAmount, UnitDiscount, UnitTax, UnitGrossFull, UnitNetFull and UnitNetDisc each have
         * a Total field with the same suffix below, while UnitRawPrice and PresaleUnitAmount have
         * none. The class stores unit and total values side by side and derives neither from
         * Quantity. Raising Quantity from 2 to 3 therefore leaves every Total field as it was
         * until something sets it.
         */
        public final FtCurrency UnitRawPrice = new FtCurrency(this);
        public final FtCurrency UnitAmount = new FtCurrency(this);
        public final FtCurrency UnitDiscount = new FtCurrency(this);
        public final FtCurrency UnitTax = new FtCurrency(this);
        public final FtCurrency UnitGrossFull = new FtCurrency(this);
        public final FtCurrency UnitNetFull = new FtCurrency(this);
        public final FtCurrency UnitNetDisc = new FtCurrency(this);
        /**
         * Taxes can be stored both per line here and per unit in
         * DOShopCartItemDetail.DetailUnitTaxList, which has the same element type.
         */
        public final FtList<DOUnitTax> UnitTaxList = new FtList<>(this, DOUnitTax.class);
        public final FtCurrency PresaleUnitAmount = new FtCurrency(this);
        public final FtCurrency TotalAmount = new FtCurrency(this);
        public final FtCurrency TotalDiscount = new FtCurrency(this);
        public final FtCurrency TotalTax = new FtCurrency(this);
        public final FtCurrency TotalGrossFull = new FtCurrency(this);
        public final FtCurrency TotalNetFull = new FtCurrency(this);
        public final FtCurrency TotalNetDisc = new FtCurrency(this);
        /**
         * The line's wallet values sit next to the per-unit WalletBalance and WalletDeposit fields
         * of each detail, and nothing here sums the details into TotalWalletDeposits.
         */
        public final FtCurrency TotalWalletDeposits = new FtCurrency(this);
        public final FtCurrency WalletDeposit = new FtCurrency(this);
        public final FtCurrency WalletCreditLimit = new FtCurrency(this);
        public final FtBoolean ChargeToWallet = new FtBoolean(this);
        /**
         * VariableDescription and RequireAccount have the same names and types as fields of
         * DOProduct.
         */
        public final FtBoolean VariableDescription = new FtBoolean(this);
        public final FtString VariableExpRule = new FtString(this);
        public final FtBoolean RequireAccount = new FtBoolean(this);
        public final FtBoolean InheritFromCat = new FtBoolean(this);
        public final FtBoolean InstallmentBilling = new FtBoolean(this);
        public final FtBoolean InstallmentFee = new FtBoolean(this);
        /** The installment a settlement line pays: its contract and number. */
        public final FtString InstallmentContractCode = new FtString(this);
        public final FtInteger InstallmentNumber = new FtInteger(this);
        public final FtBoolean ForceMediaGeneration = new FtBoolean(this);
        public final FtBoolean ForceReceiptPrint = new FtBoolean(this);
        public final FtBoolean HasOptionalMaterial = new FtBoolean(this);
        public final FtBoolean MediaExclusiveUse = new FtBoolean(this);
        /**
         * The media and the external media group tag are referenced by id only.
         */
        public final FtUUID MediaId = new FtUUID(this);
        public final FtUUID ExtMediaGroupTagId = new FtUUID(this);
        public final FtLookup<LkSNGroupTicketOption> GroupTicketOption =
                new FtLookup<>(this, LkSNGroupTicketOption.class);
        public final FtLookup<LkSNBiometricCheckLevel> BiometricCheckLevel =
                new FtLookup<>(this, LkSNBiometricCheckLevel.class);
        public final FtLookup<LkSNBiometricEnrollment> BiometricEnrollment =
                new FtLookup<>(this, LkSNBiometricEnrollment.class);
        public final FtLookup<LkSNDocEditorType> DocEditorType = new FtLookup<>(this, LkSNDocEditorType.class);
        /**
         * DocEditorType, DocTemplateIDs and AutoGenDocTemplateId have the same names and types as
         * fields of DOProduct and its template items.
         */
        public final FtStringArray DocTemplateIDs = new FtStringArray(this);
        public final FtUUID AutoGenDocTemplateId = new FtUUID(this);
        /**
         * The seat category id has the same type as DOProduct.SeatCategoryId and
         * DOSeatMap.DOSeat.SeatCategoryId.
         */
        public final FtUUID SeatMapId = new FtUUID(this);
        public final FtUUID SeatCategoryId = new FtUUID(this);
        /**
         * The hold id and its time range have the same types as the ResourceHoldId, DateTimeFrom
         * and DateTimeTo fields of DOResourceHold.
         */
        public final FtUUID ResourceHoldId = new FtUUID(this);
        public final FtTimestamp ResourceFrom = new FtTimestamp(this);
        public final FtTimestamp ResourceTo = new FtTimestamp(this);
        /**
         * These six nodes are created with every line, so a non-null node never shows that the
         * line is of its kind.
         */
        public final DOEntitlement Entitlement = new DOEntitlement(this);
        public final DOMediaRef MediaRef = new DOMediaRef(this);
        public final DOPortfolioRef Portfolio = new DOPortfolioRef(this);
        public final DOPortfolio.DOTicket Ticket = new DOPortfolio.DOTicket(this);
        public final DOVoucher Voucher = new DOVoucher(this);
        public final DOPromoMembershipPoints PromoMembershipPoints = new DOPromoMembershipPoints(this);
        /** The units of the cart a promotion line discounts, and the value the user chose for a variable one. */
        public final FtInteger PromoUnits = new FtInteger(this);
        public final FtCurrency PromoVariableDiscount = new FtCurrency(this);
        /**
         * Performances, chosen options, media to create and per-unit details are four separate
         * lists with no index shared between them.
         */
        public final FtList<DOPerformanceRef> PerformanceList = new FtList<>(this, DOPerformanceRef.class);
        public final FtList<DOProductOption> OptionList = new FtList<>(this, DOProductOption.class);
        public final FtList<DONewMedia> NewMediaList = new FtList<>(this, DONewMedia.class);
        public final FtList<DOShopCartItemDetail> ItemDetailList = new FtList<>(this, DOShopCartItemDetail.class);
        /**
         * Sub-lines use this same class, so lines nest to any depth, and code that visits only the
         * cart's top-level Items misses them.
         */
        public final FtList<DOShopCartItem> Items = new FtList<>(this, DOShopCartItem.class);
        /**
         * Each line has eight action nodes of its own, created with the line.
         */
        public final JvActionNode ActionPlus = new JvActionNode(this);
        public final JvActionNode ActionMinus = new JvActionNode(this);
        public final JvActionNode ActionTrash = new JvActionNode(this);
        public final JvActionNode ActionDetails = new JvActionNode(this);
        public final JvActionNode ActionAddAccount = new JvActionNode(this);
        public final JvActionNode ActionAddMedia = new JvActionNode(this);
        public final JvActionNode ActionAddDeposit = new JvActionNode(this);
        public final JvActionNode ActionPortfolioView = new JvActionNode(this);

        /** Membership points a promotion gives. */
        public static class DOPromoMembershipPoints extends JvNode {
            public final FtUUID MembershipPointId = new FtUUID(this);
            public final FtString MembershipPointName = new FtString(this);
            /**
             * Points are typed as currency rather than integer.
             */
            public final FtCurrency TotalPoints = new FtCurrency(this);

            public DOPromoMembershipPoints(JvNode parentNode) {
                super(parentNode);
            }
        }

        /**
         * One unit (or group of units) of a cart item: who it is for, its media codes, seats, validity
         * and wallet deposit.
         */
        public static class DOShopCartItemDetail extends JvDocument {
            /**
             * Position is stored as an integer on the detail, apart from its place in
             * ItemDetailList, so the two can differ.
             */
            public final FtInteger Position = new FtInteger(this);
            /**
             * The unit's portfolio, its group and the main portfolio are held separately, with
             * LinkToPortfolio as a flag beside them.
             */
            public final FtUUID PortfolioId = new FtUUID(this);
            public final FtString PortfolioGroup = new FtString(this);
            public final FtUUID MainPortfolioId = new FtUUID(this);
            public final FtBoolean LinkToPortfolio = new FtBoolean(this);
            /**
             * A unit can name its own account, held by id, code and name parts like the cart's
             * account, plus two counts for notes and biometric templates.
             */
            public final FtUUID AccountId = new FtUUID(this);
            public final FtString AccountCode = new FtString(this);
            public final FtString AccountName = new FtString(this);
            public final FtString AccountFirstName = new FtString(this);
            public final FtString AccountLastName = new FtString(this);
            public final FtInteger AccountNoteCount = new FtInteger(this);
            public final FtInteger AccountBioTemplateCount = new FtInteger(this);
            /**
             * Entries are the nested DOShopCartItem.DOBiometric, which adds no fields to the
             * top-level DOBiometric.
             */
            public final FtList<DOShopCartItem.DOBiometric> BiometricList =
                    new FtList<>(this, DOShopCartItem.DOBiometric.class);
            /** Codes of the new media to encode for this unit. */
            public final FtStringArray MediaCodeNew = new FtStringArray(this);
            /** Codes of existing media this unit is loaded on. */
            public final FtStringArray MediaCodeRef = new FtStringArray(this);
            public final FtString MediaData = new FtString(this);
            public final FtString MergeMediaCode = new FtString(this);
            public final FtUUID PluginId = new FtUUID(this);
            public final FtString TicketDescription = new FtString(this);
            /**
             * The validity and first-usage ranges are four FtDate fields, holding days without a
             * time, each stored independently.
             */
            public final FtDate ValidDateFrom = new FtDate(this);
            public final FtDate ValidDateTo = new FtDate(this);
            public final FtDate FirstUsageDateFrom = new FtDate(this);
            public final FtDate FirstUsageDateTo = new FtDate(this);
            public final FtCurrency WalletBalance = new FtCurrency(this);
            public final FtCurrency WalletDeposit = new FtCurrency(this);
            /**
             * The seat hold is one id for the unit, while the unit can hold several seats in
             * SeatList.
             */
            public final FtUUID SeatHoldId = new FtUUID(this);
            public final FtList<DOShopCartItem.DOCartSeat> SeatList =
                    new FtList<>(this, DOShopCartItem.DOCartSeat.class);
            /**
             * Chosen materials use DOSelectedMaterial, whose ProductBOMId and MaterialProductId
             * match the fields of DOProduct.DOMaterial.
             */
            public final FtList<DOSelectedMaterial> SelectedMaterialList =
                    new FtList<>(this, DOSelectedMaterial.class);
            public final FtList<DODiscount> ItemDiscountList = new FtList<>(this, DODiscount.class);
            public final FtList<DOUnitTax> DetailUnitTaxList = new FtList<>(this, DOUnitTax.class);
            /**
             * The fiscal details node is created with every detail, whatever the product.
             */
            public final DOSiaeFullDetail FiscalDetails = new DOSiaeFullDetail(this);

            public DOShopCartItemDetail() {
            }

            public DOShopCartItemDetail(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** An attribute option chosen for a cart item. */
        public static class DOProductOption extends JvDocument {
            /**
             * These fields repeat DOProduct.DOOption's id, names, ShowNameExt and OptionalPrice.
             * They add a code and translated name and description strings, and leave out the
             * translation lists and picture id.
             */
            public final FtUUID AttributeItemId = new FtUUID(this);
            public final FtString AttributeItemCode = new FtString(this);
            public final FtString AttributeItemName = new FtString(this);
            public final FtString AttributeItemNameExt = new FtString(this);
            public final FtString AttributeItemNameITL = new FtString(this);
            public final FtString AttributeItemDescITL = new FtString(this);
            public final FtBoolean ShowNameExt = new FtBoolean(this);
            public final FtCurrency OptionalPrice = new FtCurrency(this);

            public DOProductOption() {
            }

            public DOProductOption(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** A seat given to a cart item detail. */
        public static class DOCartSeat extends JvDocument {
            /**
             * SeatId has the same name and type as DOSeatMap.DOSeat.SeatId, and the seat's display
             * name is stored as its own string.
             */
            public final FtUUID SeatId = new FtUUID(this);
            public final FtString SeatName = new FtString(this);
            public final FtBoolean ManualPick = new FtBoolean(this);

            public DOCartSeat() {
            }

            public DOCartSeat(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** A biometric template captured for a cart item detail. */
        public static class DOBiometric extends com.alvorio.ticket.dataobject.DOBiometric {
            /**
             * This class shares its simple name with the top-level DOBiometric, so it extends that
             * class by its full name. Inside DOShopCartItem the short name means this nested
             * class, and naming it there would make the class extend itself.
             */
            public DOBiometric() {
            }

            public DOBiometric(JvNode parentNode) {
                super(parentNode);
            }
        }

        public DOShopCartItem() {
        }

        public DOShopCartItem(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** A media to encode for a cart item. */
    public static class DONewMedia extends JvDocument {
        /**
         * A new media carries its code, raw data, a print template id and an external system type,
         * all stored as given.
         */
        public final FtString MediaCode = new FtString(this);
        public final FtString MediaData = new FtString(this);
        public final FtUUID DocTemplateId = new FtUUID(this);
        public final FtLookup<LkSNExtSystemType> ExtSystemType = new FtLookup<>(this, LkSNExtSystemType.class);

        public DONewMedia() {
        }

        public DONewMedia(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** An open credit the cart settles. */
    public static class DOCreditItem extends JvDocument {
        /**
         * Each credit item ties an account id and a payment id to a currency amount.
         */
        public final FtUUID AccountId = new FtUUID(this);
        public final FtUUID PaymentId = new FtUUID(this);
        public final FtCurrency Amount = new FtCurrency(this);

        public DOCreditItem() {
        }

        public DOCreditItem(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * The reservation (sale) the cart belongs to: its status flags, amounts and the user's wishes for
     * the next save.
     */
    public static class DOReservation extends JvDocument {
        /**
         * The sale is held by id, code and status, plus a second sale id and code for the split
         * and the id of the original open tab.
         */
        public final FtUUID SaleId = new FtUUID(this);
        public final FtString SaleCode = new FtString(this);
        public final FtLookup<LkSNSaleStatus> SaleStatus = new FtLookup<>(this, LkSNSaleStatus.class);
        public final FtUUID SplitSaleId = new FtUUID(this);
        public final FtString SplitSaleCode = new FtString(this);
        public final FtUUID OriginalOpentabId = new FtUUID(this);
        public final FtBoolean AutoPurge = new FtBoolean(this);
        /**
         * Approved, Paid, Encoded, Printed and Validated record the state. DOSaleRef also has
         * Approved, Paid, Encoded and Validated, but it has Completed instead of Printed.
         */
        public final FtBoolean Approved = new FtBoolean(this);
        public final FtBoolean Paid = new FtBoolean(this);
        public final FtBoolean Encoded = new FtBoolean(this);
        public final FtBoolean Printed = new FtBoolean(this);
        public final FtBoolean Validated = new FtBoolean(this);
        /**
         * The Wished flags are independent booleans kept apart from the state flags above, and
         * setting one changes no state flag in this class.
         */
        public final FtBoolean WishedApproval = new FtBoolean(this);
        public final FtBoolean WishedDisapproval = new FtBoolean(this);
        public final FtBoolean WishedPayment = new FtBoolean(this);
        public final FtBoolean WishedDeposit = new FtBoolean(this);
        public final FtBoolean WishedEnc = new FtBoolean(this);
        public final FtBoolean WishedPrint = new FtBoolean(this);
        public final FtBoolean WishedValidation = new FtBoolean(this);
        public final FtBoolean WishedBatch = new FtBoolean(this);
        /**
         * A batch is recorded as a number and a day.
         */
        public final FtInteger BatchNumber = new FtInteger(this);
        public final FtDate BatchDate = new FtDate(this);
        public final FtBoolean SaleVoidIncludeFees = new FtBoolean(this);
        /**
         * The six amounts are stored as given; nothing here derives PaidAmount from PaymentList or
         * any amount from another.
         */
        public final FtCurrency PaidAmount = new FtCurrency(this);
        public final FtCurrency FeesAmount = new FtCurrency(this);
        public final FtCurrency SettledAmount = new FtCurrency(this);
        public final FtCurrency UsedAmount = new FtCurrency(this);
        public final FtCurrency VoidedTicketAmount = new FtCurrency(this);
        public final FtCurrency WalletDepositAmount = new FtCurrency(this);
        /**
         * The ticket and media counts are plain integers stored next to the amounts.
         */
        public final FtInteger VoidedTicketCount = new FtInteger(this);
        public final FtInteger ActiveUsedTicketCount = new FtInteger(this);
        public final FtInteger NotPrintedMediaCount = new FtInteger(this);
        public final FtInteger NoteCount = new FtInteger(this);
        /**
         * NewNote is a single string held apart from NoteCount, and nothing here changes the count
         * when it is set.
         */
        public final FtString NewNote = new FtString(this);
        public final FtDate VisitDateMin = new FtDate(this);
        /**
         * VoidWindowDays is an integer day count stored with VisitDateMin, and this class does no
         * date arithmetic with them.
         */
        public final FtInteger VoidWindowDays = new FtInteger(this);
        /**
         * Creation and last update are each recorded as a timestamp with the user's name and the
         * workstation's code and name, not by ids.
         */
        public final FtTimestamp CreateDateTime = new FtTimestamp(this);
        public final FtString CreateUserAccountName = new FtString(this);
        public final FtString CreateWorkstationCode = new FtString(this);
        public final FtString CreateWorkstationName = new FtString(this);
        public final FtTimestamp UpdateDateTime = new FtTimestamp(this);
        public final FtString UpdateUserAccountName = new FtString(this);
        public final FtString UpdateWorkstationCode = new FtString(this);
        public final FtString UpdateWorkstationName = new FtString(this);
        public final FtList<DOLinkedSaleRef> LinkedSaleList = new FtList<>(this, DOLinkedSaleRef.class);
        /**
         * Entries are the nested DOReservation.DOPaymentRecap, which adds no fields to the
         * top-level DOPaymentRecap and, like DOBiometric, has to extend it by its full name.
         */
        public final FtList<DOReservation.DOPaymentRecap> PaymentList =
                new FtList<>(this, DOReservation.DOPaymentRecap.class);

        /** A payment already made on the reservation. */
        public static class DOPaymentRecap extends com.alvorio.ticket.dataobject.DOPaymentRecap {
            public DOPaymentRecap() {
            }

            public DOPaymentRecap(JvNode parentNode) {
                super(parentNode);
            }
        }

        public DOReservation() {
        }

        public DOReservation(JvNode parentNode) {
            super(parentNode);
        }
    }

    public DOShopCart() {
    }

    /**
     * super(parentNode) returns before the field initializers run, so all the nodes and lists
     * above are built after the cart's parent is set.
     */
    public DOShopCart(JvNode parentNode) {
        super(parentNode);
    }
}
