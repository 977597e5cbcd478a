/*
 * Registers the intercompany payment method plugin under the pay_intercompany alias with its
 * payment type and icon; beyond the base class it only marks itself active on init.
 */
package com.alvorio.app.pos.plugin;

import com.alvorio.cl.IvHR;
import com.alvorio.plugin.PlgPayBase;
import com.alvorio.plugin.PluginBase;
import com.alvorio.ticket.lookup.LkSNPaymentType;

public class PlgPayIntercompany extends PlgPayBase {

   /** Alias classname identifying this plugin class              */
   public static final String pluginClassAlias="pay_intercompany";
   
    public PlgPayIntercompany(IvHR main) {
        super (main, pluginClassAlias, LkSNPaymentType.Intercompany, "advpayment.png");
    }

    @Override
    protected void doInit(){
        setStatus(PluginBase.PlgStatus.Active, "");
    }  

}
