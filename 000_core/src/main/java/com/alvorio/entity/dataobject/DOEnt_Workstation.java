/*
 * Describes one workstation as a single DOWorkstation node. It holds code, id and name fields for
 * the workstation, its location and its operating area, plus license, serial and fiscal-date
 * values. Several UUID fields named with _ProductId or _RootCategoryId keep ids only. Lists of
 * access points, currencies, last serials, membership points, relations, plugins and surveys are
 * typed item lists, and a nested DORightRoot carries the rights. Each field registers with its
 * parent node when it is constructed.
 */
package com.alvorio.entity.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtDate;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.dataobject.DOCurrency;
import com.alvorio.ticket.dataobject.DOLastSerial;
import com.alvorio.ticket.dataobject.DOMembershipPoint;
import com.alvorio.ticket.dataobject.DOPlugin;
import com.alvorio.ticket.dataobject.DORelation;
import com.alvorio.ticket.dataobject.DORightRoot;
import com.alvorio.ticket.dataobject.DOSurvey;
import com.alvorio.ticket.lookup.LkSNAccessPointControl;
import com.alvorio.ticket.lookup.LkSNWorkstationType;

/**
 * A workstation entity: the workstation the program runs as, with its location, operating
 * area, rights, currencies, plugins, access points and the products and categories it uses.
 */
public class DOEnt_Workstation extends DOEntBase {
    /**
     * Single root field; all workstation data hangs below this node.
     */
    public final DOWorkstation Workstation = new DOWorkstation(this);

    public DOEnt_Workstation() {
    }

    public DOEnt_Workstation(JvNode parentNode) {
        super(parentNode);
    }

    /** A workstation. */
    public static class DOWorkstation extends JvNode {
        /**
         * Items are the nested DOAccessPoint class defined below, one per access point.
         */
        public final FtList<DOAccessPoint> AccessPointList = new FtList<>(this, DOAccessPoint.class, "AccessPoint");
        public final FtDate BoxFiscalDate = new FtDate(this);
        public final FtUUID CashDefaultPluginId = new FtUUID(this);
        public final FtList<DOCurrency> CurrencyList = new FtList<>(this, DOCurrency.class, "Currency");
        /**
         * Each field named with _ProductId holds a single UUID, not a product node, so the product
         * itself has to be fetched separately by that id.
         */
        public final FtUUID CurrencyRounding_ProductId = new FtUUID(this);
        /**
         * The _RootCategoryId fields likewise keep only the id of a root category, one per kind of
         * tree.
         */
        public final FtUUID Event_RootCategoryId = new FtUUID(this);
        public final FtUUID ExtraTime_ProductId = new FtUUID(this);
        public final FtUUID Installment_ProductId = new FtUUID(this);
        public final FtList<DOLastSerial> LastSerialList = new FtList<>(this, DOLastSerial.class, "LastSerial");
        public final FtString LicenseCode = new FtString(this);
        /**
         * LicenseId is an integer field, while most other ids here are UUIDs.
         */
        public final FtInteger LicenseId = new FtInteger(this);
        /**
         * Location and operating area repeat the same code, extended code, id and name pattern as
         * the workstation's own fields.
         */
        public final FtString LocationCode = new FtString(this);
        public final FtString LocationCodeExt = new FtString(this);
        public final FtUUID LocationId = new FtUUID(this);
        public final FtString LocationName = new FtString(this);
        public final FtUUID MembershipPointDisc_PromoId = new FtUUID(this);
        public final FtList<DOMembershipPoint> MembershipPointList = new FtList<>(this, DOMembershipPoint.class, "MembershipPoint");
        public final FtString OpAreaCode = new FtString(this);
        public final FtString OpAreaCodeExt = new FtString(this);
        public final FtUUID OpAreaId = new FtUUID(this);
        public final FtString OpAreaName = new FtString(this);
        public final FtUUID Organization_RootCategoryId = new FtUUID(this);
        public final FtUUID OverAllDiscount_ProductId = new FtUUID(this);
        public final FtUUID OverPay_ProductId = new FtUUID(this);
        public final FtUUID Person_RootCategoryId = new FtUUID(this);
        public final FtUUID ProductType_RootCategoryId = new FtUUID(this);
        public final FtList<DORelation> RelationList = new FtList<>(this, DORelation.class, "Relation");
        /**
         * Rights uses the same DORightRoot type as the user entity's Rights, so code reading
         * rights can take either.
         */
        public final DORightRoot Rights = new DORightRoot(this);
        public final FtUUID SaleChannelId = new FtUUID(this);
        public final FtUUID SettlementDiscount_ProductId = new FtUUID(this);
        /**
         * StationSerial is an integer, separate from the serial items kept in LastSerialList.
         */
        public final FtInteger StationSerial = new FtInteger(this);
        public final FtUUID Voucher_ProductId = new FtUUID(this);
        public final FtUUID WalletDeposit_ProductId = new FtUUID(this);
        public final FtString WorkstationCode = new FtString(this);
        public final FtUUID WorkstationId = new FtUUID(this);
        public final FtString WorkstationName = new FtString(this);
        public final FtLookup<LkSNWorkstationType> WorkstationType = new FtLookup<>(this, LkSNWorkstationType.class);
        /**
         * CashDefaultPluginId above is a separate UUID field and is not tied to this list by the
         * shown code.
         */
        public final FtList<DOPlugin> PluginList = new FtList<>(this, DOPlugin.class, "Plugin");
        public final FtBoolean Siae = new FtBoolean(this);
        public final FtList<DOSurvey> SurveyList = new FtList<>(this, DOSurvey.class, "Survey");

        public DOWorkstation(JvNode parentNode) {
            super(parentNode);
        }

        /** An access point. */
        public static class DOAccessPoint extends JvNode {
            /**
             * Each access point repeats the code, id and name pattern, plus a driver alias, an
             * enabled flag and its own settings string.
             */
            public final FtString AccessPointCode = new FtString(this);
            public final FtUUID AccessPointId = new FtUUID(this);
            public final FtString AccessPointName = new FtString(this);
            public final FtString DriverClassAlias = new FtString(this);
            public final FtBoolean Enabled = new FtBoolean(this);
            /**
             * Entry and exit share the LkSNAccessPointControl lookup type but are separate fields,
             * so each direction is set on its own.
             */
            public final FtLookup<LkSNAccessPointControl> EntryControl = new FtLookup<>(this, LkSNAccessPointControl.class);
            public final FtLookup<LkSNAccessPointControl> ExitControl = new FtLookup<>(this, LkSNAccessPointControl.class);
            /**
             * Settings is kept as one opaque string; nothing here parses it.
             */
            public final FtString Settings = new FtString(this);

            public DOAccessPoint(JvNode parentNode) {
                super(parentNode);
            }
        }
    }
}
