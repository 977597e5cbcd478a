package com.alvorio.entity.dataobject;

import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.dataobject.DOAccount;

/**
 * An account entity: the account document loaded by id.
 */
public class DOEnt_Account extends DOEntBase {
    public final DOAccount Account = new DOAccount(this);

    public DOEnt_Account() {
    }

    public DOEnt_Account(JvNode parentNode) {
        super(parentNode);
    }
}
