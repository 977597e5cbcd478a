/*
 * Lists an event's performances, with the event title box, seat legend and list filter in the
 * toolbar. The event is fetched lazily while the body shows a loading state. Clicking the title
 * opens a reusable recap body. Unless a listener is supplied, clicking a performance opens its
 * details once the event has loaded. Seat categories reported by the list are added to the legend
 * on the Swing event thread.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvMouseAdapter;
import com.alvorio.cl.JvUtils;
import com.alvorio.entity.dataobject.DOEnt_Event;
import com.alvorio.library.LazyListener;
import com.alvorio.library.OC;
import com.alvorio.ticket.dataobject.DOPerformanceRef;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvCursor;
import com.alvorio.vcl.JvSlidablePanel;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Event details showing performances, category and last 'event info' button
 *
 */
public class TPB_Event extends TaskPadBody
{
	private final EventTitleBox pEventInfo = new EventTitleBox(this);
	private final SeatLegendPanel pSeatLegend = new SeatLegendPanel(this, 3);
	private final JvComponent pPerfContainer = new JvComponent(this);
	/**
	 * Catalog ids are passed to the performance list and to each opened performance body.
	 */
	private final String rootCatalogId;
	private final String eventCatalogId;

	private final PerfListPanel pPerfList;
	private final transient PerfListPanel.IPerformanceListener perfAdapter;
	private DOEnt_Event event = null;
	/**
	 * Created on the first title click and reused afterwards. If the event arrives later,
	 * lazyReturn updates it.
	 */
	private TPB_EventInfo tpbEventRecap = null;

	/**
	 * Constructor with performance listener; a null listener opens performance details
	 */
	public TPB_Event(IvHR owner, String eventId, String rootCatalogId, String eventCatalogId, boolean showProducts,
			PerfListPanel.IPerformanceListener perfAdapter)
	{
		super(owner);
		this.rootCatalogId = rootCatalogId;
		this.eventCatalogId = eventCatalogId;

		if (perfAdapter == null)
		{
			this.perfAdapter = new PerformanceAdapter(this);
		}
		else
		{
			this.perfAdapter = perfAdapter;
		}

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(pPerfContainer);

		// create & hook component adapter
		pEventInfo.setCursor(JvCursor.HandCursor);
		pEventInfo.addMouseListener(eventTitleMouseAdapter);
		// Built after perfAdapter is resolved, so the list always receives a non-null listener.
		pPerfList = new PerfListPanel(this, eventId, rootCatalogId, eventCatalogId, showProducts, this.perfAdapter);

		pPerfContainer.setLayout(new BorderLayout());
		pPerfContainer.add(pPerfList);

		// The loading state set here is cleared in lazyReturn, whether the fetch succeeded or
		// failed.
		setLoading(true);
		OC.getLazy(DOEnt_Event.class, eventId, eventLazyAdapter);
	}

	/**
	 * Constructor showing products with the default performance listener
	 */
	public TPB_Event(IvHR owner, String eventId, String rootCatalogId, String eventCatalogId)
	{
		this(owner, eventId, rootCatalogId, eventCatalogId, true, null);
	}

	@Override
	protected void doInitialize()
	{
		super.doInitialize();

		// add buttons
		addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1);
		addTool(pEventInfo, 3, 2, 1);
		addTool(pSeatLegend, 3, 2, 1);
		addTool(new JvAppleBtn(this, pPerfList.aFilter), 1, 4, 1);
	}

	private final transient LazyListener<DOEnt_Event> eventLazyAdapter = new LazyListener<DOEnt_Event>()
	{
		@Override
		public void lazyReturn(DOEnt_Event obj, Throwable error)
		{
			setLoading(false);
			if (error != null)
			{
				// The error goes to JvUtils.rethrow after loading has already been switched off.
				JvUtils.rethrow(error);
			}

			// event stays null until this point; the click handlers skip it until then.
			event = obj;
			pEventInfo.setEvent(event.Event);

			if (tpbEventRecap != null)
			{
				tpbEventRecap.setEvent(event.Event);
			}
		}
	};

	/**
	 * Show event recap
	 */
	private final transient JvMouseAdapter eventTitleMouseAdapter = new JvMouseAdapter()
	{
		@Override
		public void mouseEasyClicked(MouseEvent e)
		{
			if (tpbEventRecap == null)
			{
				tpbEventRecap = new TPB_EventInfo(TPB_Event.this);
			}

			// Before the event has loaded, the recap opens without being given an event.
			if (event != null)
			{
				tpbEventRecap.setEvent(event.Event);
			}
			getTaskPad().setActiveBody(tpbEventRecap, JvSlidablePanel.AnimationEffect.R2L, true);
		}
	};

	/**
	 * Open new tab for performance details
	 */
	private class PerformanceAdapter extends JvHRObject implements PerfListPanel.IPerformanceListener
	{
		public PerformanceAdapter(IvHR owner)
		{
			super(owner);
		}

		@Override
		public void performanceClick(DOPerformanceRef perf)
		{
			// Clicks that come before the event has loaded are ignored.
			if (event == null)
			{
				return;
			}
			getTaskPad().setActiveBody(new TPB_Performance(null, event.Event, perf, rootCatalogId, eventCatalogId),
					JvSlidablePanel.AnimationEffect.R2L, true);
		}

		@Override
		public void putCategory(String categoryId, String categoryName, String categoryColor)
		{
			// XOR with the earlier visibility means the toolbar is refreshed only when adding the
			// category changed the legend's visibility, such as the first category showing it.
			SwingUtilities.invokeLater(new Thread()
			{
				@Override
				public void run()
				{
					boolean oldVisible = pSeatLegend.isVisible();
					pSeatLegend.putCategory(categoryId, categoryName, categoryColor);

					if (oldVisible ^ pSeatLegend.isVisible())
					{
						refreshTools();
					}
				}
			});
		}
	}
}
