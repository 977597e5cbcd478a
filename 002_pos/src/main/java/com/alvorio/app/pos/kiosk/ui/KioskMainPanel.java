/*
 * Runs a self-service sales kiosk as HTML pages inside an embedded web browser, taking the
 * customer from language choice and catalog selection through payment, ticket printing, change
 * refund and closing the transaction. Pages are read from class resources, their placeholders are
 * filled by getPage, and each page replaces the document body through JavaScript queued on the
 * Swing event thread. The page sends commands back through the browser adapter, which dispatches
 * to loadStep, doPayment, doPrint, doAbortPayment and doFinalizeTransaction. Payment, printing and
 * refunds run on worker threads that share the payPlugin field and the sale flow's shop cart. Two
 * background threads watch device status and customer inactivity, and both stop once destroy sets
 * the destroyed flag.
 */
package com.alvorio.app.pos.kiosk.ui;

import chrriis.dj.nativeswing.NSComponentOptions;
import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserAdapter;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserCommandEvent;

import com.alvorio.Application;
import com.alvorio.JvEventAdapter;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.kiosk.dataobject.DOKioskCatalog;
import com.alvorio.app.pos.kiosk.dataobject.DOKioskITL;
import com.alvorio.app.pos.library.BLPos;
import com.alvorio.app.pos.library.PrintTicketBean;
import com.alvorio.app.pos.library.PrintTicketUtils;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvGraphics;
import com.alvorio.cl.JvHTMLParser;
import com.alvorio.cl.JvHttpImageResponse;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtITL;
import com.alvorio.cl.document.JvFieldNode;
import com.alvorio.entity.dataobject.DOEnt_Catalog;
import com.alvorio.entity.dataobject.DOEnt_Product;
import com.alvorio.framework.FrameworkManager;
import com.alvorio.framework.FwkDjNative;
import com.alvorio.library.CFG;
import com.alvorio.library.LOG;
import com.alvorio.library.OC;
import com.alvorio.library.WsBO;
import com.alvorio.plugin.IPlgPayListener;
import com.alvorio.plugin.PlgPayBase;
import com.alvorio.plugin.PluginBase;
import com.alvorio.plugin.PluginContainer;
import com.alvorio.plugin.PluginManager;
import com.alvorio.ticket.dataobject.DOCatalog;
import com.alvorio.ticket.dataobject.DOPayment;
import com.alvorio.ticket.dataobject.DOProduct;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.dataobject.DOTicketRef;
import com.alvorio.ticket.lookup.LkSNDriverType;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNExtPayDeviceType;
import com.alvorio.ticket.lookup.LkSNPaymentStatus;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvImageCache;
import com.alvorio.vcl.NvSubIcon;
import com.alvorio.vcl.fontawesome.JvFA;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * Swing component that hosts the kiosk browser and owns the per-kiosk state: translated texts, the
 * cached catalog, the active payment plugin and the name of the page on screen.
 */
public class KioskMainPanel extends JvComponent {
   /**
    * Translated texts for the chosen language, filled by loadLanguage and read by the "itl"
    * placeholder and by the status messages written into pages.
    */
   private final DOKioskITL itl = new DOKioskITL();
   /**
    * Kiosk copy of the main catalog tree, rebuilt by refreshCatalog under a lock on this object.
    */
   private final DOKioskCatalog catalog = new DOKioskCatalog();
   private JWebBrowser wb = null;
   /**
    * Payment plugin of the transaction in progress. It is set by doPayment and cleared by
    * doFinalizeTransaction or by a failed validation. A null value during printing means no
    * payment was taken, for example on a zero total, and doRefund treats that case as success.
    */
   private transient PlgPayBase payPlugin = null;
   /**
    * Cached catalog JSON that the "catalog-json" placeholder inserts into pages. Null means it
    * must be rebuilt, and cacheChangeAdapter resets it to null when the main catalog's cache entry
    * changes.
    */
   private String catalogJSON = null;
   /**
    * Written only by CheckDevicesThread. It starts false, so a request for language.html shows
    * out_of_order.html until a device check finds every device ready.
    */
   private boolean devicesOK = false;
   /**
    * File name of the last step loaded into the browser. The background threads read it to decide
    * whether to abort a payment, go back to the start page or leave an out-of-order page.
    */
   private String activePage = null;

   private transient ScreenSaverThread screenSaver;
   /**
    * Volatile so that both background loops see the flag set by destroy on their next pass.
    */
   private volatile boolean destroyed = false;

   public KioskMainPanel(IvHR owner) {
      super(owner);
      createBrowser();

      // A missing or small inactivity setting gives a 30 s timeout. Any value below 30, zero
      // included, becomes 30000 ms, while a setting of 120 gives 120 * 1000 = 120000 ms.
      if (CFG.getRights().InactivityResetTime.isNull() || CFG.getRights().InactivityResetTime.getInt() < 30) {
         screenSaver = new ScreenSaverThread(30 * 1000);
      } else if (CFG.getRights().InactivityResetTime.getInt() != 0) {
         screenSaver = new ScreenSaverThread(CFG.getRights().InactivityResetTime.getInt() * 1000);
      }
      if (screenSaver != null) {
         screenSaver.start();
      }
      // The device check starts whether or not a screen saver exists, because devicesOK gates the
      // start page.
      new CheckDevicesThread().start();
      JvEventDispatcher.addListener("EVENT_ItemChanged", itemChangeAdapter);
      JvEventDispatcher.addListener("EVENT_CacheChanged", cacheChangeAdapter);
      // The listener is registered for key events across the whole toolkit, not only this panel,
      // so it has to be removed in destroy.
      Toolkit.getDefaultToolkit().addAWTEventListener(appEventListener, AWTEvent.KEY_EVENT_MASK);
   }

   @Override
   protected void destroy() {
      // The global key hook is removed first. The background threads only stop at their next loop
      // check, which can take up to 10 s for the device thread.
      Toolkit.getDefaultToolkit().removeAWTEventListener(appEventListener);
      destroyed = true;
      super.destroy();
   }

   /**
    * Global key hook that ends the application on Ctrl+Alt+Q. Presses record Ctrl and Alt, and a
    * release re-checks the live modifiers. For example, press Ctrl, Alt and Q and then release Q:
    * both flags are true and Q is the released key, so the application terminates. Releasing Ctrl
    * first clears both flags, so a later release of Q does nothing.
    */
   private final transient AWTEventListener appEventListener = new AWTEventListener() {
      private boolean ctrl;
      private boolean alt;
      private String keyHit;

      @Override
      public void eventDispatched(AWTEvent event) {
         if (event instanceof KeyEvent) {
            KeyEvent kevt = (KeyEvent) event;

            // Only KEY_PRESSED events set the flags. KEY_TYPED events fall through both branches.
            if (JvArray.indexOf(event.getID(), new int[] { KeyEvent.KEY_PRESSED }) >= 0) {
               if (kevt.getKeyCode() == KeyEvent.VK_CONTROL) {
                  ctrl = true;
               } else if (kevt.getKeyCode() == KeyEvent.VK_ALT) {
                  alt = true;
               } else {
                  // Any other pressed key is remembered by its display text.
                  keyHit = KeyEvent.getKeyText(kevt.getKeyCode());
               }
            } else if (JvArray.indexOf(event.getID(), new int[] { KeyEvent.KEY_RELEASED }) >= 0) {
               if (kevt.isControlDown() && keyHit != "") {
                  ctrl = true;
               }
               if (kevt.isAltDown() && keyHit != "") {
                  alt = true;
               }

               if (ctrl && alt && (kevt.getKeyCode() == KeyEvent.VK_Q)) {
                  Application.terminate();
               }
               // Both flags are cleared after every release, so the combination only counts while
               // all three keys are still held when a key is let go.
               ctrl = false;
               alt = false;
            }
         }
      }
   };

   /**
    * Redraws the cart panel on every item-change event, so quantity edits, additions and emptying
    * made through the sale flow show up on the page.
    */
   private final transient JvEventAdapter itemChangeAdapter = new JvEventAdapter(this) {
      @Override
      public void event(Object sender, String eventCode) {
         refreshItemPanels();
      }
   };

   /**
    * Drops the cached catalog JSON when the main catalog's cache entry changes, so the next page
    * that uses "catalog-json" rebuilds it. Changes to other catalogs are ignored.
    */
   private final transient JvEventAdapter cacheChangeAdapter = new JvEventAdapter(this) {
      @Override
      public void event(Object sender, String eventCode) {
         OC.CacheEventBean bean = (OC.CacheEventBean) sender;

         if (CFG.getRights().MainCatalogId.isSameString(bean.id)) {
            synchronized (KioskMainPanel.class) {
               catalogJSON = null;
            }
         }
      }
   };

   /**
    * Builds the browser on the Swing event thread after making sure the native browser framework
    * is available, which means wb stays null until that queued task runs. wbExecuteJS also goes
    * through invokeLater, so scripts queued after this task run after the browser exists.
    */
   private void createBrowser() {
      FrameworkManager.checkFrameworks(new String[] { FwkDjNative.class.getSimpleName() });

      SwingUtilities.invokeLater(new Thread() {
         @Override
         public void run() {
            try {
               // The native browser is released when the Java component is finalized.
               wb = new JWebBrowser(NSComponentOptions.destroyOnFinalization());
               wb.setBarsVisible(false);
               // Hides the browser chrome and its context menu so the customer only sees the kiosk
               // pages.
               wb.setDefaultPopupMenuRegistered(false);
               wb.addWebBrowserListener(wbAdapter);
               // main.html is the shell page. Every later step replaces its body through loadStep.
               wb.setHTMLContent(getPage("main.html"));

               setLayout(new BorderLayout());
               add(wb);
            } catch (Throwable t) {
               LOG.error(t);
            }
         }
      });
   }

   /**
    * Escapes text for use inside a double-quoted JavaScript string literal. Backslashes are
    * doubled first so later escapes are not doubled again, and CRLF is replaced before a lone CR
    * so one line break becomes one \n. For example, a"b followed by a newline becomes a\"b\n.
    * Single quotes are left as they are, which is why callers wrap the result in double quotes.
    */
   private String escapeJS(String source) {
      source = JvString.replace(source, "\\", "\\\\");
      source = JvString.replace(source, "\r\n", "\\n");
      source = JvString.replace(source, '\r', "\\n");
      source = JvString.replace(source, '\n', "\\n");
      source = JvString.replace(source, "\"", "\\\"");
      return source;
   }

   private void resetScreenSaver() {
      if (screenSaver != null) {
         screenSaver.resetTimer();
      }
   }

   /**
    * Copies a catalog node and then its children depth first, appending one new kiosk node per
    * source child so the source order is kept. Image and price lookups run synchronously for every
    * node, so building a large catalog blocks the calling thread.
    */
   private void recursiveLoadCatalog(DOCatalog src, DOKioskCatalog dst) {
      dst.IconName.assign(src.IconName);
      dst.CatalogId.assign(src.CatalogId);
      dst.ParentCatalogId.assign(src.ParentCatalogId);
      dst.CatalogType.assign(src.CatalogType);
      dst.CatalogName.assign(src.CatalogName);
      dst.CatalogNameExt.assign(src.CatalogNameExt);
      dst.ShowNameExt.assign(src.ShowNameExt);
      dst.BackgroundColor.assign(src.BackgroundColor);
      dst.EntityType.assign(src.EntityType);
      dst.EntityId.assign(src.EntityId);

      if (!src.ProfilePictureId.isNull()) {
         String id = WsBO.getRepositoryImageUrl(src.ProfilePictureId.getString(), "large");
         OC.getSync(JvHttpImageResponse.class, id);
         String fileName = OC.calcDiskFileName(JvHttpImageResponse.class, id);
         dst.ProfilePictureURL.setString("file:///" + fileName.replace('\\', '/'));
      }
      // Product nodes also get a price and rich descriptions. When no price is found, Price and
      // PriceHTML keep whatever the cleared node holds.
      if (src.EntityType.isLookup(LkSNEntityType.ProductType)) {
         DOProduct prod = ((DOEnt_Product) OC.getSync(DOEnt_Product.class, src.EntityId.getString())).Product;
         FtCurrency price = SaleFlow.shopCartController.findProductPrice(prod, null, null, null, null, null);
         if (price != null) {
            dst.Price.assign(price);
            dst.PriceHTML.setString(CFG.getMainCurrencyFormatter().formatHtml(price));
         }
         dst.RichDescList.assign(prod.RichDescList);
      }

      for (DOCatalog srcChild : src.Nodes.getItems()) {
         recursiveLoadCatalog(srcChild, (DOKioskCatalog) dst.Nodes.add());
      }
   }

   /**
    * The main catalog is loaded before taking the lock, so the lock only covers clearing and
    * refilling the kiosk tree.
    */
   private void refreshCatalog() {
      DOCatalog cat = ((DOEnt_Catalog) OC.getSync(DOEnt_Catalog.class, CFG.getRights().MainCatalogId.getString())).Catalog;

      synchronized (catalog) {
         catalog.clear();
         recursiveLoadCatalog(cat, catalog);
      }
   }

   /**
    * Rebuilds the JSON lazily on first use or after a cache change. Later calls return the cached
    * string without touching the catalog.
    */
   private String getKioskCatalog() {
      if (catalogJSON == null) {
         refreshCatalog();
         catalogJSON = catalog.getJSONString();
         // Removes the two-character escaped line-break sequences from the JSON text, so
         // descriptions lose their line breaks before the JSON is inserted into a page.
         catalogJSON = JvString.replace(catalogJSON, "\\n", "");
         catalogJSON = JvString.replace(catalogJSON, "\\r", "");
      }
      return catalogJSON;
   }

   /**
    * Reads an HTML resource next to this class and returns its text with each placeholder replaced
    * by the listener's result. Unknown placeholders, and an "itl" id that is not a translated
    * text, become an empty string.
    */
   private String getPage(String src) {
      return JvHTMLParser.parse(this.getClass().getResourceAsStream(src),
            new JvHTMLParser.Listener() {
               @Override
               public String fillVariable(String varName, HashMap<String, String> params) {
                  // ImageCache placeholder: inlines an icon as a base64 PNG. The part of the name
                  // after the first "|" is decoded as a sub icon and the part before is the icon
                  // name. The two names "fa-reply" and "fa-times" are mapped to Font Awesome glyph
                  // names only when such a suffix is present.
                  if (JvString.isSameText(varName, "ImageCache")) {
                     NvSubIcon subIcon = NvSubIcon.None;
                     String iconName = params.get("name");

                     if (iconName != null) {
                        int idx = iconName.indexOf("|");
                        if (idx >= 0) {
                           subIcon = JvImageCache.decodeSubIcon(iconName.substring(idx + 1));
                           iconName = iconName.substring(0, idx);

                           if (JvString.isSameText(iconName, "fa-reply")) {
                              iconName = "font-awesome-\uf3e5";
                           } else if (JvString.isSameText(iconName, "fa-times")) {
                              iconName = "font-awesome-\uf00d";
                           }
                        }
                     }

                     // The size defaults to 16 when the "size" parameter is missing or not a
                     // number. An icon that cannot be found is replaced by a 128-pixel black Font
                     // Awesome glyph.
                     ImageIcon icon = JvImageCache.getIcon(iconName, JvString.strToIntDef(params.get("size"), 16), subIcon);
                     if (icon == null) {
                        icon = JvFA.getIcon("font-awesome-\uf05e", 128, Color.BLACK);
                     }
                     return JvGraphics.getImageBase64((BufferedImage) icon.getImage(), "png");
                  } else if (JvString.isSameText(varName, "include")) {
                     String tag = params.get("tag");
                     String result = "";

                     if (tag != null) {
                        result += "<" + tag + ">";
                     }
                     result += getPage(params.get("src"));
                     if (tag != null) {
                        result += "</" + tag + ">";
                     }
                     return result;
                  } else if (JvString.isSameText(varName, "catalog-json")) {
                     return getKioskCatalog();
                  } else if (JvString.isSameText(varName, "paymethods")) {
                     StringBuilder sb = new StringBuilder();

                     for (PlgPayBase plg : PluginManager.getPaymentMethodInstances()) {
                        if (plg.getStatus().equals(PluginBase.PlgStatus.Active) && plg.getExtPayDeviceType().isLookup(LkSNExtPayDeviceType.AutomaticCash, LkSNExtPayDeviceType.CreditCard)) {
                           ImageIcon icon = JvImageCache.getIcon(plg.getIconName(), 128);
                           String img = JvGraphics.getImageBase64((BufferedImage) icon.getImage(), "png");

                           sb.append("<div class='button pay-btn' data-PluginId='" + plg.getPluginId() + "' style='background-image: url(data:image/png;base64," + img + ")'>");
                           sb.append("  <div class='name-ext-container'><span class='name-ext'>" + JvString.escapeHtml(plg.getPluginInstanceDesc()) + "</span></div>");
                           sb.append("</div>");
                        }
                     }
                     return sb.toString();
                  } else if (JvString.isSameText(varName, "paymethods-status")) {
                     StringBuilder sb = new StringBuilder();

                     sb.append("<table id='pay-status-table'>");
                     for (PlgPayBase plg : PluginManager.getPaymentMethodInstances()) {
                        if (plg.getExtPayDeviceType().isLookup(LkSNExtPayDeviceType.AutomaticCash, LkSNExtPayDeviceType.CreditCard)) {
                           sb.append("<tr>");
                           ImageIcon icon = JvImageCache.getIcon(plg.getIconName(), 36);
                           String img = JvGraphics.getImageBase64((BufferedImage) icon.getImage(), "png");

                           sb.append("  <td colspan='2' style='background-image: url(data:image/png;base64," + img + ")'>");
                           sb.append("    <div class='pay-name' data-PluginId='" + plg.getPluginId() + "'>" + JvString.escapeHtml(plg.getPluginInstanceDesc()) + "</div>");
                           sb.append("  </td>");
                           sb.append("</tr>");

                           sb.append("<tr>");
                           if (plg.getStatus().equals(PluginBase.PlgStatus.Active)) {
                              sb.append("  <td>");
                              sb.append("    <div class='pay-available'>" + itl.Active.getText() + "</div>");
                              sb.append("  </td>");
                              sb.append("  <td>");
                              if (plg.getExtPayDeviceType().isLookup(LkSNExtPayDeviceType.AutomaticCash)) {
                                 sb.append("    <div class='pay-max-amount'>" + itl.MaxChange.getText() + " " + CFG.getMainCurrencyFormatter().formatHtml(plg.getMaxChangeAvailable()) + "</div>");
                              }
                              sb.append("  </td>");
                           } else {
                              sb.append("  <td colspan='2'>");
                              sb.append("    <div class='pay-out-of-order'>" + itl.OutOfOrderMsg.getText() + "</div>");
                              sb.append("  </td>");
                           }
                           sb.append("</tr>");
                        }
                     }
                     sb.append("</table>");

                     return sb.toString();
                  } else if (JvString.isSameText(varName, "itl")) {
                     JvFieldNode field = itl.findChildField(params.get("id"));
                     if (field != null && field instanceof FtITL) {
                        return JvString.escapeHtml(((FtITL) field).getText());
                     }
                  } else if (JvString.isSameText(varName, "PNR")) {
                     return BLPos.getCurrentPNR();
                  }
                  return "";
               }
            });
   }

   /**
    * Guards the browser commands against missing parameters. For example, EDIT_QTY with one
    * parameter fails with "Expecting 2 parameters. Only 1 were passed".
    */
   private void assertEnoughParams(String[] params, int min) {
      int size = JvArray.size(params);

      if (size < min) {
         throw new RuntimeException("Expecting " + min + " parameters. Only " + size + " were passed");
      }
   }

   /**
    * Shows a step page and records it in activePage. Every step resets the inactivity timer.
    */
   private void loadStep(String fileName) {
      resetScreenSaver();

      // language.html is the start page, so loading it empties the cart and clears the current
      // transaction. If the devices are not ready, out_of_order.html is shown instead.
      if (JvString.isSameText(fileName, "language.html")) {
         SaleFlow.getStepSelection().emptyShopCart();
         BLPos.clearCurrentTransaction();

         if (!devicesOK) {
            fileName = "out_of_order.html";
         }
      }

      // The whole filled page is escaped and replaces the body of the shell page.
      wbExecuteJS("$('body').html(\"" + escapeJS(getPage(fileName)) + "\")");
      // activePage holds the page actually loaded, which is out_of_order.html after the redirect
      // above.
      activePage = fileName;

      // The cart panel lives in selection.html, so it is drawn again right after that page loads.
      if (JvString.isSameText(fileName, "selection.html")) {
         refreshItemPanels();
      }
   }

   private String formatCurr(long amount) {
      return CFG.getMainCurrencyFormatter().formatHtml(amount);
   }

   private String formatCurr(FtCurrency amount) {
      return CFG.getMainCurrencyFormatter().formatHtml(amount);
   }

   /**
    * Loads the translation file next to this class, for example "en" reads itl-en.txt. When the
    * file is missing, all texts are cleared.
    */
   private void loadLanguage(String iso) {
      InputStream is = this.getClass().getResourceAsStream("itl-" + iso + ".txt");

      if (is == null) {
         itl.clear();
      } else {
         itl.loadPropertyFile(is);
      }
   }

   private void doSelection() {
      loadStep("selection.html");
   }

   /**
    * Starts payment with the chosen plugin: it fails with a translated message if the plugin is
    * not active, shows the page for the device type, and then hands the payment to a worker
    * thread. Device types other than cash and card throw before any worker starts.
    */
   private void doPayment(String pluginId) {
      payPlugin = (PlgPayBase) PluginManager.getPluginInstance(pluginId);

      if (payPlugin.getStatus() != PluginBase.PlgStatus.Active) {
         throw new RuntimeException(itl.PaymentNotActive.getText());
      } else {
         if (payPlugin.getExtPayDeviceType().isLookup(LkSNExtPayDeviceType.AutomaticCash)) {
            loadStep("pay_cash.html");
            wbExecuteJS("$('#toolbar .max-change-value').html(\"" + CFG.getMainCurrencyFormatter().formatHtml(payPlugin.getMaxChangeAvailable()) + "\")");
            // Draws the starting due, tendered and balance values. The listener only does this for
            // cash devices.
            payAdapter.statusMsgChanged("");

         } else if (payPlugin.getExtPayDeviceType().isLookup(LkSNExtPayDeviceType.CreditCard)) {
            loadStep("pay_creditcard.html");
            payAdapter.statusMsgChanged("");

         } else {
            throw new RuntimeException("ExtPayDeviceType '" + payPlugin.getExtPayDeviceType().getDescription() + "' not handled");
         }
         JvThreadUtils.run(new Thread() {
            @Override
            public void run() {
               // The listener stays attached until doFinalizeTransaction or a failed validation
               // removes it, so status updates during collection redraw the amounts.
               payPlugin.addListener(payAdapter);

               // -- Set payment amount
               getShopCart().Payments.SplitList.clear();
               DOPayment.Split split = (DOPayment.Split) getShopCart().Payments.SplitList.add();
               split.Amount.assign(getShopCart().TotalDue);
               split.CurrencyAmount.assign(getShopCart().TotalDue);
               split.ExchangeRate.setFloat(1f);
               split.CurrencyISO.setString(CFG.getMainCurrency().ISOCode.getString());
               split.PaymentType.setLkValue(payPlugin.getPaymentType());
               split.PayMethodId.setString(payPlugin.getPaymentMethodId());
               split.PayMethodName.setString(payPlugin.getPluginInstanceDesc());
               split.Status.setLkValue(LkSNPaymentStatus.ToBeApproved);

               // Validation is where the plugin takes the money. When it returns false, the plugin
               // is released and the kiosk goes back to the start page.
               if (!payPlugin.validate(split)) {
                  payPlugin.removeListener(payAdapter);
                  payPlugin = null;
                  loadStep("language.html");
               } else {
                  BLPos.savePaymentSplit(getShopCart(), split);

                  // A failed card payment is shown for 5 s and then the transaction is closed and
                  // uploaded.
                  if (split.Status.isLookup(LkSNPaymentStatus.Failed)) {
                     loadStep("pay_cc_failed.html");
                     JvThreadUtils.sleep(5000);
                     doFinalizeTransaction(true);
                  } else {
                     // Change is the collected amount minus the cart total. For example, 2000
                     // collected on a 1500 total gives 500.
                     long change = payPlugin.getCollectedAmount() - getShopCart().TotalAmount.getMoney();

                     // If the device cannot return that change, the customer is told the
                     // shortfall. With a change of 500 and 200 available, the over-payment is 500
                     // - 200 = 300. Printing then waits for a later command instead of starting
                     // here.
                     if ((change != 0) && !payPlugin.isChangeAvailable(change)) {
                        loadStep("change_not_available.html");
                        long overPayment = payPlugin.getCollectedAmount() - getShopCart().TotalAmount.getMoney() - payPlugin.getMaxChangeAvailable();

                        StringBuilder sb = new StringBuilder();
                        sb.append("$('#change-msg').html(\"");
                        sb.append(JvString.escapeHtml(itl.InsufficientChange.getText(new String[] {
                           CFG.getMainCurrencyFormatter().format(change),
                           CFG.getMainCurrencyFormatter().format(payPlugin.getMaxChangeAvailable()),
                           CFG.getMainCurrencyFormatter().format(overPayment)
                        })));
                        sb.append("\")");
                        wbExecuteJS(sb.toString());
                     } else {
                        // Exact payment or change the device can return: print the tickets and
                        // give back the full change.
                        doPrint(true);
                     }
                  }
               }
            }
         });
      }
   }

   private void printMsg(String msg) {
      wbExecuteJS("$('#print-msg').html('" + JvString.escapeHtml(msg) + "')");
   }

   /**
    * Shows the print page and prints on a worker thread. returnChange goes through to doRefund:
    * true returns all change, false keeps the amount above the device's available change as
    * over-payment.
    */
   private void doPrint(final boolean returnChange) {
      loadStep("print.html");
      JvThreadUtils.run(new PrintThread(returnChange));
   }

   /**
    * Prints every ticket of the cart and then settles the money through doRefund. A failure before
    * all tickets are printed voids the sale, while a failure after that is only logged.
    */
   private class PrintThread extends Thread {
      private boolean returnChange = true;

      public PrintThread(boolean returnChange) {
         this.returnChange = returnChange;
      }

      @Override
      public void run() {
         boolean printed = false;
         try {
            // Progress text, for example ticket 1 of 3, is written into the print page before each
            // ticket.
            printMsg(itl.PrintingTickets.getText());

            ArrayList<PrintTicketBean> items = PrintTicketUtils.getPrintItems(getShopCart());
            for (PrintTicketBean printItem : items) {
               printMsg(itl.PrintingTicketNN.getText(new String[] { String.valueOf(printItem.ticketNumber), String.valueOf(items.size()) }));
               DOTicketRef ticket = PrintTicketUtils.encodeTicket(printItem, false);
               PrintTicketUtils.printTicket(getShopCart(), printItem, ticket);
            }
            // Set only after the last ticket prints, so the catch below can tell a print failure
            // apart from a failure during refund.
            printed = true;
            doRefund(true, returnChange);
         } catch (Throwable t) {
            if (printed) {
               LOG.error(t);
               return;
            }
            BLPos.handleReservationPrintError(getShopCart());

            // The details are gathered into a separate list first, so removing them does not
            // change the lists still being walked.
            ArrayList<DOShopCart.DOShopCartItem.DOShopCartItemDetail> tbd = new ArrayList<>();
            for (DOShopCart.DOShopCartItem item : getShopCart().Items.getItems()) {
               for (DOShopCart.DOShopCartItem.DOShopCartItemDetail detail : item.ItemDetailList.getItems()) {
                  tbd.add(detail);
               }
            }
            for (DOShopCart.DOShopCartItem.DOShopCartItemDetail detail : tbd) {
               BLPos.removeItemDetail(detail);
            }
            // After a print failure none of the tickets are kept, so the whole payment is
            // refunded.
            doRefund(false, returnChange);
         }
      }
   }

   /**
    * Settles the money once printing has ended. When printing succeeded, the change is returned
    * and the sale is closed. When it failed, the whole payment is voided. Any amount that cannot
    * be returned is recorded as an over-payment product and refund_failed.html is shown.
    */
   private void doRefund(boolean printOk, boolean returnChange) {
      boolean success = false;

      if (printOk) {
         long change = 0;

         // No plugin means nothing was paid, for example on a zero total, so there is nothing to
         // return.
         if (payPlugin == null) {
            success = true;
         } else {
            change = payPlugin.getCollectedAmount() - getShopCart().TotalAmount.getMoney();

            // The split is raised by the part of the change the device cannot give, and that part
            // is recorded as over-payment. For example, a change of 500 with 200 available gives
            // overPaidAmount 300: the split grows by 300 and only 200 is dispensed.
            if (!returnChange) {
               // -- Adjust payment to avoid over-payment
               long maxChange = payPlugin.getMaxChangeAvailable();
               long overPaidAmount = change - maxChange;

               DOPayment.Split split = (DOPayment.Split) getShopCart().Payments.SplitList.getItem(0);
               split.Amount.setMoney(split.Amount.getMoney() + overPaidAmount);
               BLPos.savePaymentSplit(getShopCart(), split);
               BLPos.addOverPaymentProduct(overPaidAmount);
               change = maxChange;
            }

            if (change > 0) {
               loadStep("refund.html");
               wbExecuteJS("$('#refund-msg').html('" +
                  JvString.escapeHtml(itl.DispensingChange.getText(new String[] { CFG.getMainCurrencyFormatter().format(change) })) +
                  "')");
            }

            // A plugin exception counts the same as a false result, which means failure.
            try {
               success = payPlugin.finalizePayment(change);
            } catch (Throwable t) {
               success = false;
            }
         }
         if (success) {
            doFinalizeTransaction(true);
         } else {
            // On failure, the whole change that was due is recorded as over-payment. The
            // transaction is not closed here, so refund_failed.html stays until the inactivity
            // timeout returns to the start page.
            BLPos.addOverPaymentProduct(change);
            loadStep("refund_failed.html");
         }
      } else {
         // Void path: the void message stays on screen for 5 s before any refund starts.
         loadStep("refund.html");
         wbExecuteJS("$('#refund-msg').html('" + JvString.escapeHtml(itl.AllTicketVoidMsg.getText()) + "')");
         JvThreadUtils.sleep(5000);

         long change = 0;
         if (payPlugin == null) {
            doFinalizeTransaction(true);
         } else {
            // The full collected amount is due back, not just the change.
            change = payPlugin.getCollectedAmount();

            DOPayment.Split split = (DOPayment.Split) getShopCart().Payments.SplitList.getItem(0);
            try {
               if (payPlugin.getExtPayDeviceType().isLookup(LkSNExtPayDeviceType.CreditCard)) {
                  wbExecuteJS("$('#refund-msg').html('" + JvString.escapeHtml(itl.FollowPinPadMsg.getText()) + "')");
               } else if (payPlugin.getExtPayDeviceType().isLookup(LkSNExtPayDeviceType.AutomaticCash)) {
                  wbExecuteJS("$('#refund-msg').html('" + JvString.escapeHtml(itl.RefundCashMsg.getText()) + "')");
               }
               success = payPlugin.voidPayment(split);
            } catch (Throwable t) {
               success = false;
            }

            // A void only counts when the plugin returns true and also marks the split as voided.
            if (success && split.Status.isLookup(LkSNPaymentStatus.Voided)) {
               BLPos.savePaymentSplit(getShopCart(), split);
               wbExecuteJS("$('#refund-msg').html('" +
                  JvString.escapeHtml(itl.AllVoidReturnMsg.getText(new String[] { CFG.getMainCurrencyFormatter().format(change) })) +
                  "')");
               JvThreadUtils.sleep(5000);
               doFinalizeTransaction(true);
            } else {
               // When the void fails, the split is set to the collected amount and that amount is
               // recorded as over-payment.
               split.Amount.setMoney(change);
               BLPos.savePaymentSplit(getShopCart(), split);
               BLPos.addOverPaymentProduct(change);
               loadStep("refund_failed.html");
            }
         }
      }
   }

   /**
    * Shows the closing page, optionally prepares the transaction for upload, releases the payment
    * plugin and readies a cleared cart with a normal transaction type for the next customer.
    * Aborted payments pass false, so nothing is uploaded for them.
    */
   private void doFinalizeTransaction(boolean uploadTransaction) {
      loadStep("end_transaction.html");

      if (uploadTransaction) {
         BLPos.prepareUploadTransaction();
      }
      // The listener is detached and the field cleared so later plugin messages no longer update
      // the page.
      if (payPlugin != null) {
         payPlugin.removeListener(payAdapter);
         payPlugin = null;
      }
      SaleFlow.getStepSelection().emptyShopCart(false);
      getShopCart().Transaction.TransactionType.setLkValue(LkSNTransactionType.Normal);
   }

   /**
    * Redraws the cash amounts whenever the payment plugin reports a status change. Each update
    * also resets the inactivity timer so a customer who is still inserting money is not timed out.
    * For example, 1500 due and 2000 tendered show a balance of 500.
    */
   private final transient IPlgPayListener payAdapter = new IPlgPayListener() {
      @Override
      public void statusMsgChanged(String msg) {
         if (payPlugin != null) {
            resetScreenSaver();

            if (payPlugin.getExtPayDeviceType().isLookup(LkSNExtPayDeviceType.AutomaticCash)) {
               wbExecuteJS("$('#due-box .value').html('" + formatCurr(getShopCart().TotalDue) + "')");
               wbExecuteJS("$('#tendered-box .value').html('" + formatCurr(payPlugin.getCollectedAmount()) + "')");
               wbExecuteJS("$('#balance-box .value').html('" + formatCurr(payPlugin.getCollectedAmount() - getShopCart().TotalDue.getMoney()) + "')");
            }
         }
      }
   };

   /**
    * Cancels a payment in progress. The refund message depends on whether any money was already
    * collected. The worker cancels validation on the single split and closes the transaction
    * without upload.
    */
   private void doAbortPayment() {
      loadStep("refund.html");
      if (payPlugin.getCollectedAmount() > 0) {
         wbExecuteJS("$('#refund-msg').html('" + JvString.escapeHtml(itl.RefundCashMsg.getText()) + "')");
      } else {
         wbExecuteJS("$('#refund-msg').html('" + JvString.escapeHtml(itl.PaymentAborted.getText()) + "')");
      }

      JvThreadUtils.run(new Thread() {
         @Override
         public void run() {
            try {
               if (payPlugin != null) {
                  DOPayment.Split split = (DOPayment.Split) getShopCart().Payments.SplitList.getItem(0);

                  payPlugin.abortValidate(split);
                  doFinalizeTransaction(false);
               }
            } catch (Throwable t) {
               // Errors from the worker are rethrown instead of being logged here.
               JvUtils.rethrow(t);
            }
         }
      });
   }

   /**
    * Handles commands sent by the page script. Every command resets the inactivity timer, and an
    * unknown command throws.
    */
   private WebBrowserAdapter wbAdapter = new WebBrowserAdapter() {
      @Override
      public void commandReceived(WebBrowserCommandEvent e) {
         resetScreenSaver();

         String cmd = e.getCommand();
         String[] params = (String[]) e.getParameters();

         if (JvString.isSameText(cmd, "STEP")) {
            assertEnoughParams(params, 1);
            loadStep(params[0]);
         } else if (JvString.isSameText(cmd, "LANGUAGE")) {
            // The language code is optional. Without it, the current texts are kept and the
            // selection step opens.
            if (params.length > 0) {
               loadLanguage(params[0]);
            }
            doSelection();
         } else if (JvString.isSameText(cmd, "ADD_TO_CART")) {
            assertEnoughParams(params, 1);
            // Adds one unit of the product whose id the page sent.
            SaleFlow.shopCartController.addToCart(params[0], null, null, null, 1, 1);
         } else if (JvString.isSameText(cmd, "EDIT_QTY")) {
            assertEnoughParams(params, 2);
            // Cart item ids come from the data-cart-item-id attribute written by
            // refreshItemPanels. An unknown id is ignored, and a quantity that is not a number
            // throws.
            DOShopCart.DOShopCartItem item = SaleFlow.getStepSelection().findCartItemById(params[0]);
            if (item != null) {
               SaleFlow.getStepSelection().editItemQuantity(item, Integer.parseInt(params[1]));
            }
         } else if (JvString.isSameText(cmd, "EMPTY_CART")) {
            SaleFlow.getStepSelection().emptyShopCart();
         } else if (JvString.isSameText(cmd, "CHECKOUT")) {
            // Checkout does nothing on an empty cart. A zero amount due skips payment and prints
            // right away, and a plugin id sent with the command skips the payment choice page.
            if (getShopCart().Items.getSize() > 0) {
               BLPos.initTransaction(getShopCart());

               if (getShopCart().TotalDue.getMoney() == 0) {
                  doPrint(true); // No need to pay, print tickets.
               } else {
                  if (params.length > 0) {
                     doPayment(params[0]);
                  } else {
                     loadStep("payment.html");
                  }
               }
            }
         } else if (JvString.isSameText(cmd, "SELECT_PAYMENT")) {
            assertEnoughParams(params, 1);
            doPayment(params[0]);
         } else if (JvString.isSameText(cmd, "ABORT_PAYMENT")) {
            doAbortPayment();
         } else if (JvString.isSameText(cmd, "FINALIZE_TRANSACTION")) {
            doFinalizeTransaction(true);
         } else if (JvString.isSameText(cmd, "PRINT_TICKETS")) {
            doPrint(false);
         } else if (JvString.isSameText(cmd, "NODE_SELECTED")) {
            // -- Ignored
         } else {
            throw new RuntimeException("Unknown browser event: " + cmd);
         }
      }
   };

   /**
    * Can be called from any thread. Scripts are queued on the Swing event thread and run in the
    * order they were queued.
    */
   private void wbExecuteJS(final String js) {
      SwingUtilities.invokeLater(new Thread() {
         @Override
         public void run() {
            wb.executeJavascript(js);
         }
      });
   }

   private DOShopCart getShopCart() {
      return SaleFlow.getShopCart();
   }

   /**
    * Rebuilds the cart panel HTML from the current cart items and writes it, with the cart total,
    * into the page. It then fires a 'shopcart-change' event for the page scripts.
    */
   private void refreshItemPanels() {
      StringBuilder sb = new StringBuilder();

      for (DOShopCart.DOShopCartItem item : getShopCart().Items.getItems()) {
         sb.append("<div class='item' data-cart-item-id='" + item.ShopCartItemId.getString() + "'>");
         sb.append("<table class='item-info'>");
         sb.append("  <tr>");
         sb.append("    <td class='text product-name'>" + item.ProductName.getHtmlString() + "</td>");
         sb.append("    <td class='text total-amount'>" + CFG.getMainCurrencyFormatter().formatHtml(item.TotalAmount) + "</td>");
         sb.append("  </tr>");
         sb.append("  <tr class='qty-row'>");
         sb.append("    <td colspan='2'>");
         sb.append("      <div class='button btn-inc-qty'><div class='name'>+</div></div>");
         sb.append("      <div class='text quantity'>" + item.Quantity.getHtmlString() + "</div>");
         sb.append("      <div class='button btn-dec-qty'><div class='name'>-</div></div>");
         sb.append("    </td>");
         sb.append("  </tr>");
         sb.append("</table>");
         sb.append("</div>");
      }
      wbExecuteJS("$('#shopcart .content').html(\"" + escapeJS(sb.toString()) + "\")");
      wbExecuteJS("$('#shopcart .total-value').html(\"" + CFG.getMainCurrencyFormatter().formatHtml(getShopCart().TotalAmount) + "\")");
      wbExecuteJS("$(document).trigger('shopcart-change')");
   }

   /**
    * Every 10 s, decides whether the kiosk can sell. At least one payment device plugin in group 1
    * must be active, and every other plugin in that group must be active. The page only changes
    * when that result changes.
    */
   private class CheckDevicesThread extends Thread {
      @Override
      public void run() {
         while (!destroyed) {
            try {
               boolean otherDevicesOk = true;
               boolean paymentsOk = false;

               ArrayList<PluginContainer> list = PluginManager.getPluginContainersByGroup(1);
               for (PluginContainer cont : list) {
                  if (cont.getDriverType().isLookup(LkSNDriverType.ExtPayDevice)) {
                     if(cont.getStatus().equals(PluginBase.PlgStatus.Active)) {
                        paymentsOk = true;
                     }
                  } else {
                     if (!cont.getStatus().equals(PluginBase.PlgStatus.Active)) {
                        otherDevicesOk = false;
                     }
                  }
               }
               if (devicesOK != (otherDevicesOk && paymentsOk)) {
                  devicesOK = otherDevicesOk && paymentsOk;

                  // Recovery only leaves the out-of-order page. A failure only shows that page
                  // when the cart is empty, so a customer with items can finish, and the start
                  // page redirects there afterwards.
                  if (devicesOK && JvString.isSameText(activePage, "out_of_order.html")) {
                     loadStep("language.html");
                  } else if (!devicesOK && SaleFlow.getStepSelection().isShopCartEmpty()) {
                     loadStep("out_of_order.html");
                  }
               }
            } catch (Throwable t) {
               LOG.error(t);
            } finally {
               // The sleep sits in finally so an error in one pass does not turn the loop into a
               // busy loop.
               JvThreadUtils.sleep(10 * 1000);
            }
         }
      }
   }

   /**
    * Counts inactivity in 10 ms ticks against a timeout in milliseconds. It is reset by every step
    * load, browser command and payment status change.
    */
   private class ScreenSaverThread extends Thread {
      private final int timeout;
      private int elapsedTime = 0;

      public ScreenSaverThread(int timeout) {
         this.timeout = timeout;
      }

      public void resetTimer() {
         elapsedTime = 0;
      }

      @Override
      public void run() {
         while (!destroyed) {
            try {
               // Once the timeout is passed, the check runs again on every tick until something
               // resets the timer. Loading a step does that, so the action happens once.
               if (elapsedTime > timeout) {
                  // An idle customer on the cash or change-shortfall page has the payment aborted,
                  // which also loads the refund page and resets the timer.
                  if (JvString.isSameText(activePage, "pay_cash.html") ||
                     JvString.isSameText(activePage, "change_not_available.html")) {

                     doAbortPayment();

                  } else if (JvString.isSameText(activePage, "language.html") ||
                             JvString.isSameText(activePage, "out_of_order.html") ||
                             JvString.isSameText(activePage, "pay_creditcard.html") ||
                             JvString.isSameText(activePage, "print.html")) {

                     // -- Do nothing
                  } else {
                     // Any other page, refund_failed.html and end_transaction.html included, goes
                     // back to the start page.
                     loadStep("language.html");
                  }
               }
            } catch (Throwable t) {
               LOG.error(t);
            } finally {
               JvThreadUtils.sleep(10);
               // The tick is added after sleeping, so the timeout is reached about timeout / 10
               // passes after the last reset.
               elapsedTime += 10;
            }
         }
      }
   }
}
