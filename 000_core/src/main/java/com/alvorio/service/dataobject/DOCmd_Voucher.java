/*
 * Declares the back office's voucher command. The request holds a Command string beside one group
 * for each of CreatePrintTransaction, GetPrintVoucher, GetToBePrinted and SetAsPrinted. The answer
 * holds groups only for the two operations that return data. GetPrintVoucher and SetAsPrinted each
 * address a single voucher by UUID, while the other two work on a sale and a list of voucher ids.
 * Every group is a final field built eagerly with its enclosing node as parent, so none is null.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtStringArray;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;

/**
 * The Voucher command of the back office: vouchers: printing and the vouchers still to be
 * printed.
 */
public class DOCmd_Voucher extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        /**
         * Command is a plain string, not a lookup, so nothing in this class restricts it to the
         * four operation names below.
         */
        public final FtString Command = new FtString(this);
        public final DOCreatePrintTransactionRequest CreatePrintTransaction = new DOCreatePrintTransactionRequest(this);
        public final DOGetPrintVoucherRequest GetPrintVoucher = new DOGetPrintVoucherRequest(this);
        public final DOGetToBePrintedRequest GetToBePrinted = new DOGetToBePrintedRequest(this);
        public final DOSetAsPrintedRequest SetAsPrinted = new DOSetAsPrintedRequest(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }

        /** The CreatePrintTransaction request. */
        public static class DOCreatePrintTransactionRequest extends JvNode {
            public final FtUUID SaleId = new FtUUID(this);
            public final FtInteger TransactionSerial = new FtInteger(this);
            /**
             * The vouchers go in as a string array of ids, whereas single vouchers elsewhere in
             * this command are FtUUID fields; callers supply these ids as text.
             */
            public final FtStringArray VoucherIDs = new FtStringArray(this);

            public DOCreatePrintTransactionRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The GetPrintVoucher request. */
        public static class DOGetPrintVoucherRequest extends JvNode {
            public final FtUUID VoucherId = new FtUUID(this);

            public DOGetPrintVoucherRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The GetToBePrinted request. */
        public static class DOGetToBePrintedRequest extends JvNode {
            /**
             * Vouchers are looked up by a sale code string, but the answer reports the sale as a
             * SaleId UUID, so the caller gets the id form back.
             */
            public final FtString SaleCode = new FtString(this);

            public DOGetToBePrintedRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The SetAsPrinted request. */
        public static class DOSetAsPrintedRequest extends JvNode {
            public final FtUUID VoucherId = new FtUUID(this);

            public DOSetAsPrintedRequest(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        /**
         * Only GetPrintVoucher and GetToBePrinted have answer groups; CreatePrintTransaction and
         * SetAsPrinted return nothing in this answer.
         */
        public final DOGetPrintVoucherAnswer GetPrintVoucher = new DOGetPrintVoucherAnswer(this);
        public final DOGetToBePrintedAnswer GetToBePrinted = new DOGetToBePrintedAnswer(this);

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }

        /** The answer to GetPrintVoucher. */
        public static class DOGetPrintVoucherAnswer extends JvNode {
            /**
             * Pairs a document template UUID with the voucher data, which sits two levels down as
             * PrintVoucher.Voucher.VoucherCode.
             */
            public final FtUUID DocTemplateId = new FtUUID(this);
            public final DOPrintVoucher PrintVoucher = new DOPrintVoucher(this);

            public DOGetPrintVoucherAnswer(JvNode parentNode) {
                super(parentNode);
            }

            /** A print voucher. */
            public static class DOPrintVoucher extends JvNode {
                public final DOVoucher Voucher = new DOVoucher(this);

                public DOPrintVoucher(JvNode parentNode) {
                    super(parentNode);
                }

                /** A voucher. */
                public static class DOVoucher extends JvNode {
                    public final FtString VoucherCode = new FtString(this);

                    public DOVoucher(JvNode parentNode) {
                        super(parentNode);
                    }
                }
            }
        }

        /** The answer to GetToBePrinted. */
        public static class DOGetToBePrintedAnswer extends JvNode {
            public final FtUUID SaleId = new FtUUID(this);
            /**
             * This has the same field type as CreatePrintTransaction's VoucherIDs and sits next to
             * a SaleId, so this answer's two fields can be copied straight into a
             * CreatePrintTransaction request.
             */
            public final FtStringArray VoucherIDs = new FtStringArray(this);

            public DOGetToBePrintedAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }
    }
}
