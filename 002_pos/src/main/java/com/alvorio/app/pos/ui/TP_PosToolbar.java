/*
 * Builds the point-of-sale header toolbar and keeps its context buttons in line with the sale
 * state. The constructor places a fixed home button and loads a saved layout from the rights JSON
 * when one is set. It also registers listeners for step, shake-mode and item events and for two
 * shop-cart fields, and each of them only calls refreshHeaderTools. The save and clear popups
 * store the current grid layout, or null, as a toolbar right for the workstation, operating area
 * or location through WsBO.right_save on a worker thread. The save action is disabled while that
 * runs, and shake mode is switched off after the call returns.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.Application;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.library.AppPOS;
import com.alvorio.cl.IvDataChangeListener;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.dataobject.DOToolbar;
import com.alvorio.library.BL;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Right;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNRightType;
import com.alvorio.ui.BoardPopup;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.ui.TP_Toolbar;
import com.alvorio.ui.TaskPadToolContainer;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvShakeThread;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

public class TP_PosToolbar extends TP_Toolbar {
    /**
     * Selects which set of context buttons refreshHeaderTools places; None places none.
     */
    private static enum HeaderConf {
        None,
        SelEmpty,
        SelEasy,
        Shake
    }
    
    private final JvAction aExit                    = new ExitAction(this);
    private final SaveAction aSave                  = new SaveAction(this);
    /**
     * The buttons are created once and reused by every refresh, which removes and re-adds these
     * same instances instead of building new ones.
     */
    private final JvAppleBtn btnCheckOut            = new JvAppleBtn(this, AppPOS.aCheckOut),
                             btnPOSExit             = new JvAppleBtn(this, aExit),
                             btnEmptyCart           = new JvAppleBtn(this, AppPOS.aEmptyCart),
                             btnSystemShake         = new JvAppleBtn(this, BL.getActionMan().aSystemShake),
                             btnSave                = new JvAppleBtn(this, aSave),
                             btnPromo               = new JvAppleBtn(this, AppPOS.aPromo);
    public TP_PosToolbar(IvHR owner) {
        super(owner, BL.getToolbar());
        
        // Added once in the constructor and never rebuilt by refreshHeaderTools.
        addFixedTool(new JvAppleBtn(this, AppPOS.aHome), 1, 4, 1);
        // Initial build, so the context buttons are present before any event arrives.
        refreshHeaderTools();
        
        // All three events get the same reaction, each through its own listener object owned by
        // this toolbar.
        JvEventDispatcher.addListener("EVENT_StepChanged", new StepChangedListener(this));
        JvEventDispatcher.addListener("EVENT_ShakeModeChanged", new StepChangedListener(this));
        JvEventDispatcher.addListener("EVENT_ItemChanged", new StepChangedListener(this));
        // Changes to the hold flag or the account on the cart also rebuild the buttons.
        SaleFlow.getShopCart().HasHold.addDataChangeListener(shopcartChangeAdapter);
        SaleFlow.getShopCart().AccountId.addDataChangeListener(shopcartChangeAdapter);
        
        // The saved layout is applied only when the rights carry a toolbar JSON; otherwise the
        // grid from BL.getToolbar() is left unchanged.
        if(!CFG.getRights().POS_ToolbarJSON.isNull()) {
            DOToolbar toolbar = new DOToolbar();
            toolbar.setJSONString(CFG.getRights().POS_ToolbarJSON.getString());
            getToolbar().getToolbarGrid().loadToolbar(toolbar);
        }

    }
    
    @Override
    public void refreshHeaderTools() {
        // Deferred with invokeLater so that listeners firing on any thread change the tool list
        // only on the Swing event thread; the sale state is read when the runnable runs, not when
        // the refresh is requested.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Shake mode takes priority, then any step other than selection gives None. On the
                // selection step an empty cart with isSupUser false and no open tab gives
                // SelEmpty, and everything else stays SelEasy. For example, the selection step
                // with one item in the cart gives SelEasy, which shows checkout (or promo) plus
                // empty cart.
                HeaderConf newConf = HeaderConf.SelEasy;
                if(JvShakeThread.isShakeMode())
                    newConf = HeaderConf.Shake;
                else if(SaleFlow.getActiveStep() != SaleFlow.getStepSelection()) {
                    newConf = HeaderConf.None;
                }
                else if(SaleFlow.getStepSelection().isShopCartEmpty() && !SaleFlow.getStepSelection().isSupUser() && !SaleFlow.isOpentab())
                    newConf = HeaderConf.SelEmpty;
                // The promo button replaces checkout while promos apply, unless the promo rule
                // body is already the active body.
                boolean promo = SaleFlow.getShopCart().HasApplicablePromos.getBoolean() && !(Application.tpMain.getActiveBody() instanceof TPB_PromoRule);
                JvAppleBtn btnCO = promo ? btnPromo : btnCheckOut;

                // The removals and additions are bracketed by begin and end update, and the
                // finally block makes sure the end call runs even if adding a tool throws.
                toolBeginUpdate();
                try {
                    // drop the context tools placed by a previous refresh
                    ArrayList<TaskPadToolContainer> tbd = new ArrayList<>();
                    // Matching tools are collected into a separate list first, so the collection
                    // from getTools is not modified while it is being iterated.
                    for(TaskPadToolContainer tool : getTools())
                        if((tool.getVAlign() == 1) && (tool.getHAlign() == 2))
                            tbd.add(tool);
                    for(TaskPadToolContainer tool : tbd)
                        removeTool(tool.getComponent());

                    // When context tools are hidden, the old ones are still removed but no new
                    // ones are added.
                    if(!isHideContextTools())
                        switch(newConf) {
                            // With an empty cart the exit button takes the place of the empty-cart
                            // button.
                            case SelEmpty:
                                addFixedTool(btnCO, 2, 2, 1);
                                addFixedTool(btnPOSExit, 1, 2, 1);
                                break;
                            case SelEasy:
                                addFixedTool(btnCO, 2, 2, 1);
                                addFixedTool(btnEmptyCart, 1, 2, 1);
                                break;
                            // In shake mode the system shake and save buttons are shown, and no
                            // checkout button appears.
                            case Shake:
                                addFixedTool(btnSystemShake, 1, 2, 1);
                                addFixedTool(btnSave, 1, 2, 1);
                                break;
                            default:
                                break;
                        }
                } finally {
                    toolEndUpdate();
                }
            }
        });
    }
    /**
     * Ignores the sender and the event code; any registered event simply triggers a refresh.
     */
    private class StepChangedListener extends JvHRObject implements JvEventDispatcher.Listener {
        public StepChangedListener(IvHR owner) {
            super(owner);
        }
        @Override
        public void event(Object sender, String eventCode) {
            refreshHeaderTools();
        }
    }
    /**
     * Field initializers run before the constructor body, so this adapter is already set when the
     * constructor registers it on the cart fields.
     */
    private final transient ShopcartChangeAdapter shopcartChangeAdapter = new ShopcartChangeAdapter(this);
    private class ShopcartChangeAdapter extends JvHRObject implements IvDataChangeListener {
        public ShopcartChangeAdapter(IvHR owner) {
            super(owner);
        }
        @Override
        public void dataChanged(Object source, JvNode field) {
            refreshHeaderTools();
        }
    }
    /**
     * Opens a popup offering lock, restart or exit instead of leaving at once.
     */
    private class ExitAction extends JvAction {
        public ExitAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf011");
        }
        @Override
        public void execute(ActionEvent e) {
            BoardPopup.popup(e, AppPOS.aPOSLock, AppPOS.aPOSRestart, AppPOS.aPOSExit);
        }
    }
    
    /**
     * Maps an entity type to the matching id of the current workstation; for example, Location
     * gives LocationId. Returns null for a null type or any other type.
     */
    private String getCurrEntityId(LookupItem entityType) {
        if(entityType != null) {
            if(entityType.isLookup(LkSNEntityType.Workstation))
                return CFG.getCurrWorkstation().WorkstationId.getString();
            else if(entityType.isLookup(LkSNEntityType.OperatingArea))
                return CFG.getCurrWorkstation().OpAreaId.getString();
            else if(entityType.isLookup(LkSNEntityType.Location))
                return CFG.getCurrWorkstation().LocationId.getString();
        }
        return null;
    }
    
    /**
     * Uses the same mapping as getCurrEntityId but returns names, which feed the hint texts of the
     * save and clear options.
     */
    private String getCurrEntityDesc(LookupItem entityType) {
        if(entityType != null) {
            if(entityType.isLookup(LkSNEntityType.Workstation))
                return CFG.getCurrWorkstation().WorkstationName.getString();
            else if(entityType.isLookup(LkSNEntityType.OperatingArea))
                return CFG.getCurrWorkstation().OpAreaName.getString();
            else if(entityType.isLookup(LkSNEntityType.Location))
                return CFG.getCurrWorkstation().LocationName.getString();
        }
        return null;
    }
    
    /**
     * Sends one right of type ToolbarJSON for the given entity; the clear option passes a null
     * json. It runs on a worker thread, and the entity id is null if the type is not one of the
     * three handled.
     */
    private void saveToolbar(LookupItem entityType, String json) {
        DOCmd_Right.DORequest.DOSaveRequest reqDO = new DOCmd_Right.DORequest.DOSaveRequest();
        reqDO.EntityType.setLkValue(entityType);
        reqDO.EntityId.setString(getCurrEntityId(entityType));
        DOCmd_Right.DORight rightDO = (DOCmd_Right.DORight) reqDO.RightList.add();
        rightDO.RightType.setLkValue(LkSNRightType.ToolbarJSON);
        rightDO.RightValue.setString(json);

        WsBO.right_save(reqDO);
    }
    
    /**
     * The option actions are built on the first execute and reused afterwards. Because
     * SaveOptionAction sets its icon and hint in its constructor, those reflect the rights and
     * workstation at first opening only.
     */
    private class SaveAction extends JvAction {
        private boolean init = false;
        private SaveOptionAction savWKS = null, savOPA = null, savLOC = null;
        private ClearOptionAction aClear = null;
        public SaveAction(IvHR owner) {
            super(owner);
            setIconName("save.png");
            setCaption(CFG.getLang().Common.Save.getText());
        }
        @Override
        public void execute(ActionEvent e) {
            if(!init) {
                savWKS = new SaveOptionAction(this, LkSNEntityType.Workstation, "station.png", CFG.getLang().Common.Workstation.getText());
                savOPA = new SaveOptionAction(this, LkSNEntityType.OperatingArea, "oparea.png", CFG.getLang().Account.OpArea.getText());
                savLOC = new SaveOptionAction(this, LkSNEntityType.Location, "location.png", CFG.getLang().Account.Location.getText());
                aClear = new ClearOptionAction(this);
                init = true;
            }
            // The clear option is shown only when the rights name a toolbar position. Its hint
            // combines the type description with the quoted name of the current entity.
            LookupItem entityType = CFG.getRights().POS_ToolbarPosition.getLkValue();
            if(entityType == null)
                aClear.setVisible(false);
            else {
                aClear.setVisible(true);
                aClear.setTextHint(CFG.getLang().Common.ToolbarClearOptionDesc.getText(entityType.getDescription(CFG.getLang())+" \""+getCurrEntityDesc(entityType)+"\""));
            }
            BoardPopup.popup(e, savWKS, savOPA, savLOC, aClear);
        }
    }
    /**
     * Saves the layout shown on screen for the one entity type fixed at construction.
     */
    private class SaveOptionAction extends JvAction {
        private final LookupItem entityType;
        public SaveOptionAction(IvHR owner, LookupItem entityType, String iconName, String caption) {
            super(owner);
            this.entityType = entityType;
            // the currently active toolbar position is marked with a star
            setIconName(CFG.getRights().POS_ToolbarPosition.isLookup(entityType) ? "font-awesome-\uf005" : "font-awesome-\uf111");
            setCaption(caption);
            setTextHint(CFG.getLang().Common.ToolbarSaveOptionDesc.getText(getCurrEntityDesc(entityType)));
        }
        @Override
        public void execute(ActionEvent e) {
            // Save is disabled and marked loading before the worker starts, and the finally block
            // restores it even if the save throws.
            aSave.setEnabled(false);
            aSave.setLoading(true);
            JvThreadUtils.run(new Thread() {
                @Override
                public void run() {
                    try {
                        // The layout is read from the grid on the worker thread, at the moment the
                        // save runs.
                        saveToolbar(entityType, getToolbar().getToolbarGrid().getScreenToToolbar().getJSONString());
                        // Shake mode is left only when the save returns without an exception.
                        JvShakeThread.setShakeMode(false);
                    } finally {
                        aSave.setEnabled(true);
                        aSave.setLoading(false);
                    }
                }
            });
        }
    }
    /**
     * Asks for confirmation and, on yes, stores a null layout for the position currently named in
     * the rights, which is read at confirmation time.
     */
    public class ClearOptionAction extends JvAction {
        public ClearOptionAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf00d");
            setCaption(CFG.getLang().Common.Remove.getText());
        }
        @Override
        public void execute(ActionEvent e) {
            MsgDlg.showConfirm(CFG.getLang().Common.ConfirmDelete.getText(), new IMsgDlgListener() {
                @Override
                public void btnClicked(MsgDlgBtn btn) {
                    if(btn == MsgDlgBtn.btnYes) {
                        aSave.setEnabled(false);
                        aSave.setLoading(true);
                        JvThreadUtils.run(new Thread() {
                            @Override
                            public void run() {
                                try {
                                    saveToolbar(CFG.getRights().POS_ToolbarPosition.getLkValue(), null);
                                    JvShakeThread.setShakeMode(false);
                                } finally {
                                    aSave.setEnabled(true);
                                    aSave.setLoading(false);
                                }
                            }
                        });
                    }
                }
            });
        }
    }
}
