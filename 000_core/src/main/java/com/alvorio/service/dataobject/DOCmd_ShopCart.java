/*
 * Defines three shop cart operations under one command. LoadShopCart fetches a sale's cart by
 * SaleId. PrepareInstallmentContractRefund builds a cart for an installment contract under a
 * transaction type. ValidateShopCart sends a cart and gets back an error code, a message and an
 * item id. The same DOShopCart type is the payload of the validate request and of the load and
 * refund answers, each field holding its own instance. Request.Command stands beside the three
 * request sub-nodes, all of which are built at construction whichever one is used.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.lookup.LkSNTransactionType;

/**
 * The ShopCart command of the back office: shop carts: loading, validation and installment
 * contract refunds.
 */
public class DOCmd_ShopCart extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        public final FtString Command = new FtString(this);
        public final DOLoadShopCartRequest LoadShopCart = new DOLoadShopCartRequest(this);
        public final DOPrepareInstallmentContractRefundRequest PrepareInstallmentContractRefund = new DOPrepareInstallmentContractRefundRequest(this);
        public final DOValidateShopCartRequest ValidateShopCart = new DOValidateShopCartRequest(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }

        /** The LoadShopCart request. */
        public static class DOLoadShopCartRequest extends JvNode {
            /**
             * A cart is looked up by its sale id alone.
             */
            public final FtUUID SaleId = new FtUUID(this);

            public DOLoadShopCartRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The PrepareInstallmentContractRefund request. */
        public static class DOPrepareInstallmentContractRefundRequest extends JvNode {
            public final FtUUID InstallmentContractId = new FtUUID(this);
            public final FtLookup<LkSNTransactionType> TransactionType = new FtLookup<>(this, LkSNTransactionType.class);

            public DOPrepareInstallmentContractRefundRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The ValidateShopCart request. */
        public static class DOValidateShopCartRequest extends JvNode {
            public final DOShopCart ShopCart = new DOShopCart(this);

            public DOValidateShopCartRequest(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        public final DOLoadShopCartAnswer LoadShopCart = new DOLoadShopCartAnswer(this);
        public final DOPrepareInstallmentContractRefundAnswer PrepareInstallmentContractRefund = new DOPrepareInstallmentContractRefundAnswer(this);
        public final DOValidateShopCartAnswer ValidateShopCart = new DOValidateShopCartAnswer(this);

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }

        /** The answer to ValidateShopCart. */
        public static class DOValidateShopCartAnswer extends JvNode {
            /**
             * Validation answers with an integer code, a message and one SelItemId, not with a
             * cart.
             */
            public final FtInteger ErrorCode = new FtInteger(this);
            public final FtString ErrorMessage = new FtString(this);
            public final FtUUID SelItemId = new FtUUID(this);

            public DOValidateShopCartAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to LoadShopCart. */
        public static class DOLoadShopCartAnswer extends JvNode {
            /**
             * Loading returns a full DOShopCart built with this answer node as parent; it is the
             * same type a caller sends in ValidateShopCart.
             */
            public final DOShopCart ShopCart = new DOShopCart(this);

            public DOLoadShopCartAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to PrepareInstallmentContractRefund. */
        public static class DOPrepareInstallmentContractRefundAnswer extends JvNode {
            /**
             * Refund preparation also answers with a DOShopCart, the same type that LoadShopCart
             * returns.
             */
            public final DOShopCart ShopCart = new DOShopCart(this);

            public DOPrepareInstallmentContractRefundAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }
    }
}
