/*
 * Shows a paged grid of the biometric records of either an account or a portfolio, with toolbar
 * actions to enroll, delete and verify them. Setting the account or portfolio id invalidates the
 * data, and loadData builds a portfolio search request that the grid helper's performeSearch sends
 * page by page whenever the grid resets its search. Checking rows rebuilds selectedBiometrics,
 * which, together with whether a biometric driver plugin exists, decides which actions are
 * enabled. The enroll and verify dialogs report back through one shared adapter, which stores an
 * acquired template on the server and reloads the grid. Wherever both are set, the account takes
 * precedence over the portfolio id.
 */
package com.alvorio.app.pos.ui.media;

import com.alvorio.app.pos.ui.DlgBiometric;
import com.alvorio.app.pos.ui.IDlgBiometricListener;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.cl.table.JvTableDef;
import com.alvorio.library.CFG;
import com.alvorio.library.SearchBridgeBean;
import com.alvorio.library.WsBO;
import com.alvorio.plugin.PluginContainer;
import com.alvorio.plugin.PluginManager;
import com.alvorio.service.dataobject.DOCmd_Portfolio;
import com.alvorio.ticket.dataobject.DOAccount;
import com.alvorio.ticket.dataobject.DOBiometric;
import com.alvorio.ticket.lookup.LkSNBiometricCheckLevel;
import com.alvorio.ticket.lookup.LkSNDriverType;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.ITouchGridHelper;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgAdapter;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.ui.TaskPadTabContainer;
import com.alvorio.ui.TaskPadTabContent;
import com.alvorio.ui.TouchGrid;
import com.alvorio.ui.TouchGridRow;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvFunctionPanel;
import com.alvorio.vcl.JvRoundPanel;
import com.alvorio.vcl.JvTouchScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.border.EmptyBorder;

@SuppressWarnings("ucd")
public class MediaTabBiometric extends TaskPadTabContent {

    private final TouchGrid<DOBiometric> pList;
    private final JvTableDef tabledef =
        new JvTableDef(MediaTabBiometric.class, "BiometricTable.xml", "main", VgsDef.FlatListItem.ItemHeight / 2);
    /**
     * Rebuilt by each loadData; performeSearch only overwrites its paging fields and dereferences
     * it, so loadData must run before the grid first searches.
     */
    private DOCmd_Portfolio searchRequest = null;

    private final EnrollBiometricAction aEnrollBiometric = new EnrollBiometricAction(MediaTabBiometric.this);
    private final DeleteBiometricAction aDeleteBiometric = new DeleteBiometricAction(MediaTabBiometric.this);
    private final VerifyBiometricAction aVerifyBiometric = new VerifyBiometricAction(MediaTabBiometric.this);
    private final TPB_BiometricToolbar tpbBiometricToolbar = new TPB_BiometricToolbar(MediaTabBiometric.this);

    private final transient DlgBiometricAdapter dlgBiometricAdapter = new DlgBiometricAdapter();

    private final ArrayList<DOBiometric> selectedBiometrics = new ArrayList<DOBiometric>();

    /**
     * Fixed once in the constructor from the plugins registered at that moment; a driver plugin
     * added later does not enable enroll or verify.
     */
    private final boolean biometricDevicePresent;

    private DOAccount account = null;
    private String portfolioId = null;

    /**
     * False means the criteria changed while the tab was inactive, so the next activation must
     * reload.
     */
    private boolean dataLoaded = false;

    public MediaTabBiometric(TaskPadTabContainer container) {
        super(container);

        setTitle(CFG.getLang().Biometric.Biometric.getText());
        setIconName("brdgly-biometric.png", true);
        setToolbar(tpbBiometricToolbar);
        setVisible(false);

        ArrayList<PluginContainer> plgList =
            PluginManager.getPluginContainersByType(LkSNDriverType.Biometric);
        biometricDevicePresent = plgList.size() > 0;

        pList = new TouchGrid<DOBiometric>(MediaTabBiometric.this, touchGridHelper, tabledef);

        setFillColor(Color.WHITE);
        // Runs after the setVisible(false) above, so the tab's final visibility comes from the
        // user's Biometric right, not from that call.
        enableDisable();

        setLayout(new BorderLayout());
        add(pList, BorderLayout.CENTER);
    }

    @Override
    protected void doActivate(boolean force) {
        super.doActivate(force);
        // load data
        if (!dataLoaded || force) {
            loadData();
        }
    }

    private void loadData() {
        searchRequest = new DOCmd_Portfolio();
        searchRequest.Request.Command.setString(searchRequest.Request.SearchBiometric.getNodeName());
        // Filters by account first and by portfolio only when no account is set; with neither set,
        // the request carries no owner filter.
        if (account != null) {
            searchRequest.Request.SearchBiometric.AccountId.assign(account.AccountId);
        } else if (portfolioId != null) {
            searchRequest.Request.SearchBiometric.PortfolioId.setString(portfolioId);
        }
        // Makes the grid query again through the helper's performeSearch, using the request just
        // built.
        pList.resetSearch();
        dataLoaded = true;
    }

    /**
     * Reloads at once when the tab is showing; otherwise it only marks the data stale, so
     * doActivate reloads it later.
     */
    private void invalidateData() {
        if (isActive()) {
            loadData();
        } else {
            dataLoaded = false;
        }
    }

    public void setAccount(DOAccount account) {
        // Reloads when either the old or the new account is null, or their ids differ. Calling
        // setAccount(null) twice therefore reloads twice, while the same id again reloads nothing
        // but still refreshes the actions.
        if ((this.account == null) || (account == null) || !this.account.AccountId.isSameString(account.AccountId)) {
            this.account = account;
            invalidateData();
        }
        enableDisable();
    }

    public void setPortfolioId(String portfolioId) {
        if (!JvString.isSameText(this.portfolioId, portfolioId)) {
            this.portfolioId = portfolioId;
            invalidateData();
        }
        enableDisable();
    }

    private final transient ITouchGridHelper<DOBiometric> touchGridHelper =
        new ITouchGridHelper<DOBiometric>() {
        public void checkedChanged() {
            updateSelected();
        }

        @Override
        public TouchGridRow<DOBiometric> createRow(DOBiometric doc) {
            return null;
        }

        // Clears all checks after every load so the selection never points at rows of an earlier
        // result.
        public void dataLoaded(boolean reset) {
            pList.setCheckAll(false);
            updateSelected();
        }

        @Override
        public String getCellCustomValue(DOBiometric doc, String fieldName, String defaultValue) {
            if (JvString.isSameText(fieldName, doc.BiometricType.getNodeName())) {
                return doc.BiometricType.getLookupDesc(CFG.getLang());
            } else if (JvString.isSameText(fieldName, doc.WorkstationType.getNodeName())) {
                return doc.WorkstationType.getLookupDesc(CFG.getLang());
            }
            return defaultValue;
        }

        @Override
        public LookupItem findCommonStatus(DOBiometric doc) {
            return null;
        }

        @Override
        public Component getCellCustomComponent(DOBiometric doc, String fieldName) {
            return null;
        }

        public void rowClicked(TouchGridRow<DOBiometric> row) {

        }

        // Copies the grid's page position and size into the shared request and calls the portfolio
        // service. It then returns that page's list together with the total count, which the grid
        // uses for paging.
        public SearchBridgeBean<DOBiometric> performeSearch(int pagePos, int recordPerPage) {
            searchRequest.Request.SearchBiometric.PagePos.setInt(pagePos);
            searchRequest.Request.SearchBiometric.RecordPerPage.setInt(recordPerPage);
            DOCmd_Portfolio ans = WsBO.portfolio(searchRequest);
            SearchBridgeBean<DOBiometric> result = new SearchBridgeBean<DOBiometric>();
            result.items = ans.Answer.SearchBiometric.BiometricList.getItems();
            result.recordCount = ans.Answer.SearchBiometric.TotalRecordCount.getInt();
            return result;
        }
    };

    protected void enableDisable() {
        // Re-reads the user right on every call, so the tab is hidden whenever the right is
        // missing.
        setVisible(CFG.getRights().Biometric.getBoolean());
        aEnrollBiometric.setEnabled(biometricDevicePresent);
        // Delete needs only a selection, enroll needs only a device, and verify needs both.
        aDeleteBiometric.setEnabled(!selectedBiometrics.isEmpty());
        aVerifyBiometric.setEnabled(biometricDevicePresent && !selectedBiometrics.isEmpty());
    }

    private void updateSelected() {
        // Rebuilt from the grid's checked rows on every change, so the list always mirrors the
        // current check state.
        selectedBiometrics.clear();
        for (TouchGridRow<DOBiometric> row : pList.getCheckedRows()) {
            selectedBiometrics.add(row.getDoc());
        }
        enableDisable();
    }

    /**
     * Toolbar body that stacks the enroll, delete and verify actions in a rounded,
     * touch-scrollable panel with button-sized margins.
     */
    private class TPB_BiometricToolbar extends TaskPadBody {

        private final JvComponent pBody = new JvComponent(TPB_BiometricToolbar.this);
        private final JvRoundPanel pRound = new JvRoundPanel(TPB_BiometricToolbar.this, pBody);
        private final JvTouchScrollPane pScroll = new JvTouchScrollPane(TPB_BiometricToolbar.this, pRound);

        public TPB_BiometricToolbar(IvHR owner) {
            super(owner);

            int m = VgsDef.BoardBtn.ButtonMargin;
            getContentPane().setBorder(new EmptyBorder(m, m, m, m));
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(pScroll);

            pBody.setLayout(new JvBlockLayout());
            pBody.add(new JvFunctionPanel(TPB_BiometricToolbar.this, aEnrollBiometric));
            pBody.add(new JvFunctionPanel(TPB_BiometricToolbar.this, aDeleteBiometric));
            pBody.add(new JvFunctionPanel(TPB_BiometricToolbar.this, aVerifyBiometric));
        }
    }

    private class EnrollBiometricAction extends JvAction {

        public EnrollBiometricAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf067");
            setCaption(CFG.getLang().Biometric.Enroll.getText());
            setTextHint(CFG.getLang().Biometric.EnrollHint.getText());
        }

        @Override
        public void execute(ActionEvent e) {
            // Titles the dialog with the account's display name, or with the anonymous-account
            // text when none is set. Any captured template reaches the adapter below.
            if (account != null) {
                DlgBiometric.showEnrollDialog(
                    "", account.DisplayName.getString(), dlgBiometricAdapter);
            } else {
                DlgBiometric.showEnrollDialog(
                    "", CFG.getLang().Account.AnonymousAccount.getText(), dlgBiometricAdapter);
            }
        }
    }

    private class DeleteBiometricAction extends JvAction {

        public DeleteBiometricAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf00d");
            setCaption(CFG.getLang().Common.Delete.getText());
            setTextHint(CFG.getLang().Biometric.DeleteHint.getText());
        }

        @Override
        public void execute(ActionEvent e) {
            if (!selectedBiometrics.isEmpty()) {
                IMsgDlgListener listener = new MsgDlgAdapter() {
                    @Override
                    protected void doConfirm() {
                        // Collects the serial of every selected record; two selected records with
                        // serials 5 and 9 give a two-element array holding both.
                        int[] serials = new int[0];
                        for (DOBiometric biometric : selectedBiometrics) {
                            serials = JvArray.add(biometric.BiometricSerial.getInt(), serials);
                        }
                        // Removes the records from the account when one is set, otherwise from the
                        // current portfolio id.
                        if (account != null) {
                            WsBO.portfolio_RemoveAccountBiometric(account.AccountId.getString(), serials);
                        } else {
                            WsBO.portfolio_RemovePortfolioBiometric(portfolioId, serials);
                        }
                        // The reload also clears all checks through dataLoaded, which empties the
                        // selection and disables delete and verify.
                        pList.resetSearch();
                    }
                };
                // Only Confirm runs doConfirm; Abort closes the dialog without removing anything.
                MsgDlg.showDialog("warning.png",
                    CFG.getLang().Common.Warning, CFG.getLang().Biometric.DeleteWarningMsg,
                    listener, new MsgDlgBtn[]{ MsgDlgBtn.btnConfirm, MsgDlgBtn.btnAbort });
            }

        }
    }

    private class VerifyBiometricAction extends JvAction {

        public VerifyBiometricAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf00c");
            setCaption(CFG.getLang().Biometric.Verify.getText());
            setTextHint(CFG.getLang().Biometric.VerifyHint.getText());
        }

        @Override
        public void execute(ActionEvent e) {
            // Verifies at the High check level against the records selected when the dialog opens;
            // the outcome arrives in biometricVerificationResult.
            if (account != null) {
                DlgBiometric.showVerifyDialog(
                    "", account.DisplayName.getString(), dlgBiometricAdapter,
                    LkSNBiometricCheckLevel.High, selectedBiometrics);
            } else {
                DlgBiometric.showVerifyDialog(
                    "", CFG.getLang().Account.AnonymousAccount.getText(), dlgBiometricAdapter,
                    LkSNBiometricCheckLevel.High, selectedBiometrics);
            }
        }
    }

    private class DlgBiometricAdapter implements IDlgBiometricListener {

        @Override
        public void biometricTemplateAcquired(byte[] bioTemplate, LookupItem bioType) {
            // Stores the template with the current workstation and user as context. When neither
            // an account nor a portfolio is set, nothing is stored, but the grid still reloads.
            if (account != null) {
                WsBO.portfolio_AddAccountBiometric(
                    CFG.getCurrWorkstation().WorkstationId.getString(),
                    CFG.getCurrUser().AccountId.getString(),
                    account.AccountId.getString(),
                    bioType.getCode(), bioTemplate);
            } else if (portfolioId != null) {
                WsBO.portfolio_AddPortfolioBiometric(
                    CFG.getCurrWorkstation().WorkstationId.getString(),
                    CFG.getCurrUser().AccountId.getString(),
                    portfolioId, bioType.getCode(), bioTemplate);
            }

            pList.resetSearch();
        }

        @Override
        public void biometricVerificationResult(boolean isValid) {
            // Only reports the outcome in a message dialog; neither the data nor the selection
            // changes.
            if (isValid) {
                MsgDlg.showDialog("ok.png",
                    CFG.getLang().Biometric.VerificationResult.getText(),
                    CFG.getLang().Biometric.VerificationSuccess.getText(),
                    null, new MsgDlgBtn[] { MsgDlgBtn.btnOk });
            } else {
                MsgDlg.showDialog("error.png",
                    CFG.getLang().Biometric.VerificationResult.getText(),
                    CFG.getLang().Biometric.VerificationFailed.getText(),
                    null, new MsgDlgBtn[] { MsgDlgBtn.btnOk });
            }
        }
    }
}
