/*
 * Stores one promotion rule in a single flat document. It holds the promotion's own product data
 * (id, code, names, status, picture), limits and flags, a discount given as a lookup type with a
 * value and a maximum, and the trigger and target product id lists. The class computes nothing and
 * only holds these values.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtStringArray;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNProductStatus;
import com.alvorio.ticket.lookup.LkSNPromoActionTarget;
import com.alvorio.ticket.lookup.LkSNPromoActionType;
import com.alvorio.ticket.lookup.LkSNPromoSelectionType;

/** A promotion rule: what it discounts, how, and on which products. */
public class DOPromoRule extends JvDocument {
    public final FtUUID CalendarId = new FtUUID(this);
    public final FtBoolean Combinable = new FtBoolean(this);
    public final FtBoolean HideOnPOS = new FtBoolean(this);
    public final FtInteger PrdLimit = new FtInteger(this);
    public final FtInteger PrdMaxItemCount = new FtInteger(this);
    public final FtString ProductCode = new FtString(this);
    public final FtUUID ProductId = new FtUUID(this);
    public final FtString ProductName = new FtString(this);
    public final FtString ProductNameExt = new FtString(this);
    /**
     * The status uses the same lookup class as DOProduct.ProductStatus, so a rule's status values
     * are those of products.
     */
    public final FtLookup<LkSNProductStatus> ProductStatus = new FtLookup<>(this, LkSNProductStatus.class);
    public final FtUUID ProfilePictureId = new FtUUID(this);
    public final FtLookup<LkSNPromoActionTarget> PromoActionTarget =
            new FtLookup<>(this, LkSNPromoActionTarget.class);
    public final FtLookup<LkSNPromoActionType> PromoDiscountType =
            new FtLookup<>(this, LkSNPromoActionType.class);
    public final FtCurrency PromoDiscountValue = new FtCurrency(this);
    public final FtCurrency PromoDiscountValueMax = new FtCurrency(this);
    public final FtLookup<LkSNPromoSelectionType> PromoSelectionType =
            new FtLookup<>(this, LkSNPromoSelectionType.class);
    public final FtBoolean ShowNameExt = new FtBoolean(this);
    public final FtBoolean VariableDiscount = new FtBoolean(this);
    /** Products whose units trigger the rule (empty: any product). */
    public final FtStringArray TriggerProductIDs = new FtStringArray(this);
    /** Trigger units needed for one application (default 1). */
    public final FtInteger TriggerQuantity = new FtInteger(this);
    /** Products the discount goes to (empty: the trigger products). */
    public final FtStringArray TargetProductIDs = new FtStringArray(this);

    public DOPromoRule() {
    }

    public DOPromoRule(JvNode parentNode) {
        super(parentNode);
    }
}
