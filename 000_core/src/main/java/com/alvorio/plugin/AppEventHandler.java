package com.alvorio.plugin;

import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.dataobject.DOMetaDataItem;
import com.alvorio.ticket.dataobject.DOPortfolio;

/**
 * Hands application events to the loaded plugins that take part in them: product encoders, gift
 * card systems and plugins that want to hear of each finished transaction.
 */
public class AppEventHandler {

    /** A plugin told of each finished transaction (to notify an external system). */
    public interface ITransactionListener {
        void transactionNotification();
    }

    /** The product whose media is to be issued, as an encoder sees it. */
    public static class DOProductToEncode extends JvDocument {
        public final FtString ProductType = new FtString(this);
        public final FtString ProductCode = new FtString(this);
        public final FtList<DOMetaDataItem> MetaDataList = new FtList<>(this, DOMetaDataItem.class, "MetaData");

        public DOProductToEncode() {
        }

        public DOProductToEncode(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** The first active encoder plugin that issues the product's media, or null (media printed). */
    public static PluginBase getProductEncoder(DOProductToEncode product) {
        for (PluginBase plugin : PluginManager.getPluginsInstanceOf(IExternalTicketEncoder.class))
            if (plugin.getStatus() == PluginBase.PlgStatus.Active && ((IExternalTicketEncoder) plugin).canEncode(product))
                return plugin;
        return null;
    }

    /** The wallet usages of an external card, from the first gift card system that knows it. */
    public static FtList<DOPortfolio.DOWalletUsage> getMediaUsageList(String mediaCode, String mediaData) {
        for (PluginBase plugin : PluginManager.getPluginsInstanceOf(IGiftCardProcessor.class)) {
            FtList<DOPortfolio.DOWalletUsage> list = ((IGiftCardProcessor) plugin).getMediaUsageList(mediaCode, mediaData);
            if (list != null)
                return list;
        }
        return null;
    }

    /** Tells every transaction listener plugin that a transaction was done. */
    public static void transactionNotification() {
        for (PluginBase plugin : PluginManager.getPluginsInstanceOf(ITransactionListener.class))
            ((ITransactionListener) plugin).transactionNotification();
    }
}
