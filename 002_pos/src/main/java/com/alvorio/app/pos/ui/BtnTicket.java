/*
 * Shows a product as a sale tile, optionally bound to a performance and placed under a catalog
 * node, and starts an asynchronous add to cart on click. ProductUILogic holds the product,
 * performance, seat category and sold-out state. It calls back through ProductUILogicAdapter,
 * which reruns enable/disable and refreshes availability and the capacity panel. The root catalog
 * is loaded lazily by id, and recalcCatalogCheck tells ProductUILogic whether the product belongs
 * under the parent node. For seat-allocated performances, a PerfAvailability listener keeps a
 * progress bar of remaining quantity current on the event queue and flips the sold-out state. The
 * product id and both catalog ids round-trip through the toolbar definition.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.library.AppPOS;
import com.alvorio.app.pos.library.PerfAvailability;
import com.alvorio.app.pos.library.ProductUILogic;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.dataobject.DOToolbar;
import com.alvorio.entity.dataobject.DOEnt_Catalog;
import com.alvorio.entity.dataobject.DOEnt_Product;
import com.alvorio.library.CFG;
import com.alvorio.library.LazyListener;
import com.alvorio.library.OC;
import com.alvorio.ticket.dataobject.DOCatalog;
import com.alvorio.ticket.dataobject.DOPerformanceRef;
import com.alvorio.ticket.dataobject.DOProduct;
import com.alvorio.ticket.lookup.LkSNProductType;
import com.alvorio.ui.BtnBase;
import com.alvorio.vcl.IvChangeListener;
import com.alvorio.vcl.JvAbstractLayout;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvColor;
import com.alvorio.vcl.JvProgressBar;
import com.alvorio.vcl.JvRectangle;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;

public class BtnTicket extends BtnBase
{
    /**
     * Registered with the current PerfAvailability object so availability changes redraw the
     * category bar.
     */
    private final transient PerfChangeAdapter perfChangeAdapter = new PerfChangeAdapter(this);

    /**
     * Shows remaining seats for the product's seat category; hidden unless availability is tracked
     * and a seat category is set.
     */
    private final JvProgressBar bar = new JvProgressBar(this);

    /**
     * Child panel placed by thisLayoutManager near the bottom of the tile.
     */
    private final CapacityButtonInfo pCapacityInfo = new CapacityButtonInfo(this, null);

    private final transient ProductUILogic productUILogic = new ProductUILogic(this, new ProductUILogicAdapter());
    /**
     * Id of the catalog that is loaded lazily; only when both this and parentCatalogId are set
     * does the catalog check restrict anything.
     */
    private String rootCatalogId = null;
    private String parentCatalogId = null;
    /**
     * Root catalog searched for the parent node; null until passed in or loaded.
     */
    private DOCatalog catalog = null;

    private String price = null;
    private String description = null;

    /**
     * Availability of the current seat-allocated performance; replaced only when the performance
     * id changes.
     */
    private PerfAvailability.Performance availability = null;

    public BtnTicket(IvHR owner)
    {
        super(owner);
        setDefaultIconName("font-awesome-\uf02b");
        // thisLayoutManager is declared further down but is already set here, because all field
        // initializers run before the constructor body.
        setLayout(thisLayoutManager);
        add(pCapacityInfo);

        // With no product yet, doEnableDisable hides the button unless hidden products are toggled
        // on.
        enableDisable();
    }

    public BtnTicket(IvHR owner, String productId, String rootCatalogId, String parentCatalogId, DOPerformanceRef performance)
    {
        this(owner);
        setPerformance(performance);    // productUILogic will be updated here too
        productUILogic.setProductId(productId);
        // Setting the root id starts the lazy catalog load; setting the parent id then reruns the
        // check.
        setRootCatalogId(rootCatalogId);
        setParentCatalogId(parentCatalogId);
    }

    public BtnTicket(IvHR owner, DOProduct product, DOCatalog catalog, String parentCatalogId, DOPerformanceRef performance)
    {
        this(owner);
        setPerformance(performance);
        productUILogic.setProduct(product);
        // Fields are assigned directly, so no lazy catalog load starts; the given catalog is used
        // as is and its id becomes the root id.
        this.catalog = catalog;
        rootCatalogId = catalog == null ? null : catalog.CatalogId.getString();
        this.parentCatalogId = parentCatalogId;

        recalcCatalogCheck();
        enableDisable();
    }

    @Override
    public String getEntityId()
    {
        return getProductId();
    }

    private final transient JvAbstractLayout thisLayoutManager = new JvAbstractLayout()
    {
        @Override
        protected void doResize(Container parent)
        {
            super.doResize(parent);

            JvRectangle rClient = getInnerRect();
            rClient.inflate(-MARGIN * 2, -MARGIN * 2);

            JvRectangle rCapacity = new JvRectangle(rClient);
            rCapacity.setSize(pCapacityInfo.getPreferredSize());
            // Example after the inflate: with client y 10, height 100, MARGIN 4 and a panel 20
            // high, the panel top becomes 10 + 100 - 20 - 8 - 3 = 79.
            rCapacity.y = rClient.y + rClient.height - rCapacity.height - MARGIN * 2 - 3;

            // While pressed, the panel moves 2 pixels down to follow the pressed face.
            if (isMousePressed())
                rCapacity.translate(0, 2);

            pCapacityInfo.setBounds(rCapacity);
        }
    };

    public String getProductId()
    {
        // The null check covers calls that arrive before field initializers have run, such as any
        // made from the superclass constructor.
        if (productUILogic == null)
            return null;
        else
            return productUILogic.getProductId();
    }

    public String getRootCatalogId()
    {
        return rootCatalogId;
    }

    public void setRootCatalogId(String rootCatalogId)
    {
        // The catalog is reloaded only when the id changes; a null id is still passed to the lazy
        // load.
        if (!JvString.isSameText(this.rootCatalogId, rootCatalogId))
        {
            this.rootCatalogId = rootCatalogId;
            OC.getLazy(DOEnt_Catalog.class, rootCatalogId, catalogLazyAdapter);
            recalcCatalogCheck();
        }
    }

    public String getParentCatalogId()
    {
        return parentCatalogId;
    }

    public void setParentCatalogId(String parentCatalogId)
    {
        if (!JvString.isSameText(this.parentCatalogId, parentCatalogId))
        {
            this.parentCatalogId = parentCatalogId;
            recalcCatalogCheck();
        }
    }

    private void recalcCatalogCheck()
    {
        boolean ok = true; // init default: when no catalog restrictions apply
        // Example: with both ids set but the catalog not yet loaded, the check fails until
        // catalogLazyAdapter delivers it. When the parent node has children, only its direct
        // children are compared with the product id, so deeper nodes do not count.
        if (rootCatalogId != null && parentCatalogId != null)
        {
            ok = false;
            if (catalog != null)
            {
                DOCatalog parentNode = recursiveFindCatalogNode(catalog, parentCatalogId);
                if (parentNode != null)
                    if (parentNode.Nodes.isEmpty()) // parent node without children accepts any product
                        ok = true;
                    else
                    {
                        for (DOCatalog node: parentNode.Nodes)
                            if (node.EntityId.isSameString(getProductId()))
                            {
                                ok = true;
                                break;
                            }
                    }
            }
        }

        // The result is handed to ProductUILogic on every run, including the default true when no
        // restriction applies.
        productUILogic.setCatalogCheckOK(ok);
    }

    public DOCatalog getCatalog()
    {
        return catalog;
    }

    public void setCatalog(DOCatalog catalog)
    {
        // Compared by reference, so a reloaded catalog object always reruns the check.
        if (this.catalog != catalog)
        {
            this.catalog = catalog;
            recalcCatalogCheck();
        }
    }

    private void setPerformance(DOPerformanceRef performance)
    {
        // Compared by reference: availability and bar are refreshed only for a new object, but the
        // capacity panel is updated on every call.
        if (productUILogic.getPerformance() != performance)
        {
            productUILogic.setPerformance(performance);
            updatePerfAvailability();
            updateCategoryBar();
        }
        pCapacityInfo.setPerformance(performance);
    }

    private void updatePerfAvailability()
    {
        DOPerformanceRef performance = productUILogic.getPerformance();
        String performanceId = performance == null ? null : performance.PerformanceId.getString();

        // Switching needs seat allocation and a different id; otherwise, including when the
        // performance becomes null, the current availability and its listener are kept.
        String oldPerformanceId = null;
        if (availability != null)
            oldPerformanceId = availability.getPerformanceId();

        // Availability is only tracked for performances with seat allocation
        if (performance != null && performance.SeatAllocation.getBoolean()
                && !JvString.isSameText(oldPerformanceId, performanceId))
        {
            // The old object is unsubscribed first so the button is no longer notified about the
            // previous performance.
            if (availability != null)
                availability.removeChangeListener(perfChangeAdapter);
            availability = PerfAvailability.getPerformance(performanceId);
            availability.addChangeListener(perfChangeAdapter);
        }
    }

    private void updateCategoryBar()
    {
        // hasbar is fixed on the calling thread; the bar itself is touched only on the event
        // queue.
        final boolean hasbar = availability != null && productUILogic.getSeatCategoryId() != null;
        JvThreadUtils.eventQueueInvokeLater(new Thread()
        {
            @Override
            public void run()
            {
                bar.setVisible(hasbar);

                if (hasbar)
                    for (PerfAvailability.CatQty catqty: availability.getSplit())
                        if (JvString.isSameText(productUILogic.getSeatCategoryId(), catqty.attributeItemId))
                        {
                            // Example: total 200, available 50 and 5 in the cart give qty 45, a
                            // bar of 45 out of 200 and the text "45" followed by the available
                            // label; with available 5 and 5 in the cart, qty is 0 and the sold-out
                            // text shows.
                            int qty = catqty.available - catqty.shopcart;
                            Color color = JvColor.fromHex(catqty.color);
                            bar.setMax(catqty.total);
                            // The first split is reused on later updates instead of adding another
                            // one.
                            if (bar.getSplitCount() > 0)
                                bar.setSplit(0, qty, color);
                            else
                                bar.addSplit(qty, color);

                            boolean newSoldOut = qty <= 0;
                            // enableDisable runs only when the sold-out state flips, so unchanged
                            // updates do not rerun it.
                            if (newSoldOut != productUILogic.getSoldOut())
                            {
                                productUILogic.setSoldOut(newSoldOut);
                                enableDisable();
                            }

                            if (qty <= 0)
                                bar.setText(CFG.getLang().Seat.SoldOut.getText());
                            else
                                bar.setText((catqty.available - catqty.shopcart) + " " + CFG.getLang().Seat.Available.getText());

                            // Only the first category matching the seat category id is used.
                            break;
                        }
            }
        });
    }

    /**
     * Owned through the IvHR owner passed in; every availability change reruns updateCategoryBar.
     */
    private class PerfChangeAdapter extends JvHRObject implements IvChangeListener
    {
        public PerfChangeAdapter(IvHR owner)
        {
            super(owner);
        }

        @Override
        public void changed(Object source, Object item)
        {
            updateCategoryBar();
        }

    }

    @Override
    public void assign(BtnBase source)
    {
        // Only the product id is copied from another ticket button; its catalog ids and
        // performance are not.
        if (source instanceof BtnTicket)
        {
            BtnTicket src = (BtnTicket) source;
            productUILogic.setProductId(src.getProductId());
        }
        else
            super.assign(source);
    }

    private final transient LazyListener<DOEnt_Catalog> catalogLazyAdapter = new LazyListener<DOEnt_Catalog>()
    {
        @Override
        public void lazyReturn(DOEnt_Catalog obj, Throwable error)
        {
            // On success the catalog is set, which reruns the catalog check; an error leaves the
            // catalog unset, so a restricted button keeps failing the check.
            if (error != null)
                System.err.println("Error loading catalog: " + JvUtils.getErrorMessage(error));
            else if (obj != null)
                setCatalog(obj.Catalog);
        }
    };

    private boolean isVariablePrice()
    {
        return productUILogic.isVariablePrice();
    }

    private DOCatalog recursiveFindCatalogNode(DOCatalog node, String nodeCatalogId)
    {
        // Depth-first search from node that returns the first node whose id matches, or null when
        // none does.
        if (node.CatalogId.isSameString(nodeCatalogId))
            return node;
        else
            for (DOCatalog child: node.Nodes)
            {
                DOCatalog result = recursiveFindCatalogNode(child, nodeCatalogId);
                if (result != null)
                    return result;
            }

        return null;
    }

    @Override
    protected void doEnableDisable()
    {
        super.doEnableDisable();
        // Without a product, the button is hidden.
        if (productUILogic != null && productUILogic.getProduct() != null)
        {
            setVisible(productUILogic.isVisible());
            setEnabled(productUILogic.isEnabled());

            setCaption(productUILogic.getProduct().ProductName.getString());
            // Example: priority 5 and caption Adult give the sort text "0000000005Adult"; without
            // a priority, only the caption is used.
            setSortText((productUILogic.getProduct().PriorityOrder.isNull() ? "" : JvString.leadZero(productUILogic.getProduct().PriorityOrder.getInt(), 10))
                    + getCaption());

            String sPrice = null;
            // A variable price shows "..."; otherwise the formatted main-currency amount is shown,
            // or no price when ProductUILogic has none.
            if (isVariablePrice())
                sPrice = "...";
            else
            {
                FtCurrency fPrice = productUILogic.getPrice();
                if (fPrice != null)
                    sPrice = CFG.formatMainCurr(fPrice.getMoney());
            }
            setPrice(sPrice);
            setProfilePictureId(productUILogic.getProduct().ProfilePictureId.getString());
            // Empty product colors fall back to the tile background and white text.
            setBackground(JvColor.fromHexDef(productUILogic.getProduct().BackgroundColor.getString(), JvAppleBtn.TILE_BGCOLOR));
            setForeground(JvColor.fromHexDef(productUILogic.getProduct().ForegroundColor.getString(), Color.WHITE));

            if (productUILogic.getProduct().ShowNameExt.getBoolean())
            {
                setDefaultIconName(null);
                setDescription(productUILogic.getProduct().ProductNameExt.isNull(new String[]{productUILogic.getProduct().ProductName.getString()}));
            }
            else
            {
                // Icons for products and packages are fixed by type; other types use the icon name
                // stored on the product.
                if (productUILogic.getProduct().ProductType.isLookup(LkSNProductType.Product))
                    setDefaultIconName("font-awesome-\uf02b");
                else if (productUILogic.getProduct().ProductType.isLookup(LkSNProductType.Package))
                    setDefaultIconName("font-awesome-\uf187");
                else
                    setDefaultIconName(productUILogic.getProduct().IconName.getString());

                setDescription(null);
            }
        }
        else
            setVisible(false);

        // With hidden products toggled on, every button is shown and its enabled state becomes the
        // visibility computed above, so hidden products appear disabled.
        if (AppPOS.aToggleHiddenProducts.isSelected())
        {
            setEnabled(isVisible());
            setVisible(true);
        }
    }

    public String getPrice()
    {
        return price;
    }

    public void setPrice(String price)
    {
        if (!JvString.isSameText(this.price, price))
        {
            this.price = price;
            invalidateImgCache();
            repaint();
        }
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        if (!JvString.isSameText(this.description, description))
        {
            this.description = description;
            invalidateImgCache();
            repaint();
        }
    }

    @Override
    protected void paintForeground(Graphics2D g2, Shape shape, boolean isPressed)
    {
        super.paintForeground(g2, shape, isPressed);

        JvRectangle rClient = new JvRectangle(shape.getBounds());
        // The drawing area ends at the black band when there is one; the height is set again after
        // inflate because inflating moves the top edge.
        if (blackBandY >= 0)
            rClient.height = blackBandY - rClient.y;
        rClient.inflate(-MARGIN, -MARGIN + 2);

        if (blackBandY >= 0)
            rClient.height = blackBandY - rClient.y;
        rClient.height--; // position above edge

        // Price:
        JvRectangle rPrice = drawPrice(g2, price, rClient);

        // Description:
        if (JvString.getNull(description) != null)
        {
            JvRectangle rDesc = new JvRectangle(rClient);
            // The description fills the space between the top of the area and the top of the drawn
            // price.
            rDesc.height = rPrice.y - rDesc.y;
            String text = description;

            Font font = VgsDef.Text.TitleFont.getFont();
            g2.setFont(font);
            drawText(g2, text, rDesc, 0, 0, getForeground());
        }
    }

    @Override
    public void doClick()
    {
        super.doClick();

        if (!isShakeMode()) // only when not modifying
            SaleFlow.getStepSelection().asyncAddToCart(productUILogic.getProduct(), productUILogic.getPerformance(), this);
    }

    @Override
    public DOToolbar.Tool encodeTool()
    {
        DOToolbar.Tool tool = super.encodeTool();
        // decodeTool restores these in the same order, so the product id is set before the catalog
        // load starts.
        tool.BtnTicket2.ProductId.setString(getProductId());
        tool.BtnTicket2.RootCatalogId.setString(rootCatalogId);
        tool.BtnTicket2.ParentCatalogId.setString(parentCatalogId);
        return tool;
    }

    @Override
    public void decodeTool(DOToolbar.Tool tool)
    {
        super.decodeTool(tool);
        productUILogic.setProductId(tool.BtnTicket2.ProductId.getString());
        setRootCatalogId(tool.BtnTicket2.RootCatalogId.getString());
        setParentCatalogId(tool.BtnTicket2.ParentCatalogId.getString());
    }

    protected void cacheChanged(Class<?> clazz, String id, Object obj, boolean insertUpdate)
    {
        // Only inserts or updates matter; the object is cast according to which id it matches: to
        // a product for the product id and to a catalog for the root catalog id.
        if (insertUpdate)
        {
            String productId = getProductId();
            if (productId != null && JvString.isSameText(productId, id))
                productUILogic.setProduct(((DOEnt_Product) obj).Product);
            if (rootCatalogId != null && JvString.isSameText(rootCatalogId, id))
                setCatalog(((DOEnt_Catalog) obj).Catalog);
        }
    }

    public boolean isHideOnPerformanceMissing()
    {
        // The flag is stored in ProductUILogic, not on the button.
        return productUILogic.isHideOnPerformanceMissing();
    }

    public void setHideOnPerformanceMissing(boolean hideOnPerformanceMissing)
    {
        productUILogic.setHideOnPerformanceMissing(hideOnPerformanceMissing);
    }

    /**
     * Receives ProductUILogic callbacks and maps them to this button's refresh steps.
     */
    private class ProductUILogicAdapter extends ProductUILogic.Adapter
    {
        @Override
        public void enableDisableProduct()
        {
            enableDisable();
        }

        @Override
        public void performanceChanged()
        {
            // Runs the same steps as setPerformance, but without its reference check.
            updatePerfAvailability();
            updateCategoryBar();
            pCapacityInfo.setPerformance(productUILogic.getPerformance());
        }

        @Override
        public void seatCategoryIdChanged()
        {
            // A new seat category only redraws the bar and the capacity panel; availability stays
            // tied to the performance.
            updateCategoryBar();
            pCapacityInfo.setSeatCategoryId(productUILogic.getSeatCategoryId());
        }
    }
}
