/*
 * Application layer of the point-of-sale client. It registers every toolbar and menu action as a
 * static field when the class loads. It drives start-up: auto-login or the login screen, then
 * doAfterLogin builds the sale board or kiosk panel, the status bar, an optional access point
 * container and the cache update thread, and fires EVENT_AppPosInitialized. It keeps the customer
 * display window in step with the customer screen, shows a promo screen saver after inactivity,
 * handles locking and re-login, and opens cash drawers through plugins. Most shared state lives in
 * static fields that are set once after login and read by the static helpers.
 */
package com.alvorio.app.pos.library;

import com.alvorio.Application;
import com.alvorio.JvEventAdapter;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.AppBase;
import com.alvorio.app.pos.action.AccRecentAction;
import com.alvorio.app.pos.action.AccSearchAction;
import com.alvorio.app.pos.action.AccountAddAction;
import com.alvorio.app.pos.action.AddCouponAction;
import com.alvorio.app.pos.action.AddFavouriteURLAction;
import com.alvorio.app.pos.action.AddMembershipAction;
import com.alvorio.app.pos.action.AptStressTestAction;
import com.alvorio.app.pos.action.BoxMaintenanceAction;
import com.alvorio.app.pos.action.ChangePasswordAction;
import com.alvorio.app.pos.action.CheckOutAction;
import com.alvorio.app.pos.action.ClearCacheAction;
import com.alvorio.app.pos.action.DrawerOpenAction;
import com.alvorio.app.pos.action.EmptyCartAction;
import com.alvorio.app.pos.action.ForeignCurrencyExchangeAction;
import com.alvorio.app.pos.action.GarbageCollectAction;
import com.alvorio.app.pos.action.GoodsReturnAction;
import com.alvorio.app.pos.action.HomeAction;
import com.alvorio.app.pos.action.LastResEmailAction;
import com.alvorio.app.pos.action.ManualInputAction;
import com.alvorio.app.pos.action.ManualRewardPointAction;
import com.alvorio.app.pos.action.MediaAddAction;
import com.alvorio.app.pos.action.MediaLookupAction;
import com.alvorio.app.pos.action.MediaRecycleAction;
import com.alvorio.app.pos.action.MediaReissueAction;
import com.alvorio.app.pos.action.MediaTopupAction;
import com.alvorio.app.pos.action.OpenBackOfficeAction;
import com.alvorio.app.pos.action.OpenBrowserAction;
import com.alvorio.app.pos.action.OpenPromoAction;
import com.alvorio.app.pos.action.OpentabSelectAction;
import com.alvorio.app.pos.action.POSExitAction;
import com.alvorio.app.pos.action.POSLockAction;
import com.alvorio.app.pos.action.POSRestartAction;
import com.alvorio.app.pos.action.PortfolioMergeAction;
import com.alvorio.app.pos.action.PortfolioSettlementAction;
import com.alvorio.app.pos.action.PresaleToggleAction;
import com.alvorio.app.pos.action.PrintLastGiftRecAction;
import com.alvorio.app.pos.action.PrintLastTrnRecAction;
import com.alvorio.app.pos.action.ProdSearchAction;
import com.alvorio.app.pos.action.PromoAction;
import com.alvorio.app.pos.action.ReportPDFAction;
import com.alvorio.app.pos.action.ReportViewAction;
import com.alvorio.app.pos.action.ResBatchAction;
import com.alvorio.app.pos.action.ResRecentAction;
import com.alvorio.app.pos.action.ResSearchAction;
import com.alvorio.app.pos.action.ResetTimestampErrorAction;
import com.alvorio.app.pos.action.ResourceHandOverAction;
import com.alvorio.app.pos.action.ResourceReturnAction;
import com.alvorio.app.pos.action.StressTestAction;
import com.alvorio.app.pos.action.SeatHoldAction;
import com.alvorio.app.pos.action.SupervisorLoginAction;
import com.alvorio.app.pos.action.SyncronizeAction;
import com.alvorio.app.pos.action.TaxExemptAction;
import com.alvorio.app.pos.action.TicketPerformanceAction;
import com.alvorio.app.pos.action.TicketRenewAction;
import com.alvorio.app.pos.action.TicketUpgradeAction;
import com.alvorio.app.pos.action.TicketVoidAction;
import com.alvorio.app.pos.action.ToggleHiddenProductsAction;
import com.alvorio.app.pos.action.TrnCorrectionAction;
import com.alvorio.app.pos.action.TrnSearchAction;
import com.alvorio.app.pos.action.UpSellAction;
import com.alvorio.app.pos.action.VirtualAptEntryAction;
import com.alvorio.app.pos.action.VirtualAptExitAction;
import com.alvorio.app.pos.action.VoucherPrintAction;
import com.alvorio.app.pos.action.VoucherRedeemAction;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.forms.FrmBoxStartingFund;
import com.alvorio.app.pos.forms.FrmCustomerDisplay;
import com.alvorio.app.pos.forms.FrmPOSBrowser;
import com.alvorio.app.pos.kiosk.ui.KioskMainPanel;
import com.alvorio.app.pos.ui.POSStatusBar;
import com.alvorio.app.pos.ui.TP_PosMain;
import com.alvorio.app.pos.ui.TP_PosToolbar;
import com.alvorio.app.pos.ui.TP_ShopCart;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.dataobject.DOBoard;
import com.alvorio.entity.dataobject.DOEnt_Workstation;
import com.alvorio.forms.FrmBoard;
import com.alvorio.forms.FrmBrowser;
import com.alvorio.forms.FrmMain;
import com.alvorio.forms.FrmSetupLogin;
import com.alvorio.library.AptContainer;
import com.alvorio.library.BL;
import com.alvorio.library.CFG;
import com.alvorio.library.LoginListener;
import com.alvorio.library.WsBO;
import com.alvorio.plugin.PlgCdwBase;
import com.alvorio.plugin.PluginBase;
import com.alvorio.plugin.PluginManager;
import com.alvorio.ticket.lookup.LkSNBoardType;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.vcl.IvInactivityTimerListener;
import com.alvorio.vcl.JvColor;
import com.alvorio.vcl.JvInactivityTimer;

import java.awt.Component;
import java.util.ArrayList;

/**
 * VGS ePOS - Aplication layer for POS
 * 
 * 
 */
public class AppPOS extends AppBase {
    /**
     * Builds the application object and keeps the customer display matched to the current screen
     * setup, both now and whenever EVENT_InitScreen is fired later.
     */
    public AppPOS(IvHR owner) {
        super(owner);
        JvEventDispatcher.addListener("EVENT_InitScreen", new JvEventAdapter(this) {
            @Override
            public void event(Object sender, String eventCode) {
                refreshScreens();
            }
        });
        // Called once directly so a customer screen present at start-up gets its window without
        // waiting for the event.
        refreshScreens();
    }
    
    /**
     * Fired at the very end of doAfterLogin, after the board, status bar and starting fund check
     * are in place, so listeners can rely on the full POS screen existing.
     */
    public static final String EVENT_AppPosInitialized = "EVENT_AppPosInitialized";

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Actions
    // ///////////////////////////////////////////////////////////////////////////////////////////
    public static final VgsBaseAction aHome = registerAction(new HomeAction(Application.hr));
    /**
     * Each action is created with Application.hr as owner and passed through registerAction when
     * AppPOS is first loaded. The static field keeps a direct handle for code elsewhere that needs
     * to trigger or enable that action.
     */
    public static final VgsBaseAction aPOSExit = registerAction(new POSExitAction(Application.hr));
    public static final VgsBaseAction aPOSRestart = registerAction(new POSRestartAction(Application.hr));
    public static final VgsBaseAction aCheckOut = registerAction(new CheckOutAction(Application.hr));
    public static final VgsBaseAction aEmptyCart = registerAction(new EmptyCartAction(Application.hr));
    public static final VgsBaseAction aPromo = registerAction(new PromoAction(Application.hr));
    public static final VgsBaseAction aPOSLock = registerAction(new POSLockAction(Application.hr));
    public static final VgsBaseAction aChangePassword = registerAction(new ChangePasswordAction(Application.hr));
    public static final VgsBaseAction aSupervisorLogin = registerAction(new SupervisorLoginAction(Application.hr));
    public static final VgsBaseAction aDrawerOpen = registerAction(new DrawerOpenAction(Application.hr));
    public static final VgsBaseAction aBoxMaintenance = registerAction(new BoxMaintenanceAction(Application.hr));
    public static final VgsBaseAction aPresaleToggleAction = registerAction(new PresaleToggleAction(Application.hr));
    public static final VgsBaseAction aTaxExempt = registerAction(new TaxExemptAction(Application.hr));
    public static final VgsBaseAction aGoodsReturn = registerAction(new GoodsReturnAction(Application.hr));
    public static final VgsBaseAction aForeignCurrencyExchange = registerAction(new ForeignCurrencyExchangeAction(
            Application.hr));
    

    public static final VgsBaseAction aProdSearch = registerAction(new ProdSearchAction(Application.hr));
    /**
     * From here on several actions take an extra true argument; its effect is decided inside each
     * action class.
     */
    public static final VgsBaseAction aTicketVoid = registerAction(new TicketVoidAction(Application.hr, true));
    public static final VgsBaseAction aTicketPerformance = registerAction(new TicketPerformanceAction(Application.hr,
            true));
    public static final VgsBaseAction aTicketUpgrade = registerAction(new TicketUpgradeAction(Application.hr, true));
    public static final VgsBaseAction aTicketRenew = registerAction(new TicketRenewAction(Application.hr, true));

    public static final VgsBaseAction aMediaLookup = registerAction(new MediaLookupAction(Application.hr));
    public static final VgsBaseAction aMediaAdd = registerAction(new MediaAddAction(Application.hr, true));
    public static final VgsBaseAction aMediaTopup = registerAction(new MediaTopupAction(Application.hr, true));
    public static final VgsBaseAction aMediaRecycle = registerAction(new MediaRecycleAction(Application.hr, true));
    public static final VgsBaseAction aMediaReissue = registerAction(new MediaReissueAction(Application.hr, true));
    public static final VgsBaseAction aPortfolioMerge = registerAction(new PortfolioMergeAction(Application.hr, true));
    public static final VgsBaseAction aPortfolioSettlement = registerAction(new PortfolioSettlementAction(
            Application.hr, true));

    public static final VgsBaseAction aVoucherRedeem = registerAction(new VoucherRedeemAction(Application.hr));
    public static final VgsBaseAction aVoucherPrint = registerAction(new VoucherPrintAction(Application.hr));
    public static final VgsBaseAction aManualInput = registerAction(new ManualInputAction(Application.hr));
    public static final VgsBaseAction aAccSearch = registerAction(new AccSearchAction(Application.hr));
    public static final VgsBaseAction aAccountAdd = registerAction(new AccountAddAction(Application.hr));
    public static final VgsBaseAction aResSearch = registerAction(new ResSearchAction(Application.hr));
    public static final VgsBaseAction aAccRecent = registerAction(new AccRecentAction(Application.hr));
    public static final VgsBaseAction aResRecent = registerAction(new ResRecentAction(Application.hr));
    public static final VgsBaseAction aResBatch = registerAction(new ResBatchAction(Application.hr));
    
    public static final VgsBaseAction aOpentabSelect = registerAction(new OpentabSelectAction(Application.hr));
    public static final VgsBaseAction aTrnSearch = registerAction(new TrnSearchAction(Application.hr));
    public static final VgsBaseAction aAddMember = registerAction(new AddMembershipAction(Application.hr, true));
    public static final VgsBaseAction aAddCoupon = registerAction(new AddCouponAction(Application.hr));
    public static final VgsBaseAction aLastResEmail = registerAction(new LastResEmailAction(Application.hr));
    public static final VgsBaseAction aLastTrnReceipt = registerAction(new PrintLastTrnRecAction(Application.hr));
    public static final VgsBaseAction aLastGiftReceipt = registerAction(new PrintLastGiftRecAction(Application.hr));
    public static final VgsBaseAction aTrnCorrection = registerAction(new TrnCorrectionAction(Application.hr));
    public static final VgsBaseAction aReportView = registerAction(new ReportViewAction(Application.hr));
    public static final VgsBaseAction aReportPDF = registerAction(new ReportPDFAction(Application.hr));
    public static final VgsBaseAction aUpsell = registerAction(new UpSellAction(Application.hr));
    public static final VgsBaseAction aVirtualAptEntry = registerAction(new VirtualAptEntryAction(Application.hr));
    public static final VgsBaseAction aVirtualAptExit = registerAction(new VirtualAptExitAction(Application.hr));
    public static final VgsBaseAction aResourceHandOver = registerAction(new ResourceHandOverAction(Application.hr));
    public static final VgsBaseAction aResourceReturn = registerAction(new ResourceReturnAction(Application.hr));

    public static final VgsBaseAction aClearCache = registerAction(new ClearCacheAction(Application.hr));
    public static final VgsBaseAction aSyncCache = registerAction(new SyncronizeAction(Application.hr));
    public static final VgsBaseAction aGarbageCollect = registerAction(new GarbageCollectAction(Application.hr));

    public static final VgsBaseAction aOpenBackoffice = registerAction(new OpenBackOfficeAction(Application.hr));
    public static final VgsBaseAction aOpenBrowser = registerAction(new OpenBrowserAction(Application.hr));
    public static final VgsBaseAction aAddFavouriteURL = registerAction(new AddFavouriteURLAction(Application.hr));
    public static final VgsBaseAction aOpenPromo = registerAction(new OpenPromoAction(Application.hr));
    public static final VgsBaseAction aSeatHold = registerAction(new SeatHoldAction(Application.hr));

    public static final VgsBaseAction aStressTest = registerAction(new StressTestAction(Application.hr));
    public static final VgsBaseAction aAptStressTest = registerAction(new AptStressTestAction(Application.hr));
    public static final VgsBaseAction aResetTimestampError = registerAction(new ResetTimestampErrorAction(
            Application.hr));
    
    public static final VgsBaseAction aToggleHiddenProducts = registerAction(new ToggleHiddenProductsAction(
            Application.hr));
    public static final VgsBaseAction aManualRewardPoint = registerAction(new ManualRewardPointAction(Application.hr,
            true));

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Properties
    // ///////////////////////////////////////////////////////////////////////////////////////////
    private static FrmBoard board = null;
    /**
     * Created and freed only by refreshScreens and finalizeApp through setFrmCustomerDisplay; null
     * whenever no customer screen is attached.
     */
    private static FrmCustomerDisplay frmCustomerDisplay = null;
    /**
     * Only one of kiosk and board is set by doAfterLogin, depending on the board type in the user
     * rights; showMainBoard shows whichever one is non-null.
     */
    private static KioskMainPanel kiosk = null;
    private static POSStatusBar statusBar = null;
    /**
     * Started once in doAfterLogin and not read again in this class.
     */
    private static CacheUpdateThread cacheUpdateThread = null;
    /**
     * Stays null when the current workstation has no access points.
     */
    private static AptContainer aptContainer = null;

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Initialization
    // ///////////////////////////////////////////////////////////////////////////////////////////
    public void initialize() {
        // Registered as the current application before login, so code run during login can already
        // reach it.
        Application.setCurrentApp(this);
        boolean skipLoginScreen = false;
        // With an auto-login name configured, a silent login is tried first. Any failure is
        // swallowed and the normal login check takes over instead of stopping start-up.
        if (!CFG.Config.AutoLoginName.isNull()) {
            try {
                BL.login(null, null, null, true);
                skipLoginScreen = true;
            } catch (Throwable t) {
                skipLoginScreen = false;
            }
        }
        // If checkLogin returns false, nothing more happens here. Start-up then continues only
        // through startLoginAdapter.loginSucceded, which calls doAfterLogin but skips
        // loadCurrWorkstation.
        if (skipLoginScreen || BL.checkLogin(startLoginAdapter)) {
            BL.loadCurrWorkstation();
            doAfterLogin();
        }
    }

    /**
     * Runs the post-login set-up in a fixed order. Business logic and the sale are initialised,
     * and the board or kiosk is created, before showMainBoard puts it on screen and the
     * initialized event is fired.
     */
    private void doAfterLogin() {
        BLPos.init();
        // A PromoTimer of zero or less turns the screen saver off completely; any positive value
        // becomes the timer's idle limit.
        if (CFG.getRights().PromoTimer.getInt() > 0) {
            JvInactivityTimer listener = new JvInactivityTimer(inactivityTimerAdapter,
                    CFG.getRights().PromoTimer.getInt());
            listener.start();
        }
        // Only the first access point of the workstation is wired to the container; any further
        // entries are not used here.
        if (CFG.getCurrWorkstation().AccessPointList.getSize() > 0) {
            setAptContainer(new AptContainer(this,
                    (DOEnt_Workstation.DOWorkstation.DOAccessPoint) CFG.getCurrWorkstation().AccessPointList.getItem(0)));
        }
        setCacheUpdateThread(new CacheUpdateThread());
        cacheUpdateThread.start();
        SaleFlow.initNewSale();
        initialized = true;
        // Kiosk board type gets the kiosk panel. Every other type gets a FrmBoard built from the
        // fixed three-panel layout returned by getBoard.
        if (CFG.getRights().BoardType.isLookup(LkSNBoardType.Kiosk)){
            setKiosk(new KioskMainPanel(Application.hr));
        }else{
            setBoard(new FrmBoard(Application.hr, getBoard()));
        }
        setStatusBar(new POSStatusBar(Application.hr));
        // The status bar must exist before it is handed to the main frame, so it is created on the
        // line above.
        FrmMain.getInstance().setStatusBar(statusBar);
        showMainBoard();
        JvEventDispatcher.fire(null, EVENT_AppPosInitialized);
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Methods
    // ///////////////////////////////////////////////////////////////////////////////////////////
    private FrmBrowser frmScreenSaver = null;

    /**
     * Called by the inactivity timer. The null check under the lock means that at most one screen
     * saver is open, however often the timer fires.
     */
    private final IvInactivityTimerListener inactivityTimerAdapter = new IvInactivityTimerListener() {
        public void fire() {
            synchronized (AppPOS.this) {
                if (frmScreenSaver == null) {
                    // The promo URL goes through CFG.mediaServer. A null result opens the browser
                    // form without a page instead of failing.
                    String pageURL = CFG.mediaServer(CFG.getRights().PromoURL.getNullString());
                    if (pageURL == null) {
                        frmScreenSaver = new FrmPOSBrowser(null, true);
                    } else {
                        frmScreenSaver = new FrmPOSBrowser(null, pageURL, true);
                    }    
                    // Registering this object for free notification is what lets freeNotification
                    // clear the field when the saver closes, so a later idle period can open a new
                    // one.
                    frmScreenSaver.getHRWrapper().addFreeNotification(AppPOS.this);
                    frmScreenSaver.showForm();
                }
            }
        }
    };

    /**
     * Clears the screen saver reference when that form is freed. It takes the same lock as the
     * timer listener, so a close and a new timer fire cannot interleave on the field.
     */
    @Override
    public void freeNotification(IvHR obj) {
        super.freeNotification(obj);
        synchronized (this) {
            if (obj == frmScreenSaver) {
                frmScreenSaver = null;
            }
        }
    }

    /**
     * Puts the board, or the kiosk panel when there is no board, into the main frame. While the
     * back office is reachable it then checks the cash box. A box closed for the day asks whether
     * to reopen: yes leads to the starting fund check and no locks the workstation. An open box
     * goes straight to the starting fund check. When offline, no box check is done.
     */
    private static void showMainBoard() {
        FrmMain.getInstance().setMainPanel(board != null ? (Component) board : kiosk);
        if (WsBO.isConnected()) {
            if (WsBO.box_ClosedForTheDay()) {
                MsgDlg.showDialog("warning.png", CFG.getLang().Box.BoxMaintenance.getText(), CFG
                        .getLang().Box.BoxReopenConfirmMsg.getText(), new IMsgDlgListener() {
                    public void btnClicked(MsgDlgBtn btn) {
                        if (btn == MsgDlgBtn.btnYes) {
                            FrmBoxStartingFund.checkStartingFund(null, false);
                        } else {
                            lockWorkstation();
                        }
                    }
                }, new MsgDlgBtn[] { MsgDlgBtn.btnYes, MsgDlgBtn.btnNo });
            } else {
                FrmBoxStartingFund.checkStartingFund(null, false);
            }
        }
    }

    /**
     * Listener for the start-up login screen. Cancelling ends the whole process with exit code 0,
     * and a successful login carries on with doAfterLogin.
     */
    private LoginListener startLoginAdapter = new LoginListener() {
        public void loginAborted() {
            System.exit(0);
        }

        public void loginSucceded() {
            doAfterLogin();
        }

    };

    /**
     * Logs the user out on a worker thread and swaps the main panel for a login form. The "Logging
     * out..." panel is hidden in the finally block, so it goes away even if logout throws.
     */
    public static void lockWorkstation() {
        JvThreadUtils.run(new Thread() {
            public void run() {
                FrmMain.getInstance().showMessagePanel("Logging out...");
                try {
                    BL.logout();
                    FrmMain.getInstance().setMainPanel(new FrmSetupLogin(null, new LoginListener() {
                        // Cancelling this login ends the application through
                        // Application.terminate, unlike the start-up listener, which calls
                        // System.exit.
                        public void loginAborted() {
                            Application.terminate();
                        }

                        // Re-login only shows the existing board again and redoes the box check;
                        // the objects built by doAfterLogin are reused, not rebuilt.
                        public void loginSucceded() {
                            showMainBoard();
                        }
                    }));
                } finally {
                    FrmMain.getInstance().hideMessagePanel();
                }
            }
        });
    }

    /**
     * Builds the default board layout on a 32-column grid, with all three panels 18 rows high
     * starting at row 0. The shop cart takes columns 0 to 7 (Col 0, ForCols 8), the main product
     * panel takes 8 to 23 (Col 8, ForCols 16), and the toolbar takes 24 to 31 (Col 24, ForCols 8).
     * Panels are named by class name, so renaming those classes changes what the board loads.
     */
    public static DOBoard getBoard() {
        DOBoard board = new DOBoard();
        board.BackgroundColor.setString(JvColor.toHex(VgsDef.Board.BackgroundColor));
        DOBoard.Item shc = new DOBoard.Item();
        board.Items.add(shc);
        shc.ClassName.setString(TP_ShopCart.class.getName());
        shc.Col.setInt(0);
        shc.Row.setInt(0);
        shc.ForCols.setInt(8);
        shc.ForRows.setInt(18);

        DOBoard.Item sel = new DOBoard.Item();
        board.Items.add(sel);
        sel.ClassName.setString(TP_PosMain.class.getName());
        sel.Col.setInt(8);
        sel.Row.setInt(0);
        sel.ForCols.setInt(16);
        sel.ForRows.setInt(18);

        DOBoard.Item cus = new DOBoard.Item();
        board.Items.add(cus);
        cus.ClassName.setString(TP_PosToolbar.class.getName());
        cus.Col.setInt(24);
        cus.Row.setInt(0);
        cus.ForCols.setInt(8);
        cus.ForRows.setInt(18);
        return board;
    }

    private static void setBoard(FrmBoard board) {
        AppPOS.board = board;
    }
    private static void setKiosk(KioskMainPanel kiosk) {
        AppPOS.kiosk = kiosk;
    }

    /**
     * Opens every cash drawer plugin unless training mode is selected. For a manual opening while
     * connected, each drawer that opened is also reported to the back office on a separate thread,
     * so the caller does not wait on the network.
     */
    public static void cashDrawerOpen(final boolean manualOperation) {
        if (!BL.getActionMan().aTrainingMode.isSelected()) {
            ArrayList<PluginBase> list = PluginManager.getPluginsInstanceOf(PlgCdwBase.class);
            for (PluginBase plg : list) {
                try {
                    ((PlgCdwBase) plg).openDrawer();
                    if (WsBO.isConnected() && manualOperation) {
                        JvThreadUtils.run(new Thread() {
                            public void run() {
        		                // The supervisor account id is sent only when a supervisor is
        		                // logged in; otherwise null is passed.
        		                String supAccountId = (CFG.getSupUser() != null) ? CFG.getSupUser().AccountId.getString()
        		                        : null;
        		                // The workstation's box fiscal date takes priority; the configured
        		                // fiscal date is used only when the box has none.
        		                JvDate2 fiscalDate = (!CFG.getCurrWorkstation().BoxFiscalDate.isNull()
        		                        ? CFG.getCurrWorkstation().BoxFiscalDate.getDate2() : CFG
        		                        .getFiscalDate());
        		                WsBO.box_CashDrawerManualOpen(CFG.getCurrWorkstation().WorkstationId.getString(), CFG
        		                        .getCurrUser().AccountId.getString(), supAccountId, fiscalDate);
                            }
                        });
                    }
                } catch (Throwable t) {
                    MsgDlg.showError(plg.getDescription(), JvUtils.getErrorMessage(t), null);
                }
            }   
        }
    }

    /**
     * Runs cashDrawerOpen on a worker thread so the caller returns at once, for example while a
     * sale is being finished.
     */
    public static void cashDrawerAsyncOpen(final boolean manualOperation) {
        JvThreadUtils.run(new Thread() {
            public void run() {
                cashDrawerOpen(manualOperation);
            }
        });
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    private void refreshScreens(){
        if (Application.screenCustomer == null) {
            if (frmCustomerDisplay != null) {
                setFrmCustomerDisplay(null);
            }
        } else {
            if (frmCustomerDisplay == null) {
                setFrmCustomerDisplay(new FrmCustomerDisplay(AppPOS.this));
                frmCustomerDisplay.showForm();
                FrmMain.getInstance().requestFocus();
            }
            frmCustomerDisplay.getWindow().setBounds(Application.screenCustomer.getBounds());
        }
    }
    
    // ///////////////////////////////////////////////////////////////////////////////////////////
    public void finalizeApp() {
        // The access point instance is finalised only when both the container and its instance
        // exist, for example not on workstations without access points.
        if (aptContainer != null && aptContainer.getAptInstance() != null) {
            aptContainer.getAptInstance().finalizeApt();
        }
        // Application.tpMain is cast to TP_PosMain, so it must hold that panel type or be null.
        TP_PosMain tpPosMain = (TP_PosMain) Application.tpMain;
        if (tpPosMain != null) {
            tpPosMain.free();
        }
        if (frmCustomerDisplay != null) {
            setFrmCustomerDisplay(null);
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Propreties
    // ///////////////////////////////////////////////////////////////////////////////////////////
    public static POSStatusBar getStatusBar() {
        return statusBar;
    }

    private static void setStatusBar(POSStatusBar statusBar) {
        AppPOS.statusBar = statusBar;
    }

    public static AptContainer getAptContainer() {
        return aptContainer;
    }

    private static void setAptContainer(AptContainer aptContainer) {
        AppPOS.aptContainer = aptContainer;
    }

    private static void setCacheUpdateThread(CacheUpdateThread cacheUpdateThread) {
        AppPOS.cacheUpdateThread = cacheUpdateThread;
    }

    /**
     * Passing null frees the current display before clearing the field. Callers therefore pass
     * null only when a display exists, as both refreshScreens and finalizeApp check first.
     */
    private static void setFrmCustomerDisplay(FrmCustomerDisplay frmCustomerDisplay) {
        if (frmCustomerDisplay == null) {
            AppPOS.frmCustomerDisplay.free();
        }
        AppPOS.frmCustomerDisplay = frmCustomerDisplay;
    }
}
