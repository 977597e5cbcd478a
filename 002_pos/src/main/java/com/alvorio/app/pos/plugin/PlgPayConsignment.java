/*
 * Registers consignment as a payment type with its alias and icon. Init sets the status to Active
 * at once, and all other payment behaviour is inherited from the base class.
 */
package com.alvorio.app.pos.plugin;

import com.alvorio.cl.IvHR;
import com.alvorio.plugin.PlgPayBase;
import com.alvorio.ticket.lookup.LkSNPaymentType;

/**
 * Payment plugin
 */
public class PlgPayConsignment extends PlgPayBase {

    /**
     * Class alias constant
     */
    public static final String pluginClassAlias = "pay_consignment";
    
    /**
     * Constructor
     *
     * @param owner
     */
    public PlgPayConsignment(IvHR owner) {
        super(owner, pluginClassAlias, LkSNPaymentType.Consignment, "pay_consignment.png");
    }

    /**
     * Do init (plugin specific)
     */
    @Override
    protected void doInit() {
        setStatus(PlgStatus.Active, "");
    }
}
