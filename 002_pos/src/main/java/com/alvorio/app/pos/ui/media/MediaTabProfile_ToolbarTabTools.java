/*
 * Tools tab that lists twelve media and portfolio functions as panels, each bound to its own
 * action. The panels sit in a block layout inside a rounded panel inside a touch scroll pane. The
 * actions are created once with this tab as owner, and updateMedia rebinds all of them to the
 * media now shown. Only the membership action also receives the manualInput flag.
 */
package com.alvorio.app.pos.ui.media;

import com.alvorio.app.pos.action.AddMembershipAction;
import com.alvorio.app.pos.action.ManualRewardPointAction;
import com.alvorio.app.pos.action.MediaAddAction;
import com.alvorio.app.pos.action.MediaRecycleAction;
import com.alvorio.app.pos.action.MediaReissueAction;
import com.alvorio.app.pos.action.MediaTopupAction;
import com.alvorio.app.pos.action.PortfolioMergeAction;
import com.alvorio.app.pos.action.PortfolioSettlementAction;
import com.alvorio.app.pos.action.TicketPerformanceAction;
import com.alvorio.app.pos.action.TicketRenewAction;
import com.alvorio.app.pos.action.TicketUpgradeAction;
import com.alvorio.app.pos.action.TicketVoidAction;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOMediaRef;
import com.alvorio.ui.TaskPadTabContainer;
import com.alvorio.ui.TaskPadTabContent;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvFunctionPanel;
import com.alvorio.vcl.JvRoundPanel;
import com.alvorio.vcl.JvTouchScrollPane;

import java.awt.BorderLayout;

import javax.swing.border.EmptyBorder;

public class MediaTabProfile_ToolbarTabTools extends TaskPadTabContent {

	/**
	 * Nesting order matters: pBody is wrapped by pRound, which is wrapped by pScroll, and only
	 * pScroll is added to the tab, so the panels live inside the scroll pane.
	 */
	private final JvComponent pBody = new JvComponent(this);
	private final JvRoundPanel pRound = new JvRoundPanel(this, pBody);
	private final JvTouchScrollPane pScroll = new JvTouchScrollPane(this, pRound);

	/**
	 * Each action is built once here and kept for the life of the tab; the panels below hold these
	 * same instances, so later setMedia calls reach them.
	 */
	private final MediaTopupAction aTopup = new MediaTopupAction(this, false);
	private final MediaAddAction aSelect = new MediaAddAction(this, false);
	private final PortfolioMergeAction aLink = new PortfolioMergeAction(this, false);
	private final MediaRecycleAction aRecycle = new MediaRecycleAction(this, false);
	private final MediaReissueAction aReissue = new MediaReissueAction(this, false);
	private final AddMembershipAction aAddMembership = new AddMembershipAction(this, false);
	private final PortfolioSettlementAction aPortfolioSettlement = new PortfolioSettlementAction(this, false);
	private final TicketVoidAction aTicketVoid = new TicketVoidAction(this, false);
	private final TicketUpgradeAction aTicketUpgrade = new TicketUpgradeAction(this, false);
	private final TicketRenewAction aTicketRenew = new TicketRenewAction(this, false);
	private final TicketPerformanceAction aTicketPerformance = new TicketPerformanceAction(this, false);
	private final ManualRewardPointAction aManualRewardPoints = new ManualRewardPointAction(this, false);

	public MediaTabProfile_ToolbarTabTools(TaskPadTabContainer container) {
		super(container);
		setIconName("font-awesome-\uf0ad");
		setTitle(CFG.getLang().System.Functions.getText());
		setLayout(new BorderLayout());
		add(pScroll);
		// Uses the same board-button margin as the other toolbar tabs, but applies it to the
		// scroll pane rather than the tab itself.
		int m = VgsDef.BoardBtn.ButtonMargin;
		pScroll.setBorder(new EmptyBorder(m, m, m, m));
		// The panels appear in pBody in the order of these add calls: top-up, add, merge,
		// settlement, recycle, reissue, void, upgrade, renew, performance, membership, reward
		// points.
		pBody.setLayout(new JvBlockLayout());
		pBody.add(
				new JvFunctionPanel(this, aTopup, "font-awesome-\uf067",
						CFG.getLang().Common.MediaTopupActionShort.getText(),
						CFG.getLang().Common.MediaTopupActionHint.getText()));
		pBody.add(
				new JvFunctionPanel(this, aSelect, "font-awesome-\uf291",
						CFG.getLang().Common.MediaAddFunction.getText(),
						CFG.getLang().Common.MediaAddFunctionHint.getText()));
		// Merge and membership panels use image file names instead of font-awesome glyph names.
		pBody.add(new JvFunctionPanel(this, aLink, "brdgly-merge.png",
				CFG.getLang().Common.PortfolioMergeActionShort.getText(),
				CFG.getLang().Common.PortfolioMergeActionHint.getText()));
		pBody.add(new JvFunctionPanel(this, aPortfolioSettlement, "font-awesome-\uf155",
				CFG.getLang().Common.PortfolioSettleActionShort.getText(),
				CFG.getLang().Common.PortfolioSettleActionHint.getText()));
		pBody.add(new JvFunctionPanel(this, aRecycle, "font-awesome-\uf1b8",
				CFG.getLang().Common.MediaRecycleActionShort.getText(),
				CFG.getLang().Common.MediaRecycleActionHint.getText()));
		pBody.add(new JvFunctionPanel(this, aReissue, "font-awesome-\uf02f",
				CFG.getLang().Common.MediaReissueActionShort.getText(),
				CFG.getLang().Common.MediaReissueActionHint.getText()));
		pBody.add(new JvFunctionPanel(this, aTicketVoid, "font-awesome-\uf00d",
				CFG.getLang().Common.TicketVoidActionShort.getText(),
				CFG.getLang().Common.TicketVoidActionHint.getText()));
		pBody.add(new JvFunctionPanel(this, aTicketUpgrade, "font-awesome-\uf0dc",
				CFG.getLang().Common.TicketUpgradeActionShort.getText(),
				CFG.getLang().Common.TicketUpgradeActionHint.getText()));
		pBody.add(new JvFunctionPanel(this, aTicketRenew, "font-awesome-\uf1da",
				CFG.getLang().Common.TicketRenewActionShort.getText(),
				CFG.getLang().Common.TicketRenewActionHint.getText()));
		pBody.add(new JvFunctionPanel(this, aTicketPerformance, "font-awesome-\uf133",
				CFG.getLang().Common.TicketPerformanceAction.getText(),
				CFG.getLang().Common.TicketPerformanceActionHint.getText()));
		// The membership panel shows the same Membership text as both title and hint, and the
		// reward-points panel reuses the membership image.
		pBody.add(new JvFunctionPanel(this, aAddMembership, "brdgly-membership.png",
				CFG.getLang().Common.Membership.getText(), CFG.getLang().Common.Membership.getText()));
		pBody.add(new JvFunctionPanel(this, aManualRewardPoints, "brdgly-membership.png",
				CFG.getLang().Common.ManualRewardPoints.getText(),
				CFG.getLang().Common.ManualRewardPointsHint.getText()));
	}

	/**
	 * Takes the same arguments as the included-products tab's updateMedia, but forwards only
	 * media, plus manualInput for the membership action.
	 */
	public void updateMedia(DOMediaRef media, String mediaCode, String mediaData, boolean manualInput) {
		aTopup.setMedia(media);
		aSelect.setMedia(media);
		aLink.setMedia(media);
		aRecycle.setMedia(media);
		aReissue.setMedia(media);
		// Only AddMembershipAction takes the manualInput flag alongside the media.
		aAddMembership.setMedia(media, manualInput);
		aPortfolioSettlement.setMedia(media);
		aTicketVoid.setMedia(media);
		aTicketUpgrade.setMedia(media);
		aTicketRenew.setMedia(media);
		aTicketPerformance.setMedia(media);
		aManualRewardPoints.setMedia(media);
	}
}
