/*
 * Reads a media through the pickup form and shows the result in the media lookup panel. When that
 * panel is already active, the new read is rendered into it. Otherwise a new panel is built from
 * the same four values and slides in right-to-left. The action is enabled whenever WsBO is
 * connected; no user right or cart state is checked.
 */
package com.alvorio.app.pos.action;

import com.alvorio.Application;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.forms.FrmMediaPickup;
import com.alvorio.app.pos.forms.FrmMediaPickupAdapter;
import com.alvorio.app.pos.ui.media.TPB_MediaLookup;
import com.alvorio.cl.IvHR;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.dataobject.DOMediaRef;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.vcl.JvSlidablePanel;
import com.alvorio.vcl.NvSubIcon;

import java.awt.event.ActionEvent;

public class MediaLookupAction extends VgsBaseAction {

    public MediaLookupAction(IvHR parent) {
        super(parent, "C1383530-4BA5-4386-B66B-D1B9392BE29B", "Cart", "4.Cart_Media");
        setIconName("media.png");
        setSubIcon(NvSubIcon.ActionSearch);
    }

    @Override
    protected void initText() {
        super.initText();
        setCaption(CFG.getLang().Common.MediaLookup.getText());
    }

    @Override
    protected void doRefreshEnabled() {
        setEnabled(WsBO.isConnected());
    }

    @Override
    protected void doExecute(ActionEvent e) {
        // The first four arguments configure the pickup form, and the adapter below receives every
        // media read from it.
        FrmMediaPickup.execute(
                true, false, true, true,
                new FrmMediaPickupAdapter() {
                    @Override
                    public void mediaRead(String mediaCode, String data, DOMediaRef media, boolean manualInput) {
                        TaskPadBody active = Application.tpMain.getActiveBody();
                        // This checks the type of the main task pad's active body at the moment
                        // the read arrives, not when the form was opened.
                        boolean isMediaLookup = active != null && active instanceof TPB_MediaLookup;
                        // Reuse the lookup panel if it is already shown
                        if (isMediaLookup) {
                            ((TPB_MediaLookup) active).renderResult(media, mediaCode, data, manualInput);
                        } else {
                            // The new panel receives the same media, code, data and manual-input
                            // flag that renderResult would otherwise get.
                            Application.tpMain.setActiveBody(
                                    new TPB_MediaLookup(null, media, mediaCode, data, manualInput),
                                    JvSlidablePanel.AnimationEffect.R2L, true
                            );
                        }
                    }
                }
        );
    }
}
