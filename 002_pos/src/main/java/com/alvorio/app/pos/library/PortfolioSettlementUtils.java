/*
 * Builds a portfolio settlement summary from a shared map keyed by portfolio id. Each entry holds
 * wallet activity loaded in the background and the child items of the matching portfolio line in
 * the cart. refreshPortfolioSettlementData syncs the map with the cart under its write lock: it
 * creates entries, starting a background load for each new id, and drops ids no longer in the
 * cart. Removals and finished loads fire EVENT_PortfolioSettlementMapChanged. getGroups reads the
 * map under its read lock and folds activity and extras into groups of items, which
 * fillConsolidatedReceipt prints as grouped lines plus taxes. fillDetailedReceipt instead prints
 * each activity and extra item of a map the caller passes in.
 */
package com.alvorio.app.pos.library;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvLockMap;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.library.LOG;
import com.alvorio.ticket.dataobject.DODiscount;
import com.alvorio.ticket.dataobject.DOPrint_TrnReceipt;
import com.alvorio.ticket.dataobject.DOPromoRule;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.dataobject.DOUnitTax;
import com.alvorio.ticket.dataobject.DOWalletActivity;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNShopCartItemType;
import com.alvorio.ticket.lookup.LkSNTransactionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PortfolioSettlementUtils
{
    /**
     * Shared state, from portfolio id to its bean. refresh holds writeLock and getGroups holds
     * readLock, while the background search updates beans inside a synchronized block on this same
     * object.
     */
    private static final JvLockMap<String, PortfolioBean> mapPortfolioSettlement = new JvLockMap<String, PortfolioBean>();
    
    /**
     * Fired with a null source when refresh removes entries or a background activity load ends, so
     * listeners can rebuild the summary.
     */
    public static final String EVENT_PortfolioSettlementMapChanged = "EVENT_PortfolioSettlement";
    
    /**
     * Fixed group codes for pay-per-use ticket usage, cart extras, discounts and taxes. Wallet
     * sale rows use their print group id as group code instead, and TAX groups go to the receipt's
     * tax list rather than its item lines.
     */
    public static final String GROUP_CODE_PayPerUse = "PPU";
    public static final String GROUP_CODE_Extra     = "EXTRA";
    public static final String GROUP_CODE_Discount  = "DISCOUNT";
    public static final String GROUP_CODE_Tax       = "TAX";
    
    /**
     * Per-portfolio data. activity stays null until the background search sets it, and extra stays
     * null until the cart shows child items for that portfolio.
     */
    public static class PortfolioBean
    {
        // elenco attività con lo stesso numero carta di pagamento
        public ArrayList<DOWalletActivity> activity = null;
        
        // elenco items intriseci al regolamento (solo per l'evento corrente e di norma senza movimenti di portafoglio)
        public ArrayList<DOShopCart.DOShopCartItem> extra = null;
    }
    
    /**
     * One summary group. quantity and total are running sums over every row added to it, and items
     * holds one entry per item code, in the order the codes are first met.
     */
    public static class GroupBean
    {
        public String code;
        public String name;
        public int    quantity;
        public long   total;
        public final ArrayList<ItemBean> items = new ArrayList<ItemBean>();
    }
    
    /**
     * One summary line. Its unit values are fixed when the item is created, and its totals sum
     * every row with the same code in the same group.
     */
    public static class ItemBean
    {
        public String code;
        public String name;
        
        public int    quantity;
        public long   unitAmount;
        public long   unitGrossFull;
        public long   unitNetFull;
        public long   unitNetDisc;
        public long   totalAmount;
        public long   totalGrossFull;
        public long   totalNetFull;
        public long   totalNetDisc;
    }
    
    /**
     * Linear search that returns the first group whose code matches, or null so the caller creates
     * the group.
     */
    private static GroupBean findGroup(ArrayList<GroupBean> groups, String code)
    {
        for (GroupBean gb : groups)
        {
            if (JvString.isSameString(gb.code, code))
            {
                return gb;
            }
        }
        
        return null;
    }
    
    /**
     * Same lookup as findGroup, over one group's items; null means the code is not there yet.
     */
    private static ItemBean findItem(ArrayList<ItemBean> items, String code)
    {
        for (ItemBean ib : items)
        {
            if (JvString.isSameString(ib.code, code))
            {
                return ib;
            }
        }
        
        return null;
    }
    
    /**
     * Adds a wallet sale row with every amount multiplied by mult: 1, or -1 for a deposit to the
     * same portfolio. Quantity is added as is, not times mult. The group total sums TotalGrossFull
     * while the item's totalAmount sums TotalAmount, so the two can differ. For example, a row of
     * quantity 2 with TotalGrossFull 500 and mult -1 adds 2 to quantity and -500 to the group
     * total.
     */
    private static void addItem(ArrayList<GroupBean> groups, String groupCode, String groupName, DOWalletActivity.DOWalletSaleItem wsi, int mult)
    {
        GroupBean gb = findGroup(groups, groupCode);
        if (gb == null)
        {
            gb = createGroup(groupCode, groupName);
            groups.add(gb);
        }
        
        gb.quantity += wsi.Quantity.getInt();
        gb.total += wsi.TotalGrossFull.getMoney() * mult;
        
        ItemBean ib = findItem(gb.items, wsi.ProductCode.getString());
        if (ib == null)
        {
            ib = createItem(wsi, mult);
            gb.items.add(ib);
        }
        
        ib.quantity += wsi.Quantity.getInt();
        ib.totalAmount += wsi.TotalAmount.getMoney() * mult;
        ib.totalGrossFull += wsi.TotalGrossFull.getMoney() * mult;
        ib.totalNetDisc += wsi.TotalNetDisc.getMoney() * mult;
        ib.totalNetFull += wsi.TotalNetFull.getMoney() * mult;
    }
    
    /**
     * Adds a row given as plain values. The same amount goes to the group total and to all four
     * item totals, so for these groups the consolidated receipt prints no other-payments line.
     * unitAmount only sets the unit values of a new item.
     */
    private static void addItem(ArrayList<GroupBean> groups, String groupCode, String groupName, String itemCode, String itemName, int quantity, long unitAmount, long amount, long unitTax)
    {
        GroupBean gb = findGroup(groups, groupCode);
        if (gb == null)
        {
            gb = createGroup(groupCode, groupName);
            groups.add(gb);
        }
        
        gb.quantity += quantity;
        gb.total += amount;
        
        ItemBean ib = findItem(gb.items, itemCode);
        if (ib == null)
        {
            ib = createItem(itemCode, itemName, unitAmount);
            gb.items.add(ib);
        }
        
        if (JvString.isSameText(groupCode, GROUP_CODE_Discount))
        {
            // nel caso di sconto, la quantita' non deve sommarsi, poiche' in quanto tale nel carrello e' rappresentata da 1 riga
            
            ib.quantity = 1;
        }
        else
        {
            // Other groups sum quantities; for example, two extra rows of 3 and 2 with the same
            // code give 5.
            ib.quantity += quantity;
        }

        ib.totalAmount += amount;
        ib.totalGrossFull += amount;
        ib.totalNetDisc += amount;
        ib.totalNetFull += amount;
    }
    
    private static GroupBean createGroup(String groupCode, String groupName)
    {
        GroupBean gb = new GroupBean();
        gb.code = groupCode;
        gb.name = groupName;
        gb.total = 0;
        
        return gb;
    }
    
    /**
     * Unit values come from this first row times the multiplier, and later rows with the same code
     * do not update them. Totals start at zero and are filled in by addItem.
     */
    private static ItemBean createItem(DOWalletActivity.DOWalletSaleItem wsi, int multiplier)
    {
        ItemBean ib = new ItemBean();
        ib.code = wsi.ProductCode.getString();
        ib.name = wsi.ProductName.getString();
        ib.unitAmount = wsi.UnitAmount.getMoney() * multiplier;
        ib.unitGrossFull = wsi.UnitGrossFull.getMoney() * multiplier;
        ib.unitNetFull = wsi.UnitNetFull.getMoney() * multiplier;
        ib.unitNetDisc = wsi.UnitNetDisc.getMoney() * multiplier;
        ib.totalAmount = 0;
        ib.totalGrossFull = 0;
        ib.totalNetFull = 0;
        ib.totalNetDisc = 0;
        
        return ib;
    }
    
    /**
     * All four unit values are set to the one given unitAmount.
     */
    private static ItemBean createItem(String itemCode, String itemName, long unitAmount)
    {
        ItemBean ib = new ItemBean();
        ib.code = itemCode;
        ib.name = itemName;
        ib.unitAmount = unitAmount;
        ib.unitGrossFull = unitAmount;
        ib.unitNetFull = unitAmount;
        ib.unitNetDisc = unitAmount;
        ib.totalAmount = 0;
        ib.totalGrossFull = 0;
        ib.totalNetFull = 0;
        ib.totalNetDisc = 0;
        
        return ib;
    }
    
    /**
     * Builds a fresh list under the read lock on every call, walking each entry's activity and
     * then its extras. An entry whose background search has not finished yet contributes only its
     * extras.
     */
    public static ArrayList<GroupBean> getGroups()
    {
        ArrayList<GroupBean> groups = new ArrayList<GroupBean>();
        
        mapPortfolioSettlement.readLock();
        try
        {
            for (Map.Entry<String, PortfolioBean> entry : mapPortfolioSettlement.entrySet())
            {
                PortfolioBean pb = entry.getValue();
                
                if (pb.activity != null)
                {
                    // aggiunge dati da attivita' di portafoglio storiche (relative ad eventi gia' inseriti nel carrello)
                    
                    for (DOWalletActivity activityDO : pb.activity)
                    {
                        // A ticket usage becomes a pay-per-use line per event, with quantity 1 and
                        // the negated activity amount; for example, Amount -300 gives 300.
                        if (activityDO.EntityType.isLookup(LkSNEntityType.TicketUsage))
                        {
                            addItem(groups, GROUP_CODE_PayPerUse, CFG.getLang().Lookup.TransactionType.PayPerUse.getText(), activityDO.TicketUsage.EventId.getString(), activityDO.TicketUsage.EventName.getString(), 1, 0, activityDO.Amount.getMoney() * (-1), 0);
                        }
                        else
                        {
                            // Every other activity is read through the sale rows of its
                            // transaction.
                            for (DOWalletActivity.DOWalletSaleItem siDO : activityDO.Transaction.SaleItemList.getItems())
                            {
                                // esclude il calcolo dell'arrotondamento - verra' aggiornato al totale il valore esatto di ogni attivita' (tuttavia la somma potrebbe
                                // risultare diversa, con arrotondamento per eccesso, rispetto al totale reale) 
                                
                                if (!siDO.ProductCode.isSameString("#DISCROUND") || siDO.UnitGrossFull.getMoney() != 0)
                                {
                                    // Reached for every row except a #DISCROUND one whose
                                    // UnitGrossFull is zero.
                                    int mult = 1;
                                    if (siDO.ProductCode.isSameString("#WDEPOSIT") && siDO.PortfolioId.isSameString(entry.getKey()))
                                    {
                                        // solo se coincide con l'id di portafoglio ricercato, puo' essere un'effettiva ricarica del portafoglio: in tal caso, dal calcolo del 
                                        // riepilogo, deve essere riaggiunta; gli altri non devono esserlo, poiche' si tratta di spese e non di regolamenti (quindi, di norma, non
                                        // essendoci a riferimento il portafoglio in questione, non occorre un filtro simile)
                                        
                                        mult = -1;
                                    }
                                    
                                    // The row goes into its print group; the row's print group
                                    // name is used only when it creates that group.
                                    addItem(groups, siDO.PrintGroupId.getString(), siDO.PrintGroupName.getString(), siDO, mult);
        
                                    // Each unit tax is summed into the TAX group per tax code as
                                    // TaxAmount times the row quantity; for example, 20 on a row
                                    // of 3 adds 60.
                                    for (DOUnitTax taxDO : siDO.UnitTaxList.getItems())
                                    {
                                        addItem(groups, GROUP_CODE_Tax, CFG.getLang().Common.Tax.getText(), taxDO.TaxCode.getString(), taxDO.TaxName.getString(), 1, 0, taxDO.TaxAmount.getMoney() * siDO.Quantity.getInt(), 0);
                                    }
                                }
                                
                                // Discounts are read even for a skipped #DISCROUND row, because
                                // this loop sits outside the filter above.
                                for (DODiscount discDO : siDO.UnitDiscountList.getItems())
                                {
                                    // Discount lines are grouped by the promo rule's product code,
                                    // and a discount whose rule the cart controller cannot find is
                                    // left out. The amount is DiscountAmount times quantity,
                                    // negated; for example, 50 on a row of 2 gives -100.
                                    DOPromoRule promo = SaleFlow.shopCartController.getPromoRule(discDO.PromoProductId.getString());
                                    if (promo != null)
                                    {
                                        addItem(groups, GROUP_CODE_Discount, CFG.getLang().Product.Discounts.getText(), promo.ProductCode.getString(), promo.ProductName.getString(), 1, 0, discDO.DiscountAmount.getMoney() * siDO.Quantity.getInt() * (-1), 0);
                                    }
                                }
                            }
                        }
                    }
                }
                
                if (pb.extra != null)
                {
                    // aggiunge dati da articoli immessi a riferimento del portafoglio (acquinsisce i dati dal carrello corrente)
                    
                    for (DOShopCart.DOShopCartItem itemDO : pb.extra)
                    {
                        // Extras keep their cart quantity and TotalAmount, with a unit amount of
                        // 0.
                        addItem(groups, GROUP_CODE_Extra, CFG.getLang().Common.Extra.getText(), itemDO.ProductCode.getString(), itemDO.ProductName.getString(), itemDO.Quantity.getInt(), 0, itemDO.TotalAmount.getMoney(), itemDO.UnitTax.getMoney());
                    }
                }
            }
        }
        finally
        {
            // Released in finally, so a failure while reading rows does not leave the read lock
            // held and block refresh.
            mapPortfolioSettlement.readUnlock();
        }
        
        return groups;
    }
    
    /**
     * Writes the summary from getGroups into the receipt. Each TAX item becomes a tax entry. Every
     * other group becomes a "*** name" header, then one line per item, then an other-payments line
     * when needed.
     */
    public static void fillConsolidatedReceipt(DOPrint_TrnReceipt receipt)
    {
        ArrayList<GroupBean> groups = getGroups();
        
        for (GroupBean gb : groups)
        {
            // The code is compared ignoring case, and a group with a null code goes to the item
            // lines.
            if (gb.code != null && gb.code.equalsIgnoreCase(GROUP_CODE_Tax))
            {
                for (ItemBean ib : gb.items)
                {
                    DOPrint_TrnReceipt.DOReceiptItemTax tax = receipt.TaxList.add();
                    tax.TaxName.setString(ib.name);
                    tax.TaxAmount.setMoney(ib.totalAmount);
                }
            }
            else
            {
                DOPrint_TrnReceipt.DOSaleItemRecap grItem = receipt.SaleItemList.add();
                grItem.ProductName.setString("*** " + JvString.getEmpty(gb.name));
                
                long total = 0; 
                
                for (ItemBean ib : gb.items)
                {
                    DOPrint_TrnReceipt.DOSaleItemRecap siItem = receipt.SaleItemList.add();
                    
                    siItem.ProductName.setString(JvString.getEmpty(ib.name));
                    siItem.ProductCode.setString(JvString.getEmpty(ib.code));
                    siItem.Quantity.setInt(ib.quantity);
                    siItem.UnitAmount.setMoney(ib.unitAmount);
                    siItem.UnitGrossFull.setMoney(ib.unitGrossFull);
                    siItem.UnitNetFull.setMoney(ib.unitNetFull);
                    siItem.UnitNetDisc.setMoney(ib.unitNetDisc);
                    siItem.TotalAmount.setMoney(ib.totalAmount);
                    siItem.TotalGrossFull.setMoney(ib.totalGrossFull);
                    siItem.TotalNetFull.setMoney(ib.totalNetFull);
                    siItem.TotalNetDisc.setMoney(ib.totalNetDisc);
    
                    // Sums the items' totalAmount, read back from the line just filled.
                    total += siItem.TotalAmount.getMoney();
                }
                
                // e.g. item totals 1000 and group total 600 give a line of -400. When the two
                // match, no line is printed.
                long otherPayments = (total - gb.total) * (-1);
                
                if (otherPayments != 0)
                {
                    DOPrint_TrnReceipt.DOSaleItemRecap opItem = receipt.SaleItemList.add();
                    opItem.ProductName.setString(CFG.getLang().Payment.OtherPayments.getText());
                    opItem.TotalAmount.setMoney(otherPayments);                    
                }
            }
        }
    }
    
    /**
     * For each activity in the given map, prints a header with its entity code and short time. Its
     * sale rows follow, copied as they are except that deposit rows to the same portfolio are
     * negated, then an other-payments line. Each entry's extra cart items come after, copied as
     * they are. Unlike getGroups, no #DISCROUND rows are filtered out.
     */
    public static void fillDetailedReceipt(DOPrint_TrnReceipt receipt, HashMap<String, PortfolioBean> map)
    {
        for (Map.Entry<String, PortfolioBean> entry : map.entrySet())
        {
            PortfolioBean pb = entry.getValue();
            
            if (pb.activity != null)
            {
                for (DOWalletActivity activityDO : pb.activity)
                {
                    DOPrint_TrnReceipt.DOSaleItemRecap trnItem = receipt.SaleItemList.add();
                    // Sets the display format on the activity object itself before its text is
                    // read.
                    activityDO.LogDateTime.setDisplayFormat(VgsDef.ShortTimeFormat);
                    trnItem.ProductName.setString(activityDO.EntityCode.getString() + " - " + activityDO.LogDateTime.getDisplayText());

                    long total = 0;
                    
                    for (DOWalletActivity.DOWalletSaleItem siDO : activityDO.Transaction.SaleItemList.getItems())
                    {
                        int mult = 1;
                        if (siDO.ProductCode.isSameString("#WDEPOSIT") && siDO.PortfolioId.isSameString(entry.getKey()))
                        {
                            // solo se coincide con l'id di portafoglio ricercato, puo' essere un'effettiva ricarica del portafoglio: in tal caso, dal calcolo del 
                            // riepilogo, deve essere riaggiunta; gli altri non devono esserlo, poiche' si tratta di spese e non di regolamenti (quindi, di norma, non
                            // essendoci a riferimento il portafoglio in questione, non occorre un filtro simile)
                            
                            mult = -1;
                        }
                        
                        DOPrint_TrnReceipt.DOSaleItemRecap siItem = receipt.SaleItemList.add();
                        siItem.assign(siDO);

                        // Only the unit and total amounts change sign; the other copied values
                        // stay as in the row.
                        siItem.UnitAmount.setMoney(siItem.UnitAmount.getMoney() * mult);
                        siItem.TotalAmount.setMoney(siItem.TotalAmount.getMoney() * mult);

                        total += siItem.TotalAmount.getMoney();
                    }
                    
                    // For example, rows totalling 1000 with an activity Amount of -1000 give 0 and
                    // no line, while an Amount of -600 gives -400.
                    long otherPayments = (total + activityDO.Amount.getMoney()) * (-1);
                    if (otherPayments != 0)
                    {
                        DOPrint_TrnReceipt.DOSaleItemRecap opItem = receipt.SaleItemList.add();
                        opItem.ProductName.setString(CFG.getLang().Payment.OtherPayments.getText());
                        opItem.TotalAmount.setMoney(otherPayments);                    
                    }
                }
            }
            
            if (pb.extra != null)
            {
                for (DOShopCart.DOShopCartItem child : pb.extra)
                {
                    DOPrint_TrnReceipt.DOSaleItemRecap siItem = receipt.SaleItemList.add();
                    siItem.assign(child);
                }
            }
        }
    }
    
    /**
     * Does nothing unless the current transaction is a portfolio settlement. Holds the map's write
     * lock throughout and the cart document lock while reading the cart, so readers never see a
     * half-updated map.
     */
    public static void refreshPortfolioSettlementData()
    {
        if (SaleFlow.isTransactionType(LkSNTransactionType.PortfolioSettlement))
        {
            mapPortfolioSettlement.writeLock();
            try
            {
                String[] portfolioIDs = new String[0];
                
                SaleFlow.getShopCart().lockDoc();
                try
                {
                    for (DOShopCart.DOShopCartItem item : SaleFlow.getShopCart().Items.getItems())
                    {
                        // Only portfolio cart lines count. Each one's id is recorded so that
                        // entries for ids no longer in the cart can be removed below.
                        if (item.ShopCartItemType.isLookup(LkSNShopCartItemType.Portfolio))
                        {
                            String portfolioId = item.Portfolio.PortfolioId.getString();
                            
                            portfolioIDs = JvArray.add(portfolioId, portfolioIDs);
                            
                            PortfolioBean pb = mapPortfolioSettlement.get(portfolioId);
                            // A new id gets an empty bean at once and has its activity loaded in
                            // the background; an existing id keeps the activity already loaded.
                            if (pb == null)
                            {
                                pb = new PortfolioBean();
                                mapPortfolioSettlement.put(portfolioId, pb);
                                
                                doAsyncPortfolioSettlementSearch(portfolioId);
                            }
                            
                            // Extras are rebuilt from the cart on every call. If the same id
                            // appears on two portfolio lines, this clear leaves only the later
                            // line's children.
                            if (pb.extra != null)
                            {
                                pb.extra.clear();
                            }
                            
                            for (DOShopCart.DOShopCartItem child : item.Items.getItems())
                            {
                                if (pb.extra == null)
                                {
                                    pb.extra = new ArrayList<DOShopCart.DOShopCartItem>();
                                }
                                
                                pb.extra.add(child);
                            }
                        }
                    }
                }
                finally
                {
                    SaleFlow.getShopCart().unlockDoc();
                }
                
                // determina le chiavi esistenti da rimuovere (relative ad eventi non piu' inseriti nel carrello)
                
                String[] tbd = new String[0];
                // Removal happens in a second pass over the collected ids, because removing keys
                // while iterating keySet would break the iteration.
                for (String portfolioId : mapPortfolioSettlement.keySet())
                {
                    if (!JvArray.contains(portfolioId, portfolioIDs))
                    {
                        tbd = JvArray.add(portfolioId, tbd);
                    }
                }
                
                // elimina le chiavi non piu' necessarie
                
                for (String portfolioId : tbd)
                {
                    mapPortfolioSettlement.remove(portfolioId);
                }
                
                // se c'e' stato almeno un cambiamento scatena l'invio dell'evento
                
                if (tbd.length != 0)
                {
                    // Only removals fire here. New ids fire later, when their background search
                    // ends, and changes to extras alone fire nothing.
                    JvEventDispatcher.fire(null, EVENT_PortfolioSettlementMapChanged);
                }
            }
            finally
            {
                mapPortfolioSettlement.writeUnlock();
            }
        }
    }
    
    /**
     * Loads the portfolio's wallet activity off the calling thread, then stores it in the bean
     * only if the id is still in the map, so a result for an id removed meanwhile is dropped. The
     * event fires after every load that succeeds, even a dropped one. Any error is only logged and
     * leaves activity null.
     */
    private static void doAsyncPortfolioSettlementSearch(final String portfolioId)
    {
        JvThreadUtils.run(new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // The fetch runs before the synchronized block, so the map is not held while
                    // it runs.
                    ArrayList<DOWalletActivity> list = SaleFlow.getWalletActivity(portfolioId);
                    
                    synchronized (mapPortfolioSettlement)
                    {
                        PortfolioBean bean = mapPortfolioSettlement.get(portfolioId);
                        if (bean != null)
                        {
                            bean.activity = list;
                        }
                    }
                    
                    JvEventDispatcher.fire(null, EVENT_PortfolioSettlementMapChanged);
                }
                catch (Throwable t)
                {
                    LOG.error(t);
                }
            }
        });
    }
    
    /**
     * Ottiene la struttura mappa ottenuta con gli inseriti relativi all'operazione di regolamento portafogli.
     * In realta' la mappa ottenuata contiene sia gli eventi, che i movimenti di portafoglio storico ricercati
     * 
     * @return oggetto con l'elenco attivita' di portafoglio e oggetti individuati di tipo ShopCartItem, legati al regolamento
     */
    public static HashMap<String, PortfolioBean> getPortfolioSettlementMap()
    {
        // Returns the shared map itself, not a copy, so the caller sees later refreshes and
        // background loads.
        return mapPortfolioSettlement;
    }
    
    // Pulisce la cache di regolamento portafogli
    public static void clearPortfolioSettlementCache()
    {
        if (mapPortfolioSettlement != null)
        {
            // Clears every entry without firing EVENT_PortfolioSettlementMapChanged.
            mapPortfolioSettlement.clear();
        }
    }
}
