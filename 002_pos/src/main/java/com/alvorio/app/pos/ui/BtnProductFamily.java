/*
 * A toolbar tile for one product family. It loads the family through OC.getLazy, shows its name,
 * colours and picture, and a click opens the family's catalog body. Load results, cache updates
 * and the setters call enableDisable. doEnableDisable then sets loading, enabled and visible from
 * the family status, which it reads in light of the connection state. The three ids are written to
 * and read back from a DOToolbar.Tool, so decodeTool also starts the load.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.Application;
import com.alvorio.app.pos.library.AppPOS;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.dataobject.DOToolbar;
import com.alvorio.entity.dataobject.DOEnt_ProductFamily;
import com.alvorio.library.LazyListener;
import com.alvorio.library.OC;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.dataobject.DOProductFamily;
import com.alvorio.ticket.lookup.LkSNProductStatus;
import com.alvorio.ui.BtnBase;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvColor;
import com.alvorio.vcl.JvRectangle;
import com.alvorio.vcl.JvSlidablePanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;

/**
 * <p>
 * This button navigates to the product family catalog. </p>
 */
public class BtnProductFamily extends BtnBase {
    /**
     * Id of the shown family, compared with JvString.isSameText in the setter and in cacheChanged.
     */
    private String productFamilyId = null;
    private String rootCatalogId = null;
    private String familyCatalogId = null;
    /**
     * Null until the lazy load returns; with error also null the tile shows as loading.
     */
    private DOProductFamily family = null;
    /**
     * Load failure from the lazy adapter; ends the loading state while family stays null.
     */
    private Throwable error = null;
    /**
     * Set when the cache reports the family gone; keeps the tile hidden unless hidden products are
     * shown.
     */
    private boolean removed = false;

    public BtnProductFamily(final IvHR owner) {
        super(owner);
        // The tag icon is shown before the family loads, and setProductFamily restores it when
        // ShowNameExt is off.
        setDefaultIconName("font-awesome-\uf02c");
        JvEventDispatcher.addListener("EVENT_ToggleHiddenProducts", enableDisableAdapter);
        JvEventDispatcher.addListener("EVENT_ConnectionStatusChanged", enableDisableAdapter);
        // With no family yet, statusOK is false, so this first pass shows the tile as loading and
        // hidden.
        enableDisable();
    }

    public BtnProductFamily(final IvHR owner, String productFamilyId, String rootCatalogId, String familyCatalogId) {
        this(owner);
        setProductFamilyId(productFamilyId);
        setRootCatalogId(rootCatalogId);
        setFamilyCatalogId(familyCatalogId);
    }

    @Override
    public String getEntityId() {
        return productFamilyId;
    }

    @Override
    protected void doEnableDisable() {
        super.doEnableDisable();

        final LookupItem status = family == null ? null : family.ProductFamilyStatus.getLkValue();
        // The status must be OnSale, or OnSale_Online when connected and OnSale_Offline when not;
        // e.g. an OnSale_Online family fails while offline and is hidden.
        final boolean statusOK = status != null && status.isLookup(LkSNProductStatus.OnSale, WsBO.isConnected() ? LkSNProductStatus.OnSale_Online : LkSNProductStatus.OnSale_Offline);

        setLoading(family == null && error == null);
        // Enabling needs a passing status, so the connection acts here only through the
        // online/offline status choice.
        setEnabled(family != null && statusOK);
        setVisible(!removed && statusOK);

        // With hidden products shown, every tile is visible and only those that passed the status
        // rules stay enabled.
        if (AppPOS.aToggleHiddenProducts.isSelected()) {
            setEnabled(isVisible());
            setVisible(true);
        }
    }

    @Override
    public DOToolbar.Tool encodeTool() {
        final DOToolbar.Tool tool = super.encodeTool();
        // getEntityId returns productFamilyId, so the stored id is the same one decodeTool passes
        // back to setProductFamilyId.
        tool.BtnProductFamily.ProductFamilyId.setString(getEntityId());
        tool.BtnProductFamily.RootCatalogId.setString(getRootCatalogId());
        tool.BtnProductFamily.FamilyCatalogId.setString(getFamilyCatalogId());
        return tool;
    }

    @Override
    public void decodeTool(DOToolbar.Tool tool) {
        // Base fields are restored first; setProductFamilyId then loads the stored id unless it
        // equals the current one.
        super.decodeTool(tool);
        setProductFamilyId(tool.BtnProductFamily.ProductFamilyId.getString());
        setRootCatalogId(tool.BtnProductFamily.RootCatalogId.getString());
        setFamilyCatalogId(tool.BtnProductFamily.FamilyCatalogId.getString());
    }

    /**
     * Only entries whose id matches productFamilyId count: an insert or update applies the new
     * family, anything else clears it and marks the tile removed.
     */
    protected void cacheChanged(Class<?> clazz, String id, Object obj, boolean insertUpdate) {
        if (productFamilyId != null) {
            if (JvString.isSameText(productFamilyId, id)) {
                if (insertUpdate) {
                    setProductFamily(((DOEnt_ProductFamily) obj).ProductFamily);
                } else {
                    setProductFamily(null);
                    removed = true;
                    // setProductFamily(null) runs before removed is set and skips enableDisable
                    // when family was already null, so this call applies the removed state.
                    enableDisable();
                }
            }
        }
    }

    // [=============================================================================================]
    // [= LAZY ADAPTERS] =============================================================================] 
    // [=============================================================================================]
    private final transient LazyListener<DOEnt_ProductFamily> familyLazyAdapter = new LazyListener<DOEnt_ProductFamily>() {
        @Override
        public void lazyReturn(DOEnt_ProductFamily obj, Throwable error) {
            // A failure is kept so the tile leaves the loading state; a success goes through
            // setProductFamily.
            if (error != null) {
                BtnProductFamily.this.error = error;
                enableDisable();
            } else {
                setProductFamily(obj.ProductFamily);
            }
        }
    };

    // [=============================================================================================]
    // [= GET/SET] ===================================================================================] 
    // [=============================================================================================]
    public String getProductFamilyId() {
        return productFamilyId;
    }

    public void setProductFamilyId(String productFamilyId) {
        if (!JvString.isSameText(productFamilyId, this.productFamilyId)) {
            this.productFamilyId = productFamilyId;
            // The result is delivered to familyLazyAdapter.lazyReturn, which sets either family or
            // error.
            OC.getLazy(DOEnt_ProductFamily.class, productFamilyId, familyLazyAdapter);
        }
    }

    public String getRootCatalogId() {
        return rootCatalogId;
    }

    public void setRootCatalogId(String rootCatalogId) {
        if (!JvString.isSameText(rootCatalogId, this.rootCatalogId)) {
            this.rootCatalogId = rootCatalogId;
            enableDisable();
        }
    }

    public String getFamilyCatalogId() {
        return familyCatalogId;
    }

    public void setFamilyCatalogId(String familyCatalogId) {
        if (!JvString.isSameText(familyCatalogId, this.familyCatalogId)) {
            this.familyCatalogId = familyCatalogId;
            enableDisable();
        }
    }

    public DOProductFamily getProductFamily() {
        return family;
    }

    public void setProductFamily(DOProductFamily family) {
        // Reference comparison: only a different DOProductFamily instance, such as one from a
        // cache update, is applied.
        if (this.family != family) {
            this.family = family;
            // A null family keeps the previous picture, caption and colours; only the
            // enable/disable state is recomputed.
            if (family != null) {
                setProfilePictureId(family.ProfilePictureId.getString());
                // With ShowNameExt, the name goes into the painted description and the icon and
                // caption are cleared; the sort text gets a 1_ prefix either way, e.g. Drinks
                // sorts as 1_Drinks.
                if (family.ShowNameExt.getBoolean()) {
                    setDefaultIconName(null);
                    setCaption(null);
                    setDescription(family.ProductFamilyNameExt.isNull(family.ProductFamilyName.getString()));
                    setSortText("1_" + getDescription());
                } else {
                    setDefaultIconName("font-awesome-\uf02c");
                    setCaption(family.ProductFamilyName.getString());
                    setDescription(null);
                    setSortText("1_" + getCaption());
                }
                // Colours come from hex strings, with the tile background colour and white as the
                // defaults.
                setBackground(JvColor.fromHexDef(family.BackgroundColor.getString(), JvAppleBtn.TILE_BGCOLOR));
                setForeground(JvColor.fromHexDef(family.ForegroundColor.getString(), Color.WHITE));
            }
            enableDisable();
        }
    }

    // + DESCRIPTION +
    private String description = null;

    public String getDescription() {
        return description;
    }

    private void setDescription(String description) {
        this.description = description;
        // The cached image is invalidated before repaint so the new description is rendered.
        invalidateImgCache();
        repaint();
    }

    @Override
    protected void paintForeground(final Graphics2D g2, final Shape shape, final boolean isPressed) {
        super.paintForeground(g2, shape, isPressed);

        // Draws text only when a description is set, which setProductFamily does only in
        // ShowNameExt mode.
        if (JvString.getNull(description) != null) {
            final JvRectangle rClient = new JvRectangle(shape.getBounds());
            // The text area runs from the top of the tile down to blackBandY and is then inflated
            // by -MARGIN and -MARGIN + 2.
            rClient.height = blackBandY - rClient.y;
            rClient.inflate(-MARGIN, -MARGIN + 2);
            final JvRectangle rDesc = new JvRectangle(rClient);
            final String text = description;
            g2.setPaint(Color.WHITE);
            final Font font = VgsDef.Text.TitleFont.getFont();
            g2.setFont(font);
            drawText(g2, text, rDesc, 0, 0, getForeground());
        }
    }

    // [=============================================================================================]
    // [= ACTION] ====================================================================================] 
    // [=============================================================================================]
    @Override
    protected void doClick() {
        super.doClick();

        // In shake mode a click only runs the base behaviour and does not navigate.
        if (!isShakeMode()) {
            // Opens the family body with the stored ids, sliding in from right to left.
            Application.tpMain.setActiveBody(new TPB_ProductFamily(null, productFamilyId, rootCatalogId, familyCatalogId), JvSlidablePanel.AnimationEffect.R2L, true);
        }

    }

}
