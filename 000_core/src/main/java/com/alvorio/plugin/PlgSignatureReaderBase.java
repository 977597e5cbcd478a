package com.alvorio.plugin;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.ticket.dataobject.DOPlugin;

import java.awt.image.BufferedImage;

/**
 * Base of a signature pad used by a credit card payment method (pluginId: the payment method's
 * plugin id).
 */
public abstract class PlgSignatureReaderBase extends PluginBase {

    /** Id of the payment method plugin this pad serves. */
    public String pluginId = null;

    public PlgSignatureReaderBase(IvHR owner, String classAlias, LookupItem pluginType, String name, String iconName) {
        super(owner, classAlias, pluginType, name, iconName);
    }

    @Override
    public void loadConfigProperties(DOPlugin plgInfo) {
        pluginId = plgInfo.PaymentMethodId.getString();
        super.loadConfigProperties(plgInfo);
    }

    /** Shows prompt and waits for the customer's signature. */
    public abstract BufferedImage askSignature(String prompt);
}
