package com.alvorio.ticket.library;

import com.alvorio.cl.JvCurrency;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.JvFieldNode;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.cl.lookup.LookupTable;
import com.alvorio.service.dataobject.DOCmd_PostTransaction;
import com.alvorio.ticket.dataobject.DOAccount;
import com.alvorio.ticket.dataobject.DOConfigLang;
import com.alvorio.ticket.dataobject.DOCurrency;
import com.alvorio.ticket.dataobject.DOEntitlement;
import com.alvorio.ticket.dataobject.DOMembershipPoint;
import com.alvorio.ticket.dataobject.DOMetaDataItem;
import com.alvorio.ticket.dataobject.DOPortfolio;
import com.alvorio.ticket.dataobject.DOProduct;
import com.alvorio.ticket.dataobject.DORightRoot;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.lookup.LkSN;
import com.alvorio.ticket.lookup.LkSNDeltaPriceType;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNMetaFieldType;
import com.alvorio.ticket.lookup.LkSNRightLevel;
import com.alvorio.ticket.lookup.LkSNRoundingType;
import com.alvorio.ticket.lookup.SNRightLookupItem;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers shared by the sale code: prices, currency formatting and rounding, visual codes,
 * metadata and translations, cart and transaction lookups.
 */
public class SnappUtils {

    /** Entity types the POS keeps in its local cache (and asks the changes of). */
    public static final LookupItem[] POSLocalCacheEntities = { LkSNEntityType.ProductType, LkSNEntityType.PromoRule,
            LkSNEntityType.Event, LkSNEntityType.Tax, LkSNEntityType.DocTemplate, LkSNEntityType.Catalog };

    /** Metadata types that are personal and not copied from one account to another. */
    public static final LookupItem[] uncopybleMetaDataTypes = { LkSNMetaFieldType.FirstName, LkSNMetaFieldType.LastName,
            LkSNMetaFieldType.EmailAddress1 };

    /** The broadcast web socket of the back office: http(s)://host/path gives ws(s)://host/path/broadcast. */
    public static String calcWebSocketURL(String baseUrl) {
        String url = baseUrl.trim();
        while (url.endsWith("/"))
            url = url.substring(0, url.length() - 1);
        if (url.regionMatches(true, 0, "https://", 0, 8))
            url = "wss://" + url.substring(8);
        else if (url.regionMatches(true, 0, "http://", 0, 7))
            url = "ws://" + url.substring(7);
        return url + "/broadcast";
    }

    /** The currency's formatter: its Symbol (the ISO code when it has none) and its ISO code. */
    public static JvCurrency getJvCurrency(DOCurrency currency, String decimalSeparator, String thousandSeparator) {
        return new JvCurrency(currency.Symbol.isNull(currency.ISOCode.getEmptyString()), currency.ISOCode.getEmptyString(),
                currency.RoundDecimals.isNull() ? 2 : currency.RoundDecimals.getInt(), decimalSeparator, thousandSeparator);
    }

    public static JvCurrency getJvCurrency(DOMembershipPoint point, String decimalSeparator, String thousandSeparator) {
        return new JvCurrency(point.MembershipPointName.getEmptyString(), point.RoundDecimals.isNull() ? 0 : point.RoundDecimals.getInt(),
                decimalSeparator, thousandSeparator);
    }

    /** The amount rounded as the currency is paid in cash. */
    public static long currencyRounding(long amount, DOCurrency currency) {
        LookupItem type = LkSN.RoundingType.findItemByCode(currency.RoundingType.getInt());
        if (!(type instanceof LkSNRoundingType.RoundingTypeItem))
            return amount;
        return JvUtils.currencyRounding(amount, currency.SmallestDenomination.getMoney(), currency.AlgebraicThreshold.getMoney(),
                ((LkSNRoundingType.RoundingTypeItem) type).getMode());
    }

    /**
     * The printed code of a transaction or media: entity letter, license, station, fiscal date and
     * serial, e.g. "T001-002-240131-00005".
     */
    public static String getVisualTDSSN(LookupItem entityType, int licenseId, int stationSerial, JvDate2 fiscalDate, int serial) {
        String prefix = (entityType == null) ? "" : entityType.getName().substring(0, 1).toUpperCase();
        String date = (fiscalDate == null) ? "000000" : fiscalDate.format("yyMMdd");
        return String.format("%s%03d-%03d-%s-%05d", prefix, licenseId, stationSerial, date, serial);
    }

    public static String getVisualTDSSN(LookupItem entityType, JvFieldNode licenseId, JvFieldNode stationSerial,
            JvFieldNode fiscalDate, JvFieldNode serial) {
        return getVisualTDSSN(entityType, licenseId.getInt(), stationSerial.getInt(), fiscalDate.isNull() ? null : fiscalDate.getDate2(),
                serial.getInt());
    }

    /**
     * The unit price for the channel, performance type and rate code on the date (price list items:
     * Price, SaleChannelId, PerformanceTypeId, RateCodeId, ValidDateFrom, ValidDateTo; an empty
     * condition matches anything, the most specific item wins). Buying perfDate a number of days
     * ahead takes the price of the first advance list item whose DaysAdvanceFrom..DaysAdvanceTo
     * holds that number. The performance delta is then added: an amount (LkSNDeltaPriceType Absolute)
     * or a percent in hundredths (Percentage). Null when no item matches.
     */
    public static FtCurrency findProductPrice(List<? extends DOProduct.DOPrice> priceList,
            List<? extends DOProduct.DOPriceAdvance> priceAdvanceList, String saleChannelId, String performanceTypeId, String rateCodeId,
            JvDate2 fiscalDate, JvDate2 perfDate, LookupItem deltaPriceType, Long deltaPriceValue) {
        DOProduct.DOPrice best = null;
        int bestScore = -1;
        for (DOProduct.DOPrice price : priceList) {
            int score = 0;
            int[] s = { match(price.SaleChannelId, saleChannelId), match(price.PerformanceTypeId, performanceTypeId),
                    match(price.RateCodeId, rateCodeId) };
            boolean ok = true;
            for (int v : s) {
                ok &= v >= 0;
                score += Math.max(0, v);
            }
            if (fiscalDate != null) {
                ok &= price.ValidDateFrom.isNull() || !price.ValidDateFrom.getDate2().getDatePart().isAfter(fiscalDate.getDatePart());
                ok &= price.ValidDateTo.isNull() || !price.ValidDateTo.getDate2().getDatePart().isBefore(fiscalDate.getDatePart());
            }
            if (ok && score > bestScore) {
                best = price;
                bestScore = score;
            }
        }
        if (best == null || best.Price.isNull())
            return null;
        long result = best.Price.getMoney();
        if (perfDate != null && fiscalDate != null && priceAdvanceList != null) {
            // rounded: a day across a daylight saving change is 23 or 25 hours long
            long days = Math.round((perfDate.getDatePart().getGMTInMills() - fiscalDate.getDatePart().getGMTInMills()) / 86400000.0);
            for (DOProduct.DOPriceAdvance adv : priceAdvanceList) {
                if (!adv.Price.isNull() && (adv.DaysAdvanceFrom.isNull() || days >= adv.DaysAdvanceFrom.getInt())
                        && (adv.DaysAdvanceTo.isNull() || days <= adv.DaysAdvanceTo.getInt())) {
                    result = adv.Price.getMoney();
                    break;
                }
            }
        }
        if (deltaPriceType != null && deltaPriceValue != null)
            result += deltaPriceType.isLookup(LkSNDeltaPriceType.Percentage) ? Math.round(result * deltaPriceValue / 10000.0)
                    : deltaPriceValue;
        FtCurrency price = new FtCurrency(null);
        price.setMoney(result);
        return price;
    }

    /** 1 when the price item's field equals value, 0 when the field is empty, -1 when it differs. */
    private static int match(JvFieldNode field, String value) {
        if (field.isNull())
            return 0;
        return field.isSameString(value) ? 1 : -1;
    }

    /** Ids of the products of the items, sub-items included, each once. */
    public static String[] recursiveGetShopCartProductIDs(FtList<DOShopCart.DOShopCartItem> items) {
        List<String> result = new ArrayList<>();
        collectProductIDs(items.getItems(), result);
        return result.toArray(new String[0]);
    }

    private static void collectProductIDs(List<DOShopCart.DOShopCartItem> items, List<String> result) {
        for (DOShopCart.DOShopCartItem item : items) {
            if (!item.ProductId.isNull() && !result.contains(item.ProductId.getString()))
                result.add(item.ProductId.getString());
            collectProductIDs(item.Items.getItems(), result);
        }
    }

    /** An id standing for all entities of a type: "LK" + table class name + ":" + code. */
    public static String encodeLookupPseudoId(LookupTable table, LookupItem item) {
        return "LK" + table.getLookupClass().getSimpleName() + ":" + item.getCode();
    }

    /** A product's entitlement needs a performance when it limits usages by events (EventList). */
    public static boolean calcRequiresPerformance(DOEntitlement entitlement) {
        return !entitlement.EventList.isEmpty();
    }

    public static String findMetaDataValueByType(List<DOMetaDataItem> list, LookupItem metaFieldType) {
        for (DOMetaDataItem item : list)
            if (item.MetaFieldType.isLookup(metaFieldType))
                return item.Value.getString();
        return null;
    }

    /** The translation for the language, or null. */
    public static String findTranslation(FtList<DOConfigLang.DOTranslationItem> translations, String langISO) {
        for (DOConfigLang.DOTranslationItem item : translations)
            if (item.LangISO.isSameString(langISO))
                return item.Translation.getString();
        return null;
    }

    /** File extension of a document: the export format when given, else by editor type. */
    public static String getFileExtByDocEditorType(LookupItem docEditorType, String outputFormat) {
        if (outputFormat != null && !outputFormat.isEmpty())
            return outputFormat.toLowerCase();
        return (docEditorType == null) ? "txt" : docEditorType.getName().toLowerCase().contains("html") ? "html" : "pdf";
    }

    public static String findDataExportOutputFormatDesc(String format) {
        if (format == null)
            return "";
        switch (format.toLowerCase()) {
            case "pdf":
                return "PDF document";
            case "xls":
            case "xlsx":
                return "Excel spreadsheet";
            case "csv":
                return "CSV text";
            case "html":
                return "HTML page";
            default:
                return format.toUpperCase();
        }
    }

    /** Token proving a POS request: SHA-256 hex of the request time, license and station serial. */
    public static String generatePosRequestToken(JvDate2 timestamp, int licenseId, int stationSerial) {
        try {
            String text = ((timestamp == null) ? 0 : timestamp.getGMTInMills()) + ":" + licenseId + ":" + stationSerial;
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The user's right level on entities of the type: a super user deletes; otherwise the greater of
     * the user's and the supervisor's level the rights give the type (AccountORGs for organizations,
     * AccountPRSs for persons, Reservations for sales; default Edit), only Read on entities of other
     * locations; none (null) where the rights grant no level (code 0).
     */
    public static SNRightLookupItem getEntityRightLevel(DORightRoot rights, String loginLocationId, LookupItem entityType,
            String[] entityLocationIDs) {
        if (rights.SuperUser.getBoolean())
            return LkSNRightLevel.Delete;
        SNRightLookupItem level = LkSNRightLevel.Edit;
        DORightRoot.DORightLevel typeRights = LkSNEntityType.Organization.isLookup(entityType) ? rights.AccountORGs
                : LkSNEntityType.Person.isLookup(entityType) ? rights.AccountPRSs
                : LkSNEntityType.Sale.isLookup(entityType) ? rights.Reservations : null;
        LookupItem granted = (typeRights == null) ? null : typeRights.getGreater().getLkValue();
        if (granted instanceof SNRightLookupItem)
            level = (SNRightLookupItem) granted;
        else if (granted != null && granted.getCode() < LkSNRightLevel.Read.getCode())
            return null;
        if (entityLocationIDs != null && entityLocationIDs.length > 0 && !java.util.Arrays.asList(entityLocationIDs).contains(loginLocationId))
            return LkSNRightLevel.Read;
        return level;
    }

    /** The item whose Items list holds item, or null for a top level item. */
    public static DOShopCart.DOShopCartItem findParentItem(DOShopCart.DOShopCartItem item) {
        JvNode node = item.getParentNode();
        while (node != null && !(node instanceof DOShopCart.DOShopCartItem))
            node = node.getParentNode();
        return (DOShopCart.DOShopCartItem) node;
    }

    public static DOCmd_PostTransaction.DORequest.DOPortfolio findPortfolioByGroup(DOCmd_PostTransaction trn, String portfolioGroup) {
        for (DOCmd_PostTransaction.DORequest.DOPortfolio portfolio : trn.Request.PortfolioList)
            if (portfolio.PortfolioGroup.isSameString(portfolioGroup))
                return portfolio;
        return null;
    }

    public static void assignAccountToPortfolio(DOAccount account, DOPortfolio portfolio) {
        portfolio.AccountId.assign(account.AccountId);
        portfolio.AccountCode.assign(account.AccountCode);
        portfolio.AccountName.assign(account.DisplayName);
    }

    public static void assignAccountToShopCartDetail(DOAccount account, DOShopCart.DOShopCartItem.DOShopCartItemDetail detail) {
        detail.AccountId.assign(account.AccountId);
        detail.AccountCode.assign(account.AccountCode);
        detail.AccountName.assign(account.DisplayName);
        detail.AccountFirstName.setString(findMetaDataValueByType(account.MetaDataList.getItems(), LkSNMetaFieldType.FirstName));
        detail.AccountLastName.setString(findMetaDataValueByType(account.MetaDataList.getItems(), LkSNMetaFieldType.LastName));
        detail.AccountNoteCount.assign(account.NoteCount);
    }

    /** Sort key of a product in lists: priority (lower first), then name. */
    public static String calcProductSortText(DOProduct product) {
        return String.format("%06d", Math.max(0, product.PriorityOrder.getInt())) + product.ProductName.getEmptyString().toLowerCase();
    }

    public static String getFlagName(String langISO) {
        return "flag-" + ((langISO == null) ? "" : langISO.toLowerCase()) + ".png";
    }

    /** A product with attribute options to choose before it goes into the cart. */
    public static boolean hasDynamicChoice(DOProduct product) {
        return !product.AttributeItemList.isEmpty();
    }

    /** A product whose resources the system picks (every ResourceConfigList item has AutoSelect). */
    public static boolean isResourceAutoSelect(DOProduct product) {
        if (product.ResourceConfigList.isEmpty())
            return false;
        for (DOProduct.DOResourceConfig config : product.ResourceConfigList)
            if (!config.AutoSelect.getBoolean())
                return false;
        return true;
    }
}
