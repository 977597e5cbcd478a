/*
 * Declares the installment-plan exchange. The request holds three sub-requests (calculate
 * installments, load a contract, search contracts) beside a Command string, and the answer holds
 * one matching sub-answer for each. All sub-nodes are final fields, so every one is built with its
 * parent whenever a command object is made, whatever Command holds. The calculation takes an
 * account, a plan, a down payment and a product list and answers with a DOInstallmentContractCalc.
 * Loading returns a DOInstallmentContract, and searching returns DOInstallmentContractRef entries
 * with a total count for paging.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.ticket.dataobject.DOInstallmentContract;
import com.alvorio.ticket.dataobject.DOInstallmentContractCalc;
import com.alvorio.ticket.dataobject.DOInstallmentContractRef;

/**
 * The Installment command of the back office: installment plans: the calculation of installments
 * and the contracts.
 */
public class DOCmd_Installment extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        /**
         * Instance fields are initialised in declaration order after the JvNode constructor runs,
         * so CalculateInstallments is built first, then Command, LoadContract and SearchContract.
         */
        public final DOCalculateInstallmentsRequest CalculateInstallments = new DOCalculateInstallmentsRequest(this);
        public final FtString Command = new FtString(this);
        public final DOLoadContractRequest LoadContract = new DOLoadContractRequest(this);
        public final DOSearchContractRequest SearchContract = new DOSearchContractRequest(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }

        /** The CalculateInstallments request. */
        public static class DOCalculateInstallmentsRequest extends JvNode {
            public final FtUUID AccountId = new FtUUID(this);
            public final FtBoolean CreateDraft = new FtBoolean(this);
            public final FtCurrency DownPayment = new FtCurrency(this);
            public final FtUUID InstallmentPlanId = new FtUUID(this);
            /**
             * Each product entry carries its own quantity and total amount, so the amounts arrive
             * per product rather than as one sum.
             */
            public final FtList<DOInstallmentProduct> ProductList = new FtList<>(this, DOInstallmentProduct.class, "Product");

            public DOCalculateInstallmentsRequest(JvNode parentNode) {
                super(parentNode);
            }

            /** An installment product. */
            public static class DOInstallmentProduct extends JvNode {
                public final FtUUID ProductId = new FtUUID(this);
                public final FtInteger Quantity = new FtInteger(this);
                public final FtCurrency TotalAmount = new FtCurrency(this);

                public DOInstallmentProduct(JvNode parentNode) {
                    super(parentNode);
                }
            }
        }

        /** The SearchContract request. */
        public static class DOSearchContractRequest extends JvDocument {
            public final FtUUID AccountId = new FtUUID(this);
            /**
             * PagePos and RecordPerPage ask for one page of contracts, and the answer's
             * TotalRecordCount gives the full count, from which the caller can work out how many
             * pages there are.
             */
            public final FtInteger PagePos = new FtInteger(this);
            public final FtInteger RecordPerPage = new FtInteger(this);

            /**
             * This no-argument constructor lets the search request be made on its own as a
             * JvDocument. The other request nodes here can't, since each takes only a parent.
             */
            public DOSearchContractRequest() {
            }

            public DOSearchContractRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The LoadContract request. */
        public static class DOLoadContractRequest extends JvNode {
            public final FtUUID InstallmentContractId = new FtUUID(this);

            public DOLoadContractRequest(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        /**
         * Each sub-answer has the same name as the sub-request it answers, and all three are built
         * with the answer whatever was asked.
         */
        public final DOCalculateInstallmentsAnswer CalculateInstallments = new DOCalculateInstallmentsAnswer(this);
        public final DOLoadContractAnswer LoadContract = new DOLoadContractAnswer(this);
        public final DOSearchContractAnswer SearchContract = new DOSearchContractAnswer(this);

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }

        /** The answer to SearchContract. */
        public static class DOSearchContractAnswer extends JvNode {
            /**
             * Search returns contract references, while LoadContract and CalculateInstallments
             * each return their own contract type, so the three answers are three different node
             * types.
             */
            public final FtList<DOInstallmentContractRef> InstallmentContractList = new FtList<>(this, DOInstallmentContractRef.class, "InstallmentContract");
            public final FtInteger TotalRecordCount = new FtInteger(this);

            public DOSearchContractAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to CalculateInstallments. */
        public static class DOCalculateInstallmentsAnswer extends JvNode {
            /**
             * The calculation answer holds a DOInstallmentContractCalc node built with this answer
             * as parent, separate from the DOInstallmentContract that LoadContract returns.
             */
            public final DOInstallmentContractCalc InstallmentContract = new DOInstallmentContractCalc(this);

            public DOCalculateInstallmentsAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to LoadContract. */
        public static class DOLoadContractAnswer extends JvNode {
            public final DOInstallmentContract InstallmentContract = new DOInstallmentContract(this);

            public DOLoadContractAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }
    }
}
