/*
 * Searches product types in the product search cache and adds the chosen product to the cart. The
 * title shows an initializing text while the cache is loading, driven by the cache loading event.
 * doInitSearchRequest captures the "full-search" toolbar text, and doPerformeSearch matches it
 * against the cache for the cart's sale channel. getCellCustomValue supplies the icon, name and
 * code cells, and a click navigates back before the product is added to the cart asynchronously.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.Application;
import com.alvorio.JvEventAdapter;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.library.ProductSearchCache;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvString;
import com.alvorio.library.CFG;
import com.alvorio.library.SearchBridgeBean;
import com.alvorio.ticket.dataobject.ProductSearchBean;
import com.alvorio.ticket.lookup.LkSNProductType;

@SuppressWarnings({"rawtypes", "unchecked"})
public class TPB_ProdTypeSearch extends TPB_SearchBase<ProductSearchBean> {

    private String searchProduct;

    public TPB_ProdTypeSearch(IvHR owner, ISearchListener<ProductSearchBean> listener) {
        super(owner, "ProdTypeTable.xml", "ProdTypeFilter.xml");

        setSingleItemAutoClick(false);
        setTitle(CFG.getLang().Common.ProductTypeSearch.getText());

        // Each loading event re-checks isLoading, so the same listener sets the initializing title
        // when loading starts and restores the normal title when it ends.
        JvEventDispatcher.addListener("EVENT_ProductSearchCacheLoading", new JvEventAdapter(this) {
            @Override
            public void event(Object sender, String eventCode) {
                if (ProductSearchCache.isLoading()) {
                    setTitle("Initializing...");
                } else {
                    setTitle(CFG.getLang().Common.ProductTypeSearch.getText());
                }
            }
        });

        // This runs after the listener is registered, so a loading event raised while the cache
        // initializes can still update the title.
        ProductSearchCache.initializeIfNeeded();
    }

    @Override
    protected void doInitSearchRequest() {
        // Held in a field because doPerformeSearch reads it later when the search actually runs.
        searchProduct = getToolbar().getField("full-search").DisplayValue.getNullString();
    }

    @Override
    protected String getCellCustomValue(ProductSearchBean doc, String fieldName, String defaultValue) {
        // The base class value is kept as the result for any field name not handled below.
        defaultValue = super.getCellCustomValue(doc, fieldName, defaultValue);
        // Product types get product.png and package types get package.png. Any other type falls
        // back to the product's own icon name.
        if (JvString.isSameText(fieldName, "$icon")) {
            if (doc.Product.ProductType.isLookup(LkSNProductType.Product)) {
                return "product.png";
            } else if (doc.Product.ProductType.isLookup(LkSNProductType.Package)) {
                return "package.png";
            } else {
                return doc.Product.IconName.getString();
            }
        } else if (JvString.isSameText(fieldName, "$productname")) {
            return doc.Product.ProductName.getString();
        } else if (JvString.isSameText(fieldName, "$productcode")) {
            return doc.Product.ProductCode.getString();
        } else {
            return defaultValue;
        }
    }

    @Override
    protected SearchBridgeBean<ProductSearchBean> doPerformeSearch(int pagePos, int recordPerPage) {
        SearchBridgeBean<ProductSearchBean> result = new SearchBridgeBean();
        // pagePos and recordPerPage are not used, so every match is returned as one page.
        // recordCount is the list size, so 37 matches give a recordCount of 37.
        result.items = ProductSearchCache.searchProducts(searchProduct, null,
                SaleFlow.getShopCart().SaleChannelId.getString(), null);
        result.recordCount = result.items.size();
        return result;
    }

    @Override
    protected void itemClicked(ProductSearchBean bean) {
        // Navigation back happens first, and the add to cart is handed to the step selection with
        // this page passed in.
        Application.tpMain.navigateBack();
        SaleFlow.getStepSelection().asyncAddToCart(bean.Product, null, this);
    }
}
