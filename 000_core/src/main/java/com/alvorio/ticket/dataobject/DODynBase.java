package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNEntityType;

/**
 * A document a template can refer to by entity type and id only: when it is not downloaded, the
 * template parser loads it (CFG.getDynDataSource, answered by the back office's DocTemplate
 * LoadDynDataSource) before reading it. What is loaded is what templates print of any entity: its
 * type, its name and its meta data (first and last name, company, address ... of an account).
 */
public class DODynBase extends JvDocument {
    public final FtLookup<LkSNEntityType> EntityType = new FtLookup<>(this, LkSNEntityType.class);
    public final FtString DisplayName = new FtString(this);
    public final FtList<DOMetaDataItem> MetaDataList = new FtList<>(this, DOMetaDataItem.class);

    public DODynBase() {
    }

    public DODynBase(JvNode parentNode) {
        super(parentNode);
    }

    private boolean downloaded = true;

    /** False while the document holds only the reference (type and id) and its data must be loaded. */
    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }
}
