package com.alvorio.plugin;

import com.alvorio.cl.document.FtList;
import com.alvorio.ticket.dataobject.DOPortfolio;

/**
 * A plugin that keeps wallets on an external gift card system: it takes payments from them,
 * tops them up and lists their usages.
 */
public interface IGiftCardProcessor {

    /** Takes amount from the card's wallet; throws when refused. */
    void pay(String mediaCode, String mediaData, long amount);

    /** Adds amount to the card's wallet; throws when refused. */
    void recharge(String mediaCode, String mediaData, long amount);

    /** The card's wallet usages, or null when the card is not one of this system's. */
    FtList<DOPortfolio.DOWalletUsage> getMediaUsageList(String mediaCode, String mediaData);
}
