/*
 * Static point-of-sale facade that registers payment, printer, reader, drawer and display plugins
 * plus button types at startup, then mirrors the sale in progress into the current-transaction
 * directory so an interrupted sale can be reconciled on the next start. A sale runs as
 * initTransaction, which writes the transaction and shop cart files; then payment, media and item
 * updates, each applied through the TransactionController of SaleFlow's shop cart controller and
 * written back to disk; then prepareUploadTransaction, which finalizes and either posts the
 * transaction at once or queues an upload file before wiping the directory. On init,
 * reconcileTransactionIfNeeded rebuilds the transaction from those files and asks the operator to
 * confirm recovery. CFG.Config is shared state for the last transaction date, last sale code and
 * per-day serial counters.
 */
package com.alvorio.app.pos.library;

import com.alvorio.Application;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.plugin.PlgCdwEpson;
import com.alvorio.app.pos.plugin.PlgDspVirtual;
import com.alvorio.app.pos.plugin.PlgEpdVirtual;
import com.alvorio.app.pos.plugin.PlgPayAdvancedPayment;
import com.alvorio.app.pos.plugin.PlgPayCash;
import com.alvorio.app.pos.plugin.PlgPayConsignment;
import com.alvorio.app.pos.plugin.PlgPayCredit;
import com.alvorio.app.pos.plugin.PlgPayCreditCard;
import com.alvorio.app.pos.plugin.PlgPayDepositOnOrder;
import com.alvorio.app.pos.plugin.PlgPayForeignCurrency;
import com.alvorio.app.pos.plugin.PlgPayGiftCard;
import com.alvorio.app.pos.plugin.PlgPayInstallment;
import com.alvorio.app.pos.plugin.PlgPayIntercompany;
import com.alvorio.app.pos.plugin.PlgPayMembershipPoint;
import com.alvorio.app.pos.plugin.PlgPaySplit;
import com.alvorio.app.pos.plugin.PlgPayVoucher;
import com.alvorio.app.pos.plugin.PlgPayWallet;
import com.alvorio.app.pos.plugin.PlgPrnBoca;
import com.alvorio.app.pos.plugin.PlgPrnEpson;
import com.alvorio.app.pos.plugin.PlgPrnStar;
import com.alvorio.app.pos.plugin.PlgPrnStimare;
import com.alvorio.app.pos.plugin.PlgPrnVirtual;
import com.alvorio.app.pos.plugin.PlgPrnWindows;
import com.alvorio.app.pos.plugin.PlgPrnZebraImz320;
import com.alvorio.app.pos.plugin.PlgRdrFeigRFID;
import com.alvorio.app.pos.ui.BtnCatalog;
import com.alvorio.app.pos.ui.BtnCategory;
import com.alvorio.app.pos.ui.BtnEvent;
import com.alvorio.app.pos.ui.BtnFavouriteURL;
import com.alvorio.app.pos.ui.BtnPromo;
import com.alvorio.app.pos.ui.BtnTicket;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.EWsException;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvIO;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.BL;
import com.alvorio.library.CFG;
import com.alvorio.library.LOG;
import com.alvorio.library.NotifyManager;
import com.alvorio.library.RotationsCounter;
import com.alvorio.library.TransactionUploadTask;
import com.alvorio.library.WsBO;
import com.alvorio.plugin.PluginBase;
import com.alvorio.plugin.PluginManager;
import com.alvorio.service.dataobject.DOCmd_PostTransaction;
import com.alvorio.service.dataobject.DOCmd_Upload;
import com.alvorio.snapp.dataobject.DOSaveNotifyLogRequest;
import com.alvorio.ticket.dataobject.DOLastSerial;
import com.alvorio.ticket.dataobject.DOPayment;
import com.alvorio.ticket.dataobject.DOSalePayment;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.dataobject.DOSiaeFullDetail;
import com.alvorio.ticket.dataobject.DOTicketRef;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ticket.library.TransactionController;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNLogDataType;
import com.alvorio.ticket.lookup.LkSNLogLevel;
import com.alvorio.ticket.lookup.LkSNLogType;
import com.alvorio.ticket.lookup.LkSNNotifySaleType;
import com.alvorio.ticket.lookup.LkSNPaymentStatus;
import com.alvorio.ticket.lookup.LkSNTicketStatus;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.ticket.lookup.LkSNUploadType;
import com.alvorio.ui.BtnBase;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgAdapter;
import com.alvorio.ui.MsgDlgBtn;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BLPos {

    /**
     * One upload task for the whole process; init starts it only when isAlive reports false, so
     * calling init again while it runs does not start it a second time.
     */
    private static final TransactionUploadTask transactionUploadTask = new TransactionUploadTask();
    /**
     * Replaced on each startMediaSpoolIfNeeded call that finds deferred template IDs; the previous
     * thread is terminated first so two spoolers never run side by side from this class.
     */
    private static MediaSpoolThread mediaSpoolThread = null;
    private static DisplayDispatcher displayDispatcher;

    /**
     * Plugin classes and button types are registered before plugins are loaded from configuration,
     * and reconciliation runs last, after the display dispatcher, caches and upload task exist,
     * because its dialog handler drives the sale flow and web calls.
     */
    public static void init() {
        PluginManager.registerClass(PlgPayCash.class, "pay_cash");
        PluginManager.registerClass(PlgPayCreditCard.class, "pay_creditcard");
        PluginManager.registerClass(PlgPayForeignCurrency.class, "pay_foreigncurr");
        PluginManager.registerClass(PlgPayVoucher.class, "pay_voucher");
        PluginManager.registerClass(PlgPayCredit.class, "pay_credit");
        PluginManager.registerClass(PlgPayConsignment.class, "pay_consignment");
        PluginManager.registerClass(PlgPayWallet.class, "pay_wallet");
        PluginManager.registerClass(PlgPayInstallment.class, "pay_installment");
        PluginManager.registerClass(PlgPayAdvancedPayment.class, "pay_advpayment");
        PluginManager.registerClass(PlgPaySplit.class, "pay_split");
        PluginManager.registerClass(PlgPayMembershipPoint.class, "pay_membership_point");
        PluginManager.registerClass(PlgPayDepositOnOrder.class, "pay_deposit_on_order");
        PluginManager.registerClass(PlgPayIntercompany.class, "pay_intercompany");
        PluginManager.registerClass(PlgPayGiftCard.class, "pay_giftcard");

        PluginManager.registerClass(PlgPrnBoca.class, "prn_boca");
        PluginManager.registerClass(PlgPrnStimare.class, "prn_stimare");
        PluginManager.registerClass(PlgPrnVirtual.class, "prn_virtual");
        PluginManager.registerClass(PlgPrnWindows.class, "prn_windows");
        PluginManager.registerClass(PlgPrnEpson.class, "prn_epson");
        PluginManager.registerClass(PlgPrnStar.class, "prn_star");
        PluginManager.registerClass(PlgPrnZebraImz320.class, "prn_zebra_imz320");

        PluginManager.registerClass(PlgRdrFeigRFID.class, "rdr_feig_rfid");

        PluginManager.registerClass(PlgEpdVirtual.class, "extpay_virtual");

        PluginManager.registerClass(PlgCdwEpson.class, "cdw_epson");

        PluginManager.registerClass(PlgDspVirtual.class, "dsp_virtual");

        BtnBase.registerButtonType(BtnBase.NButtonType.BtnEvent, BtnEvent.class);
        BtnBase.registerButtonType(BtnBase.NButtonType.BtnProduct, BtnTicket.class);
        BtnBase.registerButtonType(BtnBase.NButtonType.BtnCategory, BtnCategory.class);
        BtnBase.registerButtonType(BtnBase.NButtonType.BtnCatalogFolder, BtnCatalog.class);
        BtnBase.registerButtonType(BtnBase.NButtonType.BtnFavouriteURL, BtnFavouriteURL.class);
        BtnBase.registerButtonType(BtnBase.NButtonType.BtnPromo, BtnPromo.class);

        PluginManager.loadPluginsFromCfg(Application.hr, true);

        displayDispatcher = new DisplayDispatcher(Application.hr);

        // Guard that keeps a repeated init from calling start on an upload task that is already
        // running.
        if (!transactionUploadTask.isAlive()) {
            transactionUploadTask.start();
        }

        ProductExtCodeCache.initialize();

        RotationsCounter.initialize();

        startMediaSpoolIfNeeded();

        reconcileTransactionIfNeeded();
    }

    /**
     * Does nothing when the rights list no deferred-print document template IDs; in that case an
     * already running spool thread is left as it is rather than stopped.
     */
    private static void startMediaSpoolIfNeeded() {
        if (!CFG.getRights().DeferredMediaPrint_DocTemplateIDs.isEmpty()) {
            if (mediaSpoolThread != null) {
                mediaSpoolThread.terminate();
            }
            mediaSpoolThread = new MediaSpoolThread(
                    CFG.getRights().DeferredMediaPrint_DocTemplateIDs.getArray(),
                    CFG.getRights().DeferredMediaPrint_ThreadFreq.getInt());
            mediaSpoolThread.start();
        }
    }

    /**
     * A portfolio group counts as printed when a portfolio with that group already has a
     * PortfolioId, or when any of its media is Active; a group with no matching portfolio returns
     * false, so reconciliation treats its sale item details as unprinted.
     */
    private static boolean isPortfolioPrinted(DOCmd_PostTransaction trnDO, String portfolioGroup) {
        for (DOCmd_PostTransaction.DORequest.DOPortfolio portfolioDO : trnDO.Request.PortfolioList) {
            if (portfolioDO.PortfolioGroup.isSameString(portfolioGroup)) {
                if (!portfolioDO.PortfolioId.isNull()) {
                    return true;
                }
                for (DOCmd_PostTransaction.DORequest.DOMedia mediaDO : portfolioDO.MediaList) {
                    if (mediaDO.MediaStatus.isLookup(LkSNTicketStatus.Active)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Pairs a sale item with one of its details so the reconciliation dialog handler can later
     * remove exactly that detail from that item.
     */
    private static class ItemDetail {
        private final DOCmd_PostTransaction.DORequest.DOSaleItem item;
        private final DOCmd_PostTransaction.DORequest.DOSaleItem.DOSaleItemDetail detail;
        public ItemDetail(DOCmd_PostTransaction.DORequest.DOSaleItem item, DOCmd_PostTransaction.DORequest.DOSaleItem.DOSaleItemDetail detail) {
            this.item = item;
            this.detail = detail;
        }
    }

    /**
     * Runs only when currtrn.xml survived the previous run; the file is read as JSON despite its
     * extension, because initTransaction writes it in JSON format. The transaction is flagged as
     * reconciled, media files found on disk are merged into it, and the dialog is shown only when
     * there is something to recover.
     */
    private static void reconcileTransactionIfNeeded() {
        if (!JvIO.filedirExists(getFN_CurrTrn())) {
            return;
        }
        
        final DOCmd_PostTransaction trnDO = new DOCmd_PostTransaction();
        trnDO.setFileName(getFN_CurrTrn());
        trnDO.setFileFormat(JvDocument.FileFormat.JSON);
        trnDO.loadFromFile(trnDO.getFileName());
        trnDO.Request.ReconciledTransaction.setBoolean(true);

        final DOShopCart shopCart = new DOShopCart();
        // The cart's payments are cleared because they are rebuilt below from the transaction's
        // own payment list, which is the copy kept up to date by savePaymentSplit.
        if (JvIO.filedirExists(getFN_ShopCart())) {
            shopCart.loadFromFile(getFN_ShopCart());
            shopCart.Payments.clear();
        }

        // prnStarted turns true as soon as one media file exists; prnDone turns true only when
        // every sale item detail belongs to a printed portfolio group.
        boolean prnStarted = false;
        boolean prnDone = false;
        final ArrayList<String> clearedGroups = new ArrayList<>();
        for (String fileName : JvIO.getDirFiles(CFG.getDir_CurrTrn())) {
            // For a file named MEDIA-3-G1.json this yields the group G1; other file names give
            // null and are ignored.
            String portfolioGroup = decodeMediaPortfolioGroupByFileName(fileName);
            if (portfolioGroup != null) {
                prnStarted = true;
                String fullFileName = CFG.getDir_CurrTrn() + File.separator + fileName;
                DOCmd_PostTransaction.DORequest.DOMedia mediaDO = new DOCmd_PostTransaction.DORequest.DOMedia();
                mediaDO.loadFromFile(fullFileName);
                // Media still Inactive on disk are switched to SystemVoid, so only media that
                // reached Active keep a live status in the rebuilt transaction.
                if (mediaDO.MediaStatus.isLookup(LkSNTicketStatus.Inactive)) {
                    mediaDO.MediaStatus.setLkValue(LkSNTicketStatus.SystemVoid);
                }
                DOCmd_PostTransaction.DORequest.DOPortfolio portfolioDO = SnappUtils.findPortfolioByGroup(trnDO, portfolioGroup);
                if (portfolioDO != null) {
                    // The portfolio's media list is replaced by the media files found on disk.
                    if (!clearedGroups.contains(portfolioGroup)) {
                        portfolioDO.MediaList.clear();
                    }
                } else {
                    // A media file whose group has no portfolio in the transaction gets a new
                    // portfolio carrying that group, so the printed media is not lost.
                    portfolioDO = trnDO.Request.PortfolioList.add();
                    portfolioDO.PortfolioGroup.setString(portfolioGroup);
                }
                // Recorded after every file, not just the first, so a second media file of the
                // same group is appended instead of wiping the one added before it; a portfolio
                // created above is recorded too and is therefore never cleared afterwards.
                clearedGroups.add(portfolioGroup);
                portfolioDO.MediaList.add(mediaDO);
            }
        }

        // Collects every sale item detail whose portfolio group is not printed; in the dialog
        // handler these are either removed one by one or handled by the reservation or
        // voucher-redeem paths.
        final ArrayList<ItemDetail> tbd = new ArrayList<>();
        for (DOCmd_PostTransaction.DORequest.DOSaleItem siDO : trnDO.Request.SaleItemList) {
            for (DOCmd_PostTransaction.DORequest.DOSaleItem.DOSaleItemDetail detailDO : siDO.SaleItemDetailList) {
                if (!isPortfolioPrinted(trnDO, detailDO.PortfolioGroup.getString())) {
                    tbd.add(new ItemDetail(siDO, detailDO));
                }
            }
        }
        if (tbd.isEmpty()) {
            prnDone = true;
        }

        // Written back to currtrn.xml (file name set above) before the dialog, so the merged media
        // and the reconciled flag persist even if the dialog is never confirmed.
        trnDO.saveToFile();

        boolean payApproved = false;
        // Every transaction payment is copied into a new cart split in list order, whatever its
        // status; only the Approved check decides whether the dialog appears.
        for (DOSalePayment payDO : trnDO.Request.PaymentList) {
            clonePayment(payDO, shopCart.Payments.SplitList.add());
            if (payDO.PaymentStatus.isLookup(LkSNPaymentStatus.Approved)) {
                payApproved = true;
            }
        }

        // Uno o più payment "Approved" oppure stampa iniziata e non completata
        if (payApproved || (prnStarted && !prnDone)) {
            // When no payment is Approved and printing either never started or finished, no dialog
            // is shown and the files remain in the directory.
            final String msg = CFG.getLang().System.TransactionReconciliationMessage.getText();
            MsgDlg.showDialog("warning.png", CFG.getLang().Common.Warning.getText(), msg, new MsgDlgAdapter() {
                @Override
                protected void doOk() {
                    SaleFlow.getStepSelection().loadShopCart(shopCart);
                    getTrnController().initReconciliation(trnDO);
                    // Collects the ExtFiscalCode of each removed detail, only when SIAE is active;
                    // JvArray.add returns the extended array, so the variable is reassigned each
                    // time.
                    String[] seals2Void = new String[0];
                    // With a SaleId present the reservation print-error handling runs instead of
                    // per-detail removal, and under SIAE every seal of the transaction is then
                    // reissued.
                    if (!trnDO.Request.SaleId.isNull()) {
                        handleReservationPrintError(shopCart);
                        if (CFG.isSiae()) {
                            BLPos.reissueReservationSeals();
                        }
                    } else if (!tbd.isEmpty()) {
                        // Voucher-redeem transactions hand the print error to the controller as a
                        // whole instead of removing the unprinted details one by one.
                        if (trnDO.Request.TransactionType.isLookup(LkSNTransactionType.VoucherRedeem)) {
                            handleVoucherRedeemPrintError();
                        } else {
                            for (ItemDetail bean : tbd) {
                                getTrnController().removeItemDetail(bean.item, bean.detail);
                                if (CFG.isSiae() && !bean.detail.ExtFiscalCode.isNull()) {
                                    seals2Void = JvArray.add(bean.detail.ExtFiscalCode.getString(), seals2Void);
                                }
                            }
                        }
                    }
                    // Seals of removed details are voided in one web call; the reservation path
                    // leaves the array empty, so no void call is made there.
                    if (CFG.isSiae() && JvArray.size(seals2Void) > 0) {
                        WsBO.siae_voidSealsPrintError(seals2Void);
                    }
                    SaleFlow.stepFailed(SaleFlow.getStepPrintTicket());
                }
            }, MsgDlgBtn.btnOk);
        }
    }

    /**
     * Gathers the ExtFiscalCode of every detail in item order, sends that list, and maps the
     * answers by position: sending seals A and B and receiving A2 and B2 sets the detail holding A
     * to A2 and the one holding B to B2. If two details share a seal, the map keeps only the later
     * detail, so only it is updated. Any failure is logged and swallowed, leaving details already
     * updated with their new seals.
     */
    public static void reissueReservationSeals() {
        try {
            DOCmd_PostTransaction transaction = SaleFlow.shopCartController.getTransactionController().getCurrTransaction();
            Map<String, DOCmd_PostTransaction.DORequest.DOSaleItem.DOSaleItemDetail> seal2Detail = new HashMap<>();
            List<String> seals2Reissue = new ArrayList<>();
            for (DOCmd_PostTransaction.DORequest.DOSaleItem item : transaction.Request.SaleItemList.getItems()) {
                for (DOCmd_PostTransaction.DORequest.DOSaleItem.DOSaleItemDetail detail : item.SaleItemDetailList.getItems()) {
                    String seal = detail.ExtFiscalCode.getString();
                    seals2Reissue.add(seal);
                    seal2Detail.put(seal, detail);
                }
            }
            List<DOSiaeFullDetail> newSeals = WsBO.siae_reissueSeals(seals2Reissue);
            for (int i = 0; i < newSeals.size(); i++) {
                String newSeal = newSeals.get(i).Sigillo.getString();
                String oldSeal = seals2Reissue.get(i);
                seal2Detail.get(oldSeal).ExtFiscalCode.setString(newSeal);
            }
        } catch (Throwable t) {
            LOG.error(t);
        }
    }

    /**
     * Copies status, amounts, currency data and the credit, credit-card and wallet details field
     * by field; when the transaction lacks a method name, the description of the plugin registered
     * under the payment method id is used, and the name stays null if no such plugin instance
     * exists.
     */
    private static void clonePayment(DOSalePayment trnPayment, DOPayment.Split cartPayment) {
        cartPayment.PaymentType.assign(trnPayment.PaymentType);
        cartPayment.Status.assign(trnPayment.PaymentStatus);
        cartPayment.PayMethodId.assign(trnPayment.PaymentMethodId);
        cartPayment.PayMethodName.assign(trnPayment.PaymentMethodName);
        cartPayment.Amount.assign(trnPayment.PaymentAmount);
        cartPayment.CurrencyAmount.assign(trnPayment.CurrencyAmount);
        cartPayment.CurrencyISO.assign(trnPayment.CurrencyISO);
        cartPayment.ExchangeRate.assign(trnPayment.ExchangeRate);
        cartPayment.Change.assign(trnPayment.Change);
        cartPayment.PaymentCount.assign(trnPayment.PaymentCount);
        cartPayment.PaymentDataList.assign(trnPayment.PaymentDataList);
        cartPayment.Detail.Credit.assign(trnPayment.CreditLine);
        cartPayment.Detail.CreditCard.assign(trnPayment.CreditCard);
        cartPayment.Detail.Wallet.assign(trnPayment.Wallet);
        if (cartPayment.PayMethodName.isNull()) {
            PluginBase plg = PluginManager.findPluginInstance(trnPayment.PaymentMethodId.getString());
            if (plg != null) {
                cartPayment.PayMethodName.setString(plg.getDescription());
            }
        }
    }

    private static TransactionController getTrnController() {
        return SaleFlow.shopCartController.getTransactionController();
    }

    public static String generatePortfolioGroup() {
        return getTrnController().generatePortfolioGroup();
    }

    /**
     * Deletes every entry of the current-transaction directory, including media files, before
     * resetting the controller; synchronized on the class together with initTransaction so a new
     * sale cannot be initialised while the old files are being removed.
     */
    public static synchronized void clearCurrentTransaction() {
        for (String fn : JvIO.getDirFiles(CFG.getDir_CurrTrn())) {
            JvIO.deleteDir(CFG.getDir_CurrTrn() + File.separator + fn);
        }
        getTrnController().clearCurrentTransaction();
    }

    /**
     * Refuses to start a sale when the last recorded transaction date is after the current fiscal
     * date, for example a last date one day ahead of today's fiscal date, or when the web layer
     * reports a timestamp error. In training mode nothing is written and LastTransactionDate is
     * not updated, so reconciliation never sees training sales.
     */
    public static synchronized void initTransaction(DOShopCart shopCart) {
        boolean wrongDate = !CFG.Config.LastTransactionDate.isNull()
                && CFG.Config.LastTransactionDate.getDate2().isAfter(CFG.getFiscalDate());
        if (wrongDate || WsBO.isTimestampError()) {
            throw new EUserException("Unable to process transaction. Contact a supervisor for support.");
        }
        DOCmd_PostTransaction currTrn = getTrnController().initTransaction(shopCart);

        if (!BL.getActionMan().aTrainingMode.isSelected()) {
            JvIO.createDirIfNotExists(CFG.getDir_CurrTrn());
            currTrn.setFileName(getFN_CurrTrn());
            currTrn.setFileFormat(JvDocument.FileFormat.JSON);
            currTrn.saveToFile();
            SaleFlow.getShopCart().saveToFile(getFN_ShopCart(), JvDocument.FileFormat.JSON);
            CFG.Config.LastTransactionDate.setDate2(CFG.getFiscalDate());
            CFG.Config.saveToFile();
        }
    }

    /**
     * The controller is always updated; the transaction file is rewritten only outside training
     * mode, keeping the on-disk copy in step with each payment split.
     */
    public static void savePaymentSplit(DOShopCart shopCart, DOPayment.Split split) {
        getTrnController().savePaymentSplit(split);
        if (!BL.getActionMan().aTrainingMode.isSelected()) {
            getTrnController().getCurrTransaction().saveToFile();
        }
    }

    /**
     * The media node sits in its portfolio's media list, so its grandparent is the portfolio; the
     * file is named from serial and group, for example serial 3 in group G1 gives MEDIA-3-G1.json,
     * which is the name reconciliation later parses.
     */
    public static void saveMedia(DOTicketRef ticket, PrintTicketBean printBean) {
        DOCmd_PostTransaction.DORequest.DOMedia media = getTrnController().saveMedia(ticket, printBean.item, printBean.detail, printBean.UsedDocTemplateId.getString());
        if (!BL.getActionMan().aTrainingMode.isSelected()) {
            JvNode portfolio = media.getParentNode().getParentNode();
            String fileName = getFN_Media((DOCmd_PostTransaction.DORequest.DOPortfolio) portfolio, media);
            media.saveToFile(fileName, JvDocument.FileFormat.JSON);
        }
    }

    /**
     * The transaction file is rewritten only when the controller reports that the detail was found
     * and removed.
     */
    public static void removeItemDetail(DOShopCart.DOShopCartItem.DOShopCartItemDetail sciDetail) {
        boolean found = getTrnController().removeItemDetail(sciDetail);
        if (found) {
            getTrnController().getCurrTransaction().saveToFile();
        }
    }

    public static void addOverPaymentProduct(long amount) {
        getTrnController().addOverPaymentProduct(amount);
    }

    public static long getTransactionTotalAmount() {
        return getTrnController().getTransactionTotalAmount();
    }

    /**
     * Each of these three methods saves the transaction file right after the controller change, so
     * a crash afterwards reconciles from the updated state.
     */
    public static void removePortfolio(String portfolioGroup) {
        getTrnController().removePortfolio(portfolioGroup);
        getTrnController().getCurrTransaction().saveToFile();
    }

    public static void handleReservationPrintError(DOShopCart shopCart) {
        getTrnController().handleReservationPrintError();
        getTrnController().getCurrTransaction().saveToFile();
    }

    public static void handleVoucherRedeemPrintError() {
        getTrnController().handleVoucherRedeemPrintError();
        getTrnController().getCurrTransaction().saveToFile();
    }

    /**
     * The PNR returned is the current transaction's SaleCodeExt.
     */
    public static String getCurrentPNR() {
        return getTrnController().getCurrTransaction().Request.SaleCodeExt.getString();
    }

    /**
     * Searches the cart items recursively through nested items and reports a match on media id,
     * portfolio id, a contained media code, or the ticket's portfolio id.
     */
    private static boolean isMediaUsed(FtList<DOShopCart.DOShopCartItem> items, DOSaveNotifyLogRequest.DONotifyLogItem log) {
        for (DOShopCart.DOShopCartItem item : items) {
            if (item.MediaId.isSameString(log.MediaLookup.MediaId)) {
                return true;
            }
            if (item.Portfolio.PortfolioId.isSameString(log.MediaLookup.PortfolioId)) {
                return true;
            }
            if (item.MediaRef.MediaId.isSameString(log.MediaLookup.MediaId)
                    || item.MediaRef.PortfolioId.isSameString(log.MediaLookup.PortfolioId)
                    || item.MediaRef.MediaCodes.contains(log.MediaLookup.MediaCode.getString())
                    || item.Ticket.PortfolioId.isSameString(log.MediaLookup.PortfolioId)) {
                return true;
            }
            if (isMediaUsed(item.Items, log)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Log entries of the MediaLookup type are dropped when the looked-up media already appears in
     * the cart; entries of any other type are always attached to the transaction.
     */
    private static void handleNotifyLogs(DOShopCart shopCart, DOCmd_PostTransaction currTrn) {
        for (DOSaveNotifyLogRequest.DONotifyLogItem item : NotifyManager.flushLogs()) {
            boolean doAdd = true;
            if (item.NotifySaleType.isLookup(LkSNNotifySaleType.MediaLookup)) {
                doAdd = !isMediaUsed(shopCart.Items, item);
            }
            if (doAdd) {
                currTrn.Request.SaveNotifyLogList.add(item);
            }
        }
    }

    /**
     * Finalizes the transaction, attaches notify logs, then posts or queues it, and finally clears
     * local state; in training mode the upload is skipped but the clearing still happens.
     */
    public static void prepareUploadTransaction(DOShopCart shopCart) {
        DOCmd_PostTransaction currTrn = getTrnController().finalizeTransaction();
        handleNotifyLogs(shopCart, currTrn);

        CFG.log(LkSNLogType.Software, LkSNLogLevel.Debug, LkSNLogDataType.PlainText,
                "TransactionSerial " + currTrn.Request.TransactionSerial.getInt() + ": Preparing upload", 0,
                LkSNEntityType.DBG_TransactionSerial, null);

        // Uses SaleCodeExt, with the cart reservation's sale code passed as the default when it is
        // null; it is stored as the last sale code only when the transaction has an account.
        String resCode = currTrn.Request.SaleCodeExt.isNull(shopCart.Reservation.SaleCode.getString());
        if (!currTrn.Request.AccountId.isNull()) {
            CFG.Config.LastSaleCode.setString(resCode);
            CFG.Config.LastAccountId.assign(currTrn.Request.AccountId);
            CFG.Config.saveToFile();
        }

        if (!BL.getActionMan().aTrainingMode.isSelected()) {
            boolean asyncUpload = true;
            // A synchronous post is tried only when connected and the SyncPostTransaction right is
            // set; an EWsException is passed to JvUtils.rethrow, while any other failure is logged
            // and falls back to the upload queue.
            if (WsBO.isConnected() && CFG.getRights().SyncPostTransaction.getBoolean()) {
                asyncUpload = false;
                try {
                    WsBO.postTransaction(currTrn);
                } catch (Throwable t) {
                    if (t instanceof EWsException) {
                        JvUtils.rethrow(t);
                    } else {
                        asyncUpload = true;
                        LOG.error(t);
                    }
                }
            }

            if (asyncUpload) {
                // The queue file name is TRN_ followed by a new UUID with its dashes removed; the
                // file is JSON holding the transaction as XML text in MsgRequest.
                String uploadId = JvUtils.newSqlStrUUID();
                String fileName = CFG.getDir_UpQueue() + File.separatorChar + "TRN_" + JvString.replace(uploadId, "-", "");
                JvIO.createDirIfNotExists(CFG.getDir_UpQueue());
                DOCmd_Upload req = new DOCmd_Upload();
                req.Request.Command.setString("Add");
                req.Request.Add.UploadId.setString(uploadId);
                req.Request.Add.UploadType.setLkValue(LkSNUploadType.PostTransaction);
                req.Request.Add.MsgRequest.setString(currTrn.getDocXML());

                // Written under a .tmp name and renamed to .xml only when complete, because
                // getUpQueueFiles accepts only names ending in .xml and so never picks up a
                // half-written file.
                req.saveToFile(fileName + ".tmp", JvDocument.FileFormat.JSON);
                System.gc();
                JvIO.renameFile(fileName + ".tmp", fileName + ".xml");
                CFG.log(LkSNLogType.Software, LkSNLogLevel.Debug, LkSNLogDataType.PlainText,
                        "TransactionSerial " + currTrn.Request.TransactionSerial.getInt() + ": Upload file saved", 0,
                        LkSNEntityType.DBG_TransactionSerial, null);
            }
        }

        // After clearing, listeners are told the upload queue changed, and the supervisor user and
        // the cart's supervisor fiscal date are reset for the next sale.
        clearCurrentTransaction();
        JvEventDispatcher.fire(null, "EVENT_UpQueueChanged");
        CFG.setSupUser(null);
        SaleFlow.shopCartController.getShopCart().SupFiscalDate.setDate2(null);
    }

    public static void prepareUploadTransaction() {
        prepareUploadTransaction(SaleFlow.getShopCart());
    }

    /**
     * Counters are kept per entity type and fiscal day: the first call on a day creates an entry
     * and returns 1, the next returns 2, and a new day adds a fresh entry starting at 1. Locking
     * CFG.Config keeps two callers from getting the same number, and the config is saved before
     * the value is returned. Training mode always returns 1 and leaves the counters untouched.
     */
    public static int getNextSerial(LookupItem entityType) {
        synchronized (CFG.Config) {
            if (BL.getActionMan().aTrainingMode.isSelected()) {
                return 1;
            }

            String fdate = CFG.getFiscalDate().format("yyyy-MM-dd");
            DOLastSerial lastSerial = null;
            for (DOLastSerial item : CFG.Config.LastSerialList) {
                if (item.EntityType.isLookup(entityType) && item.PeriodRef.isSameString(fdate)) {
                    lastSerial = item;
                    break;
                }
            }

            if (lastSerial != null) {
                lastSerial.Serial.setInt(lastSerial.Serial.getInt() + 1);
            } else {
                lastSerial = CFG.Config.LastSerialList.add();
                lastSerial.EntityType.setLkValue(entityType);
                lastSerial.PeriodRef.setString(fdate);
                lastSerial.Serial.setInt(1);
            }
            CFG.Config.saveToFile();

            return lastSerial.Serial.getInt();
        }
    }

    public static String[] getUpQueueFiles(final String prefix) {
        String[] files = JvIO.getDirFiles(CFG.getDir_UpQueue(), new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Null names become empty via getEmpty, so the prefix and suffix checks cannot
                // fail on them.
                name = JvString.getEmpty(name);
                return name.startsWith(prefix) && name.endsWith(".xml");
            }
        });
        // Returns an empty array instead of null, so callers can loop over the result directly.
        return files == null ? new String[0] : files;
    }

    /**
     * Despite the .xml extension, this file is written and read in JSON format.
     */
    public static String getFN_CurrTrn() {
        return CFG.getDir_CurrTrn() + File.separator + "currtrn.xml";
    }

    public static String getFN_ShopCart() {
        return CFG.getDir_CurrTrn() + File.separator + "shopcart.xml";
    }

    private static String getFN_Media(DOCmd_PostTransaction.DORequest.DOPortfolio portfolio, DOCmd_PostTransaction.DORequest.DOMedia media) {
        String fileName = "MEDIA-" + media.MediaSerial.getInt() + "-" + portfolio.PortfolioGroup.getString() + ".json";
        return CFG.getDir_CurrTrn() + File.separator + fileName;
    }

    /**
     * Takes the text after the last dash and cuts off the extension, reversing the name built by
     * getFN_Media.
     */
    private static String decodeMediaPortfolioGroupByFileName(String fileName) {
        if (fileName != null && fileName.startsWith("MEDIA-")) {
            String s = fileName.substring(fileName.lastIndexOf('-') + 1);
            return s.substring(0, s.lastIndexOf('.'));
        }
        return null;
    }

    /**
     * Null until init has created the dispatcher.
     */
    public static DisplayDispatcher getDisplayDispatcher() {
        return displayDispatcher;
    }

}
