/*
 * Lists a document template by id, name and type. It also holds the language codes it covers and
 * four flags, one for each sale state: open, for approval, paid and completed.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtStringArray;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNDocTemplateType;

/** A document template in a list, with the sale states it applies to. */
public class DODocTemplateRef extends JvDocument {
    public final FtUUID DocTemplateId = new FtUUID(this);
    public final FtString DocTemplateName = new FtString(this);
    public final FtLookup<LkSNDocTemplateType> DocTemplateType =
            new FtLookup<>(this, LkSNDocTemplateType.class);
    public final FtStringArray LangISOs = new FtStringArray(this);
    /**
     * The four Sale flags are separate booleans, so a template can be marked for several sale
     * states at once.
     */
    public final FtBoolean SaleCompleted = new FtBoolean(this);
    public final FtBoolean SaleForApproval = new FtBoolean(this);
    public final FtBoolean SaleOpen = new FtBoolean(this);
    public final FtBoolean SalePaid = new FtBoolean(this);

    public DODocTemplateRef() {
    }

    public DODocTemplateRef(JvNode parentNode) {
        super(parentNode);
    }
}
