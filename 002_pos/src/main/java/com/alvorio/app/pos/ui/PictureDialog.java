/*
 * Lets the user take a profile picture from the webcam, zoom it in an editor and pass the result
 * back through a listener. The dialog works as a small state machine: setViewStatus puts one of
 * three panels in the body (the stored picture, the editor or the live video) and enables only the
 * toolbar actions that apply in that mode. Take Picture moves to Edit with the current frame, New
 * goes back to Capture, and Save gives the editor's resized image to the listener before it hides
 * the dialog. The constructor starts the webcam and destroy stops it, both only when a webcam is
 * reported available.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.BoardDialogTitle;
import com.alvorio.ui.PictureEditPanel;
import com.alvorio.ui.ProfilePicturePanel;
import com.alvorio.ui.VideoCapturePanel;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvButtonStyle;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

/**
 * PictureDialog - captures, edits and shows a profile picture
 */
public class PictureDialog extends BoardDialogBase {

    /**
     * Modes of the dialog. setViewStatus maps each mode to exactly one panel in the body.
     */
    private enum NViewStatus {
        View,
        Edit,
        Capture
    }

    // GUI Components
    private final BoardDialogTitle pTitle = new BoardDialogTitle(this, "font-awesome-\uF030", CFG.getLang().Common.Picture.getText());
    private final JvComponent pBody = new JvComponent(this);
    private final JvComponent pToolbar = new JvComponent(this);

    // Specific Panels
    private final VideoCapturePanel pVideo = new VideoCapturePanel(this);
    private final PictureEditPanel pPictureEdit = new PictureEditPanel(this);
    private final ProfilePicturePanel pProfilePicture = new ProfilePicturePanel(this);

    // Actions
    private final JvAction aTakePicture = new TakePictureAction(this);
    private final JvAction aNew = new NewAction(this);
    private final JvAction aSave = new SaveAction(this);
    private final JvAction aZoomIn = new ZoomInAction(this);
    private final JvAction aZoomOut = new ZoomOutAction(this);
    private final JvAction aClose = new CloseAction(this);

    // Config
    private final int cols = 8;
    private final int rows = 8;

    /**
     * Mirrors the start in the constructor. The video is stopped under the same webcam check,
     * before the base class teardown runs.
     */
    @Override
    protected void destroy() {
        // Closing the dialog, stop Video
        if (VideoCapturePanel.isWebcamAvailable()) {
            pVideo.stopVideo();
        }
        // Parent destroy method
        super.destroy();
    }

    /**
     * May be null. SaveAction checks for that and then only hides the dialog.
     */
    private final transient IPictureDialogListener listener;
    /**
     * Starts as View, but the constructor always sets it again through setViewStatus, which also
     * sets the body and the actions.
     */
    private NViewStatus viewStatus = NViewStatus.View;

    // <editor-fold defaultstate="collapsed" desc="=== Constructors ===">

    public PictureDialog(IvHR owner, String profilePictureId, BufferedImage image, IPictureDialogListener listener) {
        super(owner);
        this.listener = listener;

        // Twice the button margin is used as both gaps of the outer BorderLayout.
        final int m = 2 * VgsDef.BoardBtn.ButtonMargin;   // margin
        final int s = VgsDef.BoardBtn.ButtonSize;         // size

        setLayout(new BorderLayout(m, m));
        add(this.pTitle, BorderLayout.NORTH);
        add(this.pToolbar, BorderLayout.WEST);
        add(this.pBody, BorderLayout.CENTER);

        // Toolbar
        pToolbar.setPreferredSize(s, 0);
        // The toolbar is one button wide with a preferred height of zero, so the west region of
        // the BorderLayout decides its height. It is split into cols slots.
        pToolbar.setLayout(new JvGridLayout(1, cols));
        pToolbar.add(JvGridLayout.encode(0, 0, 1, 1), createButton(aTakePicture));
        pToolbar.add(JvGridLayout.encode(0, 1, 1, 1), createButton(aNew));
        pToolbar.add(JvGridLayout.encode(0, 2, 1, 1), createButton(aSave));
        pToolbar.add(JvGridLayout.encode(0, 3, 1, 1), createButton(aZoomIn));
        pToolbar.add(JvGridLayout.encode(0, 4, 1, 1), createButton(aZoomOut));
        // Close takes slot cols - 1 (7 when cols is 8). Slots 5 and 6 stay empty, so Close sits
        // apart at the far end.
        pToolbar.add(JvGridLayout.encode(0, cols - 1, 1, 1), createButton(aClose));

        // Body Layout
        pBody.setPreferredSize(s * cols, s * rows);
        // The body was sized above to cols by rows button sizes. A BorderLayout lets the single
        // current panel fill it.
        pBody.setLayout(new BorderLayout());

        // Setup Large Display
        pProfilePicture.setLargeImage(true);

        // Start webcam
        if (VideoCapturePanel.isWebcamAvailable()) {
            pVideo.startVideo();
        }

        // Preload image if provided
        if (image != null) {
            // A given image takes precedence over an id. With neither one, the dialog opens
            // straight in Capture mode, so a call with both null shows the live video first.
            pProfilePicture.setProfilePicture(image);
            setViewStatus(NViewStatus.View);
        } else if (profilePictureId != null) {
            pProfilePicture.setProfilePictureId(profilePictureId);
            setViewStatus(NViewStatus.View);
        } else {
            setViewStatus(NViewStatus.Capture);
        }
    }

    /**
     * Every toolbar button is created here with the flat style and bound to its action.
     */
    private JvAppleBtn createButton(JvAction action) {
        JvAppleBtn btn = new JvAppleBtn(this, action);
        btn.setStyle(JvButtonStyle.Flat);
        return btn;
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="=== Static Methods ===">

    public static void execute(String profilePictureId, BufferedImage image, IPictureDialogListener listener) {
        // Builds the dialog with no owner and shows it. The picture comes back only through the
        // listener's savePicture.
        PictureDialog dlg = new PictureDialog(null, profilePictureId, image, listener);
        dlg.showDialog();
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="=== Methods ===">
    public NViewStatus getViewStatus() {
        return viewStatus;
    }

    public void setViewStatus(NViewStatus viewStatus) {
        // Clears whatever panel filled the body and adds the one for the new mode. forceRepaint at
        // the end makes the swap visible. Enabled actions by mode: Capture enables only Take
        // Picture, View enables only New, and Edit enables New, Save, Zoom In and Zoom Out.
        this.viewStatus = viewStatus;
        this.pBody.removeAll();

        if (viewStatus.equals(NViewStatus.View)) {
            this.pBody.add(pProfilePicture);
        } else if (viewStatus.equals(NViewStatus.Edit)) {
            this.pBody.add(pPictureEdit);
        } else if (viewStatus.equals(NViewStatus.Capture)) {
            this.pBody.add(pVideo);
        }

        // Update Actions
        this.aTakePicture.setEnabled(viewStatus.equals(NViewStatus.Capture));
        this.aNew.setEnabled(viewStatus.equals(NViewStatus.Edit) || viewStatus.equals(NViewStatus.View));
        this.aSave.setEnabled(viewStatus.equals(NViewStatus.Edit));
        this.aZoomIn.setEnabled(viewStatus.equals(NViewStatus.Edit));
        this.aZoomOut.setEnabled(viewStatus.equals(NViewStatus.Edit));
        this.forceRepaint();
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="=== Actions ===">
    private class TakePictureAction extends JvAction {

        public TakePictureAction(IvHR owner) {
            super(owner);
            this.setIconName("font-awesome-\uF030");
        }

        @Override
        public void execute(ActionEvent e) {
            // Copies the current video frame into the editor before switching, so Edit mode always
            // starts from the frame taken at this click.
            pPictureEdit.setImage(pVideo.getImage());
            setViewStatus(NViewStatus.Edit);
        }
    }

    private class SaveAction extends JvAction {

        public SaveAction(IvHR owner) {
            super(owner);
            this.setIconName("save.png");
        }

        @Override
        public void execute(ActionEvent e) {
            if (listener != null) {
                // The listener gets the editor's resized image, not the raw frame.
                listener.savePicture(pPictureEdit.getResizedImage());
            }
            hideDialog();
        }
    }

    private class NewAction extends JvAction {

        public NewAction(IvHR owner) {
            super(owner);
            this.setIconName("font-awesome-\uF067");
        }

        @Override
        public void execute(ActionEvent e) {
            // Only puts the live video back in the body. The editor keeps its image until the next
            // Take Picture replaces it.
            setViewStatus(NViewStatus.Capture);
        }
    }

    private class ZoomInAction extends JvAction {

        public ZoomInAction(IvHR owner) {
            super(owner);
            this.setIconName("font-awesome-\uF00E");
        }

        @Override
        public void execute(ActionEvent e) {
            pPictureEdit.zoomIn();
        }
    }

    private class ZoomOutAction extends JvAction {

        public ZoomOutAction(IvHR owner) {
            super(owner);
            this.setIconName("font-awesome-\uF010");
        }

        @Override
        public void execute(ActionEvent e) {
            pPictureEdit.zoomOut();
        }
    }

    private class CloseAction extends JvAction {

        public CloseAction(IvHR owner) {
            super(owner);
            this.setIconName("font-awesome-\uF00D");
        }

        @Override
        public void execute(ActionEvent e) {
            hideDialog();
        }
    }
    // </editor-fold>
}
