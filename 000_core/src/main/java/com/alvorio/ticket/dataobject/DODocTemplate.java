/*
 * Describes a document template as one record with three nested lists. The layout sits as a string
 * in DocData, and DocEditorType names its editor type. DriverList names the devices through
 * DODocDriver pairs of class alias and device alias. ParamList defines, through DODocParam, the
 * values asked for before the document is made. RepositoryList holds DORepository resources, each
 * with its own DocData under a code. Each nested class extends JvDocument and takes a parent node,
 * so it can sit under this template's lists.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNDocEditorType;
import com.alvorio.ticket.lookup.LkSNDocTemplateType;
import com.alvorio.ticket.lookup.LkSNMediaRfidOptionType;
import com.alvorio.ticket.lookup.LkSNMetaFieldDataType;

/**
 * A document template: the layout of a receipt, ticket or report, its parameters, resources and
 * devices.
 */
public class DODocTemplate extends JvDocument {
    public final FtString DocData = new FtString(this);
    public final FtLookup<LkSNDocEditorType> DocEditorType = new FtLookup<>(this, LkSNDocEditorType.class);
    public final FtUUID DocTemplateId = new FtUUID(this);
    public final FtString DocTemplateName = new FtString(this);
    public final FtLookup<LkSNDocTemplateType> DocTemplateType = new FtLookup<>(this, LkSNDocTemplateType.class);
    public final FtList<DODocDriver> DriverList = new FtList<>(this, DODocDriver.class);
    public final FtString IconName = new FtString(this);
    public final FtInteger MaxDateRangeDays = new FtInteger(this);
    public final FtLookup<LkSNMediaRfidOptionType> MediaRfidOptionType =
            new FtLookup<>(this, LkSNMediaRfidOptionType.class);
    public final FtList<DODocParam> ParamList = new FtList<>(this, DODocParam.class);
    public final FtList<DORepository> RepositoryList = new FtList<>(this, DORepository.class);

    /** A device (plugin class and device alias) the template prints on. */
    public static class DODocDriver extends JvDocument {
        public final FtString ClassAlias = new FtString(this);
        public final FtString DeviceAlias = new FtString(this);

        public DODocDriver() {
        }

        public DODocDriver(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** A parameter the user gives before the document is made. */
    public static class DODocParam extends JvDocument {
        public final FtString DocParamCaption = new FtString(this);
        public final FtString DocParamDefault = new FtString(this);
        /**
         * DocParamName identifies the parameter. DocParamCaption is the label shown for it,
         * DocParamDefault is its starting value as a string, and DocParamType is the data type the
         * value is read as.
         */
        public final FtString DocParamName = new FtString(this);
        public final FtLookup<LkSNMetaFieldDataType> DocParamType =
                new FtLookup<>(this, LkSNMetaFieldDataType.class);
        public final FtBoolean Mandatory = new FtBoolean(this);

        public DODocParam() {
        }

        public DODocParam(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** A resource (an image ...) of the template, by code. */
    public static class DORepository extends JvDocument {
        public final FtString DocData = new FtString(this);
        /**
         * RepositoryCode identifies the resource. Its content is held as a string in the DocData
         * beside it, in the same way as the template's own DocData.
         */
        public final FtString RepositoryCode = new FtString(this);

        public DORepository() {
        }

        public DORepository(JvNode parentNode) {
            super(parentNode);
        }
    }

    public DODocTemplate() {
    }

    public DODocTemplate(JvNode parentNode) {
        super(parentNode);
    }
}
