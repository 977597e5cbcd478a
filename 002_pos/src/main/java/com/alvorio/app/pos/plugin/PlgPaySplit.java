/*
 * Registers the reservation split payment method plugin under the pay_split alias, passing an icon
 * string made of an image name and a tag joined by a pipe, and marks itself active on init.
 */
package com.alvorio.app.pos.plugin;

import com.alvorio.cl.IvHR;
import com.alvorio.plugin.PlgPayBase;
import com.alvorio.plugin.PluginBase;
import com.alvorio.ticket.lookup.LkSNPaymentType;

public class PlgPaySplit extends PlgPayBase {


   /** Alias classname identifying this plugin class              */
   public static final String pluginClassAlias="pay_split";
   
    public PlgPaySplit(IvHR main) {
        super (main, pluginClassAlias, LkSNPaymentType.ReservationSplit, "reservation.png"+"|"+"split");
    }

    @Override
    protected void doInit(){
        setStatus(PluginBase.PlgStatus.Active, "");
    }  

}
