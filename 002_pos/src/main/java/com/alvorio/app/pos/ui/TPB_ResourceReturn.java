/*
 * Screen for returning handed-over resources. After a media is read, it shows a header for the
 * media's portfolio and one checkable row for each resource the web service reports as handed over
 * on that media. Rows are checked by tapping them or by reading or typing a serial code, and a
 * shared count of checked rows enables the checkout and empty-cart tools. Checkout writes the
 * hand-over schedule ids of the checked rows into the shop cart as a resource-return transaction
 * and moves the sale flow on to checkout. Each new media read clears the previous header and rows
 * before the new list loads on a worker thread.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.forms.FrmMediaPickup;
import com.alvorio.app.pos.forms.FrmMediaPickupAdapter;
import com.alvorio.app.pos.library.AppPOS;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.forms.FrmInput;
import com.alvorio.forms.FrmInputAdapter;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Resource;
import com.alvorio.ticket.dataobject.DOMediaRef;
import com.alvorio.ticket.dataobject.DOPortfolio;
import com.alvorio.ticket.dataobject.DOResourceSerialRef;
import com.alvorio.ticket.lookup.LkSNResourceSerialTrack;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.ProfilePicturePanel;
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

import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;

public class TPB_ResourceReturn extends TaskPadBody
{
    /**
     * Child toolbar that owns the checkout and empty-cart actions; enableDisable reaches those
     * actions through this field.
     */
    private final HandOverToolbar tpbToolbar;
    private final ScanResourceAction aScanResource;
    /**
     * Holds only the ItemPanel rows inside the scroll pane, while the PortfolioPanel header is
     * placed on the content pane's NORTH edge instead.
     */
    private final JvComponent pBody;
    private final JvTouchScrollPane pScroll;
    /**
     * Number of item rows currently checked. Only ItemPanel.setItemChecked changes it (addMedia
     * resets it with the rows), and it decides whether checkout and empty cart are enabled.
     */
    private int checkedCount = 0;
        
    /**
     * Builds the toolbar and the row container first, then adds the back, title and scan tools and
     * puts the scrolling row list in the centre of the content pane.
     */
    public TPB_ResourceReturn(IvHR owner)
    {
        super(owner);
        tpbToolbar = new HandOverToolbar(this);
        aScanResource = new ScanResourceAction(this);
        pBody = new JvComponent(this);
        pScroll = new JvTouchScrollPane(this, pBody);

        setListenMediaReadEvent(true);
        setApp(true);
        setTPBChildToolBar(tpbToolbar);
        addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1);
        addTool(new HeaderTitle(this, CFG.getLang().Resource.ReturnFunction.getText()), 6, 2, 1);
        
        addTool(new JvAppleBtn(this, aScanResource), 1, 4, 1);
                                
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(pScroll, BorderLayout.CENTER);
        
        setWaitBackground(new Color(0,0,0,0));
        setWaitForeground(Color.BLACK);
        
        pBody.setLayout(new JvBlockLayout());
    }
    
    @Override
    protected void doActivate()
    {
        // enableDisable runs before the pickup form opens, so the tools match the current
        // checkedCount.
        super.doActivate(); 
        enableDisable();
        // Every activation opens the media pickup form: a read media goes on to addMedia, and
        // aborting the pickup leaves this screen by navigating back.
        FrmMediaPickup.execute(true, false, true, true, new FrmMediaPickupAdapter()
        {
            @Override
            public void mediaRead(String mediaCode, String data, DOMediaRef mediaRef, boolean manualInput)
            {
                DOPortfolio portfolio = null;
                // A media with a null PortfolioId skips the web-service lookup and passes a null
                // portfolio on to addMedia.
                if (!mediaRef.PortfolioId.isNull())
                    portfolio = WsBO.portfolio_LookupByPortfolioId(mediaRef.PortfolioId.getString());
                addMedia(mediaCode, portfolio);
            }

            @Override
            public void aborted()
            {
                getTaskPad().navigateBack();
            }        
        });
    }    
    
    /**
     * Treats the read code as a resource serial code and checks the matching row, whose change
     * listener then updates checkedCount and the tools. A code that matches no loaded row, for
     * example a serial not handed over on the current media, throws EUserException.
     */
    protected void doMediaRead(String mediaCode, String data, boolean rfid, boolean silent)
    {
        ItemPanel pItem = findResourcePanel(mediaCode);
        if (pItem == null)
            throw new EUserException(CFG.getLang().Resource.ResourceNotFoundOnMediaError.getText());
        pItem.checkBox.setChecked(true);
    }        
    
    /**
     * Scans the children of pBody in order and returns the first ItemPanel whose
     * ResourceSerialCode matches by isSameString; returns null when no row matches or the list is
     * empty.
     */
    private ItemPanel findResourcePanel(String serialCode)
    {
        for(Component comp : pBody.getComponents())
        {
            if (comp instanceof ItemPanel)
            {
                ItemPanel pItem = (ItemPanel) comp;
                if (pItem.serial.ResourceSerialCode.isSameString(serialCode))
                    return pItem;
            }
        }
        return null;
    }
    
    /**
     * Replaces the view in two phases. An EDT task removes the old header and rows, zeroes
     * checkedCount and adds a new PortfolioPanel; a worker thread then fetches the handed-over
     * list and posts a second EDT task that appends one ItemPanel per resource. Both tasks go
     * through invokeLater, and the clearing task is queued before the worker starts, so it always
     * runs before the rows are added.
     */
    private void addMedia(String mediaCode, final DOPortfolio portfolio)
    {
        SwingUtilities.invokeLater(new Thread()
        {
            @Override
            public void run()
            {
                // Removes any earlier header so that only one PortfolioPanel occupies the NORTH
                // slot.
                for(Component comp : getContentPane().getComponents())
                {
                    if (comp instanceof PortfolioPanel)
                        getContentPane().remove(comp);
                }
                pBody.removeAll();
                // The rows are dropped without being unchecked, so the count is reset here
                // directly instead of going through setItemChecked.
                checkedCount = 0;
                enableDisable();
                pBody.forceRepaint();
                getContentPane().add(new PortfolioPanel(TPB_ResourceReturn.this, mediaCode, portfolio), BorderLayout.NORTH);
                getContentPane().forceRepaint();
            }            
        });
        // The loading indicator stays on until the worker's finally block runs, whether the lookup
        // succeeds or throws.
        setLoading(true);
        JvThreadUtils.run(new Thread(){
            @Override
            public void run()
            {
                try
                {
                    final DOCmd_Resource.DOAnswer.DOGetHandedOverAnswer ansDO = WsBO.Resource.getHandedOver(mediaCode);
                    // An empty list is reported as a user error; no rows are added, so
                    // checkedCount stays zero and checkout stays disabled.
                    if (ansDO.ResourceList.isEmpty())
                        throw new EUserException("No returnable resource found on this media");
                    SwingUtilities.invokeLater(new Thread()
                    {
                        @Override
                        public void run()
                        {
                            for(DOResourceSerialRef serial : ansDO.ResourceList.getItems())
                                pBody.add(new ItemPanel(pBody, serial));
                            pBody.forceRepaint();
                        }
                    });
                }
                finally
                {
                    setLoading(false);
                }
            }
        });
    }
    
    /**
     * Both tools follow the same rule: a count of 1 enables them, and unchecking that row (count
     * 0) disables them again.
     */
    private void enableDisable()
    {
        tpbToolbar.aCheckout.setEnabled(checkedCount > 0);
        tpbToolbar.aEmptyCart.setEnabled(checkedCount > 0);
    }
        
    private class HandOverToolbar extends TaskPadBody
    {
        private final CheckoutAction aCheckout;
        private final EmptyCartAction aEmptyCart;
        
        public HandOverToolbar(IvHR owner)
        {
            super(owner);
            aCheckout = new CheckoutAction(this);
            aEmptyCart = new EmptyCartAction(this);

            addTool(new JvAppleBtn(this, aCheckout), 2, 2, 1);
            addTool(new JvAppleBtn(this, aEmptyCart), 1, 2, 1);
        }
    }
    
    /**
     * Fills the shop cart for a resource return and then starts the sale flow's checkout.
     */
    private class CheckoutAction extends JvAction
    {
        public CheckoutAction(IvHR owner)
        {
            super(owner);
            setIconName(AppPOS.aCheckOut.getIconName());
            setCaption(AppPOS.aCheckOut.getCaption());
        }
        
        @Override
        public void execute(ActionEvent e)
        {
            // All cart edits happen under the document lock, and the unlock sits in finally so a
            // failure while filling never leaves the cart locked; checkOut is called only after
            // unlocking.
            SaleFlow.getShopCart().lockDoc();
            try
            {
                SaleFlow.getShopCart().Transaction.TransactionType.setLkValue(LkSNTransactionType.ResourceReturn);
                // Clearing the list first stops ids from an earlier checkout from being carried
                // into this one.
                SaleFlow.getShopCart().ResourceScheduleIDs.setValue(null);
                for(Component comp : pBody.getComponents())
                {
                    if (comp instanceof ItemPanel)
                    {
                        ItemPanel pItem = (ItemPanel) comp;
                        if (pItem.isItemChecked())
                            SaleFlow.getShopCart().ResourceScheduleIDs.addString(pItem.serial.HandOverScheduleId.getString());
                    }
                }
            }
            finally
            {
                SaleFlow.getShopCart().unlockDoc();
            }
            SaleFlow.getStepSelection().checkOut();
        }    
    }

    private class EmptyCartAction extends JvAction
    {
        public EmptyCartAction(IvHR owner)
        {
            super(owner);
            setIconName(AppPOS.aEmptyCart.getIconName());
            setCaption(AppPOS.aEmptyCart.getCaption());
        }
        
        @Override
        public void execute(ActionEvent e)
        {
            // Unchecks each row through its checkbox instead of setting the flag directly, so each
            // row's change listener keeps checkedCount in step; the rows themselves stay in the
            // list.
            for(Component comp : pBody.getComponents())
            {
                if (comp instanceof ItemPanel)
                    ((ItemPanel) comp).checkBox.setChecked(false);
            }
        }    
    }

    private class ScanResourceAction extends JvAction
    {
        public ScanResourceAction(IvHR owner)
        {
            super(owner);
            setIconName("font-awesome-\uf463");
        }
        
        @Override
        public void execute(ActionEvent e)
        {
            // Prompts for a serial code and hands the text to doMediaRead as if it had been
            // scanned, so a code with no matching row raises the same not-found error.
            String title = CFG.getLang().Resource.InsertResourceSerialCode.getText();
            String hint = CFG.getLang().Common.InsertBarcode.getText();
            FrmInput.execute(null, title, hint, "", new FrmInputAdapter()
            {
                public void done(String text)
                {
                    doMediaRead(text, null, false, true);
                }
            });
        }    
    }
    
    /**
     * One row per handed-over resource serial, with a checkbox on the left and the name and serial
     * code on the right. Its itemChecked flag mirrors the checkbox and is the only thing that
     * moves checkedCount.
     */
    private class ItemPanel extends TaskPadListItem
    {
        private final JvTouchCheckBox checkBox;        
        private final JvComponent pItemBody;
        private final DOResourceSerialRef serial;
        private final JvLabel lblResourceName;
        private final JvLabel lblResourceSerial;
        private boolean itemChecked = false;
        
        public ItemPanel(IvHR owner, DOResourceSerialRef serial)
        {
            super(owner);
            this.checkBox = new JvTouchCheckBox(this);
            this.pItemBody = new JvComponent(this);
            this.serial = serial;
            this.lblResourceName = createLBL(serial.EntityName.getString(), true);
            this.lblResourceSerial = createLBL(serial.ResourceSerialCode.getString(), false);                    
            
            setBorder(new MatteBorder(0, 0, 1, 0, VgsDef.FlatListItem.BorderColor));
            
            setLayout(new BorderLayout());

            add(checkBox, BorderLayout.WEST);
            add(pItemBody, BorderLayout.CENTER);

            checkBox.setPreferredSize(VgsDef.FlatListItem.ItemHeight, 0);
            checkBox.addChangeListener(new JvChangeAdapter(this)
            {
                @Override
                public void changed(Object source, Object item)
                {
                    setItemChecked(checkBox.isChecked());
                }        
            });
            
            // Only serials whose tracking is NoTrack can be ticked by hand; for any other tracking
            // the checkbox is disabled.
            if (!serial.SerialTrack.isLookup(LkSNResourceSerialTrack.NoTrack))
                checkBox.setEnabled(false);
            
            pItemBody.setLayout(new JvGridLayout(20, 2));            
            pItemBody.add(JvGridLayout.encode(0, 0, 5, 1), lblResourceName);
            pItemBody.add(JvGridLayout.encode(0, 1, 5, 1), lblResourceSerial);
        }
        
        @Override
        protected void doClick()
        {
            // A tap anywhere on the row toggles the checkbox, but only for NoTrack serials, which
            // matches the rule on the disabled checkbox.
            if (serial.SerialTrack.isLookup(LkSNResourceSerialTrack.NoTrack))
                checkBox.setChecked(!checkBox.isChecked());
        }   

        public boolean isItemChecked()
        {
            return itemChecked;
        }

        /**
         * Changes the shared count only when the value really changes, so a row can't be counted
         * twice. For example, checking two rows gives 2, and setting one of them to true again
         * leaves it at 2.
         */
        public void setItemChecked(boolean itemChecked)
        {
            if (this.itemChecked != itemChecked)
            {
                this.itemChecked = itemChecked;
                if (itemChecked)
                    checkedCount++;
                else
                    checkedCount--;
                enableDisable();
            }
        }        
    }

    /**
     * Header for the read media, showing the profile picture, the media code and the account name.
     */
    private class PortfolioPanel extends TaskPadListItem
    {
        private final ProfilePicturePanel pProfilePicture;
        private final JvComponent pPortfolioContent;
        private final JvLabel lblMediaCode;
        private final JvLabel lblAccountName;
    
        public PortfolioPanel(IvHR owner, String mediaCode, DOPortfolio portfolio)
        {
            super(owner);
            this.pProfilePicture = new ProfilePicturePanel(this);
            this.pPortfolioContent = new JvComponent(this);
            this.lblMediaCode = createLBL(null, true);
            this.lblAccountName = createLBL(CFG.getLang().Account.AnonymousAccount.getText(), false);

            setBackground(VgsDef.FlatListItem.HeaderColor);
            setBorder(new MatteBorder(0, 0, 1, 0, VgsDef.FlatListItem.BorderColor));

            setLayout(new BorderLayout(VgsDef.BoardBtn.ButtonMargin, 0));

            add(pProfilePicture, BorderLayout.WEST);
            add(pPortfolioContent, BorderLayout.CENTER);

            pProfilePicture.setPreferredSize(VgsDef.FlatListItem.ItemHeight, 0);
            // Media without a portfolio: keep the plain media code and the anonymous account
            if (portfolio != null)
            {
                pProfilePicture.setIconName(portfolio.IconName.getString());
                pProfilePicture.setProfilePictureId(portfolio.AccountProfilePictureId.getString());
            }

            pPortfolioContent.setLayout(new JvGridLayout(1, 2));            
            pPortfolioContent.add(JvGridLayout.encode(0, 0, 1, 1), lblMediaCode);
            pPortfolioContent.add(JvGridLayout.encode(0, 1, 1, 1), lblAccountName);
            
            lblMediaCode.setText(mediaCode);
            if (portfolio == null)
                return;
            // Shows the media's MediaCalcCode instead of the raw code when any media in the
            // portfolio lists a matching code; if several match, the last one found wins.
            for(DOPortfolio.DOMedia mDO : portfolio.MediaList.getItems())
            {
                for(DOPortfolio.DOMediaCode mcDO : mDO.MediaCodeList.getItems())
                {
                    if (mcDO.MediaCode.isSameString(mediaCode))
                        lblMediaCode.setText(mDO.MediaCalcCode.getString());
                }
            }

            // The account name replaces the anonymous text only when the portfolio has an account.
            if (!portfolio.AccountId.isNull())
                lblAccountName.setText(portfolio.AccountName.getString());
        }        
    }    
}
