/*
 * Declares one language's interface texts as a tree of nodes. DOLangItem is the root document,
 * each of its members is a group node built with the item as parent, and each group holds FtITL
 * text fields built with the group as parent. A text is therefore reached by naming its group and
 * then its field, as in Common.Save. DOAccount nests one group deeper (DOAccountCredit), and
 * DOLookup nests one subgroup per lookup table. LookupItem.getDescription reads from this tree: it
 * asks the lang item for the node at Lookup.<table>.<item> and uses it only when that node is an
 * FtITL that is not null.
 */
package com.alvorio.dataobject;

import com.alvorio.cl.document.FtITL;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/**
 * The texts of the user interface as the server sends them: a DOLangItem holds one language's
 * texts in groups (Common, Account, ...) and the lookup descriptions under Lookup.
 * A text not sent shows its own name.
 */
public class DOWsLang {
    /**
     * The root of one language's texts. It extends JvDocument and can be built with no parent,
     * while every group class below has only a parent constructor and receives this item as its
     * parent. Each group field is named like its class without the DO prefix, for example Common
     * for DOCommon and SaleChannel for DOSaleChannel.
     */
    public static class DOLangItem extends JvDocument {
        /**
         * An FtString, not an FtITL, so it holds plain text rather than a translatable value.
         * LookupItem's FtITL test would never accept this node as a description.
         */
        public final FtString LanguageAK = new FtString(this);
        /**
         * Every group is created here during construction, so the whole tree exists as soon as a
         * DOLangItem is made. A node exists for every declared text whether or not the server sent
         * one, which is why LookupItem tests isNull before using a text.
         */
        public final DOAccessPoint AccessPoint = new DOAccessPoint(this);
        public final DOAccount Account = new DOAccount(this);
        public final DOAction Action = new DOAction(this);
        public final DOAuth Auth = new DOAuth(this);
        public final DOBiometric Biometric = new DOBiometric(this);
        public final DOBox Box = new DOBox(this);
        public final DOCategory Category = new DOCategory(this);
        public final DOCommon Common = new DOCommon(this);
        public final DODocTemplate DocTemplate = new DODocTemplate(this);
        public final DOEntitlement Entitlement = new DOEntitlement(this);
        public final DOEvent Event = new DOEvent(this);
        public final DOFramework Framework = new DOFramework(this);
        public final DOInstallment Installment = new DOInstallment(this);
        /**
         * The only group that LookupItem.getDescription searches, because the path it builds
         * always begins with "Lookup.". A text stored under the same name in another group is
         * never used as a lookup item's description.
         */
        public final DOLookup Lookup = new DOLookup(this);
        public final DOMedia Media = new DOMedia(this);
        public final DOOpenTab OpenTab = new DOOpenTab(this);
        public final DOPayment Payment = new DOPayment(this);
        public final DOPerformance Performance = new DOPerformance(this);
        public final DOPlugin Plugin = new DOPlugin(this);
        public final DOPortfolio Portfolio = new DOPortfolio(this);
        public final DOProduct Product = new DOProduct(this);
        public final DOReceipt Receipt = new DOReceipt(this);
        public final DOReservation Reservation = new DOReservation(this);
        public final DOResource Resource = new DOResource(this);
        public final DORight Right = new DORight(this);
        public final DOSale Sale = new DOSale(this);
        public final DOSaleChannel SaleChannel = new DOSaleChannel(this);
        public final DOSeat Seat = new DOSeat(this);
        /**
         * Inside DOLangItem this field hides java.lang.System for simple names used in
         * expressions. Code added to this class must write java.lang.System in full to reach the
         * platform class; the other classes of this file are not affected.
         */
        public final DOSystem System = new DOSystem(this);
        public final DOTicket Ticket = new DOTicket(this);
        public final DOVoucher Voucher = new DOVoucher(this);

        /**
         * Builds a free-standing language item, the only node class in this file that can be made
         * without a parent.
         */
        public DOLangItem() {
        }

        /**
         * Places the item under an existing node; its groups are still built with the item itself
         * as their parent.
         */
        public DOLangItem(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * Holds two texts and no subgroups. Its path from the lang item is AccessPoint, then the text
     * name.
     */
    public static class DOAccessPoint extends JvNode {
        public final FtITL AccessPoints = new FtITL(this);
        public final FtITL WaitingForTicket = new FtITL(this);

        /**
         * Passes the parent up so the node takes its place in the tree. Every group class in this
         * file has only this constructor, so none can be built outside a DOLangItem.
         */
        public DOAccessPoint(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * Mixes plain texts with one subgroup, Credit. A credit text therefore sits two steps below
     * this group (Account, then Credit, then the text), while a text such as AccountNotFound sits
     * one step below.
     */
    public static class DOAccount extends JvNode {
        /**
         * The group and one of its texts share the name Account. Seen from the lang item the text
         * is Account.Account, a different node from the group itself.
         */
        public final FtITL Account = new FtITL(this);
        public final FtITL AccountAddFunction = new FtITL(this);
        public final FtITL AccountDisabledError = new FtITL(this);
        public final FtITL AccountNotFound = new FtITL(this);
        public final FtITL AccountsFound = new FtITL(this);
        public final FtITL AddToCartHint = new FtITL(this);
        public final FtITL AnonymousAccount = new FtITL(this);
        /**
         * Built with this DOAccount as its parent, which places the whole DOAccountCredit group
         * inside Account rather than directly under the lang item.
         */
        public final DOAccountCredit Credit = new DOAccountCredit(this);
        public final FtITL DepositActionHint = new FtITL(this);
        public final FtITL Location = new FtITL(this);
        public final FtITL MainAccount = new FtITL(this);
        public final FtITL MediaLinkedToAnotherAccountError = new FtITL(this);
        public final FtITL MorePortfolioWarning = new FtITL(this);
        public final FtITL NewAccount = new FtITL(this);
        public final FtITL NewOrganization = new FtITL(this);
        public final FtITL NewPerson = new FtITL(this);
        public final FtITL OpArea = new FtITL(this);
        public final FtITL Organization = new FtITL(this);
        public final FtITL Person = new FtITL(this);
        public final FtITL Persons = new FtITL(this);
        public final FtITL RelationRemoveConfirm = new FtITL(this);
        public final FtITL Relations = new FtITL(this);
        public final FtITL SaleChannelActionHint = new FtITL(this);
        public final FtITL SaveAndNewHint = new FtITL(this);
        public final FtITL SearchAccount = new FtITL(this);
        public final FtITL SetMembership = new FtITL(this);
        /**
         * DOPortfolio also declares a SetMembershipHint. The two are separate nodes
         * (Account.SetMembershipHint and Portfolio.SetMembershipHint) and can hold different
         * texts.
         */
        public final FtITL SetMembershipHint = new FtITL(this);
        public final FtITL TaxExemptActionHint = new FtITL(this);
        public final FtITL TaxExemptApprovedError = new FtITL(this);
        public final FtITL TaxExemptCertificateCode = new FtITL(this);
        public final FtITL TaxExemptExpiredError = new FtITL(this);

        public DOAccount(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * Reached only through DOAccount.Credit; DOLangItem has no member of this class, so the group
     * has no path of its own from the root.
     */
    public static class DOAccountCredit extends JvNode {
        public final FtITL AdvancedPayment = new FtITL(this);
        /**
         * A text named Credit inside the group that is also named Credit, so from the lang item
         * its path is Account.Credit.Credit.
         */
        public final FtITL Credit = new FtITL(this);
        public final FtITL ErrorDepositInsufficient = new FtITL(this);
        public final FtITL ErrorItemLimit = new FtITL(this);
        public final FtITL ErrorNoCreditLine = new FtITL(this);
        public final FtITL ErrorOutstandingDebts = new FtITL(this);
        public final FtITL ErrorTotalCreditWithName = new FtITL(this);
        public final FtITL ErrorTransactionLimit = new FtITL(this);
        public final FtITL IndividualVoucherCode = new FtITL(this);
        public final FtITL NoExpiration = new FtITL(this);
        public final FtITL NoVoucherToPrintError = new FtITL(this);
        public final FtITL SettlementAlreadyPaid = new FtITL(this);
        public final FtITL SettlementWarningMsg = new FtITL(this);
        public final FtITL TotalAvailable = new FtITL(this);
        /**
         * DOCommon has its own Unsettled text. This one belongs to the credit group, so changing
         * it leaves Common.Unsettled as it was.
         */
        public final FtITL Unsettled = new FtITL(this);
        public final FtITL VoucherCannotRedeem = new FtITL(this);
        public final FtITL VoucherNotExists_Create = new FtITL(this);
        /**
         * The voucher texts from here to VoucherValidityError belong to the credit group, apart
         * from the DOVoucher group that the lang item holds.
         */
        public final FtITL VoucherPrintAction = new FtITL(this);
        public final FtITL VoucherPrintConfirm = new FtITL(this);
        public final FtITL VoucherPrintProgress = new FtITL(this);
        public final FtITL VoucherRedeemAction = new FtITL(this);
        public final FtITL VoucherRedeemNotEnabledError = new FtITL(this);
        public final FtITL VoucherValidityError = new FtITL(this);

        public DOAccountCredit(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * Holds four texts with no subgroups. Send and SendEmail are separate fields, so each can be
     * worded on its own.
     */
    public static class DOAction extends JvNode {
        public final FtITL AddMember = new FtITL(this);
        public final FtITL EmailSent = new FtITL(this);
        public final FtITL Send = new FtITL(this);
        public final FtITL SendEmail = new FtITL(this);

        public DOAction(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * Holds texts for an authorisation exchange. Approved and Error share their names with texts
     * in DOCommon but are separate nodes, so a change to Common.Error does not reach Auth.Error.
     */
    public static class DOAuth extends JvNode {
        public final FtITL Approved = new FtITL(this);
        public final FtITL CardUnreadable = new FtITL(this);
        public final FtITL Declined = new FtITL(this);
        public final FtITL DeviceNotFound = new FtITL(this);
        public final FtITL DeviceTimeout = new FtITL(this);
        public final FtITL Error = new FtITL(this);
        public final FtITL Failed = new FtITL(this);
        public final FtITL PleaseSign = new FtITL(this);
        public final FtITL ProcessRequest = new FtITL(this);
        public final FtITL RequestQueued = new FtITL(this);
        public final FtITL SendRequest = new FtITL(this);
        public final FtITL UserCancelled = new FtITL(this);
        public final FtITL Voided = new FtITL(this);
        public final FtITL WaitDeviceData = new FtITL(this);
        public final FtITL WaitDeviceSignature = new FtITL(this);

        public DOAuth(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * Biometric is both the group's name and one of its texts, which sits at Biometric.Biometric
     * from the lang item.
     */
    public static class DOBiometric extends JvNode {
        public final FtITL Biometric = new FtITL(this);
        public final FtITL BiometricRequired = new FtITL(this);
        public final FtITL DeleteHint = new FtITL(this);
        public final FtITL DeleteWarningMsg = new FtITL(this);
        public final FtITL Enroll = new FtITL(this);
        public final FtITL EnrollHint = new FtITL(this);
        public final FtITL Enrollment = new FtITL(this);
        public final FtITL VerificationFailed = new FtITL(this);
        public final FtITL VerificationResult = new FtITL(this);
        public final FtITL VerificationSuccess = new FtITL(this);
        public final FtITL Verify = new FtITL(this);
        public final FtITL VerifyHint = new FtITL(this);

        public DOBiometric(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * Box is again both the group and one of its texts (Box.Box).
     */
    public static class DOBox extends JvNode {
        public final FtITL BagNumber = new FtITL(this);
        public final FtITL BagNumberErrorLength = new FtITL(this);
        public final FtITL BagNumberHint = new FtITL(this);
        public final FtITL BagNumberMandatory = new FtITL(this);
        public final FtITL Box = new FtITL(this);
        public final FtITL BoxMaintenance = new FtITL(this);
        public final FtITL BoxNewFiscalDateDetected = new FtITL(this);
        public final FtITL BoxReceipt = new FtITL(this);
        public final FtITL BoxReopenConfirmMsg = new FtITL(this);
        public final FtITL CashAdd = new FtITL(this);
        public final FtITL CashLift = new FtITL(this);
        /**
         * CashLimitAlert_Message, CashLimitAlert_Subtitle and CashLimitAlert_Title are three
         * sibling texts that share a prefix. The underscore is part of each field name and does
         * not open a subgroup.
         */
        public final FtITL CashLimitAlert_Message = new FtITL(this);
        public final FtITL CashLimitAlert_Subtitle = new FtITL(this);
        public final FtITL CashLimitAlert_Title = new FtITL(this);
        public final FtITL ConfirmFinalClose = new FtITL(this);
        public final FtITL Deposits = new FtITL(this);
        public final FtITL ErrorBagNotNumeric = new FtITL(this);
        public final FtITL ErrorFundValueNotValid = new FtITL(this);
        public final FtITL ErrorUserCannotOverrite = new FtITL(this);
        public final FtITL ErrorUserCannotSeeExpectedAmount = new FtITL(this);
        public final FtITL FinalClose = new FtITL(this);
        public final FtITL NoOperations = new FtITL(this);
        public final FtITL OverShort = new FtITL(this);
        public final FtITL PrintAgain = new FtITL(this);
        public final FtITL StartingFund = new FtITL(this);
        public final FtITL StartingFundConfirmation = new FtITL(this);
        public final FtITL WarnBoxNewFiscalDate = new FtITL(this);

        public DOBox(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * Holds a single text named like its group, reached as Category.Category.
     */
    public static class DOCategory extends JvNode {
        public final FtITL Category = new FtITL(this);

        public DOCategory(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * The largest group. Its fields run in name order with upper case before lower case, so
     * EWallet comes before EmailAddress, PPU before Parameters and TDSSN before Table. Several
     * names here also appear in other groups (Error in Auth, Table in OpenTab, Balance and Exit in
     * Ticket, TaxExempt in Sale), and each of these is a separate node under its own group.
     */
    public static class DOCommon extends JvNode {
        public final FtITL Abort = new FtITL(this);
        public final FtITL AccountRequired = new FtITL(this);
        /**
         * Active, Completed, Warning and Error share their names with items of LkCommonStatus.
         * However, LookupItem looks only under Lookup, so for LkCommonStatus.Active it asks for
         * Lookup.CommonStatus.Active and never for this Common.Active. DOLookup declares no
         * CommonStatus group.
         */
        public final FtITL Active = new FtITL(this);
        public final FtITL Add = new FtITL(this);
        public final FtITL AddNoteHint = new FtITL(this);
        public final FtITL AddToCart = new FtITL(this);
        public final FtITL AddToFavourites = new FtITL(this);
        public final FtITL AdvFilters = new FtITL(this);
        public final FtITL All = new FtITL(this);
        public final FtITL Amount = new FtITL(this);
        public final FtITL Amounts = new FtITL(this);
        public final FtITL Apply = new FtITL(this);
        public final FtITL Approved = new FtITL(this);
        public final FtITL AreYouSure = new FtITL(this);
        public final FtITL BackOffice = new FtITL(this);
        public final FtITL Balance = new FtITL(this);
        public final FtITL BarcodeNotFound = new FtITL(this);
        public final FtITL BarcodeTooShortError = new FtITL(this);
        public final FtITL Blocked = new FtITL(this);
        public final FtITL Browser = new FtITL(this);
        public final FtITL CashDrawerOpenFunction = new FtITL(this);
        public final FtITL CashDrawerOpenLog = new FtITL(this);
        public final FtITL ChangePassword = new FtITL(this);
        public final FtITL ChangeResAccountError = new FtITL(this);
        public final FtITL CheckRequiredFields = new FtITL(this);
        public final FtITL Checkout = new FtITL(this);
        public final FtITL Clear = new FtITL(this);
        public final FtITL Close = new FtITL(this);
        public final FtITL Code = new FtITL(this);
        public final FtITL Completed = new FtITL(this);
        public final FtITL Confirm = new FtITL(this);
        public final FtITL ConfirmCashDrawerOpen = new FtITL(this);
        public final FtITL ConfirmDelete = new FtITL(this);
        public final FtITL Connected = new FtITL(this);
        public final FtITL ConnectionError = new FtITL(this);
        public final FtITL Copy = new FtITL(this);
        public final FtITL Created = new FtITL(this);
        public final FtITL CreationDate = new FtITL(this);
        public final FtITL CreditLimit = new FtITL(this);
        public final FtITL DateRange = new FtITL(this);
        public final FtITL DateTime = new FtITL(this);
        public final FtITL Default = new FtITL(this);
        public final FtITL Delete = new FtITL(this);
        public final FtITL Deposit = new FtITL(this);
        public final FtITL Description = new FtITL(this);
        public final FtITL Details = new FtITL(this);
        public final FtITL Display = new FtITL(this);
        public final FtITL Document = new FtITL(this);
        public final FtITL DuplicateDialogQuestion = new FtITL(this);
        public final FtITL EWallet = new FtITL(this);
        public final FtITL EmailAddress = new FtITL(this);
        public final FtITL EmptyShopCart = new FtITL(this);
        public final FtITL EmptyShopCartConfirm = new FtITL(this);
        public final FtITL Error = new FtITL(this);
        public final FtITL ExclusiveUse = new FtITL(this);
        public final FtITL Exit = new FtITL(this);
        public final FtITL ExitHint = new FtITL(this);
        public final FtITL Expiration = new FtITL(this);
        public final FtITL ExtFiscalSystem = new FtITL(this);
        public final FtITL ExtSystem = new FtITL(this);
        public final FtITL Extra = new FtITL(this);
        public final FtITL Fees = new FtITL(this);
        public final FtITL FirstUsageFrom = new FtITL(this);
        public final FtITL FirstUsageFromTo = new FtITL(this);
        public final FtITL FirstUsageTo = new FtITL(this);
        public final FtITL FiscalDate = new FtITL(this);
        public final FtITL ForeignCurrencyAmount = new FtITL(this);
        public final FtITL ForeignCurrencyExchange = new FtITL(this);
        public final FtITL Format = new FtITL(this);
        public final FtITL From = new FtITL(this);
        public final FtITL FromDate = new FtITL(this);
        public final FtITL GeneralAdmission = new FtITL(this);
        public final FtITL GenericError = new FtITL(this);
        public final FtITL Import = new FtITL(this);
        public final FtITL InPark = new FtITL(this);
        public final FtITL Info = new FtITL(this);
        public final FtITL InsertBarcode = new FtITL(this);
        public final FtITL InsertDiscount = new FtITL(this);
        public final FtITL InvalidAmount = new FtITL(this);
        public final FtITL InvalidEmailError = new FtITL(this);
        public final FtITL InvalidValue = new FtITL(this);
        public final FtITL Items = new FtITL(this);
        public final FtITL Language = new FtITL(this);
        public final FtITL LastTransaction = new FtITL(this);
        public final FtITL LastUpdate = new FtITL(this);
        public final FtITL Loading = new FtITL(this);
        public final FtITL LockInfo = new FtITL(this);
        public final FtITL LockedBy = new FtITL(this);
        /**
         * A text named Lookup inside Common, not the DOLookup group of the lang item. LookupItem's
         * path starts at the lang item's own Lookup member, so this text never lies on that path.
         */
        public final FtITL Lookup = new FtITL(this);
        /**
         * MainCurrencyAmount and ForeignCurrencyAmount are plain texts. The descriptions of
         * LkCurrencyType items (Main, Foreign) would be searched under Lookup.CurrencyType, not
         * here.
         */
        public final FtITL MainCurrencyAmount = new FtITL(this);
        public final FtITL ManualInput = new FtITL(this);
        public final FtITL ManualRewardPoints = new FtITL(this);
        public final FtITL ManualRewardPointsHint = new FtITL(this);
        public final FtITL MaxDateRangeDaysExceeded = new FtITL(this);
        public final FtITL Media = new FtITL(this);
        public final FtITL MediaAddFunction = new FtITL(this);
        public final FtITL MediaAddFunctionHint = new FtITL(this);
        public final FtITL MediaAlreadyAssigned = new FtITL(this);
        public final FtITL MediaAlreadyExists = new FtITL(this);
        public final FtITL MediaCode = new FtITL(this);
        public final FtITL MediaCodes = new FtITL(this);
        public final FtITL MediaIsVoided = new FtITL(this);
        public final FtITL MediaLookup = new FtITL(this);
        public final FtITL MediaNotFound = new FtITL(this);
        public final FtITL MediaRecycleAction = new FtITL(this);
        public final FtITL MediaRecycleActionHint = new FtITL(this);
        public final FtITL MediaRecycleActionShort = new FtITL(this);
        public final FtITL MediaReissueAction = new FtITL(this);
        public final FtITL MediaReissueActionHint = new FtITL(this);
        public final FtITL MediaReissueActionSaleHint = new FtITL(this);
        public final FtITL MediaReissueActionShort = new FtITL(this);
        public final FtITL MediaRequired = new FtITL(this);
        public final FtITL MediaTopupAction = new FtITL(this);
        public final FtITL MediaTopupActionHint = new FtITL(this);
        public final FtITL MediaTopupActionShort = new FtITL(this);
        public final FtITL Medias = new FtITL(this);
        public final FtITL Membership = new FtITL(this);
        public final FtITL Messages = new FtITL(this);
        public final FtITL MetaFieldMultipleMaskError = new FtITL(this);
        public final FtITL MetaFieldRandomRegenerate = new FtITL(this);
        public final FtITL MinimumAmount = new FtITL(this);
        public final FtITL Missing = new FtITL(this);
        public final FtITL New = new FtITL(this);
        public final FtITL NewMedia = new FtITL(this);
        public final FtITL NewNote = new FtITL(this);
        public final FtITL No = new FtITL(this);
        public final FtITL NoItems = new FtITL(this);
        public final FtITL NoMatchFound = new FtITL(this);
        public final FtITL NoValidMembershipWarning = new FtITL(this);
        public final FtITL None = new FtITL(this);
        public final FtITL NotPrinted = new FtITL(this);
        public final FtITL NotSelected = new FtITL(this);
        public final FtITL NotSet = new FtITL(this);
        public final FtITL Note = new FtITL(this);
        public final FtITL Notes = new FtITL(this);
        public final FtITL NotificationCenter = new FtITL(this);
        public final FtITL NotificationEmptyMsg = new FtITL(this);
        public final FtITL NotificationToggleHint = new FtITL(this);
        public final FtITL NotificationToggleTitle = new FtITL(this);
        public final FtITL Number = new FtITL(this);
        public final FtITL OffLine = new FtITL(this);
        public final FtITL OfflineLoginReconcileError = new FtITL(this);
        public final FtITL Ok = new FtITL(this);
        public final FtITL OperationNotAuthorized = new FtITL(this);
        public final FtITL Options = new FtITL(this);
        public final FtITL Other = new FtITL(this);
        public final FtITL PPU = new FtITL(this);
        public final FtITL Parameters = new FtITL(this);
        public final FtITL Password = new FtITL(this);
        public final FtITL PasswordMismatch = new FtITL(this);
        public final FtITL PasswordNew = new FtITL(this);
        public final FtITL PasswordNewRepeat = new FtITL(this);
        public final FtITL PasswordOld = new FtITL(this);
        public final FtITL PermissionDenied = new FtITL(this);
        public final FtITL PickAnOption = new FtITL(this);
        public final FtITL Picture = new FtITL(this);
        public final FtITL PleaseEnterAmountToAdd = new FtITL(this);
        public final FtITL PleaseEnterBarcode = new FtITL(this);
        public final FtITL PleaseEnterBarcodeOrTDSSN = new FtITL(this);
        public final FtITL PleaseWait = new FtITL(this);
        public final FtITL Portfolio = new FtITL(this);
        public final FtITL PortfolioGroup = new FtITL(this);
        public final FtITL PortfolioMedias = new FtITL(this);
        public final FtITL PortfolioMerge = new FtITL(this);
        public final FtITL PortfolioMergeActionHint = new FtITL(this);
        public final FtITL PortfolioMergeActionShort = new FtITL(this);
        public final FtITL PortfolioSettleActionHint = new FtITL(this);
        public final FtITL PortfolioSettleActionShort = new FtITL(this);
        public final FtITL PortfolioTickets = new FtITL(this);
        public final FtITL Portfolios = new FtITL(this);
        public final FtITL PrimaryTicketRequired = new FtITL(this);
        public final FtITL Print = new FtITL(this);
        public final FtITL PrintAtHome = new FtITL(this);
        public final FtITL PrintingTicket = new FtITL(this);
        public final FtITL PrintingTickets = new FtITL(this);
        public final FtITL ProductTypeSearch = new FtITL(this);
        public final FtITL Profile = new FtITL(this);
        public final FtITL Promo = new FtITL(this);
        public final FtITL QtyDifferentFromZero = new FtITL(this);
        public final FtITL Quantity = new FtITL(this);
        public final FtITL QuantityMax = new FtITL(this);
        public final FtITL QuantityMin = new FtITL(this);
        public final FtITL Recap = new FtITL(this);
        public final FtITL Remove = new FtITL(this);
        public final FtITL Replace = new FtITL(this);
        public final FtITL Restart = new FtITL(this);
        public final FtITL RestartHint = new FtITL(this);
        public final FtITL Retry = new FtITL(this);
        public final FtITL RetryQuestion = new FtITL(this);
        public final FtITL ReuseMedia = new FtITL(this);
        public final FtITL Sale = new FtITL(this);
        public final FtITL SaleVoidHint = new FtITL(this);
        public final FtITL Sales = new FtITL(this);
        public final FtITL Save = new FtITL(this);
        public final FtITL SaveAndNew = new FtITL(this);
        public final FtITL SaveSuccessMsg = new FtITL(this);
        public final FtITL Saving = new FtITL(this);
        public final FtITL Search = new FtITL(this);
        public final FtITL SearchNoRecFound = new FtITL(this);
        public final FtITL SelectOneOption = new FtITL(this);
        public final FtITL Serial = new FtITL(this);
        public final FtITL Settled = new FtITL(this);
        public final FtITL Settlement = new FtITL(this);
        public final FtITL ShopCart = new FtITL(this);
        public final FtITL ShopCartDetail = new FtITL(this);
        public final FtITL Source = new FtITL(this);
        public final FtITL Start = new FtITL(this);
        public final FtITL StationLock = new FtITL(this);
        public final FtITL StationLockHint = new FtITL(this);
        public final FtITL Statistics = new FtITL(this);
        public final FtITL Status = new FtITL(this);
        public final FtITL SubTotal = new FtITL(this);
        public final FtITL Supervisor = new FtITL(this);
        public final FtITL SupervisorLogin = new FtITL(this);
        public final FtITL SurveySetup = new FtITL(this);
        public final FtITL Syncronize = new FtITL(this);
        /**
         * TDSSN is a field name used as it stands; it appears with the barcode prompts
         * PleaseEnterBarcodeOrTDSSN, which are separate texts.
         */
        public final FtITL TDSSN = new FtITL(this);
        public final FtITL Table = new FtITL(this);
        public final FtITL Tax = new FtITL(this);
        public final FtITL TaxExempt = new FtITL(this);
        public final FtITL TaxExemptAction = new FtITL(this);
        public final FtITL TicketPerformanceAction = new FtITL(this);
        public final FtITL TicketPerformanceActionHint = new FtITL(this);
        public final FtITL TicketRenewAction = new FtITL(this);
        public final FtITL TicketRenewActionHint = new FtITL(this);
        public final FtITL TicketRenewActionShort = new FtITL(this);
        public final FtITL TicketUpgradeAction = new FtITL(this);
        public final FtITL TicketUpgradeActionHint = new FtITL(this);
        public final FtITL TicketUpgradeActionShort = new FtITL(this);
        public final FtITL TicketVoidAction = new FtITL(this);
        public final FtITL TicketVoidActionHint = new FtITL(this);
        public final FtITL TicketVoidActionShort = new FtITL(this);
        public final FtITL To = new FtITL(this);
        public final FtITL ToDate = new FtITL(this);
        public final FtITL Today = new FtITL(this);
        public final FtITL ToggleHiddenProducts = new FtITL(this);
        public final FtITL ToolbarClearOptionDesc = new FtITL(this);
        public final FtITL ToolbarSaveOptionDesc = new FtITL(this);
        public final FtITL Total = new FtITL(this);
        public final FtITL Transaction = new FtITL(this);
        public final FtITL Transactions = new FtITL(this);
        public final FtITL Type = new FtITL(this);
        public final FtITL Unknown = new FtITL(this);
        public final FtITL Unlimited = new FtITL(this);
        public final FtITL Unsettled = new FtITL(this);
        public final FtITL UpQueueLOG = new FtITL(this);
        public final FtITL UpQueueTRN = new FtITL(this);
        public final FtITL UpSell = new FtITL(this);
        public final FtITL UpgradeListEmptyError = new FtITL(this);
        public final FtITL Use = new FtITL(this);
        public final FtITL User = new FtITL(this);
        public final FtITL UserName = new FtITL(this);
        public final FtITL ValidFrom = new FtITL(this);
        public final FtITL ValidFromTo = new FtITL(this);
        public final FtITL ValidTo = new FtITL(this);
        public final FtITL Validity = new FtITL(this);
        public final FtITL Void = new FtITL(this);
        public final FtITL Voucher = new FtITL(this);
        public final FtITL WaitingForScan = new FtITL(this);
        public final FtITL WalletDepositError = new FtITL(this);
        public final FtITL Warning = new FtITL(this);
        public final FtITL Welcome = new FtITL(this);
        public final FtITL Workstation = new FtITL(this);
        public final FtITL Yes = new FtITL(this);

        public DOCommon(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * Receipt here and Receipt in DOReceipt are two nodes, DocTemplate.Receipt and
     * Receipt.Receipt. The same holds for the other receipt texts split between the two groups.
     */
    public static class DODocTemplate extends JvNode {
        public final FtITL AutoGenDoc = new FtITL(this);
        public final FtITL DocTemplate = new FtITL(this);
        public final FtITL OrderConfirmation = new FtITL(this);
        public final FtITL PleaseSelectMediaTemplate = new FtITL(this);
        public final FtITL Receipt = new FtITL(this);
        public final FtITL Reports = new FtITL(this);
        public final FtITL TrnReceipt = new FtITL(this);

        public DODocTemplate(JvNode parentNode) {
            super(parentNode);
        }
    }

    public static class DOEntitlement extends JvNode {
        public final FtITL Override = new FtITL(this);

        public DOEntitlement(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * Holds two texts, one of them named like the group (Event.Event).
     */
    public static class DOEvent extends JvNode {
        public final FtITL Event = new FtITL(this);
        public final FtITL Events = new FtITL(this);

        public DOEvent(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * Holds a single text, WaitingInit. It still needs a class of its own so that the text has a
     * group on its path.
     */
    public static class DOFramework extends JvNode {
        public final FtITL WaitingInit = new FtITL(this);

        public DOFramework(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * Holds eighteen texts and no subgroups. Pairs such as ContractCancelHint and
     * ContractCancelShort are separate fields, so each variant is its own text.
     */
    public static class DOInstallment extends JvNode {
        public final FtITL AddCreditCard = new FtITL(this);
        public final FtITL AmountDueToday = new FtITL(this);
        public final FtITL ContractCancelHint = new FtITL(this);
        public final FtITL ContractCancelShort = new FtITL(this);
        public final FtITL ContractVoidHint = new FtITL(this);
        public final FtITL ContractVoidShort = new FtITL(this);
        public final FtITL DownPayment = new FtITL(this);
        public final FtITL InstallmentBilling = new FtITL(this);
        public final FtITL InstallmentContract = new FtITL(this);
        public final FtITL InstallmentContractCard = new FtITL(this);
        public final FtITL InstallmentContracts = new FtITL(this);
        public final FtITL InstallmentPlan = new FtITL(this);
        public final FtITL InstallmentProducts = new FtITL(this);
        public final FtITL Installments = new FtITL(this);
        public final FtITL NonInstallmentProducts = new FtITL(this);
        public final FtITL ProcessingFees = new FtITL(this);
        public final FtITL ShopCartCommonPlanError = new FtITL(this);
        public final FtITL TotalFinanced = new FtITL(this);

        public DOInstallment(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * Holds language texts for lookup items, with one subgroup per lookup table.
     * LookupItem.getTableName drops a leading LkSN or Lk from the table's class name, and getName
     * gives the constant's field name. So for a constant SaleVoid in a class LkSNTransactionType,
     * getDescription asks for Lookup.TransactionType.SaleVoid, the path spelled out by this
     * member, its TransactionType group and that group's SaleVoid text.
     */
    public static class DOLookup extends JvNode {
        /**
         * This member is a group node, not an FtITL, so the path Lookup.PaymentCardType on its own
         * never passes LookupItem's FtITL test. Only a text one level down, such as
         * Lookup.PaymentCardType.CreditCards, can pass it.
         */
        public final DOLookupPaymentCardType PaymentCardType = new DOLookupPaymentCardType(this);
        public final DOLookupSaleAccountType SaleAccountType = new DOLookupSaleAccountType(this);
        public final DOLookupTransactionType TransactionType = new DOLookupTransactionType(this);

        public DOLookup(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * Texts exist here only for the items named by these fields. LookupItem falls back to an
     * item's own description whenever the node it gets is not a non-null FtITL.
     */
    public static class DOLookupPaymentCardType extends JvNode {
        public final FtITL CreditCards = new FtITL(this);

        public DOLookupPaymentCardType(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * Holds one text, Owner, the path Lookup.SaleAccountType.Owner for a SaleAccountType item
     * whose constant is named Owner.
     */
    public static class DOLookupSaleAccountType extends JvNode {
        public final FtITL Owner = new FtITL(this);

        public DOLookupSaleAccountType(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * The path ends with the constant's name, so a text here is used only by an item whose
     * constant has exactly that name. An item held in no constant is named by its code, for
     * example "7", and a Java field cannot be named 7. getHtmlDescription then escapes the chosen
     * text, so "Split & join" is returned as "Split &amp; join".
     */
    public static class DOLookupTransactionType extends JvNode {
        public final FtITL DepositOnAccount = new FtITL(this);
        public final FtITL GoodsReturn = new FtITL(this);
        public final FtITL PayPerUse = new FtITL(this);
        /**
         * Separate from DOPortfolio.PortfolioSettlement. This one is
         * Lookup.TransactionType.PortfolioSettlement, the path that a TransactionType item of that
         * name resolves to.
         */
        public final FtITL PortfolioSettlement = new FtITL(this);
        public final FtITL SaleVoid = new FtITL(this);
        public final FtITL Split = new FtITL(this);
        /**
         * SplitHint lies on a lookup path only if some TransactionType constant is itself named
         * SplitHint. Otherwise no item reaches it through getDescription.
         */
        public final FtITL SplitHint = new FtITL(this);
        public final FtITL TicketPerformance = new FtITL(this);

        public DOLookupTransactionType(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * Media is the group here. The texts in DOCommon with Media in their names, such as
     * MediaNotFound and MediaCode, are separate nodes under Common.
     */
    public static class DOMedia extends JvNode {
        public final FtITL EmptyMediaCodeError = new FtITL(this);
        public final FtITL ExtMediaCodeError = new FtITL(this);
        public final FtITL MadiaCodeFoundInExtMedia = new FtITL(this);
        public final FtITL MediaCodeAlreadyUsed = new FtITL(this);
        public final FtITL MediaStatusNotValid = new FtITL(this);
        public final FtITL ReissueNotAllowed = new FtITL(this);
        public final FtITL SelectMediaCode = new FtITL(this);
        public final FtITL UnknownMediaCode = new FtITL(this);

        public DOMedia(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * OpenTab is also the name of a text field of DORight. The group here is DOLangItem.OpenTab,
     * while the text there is Right.OpenTab. Table here and Common.Table are two separate nodes as
     * well.
     */
    public static class DOOpenTab extends JvNode {
        public final FtITL FilterAvailable = new FtITL(this);
        public final FtITL FilterInUse = new FtITL(this);
        public final FtITL FilterNotSeated = new FtITL(this);
        public final FtITL FilterSeated = new FtITL(this);
        public final FtITL LoadOpentabError = new FtITL(this);
        public final FtITL NewTabDetails = new FtITL(this);
        public final FtITL NumberInParty = new FtITL(this);
        public final FtITL OpenTabs = new FtITL(this);
        public final FtITL OpentabCheckoutActionHint = new FtITL(this);
        public final FtITL OpentabDeleteActionHint = new FtITL(this);
        public final FtITL OpentabNewActionHint = new FtITL(this);
        public final FtITL OpentabShopcartActionHint = new FtITL(this);
        public final FtITL PartySeats = new FtITL(this);
        public final FtITL ReloadSaleTab = new FtITL(this);
        public final FtITL ReplaceCartOpenTab = new FtITL(this);
        public final FtITL Table = new FtITL(this);
        public final FtITL Tables = new FtITL(this);
        public final FtITL TotalOpentabs = new FtITL(this);
        public final FtITL TotalTables = new FtITL(this);
        public final FtITL Waiter = new FtITL(this);

        public DOOpenTab(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * PaidAmount also appears in DOReservation, and each group keeps its own copy. Payment is both
     * the group and one of its texts (Payment.Payment).
     */
    public static class DOPayment extends JvNode {
        public final FtITL AmountTooHighError = new FtITL(this);
        public final FtITL AuthorizationCode = new FtITL(this);
        public final FtITL AutoRefund = new FtITL(this);
        public final FtITL BackToSelection = new FtITL(this);
        public final FtITL Calculator = new FtITL(this);
        public final FtITL CardNumber = new FtITL(this);
        public final FtITL Cash = new FtITL(this);
        public final FtITL CheckingWallet = new FtITL(this);
        public final FtITL EmptyAuthorizationCode = new FtITL(this);
        public final FtITL ForeignCurrency = new FtITL(this);
        public final FtITL ForexConfirmation = new FtITL(this);
        public final FtITL Intercompany = new FtITL(this);
        public final FtITL IntercompanyCostCenter = new FtITL(this);
        public final FtITL ManualMode = new FtITL(this);
        public final FtITL OriginalPayments = new FtITL(this);
        public final FtITL OtherPayments = new FtITL(this);
        public final FtITL OverAllDiscHint = new FtITL(this);
        public final FtITL PaidAmount = new FtITL(this);
        public final FtITL PayCuts = new FtITL(this);
        public final FtITL Payment = new FtITL(this);
        public final FtITL PaymentInputMask = new FtITL(this);
        public final FtITL PaymentMethods = new FtITL(this);
        public final FtITL Payments = new FtITL(this);
        public final FtITL PaymentsReconciliation = new FtITL(this);
        public final FtITL PleaseSwipeCard = new FtITL(this);
        public final FtITL PreviousDeposits = new FtITL(this);
        public final FtITL ProcessingPayments = new FtITL(this);
        public final FtITL Refund = new FtITL(this);
        public final FtITL RefundMessage = new FtITL(this);
        public final FtITL RewardPoints = new FtITL(this);
        public final FtITL RewardPointsHint = new FtITL(this);
        public final FtITL SelectOrConfirmPaymentMethod = new FtITL(this);
        public final FtITL SelectPayment = new FtITL(this);
        public final FtITL SelectPaymentHint = new FtITL(this);
        public final FtITL SwipeMode = new FtITL(this);
        public final FtITL TotalBalance = new FtITL(this);
        public final FtITL TotalDue = new FtITL(this);
        public final FtITL TotalTendered = new FtITL(this);
        public final FtITL VoidApprovedPayment = new FtITL(this);
        public final FtITL VoidPayments = new FtITL(this);
        public final FtITL Wallet = new FtITL(this);
        public final FtITL WalletBalanceTooShort = new FtITL(this);
        public final FtITL WalletMediaCode = new FtITL(this);
        public final FtITL WalletUseResidual = new FtITL(this);

        public DOPayment(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * Holds nine texts and no subgroups. FilterAvailAll, FilterAvailMax and FilterAvailMin are
     * three sibling fields, not a nested group.
     */
    public static class DOPerformance extends JvNode {
        public final FtITL FilterAvailAll = new FtITL(this);
        public final FtITL FilterAvailMax = new FtITL(this);
        public final FtITL FilterAvailMin = new FtITL(this);
        public final FtITL LocationNotDefined = new FtITL(this);
        public final FtITL MultiplePerformance = new FtITL(this);
        public final FtITL NoPerformances = new FtITL(this);
        public final FtITL PerformanceAlreadySelected = new FtITL(this);
        public final FtITL RemovePerformance = new FtITL(this);
        public final FtITL ShopCartOldDatesWarning = new FtITL(this);

        public DOPerformance(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * Holds five plugin and printer texts. PrinterNotReady here is separate from the print errors
     * kept in DOTicket and DOReceipt.
     */
    public static class DOPlugin extends JvNode {
        public final FtITL PluginNotFound = new FtITL(this);
        public final FtITL Plugins = new FtITL(this);
        public final FtITL PrinterNotReady = new FtITL(this);
        public final FtITL Test = new FtITL(this);
        public final FtITL TestNotAvailable = new FtITL(this);

        public DOPlugin(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * SetMembershipHint and PortfolioSettlement repeat names used in DOAccount and in the
     * TransactionType lookup group. This group's copies are Portfolio.SetMembershipHint and
     * Portfolio.PortfolioSettlement.
     */
    public static class DOPortfolio extends JvNode {
        public final FtITL PortfolioSettlement = new FtITL(this);
        public final FtITL PortfolioSettlementHint = new FtITL(this);
        public final FtITL SetMembershipHint = new FtITL(this);
        public final FtITL UpdatedBalance = new FtITL(this);

        public DOPortfolio(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * Holds texts only. The product family and product type entries here are labels, unlike the
     * UUIDs that DOToolbar tools store for products and families.
     */
    public static class DOProduct extends JvNode {
        public final FtITL AddCoupon = new FtITL(this);
        public final FtITL BillOfMaterials = new FtITL(this);
        public final FtITL CouponPickup = new FtITL(this);
        public final FtITL Discounts = new FtITL(this);
        public final FtITL IncludedProducts = new FtITL(this);
        public final FtITL Presale = new FtITL(this);
        public final FtITL Price = new FtITL(this);
        public final FtITL ProductFamily = new FtITL(this);
        public final FtITL ProductNotRefundableError = new FtITL(this);
        public final FtITL ProductType = new FtITL(this);
        public final FtITL ProductTypes = new FtITL(this);
        public final FtITL PromoBonusProdWithOptions = new FtITL(this);
        public final FtITL PromoCombinable = new FtITL(this);
        public final FtITL PromoMaxPerPeriod = new FtITL(this);
        public final FtITL PromoNotCombinable = new FtITL(this);
        public final FtITL PromoRules = new FtITL(this);
        public final FtITL PromoVariableDiscountSel = new FtITL(this);
        public final FtITL QuickUpgrades = new FtITL(this);
        public final FtITL SelectProduct = new FtITL(this);
        public final FtITL TaxInInvoice = new FtITL(this);
        public final FtITL TaxInInvoiceHint = new FtITL(this);
        public final FtITL Taxes = new FtITL(this);
        public final FtITL VariableDescription = new FtITL(this);
        public final FtITL VariablePrice = new FtITL(this);
        public final FtITL VariablePriceMaxError = new FtITL(this);
        public final FtITL VariablePriceMinError = new FtITL(this);

        public DOProduct(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * Receipt is both the group and one of its texts (Receipt.Receipt), and it is apart from
     * DocTemplate.Receipt.
     */
    public static class DOReceipt extends JvNode {
        public final FtITL GiftReceipt = new FtITL(this);
        public final FtITL LastGiftReceipt = new FtITL(this);
        public final FtITL LastGiftReceiptNotAvailable = new FtITL(this);
        public final FtITL LastReceipt = new FtITL(this);
        public final FtITL LastReceiptNotAvailable = new FtITL(this);
        public final FtITL OrderReceipt = new FtITL(this);
        public final FtITL PrintingReceipt = new FtITL(this);
        public final FtITL Receipt = new FtITL(this);
        public final FtITL ReceiptCons = new FtITL(this);
        public final FtITL ReceiptConsHint = new FtITL(this);
        public final FtITL ReceiptDetail = new FtITL(this);
        public final FtITL ReceiptDetailHint = new FtITL(this);
        public final FtITL ReceiptPrintFailure = new FtITL(this);
        public final FtITL ReceiptTemplateNotFound = new FtITL(this);

        public DOReceipt(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * The Flag_ texts include pairs such as Flag_Approve and Flag_Approved, and Flags is separate
     * from all of them. Each underscored name is one field, not a nested group, since no field of
     * this class is a group node.
     */
    public static class DOReservation extends JvNode {
        public final FtITL AccountReservationCreateHint = new FtITL(this);
        public final FtITL Actions = new FtITL(this);
        public final FtITL ActionsHint = new FtITL(this);
        public final FtITL AlreadyRefunded = new FtITL(this);
        public final FtITL Batch = new FtITL(this);
        public final FtITL BatchMediaProgress = new FtITL(this);
        public final FtITL BatchOrderProgress = new FtITL(this);
        public final FtITL BatchPrintError = new FtITL(this);
        public final FtITL BatchPrintNoOrderError = new FtITL(this);
        public final FtITL BatchPrinting = new FtITL(this);
        public final FtITL CannotDeleteSaleWithVoidedTicketError = new FtITL(this);
        public final FtITL Discount = new FtITL(this);
        public final FtITL Flag_Approve = new FtITL(this);
        public final FtITL Flag_Approved = new FtITL(this);
        public final FtITL Flag_Batch = new FtITL(this);
        public final FtITL Flag_Deposit = new FtITL(this);
        public final FtITL Flag_Encoded = new FtITL(this);
        public final FtITL Flag_Paid = new FtITL(this);
        public final FtITL Flag_Pay = new FtITL(this);
        public final FtITL Flag_Print = new FtITL(this);
        public final FtITL Flag_Printed = new FtITL(this);
        public final FtITL Flag_Validate = new FtITL(this);
        public final FtITL Flag_Validated = new FtITL(this);
        public final FtITL Flags = new FtITL(this);
        public final FtITL IncludeFees = new FtITL(this);
        public final FtITL LastAccount = new FtITL(this);
        public final FtITL LastAccountHint = new FtITL(this);
        public final FtITL LastEmail = new FtITL(this);
        public final FtITL LastReservation = new FtITL(this);
        public final FtITL LastReservationHint = new FtITL(this);
        public final FtITL MaxRefundableAmount = new FtITL(this);
        public final FtITL NotPrintedMediaWarning = new FtITL(this);
        public final FtITL NotRefundable = new FtITL(this);
        public final FtITL NotesHint = new FtITL(this);
        public final FtITL OpenOrderRestriction = new FtITL(this);
        public final FtITL OwnerAccountInactiveError = new FtITL(this);
        public final FtITL PaidAmount = new FtITL(this);
        public final FtITL PaidTax = new FtITL(this);
        /**
         * PurgeLock, PurgeLock_Activate and PurgeLock_Deactivate are three sibling texts side by
         * side in the same group.
         */
        public final FtITL PurgeLock = new FtITL(this);
        public final FtITL PurgeLock_Activate = new FtITL(this);
        public final FtITL PurgeLock_Deactivate = new FtITL(this);
        public final FtITL Reservation = new FtITL(this);
        public final FtITL ReservationDate = new FtITL(this);
        public final FtITL ReservationSearch = new FtITL(this);
        public final FtITL ReservationSearchHint = new FtITL(this);
        public final FtITL ReservationSplit = new FtITL(this);
        public final FtITL ReservationSplitHint = new FtITL(this);
        public final FtITL SetAsPaidQuestion = new FtITL(this);
        public final FtITL SplitEncodedResError = new FtITL(this);
        public final FtITL SplitTargetAccount = new FtITL(this);
        public final FtITL Status_Deleted = new FtITL(this);
        public final FtITL TotalAmount = new FtITL(this);
        public final FtITL TotalTax = new FtITL(this);
        public final FtITL UnitAmount = new FtITL(this);
        public final FtITL VoidWindowWarning = new FtITL(this);

        public DOReservation(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * Holds ten texts and no subgroups, reached as Resource.<name>.
     */
    public static class DOResource extends JvNode {
        public final FtITL HandOverDateTimeError = new FtITL(this);
        public final FtITL HandOverFunction = new FtITL(this);
        public final FtITL InsertResourceSerialCode = new FtITL(this);
        public final FtITL NotAvailable = new FtITL(this);
        public final FtITL NotAvailableExt = new FtITL(this);
        public final FtITL NotAvailableFirstAt = new FtITL(this);
        public final FtITL ResourceNotFoundOnMediaError = new FtITL(this);
        public final FtITL ReturnFunction = new FtITL(this);
        public final FtITL SelectStartingTime = new FtITL(this);
        public final FtITL SoldOutError = new FtITL(this);

        public DOResource(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * Underscored names such as ApprovedAmount_Error and ApprovedAmount_Error_Autodisabled are
     * sibling texts, not a text and its child. OpenTab here is a text, while the lang item's
     * OpenTab is a group.
     */
    public static class DORight extends JvNode {
        public final FtITL ApprovedAmount_Error = new FtITL(this);
        public final FtITL ApprovedAmount_Error_Autodisabled = new FtITL(this);
        public final FtITL Currency_Error = new FtITL(this);
        public final FtITL MaxAmount_ExceededError = new FtITL(this);
        public final FtITL OpenTab = new FtITL(this);
        public final FtITL OrderApprovalAmount = new FtITL(this);
        public final FtITL POS_PaymentError = new FtITL(this);
        public final FtITL POS_PrintError = new FtITL(this);

        public DORight(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * TaxExempt here and TaxExempt in DOCommon are two nodes. TaxExemptAction exists only in
     * Common.
     */
    public static class DOSale extends JvNode {
        public final FtITL CreateConfirmationEmail = new FtITL(this);
        public final FtITL GiftReceiptActionHint = new FtITL(this);
        public final FtITL MultipleOrderError = new FtITL(this);
        public final FtITL OrderLookupHint = new FtITL(this);
        public final FtITL OrderNotFoundError = new FtITL(this);
        public final FtITL OrderReceiptActionHint = new FtITL(this);
        public final FtITL OrderTrnReceiptActionHint = new FtITL(this);
        public final FtITL PNR = new FtITL(this);
        public final FtITL PostTransactionErrorMessage = new FtITL(this);
        public final FtITL PostTransactionErrorTitle = new FtITL(this);
        public final FtITL SaleLockNotes = new FtITL(this);
        public final FtITL SaleRefundMessage = new FtITL(this);
        public final FtITL SelectTab = new FtITL(this);
        public final FtITL SendConfirmationEmail = new FtITL(this);
        public final FtITL SummaryView = new FtITL(this);
        public final FtITL TaxExempt = new FtITL(this);
        public final FtITL TransactionCorrection = new FtITL(this);
        public final FtITL TransactionDetails = new FtITL(this);
        public final FtITL TransactionReceiptActionHint = new FtITL(this);
        public final FtITL TransactionSearch = new FtITL(this);
        public final FtITL TransactionShopcartActionHint = new FtITL(this);
        public final FtITL UploadingTransaction = new FtITL(this);
        public final FtITL ValidatingShopcartMessage = new FtITL(this);

        public DOSale(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * SaleChannel.SaleChannel again names a text after its group.
     */
    public static class DOSaleChannel extends JvNode {
        public final FtITL AskUpdateSaleChannel = new FtITL(this);
        public final FtITL ChangeRecalculateMessage = new FtITL(this);
        public final FtITL SaleChannel = new FtITL(this);
        public final FtITL SaleChannelUpdate = new FtITL(this);

        public DOSaleChannel(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * Seat.Seat names a text after its group. SoldOut here is separate from
     * DOResource.SoldOutError.
     */
    public static class DOSeat extends JvNode {
        public final FtITL Available = new FtITL(this);
        public final FtITL Seat = new FtITL(this);
        public final FtITL SeatHoldAction = new FtITL(this);
        public final FtITL SeatMap = new FtITL(this);
        public final FtITL SoldOut = new FtITL(this);

        public DOSeat(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * The group behind DOLangItem.System. The class name DOSystem causes no clash; only the field
     * named System hides java.lang.System inside DOLangItem.
     */
    public static class DOSystem extends JvNode {
        public final FtITL Functions = new FtITL(this);
        public final FtITL ResetCache = new FtITL(this);
        public final FtITL TransactionReconciliationMessage = new FtITL(this);

        public DOSystem(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * Exit and Balance also exist in DOCommon, so Ticket.Exit and Common.Exit are different nodes.
     * The several print error variants are separate fields, each with its own text.
     */
    public static class DOTicket extends JvNode {
        public final FtITL AlreadyUsed = new FtITL(this);
        public final FtITL Balance = new FtITL(this);
        public final FtITL CannotPerformOperationExpiredTickets = new FtITL(this);
        public final FtITL CannotPerformOperationInactiveTickets = new FtITL(this);
        public final FtITL CannotPerformOperationUsedTickets = new FtITL(this);
        public final FtITL Entry = new FtITL(this);
        public final FtITL Exit = new FtITL(this);
        public final FtITL MisconfigMediaTemplateError = new FtITL(this);
        public final FtITL NoTicketOnMediaError = new FtITL(this);
        public final FtITL NoValidTemplate = new FtITL(this);
        public final FtITL PrintError = new FtITL(this);
        public final FtITL PrintErrorNoVoid = new FtITL(this);
        public final FtITL PrintErrorNoVoidNoRetry = new FtITL(this);
        public final FtITL PrintFailure = new FtITL(this);
        public final FtITL PrintSuspended = new FtITL(this);
        public final FtITL ProductUpgradeRestriction = new FtITL(this);
        public final FtITL RefundShortFull = new FtITL(this);
        public final FtITL RefundShortPartial = new FtITL(this);
        public final FtITL SalePrintSuspended = new FtITL(this);
        public final FtITL TicketAlreadyRenewdError = new FtITL(this);
        public final FtITL TicketLimitExceeded = new FtITL(this);
        public final FtITL TicketNoLongerUpgradableError = new FtITL(this);
        public final FtITL Tickets = new FtITL(this);
        public final FtITL UpgradeChain = new FtITL(this);
        public final FtITL Usages = new FtITL(this);
        public final FtITL WarnOverrideUpgradeRestrictions = new FtITL(this);
        public final FtITL WarnTicketLimitExceeded = new FtITL(this);
        public final FtITL WarnVoidUsedTickets = new FtITL(this);

        public DOTicket(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * The last group of DOLangItem. Other voucher texts live under Account.Credit
     * (VoucherRedeemAction, VoucherPrintAction), not here.
     */
    public static class DOVoucher extends JvNode {
        public final FtITL MaxRedeemableQty = new FtITL(this);
        public final FtITL VoucherCodeEmpty = new FtITL(this);
        public final FtITL VoucherLockNotes = new FtITL(this);

        public DOVoucher(JvNode parentNode) {
            super(parentNode);
        }
    }
}
