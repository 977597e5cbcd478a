/*
 * Shows quick-upgrade products for the ticket item selected in the sale flow and adds a chosen
 * upgrade to the shop cart. The body listens for EVENT_SelChanged and rereads the selected cart
 * item. A new item rebuilds the scroll content, while a null item or a non-ticket item sends the
 * main task pad back. The upgrade list is fetched from the web service on a background thread. Its
 * rows are then built on the event queue, skipping products whose entitlement requires a
 * performance. Each row shows name, code and upgrade price, and a click adds that product to the
 * cart.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.Application;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.entity.dataobject.DOEnt_Product;
import com.alvorio.library.CFG;
import com.alvorio.library.OC;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Product;
import com.alvorio.ticket.dataobject.DOProduct;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ticket.lookup.LkSNShopCartItemType;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.ProfilePicturePanel;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvRoundPanel;
import com.alvorio.vcl.JvTouchScrollPane;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class TPB_QuickUpgrade extends TaskPadBody {

    private final HeaderTitle pTitle = new HeaderTitle(this, CFG.getLang().Product.QuickUpgrades.getText());
    private final JvComponent pTabInfo = new JvComponent(this);
    private final JvComponent pProductBody = new JvRoundPanel(this);
    /**
     * Starts out wrapping pProductBody and is never added to pTabInfo; createContainer frees it
     * and puts its own scroll pane in its place.
     */
    private JvTouchScrollPane pProductScroll = new JvTouchScrollPane(this, pProductBody);
    /**
     * Last item shown, compared by reference in setItem so that the same item does not rebuild the
     * panel.
     */
    private DOShopCart.DOShopCartItem item = null;

    public TPB_QuickUpgrade(IvHR owner) {
        super(owner);
        getContentPane().setLayout(new BorderLayout());
        pTabInfo.setLayout(new BorderLayout());

        addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1);
        addTool(pTitle, 6, 2, 1);
        getContentPane().add(pTabInfo);

        // Registered before the first selChanged call, so the body shows the current selection at
        // once and follows later changes.
        JvEventDispatcher.addListener("EVENT_SelChanged", new SelChangedAdapter(this));
        selChanged();
    }

    private class SelChangedAdapter extends JvHRObject implements JvEventDispatcher.Listener {

        public SelChangedAdapter(IvHR owner) {
            super(owner);
        }

        @Override
        public void event(Object sender, String eventCode) {
            selChanged();
        }

    }

    private void selChanged() {
        DOShopCart.DOShopCartItem item = SaleFlow.getStepSelection().getSelItem();
        setItem(item);
        refreshTools();
    }

    public void setItem(DOShopCart.DOShopCartItem item) {
        // Reference comparison: repeated selection events that return the same item object change
        // nothing.
        if (this.item != item) {
            this.item = item;
            if (item != null) {
                createContainer(item);
            } else {
                // With no selected item there is nothing to upgrade, so the screen is left.
                Application.tpMain.navigateBack();
            }
        }
    }

    private void createContainer(DOShopCart.DOShopCartItem item) {
        // The previous scroll pane is freed before a new one is built, so a rebuild never leaves
        // two lists in pTabInfo.
        if (pProductScroll != null) {
            pProductScroll.free();
        }
        if (item != null) {
            int m;
            if (item.ShopCartItemType.isLookup(LkSNShopCartItemType.Ticket)) {
                // Content is only built for a ticket with no sub-items; a ticket that has
                // sub-items leaves the tab empty after the old pane was freed.
                if (item.Items.isEmpty()) {
                    pProductScroll = new JvTouchScrollPane(this, new JvComponent(this));
                    pTabInfo.add(pProductScroll);
                    m = VgsDef.BoardBtn.ButtonMargin;
                    pProductScroll.getContent().setBorder(new EmptyBorder(m, m, m, m));
                    pProductScroll.getContent().setLayout(new JvBlockLayout());
                    pProductScroll.getContent().add(new QuickUpgradePanel(pProductScroll, item));
                }
            } else {
                Application.tpMain.navigateBack();
            }

        }
    }

    private class QuickUpgradePanel extends JvComponent {

        public QuickUpgradePanel(IvHR owner, final DOShopCart.DOShopCartItem item) {
            super(owner);
            setLayout(new JvBlockLayout());
            // The web-service call runs off the event thread, with the loading indicator set
            // around the fetch.
            JvThreadUtils.run(new Thread() {
                @Override
                public void run() {
                    TPB_QuickUpgrade.this.setLoading(true);
                    try {
                        String fromId;
                        // When InheritFromCat is set, upgrades are looked up by the item's product
                        // category id instead of its product id.
                        if (!item.InheritFromCat.getBoolean()) {
                            fromId = item.ProductId.toString();
                        } else {
                            fromId = item.ProductCategoryId.toString();
                        }
                        // The lookup is filtered by the current cart's sale channel; the last two
                        // arguments are passed as null.
                        final ArrayList<DOCmd_Product.DOAnswer.DOGetQuickUpgradeProductsAnswer.DOQuickUpgradeProductItem> list = WsBO.product_GetQuickUpgradeProducts(fromId, SaleFlow.shopCartController.getShopCart().SaleChannelId.getString(), null, null);
                        // Swing components are created and added on the event queue, using the
                        // list captured from the background fetch.
                        JvThreadUtils.eventQueueInvokeLater(new Thread() {
                            @Override
                            public void run() {
                                JvRoundPanel pProducts = new JvRoundPanel(QuickUpgradePanel.this);
                                pProducts.setLayout(new JvBlockLayout());
                                add(pProducts);
                                for (DOCmd_Product.DOAnswer.DOGetQuickUpgradeProductsAnswer.DOQuickUpgradeProductItem upgProduct : list) {
                                    // Each upgrade's full product is loaded through OC only to
                                    // read its entitlement for the filter below.
                                    DOProduct product = (OC.<DOEnt_Product>getSync(DOEnt_Product.class, upgProduct.ProductId.toString())).Product;
                                    if (!SnappUtils.calcRequiresPerformance(product.Entitlement)) {
                                        // The ticket's face amount is passed on so that a row
                                        // without an explicit upgrade price can work out the
                                        // difference.
                                        pProducts.add(new ProductItemPanel(QuickUpgradePanel.this, upgProduct, item.Ticket.UnitFaceAmount.getMoney()));
                                    }
                                }
                            }
                        });
                    } finally {
                        TPB_QuickUpgrade.this.setLoading(false);
                    }
                }
            });
        }

        private class ProductItemPanel extends TaskPadListItem {

            private final ProfilePicturePanel pProfilePic = new ProfilePicturePanel(this);
            private final JvComponent pInfo = new JvComponent(this);
            /**
             * Worked out once in the constructor and shown formatted in the row's price label.
             */
            private final long price;
            private final String productId;

            public ProductItemPanel(IvHR owner, DOCmd_Product.DOAnswer.DOGetQuickUpgradeProductsAnswer.DOQuickUpgradeProductItem upgProduct, long tckPrice) {
                super(owner);
                int m;
                setLayout(new BorderLayout());
                setBorder(new CompoundBorder(
                        new MatteBorder(0, 0, 1, 0, VgsDef.FlatListItem.BorderColor),
                        new EmptyBorder(0, 0, 0, 0)));
                add(pProfilePic, BorderLayout.WEST);
                add(pInfo, BorderLayout.CENTER);
                pProfilePic.setIconName(upgProduct.IconName.toString());
                pProfilePic.setProfilePictureId(upgProduct.ProfilePictureId.toString());
                pProfilePic.setPreferredSize(VgsDef.FlatListItem.ItemHeight, 0);
                m = VgsDef.BoardBtn.ButtonMargin;
                pInfo.setBorder(new EmptyBorder(m, 2 * m, m, 2 * m));
                pInfo.setLayout(new JvGridLayout(20, 2));
                pInfo.add(JvGridLayout.encode(0, 0, 16, 1), createLBL(upgProduct.ProductName.toString(), true));
                pInfo.add(JvGridLayout.encode(0, 1, 16, 1), createLBL(upgProduct.ProductCode.toString(), false));

                // Without an explicit upgrade price, charge the difference to the ticket price
                if (upgProduct.UpgradePrice.isNull()) {
                    // For example, an original price of 5000 and a ticket face amount of 3000 give
                    // 2000; no clamping is done, so a cheaper product yields a negative price.
                    price = upgProduct.OriginalPrice.getMoney() - tckPrice;
                } else {
                    price = upgProduct.UpgradePrice.getMoney();
                }

                pInfo.add(JvGridLayout.encode(16, 0, 4, 2), createLBL(CFG.getMainCurrencyFormatter().format(price), true, 4, 0));
                productId = upgProduct.ProductId.getString();
            }

            @Override
            protected void doClick() {
                // Adds the upgrade's product through the shared cart controller; the other
                // arguments are null or 1.
                SaleFlow.shopCartController.addToCart(productId, null, null, null, 1, 1);
            }
        }

    }


}
