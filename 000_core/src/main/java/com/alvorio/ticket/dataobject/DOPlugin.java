package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtIntArray;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtStringArray;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNDriverType;

/**
 * One plugin configured on a workstation: the registered plugin class it runs (ClassAlias), its id
 * and name, its settings as a JSON document and, for payment methods, how the method is offered.
 */
public class DOPlugin extends JvDocument {
    public final FtUUID PluginId = new FtUUID(this);
    public final FtString PluginName = new FtString(this);
    /**
     * The alias the plugin class was registered with (PluginManager.registerClass), or a class name.
     */
    public final FtString ClassAlias = new FtString(this);
    /** Tells apart two instances of the same class, such as two printers. */
    public final FtString DeviceAlias = new FtString(this);
    public final FtLookup<LkSNDriverType> DriverType = new FtLookup<>(this, LkSNDriverType.class);
    public final FtBoolean Disabled = new FtBoolean(this);
    /** The plugin's own settings document as JSON (read by doLoadConfigProperties). */
    public final FtString PluginSettings = new FtString(this);
    /**
     * For devices serving a payment method (card readers, pay terminals): that method's plugin id.
     */
    public final FtUUID PaymentMethodId = new FtUUID(this);
    public final FtCurrency MaxChangeAmount = new FtCurrency(this);
    public final FtIntArray PaymentCardTypes = new FtIntArray(this);
    public final FtString PaymentCountMessage = new FtString(this);
    public final FtStringArray MaskIDs = new FtStringArray(this);
    public final FtStringArray IntercompanyCostCenterIDs = new FtStringArray(this);
    /** The cost centers an intercompany payment method can charge. */
    public final FtList<DOIntercompanyCostCenter> IntercompanyCostCenterList =
            new FtList<>(this, DOIntercompanyCostCenter.class);
    public final FtBoolean AutoFill = new FtBoolean(this);

    public DOPlugin() {
    }

    public DOPlugin(JvNode parentNode) {
        super(parentNode);
    }
}
