/*
 * Registers back-office command handlers on a Registry, keyed by command class and action name;
 * each handler reads its command's request, looks up or changes the shared in-memory BoStore
 * reached through the call, and then either writes the answer or throws a BoError for missing or
 * refused input. A seat Hold request builds a fresh hold record and checks it against free seats
 * and places, so a failed check leaves the store unchanged. If the request names an existing hold,
 * that hold is then released, and the new record is stored and marked on its performances; a
 * frozen hold marks its seats with an empty holder. Resource availability is listed in hourly
 * slots from SLOT_FIRST_HOUR up to SLOT_LAST_HOUR. Resource holds turn into booked schedules
 * through bookResources, and a booked schedule becomes handed over once a serial is given. Open
 * tabs are matched to tables, and a tab's totals are read from its linked sale through
 * SaleHandlers.
 */
package stubs.backoffice;

import com.alvorio.cl.JvDate2;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.entity.dataobject.DOEnt_Account;
import com.alvorio.entity.dataobject.DOEnt_Event;
import com.alvorio.entity.dataobject.DOEnt_Product;
import com.alvorio.entity.dataobject.DOEnt_SeatMap;
import com.alvorio.entity.dataobject.DOEnt_Workstation;
import com.alvorio.service.dataobject.DOCmd_Event;
import com.alvorio.service.dataobject.DOCmd_FullTextLookup;
import com.alvorio.service.dataobject.DOCmd_GetAvailability;
import com.alvorio.service.dataobject.DOCmd_Hold;
import com.alvorio.service.dataobject.DOCmd_Opentab;
import com.alvorio.service.dataobject.DOCmd_Performance;
import com.alvorio.service.dataobject.DOCmd_Product;
import com.alvorio.service.dataobject.DOCmd_Resource;
import com.alvorio.service.dataobject.DOCmd_SaleChannel;
import com.alvorio.service.dataobject.DOCmd_Seat;
import com.alvorio.ticket.dataobject.DOBookedAccountRef;
import com.alvorio.ticket.dataobject.DOEvent;
import com.alvorio.ticket.dataobject.DOEventRef;
import com.alvorio.ticket.dataobject.DOOpentabRef;
import com.alvorio.ticket.dataobject.DOOpentabTable;
import com.alvorio.ticket.dataobject.DOPerformanceRef;
import com.alvorio.ticket.dataobject.DOPortfolio;
import com.alvorio.ticket.dataobject.DOProduct;
import com.alvorio.ticket.dataobject.DOResourceAvailSlot;
import com.alvorio.ticket.dataobject.DOResourceScheduleRef;
import com.alvorio.ticket.dataobject.DOResourceSerialRef;
import com.alvorio.ticket.dataobject.DOSaleChannel;
import com.alvorio.ticket.dataobject.DOSeatMap;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.dataobject.DOTicketUsageRef;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNErrorCode;
import com.alvorio.ticket.lookup.LkSNOpentabStatus;
import com.alvorio.ticket.lookup.LkSNResourceScheduleStatus;
import com.alvorio.ticket.lookup.LkSNResourceSerialTrack;
import com.alvorio.ticket.lookup.LkSNSeatHoldStatus;
import com.alvorio.ticket.lookup.LkSNTableStatus;
import com.alvorio.ticket.lookup.LkSNTicketStatus;
import com.alvorio.ticket.lookup.LkSNTicketUsageType;
import com.alvorio.ticket.lookup.LkSNValidateResult;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubs.backoffice.BackOfficeServer.BoError;
import stubs.backoffice.BackOfficeServer.Registry;

/**
 * The stand-in's handlers for what is on sale: events, performances and their availability, seat
 * status and holds, product checks (media input, upgrades, coupons, first performance), the full
 * text lookup, sale channels, resources (holds, schedules, hand-over) and open tabs.
 */
final class CatalogHandlers {
    /** Resources are booked in hourly slots between these hours. */
    static final int SLOT_FIRST_HOUR = 9;
    static final int SLOT_LAST_HOUR = 18;

    private CatalogHandlers() {
    }

    static void register(Registry r) {
        r.on(DOCmd_Event.class, "Search", (cmd, c) -> {
            DOCmd_Event.DORequest.DOSearchRequest q = cmd.Request.Search;
            List<DOEnt_Event> list = BoStore.filter(c.st.entities(DOEnt_Event.class), e -> BoStore.like(e.Event.EventName.getString() + " "
                    + e.Event.EventNameExt.getEmptyString() + " " + c.st.eventCodes.get(BoStore.key(e.Event.EventId)), q.FullText.getNullString()));
            list.sort(Comparator.comparing((DOEnt_Event e) -> e.Event.EventName.getEmptyString()));
            for (DOEnt_Event e : BoStore.page(list, q.PagePos, q.RecordPerPage)) {
                DOEventRef ref = cmd.Answer.Search.EventList.add();
                ref.EventId.assign(e.Event.EventId);
                ref.EventCode.setString(c.st.eventCodes.get(BoStore.key(e.Event.EventId)));
                ref.EventName.assign(e.Event.EventName);
            }
        });
        r.on(DOCmd_Performance.class, "Search", CatalogHandlers::performanceSearch);
        r.on(DOCmd_Performance.class, "SearchBookedAccount", CatalogHandlers::bookedAccounts);
        r.on(DOCmd_GetAvailability.class, "", CatalogHandlers::availability);
        r.on(DOCmd_Seat.class, "LoadSeatStatus", CatalogHandlers::seatStatus);
        r.on(DOCmd_Hold.class, "Hold", CatalogHandlers::hold);
        r.on(DOCmd_Hold.class, "HoldStatus", CatalogHandlers::holdStatus);
        r.on(DOCmd_Product.class, "CheckMediaInput", CatalogHandlers::checkMediaInput);
        r.on(DOCmd_Product.class, "FindFlatUpgradeRate", (cmd, c) -> {
            DOCmd_Product.DORequest.DOFindFlatUpgradeRateRequest q = cmd.Request.FindFlatUpgradeRate;
            Object[] pt = c.st.ticket(q.TicketId.getString());
            if (pt == null)
                throw BoError.notFound("Ticket " + q.TicketId.getEmptyString());
            if (c.st.product(q.ProductId.getString()) == null)
                throw BoError.notFound("Product " + q.ProductId.getEmptyString());
            Long rate = flatRate(c.st, ((DOPortfolio.DOTicket) pt[1]).ProductId.getString(), q.ProductId.getString());
            if (rate != null)
                cmd.Answer.FindFlatUpgradeRate.FlatRate.setMoney(rate);
        });
        r.on(DOCmd_Product.class, "FindIndividualCoupon", (cmd, c) -> {
            String code = cmd.Request.FindIndividualCoupon.CouponCode.getEmptyString().trim();
            String promoId = null;
            for (Map.Entry<String, String> e : c.st.coupons.entrySet())
                if (e.getKey().equalsIgnoreCase(code))
                    promoId = e.getValue();
            if (promoId == null)
                throw BoError.notFound("Coupon " + code);
            cmd.Answer.FindIndividualCoupon.IndividualCoupon.MediaCode.setString(code);
            cmd.Answer.FindIndividualCoupon.IndividualCoupon.PromoRuleId.setString(promoId);
        });
        r.on(DOCmd_Product.class, "FirstPerformance", (cmd, c) -> {
            String productId = cmd.Request.FirstPerformance.ProductId.getString();
            if (c.st.product(productId) == null)
                throw BoError.notFound("Product " + productId);
            BoStore.PerfRec first = null;
            for (BoStore.PerfRec p : c.st.performances.values())
                if (sells(c.st.eventOf(p), productId) && sellable(p, JvDate2.now()) && (first == null || p.ref.DateTimeFrom.getDate2().isBefore(first.ref.DateTimeFrom.getDate2())))
                    first = p;
            if (first != null)
                cmd.Answer.FirstPerformance.Performance.assign(first.ref);
        });
        r.on(DOCmd_Product.class, "GetQuickUpgradeProducts", (cmd, c) -> {
            DOCmd_Product.DORequest.DOGetQuickUpgradeProductsRequest q = cmd.Request.GetQuickUpgradeProducts;
            String from = q.FromId.getNullString();
            if (from == null && !q.TicketId.isNull()) {
                Object[] pt = c.st.ticket(q.TicketId.getString());
                if (pt == null)
                    throw BoError.notFound("Ticket " + q.TicketId.getString());
                from = ((DOPortfolio.DOTicket) pt[1]).ProductId.getString();
            }
            for (String[] rate : c.st.upgradeRates)
                if (rate[0].equalsIgnoreCase(from)) {
                    DOEnt_Product to = c.st.product(rate[1]);
                    Long price = price(to.Product, q.SaleChannelId.getNullString());
                    DOCmd_Product.DOAnswer.DOGetQuickUpgradeProductsAnswer.DOQuickUpgradeProductItem item = cmd.Answer.GetQuickUpgradeProducts.ProductList.add();
                    item.ProductId.assign(to.Product.ProductId);
                    item.ProductCode.assign(to.Product.ProductCode);
                    item.ProductName.assign(to.Product.ProductName);
                    item.IconName.assign(to.Product.IconName);
                    item.ProfilePictureId.assign(to.Product.ProfilePictureId);
                    if (price != null)
                        item.OriginalPrice.setMoney(price);
                    item.UpgradePrice.setMoney(Long.parseLong(rate[2]));
                }
        });
        r.on(DOCmd_FullTextLookup.class, "", CatalogHandlers::fullTextLookup);
        r.on(DOCmd_SaleChannel.class, "Search", (cmd, c) -> {
            LookupItem type = cmd.Request.Search.SaleChannelType.getLkValue();
            for (DOSaleChannel sc : c.st.saleChannels)
                if (type == null || c.st.saleChannelTypes.get(BoStore.key(sc.SaleChannelId)) == type.getCode())
                    cmd.Answer.Search.SaleChannelList.add().assign(sc);
        });
        r.on(DOCmd_Resource.class, "GetProductResourceAvailability", CatalogHandlers::resourceAvailability);
        r.on(DOCmd_Resource.class, "Hold", CatalogHandlers::resourceHold);
        r.on(DOCmd_Resource.class, "HoldRelease", (cmd, c) -> {
            for (String id : cmd.Request.HoldRelease.ResourceHoldIDs.getArray())
                if (c.st.resHolds.remove(BoStore.key(id)) == null)
                    throw BoError.notFound("Resource hold " + id);
        });
        r.on(DOCmd_Resource.class, "SearchSchedule", CatalogHandlers::searchSchedule);
        r.on(DOCmd_Resource.class, "HandOver", CatalogHandlers::handOver);
        r.on(DOCmd_Resource.class, "GetHandedOver", (cmd, c) -> {
            DOPortfolio pf = portfolioOfMedia(c.st, cmd.Request.GetHandedOver.MediaCode.getString());
            for (BoStore.ScheduleRec s : c.st.schedules.values())
                if (BoStore.same(pf.PortfolioId, s.portfolioId) && s.status == LkSNResourceScheduleStatus.HandedOver.getCode()) {
                    DOResourceSerialRef ref = cmd.Answer.GetHandedOver.ResourceList.add();
                    ref.EntityName.setString(c.st.resources.get(BoStore.key(s.resourceTypeId)).name);
                    ref.HandOverScheduleId.setString(s.scheduleId);
                    ref.ResourceSerialCode.setString(s.serialCode);
                    ref.SerialTrack.setLkValue(LkSNResourceSerialTrack.Track);
                }
        });
        r.on(DOCmd_Opentab.class, "LoadTables", (cmd, c) -> {
            String area = cmd.Request.LoadTables.OpAreaId.getNullString();
            for (BoStore.TableRec t : c.st.tables.values())
                if (area == null || BoStore.key(area).equals(BoStore.key(t.opAreaId))) {
                    DOOpentabTable out = cmd.Answer.LoadTables.TableList.add();
                    out.assign(t.table);
                    if (openTabOn(c.st, t.table.TableId.getString()) != null)
                        out.TableStatus.setLkValue(LkSNTableStatus.InUse);
                }
        });
        r.on(DOCmd_Opentab.class, "GenerateOpentab", CatalogHandlers::generateOpentab);
        r.on(DOCmd_Opentab.class, "LoadOpentabs", (cmd, c) -> {
            DOCmd_Opentab.DORequest.DOLoadOpentabsRequest q = cmd.Request.LoadOpentabs;
            for (DOOpentabRef o : c.st.opentabs.values()) {
                BoStore.TableRec t = o.TableId.isNull() ? null : c.st.tables.get(BoStore.key(o.TableId));
                if ((q.OpentabId.isNull() || BoStore.same(o.OpentabId, q.OpentabId.getString())) && (q.TableId.isNull() || BoStore.same(o.TableId, q.TableId.getString()))
                        && (q.WaiterId.isNull() || BoStore.same(o.WaiterId, q.WaiterId.getString()))
                        && (q.OpentabStatus.isNull() || o.OpentabStatus.isLookup(q.OpentabStatus.getLkValue()))
                        && (q.OpAreaId.isNull() || t == null || BoStore.key(t.opAreaId).equals(BoStore.key(q.OpAreaId))))
                    cmd.Answer.LoadOpentabs.OpenTabList.add().assign(refreshOpentab(c.st, o));
            }
        });
        r.on(DOCmd_Opentab.class, "UpdateOpentab", (cmd, c) -> {
            DOOpentabRef in = cmd.Request.UpdateOpentab.Opentab;
            DOOpentabRef o = c.st.opentabs.get(BoStore.key(in.OpentabId));
            if (o == null)
                throw BoError.notFound("Open tab " + in.OpentabId.getEmptyString());
            if (!in.TableId.isNull() && !in.TableId.isSameString(o.TableId.getString())) {
                DOOpentabRef other = openTabOn(c.st, in.TableId.getString());
                if (other != null && other != o)
                    throw BoError.bad("Table in use by tab " + other.OpentabCode.getString());
                o.TableId.assign(in.TableId);
                o.TableName.assign(c.st.tables.get(BoStore.key(in.TableId)).table.TableName);
            }
            for (String f : new String[] {"Owner", "OpentabDesc", "PartyNumber", "WaiterId", "DateTimeFrom", "DateTimeTo", "SaleId", "OpentabStatus"})
                if (!in.findChildField(f).isNull())
                    o.findChildField(f).assign(in.findChildField(f));
            if (!in.WaiterId.isNull())
                o.WaiterName.setString(c.st.userName(in.WaiterId.getString()));
        });
        r.on(DOCmd_Opentab.class, "DeleteOpentab", (cmd, c) -> {
            DOOpentabRef o = c.st.opentabs.get(BoStore.key(cmd.Request.DeleteOpentab.OpentabId));
            if (o == null)
                throw BoError.notFound("Open tab " + cmd.Request.DeleteOpentab.OpentabId.getEmptyString());
            if (!o.SaleId.isNull() && SaleHandlers.saleTotal(SaleHandlers.sale(c.st, o.SaleId.getString())) != 0)
                throw BoError.bad("Tab " + o.OpentabCode.getString() + " has items");
            c.st.opentabs.remove(BoStore.key(o.OpentabId));
        });
    }

    ////////////////////////////////////////////////////////////////////
    //// Prices, events and performances

    /** The product's price for the sale channel today (as the program finds it), or null. */
    static Long price(DOProduct p, String saleChannelId) {
        FtCurrency f = SnappUtils.findProductPrice(p.PriceList.getItems(),
                p.PriceAdvanceList.getItems(), saleChannelId, null, null, JvDate2.date(), null, null, null);
        return f == null ? null : f.getMoney();
    }

    static Long flatRate(BoStore st, String fromProductId, String toProductId) {
        for (String[] rate : st.upgradeRates)
            if (rate[0].equalsIgnoreCase(fromProductId) && rate[1].equalsIgnoreCase(toProductId))
                return Long.parseLong(rate[2]);
        return null;
    }

    static boolean sells(DOEnt_Event e, String productId) {
        if (e != null)
            for (DOEvent.DOProductItem pi : e.Event.ProductList)
                if (BoStore.same(pi.ProductId, productId))
                    return true;
        return false;
    }

    static boolean sellable(BoStore.PerfRec p, JvDate2 from) {
        JvDate2 end = p.ref.DateTimeTo.isNull() ? p.ref.DateTimeFrom.getDate2() : p.ref.DateTimeTo.getDate2();
        return end != null && !end.isBefore(from);
    }

    /** Seats or places left on the performance (no capacity: no limit). */
    static int free(BoStore.PerfRec p) {
        if (p.capacity <= 0)
            return Integer.MAX_VALUE;
        int held = (int) p.takenSeats.values().stream().filter(h -> !h.isEmpty()).count();
        for (int q : p.heldQty.values())
            held += q;
        return Math.max(0, p.capacity - p.sold - held);
    }

    private static void performanceSearch(DOCmd_Performance cmd, BoCall c) {
        DOCmd_Performance.DORequest.DOSearchRequest q = cmd.Request.Search;
        JvDate2 from = q.SellableDateTimeFrom.isNull() ? JvDate2.now() : q.SellableDateTimeFrom.getDate2();
        List<BoStore.PerfRec> list = BoStore.filter(c.st.performances.values(), p -> (q.EventId.isNull() || BoStore.same(p.ref.EventId, q.EventId.getString()))
                && (!q.SellableOnly.getBoolean() || sellable(p, from)) && (q.SeatMinQuantity.isNull() || free(p) >= q.SeatMinQuantity.getInt()));
        list.sort(Comparator.comparing((BoStore.PerfRec p) -> p.ref.DateTimeFrom.getDate2()));
        for (BoStore.PerfRec p : BoStore.page(list, q.PagePos, q.RecordPerPage))
            cmd.Answer.Search.PerformanceList.add().assign(p.ref);
    }

    /** The accounts holding a good ticket of the performance, with their last passage. */
    private static void bookedAccounts(DOCmd_Performance cmd, BoCall c) {
        DOCmd_Performance.DORequest.DOSearchBookedAccountRequest q = cmd.Request.SearchBookedAccount;
        if (c.st.performance(q.PerformanceId.getString()) == null)
            throw BoError.notFound("Performance " + q.PerformanceId.getEmptyString());
        List<DOBookedAccountRef> list = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (DOPortfolio pf : c.st.portfolios.values()) {
            if (pf.AccountId.isNull() || seen.contains(BoStore.key(pf.AccountId)))
                continue;
            boolean booked = false;
            for (DOPortfolio.DOTicket tk : pf.TicketList)
                for (DOPerformanceRef pr : tk.PerformanceList)
                    booked |= BoStore.same(pr.PerformanceId, q.PerformanceId.getString()) && LkSNTicketStatus.isGood(tk.TicketStatus.getLkValue());
            if (!booked)
                continue;
            seen.add(BoStore.key(pf.AccountId));
            DOEnt_Account a = c.st.account(pf.AccountId.getString());
            DOBookedAccountRef ref = new DOBookedAccountRef();
            ref.AccountId.assign(pf.AccountId);
            ref.AccountName.assign(a.Account.DisplayName);
            ref.CategoryRecursiveName.assign(a.Account.CategoryRecursiveName);
            ref.IconName.assign(a.Account.IconName);
            ref.ProfilePictureId.assign(a.Account.ProfilePictureId);
            DOTicketUsageRef last = null;
            for (DOPortfolio p2 : AccountHandlers.portfolios(c.st, pf.AccountId.getString()))
                for (DOTicketUsageRef u : p2.TicketUsageList)
                    if (LkSNValidateResult.isGood(u.ValidateResult.getLkValue()) && (last == null || u.UsageDateTime.getDate2().isAfter(last.UsageDateTime.getDate2())))
                        last = u;
            ref.InLocation.setBoolean(last != null && last.UsageType.isLookup(LkSNTicketUsageType.Entry));
            if (last != null)
                ref.LocationLastEntry.assign(last.UsageDateTime);
            list.add(ref);
        }
        cmd.Answer.SearchBookedAccount.TotalRecordCount.setInt(list.size());
        for (DOBookedAccountRef ref : BoStore.page(list, q.PagePos, q.RecordPerPage))
            cmd.Answer.SearchBookedAccount.AccountList.add().assign(ref);
    }

    /** Places left per seat category (seated performances) or in all (others). */
    private static void availability(DOCmd_GetAvailability cmd, BoCall c) {
        BoStore.PerfRec p = c.st.performance(cmd.Request.PerformanceId.getString());
        if (p == null)
            throw BoError.notFound("Performance " + cmd.Request.PerformanceId.getEmptyString());
        DOEnt_SeatMap map = p.seatMapId == null ? null : c.st.entity(DOEnt_SeatMap.class, p.seatMapId);
        if (map == null) {
            DOCmd_GetAvailability.DOAnswer.DOAvailability a = cmd.Answer.AvailabilityList.add();
            a.PerformanceId.assign(p.ref.PerformanceId);
            a.QuantityMax.setInt(p.capacity);
            a.QuantityFree.setInt(free(p));
            return;
        }
        for (String catId : c.st.seatCategories.keySet()) {
            int max = 0, taken = 0;
            for (DOSeatMap.DOSeat seat : map.SeatMap.SeatList)
                if (BoStore.same(seat.SeatCategoryId, catId)) {
                    max++;
                    if (p.takenSeats.containsKey(BoStore.key(seat.SeatId)))
                        taken++;
                }
            if (max == 0)
                continue;
            DOCmd_GetAvailability.DOAnswer.DOAvailability a = cmd.Answer.AvailabilityList.add();
            a.PerformanceId.assign(p.ref.PerformanceId);
            a.AttributeItemId.setString(catId);
            a.AttributeItemName.setString(c.st.seatCategories.get(catId)[0]);
            a.SeatCategoryColor.setString(c.st.seatCategories.get(catId)[1]);
            a.QuantityMax.setInt(max);
            a.QuantityFree.setInt(Math.min(max - taken, free(p)));
        }
    }

    /** Each seat of the map: free unless sold or held (seats of the caller's own hold count as free). */
    private static void seatStatus(DOCmd_Seat cmd, BoCall c) {
        DOCmd_Seat.DORequest.DOLoadSeatStatusRequest q = cmd.Request.LoadSeatStatus;
        BoStore.PerfRec p = c.st.performance(q.PerformanceId.getString());
        if (p == null)
            throw BoError.notFound("Performance " + q.PerformanceId.getEmptyString());
        String mapId = p.seatMapId;
        DOEnt_SeatMap map = mapId == null ? null : c.st.entity(DOEnt_SeatMap.class, mapId);
        if (map == null)
            throw BoError.notFound("Seat map of performance " + q.PerformanceId.getString());
        String hold = q.HoldId.getNullString();
        for (DOSeatMap.DOSeat seat : map.SeatMap.SeatList) {
            String holder = p.takenSeats.get(BoStore.key(seat.SeatId));
            DOCmd_Seat.DOAnswer.DOLoadSeatStatusAnswer.DOSeatStatus s = cmd.Answer.LoadSeatStatus.SeatList.add();
            s.SeatId.assign(seat.SeatId);
            s.QuantityFree.setInt(holder == null || hold != null && !holder.isEmpty() && BoStore.key(hold).equals(holder) ? 1 : 0);
            if (!seat.SeatEnvelopeId.isNull() && !cmd.Answer.LoadSeatStatus.AllowedEnvelopeIDs.contains(seat.SeatEnvelopeId.getString()))
                cmd.Answer.LoadSeatStatus.AllowedEnvelopeIDs.addString(seat.SeatEnvelopeId.getString());
        }
        cmd.Answer.LoadSeatStatus.LastUpdate.setDate2(JvDate2.date());
    }

    /**
     * Takes the seats a cart asks for, per item: on a seated performance the seats picked by hand,
     * then free seats of the item's category up to its quantity; elsewhere places. A request with
     * the cart's HoldId replaces what that hold had. Nothing changes when a seat is not free.
     */
    private static void hold(DOCmd_Hold cmd, BoCall c) {
        DOCmd_Hold.DORequest.DOHoldRequest q = cmd.Request.Hold;
        if (q.ItemList.isEmpty())
            throw BoError.bad("No seat asked");
        BoStore.SeatHoldRec h = q.HoldId.isNull() ? new BoStore.SeatHoldRec() : c.st.seatHolds.get(BoStore.key(q.HoldId));
        if (h == null)
            throw BoError.notFound("Hold " + q.HoldId.getString());
        String hk = h.holdId == null ? BoStore.newId() : h.holdId;
        BoStore.SeatHoldRec next = new BoStore.SeatHoldRec();
        next.holdId = hk;
        for (DOCmd_Hold.DOHoldItem item : q.ItemList) {
            BoStore.PerfRec p = c.st.performance(item.PerformanceId.getString());
            if (p == null)
                throw BoError.notFound("Performance " + item.PerformanceId.getEmptyString());
            String pk = BoStore.key(p.ref.PerformanceId);
            List<String> taken = next.seats.computeIfAbsent(pk, k -> new ArrayList<>());
            DOCmd_Hold.DOHoldItem out = cmd.Answer.Hold.ItemList.add();
            out.assign(item);
            out.SeatList.clear();
            DOEnt_SeatMap map = p.seatMapId == null ? null : c.st.entity(DOEnt_SeatMap.class, p.seatMapId);
            if (map == null) {
                next.qty.merge(pk, item.Quantity.getInt(), Integer::sum);
                int mine = h.frozen ? 0 : h.qty.getOrDefault(pk, 0);
                if (p.capacity > 0 && free(p) + mine < next.qty.get(pk))
                    throw new BoError(LkSNErrorCode.ResourceSoldOut.getCode(), p.ref.EventName.getString() + ": only " + (free(p) + mine) + " left");
                continue;
            }
            out.SeatMapId.setString(p.seatMapId);
            for (DOShopCart.DOShopCartItem.DOCartSeat want : item.SeatList) {
                DOSeatMap.DOSeat seat = null;
                for (DOSeatMap.DOSeat s2 : map.SeatMap.SeatList)
                    if (BoStore.same(s2.SeatId, want.SeatId.getString()))
                        seat = s2;
                if (seat == null)
                    throw BoError.notFound("Seat " + want.SeatId.getEmptyString());
                if (!seatFree(p, h, seat) || taken.contains(BoStore.key(seat.SeatId)))
                    throw new BoError(LkSNErrorCode.ResourceSoldOut.getCode(), "Seat " + seat.Row.getString() + seat.Col.getString() + " is taken");
                takeSeat(out, taken, seat, true);
            }
            for (DOSeatMap.DOSeat seat : map.SeatMap.SeatList)
                if (out.SeatList.getSize() < item.Quantity.getInt() && (item.SeatCategoryId.isNull() || BoStore.same(seat.SeatCategoryId, item.SeatCategoryId.getString()))
                        && seatFree(p, h, seat) && !taken.contains(BoStore.key(seat.SeatId)))
                    takeSeat(out, taken, seat, false);
            if (out.SeatList.getSize() < item.Quantity.getInt())
                throw new BoError(LkSNErrorCode.ResourceSoldOut.getCode(), p.ref.EventName.getString() + ": not enough free seats");
        }
        if (h.holdId != null)
            releaseHold(c.st, h);
        c.st.seatHolds.put(BoStore.key(hk), next);
        applyHold(c.st, next);
        cmd.Answer.Hold.HoldId.setString(hk);
    }

    /** Free for the hold: nobody holds the seat, or the hold itself does. */
    private static boolean seatFree(BoStore.PerfRec p, BoStore.SeatHoldRec h, DOSeatMap.DOSeat seat) {
        String holder = p.takenSeats.get(BoStore.key(seat.SeatId));
        if (holder == null || h.holdId != null && holder.equals(BoStore.key(h.holdId)))
            return true;
        List<String> mine = h.seats.get(BoStore.key(p.ref.PerformanceId));
        return h.frozen && holder.isEmpty() && mine != null && mine.contains(BoStore.key(seat.SeatId));
    }

    private static void takeSeat(DOCmd_Hold.DOHoldItem out, List<String> taken, DOSeatMap.DOSeat seat, boolean manual) {
        taken.add(BoStore.key(seat.SeatId));
        DOShopCart.DOShopCartItem.DOCartSeat cs = out.SeatList.add();
        cs.SeatId.assign(seat.SeatId);
        cs.SeatName.setString(seat.Row.getString() + seat.Col.getString());
        cs.ManualPick.setBoolean(manual);
    }

    /** Marks the hold's seats and places on its performances: held, or sold once frozen. */
    private static void applyHold(BoStore st, BoStore.SeatHoldRec h) {
        String hk = BoStore.key(h.holdId);
        for (Map.Entry<String, List<String>> e : h.seats.entrySet())
            for (String seatId : e.getValue())
                st.performance(e.getKey()).takenSeats.put(seatId, h.frozen ? "" : hk);
        for (Map.Entry<String, Integer> e : h.qty.entrySet())
            if (h.frozen)
                st.performance(e.getKey()).heldQty.remove(hk);
            else
                st.performance(e.getKey()).heldQty.put(hk, e.getValue());
    }

    /** Gives the hold's seats and places back. */
    private static void releaseHold(BoStore st, BoStore.SeatHoldRec h) {
        String hk = BoStore.key(h.holdId);
        for (Map.Entry<String, List<String>> e : h.seats.entrySet()) {
            BoStore.PerfRec p = st.performance(e.getKey());
            for (String seatId : e.getValue())
                if (hk.equals(p.takenSeats.get(seatId)) || h.frozen && "".equals(p.takenSeats.get(seatId)))
                    p.takenSeats.remove(seatId);
        }
        for (String perfId : h.qty.keySet())
            st.performance(perfId).heldQty.remove(hk);
        st.seatHolds.remove(hk);
    }

    /**
     * A hold changes status: Hold keeps its seats held, Freeze fixes them for the sale (they count
     * as sold; the posted sale counts its units), Released gives them back.
     */
    private static void holdStatus(DOCmd_Hold cmd, BoCall c) {
        DOCmd_Hold.DORequest.DOHoldStatusRequest q = cmd.Request.HoldStatus;
        if (q.HoldId.isNull())
            throw BoError.bad("Hold id missing");
        BoStore.SeatHoldRec h = c.st.seatHolds.get(BoStore.key(q.HoldId));
        if (h == null)
            throw BoError.notFound("Hold " + q.HoldId.getString());
        if (q.HoldStatus.isLookup(LkSNSeatHoldStatus.Released))
            releaseHold(c.st, h);
        else if (q.HoldStatus.isLookup(LkSNSeatHoldStatus.Hold, LkSNSeatHoldStatus.Freeze)) {
            h.frozen = q.HoldStatus.isLookup(LkSNSeatHoldStatus.Freeze);
            applyHold(c.st, h);
        } else
            throw BoError.bad("Unknown hold status " + q.HoldStatus.getInt());
    }

    ////////////////////////////////////////////////////////////////////
    //// Products

    /** The account and wallet a media code brings; a code of a blocked or void media is refused. */
    private static void checkMediaInput(DOCmd_Product cmd, BoCall c) {
        DOCmd_Product.DORequest.DOCheckMediaInputRequest q = cmd.Request.CheckMediaInput;
        if (!q.ProductId.isNull() && c.st.product(q.ProductId.getString()) == null)
            throw BoError.notFound("Product " + q.ProductId.getString());
        for (String code : q.MediaCodes.getArray()) {
            Object[] pm = c.st.mediaByCode(code);
            if (pm == null)
                continue;
            DOPortfolio pf = (DOPortfolio) pm[0];
            DOPortfolio.DOMedia m = (DOPortfolio.DOMedia) pm[1];
            if (!q.MediaId.isNull() && !BoStore.same(m.MediaId, q.MediaId.getString()))
                throw BoError.bad("Media code " + code + " belongs to another media");
            if (!LkSNTicketStatus.isGood(m.MediaStatus.getLkValue()))
                throw BoError.bad("Media " + code + " is " + m.MediaStatus.getLookupDesc().toLowerCase());
            DOCmd_Product.DOAnswer.DOCheckMediaInputAnswer a = cmd.Answer.CheckMediaInput;
            a.PortfolioId.assign(pf.PortfolioId);
            a.AccountId.assign(pf.AccountId);
            a.AccountCode.assign(pf.AccountCode);
            a.AccountName.assign(pf.AccountName);
            a.WalletBalance.assign(pf.WalletBalance);
        }
    }

    private static void fullTextLookup(DOCmd_FullTextLookup cmd, BoCall c) {
        LookupItem type = cmd.Request.EntityType.getLkValue();
        String text = cmd.Request.FullText.getNullString();
        if (type == null)
            throw BoError.bad("Entity type missing");
        if (BoStore.isAccountType(type)) {
            for (DOEnt_Account a : c.st.entities(DOEnt_Account.class))
                if (a.Account.EntityType.isLookup(type) && BoStore.like(a.Account.DisplayName.getString() + " " + a.Account.AccountCode.getEmptyString(), text))
                    item(cmd, a.Account.AccountId.getString(), a.Account.AccountCode.getString(), a.Account.DisplayName.getString(), a.Account.IconName.getString(),
                            a.Account.ProfilePictureId.getString());
        } else if (type.isLookup(LkSNEntityType.ProductType)) {
            for (DOEnt_Product p : c.st.entities(DOEnt_Product.class))
                if (BoStore.like(p.Product.ProductName.getString() + " " + p.Product.ProductCode.getEmptyString(), text))
                    item(cmd, p.Product.ProductId.getString(), p.Product.ProductCode.getString(), p.Product.ProductName.getString(), p.Product.IconName.getString(),
                            p.Product.ProfilePictureId.getString());
        } else if (type.isLookup(LkSNEntityType.Event)) {
            for (DOEnt_Event e : c.st.entities(DOEnt_Event.class))
                if (BoStore.like(e.Event.EventName.getString(), text))
                    item(cmd, e.Event.EventId.getString(), c.st.eventCodes.get(BoStore.key(e.Event.EventId)), e.Event.EventName.getString(), null,
                            e.Event.ProfilePictureId.getString());
        } else if (type.isLookup(LkSNEntityType.Workstation)) {
            for (DOEnt_Workstation w : c.st.workstations.values())
                if (BoStore.like(w.Workstation.WorkstationName.getString() + " " + w.Workstation.WorkstationCode.getEmptyString(), text))
                    item(cmd, w.Workstation.WorkstationId.getString(), w.Workstation.WorkstationCode.getString(), w.Workstation.WorkstationName.getString(), null, null);
        } else if (type.isLookup(LkSNEntityType.Location, LkSNEntityType.OperatingArea)) {
            for (BoStore.ListItem li : c.st.list(type.isLookup(LkSNEntityType.Location) ? "Locations" : "OpAreas"))
                if (BoStore.like(li.name + " " + li.code, text))
                    item(cmd, li.id, li.code, li.name, null, null);
        } else
            throw BoError.bad("No lookup for " + type.getDescription());
    }

    private static void item(DOCmd_FullTextLookup cmd, String id, String code, String name, String icon, String picture) {
        DOCmd_FullTextLookup.DOFTLookupItem it = cmd.Answer.ItemList.add();
        it.ItemId.setString(id);
        it.ItemCode.setString(code);
        it.ItemName.setString(name);
        it.IconName.setString(icon);
        it.ProfilePictureId.setString(picture);
    }

    ////////////////////////////////////////////////////////////////////
    //// Resources

    /** How many units of the product the resources can serve in the period (held and booked ones taken off). */
    private static int resourceFree(BoStore st, DOProduct prod, JvDate2 from, JvDate2 to) {
        int free = Integer.MAX_VALUE;
        for (DOProduct.DOResourceConfig rc : prod.ResourceConfigList) {
            BoStore.ResourceRec res = st.resources.get(BoStore.key(rc.ResourceTypeId));
            if (res == null)
                throw BoError.notFound("Resource type " + rc.ResourceTypeId.getString());
            int used = 0;
            for (BoStore.ResHoldRec h : st.resHolds.values())
                if (!h.used && overlaps(h.hold.DateTimeFrom.getDate2(), h.hold.DateTimeTo.getDate2(), from, to) && uses(st, h.productId, res.resourceTypeId))
                    used += h.quantity;
            for (BoStore.ScheduleRec s : st.schedules.values())
                if (BoStore.key(s.resourceTypeId).equals(BoStore.key(res.resourceTypeId)) && s.status != LkSNResourceScheduleStatus.Returned.getCode()
                        && overlaps(s.from, s.to, from, to))
                    used++;
            free = Math.min(free, (res.quantity - used) / Math.max(1, rc.Quantity.getInt()));
        }
        return free == Integer.MAX_VALUE ? 0 : Math.max(0, free);
    }

    private static boolean uses(BoStore st, String productId, String resourceTypeId) {
        DOEnt_Product p = st.product(productId);
        if (p != null)
            for (DOProduct.DOResourceConfig rc : p.Product.ResourceConfigList)
                if (BoStore.same(rc.ResourceTypeId, resourceTypeId))
                    return true;
        return false;
    }

    private static boolean overlaps(JvDate2 aFrom, JvDate2 aTo, JvDate2 bFrom, JvDate2 bTo) {
        return aFrom.isBefore(bTo) && bFrom.isBefore(aTo);
    }

    private static DOProduct resourceProduct(BoStore st, String productId) {
        DOEnt_Product p = st.product(productId);
        if (p == null)
            throw BoError.notFound("Product " + productId);
        if (p.Product.ResourceConfigList.isEmpty())
            throw BoError.bad(p.Product.ProductName.getString() + " uses no resource");
        return p.Product;
    }

    private static void resourceAvailability(DOCmd_Resource cmd, BoCall c) {
        DOCmd_Resource.DORequest.DOGetProductResourceAvailabilityRequest q = cmd.Request.GetProductResourceAvailability;
        DOProduct prod = resourceProduct(c.st, q.ProductId.getString());
        JvDate2 day = q.DateFrom.isNull() ? JvDate2.date() : q.DateFrom.getDate2().getDatePart();
        JvDate2 last = q.DateTo.isNull() ? day : q.DateTo.getDate2().getDatePart();
        for (int n = 0; !day.isAfter(last) && n < 31; n++, day = day.addDays(1))
            for (int h = SLOT_FIRST_HOUR; h < SLOT_LAST_HOUR; h++) {
                JvDate2 from = day.clone();
                from.setTimePart(h, 0, 0, 0);
                JvDate2 to = from.addHours(1);
                DOResourceAvailSlot slot = cmd.Answer.GetProductResourceAvailability.AvailList.add();
                slot.DateTimeFrom.setDate2(from);
                slot.DateTimeTo.setDate2(to);
                slot.Quantity.setInt(resourceFree(c.st, prod, from, to));
            }
    }

    private static void resourceHold(DOCmd_Resource cmd, BoCall c) {
        DOCmd_Resource.DORequest.DOHoldRequest q = cmd.Request.Hold;
        DOProduct prod = resourceProduct(c.st, q.ProductId.getString());
        JvDate2 from = q.DateTimeFrom.getDate2(), to = q.DateTimeTo.getDate2();
        if (from == null || to == null || !from.isBefore(to))
            throw BoError.bad("A hold needs a period");
        int qty = Math.max(1, q.Quantity.getInt());
        if (resourceFree(c.st, prod, from, to) < qty)
            throw new BoError(LkSNErrorCode.ResourceSoldOut.getCode(), prod.ProductName.getString() + ": no resource left for the period");
        BoStore.ResHoldRec h = new BoStore.ResHoldRec();
        h.holdId = BoStore.newId();
        h.productId = prod.ProductId.getString();
        h.workstationId = c.wsId();
        h.quantity = qty;
        h.hold.ResourceHoldId.setString(h.holdId);
        h.hold.DateTimeFrom.setDate2(from);
        h.hold.DateTimeTo.setDate2(to);
        c.st.resHolds.put(BoStore.key(h.holdId), h);
        cmd.Answer.Hold.ResourceHold.assign(h.hold);
    }

    /** Turns the workstation's oldest hold of the product into a booking of the portfolio (a sold unit). */
    static void bookResources(BoStore st, String wsId, String productId, String portfolioId) {
        for (BoStore.ResHoldRec h : st.resHolds.values())
            if (!h.used && BoStore.key(h.productId).equals(BoStore.key(productId)) && BoStore.key(h.workstationId).equals(BoStore.key(wsId))) {
                for (DOProduct.DOResourceConfig rc : st.product(productId).Product.ResourceConfigList) {
                    BoStore.ScheduleRec s = new BoStore.ScheduleRec();
                    s.scheduleId = BoStore.newId();
                    s.portfolioId = portfolioId;
                    s.productId = productId;
                    s.resourceTypeId = rc.ResourceTypeId.getString();
                    s.from = h.hold.DateTimeFrom.getDate2();
                    s.to = h.hold.DateTimeTo.getDate2();
                    s.status = LkSNResourceScheduleStatus.Booked.getCode();
                    st.schedules.put(BoStore.key(s.scheduleId), s);
                }
                if (--h.quantity <= 0)
                    h.used = true;
                return;
            }
    }

    static DOPortfolio portfolioOfMedia(BoStore st, String code) {
        Object[] pm = st.mediaByCode(code);
        if (pm == null)
            throw new BoError(LkSNErrorCode.MediaNotInMemory.getCode(), "Media not found: " + code);
        return (DOPortfolio) pm[0];
    }

    private static void searchSchedule(DOCmd_Resource cmd, BoCall c) {
        DOCmd_Resource.DORequest.DOSearchScheduleRequest q = cmd.Request.SearchSchedule;
        Object[] pm = c.st.mediaByCode(q.MediaCode.getString());
        DOPortfolio pf = portfolioOfMedia(c.st, q.MediaCode.getString());
        DOCmd_Resource.DOAnswer.DOSearchScheduleAnswer a = cmd.Answer.SearchSchedule;
        a.PortfolioId.assign(pf.PortfolioId);
        a.AccountId.assign(pf.AccountId);
        a.AccountName.assign(pf.AccountName);
        a.MediaCalcCode.assign(((DOPortfolio.DOMedia) pm[1]).MediaCalcCode);
        for (BoStore.ScheduleRec s : c.st.schedules.values()) {
            if (!BoStore.same(pf.PortfolioId, s.portfolioId) || !q.DateFrom.isNull() && s.to.isBefore(q.DateFrom.getDate2().getDatePart())
                    || !q.DateTo.isNull() && s.from.isAfter(q.DateTo.getDate2().getDatePart().addDays(1)))
                continue;
            DOResourceScheduleRef ref = a.ScheduleList.add();
            ref.ResourceScheduleId.setString(s.scheduleId);
            ref.DateTimeFrom.setDate2(s.from);
            ref.DateTimeTo.setDate2(s.to);
            ref.EntityName.setString(c.st.resources.get(BoStore.key(s.resourceTypeId)).name);
            ref.ScheduleStatus.setLkValue(LookupItem.findByCode(LkSNResourceScheduleStatus.class, s.status));
            ref.SerialTrack.setLkValue(c.st.resources.get(BoStore.key(s.resourceTypeId)).serials.isEmpty() ? LkSNResourceSerialTrack.NoTrack
                    : LkSNResourceSerialTrack.Track);
            if (s.serialCode != null) {
                ref.ResourceSerialCode.setString(s.serialCode);
                ref.ResourceSerialId.setString(serialId(s.resourceTypeId, s.serialCode));
            }
        }
    }

    private static String serialId(String resourceTypeId, String serial) {
        return UUID.nameUUIDFromBytes((BoStore.key(resourceTypeId) + "/" + serial).getBytes(StandardCharsets.UTF_8)).toString().toUpperCase();
    }

    private static void handOver(DOCmd_Resource cmd, BoCall c) {
        DOCmd_Resource.DORequest.DOHandOverRequest q = cmd.Request.HandOver;
        BoStore.ScheduleRec s = c.st.schedules.get(BoStore.key(q.ResourceScheduleId));
        if (s == null)
            throw BoError.notFound("Resource schedule " + q.ResourceScheduleId.getEmptyString());
        if (s.status != LkSNResourceScheduleStatus.Booked.getCode())
            throw BoError.bad("The resource was handed over already");
        BoStore.ResourceRec res = c.st.resources.get(BoStore.key(s.resourceTypeId));
        String serial = q.SerialCode.getEmptyString().trim();
        if (!res.serials.isEmpty()) {
            if (!res.serials.contains(serial))
                throw BoError.notFound(res.name + " " + serial);
            for (BoStore.ScheduleRec o : c.st.schedules.values())
                if (serial.equals(o.serialCode) && o.status == LkSNResourceScheduleStatus.HandedOver.getCode())
                    throw BoError.bad(res.name + " " + serial + " is handed over already");
        }
        s.serialCode = serial;
        s.status = LkSNResourceScheduleStatus.HandedOver.getCode();
        cmd.Answer.HandOver.ResourceSerialId.setString(serialId(s.resourceTypeId, serial));
    }

    ////////////////////////////////////////////////////////////////////
    //// Open tabs

    static DOOpentabRef openTabOn(BoStore st, String tableId) {
        for (DOOpentabRef o : st.opentabs.values())
            if (BoStore.same(o.TableId, tableId) && o.OpentabStatus.isLookup(LkSNOpentabStatus.Open))
                return o;
        return null;
    }

    /** The tab with its sale's amount and units. */
    private static DOOpentabRef refreshOpentab(BoStore st, DOOpentabRef o) {
        BoStore.SaleRec s = o.SaleId.isNull() ? null : st.sales.get(BoStore.key(o.SaleId));
        if (s != null) {
            o.SaleCode.assign(s.sale.SaleCode);
            o.SaleDateTime.assign(s.sale.SaleDateTime);
            o.TotalAmount.setMoney(SaleHandlers.saleTotal(s));
            o.ItemCount.setInt(SaleHandlers.saleDoc(st, s).ItemCount.getInt());
        }
        return o;
    }

    private static void generateOpentab(DOCmd_Opentab cmd, BoCall c) {
        DOCmd_Opentab.DORequest.DOGenerateOpentabRequest q = cmd.Request.GenerateOpentab;
        BoStore.TableRec t = null;
        if (!q.TableId.isNull()) {
            t = c.st.tables.get(BoStore.key(q.TableId));
            if (t == null)
                throw BoError.notFound("Table " + q.TableId.getString());
            if (openTabOn(c.st, q.TableId.getString()) != null)
                throw BoError.bad("Table " + t.table.TableName.getString() + " is in use");
            if (t.table.TableStatus.isLookup(LkSNTableStatus.OutOfOrder))
                throw BoError.bad("Table " + t.table.TableName.getString() + " is out of order");
        }
        DOOpentabRef o = new DOOpentabRef();
        int serial = c.st.opentabs.size() + 1;
        o.OpentabId.setString(BoStore.newId());
        o.OpentabPrefix.setString("TAB");
        o.OpentabSerial.setString(String.format("%04d", serial));
        o.OpentabCode.setString("TAB-" + o.OpentabSerial.getString());
        o.OpentabStatus.setLkValue(LkSNOpentabStatus.Open);
        o.OpentabDesc.assign(q.OpentabDesc);
        o.Owner.assign(q.Owner);
        o.PartyNumber.assign(q.PartyNumber);
        o.DateTimeFrom.setDate2(q.DateTimeFrom.isNull() ? JvDate2.now() : q.DateTimeFrom.getDate2());
        o.DateTimeTo.assign(q.DateTimeTo);
        o.ItemCount.setInt(0);
        o.TotalAmount.setMoney(0);
        if (t != null) {
            o.TableId.assign(t.table.TableId);
            o.TableName.assign(t.table.TableName);
        }
        String waiter = q.WaiterId.isNull(c.userId());
        o.WaiterId.setString(waiter);
        o.WaiterName.setString(c.st.userName(waiter));
        c.st.opentabs.put(BoStore.key(o.OpentabId), o);
        cmd.Answer.GenerateOpentab.Opentab.assign(o);
    }
}
