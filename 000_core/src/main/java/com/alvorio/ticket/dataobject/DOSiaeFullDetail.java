/*
 * Holds one ticket's SIAE data as typed fields of a JvDocument and has no behaviour of its own:
 * each field is built in its initializer with this document as owner, and the constructors only
 * choose whether it stands alone or sits under a parent node.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtDate;
import com.alvorio.cl.document.FtFloat;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** The fiscal seal of a ticket under the Italian SIAE rules, and of its void. */
public class DOSiaeFullDetail extends JvDocument {
    /**
     * Each of the codes CausaleAnnullamento, Stato and TipoTitolo sits beside a field of the same
     * name ending in Desc; both are plain strings, so nothing here keeps a pair in step.
     */
    public final FtString CausaleAnnullamento = new FtString(this);
    public final FtString CausaleAnnullamentoDesc = new FtString(this);
    public final FtString CodiceAbbonamento = new FtString(this);
    public final FtString CodiceCarta = new FtString(this);
    /**
     * CodiceCarta, ProgressivoCarta, DataOraEmissione and Sigillo each have a twin ending in
     * Annullo, and each pair is two unlinked fields.
     */
    public final FtString CodiceCartaAnnullo = new FtString(this);
    public final FtTimestamp DataOraEmissione = new FtTimestamp(this);
    public final FtTimestamp DataOraEmissioneAnnullo = new FtTimestamp(this);
    public final FtTimestamp DataOraEvento = new FtTimestamp(this);
    public final FtInteger EventiAbilitati = new FtInteger(this);
    /**
     * The Iva and Prezzo amounts are FtFloat, not the FtCurrency that DOTicketRef uses.
     */
    public final FtFloat IvaPrevendita = new FtFloat(this);
    public final FtFloat IvaTitolo = new FtFloat(this);
    public final FtString OrdinePosto = new FtString(this);
    public final FtFloat PrezzoPrevendita = new FtFloat(this);
    public final FtFloat PrezzoTitolo = new FtFloat(this);
    public final FtString ProgressivoCarta = new FtString(this);
    public final FtString ProgressivoCartaAnnullo = new FtString(this);
    public final FtString SerialeAbbonamento = new FtString(this);
    public final FtString Sigillo = new FtString(this);
    public final FtString SigilloAnnullo = new FtString(this);
    public final FtString Stato = new FtString(this);
    public final FtString StatoDesc = new FtString(this);
    public final FtString TipoGenere = new FtString(this);
    public final FtString TipoIva = new FtString(this);
    public final FtString TipoTitolo = new FtString(this);
    public final FtString TipoTitoloDesc = new FtString(this);
    public final FtString TitoloBase = new FtString(this);
    public final FtString TitoloEvento = new FtString(this);
    /**
     * FtDate, not FtTimestamp, so Validita carries no time of day.
     */
    public final FtDate Validita = new FtDate(this);

    public DOSiaeFullDetail() {
    }

    /**
     * Java runs the field initializers after this super call, in declaration order, in either
     * constructor.
     */
    public DOSiaeFullDetail(JvNode parentNode) {
        super(parentNode);
    }
}
