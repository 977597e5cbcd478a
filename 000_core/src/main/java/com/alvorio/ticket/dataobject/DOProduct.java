/*
 * Describes one product as a tree of typed fields. Settings sit directly on the product, while
 * prices, advance prices, attributes with their options, materials, resource needs, rich
 * description parts and print templates hang from lists of nested documents. Each member is a
 * final field created with its owner passed as parent node, so constructing a product also
 * allocates every field and list it holds. Advance prices extend plain prices and options sit
 * inside attributes. Each material may hold alternatives of its own type, so the material part of
 * the tree can nest to any depth.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtDate;
import com.alvorio.cl.document.FtFloat;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtStringArray;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNAttributeSelection;
import com.alvorio.ticket.lookup.LkSNCrossProductStatus;
import com.alvorio.ticket.lookup.LkSNDocEditorType;
import com.alvorio.ticket.lookup.LkSNProductStatus;
import com.alvorio.ticket.lookup.LkSNProductType;
import com.alvorio.ticket.lookup.LkSNResourceStepType;
import com.alvorio.ticket.lookup.LkSNResourceTimeRounding;
import com.alvorio.ticket.lookup.LkSNWorkstationType;

/** A product: what it is, how it is sold and priced, its options, materials and validity rules. */
public class DOProduct extends JvDocument {
    public final FtUUID ProductId = new FtUUID(this);
    public final FtString ProductCode = new FtString(this);
    public final FtStringArray ProductCodeAliases = new FtStringArray(this);
    public final FtString ProductName = new FtString(this);
    public final FtString ProductNameExt = new FtString(this);
    public final FtBoolean ShowNameExt = new FtBoolean(this);
    /**
     * Each of the two names has its own translation list, paired by name: ITL_ProductName goes
     * with ProductName and ITL_ProductNameExt with ProductNameExt. Both use the translation item
     * type of the language configuration, the same type DOOption uses for its names.
     */
    public final FtList<DOConfigLang.DOTranslationItem> ITL_ProductName =
            new FtList<>(this, DOConfigLang.DOTranslationItem.class);
    public final FtList<DOConfigLang.DOTranslationItem> ITL_ProductNameExt =
            new FtList<>(this, DOConfigLang.DOTranslationItem.class);
    public final FtLookup<LkSNProductType> ProductType = new FtLookup<>(this, LkSNProductType.class);
    public final FtLookup<LkSNProductStatus> ProductStatus = new FtLookup<>(this, LkSNProductStatus.class);
    /**
     * The cross-product status is typed by its own lookup class, LkSNCrossProductStatus, so its
     * values are not the LkSNProductStatus values of ProductStatus.
     */
    public final FtLookup<LkSNCrossProductStatus> XPIProductStatus =
            new FtLookup<>(this, LkSNCrossProductStatus.class);
    public final FtBoolean XPIOneToOne = new FtBoolean(this);
    public final FtString IconName = new FtString(this);
    public final FtUUID ProfilePictureId = new FtUUID(this);
    public final FtString BackgroundColor = new FtString(this);
    public final FtString ForegroundColor = new FtString(this);
    public final FtInteger PriorityOrder = new FtInteger(this);
    /**
     * Tags and sell entities are kept as string arrays of ids rather than UUID fields like the
     * single ids around them, so each entry is text.
     */
    public final FtStringArray TagIDs = new FtStringArray(this);
    public final FtStringArray SellEntityIDs = new FtStringArray(this);
    public final FtUUID AccountCategoryId = new FtUUID(this);
    public final FtBoolean RequireAccount = new FtBoolean(this);
    public final FtUUID CalendarId = new FtUUID(this);
    public final FtUUID SeatCategoryId = new FtUUID(this);
    /**
     * The on-sale window is made of timestamps with a time of day, while the validity of each
     * DOPrice uses FtDate fields that hold days only.
     */
    public final FtTimestamp OnSaleTimeFrom = new FtTimestamp(this);
    public final FtTimestamp OnSaleTimeTo = new FtTimestamp(this);
    public final FtBoolean FiscalProduct = new FtBoolean(this);
    public final FtBoolean SiaeSmaterializzato = new FtBoolean(this);
    public final FtBoolean AutoRedeemOnSale = new FtBoolean(this);
    public final FtBoolean VariableDescription = new FtBoolean(this);
    public final FtBoolean VariablePrice = new FtBoolean(this);
    /**
     * The two bounds are plain currency values stored next to VariablePrice, and this class keeps
     * no link between them and the flag.
     */
    public final FtCurrency VariablePriceMin = new FtCurrency(this);
    public final FtCurrency VariablePriceMax = new FtCurrency(this);
    /** Percent added to the price when the presale option is selected. */
    public final FtFloat PresalePerc = new FtFloat(this);
    public final FtStringArray TaxIDs = new FtStringArray(this);
    /** Payment methods (plugin ids) that may pay the product (empty: any). */
    public final FtStringArray PaymentMethodIDs = new FtStringArray(this);
    public final FtInteger QuantityStep = new FtInteger(this);
    public final FtInteger MinStepQuantity = new FtInteger(this);
    public final FtInteger DefaultStepQuantity = new FtInteger(this);
    /**
     * The price step is held as a lookup for its type and a separate integer, PriceStepValue, for
     * its value.
     */
    public final FtLookup<LkSNResourceStepType> PriceStepType =
            new FtLookup<>(this, LkSNResourceStepType.class);
    public final FtInteger PriceStepValue = new FtInteger(this);
    public final FtLookup<LkSNResourceTimeRounding> TimeRounding =
            new FtLookup<>(this, LkSNResourceTimeRounding.class);
    public final FtInteger ResourceTypeCount = new FtInteger(this);
    /**
     * Entitlement is one nested node of the same type as DOShopCart.DOShopCartItem.Entitlement, so
     * a cart line can hold the same entitlement fields as the product.
     */
    public final DOEntitlement Entitlement = new DOEntitlement(this);
    /**
     * Advance prices sit in their own list even though DOPriceAdvance extends DOPrice. Code that
     * scans only PriceList does not see them, and code that scans only PriceAdvanceList does not
     * see the plain prices.
     */
    public final FtList<DOPrice> PriceList = new FtList<>(this, DOPrice.class);
    public final FtList<DOPriceAdvance> PriceAdvanceList = new FtList<>(this, DOPriceAdvance.class);
    public final FtList<DOAttributeItem> AttributeItemList = new FtList<>(this, DOAttributeItem.class);
    /**
     * Only the first level of materials is here; alternatives hang below each material in its own
     * AltMaterialList.
     */
    public final FtList<DOMaterial> MaterialList = new FtList<>(this, DOMaterial.class);
    public final FtList<DOLocationOwner> LocationList = new FtList<>(this, DOLocationOwner.class);
    public final FtList<DOInstallmentPlanRecap> InstallmentPlanList =
            new FtList<>(this, DOInstallmentPlanRecap.class);
    public final FtList<DOResourceConfig> ResourceConfigList = new FtList<>(this, DOResourceConfig.class);
    public final FtList<DORichDescItem> RichDescList = new FtList<>(this, DORichDescItem.class);
    public final FtList<DODocTemplateItem> DocTemplateList = new FtList<>(this, DODocTemplateItem.class);
    /** The document made for the buyer at checkout (auto-generated documents). */
    public final FtUUID AutoGenDocTemplateId = new FtUUID(this);

    /**
     * A price of the product for a sale channel, performance type and rate code, valid between two
     * dates.
     */
    public static class DOPrice extends JvDocument {
        /**
         * The three ids are plain UUIDs; the price stores no names for the channel, performance
         * type or rate code it refers to.
         */
        public final FtUUID SaleChannelId = new FtUUID(this);
        public final FtUUID PerformanceTypeId = new FtUUID(this);
        public final FtUUID RateCodeId = new FtUUID(this);
        public final FtDate ValidDateFrom = new FtDate(this);
        public final FtDate ValidDateTo = new FtDate(this);
        public final FtCurrency Price = new FtCurrency(this);

        public DOPrice() {
        }

        /**
         * super(parentNode) returns before the field initializers of this class run, so every
         * field above is created with an owner whose parent is already set.
         */
        public DOPrice(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** A price that applies when the product is bought some days ahead of the visit. */
    public static class DOPriceAdvance extends DOProduct.DOPrice {
        /**
         * Together with the six fields inherited from DOPrice, an advance price has eight fields,
         * and the inherited ones are created first because superclass initializers run before
         * subclass ones. For example, DaysAdvanceFrom 7 and DaysAdvanceTo 30 mark the price for
         * purchases made 7 to 30 days before the visit.
         */
        public final FtInteger DaysAdvanceFrom = new FtInteger(this);
        public final FtInteger DaysAdvanceTo = new FtInteger(this);

        public DOPriceAdvance() {
        }

        public DOPriceAdvance(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** An attribute of the product with the options to choose from. */
    public static class DOAttributeItem extends JvDocument {
        /**
         * The attribute item carries both an AttributeId and an AttributeItemId, and each option
         * in OptionList holds an AttributeItemId of its own.
         */
        public final FtUUID AttributeId = new FtUUID(this);
        public final FtUUID AttributeItemId = new FtUUID(this);
        public final FtBoolean Active = new FtBoolean(this);
        public final FtLookup<LkSNAttributeSelection> SelectionType =
                new FtLookup<>(this, LkSNAttributeSelection.class);
        public final FtList<DOOption> OptionList = new FtList<>(this, DOOption.class);

        public DOAttributeItem() {
        }

        public DOAttributeItem(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** An option of an attribute. */
    public static class DOOption extends JvDocument {
        public final FtUUID AttributeItemId = new FtUUID(this);
        public final FtString AttributeItemName = new FtString(this);
        public final FtString AttributeItemNameExt = new FtString(this);
        public final FtList<DOConfigLang.DOTranslationItem> ITL_AttributeItemName =
                new FtList<>(this, DOConfigLang.DOTranslationItem.class);
        public final FtList<DOConfigLang.DOTranslationItem> ITL_AttributeItemNameExt =
                new FtList<>(this, DOConfigLang.DOTranslationItem.class);
        public final FtBoolean ShowNameExt = new FtBoolean(this);
        public final FtUUID ProfilePictureId = new FtUUID(this);
        public final FtCurrency OptionalPrice = new FtCurrency(this);

        public DOOption() {
        }

        public DOOption(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** A material of the product's bill of materials, with its alternatives. */
    public static class DOMaterial extends JvDocument {
        /**
         * The ProductBOMId and MaterialProductId pair is the same pair, by name and type, that
         * DOSelectedMaterial records for a chosen material.
         */
        public final FtUUID ProductBOMId = new FtUUID(this);
        public final FtUUID MaterialProductId = new FtUUID(this);
        public final FtString MaterialProductName = new FtString(this);
        public final FtString GroupName = new FtString(this);
        public final FtBoolean GroupItem = new FtBoolean(this);
        public final FtBoolean Included = new FtBoolean(this);
        public final FtBoolean Optional = new FtBoolean(this);
        /**
         * Alternatives are of this same class and can hold alternatives of their own, so a full
         * walk of the materials needs recursion or an explicit stack.
         */
        public final FtList<DOMaterial> AltMaterialList = new FtList<>(this, DOMaterial.class);

        public DOMaterial() {
        }

        public DOMaterial(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** A resource the product takes; AutoSelect: the system picks it, not the user. */
    public static class DOResourceConfig extends JvDocument {
        public final FtUUID ResourceTypeId = new FtUUID(this);
        public final FtInteger Quantity = new FtInteger(this);
        public final FtBoolean AutoSelect = new FtBoolean(this);

        public DOResourceConfig() {
        }

        public DOResourceConfig(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** The print templates of the product's media on one type of workstation. */
    public static class DODocTemplateItem extends JvDocument {
        public final FtLookup<LkSNWorkstationType> WorkstationType = new FtLookup<>(this, LkSNWorkstationType.class);
        public final FtStringArray DocTemplateIDs = new FtStringArray(this);
        public final FtLookup<LkSNDocEditorType> DocEditorType = new FtLookup<>(this, LkSNDocEditorType.class);

        public DODocTemplateItem() {
        }

        public DODocTemplateItem(JvNode parentNode) {
            super(parentNode);
        }
    }

    public DOProduct() {
    }

    public DOProduct(JvNode parentNode) {
        super(parentNode);
    }
}
