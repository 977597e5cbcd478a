/*
 * Describes an issued contract. It holds the contract's id, code and status, the plan name and
 * account name, the issuing transaction, and the creation time and fiscal date. InstallmentList
 * holds its installments. The nested DOInstallment adds no fields; it extends
 * DOInstallmentContractCalc.DOInstallment, so an issued installment has the same number, date,
 * amount and status fields as a calculated one.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtDate;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNInstallmentContractStatus;

/** An issued installment contract. */
public class DOInstallmentContract extends JvDocument {
    public final FtUUID InstallmentContractId = new FtUUID(this);
    public final FtString InstallmentContractCode = new FtString(this);
    public final FtLookup<LkSNInstallmentContractStatus> InstallmentContractStatus =
            new FtLookup<>(this, LkSNInstallmentContractStatus.class);
    public final FtString InstallmentPlanName = new FtString(this);
    public final FtString AccountName = new FtString(this);
    public final FtString IssueTransactionCode = new FtString(this);
    public final FtTimestamp CreateDateTime = new FtTimestamp(this);
    public final FtDate CreateFiscalDate = new FtDate(this);
    /**
     * The list's elements are this file's DOInstallment, not its parent class, so entries are
     * created as the issued-contract type.
     */
    public final FtList<DOInstallment> InstallmentList = new FtList<>(this, DOInstallment.class);

    /** One installment of the contract. */
    public static class DOInstallment extends DOInstallmentContractCalc.DOInstallment {
        public DOInstallment() {
        }

        public DOInstallment(JvNode parentNode) {
            super(parentNode);
        }
    }

    public DOInstallmentContract() {
    }

    public DOInstallmentContract(JvNode parentNode) {
        super(parentNode);
    }
}
