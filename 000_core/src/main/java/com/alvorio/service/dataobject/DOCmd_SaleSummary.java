/*
 * Requests sale totals for a date range, with GroupBy strings and a License number. The answer is
 * a list of summaries that can nest: each has a name, a revenue amount, its payments and its own
 * Group list of sub-summaries of the same type.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtDate;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtStringArray;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;

/**
 * The SaleSummary command of the back office: the sale summary the reports are drawn from.
 */
public class DOCmd_SaleSummary extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        public final FtDate DateFrom = new FtDate(this);
        public final FtDate DateTo = new FtDate(this);
        public final FtStringArray GroupBy = new FtStringArray(this);
        public final FtInteger License = new FtInteger(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        /**
         * The top-level list holds the outermost summaries; deeper levels live in each one's
         * Group.
         */
        public final FtList<DOSaleSummary> SaleSummary = new FtList<>(this, DOSaleSummary.class, "SaleSummary");

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }

        /** A payment. */
        public static class DOPayment extends JvNode {
            public final FtCurrency Amount = new FtCurrency(this);
            public final FtString PaymentMethodName = new FtString(this);

            public DOPayment(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** A sale summary. */
        public static class DOSaleSummary extends JvNode {
            /**
             * The list names its own enclosing class, so summaries form a tree of any depth; it is
             * given the class, not an item, so building one summary builds no child.
             */
            public final FtList<DOSaleSummary> Group = new FtList<>(this, DOSaleSummary.class, "Group");
            /**
             * Each entry pairs an amount with a payment method name.
             */
            public final FtList<DOPayment> Payment = new FtList<>(this, DOPayment.class, "Payment");
            public final FtCurrency RevenueAmount = new FtCurrency(this);
            public final FtString Name = new FtString(this);

            public DOSaleSummary(JvNode parentNode) {
                super(parentNode);
            }
        }
    }
}
