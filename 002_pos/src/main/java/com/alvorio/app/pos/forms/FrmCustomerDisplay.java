/*
 * Drives a customer-facing display window that holds two embedded web browsers and swaps between
 * them. The main browser shows a bundled HTML page whose panels are updated by running jQuery
 * snippets, fed by shop-cart fields, the payment step and dispatcher events, all routed through
 * one shared ChangeAdapter. Each change runs doRefresh, which rewrites the totals and either the
 * grouped item list or the portfolio-settlement view, while setDisplayStatus decides which panels
 * are visible. Video and custom-HTML requests load the second browser and swap it in; biometric
 * requests fill a panel on the main page. Browser calls are marshalled onto the Swing event
 * thread, and page loads are polled until they report complete.
 */
package com.alvorio.app.pos.forms;

import chrriis.dj.nativeswing.NSComponentOptions;
import chrriis.dj.nativeswing.NSOption;
import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;

import com.alvorio.JvEventAdapter;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.flow.step.StepSelection;
import com.alvorio.app.pos.library.PortfolioSettlementUtils;
import com.alvorio.cl.IvDataChangeListener;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvHTMLParser;
import com.alvorio.cl.JvIO;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.library.LOG;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.dataobject.DOPayment;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.dataobject.DOWalletActivity;
import com.alvorio.ticket.lookup.LkSNShopCartItemType;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.vcl.JvForm;
import com.alvorio.vcl.JvImageCache;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

public class FrmCustomerDisplay extends JvForm {

////////////////////////////////////////////////////////////////////////////////

	private enum NDisplayStatus {NONE, IDLE, TRANSACTION, CUST_DOC, CUST_VIDEO, BIOMETRIC}

	/**
	 * Files written into the cache directory by initLocalImages, which the display pages can reach
	 * through the CachePath and CachePathUri template variables.
	 */
	private static final String IMG_FN_SNAPP_LOGO = CFG.getDir_Cache() + File.separatorChar + "snapp-logo-500.png";
	private static final String IIMG_FN_VGS_LOGO = CFG.getDir_Cache() + File.separatorChar + "vgs-logo-180.png";
	private static final String IMG_FN_BIOMETRIC = CFG.getDir_Cache() + File.separatorChar + "brd-biometric.jpg";

	/**
	 * Main display browser: it shows the bundled status page, and every javascript and jQuery_html
	 * call without a browser argument targets it.
	 */
	private final JWebBrowser wbCustomerDisplay = new JWebBrowser(new NSOption[]{NSComponentOptions.destroyOnFinalization()});
	/**
	 * Secondary browser used for videos, navigated URLs and custom HTML documents; it is swapped
	 * into the content pane in place of the main browser.
	 */
	private final JWebBrowser wbCustomBrowser = new JWebBrowser(new NSOption[]{NSComponentOptions.destroyOnFinalization()});
	/**
	 * Starts as NONE so that the first setDisplayStatus call with any other value counts as a
	 * change and runs displayStatusChanged.
	 */
	private NDisplayStatus displayStatus = NDisplayStatus.NONE;
	/**
	 * The browser currently added to the content pane; the show methods compare against it so a
	 * repeated swap does nothing.
	 */
	private JWebBrowser activeBrowser = null;

////////////////////////////////////////////////////////////////////////////////

	public FrmCustomerDisplay(IvHR owner) {
		super(owner);

		setBorderStyle(BorderStyle.NONE);
		setExitOnCancel(false);

		// Writes the image files before any page is loaded, so pages that reference them find them
		// on disk.
		initLocalImages();

		// Browser bar and popup-menu settings are applied on the Swing event queue, after the
		// constructor has queued them.
		JvThreadUtils.eventQueueInvokeLater(new Thread() {
			@Override
			public void run() {
				wbCustomerDisplay.setBarsVisible(false);
				wbCustomerDisplay.setDefaultPopupMenuRegistered(false);
				wbCustomBrowser.setBarsVisible(false);
				wbCustomBrowser.setDefaultPopupMenuRegistered(false);
			}
		});

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(wbCustomerDisplay);
		// changeAdapter and mainParser are instance field initializers, so Java runs them before
		// this constructor body and they are already set here.
		activeBrowser = wbCustomerDisplay;

		// Each watched cart and payment field, plus the dispatcher events below, ends in the same
		// asyncRefresh, so any one of them rebuilds the whole display.
		getShopCart().TotalAmount.addDataChangeListener(changeAdapter);
		getShopCart().Reservation.PaidAmount.addDataChangeListener(changeAdapter);
		getShopCart().TotalDue.addDataChangeListener(changeAdapter);
		getShopCart().Transaction.TransactionType.addDataChangeListener(changeAdapter);
		SaleFlow.getStepPayment().getDOPayment().Due.addDataChangeListener(changeAdapter);
		SaleFlow.getStepPayment().getDOPayment().Tendered.addDataChangeListener(changeAdapter);
		SaleFlow.getStepPayment().getDOPayment().Balance.addDataChangeListener(changeAdapter);
		JvEventDispatcher.addListener("EVENT_ItemChanged", changeAdapter);
		JvEventDispatcher.addListener("EVENT_StepChanged", changeAdapter);
		JvEventDispatcher.addListener("EVENT_TenderedEnoughChanged", changeAdapter);
		// EVENT_Login is also handled by loginEventAdapter further down, which reloads the full
		// display page; the refresh from this adapter may run against either page.
		JvEventDispatcher.addListener("EVENT_Login", changeAdapter);
		JvEventDispatcher.addListener("EVENT_PortfolioSettlement", changeAdapter);
		SaleFlow.getStepPayment().addItemChangeListener(changeAdapter);
		// The three customer-request events carry their data in the sender; senders of any other
		// type are ignored, and matching ones are passed to JvThreadUtils.run instead of being
		// handled inside the dispatcher callback.
		JvEventDispatcher.addListener("EVENT_CustVideoRequest", new JvEventAdapter(this) {
			@Override
			public void event(Object sender, String eventCode) {
				if (sender instanceof CustVideoEvent) {
					JvThreadUtils.run(new Thread() {
						@Override
						public void run() {
							videoEvent((CustVideoEvent) sender);
						}
					});
				}
			}
		});
		JvEventDispatcher.addListener("EVENT_CustHtmlRequest", new JvEventAdapter(this) {
			@Override
			public void event(Object sender, String eventCode) {
				if (sender instanceof CustHtmlEvent) {
					JvThreadUtils.run(new Thread() {
						@Override
						public void run() {
							custHtmlEvent((CustHtmlEvent) sender);
						}
					});
				}
			}
		});
		JvEventDispatcher.addListener("EVENT_CustBiometric", new JvEventAdapter(this) {
			@Override
			public void event(Object sender, String eventCode) {
				if (sender instanceof CustBiometricEvent) {
					JvThreadUtils.run(new Thread() {
						@Override
						public void run() {
							biometricEvent((CustBiometricEvent) sender);
						}
					});
				}
			}
		});

		// Until a login event loads the full display page, the browser shows the plain status
		// page, parsed with the same variable listener.
		setHTMLContent(JvHTMLParser.parse(getClass().getResourceAsStream("CustDisplay_Status_None.html"), mainParser), wbCustomerDisplay);
		JvEventDispatcher.addListener("EVENT_Login", loginEventAdapter);
	}

	@Override
	protected void destroy() {
		// Blanks whichever browser is showing before the base class tears the form down.
		if (activeBrowser != null)
			setHTMLContent("<html></html>", activeBrowser);
		super.destroy();
	}

	private DOShopCart getShopCart() {
		return SaleFlow.getShopCart();
	}

	/**
	 * Start with a YouTube type converts the id into a full-screen URL and navigates the secondary
	 * browser, skipping navigation if no URL comes back; MP4 fills the bundled video page's
	 * VideoURL variable. Either way the status becomes CUST_VIDEO. Any other action swaps the main
	 * browser back.
	 */
	private void videoEvent(final CustVideoEvent event) {
		if (event.action == CustVideoEvent.Action.Start) {
			if (event.type == CustVideoEvent.VideoType.YouTube) {
				String url = JvString.getYoutubeFullScreenURL(event.video);
				if (url != null)
					navigate(url);
			} else if (event.type == CustVideoEvent.VideoType.MP4) {
				String html = JvHTMLParser.parse(getClass().getResourceAsStream("CustDisplay_Video.html"), new JvHTMLParser.Listener() {
					public String fillVariable(String varName, HashMap<String, String> params) {
						if (JvString.isSameText(varName, "VideoURL"))
							return event.video;
						return null;
					}
				});
				setHTMLContent(html, wbCustomBrowser);
				showWBCustomBrowser();
			}
			setDisplayStatus(NDisplayStatus.CUST_VIDEO);
		} else {
			showWBCustDisplay();
		}
	}

	/**
	 * Display loads the supplied HTML as-is into the secondary browser; any other action returns
	 * to the main display.
	 */
	private void custHtmlEvent(CustHtmlEvent event) {
		if (event.action == CustHtmlEvent.Action.Display) {
			setHTMLContent(event.htmlText, wbCustomBrowser);
			showWBCustomBrowser();
			setDisplayStatus(NDisplayStatus.CUST_DOC);
		} else {
			showWBCustDisplay();
		}
	}

	/**
	 * Hide returns to the TRANSACTION status; any other action fills the biometric panel and
	 * switches to BIOMETRIC, which hides the extra widget and shows this panel. Title and message
	 * are inserted as HTML, while product and account names are HTML-escaped first.
	 */
	private void biometricEvent(CustBiometricEvent event) {
		if (event.action == CustBiometricEvent.Action.Hide) {
			setDisplayStatus(NDisplayStatus.TRANSACTION);
		} else {
			jQuery_html("#bio-title", event.title);
			jQuery_html("#bio-message-widget", event.message);
			jQuery_html("#bio-product .key", CFG.getLang().Product.ProductType.getText());
			jQuery_html("#bio-product .value", JvString.escapeHtml(event.productName));
			jQuery_html("#bio-account .key", CFG.getLang().Account.Account.getText());
			jQuery_html("#bio-account .value", JvString.escapeHtml(event.accountName));

			setDisplayStatus(NDisplayStatus.BIOMETRIC);
		}
	}

	/**
	 * Each file is written only if it is missing, so later runs reuse what is already cached; any
	 * failure is logged and does not stop the form from being built.
	 */
	private void initLocalImages() {
		try {
			if (!JvIO.filedirExists(IMG_FN_SNAPP_LOGO))
				saveLocalImage(IMG_FN_SNAPP_LOGO, JvImageCache.getIcon("snapp-logo.png", 500));
			if (!JvIO.filedirExists(IIMG_FN_VGS_LOGO))
				saveLocalImage(IIMG_FN_VGS_LOGO, JvImageCache.getIcon("vgs-logo.png", 180));
			if (!JvIO.filedirExists(IMG_FN_BIOMETRIC)) {
				InputStream is = FrmCustomerDisplay.class.getResourceAsStream("brd-biometric.jpg");
				JvIO.saveStreamToFile(is, new File(IMG_FN_BIOMETRIC));
			}
		} catch (Throwable t) {
			LOG.error(t);
		}
	}

	/**
	 * Redraws the icon into an ABGR buffer and writes it in the format named by the file
	 * extension, for example png for a .png name; failures are rethrown to initLocalImages.
	 */
	private void saveLocalImage(String fileName, ImageIcon ii) {
		try {
			BufferedImage bi = new BufferedImage(ii.getIconWidth(), ii.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
			bi.getGraphics().drawImage(ii.getImage(), 0, 0, null);
			ImageIO.write(bi, JvIO.getFileExtension(fileName), new File(fileName));
		} catch (Throwable t) {
			JvUtils.rethrow(t);
		}
	}

////////////////////////////////////////////////////////////////////////////////

	public NDisplayStatus getDisplayStatus() {
		return displayStatus;
	}

	/**
	 * Repaints only on a real change, which also stops refreshItems from recursing endlessly when
	 * it sets the status it already holds.
	 */
	public void setDisplayStatus(NDisplayStatus displayStatus) {
		if (this.displayStatus != displayStatus) {
			this.displayStatus = displayStatus;
			displayStatusChanged();
		}
	}

	private void displayStatusChanged() {
		// Transaction types listed in HidePricesTransactionTypes force the idle panel whatever the
		// status, so prices never show for them.
		if (displayStatus == NDisplayStatus.IDLE || CFG.getRights().HidePricesTransactionTypes.contains(
				SaleFlow.shopCartController.getShopCart().Transaction.TransactionType.getInt())) {
			javascript("$('#display-status-idle').removeClass('hidden')");
			javascript("$('#display-status-trn').addClass('hidden')");
		} else if (displayStatus == NDisplayStatus.TRANSACTION || displayStatus == NDisplayStatus.BIOMETRIC) {
			javascript("$('#display-status-idle').addClass('hidden')");
			javascript("$('#display-status-trn').removeClass('hidden')");
			// Entering TRANSACTION or BIOMETRIC refreshes the totals; only TRANSACTION re-renders
			// the item list, because BIOMETRIC hides it behind the biometric panel.
			refreshTotals();
			if (displayStatus == NDisplayStatus.BIOMETRIC) {
				javascript("$('#ext-widget').addClass('hidden')");
				javascript("$('#bio-widget').removeClass('hidden')");
			} else {
				javascript("$('#bio-widget').addClass('hidden')");
				javascript("$('#ext-widget').removeClass('hidden')");
				refreshItems();
			}
		}
	}

////////////////////////////////////////////////////////////////////////////////

	private void setHTMLContent(final String html, final JWebBrowser wbr) {
		if (SwingUtilities.isEventDispatchThread()) {
			wbr.setHTMLContent(html);
		} else {
			JvThreadUtils.eventQueueInvokeAndWait(new Thread() {
				@Override
				public void run() {
					wbr.setHTMLContent(html);
				}
			});
		}
		waitForBrowserComplete(wbr);
	}

	/**
	 * Clears the secondary browser first so a playing video or document stops before it is removed
	 * from the pane.
	 */
	private void showWBCustDisplay() {
		if (activeBrowser != wbCustomerDisplay) {
			setHTMLContent("<html/>", wbCustomBrowser);
			if (SwingUtilities.isEventDispatchThread()) {
				getContentPane().remove(wbCustomBrowser);
				getContentPane().add(wbCustomerDisplay);
				activeBrowser = wbCustomerDisplay;
			} else {
				JvThreadUtils.eventQueueInvokeAndWait(new Thread() {
					@Override
					public void run() {
						getContentPane().remove(wbCustomBrowser);
						getContentPane().add(wbCustomerDisplay);
						activeBrowser = wbCustomerDisplay;
					}
				});
			}
		}
	}

	/**
	 * Swaps the secondary browser into the content pane, running directly or through invokeAndWait
	 * so the caller continues only after the swap.
	 */
	private void showWBCustomBrowser() {
		if (activeBrowser != wbCustomBrowser) {
			if (SwingUtilities.isEventDispatchThread()) {
				getContentPane().remove(wbCustomerDisplay);
				getContentPane().add(wbCustomBrowser);
				activeBrowser = wbCustomBrowser;
			} else {
				JvThreadUtils.eventQueueInvokeAndWait(new Thread() {
					@Override
					public void run() {
						getContentPane().remove(wbCustomerDisplay);
						getContentPane().add(wbCustomBrowser);
						activeBrowser = wbCustomBrowser;
					}
				});
			}
		}
	}

	/**
	 * Polls the loading progress every 100 ms and returns once it reaches 100; there is no
	 * timeout.
	 */
	private void doWaitForBrowserComplete(JWebBrowser wbr) {
		while (wbr.getLoadingProgress() < 100)
			JvThreadUtils.sleep(100);
	}

	private void waitForBrowserComplete(final JWebBrowser wbr) {
		if (SwingUtilities.isEventDispatchThread())
			doWaitForBrowserComplete(wbr);
		else {
			JvThreadUtils.eventQueueInvokeAndWait(new Thread() {
				@Override
				public void run() {
					doWaitForBrowserComplete(wbr);
				}
			});
		}
	}

	/**
	 * Opens the URL in the secondary browser, then makes that browser visible.
	 */
	private void navigate(final String url) {
		if (SwingUtilities.isEventDispatchThread()) {
			wbCustomBrowser.navigate(url);
		} else {
			JvThreadUtils.eventQueueInvokeAndWait(new Thread() {
				@Override
				public void run() {
					wbCustomBrowser.navigate(url);
				}
			});
		}
		showWBCustomBrowser();
	}

	private void javascript(String script) {
		javascript(wbCustomerDisplay, script);
	}

	private void javascript(final JWebBrowser browser, final String script) {
		if (SwingUtilities.isEventDispatchThread()) {
			browser.executeJavascript(script);
		} else {
			JvThreadUtils.eventQueueInvokeAndWait(new Thread() {
				@Override
				public void run() {
					browser.executeJavascript(script);
				}
			});
		}
	}

	private void jQuery_html(String selector, String html) {
		jQuery_html(wbCustomerDisplay, selector, html);
	}

	/**
	 * Escapes the text for a single-quoted JavaScript string; backslashes go first so the
	 * backslashes added for newlines and quotes are not doubled. For example, it's becomes it\'s
	 * and a line break becomes \n. The selector is inserted unchanged.
	 */
	private void jQuery_html(JWebBrowser browser, String selector, String html) {
		html = JvString.replace(html, "\\", "\\\\");
		html = JvString.replace(html, "\n", "\\n");
		html = JvString.replace(html, "\r", "\\r");
		html = JvString.replace(html, "'", "\\'");
		javascript(browser, "$('" + selector + "').html('" + html + "')");
	}

	/**
	 * While the payment step is active, the three rows show due, tendered and balance from the
	 * payment object. Otherwise they show subtotal, tax and total from the cart, where subtotal is
	 * total minus tax: a total of 1200 with 200 tax shows 1000, 200 and 1200.
	 */
	private void refreshTotals() {
		if (SaleFlow.getStepPayment().isActive()) {
			jQuery_html("#total-amount .key", CFG.getLang().Payment.TotalDue.getText());
			jQuery_html("#total-paid .key", CFG.getLang().Payment.TotalTendered.getText());
			jQuery_html("#total-due .key", CFG.getLang().Payment.TotalBalance.getText());
			jQuery_html("#total-amount .value", CFG.getMainCurrencyFormatter().format(SaleFlow.getStepPayment().getDOPayment().Due));
			jQuery_html("#total-paid .value", CFG.getMainCurrencyFormatter().format(SaleFlow.getStepPayment().getDOPayment().Tendered));
			jQuery_html("#total-due .value", CFG.getMainCurrencyFormatter().format(SaleFlow.getStepPayment().getDOPayment().Balance));
		} else {
			jQuery_html("#total-amount .key", CFG.getLang().Common.SubTotal.getText());
			jQuery_html("#total-paid .key", CFG.getLang().Common.Tax.getText());
			jQuery_html("#total-due .key", CFG.getLang().Common.Total.getText());
			jQuery_html("#total-amount .value", CFG.formatMainCurr(SaleFlow.getShopCart().TotalAmount.getMoney() - SaleFlow.getShopCart().TotalTax.getMoney()));
			jQuery_html("#total-paid .value", CFG.formatMainCurr(SaleFlow.getShopCart().TotalTax.getMoney()));
			jQuery_html("#total-due .value", CFG.formatMainCurr(SaleFlow.getShopCart().TotalAmount.getMoney()));
		}
	}

	private String encodeItem(String key, String value) {
		return "<div class='key-value'>" +
				"<span class='key'>" + JvString.escapeHtml(key) + "</span>" +
				"<span class='value'>" + JvString.escapeHtml(value) + "</span>" +
				"</div>";
	}

	/**
	 * An empty cart or a cart with hidden prices shows the idle screen. During payment the list
	 * holds one line per split that has a pay method; otherwise it holds cart items grouped by
	 * their group description.
	 */
	private void refreshItems() {
		if (SaleFlow.getStepSelection().isShopCartEmpty() || SaleFlow.getStepSelection().isShopCartHidePriceVisibility())
			setDisplayStatus(NDisplayStatus.IDLE);
		else
			setDisplayStatus(NDisplayStatus.TRANSACTION);

		StringBuilder html = new StringBuilder();
		if (SaleFlow.getStepPayment().isActive()) {
			for (DOPayment.Split split : SaleFlow.getStepPayment().getDOPayment().SplitList.getItems())
				if (!split.PayMethodId.isNull())
					html.append(encodeItem(split.PayMethodName.getString(), CFG.getMainCurrencyFormatter().format(split.Amount)));
		} else {
			ItemGrouper grouper = new ItemGrouper();
			final ArrayList<DOShopCart.DOShopCartItem> itemsClone = getItemsClone();
			for (DOShopCart.DOShopCartItem item : itemsClone)
				grouper.addItem(item);
			boolean netPrices = CFG.getRights().ShowNetPrices.getBoolean();
			for (ItemGroup group : grouper.groups) {
				html.append("<div class='group'>" + JvString.escapeHtml(group.groupDesc) + "</div>");
				for (DOShopCart.DOShopCartItem item : group.items) {
					// Normal lines show unit price times quantity; promo-rule lines show their
					// total instead, because a unit price and count would not describe the
					// discount. ShowNetPrices picks the net or gross figures.
					String sValue = CFG.formatMainCurr(netPrices ? item.UnitNetFull : item.UnitGrossFull) + " x " + item.Quantity.getInt();
					if (item.ShopCartItemType.isLookup(LkSNShopCartItemType.PromoRule))
						sValue = CFG.formatMainCurr(netPrices ? item.TotalNetFull : item.TotalGrossFull);
					html.append(encodeItem(item.ProductName.getString(), sValue));
					// Items that carry wallet deposits get an extra deposit line below them.
					if (item.TotalWalletDeposits.getMoney() > 0)
						html.append(encodeItem(CFG.getLang().Common.Deposit.getText(), CFG.formatMainCurr(item.TotalWalletDeposits)));
				}
			}
		}
		jQuery_html("#items-widget", html.toString());
	}

	/**
	 * Copies the item list under the cart's document lock, so later iteration is not affected by
	 * concurrent changes to the list; the copy is shallow, so the items themselves are shared.
	 */
	private ArrayList<DOShopCart.DOShopCartItem> getItemsClone() {
		getShopCart().lockDoc();
		try {
			return (ArrayList<DOShopCart.DOShopCartItem>) SaleFlow.getShopCart().Items.getItems().clone();
		} finally {
			getShopCart().unlockDoc();
		}
	}

	/**
	 * With TrnReceiptSettleConsolidate on, the view lists settlement groups from
	 * PortfolioSettlementUtils, skipping any group whose code is TAX in any letter case; otherwise
	 * it lists one block per cart item.
	 */
	private void refreshPortfolioSettlement() {
		if (getShopCart().Transaction.TransactionType.isLookup(LkSNTransactionType.PortfolioSettlement))
			setDisplayStatus(NDisplayStatus.TRANSACTION);
		else
			setDisplayStatus(NDisplayStatus.IDLE);

		StringBuilder sb = new StringBuilder();
		if (CFG.getRights().TrnReceiptSettleConsolidate.getBoolean()) {
			ArrayList<PortfolioSettlementUtils.GroupBean> groups = PortfolioSettlementUtils.getGroups();
			for (PortfolioSettlementUtils.GroupBean gb : groups)
				if (!gb.code.equalsIgnoreCase("TAX"))
					encodeSettlePortfolioGroup(sb, gb);

		} else {
			final ArrayList<DOShopCart.DOShopCartItem> itemsClone = getItemsClone();
			for (DOShopCart.DOShopCartItem item : itemsClone)
				encodeSettlePortfolioItem(sb, item);
		}
		jQuery_html("#items-widget", sb.toString());
	}

	/**
	 * Renders one table per group: a row for each item, then a total row styled with the
	 * settlement-group-total class.
	 */
	private void encodeSettlePortfolioGroup(StringBuilder sb, PortfolioSettlementUtils.GroupBean gb) {
		sb.append("<table class='settlement-group'>");
		for (PortfolioSettlementUtils.ItemBean ib : gb.items)
			sb.append(encodeGroupItem(JvString.getEmpty(ib.name), "" + ib.quantity, CFG.formatMainCurr(ib.totalGrossFull), false));
		sb.append(encodeGroupItem(JvString.getEmpty(gb.name), "" + gb.quantity, CFG.formatMainCurr(gb.total), true));
		sb.append("</table></br>");
	}

	private String encodeGroupItem(String name, String qty, String amount, boolean total) {
		String className = "settlement-group-row";
		if (total)
			className = "settlement-group-total";
		return "<tr class='" + className + "'>" +
				"<td class='name-col'>" + JvString.escapeHtml(name) + "</td>" +
				"<td class='qty-col'>" + JvString.escapeHtml(qty) + "</td>" +
				"<td class='amount-col'>" + JvString.escapeHtml(amount) + "</td>" +
				"</tr>";
	}

	private void encodeSettlePortfolioItem(StringBuilder sb, DOShopCart.DOShopCartItem item) {
		sb.append("<div class='settlement-portfolio'>");

		// Items without an account id are titled with the anonymous-account label.
		String sTitle = item.Portfolio.AccountId.isNull() ?
				CFG.getLang().Account.AnonymousAccount.getText() : item.Portfolio.AccountName.getString();
		sb.append("<div class='settlement-portfolio-title'>" + JvString.escapeHtml(sTitle) + "</div>");

		// Each wallet activity of the portfolio gets its own block, followed by the item's child
		// products with their codes and totals.
		ArrayList<DOWalletActivity> list = SaleFlow.getWalletActivity(item.Portfolio.PortfolioId.getString());
		for (DOWalletActivity activityDO : list) {
			encodeSettleTransactionItem(sb, item, activityDO);
		}

		for (DOShopCart.DOShopCartItem child : item.Items.getItems()) {
			String caption = child.ProductName.getString() + " (" + child.ProductCode.getString() + ")";
			sb.append(encodeItem(caption, CFG.formatMainCurr(child.TotalAmount)));
		}

		sb.append("</div>");
	}

	/**
	 * The title combines the entity code and the log time in short date-time format; both come
	 * from getHtmlString and are not escaped again here.
	 */
	private void encodeSettleTransactionItem(StringBuilder sb, DOShopCart.DOShopCartItem item, DOWalletActivity activityDO) {
		sb.append("<div class='settlement-transaction'>");

		activityDO.LogDateTime.setDisplayFormat(VgsDef.ShortDateTimeFormat);
		String sTitle = activityDO.EntityCode.getHtmlString() + " - " + activityDO.LogDateTime.getHtmlString();
		sb.append("<div class='settlement-transaction-title'>" + sTitle + "</div>");

		long total = 0;
		for (DOWalletActivity.DOWalletSaleItem siDO : activityDO.Transaction.SaleItemList.getItems()) {
			// Wallet-deposit lines (#WDEPOSIT) into this same portfolio are negated; all other
			// sale lines keep their sign.
			int mult = siDO.ProductCode.isSameString("#WDEPOSIT") && siDO.PortfolioId.isSameString(item.Portfolio.PortfolioId) ? -1 : 1;
			sb.append(encodeItem(siDO.ProductName.getString(), CFG.formatMainCurr(siDO.UnitAmount.getMoney() * mult) + " x " + siDO.Quantity.getInt()));
			total += siDO.TotalAmount.getMoney() * mult;
		}

		// The part of the activity amount not explained by the sale lines, with the sign flipped:
		// sale lines totalling 3000 and an activity amount of -2000 give (3000 - 2000) * -1 =
		// -1000. The line is left out when this comes to zero.
		long otherPayments = (total + activityDO.Amount.getMoney()) * -1;
		if (otherPayments != 0)
			sb.append(encodeItem(CFG.getLang().Payment.OtherPayments.getText(), CFG.formatMainCurr(otherPayments)));

		sb.append("</div>");
	}

////////////////////////////////////////////////////////////////////////////////

	private transient ChangeAdapter changeAdapter = new ChangeAdapter(this);

	/**
	 * Single listener for data-change and dispatcher events; every notification starts one refresh
	 * through JvThreadUtils.run.
	 */
	private class ChangeAdapter extends JvHRObject implements IvDataChangeListener, JvEventDispatcher.Listener {

		public ChangeAdapter(IvHR owner) {
			super(owner);
		}

		public void event(Object sender, String eventCode) {
			asyncRefresh();
		}

		@Override
		public void dataChanged(Object source, JvNode field) {
			asyncRefresh();
		}

		private void asyncRefresh() {
			JvThreadUtils.run(new Thread() {
				@Override
				public void run() {
					doRefresh();
				}
			});
		}

		/**
		 * Synchronized on this adapter, so refreshes started at nearly the same moment run one
		 * after another instead of interleaving their script calls. Portfolio-settlement
		 * transactions use the settlement view; all others use the item list.
		 */
		private synchronized void doRefresh() {
			refreshTotals();
			if (getShopCart().Transaction.TransactionType.isLookup(LkSNTransactionType.PortfolioSettlement))
				refreshPortfolioSettlement();
			else
				refreshItems();
		}

	}

////////////////////////////////////////////////////////////////////////////////

	private static class ItemGroup {
		private final ArrayList<DOShopCart.DOShopCartItem> items = new ArrayList<DOShopCart.DOShopCartItem>();
		private String groupDesc;
	}

	/**
	 * Collects items into groups in the order each description is first seen, matching
	 * descriptions with JvString.isSameText.
	 */
	private class ItemGrouper {
		private final ArrayList<ItemGroup> groups = new ArrayList<ItemGroup>();

		public void addItem(DOShopCart.DOShopCartItem item) {
			String groupDesc = StepSelection.getItemGroupingDesc(item);
			ItemGroup group = null;
			for (ItemGroup g : groups) {
				if (JvString.isSameText(groupDesc, g.groupDesc)) {
					group = g;
					break;
				}
			}
			if (group == null) {
				group = new ItemGroup();
				group.groupDesc = groupDesc;
				groups.add(group);
			}
			group.items.add(item);
			// Portfolio items also add their children, each placed by its own group description,
			// so children can land in a different group than their parent.
			if (item.ShopCartItemType.isLookup(LkSNShopCartItemType.Portfolio)) {
				for (DOShopCart.DOShopCartItem child : item.Items.getItems())
					addItem(child);
			}
		}

	}

////////////////////////////////////////////////////////////////////////////////

	private transient JvHTMLParser.Listener mainParser = new JvHTMLParser.Listener() {
		@Override
		public String fillVariable(String varName, HashMap<String, String> params) {
			if (JvString.isSameText(varName, "CachePathUri")) {
				try {
					// Cache directory as a URI string, usable in page links; if conversion fails
					// the trace is printed and an empty string is returned.
					return Paths.get(CFG.getDir_Cache()).toUri().toString();
				} catch (Throwable e) {
					e.printStackTrace();
					return "";
				}
			}
			if (JvString.isSameText(varName, "CachePath"))
				return CFG.getDir_Cache();
			if (JvString.isSameText(varName, "SiteURL"))
				return WsBO.getBaseUrl();
			if (JvString.isSameText(varName, "IdleURL"))
				return CFG.mediaServer(CFG.getRights().CustDisplay_IdleURL.isNull("http://www.display.example"));
			if (JvString.isSameText(varName, "TrnURL"))
				return CFG.mediaServer(CFG.getRights().CustDisplay_TrnURL.isNull("http://www.display.example"));
			if (JvString.isSameText(varName, "SCRIPT")) {
				// Inlines the bundled jQuery script, parsed with this same listener so any
				// variables inside it are filled too.
				return JvHTMLParser.parse(getClass().getResourceAsStream("jquery-2.0.3.min.js"), this);
			}
			return "";
		}
	};

	private transient JvEventAdapter loginEventAdapter = new JvEventAdapter(this) {
		@Override
		public void event(Object sender, String eventCode) {
			// On login the full display page replaces the status page in the main browser.
			setHTMLContent(JvHTMLParser.parse(this.getClass().getResourceAsStream("CustDisplay.html"), mainParser), wbCustomerDisplay);
		}
	};

////////////////////////////////////////////////////////////////////////////////

}
