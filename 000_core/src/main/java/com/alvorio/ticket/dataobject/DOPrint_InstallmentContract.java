/*
 * Bundles what an installment contract prints: the calculated contract, the account, and the sold
 * items as shop-cart items.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** The data of a printed installment contract. */
public class DOPrint_InstallmentContract extends JvDocument {
    public final DOInstallmentContractCalc Contract = new DOInstallmentContractCalc(this);
    public final DOAccount Account = new DOAccount(this);
    /**
     * Reuses the shop-cart item type, so the contract lists items as the cart holds them.
     */
    public final FtList<DOShopCart.DOShopCartItem> SaleItemList =
            new FtList<>(this, DOShopCart.DOShopCartItem.class);

    public DOPrint_InstallmentContract() {
    }

    public DOPrint_InstallmentContract(JvNode parentNode) {
        super(parentNode);
    }
}
