package com.alvorio.app.pos.plugin;

import com.alvorio.cl.IvHR;
import com.alvorio.plugin.PlgPayBase;
import com.alvorio.ticket.lookup.LkSNPaymentType;

/**
 * Payment plugin
 */
public class PlgPayCash extends PlgPayBase {

    /**
     * Class alias constant
     */
    public static final String pluginClassAlias = "pay_cash";
    
    /**
     * Constructor
     *
     * @param owner
     */
    public PlgPayCash(IvHR owner) {
        // Registers under the pay_cash alias with the cash payment type and its icon.
        super(owner, pluginClassAlias, LkSNPaymentType.Cash, "pay_cash.png");
    }

    /**
     * Do init (plugin specific)
     */
    @Override
    protected void doInit() {
        // Cash needs no device, so init marks the plugin active at once.
        setStatus(PlgStatus.Active, "");
    }
}
