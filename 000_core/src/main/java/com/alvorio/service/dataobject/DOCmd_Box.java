/*
 * Describes the request and answer trees of the cash box command. The request holds a Command
 * string and one node per operation. The answer holds nodes for the three operations that return
 * data: the current box, the closed-for-the-day flag and the deposit receipt. A deposit forms a
 * three-level tree: the request names box, workstation, accounts and a total DepositAmount, its
 * DetailList holds entries with currency, plugin, amount and quantity, and each entry's
 * BreakDownList splits it by fund category, quantity and unit amount. The workstation-level
 * requests key on WorkstationId and a FiscalDate.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtDate;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LkFundCategory;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.ticket.dataobject.DOBox;
import com.alvorio.ticket.dataobject.DOPrint_BoxReceipt;
import com.alvorio.ticket.lookup.LkSNBoxDepositType;

/**
 * The Box command of the back office: the cash box of the workstation: current box, deposits,
 * closing for the day and manual cash drawer opening.
 */
public class DOCmd_Box extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        public final DOCashDrawerManualOpen CashDrawerManualOpen = new DOCashDrawerManualOpen(this);
        public final DOClosedForTheDayRequest ClosedForTheDay = new DOClosedForTheDayRequest(this);
        /**
         * Command picks the operation; all four operation nodes exist whatever it holds.
         */
        public final FtString Command = new FtString(this);
        public final DOGetCurrentBoxRequest GetCurrentBox = new DOGetCurrentBoxRequest(this);
        public final DOSaveDepositRequest SaveDeposit = new DOSaveDepositRequest(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }

        /** The SaveDeposit request. */
        public static class DOSaveDepositRequest extends JvDocument {
            /**
             * BagNumber is a plain integer, while BoxDepositType is a typed lookup over
             * LkSNBoxDepositType.
             */
            public final FtInteger BagNumber = new FtInteger(this);
            public final FtLookup<LkSNBoxDepositType> BoxDepositType = new FtLookup<>(this, LkSNBoxDepositType.class);
            public final FtUUID BoxId = new FtUUID(this);
            /**
             * The total sits at the top level, while each DODepositDetail carries its own Amount.
             */
            public final FtCurrency DepositAmount = new FtCurrency(this);
            /**
             * Detail entries are DODepositDetail items labelled Detail, the second level of the
             * deposit tree.
             */
            public final FtList<DODepositDetail> DetailList = new FtList<>(this, DODepositDetail.class, "Detail");
            /**
             * SupAccountId and UserAccountId appear together here and again in
             * DOCashDrawerManualOpen.
             */
            public final FtUUID SupAccountId = new FtUUID(this);
            public final FtUUID UserAccountId = new FtUUID(this);
            public final FtUUID WorkstationId = new FtUUID(this);

            /**
             * The no-argument constructor lets the deposit be built as a standalone document, as
             * can its nested DOBreakDown and DODepositDetail.
             */
            public DOSaveDepositRequest() {
            }

            public DOSaveDepositRequest(JvNode parentNode) {
                super(parentNode);
            }

            /** A break down. */
            public static class DOBreakDown extends JvDocument {
                /**
                 * One breakdown line: a fund category lookup with a quantity and a currency unit
                 * amount.
                 */
                public final FtLookup<LkFundCategory> FundCategory = new FtLookup<>(this, LkFundCategory.class);
                public final FtInteger Quantity = new FtInteger(this);
                public final FtCurrency UnitAmount = new FtCurrency(this);

                /**
                 * Standalone construction, like the enclosing deposit request.
                 */
                public DOBreakDown() {
                }

                public DOBreakDown(JvNode parentNode) {
                    super(parentNode);
                }
            }

            /** A deposit detail. */
            public static class DODepositDetail extends JvDocument {
                public final FtCurrency Amount = new FtCurrency(this);
                /**
                 * Nests DOBreakDown items labelled BreakDown, the third level of the deposit tree.
                 */
                public final FtList<DOBreakDown> BreakDownList = new FtList<>(this, DOBreakDown.class, "BreakDown");
                /**
                 * The currency is an ISO code string, given beside a plugin id.
                 */
                public final FtString CurrencyISO = new FtString(this);
                public final FtUUID PluginId = new FtUUID(this);
                public final FtInteger Quantity = new FtInteger(this);

                public DODepositDetail() {
                }

                public DODepositDetail(JvNode parentNode) {
                    super(parentNode);
                }
            }
        }

        /** A cash drawer manual open. */
        public static class DOCashDrawerManualOpen extends JvNode {
            /**
             * The manual open carries a FiscalDate, the workstation and the same two account ids
             * as a deposit.
             */
            public final FtDate FiscalDate = new FtDate(this);
            public final FtUUID SupAccountId = new FtUUID(this);
            public final FtUUID UserAccountId = new FtUUID(this);
            public final FtUUID WorkstationId = new FtUUID(this);

            public DOCashDrawerManualOpen(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The ClosedForTheDay request. */
        public static class DOClosedForTheDayRequest extends JvNode {
            /**
             * Closing for the day is keyed by fiscal date and workstation, and the answer's Closed
             * boolean reports the outcome.
             */
            public final FtDate FiscalDate = new FtDate(this);
            public final FtUUID WorkstationId = new FtUUID(this);

            public DOClosedForTheDayRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The GetCurrentBox request. */
        public static class DOGetCurrentBoxRequest extends JvNode {
            /**
             * The Create flag travels with the fiscal date and workstation, and the answer returns
             * a full DOBox.
             */
            public final FtBoolean Create = new FtBoolean(this);
            public final FtDate FiscalDate = new FtDate(this);
            public final FtUUID WorkstationId = new FtUUID(this);

            public DOGetCurrentBoxRequest(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        public final DOClosedForTheDayAnswer ClosedForTheDay = new DOClosedForTheDayAnswer(this);
        public final DOGetCurrentBoxAnswer GetCurrentBox = new DOGetCurrentBoxAnswer(this);
        public final DOSaveDepositAnswer SaveDeposit = new DOSaveDepositAnswer(this);

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }

        /** The answer to SaveDeposit. */
        public static class DOSaveDepositAnswer extends JvNode {
            /**
             * The deposit answer is a printable box receipt document, not a status flag.
             */
            public final DOPrint_BoxReceipt BoxReceiptDoc = new DOPrint_BoxReceipt(this);

            public DOSaveDepositAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to ClosedForTheDay. */
        public static class DOClosedForTheDayAnswer extends JvNode {
            /**
             * A single boolean is the whole answer to closing for the day.
             */
            public final FtBoolean Closed = new FtBoolean(this);

            public DOClosedForTheDayAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to GetCurrentBox. */
        public static class DOGetCurrentBoxAnswer extends JvNode {
            public final DOBox Box = new DOBox(this);

            public DOGetCurrentBoxAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }
    }
}
