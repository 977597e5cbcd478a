package stubs.backoffice;

import com.alvorio.cl.JvDate2;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvFieldNode;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.dataobject.DOWsLang;
import com.alvorio.entity.dataobject.DOEnt_Account;
import com.alvorio.entity.dataobject.DOEnt_Calendar;
import com.alvorio.entity.dataobject.DOEnt_Catalog;
import com.alvorio.entity.dataobject.DOEnt_Category;
import com.alvorio.entity.dataobject.DOEnt_DocTemplate;
import com.alvorio.entity.dataobject.DOEnt_Event;
import com.alvorio.entity.dataobject.DOEnt_Mask;
import com.alvorio.entity.dataobject.DOEnt_Product;
import com.alvorio.entity.dataobject.DOEnt_ProductFamily;
import com.alvorio.entity.dataobject.DOEnt_PromoRule;
import com.alvorio.entity.dataobject.DOEnt_SeatMap;
import com.alvorio.entity.dataobject.DOEnt_Tax;
import com.alvorio.entity.dataobject.DOEnt_User;
import com.alvorio.entity.dataobject.DOEnt_Workstation;
import com.alvorio.service.dataobject.DOCmd_Box;
import com.alvorio.service.dataobject.DOCmd_CommonList;
import com.alvorio.service.dataobject.DOCmd_PostTransaction;
import com.alvorio.snapp.dataobject.DOSaveNotifyLogRequest;
import com.alvorio.ticket.dataobject.DOBiometric;
import com.alvorio.ticket.dataobject.DOBox;
import com.alvorio.ticket.dataobject.DOCatalog;
import com.alvorio.ticket.dataobject.DOCurrency;
import com.alvorio.ticket.dataobject.DODocTemplateRef;
import com.alvorio.ticket.dataobject.DOInstallmentContract;
import com.alvorio.ticket.dataobject.DOLastSerial;
import com.alvorio.ticket.dataobject.DOLockInfo;
import com.alvorio.ticket.dataobject.DOMessage;
import com.alvorio.ticket.dataobject.DOMetaDataItem;
import com.alvorio.ticket.dataobject.DOMetaField;
import com.alvorio.ticket.dataobject.DONote;
import com.alvorio.ticket.dataobject.DOOpentabRef;
import com.alvorio.ticket.dataobject.DOOpentabTable;
import com.alvorio.ticket.dataobject.DOPerformanceRef;
import com.alvorio.ticket.dataobject.DOPortfolio;
import com.alvorio.ticket.dataobject.DOResourceHold;
import com.alvorio.ticket.dataobject.DORightRoot;
import com.alvorio.ticket.dataobject.DOSale;
import com.alvorio.ticket.dataobject.DOSaleChannel;
import com.alvorio.ticket.dataobject.DOSalePayment;
import com.alvorio.ticket.dataobject.DOSeatMap;
import com.alvorio.ticket.dataobject.DOSiaeFullDetail;
import com.alvorio.ticket.dataobject.DOVoucher;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNMediaCodeType;
import com.alvorio.ticket.lookup.LkSNPaymentStatus;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The data of the back-office stand-in, in memory: what the seed file holds (workstations, users,
 * catalog, accounts, media, texts ...) and what the calls add (sales, transactions, boxes, notes,
 * locks ...). Documents are the project's own data objects; the few facts they have no field for
 * (a password, a ticket's entry limit, a performance's capacity) sit in small records beside them.
 * The server calls one handler at a time, so nothing here locks.
 */
final class BoStore {

    /** A user who can log in: the password and flags beside the user document. */
    static final class UserRec {
        final DOEnt_User ent = new DOEnt_User();
        String password = "";
        boolean supervisor;
        boolean autoLogin;
    }

    /** A performance: its reference document, capacity, seat map and what is sold or held. */
    static final class PerfRec {
        final DOPerformanceRef ref = new DOPerformanceRef();
        int capacity;
        int sold;
        String seatMapId;
        /** Seat id -> hold id ("" when sold). */
        final Map<String, String> takenSeats = new HashMap<>();
        /** Places held without seat (performances with no seat map): hold id -> quantity. */
        final Map<String, Integer> heldQty = new HashMap<>();
    }

    /** A seat hold: the performances it holds seats or places on; frozen once fixed for the sale. */
    static final class SeatHoldRec {
        String holdId;
        boolean frozen;
        /** Performance id -> seat ids held there. */
        final Map<String, List<String>> seats = new LinkedHashMap<>();
        /** Performance id (no seat map) -> places held there. */
        final Map<String, Integer> qty = new LinkedHashMap<>();
    }

    /** A product's stand-in facts: entries a ticket allows (0 = no limit, -1 = no admission), voucher contents. */
    static final class ProductExtra {
        int entries = 1;
        boolean voucher;
        JSONArray voucherItems = new JSONArray();
        /** Products a ticket of this product lets its holder take ({ProductId, Quantity}). */
        JSONArray included = new JSONArray();
        boolean refundable = true;
    }

    /** A ticket's facts besides its portfolio entry. */
    static final class TicketRec {
        String ticketId;
        String portfolioId;
        String saleId;
        String transactionId;
        int entryLimit;
        int serial;
        /** The ticket an upgrade replaced with this one. */
        String upgradedFrom;
        /** The tax its unit amount holds. */
        long unitTax;
    }

    /** A media's facts besides its portfolio entry. */
    static final class MediaRec {
        String mediaId;
        String portfolioId;
        String saleId;
        String transactionId;
        String docTemplateId;
        boolean printed;
        boolean exclusiveUse;
        JvDate2 encodeDateTime;
        JvDate2 printDateTime;
    }

    /** A sale (reservation): its document plus flags, lines and payments. */
    static final class SaleRec {
        final DOSale sale = new DOSale();
        String saleId;
        String barcode;
        String accountId;
        String workstationId;
        String userId;
        String saleChannelId;
        String eventId;
        String performanceId;
        JvDate2 fiscalDate;
        boolean approved, paid, encoded, printed, validated;
        /** The print batch a transaction put the sale in (null: none). */
        JvDate2 batchDate;
        int batchNumber;
        /** The amount and the payment of it that splits moved in (out when negative). */
        long moved, movedPaid;
        final List<TrnRec> transactions = new ArrayList<>();
        final List<String> voucherIds = new ArrayList<>();
    }

    /** A posted transaction: the document as posted and what the stand-in made of it. */
    static final class TrnRec {
        final DOCmd_PostTransaction doc = new DOCmd_PostTransaction();
        String transactionId;
        String code;
        String saleId;
        String workstationId;
        String userId;
        String boxId;
        JvDate2 dateTime;
        JvDate2 fiscalDate;
        long total;
        /** The tax its total holds. */
        long tax;
        final List<String> ticketIds = new ArrayList<>();
        final List<String> mediaIds = new ArrayList<>();
        /** The payments with the ids given to them. */
        final List<PayRec> payments = new ArrayList<>();
        /** What its discount lines took off the sale, by product (key). */
        final Map<String, Long> discounts = new LinkedHashMap<>();
        /** Units of its sale lines (by position) that the sale had already (brought back, as its discounts): not sold again. */
        final Map<Integer, Integer> hadUnits = new HashMap<>();

        /** What its payments took (a refused or cancelled one took nothing). */
        long paid() {
            long paid = 0;
            for (PayRec p : payments)
                if (!p.tookNothing())
                    paid += p.pay.PaymentAmount.getMoney();
            return paid;
        }
    }

    /** A payment of a transaction. */
    static final class PayRec {
        final DOSalePayment pay = new DOSalePayment();
        String paymentId;
        String transactionId;
        String pluginId;
        /** The credit settlement that paid this credit payment, or null. */
        TrnRec settledBy;

        /** Refused or cancelled: the payment stays with its transaction but took nothing. */
        boolean tookNothing() {
            return pay.PaymentStatus.isLookup(LkSNPaymentStatus.Failed, LkSNPaymentStatus.Voided);
        }
    }

    /** A cash box of a workstation. */
    static final class BoxRec {
        final DOBox box = new DOBox();
        String workstationId;
    }

    /** A deposit saved into a box (fund, cash added or lifted, final close). */
    static final class DepositRec {
        final DOCmd_Box.DORequest.DOSaveDepositRequest req = new DOCmd_Box.DORequest.DOSaveDepositRequest();
        String boxId;
        LookupItem type;
    }

    static final class NoteRec {
        final DONote note = new DONote();
        String entityId;
        LookupItem entityType;
    }

    static final class MessageRec {
        final DOMessage msg = new DOMessage();
        String workstationId;
        String userAccountId;
    }

    /** An action of a sale: an e-mail, a draft until it is sent (closed). */
    static final class ActionRec {
        String actionId;
        String saleId;
        JvDate2 createDateTime;
        JvDate2 closeDateTime;
        String to, subject, body;
    }

    static final class LockRec {
        final DOLockInfo info = new DOLockInfo();
        String workstationId;
        boolean strong;
    }

    /** A movement of membership points. */
    static final class PointMove {
        String portfolioId;
        String membershipPointId;
        long amount;
        JvDate2 dateTime;
        String entityCode;
        String transactionId;
    }

    /** An amount of a wallet (or of membership points) held for a payment. */
    static final class WalletHold {
        String holdId;
        String portfolioId;
        String membershipPointId;
        long amount;
    }

    static final class ChangeRec {
        long sequence;
        LookupItem entityType;
        String entityId;
        boolean insertUpdate;
    }

    static final class AuthRec {
        String authId;
        long amount;
        boolean approved;
        String message;
        String customData;
    }

    static final class RepoRec {
        String repositoryId;
        String entityId;
        LookupItem entityType;
        String data;
    }

    static final class TableRec {
        final DOOpentabTable table = new DOOpentabTable();
        String opAreaId;
    }

    static final class InstPlan {
        String planId;
        String name;
        int count;
        int feePercent;
        int minDownPaymentPercent;
        boolean variableDownPayment;
    }

    static final class InstContractRec {
        final DOInstallmentContract contract = new DOInstallmentContract();
        String accountId;
        long financed;
    }

    static final class ResourceRec {
        String resourceTypeId;
        String name;
        int quantity;
        final List<String> serials = new ArrayList<>();
    }

    static final class ResHoldRec {
        final DOResourceHold hold = new DOResourceHold();
        String holdId;
        String productId;
        String workstationId;
        int quantity;
        boolean used;
    }

    static final class ScheduleRec {
        String scheduleId;
        String portfolioId;
        String productId;
        String resourceTypeId;
        JvDate2 from, to;
        String serialCode;
        int status; // LkSNResourceScheduleStatus code
    }

    /** An item of the short lists (locations, operating areas, access areas, tags). */
    static final class ListItem {
        String id, code, name, parentId;
    }

    // seed data
    int licenseId = 1;
    String licenseCode = "";
    final List<DOCurrency> currencies = new ArrayList<>();
    final List<DOSaleChannel> saleChannels = new ArrayList<>();
    final Map<String, Integer> saleChannelTypes = new HashMap<>();
    final Map<String, List<ListItem>> lists = new HashMap<>();
    final Map<String, DOEnt_Workstation> workstations = new LinkedHashMap<>();
    final Map<String, Long> boxCashLimits = new HashMap<>();
    final Map<String, UserRec> users = new LinkedHashMap<>();
    final Map<String, DOWsLang.DOLangItem> langs = new LinkedHashMap<>();
    /** Entities by class, then id (catalog and category sub-nodes are entities of their own). */
    final Map<Class<?>, Map<String, JvDocument>> entities = new HashMap<>();
    final Map<String, List<String>> categoryProducts = new HashMap<>();
    final Map<String, List<String>> categoryEvents = new HashMap<>();
    final Map<String, ProductExtra> productExtras = new HashMap<>();
    final Map<String, PerfRec> performances = new LinkedHashMap<>();
    final List<DOMetaField> metaFields = new ArrayList<>();
    final Map<String, DOPortfolio> portfolios = new LinkedHashMap<>();
    final Map<String, TicketRec> tickets = new HashMap<>();
    final Map<String, MediaRec> medias = new HashMap<>();
    /** Portfolio id -> membership point id -> balance. */
    final Map<String, Map<String, Long>> pointBalances = new HashMap<>();
    final Map<String, DOVoucher> vouchers = new LinkedHashMap<>();
    final Map<String, TableRec> tables = new LinkedHashMap<>();
    final Map<String, InstPlan> instPlans = new LinkedHashMap<>();
    /** Template id -> the template as a list names it, with the sale states it serves (SaleCompleted, SaleOpen ...). */
    final Map<String, DODocTemplateRef> docTemplateRefs = new HashMap<>();
    final Map<String, ResourceRec> resources = new LinkedHashMap<>();
    /** Seat category id -> {name, color}. */
    final Map<String, String[]> seatCategories = new LinkedHashMap<>();
    /** Event id -> event code. */
    final Map<String, String> eventCodes = new HashMap<>();
    /** Event id -> days before a visit in which a void of its sale is warned of (VoidWindowDays). */
    final Map<String, Integer> voidWindows = new HashMap<>();
    /** Flat upgrade prices: {from product id, to product id, flat rate in hundredths}. */
    final List<String[]> upgradeRates = new ArrayList<>();
    /** Individual coupon code -> promotion rule (product) id. */
    final Map<String, String> coupons = new LinkedHashMap<>();
    /** External media codes not yet used, by tag id. */
    final Map<String, List<String>> extMediaCodes = new LinkedHashMap<>();
    /** Transactions posted before the stand-in started (the seed's "Transactions"), to be posted at start. */
    final List<DOCmd_PostTransaction> seedTransactions = new ArrayList<>();

    // what the calls add
    final Map<String, SaleRec> sales = new LinkedHashMap<>();
    final Map<String, TrnRec> transactions = new LinkedHashMap<>();
    final Map<String, BoxRec> boxes = new LinkedHashMap<>();
    final List<DepositRec> deposits = new ArrayList<>();
    final List<NoteRec> notes = new ArrayList<>();
    final List<MessageRec> messages = new ArrayList<>();
    final List<ActionRec> actions = new ArrayList<>();
    final Map<String, LockRec> locks = new HashMap<>();
    final List<ChangeRec> changes = new ArrayList<>();
    final Map<String, AuthRec> ccAuths = new HashMap<>();
    final Map<String, RepoRec> repository = new HashMap<>();
    final DOSaveNotifyLogRequest notifyLogs = new DOSaveNotifyLogRequest();
    /** Access point id -> {entries, exits} reported by the rotation uploads. */
    final Map<String, int[]> rotations = new HashMap<>();
    /** Biometric templates by account or portfolio id. */
    final Map<String, List<DOBiometric>> biometrics = new HashMap<>();
    final List<PointMove> pointMoves = new ArrayList<>();
    final Map<String, WalletHold> walletHolds = new LinkedHashMap<>();
    final Map<String, DOOpentabRef> opentabs = new LinkedHashMap<>();
    final Map<String, InstContractRec> contracts = new LinkedHashMap<>();
    final Map<String, ResHoldRec> resHolds = new LinkedHashMap<>();
    final Map<String, ScheduleRec> schedules = new LinkedHashMap<>();
    final Map<String, DOSiaeFullDetail> seals = new LinkedHashMap<>();
    final Map<String, String> sealMedia = new HashMap<>();
    /** Meta data of entities other than accounts, by entity id. */
    final Map<String, List<DOMetaDataItem>> metaData = new HashMap<>();
    final Map<String, SeatHoldRec> seatHolds = new HashMap<>();
    /** Serials handed out by the server: "workstation|entity type|date" -> last serial. */
    final Map<String, Integer> serials = new HashMap<>();
    /** Upload ids already processed (an upload sent twice is taken once). */
    final Map<String, Boolean> uploads = new HashMap<>();
    /** Rights saved for a location or an operating area (the workstations there get them below their own), by its id (key). */
    final Map<String, DORightRoot> areaRights = new HashMap<>();
    /** Session id -> user account id of the login made in it. */
    final Map<String, String> sessions = new HashMap<>();
    /** User account id -> workstation id of the user's last login. */
    final Map<String, String> loggedIn = new HashMap<>();
    /** Messages read, as "message id|user account id". */
    final Set<String> readMessages = new HashSet<>();
    long lastSequence = 0;
    int saleSerial = 0;
    int serverSerial = 0;

    ////////////////////////////////////////////////////////////////////
    //// Helpers

    static String newId() {
        return UUID.randomUUID().toString().toUpperCase();
    }

    /** The map key of an id (ids compare without case). */
    static String key(String id) {
        return id == null ? "" : id.trim().toUpperCase();
    }

    static String key(JvFieldNode f) {
        return key(f.getNullString());
    }

    static boolean same(JvFieldNode f, String id) {
        return id != null && !f.isNull() && key(f).equals(key(id));
    }

    /** True when the text contains the filter (no filter matches everything). */
    static boolean like(String text, String filter) {
        return filter == null || filter.trim().isEmpty() || text != null && text.toLowerCase().contains(filter.trim().toLowerCase());
    }

    /** One page of the list: pagePos counts from 1, recordPerPage 0 means all. */
    static <T> List<T> page(List<T> all, JvFieldNode pagePos, JvFieldNode recordPerPage) {
        int rpp = recordPerPage.getInt();
        if (rpp <= 0)
            return all;
        int from = Math.max(0, pagePos.getInt() - 1) * rpp;
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + rpp));
    }

    static <T> List<T> filter(Iterable<T> items, Predicate<T> p) {
        List<T> r = new ArrayList<>();
        for (T t : items)
            if (p.test(t))
                r.add(t);
        return r;
    }

    /** A server-side serial (codes the server makes itself). */
    int nextServerSerial() {
        return ++serverSerial;
    }

    ////////////////////////////////////////////////////////////////////
    //// Lookups

    DOEnt_Workstation.DOWorkstation workstation(String id) {
        DOEnt_Workstation ent = workstations.get(key(id));
        return ent == null ? null : ent.Workstation;
    }

    DOEnt_Workstation.DOWorkstation workstationByAK(String ak) {
        for (DOEnt_Workstation ent : workstations.values())
            if (ent.Workstation.WorkstationCode.isSameString(ak) || ent.Workstation.WorkstationCode.getEmptyString().equalsIgnoreCase(ak))
                return ent.Workstation;
        return null;
    }

    /** The workstation and access point of an access point id ({workstation, access point}). */
    Object[] accessPoint(String accessPointId) {
        for (DOEnt_Workstation ent : workstations.values())
            for (DOEnt_Workstation.DOWorkstation.DOAccessPoint ap : ent.Workstation.AccessPointList)
                if (same(ap.AccessPointId, accessPointId))
                    return new Object[] {ent.Workstation, ap};
        return null;
    }

    UserRec user(String accountId) {
        return users.get(key(accountId));
    }

    UserRec userByName(String name) {
        for (UserRec u : users.values())
            if (u.ent.User.UserName.getEmptyString().equalsIgnoreCase(name == null ? "" : name.trim()))
                return u;
        return null;
    }

    String userName(String accountId) {
        UserRec u = user(accountId);
        return u == null ? null : u.ent.User.AccountName.getString();
    }

    @SuppressWarnings("unchecked")
    <T extends JvDocument> T entity(Class<T> cls, String id) {
        Map<String, JvDocument> m = entities.get(cls);
        return m == null ? null : (T) m.get(key(id));
    }

    @SuppressWarnings("unchecked")
    <T extends JvDocument> List<T> entities(Class<T> cls) {
        Map<String, JvDocument> m = entities.get(cls);
        return m == null ? new ArrayList<>() : new ArrayList<>((Collection<T>) m.values());
    }

    void putEntity(Class<?> cls, String id, JvDocument doc) {
        entities.computeIfAbsent(cls, c -> new LinkedHashMap<>()).put(key(id), doc);
    }

    DOEnt_Product product(String id) {
        return entity(DOEnt_Product.class, id);
    }

    ProductExtra productExtra(String id) {
        ProductExtra e = productExtras.get(key(id));
        return e == null ? new ProductExtra() : e;
    }

    /** True when an upgrade rate leads from the product to another. */
    boolean quickUpgradable(String productId) {
        for (String[] rate : upgradeRates)
            if (rate[0].equalsIgnoreCase(productId))
                return true;
        return false;
    }

    DOEnt_Account account(String id) {
        return entity(DOEnt_Account.class, id);
    }

    PerfRec performance(String id) {
        return performances.get(key(id));
    }

    DOEnt_Event eventOf(PerfRec p) {
        return entity(DOEnt_Event.class, p.ref.EventId.getString());
    }

    /** The portfolio and media of a media code ({portfolio, media}), or null. */
    Object[] mediaByCode(String code) {
        if (code == null || code.trim().isEmpty())
            return null;
        for (DOPortfolio p : portfolios.values())
            for (DOPortfolio.DOMedia m : p.MediaList)
                for (DOPortfolio.DOMediaCode mc : m.MediaCodeList)
                    if (mc.MediaCode.getEmptyString().equalsIgnoreCase(code.trim()))
                        return new Object[] {p, m};
        return null;
    }

    /** The portfolio and media of a media id ({portfolio, media}), or null. */
    Object[] mediaById(String mediaId) {
        MediaRec r = medias.get(key(mediaId));
        if (r == null)
            return null;
        DOPortfolio p = portfolios.get(key(r.portfolioId));
        if (p != null)
            for (DOPortfolio.DOMedia m : p.MediaList)
                if (same(m.MediaId, mediaId))
                    return new Object[] {p, m};
        return null;
    }

    /** The portfolio and ticket of a ticket id ({portfolio, ticket}), or null. */
    Object[] ticket(String ticketId) {
        TicketRec r = tickets.get(key(ticketId));
        if (r == null)
            return null;
        DOPortfolio p = portfolios.get(key(r.portfolioId));
        if (p != null)
            for (DOPortfolio.DOTicket t : p.TicketList)
                if (same(t.TicketId, ticketId))
                    return new Object[] {p, t};
        return null;
    }

    SaleRec saleByCode(String code) {
        for (SaleRec s : sales.values())
            if (s.sale.SaleCode.getEmptyString().equalsIgnoreCase(code == null ? "" : code.trim()) || code != null && code.trim().equals(s.barcode))
                return s;
        return null;
    }

    DOVoucher voucherByCode(String code) {
        for (DOVoucher v : vouchers.values())
            if (v.VoucherCode.getEmptyString().equalsIgnoreCase(code == null ? "" : code.trim()))
                return v;
        return null;
    }

    /** The account's display name, or null. */
    String accountName(String accountId) {
        DOEnt_Account a = account(accountId);
        return a == null ? null : a.Account.DisplayName.getString();
    }

    /** A meta data value of the account (first name, e-mail ...). */
    static String metaValue(List<DOMetaDataItem> list, LookupItem type) {
        for (DOMetaDataItem m : list)
            if (m.MetaFieldType.isLookup(type))
                return m.Value.getString();
        return null;
    }

    /** A new portfolio, with an empty wallet. */
    DOPortfolio newPortfolio(String portfolioId, String accountId) {
        DOPortfolio p = new DOPortfolio();
        p.PortfolioId.setString(portfolioId == null ? newId() : portfolioId);
        p.WalletBalance.setMoney(0);
        setPortfolioAccount(p, accountId);
        portfolios.put(key(p.PortfolioId), p);
        return p;
    }

    void setPortfolioAccount(DOPortfolio p, String accountId) {
        DOEnt_Account a = accountId == null ? null : account(accountId);
        if (a == null)
            return;
        p.AccountId.setString(accountId);
        p.AccountCode.assign(a.Account.AccountCode);
        p.AccountName.assign(a.Account.DisplayName);
        p.AccountCategoryId.assign(a.Account.CategoryId);
        p.AccountCategoryRecursiveName.assign(a.Account.CategoryRecursiveName);
        p.AccountProfilePictureId.assign(a.Account.ProfilePictureId);
        p.IconName.assign(a.Account.IconName);
    }

    /** Adds a media with its codes to the portfolio. */
    DOPortfolio.DOMedia addMedia(DOPortfolio p, String mediaId, String[] codes, LookupItem status, LookupItem type) {
        DOPortfolio.DOMedia m = p.MediaList.add();
        m.MediaId.setString(mediaId == null ? newId() : mediaId);
        m.MediaStatus.setLkValue(status);
        m.MediaType.setLkValue(type);
        for (String c : codes) {
            DOPortfolio.DOMediaCode mc = m.MediaCodeList.add();
            mc.MediaCode.setString(c);
            mc.MediaCodeType.setLkValue(LkSNMediaCodeType.Default);
        }
        if (codes.length > 0)
            m.MediaCalcCode.setString(codes[0]);
        MediaRec r = new MediaRec();
        r.mediaId = m.MediaId.getString();
        r.portfolioId = p.PortfolioId.getString();
        medias.put(key(r.mediaId), r);
        return m;
    }

    /** Records a change of an entity for the caches of the workstations (EntityChange). */
    void changed(LookupItem entityType, String entityId, boolean insertUpdate) {
        ChangeRec c = new ChangeRec();
        c.sequence = ++lastSequence;
        c.entityType = entityType;
        c.entityId = entityId;
        c.insertUpdate = insertUpdate;
        changes.add(c);
    }

    /** Raises the workstation's last serial of the entity type for the day. */
    void noteSerial(String workstationId, LookupItem entityType, JvDate2 fiscalDate, int serial) {
        String k = key(workstationId) + "|" + entityType.getCode() + "|" + (fiscalDate == null ? "" : fiscalDate.getXMLDate());
        serials.merge(k, serial, Math::max);
        DOEnt_Workstation.DOWorkstation ws = workstation(workstationId);
        if (ws == null || fiscalDate == null || !fiscalDate.isSameDay(JvDate2.date()))
            return;
        for (DOLastSerial ls : ws.LastSerialList)
            if (ls.EntityType.isLookup(entityType)) {
                if (!ls.PeriodRef.isSameString(fiscalDate.getXMLDate())) {
                    ls.PeriodRef.setString(fiscalDate.getXMLDate());
                    ls.Serial.setInt(0);
                }
                ls.Serial.setInt(Math.max(ls.Serial.getInt(), serial));
                return;
            }
        DOLastSerial ls = ws.LastSerialList.add();
        ls.EntityType.setLkValue(entityType);
        ls.PeriodRef.setString(fiscalDate.getXMLDate());
        ls.Serial.setInt(serial);
    }

    int lastSerial(String workstationId, LookupItem entityType, JvDate2 fiscalDate) {
        Integer v = serials.get(key(workstationId) + "|" + entityType.getCode() + "|" + fiscalDate.getXMLDate());
        return v == null ? 0 : v;
    }

    ////////////////////////////////////////////////////////////////////
    //// Seed

    /** Fills the store from the seed document (see seed.json for its layout). */
    void load(InputStream in) throws java.io.IOException {
        JSONObject root = (JSONObject) relativeDates(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        JSONObject lic = root.optJSONObject("License");
        if (lic != null) {
            licenseId = lic.optInt("LicenseId", 1);
            licenseCode = lic.optString("LicenseCode", "");
        }
        for (Object o : arr(root, "Currencies"))
            read(new DOCurrency(), o, currencies);
        for (Object o : arr(root, "SaleChannels")) {
            DOSaleChannel sc = read(new DOSaleChannel(), o, saleChannels);
            saleChannelTypes.put(key(sc.SaleChannelId), ((JSONObject) o).optInt("SaleChannelType", 1));
        }
        for (String name : new String[] {"Locations", "OpAreas", "AccessAreas", "Tags"}) {
            List<ListItem> l = new ArrayList<>();
            for (Object o : arr(root, name)) {
                JSONObject j = (JSONObject) o;
                ListItem li = new ListItem();
                li.id = j.optString("Id", null);
                li.code = j.optString("Code", null);
                li.name = j.optString("Name", null);
                li.parentId = j.optString("ParentId", null);
                l.add(li);
            }
            lists.put(name, l);
        }
        for (Object o : arr(root, "Workstations")) {
            DOEnt_Workstation ent = new DOEnt_Workstation();
            ent.Workstation.fromJSON(o);
            if (ent.Workstation.CurrencyList.isEmpty())
                for (DOCurrency c : currencies)
                    ent.Workstation.CurrencyList.add().assign(c);
            if (ent.Workstation.LicenseId.isNull())
                ent.Workstation.LicenseId.setInt(licenseId);
            if (ent.Workstation.LicenseCode.isNull())
                ent.Workstation.LicenseCode.setString(licenseCode);
            workstations.put(key(ent.Workstation.WorkstationId), ent);
            if (((JSONObject) o).has("BoxCashLimit"))
                boxCashLimits.put(key(ent.Workstation.WorkstationId), ((JSONObject) o).getLong("BoxCashLimit"));
        }
        for (Object o : arr(root, "Users")) {
            JSONObject j = (JSONObject) o;
            UserRec u = new UserRec();
            u.ent.User.fromJSON(j.get("User"));
            u.password = j.optString("Password", "");
            u.supervisor = j.optBoolean("Supervisor");
            u.autoLogin = j.optBoolean("AutoLogin");
            users.put(key(u.ent.User.AccountId), u);
        }
        JSONObject langsJson = root.optJSONObject("Languages");
        if (langsJson != null)
            for (String iso : langsJson.keySet()) {
                DOWsLang.DOLangItem lang = new DOWsLang.DOLangItem();
                lang.fromJSON(langsJson.get(iso));
                lang.LanguageAK.setString(iso);
                langs.put(iso.toLowerCase(), lang);
            }
        for (Object o : arr(root, "Catalogs")) {
            DOEnt_Catalog ent = new DOEnt_Catalog();
            ent.Catalog.fromJSON(o);
            indexCatalog(ent.Catalog);
        }
        for (Object o : arr(root, "Categories")) {
            DOEnt_Category ent = new DOEnt_Category();
            ent.Category.fromJSON(o);
            indexCategory(ent.Category, (JSONObject) o);
        }
        for (Object o : arr(root, "Products")) {
            JSONObject j = (JSONObject) o;
            DOEnt_Product ent = new DOEnt_Product();
            ent.Product.fromJSON(j);
            // a product sells one at a time unless the seed says otherwise
            if (ent.Product.QuantityStep.isNull())
                ent.Product.QuantityStep.setInt(1);
            // the resource types the product books
            ent.Product.ResourceTypeCount.setInt(ent.Product.ResourceConfigList.getSize());
            putEntity(DOEnt_Product.class, ent.Product.ProductId.getString(), ent);
            ProductExtra x = new ProductExtra();
            x.entries = j.optInt("Entries", 1);
            x.voucher = j.has("VoucherItems");
            x.voucherItems = j.optJSONArray("VoucherItems") == null ? new JSONArray() : j.getJSONArray("VoucherItems");
            x.included = j.optJSONArray("IncludedProducts") == null ? new JSONArray() : j.getJSONArray("IncludedProducts");
            x.refundable = j.optBoolean("Refundable", true);
            productExtras.put(key(ent.Product.ProductId), x);
        }
        for (Object o : arr(root, "ProductFamilies")) {
            DOEnt_ProductFamily ent = new DOEnt_ProductFamily();
            ent.ProductFamily.fromJSON(o);
            putEntity(DOEnt_ProductFamily.class, ((JSONObject) o).getString("ProductFamilyId"), ent);
        }
        for (Object o : arr(root, "Events")) {
            JSONObject j = (JSONObject) o;
            DOEnt_Event ent = new DOEnt_Event();
            ent.Event.fromJSON(j);
            putEntity(DOEnt_Event.class, ent.Event.EventId.getString(), ent);
            eventCodes.put(key(ent.Event.EventId), j.optString("EventCode", null));
            if (j.has("VoidWindowDays"))
                voidWindows.put(key(ent.Event.EventId), j.getInt("VoidWindowDays"));
            for (Object po : arr(j, "Performances")) {
                JSONObject pj = (JSONObject) po;
                PerfRec p = new PerfRec();
                p.ref.fromJSON(pj);
                p.ref.EventId.assign(ent.Event.EventId);
                p.ref.EventName.assign(ent.Event.EventName);
                p.ref.EventCode.setString(j.optString("EventCode", null));
                p.ref.EventProfilePictureId.assign(ent.Event.ProfilePictureId);
                p.capacity = pj.optInt("Capacity", 0);
                p.seatMapId = pj.optString("SeatMapId", null);
                p.ref.SeatAllocation.setBoolean(p.seatMapId != null);
                for (Object seat : arr(pj, "SoldSeats")) {
                    p.takenSeats.put(seatId(p.seatMapId, seat.toString()), "");
                    p.sold++;
                }
                performances.put(key(p.ref.PerformanceId), p);
            }
        }
        for (Object o : arr(root, "SeatCategories")) {
            JSONObject j = (JSONObject) o;
            seatCategories.put(key(j.getString("SeatCategoryId")), new String[] {j.optString("Name"), j.optString("Color", null)});
        }
        for (Object o : arr(root, "UpgradeRates")) {
            JSONObject j = (JSONObject) o;
            upgradeRates.add(new String[] {j.getString("FromProductId"), j.getString("ToProductId"), Long.toString(j.getLong("FlatRate"))});
        }
        for (Object o : arr(root, "SeatMaps"))
            loadSeatMap((JSONObject) o);
        loadEntities(root, "DocTemplates", DOEnt_DocTemplate.class, "DocTemplate", "DocTemplateId");
        for (Object o : arr(root, "DocTemplates")) {
            DODocTemplateRef ref = new DODocTemplateRef();
            ref.fromJSON(o);
            docTemplateRefs.put(key(ref.DocTemplateId), ref);
        }
        loadEntities(root, "PromoRules", DOEnt_PromoRule.class, "PromoRule", "ProductId");
        loadEntities(root, "Masks", DOEnt_Mask.class, "Mask", "MaskId");
        loadEntities(root, "Calendars", DOEnt_Calendar.class, "Calendar", "CalendarId");
        loadEntities(root, "Taxes", DOEnt_Tax.class, "Tax", "TaxId");
        for (Object o : arr(root, "MetaFields"))
            read(new DOMetaField(), o, metaFields);
        for (Object o : arr(root, "Accounts")) {
            DOEnt_Account ent = new DOEnt_Account();
            ent.Account.fromJSON(o);
            putEntity(DOEnt_Account.class, ent.Account.AccountId.getString(), ent);
        }
        for (Object o : arr(root, "Portfolios"))
            loadPortfolio((JSONObject) o);
        for (Object o : arr(root, "Vouchers")) {
            DOVoucher v = new DOVoucher();
            v.fromJSON(o);
            vouchers.put(key(v.VoucherId), v);
        }
        for (Object o : arr(root, "Messages")) {
            JSONObject j = (JSONObject) o;
            MessageRec m = new MessageRec();
            m.msg.fromJSON(j);
            m.workstationId = j.optString("WorkstationId", null);
            m.userAccountId = j.optString("UserAccountId", null);
            if (m.msg.CreateDateTime.isNull())
                m.msg.CreateDateTime.setDate2(JvDate2.now());
            messages.add(m);
        }
        for (Object o : arr(root, "Tables")) {
            JSONObject j = (JSONObject) o;
            TableRec t = new TableRec();
            t.table.fromJSON(j);
            t.opAreaId = j.optString("OpAreaId", null);
            tables.put(key(t.table.TableId), t);
        }
        for (Object o : arr(root, "InstallmentPlans")) {
            JSONObject j = (JSONObject) o;
            InstPlan p = new InstPlan();
            p.planId = j.getString("InstallmentPlanId");
            p.name = j.optString("InstallmentPlanName");
            p.count = j.optInt("Installments", 3);
            p.feePercent = j.optInt("FeePercent", 0);
            p.minDownPaymentPercent = j.optInt("MinDownPaymentPercent", 0);
            p.variableDownPayment = j.optBoolean("VariableDownPayment", true);
            instPlans.put(key(p.planId), p);
        }
        for (Object o : arr(root, "InstallmentContracts")) {
            InstContractRec ic = new InstContractRec();
            ic.contract.fromJSON(o);
            ic.accountId = ((JSONObject) o).getString("AccountId");
            contracts.put(key(ic.contract.InstallmentContractId), ic);
        }
        for (Object o : arr(root, "Transactions")) {
            DOCmd_PostTransaction t = new DOCmd_PostTransaction();
            t.Request.fromJSON(o);
            seedTransactions.add(t);
        }
        for (Object o : arr(root, "Resources")) {
            JSONObject j = (JSONObject) o;
            ResourceRec r = new ResourceRec();
            r.resourceTypeId = j.getString("ResourceTypeId");
            r.name = j.optString("Name");
            r.quantity = j.optInt("Quantity", 1);
            for (Object s : arr(j, "Serials"))
                r.serials.add(s.toString());
            resources.put(key(r.resourceTypeId), r);
        }
        JSONObject cj = root.optJSONObject("Coupons");
        if (cj != null)
            for (String code : cj.keySet())
                coupons.put(code, cj.getString(code));
        JSONObject ej = root.optJSONObject("ExternalMediaCodes");
        if (ej != null)
            for (String tag : ej.keySet()) {
                List<String> l = new ArrayList<>();
                for (Object s : ej.getJSONArray(tag))
                    l.add(s.toString());
                extMediaCodes.put(key(tag), l);
            }
    }

    private static final Pattern REL_DATE = Pattern.compile("([+-]\\d+)d(?: (\\d\\d):(\\d\\d))?");

    /** Replaces the seed's relative dates ("+1d", "-30d", "+1d 20:00": days from today, time of day) by real ones. */
    private static Object relativeDates(Object o) {
        if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            for (String k : j.keySet())
                j.put(k, relativeDates(j.get(k)));
        } else if (o instanceof JSONArray) {
            JSONArray a = (JSONArray) o;
            for (int i = 0; i < a.length(); i++)
                a.put(i, relativeDates(a.get(i)));
        } else if (o instanceof String) {
            Matcher m = REL_DATE.matcher((String) o);
            if (m.matches()) {
                JvDate2 d = JvDate2.date().addDays(Integer.parseInt(m.group(1)));
                if (m.group(2) == null)
                    return d.getXMLDate();
                d.setTimePart(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), 0, 0);
                return d.getXMLDateTime();
            }
        }
        return o;
    }

    private static JSONArray arr(JSONObject o, String name) {
        JSONArray a = o.optJSONArray(name);
        return a == null ? new JSONArray() : a;
    }

    private static <T extends JvNode> T read(T doc, Object json, List<T> into) {
        doc.fromJSON(json);
        into.add(doc);
        return doc;
    }

    /** Entities whose document sits in one field (DOEnt_Xxx.Xxx); idField names the id in the seed item. */
    private void loadEntities(JSONObject root, String name, Class<? extends JvDocument> cls, String field, String idField) {
        for (Object o : arr(root, name)) {
            try {
                JvDocument ent = cls.getDeclaredConstructor().newInstance();
                ent.findChildNode(field).fromJSON(o);
                putEntity(cls, ((JSONObject) o).getString(idField), ent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Every catalog node is an entity of its own (a button may open any folder). */
    private void indexCatalog(DOCatalog node) {
        for (DOCatalog child : node.Nodes)
            child.ParentCatalogId.assign(node.CatalogId);
        DOEnt_Catalog ent = new DOEnt_Catalog();
        ent.Catalog.assign(node);
        putEntity(DOEnt_Catalog.class, node.CatalogId.getString(), ent);
        for (DOCatalog child : node.Nodes)
            indexCatalog(child);
    }

    /** Every category node is an entity of its own; ProductIDs and EventIDs of the seed tell its contents. */
    private void indexCategory(DOEnt_Category.DOCategory node, JSONObject json) {
        DOEnt_Category ent = new DOEnt_Category();
        ent.Category.assign(node);
        putEntity(DOEnt_Category.class, node.CategoryId.getString(), ent);
        List<String> prods = new ArrayList<>();
        for (Object p : arr(json, "ProductIDs"))
            prods.add(p.toString());
        categoryProducts.put(key(node.CategoryId), prods);
        List<String> evs = new ArrayList<>();
        for (Object e : arr(json, "EventIDs"))
            evs.add(e.toString());
        categoryEvents.put(key(node.CategoryId), evs);
        JSONArray kids = arr(json, "CategoryList");
        int i = 0;
        for (DOEnt_Category.DOCategory child : node.CategoryList)
            indexCategory(child, kids.getJSONObject(i++));
    }

    /**
     * A seat map given as rows and columns: one seat per row letter and column number, all in the
     * map's one envelope (open to every seller).
     */
    private void loadSeatMap(JSONObject j) {
        String id = j.getString("SeatMapId");
        DOEnt_SeatMap ent = new DOEnt_SeatMap();
        DOSeatMap map = ent.SeatMap;
        int cols = j.getInt("Cols");
        JSONArray rows = j.getJSONArray("Rows");
        map.Width.setInt(cols * 40 + 40);
        map.Height.setInt(rows.length() * 40 + 80);
        int seq = 0;
        for (int r = 0; r < rows.length(); r++) {
            JSONObject row = rows.getJSONObject(r);
            for (int c = 1; c <= cols; c++) {
                DOSeatMap.DOSeat seat = map.SeatList.add();
                String name = row.getString("Row") + c;
                seat.SeatId.setString(seatId(id, name));
                seat.Row.setString(row.getString("Row"));
                seat.Col.setString(Integer.toString(c));
                seat.SeatCategoryId.setString(row.getString("SeatCategoryId"));
                seat.SeatEnvelopeId.setString(seatId(id, "envelope"));
                seat.SeqNumber.setInt(++seq);
                seat.X.setFloat(20 + (c - 1) * 40);
                seat.Y.setFloat(60 + r * 40);
                seat.Width.setFloat(34);
                seat.Height.setFloat(34);
                seat.Rotation.setFloat(0);
            }
        }
        putEntity(DOEnt_SeatMap.class, id, ent);
    }

    /** The id of the seat of that name (row letter and column) in the seat map. */
    static String seatId(String seatMapId, String name) {
        return UUID.nameUUIDFromBytes((key(seatMapId) + "/" + name).getBytes(StandardCharsets.UTF_8)).toString().toUpperCase();
    }

    /** A portfolio of the seed; a ticket may say Entries (how many entries it allows, 0 = no limit). */
    private void loadPortfolio(JSONObject j) {
        DOPortfolio p = new DOPortfolio();
        p.fromJSON(j);
        if (p.WalletBalance.isNull())
            p.WalletBalance.setMoney(0);
        setPortfolioAccount(p, p.AccountId.getNullString());
        portfolios.put(key(p.PortfolioId), p);
        for (DOPortfolio.DOMedia m : p.MediaList) {
            MediaRec r = new MediaRec();
            r.mediaId = m.MediaId.getString();
            r.portfolioId = p.PortfolioId.getString();
            r.printed = true;
            medias.put(key(r.mediaId), r);
            if (m.MediaCalcCode.isNull() && !m.MediaCodeList.isEmpty())
                m.MediaCalcCode.assign(m.MediaCodeList.getItem(0).MediaCode);
        }
        JSONArray tj = arr(j, "TicketList");
        int i = 0;
        for (DOPortfolio.DOTicket t : p.TicketList) {
            TicketRec r = new TicketRec();
            r.ticketId = t.TicketId.getString();
            r.portfolioId = p.PortfolioId.getString();
            r.entryLimit = tj.getJSONObject(i++).optInt("Entries", productExtra(t.ProductId.getString()).entries);
            r.unitTax = SaleHandlers.lineTax(this, t.ProductId.getString(), false, t.UnitAmount.getMoney(), null);
            t.QuickUpgradable.setBoolean(quickUpgradable(t.ProductId.getString()));
            tickets.put(key(r.ticketId), r);
        }
        JSONObject pts = j.optJSONObject("MembershipPoints");
        if (pts != null)
            for (String mp : pts.keySet())
                pointBalances.computeIfAbsent(key(p.PortfolioId), k -> new HashMap<>()).put(key(mp), pts.getLong(mp));
    }

    /** The items of one short list (Locations, OpAreas, AccessAreas, Tags). */
    List<ListItem> list(String name) {
        List<ListItem> l = lists.get(name);
        return l == null ? new ArrayList<>() : l;
    }

    static void fill(DOCmd_CommonList.DOListItem item, String id, String code, String name) {
        item.ItemId.setString(id);
        item.ItemCode.setString(code);
        item.ItemName.setString(name);
    }

    /** The entity type's lookup item for accounts (Person or Organization). */
    static boolean isAccountType(LookupItem t) {
        return t != null && (t.isLookup(LkSNEntityType.Person) || t.isLookup(LkSNEntityType.Organization));
    }
}
