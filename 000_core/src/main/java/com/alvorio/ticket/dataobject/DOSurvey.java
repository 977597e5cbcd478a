/*
 * Describes a survey as a JvDocument: an on/off flag, a frequency, mask ids, a list of entity
 * rights and a survey type. Two nested nodes, built in the field initializers with the survey as
 * parent, narrow it to certain sale types and transaction types.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtIntArray;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtStringArray;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNSurveySaleType;
import com.alvorio.ticket.lookup.LkSNSurveyType;

/** A survey asked during a sale or a transaction, and when it applies. */
public class DOSurvey extends JvDocument {
    public final FtBoolean Enabled = new FtBoolean(this);
    public final FtInteger Frequency = new FtInteger(this);
    public final FtStringArray MaskIDs = new FtStringArray(this);
    /**
     * Generics are erased at runtime, so the Class argument is what gives the list, and the
     * lookups below, their element type.
     */
    public final FtList<DOEntityRight> RightList = new FtList<>(this, DOEntityRight.class);
    public final DOSaleRules SaleRules = new DOSaleRules(this);
    public final FtUUID SurveyId = new FtUUID(this);
    public final FtLookup<LkSNSurveyType> SurveyType = new FtLookup<>(this, LkSNSurveyType.class);
    public final DOTransactionRules TransactionRules = new DOTransactionRules(this);

    /** Which sales the survey is asked for. */
    public static class DOSaleRules extends JvNode {
        public final FtLookup<LkSNSurveySaleType> SaleType = new FtLookup<>(this, LkSNSurveySaleType.class);

        public DOSaleRules(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** Which transaction types the survey is asked for. */
    public static class DOTransactionRules extends JvNode {
        /**
         * Plain integers, not a lookup, so nothing here limits which values are stored.
         */
        public final FtIntArray TransactionTypes = new FtIntArray(this);

        public DOTransactionRules(JvNode parentNode) {
            super(parentNode);
        }
    }

    public DOSurvey() {
    }

    public DOSurvey(JvNode parentNode) {
        super(parentNode);
    }
}
