/*
 * Lists an installment contract by id and code with two statuses. One is the contract status
 * lookup; the other is the common status lookup that DOCredit also uses.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LkCommonStatus;
import com.alvorio.ticket.lookup.LkSNInstallmentContractStatus;

/** An installment contract in a list. */
public class DOInstallmentContractRef extends JvDocument {
    public final FtUUID InstallmentContractId = new FtUUID(this);
    public final FtString InstallmentContractCode = new FtString(this);
    public final FtLookup<LkSNInstallmentContractStatus> InstallmentContractStatus =
            new FtLookup<>(this, LkSNInstallmentContractStatus.class);
    /**
     * CommonStatus comes from the shared lookup package, while the contract status comes from the
     * ticket lookups.
     */
    public final FtLookup<LkCommonStatus> CommonStatus = new FtLookup<>(this, LkCommonStatus.class);

    public DOInstallmentContractRef() {
    }

    public DOInstallmentContractRef(JvNode parentNode) {
        super(parentNode);
    }
}
