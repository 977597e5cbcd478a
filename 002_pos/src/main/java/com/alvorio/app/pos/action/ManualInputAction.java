/*
 * Opens the manual-input search form. The action is enabled while WsBO is connected and no tab is
 * open, and EVENT_ItemChanged re-runs that check whenever the cart's items change.
 */
package com.alvorio.app.pos.action;

import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.forms.FrmManualInputSearch;
import com.alvorio.app.pos.forms.FrmManualInputSearchAdapter;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;

import java.awt.event.ActionEvent;

public class ManualInputAction extends VgsBaseAction {
    public ManualInputAction(IvHR parent) {
        super(parent,"43BFC84C-4918-495D-95BB-4A71BA2DEB71","Operation","2.Operation_Input");
        setIconName("font-awesome-\uf463");
        JvEventDispatcher.addListener("EVENT_ItemChanged", refreshEventAdapter);
    }

    @Override
    protected void initText() {
        super.initText();
        setCaption(CFG.getLang().Common.ManualInput.getText());
    }

    @Override
    protected void doRefreshEnabled() {
        // Both conditions must hold, so losing the connection or opening a tab disables the action
        // until the next refresh.
        setEnabled(WsBO.isConnected() && !SaleFlow.isOpentab());
    }

    @Override
    protected void doExecute(ActionEvent e) {
        FrmManualInputSearch.execute(new FrmManualInputSearchAdapter() {
            @Override
            public void mediaRead(String barcode) {
            }
        });
    }
}
