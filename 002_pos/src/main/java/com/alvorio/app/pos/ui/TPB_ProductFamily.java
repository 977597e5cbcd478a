/*
 * Shows the products of one product family as a button grid, filtered and ordered by a family node
 * inside a catalog tree. The constructor starts two lookups, one for the family and one for the
 * root catalog, and each result arrives through its own LazyListener. The catalog listener also
 * finds the family catalog node inside the root catalog. Both listeners call initProductButtons,
 * which rebuilds the grid on the event queue only once family, rootCatalog and familyCatalog are
 * all set. Until then the page stays in its loading state.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.entity.dataobject.DOEnt_Catalog;
import com.alvorio.entity.dataobject.DOEnt_ProductFamily;
import com.alvorio.library.CFG;
import com.alvorio.library.LOG;
import com.alvorio.library.LazyListener;
import com.alvorio.library.OC;
import com.alvorio.ticket.dataobject.DOCatalog;
import com.alvorio.ticket.dataobject.DOProductFamily;
import com.alvorio.ticket.lookup.LkSNButtonDisplayType;
import com.alvorio.ui.BtnBase;
import com.alvorio.ui.ButtonListPanel;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.vcl.JvAppleBtn;

import java.awt.BorderLayout;

public class TPB_ProductFamily extends TaskPadBody {

    private final HeaderTitle pHeaderTitle = new HeaderTitle(this, CFG.getLang().Product.ProductFamily.getText());
    private final ButtonListPanel pButtonList = new ButtonListPanel(this, 8, 7);

    /**
     * Kept because the catalog listener needs it after the constructor has returned, to find the
     * family node.
     */
    private final String familyCatalogId;
    /**
     * These three stay null until their listeners succeed, and initProductButtons treats any null
     * as still loading.
     */
    private DOCatalog rootCatalog = null;
    private DOCatalog familyCatalog = null;
    private DOProductFamily family = null;

    public TPB_ProductFamily(IvHR aOwner, String familyId, String rootCatalogId, String familyCatalogId) {
        super(aOwner);
        this.familyCatalogId = familyCatalogId;

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(pButtonList);

        // Loading stays on until initProductButtons finds all three objects present.
        setLoading(true);
        OC.getLazy(DOEnt_ProductFamily.class, familyId, familyLazyAdapter);
        OC.getLazy(DOEnt_Catalog.class, rootCatalogId, catalogLazyAdapter);
    }

    @Override
    protected void doInitialize() {
        super.doInitialize();
        this.addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1);
        this.addTool(pHeaderTitle, 6, 2, 1);
    }

    /**
     * On error the error is only logged and family stays null, so the page remains in its loading
     * state.
     */
    private final transient LazyListener<DOEnt_ProductFamily> familyLazyAdapter = new LazyListener<DOEnt_ProductFamily>() {
        @Override
        public void lazyReturn(DOEnt_ProductFamily obj, Throwable error) {
            if (error != null) {
                LOG.error(error);
            } else {
                family = obj.ProductFamily;
                initProductButtons();
            }
        }
    };

    private final transient LazyListener<DOEnt_Catalog> catalogLazyAdapter = new LazyListener<DOEnt_Catalog>() {
        @Override
        public void lazyReturn(DOEnt_Catalog obj, Throwable error) {
            if (error != null) {
                LOG.error(error);
            } else {
                rootCatalog = obj.Catalog;
                // If the family node is not found under the root catalog, familyCatalog stays null
                // and no buttons are built.
                familyCatalog = BtnCatalog.recursiveFind(familyCatalogId, rootCatalog);
                initProductButtons();
            }
        }
    };

    /**
     * index is the product's position among the family catalog's nodes, or -1 when no position has
     * been set.
     */
    private class ProductCatalogBean {

        private int index = -1;
        private LookupItem buttonDisplayType;
    }

    /**
     * Scans familyCatalog.Nodes in order and returns the first node whose EntityId matches
     * productId. It returns null when familyCatalog is null or no node matches.
     */
    private ProductCatalogBean findProductCatalogBean(String productId) {

        DOCatalog cat = familyCatalog;
        if (cat != null) {
            for (int i = 0; i < cat.Nodes.getSize(); i++) {
                DOCatalog node = cat.Nodes.getItem(i);
                if (node.EntityId.isSameString(productId)) {
                    ProductCatalogBean bean = new ProductCatalogBean();
                    bean.index = i;
                    bean.buttonDisplayType = node.ButtonDisplayType.getLkValue();
                    return bean;
                }
            }
        }

        return null;
    }

    /**
     * Called by both listeners, in whichever order they return. The first call finds a field still
     * null and keeps the page loading, and the call after the last one arrives builds the grid.
     */
    private void initProductButtons() {

        JvThreadUtils.eventQueueInvokeLater(new Thread() {
            @Override
            public void run() {

                if ((TPB_ProductFamily.this.family != null) && (TPB_ProductFamily.this.rootCatalog != null)
                        && (TPB_ProductFamily.this.familyCatalog != null)) {
                    setLoading(false);

                    pButtonList.beginUpdate();
                    try {
                        // Old buttons are freed before the rebuild. The loop runs over a clone so
                        // that freeing a button cannot disturb the collection being iterated.
                        for (BtnBase btn : pButtonList.getButtons().clone()) {
                            btn.free();
                        }

                        for (DOProductFamily.DOProductItem product : family.ProductList) {
                            boolean doAdd = true;
                            String sortText = product.ProductName.getString();
                            LookupItem buttonDisplayType = null;
                            String productId = product.ProductId.getString();
                            // When the family catalog has nodes, only products listed there get a
                            // button, ordered and styled by their node. When it has none, every
                            // family product is shown, sorted by name.
                            if (!familyCatalog.Nodes.isEmpty()) {
                                ProductCatalogBean bean = findProductCatalogBean(productId);
                                if (bean == null) {
                                    doAdd = false;
                                } else {
                                    // Sort by position in the catalog instead of by name
                                    sortText = "FIX" + JvString.leadZero(bean.index, 10);
                                    buttonDisplayType = bean.buttonDisplayType;
                                }
                            }
                            if (doAdd) {
                                BtnTicket btn = new BtnTicket(pButtonList, productId, null, null, null);
                                btn.setSortText(sortText);
                                // A product without a display type from the catalog gets a 2x1
                                // button.
                                btn.setDisplayType(buttonDisplayType != null ? buttonDisplayType : LkSNButtonDisplayType._2x1);
                                pButtonList.addButton(btn);
                            }
                        }
                    } finally {
                        pButtonList.endUpdate();
                    }
                } else {
                    setLoading(true);
                }
            }
        });
    }
}
