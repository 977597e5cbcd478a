/*
 * Holds the sale-screen state of one product button and decides whether that product is shown and
 * can be sold. The product arrives either directly through setProduct or by id through
 * setProductId, which loads it lazily and then calls setProduct; setProduct derives the
 * dynamic-choice, requires-performance and seat-category state. isVisible combines rights, price,
 * performance, status, calendar, time window, tags and seats, and isEnabled adds shop-cart,
 * transaction-type, connection and voucher checks on top. Changes to these inputs, and a set of
 * application events, are reported through the optional listener so the caller can re-evaluate the
 * button.
 */
package com.alvorio.app.pos.library;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvDataChangeListener;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.entity.dataobject.DOEnt_Product;
import com.alvorio.library.CFG;
import com.alvorio.library.LazyListener;
import com.alvorio.library.OC;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.dataobject.DOPerformanceRef;
import com.alvorio.ticket.dataobject.DOProduct;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ticket.lookup.LkSNAttributeSelection;
import com.alvorio.ticket.lookup.LkSNCrossProductStatus;
import com.alvorio.ticket.lookup.LkSNProductStatus;
import com.alvorio.ticket.lookup.LkSNShopCartItemType;
import com.alvorio.ticket.lookup.LkSNTransactionType;

/**
 * @category Logic
 */
public class ProductUILogic extends JvHRObject
{
	//*********** Constructor
	
	public ProductUILogic(final IvHR owner, final IListener listener)
	{
		super(owner);
		
		this.listener = listener;
		
		// enableDisableAdapter is created by a field initializer, so it already exists here; it
		// turns each of these events, and each change of the shop cart's transaction type, into an
		// enableDisableProduct call.
		JvEventDispatcher.addListener("EVENT_SaleChannelChanged", this.enableDisableAdapter);
		JvEventDispatcher.addListener("EVENT_ShopCartLoading", this.enableDisableAdapter);
		JvEventDispatcher.addListener("EVENT_SelChanged", this.enableDisableAdapter);
		JvEventDispatcher.addListener("EVENT_StepChanged", this.enableDisableAdapter);
		JvEventDispatcher.addListener("EVENT_ConnectionStatusChanged", this.enableDisableAdapter);
		JvEventDispatcher.addListener("EVENT_TimeChanged", this.enableDisableAdapter);
		JvEventDispatcher.addListener("EVENT_RightsChanged", this.enableDisableAdapter);
		JvEventDispatcher.addListener("EVENT_ToggleHiddenProducts", this.enableDisableAdapter);
		JvEventDispatcher.addListener("EVENT_PresaleSelectionChanged", this.enableDisableAdapter);
		JvEventDispatcher.addListener("EVENT_TaxInInvoiceSelectionChanged", this.enableDisableAdapter);
		SaleFlow.getShopCart().Transaction.TransactionType.addDataChangeListener(this.enableDisableAdapter);
	}
	
	//*********** Interfaces

	public static interface IListener
	{
		/**
		 * Callbacks for the button: a new performance, a new seat category, and any change that
		 * may alter visibility or enablement.
		 */
		public void performanceChanged();
		public void seatCategoryIdChanged();
		public void enableDisableProduct();
	}
	
	/**
	 * No-op listener, so a caller overrides only the callbacks it needs.
	 */
	public static class Adapter implements IListener
	{
		public void performanceChanged(){}
		public void seatCategoryIdChanged(){}		
		public void enableDisableProduct(){}
	}
	
	//*********** Attributes
	
	/**
	 * listener
	 */
	private final IListener listener;
	/**
	 * productId
	 */
	private String productId = null;
	/**
	 * product
	 */
	private DOProduct product = null;
	/**
	 * requiresPerformance
	 */
	private boolean requiresPerformance = false;
	/**
	 * performance
	 */
	private DOPerformanceRef performance = null;
	/**
	 * dynamicChoice
	 */
	private boolean dynamicChoice = false;
	/**
	 * hideOnPerformanceMissing
	 */
	private boolean hideOnPerformanceMissing = false;		
	/**
	 * catalogCheckOK
	 */
	private boolean catalogCheckOK = true;		
	/**
	 * soldOut
	 */
	private boolean soldOut = false;	
	/**
	 * seatCategoryId
	 */
	private String seatCategoryId = null;

	//*********** Attributes reading (Get)
	
	public DOPerformanceRef getPerformance()
	{
		return performance;
	}
	
	public String getSeatCategoryId()
	{
		return seatCategoryId;
	}

	public String getProductId()
	{
		return productId;
	}

	public DOProduct getProduct()
	{
		return product;
	}
	
	public boolean getSoldOut()
	{
		return this.soldOut;
	}	
	
	//*********** Attributes changing (Set)
	
	public void setPerformance(final DOPerformanceRef performance)
	{
		// Stored without checking for a change; the listener is told every time.
		this.performance = performance;
		if (this.listener != null)
		{
			this.listener.performanceChanged();			
		}
	}

	/**
	 * Called from setProduct; the listener hears about it only when the new value differs.
	 */
	private void setSeatCategoryId(final String seatCategoryId)
	{
		if (seatCategoryId != this.seatCategoryId)
		{
			this.seatCategoryId = seatCategoryId;
			if (this.listener != null)
			{
				this.listener.seatCategoryIdChanged();			
			}
		}
	}	
	
	/**
	 * Loads the product asynchronously when the id changes; the product and its derived state
	 * change only later, when productLazyAdapter receives the entity.
	 */
	public void setProductId(final String productId)
	{
		if (!JvString.isSameText(this.productId, productId))			
		{
			this.productId = productId;
			
			OC.getLazy(DOEnt_Product.class, productId, this.productLazyAdapter);
		}
	}
	
	/**
	 * A null product clears productId but keeps the earlier product and derived flags, and passing
	 * the same instance again only refreshes productId. A new product recomputes dynamic choice,
	 * performance requirement and seat category before the listener is told.
	 */
	public void setProduct(final DOProduct product)
	{
		this.productId = product == null ? null : product.ProductId.getString();
		if (((product != null) && (this.product != product)))
		{
			this.product = product;
			//*********** dynamic choices
			this.dynamicChoice = hasDynamicChoice(product);
			//*********** requiresPerformance
			this.requiresPerformance = SnappUtils.calcRequiresPerformance(product.Entitlement);
			//*********** seatCategory
			this.setSeatCategoryId(product.SeatCategoryId.getString());
			
			if (this.listener != null)
			{
				this.listener.enableDisableProduct();	
			}
		}
	}	
	
	public void setSoldOut(final boolean soldOut)
	{
		this.soldOut = soldOut;
	}
	
	//*********** Attributes validation (Check)
	
	private boolean hasDynamicChoice(final DOProduct product)
	{
		// True when at least one attribute item uses dynamic or forced-dynamic selection.
		if (product != null)
		{
			for(DOProduct.DOAttributeItem item : product.AttributeItemList.getItems())
			{
				if (item.SelectionType.isLookup(new LookupItem[] {LkSNAttributeSelection.Dynamic, LkSNAttributeSelection.DynForce}))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Reads product directly, so a product must already be set. A product counts as variable price
	 * only when the flag is set, it has no resource types and it has no dynamic attribute choice.
	 */
	public boolean isVariablePrice()
	{
		return product.VariablePrice.getBoolean() && 
			   (product.ResourceTypeCount.getInt() == 0) && 
			   !dynamicChoice;
	}
	
	//*********** Events

	private LazyListener<DOEnt_Product> productLazyAdapter = new LazyListener<DOEnt_Product>() 
	{
		@Override
		public void lazyReturn(DOEnt_Product obj, Throwable error) 
		{
			// On error the error is printed and the product is cleared, so it no longer matches productId.
			if (error != null)
			{
				System.err.println("Error loading product: " + JvUtils.getErrorMessage(error));
				product = null;
				if (listener != null)
				{
					listener.enableDisableProduct();
				}
			}
			else 
			if (obj != null)
			{
				// Going through setProduct rebuilds the derived state and tells the listener; a
				// null entity without an error changes nothing.
				setProduct(obj.Product);
			}
		}
	};
	
	//******************* Final methods
	
	public boolean isEnabled()
	{
		// Visibility is checked first, and it also guarantees that product is non-null for the
		// checks below.
		if (!this.isVisible())
		{
			return false;
		}

		LookupItem transactionType = SaleFlow.getShopCart().Transaction.TransactionType.getLkValue(); 
		// A cart with no transaction type is treated as a normal sale.
		if (transactionType == null)
 		{
 			transactionType = LkSNTransactionType.Normal;
 		}

		boolean connOk = true;
 		// The server connection matters only for products with resource configurations.
 		if (!product.ResourceConfigList.isEmpty())
 		{
 			connOk = WsBO.isConnected();
 		}
 		
		// Goods returns accept only products without a seat category; voids, performance changes,
		// portfolio settlement or merge, and media recycle or reissue accept no product at all.
		boolean typeOk = (!transactionType.isLookup(new LookupItem[] {LkSNTransactionType.GoodsReturn}) || (seatCategoryId == null)) &&
			             !transactionType.isLookup(new LookupItem[] {LkSNTransactionType.TicketVoid, LkSNTransactionType.TicketPerformance, LkSNTransactionType.PortfolioSettlement, LkSNTransactionType.MediaRecycle, LkSNTransactionType.MediaReissue, LkSNTransactionType.PortfolioMerge});
 			  
		boolean voucherOk = true;
		//Se sono in un voucher redeem non si possono aggiungere elementi nè spartiti nè normali
		if (SaleFlow.isTransactionType(LkSNTransactionType.VoucherRedeem))
		{			
			DOShopCart.DOShopCartItem item = SaleFlow.shopCartController.getSelItem();
			if (item == null)
			{
				voucherOk = false;
			}
			else
			if (item.ShopCartItemType.isLookup(new LookupItem[] {LkSNShopCartItemType.Voucher}))
			{
				//Nel caso di spartito voucher redeem dico che la riga del voucher deve essere vuota.
				//Posso aggiungere ticket o pacchetti ma voglio solo spartiti
				voucherOk = item.Voucher.ItemList.isEmpty();
			}
			else
			{
				item = SnappUtils.findParentItem(item);
				if (item != null)
				{
					//Nel caso di spartito voucher redeem dico che la riga del voucher deve essere vuota.
					//Posso aggiungere ticket o pacchetti ma voglio solo spartiti
					voucherOk = item.Voucher.ItemList.isEmpty();
				}
			}
		}
 		
 		// soldOut is set from outside through setSoldOut, which does not notify the listener.
 		return !soldOut && 
 			   SaleFlow.shopCartController.isShopCartEditable() &&
 			   typeOk &&
 			   connOk &&
 			   voucherOk;
	}

	public boolean isVisible()
	{
		//se CFG.Siae ho il checkbox tasto fiscale e non ho il diritto non vedo
		if ((product == null) || ((CFG.isSiae()) && !CFG.getRights().FiscalSystemStation.getBoolean() && product.FiscalProduct.getBoolean()))
		{
			return false;
		}
		//se non ho i diritti non vedo il tasto
		boolean rightOk = !JvArray.isEmpty(JvArray.intersect(CFG.getUserTreeIDs(), product.SellEntityIDs.getArray()));
		//se, non è un tasto a prezzo variabile, e il price = null, non vedo il tasto
		
		boolean priceOk = (getPrice() != null) || product.VariablePrice.getBoolean();
		
 		// Fails only when all three hold: no performance is set, one is required, and hiding is
 		// switched on.
 		boolean perfOk = (performance != null) || !requiresPerformance || !hideOnPerformanceMissing;
 		
		// statusOk accepts an empty status. sellable below requires OnSale, or OnSale_Online while
		// connected and OnSale_Offline while not, and today must be active in the product's
		// calendar.
		boolean statusOk = product.ProductStatus.isNull() || 
						   product.ProductStatus.isLookup(new LookupItem[] {LkSNProductStatus.OnSale}) ||
						   (WsBO.isConnected() ? product.ProductStatus.isLookup(new LookupItem[] {LkSNProductStatus.OnSale_Online}) : 
							   					 product.ProductStatus.isLookup(new LookupItem[] {LkSNProductStatus.OnSale_Offline}));
		boolean sellable = product.ProductStatus.isLookup(new LookupItem[] {LkSNProductStatus.OnSale}) ||
						   (WsBO.isConnected() ? product.ProductStatus.isLookup(new LookupItem[] {LkSNProductStatus.OnSale_Online}) : 
							   					 product.ProductStatus.isLookup(new LookupItem[] {LkSNProductStatus.OnSale_Offline}));
		sellable = sellable && SnappCalendarCache.isTodayActive(product.CalendarId.getString());
		final JvDate2 now = JvDate2.now();
		final JvDate2 sellFrom = product.OnSaleTimeFrom.getDate2();
		final JvDate2 sellTo   = product.OnSaleTimeTo.getDate2();
		// Time-of-day window, inclusive at both ends and ignoring the date: with a start of 09:30,
		// 09:30 passes and 09:29 fails; the end check works the same way in reverse.
		sellable = sellable && (sellFrom == null || now.getHour() > sellFrom.getHour() || (now.getHour() == sellFrom.getHour() && now.getMin() >= sellFrom.getMin()));
		sellable = sellable && (sellTo   == null || now.getHour() < sellTo.getHour()   || (now.getHour() == sellTo.getHour()   && now.getMin() <= sellTo.getMin()));

		// Products flagged one-to-one for cross products also need an enabled cross-product
		// status.
		sellable = sellable && (!product.XPIOneToOne.getBoolean() || 
								product.XPIProductStatus.isLookup(new LookupItem[] {LkSNCrossProductStatus.Enabled}));

		boolean tagOk = true;

		// With tag filters on, the product needs at least one allowed tag; any tag in the excluded
		// list hides it regardless.
		if (CFG.getRights().TagFilters.getBoolean())
		{
			tagOk = JvArray.intersect(CFG.getRights().ProductTags.getArray(), product.TagIDs.getArray()).length > 0;
		}
		if (CFG.getRights().ProductNotTags.getArray().length > 0)
		{
			tagOk = tagOk && JvArray.intersect(CFG.getRights().ProductNotTags.getArray(),  product.TagIDs.getArray()).length == 0;
		}
		
		boolean seatOK = true;
		
		// Seat categories are checked only when a performance with seat allocation is set and the
		// product has a seat category.
		if ((performance != null) && (seatCategoryId != null) && performance.SeatAllocation.getBoolean())
		{
			seatOK = performance.SeatCategoryIDs.contains(seatCategoryId);
		}
		
		return rightOk && priceOk && perfOk && statusOk && sellable && tagOk && seatOK && this.isCatalogCheckOK();
	}
	
	/**
	 * Returns null for variable-price products or when no price is found; a set performance
	 * supplies the performance type, fiscal date and price delta. The found price plus any presale
	 * amount is clamped to the optional minimum and maximum: 1000 plus 200 presale with a maximum
	 * of 1100 gives 1100.
	 */
	public FtCurrency getPrice()
	{
		FtCurrency result = null;  
		final String performanceTypeId = performance == null ? null : performance.PerformanceTypeId.getString();
		final JvDate2 perfDate = performance == null ? null : CFG.getFiscalDate(performance.DateTimeFrom.getDate2());
		final LookupItem deltaPriceType = performance == null ? null : performance.DeltaPriceType.getLkValue(); 
		final Long deltaPriceValue = performance == null ? null : performance.DeltaPriceValue.getMoney();
		
		if (!isVariablePrice())
		{
			 result = SaleFlow.shopCartController.findProductPrice(product, performanceTypeId, null, perfDate, deltaPriceType, deltaPriceValue);
			 //Aggiungo il prezzo dell'eventuale opzione di prevendita
			 if (result != null)
			 {
				 long p = result.getMoney() + SaleFlow.shopCartController.calcPresaleAmount(product, result.getMoney());
				 if (!product.VariablePriceMin.isNull())
				 {
					 p = Math.max(p, product.VariablePriceMin.getMoney());
				 }
				 if (!product.VariablePriceMax.isNull())
				 {
					 p = Math.min(p, product.VariablePriceMax.getMoney());
				 }
				 result = new FtCurrency();
				 result.setMoney(p);
			 }
		}
		return result;
	}
	
	/**
	 * @return the hideOnPerformanceMissing
	 */
	public boolean isHideOnPerformanceMissing()
	{
		return hideOnPerformanceMissing;
	}

	/**
	 * @param hideOnPerformanceMissing the hideOnPerformanceMissing to set
	 */
	public void setHideOnPerformanceMissing(boolean hideOnPerformanceMissing)
	{
		// Always notifies, even when the value is unchanged.
		this.hideOnPerformanceMissing = hideOnPerformanceMissing;
		if (this.listener != null)
		{
			this.listener.enableDisableProduct();
		}
	}
	
	/**
	 * @return the catalogCheckOK
	 */
	public boolean isCatalogCheckOK()
	{
		return catalogCheckOK;
	}

	/**
	 * @param catalogCheckOK the catalogCheckOK to set
	 */
	public void setCatalogCheckOK(boolean catalogCheckOK)
	{
		// Notifies only on an actual change.
		if (this.catalogCheckOK != catalogCheckOK)
		{
			this.catalogCheckOK = catalogCheckOK;
			if (this.listener != null)
			{
				this.listener.enableDisableProduct();
			}
		}
	}

	//********** accesss gui
	protected final EnableDisableAdapter enableDisableAdapter = new EnableDisableAdapter(this);
	
	//********** Events
	
	protected class EnableDisableAdapter extends JvHRObject implements JvEventDispatcher.Listener, IvDataChangeListener
	{

		public EnableDisableAdapter(IvHR owner)
		{
			super(owner);
		}

		/**
		 * Both paths do the same thing: ask the listener, if any, to re-evaluate enablement; the
		 * sender, event code, source and field are ignored.
		 */
		@Override
		public void event(Object sender, String eventCode) 
		{
			if (listener != null)
			{
				listener.enableDisableProduct();
			}
		}

		@Override
		public void dataChanged(Object source, JvNode field) 
		{
			if (listener != null)
			{
				listener.enableDisableProduct();
			}
		}
	}
}
