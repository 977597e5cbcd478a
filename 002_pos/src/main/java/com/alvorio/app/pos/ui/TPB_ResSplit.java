/*
 * Shows a screen where the operator picks, line by line, how many units of a copied shop cart to
 * move into a separate sale, and can choose a target account for it. The constructor copies the
 * cart on a background thread, builds the panels, and then swaps them into the content pane on the
 * Swing thread. Each item panel's plus, minus and keypad controls clamp that line's quantity and
 * recount the selected total, which turns the split and confirm actions on or off. The split
 * routine rewrites the copy's quantities, lines, sale identifiers, payment, account and open tab.
 * It then loads the copy into the selection step and either navigates back or finishes the
 * order-split step.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.library.AccountSearchBean;
import com.alvorio.app.pos.ui.account.TPB_AccountSearch;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvMouseAdapter;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOAccountRef;
import com.alvorio.ticket.dataobject.DOPerformanceRef;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem;
import com.alvorio.ui.BoardPopup;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgAdapter;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvSlidablePanel;
import com.alvorio.vcl.JvTouchScrollPane;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

public class TPB_ResSplit extends TaskPadBody
{
	/**
	 * One panel per cart line, in cart order. Both recalcTotals and the split routine walk this
	 * list.
	 */
	private final ArrayList<ItemPanel> items = new ArrayList<ItemPanel>();
	
	/**
	 * Split and account actions are shown as buttons only outside the order-split step. Inside
	 * that step, tpbToolbar supplies confirm and cancel instead.
	 */
	private final SplitAction   		aSplit = new SplitAction(this);
	private final AccountAction			aAccount = new AccountAction(this);
	private final Toolbar           	tpbToolbar = new Toolbar(this);
	
	/**
	 * The cloned cart, set in initialize and null before then. doBackAction and the split routine
	 * both hand this object to the selection step.
	 */
	private DOShopCart	    			shopCart = null;
	/**
	 * Account picked through the search screen. While it is null, the split keeps the cart's own
	 * account.
	 */
	private DOAccountRef				ownerAccount = null;
	private RecapPanel     				pRecap = null;
	
	/**
	 * Sum of all line quantities, counted once in initialize; for example, lines of 2 and 3 give
	 * 5. Comparing it with totalSelQuantity tells a whole-cart selection from a partial one.
	 */
	private int            				totalOrderQuantity = 0;
	private int             			totalSelQuantity = 0;
	
	/**
	 * True when the cart carries an open tab id. It is set before initialize so RecapPanel can
	 * pick which rows to show.
	 */
	private boolean						isOpentab = false;

	public TPB_ResSplit(IvHR owner, DOShopCart shopCart)
	{
		super(owner);
		
		// Outside the order-split step, the screen gets back, split and account buttons. Inside
		// it, the screen goes full-app with the confirm/cancel child toolbar and has no account
		// choice.
		if(SaleFlow.getActiveStep() != SaleFlow.getStepOrderSplit())
		{
			addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1);
			addTool(new JvAppleBtn(this, aSplit), 1, 4, 1);
			addTool(new JvAppleBtn(this, aAccount), 1, 4, 1);
			addTool(new HeaderTitle(this, CFG.getLang().Reservation.ReservationSplit.getText()), 4, 4, 1);
		}
		else
		{
			setApp(true);
				
			addTool(new HeaderTitle(this, CFG.getLang().Reservation.ReservationSplit.getText()), 8, 0, 1);
			
			setTPBChildToolBar(tpbToolbar);
		}		
		
		setLoading(true);
		// Copying and panel building run off the Swing thread. setLoading(false) sits in finally
		// so the loading state clears even if cloning or initialize throws.
		JvThreadUtils.run(new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// The operator edits a copy, so the cart passed in is not changed by this
					// screen.
					DOShopCart shopCartClone = new DOShopCart();
					shopCartClone.assign(shopCart);				
					isOpentab = !shopCartClone.Opentab.OpentabId.isNull();
					
					// Outside the order-split step, the selection step's cart is emptied. The
					// split routine or the back action later reloads the copy into it.
					if(SaleFlow.getActiveStep() != SaleFlow.getStepOrderSplit()) 
						SaleFlow.getStepSelection().emptyShopCart();
					
					initialize(shopCartClone);									
				}
				finally
				{
					setLoading(false);
				}
			}
		});
	}
	
	@Override
	protected void doBackAction()
	{
		super.doBackAction();
		
		// Reloads the copy held by this screen into the selection step. For an open tab it then
		// runs checkOut.
		setLoading(true);
		JvThreadUtils.run(new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					SaleFlow.getStepSelection().loadShopCart(shopCart);
					if(SaleFlow.isOpentab()) SaleFlow.getStepSelection().checkOut();
				}
				finally
				{
					setLoading(false);
				}
			}
		});
	}
	
	//TOOLBAR
	private class Toolbar extends TaskPadBody
	{
		public final JvAction aConfirm = new ConfirmAction(this);
		public final JvAction aCancel = new CancelAction(this);
		
		public Toolbar(IvHR owner)
		{
			super(owner);
			addTool(new JvAppleBtn(this, aConfirm), 2, 2, 1);
			addTool(new JvAppleBtn(this, aCancel), 2, 2, 1);
		}
		
		private class ConfirmAction extends JvAction
		{
			public ConfirmAction(IvHR owner)
			{
				super(owner);
				setIconName("font-awesome-\uf00c");
				setEnabled(false);
			}

			@Override
			public void execute(ActionEvent e)
			{
				// When every unit is selected, nothing is split and the step is aborted. Otherwise
				// the split routine is queued on the Swing thread, so confirm only ever reaches
				// its partial branch.
				if(totalSelQuantity == totalOrderQuantity)
					SaleFlow.stepAborted(SaleFlow.getStepOrderSplit());
				else
					SwingUtilities.invokeLater(doSpltFunction);
			}
		}
		
		private class CancelAction extends JvAction
		{
			public CancelAction(IvHR owner)
			{
				super(owner);
				setIconName("font-awesome-\uf00d");
				setEnabled(true);
			}

			@Override
			public void execute(ActionEvent e)
			{
				SaleFlow.stepAborted(SaleFlow.getStepOrderSplit());
			}
		}
	}
			
	private void initialize(DOShopCart shopCart)
	{
		// Skips everything if the screen was destroyed while the copy was being made.
		if(!getHRWrapper().isDestroyed())
		{
			// An encoded reservation keeps the copy but builds no panels. It shows an error and
			// navigates back once the dialog is dismissed.
			if(shopCart.Reservation.Encoded.getBoolean())
			{
				this.shopCart = shopCart;
				
				IMsgDlgListener dlgListener = new MsgDlgAdapter()
				{
					protected void doBtnClicked(MsgDlgBtn btn)
					{
						getTaskPad().navigateBack();
					}					
				};
				
				MsgDlg.showMessage(CFG.getLang().Reservation.SplitEncodedResError.getText(), dlgListener);
			}
			else
			{
				this.shopCart = shopCart;
				
				for(DOShopCartItem item : shopCart.Items)
					totalOrderQuantity += item.Quantity.getInt();
				
				initPanels();
			}			
		}
	}
	
	/**
	 * Builds the component tree on the calling background thread. The content pane itself is only
	 * touched inside invokeLater.
	 */
	private void initPanels()
	{
		JvComponent pContent = new JvComponent(this);
		pContent.setLayout(new JvBlockLayout());
				
		JvTouchScrollPane pScroll = new JvTouchScrollPane(this, pContent);
		pRecap = new RecapPanel(this);
		
		final JvComponent pContainer = new JvComponent(this);
		pContainer.setLayout(new BorderLayout());
		pContainer.add(pRecap, BorderLayout.NORTH);
		pContainer.add(pScroll, BorderLayout.CENTER);
				
		for(DOShopCartItem siDO : shopCart.Items.getItems())
		{
			ItemPanel pItem = new ItemPanel(this, siDO);
			pContent.add(pItem);
			items.add(pItem);
		}
		
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				getContentPane().removeAll();
				getContentPane().setLayout(new BorderLayout());
				getContentPane().add(pContainer,BorderLayout.CENTER);
				getContentPane().forceRepaint();
			}
		});		
	}
	
	//RECAP
	private class RecapPanel extends TaskPadListItem
	{
		/**
		 * Field initializers run before the constructor body. At that point ownerAccount is
		 * usually still null, giving an empty label, and shopCart must already be set, which
		 * initialize does before initPanels.
		 */
		private JvLabel lblOwnerAccount = createLBL(ownerAccount == null ? "" : ownerAccount.DisplayName.getString(), true, 4, 0);
		private JvLabel lblWaiter = createLBL(shopCart.Opentab.WaiterId.isNull() ? "" : shopCart.Opentab.WaiterName.getString(), true, 4, 0);
		
		public RecapPanel(IvHR owner)
		{
			super(owner);
			setSelectOnMouseDown(false);
			setBackground(VgsDef.FlatListItem.HeaderColor);
			setPreferredSize(0, VgsDef.BoardBtn.ButtonSize);
			// The grid is 22 columns by 4 rows. Columns 0–8 hold four label/value rows; columns
			// 15–21 hold the target account or, for an open tab, the waiter.
			setLayout(new JvGridLayout(22, 4));			
			
			if(!isOpentab)
			{
				add(JvGridLayout.encode(0, 0, 3, 1), createLBL(CFG.getLang().Sale.PNR.getText(), false, 2, 0));
				add(JvGridLayout.encode(3, 0, 6, 1), createLBL(shopCart.Reservation.SaleCode.getString(), true, 2, 0));
				
				add(JvGridLayout.encode(0, 1, 3, 1), createLBL(CFG.getLang().Account.Account.getText(), false, 2, 0));
				add(JvGridLayout.encode(3, 1, 6, 1), createLBL(shopCart.AccountName.getString(), true, 2, 0));
			}
			else
			{
				add(JvGridLayout.encode(0, 0, 3, 1), createLBL(CFG.getLang().Common.Code.getText(), false, 2, 0));
				add(JvGridLayout.encode(3, 0, 6, 1), createLBL(shopCart.Opentab.OpentabCode.getString(), true, 2, 0));
				
				add(JvGridLayout.encode(0, 1, 3, 1), createLBL(CFG.getLang().OpenTab.Table.getText(), false, 2, 0));
				add(JvGridLayout.encode(3, 1, 6, 1), createLBL(shopCart.Opentab.TableName.getString(), true, 2, 0));
			}
						
			add(JvGridLayout.encode(0, 2, 3, 1), createLBL(CFG.getLang().Common.Total.getText(), false, 2, 0));
			add(JvGridLayout.encode(3, 2, 6, 1), createLBL(CFG.formatMainCurr(shopCart.TotalAmount), true, 2, 0));
			
			if(!isOpentab)
			{
				add(JvGridLayout.encode(0, 3, 3, 1), createLBL(CFG.getLang().Reservation.Flag_Paid.getText(), false, 2, 0));
				add(JvGridLayout.encode(3, 3, 6, 1), createLBL(shopCart.Reservation.Paid.getBoolean() ? CFG.getLang().Common.Yes.getText() : CFG.getLang().Common.No.getText(), true, 2, 0));
				
				add(JvGridLayout.encode(15, 0, 7, 1), createLBL(CFG.getLang().Reservation.SplitTargetAccount.getText(), false, 4, 0));
				add(JvGridLayout.encode(15, 1, 7, 1), lblOwnerAccount);				
			}
			else
			{
				add(JvGridLayout.encode(0, 3, 3, 1), createLBL(CFG.getLang().Common.Status.getText(), false, 2, 0));
				add(JvGridLayout.encode(3, 3, 6, 1), createLBL(shopCart.Opentab.OpentabStatus.getLookupDesc(CFG.getLang()), true, 2, 0));
				
				add(JvGridLayout.encode(15, 0, 7, 1), createLBL(CFG.getLang().OpenTab.Waiter.getText(), false, 4, 0));
				add(JvGridLayout.encode(15, 1, 7, 1), lblWaiter);
			}
		}			
	}
	
	//SHOPCART ITEM
	private class ItemPanel extends TaskPadListItem
	{
		/**
		 * Every line starts unselected at "0". This label's text is the only store of the selected
		 * quantity.
		 */
		private final JvLabel lblQuantity = createLBL("0", true, 0, 0);		
		private final DOShopCartItem siDO;
		
		//CALC
		private NumPadPanel pCalc = null;
		
		public ItemPanel(IvHR owner, DOShopCartItem siDO)
		{
			super(owner);
			this.siDO = siDO;
			setSelectOnMouseDown(false);
			setLayout(new JvGridLayout(40, 2));
			
			add(JvGridLayout.encode(0, 0, 19, 1), createLBL(siDO.ProductName.getString(), true));
			add(JvGridLayout.encode(0, 1, 19, 1), createLBL(getPerformanceText(siDO), false));
			
			add(JvGridLayout.encode(19, 0, 9, 2), createLBL(siDO.Quantity.getString() + " x " + CFG.formatMainCurr(siDO.UnitAmount), true, 4, 0));
			
			add(JvGridLayout.encode(29, 0, 4, 2), new MinusButton(this));
			add(JvGridLayout.encode(33, 0, 3, 2), lblQuantity);
			add(JvGridLayout.encode(36, 0, 4, 2), new PlusButton(this));
			
			lblQuantity.addMouseListener(qtyMouseAdapter);
		}
		
		/**
		 * Re-sums every panel rather than applying a difference; for example, panels at 1, 0 and 2
		 * give 3 and enable split and confirm. A total of zero disables both.
		 */
		private void recalcTotals()
		{
			totalSelQuantity = 0;
			
			for(ItemPanel pItem: items)
				totalSelQuantity += pItem.getQuantity();
			
			aSplit.setEnabled(totalSelQuantity > 0);
			if(tpbToolbar.aConfirm != null) tpbToolbar.aConfirm.setEnabled(totalSelQuantity > 0);
		}
				
		/**
		 * Only the first performance is used, giving text such as "event » location » date". The
		 * location part is skipped when LocationId is null.
		 */
		private String getPerformanceText(DOShopCartItem siDO)
		{
			if(siDO.PerformanceList.isEmpty())
			{
				return CFG.getLang().Common.GeneralAdmission.getText();
			}
			else
			{
				DOPerformanceRef perfDO = (DOPerformanceRef)siDO.PerformanceList.getItem(0);
				String s = perfDO.EventName.getString() + " " + (char)0x00BB + " ";
				if(!perfDO.LocationId.isNull()) s += perfDO.LocationName.getString() + " " + (char)0x00BB + " ";
				s += CFG.format(perfDO.DateTimeFrom.getDate2(), VgsDef.ShortDateTimeFormat);
				return s;
			}
		}
				
		//QTYCALC
		private final transient JvMouseAdapter qtyMouseAdapter = new JvMouseAdapter()
		{
			@Override
			public void mouseEasyClicked(MouseEvent e)
			{
				// The keypad is created on the first tap and reused afterwards. initDisplay resets
				// it before each popup.
				if(pCalc == null) pCalc = new NumPadPanel(ItemPanel.this, true, qtyAdapter);
				pCalc.initDisplay();
				
				BoardPopup.popup(lblQuantity, pCalc);
			}
		};
		
		private final transient NumPadPanel.NumPadPanelListener qtyAdapter = new NumPadPanel.NumPadPanelListener()
		{
			@Override
			public void done(float value)
			{
				// The keypad value is rounded before clamping, so 2.6 becomes 3.
				setQuantity(Math.round(value));
			}
		};
		
		private int getQuantity()
		{
			// Text that cannot be parsed reads as 0.
			return JvString.strToIntDef(lblQuantity.getText(), 0);
		}
		
		private void setQuantity(int quantity)
		{
			// Clamps to the range 0 to the line's ordered quantity. With a line of 4, asking for 6
			// gives 4 and asking for -1 gives 0. Totals are recounted afterwards.
			lblQuantity.setText(Integer.toString(Math.max(0, Math.min(quantity, this.siDO.Quantity.getInt()))));
			recalcTotals();
		}

		//BUTTONS
		private class PlusButton extends JvAppleBtn
		{
			public PlusButton(IvHR owner)
			{
				super(owner);
				setIconName("font-awesome-\uf067");
				setIconSize(VgsDef.FlatListItem.IconSize);
			}

			@Override
			protected void doClick()
			{
				// Adds the line's QuantityStep. With a step of 2, 3 becomes 5, which is clamped to
				// 4 on a line of 4.
				setQuantity(getQuantity() + siDO.QuantityStep.getInt());
			}
		}
		
		private class MinusButton extends JvAppleBtn
		{
			public MinusButton(IvHR owner)
			{
				super(owner);
				setIconName("font-awesome-\uf068");
				setIconSize(VgsDef.FlatListItem.IconSize);
			}

			@Override
			protected void doClick()
			{
				// Subtracts the step; the clamp in setQuantity stops it at 0.
				setQuantity(getQuantity() - siDO.QuantityStep.getInt());
			}
		}
	}
	
	/**
	 * If everything is selected, only the approval and payment wishes are set, and the sale
	 * identifiers stay as they are. Otherwise the copy is reduced to the selected units and
	 * becomes a new sale referring back to the original.
	 */
	transient Runnable doSpltFunction = () ->
	{
		if(totalSelQuantity == totalOrderQuantity)
		{
			shopCart.Reservation.WishedApproval.setBoolean(true);
			shopCart.Reservation.WishedPayment.setBoolean(true);
		}
		else
		{
			ArrayList<DOShopCartItem> tbd = new ArrayList<>();
			long total = 0;
			
			for(ItemPanel pItem : items)
			{
				// Lines are matched by reference, because each panel holds the same line object as
				// the copy.
				for(DOShopCartItem siDO : shopCart.Items.getItems()) if(siDO == pItem.siDO)
				{
					// Lines with nothing selected are collected and removed after the loop, so
					// Items is not changed while being iterated.
					if(pItem.getQuantity() <= 0)
					{
						tbd.add(siDO);
					}
					else
					{
						// The new quantity is set first; then the selection step refreshes the
						// line's details and totals before its amount is added to total.
						siDO.Quantity.setInt(pItem.getQuantity());
						SaleFlow.getStepSelection().adjustItemDetails(siDO, false);
						SaleFlow.getStepSelection().recalcItemTotals(siDO, false);
						total += siDO.TotalAmount.getMoney();
					}
				}
			}
			
			for(DOShopCartItem siDO : tbd)
				shopCart.Items.remove(siDO);		

			// Moves the sale id and code into the split fields, then clears them, so the copy no
			// longer carries the original sale's identity.
			shopCart.Reservation.SplitSaleId.assign(shopCart.Reservation.SaleId);
			shopCart.Reservation.SplitSaleCode.assign(shopCart.Reservation.SaleCode);
			shopCart.Reservation.SaleId.setString(null);
			shopCart.Reservation.SaleCode.setString(null);
			
			shopCart.Reservation.WishedApproval.setBoolean(true);
			shopCart.Reservation.WishedPayment.setBoolean(true);
			
			// For a paid reservation, the paid amount becomes the sum of the kept lines, as
			// gathered above.
			if(shopCart.Reservation.Paid.getBoolean())
				shopCart.Reservation.PaidAmount.setMoney(total);
			
			// A chosen target account replaces the cart's account id, code and name.
			if(ownerAccount != null)
			{
				shopCart.AccountId.assign(ownerAccount.AccountId);
				shopCart.AccountCode.assign(ownerAccount.AccountCode);
				shopCart.AccountName.assign(ownerAccount.DisplayName);
			}
			
			// The open tab id is kept as OriginalOpentabId before the open tab data is cleared.
			if(isOpentab)
			{
				shopCart.Reservation.OriginalOpentabId.assign(shopCart.Opentab.OpentabId);
				shopCart.Opentab.clear();
			}
		}
				
		SaleFlow.getStepSelection().loadShopCart(shopCart);
		
		// Outside the step the screen navigates back. Inside it, the order-split step is marked
		// done.
		if(SaleFlow.getActiveStep() != SaleFlow.getStepOrderSplit())
			getTaskPad().navigateBack();
		else
			SaleFlow.stepDone(SaleFlow.getStepOrderSplit());
	};
	
	//AZIONI
	private class SplitAction extends JvAction
	{
		public SplitAction(IvHR owner)
		{
			super(owner);
			setCaption(CFG.getLang().Lookup.TransactionType.Split.getText());
			setIconName("brdgly-split.png");
			setEnabled(false);
		}

		@Override
		public void execute(ActionEvent e)
		{
			// Queued on the Swing thread, like the confirm path.
			SwingUtilities.invokeLater(doSpltFunction);
		}
	}

	private class AccountAction extends JvAction
	{
		public AccountAction(IvHR owner)
		{
			super(owner);
			setIconName("account_prs.png");
			setCaption(CFG.getLang().Account.Account.getText());
		}

		@Override
		public void execute(ActionEvent e)
		{			
			// Opens the account search sliding in right to left. The chosen account comes back
			// through searchListener.
			getTaskPad().setActiveBody(new TPB_AccountSearch(null, searchListener), JvSlidablePanel.AnimationEffect.R2L, true);
		}
		
		private final transient ISearchListener<AccountSearchBean> searchListener = new ISearchListener<AccountSearchBean>()
		{
			@Override
			public void done(AccountSearchBean obj)
			{
				// A null account clears the target. The recap label is updated only once the recap
				// panel exists.
				ownerAccount = obj.account;
				
				if(pRecap != null) pRecap.lblOwnerAccount.setText(obj.account == null ? "" : obj.account.DisplayName.getString());
			}			
		};
	}
}
