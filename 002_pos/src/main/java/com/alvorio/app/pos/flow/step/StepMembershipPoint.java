/*
 * Sale-flow step where the operator applies membership point discounts, charging payable cart
 * items to a membership media's portfolio. Activation and the reset action reload the payable item
 * list from the shared shop cart controller and refresh action state. The media lookup action
 * opens a media pickup form whose result goes through setMediaRef, which notifies weakly held
 * listeners. applyMembershipPointDiscount copies that media's portfolio onto each payable item
 * before adding the discount, so a media must be set first. Confirm and cancel end the step
 * through SaleFlow as done or aborted.
 */
package com.alvorio.app.pos.flow.step;

import com.alvorio.Application;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.forms.FrmMediaPickup;
import com.alvorio.app.pos.forms.FrmMediaPickupAdapter;
import com.alvorio.cl.IvDataChangeListener;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvWeakList;
import com.alvorio.cl.document.FtList;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOMediaRef;
import com.alvorio.ticket.dataobject.DOMembershipPointPayableItems;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.NvSubIcon;

import java.awt.event.ActionEvent;

public class StepMembershipPoint extends Step {

    public final JvAction aMembPointConfirm = new MembPointConfirmAction(Application.hr);
    public final JvAction aMembPointCancel = new MembPointCancelAction(Application.hr);
    public final JvAction aMembPointReset = new MembPointResetAction(Application.hr);
    public final JvAction aMembPointMediaLookup = new MembPointMediaLookupAction(Application.hr);
    /**
     * Listeners are held weakly so a registered form does not stay reachable through this step;
     * the list also serves as the lock for add, remove and fire.
     */
    private final transient JvWeakList<IvDataChangeListener> mediaChangeListenerList = new JvWeakList<IvDataChangeListener>();
    /**
     * Null until a media is picked or set; applyMembershipPointDiscount reads its PortfolioId.
     */
    private DOMediaRef mediaRef;
    /**
     * Replaced rather than updated in place on every refresh, so readers should read the field
     * again after activate, reset or apply.
     */
    public FtList<DOMembershipPointPayableItems> membershipPointPayableItemsList;

    @Override
    public void activate() {
        super.activate();
        // Reloaded after super.activate so the list reflects the cart at the moment the step
        // becomes active.
        refreshMembershipPointPayableItemsList();
    }

    private void refreshMembershipPointPayableItemsList() {
        membershipPointPayableItemsList = SaleFlow.shopCartController.getMembershipPointPayableItemsList();
        updateActions();
    }

    @Override
    protected void doEnableDisable() {
        super.doEnableDisable();
        // Keeps confirm and cancel in step with the active state whenever enablement is
        // recomputed.
        updateActions();
    }

    private void membershipPointCancel() {
        SaleFlow.stepAborted(StepMembershipPoint.this);
    }

    private void membershipPointConfirm() {
        SaleFlow.stepDone(StepMembershipPoint.this);
    }

    /**
     * Set the membership media
     * @param media
     */
    public void setMediaRef(DOMediaRef media){
        this.mediaRef = media;
        fireMediaChange();
    }

    /**
     * Get the media membership
     */
    public DOMediaRef getMediaRef() {
        return mediaRef;
    }

    /**
     * Add a weaklistener for change media membership.
     * It can avoid direct reference in the caller.
     * @param l Listener to add
     */
    public void addMediaChangeListener(IvDataChangeListener l) {
        synchronized (mediaChangeListenerList) {
            // Adding the same listener twice is ignored, so each listener gets one callback per
            // change.
            if (!mediaChangeListenerList.contains(l)) {
                mediaChangeListenerList.add(l);
            }
        }
    }

    public void removeMediaChangeListener(IvDataChangeListener l) {
        synchronized (mediaChangeListenerList) {
            mediaChangeListenerList.remove(l);
        }
    }

    private void fireMediaChange() {
        synchronized (mediaChangeListenerList) {
            // Callbacks run while the list lock is held, so another thread adding or removing a
            // listener waits until every listener has run.
            for (IvDataChangeListener l : mediaChangeListenerList) {
                l.dataChanged(this, mediaRef);
            }
        }
    }

    private void updateActions() {
        boolean enabled;
        // Only confirm and cancel follow isActive; reset and media lookup are not touched here.
        enabled = isActive();
        aMembPointConfirm.setEnabled(enabled);
        enabled = isActive();
        aMembPointCancel.setEnabled(enabled);
    }

    private class MembPointConfirmAction extends JvAction {
        public MembPointConfirmAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf00c");
        }

        @Override
        public void execute(ActionEvent e) {
            membershipPointConfirm();
        }
    }

    private class MembPointCancelAction extends JvAction {
        public MembPointCancelAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf00d");
            }

            @Override
            public void execute(ActionEvent e) {
                membershipPointCancel();
            }
        }

        private class MembPointResetAction extends JvAction {
            public MembPointResetAction(IvHR owner) {
                super(owner);
                setIconName("font-awesome-\uf1b8");
                setCaption(CFG.getLang().Common.Clear.getText());
                setSubIcon(NvSubIcon.ActionCheckout);
            }

            @Override
            public void execute(ActionEvent e) {
                // Clears the discounts first, then reloads the list, then fires the media change
                // so listeners redraw against the cleared cart.
                SaleFlow.shopCartController.clearMembershipPointDiscounts();
                refreshMembershipPointPayableItemsList();
                fireMediaChange();
            }
        }

        private class MembPointMediaLookupAction extends JvAction {
            public MembPointMediaLookupAction(IvHR owner) {
                super(owner);
                setIconName("font-awesome-\uf002");
                setCaption(CFG.getLang().Common.MediaLookup.getText());
                setSubIcon(NvSubIcon.ActionCheckout);
            }

            @Override
            public void execute(ActionEvent e) {
                // The pickup form reports the chosen media through mediaRead, and setMediaRef
                // replaces any earlier media and fires the change event.
                FrmMediaPickup.execute(true, false, true, true, new FrmMediaPickupAdapter(){
                    @Override
                    public void mediaRead(String mediaCode, String data, DOMediaRef mediaRef, boolean manualInput) {
                        StepMembershipPoint.this.setMediaRef(mediaRef);
                    }
                });
            }
        }

        public void applyMembershipPointDiscount(DOMembershipPointPayableItems payableItems){
            // Needs setMediaRef to have been called with a media first, since every payable item
            // is stamped with that media's PortfolioId before the cart receives it.
            for(DOMembershipPointPayableItems.DOPayableItem item : payableItems.PayableItemList){
                item.PortfolioId.assign(mediaRef.PortfolioId);
            }
            SaleFlow.shopCartController.addMembershipPointDiscountToCart(payableItems);
            // Reloaded so the list reflects the cart after the discount is added.
            refreshMembershipPointPayableItemsList();
        }
}
