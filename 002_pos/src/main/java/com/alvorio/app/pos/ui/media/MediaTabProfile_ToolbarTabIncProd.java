/*
 * Shows a grid of buttons for a media portfolio's included products and guest product types, and
 * redeems the checked included products online. updateMedia stores the media and its code and
 * hides the tab when both product counts are zero. It then either rebuilds the buttons on the
 * event queue at once, or flags them so doActivate rebuilds them later. Included-product buttons
 * toggle between None and Checked, and the redeem action validates each checked one on a worker
 * thread, shows Verified or Failed, then rebuilds after 2.5 seconds. Guest-product buttons
 * recompute their free quantity from the shop cart on every item-changed event and add to the cart
 * on click.
 */
package com.alvorio.app.pos.ui.media;

import com.alvorio.JvEventAdapter;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvGraphics;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.entity.dataobject.DOEnt_Product;
import com.alvorio.library.CFG;
import com.alvorio.library.LazyListener;
import com.alvorio.library.OC;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Validate;
import com.alvorio.ticket.dataobject.DOGuestProductType;
import com.alvorio.ticket.dataobject.DOIncProductRef;
import com.alvorio.ticket.dataobject.DOMediaRef;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.lookup.LkSNRightProductRedemption;
import com.alvorio.ticket.lookup.LkSNTicketUsageType;
import com.alvorio.ticket.lookup.LkSNValidateResult;
import com.alvorio.ui.BtnBase;
import com.alvorio.ui.TaskPadTabContainer;
import com.alvorio.ui.TaskPadTabContent;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvImageCache;
import com.alvorio.vcl.JvRectangle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.border.EmptyBorder;

public class MediaTabProfile_ToolbarTabIncProd extends TaskPadTabContent {

	/**
	 * Grid size passed to JvGridLayout, 2 columns by 7 rows; renderButtons places buttons with the
	 * literal 2 as (i % 2, i / 2).
	 */
	private final int cols = 2, rows = 7;
	/**
	 * Icons are 40% of a board button, so a 100-pixel button gets 40-pixel icons.
	 */
	private final int iconSize = Math.round(VgsDef.BoardBtn.ButtonSize * 0.4F);

	/**
	 * None and Checked are set by clicking an included-product button; Verified and Failed are set
	 * only from the redeem result.
	 */
	private enum NBtnOption {
		None, Checked, Verified, Failed
	}

	/**
	 * One of these is drawn in the top-left of an included-product button to match its option; the
	 * idle box is drawn only while the button is enabled.
	 */
	private final transient Image imgIdle = JvGraphics.createButtonCheckImage(iconSize, false);
	private final transient Image imgCheck = JvGraphics.createButtonCheckImage(iconSize, true);
	private final transient Image imgOk = JvImageCache.getIcon("ok.png", iconSize).getImage();
	private final transient Image imgFail = JvImageCache.getIcon("cancel.png", iconSize).getImage();

	private final JvComponent pButtons = new JvComponent(this);
	private final JvAction aRedeem = new RedeemAction(this);

	private DOMediaRef media = null;
	private String mediaCode = null, mediaData = null;
	/**
	 * Starts true so the first activation builds the buttons; set again when media changes while
	 * the tab is inactive.
	 */
	private boolean needRepaint = true;

	public MediaTabProfile_ToolbarTabIncProd(TaskPadTabContainer container) {
		super(container);
		setIconName("font-awesome-\uf02b");
		setTitle(CFG.getLang().Product.IncludedProducts.getText());
		int m = VgsDef.BoardBtn.ButtonMargin;
		setBorder(new EmptyBorder(m, m, m, m));
		setLayout(new BorderLayout());
		add(pButtons);
		pButtons.setLayout(new JvGridLayout(cols, rows));
	}

	@Override
	protected void doActivate(boolean force) {
		super.doActivate(force);
		if (force || needRepaint) {
			renderButtons();
		}
	}

	public void updateMedia(DOMediaRef media, String mediaCode, String mediaData, boolean manualInput) {
		this.media = media;
		this.mediaCode = mediaCode;
		this.mediaData = mediaData;
		// media must not be null here; for example IncProdCount 0 and GuestProductTypeCount 0 hide
		// the tab, while 0 and 1 show it.
		setVisible(media.IncProdCount.getInt() + media.GuestProductTypeCount.getInt() > 0);
		if (isActive()) {
			renderButtons();
		} else {
			needRepaint = true;
		}
	}

	/**
	 * Runs on the event queue, and both portfolio lists are fetched there through WsBO before
	 * buttons are added, so the old buttons are freed first.
	 */
	private void renderButtons() {
		JvThreadUtils.eventQueueInvokeLater(new Thread() {
			@Override
			public void run() {
				pButtons.removeAndFreeAll();
				// inc products
				int i = 0;
				ArrayList<DOIncProductRef> incProdList = WsBO.portfolio_GetIncProductList(media.PortfolioId.getString());
				if (!incProdList.isEmpty()) {
					// The redeem button spans both cells of row 0, so numbering starts at 2; then
					// i=2 goes to (0,1), i=3 to (1,1) and i=4 to (0,2).
					pButtons.add(JvGridLayout.encode(0, 0, 2, 1), new RedeemButton(pButtons, aRedeem));
					i += 2;
				}
				for (DOIncProductRef incProd : incProdList) {
					IncProdBtn btn = new IncProdBtn(MediaTabProfile_ToolbarTabIncProd.this, incProd);
					pButtons.add(JvGridLayout.encode(i % 2, i / 2, 1, 1), btn);
					i++;
				}
				// guest products
				for (DOGuestProductType gstProd : WsBO.portfolio_GetGuestProductTypes(media.PortfolioId.getString())) {
					GstProdButton btn = new GstProdButton(MediaTabProfile_ToolbarTabIncProd.this, gstProd);
					pButtons.add(JvGridLayout.encode(i % 2, i / 2, 1, 1), btn);
					i++;
				}
				// New buttons start at None, so this leaves the action disabled until a button is
				// checked.
				refreshRedeemAction();
				needRepaint = false;
			}
		});
	}

	/**
	 * Enabled only when at least one included-product button is Checked, and visible only when the
	 * media reports included products; also called from every option change.
	 */
	private void refreshRedeemAction() {
		boolean checked = false;
		for (IncProdBtn btn : pButtons.getComponents(IncProdBtn.class)) {
			if (btn.getOption().equals(NBtnOption.Checked)) {
				checked = true;
				break;
			}
		}
		aRedeem.setEnabled(checked);
		aRedeem.setVisible(media.IncProdCount.getInt() > 0);
	}

	/**
	 * Called on the redeem worker thread, since WsBO.validate is a blocking service call; returns
	 * whether the answer's result code counts as good.
	 */
	private boolean redeemProduct(String productId) {
		DOCmd_Validate req = new DOCmd_Validate();
		// do input
		req.Request.MediaCode.setString(mediaCode);
		req.Request.RedemptionPoint.AccessPointId.setString(CFG.Config.WorkstationAK.getString());
		req.Request.RedemptionPoint.UsageType.setLkValue(LkSNTicketUsageType.ProductRedeem);
		req.Request.RedemptionPoint.IncProductCode.setString(productId);
		// do validate
		DOCmd_Validate ans = WsBO.validate(req);
		return LkSNValidateResult.isGood(ans.Answer.ResultCode.getLkValue());
	}

	/**
	 * Draws the fixed header-font caption "Redemption" over whatever the base button paints.
	 */
	private class RedeemButton extends JvAppleBtn {
		public RedeemButton(IvHR owner, JvAction action) {
			super(owner, action);
		}

		@Override
		protected void paintForeground(Graphics2D g2, Shape shape, boolean isPressed) {
			super.paintForeground(g2, shape, isPressed);
			g2.setFont(VgsDef.Text.HeaderFont.getFont());
			JvGraphics.textRect(g2, "Redemption", shape.getBounds());
		}
	}

	/**
	 * Built disabled and loading; the lazy product lookup later sets its picture, name and enabled
	 * state.
	 */
	private class IncProdBtn extends BtnBase {
		private final String productId;
		private final int qtyAvailable, qtyTotal;
		private String description = null;
		private NBtnOption option = NBtnOption.None;

		public IncProdBtn(IvHR owner, DOIncProductRef incProd) {

			super(owner);
			this.productId = incProd.ProductId.getString();
			this.qtyAvailable = incProd.QtyAvailable.getInt();
			this.qtyTotal = incProd.QtyTotal.getInt();
			setLoading(true);
			setEnabled(false);
			// lazy load product
			OC.getLazy(DOEnt_Product.class, productId, productLazyAdapter);
		}

		// enable disable override
		@Override
		public void doEnableDisable() {
			// Needs the online product-redemption right and stock left; for example 0 of 3
			// available keeps it disabled.
			setEnabled(LkSNRightProductRedemption.Online.check(CFG.getRights().ProductRedemption)
					&& (qtyAvailable > 0));
		}

		/**
		 * Field initializers run before the constructor body, so this listener exists when getLazy
		 * receives it; if obj is null only the loading state is cleared and the button stays
		 * disabled.
		 */
		private final transient LazyListener<DOEnt_Product> productLazyAdapter = new LazyListener<DOEnt_Product>() {
			@Override
			public void lazyReturn(DOEnt_Product obj, Throwable error) {
				setLoading(false);
				if (obj != null) {
					enableDisable();
					setProfilePictureId(obj.Product.ProfilePictureId.getString());
					// With ShowNameExt the name goes into description, which paintForeground draws
					// itself, instead of the caption.
					if (obj.Product.ShowNameExt.getBoolean()) {
						description = obj.Product.ProductNameExt
								.isNull(new String[] { obj.Product.ProductName.getString() });
					} else {
						setCaption(obj.Product.ProductName.getString());
					}
				}
			}
		};

		public NBtnOption getOption() {
			return option;
		}

		public void setOption(NBtnOption option) {
			// Same option is ignored; otherwise the redeem action state is recomputed before the
			// button is redrawn.
			if (!this.option.equals(option)) {
				this.option = option;
				refreshRedeemAction();
				invalidateImgCache();
				repaint();
			}
		}

		@Override
		protected void doClick() {
			// Verified and Failed ignore clicks, so a redeemed button stays locked until the next
			// rebuild.
			if (option.equals(NBtnOption.Checked)) {
				setOption(NBtnOption.None);
			} else if (option.equals(NBtnOption.None)) {
				setOption(NBtnOption.Checked);
			}
		}

		@Override
		protected void paintForeground(Graphics2D g2, Shape shape, boolean isPressed) {
			super.paintForeground(g2, shape, isPressed);
			JvRectangle rClient = new JvRectangle(shape.getBounds());
			// Drawing is limited to the area above blackBandY, inset by MARGIN and by 2 pixels
			// less vertically; the label reads like " 3 / 5 ".
			rClient.height = blackBandY - rClient.y;
			rClient.inflate(-MARGIN, -MARGIN + 2);
			// the price
			drawPrice(g2, " " + qtyAvailable + " / " + qtyTotal + " ", rClient);
			// the name
			if (JvString.getNull(description) != null) {
				String text = description;
				g2.setPaint(Color.WHITE);
				Font font = VgsDef.Text.TitleFont.getFont();
				g2.setFont(font);
				drawText(g2, text, rClient, 0, 0);
			}
			// draw selected option
			Image img = null;
			if (option.equals(NBtnOption.Checked)) {
				img = imgCheck;
			} else if (option.equals(NBtnOption.Verified)) {
				img = imgOk;
			} else if (option.equals(NBtnOption.Failed)) {
				img = imgFail;
			} else if (isEnabled()) {
				img = imgIdle;
			}
			if (img != null) {
				g2.drawImage(img, rClient.x, rClient.y, null);
			}
		}
	}

	/**
	 * qtyAvailTot is total minus encoded, for example 5 minus 2 gives 3; qtyAvail also subtracts
	 * the cart, so 1 in the cart leaves 2, and 0 disables the button.
	 */
	private class GstProdButton extends BtnBase {
		private final String productId;
		private final int qtyTotal;
		private final int qtyEncoded;
		private final int qtyAvailTot;
		private int qtyAvail = 0;

		public GstProdButton(IvHR owner, DOGuestProductType gstProd) {

			super(owner);
			this.productId = gstProd.ProductId.getString();
			this.qtyTotal = gstProd.QtyTotal.getInt();
			this.qtyEncoded = gstProd.QtyEncoded.getInt();
			this.qtyAvailTot = qtyTotal - qtyEncoded;
			this.qtyAvail = qtyAvailTot;
			setIconName(gstProd.IconName.getString());
			setProfilePictureId(gstProd.ProfilePictureId.getString());
			setCaption(gstProd.ProductName.getString());
			// Each button registers for EVENT_ItemChanged, so every cart change re-reads the cart
			// and repaints it.
			JvEventDispatcher.addListener("EVENT_ItemChanged", itemChangedAdapter);
			refresh();
		}

		private final transient JvEventAdapter itemChangedAdapter = new JvEventAdapter(this) {
			@Override
			public void event(Object sender, String eventCode) {
				GstProdButton.this.refresh();
			}
		};

		private void refresh() {
			qtyAvail = qtyTotal - qtyEncoded - getShopCartQuantity(productId);
			setEnabled(qtyAvail > 0);
			invalidateImgCache();
			forceRepaint();
		}

		/**
		 * Adds the Quantity of every item with this product id at any depth, descending into each
		 * item's child items.
		 */
		private int recursiveGetShopCartQuantity(ArrayList<DOShopCart.DOShopCartItem> list, String productId) {
			int result = 0;
			for (DOShopCart.DOShopCartItem item : list) {
				if (item.ProductId.isSameString(productId)) {
					result += item.Quantity.getInt();
				}
				result += recursiveGetShopCartQuantity(item.Items.getItems(), productId);
			}
			return result;
		}

		private int getShopCartQuantity(String productId) {
			DOShopCart shopCart = SaleFlow.getShopCart();
			// The cart document is locked only for the walk, and finally releases the lock even
			// when the walk throws.
			shopCart.lockDoc();
			try {
				return recursiveGetShopCartQuantity(shopCart.Items.getItems(), productId);
			} finally {
				shopCart.unlockDoc();
			}
		}

		@Override
		protected void paintForeground(Graphics2D g2, Shape shape, boolean isPressed) {
			super.paintForeground(g2, shape, isPressed);
			JvRectangle rClient = new JvRectangle(shape.getBounds());
			rClient.height = blackBandY - rClient.y;
			rClient.inflate(-MARGIN, -MARGIN + 2);
			// the price
			drawPrice(g2, qtyAvail + "/" + qtyTotal, rClient);
		}

		@Override
		protected void doClick() {
			// Passes the quantity before the cart is subtracted, together with the current media's
			// portfolio id.
			SaleFlow.getStepSelection().addGuestProductToCart(productId, media.PortfolioId.getString(), qtyAvailTot);
		}
	}

	private class RedeemAction extends JvAction {
		public RedeemAction(IvHR owner) {
			super(owner);
			setEnabled(false);
		}

		@Override
		public void execute(ActionEvent e) {
			// Action and all included buttons are disabled on the event thread before the worker
			// starts, so no option can change mid-run.
			setEnabled(false);
			final ArrayList<IncProdBtn> buttons = pButtons.getComponents(IncProdBtn.class);
			for (IncProdBtn btn : buttons) {
				btn.setEnabled(false);
			}
			JvThreadUtils.run(new Thread() {
				@Override
				public void run() {
					try {
						for (final IncProdBtn btn : buttons) {
							if (btn.getOption().equals(NBtnOption.Checked)) {
								final boolean res = redeemProduct(btn.productId);
								// Each result is posted back to the event queue because setOption
								// repaints and updates the action.
								JvThreadUtils.eventQueueInvokeLater(new Thread() {
									@Override
									public void run() {
										btn.setOption(res ? NBtnOption.Verified : NBtnOption.Failed);
									}
								});
							}
						}
						// Keeps the Verified and Failed icons visible for 2.5 seconds; updateMedia
						// then refetches the lists and rebuilds the buttons.
						JvThreadUtils.sleep(2500L);
						// revert back to previous state
						updateMedia(media, mediaCode, mediaData, true);
					} finally {
						// Runs even if a validate call throws, so the action is never left
						// disabled by the worker.
						RedeemAction.this.setEnabled(true);
					}
				}
			});
		}
	}
}
