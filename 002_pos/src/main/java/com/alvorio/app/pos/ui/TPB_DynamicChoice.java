/*
 * Lets the user pick options for each active dynamic attribute of a product, and keeps a running
 * price on the add-to-cart button. Bodies are cached per product id and evicted when a
 * cache-change event names that id. getInstance reuses a cached body, rebinds the performance and
 * resets the selection to the defaults. doInitialize lays out one column of option buttons per
 * attribute. A button's check goes through setOptionValue or removeOptionValue into mapSel, which
 * then re-syncs every button's check mark, the price and whether add-to-cart is enabled.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.JvEventAdapter;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvCache;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvGraphics;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvLockMap;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.library.OC.CacheEventBean;
import com.alvorio.ticket.dataobject.DOPerformanceRef;
import com.alvorio.ticket.dataobject.DOProduct;
import com.alvorio.ticket.dataobject.DOProduct.DOAttributeItem;
import com.alvorio.ticket.dataobject.DOProduct.DOOption;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem.DOProductOption;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ticket.lookup.LkSNAttributeSelection;
import com.alvorio.ui.BtnBase;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvRectangle;
import com.alvorio.vcl.JvTouchScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Modify product by dynamic choice
 *
 */
public class TPB_DynamicChoice extends TaskPadBody
{
	/**
	 * Shared by all instances. Keys are product id strings, and the static cache-change listener
	 * below removes entries.
	 */
	private static final JvCache<TPB_DynamicChoice> cache = new JvCache<TPB_DynamicChoice>(60, 100);

	/**
	 * Side of the check image in pixels, 40% of the board button size rounded; a ButtonSize of 100
	 * gives 40.
	 */
	private final int checkSize = Math.round(VgsDef.BoardBtn.ButtonSize * 0.4f);

	/**
	 * Selected option per attribute id. Because the key is the attribute id, an attribute holds at
	 * most one option, and putting a new one replaces the old.
	 */
	private final JvLockMap<String, DOOption> mapSel = new JvLockMap<>();
	/**
	 * Keyed by each option's AttributeItemId. A later option with the same id replaces the map
	 * entry, while its earlier button stays in the grid.
	 */
	private final JvLockMap<String, BtnAttribute> mapBtn = new JvLockMap<>();

	private final JvComponent pContent = new JvComponent(this);
	private final JvTouchScrollPane pScroller = new JvTouchScrollPane(this, pContent);

	private final AddToCartAction aAddToCart = new AddToCartAction(this);
	private final JvAppleBtn btnAddToCart = new JvAppleBtn(this, aAddToCart);

	private final transient BufferedImage imgIdle = JvGraphics.createButtonCheckImage(checkSize, false);
	private final transient BufferedImage imgCheck = JvGraphics.createButtonCheckImage(checkSize, true);

	private final DOProduct product;
	private DOPerformanceRef performance;
	/**
	 * Product price in money units for the current performance, or 0 when findProductPrice returns
	 * null.
	 */
	private long basePrice = 0;
	/**
	 * Ids of DynForce attributes, appended in doInitialize. Add-to-cart stays disabled until each
	 * one has a selection, and their options cannot be unchecked by a click.
	 */
	private String[] mandatoryAttributeIDs = new String[] {};
	/**
	 * Largest option count among the laid-out attributes, never below 1, used as the grid's row
	 * count and in the height calculation.
	 */
	private int contentRows = 1;

	/**
	 * Static owner passed to the cache listener and to every body that getInstance creates.
	 */
	private static IvHR dummyOwner = new JvHRObject(null);
	static
	{
		// Only CacheEventBean senders are handled; the cached body whose key equals the bean's id
		// is dropped, so the next getInstance for that product builds a new one.
		JvEventDispatcher.addListener("EVENT_CacheChanged", new JvEventAdapter(dummyOwner)
		{
			@Override
			public void event(Object sender, String eventCode)
			{
				if (sender instanceof CacheEventBean)
				{
					cache.remove(((CacheEventBean) sender).id);
				}
			}
		});
	}

	/**
	 * Returns the cached body for the product or creates and caches one. Either way it is prepared
	 * as freshly opened for the given performance.
	 */
	public static TPB_DynamicChoice getInstance(DOProduct product, DOPerformanceRef perf)
	{
		TPB_DynamicChoice result = cache.get(product.ProductId.getString());
		if (result == null)
		{
			result = new TPB_DynamicChoice(dummyOwner, product, perf);
			cache.put(product.ProductId.getString(), result);
		}

		result.setPerformance(perf);
		// mapSel is filled directly from the buttons' defaults. refreshAllBtnSel then pushes it
		// onto the buttons, whose setChecked calls find the state already matching and do nothing
		// more. For a body not yet initialized mapBtn is empty, so the selection stays empty here.
		result.mapSel.clear();
		for (BtnAttribute btn : result.mapBtn.values())
		{
			if (btn.defaultChecked)
			{
				result.mapSel.put(btn.item.AttributeId.getString(), btn.option);
			}
		}
		result.refreshAllBtnSel();
		result.refreshPrice();

		return result;
	}

	public TPB_DynamicChoice(IvHR owner, DOProduct product, DOPerformanceRef perf)
	{
		super(owner);

		this.product = product;
		this.performance = perf;

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(pScroller);

		// Button height depends on the body's height, so each resize of the scroller recomputes
		// the content height.
		pScroller.addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent e)
			{
				recalcContentHeight();
			}
		});
	}

	@Override
	protected void doInitialize()
	{
		super.doInitialize();

		// Add tool buttons
		addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1);
		addTool(new HeaderTitle(this, product.ProductName.getString()), 6, 2, 1);
		addTool(btnAddToCart, 1, 4, 1);

		contentRows = 1;

		// count options
		int maxCols = 0;
		// First pass only measures. It counts the dynamic attributes, which become columns, and
		// the largest option list, which gives the rows.
		for (DOAttributeItem item : product.AttributeItemList.getItems())
		{
			if (item.Active.getBoolean() && item.SelectionType.isLookup(LkSNAttributeSelection.Dynamic, LkSNAttributeSelection.DynForce))
			{
				contentRows = Math.max(contentRows, item.OptionList.getSize());
				maxCols++;
			}
		}

		// Grow content
		int m = VgsDef.BoardBtn.ButtonMargin;
		pContent.setBorder(new EmptyBorder(m, m, m, m));

		// Add all options
		pContent.removeAll();
		pContent.setLayout(new JvGridLayout(8, contentRows));

		// With 4 or fewer attribute columns each spans 2 grid columns, otherwise 1. Three
		// attributes start at grid columns 0, 2 and 4; five sit at 0 to 4.
		int forCols = maxCols <= 4 ? 2 : 1; // SpanCols
		int col = 0;
		for (DOAttributeItem item : product.AttributeItemList.getItems())
		{
			if (item.Active.getBoolean() && item.SelectionType.isLookup(LkSNAttributeSelection.Dynamic, LkSNAttributeSelection.DynForce))
			{
				int row = 0;
				for (DOOption opt : item.OptionList.getItems())
				{
					// Building the button can already select its default option through
					// setChecked, before it is put in mapBtn.
					BtnAttribute btn = new BtnAttribute(this, item, opt);
					mapBtn.put(opt.AttributeItemId.getString(), btn);
					pContent.add(JvGridLayout.encode(col * forCols, row, forCols, 1), btn);
					row++;
				}

				if (item.SelectionType.isLookup(LkSNAttributeSelection.DynForce))
				{
					this.mandatoryAttributeIDs = JvArray.add(item.AttributeId.getString(), this.mandatoryAttributeIDs);
				}
				col++;
			}
		}

		// The price and the button sync run after all buttons exist. refreshAllBtnSel also decides
		// whether add-to-cart starts enabled.
		recalcBasePrice();

		refreshAllBtnSel();

		recalcContentHeight();
	}

	private void recalcBasePrice()
	{
		// Without a performance every pricing criterion is null and the price is looked up for the
		// product alone.
		String performanceTypeId = (performance == null ? null : performance.PerformanceTypeId.getString());
		JvDate2 perfDate = (performance == null ? null : CFG.getFiscalDate(performance.DateTimeFrom.getDate2()));
		LookupItem deltaPriceType = (performance == null ? null : performance.DeltaPriceType.getLkValue());
		Long deltaPriceValue = (performance == null ? null : performance.DeltaPriceValue.getMoney());

		FtCurrency price = SaleFlow.shopCartController.findProductPrice(product, performanceTypeId, null, perfDate, deltaPriceType,
				deltaPriceValue);
		basePrice = (price == null ? 0 : price.getMoney());
		refreshPrice();
	}

	public DOPerformanceRef getPerformance()
	{
		return performance;
	}

	public void setPerformance(DOPerformanceRef performance)
	{
		this.performance = performance;
		recalcBasePrice();
	}

	private void recalcContentHeight()
	{
		// resize tot body
		Insets ins = pContent.getInsets();
		// Each row gets a seventh of the body height inside the content insets. A body 730 high
		// with insets 5 and 5 gives (730-10)/7 = 102, and 3 rows give 3*102+10 = 316; only the
		// height is set.
		int hButton = (getTaskPad().getBody().getHeight() - ins.top - ins.bottom) / 7;
		int hContent = hButton * contentRows + ins.top + ins.bottom;
		pContent.setPreferredSize(0, hContent);
		pContent.forceRepaint();
	}

	private boolean isOptionValue(String attributeId, DOOption option)
	{
		// Compares by reference, so only the very option object stored for the attribute counts as
		// selected.
		return option == mapSel.get(attributeId);
	}

	/**
	 * Does nothing if the option is already selected, which stops refreshAllBtnSel's setChecked
	 * calls from recursing.
	 */
	private void setOptionValue(String attributeId, DOOption option)
	{
		if (!isOptionValue(attributeId, option))
		{
			mapSel.put(attributeId, option);
			refreshAllBtnSel();
			refreshPrice();
		}
	}

	private void removeOptionValue(String attributeId, DOOption option)
	{
		if (isOptionValue(attributeId, option))
		{
			mapSel.remove(attributeId);
			refreshAllBtnSel();
			refreshPrice();
		}
	}

	private void refreshPrice()
	{
		// Price is base plus each selected option's OptionalPrice, plus the presale amount
		// computed on that subtotal. Base 1000 with options 200 and 50 gives 1250, then adds
		// calcPresaleAmount(product, 1250).
		long price = basePrice;
		for (DOOption option : mapSel.values())
		{
			price += option.OptionalPrice.getMoney();
		}
		price += SaleFlow.shopCartController.calcPresaleAmount(product, price);
		aAddToCart.setCaption(CFG.formatMainCurr(price));
	}

	private void refreshAllBtnSel()
	{
		boolean allsel = true;
		for (BtnAttribute btn : mapBtn.values())
		{
			String attributeId = btn.item.AttributeId.getString();
			btn.setChecked(isOptionValue(attributeId, btn.option));

			// A mandatory attribute without a selection disables add-to-cart. Attributes are only
			// checked through their buttons.
			if (mapSel.get(attributeId) == null && JvArray.contains(attributeId, mandatoryAttributeIDs))
			{
				allsel = false;
			}
		}
		aAddToCart.setEnabled(allsel);
	}

	/**
	 * Button
	 */
	private class BtnAttribute extends BtnBase
	{
		private final DOAttributeItem item;
		private final DOOption option;
		private final boolean defaultChecked;

		private boolean checked = false;

		public BtnAttribute(IvHR owner, DOAttributeItem item, DOOption option)
		{
			super(owner);

			// Initialize
			this.item = item;
			this.option = option;

			setCaption(option.AttributeItemName.getString());
			setProfilePictureId(option.ProfilePictureId.getString());

			// Pre-checked only in a DynForce attribute, for the option whose AttributeItemId
			// matches the attribute's own AttributeItemId.
			defaultChecked = item.SelectionType.isLookup(LkSNAttributeSelection.DynForce) && item.AttributeItemId.isSameString(option.AttributeItemId);
			if (defaultChecked)
			{
				setChecked(true);
			}
		}

		@Override
		protected void doClick()
		{
			super.doClick();

			// If mandatory, item is changable but not set free, otherwise be free to change or
			// reset
			if (isChecked())
			{
				// Clicking another option of the same attribute checks it. setOptionValue then
				// replaces the entry, and the sync unchecks the old button, so each attribute
				// behaves like a radio group.
				if (!JvArray.contains(item.AttributeId.getString(), mandatoryAttributeIDs))
				{
					setChecked(false);
				}
			}
			else
			{
				setChecked(true);
			}
		}

		public boolean isChecked()
		{
			return checked;
		}

		public void setChecked(boolean checked)
		{
			// Acts only on a real change. It updates the body's selection and then drops the
			// cached image so the new check state is painted.
			if (this.checked != checked)
			{
				this.checked = checked;
				if (checked)
				{
					TPB_DynamicChoice.this.setOptionValue(item.AttributeId.getString(), option);
				}
				else
				{
					TPB_DynamicChoice.this.removeOptionValue(item.AttributeId.getString(), option);
				}
				invalidateImgCache();
				repaint();
			}
		}

		@Override
		protected void paintForeground(Graphics2D g2, Shape shape, boolean isPressed)
		{
			super.paintForeground(g2, shape, isPressed);

			JvRectangle rClient = new JvRectangle(shape.getBounds());
			// Draws only above the black band, inset by MARGIN; the vertical inset is 2 smaller.
			rClient.height = blackBandY - rClient.y;
			rClient.inflate(-MARGIN, -MARGIN + 2); // compensate font

			// Add price
			String price = CFG.formatMainCurr(option.OptionalPrice.getMoney());
			JvRectangle rPrice = drawPrice(g2, price, rClient);

			// Add description (RESIZE DEFAULT TITLE)
			if (option.ShowNameExt.getBoolean())
			{
				JvRectangle rDesc = new JvRectangle(rClient);
				// The description fills the space between the top of the client area and the drawn
				// price; AttributeItemName is passed to isNull as the fallback text.
				rDesc.height = rPrice.y - rDesc.y;

				g2.setPaint(Color.WHITE);
				Font font = VgsDef.Text.TitleFont.getFont();
				g2.setFont(font);
				drawText(g2, option.AttributeItemNameExt.isNull(option.AttributeItemName.getString()), rDesc, 0, 0);
			}

			// Add check
			g2.drawImage(isChecked() ? imgCheck : imgIdle, rClient.x, rClient.y, null);
		}
	}

	/**
	 * Add To Cart
	 */
	private class AddToCartAction extends JvAction
	{
		public AddToCartAction(IvHR owner)
		{
			super(owner);
			setIconName("font-awesome-\uf291");
		}

		@Override
		public void execute(ActionEvent e)
		{
			// The Thread is only used as a Runnable. invokeLater runs its run method on the Swing
			// event thread and never starts it as a thread.
			SwingUtilities.invokeLater(new Thread()
			{
				@Override
				public void run()
				{
					String secondLangISO = CFG.getRights().SecondLangISO.getNullString();

					FtList<DOProductOption> options = new FtList<>(null, DOProductOption.class);
					// Each selected option is copied into a cart option, with its name and
					// extended name translated into the rights' second language.
					for (DOOption option : mapSel.values())
					{
						DOProductOption cartOption = options.add();
						cartOption.assign(option);
						cartOption.AttributeItemNameITL.setString(SnappUtils.findTranslation(option.ITL_AttributeItemName, secondLangISO));
						cartOption.AttributeItemDescITL.setString(SnappUtils.findTranslation(option.ITL_AttributeItemNameExt, secondLangISO));
					}

					// Passes 1 and the product's QuantityStep, with btnAddToCart as the source
					// component.
					SaleFlow.getStepSelection().asyncAddToCart(btnAddToCart, product, options, performance, null, 1, product.QuantityStep.getInt(),
							null);
				}
			});
		}
	}
}
