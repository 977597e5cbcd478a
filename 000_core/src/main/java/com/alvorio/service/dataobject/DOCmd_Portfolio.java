/*
 * Describes, as a tree of typed fields, the request and answer of a portfolio command covering
 * biometrics, partial refunds, guest and included products, membership and wallet activity, wallet
 * holds and deposits, lookups, settlements, searches and ticket usages. The Request node holds a
 * Command string and seventeen request sub-nodes. The Answer node holds fourteen answer sub-nodes,
 * so AddBiometric, RemoveBiometric and VoidWalletPaymentOnHold have no answer node. Every field is
 * created with its enclosing node as parent, so the whole tree is built with the command object. A
 * wallet payment hold and its release are linked by PortfolioSlotHoldId, which the
 * HoldWalletPayment answer carries and VoidWalletPaymentOnHold takes.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtIntArray;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.ticket.dataobject.DOBiometric;
import com.alvorio.ticket.dataobject.DOGuestProductType;
import com.alvorio.ticket.dataobject.DOIncProductRef;
import com.alvorio.ticket.dataobject.DOMembershipActivity;
import com.alvorio.ticket.dataobject.DOMembershipPointTransaction;
import com.alvorio.ticket.dataobject.DOPortfolio;
import com.alvorio.ticket.dataobject.DOPortfolioRef;
import com.alvorio.ticket.dataobject.DOTicketRefund;
import com.alvorio.ticket.dataobject.DOTicketUsageRef;
import com.alvorio.ticket.dataobject.DOWalletActivity;
import com.alvorio.ticket.lookup.LkSNBiometricType;

/**
 * The Portfolio command of the back office: portfolios (wallets, memberships, biometrics, ticket
 * and wallet usages, settlements).
 */
public class DOCmd_Portfolio extends DOCmdBase {
    /**
     * Initializers run in declaration order after the base constructor, so Request exists before
     * Answer; both hang from this command object.
     */
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        /**
         * A plain string beside the request sub-nodes; all seventeen are constructed whatever it
         * holds.
         */
        public final FtString Command = new FtString(this);
        public final DOSearchBiometricRequest SearchBiometric = new DOSearchBiometricRequest(this);
        public final DOAddBiometricRequest AddBiometric = new DOAddBiometricRequest(this);
        public final DOCalcPartialRefundRequest CalcPartialRefund = new DOCalcPartialRefundRequest(this);
        public final DOGetGuestProductTypesRequest GetGuestProductTypes = new DOGetGuestProductTypesRequest(this);
        public final DOGetIncProductListRequest GetIncProductList = new DOGetIncProductListRequest(this);
        public final DOGetMembershipActivityRequest GetMembershipActivity = new DOGetMembershipActivityRequest(this);
        public final DOGetWalletActivityRequest GetWalletActivity = new DOGetWalletActivityRequest(this);
        public final DOGetWalletUsageListRequest GetWalletUsageList = new DOGetWalletUsageListRequest(this);
        public final DOHoldWalletPaymentRequest HoldWalletPayment = new DOHoldWalletPaymentRequest(this);
        public final DOLookupByAccountIdRequest LookupByAccountId = new DOLookupByAccountIdRequest(this);
        public final DOLookupByPortfolioIdRequest LookupByPortfolioId = new DOLookupByPortfolioIdRequest(this);
        /**
         * Inside DORequest, this simple name resolves to DORequest.DOMembershipPointDeposit, which
         * carries the same three fields as DOHoldWalletPaymentRequest. The Answer field of the
         * same name is a different nested class.
         */
        public final DOMembershipPointDeposit MembershipPointDeposit = new DOMembershipPointDeposit(this);
        public final DOPrepareSettlementRequest PrepareSettlement = new DOPrepareSettlementRequest(this);
        public final DORemoveBiometricRequest RemoveBiometric = new DORemoveBiometricRequest(this);
        public final DOSearchRequest Search = new DOSearchRequest(this);
        public final DOSearchTicketUsageRequest SearchTicketUsage = new DOSearchTicketUsageRequest(this);
        public final DOVoidWalletPaymentOnHoldRequest VoidWalletPaymentOnHold = new DOVoidWalletPaymentOnHoldRequest(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }

        /** The GetMembershipActivity request. */
        public static class DOGetMembershipActivityRequest extends JvDocument {
            /**
             * The account whose activity is paged by PagePos and RecordPerPage; the answer adds
             * TotalRecordCount for the whole result.
             */
            public final FtUUID AccountId = new FtUUID(this);
            public final FtInteger PagePos = new FtInteger(this);
            public final FtInteger RecordPerPage = new FtInteger(this);

            /**
             * Calls the JvDocument no-arg constructor implicitly; the field initializers still run
             * and attach the three fields to this object.
             */
            public DOGetMembershipActivityRequest() {
            }

            public DOGetMembershipActivityRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The GetWalletUsageList request. */
        public static class DOGetWalletUsageListRequest extends JvDocument {
            /**
             * Takes an entity id beside the portfolio id; the answer returns
             * DOPortfolio.DOWalletUsage items.
             */
            public final FtUUID EntityId = new FtUUID(this);
            public final FtUUID PortfolioId = new FtUUID(this);

            public DOGetWalletUsageListRequest() {
            }

            public DOGetWalletUsageListRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The Search request. */
        public static class DOSearchRequest extends JvDocument {
            /**
             * Carries an account id, two portfolio-group ids (one given as an account id, one as a
             * portfolio id) and the paging pair. The answer returns DOPortfolioRef items with
             * TotalRecordCount.
             */
            public final FtUUID AccountId = new FtUUID(this);
            public final FtInteger PagePos = new FtInteger(this);
            public final FtUUID PortfolioGroupAccountId = new FtUUID(this);
            public final FtUUID PortfolioGroupPortfolioId = new FtUUID(this);
            public final FtInteger RecordPerPage = new FtInteger(this);

            public DOSearchRequest() {
            }

            public DOSearchRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The SearchBiometric request. */
        public static class DOSearchBiometricRequest extends JvNode {
            /**
             * Paged by PagePos and RecordPerPage; DOSearchBiometricAnswer returns the page in
             * BiometricList together with TotalRecordCount.
             */
            public final FtUUID AccountId = new FtUUID(this);
            public final FtInteger PagePos = new FtInteger(this);
            public final FtUUID PortfolioId = new FtUUID(this);
            public final FtInteger RecordPerPage = new FtInteger(this);

            public DOSearchBiometricRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The AddBiometric request. */
        public static class DOAddBiometricRequest extends JvNode {
            public final FtUUID AccountId = new FtUUID(this);
            /**
             * The lookup class is passed as well because the type argument is erased at runtime,
             * so the field learns its lookup type from this token.
             */
            public final FtLookup<LkSNBiometricType> BiometricType = new FtLookup<>(this, LkSNBiometricType.class);
            public final FtUUID PortfolioId = new FtUUID(this);
            /**
             * The biometric template travels as a string. The request also names the user account
             * and workstation, and DOAnswer has no sub-node for it.
             */
            public final FtString Template = new FtString(this);
            public final FtUUID UserAccountId = new FtUUID(this);
            public final FtUUID WorkstationId = new FtUUID(this);

            public DOAddBiometricRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The CalcPartialRefund request. */
        public static class DOCalcPartialRefundRequest extends JvNode {
            /**
             * One ticket id; the answer returns both a full refund amount and a DOTicketRefund for
             * the partial refund.
             */
            public final FtUUID TicketId = new FtUUID(this);

            public DOCalcPartialRefundRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The GetGuestProductTypes request. */
        public static class DOGetGuestProductTypesRequest extends JvNode {
            public final FtUUID PortfolioId = new FtUUID(this);

            public DOGetGuestProductTypesRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The GetIncProductList request. */
        public static class DOGetIncProductListRequest extends JvNode {
            public final FtUUID PortfolioId = new FtUUID(this);

            public DOGetIncProductListRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The GetWalletActivity request. */
        public static class DOGetWalletActivityRequest extends JvNode {
            public final FtUUID PortfolioId = new FtUUID(this);
            public final FtUUID TransactionId = new FtUUID(this);

            public DOGetWalletActivityRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The HoldWalletPayment request. */
        public static class DOHoldWalletPaymentRequest extends JvNode {
            /**
             * The amount is a currency field. The answer returns a PortfolioSlotHoldId, which is
             * the one field DOVoidWalletPaymentOnHoldRequest takes.
             */
            public final FtCurrency Amount = new FtCurrency(this);
            public final FtUUID MembershipPointId = new FtUUID(this);
            public final FtUUID PortfolioId = new FtUUID(this);

            public DOHoldWalletPaymentRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The LookupByAccountId request. */
        public static class DOLookupByAccountIdRequest extends JvNode {
            public final FtUUID AccountId = new FtUUID(this);

            public DOLookupByAccountIdRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The LookupByPortfolioId request. */
        public static class DOLookupByPortfolioIdRequest extends JvNode {
            public final FtUUID PortfolioId = new FtUUID(this);

            public DOLookupByPortfolioIdRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** A membership point deposit. */
        public static class DOMembershipPointDeposit extends JvNode {
            /**
             * Same three fields, with the same types and names, as DOHoldWalletPaymentRequest; its
             * answer holds a DOMembershipPointTransaction instead of a hold id.
             */
            public final FtCurrency Amount = new FtCurrency(this);
            public final FtUUID MembershipPointId = new FtUUID(this);
            public final FtUUID PortfolioId = new FtUUID(this);

            public DOMembershipPointDeposit(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The PrepareSettlement request. */
        public static class DOPrepareSettlementRequest extends JvNode {
            /**
             * A media code string and a portfolio id; DOPrepareSettlementAnswer has no fields.
             */
            public final FtString MediaCode = new FtString(this);
            public final FtUUID PortfolioId = new FtUUID(this);

            public DOPrepareSettlementRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The RemoveBiometric request. */
        public static class DORemoveBiometricRequest extends JvNode {
            public final FtUUID AccountId = new FtUUID(this);
            /**
             * An integer array, so one request can name several biometric serials at once;
             * DOAnswer has no sub-node for this request.
             */
            public final FtIntArray BiometricSerials = new FtIntArray(this);
            public final FtUUID PortfolioId = new FtUUID(this);

            public DORemoveBiometricRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The SearchTicketUsage request. */
        public static class DOSearchTicketUsageRequest extends JvNode {
            /**
             * Narrows ticket usages by media and portfolio; the answer returns DOTicketUsageRef
             * items without a total count.
             */
            public final FtUUID MediaId = new FtUUID(this);
            public final FtUUID PortfolioId = new FtUUID(this);

            public DOSearchTicketUsageRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The VoidWalletPaymentOnHold request. */
        public static class DOVoidWalletPaymentOnHoldRequest extends JvNode {
            /**
             * The hold id that DOHoldWalletPaymentAnswer returns; DOAnswer has no sub-node for
             * this request.
             */
            public final FtUUID PortfolioSlotHoldId = new FtUUID(this);

            public DOVoidWalletPaymentOnHoldRequest(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        /**
         * Fourteen answer sub-nodes for seventeen requests; AddBiometric, RemoveBiometric and
         * VoidWalletPaymentOnHold have none.
         */
        public final DOSearchBiometricAnswer SearchBiometric = new DOSearchBiometricAnswer(this);
        public final DOCalcPartialRefundAnswer CalcPartialRefund = new DOCalcPartialRefundAnswer(this);
        public final DOGetGuestProductTypesAnswer GetGuestProductTypes = new DOGetGuestProductTypesAnswer(this);
        public final DOGetIncProductListAnswer GetIncProductList = new DOGetIncProductListAnswer(this);
        public final DOGetMembershipActivityAnswer GetMembershipActivity = new DOGetMembershipActivityAnswer(this);
        public final DOGetWalletActivityAnswer GetWalletActivity = new DOGetWalletActivityAnswer(this);
        public final DOGetWalletUsageListAnswer GetWalletUsageList = new DOGetWalletUsageListAnswer(this);
        public final DOHoldWalletPaymentAnswer HoldWalletPayment = new DOHoldWalletPaymentAnswer(this);
        public final DOLookupByAccountIdAnswer LookupByAccountId = new DOLookupByAccountIdAnswer(this);
        public final DOLookupByPortfolioIdAnswer LookupByPortfolioId = new DOLookupByPortfolioIdAnswer(this);
        /**
         * Inside DOAnswer, this simple name resolves to DOAnswer.DOMembershipPointDeposit, not to
         * the request type of the same name.
         */
        public final DOMembershipPointDeposit MembershipPointDeposit = new DOMembershipPointDeposit(this);
        public final DOPrepareSettlementAnswer PrepareSettlement = new DOPrepareSettlementAnswer(this);
        public final DOSearchAnswer Search = new DOSearchAnswer(this);
        public final DOSearchTicketUsageAnswer SearchTicketUsage = new DOSearchTicketUsageAnswer(this);

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }

        /** The answer to CalcPartialRefund. */
        public static class DOCalcPartialRefundAnswer extends JvNode {
            /**
             * The full refund amount is returned beside the partial refund object.
             */
            public final FtCurrency FullRefundAmount = new FtCurrency(this);
            public final DOTicketRefund PartialRefund = new DOTicketRefund(this);

            public DOCalcPartialRefundAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to GetMembershipActivity. */
        public static class DOGetMembershipActivityAnswer extends JvNode {
            /**
             * A page of DOMembershipActivity items; TotalRecordCount counts the whole result, not
             * this page.
             */
            public final FtList<DOMembershipActivity> ActivityList = new FtList<>(this, DOMembershipActivity.class, "Activity");
            public final FtInteger TotalRecordCount = new FtInteger(this);

            public DOGetMembershipActivityAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to GetWalletActivity. */
        public static class DOGetWalletActivityAnswer extends JvNode {
            /**
             * Wallet activity comes back as a list without a total count, and its request has no
             * paging fields.
             */
            public final FtList<DOWalletActivity> ActivityList = new FtList<>(this, DOWalletActivity.class, "Activity");

            public DOGetWalletActivityAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to GetWalletUsageList. */
        public static class DOGetWalletUsageListAnswer extends JvNode {
            /**
             * The item type is DOWalletUsage nested in DOPortfolio, under the item name
             * "WalletUsage".
             */
            public final FtList<DOPortfolio.DOWalletUsage> WalletUsageList = new FtList<>(this, DOPortfolio.DOWalletUsage.class, "WalletUsage");

            public DOGetWalletUsageListAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to PrepareSettlement. */
        public static class DOPrepareSettlementAnswer extends JvNode {
            /**
             * Has no fields, so this answer node stays empty whatever the request.
             */
            public DOPrepareSettlementAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to Search. */
        public static class DOSearchAnswer extends JvNode {
            /**
             * Search returns DOPortfolioRef items with a total count, while the two Lookup answers
             * return full DOPortfolio objects.
             */
            public final FtList<DOPortfolioRef> PortfolioList = new FtList<>(this, DOPortfolioRef.class, "Portfolio");
            public final FtInteger TotalRecordCount = new FtInteger(this);

            public DOSearchAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to SearchTicketUsage. */
        public static class DOSearchTicketUsageAnswer extends JvNode {
            public final FtList<DOTicketUsageRef> TicketUsageList = new FtList<>(this, DOTicketUsageRef.class, "TicketUsage");

            public DOSearchTicketUsageAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to SearchBiometric. */
        public static class DOSearchBiometricAnswer extends JvNode {
            /**
             * A page of DOBiometric items under the item name "Biometric", plus the count of all
             * matches.
             */
            public final FtList<DOBiometric> BiometricList = new FtList<>(this, DOBiometric.class, "Biometric");
            public final FtInteger TotalRecordCount = new FtInteger(this);

            public DOSearchBiometricAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to GetGuestProductTypes. */
        public static class DOGetGuestProductTypesAnswer extends JvNode {
            /**
             * Items are DOGuestProductType under the item name "GuestProductType".
             */
            public final FtList<DOGuestProductType> GuestProductTypeList = new FtList<>(this, DOGuestProductType.class, "GuestProductType");

            public DOGetGuestProductTypesAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to GetIncProductList. */
        public static class DOGetIncProductListAnswer extends JvNode {
            /**
             * Items are DOIncProductRef under the item name "IncProduct".
             */
            public final FtList<DOIncProductRef> IncProductList = new FtList<>(this, DOIncProductRef.class, "IncProduct");

            public DOGetIncProductListAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to HoldWalletPayment. */
        public static class DOHoldWalletPaymentAnswer extends JvNode {
            /**
             * The id of the hold created by HoldWalletPayment, in the same form
             * DOVoidWalletPaymentOnHoldRequest expects.
             */
            public final FtUUID PortfolioSlotHoldId = new FtUUID(this);

            public DOHoldWalletPaymentAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to LookupByAccountId. */
        public static class DOLookupByAccountIdAnswer extends JvNode {
            /**
             * A list, because one account id can match several portfolios; each item is a full
             * DOPortfolio.
             */
            public final FtList<DOPortfolio> PortfolioList = new FtList<>(this, DOPortfolio.class, "Portfolio");

            public DOLookupByAccountIdAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to LookupByPortfolioId. */
        public static class DOLookupByPortfolioIdAnswer extends JvNode {
            /**
             * A single DOPortfolio node, not a list, because the request names one portfolio id.
             */
            public final DOPortfolio Portfolio = new DOPortfolio(this);

            public DOLookupByPortfolioIdAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** A membership point deposit. */
        public static class DOMembershipPointDeposit extends JvNode {
            /**
             * The deposit answer carries the resulting point transaction as a
             * DOMembershipPointTransaction node.
             */
            public final DOMembershipPointTransaction MembershipPointTransaction = new DOMembershipPointTransaction(this);

            public DOMembershipPointDeposit(JvNode parentNode) {
                super(parentNode);
            }
        }
    }
}
