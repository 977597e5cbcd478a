/*
 * Builds a toolbar panel whose body is a preference board loaded from the bundled AccCtrlPref.xml,
 * and turns the chosen values into access-control settings on AccCtrlManager and CFG. The
 * constructor adds an exit button, makes the board the active body, registers a listener and hides
 * the board's apply and reset actions. When an editor for the "validation" or "options" field
 * finishes, three preference fields are reread and mapped to online and offline validation levels
 * and the log flag. The exit button opens a popup offering restart or system exit.
 */
package com.alvorio.app.access.ui;

import com.alvorio.app.access.library.AppAccessCtrl;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.dataobject.DOToolbar;
import com.alvorio.library.AccCtrlManager;
import com.alvorio.library.BL;
import com.alvorio.library.CFG;
import com.alvorio.ui.BoardPopup;
import com.alvorio.ui.IBoardPrefListener;
import com.alvorio.ui.TPB_Pref;
import com.alvorio.ui.TP_Toolbar;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.pref.JvPrefEditorBase;
import com.alvorio.vcl.pref.JvPrefUtils;

import java.awt.event.ActionEvent;

import javax.swing.border.MatteBorder;

public class TP_AccCtrlToolbar extends TP_Toolbar {
    /**
     * Field initializers run in declaration order, so pref must come before tpbPref, which is
     * built over this same object; updateAccCtrl later reads its values from it.
     */
    private DOPref pref = JvPrefUtils.loadFromStream(getClass().getResourceAsStream("AccCtrlPref.xml"));
    private final TPB_Pref tpbPref = new TPB_Pref(this, pref, false);
    private final JvAction aExit = new ExitAction(this);

    public TP_AccCtrlToolbar(IvHR owner) {
        super(owner, new DOToolbar());

        addFixedTool(new JvAppleBtn(this, aExit), 1, 4, 1);
        setActiveBody(tpbPref, null);
        tpbPref.addPrefListener(new PrefAdapter(this));
        setFooterVisible(false);
        refreshHeaderTools();
        setBorder(new MatteBorder(0, 1, 0, 0, VgsDef.Board.BorderColor));

        // Seeds log-active from the current CFG state so the board starts out showing logging as
        // on; when logging is off, the value loaded from the XML is kept.
        if (CFG.getLogActive()) {
            JvPrefUtils.findField(pref, "log-active").StoredValue.setValue(true);
        }
    }

    /**
     * PrefAdapter.refreshTools repeats these two calls, so apply and reset are hidden again
     * whenever the board asks its listener to refresh tools.
     */
    public void refreshHeaderTools() {
        tpbPref.aApply.setVisible(false);
        tpbPref.aReset.setVisible(false);
    }

    private class PrefAdapter extends JvHRObject implements IBoardPrefListener {
        public PrefAdapter(IvHR owner) {
            super(owner);
        }

        @Override
        public void applyClicked() {

        }

        @Override
        public void refreshTools() {
            tpbPref.aApply.setVisible(false);
            tpbPref.aReset.setVisible(false);
        }

        @Override
        public void doneClicked(JvPrefEditorBase editor) {
            String fieldID = editor.getField().ID.getString();

            // Edits to fields with any other ID change nothing in AccCtrlManager or CFG until one
            // of these two editors finishes.
            if (fieldID.equals("validation") || fieldID.equals("options")) {
                updateAccCtrl();
            }
        }

        @Override
        public void customFieldClicked(JvPrefEditorBase.FieldBean fb) {

        }
    }

    /**
     * A field is skipped if it is not found or its stored string is null, and a string matching
     * none of the listed values leaves the current level unchanged. For example, "online-val-none"
     * sets online validation to NoValidation, while an unknown text keeps the previous level.
     */
    private void updateAccCtrl() {
        DOPref.DOField field = JvPrefUtils.findField(pref, "online-validate");
        if ((null != field) && (null != field.StoredValue.getString())) {
            if (JvString.isSameText(field.StoredValue.getString(), "online-val-full"))
                AccCtrlManager.setOnlineValidationLevel(AccCtrlManager.OnlineValidationLevel.Full);
            else if (JvString.isSameText(field.StoredValue.getString(), "online-val-allowValidMedia"))
                AccCtrlManager.setOnlineValidationLevel(AccCtrlManager.OnlineValidationLevel.AllowValidMedia);
            else if (JvString.isSameText(field.StoredValue.getString(), "online-val-codeValidation"))
                AccCtrlManager.setOnlineValidationLevel(AccCtrlManager.OnlineValidationLevel.CodeValidation);
            else if (JvString.isSameText(field.StoredValue.getString(), "online-val-none"))
                AccCtrlManager.setOnlineValidationLevel(AccCtrlManager.OnlineValidationLevel.NoValidation);
        }
        field = JvPrefUtils.findField(pref, "offline-validate");
        if ((null != field) && (null != field.StoredValue.getString())) {
            if (JvString.isSameText(field.StoredValue.getString(), "offline-val-codeValidation"))
                AccCtrlManager.setOfflineValidationLevel(AccCtrlManager.OfflineValidationLevel.CodeValidation);
            else if (JvString.isSameText(field.StoredValue.getString(), "offline-val-none"))
                AccCtrlManager.setOfflineValidationLevel(AccCtrlManager.OfflineValidationLevel.NoValidation);
        }
        field = JvPrefUtils.findField(pref, "log-active");
        if ((null != field) && (null != field.StoredValue.getString())) {
            // Any stored text other than "true" under isSameText turns logging off; for example,
            // "false" leads to setLogActive(false).
            CFG.setLogActive(JvString.isSameText(field.StoredValue.getString(), "true"));
        }
    }

    private class ExitAction extends JvAction {
        public ExitAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uF011");
        }

        @Override
        protected void initText() {
            super.initText();
            setCaption(CFG.getLang().Common.Exit.getText());
            setTextHint(CFG.getLang().Common.ExitHint.getText());
        }

        @Override
        public void execute(ActionEvent e) {
            // Exits nothing directly; it only shows a popup for this event with the restart action
            // and the system exit action.
            BoardPopup.popup(e, new JvAction[]{
                    AppAccessCtrl.aAccCtrlRestart,
                    BL.getActionMan().aSystemExit
            });
        }
    }
}
