package com.alvorio.plugin;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.plugin.dataobject.DOCreditCard;
import com.alvorio.ticket.dataobject.DOPlugin;

/**
 * Base of a card reader device used by a credit card payment method (pluginId: the payment
 * method's plugin id).
 */
public abstract class PlgCardReaderBase extends PluginBase {

    /** Id of the payment method plugin this reader serves. */
    public String pluginId = null;

    public PlgCardReaderBase(IvHR owner, String classAlias, LookupItem pluginType, String name, String iconName) {
        super(owner, classAlias, pluginType, name, iconName);
    }

    @Override
    public void loadConfigProperties(DOPlugin plgInfo) {
        pluginId = plgInfo.PaymentMethodId.getString();
        super.loadConfigProperties(plgInfo);
    }

    /**
     * Shows prompt and waits for a card. The answer's Status is 0 (read), 1 (timeout), 2 (cancelled)
     * or 3 (unreadable).
     */
    public abstract DOCreditCard startReadCard(String prompt, long amount);

    /** Stops a read in progress and returns the reader to idle. */
    public abstract void abortReadCard();

    /** Shows the authorization outcome on the reader; endSession closes the reader's session. */
    public abstract void sendAuthMessage(boolean approved, String message, boolean endSession);
}
