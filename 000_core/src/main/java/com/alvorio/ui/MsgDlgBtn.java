package com.alvorio.ui;

import com.alvorio.library.CFG;

/**
 * A button of a MsgDlg: icon, caption and a longer description. The standard buttons read their
 * caption from the current language when the dialog opens; a button that is not enabled shows
 * greyed out and cannot be pressed.
 */
public class MsgDlgBtn {
    public static final MsgDlgBtn btnOk = new StdBtn("font-awesome-\uf00c", 1);
    public static final MsgDlgBtn btnCancel = new StdBtn("font-awesome-\uf00d", 2);
    public static final MsgDlgBtn btnYes = new StdBtn("font-awesome-\uf00c", 3);
    public static final MsgDlgBtn btnNo = new StdBtn("font-awesome-\uf00d", 4);
    public static final MsgDlgBtn btnAbort = new StdBtn("font-awesome-\uf05e", 5);
    public static final MsgDlgBtn btnRetry = new StdBtn("font-awesome-\uf01e", 6);
    public static final MsgDlgBtn btnConfirm = new StdBtn("font-awesome-\uf00c", 7);

    private final String iconName;
    private final String caption;
    private final String description;
    protected boolean enabled = true;

    public MsgDlgBtn(String iconName, String caption, String description) {
        this.iconName = iconName;
        this.caption = caption;
        this.description = description;
    }

    public String getIconName() {
        return iconName;
    }

    public String getCaption() {
        return caption;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** The standard buttons: their caption is looked up in the language on each use. */
    private static class StdBtn extends MsgDlgBtn {
        private final int kind;

        StdBtn(String iconName, int kind) {
            super(iconName, null, null);
            this.kind = kind;
        }

        @Override
        public String getCaption() {
            switch (kind) {
                case 1: return CFG.getLang().Common.Ok.getText();
                case 2: return CFG.getLang().Common.Close.getText();
                case 3: return CFG.getLang().Common.Yes.getText();
                case 4: return CFG.getLang().Common.No.getText();
                case 5: return CFG.getLang().Common.Abort.getText();
                case 6: return CFG.getLang().Common.Retry.getText();
                default: return CFG.getLang().Common.Confirm.getText();
            }
        }
    }
}
