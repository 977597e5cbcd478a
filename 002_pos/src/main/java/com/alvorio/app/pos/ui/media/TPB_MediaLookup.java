/*
 * Shows the result of a media lookup as a set of task-pad tabs: profile, usages, external usages,
 * upgrade chain, tickets, medias, biometric data and, on SIAE fiscal stations, a fiscal tab. A
 * lookup runs on a background thread in doMediaRead, which hides the secondary tabs, calls the web
 * service and hands the result to renderResult. renderResult records the result as the last shown
 * media and pushes it to each tab on the Swing event thread. The last media, code, data and
 * manual-input flag are kept so that a failed lookup can fall back to them. The external-usages
 * and fiscal tabs fetch their own data later, when they are activated.
 */
package com.alvorio.app.pos.ui.media;

import com.alvorio.Application;
import com.alvorio.app.pos.ui.ExtMediaUsagePanel;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.EWsException;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.library.NotifyManager;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.dataobject.DOMediaRef;
import com.alvorio.ticket.dataobject.DOSiaeFullDetail;
import com.alvorio.ticket.lookup.LkSNErrorCode;
import com.alvorio.ticket.lookup.LkSNExtSystemType;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.ui.TaskPadTabContainer;
import com.alvorio.ui.TaskPadTabContent;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.pref.JvPrefEditorComplex;
import com.alvorio.vcl.pref.JvPrefUtils;

import java.awt.BorderLayout;

import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class TPB_MediaLookup extends TaskPadTabContainer {

    public final MediaTabProfile tabProfile = new MediaTabProfile(this);
    public final MediaTabUsages tabUsages = new MediaTabUsages(this);
    public final TabExtMediaUsages tabExtMediaUsages = new TabExtMediaUsages(this);
    public final MediaTabUpgradeChain tabUpgradeChain = new MediaTabUpgradeChain(this);
    public final MediaTabTickets tabTickets = new MediaTabTickets(this);
    public final MediaTabMedias tabMedias = new MediaTabMedias(this);
    public final MediaTabBiometric tabBiometric = new MediaTabBiometric(this);

    public final TabSiae tabSiae = new TabSiae(this);

    /**
     * Spacing comes from the board button margin; the resulting empty border pads the fiscal tab
     * on all four sides.
     */
    private final int margin = VgsDef.BoardBtn.ButtonMargin;
    private final transient Border brd = new EmptyBorder(margin, margin, margin, margin);

    private class TPB_EmptyToolbar extends TaskPadBody {

        public TPB_EmptyToolbar(IvHR owner) {
            super(owner);
        }
    }
    /**
     * One empty toolbar body is shared as the toolbar of both the external-usages tab and the
     * fiscal tab.
     */
    private final TPB_EmptyToolbar tpbEmptyToolbar = new TPB_EmptyToolbar(this);

    /**
     * Last rendered result, kept so that doMediaRead can show it again when a later lookup fails;
     * lastManualInput starts true before any render.
     */
    private DOMediaRef lastMedia = null;
    private String lastMediaCode = null;
    private String lastMediaData = null;
    private boolean lastManualInput = true;

    public TPB_MediaLookup(IvHR owner) {
        super(owner);
        setApp(true);

        setListenMediaReadEvent(true);

        addTab(tabProfile);
        addTab(tabUsages);
        addTab(tabExtMediaUsages);
        addTab(tabUpgradeChain);
        addTab(tabTickets);
        addTab(tabMedias);
        addTab(tabBiometric);

        // The fiscal tab is added only when SIAE is enabled and the station has the fiscal right;
        // renderResult checks the same condition before feeding it.
        if (CFG.isSiae() && CFG.getRights().FiscalSystemStation.getBoolean()) {
            addTab(tabSiae);
        }

        addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1);
        addTool(new HeaderTitle(this, CFG.getLang().Common.MediaLookup.getText()), 6, 2, 1);

    }

    /**
     * Opens with a result already looked up elsewhere and renders it at once, with no web call.
     */
    public TPB_MediaLookup(IvHR owner, DOMediaRef media, String mediaCode, String mediaData, boolean manualInput) {
        this(owner);
        renderResult(media, mediaCode, mediaData, manualInput);
    }

    /**
     * Opens from a raw code and data, passing them to the inherited mediaRead with rfid false and
     * silent true.
     */
    public TPB_MediaLookup(IvHR owner, String mediaCode, String data) {
        this(owner);
        mediaRead(mediaCode, data, false, true);
    }

    protected void doMediaRead(final String mediaCode, final String mediaData, boolean rfid, boolean silent) {
        // Secondary tabs are hidden until the new result arrives while the profile tab stays
        // visible; the external-usages and fiscal tabs set their own visibility again in their
        // renderResult.
        tabUsages.setVisible(false);
        tabExtMediaUsages.setVisible(false);
        tabUpgradeChain.setVisible(false);
        tabTickets.setVisible(false);
        tabMedias.setVisible(false);
        tabBiometric.setVisible(false);
        if (tabSiae != null) {
            tabSiae.setVisible(false);
        }
        setLoading(true);
        // The web call runs off the event thread; loading is cleared in finally whether the lookup
        // succeeds, fails validation or throws.
        JvThreadUtils.run(new Thread() {
            @Override
            public void run() {
                try {
                    // A code that is blank after trimming is rejected before any web call, and the
                    // user error goes through the same catch as lookup failures.
                    if (JvString.getEmpty(mediaCode).trim().length() == 0) {
                        throw new EUserException(CFG.getLang().Media.EmptyMediaCodeError.getText());
                    }
                    // A successful lookup here is always rendered with manualInput false.
                    renderResult(WsBO.media_LookupByMediaCode(mediaCode, mediaData), mediaCode, mediaData, false);
                } catch (Throwable e) {
                    // A media-not-in-memory web error is replaced by a user exception with the
                    // localized not-found text, keeping the original error as its cause.
                    if (EWsException.isErrorCode(e, LkSNErrorCode.MediaNotInMemory)) {
                        e = new EUserException(CFG.getLang().Common.MediaNotFound.getText(), e);
                    }
                    Application.handleException(e);
                    // Fall back to the previously shown media, or leave the page if there is none
                    if (lastMedia == null) {
                        getTaskPad().navigateBack();
                    } else {
                        renderResult(lastMedia, lastMediaCode, lastMediaData, lastManualInput);
                    }
                } finally {
                    setLoading(false);
                }
            }
        });
    }

    /**
     * Stores the arguments as the last shown state before anything else, then sends the
     * notification and updates the tabs.
     */
    public void renderResult(final DOMediaRef media, final String mediaCode, final String mediaData, final boolean manualInput) {
        lastMedia = media;
        lastMediaCode = mediaCode;
        lastMediaData = mediaData;
        lastManualInput = manualInput;

        // The notification runs on the caller's thread before the tabs change; the media and
        // portfolio ids are passed as null when media is null.
        NotifyManager.onMediaLookup(mediaCode, media==null ? null : media.MediaId.getString(), media==null ? null : media.PortfolioId.getString());

        // Tab updates are queued to the Swing event thread because renderResult is also called
        // from the lookup worker thread.
        JvThreadUtils.eventQueueInvokeLater(new Thread() {
            @Override
            public void run() {
                // Each new result opens on the profile tab, which is the only tab given the
                // manual-input flag.
                setActiveTab(tabProfile);
                tabProfile.updateMedia(media, mediaCode, mediaData, manualInput);
                tabUsages.updateMedia(media, mediaCode, mediaData);
                tabExtMediaUsages.renderResult(media);
                tabUpgradeChain.updateMedia(media, mediaCode, mediaData);
                tabTickets.updateMedia(media, mediaCode, mediaData);
                tabMedias.updateMedia(media, mediaCode, mediaData);
                tabBiometric.setPortfolioId(media.PortfolioId.getString());
                if (CFG.isSiae() && CFG.getRights().FiscalSystemStation.getBoolean()) {
                    tabSiae.renderResult(media);
                }
            }
        });

    }

    /**
     * Returns the flag from the last render; a successful lookup through doMediaRead resets it to
     * false.
     */
    public boolean isManualInput() {
        return lastManualInput;
    }

    //<editor-fold defaultstate="collapsed" desc="Tab Ext Media Usages">
    private class TabExtMediaUsages extends TaskPadTabContent {

        private final ExtMediaUsagePanel pUsages = new ExtMediaUsagePanel(this);

        private final JvAppleBtn btnRefresh = new JvAppleBtn(this, pUsages.aRefresh);

        private String portfolioId = null;
        private boolean initialized = false;

        public TabExtMediaUsages(TaskPadTabContainer container) {
            super(container);
            setTitle(CFG.getLang().Ticket.Usages.getText());
            setIconName("media.png");
            setVisible(false);
            setToolbar(tpbEmptyToolbar);
            setLayout(new BorderLayout());
            add(pUsages);
        }

        public void renderResult(DOMediaRef mediaRef) {
            // The tab is shown only when the media has both a portfolio and an external system
            // type.
            setVisible(!mediaRef.PortfolioId.isNull() && !mediaRef.ExtSystemType.isNull());
            // Embed-type external systems show the icon of the external media ref; every other
            // type goes back to the default media icon.
            if(mediaRef.ExtSystemType.isLookup(new LookupItem[]{LkSNExtSystemType.Embed})) {
                setIconName(mediaRef.ExtMediaRef.IconName.getString());
            } else {
                setIconName("media.png");
            }
            // Clearing initialized makes the next activation fetch again for the new media.
            initialized = false;
            portfolioId = mediaRef.PortfolioId.getString();
        }

        @Override
        protected void doActivate(boolean force) {
            super.doActivate(force);
            // portfolioId only gates the fetch; the fetch itself uses the container's last media
            // code and data.
            if (portfolioId != null && (!initialized || force)) {
                // Loading is shown at once on the activating thread, before the worker starts.
                TPB_MediaLookup.this.setLoading(true);
                JvThreadUtils.run(new Thread() {
                    @Override
                    public void run() {
                        TPB_MediaLookup.this.setLoading(true);
                        try {
                            pUsages.setMediaCode(lastMediaCode, lastMediaData);
                            // Set only after setMediaCode returns, so a fetch that throws is tried
                            // again on the next activation.
                            initialized = true;
                        } finally {
                            TPB_MediaLookup.this.setLoading(false);
                        }
                    }
                });
            }
            // The refresh tool is added on a normal activation and removed in doDeactivate; a
            // forced activation leaves the toolbar as it is.
            if (!force) {
                addTool(btnRefresh, 1, 4, 1);
            }
        }

        @Override
        protected void doDeactivate() {
            super.doDeactivate();
            removeTool(btnRefresh);
        }
    }//</editor-fold>

    /**
     * Shows the SIAE fiscal record of the media; renderResult only stores the media ref and clears
     * the cached record, and getPanel fetches the record on the thread that activates the tab.
     */
    private class TabSiae extends TaskPadTabContent {

        private final JvTouchScrollPane pSiaeContainer = new JvTouchScrollPane(this);
        private DOMediaRef mediaRef = null;
        private DOSiaeFullDetail siae = null;

        public TabSiae(TaskPadTabContainer container) {
            super(container);
            setTitle(CFG.getLang().Common.ExtFiscalSystem.getText());
            setIconName("font-awesome-\uf002", true);
            setVisible(false);
            setToolbar(tpbEmptyToolbar);
            setBorder(brd);
            setLayout(new BorderLayout());
            add(pSiaeContainer, BorderLayout.CENTER);

        }

        public void renderResult(DOMediaRef mediaRef) {
            this.mediaRef = mediaRef;
            siae = null;
            // The tab is visible only when a media ref was given.
            setVisible(mediaRef != null);
        }

        /**
         * Builds read-only labels from the fiscal record and wraps them in an editor panel; the
         * fetched record is also stored in the siae field, which stops setActive from fetching it
         * again.
         */
        private JvPrefEditorComplex getPanel() {
            DOPref pref = new DOPref();
            if (mediaRef != null) {
                String mediaId = mediaRef.MediaId.getString();
                DOSiaeFullDetail siae = WsBO.siae_getSiaeData(mediaId);
                this.siae = siae;

                String titoloBase = siae.TitoloBase.getString();

                // Title base T adds the event name and date, and A adds a subscription section
                // further down; any other value shows neither.
                if ("T".equals(titoloBase)) {
                    JvPrefUtils.addPrefLabel(pref, null, "Evento", siae.TitoloEvento.getString());
                    JvPrefUtils.addPrefLabel(pref, null, "Data ora evento", CFG.format(siae.DataOraEvento.getDate2(), VgsDef.ShortDateTimeFormat));
                }
                JvPrefUtils.addPrefLabel(pref, null, "Settore", siae.OrdinePosto.getString());

                String tipoTitolo = String.format("[%s] %s", siae.TipoTitolo.getString(), siae.TipoTitoloDesc.getString());
                JvPrefUtils.addPrefLabel(pref, null, "Tipo titolo", tipoTitolo);

                // Price and presale are shown with two decimals and their VAT, formatted in the
                // default locale; for example, price 10.00 with VAT 1.80 plus presale 1.50 with
                // VAT 0.27 gives a total line of 11.50 (IVA: 2.07).
                float prezzo = siae.PrezzoTitolo.getFloat();
                float iva = siae.IvaTitolo.getFloat();
                String prezzoString = String.format("%.2f (IVA: %.2f)", prezzo, iva);
                JvPrefUtils.addPrefLabel(pref, null, "Prezzo", prezzoString);

                float prevendita = siae.PrezzoPrevendita.getFloat();
                float ivaPrevendita = siae.IvaPrevendita.getFloat();
                String prevenditaString = String.format("%.2f (IVA: %.2f)", prevendita, ivaPrevendita);
                JvPrefUtils.addPrefLabel(pref, null, "Prevendita", prevenditaString);

                float prezzoTotale = prezzo + prevendita;
                float ivaTotale = iva + ivaPrevendita;
                String prezzoTotalestring = String.format("%.2f (IVA: %.2f)", prezzoTotale, ivaTotale);
                JvPrefUtils.addPrefLabel(pref, null, "Totale", prezzoTotalestring);

                // The VAT type text is shown as an unlabelled line after the state, and only when
                // getString returns a non-null value.
                String inFatturaMsg = siae.TipoIva.getString();

                String stato = String.format("[%s] %s", siae.Stato.getString(), siae.StatoDesc.getString());
                JvPrefUtils.addPrefLabel(pref, null, "Stato titolo", stato);

                if (inFatturaMsg != null) {
                    JvPrefUtils.addPrefLabel(pref, null, "", inFatturaMsg);
                }

                if ("A".equals(titoloBase)) {
                    JvPrefUtils.addPrefCategory(pref, "Dati Abbonamento");
                    JvPrefUtils.addPrefLabel(pref, null, "Turno", "Libero");
                    String codiceAbbonamento = String.format("%s:%s", siae.CodiceAbbonamento.getString(), siae.SerialeAbbonamento.getString());
                    JvPrefUtils.addPrefLabel(pref, null, "Codice abbonamento", codiceAbbonamento);
                    JvPrefUtils.addPrefLabel(pref, null, "Validita", CFG.format(siae.Validita.getDate2(), VgsDef.ShortDateTimeFormat));
                    JvPrefUtils.addPrefLabel(pref, null, "Eventi abilitati", "" + siae.EventiAbilitati.getInt());
                }

                JvPrefUtils.addPrefCategory(pref, "Dati dell'emissione");
                JvPrefUtils.addPrefLabel(pref, null, "Carta emissione", siae.CodiceCarta.getString());
                JvPrefUtils.addPrefLabel(pref, null, "Numero progressivo", siae.ProgressivoCarta.getString());
                JvPrefUtils.addPrefLabel(pref, null, "Sigillo Fiscale", siae.Sigillo.getString());
                JvPrefUtils.addPrefLabel(pref, null, "Data ora Sigillo", CFG.format(siae.DataOraEmissione.getDate2(), VgsDef.ShortDateTimeFormat));
                JvPrefUtils.addPrefLabel(pref, null, "Genere SIAE", siae.TipoGenere.getString());

            }

            // The cancellation section reads the siae field set above and appears only when the
            // record carries a cancellation seal.
            if (!siae.SigilloAnnullo.isNull()) {
                JvPrefUtils.addPrefCategory(pref, "Dati annullato");
                JvPrefUtils.addPrefLabel(pref, null, "Carta annullo", siae.CodiceCartaAnnullo.getString());
                JvPrefUtils.addPrefLabel(pref, null, "Numero progressivo", siae.ProgressivoCartaAnnullo.getString());
                JvPrefUtils.addPrefLabel(pref, null, "Sigillo Fiscale", siae.SigilloAnnullo.getString());
                JvPrefUtils.addPrefLabel(pref, null, "Data ora Sigillo", CFG.format(siae.DataOraEmissioneAnnullo.getDate2(), VgsDef.ShortDateTimeFormat));
                String causale = String.format("[%s] %s", siae.CausaleAnnullamento.getString(), siae.CausaleAnnullamentoDesc.getString());
                JvPrefUtils.addPrefLabel(pref, null, "Causale", causale);
            }

            // The collected fields become the editor that setActive places in the scroll pane.
            return new JvPrefEditorComplex(this, CFG.getLang(), null, null, pref.Fields.getItems());
        }

        @Override
        public void setActive(boolean active) {
            super.setActive(active);
            // Fiscal data is loaded lazily on first activation after each render
            if (active && siae == null) {
                JvPrefEditorComplex panel = getPanel();
                pSiaeContainer.setContent(panel);
                revalidate();
                repaint();
            }
        }

    }

}
