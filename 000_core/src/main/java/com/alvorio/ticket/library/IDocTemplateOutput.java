package com.alvorio.ticket.library;

import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.ticket.dataobject.DODynBase;

/**
 * Where a document template's output goes: it gives the dynamic data sources a template names and
 * escapes the values put into the text (HTML, plain text ...).
 */
public interface IDocTemplateOutput {

    /** The dynamic data of an entity, or null. */
    DODynBase getDynDataSource(LookupItem entityType, String entityId);

    /** A value as it must appear in the output. */
    String escape(String text);
}
