/*
 * Draws a zoomable, draggable seat map for one performance and lets the operator select held seats
 * and move them onto other free seats. The constructor loads the map, puts one child panel per
 * seat inside a body panel, and starts a background loop that polls seat availability once a
 * second while the panel is active. The available, hold, edit and envelope ID arrays are kept
 * sorted so the setters can diff old against new with binary subtraction and touch only changed
 * seats; each seat panel turns its flags into a fill colour. A click goes to the nearest seat
 * under the pointer, hovering previews a target block, and a click on a complete block runs
 * changeSeat, which re-holds the shopping cart on a worker thread and restores the cart if the
 * hold fails. Panels are cached per seat map and performance and freed only once they are
 * inactive.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.JvEventAdapter;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvCLDef;
import com.alvorio.cl.JvCache;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvHRWrapper;
import com.alvorio.cl.JvHttpImageResponse;
import com.alvorio.cl.JvMouseAdapter;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.document.JvFieldNode;
import com.alvorio.entity.dataobject.DOEnt_SeatMap;
import com.alvorio.library.OC;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Seat;
import com.alvorio.ticket.dataobject.DOSeatMap;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.lookup.LkSNSeatHoldStatus;
import com.alvorio.vcl.JvAbstractLayout;
import com.alvorio.vcl.JvColor;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvRectangle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.SwingUtilities;

public class SeatMapPanel extends JvComponent {

	/**
	 * Shared across all panels and keyed by "seatMapId|performanceId"; when an entry is evicted,
	 * CacheAdapter asks that panel to destroy itself once it is no longer active.
	 */
	private final static JvCache<SeatMapPanel> cache = new JvCache<SeatMapPanel>(60, 20, new CacheAdapter());

	/**
	 * Every seat by its SeatId; used for status updates, hit testing and zoom recalculation.
	 */
	private final HashMap<String, SeatPanel> seatsById = new HashMap<>();
	/**
	 * Seats keyed by lower-cased sector, category and sequence number, so neighbours can be found
	 * by adding or subtracting from SeqNumber; if two seats share a key, the later one wins.
	 */
	private final HashMap<String, SeatPanel> seatsByKey = new HashMap<>();
	/**
	 * Current selection, in the order the seats were added.
	 */
	private final ArrayList<SeatPanel> selSeats = new ArrayList<>();
	/**
	 * Seats in the hover preview, starting at the hovered seat; their count is compared with
	 * selSeats to decide whether a move is allowed.
	 */
	private final ArrayList<SeatPanel> tempHoldSeats = new ArrayList<>();
	/**
	 * Holds every seat panel; the layout manager places it at (xOffset, yOffset) to pan the map.
	 */
	private final JvComponent pBody = new JvComponent(this);
	private final String seatMapId;
	private final String performanceId;
	private final DOSeatMap map;
	private final transient Image backgroundImage;
	/**
	 * Pan offsets in pixels; the layout clamps them to zero or below so the body never leaves a
	 * gap at its top-left edge.
	 */
	private int xOffset = 0;
	private int yOffset = 0;
	/**
	 * Zoom in percent; at 100 one map unit is one pixel.
	 */
	private int zoom = 100;

	/**
	 * These arrays must stay sorted ascending, because the setters and updateGoodCat use binary
	 * operations on them.
	 */
	private String[] availSeatIDs = new String[] {};
	private String[] holdSeatIDs = new String[] {};
	private String[] editSeatIDs = new String[] {};
	private String[] activeEnvelopeIDs = new String[] {};
	private String activeCategoryId = null;

	/**
	 * Passed as the "since" time to the status load; null forces a full reload.
	 */
	private JvDate2 lastStatusUpdate = null;
	private String lastAccountId = null;
	private String lastHoldId = null;
	/**
	 * Polling runs only while active; destroyOnInactive defers freeing a panel that is still in
	 * use.
	 */
	private boolean active = false;
	private boolean destroyOnInactive = false;

	/**
	 * Panels are cached by seat map id and performance id; a reused panel has its selection
	 * cleared.
	 */
	public static SeatMapPanel getSeatMapPanel(String seatMapId, String performanceId) {
		// For example, map "M1" and performance "P7" share the key "M1|P7".
		SeatMapPanel pSeatMap = cache.get(seatMapId + "|" + performanceId);
		if (pSeatMap == null) {
			pSeatMap = new SeatMapPanel(null, seatMapId, performanceId);
			cache.put(seatMapId + "|" + performanceId, pSeatMap);
		} else {
			// A reused panel keeps its status arrays but drops any earlier selection.
			pSeatMap.setSelSeats(null);
		}
		return pSeatMap;
	}

	public SeatMapPanel(IvHR owner, String seatMapId, String performanceId) {
		super(owner);
		this.seatMapId = seatMapId;
		this.performanceId = performanceId;

		// A synchronous load, so the constructor blocks until the seat map arrives.
		map = OC.<DOEnt_SeatMap>getSync(DOEnt_SeatMap.class, seatMapId).SeatMap;

		setFillColor(Color.WHITE);
		setLayout(mapLayoutManager);
		add(pBody);

		if (map.BackgroundRepositoryId.isNull()) {
			backgroundImage = null;
		} else {
			String id = WsBO.getRepositoryImageUrl(map.BackgroundRepositoryId.getString(), "DocData");
			backgroundImage = OC.<JvHttpImageResponse>getSync(JvHttpImageResponse.class, id).getImage();
		}

		// Every seat is registered in both lookup maps and added to the body, so hit testing and
		// painting happen in body coordinates.
		for (DOSeatMap.DOSeat seat : map.SeatList) {
			SeatPanel pSeat = new SeatPanel(this, seat);
			seatsById.put(seat.SeatId.getString(), pSeat);
			seatsByKey.put(encodeSeatKey(seat), pSeat);
			pBody.add(pSeat);
		}

		// Sizes the body before the first layout pass so the clamping in doResize has a real size
		// to work with.
		updateBodySize();

		addMouseListener(mapMouseAdapter);
		addMouseMotionListener(mapMouseAdapter);
		addMouseWheelListener(mapMouseAdapter);

		// Any cache-change event frees this panel at once, or marks it to be freed when it next
		// becomes inactive.
		JvEventDispatcher.addListener("EVENT_CacheChanged", new JvEventAdapter(this) {
			@Override
			public void event(Object sender, String eventCode) {
				destroyWhenPossible();
			}
		});

		// One load runs before polling starts so availability shows at once; the loop stops when
		// this component's wrapper is destroyed.
		doUpdateStatus();
		JvThreadUtils.run(new Thread() {
			@Override
			public void run() {
				while (!getHRWrapper().isDestroyed()) {
					JvThreadUtils.sleep(1000);
					if (active) {
						doUpdateStatus();
					}
				}
			}
		});
	}

	@Override
	protected void destroy() {
		// Drops the cache entry so the next getSeatMapPanel call builds a fresh panel.
		cache.remove(seatMapId + "|" + performanceId);
		super.destroy();
	}

	/**
	 * For example, sector "A", category "Vip" and sequence 12 give "a|vip|12"; lower-casing makes
	 * the lookup case-insensitive.
	 */
	private String encodeSeatKey(JvFieldNode sector, JvFieldNode category, int seqNumber) {
		return sector.getEmptyString().toLowerCase() + "|"
				+ category.getEmptyString().toLowerCase() + "|"
				+ seqNumber;
	}

	private String encodeSeatKey(DOSeatMap.DOSeat seat) {
		return encodeSeatKey(seat.SeatSectorId, seat.SeatCategoryId, seat.SeqNumber.getInt());
	}

	private String[] getSeatIDs(ArrayList<SeatPanel> list) {
		String[] result = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			result[i] = list.get(i).getSeatId();
		}
		return result;
	}

	/**
	 * Clears both preview flags so each seat falls back to its hold, category or availability
	 * colour.
	 */
	private void clearTempHoldSeats() {
		for (SeatPanel pSeat : tempHoldSeats) {
			pSeat.setTempHold(false);
			pSeat.setTempHoldBad(false);
		}
		tempHoldSeats.clear();
	}

	/**
	 * Does nothing if the zoom is unchanged; otherwise it resizes the body and recomputes every
	 * seat's bounds for the new scale.
	 */
	private void applyZoom(int zoom) {
		if (this.zoom != zoom) {
			this.zoom = zoom;
			updateBodySize();
			repaint();
			for (SeatPanel pSeat : seatsById.values()) {
				pSeat.calcBoundsAndShape();
			}
		}
	}

	/**
	 * The map size is scaled by the zoom: a 2000 by 1000 map at zoom 50 gives a 1000 by 500 body;
	 * the 1000 fallbacks apply only if no map is set.
	 */
	private void updateBodySize() {
		final int w = map == null ? 1000 : map.Width.getInt();
		final int h = map == null ? 1000 : map.Height.getInt();
		JvRectangle r = SeatMapPanel.seatToScreen(0, 0, w, h, zoom);
		pBody.setPreferredSize(r.getSize());
		forceRepaint();
	}

	private boolean doCenterOnHeldSeats = false;

	/**
	 * Only sets a request flag; the actual centring happens in the next doResize pass, once seat
	 * bounds are known.
	 */
	public void centerOnHeldSeats() {
		if (!doCenterOnHeldSeats) {
			doCenterOnHeldSeats = true;
			forceRepaint();
		}
	}

	/**
	 * Bounds are in body coordinates, so callers must remove the pan offset first; overlapping
	 * seats can all match.
	 */
	private ArrayList<SeatPanel> getSeatPanelsAtCoord(int x, int y) {
		ArrayList<SeatPanel> result = new ArrayList<>();
		for (SeatPanel pSeat : seatsById.values()) {
			if (pSeat.getBounds().contains(x, y)) {
				result.add(pSeat);
			}
		}
		return result;
	}

	/**
	 * The same listener is attached to the panel and to every seat, so dragging and wheel zoom
	 * also work with the pointer over a seat.
	 */
	private final transient JvMouseAdapter mapMouseAdapter = new JvMouseAdapter() {
		Point lastPoint = null;

		@Override
		public void mousePressed(MouseEvent e) {
			super.mousePressed(e);
			lastPoint = e.getLocationOnScreen();
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			super.mouseDragged(e);
			if (lastPoint != null) {
				// The screen-space drag delta is added to the offsets, and doResize clamps the
				// result.
				xOffset += (e.getXOnScreen() - lastPoint.getX());
				yOffset += (e.getYOnScreen() - lastPoint.getY());
				forceRepaint();
			}
			lastPoint = e.getLocationOnScreen();
		}

		@Override
		public void mouseWheelMoved(MouseWheelEvent e) {
			// Each wheel notch changes zoom by 5 percent, and rolling toward the user (negative
			// rotation) zooms in, with 5 as the floor: from 100, rotation -2 gives 110 and
			// rotation 30 gives 5.
			applyZoom(Math.max(5, zoom + (e.getWheelRotation() * -5)));
			forceRepaint();
		}

		@Override
		public void mouseEasyClicked(MouseEvent e) {
			Point pt = e.getPoint();
			// A click that lands on a seat arrives in that seat's coordinates; converting to this
			// panel and then subtracting the pan offsets gives body coordinates.
			if (e.getSource() != SeatMapPanel.this) {
				// if this generated by inner component, translate
				if (e.getSource() instanceof Component) {
					pt = SwingUtilities.convertPoint((Component) e.getSource(), pt, SeatMapPanel.this);
				}
			}
			pt.x -= xOffset;
			pt.y -= yOffset;
			double iClosest = 0;
			SeatPanel pClosest = null;

			ArrayList<SeatPanel> list = getSeatPanelsAtCoord(pt.x, pt.y);

			// Among overlapping seats the one whose centre is nearest the click wins; on a tie the
			// first one found stays.
			for (SeatPanel pSeat : list) {
				double dx = Math.abs(pSeat.getBounds().getCenterX() - pt.x);
				double dy = Math.abs(pSeat.getBounds().getCenterY() - pt.y);
				double distance = Math.sqrt((dx * dx) + (dy * dy));
				if (pClosest == null || distance < iClosest) {
					pClosest = pSeat;
					iClosest = distance;
				}
			}

			if (pClosest != null) {
				pClosest.seatClicked(e.isControlDown(), e.isShiftDown(), e.isAltDown());
			}
		}
	};

	private final transient JvAbstractLayout mapLayoutManager = new JvAbstractLayout() {
		@Override
		protected void doResize(Container parent) {

			Dimension size = pBody.getPreferredSize();

			if (size != null) {
				// Centres on the first hold ID, which is the lowest after sorting; the flag is
				// cleared only when holds exist, so the request waits until holds arrive.
				if (doCenterOnHeldSeats && JvArray.size(holdSeatIDs) > 0) {
					Rectangle r = getSeatPanel(holdSeatIDs[0]).getBounds();
					int cx = r.x + (r.width / 2);
					int cy = r.y + (r.height / 2);
					xOffset = (getWidth() / 2) - cx;
					yOffset = (getHeight() / 2) - cy;
					doCenterOnHeldSeats = false;
				}

				// Clamps each offset to the range from (panel size minus body size) up to 0: a
				// 1000-pixel body in an 800-pixel panel allows -200 to 0. A body smaller than the
				// panel is pinned at 0.
				xOffset = Math.min(0, Math.max(xOffset, getWidth() - size.width));
				yOffset = Math.min(0, Math.max(yOffset, getHeight() - size.height));

				pBody.setBounds(xOffset, yOffset, size.width, size.height);

			}

		}
	};

	private SeatPanel findSeatPanel(String seatId) {
		return seatsById.get(seatId);
	}

	/**
	 * Throws for an ID that is not on this map; the setters and updateSeatStatus call it, so every
	 * ID passed to them must belong to this map.
	 */
	private SeatPanel getSeatPanel(String seatId) {
		SeatPanel pSeat = findSeatPanel(seatId);
		if (pSeat == null) {
			throw new RuntimeException("Unable to find SeatId='" + seatId + "'");
		}
		return pSeat;
	}

	/**
	 * oldSeatIDs and newSeatIDs are parallel: the seat at oldSeatIDs[i] moves to newSeatIDs[i].
	 * The whole move runs on a worker thread.
	 */
	private void changeSeat(final String[] oldSeatIDs, final String[] newSeatIDs) {

		JvThreadUtils.run(new Thread() {
			@Override
			public void run() {

				// zapamato tovarne original items, ak by nahodou padol HOLD, mam to
				// ako fallback
				final HashMap<DOShopCart.DOShopCartItem.DOCartSeat, DOShopCart.DOShopCartItem.DOCartSeat> map = 
						new HashMap<>();
				// Every cart seat is snapshotted before it is edited; seats being moved get their
				// new ID, and every seat is marked as a manual pick.
				for (DOShopCart.DOShopCartItem item : SaleFlow.shopCartController.getSeatItems()) {
					for (DOShopCart.DOShopCartItem.DOShopCartItemDetail detail : item.ItemDetailList) {
						for (DOShopCart.DOShopCartItem.DOCartSeat seat : detail.SeatList) {
							DOShopCart.DOShopCartItem.DOCartSeat clone = 
									new DOShopCart.DOShopCartItem.DOCartSeat();
							clone.assign(seat);
							map.put(seat, clone);
							int idx = JvArray.indexOf(seat.SeatId.getString(), oldSeatIDs);
							if (idx >= 0) {
								seat.SeatId.setString(newSeatIDs[idx]);
							}
							seat.ManualPick.setBoolean(true);
						}
					}
				}
				// If the hold request throws, each cart seat that has a snapshot is restored and
				// the error is rethrown, so the local ID arrays and colours below stay unchanged.
				try {
					SaleFlow.getShopCart().NeedHold.setBoolean(true);
					SaleFlow.getStepSelection().holdUpdatedIfNeeded(LkSNSeatHoldStatus.Hold);
				} catch (Throwable t) {
					for (DOShopCart.DOShopCartItem item : SaleFlow.getShopCart().Items) {
						for (DOShopCart.DOShopCartItem.DOShopCartItemDetail detail : item.ItemDetailList) {
							for (DOShopCart.DOShopCartItem.DOCartSeat seat : detail.SeatList) {
								DOShopCart.DOShopCartItem.DOCartSeat clone = map.get(seat);
								if (clone != null) {
									seat.assign(clone);
								}
							}
						}
					}
					JvUtils.rethrow(t);
				}

				// After a successful hold, new seats join hold and edit and leave available, and
				// old seats do the reverse; re-sorting keeps the binary-search invariant.
				holdSeatIDs = JvArray.add(newSeatIDs, JvArray.subtract(holdSeatIDs, oldSeatIDs));
				editSeatIDs = JvArray.add(newSeatIDs, JvArray.subtract(editSeatIDs, oldSeatIDs));
				availSeatIDs = JvArray.add(oldSeatIDs, JvArray.subtract(availSeatIDs, newSeatIDs));
				Arrays.sort(holdSeatIDs);
				Arrays.sort(editSeatIDs);
				Arrays.sort(availSeatIDs);

				// Freed seats show as available and in category; new seats show as held and
				// editable.
				for (String oldSeatId : oldSeatIDs) {
					getSeatPanel(oldSeatId).setSeatStatus(true, false, false, true);
				}

				for (String newSeatId : newSeatIDs) {
					getSeatPanel(newSeatId).setSeatStatus(false, true, true, true);
				}

				// The selection referred to the old seats, so it is cleared.
				setSelSeats(new ArrayList<SeatPanel>());
			}
		});
	}

	/**
	 * Rebuilds every seat's colour from the arrays: first a reset where only the category counts,
	 * then the available, hold and edit flags applied in turn.
	 */
	public void updateSeatStatus() {
		for (SeatPanel pSeat : seatsById.values()) {
			boolean goodcat = pSeat.seat.SeatCategoryId.isSameString(activeCategoryId);
			pSeat.setSeatStatus(false, false, false, goodcat);
		}

		for (String seatId : availSeatIDs) {
			getSeatPanel(seatId).setAvailable(true);
		}

		for (String seatId : holdSeatIDs) {
			getSeatPanel(seatId).setHold(true);
		}

		for (String seatId : editSeatIDs) {
			getSeatPanel(seatId).setEdit(true);
		}
	}

	public ArrayList<SeatPanel> getSelSeats() {
		return selSeats;
	}

	/**
	 * Old seats are deselected before the new ones are selected, so a seat in both lists ends up
	 * selected; null just clears.
	 */
	public void setSelSeats(ArrayList<SeatPanel> list) {
		for (SeatPanel pSeat : selSeats) {
			pSeat.setSelected(false);
		}
		selSeats.clear();
		if (list != null) {
			selSeats.addAll(list);
		}
		for (SeatPanel pSeat : selSeats) {
			pSeat.setSelected(true);
		}
	}

	public String getSeatMapId() {
		return seatMapId;
	}

	public boolean isSeatMapId(String seatMapId) {
		return JvString.isSameText(seatMapId, this.seatMapId);
	}

	public String getPerformanceId() {
		return performanceId;
	}

	public boolean isPerformanceId(String performanceId) {
		return JvString.isSameText(performanceId, this.performanceId);
	}

	public boolean isActiveCategoryId(String seatCategoryId) {
		return JvString.isSameText(seatCategoryId, activeCategoryId);
	}

	public String getActiveCategoryId() {
		return activeCategoryId;
	}

	/**
	 * A category change clears the selection and recomputes which seats can be clicked.
	 */
	public void setActiveCategoryId(String activeCategoryId) {
		if (!JvString.isSameText(this.activeCategoryId, activeCategoryId)) {
			this.activeCategoryId = activeCategoryId;
			setSelSeats(null);
			updateGoodCat();
		}
	}

	public String[] getAvailSeatIDs() {
		return availSeatIDs;
	}

	/**
	 * Sorts the caller's array in place, then flips only the seats whose membership changed: old
	 * {a,b} and new {b,c} turn c on and a off.
	 */
	public void setAvailSeatIDs(String[] availSeatIDs) {
		Arrays.sort(availSeatIDs);
		for (String seatId : JvArray.binarySubtract(availSeatIDs, this.availSeatIDs)) {
			getSeatPanel(seatId).setAvailable(true);
		}
		for (String seatId : JvArray.binarySubtract(this.availSeatIDs, availSeatIDs)) {
			getSeatPanel(seatId).setAvailable(false);
		}
		this.availSeatIDs = availSeatIDs;
	}

	public String[] getHoldSeatIDs() {
		return holdSeatIDs;
	}

	public void setHoldSeatIDs(String[] holdSeatIDs) {
		Arrays.sort(holdSeatIDs);
		for (String seatId : JvArray.binarySubtract(holdSeatIDs, this.holdSeatIDs)) {
			getSeatPanel(seatId).setHold(true);
		}
		for (String seatId : JvArray.binarySubtract(this.holdSeatIDs, holdSeatIDs)) {
			getSeatPanel(seatId).setHold(false);
		}
		this.holdSeatIDs = holdSeatIDs;
	}

	public String[] getEditSeatIDs() {
		return editSeatIDs;
	}

	public void setEditSeatIDs(String[] editSeatIDs) {
		Arrays.sort(editSeatIDs);
		for (String seatId : JvArray.binarySubtract(editSeatIDs, this.editSeatIDs)) {
			getSeatPanel(seatId).setEdit(true);
		}
		for (String seatId : JvArray.binarySubtract(this.editSeatIDs, editSeatIDs)) {
			getSeatPanel(seatId).setEdit(false);
		}
		this.editSeatIDs = editSeatIDs;
	}

	public String[] getActiveEnvelopeIDs() {
		return activeEnvelopeIDs;
	}

	/**
	 * A seat counts as good only if its category matches the active one and its envelope is in the
	 * allowed list; an empty envelope list makes every seat not good.
	 */
	private void updateGoodCat() {
		for (SeatPanel pSeat : seatsById.values()) {
			final boolean goodcat = pSeat.seat.SeatCategoryId.isSameString(activeCategoryId);
			final boolean goodenv = Arrays.binarySearch(activeEnvelopeIDs,
					pSeat.seat.SeatEnvelopeId.getString()) >= 0;
			pSeat.setGoodCat(goodcat && goodenv);
		}
	}

	/**
	 * Sorting first lets the comparison ignore order and keeps binarySearch in updateGoodCat
	 * valid; an unchanged list skips the recompute.
	 */
	public void setActiveEnvelopeIDs(String[] activeEnvelopeIDs) {
		Arrays.sort(activeEnvelopeIDs);
		if (!JvArray.isSameArray(activeEnvelopeIDs, this.activeEnvelopeIDs)) {
			this.activeEnvelopeIDs = activeEnvelopeIDs;
			updateGoodCat();
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		// The background is scaled by the zoom and shifted by the pan offsets so it stays aligned
		// with the seats in the body.
		if (backgroundImage != null) {
			JvRectangle r = SeatMapPanel.seatToScreen(0, 0,
					backgroundImage.getWidth(null),
					backgroundImage.getHeight(null), zoom);
			g.drawImage(backgroundImage, r.x + xOffset, r.y + yOffset, r.width, r.height, null);
		}

	}

	/**
	 * Draws one seat as a rotated rectangle and keeps the flags that decide its colour and how it
	 * reacts to clicks.
	 */
	private class SeatPanel extends JvComponent {
		private final DOSeatMap.DOSeat seat;

		private transient Shape calculatedShape = null;

		private Color color = JvColor.fromHex(JvCLDef.Colors.clrGray);
		private boolean selected = false;
		private boolean available = false;
		private boolean hold = false;
		private boolean edit = false;
		private boolean goodcat = false;
		private boolean tempHold = false;
		private boolean tempHoldBad = false;

		public SeatPanel(IvHR owner, DOSeatMap.DOSeat seat) {
			super(owner);
			this.seat = seat;

			setToolTipText(seat.Row.getEmptyString() + "-" + seat.Col.getEmptyString());

			calcBoundsAndShape();
			addMouseListener(seatMouseAdapter);
			addMouseListener(mapMouseAdapter);
			addMouseMotionListener(mapMouseAdapter);
			addMouseWheelListener(mapMouseAdapter);
		}

		@Override
		public String toString() {
			return this.getClass().getSimpleName() + " ["
					 + seat.Row.getString() + "-" + seat.Col.getString() + "]";
		}

		/**
		 * Walks outward from this seat by sequence number within the same sector and category, and
		 * each side stops at the first missing or unheld seat. With 3, 4, 5 and 6 held, 2 and 7
		 * not, starting at 5 gives [5, 6, 4, 3].
		 */
		private ArrayList<SeatPanel> getContiguousHoldSeats() {
			ArrayList<SeatPanel> result = new ArrayList<>();
			result.add(this);
			int dseq = 1;
			boolean next = true;
			boolean prev = true;
			while (true) {
				SeatPanel pNext = seatsByKey.get(encodeSeatKey(seat.SeatSectorId,
						seat.SeatCategoryId, seat.SeqNumber.getInt() + dseq));
				SeatPanel pPrev = seatsByKey.get(encodeSeatKey(seat.SeatSectorId,
						seat.SeatCategoryId, seat.SeqNumber.getInt() - dseq));
				if (next && pNext != null && pNext.isHold()) {
					result.add(pNext);
				} else {
					next = false;
				}
				if (prev && pPrev != null && pPrev.isHold()) {
					result.add(pPrev);
				} else {
					prev = false;
				}
				if (next || prev) {
					dseq++;
				} else {
					break;
				}
			}
			return result;
		}

		/**
		 * Clicks on seats outside the active category or allowed envelopes are ignored.
		 */
		public void seatClicked(boolean ctrlDown, boolean shiftDown, boolean altDown) {
			if (isGoodCat()) {
				// change seat
				if ((!edit || shiftDown) && selSeats.size() > 0 && selSeats.size() == tempHoldSeats.size()) {
					changeSeat(SeatMapPanel.this.getSeatIDs(selSeats),
							SeatMapPanel.this.getSeatIDs(tempHoldSeats));
					clearTempHoldSeats();
				} else // select
				{
					// Only editable seats change the selection; a click on any other seat that
					// does not complete a move does nothing.
					if (edit) {
						// With nothing selected, the click selects the whole contiguous held block
						// around this seat.
						if (getSelSeats().isEmpty()) {
							SeatMapPanel.this.setSelSeats(getContiguousHoldSeats());
						} else if (getSelSeats().contains(this)) {
							final ArrayList<SeatPanel> list = new ArrayList<>();
							// Ctrl-click on a selected seat removes it; a plain click narrows the
							// selection to it, and if it was the only one the selection is
							// cleared.
							if (getSelSeats().size() > 1) {
								if (ctrlDown) {
									list.addAll(getSelSeats());
									list.remove(this);
								} else {
									list.add(this);
								}
							}
							SeatMapPanel.this.setSelSeats(list);
						} else {
							final ArrayList<SeatPanel> list = new ArrayList<>();
							// An unselected seat replaces the selection, or with Ctrl is added to
							// it.
							if (ctrlDown) {
								list.addAll(getSelSeats());
							}
							list.add(this);
							SeatMapPanel.this.setSelSeats(list);
						}
					}
				}
			}
		}

		/**
		 * On hover, previews one target per selected seat at consecutive sequence numbers from
		 * this seat onward. Each target must be in the good category and available, or, with
		 * Shift, already selected. With 3 selected, hovering seq 10 when seq 12 is taken previews
		 * 10 and 11, marked bad.
		 */
		private final transient JvMouseAdapter seatMouseAdapter = new JvMouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				super.mouseEntered(e);
				clearTempHoldSeats();
				for (int i = 0; i < selSeats.size(); i++) {
					int seq = i + seat.SeqNumber.getInt();
					SeatPanel pSeat = seatsByKey.get(encodeSeatKey(seat.SeatSectorId, seat.SeatCategoryId, seq));
					if (pSeat != null && pSeat.isGoodCat() && (pSeat.isAvailable() || (e.isShiftDown() && pSeat.isSelected()))) {
						tempHoldSeats.add(pSeat);
						pSeat.setTempHold(true);
					} else {
						break;
					}
				}
				if (tempHoldSeats.size() != selSeats.size()) {
					for (SeatPanel pSeat : tempHoldSeats) {
						pSeat.setTempHoldBad(true);
					}
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
				super.mouseExited(e);
				// Leaving the seat always drops the preview.
				clearTempHoldSeats();
			}
		};

		/**
		 * Scales the seat rectangle, rotates it about its centre by Rotation degrees, then
		 * inflates the bounding box by 3 pixels so the outline is not clipped; the shape is moved
		 * into component-local coordinates.
		 */
		public void calcBoundsAndShape() {
			final int margin = 3;
			JvRectangle rSrc = seatToScreen(seat, zoom);
			Shape sRot = AffineTransform.getRotateInstance(Math.toRadians(seat.Rotation.getFloat()),
					rSrc.getCenterX(), rSrc.getCenterY()).createTransformedShape(rSrc);

			JvRectangle rBounds = new JvRectangle(sRot.getBounds());
			rBounds.inflate(margin, margin);

			calculatedShape = AffineTransform.getTranslateInstance(-rBounds.x, -rBounds.y).createTransformedShape(sRot);

			setBounds(rBounds);

			repaint();
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);

			if (calculatedShape != null) {

				Graphics2D g2 = (Graphics2D) g;

				g2.setPaint(color);
				g2.fill(calculatedShape);

				// A selected seat gets a 2-pixel dashed outline; all others get a thin solid one.
				if (isSelected()) {
					g2.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_BUTT,
							BasicStroke.JOIN_BEVEL, 0.0f, new float[]{2.0f}, 0.0f));
				} else {
					g2.setStroke(new BasicStroke(1.0f));
				}
				g2.setPaint(Color.BLACK);
				g2.draw(calculatedShape);

			}
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			if (this.selected != selected) {
				this.selected = selected;
				forceRepaint();
			}
		}

		/**
		 * Order of priority: preview (purple, or black when bad), then hold (orange if editable,
		 * else blue), then out of category (gray), then available (green) or taken (red). Repaints
		 * only when the colour changes.
		 */
		private void recalcColor() {
			final String hex;
			if (tempHold) {
				hex = tempHoldBad ? "#000000" : JvCLDef.Colors.clrPurple;
			} else if (hold) {
				hex = edit ? JvCLDef.Colors.clrOrange : JvCLDef.Colors.clrBlue;
			} else if (!goodcat) {
				hex = JvCLDef.Colors.clrGray;
			} else if (available) {
				hex = JvCLDef.Colors.clrGreen;
			} else {
				hex = JvCLDef.Colors.clrRed;
			}
			final Color newColor = JvColor.fromHex(hex);
			if (!newColor.equals(color)) {
				color = newColor;
				repaint();
			}
		}

		/**
		 * Sets all four flags together so the colour is recomputed once.
		 */
		public void setSeatStatus(boolean available, boolean hold, boolean edit, boolean goodcat) {
			this.available = available;
			this.edit = edit;
			this.hold = hold;
			this.goodcat = goodcat;
			recalcColor();
		}

		public boolean isAvailable() {
			return available;
		}

		/**
		 * Like the other single-flag setters, this recomputes the colour only when the value
		 * actually changes.
		 */
		public void setAvailable(boolean available) {
			if (this.available != available) {
				this.available = available;
				recalcColor();
			}
		}

		public boolean isHold() {
			return hold;
		}

		public void setHold(boolean hold) {
			if (this.hold != hold) {
				this.hold = hold;
				recalcColor();
			}
		}

		public boolean isGoodCat() {
			return goodcat;
		}

		public void setGoodCat(boolean goodcat) {

			if (this.goodcat != goodcat) {
				this.goodcat = goodcat;
				recalcColor();
			}
		}

		public boolean isEdit() {
			return edit;
		}

		public void setEdit(boolean edit) {
			if (this.edit != edit) {
				this.edit = edit;
				recalcColor();
			}
		}

		public boolean isTempHold() {
			return tempHold;
		}

		public void setTempHold(boolean tempHold) {
			if (this.tempHold != tempHold) {
				this.tempHold = tempHold;
				recalcColor();
			}
		}

		public boolean isTempHoldBad() {
			return tempHoldBad;
		}

		public void setTempHoldBad(boolean tempHoldBad) {
			if (this.tempHoldBad != tempHoldBad) {
				this.tempHoldBad = tempHoldBad;
				recalcColor();
			}
		}

		public String getSeatId() {
			return seat.SeatId.getString();
		}
	}

	/**
	 * Converts map units to pixels and back: 250 units at zoom 40 gives round(100) = 100 pixels,
	 * and 100 pixels at zoom 40 gives 250 units.
	 */
	public static int coordToPixel(float value, float zoom) {
		return Math.round((value * zoom) / 100f);
	}

	public static float pixelToCoord(int value, int zoom) {
		return (value * 100f) / zoom;
	}

	public static JvRectangle seatToScreen(float x, float y, float width, float height, int zoom) {
		JvRectangle r = new JvRectangle();
		r.x = coordToPixel(x, zoom);
		r.y = coordToPixel(y, zoom);
		r.width = coordToPixel(width, zoom);
		r.height = coordToPixel(height, zoom);
		return r;
	}

	public static JvRectangle seatToScreen(DOSeatMap.DOSeat seat, int zoom) {
		return seatToScreen(seat.X.getFloat(), seat.Y.getFloat(),
				seat.Width.getFloat(), seat.Height.getFloat(), zoom);
	}

	/**
	 * Writes back only X and Y, and only when they differ, so unchanged fields are not marked as
	 * modified; width and height are left alone.
	 */
	public static void screenToSeat(Rectangle r, DOSeatMap.DOSeat seat, int zoom) {
		final float x = pixelToCoord(r.x, zoom);
		final float y = pixelToCoord(r.y, zoom);
		if (!JvUtils.isSameFloat(seat.X.getFloat(), x)) {
			seat.X.setFloat(x);
		}
		if (!JvUtils.isSameFloat(seat.Y.getFloat(), y)) {
			seat.Y.setFloat(y);
		}
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Turning the panel active resumes polling; if a destroy was deferred, it is retried, so the
	 * panel is freed once it becomes inactive.
	 */
	public void setActive(boolean active) {
		this.active = active;
		if (destroyOnInactive) {
			destroyWhenPossible();
		}
	}

	private void destroyWhenPossible() {
		JvHRWrapper hrWrapper = getHRWrapper();
		// Locking on the wrapper keeps two callers from freeing the panel at once; an already
		// destroyed panel is left alone.
		synchronized (hrWrapper) {
			if (!hrWrapper.isDestroyed()) {
				if (isActive()) {
					destroyOnInactive = true;
				} else {
					free();
				}
			}
		}
	}

	private void doUpdateStatus() {
		// A new hold or account resets lastStatusUpdate so the next load is full instead of
		// incremental.
		String holdId = SaleFlow.getShopCart().HoldId.getString();
		if (!JvString.isSameText(holdId, lastHoldId)) {
			lastStatusUpdate = null;
			lastHoldId = holdId;
		}
		String accountId = SaleFlow.getShopCart().AccountId.getString();
		if (!JvString.isSameText(accountId, lastAccountId)) {
			lastStatusUpdate = null;
			lastAccountId = accountId;
		}
		DOCmd_Seat.DOAnswer.DOLoadSeatStatusAnswer status = WsBO.seat_LoadSeatStatus(performanceId, holdId,
				accountId, lastStatusUpdate);
		setActiveEnvelopeIDs(status.AllowedEnvelopeIDs.getArray());
		// Only seats listed in the answer change; IDs not on this map are skipped, and a seat is
		// available when QuantityFree is above 0.
		for (DOCmd_Seat.DOAnswer.DOLoadSeatStatusAnswer.DOSeatStatus statusItem : status.SeatList) {
			SeatPanel pSeat = seatsById.get(statusItem.SeatId.getString());
			if (pSeat != null) {
				pSeat.setAvailable(statusItem.QuantityFree.getInt() > 0);
			}
		}
		lastStatusUpdate = status.LastUpdate.getDate2();
	}

	/**
	 * Passes cache eviction on to destroyWhenPossible, so an evicted panel that is still active
	 * stays alive until it is deactivated.
	 */
	private static class CacheAdapter implements JvCache.IvCache<SeatMapPanel> {

		@Override
		public void elementRemoved(SeatMapPanel elem) {
			elem.destroyWhenPossible();
		}

	}

}
