/*
 * Lists a scanned media's resource schedules so the operator can check the bookings to hand over,
 * then sends the checked schedule IDs to checkout as a resource hand-over transaction. Each scan
 * from AddMediaAction goes through addMedia, which searches schedules in the background and adds
 * one ItemPanel per schedule to pBody on the event thread. Checking a panel can first require a
 * serial to be handed over through a web-service call. The outer checkedCount is shared by every
 * panel and both toolbar actions, and enableDisable uses it to decide whether Checkout and Empty
 * Cart are usable.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.forms.FrmMediaPickup;
import com.alvorio.app.pos.forms.FrmMediaPickupAdapter;
import com.alvorio.app.pos.library.AppPOS;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.forms.FrmInput;
import com.alvorio.forms.FrmInputAdapter;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Resource;
import com.alvorio.ticket.dataobject.DOMediaRef;
import com.alvorio.ticket.dataobject.DOResourceScheduleRef;
import com.alvorio.ticket.lookup.LkSNResourceScheduleStatus;
import com.alvorio.ticket.lookup.LkSNResourceSerialTrack;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvChangeAdapter;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvTouchCheckBox;
import com.alvorio.vcl.JvTouchScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;

public class TPB_ResourceHandOver extends TaskPadBody {

    /**
     * Child toolbar with the Checkout and Empty Cart actions, which enableDisable reaches through
     * this field.
     */
    private final HandOverToolbar tpbToolbar=new HandOverToolbar(this);
    private final AddMediaAction aAddMedia=new AddMediaAction(this);
    private final JvComponent pBody=new JvComponent(this);    
    private final JvTouchScrollPane pScroll=new JvTouchScrollPane(this, pBody);    
    /**
     * Number of ItemPanels whose itemChecked is true; only setItemChecked changes it by one at a
     * time, and EmptyCartAction resets it to zero.
     */
    private int checkedCount=0;
    
    public TPB_ResourceHandOver(IvHR owner) {
        super(owner);
        setApp(true);
        setTPBChildToolBar(tpbToolbar);
        addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1);
        addTool(new HeaderTitle(this, CFG.getLang().Resource.HandOverFunction.getText()), 6, 2, 1);
        addTool(new JvAppleBtn(this, aAddMedia), 1, 4, 1);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(pScroll);
        setWaitBackground(new Color(0,0,0,0));
        setWaitForeground(Color.BLACK);
        pBody.setLayout(new JvBlockLayout());
    }

    @Override
    protected void doActivate() {
        super.doActivate();
        // Opens the media pickup as soon as the pad is shown, so each activation starts with a
        // scan prompt.
        aAddMedia.execute(null);
        enableDisable();
    }

    /**
     * Runs the schedule search off the event thread, covering the window from today to tomorrow,
     * then adds the results to the list on the event thread.
     */
    private void addMedia(String mediaCode){
        setLoading(true);
        JvThreadUtils.run(new Thread(){
            @Override
            public void run() {
                try{
                    DOCmd_Resource.DOAnswer.DOSearchScheduleAnswer ansDO=WsBO.Resource.searchSchedule(mediaCode, JvDate2.date(), JvDate2.date().addDays(1));
                    // An answer with no schedules is treated as an error, so no panel is added for
                    // it.
                    if (ansDO.ScheduleList.isEmpty())
                        throw new RuntimeException("no schedules found");
                    SwingUtilities.invokeLater(new Thread(){
                        @Override
                        public void run() {
                            // Refuses a portfolio that already has panels in the list; the check
                            // runs before any panel of this answer is added, so a duplicate scan
                            // adds nothing.
                            for (Component comp:pBody.getComponents()){
                                if (comp instanceof ItemPanel){
                                    ItemPanel pItem=(ItemPanel)comp;
                                    if (ansDO.PortfolioId.isSameString(pItem.portfolioId))
                                        throw new EUserException("Portfolio already in selection");
                                }
                            }
                            // One panel per schedule, so a single media can add several rows, all
                            // carrying the same portfolioId.
                            for (DOResourceScheduleRef schedule:ansDO.ScheduleList.getItems())
                                pBody.add(new ItemPanel(pBody, ansDO, schedule));
                            pBody.forceRepaint();
                        }
                    });
                }finally{
                    // Clears the loading state as soon as the UI work has been posted, which may
                    // be before the posted runnable has run.
                    setLoading(false);
                }
            }
        });
    }
    
    /**
     * Both toolbar actions are usable only while at least one panel is checked.
     */
    private void enableDisable() {
        tpbToolbar.aCheckout.setEnabled(checkedCount>0);
        tpbToolbar.aEmptyCart.setEnabled(checkedCount>0);
    }

    /**
     * One row for a schedule, with a checkbox on the left and a grid of six labels. itemChecked is
     * the confirmed state, which can lag behind the checkbox while validation or a hand-over call
     * is pending.
     */
    private class ItemPanel extends TaskPadListItem{
        
        private final JvTouchCheckBox checkBox=new JvTouchCheckBox(this);
        private final JvComponent pItemBody=new JvComponent(this);    
        private final DOResourceScheduleRef schedule;
        private final String portfolioId;
        private final JvLabel lblMediaCode,
                lblAccount,
                lblResource,
                lblDateTime,
                lblSerial,
                lblStatus;
        private boolean itemChecked=false;
        
        public ItemPanel(IvHR owner, DOCmd_Resource.DOAnswer.DOSearchScheduleAnswer ansDO, DOResourceScheduleRef schedule){
            super(owner);
            this.schedule=schedule;
            // Copied so addMedia can detect a second scan of the same portfolio.
            portfolioId=ansDO.PortfolioId.getString();
            lblMediaCode=createLBL(ansDO.MediaCalcCode.getString(), true);
            // With no account id, the row shows the anonymous-account text rather than an account
            // name.
            lblAccount=createLBL(ansDO.AccountId.isNull()?CFG.getLang().Account.AnonymousAccount.getText():ansDO.AccountName.getString(), false);
            lblResource=createLBL(schedule.EntityName.getString(), true);
            lblDateTime=createLBL(CFG.format(schedule.DateTimeFrom.getDate2(), VgsDef.ShortDateTimeFormat)+" - "+CFG.format(schedule.DateTimeTo.getDate2(), VgsDef.ShortTimeFormat), false);
            lblSerial=createLBL(schedule.ResourceSerialCode.getString(), true);
            lblStatus=createLBL(schedule.ScheduleStatus.getLookupDesc(CFG.getLang()), false);
            setBorder(new MatteBorder(0, 0, 1, 0, VgsDef.FlatListItem.BorderColor));
            setLayout(new BorderLayout());
            add(checkBox, BorderLayout.WEST);
            add(pItemBody, BorderLayout.CENTER);
            // The checkbox can be used only for a Booked schedule whose end is set and still in
            // the future.
            checkBox.setEnabled(!schedule.DateTimeTo.isNull() && schedule.DateTimeTo.getDate2().isAfter(JvDate2.now()) &&
                    schedule.ScheduleStatus.isLookup(new LookupItem[]{LkSNResourceScheduleStatus.Booked}));
            checkBox.setPreferredSize(VgsDef.FlatListItem.ItemHeight, 0);
            checkBox.addChangeListener(new JvChangeAdapter(this){
                @Override
                public void changed(Object source, Object item) {
                    checkedChanged();
                }
            });
            // 18 columns by 2 rows: media, resource and serial each take a 6-column band, with the
            // first-row label above the second-row label.
            pItemBody.setLayout(new JvGridLayout(18,2));
            pItemBody.add(JvGridLayout.encode(0, 0, 6, 1), lblMediaCode);
            pItemBody.add(JvGridLayout.encode(0, 1, 6, 1), lblAccount);
            pItemBody.add(JvGridLayout.encode(6, 0, 6, 1), lblResource);
            pItemBody.add(JvGridLayout.encode(6, 1, 6, 1), lblDateTime);
            pItemBody.add(JvGridLayout.encode(12, 0, 6, 1), lblSerial);
            pItemBody.add(JvGridLayout.encode(12, 1, 6, 1), lblStatus);
        }

        /**
         * Asks for a part number, prefilled with the current serial code. Cancelling unchecks the
         * box. Empty input checks the item without a hand-over call. Any other text is handed over
         * in the background, and on success the serial is stored in the schedule and the item is
         * checked.
         */
        private void showHandOverDialog() {
            FrmInput.execute(null, "Choose part number", schedule.ResourceSerialCode.getString(), "", new FrmInputAdapter(){
                @Override
                public void aborted() {
                    // Unchecking calls checkedChanged again, but itemChecked is still false, so
                    // nothing else happens.
                    checkBox.setChecked(false);
                }

                @Override
                public void done(final String text) {
                    if (JvString.getNull(text)==null){
                        setItemChecked(true);
                    }else{
                        TPB_ResourceHandOver.this.setLoading(true);
                        JvThreadUtils.run(new Thread(){
                            @Override
                            public void run() {
                                try{
                                    String resourceSerialId=WsBO.Resource.handOver(schedule.ResourceScheduleId.getString(), text);
                                    //refresh fields
                                    schedule.ResourceSerialId.setString(resourceSerialId);
                                    schedule.ResourceSerialCode.setString(text);
                                    lblStatus.setText(schedule.ScheduleStatus.getLookupDesc(CFG.getLang()));
                                    lblSerial.setText(text);
                                    // The item counts as checked only after the hand-over call has
                                    // returned a serial id.
                                    setItemChecked(true);
                                }catch (Throwable t){
                                    checkBox.setChecked(false);
                                    MsgDlg.showDialog("warning.png", CFG.getLang().Common.Warning.getText(), JvUtils.getErrorMessage(t), new IMsgDlgListener(){
                                        @Override
                                        public void btnClicked(MsgDlgBtn btn) {
                                            // Pressing OK on the error reopens the input, so the
                                            // operator can retry until they cancel or the call
                                            // succeeds.
                                            showHandOverDialog();
                                        }
                                    }, new MsgDlgBtn[]{MsgDlgBtn.btnOk});
                                }finally{
                                    TPB_ResourceHandOver.this.setLoading(false);
                                }
                            }
                        });
                    }
                }
            });
        }
        
        /**
         * Acts only when the checkbox and itemChecked differ, which ignores the re-entrant calls
         * caused by the setChecked(false) rollbacks below.
         */
        private void checkedChanged() {
            if (itemChecked!=checkBox.isChecked()){
                if (!checkBox.isChecked()){
                    setItemChecked(false);
                }else{
                    //check dt
                    JvDate2 dtFrom=schedule.DateTimeFrom.getDate2();
                    JvDate2 dtTo=schedule.DateTimeTo.getDate2();
                    // Rejects a start still in the future, a missing end, or an end already past.
                    // For example, with a 10:00–12:00 schedule, checking at 09:30 is rejected
                    // because the start is after now, while checking at 11:00 passes.
                    if (!(dtFrom==null || !dtFrom.isAfter(JvDate2.now())) || dtTo==null || dtTo.isBefore(JvDate2.now())){
                        checkBox.setChecked(false);
                        // A missing date is shown as the Unlimited text, and each date is quoted
                        // for the message.
                        String sFrom="\""+(dtFrom==null?CFG.getLang().Common.Unlimited.getText():dtFrom.format(VgsDef.ShortDateTimeFormat))+"\"";
                        String sTo="\""+(dtTo==null?CFG.getLang().Common.Unlimited.getText():dtTo.format(VgsDef.ShortDateTimeFormat))+"\"";
                        String msg=CFG.getLang().Resource.HandOverDateTimeError.getText(new String[]{sFrom, sTo});
                        MsgDlg.showDialog("warning.png", CFG.getLang().Common.Warning.getText(), msg, null, new MsgDlgBtn[]{MsgDlgBtn.btnOk});
                    }else if (schedule.SerialTrack.isLookup(new LookupItem[]{LkSNResourceSerialTrack.NoTrack})){
                        setItemChecked(true);
                    }else{
                        showHandOverDialog();
                    }
                }
            }
        }

        @Override
        protected void doClick() {
            // A click anywhere on the row toggles the checkbox, but only when the checkbox is
            // enabled.
            if (checkBox.isEnabled())
                checkBox.setChecked(!checkBox.isChecked());
        }

        public boolean isItemChecked() {
            return itemChecked;
        }

        public void setItemChecked(boolean itemChecked) {
            // Keeps checkedCount equal to the number of checked panels by counting only real
            // changes of state; setting the same value twice leaves it unchanged.
            if (this.itemChecked!=itemChecked){
                this.itemChecked = itemChecked;
                if (itemChecked)
                    checkedCount++;
                else
                    checkedCount--;
                enableDisable();
            }
        }
    }
    
    private class CheckoutAction extends JvAction{

        public CheckoutAction(IvHR owner) {
            super(owner);
            setIconName(AppPOS.aCheckOut.getIconName());
            setCaption(AppPOS.aCheckOut.getCaption());
        }

        @Override
        public void execute(ActionEvent e) {
            // The cart is changed only while locked, and the finally block unlocks it even if
            // filling fails.
            SaleFlow.getShopCart().lockDoc();
            try{
                SaleFlow.getShopCart().Transaction.TransactionType.setLkValue(LkSNTransactionType.ResourceHandOver);
                // Cleared first so the cart holds exactly the currently checked schedules, in list
                // order, and none from an earlier checkout.
                SaleFlow.getShopCart().ResourceScheduleIDs.setValue(null);
                for (Component comp:pBody.getComponents()){
                    if (comp instanceof ItemPanel){
                        ItemPanel pItem=(ItemPanel)comp;
                        if (pItem.isItemChecked())
                            SaleFlow.getShopCart().ResourceScheduleIDs.addString(new String[]{pItem.schedule.ResourceScheduleId.getString()});
                    }    
                }
            }finally{
                SaleFlow.getShopCart().unlockDoc();
            }
            // Checkout starts only after the cart has been unlocked.
            SaleFlow.getStepSelection().checkOut();
        }
        
    }
    
    private class EmptyCartAction extends JvAction{

        public EmptyCartAction(IvHR owner) {
            super(owner);
            setIconName(AppPOS.aEmptyCart.getIconName());
            setCaption(AppPOS.aEmptyCart.getCaption());
        }

        @Override
        public void execute(ActionEvent e) {
            // Every ItemPanel is collected and freed first; removeAll then clears pBody of any
            // component still left.
            ArrayList<ItemPanel> tbd=new ArrayList<>();
            for (Component comp:pBody.getComponents()){
                if (comp instanceof ItemPanel){
                    tbd.add((ItemPanel)comp);
                }    
            }
            for (ItemPanel pItem:tbd)
                pItem.free();
            pBody.removeAll();
            pBody.forceRepaint();
            // Resetting the counter directly matches the list, which is now empty.
            checkedCount=0;
            enableDisable();
        }
        
    }
    
    private class AddMediaAction extends JvAction{

        public AddMediaAction(IvHR owner) {
            super(owner);
            setIconName("add.png");
        }

        @Override
        public void execute(ActionEvent e) {
            // Each media read from the pickup goes to addMedia by its media code; the other values
            // returned by the pickup are not used.
            FrmMediaPickup.execute(true, false, true, true, new FrmMediaPickupAdapter(){
                @Override
                public void mediaRead(String mediaCode, String data, DOMediaRef mediaRef, boolean manualInput) {
                    addMedia(mediaCode);
                }
            });
        }
    }
    
    /**
     * Nested task pad installed as the child toolbar of the outer pad.
     */
    private class HandOverToolbar extends TaskPadBody{

        private final CheckoutAction aCheckout=new CheckoutAction(this);
        private final EmptyCartAction aEmptyCart=new EmptyCartAction(this);
        
        public HandOverToolbar(IvHR owner) {
            super(owner);
            addTool(new JvAppleBtn(this, aCheckout), 2, 2, 1);
            addTool(new JvAppleBtn(this, aEmptyCart), 1, 2, 1);
        }
        
    }
    
}
