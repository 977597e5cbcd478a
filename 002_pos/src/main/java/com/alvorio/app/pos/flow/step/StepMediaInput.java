package com.alvorio.app.pos.flow.step;

import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.lookup.LkSNDocEditorType;
import com.alvorio.ticket.lookup.LkSNTransactionType;

import java.util.ArrayList;

public class StepMediaInput extends Step {

    /**
     * Check if need to enter some fields on POS (for example serial number and passport)
     * @return true if it's need to enter some data, else return false
     */
    public boolean requiresMediaInput() {
        // Stops at the first top-level item whose tree needs media input.
        for (DOShopCart.DOShopCartItem sci : getShopCart().Items.getItems()) {
            if (recursiveRequireMediaInput(sci)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if need to enter some fields on POS (for example serial number and passport)
     * @param sci sale item to check.
     * @return true if it's need to enter some data, else return false
     */
    private boolean recursiveRequireMediaInput(DOShopCart.DOShopCartItem sci) {
        if (sci.DocEditorType.isLookup(LkSNDocEditorType.MediaInput)) {
            return true;
        } else {
            for (DOShopCart.DOShopCartItem subItem : sci.Items.getItems()) {
                // A sub-item is looked into only when ForceMediaGeneration is set, so deeper
                // MediaInput items under a plain parent do not count.
                if (subItem.ForceMediaGeneration.getBoolean() && recursiveRequireMediaInput(subItem)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Return the list of sale items where need to enter fields (for example, serial number and passport)
     * @return Array Result.
     */
    public ArrayList<DOShopCart.DOShopCartItem> getMediaInputItems() {
        ArrayList<DOShopCart.DOShopCartItem> result = new ArrayList<DOShopCart.DOShopCartItem>();
        for (DOShopCart.DOShopCartItem sci : getShopCart().Items.getItems()) {
            recursiveGetMediaInputItems(result, sci);
        }
        return result;
    }

    /**
     * An item of type MediaInput is added without visiting its children. Otherwise every sub-item
     * is searched, whatever its ForceMediaGeneration flag.
     */
    private void recursiveGetMediaInputItems(ArrayList<DOShopCart.DOShopCartItem> result, DOShopCart.DOShopCartItem sci) {
        if (sci.DocEditorType.isLookup(LkSNDocEditorType.MediaInput)) {
            result.add(sci);
        } else {
            for (DOShopCart.DOShopCartItem subItem : sci.Items.getItems()) {
                recursiveGetMediaInputItems(result, subItem);
            }
        }
    }

    /**
     * Check if media input is needed for the current transaction
     * @return true if it's need to enter some data, else return false
     */
    @Override
    protected boolean doStepNeeded(boolean forward) {
        // MediaPrint forces the step even on a reservation, because it is tested before the
        // account check. On a reservation, the step runs only if the reservation is unprinted and
        // printing was wished. Without an account, SaleVoid and MediaRecycle skip it. Anything
        // else keeps the result of requiresMediaInput.
        boolean result = requiresMediaInput();

        if (result) {
            if (getShopCart().Transaction.TransactionType.isLookup(LkSNTransactionType.MediaPrint)) {
                result = true;
            } else if (!getShopCart().AccountId.isNull()) {
                result = !getShopCart().Reservation.Printed.getBoolean();
                if (result) { result = getShopCart().Reservation.WishedPrint.getBoolean(); }
            } else if ( getShopCart().Transaction.TransactionType.isLookup(LkSNTransactionType.SaleVoid, LkSNTransactionType.MediaRecycle) ) {
                result = false;
            }
        }
        return result;
    }
}
