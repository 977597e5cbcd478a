/*
 * Shows one promotion rule as a sale tile and adds one unit of it to the cart when clicked. The
 * rule arrives in one of two ways: directly through setPromoRule, or by id through a lazy cache
 * load whose listener then calls setPromoRule. Each time a rule is set, the caption, picture and
 * description are refreshed and enable/disable runs again. doEnableDisable derives the enabled
 * state and visibility from four things: the rule's selection type, its sale status against the
 * server connection, rights and cart applicability. It runs again on item, time and rights events
 * and on cache updates, and only the product id is written to and read from the toolbar
 * definition.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.JvEventAdapter;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.dataobject.DOToolbar;
import com.alvorio.entity.dataobject.DOEnt_PromoRule;
import com.alvorio.library.CFG;
import com.alvorio.library.LOG;
import com.alvorio.library.LazyListener;
import com.alvorio.library.OC;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.dataobject.DOPromoRule;
import com.alvorio.ticket.lookup.LkSNLogType;
import com.alvorio.ticket.lookup.LkSNProductStatus;
import com.alvorio.ticket.lookup.LkSNPromoSelectionType;
import com.alvorio.ui.BtnBase;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvRectangle;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;

public class BtnPromo extends BtnBase
{
    /**
     * Null until a rule is set or the lazy load returns; while null, doEnableDisable shows the
     * button disabled with the unknown caption.
     */
    private DOPromoRule promoRule;
    /**
     * Id used to load the rule and the only value saved in the toolbar definition; setPromoRule
     * overwrites it with the rule's ProductId.
     */
    private String productId;
    /**
     * Extended name drawn over the tile; null when the rule does not ask for it.
     */
    private String description = null;

    public BtnPromo(IvHR owner)
    {
        super(owner);
        setDefaultIconName("font-awesome-\uf0c4");
        setBackground(JvAppleBtn.TILE_BGCOLOR);
        // Item changes go straight to doEnableDisable, while time and rights changes use the
        // shared enableDisableAdapter.
        JvEventDispatcher.addListener("EVENT_ItemChanged", itemChangedAdapter);
        JvEventDispatcher.addListener("EVENT_TimeChanged", enableDisableAdapter);
        JvEventDispatcher.addListener("EVENT_RightsChanged", enableDisableAdapter);
    }

    public BtnPromo(IvHR owner, DOPromoRule promoRule)
    {
        this(owner);
        setPromoRule(promoRule);
    }

    /**
     * The given id is stored as the product id and the rule is fetched asynchronously, so the
     * button starts with no rule.
     */
    public BtnPromo(IvHR owner, String promoRuleId)
    {
        this(owner);
        setProductId(promoRuleId);
    }

    private void setProductId(String productId)
    {
        this.productId = productId;
        OC.getLazy(DOEnt_PromoRule.class, productId, promoLazyAdapter);
    }
    
    public void setPromoRule(DOPromoRule promoRule)
    {
        this.promoRule = promoRule;
        this.productId = promoRule.ProductId.getString();
        setProfilePictureId(promoRule.ProfilePictureId.getString());
        // With ShowNameExt the icon is cleared and the extended name is drawn instead, with the
        // plain product name passed to isNull as the alternative value; otherwise the default icon
        // returns and no description is drawn.
        if (promoRule.ShowNameExt.getBoolean())
        {
            setDefaultIconName(null);
            setDescription(promoRule.ProductNameExt.isNull(new String[]{promoRule.ProductName.getString()}));
        }
        else
        {
            setDefaultIconName("font-awesome-\uf0c4");
            setDescription(null);
        }
        enableDisable();
    }

    public DOPromoRule getPromoRule()
    {
        return promoRule;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        // Cache invalidation and repaint happen only when the text differs under isSameText, so
        // repeated enable/disable passes do not redraw the tile.
        if (!JvString.isSameText(this.description, description))
        {
            this.description = description;
            invalidateImgCache();
            repaint();
        }
    }

    private final transient LazyListener<DOEnt_PromoRule> promoLazyAdapter = new LazyListener<DOEnt_PromoRule>()
    {
        @Override
        public void lazyReturn(DOEnt_PromoRule obj, Throwable error)
        {
            // On error the rule stays as it was, so a button that never loaded keeps the unknown
            // state; a null object without an error is ignored.
            if (error != null)
                System.err.println("Error loading product: " + JvUtils.getErrorMessage(error));
            else if (obj != null)
                setPromoRule(obj.PromoRule);
        }
    };

    private final transient JvEventAdapter itemChangedAdapter = new JvEventAdapter(this)
    {
        @Override
        public void event(Object sender, String eventCode)
        {
            doEnableDisable();
        }
    };

    @Override
    protected void paintForeground(Graphics2D g2, Shape shape, boolean isPressed)
    {
        super.paintForeground(g2, shape, isPressed);

        // The description is drawn across the whole button bounds in white title font.
        JvRectangle rDesc = new JvRectangle(shape.getBounds());
        g2.setPaint(Color.WHITE);

        // Description
        if (JvString.getNull(description) != null)
        {
            String text = description;
            g2.setPaint(Color.WHITE);
            Font font = VgsDef.Text.TitleFont.getFont();
            g2.setFont(font);
            drawText(g2, text, rDesc, 0, 0);
        }
    }

    @Override
    protected void doClick()
    {
        super.doClick();
        // Each click adds exactly one unit.
        SaleFlow.getStepSelection().addPromoToCart(promoRule, 1);
    }

    @Override
    public DOToolbar.Tool encodeTool()
    {
        // Only productId is stored; decodeTool reloads the rule from it.
        DOToolbar.Tool tool = super.encodeTool();
        tool.BtnPromo.ProductId.setString(productId);
        return tool;
    }

    @Override
    public void decodeTool(DOToolbar.Tool tool)
    {
        super.decodeTool(tool);
        setProductId(tool.BtnPromo.ProductId.getString());
    }

    protected void cacheChanged(Class<?> clazz, String id, Object obj, boolean insertUpdate)
    {
        // Reacts only once a rule is loaded, and only to inserts or updates of a promo rule whose
        // id equals the current ProductId.
        if (obj instanceof DOEnt_PromoRule && promoRule != null && promoRule.ProductId.getString() != null)
            if (JvString.isSameText(promoRule.ProductId.getString(), id) && insertUpdate)
                setPromoRule(((DOEnt_PromoRule) obj).PromoRule);
    }

    @Override
    protected void doEnableDisable()
    {
        super.doEnableDisable();

        if (promoRule == null)
        {
            // The error is logged on every enable/disable pass while the rule is missing, and the
            // button stays visible so its slot shows the unknown caption.
            LOG.error(LkSNLogType.Software, "Promo not found: " + productId);
            setEnabled(false);
            setVisible(true);
            setCaption(CFG.getLang().Common.Unknown.getText());
        }
        else
        {
            // Example: with the server connected, a manual promo whose status is OnSale_Offline is
            // not sellable, while OnSale qualifies whether connected or not; rights are checked
            // only after the status passes.
            boolean sellable = promoRule.PromoSelectionType.isLookup(LkSNPromoSelectionType.Manual);
            sellable = sellable && (promoRule.ProductStatus.isLookup(LkSNProductStatus.OnSale)
                    || (WsBO.isConnected() ? promoRule.ProductStatus.isLookup(LkSNProductStatus.OnSale_Online)
                            : promoRule.ProductStatus.isLookup(LkSNProductStatus.OnSale_Offline)));
            sellable = sellable && SaleFlow.shopCartController.checkPromoRuleRights(promoRule, true);

            // A sellable promo can still be disabled when the cart makes it not applicable.
            setEnabled(sellable && SaleFlow.shopCartController.isPromoApplicable(promoRule));

            // With hiding on, a sellable but inapplicable promo disappears; with hiding off it
            // stays visible but disabled.
            if (SaleFlow.shopCartController.getHideUnapplicablePromos())
                setVisible(isEnabled());
            else
                setVisible(sellable);

            setCaption(promoRule.ProductName.getString());
        }
    }

    @Override
    public void assign(BtnBase source)
    {
        // From another promo button the rule is copied, or its product id while the rule is not
        // loaded; other sources use the base copy.
        if (source instanceof BtnPromo)
        {
            BtnPromo src = (BtnPromo) source;
            if (src.getPromoRule() != null)
                setPromoRule(src.getPromoRule());
            else
                setProductId(src.productId);
        }
        else
            super.assign(source);
    }
}
