/*
 * Keeps an in-memory index from product code aliases to product ids, built from cached product XML
 * files and kept current by cache-change events. Two maps are kept in step, alias to id and id to
 * its aliases, so an update first drops a product's old aliases and then adds the new ones. The
 * product's own code is always added to its aliases. All map access happens under the class lock,
 * and lookups wait while a background reload runs.
 */
package com.alvorio.app.pos.library;

import com.alvorio.JvEventAdapter;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvIO;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.entity.dataobject.DOEnt_Product;
import com.alvorio.library.CFG;
import com.alvorio.library.LOG;
import com.alvorio.library.OC;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;

public class ProductExtCodeCache {
	/* <ProductCodeAlias, ProductId> */
	private static final HashMap<String, String> mapProduct = new HashMap<>();
	/* <ProductId, ProductCodeAliases[]> */
	private static final HashMap<String, String[]> mapCodes = new HashMap<>();
	/**
	 * Volatile so the polling lookup sees the reload thread's writes. It is set before the thread
	 * starts, so a lookup right after reloadCache already waits.
	 */
	private static volatile boolean reloading = false;

	/**
	 * Guards initialize so the first call triggers one reload and registers the listener once.
	 */
	private static boolean initialized = false;

	public static void initialize() {
		if (!initialized) {
			reloadCache();
			JvEventDispatcher.addListener("EVENT_CacheChanged", cacheChangedAdapter);
			initialized = true;
		}
	}

	/**
	 * The two-argument remove drops an alias only while it still maps to this product, so an alias
	 * since taken by another product stays.
	 */
	private static void removeCodes(String productId) {
		synchronized (ProductExtCodeCache.class) {
			String[] oldCodes = mapCodes.get(productId);
			if (oldCodes != null) {
				for (String oldCode : oldCodes) {
					mapProduct.remove(oldCode, productId);
				}
				mapCodes.remove(productId);
			}
		}
	}

	/**
	 * Null codes add nothing; when two products share an alias, the later put wins.
	 */
	private static void addCodes(String productId, String[] codes) {
		synchronized (ProductExtCodeCache.class) {
			if (codes != null) {
				for (String code : codes) {
					mapProduct.put(code, productId);
				}
				mapCodes.put(productId, codes);
			}
		}
	}

	/**
	 * Product events always remove the old aliases first. New ones are added only for an insert or
	 * update carrying an object, so a delete leaves the product unfindable.
	 */
	private static JvEventAdapter cacheChangedAdapter = new JvEventAdapter(null) {
		public void event(Object sender, String eventCode) {
			OC.CacheEventBean bean = (OC.CacheEventBean) sender;
			if (bean.clazz == DOEnt_Product.class) {
				synchronized (ProductExtCodeCache.class) {
					removeCodes(bean.id);
					if (bean.insertUpdate) {
						DOEnt_Product en = (DOEnt_Product) bean.obj;
						if (en != null) {
							/* aggiungo obbligatoriamente ProductCode alle aliases */
							en.Product.ProductCodeAliases.addString(en.Product.ProductCode.getString());
							addCodes(en.Product.ProductId.getString(), en.Product.ProductCodeAliases.getArray());
						}
					}
				}
			}
		}
	};

	/**
	 * The maps are cleared, then rebuilt from files named like ent_prod_42.xml, which gives
	 * product id 42. A product that fails to load is logged and skipped.
	 */
	public static void reloadCache() {
		reloading = true;
		JvThreadUtils.run(new Thread() {
			public void run() {
				reloading = true;
				try {
					synchronized (ProductExtCodeCache.class) {
						mapProduct.clear();
						mapCodes.clear();
					}
					String[] fileNames = JvIO.getDirFiles(CFG.getDir_Cache(), new FilenameFilter() {
						@Override
						public boolean accept(File dir, String name) {
							return name.startsWith("ent_prod_") && name.endsWith(".xml");
						}
					});

					for (String fileName : fileNames) {
						String productId = fileName.replace("ent_prod_", "");
						productId = productId.replace(".xml", "");
						try {
							DOEnt_Product en = (DOEnt_Product) OC.getSync(DOEnt_Product.class, productId);
							/* aggiungo obbligatoriamente ProductCode alle aliases */
							en.Product.ProductCodeAliases.addString(en.Product.ProductCode.getString());
							addCodes(en.Product.ProductId.getString(), en.Product.ProductCodeAliases.getArray());
						} catch (Throwable t) {
							LOG.error(t);
						}
					}
				} finally {
					reloading = false;
				}
			}
		});
	}

	/* return ProductId */
	public static String findProductIdByCode(String code) {
		// Polls every 100 ms until the reload finishes; an unknown code returns null.
		while (reloading) {
			JvThreadUtils.sleep(100);
		}
		synchronized (ProductExtCodeCache.class) {
			return mapProduct.get(code);
		}
	}
}
