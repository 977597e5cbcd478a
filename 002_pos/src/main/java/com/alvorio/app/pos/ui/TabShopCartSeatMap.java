/*
 * Shows the seat map of the currently selected shop-cart item inside a tab. Updates run off the UI
 * thread through asyncUpdateSeatMap. They are started by activation, and, only while the tab is
 * active and already has a panel, by hold-change events and activeItemChanged. doUpdateSeatMap
 * picks or reuses a SeatMapPanel, sets its category and its held and edited seats, and posts the
 * swap of the panel into the tab to the event queue only when the panel changed. Deactivation and
 * destroy mark the panel inactive.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.JvEventAdapter;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOPerformanceRef;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem.DOCartSeat;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem.DOShopCartItemDetail;
import com.alvorio.ui.TaskPadTabContainer;
import com.alvorio.ui.TaskPadTabContent;

import java.awt.BorderLayout;

public class TabShopCartSeatMap extends TaskPadTabContent {

	public TabShopCartSeatMap(TaskPadTabContainer container) {
		super(container);
		setTitle(CFG.getLang().Seat.SeatMap.getText());
		setIconName("chair_white.png");
		setLayout(new BorderLayout());
		JvEventDispatcher.addListener("EVENT_HoldChanged", new JvEventAdapter(this) {
			@Override
			public void event(Object sender, String eventCode){
				if (TabShopCartSeatMap.this.isActive() && pSeatMap!=null)
					asyncUpdateSeatMap();
			}
		});
	}

	@Override
	protected void destroy(){
		// Deactivates first so the seat map panel is set inactive before the tab itself is torn
		// down.
		doDeactivate();
		super.destroy();
	}

	@Override
	protected void doActivate(boolean force){
		super.doActivate(force);
		asyncUpdateSeatMap();
	}

	@Override
	protected void doDeactivate(){
		super.doDeactivate();
		if (pSeatMap!=null)
			pSeatMap.setActive(false);
	}

	private void doUpdateSeatMap(){
		// Locks on the tab so two background updates cannot replace pSeatMap at the same time.
		synchronized(TabShopCartSeatMap.this){
			DOShopCartItem item = SaleFlow.shopCartController.getSelItem();
			// The container shows a loading state for the whole update, and the finally block
			// clears it even when the update fails. With no selected item nothing else changes.
			getTabContainer().setLoading(true);
			try{
				if (item!=null){
					String newSeatMapId = item.SeatMapId.getString();
					// Uses the first performance of the item, or null when the item has none.
					String newPerformanceId = item.PerformanceList.isEmpty() ? null : item.PerformanceList.<DOPerformanceRef> getItem(0).PerformanceId.getString();
					String newSeatCategoryId = item.SeatCategoryId.getString();
					boolean mapChanged = false;
					// An item without a seat map drops the panel and marks a change, so the UI
					// step below clears the tab.
					if (newSeatMapId==null){
						if (pSeatMap!=null){
							pSeatMap = null;
							mapChanged = true;
						}
					}else{
						// The current panel is reused unless it is destroyed or shows another seat
						// map or performance. The old panel is deactivated before it is replaced.
						if (pSeatMap==null || pSeatMap.getHRWrapper().isDestroyed() || !pSeatMap.isSeatMapId(newSeatMapId) || !pSeatMap.isPerformanceId(newPerformanceId)){
							if (pSeatMap!=null)
								pSeatMap.setActive(false);
							pSeatMap = SeatMapPanel.getSeatMapPanel(newSeatMapId, newPerformanceId);
							mapChanged = true;
						}
					}
					if (newSeatMapId!=null && pSeatMap!=null){
						// The active category is reapplied whenever the performance or the
						// category differs from what the panel shows.
						if (!pSeatMap.isPerformanceId(newPerformanceId) || !pSeatMap.isActiveCategoryId(newSeatCategoryId))
							pSeatMap.setActiveCategoryId(newSeatCategoryId);
						// Held seats gather every seat of every seat item in the cart, while edit
						// seats keep only those of the selected item. For example, with two seat
						// items holding 2 and 3 seats and the second selected, 5 ids are held and
						// 3 are edited.
						String[] holdSeatIDs = new String[0];
						String[] editSeatIDs = new String[0];
						for (DOShopCartItem sci : SaleFlow.shopCartController.getSeatItems())
							for (DOShopCartItemDetail detail : sci.ItemDetailList)
								for (DOCartSeat seat : detail.SeatList){
									holdSeatIDs = JvArray.add(seat.SeatId.getString(), holdSeatIDs);
									if (sci == item)
										editSeatIDs = JvArray.add(seat.SeatId.getString(), editSeatIDs);
								}
						pSeatMap.setHoldSeatIDs(holdSeatIDs);
						pSeatMap.setEditSeatIDs(editSeatIDs);
					}
					// Component changes happen on the event queue: the old content is removed, and
					// the new panel is activated, added and centred on the held seats.
					if (mapChanged)
						JvThreadUtils.eventQueueInvokeLater(new Thread() {
							@Override
							public void run(){
								removeAll();
								if (pSeatMap!=null){
									pSeatMap.setActive(true);
									add(pSeatMap);
									pSeatMap.centerOnHeldSeats();
								}
								forceRepaint();
							}
						});
				}
			}finally{
				getTabContainer().setLoading(false);
			}
		}
	}

	private void asyncUpdateSeatMap(){
		JvThreadUtils.run(new Thread() {
			@Override
			public void run(){
				doUpdateSeatMap();
			}
		});
	}

	/**
	 * Called from outside when the cart selection changes. It does nothing until a map has been
	 * shown in an active tab.
	 */
	public void activeItemChanged(){
		if (isActive() && pSeatMap!=null)
			asyncUpdateSeatMap();
	}

	private SeatMapPanel pSeatMap = null;
}
