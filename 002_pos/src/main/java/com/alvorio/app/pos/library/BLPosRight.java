package com.alvorio.app.pos.library;

import com.alvorio.cl.JvArray;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOAccount;
import com.alvorio.ticket.dataobject.DOAccountRef;
import com.alvorio.ticket.dataobject.DOLocationOwner;
import com.alvorio.ticket.dataobject.DOProduct;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.dataobject.DOTransaction;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.SNRightLookupItem;

/**
 * Right management related to POS application
 */
public class BLPosRight {

    /**
     * Find the greatest rights for this entity according to the entity type and its related locations
     *
     * @param entityType entity type
     * @param entityLocationIDs entity locations
     * @return entity rights level
     */
    public static SNRightLookupItem getEntityRightLevel(LookupItem entityType, String[] entityLocationIDs) {
        // The login location comes from the current workstation, so the same entity can resolve to
        // a different right level on another workstation.
        String loginLocationId = CFG.getCurrWorkstation().LocationId.getString();
        // The rights passed in come from CFG.getRights(), so the result follows the logged-in
        // rights set.
        return SnappUtils.getEntityRightLevel(CFG.getRights(), loginLocationId, entityType, entityLocationIDs);
    }

    /**
     * @return entity rights level for this product
     */
    public static SNRightLookupItem getEntityRightLevel(DOProduct product) {
        // Starts empty, so a product with no locations is checked with an empty location array.
        String[] entityLocationIDs = new String[0];
        for (DOLocationOwner loc : product.LocationList) {
            // The array returned by JvArray.add is reassigned each time, so the returned array is
            // the one kept.
            entityLocationIDs = JvArray.add(loc.LocationAccountId.getString(), entityLocationIDs);
        }
        return getEntityRightLevel(LkSNEntityType.ProductType, entityLocationIDs);
    }

    /**
     * @return entity rights level for this shopcart
     */
    public static SNRightLookupItem getEntityRightLevel(DOShopCart shopCart) {
        String[] entityLocationIDs = new String[0];
        for (DOLocationOwner loc : shopCart.LocationList.getItems()) {
            entityLocationIDs = JvArray.add(loc.LocationAccountId.getString(), entityLocationIDs);
        }
        // Shop carts are checked as the Sale entity type, the same as transactions.
        return getEntityRightLevel(LkSNEntityType.Sale, entityLocationIDs);
    }

    /**
     * @return entity rights level for this transaction
     */
    public static SNRightLookupItem getEntityRightLevel(DOTransaction trn) {
        String[] entityLocationIDs = new String[0];
        for (DOLocationOwner loc : trn.LocationList.getItems()) {
            entityLocationIDs = JvArray.add(loc.LocationAccountId.getString(), entityLocationIDs);
        }
        return getEntityRightLevel(LkSNEntityType.Sale, entityLocationIDs);
    }

    /**
     * @return entity rights level for this account
     */
    public static SNRightLookupItem getEntityRightLevel(DOAccount account) {
        String[] entityLocationIDs = new String[0];
        for (DOLocationOwner loc : account.LocationList.getItems()) {
            entityLocationIDs = JvArray.add(loc.LocationAccountId.getString(), entityLocationIDs);
        }
        // Accounts use their own entity type instead of a fixed one, so each account kind gets its
        // own right check.
        return getEntityRightLevel(account.EntityType.getLkValue(), entityLocationIDs);
    }

    /**
     * @return entity rights level for this reference of account
     */
    public static SNRightLookupItem getEntityRightLevel(DOAccountRef account) {
        // Account references already carry their location IDs, so no loop over a location list is
        // needed.
        return getEntityRightLevel(account.EntityType.getLkValue(), account.RelatedLocationIDs.getArray());
    }
}
