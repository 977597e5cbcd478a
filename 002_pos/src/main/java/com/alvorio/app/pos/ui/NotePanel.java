/*
 * Builds a fixed panel for one note: the author's square profile picture sits on the left, and the
 * body stacks a title row (user name, date and time) above the note text. All content is read from
 * the DONote once in the constructor; nothing updates it later.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DONote;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.ProfilePicturePanel;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvLabel;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class NotePanel extends JvComponent {

    private final JvComponent pLeft = new JvComponent(this);
    private final JvComponent pBody = new JvComponent(this);
    private final ProfilePicturePanel pPicture = new ProfilePicturePanel(this);
    private final JvComponent pTitle = new JvComponent(this);
    private final JvLabel lblUser = new JvLabel(this);
    private final JvLabel lblDateTime = new JvLabel(this, "", SwingConstants.RIGHT);
    private final JvLabel lblNote = new JvLabel(this);

    public NotePanel(IvHR owner, DONote note) {
        super(owner);

        // Style
        setFillColor(Color.WHITE);
        // One margin value, twice the board button margin, serves as the outer border, the gap
        // between picture and body, and the space under the title row.
        int m = VgsDef.BoardBtn.ButtonMargin * 2;
        setBorder(new EmptyBorder(m, m, m, m));

        setLayout(new BorderLayout(m, m));
        add(pLeft, BorderLayout.WEST);
        add(pBody, BorderLayout.CENTER);
        pLeft.setLayout(new BorderLayout());
        // NORTH keeps the picture at its preferred size at the top instead of stretching it down a
        // long note.
        pLeft.add(pPicture, BorderLayout.NORTH);

        pBody.setLayout(new JvBlockLayout());
        pBody.add(pTitle);
        pBody.add(lblNote);
        pTitle.setBorder(new EmptyBorder(0, 0, m, 0));
        pTitle.setLayout(new BorderLayout());
        pTitle.add(lblUser, BorderLayout.WEST);
        // CENTER gives the right-aligned date the remaining width, so it sits at the right edge
        // while the user name keeps its natural width.
        pTitle.add(lblDateTime, BorderLayout.CENTER);

        // Content
        lblUser.setText(note.UserAccountName.getString());
        lblDateTime.setText(CFG.format(note.NoteDateTime, VgsDef.ShortDateTimeFormat));
        VgsDef.Text.TitleFont.assignTo(lblUser);
        VgsDef.Text.TitleFont.assignTo(lblDateTime);

        // Width and height are both the flat list item height, so the picture is square.
        int picsize = VgsDef.FlatListItem.ItemHeight;
        pPicture.setPreferredSize(picsize, picsize);
        pPicture.setIconName("account_prs.png");
        pPicture.setProfilePictureId(note.UserProfilePictureId.getString());

        // The html wrapper makes the Swing label render the wrapped note as HTML rather than as
        // one plain line.
        lblNote.setText("<html>" + MsgDlg.wrapText(note.Note.getString()) + "</html>");
        VgsDef.Text.SubTitleFont.assignTo(lblNote);
    }

}
