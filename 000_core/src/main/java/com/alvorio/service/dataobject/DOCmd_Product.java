/*
 * Describes one command as a fixed tree of nodes. The command owns one Request node and one Answer
 * node, both built with the command as parent. Each of those owns one sub-node per operation,
 * built with its container as parent, and each sub-node holds typed fields built with that
 * sub-node as parent. Everything is created eagerly when the command object is constructed, so
 * every operation's fields exist whether or not that operation is used.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtStringArray;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.ticket.dataobject.DOIndividualCoupon;
import com.alvorio.ticket.dataobject.DOPerformanceRef;
import com.alvorio.ticket.lookup.LkSNTransactionType;

/**
 * The Product command of the back office: product checks and lookups: media input checks,
 * coupons, first performance, quick upgrades and upgrade rates.
 */
public class DOCmd_Product extends DOCmdBase {
    /**
     * Built during construction with the command itself as parent; the field is final, so this
     * node reference is never replaced for the life of the command object.
     */
    public final DORequest Request = new DORequest(this);
    /**
     * Built the same way as Request, so both halves of the command exist from the moment the
     * command object exists.
     */
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        /**
         * All five operation nodes are created here with the request, whatever value Command later
         * holds; nothing in this class links Command to any one of them.
         */
        public final DOCheckMediaInputRequest CheckMediaInput = new DOCheckMediaInputRequest(this);
        /**
         * Plain string kept beside the operation nodes rather than inside any of them, so it is
         * reachable however the operation nodes are filled.
         */
        public final FtString Command = new FtString(this);
        public final DOFindFlatUpgradeRateRequest FindFlatUpgradeRate = new DOFindFlatUpgradeRateRequest(this);
        public final DOFindIndividualCouponRequest FindIndividualCoupon = new DOFindIndividualCouponRequest(this);
        public final DOFirstPerformance FirstPerformance = new DOFirstPerformance(this);
        public final DOGetQuickUpgradeProductsRequest GetQuickUpgradeProducts = new DOGetQuickUpgradeProductsRequest(this);

        /**
         * Java runs the field initializers only after super(parentNode) returns, so each operation
         * node is given this request as parent once the request is already linked to its own
         * parent.
         */
        public DORequest(JvNode parentNode) {
            super(parentNode);
        }

        /** The CheckMediaInput request. */
        public static class DOCheckMediaInputRequest extends JvNode {
            /**
             * A string array, so one request can carry several media codes next to the single
             * MediaId and ProductId.
             */
            public final FtStringArray MediaCodes = new FtStringArray(this);
            public final FtUUID MediaId = new FtUUID(this);
            public final FtUUID ProductId = new FtUUID(this);
            /**
             * The lookup class is passed as a class literal because the generic argument is erased
             * at run time and cannot be read back from the field's declared type.
             */
            public final FtLookup<LkSNTransactionType> TransactionType = new FtLookup<>(this, LkSNTransactionType.class);

            public DOCheckMediaInputRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The FindFlatUpgradeRate request. */
        public static class DOFindFlatUpgradeRateRequest extends JvNode {
            /**
             * Boolean carried with the product and ticket IDs; this node only holds it and applies
             * no default of its own beyond what FtBoolean starts with.
             */
            public final FtBoolean InheritFromCat = new FtBoolean(this);
            public final FtUUID ProductId = new FtUUID(this);
            public final FtUUID TicketId = new FtUUID(this);

            public DOFindFlatUpgradeRateRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The FindIndividualCoupon request. */
        public static class DOFindIndividualCouponRequest extends JvNode {
            /**
             * The coupon is asked for by a code string, while the answer returns a whole
             * DOIndividualCoupon object rather than a bare ID.
             */
            public final FtString CouponCode = new FtString(this);

            public DOFindIndividualCouponRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** A first performance. */
        public static class DOFirstPerformance extends JvNode {
            /**
             * Named without the Request suffix used by its siblings, but it sits under DORequest
             * and is paired with DOFirstPerformanceAnswer on the answer side.
             */
            public final FtUUID ProductId = new FtUUID(this);
            public final FtUUID SaleChannelId = new FtUUID(this);

            public DOFirstPerformance(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The GetQuickUpgradeProducts request. */
        public static class DOGetQuickUpgradeProductsRequest extends JvNode {
            /**
             * Four separate UUIDs are sent; this class neither requires any of them nor checks one
             * against another.
             */
            public final FtUUID FromId = new FtUUID(this);
            public final FtUUID PerformanceId = new FtUUID(this);
            public final FtUUID SaleChannelId = new FtUUID(this);
            public final FtUUID TicketId = new FtUUID(this);

            public DOGetQuickUpgradeProductsRequest(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        /**
         * One answer node per operation, named to match the request side, all built eagerly like
         * the request nodes.
         */
        public final DOCheckMediaInputAnswer CheckMediaInput = new DOCheckMediaInputAnswer(this);
        public final DOFindFlatUpgradeRateAnswer FindFlatUpgradeRate = new DOFindFlatUpgradeRateAnswer(this);
        public final DOFindIndividualCouponAnswer FindIndividualCoupon = new DOFindIndividualCouponAnswer(this);
        public final DOFirstPerformanceAnswer FirstPerformance = new DOFirstPerformanceAnswer(this);
        public final DOGetQuickUpgradeProductsAnswer GetQuickUpgradeProducts = new DOGetQuickUpgradeProductsAnswer(this);

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }

        /** The answer to CheckMediaInput. */
        public static class DOCheckMediaInputAnswer extends JvDocument {
            /**
             * Account, portfolio and wallet fields are all held flat on this node rather than in a
             * nested object.
             */
            public final FtString AccountCode = new FtString(this);
            public final FtUUID AccountId = new FtUUID(this);
            public final FtString AccountName = new FtString(this);
            public final FtUUID PortfolioId = new FtUUID(this);
            /**
             * Held as FtCurrency rather than a plain number, in the same way as the prices in the
             * quick upgrade items.
             */
            public final FtCurrency WalletBalance = new FtCurrency(this);

            /**
             * Lets this answer be built with no parent at all. In this file only this answer has
             * such a constructor, which it can offer because it extends JvDocument rather than
             * JvNode.
             */
            public DOCheckMediaInputAnswer() {
            }

            /**
             * Used when the answer is built as the CheckMediaInput field of DOAnswer, which puts
             * it in the tree like the other answers.
             */
            public DOCheckMediaInputAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to GetQuickUpgradeProducts. */
        public static class DOGetQuickUpgradeProductsAnswer extends JvNode {
            /**
             * Can hold any number of items, from none upward; the item class is passed because the
             * generic argument is erased at run time.
             */
            public final FtList<DOQuickUpgradeProductItem> ProductList = new FtList<>(this, DOQuickUpgradeProductItem.class, "Product");

            public DOGetQuickUpgradeProductsAnswer(JvNode parentNode) {
                super(parentNode);
            }

            /** A quick upgrade product item. */
            public static class DOQuickUpgradeProductItem extends JvNode {
                public final FtString IconName = new FtString(this);
                /**
                 * Each item keeps OriginalPrice and UpgradePrice as two separate currency fields;
                 * this class does not derive either value from the other.
                 */
                public final FtCurrency OriginalPrice = new FtCurrency(this);
                public final FtString ProductCode = new FtString(this);
                public final FtUUID ProductId = new FtUUID(this);
                public final FtString ProductName = new FtString(this);
                public final FtUUID ProfilePictureId = new FtUUID(this);
                public final FtCurrency UpgradePrice = new FtCurrency(this);

                public DOQuickUpgradeProductItem(JvNode parentNode) {
                    super(parentNode);
                }
            }
        }

        /** The answer to FirstPerformance. */
        public static class DOFirstPerformanceAnswer extends JvNode {
            /**
             * The performance comes back as a DOPerformanceRef node from the ticket package, built
             * as a child of this answer.
             */
            public final DOPerformanceRef Performance = new DOPerformanceRef(this);

            public DOFirstPerformanceAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to FindFlatUpgradeRate. */
        public static class DOFindFlatUpgradeRateAnswer extends JvNode {
            /**
             * A single currency value; the request's InheritFromCat flag has no matching field on
             * this side.
             */
            public final FtCurrency FlatRate = new FtCurrency(this);

            public DOFindFlatUpgradeRateAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to FindIndividualCoupon. */
        public static class DOFindIndividualCouponAnswer extends JvNode {
            /**
             * Built as a child node here, so it exists with default contents even before any value
             * is set.
             */
            public final DOIndividualCoupon IndividualCoupon = new DOIndividualCoupon(this);

            public DOFindIndividualCouponAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }
    }
}
