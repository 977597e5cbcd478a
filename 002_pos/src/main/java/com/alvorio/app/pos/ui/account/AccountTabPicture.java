/*
 * Lets the user take a profile picture of an account with the webcam and save it to the repository
 * service. The tab alternates between two states held in showingVideo. One is the live video panel
 * with a take-picture button; the other is the edit panel holding the captured frame, with confirm
 * and abort buttons. setShowingVideo swaps the panels and the button visibility on the event
 * dispatch thread. Activation starts the video and returns to the capture state, deactivation and
 * destroy stop it, and confirm uploads the image on a background thread and writes the returned
 * repository id into the account's ProfilePictureId.
 */
package com.alvorio.app.pos.ui.account;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvDataChangeAdapter;
import com.alvorio.cl.JvGraphics;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.document.JvNode;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Repository;
import com.alvorio.ticket.dataobject.DOAccount;
import com.alvorio.ui.PictureEditPanel;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.ui.TaskPadTabContainer;
import com.alvorio.ui.TaskPadTabContent;
import com.alvorio.ui.VideoCapturePanel;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvGridLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

/**
 * این کلاس، گرفتن عکس با دوربین وب و مدیریت ذخیره آن را فراهم می کند.
 */
public class AccountTabPicture extends TaskPadTabContent {

    // *
    // Variable Declaration
    // *
    private final TakePictureAction aTakePicture = new TakePictureAction(this);
    private final ConfirmAction aConfirm = new ConfirmAction(this);
    private final AbortAction aAbort = new AbortAction(this);

    /**
     * The three actions are declared above this field so they already exist when this toolbar's
     * constructor wraps them in buttons.
     */
    private final PictureToolbar toolbar = new PictureToolbar(this);
    private final VideoCapturePanel pVideo = new VideoCapturePanel(this);
    private final PictureEditPanel pPictureEdit = new PictureEditPanel(this);

    private final DOAccount account;
    private boolean showingVideo = true;

    // *
    // Embedded Classes
    // *
    private class PictureToolbar extends TaskPadBody {

        public PictureToolbar(IvHR parent) {
            super(parent);

            setLayout(new JvGridLayout(4, 7));
            // The take-picture button and the confirm/abort pair are meant to alternate;
            // setShowingVideo and doActivate toggle their visibility so only one side is shown.
            add(JvGridLayout.encode(0, 0, 4, 2), new JvAppleBtn(this, aTakePicture));
            add(JvGridLayout.encode(0, 0, 2, 2), new JvAppleBtn(this, aConfirm));
            add(JvGridLayout.encode(2, 0, 2, 2), new JvAppleBtn(this, aAbort));
        }
    }

    private class TakePictureAction extends JvAction {

        public TakePictureAction(IvHR parent) {
            super(parent);
            setIconName("font-awesome-\uf030");
        }

        @Override
        public void execute(ActionEvent e) {
            // Copies the current video frame into the edit panel before switching out of the video
            // state.
            pPictureEdit.setImage(pVideo.getImage());
            setShowingVideo(false);
        }
    }

    private class ConfirmAction extends JvAction {

        public ConfirmAction(IvHR parent) {
            super(parent);
            setIconName("font-awesome-\uf00c");
        }

        @Override
        public void execute(ActionEvent e) {
            // A null resized image means there is nothing to save, so the click does nothing.
            final BufferedImage pic = pPictureEdit.getResizedImage();
            if (pic != null) {
                // The upload runs off the event thread. The message panel is shown at its start
                // and hidden in finally, so it is removed even when the service call throws.
                JvThreadUtils.run(new Thread() {
                    @Override
                    public void run() {
                        FrmMain.getInstance().showMessagePanel("Saving...");
                        try {
                            DOCmd_Repository reqDO = new DOCmd_Repository();
                            reqDO.Request.Command.setString("Save");
                            // The request marks the upload as the profile picture of the account's
                            // entity type and id and sends the image as JPEG bytes.
                            reqDO.Request.Save.EntityType.assign(account.EntityType);
                            reqDO.Request.Save.EntityId.assign(account.AccountId);
                            reqDO.Request.Save.ProfilePicture.setBoolean(true);
                            reqDO.Request.Save.FileName.setString("pospic.jpg");
                            reqDO.Request.Save.DocData.setBytes(JvGraphics.imageToByteArray(pic, "jpg"));
                            // The RepositoryId from the service answer becomes the account's
                            // ProfilePictureId.
                            account.ProfilePictureId.assign(WsBO.repository(reqDO).Answer.Save.RepositoryId);
                        } finally {
                            FrmMain.getInstance().hideMessagePanel();
                        }
                    }
                });
            }
        }
    }

    private class AbortAction extends JvAction {

        public AbortAction(IvHR parent) {
            super(parent);
            setIconName("font-awesome-\uf00d");
        }

        @Override
        public void execute(ActionEvent e) {
            setShowingVideo(true);
        }
    }

    // *
    // Callers
    // *
    public AccountTabPicture(TaskPadTabContainer taskPadTabContainer, DOAccount account) {
        super(taskPadTabContainer);

        this.account = account;
        // accountChangeAdapter is declared further down, but all field initializers run before
        // this constructor body, so it is already set here. It re-checks visibility whenever
        // AccountId changes.
        this.account.AccountId.addDataChangeListener(accountChangeAdapter);

        setTitle(CFG.getLang().Common.Picture.getText());
        setIconName("font-awesome-\uf030");
        setToolbar(toolbar);

        setLayout(new BorderLayout());
        add(pVideo);

        refreshVisibility();
    }

    @Override
    protected void destroy() {
        super.destroy();
        // Video is only started when a webcam is available, so stopping is guarded the same way.
        if (VideoCapturePanel.isWebcamAvailable()) {
            pVideo.stopVideo();
        }
    }

    @Override
    protected void doActivate(boolean anyChange) {
        super.doActivate(anyChange);
        if (VideoCapturePanel.isWebcamAvailable()) {
            pVideo.startVideo();
        }

        // Every activation puts the panel and the buttons back in capture state.
        setShowingVideo(true);
        // setShowingVideo returns early when the state is unchanged, so the buttons are also set
        // directly here for the case where the tab was already in video state.
        aTakePicture.setVisible(true);
        aConfirm.setVisible(false);
        aAbort.setVisible(false);
    }

    @Override
    protected void doDeactivate() {
        super.doDeactivate();
        if (VideoCapturePanel.isWebcamAvailable()) {
            pVideo.stopVideo();
        }
    }

    // *
    // Getters & Setters
    // *
    public DOAccount getAccount() {
        return account;
    }

    public void refreshVisibility() {
        // Hidden when there is no webcam, or while the account is missing or its AccountId is
        // null.
        setVisible(VideoCapturePanel.isWebcamAvailable() && account != null && !account.AccountId.isNull());
    }

    // *
    // Event Handlers
    // *
    private final transient JvDataChangeAdapter accountChangeAdapter = new JvDataChangeAdapter(this) {

        @Override
        public void dataChanged(Object src, JvNode node) {
            refreshVisibility();
        }
    };

    public boolean isShowingVideo() {
        return showingVideo;
    }

    public void setShowingVideo(boolean showingVideo) {
        // The flag is updated at once on the caller's thread, while the component swap is queued.
        // The queued code reads the field when it runs, so if the state flips again before then,
        // each queued run applies the latest state.
        if (this.showingVideo != showingVideo) {
            this.showingVideo = showingVideo;
            // The Thread object only serves as a Runnable: invokeLater calls its run method on the
            // event dispatch thread, and it is never started.
            SwingUtilities.invokeLater(new Thread() {
                @Override
                public void run() {
                    if (AccountTabPicture.this.showingVideo) {
                        remove(pPictureEdit);
                        add(pVideo);
                    } else {
                        remove(pVideo);
                        add(pPictureEdit);
                    }
                    aTakePicture.setVisible(AccountTabPicture.this.showingVideo);
                    aConfirm.setVisible(!AccountTabPicture.this.showingVideo);
                    aAbort.setVisible(!AccountTabPicture.this.showingVideo);
                    // revalidate and repaint make the layout pick up the removed and added panel.
                    revalidate();
                    repaint();
                }
            });
        }
    }
}
