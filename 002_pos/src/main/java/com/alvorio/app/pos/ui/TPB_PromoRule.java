/*
 * Lists the optional promo rules that currently apply to the shop cart, one panel per rule, each
 * with an apply button. refreshPanels builds a new list from the cart controller and swaps it into
 * the scroll pane on the Swing thread. It runs at construction, on every item-changed event, from
 * the refresh tool and after each apply. When no optional rule is left, the back action runs, so
 * the page closes itself. Header tools are refreshed on both activation and deactivation.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.Application;
import com.alvorio.JvEventAdapter;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOPromoRule;
import com.alvorio.ticket.library.ApplicablePromoRule;
import com.alvorio.ticket.lookup.LkSNPromoActionTarget;
import com.alvorio.ticket.lookup.LkSNPromoSelectionType;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvTouchScrollPane;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class TPB_PromoRule extends TaskPadBody {

    /**
     * Used as the right border of the value and quantity labels.
     */
    private final int buttonMargin = VgsDef.BoardBtn.ButtonMargin;
    private final HeaderTitle pHeader = new HeaderTitle(this, CFG.getLang().Product.PromoRules.getText());
    private final JvTouchScrollPane pScrollPane = new JvTouchScrollPane(this);
    private final RefreshAction aRefresh = new RefreshAction(this);

    public TPB_PromoRule(IvHR aOwner) {
        super(aOwner);

        addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1);
        addTool(pHeader, 6, 2, 1);
        addTool(new JvAppleBtn(this, aRefresh), 1, 4, 1);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(pScrollPane);

        // The list is rebuilt on each item change, so it follows cart edits made elsewhere.
        JvEventDispatcher.addListener("EVENT_ItemChanged", new JvEventAdapter(this) {
            @Override
            public void event(Object sender, String eventCode) {
                refreshPanels();
            }
        });
        refreshPanels();
    }

    @Override
    protected void doActivate() {
        super.doActivate();
        Application.tpToolbar.refreshHeaderTools();
    }

    @Override
    protected void doDeactivate() {
        super.doDeactivate();
        Application.tpToolbar.refreshHeaderTools();
    }

    private void refreshPanels() {

        // A new list component is built on each call. The old content is freed only when it is
        // replaced.
        JvComponent pList = new JvComponent(this);
        pList.setLayout(new JvBlockLayout());

        // Only rules with the Optional selection type are listed.
        List<ApplicablePromoRule> list = SaleFlow.shopCartController.getApplicableRuleList(LkSNPromoSelectionType.Optional);
        for (ApplicablePromoRule appRule : list) {
            pList.add(new PromoPanel(pList, appRule.rule, appRule.quantity, appRule.getMaxSaving()));
        }

        // The swap runs on the Swing event thread. An empty list triggers the back action instead,
        // for example after the last optional rule has been applied.
        final Runnable thread = () -> {
            if (pList.getComponentCount() == 0) {
                aBackAction.execute(null);
            } else {
                // The previous list is freed before the new one is set, so repeated refreshes do
                // not keep old panels alive.
                if (pScrollPane.getContent() != null) {
                    pScrollPane.getContent().free();
                }
                pScrollPane.setContent(pList);
                pScrollPane.revalidate();
                pScrollPane.repaint();
            }
        };
        SwingUtilities.invokeLater(thread);
    }

    /**
     * Ordering, equality and hash all use only the saving. compareTo puts a larger saving first:
     * with savings of 500 and 200, the 500 panel compared with the 200 panel returns -1. Two
     * panels with the same saving are equal even when their rules differ.
     */
    private class PromoPanel extends TaskPadListItem implements Comparable<PromoPanel> {

        private final JvLabel lblValue = initLabel(SwingConstants.RIGHT, SwingConstants.BOTTOM, true);
        private final JvLabel lblQuantity = initLabel(SwingConstants.RIGHT, SwingConstants.TOP, false);
        private final JvLabel lblName = initLabel(SwingConstants.LEFT, SwingConstants.BOTTOM, true);
        private final JvLabel lblCombinable = initLabel(SwingConstants.LEFT, SwingConstants.TOP, false);
        private final JvLabel lblPrdLimit = initLabel(SwingConstants.LEFT, SwingConstants.TOP, false);
        private final ApplyBtn btnApply;
        private final transient DOPromoRule rule;
        private final long saving;

        public PromoPanel(IvHR aOwner, DOPromoRule rule, int quantity, long saving) {
            super(aOwner);
            this.rule = rule;
            this.saving = saving;
            // The grid has 22 columns and 2 rows. Row 0 holds the name in columns 0-13 and the
            // value in 14-19. Row 1 holds the combinable flag in 0-3, the limit in 4-15 and the
            // quantity in 16-19. The apply button spans columns 20-21 over both rows.
            setLayout(new JvGridLayout(22, 2));

            btnApply = new ApplyBtn(this);

            add(JvGridLayout.encode(0, 0, 14, 1), lblName);

            add(JvGridLayout.encode(14, 0, 6, 1), lblValue);
            add(JvGridLayout.encode(14, 0, 6, 1), lblValue);

            add(JvGridLayout.encode(0, 1, 4, 1), lblCombinable);
            add(JvGridLayout.encode(4, 1, 12, 1), lblPrdLimit);
            add(JvGridLayout.encode(16, 1, 4, 1), lblQuantity);

            add(JvGridLayout.encode(20, 0, 2, 2), btnApply);

            lblValue.setBorder(new EmptyBorder(0, 0, 0, buttonMargin));
            lblQuantity.setBorder(new EmptyBorder(0, 0, 0, buttonMargin));

            // The maximum saving passed in is formatted with the main currency formatter.
            lblValue.setText(CFG.getMainCurrencyFormatter().format(saving));
            lblName.setText(rule.ProductName.getString());
            if (rule.Combinable.getBoolean()) {
                lblCombinable.setText(CFG.getLang().Product.PromoCombinable.getText());
            } else {
                lblCombinable.setText(CFG.getLang().Product.PromoNotCombinable.getText());
            }

            lblQuantity.setText(CFG.getLang().Common.Quantity.getText() + ": " + quantity);
            // The period limit text is set only when a maximum item count exists. It is filled
            // with that count and the limit.
            if (!rule.PrdMaxItemCount.isNull()) {
                lblPrdLimit.setText(CFG.getLang().Product.PromoMaxPerPeriod.getText(
                        new String[]{rule.PrdMaxItemCount.getString(), rule.PrdLimit.getString()}));
            }

            // Item-target rules whose bonus products have options cannot be applied from here. The
            // button is disabled and the limit label shows the reason instead.
            if (rule.PromoActionTarget.isLookup(LkSNPromoActionTarget.Item)) {
                if (SaleFlow.shopCartController.promoUtils.hasBonusProductsWithOptions(rule)) {
                    btnApply.setEnabled(false);
                    lblPrdLimit.setText(CFG.getLang().Product.PromoBonusProdWithOptions.getText());
                }
            }
        }

        /**
         * Title labels get the title font and colour, and other labels get the subtitle font and
         * colour.
         */
        private JvLabel initLabel(int hAlign, int vAlign, boolean title) {
            JvLabel lbl = new JvLabel(this);
            lbl.setHorizontalAlignment(hAlign);
            lbl.setVerticalAlignment(vAlign);
            if (title) {
                VgsDef.Text.TitleFont.assignTo(lbl);
                lbl.setForeground(VgsDef.Text.TitleColor);
            } else {
                VgsDef.Text.SubTitleFont.assignTo(lbl);
                lbl.setForeground(VgsDef.Text.SubTitleColor);
            }
            return lbl;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int hashCode = 1;
            // For a saving of 1500 this gives 31 + 1500 = 1531, which keeps equal savings at equal
            // hashes.
            hashCode = prime * hashCode + (int) (saving);
            return hashCode;
        }

        @Override
        public int compareTo(PromoPanel pPromo) {
            return pPromo.saving > saving ? 1 : -1;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof PromoPanel) {
                PromoPanel pPromo = (PromoPanel) obj;
                return (pPromo.saving == this.saving);
            }
            return false;
        }

        public class ApplyBtn extends JvAppleBtn {

            public ApplyBtn(IvHR aOwner) {
                super(aOwner);
                setIconName("font-awesome-\uF00C");
                setIconSize(VgsDef.FlatListItem.IconSize);
            }

            @Override
            protected void doClick() {
                super.doClick();
                // One unit of the rule is added per click, and the rebuild that follows may close
                // the page if no optional rule remains.
                SaleFlow.getStepSelection().addPromoToCart(rule, 1);
                refreshPanels();
            }
        }
    }

    /**
     * Lets the user rebuild the list by hand through the same refreshPanels path.
     */
    private class RefreshAction extends JvAction {

        public RefreshAction(IvHR aOwner) {
            super(aOwner);
            setIconName("font-awesome-\uF021");
        }

        @Override
        public void execute(ActionEvent e) {
            refreshPanels();
        }
    }

}
