/*
 * Holds the result of working out an installment contract for a sale. It holds the account and
 * plan, the contract template and fee product, and the fee, financed and minimum down payment
 * amounts. InstallmentList holds DOInstallment records, each with a number, a date, an amount, an
 * installment status and a common status. The nested DOInstallment is the base of
 * DOInstallmentContract.DOInstallment, so changing its fields also changes the issued contract's
 * installments.
 */
package com.alvorio.ticket.dataobject;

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
import com.alvorio.cl.lookup.LkCommonStatus;
import com.alvorio.ticket.lookup.LkSNInstallmentStatus;

/** An installment contract worked out for a sale, before it is issued. */
public class DOInstallmentContractCalc extends JvDocument {
    /** The contract drafted for the sale (set when a draft was asked for). */
    public final FtUUID InstallmentContractId = new FtUUID(this);
    public final FtString InstallmentContractCode = new FtString(this);
    public final FtUUID AccountId = new FtUUID(this);
    public final FtUUID InstallmentPlanId = new FtUUID(this);
    public final FtUUID ContractDocTemplateId = new FtUUID(this);
    public final FtUUID FeeProductId = new FtUUID(this);
    public final FtCurrency FeesAmount = new FtCurrency(this);
    public final FtCurrency FinancedAmount = new FtCurrency(this);
    public final FtCurrency MinDownPaymentAmount = new FtCurrency(this);
    public final FtBoolean VariableDownPayment = new FtBoolean(this);
    public final FtList<DOInstallment> InstallmentList = new FtList<>(this, DOInstallment.class);

    /** One installment of a contract. */
    public static class DOInstallment extends JvDocument {
        public final FtInteger InstallmentNumber = new FtInteger(this);
        public final FtDate InstallmentDate = new FtDate(this);
        public final FtCurrency InstallmentAmount = new FtCurrency(this);
        public final FtLookup<LkSNInstallmentStatus> InstallmentStatus =
                new FtLookup<>(this, LkSNInstallmentStatus.class);
        /**
         * CommonStatus sits beside InstallmentStatus. The first uses the shared LkCommonStatus
         * lookup, and the second the installment-specific one.
         */
        public final FtLookup<LkCommonStatus> CommonStatus = new FtLookup<>(this, LkCommonStatus.class);

        public DOInstallment() {
        }

        public DOInstallment(JvNode parentNode) {
            super(parentNode);
        }
    }

    public DOInstallmentContractCalc() {
    }

    public DOInstallmentContractCalc(JvNode parentNode) {
        super(parentNode);
    }
}
