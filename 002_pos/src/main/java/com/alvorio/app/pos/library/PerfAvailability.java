/*
 * Keeps a process-wide cache of seat availability per performance, fetched from the server on
 * background threads and combined with the quantities in the current sale's shop cart.
 * getPerformance creates cache entries on demand and lazily starts one polling thread. Each
 * Performance starts an AvailThread that calls WsBO.getAvailability, sums the answer into
 * per-category CatQty rows and publishes them through stopUpdate, which also reapplies the latest
 * cart quantities and notifies listeners. The poll loop refreshes performances that have listeners
 * and drops entries whose expiry, set when the last listener leaves, has passed.
 */
package com.alvorio.app.pos.library;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvHRList;
import com.alvorio.cl.JvLockMap;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_GetAvailability;
import com.alvorio.ticket.dataobject.DOPerformanceRef;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.lookup.LkSNShopCartItemType;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.vcl.IvChangeListener;
import com.alvorio.vcl.JvComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Communicación con el servidor.  Obtener disponibilidad de los eventos
 * 
 */
public class PerfAvailability extends JvComponent
{
	/**
	 * Serves both as the poll loop's sleep and as the minimum data age before startUpdateIfNeeded
	 * refetches; data 45 s old is skipped on one pass and refetched on the next.
	 */
	private final static int refreshDelayMSecs = 60_000;
	/**
	 * Minutes an entry stays cached after its last listener is removed before the poll loop drops
	 * it.
	 */
	private final static int expireMins = 30;
	private static final JvLockMap<String,Performance> mapServer = new JvLockMap<String,Performance>();
  	private static PerfAvailabilityThread thread = null;
	/**
	 * Latest cart quantities as performance id to seat category id to quantity; replaced whole by
	 * refreshShopCartQuantities and read by stopUpdate after each fetch.
	 */
	private static HashMap<String,HashMap<String,Integer>> mapShopCart = new HashMap<String,HashMap<String,Integer>>();
	private static boolean initialized = false;

  	public PerfAvailability(IvHR owner)
  	{
  		super(owner);
  	}

	//-----------------------------------------------------------------------------------------
  	
	public static synchronized Performance getPerformance(String performanceId)
	{
		// The class lock ensures a single poll thread and a single Performance per id, even with
		// concurrent callers.
		if(!initialized)
		{
			thread = new PerfAvailabilityThread();
			thread.start();
			initialized = true;
		}
		
   		Performance result = mapServer.get(performanceId);
		if(result==null)
		{
			// Created without owner; the constructor already starts its first fetch, so the caller
			// sees Status.Loading.
			result = new Performance(null,performanceId);
			mapServer.put(performanceId, result);  				
		}
		return result;
	}
	public static void invalidatePerformances(String ...performanceIDs)
	{
		// Duplicates are removed so each performance is asked once; a call made while a fetch is
		// running is ignored by startUpdate.
		performanceIDs = JvArray.distinct(performanceIDs);
		for(String performanceId:performanceIDs)
			getPerformance(performanceId).startUpdate();
	}
	/**
	 * Sums Quantity minus HoldedQuantity per performance and seat category: items of 3 with 1 held
	 * and 2 with none for the same pair give 4.
	 */
	private static HashMap<String,HashMap<String,Integer>> calcShopCartQuantities(DOShopCart.DOShopCartItem ...delItems)
	{
		//  process the shopcart
		HashMap<String,HashMap<String,Integer>> result = new HashMap<String,HashMap<String,Integer>>();
		LookupItem transactionType = SaleFlow.getShopCart().Transaction.TransactionType.getLkValue();
		// A missing transaction type counts as not an upgrade.
		boolean upgradeTrn = (transactionType!=null && transactionType.isLookup(LkSNTransactionType.UpgradeDowngrade));
		for(DOShopCart.DOShopCartItem sci:SaleFlow.getShopCart().Items.getItems())
		{ 
			if(sci.SeatCategoryId.isNull() || sci.PerformanceList.isEmpty())
				continue;

			// 1: Un lado el upgrade la cantidad vendida va a ser siempre igual a la cantidad few
			//  por lo que no requiere que se reste la cantidad holded
 			if(upgradeTrn && sci.ShopCartItemType.isLookup(LkSNShopCartItemType.Ticket))
 				continue;
		
			// An item linked to several performances adds its full delta to each of them.
			for(DOPerformanceRef perf:sci.PerformanceList.getItems())
			{
				HashMap<String, Integer> mapPerf = result.get(perf.PerformanceId.getString());
				if(mapPerf==null)
				{
					mapPerf = new HashMap<String, Integer>();
					result.put(perf.PerformanceId.getString(), mapPerf);
				}
				int delta = sci.Quantity.getInt()-sci.HoldedQuantity.getInt();
				Integer qty = mapPerf.get(sci.SeatCategoryId.getString());
				if(qty==null)
					qty = new Integer(delta);
				else
					qty = new Integer(qty.intValue()+delta);
				mapPerf.put(sci.SeatCategoryId.getString(), qty);
			}
		}
		return result;
	}
	/**
	 * Performances absent from the new map are zeroed, so items removed from the cart leave no
	 * stale counts.
	 */
	public static void refreshShopCartQuantities(DOShopCart.DOShopCartItem ...delItems)
	{
		// recalcular
		mapShopCart = calcShopCartQuantities(delItems); 

		// para cada perfome almacenada
		for(Map.Entry<String,Performance> entry:mapServer.entrySet())
		{
			HashMap<String, Integer> mapPerf = mapShopCart.get(entry.getKey());
			if(mapPerf==null)
				entry.getValue().resetShopCartQuantities();
			else
				entry.getValue().updateShopCartQuantities(mapPerf);
		}
	}

  	//-----------------------------------------------------------------------------------------
  	// CatQty
  	//-----------------------------------------------------------------------------------------
	public static class CatQty implements Comparable<CatQty>
	{
		/**
		 * One seat category's row; equality, hash and ordering all use only the name, with null
		 * read as empty.
		 */
		public String performanceId;
  		public String attributeItemId;
  		public String name;
  		public int total;
  		public int available;
  		public int shopcart = 0;
  		/**
  		 * A fraction, not a percent: 30 free of 120 gives 0.25.
  		 */
  		public float percentage;		
  		public String color;

  		@Override
  		public int hashCode()
  		{
  			return JvString.getEmpty(name).hashCode();
  		}
  		@Override
  		public boolean equals(Object obj)
  		{
  			if(obj instanceof CatQty)
  				return JvString.isSameString(name,((CatQty)obj).name);
  			else
  				return super.equals(obj);
  		}
		@Override
		public int compareTo(CatQty o)
		{
			return JvString.getEmpty(name).compareTo(JvString.getEmpty(o.name));
		}
	}

  	//-----------------------------------------------------------------------------------------
  	// Performance
  	//-----------------------------------------------------------------------------------------
	public enum Status {Idle,Loading,Error};
  	/**
  	 * Cached totals, per-category split, status and listeners for one performance; the instance
  	 * lock guards updates from its worker.
  	 */
  	public static class Performance extends JvComponent
  	{
  		private final String performanceId;
  		private Status status = Status.Loading;
  		private int total = 0;
  		private int available = 0;
  		private int shopcart = 0;
  		/**
  		 * Non-null while a fetch is running; startUpdate starts no second worker and stopUpdate
  		 * only accepts results from this one.
  		 */
  		private transient AvailThread thread = null;
  		/**
  		 * Epoch milliseconds of the last successful fetch; 0 means never, so the first
  		 * startUpdateIfNeeded always fetches.
  		 */
  		private long lastUpdate = 0;
  		/**
  		 * Null while listeners exist; only a non-null past time makes isExpired true.
  		 */
  		private JvDate2 expire = null;
  		private final transient JvHRList<IvChangeListener> listeners;
  		private ArrayList<CatQty> split = new ArrayList<CatQty>();

  		
  		public Performance(IvHR owner,String performanceId)
  		{
  			super(owner);
  			this.performanceId = performanceId;
  			this.listeners = new JvHRList<IvChangeListener>(this);
  			this.startUpdate();
  		}
		public boolean isExpired()
  		{
			return expire!=null && JvDate2.now().isAfter(expire);
  		}
  		public String getPerformanceId()
  		{
  			return performanceId;
  		}
  		public Status getStatus()
  		{
  			return status;
  		}
  		public int getTotal()
  		{
  			return total;
  		}
  		public int getAvailable()
  		{
  			return available;
  		}
  		public int getShopcart()
  		{
  			return shopcart;
  		}
  		public Date getLastUpdate()
  		{
  			return new Date(lastUpdate);
  		}
  		public synchronized ArrayList<CatQty> getSplit()
  		{
  			// The list is copied shallowly, so callers share the CatQty objects.
  			return (ArrayList<CatQty>)split.clone();
  		}
  		//-----------------------------------------------------
  		public synchronized void startUpdateIfNeeded()
  		{
  			if((new Date()).getTime()-lastUpdate>refreshDelayMSecs)
  				startUpdate();
  		}
  		public synchronized void startUpdate()
  		{
  			if(thread==null)
  			{
  				thread = new AvailThread();
  				thread.start();
  				status = Status.Loading;
  				fireChanged();
  			}
  		}
  		private synchronized void stopUpdate(AvailThread thread,int total,int available,ArrayList<CatQty> split)
  		{
  			// Results from a worker that is no longer current are discarded.
  			if(this.thread==thread)
  			{
  				this.total = total;
  				this.available = available;
			    this.split = split;
  				status = Status.Idle;
  				lastUpdate = (new Date()).getTime();
  				this.thread = null;
  				// The new split starts with shopcart 0, so the stored cart quantities are
  				// reapplied here.
  				updateShopCartQuantities(mapShopCart.get(performanceId));
  				fireChanged();
  			}
  		}
  		//-----------------------------------------------------
  		public void addChangeListener(IvChangeListener l)
  		{
  			listeners.add(l);
  			// A new listener cancels any pending expiry and triggers a refetch if data is older
  			// than the refresh delay.
  			expire = null;
  			startUpdateIfNeeded();
  		}
  		public void removeChangeListener(IvChangeListener l)
  		{
  			listeners.remove(l);
  			// Removing the last listener starts the expiry countdown.
  			if(listeners.size()<=0)
  				expire = JvDate2.now().addMins(expireMins);
  		}
  		protected void fireChanged()
  		{
			for(IvChangeListener l:listeners)
				l.changed(this,this);
  		}
  		//-----------------------------------------------------
		private synchronized void updateShopCartQuantity(String seatCategoryId,int quantity)
  		{
			// The total accumulates across categories while each category's value is set; only the
			// first row whose attributeItemId matches is changed.
			shopcart += quantity;
			for(CatQty catqty:split)
			{
				if(JvString.isSameText(catqty.attributeItemId,seatCategoryId))
				{
					catqty.shopcart = quantity;
					break;
				}
			}
  		}
  		//-----------------------------------------------------
  		protected synchronized void resetShopCartQuantities()
  		{
  			shopcart = 0;
  			for(CatQty catqty:split)
				catqty.shopcart = 0;
  			fireChanged();
  		}
  		protected synchronized void updateShopCartQuantities(HashMap<String, Integer> mapShopCart)
  		{
  			// Resetting first makes the += in updateShopCartQuantity start from zero: a map of
  			// {A:2, B:3} yields shopcart 5, and listeners are notified after reset and again after
  			// applying.
  			resetShopCartQuantities();
  			if(mapShopCart!=null)
  			{
  				for(Map.Entry<String, Integer> entry:mapShopCart.entrySet())
  					updateShopCartQuantity(entry.getKey(),entry.getValue());
  				fireChanged();
  			}
  		}
  		
  	    private class AvailThread extends Thread
  		{
			public AvailThread()
	  		{
	  			setName(this.getClass().getSimpleName());
	  			// Runs at minimum priority so fetching does not compete with the user interface.
	  			setPriority(MIN_PRIORITY);
	  		}
			/**
			 * Looks rows up by attributeItemId and creates a zeroed row on first sight; the list
			 * is re-sorted by name after each call.
			 */
			private CatQty findOfCreateCatQty(ArrayList<CatQty> split,DOCmd_GetAvailability.DOAnswer.DOAvailability item)
			{
				CatQty result = null;
				for(CatQty cat:split)
				{
					if(item.AttributeItemId.isSameString(cat.attributeItemId))
					{
						result = cat;
						break;
					}
				}
				if(result==null)
				{
					result = new CatQty();
					result.performanceId = item.PerformanceId.getString();
					result.attributeItemId = item.AttributeItemId.getString();
					result.name = item.AttributeItemName.getString();
					result.color = item.SeatCategoryColor.getString(); 
					result.available = 0;
					result.total = 0;
					result.percentage = 0;
					split.add(result);
				}
				Collections.sort(split);
				return result;
			}
			public void run()
	  		{
				try
				{
		  			int count_total = 0;
		  			int count_avail = 0;
		  			ArrayList<CatQty> newSplit = new ArrayList<CatQty>();
		  			
		  			DOCmd_GetAvailability obj = null;
		  			try
		  			{
			  			try
			  			{
		  					// A failing call is logged and leaves obj null, which the finally
		  					// block treats as an error.
		  					obj  = WsBO.getAvailability(performanceId);
			  			}
			  			catch(Throwable t)
			  			{
			  				System.err.println("PerfAvailability.AvailThread: PerformanceId: "+performanceId);
			  				t.printStackTrace();
			  			}
			  			if(obj!=null)
			  			{
		  					for(DOCmd_GetAvailability.DOAnswer.DOAvailability item:obj.Answer.AvailabilityList.getItems())
		  					{
			  					count_total += item.QuantityMax.getInt();
			  					count_avail += item.QuantityFree.getInt();		  		
			  					CatQty cat = findOfCreateCatQty(newSplit,item);
			  					cat.total += item.QuantityMax.getInt();
			  					cat.available += item.QuantityFree.getInt();
			  					// Recomputed after each item, so a category in two items ends with
			  					// the combined ratio: 40 of 100 and 20 of 50 give 60 of 150, 0.4.
			  					cat.percentage = cat.available/(float)cat.total;
		  					}
			  			}
		  			}
		  			finally
		  			{
		  				// A failed or empty fetch clears the worker slot, so the next
		  				// startUpdate can retry. Totals and split stay as they were; status
		  				// becomes Error and listeners are told.
		  				if(obj == null)
		  				{
		  					Performance.this.thread = null;
		  					Performance.this.status = Status.Error;
		  					Performance.this.fireChanged();
		  				}
						else
		  					Performance.this.stopUpdate(this, count_total,count_avail,newSplit);				
		  			}
				}
				catch(Throwable t)
				{
					// Logs anything thrown by the updates in the finally block so the worker ends
					// quietly.
					t.printStackTrace();
				}
	  		}
  		}
  		
  	}
  	
  	//-----------------------------------------------------------------------------------------
  	// PerfAvailabilityThread
  	//-----------------------------------------------------------------------------------------
  	private static class PerfAvailabilityThread extends Thread
  	{
  		/**
  		 * Poll loop that never exits; every pass ends with the sleep in finally, even after an
  		 * error.
  		 */
  		public PerfAvailabilityThread()
  		{
  			setName(this.getClass().getSimpleName());
  		}
  		private ArrayList<Performance> getList()
  		{
  			ArrayList<Performance> result = new ArrayList<Performance>();
  			// The map is copied under the same class lock that getPerformance uses, so the loop
  			// below works on a fixed list. Only performances with listeners or already expired are kept.
  			synchronized(PerfAvailability.class)
  			{
				for(Performance p:mapServer.values())
				{
					if(p.listeners.size()>0 || p.isExpired())
						result.add(p);
				}
  			}
  			return result;
  		}
  		public void run()
  		{
  			for(;;)
  			{
  				try
  				{
  					ArrayList<Performance> tbd = new ArrayList<Performance>();
  					ArrayList<Performance> list = getList();
					for(Performance p:list)
					{
						// Expired entries are collected for removal; the rest refetch only when
						// their data is older than the refresh delay.
						if(p.isExpired())
							tbd.add(p);
						else
	  						p.startUpdateIfNeeded();
					}
					// Removal takes the class lock so it does not interleave with getPerformance's
					// get-or-create; a later request for the same id builds a fresh entry.
					synchronized(PerfAvailability.class)
					{
						for(Performance p:tbd)
							mapServer.remove(p.performanceId);
					}
  				}
  				catch(Throwable t)
  				{
  					t.printStackTrace();
  				}
  				finally
  				{
  					JvThreadUtils.sleep(refreshDelayMSecs);
  				}
  			}
  		}
  	}
  	



}
