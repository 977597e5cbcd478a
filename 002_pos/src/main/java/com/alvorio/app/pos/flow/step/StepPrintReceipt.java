/*
 * Builds the printable transaction receipt from the current sale's shopping cart and prints it as
 * one step of the sale flow. On activation the step clears and rebuilds the receipt, raising a
 * change event for each replacement, opens the cash drawer when the receipt has payment rows, and
 * then either finishes at once or starts a print thread with one of two document templates. The
 * step passes itself to the thread as the PrintListener, and its printDone and printFailed
 * callbacks hide the message panel and tell SaleFlow whether the step succeeded or failed. The
 * static createTransReceiptDoc copies transaction, workstation and user data into the receipt. It
 * then builds payment rows, sale item rows, merged tax totals, discounts and reconciliation lines,
 * picks the item layout by transaction type, and blanks all amounts when prices must be hidden.
 */
package com.alvorio.app.pos.flow.step;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.library.AppPOS;
import com.alvorio.app.pos.library.PortfolioSettlementUtils;
import com.alvorio.app.pos.library.PrintListener;
import com.alvorio.app.pos.library.PrintReceiptThread;
import com.alvorio.cl.JvCurrency;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.FtList;
import com.alvorio.dataobject.DOWsLang;
import com.alvorio.entity.dataobject.DOEnt_Product;
import com.alvorio.entity.dataobject.DOEnt_User;
import com.alvorio.entity.dataobject.DOEnt_Workstation;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.CFG;
import com.alvorio.library.OC;
import com.alvorio.snapp.encode.EncReservation;
import com.alvorio.snapp.encode.EncTransaction;
import com.alvorio.ticket.dataobject.DOCurrency;
import com.alvorio.ticket.dataobject.DOMembershipPoint;
import com.alvorio.ticket.dataobject.DOPayment;
import com.alvorio.ticket.dataobject.DOPaymentRecap;
import com.alvorio.ticket.dataobject.DOPerformanceRef;
import com.alvorio.ticket.dataobject.DOPrint_TrnReceipt;
import com.alvorio.ticket.dataobject.DOPrint_TrnReceipt.DOReceiptItemOption;
import com.alvorio.ticket.dataobject.DOPrint_TrnReceipt.DOReceiptItemPerf;
import com.alvorio.ticket.dataobject.DOPrint_TrnReceipt.DOReceiptItemTax;
import com.alvorio.ticket.dataobject.DOPrint_TrnReceipt.DOSaleItemRecap;
import com.alvorio.ticket.dataobject.DOPrint_TrnReceipt.DOTotalModItem;
import com.alvorio.ticket.dataobject.DOProduct;
import com.alvorio.ticket.dataobject.DORightRoot;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem.DOProductOption;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem.DOShopCartItemDetail;
import com.alvorio.ticket.dataobject.DOUnitTax;
import com.alvorio.ticket.dataobject.DOWalletActivity;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNPaymentStatus;
import com.alvorio.ticket.lookup.LkSNPaymentType;
import com.alvorio.ticket.lookup.LkSNProductType;
import com.alvorio.ticket.lookup.LkSNShopCartItemType;
import com.alvorio.ticket.lookup.LkSNTransactionType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One instance serves as both the flow step and the print listener, so the object handed to
 * PrintReceiptThread is the one that receives printDone or printFailed.
 */
public class StepPrintReceipt extends Step implements PrintListener {

    /**
     * Receipt built by the latest activation; it is only replaced through setLastTrnReceipt so
     * that every change raises EVENT_TrnReceiptChanged, and it is null between the clearing and
     * the rebuild in doActivate.
     */
    private DOPrint_TrnReceipt lastReceipt;

    /**
     * Event name dispatched with SaleFlow.class as the source each time lastReceipt is replaced by
     * a different object, including replacement by null.
     */
    public static final String EVENT_TrnReceiptChanged = "EVENT_TrnReceiptChanged";


    @Override
    protected void doActivate() {
        // Base activation runs first; the receipt is then cleared, so listeners see a change to
        // null before the change to the new receipt.
        super.doActivate();
        setLastTrnReceipt(null);
        // The message panel shown here stays up until printDone or printFailed hides it, including
        // the path where printing is skipped.
        FrmMain.getInstance().showMessagePanel();
        FrmMain.getInstance().setMessageText(CFG.getLang().Receipt.PrintingReceipt.getText());
            // The receipt is built before any print decision, so getLastTrnReceipt returns it even
            // when on-demand rights skip printing.
            setLastTrnReceipt(createTransReceiptDoc(SaleFlow.getShopCart()));
            // The drawer opens without waiting whenever the receipt has at least one payment row,
            // whether previous deposits, approved splits, installment, wallet or voucher rows;
            // with none, the drawer stays shut.
            if (!lastReceipt.PaymentList.isEmpty()) {
                AppPOS.cashDrawerAsyncOpen(false);
            }
        // With on-demand-only rights, printing is skipped unless some top-level cart item forces
        // it; printDone is then called directly, so the message panel still closes and the flow
        // still advances.
        if (CFG.getRights().TrnReceiptOnDemandOnly.getBoolean() && !forcePrintReceipt(SaleFlow.getShopCart()))
            printDone();
        else {
            // The payment receipt template is used only when it is configured and the sale is
            // either not a reservation or a reservation whose WishedPayment flag is set; every
            // other case prints with the standard receipt template.
            if ((CFG.getRights().TrnPaymentReceipt_DocTemplateId.getNullString() != null) && (!SaleFlow.isReservation() || SaleFlow.getShopCart().Reservation.WishedPayment.getBoolean()))
                new PrintReceiptThread(CFG.getRights().TrnPaymentReceipt_DocTemplateId.getString(), lastReceipt, this).start();
            else
                new PrintReceiptThread(CFG.getRights().TrnReceipt_DocTemplateId.getString(), lastReceipt, this).start();
        }

    }

    @Override
    public void printDone() {
        // Hiding the panel before reporting keeps it from lingering on screen when SaleFlow moves
        // to the next step.
        FrmMain.getInstance().hideMessagePanel();
        // Reports success whether the receipt was printed or printing was skipped.
        SaleFlow.stepDone(this);
    }

    @Override
    public void printFailed() {
        // Failure only hides the panel and reports to SaleFlow; lastReceipt keeps the built
        // receipt.
        FrmMain.getInstance().hideMessagePanel();
        SaleFlow.stepFailed(this);
    }


    /**
     * Returns null until doActivate has built a receipt, and also during the brief clearing step.
     */
    public DOPrint_TrnReceipt getLastTrnReceipt() {
        return lastReceipt;
    }

    public void setLastTrnReceipt(DOPrint_TrnReceipt lastTrnReceipt) {
        // Compares references, not contents: passing the same object again fires nothing, while a
        // new object with identical content still fires the event.
        if (lastReceipt != lastTrnReceipt) {
            lastReceipt = lastTrnReceipt;
            fireTrnReceiptChange();
        }
    }

    private static void fireTrnReceiptChange() {
        // Static and tied to SaleFlow.class, so listeners subscribe to the flow class, not to a
        // step instance.
        JvEventDispatcher.fire(SaleFlow.class, EVENT_TrnReceiptChanged);
    }

    /**
     * Create a receipt document object from the shopping cart to print
     *
     * @param shopCart The shopping cart used to create the receipt
     * @return the transaction receipt document
     */
    public static DOPrint_TrnReceipt createTransReceiptDoc(DOShopCart shopCart) {
        // The returned receipt is a fresh object that is filled and returned, so callers get a new
        // reference on every call.
        DOPrint_TrnReceipt result = new DOPrint_TrnReceipt();
        // Loads the workstation's wallet deposit product synchronously; its code and name label
        // the single aggregated wallet-deposit line added later.
        DOProduct walletDeposit = ((DOEnt_Product)OC.getSync(DOEnt_Product.class, CFG.getCurrWorkstation().WalletDeposit_ProductId.getString())).Product;
        long chargeToWalletAmount = 0;
        // Sums the subitems of Portfolio items that are charged to the wallet; only one level
        // below Portfolio items is scanned. For example, subitems of 1200 and 800 give
        // chargeToWalletAmount 2000.
        for (DOShopCart.DOShopCartItem item : shopCart.Items) {
            if (item.ShopCartItemType.isLookup(LkSNShopCartItemType.Portfolio)) {
                for (DOShopCart.DOShopCartItem subitem : item.Items) {
                    if (subitem.ChargeToWallet.getBoolean())
                        chargeToWalletAmount += subitem.TotalAmount.getMoney();
                }
            }
        }
        // Previous reservation payments; they raise PaymentTendered and may appear as a single
        // previous-deposits payment row.
        long deposits = 0;
        for (DOPaymentRecap pay : shopCart.Reservation.PaymentList)
            deposits += pay.PaymentAmount.getMoney();

        DOWsLang.DOLangItem lang = CFG.getLang();
        DORightRoot rights = CFG.getRights();
        DOEnt_User.DOUser user = CFG.getCurrUser();
        DOEnt_Workstation.DOWorkstation workstation = CFG.getCurrWorkstation();
        DOEnt_User.DOUser superUser = CFG.getSupUser();

        String walletDepositProductCode = walletDeposit.ProductCode.getString();
        String walletDepositProductName = walletDeposit.ProductName.getString();
        // Transaction
        result.Transaction.assign(shopCart.Transaction);
        // Each U+FFFD character in the configured header becomes a line break, so a one-line
        // rights setting can hold a multi-line header.
        result.Transaction.Header.setString(JvString.replace(rights.TrnReceiptHeader.getString(), "\ufffd", "\n"));
        result.Transaction.TransactionTypeDesc.setString(shopCart.Transaction.TransactionType.getLookupDesc(lang));
        // Builds the displayed serial from license, station serial, fiscal date and transaction
        // serial, the same four values that feed SaleCode and TransactionCode below.
        result.Transaction.TDSSN.setString(SnappUtils.getVisualTDSSN(LkSNEntityType.Transaction,
                shopCart.Transaction.LicenseId,
                shopCart.Transaction.StationSerial,
                shopCart.Transaction.TransactionFiscalDate,
                shopCart.Transaction.TransactionSerial));
        result.Transaction.TransactionDateTime.assign(shopCart.Transaction.TransactionDateTime);
        // Wallet-charged amounts are added back to the totals because they are also listed as a
        // wallet payment; a cart total of 5000 with 2000 charged to the wallet prints TotalAmount
        // 7000, and TotalDue and SubTotal are raised by the same 2000.
        result.Transaction.TotalAmount.setMoney(shopCart.TotalAmount.getMoney() + chargeToWalletAmount);
        result.Transaction.TotalTax.setMoney(shopCart.TotalTax.getMoney());
        result.Transaction.TotalDue.setMoney(shopCart.TotalDue.getMoney() + chargeToWalletAmount);
        result.Transaction.SubTotal.setMoney(shopCart.SubTotal.getMoney() + chargeToWalletAmount);
        result.Transaction.CurrencyRounding.setMoney(shopCart.CurrencyRounding.getMoney());
        result.Transaction.WorkstationCode.setString(workstation.WorkstationCode.getString());
        result.Transaction.WorkstationName.setString(workstation.WorkstationName.getString());
        result.Transaction.LocationCode.setString(workstation.LocationCode.getString());
        result.Transaction.LocationName.setString(workstation.LocationName.getString());
        result.Transaction.OpAreaCode.setString(workstation.OpAreaCode.getString());
        result.Transaction.OpAreaName.setString(workstation.OpAreaName.getString());
        result.Transaction.UserName.assign(user.AccountName);
        result.Transaction.UserCode.assign(user.AccountCode);
        // The super user fields are filled only when a supervisor is present, so otherwise they
        // keep their default values.
        if (superUser != null) {
            result.Transaction.SuperUserName.assign(superUser.AccountName);
            result.Transaction.SuperUserCode.assign(superUser.AccountCode);
        }
        // Tendered starts as cart tender plus previous deposits; the installment and wallet rows
        // below adjust it further.
        result.Transaction.PaymentTendered.setMoney(shopCart.Payments.Tendered.getMoney() + deposits);
        result.Transaction.PaymentBalance.assign(shopCart.Payments.Balance);
        result.Transaction.AccountName.assign(shopCart.AccountName);
        result.Transaction.SaleCodeExt.assign(shopCart.Reservation.SaleCode);
        // SaleCode and TransactionCode are encoded from the same four inputs by two different
        // encoders; the fiscal date is passed as GMT milliseconds.
        result.Transaction.SaleCode.setString(EncReservation.encode(shopCart.Transaction.LicenseId.getInt(),
                shopCart.Transaction.StationSerial.getInt(), shopCart.Transaction.TransactionFiscalDate.getDate2().getGMTInMills(), shopCart.Transaction.TransactionSerial.getInt()));
        result.Transaction.TransactionCode.setString(EncTransaction.encode(shopCart.Transaction.LicenseId.getInt(),
                shopCart.Transaction.StationSerial.getInt(), shopCart.Transaction.TransactionFiscalDate.getDate2().getGMTInMills(), shopCart.Transaction.TransactionSerial.getInt()));

        result.ResOwnerAccount.AccountId.assign(shopCart.AccountId);
        result.ResOwnerAccount.EntityType.assign(shopCart.AccountEntityType);
        result.ResShipAccount.AccountId.assign(shopCart.ShipAccountId);
        // The ship account entity type is set to Person only when a ship account id exists;
        // otherwise it keeps its default.
        if (!shopCart.ShipAccountId.isNull())
            result.ResShipAccount.EntityType.setLkValue(LkSNEntityType.Person);

        // Payments
        result.PaymentList.clear();
        // Previous deposits are listed as one summed row, skipped for sale or ticket voids and
        // cancellations, although they still count in PaymentTendered above.
        if (deposits != 0 && !shopCart.Transaction.TransactionType.isLookup(LkSNTransactionType.SaleVoid, LkSNTransactionType.SaleCancellation, LkSNTransactionType.TicketVoid, LkSNTransactionType.TicketCancellation)) {
            DOPrint_TrnReceipt.DOPaymentRecap pay = result.PaymentList.add();
            pay.PaymentMethodName.setString(CFG.getLang().Payment.PreviousDeposits.getText());
            pay.PaymentAmount.setMoney(deposits);
        }
        // Only Approved splits become payment rows; splits in any other status are not printed.
        for (DOPayment.Split src : shopCart.Payments.SplitList.getItems()) {
            if (src.Status.isLookup(LkSNPaymentStatus.Approved)) {
                DOPrint_TrnReceipt.DOPaymentRecap pay = result.PaymentList.add();
                pay.PaymentType.assign(src.PaymentType);
                pay.PaymentTypeDesc.setString(src.PaymentType.getLkValue().getDescription(lang));
                pay.PaymentStatus.assign(src.Status);
                pay.PaymentStatusDesc.setString(src.Status.getLkValue().getDescription(lang));
                pay.PaymentMethodName.assign(src.PayMethodName);
                pay.PaymentAmount.assign(src.Amount);
                // The exchange rate is copied only for splits in a currency other than the main
                // one, so main-currency rows keep it unset.
                if (!src.CurrencyISO.isSameString(CFG.getMainCurrency().ISOCode))
                    pay.ExchangeRate.assign(src.ExchangeRate);
                // Credit card rows show only the last four digits, for example method name "Card"
                // and number ending 1234 print as "Card (***1234)"; a missing or shorter number
                // prints "Card (***)".
                if (src.PaymentType.isLookup(LkSNPaymentType.CreditCard)) {
                    String payName = src.PayMethodName.getEmptyString() + " (***";
                    if (!src.Detail.CreditCard.CardNumber.isNull() && src.Detail.CreditCard.CardNumber.getString().length() >= 4) {
                        String cardNumber = src.Detail.CreditCard.CardNumber.getString();
                        payName += cardNumber.substring(cardNumber.length() - 4, cardNumber.length()) + ")";
                    } else
                        payName += ")";
                    pay.PaymentMethodName.setString(payName);
                }
                // Foreign currency rows append the amount in the foreign currency and its ISO
                // code; if the currency is not found in configuration, the plain method name
                // remains.
                if (src.PaymentType.isLookup(LkSNPaymentType.ForeignCurrency)) {
                    DOCurrency currency = CFG.findCurrency(src.CurrencyISO.getString());
                    if (currency != null) {
                        JvCurrency formatter = SnappUtils.getJvCurrency(currency, CFG.getRights().DecimalSeparator.getString(), CFG.getRights().ThousandSeparator.getString());
                        String payName = src.PayMethodName.getEmptyString() + " (" + formatter.format(src.CurrencyAmount.getMoney(), false) + " " + src.CurrencyISO.getEmptyString() + ")";
                        pay.PaymentMethodName.setString(payName);
                    }
                }
                // Membership point rows are relabeled with the point name and the formatted point
                // amount, without a currency code; an unknown point type keeps the method name.
                if (src.PaymentType.isLookup(LkSNPaymentType.MembershipPoints)) {
                    DOMembershipPoint memPoint = CFG.findMembershipPoint(src.Detail.MembershipPoint.MembershipPointId.getString());
                    if (memPoint != null) {
                        JvCurrency formatter = SnappUtils.getJvCurrency(memPoint, CFG.getRights().DecimalSeparator.getString(), CFG.getRights().ThousandSeparator.getString());
                        String payName = memPoint.MembershipPointName.getHtmlString() + " (" + formatter.format(src.CurrencyAmount.getMoney(), false) + ")";
                        pay.PaymentMethodName.setString(payName);
                    }
                }
                // Keeps the undecorated method name alongside PaymentMethodName, which may have
                // been rewritten above.
                pay.PaymentMethodNameDet.assign(src.PayMethodName);
            }
        }
        // An issued installment contract appears as an approved payment for the financed amount,
        // and that amount is added to PaymentTendered so tender covers the financed part.
        if (!shopCart.InstallmentContractIssue.InstallmentContractId.isNull()) {
            DOPrint_TrnReceipt.DOPaymentRecap pay = result.PaymentList.add();
            pay.PaymentType.setLkValue(LkSNPaymentType.Installment);
            pay.PaymentTypeDesc.setString(LkSNPaymentType.Installment.getDescription(lang));
            pay.PaymentStatus.setLkValue(LkSNPaymentStatus.Approved);
            pay.PaymentStatusDesc.setString(LkSNPaymentStatus.Approved.getDescription(lang));
            pay.PaymentMethodName.setString(lang.Installment.InstallmentBilling.getText() + " #" + shopCart.InstallmentContractIssue.InstallmentContractCode.getString());
            pay.PaymentAmount.assign(shopCart.InstallmentContractIssue.FinancedAmount);
            result.Transaction.PaymentTendered.setMoney(result.Transaction.PaymentTendered.getMoney() + pay.PaymentAmount.getMoney());
        }
        // A refund with an unsettled balance adds a negative installment row; an unsettled 3000
        // prints as -3000 and lowers PaymentTendered by 3000.
        if (shopCart.InstallmentContractRefund.UnsettledAmount.getMoney() != 0) {
            DOPrint_TrnReceipt.DOPaymentRecap pay = result.PaymentList.add();
            pay.PaymentType.setLkValue(LkSNPaymentType.Installment);
            pay.PaymentTypeDesc.setString(LkSNPaymentType.Installment.getDescription(lang));
            pay.PaymentStatus.setLkValue(LkSNPaymentStatus.Approved);
            pay.PaymentStatusDesc.setString(LkSNPaymentStatus.Approved.getDescription(lang));
            pay.PaymentMethodName.setString(lang.Installment.InstallmentBilling.getText() + " #" + shopCart.InstallmentContractRefund.InstallmentContractCode.getString());
            pay.PaymentAmount.setMoney(-shopCart.InstallmentContractRefund.UnsettledAmount.getMoney());
            result.Transaction.PaymentTendered.setMoney(result.Transaction.PaymentTendered.getMoney() + pay.PaymentAmount.getMoney());
        }
        // The wallet-charged total from the portfolio scan is listed as one Wallet payment,
        // matching the amount added to the totals above.
        if (chargeToWalletAmount != 0) {
            DOPrint_TrnReceipt.DOPaymentRecap pay = result.PaymentList.add();
            pay.PaymentType.setLkValue(LkSNPaymentType.Wallet);
            pay.PaymentTypeDesc.setString(pay.PaymentType.getLookupDesc(lang));
            pay.PaymentStatus.setLkValue(LkSNPaymentStatus.Approved);
            pay.PaymentStatusDesc.setString(pay.PaymentStatus.getLookupDesc(lang));
            pay.PaymentMethodName.assign(pay.PaymentTypeDesc);
            pay.PaymentAmount.setMoney(chargeToWalletAmount);
            result.Transaction.PaymentTendered.setMoney(result.Transaction.PaymentTendered.getMoney() + chargeToWalletAmount);
        }

        // Items
        if (shopCart.Transaction.TransactionType.isLookup(LkSNTransactionType.PortfolioSettlement)) {
            // Consolidated settlement lets PortfolioSettlementUtils fill the portfolio lines, then
            // adds only the non-portfolio items; otherwise the detailed layout lists wallet
            // activity per portfolio.
            if (CFG.getRights().TrnReceiptSettleConsolidate.getBoolean()) {
                PortfolioSettlementUtils.fillConsolidatedReceipt(result);
                for (DOShopCart.DOShopCartItem item : shopCart.Items.getItems()) {
                    if (!item.ShopCartItemType.isLookup(LkSNShopCartItemType.Portfolio))
                        addSaleItem(result, shopCart, item);
                }
            } else
                fillPortfolioSettlementDetailReceipt(shopCart, result);
        } else if (shopCart.Transaction.TransactionType.isLookup(LkSNTransactionType.CreditSettlement)) {
            // Credit settlements list every top-level item; their subitems are not added as
            // separate lines here.
            for (DOShopCart.DOShopCartItem item : shopCart.Items.getItems())
                addSaleItem(result, shopCart, item);
        } else if (shopCart.Transaction.TransactionType.isLookup(LkSNTransactionType.DepositOnAccount)) {
            // Deposit on account prints the tendered amount as the total, due and subtotal, with
            // one synthetic line coded "#ADEPOSIT"; this type also reaches the general item loop
            // below, so its cart items follow that line.
            result.Transaction.TotalAmount.assign(shopCart.Payments.Tendered);
            result.Transaction.TotalDue.assign(result.Transaction.TotalAmount);
            result.Transaction.SubTotal.assign(result.Transaction.TotalAmount);
            DOSaleItemRecap printItem = result.SaleItemList.add();
            printItem.ProductCode.setString("#ADEPOSIT");
            printItem.ProductName.setString(CFG.getLang().Lookup.TransactionType.DepositOnAccount.getText());
            printItem.TotalAmount.assign(result.Transaction.TotalAmount);
            printItem.TotalGrossFull.assign(printItem.TotalAmount);
            printItem.TotalNetFull.assign(printItem.TotalAmount);
            printItem.TotalNetDisc.assign(printItem.TotalAmount);
        }
        // Handles every type except the two settlement types, with one level of subitems each
        // listed as its own line.
        if (!shopCart.Transaction.TransactionType.isLookup(LkSNTransactionType.PortfolioSettlement, LkSNTransactionType.CreditSettlement)) {
            // Accumulator used only to sum wallet deposits across items into one printed line.
            DOShopCartItem walletItem = new DOShopCartItem();
            for (DOShopCart.DOShopCartItem item : shopCart.Items.getItems()) {
                // Items with no product type are printed only when they carry a positive wallet
                // deposit.
                if (item.ProductType.isNull()) {
                    if (item.WalletDeposit.getMoney() > 0)
                        addSaleItem(result, shopCart, item);
                } else {
                    boolean includeItem = true;
                    // For sale voids and cancellations, fee products are left out unless the
                    // reservation is set to include fees in the void.
                    if (shopCart.Transaction.TransactionType.isLookup(LkSNTransactionType.SaleVoid, LkSNTransactionType.SaleCancellation))
                        includeItem = shopCart.Reservation.SaleVoidIncludeFees.getBoolean() ||
                                !item.ProductType.isLookup(LkSNProductType.Fee);
                    if (includeItem)
                        addSaleItem(result, shopCart, item);
                }
                // Subitems are always printed, even when their parent was excluded as a fee.
                for (DOShopCart.DOShopCartItem subitem : item.Items.getItems())
                    addSaleItem(result, shopCart, subitem);

                // Sums each item's wallet deposits into the shared line; items of 500 and 700 give
                // one line of 1200 in unit and total amounts.
                if (item.TotalWalletDeposits.getMoney() != 0) {
                    walletItem.UnitAmount.setMoney(walletItem.UnitAmount.getMoney() + item.TotalWalletDeposits.getMoney());
                    walletItem.UnitGrossFull.setMoney(walletItem.UnitGrossFull.getMoney() + item.TotalWalletDeposits.getMoney());
                    walletItem.TotalAmount.setMoney(walletItem.TotalAmount.getMoney() + item.TotalWalletDeposits.getMoney());
                    walletItem.TotalGrossFull.setMoney(walletItem.TotalGrossFull.getMoney() + item.TotalWalletDeposits.getMoney());
                }
            }
            // The aggregated deposit line is added only when the summed gross is non-zero, with
            // quantity 1 and the wallet deposit product's code and name.
            if (walletItem.TotalGrossFull.getMoney() != 0) {
                walletItem.ProductCode.setString(walletDepositProductCode);
                walletItem.ProductName.setString(walletDepositProductName);
                walletItem.Quantity.setInt(1);
                addSaleItem(result, shopCart, walletItem);
            }
        }

        // Taxes
        HashMap<String, DOReceiptItemTax> taxMap = new HashMap<>();
        // Taxes for items and one level of subitems are merged by tax id into one receipt-level
        // list, whatever the transaction type or item layout.
        for (DOShopCart.DOShopCartItem item : shopCart.Items.getItems()) {
            addSaleTaxes(result.TaxList, taxMap, item);
            for (DOShopCart.DOShopCartItem subItem : item.Items.getItems())
                addSaleTaxes(result.TaxList, taxMap, subItem);
        }
        // Total discount
        long totalDiscount = 0;
        // The discount total covers top-level items and their direct subitems only.
        for (DOShopCart.DOShopCartItem item : shopCart.Items.getItems()) {
            totalDiscount += item.TotalDiscount.getMoney();
            for (DOShopCart.DOShopCartItem subItem : item.Items.getItems())
                totalDiscount += subItem.TotalDiscount.getMoney();
        }
        result.Transaction.TotalDiscount.setMoney(totalDiscount);
        // Total amount modifications
        if (shopCart.Transaction.TransactionType.isLookup(LkSNTransactionType.SaleVoid, LkSNTransactionType.SaleCancellation)) {
            // For voids and cancellations, any gap between the due amount and subtotal plus tax
            // prints as a reconciliation line; due -10000, subtotal -9000 and tax -800 give -200.
            long reconcileAmount = shopCart.TotalDue.getMoney() - shopCart.SubTotal.getMoney() - shopCart.TotalTax.getMoney();
            if (reconcileAmount != 0) {
                DOTotalModItem item = result.TotalModList.add();
                item.Caption.setString(lang.Payment.PaymentsReconciliation.getText());
                item.Amount.setMoney(reconcileAmount);
            }
        }
        // Hide prices
        if (rights.HidePricesTransactionTypes.contains(shopCart.Transaction.TransactionType.getInt()) || shopCart.HidePriceVisibility.getBoolean()) {
            // Existing payment rows keep their labels but lose their amounts.
            for (DOPrint_TrnReceipt.DOPaymentRecap payItem : result.PaymentList.getItems())
                payItem.PaymentAmount.setValue(null);
            // Voucher redemptions then get one amount-free row per voucher item, labeled with the
            // voucher code, so the receipt still shows which vouchers were used.
            if (shopCart.Transaction.TransactionType.isLookup(LkSNTransactionType.VoucherRedeem)) {
                for (DOShopCartItem voucherItem : shopCart.Items.getItems()) {
                    if (voucherItem.ShopCartItemType.isLookup(LkSNShopCartItemType.Voucher)) {
                        DOPrint_TrnReceipt.DOPaymentRecap payItem = result.PaymentList.add();
                        payItem.PaymentType.setLkValue(LkSNPaymentType.Voucher);
                        payItem.PaymentTypeDesc.setString(LkSNPaymentType.Voucher.getDescription(lang) + ": " + voucherItem.Voucher.VoucherCode.getString());
                        payItem.PaymentStatus.setLkValue(LkSNPaymentStatus.Approved);
                        payItem.PaymentStatusDesc.setString(LkSNPaymentStatus.Approved.getDescription(lang));
                        payItem.PaymentMethodName.assign(payItem.PaymentTypeDesc);
                    }
                }
            }
            for (DOSaleItemRecap saleItem : result.SaleItemList.getItems()) {
                saleItem.UnitAmount.setValue(null);
                saleItem.UnitTax.setValue(null);
                saleItem.UnitDiscount.setValue(null);
                saleItem.UnitGrossFull.setValue(null);
                saleItem.UnitNetFull.setValue(null);
                saleItem.UnitNetDisc.setValue(null);
                saleItem.TotalAmount.setValue(null);
                saleItem.TotalTax.setValue(null);
                saleItem.TotalDiscount.setValue(null);
                saleItem.TotalGrossFull.setValue(null);
                saleItem.TotalNetFull.setValue(null);
                saleItem.TotalNetDisc.setValue(null);
            }
            // The receipt-level tax list is removed entirely, while each sale item's own TaxList
            // is left in place.
            result.TaxList.clear();
            result.Transaction.TotalAmount.setValue(null);
            result.Transaction.TotalTax.setValue(null);
            result.Transaction.TotalDue.setValue(null);
            result.Transaction.SubTotal.setValue(null);
            result.Transaction.PaymentTendered.setValue(null);
            result.Transaction.PaymentBalance.setValue(null);
        }
        // Survey metadata is copied last, so the hidden-price branch never touches it.
        result.Transaction.SaleMetaDataList.assign(shopCart.SaleSurveyMetaDataList);
        return result;
    }

    /**
     * Each item detail with its own unit taxes counts once and takes one unit off the quantity
     * left for item-level taxes; quantity 3 with one such detail adds its detail taxes once and
     * the item's unit taxes twice.
     */
    private static void addSaleTaxes(FtList<DOReceiptItemTax> result, HashMap<String, DOReceiptItemTax> taxMap, DOShopCartItem item) {
        int quantity = item.Quantity.getInt();
        for (DOShopCartItemDetail detail : item.ItemDetailList.getItems()) {
            if (!detail.DetailUnitTaxList.isEmpty()) {
                quantity--;
                for (DOUnitTax unitTax : detail.DetailUnitTaxList.getItems())
                    addSaleTax(result, taxMap, unitTax, 1);
            }
        }
        for (DOUnitTax unitTax : item.UnitTaxList.getItems())
            addSaleTax(result, taxMap, unitTax, quantity);
    }

    private static void addSaleTax(FtList<DOReceiptItemTax> result, HashMap<String, DOReceiptItemTax> taxMap, DOUnitTax unitTax, int quantity) {
        // Taxes are merged by TaxId; the first occurrence appends a zeroed entry to the list and
        // records it in the map, so list order follows first appearance.
        DOReceiptItemTax tax = taxMap.get(unitTax.TaxId.getString());
        if (tax == null) {
            tax = result.add();
            tax.TaxName.assign(unitTax.TaxName);
            tax.TaxAmount.setMoney(0);
            taxMap.put(unitTax.TaxId.getString(), tax);
        }
        // Adds the per-unit tax times the quantity, for example 150 times 3 gives 450.
        tax.TaxAmount.setMoney(tax.TaxAmount.getMoney() + unitTax.TaxAmount.getMoney() * quantity);
    }

    /**
     * Copies one cart item into a new sale line with its amounts, first performance, options and
     * merged taxes, and flips quantity and total for voids and cancellations.
     */
    private static void addSaleItem(DOPrint_TrnReceipt result, DOShopCart shopCart, DOShopCart.DOShopCartItem cartItem) {
        DOPrint_TrnReceipt.DOSaleItemRecap printItem = result.SaleItemList.add();
        printItem.ProductCode.assign(cartItem.ProductCode);
        printItem.ProductName.assign(cartItem.ProductName);
        printItem.ProductNameITL.assign(cartItem.ProductNameITL);
        printItem.UnitAmount.assign(cartItem.UnitAmount);
        printItem.UnitTax.assign(cartItem.UnitTax);
        printItem.UnitDiscount.assign(cartItem.UnitDiscount);
        printItem.UnitGrossFull.assign(cartItem.UnitGrossFull);
        printItem.UnitNetFull.assign(cartItem.UnitNetFull);
        printItem.UnitNetDisc.assign(cartItem.UnitNetDisc);
        printItem.Quantity.assign(cartItem.Quantity);
        printItem.TotalAmount.assign(cartItem.TotalAmount);
        printItem.TotalTax.assign(cartItem.TotalTax);
        printItem.TotalDiscount.assign(cartItem.TotalDiscount);
        // Wallet deposits are taken out of the gross total, since they are printed on their own
        // line; gross 5000 with deposits 1200 prints 3800.
        if (cartItem.TotalWalletDeposits.getMoney() != 0)
            printItem.TotalGrossFull.setMoney(cartItem.TotalGrossFull.getMoney() - cartItem.TotalWalletDeposits.getMoney());
        else
            printItem.TotalGrossFull.assign(cartItem.TotalGrossFull);
        printItem.TotalNetFull.assign(cartItem.TotalNetFull);
        printItem.TotalNetDisc.assign(cartItem.TotalNetDisc);

        // Only the first performance fills the line's event, location and time fields; all
        // performances are listed later in PerformanceList.
        if (!cartItem.PerformanceList.isEmpty()) {
            DOPerformanceRef cartPerf = cartItem.PerformanceList.getItem(0);
            printItem.PerformanceDateTime.assign(cartPerf.DateTimeFrom);
            printItem.PerformanceDateTimeTo.assign(cartPerf.DateTimeTo);
            printItem.PerformanceResourceDesc.assign(cartPerf.MainResourceEntityName);
            printItem.EventCode.assign(cartPerf.EventCode);
            printItem.EventName.assign(cartPerf.EventName);
            printItem.EventNameITL.assign(cartPerf.EventNameITL);
            printItem.LocationCode.assign(cartPerf.LocationCode);
            printItem.LocationName.assign(cartPerf.LocationName);
            // The duration is set only when both ends exist, in whole minutes; 14:00 to 15:30
            // gives 90.
            if (!cartPerf.DateTimeFrom.isNull() && !cartPerf.DateTimeTo.isNull()) {
                long from = cartPerf.DateTimeFrom.getDate2().getGMTInMills();
                long to = cartPerf.DateTimeTo.getDate2().getGMTInMills();
                printItem.PerformanceDurationMins.setInt((int) ((to - from) / 60000));
            }
        }

        // Builds comma-separated option strings: the first option finds the field null and sets it
        // empty, and later ones append ", " first, so "Large" and "Red" give "Large, Red".
        for (DOProductOption option : cartItem.OptionList.getItems()) {
            printItem.OptionsDesc.setString((printItem.OptionsDesc.isNull() ? "" : printItem.OptionsDesc.getString() + ", "));
            printItem.OptionsName.setString((printItem.OptionsName.isNull() ? "" : printItem.OptionsName.getString() + ", "));
            printItem.OptionsDescITL.setString((printItem.OptionsDescITL.isNull() ? "" : printItem.OptionsDescITL.getString() + ", "));
            printItem.OptionsNameITL.setString((printItem.OptionsNameITL.isNull() ? "" : printItem.OptionsNameITL.getString() + ", "));

            String desc = option.AttributeItemName.getString();
            // The extended name replaces the plain name only when the option asks for it and the
            // extended name is non-null.
            if (option.ShowNameExt.getBoolean() && (option.AttributeItemNameExt.getNullString() != null))
                desc = option.AttributeItemNameExt.getString();

            // The translated name falls back to the plain name, and the translated description
            // falls back to that translated name.
            String nameITL = option.AttributeItemName.getString();
            if (!option.AttributeItemNameITL.isNull())
                nameITL = option.AttributeItemNameITL.getString();

            String descITL = nameITL;
            if (!option.AttributeItemDescITL.isNull())
                descITL = option.AttributeItemDescITL.getString();

            printItem.OptionsDesc.setString(printItem.OptionsDesc.getString() + desc);
            printItem.OptionsName.setString(printItem.OptionsName.getString() + option.AttributeItemName.getString());
            printItem.OptionsNameITL.setString(printItem.OptionsNameITL.getEmptyString() + nameITL);
            printItem.OptionsDescITL.setString(printItem.OptionsDescITL.getEmptyString() + descITL);
        }
        // Only Quantity and TotalAmount change sign for voids and cancellations; unit amounts,
        // tax, discount and the gross and net totals keep the cart's signs.
        if (shopCart.Transaction.TransactionType.isLookup(LkSNTransactionType.SaleVoid, LkSNTransactionType.SaleCancellation)) {
            printItem.Quantity.setInt(printItem.Quantity.getInt() * -1);
            printItem.TotalAmount.setMoney(printItem.TotalAmount.getMoney() * -1);
        }
        for (DOPerformanceRef itemPerf : cartItem.PerformanceList) {
            DOReceiptItemPerf perf = printItem.PerformanceList.add();
            perf.EventCode.assign(itemPerf.EventCode);
            perf.EventName.assign(itemPerf.EventName);
            perf.EventNameITL.assign(itemPerf.EventNameITL);
            perf.DateTimeFrom.assign(itemPerf.DateTimeFrom);
            perf.DateTimeTo.assign(itemPerf.DateTimeTo);
        }
        for (DOProductOption itemOption : cartItem.OptionList) {
            DOReceiptItemOption option = printItem.OptionList.add();
            option.AttributeItemCode.assign(itemOption.AttributeItemCode);
            option.AttributeItemName.assign(itemOption.AttributeItemName);
            option.AttributeItemNameExt.assign(itemOption.AttributeItemNameExt);
            option.AttributeItemNameITL.assign(itemOption.AttributeItemNameITL);
            option.AttributeItemDescITL.assign(itemOption.AttributeItemDescITL);
            option.OptionalPrice.assign(itemOption.OptionalPrice);
        }
        // A fresh map per item keeps this line's tax totals separate from the receipt-level
        // totals, while still merging the item's own taxes with those of its direct subitems.
        HashMap<String, DOReceiptItemTax> taxMap = new HashMap<>();
        addSaleTaxes(printItem.TaxList, taxMap, cartItem);
        for (DOShopCart.DOShopCartItem subItem : cartItem.Items.getItems())
            addSaleTaxes(printItem.TaxList, taxMap, subItem);
    }

    /**
     * For each cart item, adds a header line, then any wallet activity, then the item's children,
     * all appended in order to the receipt's sale list.
     */
    private static void fillPortfolioSettlementDetailReceipt(DOShopCart shopCart, DOPrint_TrnReceipt receipt) {
        for (DOShopCartItem item : shopCart.Items.getItems()) {
            // The header line is added before the portfolio check; for non-portfolio items it is
            // filled by copying the whole cart item.
            DOSaleItemRecap pfItem = receipt.SaleItemList.add();
            if (!item.Portfolio.PortfolioId.isNull()) {
                // Portfolio headers start with "* " and show the account name, or the
                // anonymous-account text when the portfolio has no account.
                pfItem.ProductName.setString("* " + (item.Portfolio.AccountId.isNull() ? CFG.getLang().Account.AnonymousAccount.getText(): item.Portfolio.AccountName.getString()));
                ArrayList<DOWalletActivity> list = SaleFlow.getWalletActivity(item.Portfolio.PortfolioId.getString());
                for (DOWalletActivity activityDO : list) {
                    // Ticket usage becomes a one-unit, tax-free line with the activity amount
                    // sign-flipped, so an activity of -1500 prints 1500 in every unit and total
                    // field.
                    if (activityDO.EntityType.isLookup(LkSNEntityType.TicketUsage)) {
                        DOSaleItemRecap rcpItem = receipt.SaleItemList.add();
                        rcpItem.ProductName.setString(activityDO.TicketUsage.EventName.getString());
                        rcpItem.Quantity.setInt(1);
                        rcpItem.UnitAmount.setMoney(activityDO.Amount.getMoney() * -1);
                        rcpItem.UnitTax.setMoney(0);
                        rcpItem.UnitDiscount.setMoney(0);
                        rcpItem.UnitGrossFull.setMoney(rcpItem.UnitAmount.getMoney());
                        rcpItem.UnitNetFull.setMoney(rcpItem.UnitAmount.getMoney());
                        rcpItem.UnitNetDisc.setMoney(rcpItem.UnitAmount.getMoney());
                        rcpItem.TotalAmount.setMoney(rcpItem.UnitAmount.getMoney());
                        rcpItem.TotalTax.setMoney(0);
                        rcpItem.TotalDiscount.setMoney(0);
                        rcpItem.TotalGrossFull.setMoney(rcpItem.TotalAmount.getMoney());
                        rcpItem.TotalNetFull.setMoney(rcpItem.TotalAmount.getMoney());
                        rcpItem.TotalNetDisc.setMoney(rcpItem.TotalAmount.getMoney());
                        rcpItem.PerformanceDateTime.assign(activityDO.LogDateTime);
                    } else {
                        DOSaleItemRecap trnItem = receipt.SaleItemList.add();
                        // Changes the display format on the activity object itself so the title
                        // shows the activity code and a short time.
                        activityDO.LogDateTime.setDisplayFormat(VgsDef.ShortTimeFormat);
                        trnItem.ProductName.setString(activityDO.EntityCode.getString() + " - " + activityDO.LogDateTime.getDisplayText());
                        long total = 0;
                        for (DOWalletActivity.DOWalletSaleItem siDO : activityDO.Transaction.SaleItemList.getItems()) {
                            // Wallet deposit lines coded "#WDEPOSIT" that belong to this same
                            // portfolio have every amount negated; all other sale items keep their
                            // signs.
                            int mult = siDO.ProductCode.isSameString("#WDEPOSIT") && siDO.PortfolioId.isSameString(item.Portfolio.PortfolioId) ? -1 : 1;
                            DOSaleItemRecap siItem = receipt.SaleItemList.add();
                            siItem.assign(siDO);
                            siItem.UnitAmount.setMoney(siItem.UnitAmount.getMoney() * mult);
                            siItem.UnitTax.setMoney(siItem.UnitTax.getMoney() * mult);
                            siItem.UnitDiscount.setMoney(siItem.UnitDiscount.getMoney() * mult);
                            siItem.UnitGrossFull.setMoney(siItem.UnitGrossFull.getMoney() * mult);
                            siItem.UnitNetFull.setMoney(siItem.UnitNetFull.getMoney() * mult);
                            siItem.UnitNetDisc.setMoney(siItem.UnitNetDisc.getMoney() * mult);
                            siItem.TotalAmount.setMoney(siItem.TotalAmount.getMoney() * mult);
                            siItem.TotalTax.setMoney(siItem.TotalTax.getMoney() * mult);
                            siItem.TotalDiscount.setMoney(siItem.TotalDiscount.getMoney() * mult);
                            siItem.TotalGrossFull.setMoney(siItem.TotalGrossFull.getMoney() * mult);
                            siItem.TotalNetFull.setMoney(siItem.TotalNetFull.getMoney() * mult);
                            siItem.TotalNetDisc.setMoney(siItem.TotalNetDisc.getMoney() * mult);
                            total += siItem.TotalAmount.getMoney();
                        }
                        // Whatever part of the transaction the wallet activity does not cover
                        // prints as other payments; sale items totalling 4000 with an activity
                        // amount of -2500 give (4000 - 2500) * -1 = -1500, and a zero result adds
                        // no line.
                        long otherPayments = (total + activityDO.Amount.getMoney()) * -1;
                        if (otherPayments != 0) {
                            DOSaleItemRecap opItem = receipt.SaleItemList.add();
                            opItem.ProductName.setString(CFG.getLang().Payment.OtherPayments.getText());
                            opItem.TotalAmount.setMoney(otherPayments);
                            opItem.TotalGrossFull.setMoney(otherPayments);
                            opItem.TotalNetFull.setMoney(otherPayments);
                            opItem.TotalNetDisc.setMoney(otherPayments);
                        }
                    }
                }
            } else
                pfItem.assign(item);
            // Children of every item are copied whole as separate lines after that item's header
            // and activity lines.
            for (DOShopCartItem child : item.Items.getItems()) {
                DOSaleItemRecap siItem = receipt.SaleItemList.add();
                siItem.assign(child);
            }
        }
    }

    /**
     * Returns true as soon as one top-level item requires a printed receipt; subitems are not
     * checked, and an empty cart returns false.
     */
    private boolean forcePrintReceipt(DOShopCart shopCart) {
        for (DOShopCartItem item : shopCart.Items) {
            if (item.ForceReceiptPrint.getBoolean())
                return true;
        }
        return false;
    }
}
