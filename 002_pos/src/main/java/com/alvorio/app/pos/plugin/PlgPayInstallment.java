/*
 * Registers the installment payment type with the payment plugin base, using its own icon, sets no
 * detail panel class, and reports itself active with an empty status text on init.
 */
package com.alvorio.app.pos.plugin;

import com.alvorio.cl.IvHR;
import com.alvorio.plugin.PlgPayBase;
import com.alvorio.plugin.PluginBase;
import com.alvorio.ticket.lookup.LkSNPaymentType;

public class PlgPayInstallment extends PlgPayBase {

  public static final String pluginClassAlias = "pay_installment";

  public PlgPayInstallment(IvHR aOwner) {
    super(aOwner, pluginClassAlias, LkSNPaymentType.Installment, "installment.png");
  }

  @Override
  protected void doInit() {
    setStatus(PluginBase.PlgStatus.Active, "");
  }

}
