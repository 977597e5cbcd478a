/*
 * Keeps an in-memory word index of sellable products so the point of sale can find them by typing
 * the start of words. A background load reads every cached product file, and cache-change events
 * later add, refresh or drop single products; both paths go through addElement and removeElement.
 * Each product's words are kept twice: as a sorted word array per product id in map, and as one
 * entry per word in list, which stays sorted by word. searchProducts binary-searches list on the
 * first typed word, filters by the other words and prices each hit. Every access to map and list
 * inside the class holds the class lock.
 */
package com.alvorio.app.pos.library;

import com.alvorio.JvEventAdapter;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvIO;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.entity.dataobject.DOEnt_Product;
import com.alvorio.library.CFG;
import com.alvorio.library.LOG;
import com.alvorio.library.OC;
import com.alvorio.ticket.dataobject.DOConfigLang;
import com.alvorio.ticket.dataobject.DOProduct;
import com.alvorio.ticket.dataobject.ProductSearchBean;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ticket.lookup.LkSNProductStatus;
import com.alvorio.ticket.lookup.LkSNProductType;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class ProductSearchCache
{
	/**
	 * Fired whenever the loading flag changes, at the start and at the end of a disk load;
	 * isLoading gives the new value.
	 */
	public static final String EVENT_ProductSearchCacheLoading = "EVENT_ProductSearchCacheLoading";
	/**
	 * Used both to split product texts into index words and to split the typed search text, so
	 * both sides are split the same way.
	 */
	private static final String ARRAY_SEPARATOR = " ";

	/**
	 * One index entry: a single word of one product, plus that product's full word array so a
	 * search can test the other typed words without another lookup. Equality, hashing and ordering
	 * use only the word, so entries of different products with the same word compare equal and sit
	 * next to each other in the sorted list.
	 */
	private static class ProductKeyBean implements Comparable<ProductKeyBean>
	{
		private final String productId;
		private final String key;
		private final String[] keys;
		
		public ProductKeyBean(final String productId, final String key, final String[] keys)
		{
			this.productId = productId;
			this.key = key;
			this.keys = keys;
		}
		
		@Override
		public int hashCode() 
		{
			return this.key == null ? 0 : this.key.hashCode();
		}

		@Override
		public boolean equals(Object obj) 
		{
			if (obj instanceof ProductKeyBean)
			{
				final ProductKeyBean bean = (ProductKeyBean)obj;
				return this.key.equals(bean.key);
			}
			return super.equals(obj);
		}

		@Override
		public int compareTo(ProductKeyBean obj) 
		{
			return this.key.compareTo(obj.key);
		}
		
	}
	
	/**
	 * Builds a product's search words from its code, name, extended name, code aliases and every
	 * name translation, each split on spaces.
	 */
	private static class ProductBean
	{
		private final String[] keys;
		
		private ProductBean(final DOProduct product)
		{
			//*********** unsorted keys list
			String[] tmp = new String[] {};
			tmp = JvArray.add(JvArray.stringToArray(product.ProductCode.getEmptyString(), ARRAY_SEPARATOR), tmp);
			tmp = JvArray.add(JvArray.stringToArray(product.ProductName.getEmptyString(), ARRAY_SEPARATOR), tmp);
			if (!product.ProductNameExt.getEmptyString().trim().isEmpty())
			{
				tmp = JvArray.add(JvArray.stringToArray(product.ProductNameExt.getEmptyString(), ARRAY_SEPARATOR), tmp);
			}
			tmp = JvArray.add(product.ProductCodeAliases.getArray(), tmp);
			for (DOConfigLang.DOTranslationItem item : product.ITL_ProductName.getItems())
			{
				tmp = JvArray.add(JvArray.stringToArray(item.Translation.getEmptyString(), ARRAY_SEPARATOR), tmp);
			}
			for (DOConfigLang.DOTranslationItem item : product.ITL_ProductNameExt.getItems())
			{
				tmp = JvArray.add(JvArray.stringToArray(item.Translation.getEmptyString(), ARRAY_SEPARATOR), tmp);
			}
			//*********** sorted keys list
			String[] keys = new String[] {};
			// Words are lowercased and trimmed, and blanks are dropped; after distinct and sort,
			// code "AT01" and name "Adult Ticket" give [adult, at01, ticket].
			for (String key : tmp)
			{
				key = key.toLowerCase().trim();
				if (!key.isEmpty())
				{
					keys = JvArray.add(key, keys);
				}
			}
			this.keys = JvArray.distinct(keys);
			// A fixed order lets addElement compare the old and new word arrays to detect an
			// unchanged product.
			Arrays.sort(this.keys);
		}
		
	}
	
	//attributes 
	private static final HashMap<String, ProductBean> map = new HashMap();
	/**
	 * map holds each indexed product id with its words; this list holds one entry per word per
	 * product, ordered by word. searchProducts depends on that order for its binary search, so
	 * entries are only added through insertSorted.
	 */
	private static final SortedArrayList<ProductKeyBean> list = new SortedArrayList();
	/**
	 * True while asyncLoadCacheFromDisk runs; isLoading reads it without the class lock.
	 */
	private static boolean loading = false;
	
	private static boolean initialized = false;

	/**
	 * The first call starts the disk load and subscribes to cache changes; later calls do nothing.
	 */
	public static void initializeIfNeeded()
	{
		if (!initialized)
		{
			asyncLoadCacheFromDisk();
			JvEventDispatcher.addListener("EVENT_CacheChanged", cacheChangedAdapter);
			initialized = true;
		}
	}

	/**
	 * Drops a product from map and all of its list entries. The list is scanned only when the
	 * product was in map, and it is walked from the end so that removing an entry does not shift
	 * the indexes still to visit.
	 */
	private static void removeElement(final String productId)
	{
		synchronized(ProductSearchCache.class)
		{
			//smart remove of keys
			final ProductBean old = map.remove(productId);
			if (old != null)
			{
				for(int i = list.size() - 1; i >= 0; i--)
				{
					if (JvString.isSameText(list.get(i).productId, productId))
					{
						list.remove(i);
					}
				}
			}
		}
	}
	
	/**
	 * Indexes a product, or removes it when it no longer passes validProduct. If it is already
	 * indexed with the same words, nothing changes; with different words, all its old entries are
	 * removed first and the new ones inserted, so no stale words stay in list. The nested
	 * removeElement call re-enters the class lock that this thread already holds.
	 */
	private static void addElement(final DOProduct product)
	{
		synchronized(ProductSearchCache.class)
		{
			final String productId = product.ProductId.getString();
			if (!validProduct(product))
			{
				removeElement(productId);
			}
			else
			{
				boolean insert = true;
				final ProductBean pbNew = new ProductBean(product);
				//smart insert of keys
				final ProductBean pbOld = map.get(productId);
				if (pbOld != null)
				{
					if (JvArray.isSameArray(pbNew.keys, pbOld.keys))
					{
						insert = false;
					}
					else
					{
						removeElement(productId);
					}
				}
				if (insert)
				{
					map.put(productId, pbNew);
					for(String key : pbNew.keys)
					{
						list.insertSorted(new ProductKeyBean(productId, key, pbNew.keys));	
					}
				}				
			}
		}
	}
	
	/**
	 * Keeps the index in step with the object cache: an insert or update of a product entity
	 * re-indexes it, any other product event removes it by id, and events for other classes are
	 * ignored.
	 */
	private static JvEventAdapter cacheChangedAdapter = new JvEventAdapter(null)
	{		
		@Override
		public void event(Object sender, String eventCode) 
		{
			final OC.CacheEventBean bean = (OC.CacheEventBean)sender;
			
			if (bean.clazz == DOEnt_Product.class)
			{
				synchronized(ProductSearchCache.class)
				{
					if (bean.insertUpdate)
					{
						final DOEnt_Product en = (DOEnt_Product)bean.obj;
						if (en != null)
						{
							addElement(en.Product);
						}							
					}
					else
					{
						removeElement(bean.id);
					}
				}				
			}
		}
	};
	
	public static boolean isLoading()
	{
		return loading;
	}
	
	private static void setLoading(final boolean value)
	{
		loading = value;
		JvEventDispatcher.fire(null, EVENT_ProductSearchCacheLoading);
	}
	
	/**
	 * Rebuilds the index on a separate thread. The class lock is held for the whole rebuild, so
	 * searches and change events wait until it ends instead of seeing a half-filled index.
	 */
	private static void asyncLoadCacheFromDisk()
	{
		JvThreadUtils.run(new Thread()
		{
			@Override
			public void run() 
			{
				synchronized(ProductSearchCache.class)
				{
					setLoading(true);
					try
					{
						map.clear();
						list.clear();
						final String[] fileNames = JvIO.getDirFiles(CFG.getDir_Cache(), new FilenameFilter()
						{
							@Override
							public boolean accept(File dir, String name) 
							{
								return name.startsWith("ent_prod_") && name.endsWith(".xml");
							}
						});		
						for(String fileName : fileNames)
						{
							// Cache files are named ent_prod_<id>.xml, so stripping the prefix and
							// suffix gives the id; for example, ent_prod_42.xml gives 42.
							String productId = fileName.replace("ent_prod_", "");
							productId = productId.replace(".xml", "");
							try
							{
								final DOEnt_Product en = (DOEnt_Product)OC.getSync(DOEnt_Product.class, productId);
								if (en != null)
								{
									addElement(en.Product);
								}		
							}
							catch(Throwable t)
							{
								// A file that fails to load is logged and skipped, so one bad
								// entry does not stop the rebuild.
								LOG.error(t);
							}
						}
					}
					finally
					{
						// Cleared in finally so listeners always see loading end, even after an
						// error outside the per-file handling.
						setLoading(false);
					}
				}
			}
		});
	}
	
	/**
	 * Decides whether a product belongs in the index by running the same checks the sale screen
	 * uses, then also requiring a Product or Package type and an on-sale status. Hiding on a
	 * missing performance is switched on while no performance is set, so products that require a
	 * performance are left out. The temporary logic object is freed in finally, whether the checks
	 * return or throw.
	 */
	private static boolean validProduct(final DOProduct product)
	{
		final ProductUILogic productUILogic = new ProductUILogic(null, null);
		try
		{
			productUILogic.setProduct(product);
			productUILogic.setHideOnPerformanceMissing(true);
			return productUILogic.isEnabled() && 
				   productUILogic.isVisible() &&
				   product.ProductType.isLookup(new LookupItem[] {LkSNProductType.Product, LkSNProductType.Package}) && 
	 		 	   product.ProductStatus.isLookup(new LookupItem[] {LkSNProductStatus.OnSale, LkSNProductStatus.OnSale_Online, LkSNProductStatus.OnSale_Offline});			
		}
		finally
		{
			productUILogic.free();
		}
	}
	
	/**
	 * True if any of the product's words starts with the typed word; for example, "tic" matches
	 * "ticket".
	 */
	private static boolean checkInKeyList(final String searchKey, final String[] keys)
	{
		for(String key : keys) 
		{
			if (key.startsWith(searchKey))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Adds the product with its price unless it is already in the result or has no price for the
	 * given channel, performance type and rate code on the fiscal date; returns whether it was
	 * added.
	 */
	private static boolean addIfNotExisting(final DOProduct product, final ArrayList<ProductSearchBean> list, final String saleChannelId, final String performanceTypeId, final String rateCodeId)
	{
		for(ProductSearchBean bean : list)
		{
			if (JvString.isSameString(bean.Product.ProductId.getString(), product.ProductId.getString()))
			{
				return false;
			}
		}
		final FtCurrency price = SnappUtils.findProductPrice(product.PriceList.getItems(), product.PriceAdvanceList.getItems(), saleChannelId, performanceTypeId, rateCodeId, CFG.getFiscalDate(), null, null, null);
		if ((price == null) || price.isNull())
		{
			return false;
		}
		final ProductSearchBean bean = new ProductSearchBean();
		bean.Product.assign(product);
		bean.Price.assign(price);
		list.add(bean);
		return true;
	}
	
    /**
     * Returns priced products whose words cover every typed word by prefix; null or empty text
     * gives an empty list.
     */
    public static ArrayList<ProductSearchBean> searchProducts(final String key, 
			 												  final String performanceTypeId, 
			 												  final String saleChannelId, 
			 												  final String rateCodeId)
	{
		final ArrayList<ProductSearchBean> result = new ArrayList();
		
		if ((key == null) || key.isEmpty())
		{
			return result;
		}
		
		synchronized(ProductSearchCache.class)
		{
	    	//*****************************************
	    	//create a list of possible matches based on the first word
	    	//*****************************************
			final ArrayList<ProductKeyBean> candidateBeans = new ArrayList();
			// The typed text is lowercased to match the lowercased index words.
			final String[] searchKeys = JvArray.stringToArray(key.toLowerCase(), ARRAY_SEPARATOR);
	    	int low = 0;
	    	int high = list.size() - 1;
	    	boolean candidateFound = false;
	    	int idxCandidateFound = -1;
	    	
	    	//binary search for an entry that starts with the first word
	    	while(high >= low && !candidateFound)
	    	{
				// Words starting with the typed word sort together in one run, so stopping on any
				// hit is enough; the two loops below widen the hit to the whole run.
				final int middle = (low + high) / 2;
				final ProductKeyBean bean = list.get(middle);
				if(bean.key.startsWith(searchKeys[0]))
				{
					candidateFound = true;
				    idxCandidateFound = middle;
				}
				// A word that starts with the typed word sorts at or after it, so a larger word
				// sends the search left and a smaller one sends it right.
				if(bean.key.compareTo(searchKeys[0]) > 0)
				{
				    high = middle - 1;
				}
				else
				{
					low = middle + 1;
				}
	    	}
	    	//I have to search back
	    	if (candidateFound)
	    	{
	    		for(int i = idxCandidateFound - 1; i >= 0; i--)
	    		{
	    			if (!list.get(i).key.startsWith(searchKeys[0]))
	    			{
	    				break;
	    			}
	    			candidateBeans.add(0, list.get(i));
	    		}	    		
	    		candidateBeans.add(list.get(idxCandidateFound));
	    		//I have to search forward
	    		for(int i = idxCandidateFound + 1; i < list.size(); i++)
	    		{
	    			if (!list.get(i).key.startsWith(searchKeys[0]))
	    			{
	    				break;
	    			}
	    			candidateBeans.add(list.get(i));
	    		}
	    	}
	    	//now candidateBeans contains the list of possible candidates
	    	//I exclude the ones that do not have the other key
			for(ProductKeyBean candidateBean : candidateBeans)
			{
				// A product appears once per word that starts with the first typed word, so a
				// candidate may repeat and addIfNotExisting keeps one copy. For example, "ad tic"
				// keeps a product with words [adult, ticket], because "tic" is a prefix of
				// "ticket".
				boolean beanFound = true;
				//every key must be found
				for(String searchKey : searchKeys)
				{
					if (!checkInKeyList(searchKey, candidateBean.keys))
					{
						beanFound = false;
						break;
					}
				}
				if (beanFound)
				{
					//line found
	    			final DOEnt_Product en = (DOEnt_Product)OC.getSync(DOEnt_Product.class, candidateBean.productId);
					if (en != null)
					{
						addIfNotExisting(en.Product, result, saleChannelId, performanceTypeId, rateCodeId);
					}
				}
			}
		}
		return result;
	}

	/**
	 * ArrayList that keeps its order by appending and then swapping the new element back past each
	 * larger one; elements must be Comparable to their own type. An element equal to existing ones
	 * stays after them.
	 */
	private static class SortedArrayList<T> extends ArrayList<T>
	{
		public void insertSorted(T value) 
		{
		    add(value);
		    final Comparable<T> cmp = (Comparable<T>) value;
		    for (int i = size()-1; i > 0 && cmp.compareTo(get(i-1)) < 0; i--) 
		    {
		    	Collections.swap(this, i, i-1);
		    }
		}
	}
	
}
