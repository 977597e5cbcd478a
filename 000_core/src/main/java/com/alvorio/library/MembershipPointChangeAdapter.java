/*
 * bind builds the adapter with the label as its JvHRObject owner and registers it as a data change
 * listener on the field. It then renders once, so the label is filled before any change. Each
 * later change goes through dataChanged to refresh, which is skipped once the wrapper reports
 * destroyed.
 */
package com.alvorio.library;

import com.alvorio.cl.IvDataChangeListener;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.dataobject.DOMembershipPoint;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.vcl.JvLabel;

import javax.swing.SwingUtilities;

/**
 * Keeps a label showing an amount of membership points, formatted as the membership point of the
 * workstation defines it, on every change of the field while the label lives.
 */
public class MembershipPointChangeAdapter extends JvHRObject implements IvDataChangeListener {
    private final String membershipPointId;
    private final FtCurrency field;
    private final JvLabel label;

    private MembershipPointChangeAdapter(String membershipPointId, FtCurrency field, JvLabel label) {
        super(label);
        this.membershipPointId = membershipPointId;
        this.field = field;
        this.label = label;
    }

    public static MembershipPointChangeAdapter bind(String membershipPointId, FtCurrency field, JvLabel label) {
        MembershipPointChangeAdapter adapter = new MembershipPointChangeAdapter(membershipPointId, field, label);
        field.addDataChangeListener(adapter);
        adapter.refresh();
        return adapter;
    }

    /**
     * The membership point is looked up again on every refresh. If none matches the id, the
     * field's plain string is shown. Otherwise the money value is formatted with the point's
     * settings and the rights' separators.
     */
    private void refresh() {
        DOMembershipPoint mp = CFG.findMembershipPoint(membershipPointId);
        final String text;
        if (mp == null)
            text = field.getString();
        else
            text = SnappUtils.getJvCurrency(mp, CFG.getRights().DecimalSeparator.getString(),
                    CFG.getRights().ThousandSeparator.getString()).format(field.getMoney(), false);
        // The text is computed on the calling thread, but the label is only set later on the Swing
        // event thread.
        SwingUtilities.invokeLater(() -> label.setText(text));
    }

    @Override
    public void dataChanged(Object source, JvNode node) {
        // After the owner is destroyed, changes are ignored instead of touching a dead label.
        if (!getHRWrapper().isDestroyed())
            refresh();
    }
}
