/*
 * Lets the user edit which performance is attached to one shop-cart item (`siDO`), through an Info
 * tab and a seat-map tab. The Info tab lists the item's assigned performances and the events its
 * entitlement still allows, with their quantities. Clicking an event opens `TPB_Event` with a
 * `PerformanceAdapter`; the chosen performance replaces the item's list, seat holds are dropped,
 * and the cart is recalculated. Clicking a performance removes it after confirmation. Selection
 * and hold change events drive `enableDisable`, which shows the seat tab and leaves the screen
 * once `siDO` is no longer the selected item.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.Application;
import com.alvorio.JvEventAdapter;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvFont;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOEntitlement;
import com.alvorio.ticket.dataobject.DOPerformanceRef;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.library.EntitlementUtils;
import com.alvorio.ui.BtnBase;
import com.alvorio.ui.ButtonListPanel;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgAdapter;
import com.alvorio.ui.TaskPadTabContainer;
import com.alvorio.ui.TaskPadTabContent;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvRectangle;
import com.alvorio.vcl.JvSlidablePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

@SuppressWarnings("unused")
public class TPB_TicketPerformance extends TaskPadTabContainer {

	private final TabInfo tabInfo = new TabInfo(this);
	private final TabShopCartSeatMap tabSeat = new TabShopCartSeatMap(this);
	private final DOShopCart.DOShopCartItem siDO;
	private final EventsPanel pEventList;
	/**
	 * The cart item most recently taken from the controller's selection; `setItem` compares
	 * against it so the seat tab is told only about real changes.
	 */
	private DOShopCart.DOShopCartItem item = null;
	
	public TPB_TicketPerformance(IvHR owner, final DOShopCart.DOShopCartItem siDO) {
		super(owner);

		this.siDO = siDO;
		
		addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1);
		addTool(new HeaderTitle(this, CFG.getLang().Lookup.TransactionType.TicketPerformance.getText()), 6, 2, 1);
		
		String[] assignedPerfIDs = new String[0];
		for (final DOPerformanceRef pef : siDO.PerformanceList.getItems()) {
			assignedPerfIDs = JvArray.add(pef.PerformanceId.getString(), assignedPerfIDs);
		}
		
		pEventList = new EventsPanel(this);
		tabInfo.add(pEventList);
		addTab(tabInfo);

		addTab(tabSeat);
		
		// `enableDisable` runs once here for the initial state. It can navigate back at once if
		// `siDO` is not the selected item.
		JvEventDispatcher.addListener("EVENT_SelChanged", enableDisableAdapter);
		JvEventDispatcher.addListener("EVENT_HoldChanged", enableDisableAdapter);
		enableDisable();
	}
	
	private class TabInfo extends TaskPadTabContent {

		public TabInfo(TaskPadTabContainer container) {
			super(container);

			setTitle(CFG.getLang().Common.Info.getText());
			setIconName("font-awesome-\uf05a");
			
			setLayout(new BorderLayout());
		}
	}
	
	/**
	 * Receives the performance the user picked on the event screen.
	 */
	private class PerformanceAdapter extends JvHRObject implements PerfListPanel.IPerformanceListener {

		public PerformanceAdapter(IvHR owner, String eventId) {
			super(owner);
		}

		@Override
		public void performanceClick(final DOPerformanceRef perf) {
			// The work is deferred to the Swing event thread. Picking a performance already in the
			// list throws there before anything changes.
			SwingUtilities.invokeLater(new Thread() {			
				@Override
				public void run() {					
					for (final DOPerformanceRef item : siDO.PerformanceList.getItems()) {
						if (item.PerformanceId.isSameString(perf.PerformanceId)) {
							throw new RuntimeException(CFG.getLang().Performance.PerformanceAlreadySelected.getText());
						}
					}
					
					// Picking a performance replaces the list rather than adding to it. The held
					// quantity and every detail's seat hold id are cleared along with it.
					siDO.HoldedQuantity.setInt(0);
					siDO.PerformanceList.clear();
					for (final DOShopCart.DOShopCartItem.DOShopCartItemDetail detailDO : siDO.ItemDetailList.getItems()) {
						detailDO.SeatHoldId.setString(null);
					}
					
					final DOPerformanceRef ref = (DOPerformanceRef) siDO.PerformanceList.add();
					ref.assign(perf);
					
					// Details are adjusted before totals are recalculated and the change is
					// announced. Only then does the screen navigate back and rebuild the button
					// list.
					SaleFlow.getStepSelection().adjustItemDetails(siDO, true);
					SaleFlow.getStepSelection().recalcCartTotals(true, true);
					SaleFlow.getStepSelection().itemChanged();
					
					TPB_TicketPerformance.this.getTaskPad().navigateBack();
					
					pEventList.refresh();
				}
			});		
		}

		@Override
		public void putCategory(String categoryId, String categoryName, String categoryTextColor) {			
		}
		
	}
	
	private final transient JvEventDispatcher.Listener enableDisableAdapter = new JvEventAdapter(this) {
		@Override
		public void event(Object sender, String eventCode) {
			enableDisable();
		}};
	
	/**
	 * The seat tab shows only when a selected item exists and has a seat map.
	 */
	private void enableDisable() {		
		final DOShopCart.DOShopCartItem item = SaleFlow.shopCartController.getSelItem();		
		setItem(item);
		
		tabSeat.setVisible((item != null) && !item.SeatMapId.isNull());
		
		final DOShopCart.DOShopCartItem selDO = SaleFlow.getStepSelection().getSelItem();
		// The comparison is by reference: any other selected item, or none, closes this screen.
		if ((selDO == null) || (selDO != siDO)) {
			getTaskPad().navigateBack();
		}
	}
	
	/**
	 * A change to null is recorded, but the seat tab is notified only when the new item is
	 * non-null.
	 */
	private void setItem(final DOShopCart.DOShopCartItem item) {
		if (this.item != item) {
			this.item = item;
			if (item != null) {
				tabSeat.activeItemChanged();				
			} 
		}		
	}
	
	private class EventsPanel extends ButtonListPanel {
		
		public EventsPanel(IvHR owner) {
			super(owner, 4, 7);

			refresh();
		}
		
		/**
		 * Rebuilds all buttons between `beginUpdate` and `endUpdate`; `endUpdate` runs in the
		 * `finally` block even if a step throws.
		 */
		public void refresh() {
			
			clearButtons();
			
			final DOEntitlement ent = new DOEntitlement();
			ent.assign(siDO.Entitlement);
			// Event quantities are computed from the currently assigned performances together with
			// a `DOEntitlement` filled from the item's entitlement.
			final Map<String, Integer> events = EntitlementUtils.getEntitlementEventQtys(siDO.PerformanceList.getItems(), ent);
				
			beginUpdate();
			try {
				// The message appears only when there are no events and no performances. With an
				// empty map but some performances, only the performance buttons appear.
				if ((events.size() == 0) && siDO.PerformanceList.isEmpty()) {
					int m = VgsDef.BoardBtn.ButtonMargin;
					setBorder(new EmptyBorder(m, m, m, m));
				    setLayout(new BorderLayout());
				    final JvLabel lblError = new JvLabel(this, "No events found for this product", 0);
				    new JvFont(VgsDef.Text.FontName, Font.PLAIN, 2.0f).assignTo(lblError);
				    add(lblError, BorderLayout.NORTH);
				} else {
					for (final DOPerformanceRef perf : siDO.PerformanceList.getItems()) {
						final ThisBtnPerformance btn = addPerfButton(perf);
						// A performance whose id is among the ticket's redeemed performance ids
						// gets a disabled button, so it cannot be removed.
						btn.setEnabled(!JvArray.contains(perf.PerformanceId.getString(), siDO.Ticket.RedeemedPerformanceIDs.getArray()));
					}
					
					for (final Map.Entry<String, Integer> item : events.entrySet()) {
						// Events whose remaining quantity is zero or less get no button; the
						// quantity is shown as the button text.
						if (item.getValue().intValue() > 0) {
							addEventButton(item.getKey(), item.getValue());
						}
					}
				}
			} finally {
				endUpdate();
			}
		}
		
		private ThisBtnEvent addEventButton(final String eventId, final Integer qry)	{
			final ThisBtnEvent btn = new ThisBtnEvent(this, eventId);
			
			addButton(btn);
			
			btn.setText(qry.toString());
			btn.setTextVisible(true);
			
			return btn;
		}
		
		private ThisBtnPerformance addPerfButton(final DOPerformanceRef perf) {
			final ThisBtnPerformance btn = new ThisBtnPerformance(this, perf);
			
			addButton(btn);
			
			return btn;
		}
	}	
	
	private class ThisBtnEvent extends BtnEvent {

		public ThisBtnEvent(IvHR owner, String eventId) {
			super(owner, eventId, null, null);
		}

		@Override
		protected void doClick() {
			// Clicks are ignored in shake mode.
			if (!isShakeMode()) {
				Application.tpMain.setActiveBody(new TPB_Event(null, getEntityId(), null, null, false, new PerformanceAdapter(this, getEntityId())), JvSlidablePanel.AnimationEffect.R2L, true);	
			}
		}

	}
	
	private class ThisBtnPerformance extends BtnBase {

		private DOPerformanceRef performance = null;
		
		public ThisBtnPerformance(IvHR owner, final DOPerformanceRef perf) {
			super(owner);

			setPerformance(perf);
		}

		@Override
		protected void doClick() {
			// Removal also happens later on the event thread, and the list is rebuilt after it;
			// holds are not touched here.
			MsgDlg.showConfirm(CFG.getLang().Performance.RemovePerformance.getText(), new MsgDlgAdapter() {
				@Override
				protected void doYes() {
					SwingUtilities.invokeLater(new Thread() {			
						@Override
						public void run() {
							siDO.PerformanceList.remove(performance);
							
							pEventList.refresh();
						}
					});					
				}
			});
		}
		
		/**
		 * Does nothing when the same reference is set again. Setting null keeps the old caption
		 * and text.
		 */
		public void setPerformance(final DOPerformanceRef performance) {
			if (this.performance != performance) {
				this.performance = performance;
				
				if (performance != null) {
					setProfilePictureId(performance.EventProfilePictureId.getString());
					setDefaultIconName("performance.png");
					
					setCaption(performance.EventName.getString());			
					setText(CFG.format(performance.DateTimeFrom, VgsDef.ShortDateTimeFormat));
				}
				
				enableDisable();
			}
		}
		
		@Override
		protected void paintForeground(Graphics2D g2, final Shape shape, final boolean isPressed) {
			super.paintForeground(g2, shape, isPressed);
			
			// Clips the text area to above the black band when one exists (`blackBandY` >= 0),
			// then insets it by `MARGIN`, with 2 pixels less inset vertically.
			final JvRectangle rClient = new JvRectangle(shape.getBounds());
			if (blackBandY >= 0) {
				rClient.height = blackBandY - rClient.y;
			}
			rClient.inflate(-MARGIN, -MARGIN + 2);			
			
			// `inflate` can move the top edge, so the height is recomputed to end at the band
			// again, then one pixel is taken off.
			if (blackBandY >= 0) {
				rClient.height = blackBandY - rClient.y;
			}
			rClient.height--;
		  	
			final JvRectangle rDesc = new JvRectangle(rClient);
			
		    	g2.setPaint(Color.WHITE);
		    	
		    	final Font font = VgsDef.Text.TitleFont.getFont();
			
		    	g2.setFont(font);		
		    	// Draws the performance date text, set by `setPerformance`, in white title font.
		    	drawText(g2, getText(), rDesc, 0, 0);
		}
	}
}
