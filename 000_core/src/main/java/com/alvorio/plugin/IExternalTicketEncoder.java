package com.alvorio.plugin;

import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.service.dataobject.DOCmd_PostTransaction;
import com.alvorio.ticket.dataobject.DOShopCart;

/**
 * A plugin that issues the media of some products on a third-party system instead of printing
 * them (AppEventHandler.getProductEncoder picks it for a product).
 */
public interface IExternalTicketEncoder {

    /** True when this encoder issues the product's media. */
    boolean canEncode(AppEventHandler.DOProductToEncode product);

    /** LkSNExtSystemType item of the third-party system. */
    LookupItem getExtSystemType();

    /** Issues the ticket of the cart item detail; media may be null when none was found. */
    void encodeTicket(DOCmd_PostTransaction.DORequest.DOMedia media, DOShopCart.DOShopCartItem item,
            DOShopCart.DOShopCartItem.DOShopCartItemDetail detail);

    /** Issues the spooled media mediaId of the transaction request. */
    void encodeMedia(String mediaId, DOCmd_PostTransaction.DORequest request, DOShopCart.DOShopCartItem item,
            DOShopCart.DOShopCartItem.DOShopCartItemDetail detail);
}
