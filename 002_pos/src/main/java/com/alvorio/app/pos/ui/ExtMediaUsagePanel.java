/*
 * Lists how a media code has been used, one row per usage record, inside a touch-scroll panel.
 * doSetMediaCode starts a background load that calls setMediaCode, which fetches the list through
 * AppEventHandler on the calling thread and then rebuilds the rows on the Swing event thread via
 * invokeLater. RefreshAction clears the stored code and calls doSetMediaCode again, so a refresh
 * always reloads. Loads are serialized by loadLock, and the loadGen counter lets only the newest
 * request run and restore the refresh action. Transaction rows open a detail view when clicked.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.Application;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.FtList;
import com.alvorio.library.CFG;
import com.alvorio.plugin.AppEventHandler;
import com.alvorio.ticket.dataobject.DOPortfolio;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvImageCache;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvSlidablePanel;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.fontawesome.JvFA;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

public class ExtMediaUsagePanel extends JvComponent {
	public final RefreshAction aRefresh = new RefreshAction(this);
	/**
	 * The content component gets a block layout in the constructor, and refreshItems replaces all
	 * its children on every load.
	 */
	private final JvTouchScrollPane pContainer = new JvTouchScrollPane(this, new JvComponent(this));
	private String mediaCode = null;
	private String mediaData = null;
	/**
	 * Held for the whole of each background load so that two fetches never overlap.
	 */
	private final Object loadLock = new Object();
	/**
	 * Bumped once per accepted request; each worker compares its own number against it to learn
	 * whether a newer request has arrived.
	 */
	private final AtomicInteger loadGen = new AtomicInteger();

	public ExtMediaUsagePanel(IvHR owner) {
		super(owner);
		setLayout(new BorderLayout());
		add(pContainer);
		pContainer.getContent().setLayout(new JvBlockLayout());
	}

	/**
	 * A code matching the current one by JvString.isSameText is ignored, so mediaData changing
	 * alone does not trigger a load.
	 */
	public void doSetMediaCode(String mediaCode, String mediaData) {
		if (!JvString.isSameText(this.mediaCode, mediaCode)) {
			this.mediaCode = mediaCode;
			this.mediaData = mediaData;
			// The fetch runs in its own Thread. The refresh action shows loading and stays
			// disabled until the latest load ends.
			final int gen = loadGen.incrementAndGet();
			JvThreadUtils.run(new Thread() {
				public void run() {
					synchronized (loadLock) {
						// Example: requests 1 and 2 arrive before the first worker gets the lock;
						// worker 1 sees 1 != 2 and returns, and only worker 2 fetches.
						if (gen != loadGen.get())
							return;
						aRefresh.setLoading(true);
						aRefresh.setEnabled(false);
						try {
							setMediaCode(mediaCode, mediaData);
						} finally {
							// If a newer request arrived during this load, the action stays
							// disabled and loading until that newer worker finishes and re-enables
							// it.
							if (gen == loadGen.get()) {
								aRefresh.setEnabled(true);
								aRefresh.setLoading(false);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Blocks the caller for the whole fetch; doSetMediaCode is the path that runs it off the
	 * caller's thread.
	 */
	public void setMediaCode(String mediaCode, String mediaData) {
		this.mediaCode = mediaCode;
		this.mediaData = mediaData;
		refreshItems();
	}

	private void refreshItems() {
		FtList<DOPortfolio.DOWalletUsage> list;
		if (mediaCode != null)
			list = AppEventHandler.getMediaUsageList(mediaCode, mediaData);
		else
			list = null;
		// Only the widget update runs on the event thread; the list was already fetched by the
		// calling thread.
		SwingUtilities.invokeLater(new Thread() {
			public void run() {
				if (pContainer.getContent() != null) {
					pContainer.getContent().removeAndFreeAll();
					// A null list (no code set) and an empty list both produce the single "Not
					// used" placeholder.
					if (list != null && !list.isEmpty()) {
						for (DOPortfolio.DOWalletUsage wu : list)
							pContainer.getContent().add(new TPLI_WalletUsage(ExtMediaUsagePanel.this, wu));
					} else {
						pContainer.getContent().add(new TPLI_NotUsed(ExtMediaUsagePanel.this));
					}
				}
				// Scrolls back to the top so a new list is not shown at the old offset.
				pContainer.setOffsetY(0);
				pContainer.revalidate();
				pContainer.repaint();
			}
		});
	}

	/**
	 * Title labels sit at the bottom of their cell and other labels at the top, each in the
	 * matching font and colour.
	 */
	private JvLabel createLabel(IvHR owner, boolean title, String text) {
		JvLabel lbl = new JvLabel(owner, text);
		if (title) {
			VgsDef.Text.TitleFont.assignTo(lbl);
			lbl.setForeground(VgsDef.Text.TitleColor);
			lbl.setVerticalAlignment(JvLabel.BOTTOM);
		} else {
			VgsDef.Text.SubTitleFont.assignTo(lbl);
			lbl.setForeground(VgsDef.Text.SubTitleColor);
			lbl.setVerticalAlignment(JvLabel.TOP);
		}
		return lbl;
	}

	private JvLabel createLabel(IvHR owner, boolean title, String text, int hAlign) {
		JvLabel lbl = createLabel(owner, title, text);
		lbl.setHorizontalAlignment(hAlign);
		return lbl;
	}

	private class TPLI_NotUsed extends TaskPadListItem {
		public TPLI_NotUsed(IvHR owner) {
			super(owner);
			JvLabel lbl = createLabel(this, true, null);
			lbl.setHorizontalAlignment(JvLabel.CENTER);
			lbl.setVerticalAlignment(JvLabel.CENTER);
			lbl.setForeground(VgsDef.Text.SubTitleColor);
			lbl.setText("Not used");
			setLayout(new BorderLayout());
			add(lbl);
		}
	}

	private class TPLI_WalletUsage extends TaskPadListItem {
		private final DOPortfolio.DOWalletUsage usage;

		public TPLI_WalletUsage(IvHR owner, DOPortfolio.DOWalletUsage usage) {
			super(owner);
			this.usage = usage;
			setLayout(new JvGridLayout(22, 2));
			// Only transaction usages select on mouse down, matching doClick, which opens detail
			// only for them.
			setSelectOnMouseDown(usage.EntityType.isLookup(LkSNEntityType.Transaction));
			add(JvGridLayout.encode(0, 0, 1, 2), new JvLabel(this, JvImageCache.getIcon(usage.IconName.getString(), VgsDef.FlatListItem.IconSize)));
			// Each title/subtitle pair uses the same first and third encode arguments and differs
			// only in the second, 0 for the title and 1 for the subtitle.
			add(JvGridLayout.encode(1, 0, 5, 1), createLabel(this, true, usage.LogDateTime.getDate2().format(VgsDef.ShortDateTimeFormat)));
			// A null transaction type leaves the subtitle empty; otherwise its description is
			// taken in the configured language.
			add(JvGridLayout.encode(1, 1, 5, 1), createLabel(this, false, usage.TransactionType.isNull() ? "" : usage.TransactionType.getLkValue().getDescription(CFG.getLang())));
			add(JvGridLayout.encode(6, 0, 6, 1), createLabel(this, true, usage.EntityCode.getString()));
			add(JvGridLayout.encode(6, 1, 6, 1), createLabel(this, false, usage.UserAccountName.getString()));
			add(JvGridLayout.encode(12, 0, 6, 1), createLabel(this, true, usage.LocationName.getString()));
			add(JvGridLayout.encode(12, 1, 6, 1), createLabel(this, false, usage.WorkstationName.getString()));
			add(JvGridLayout.encode(18, 0, 3, 1), createLabel(this, true, CFG.getMainCurrencyFormatter().format(usage.Amount), JvLabel.RIGHT));
			if (usage.EntityType.isLookup(LkSNEntityType.Transaction)) {
				// Chevron icon drawn at alpha 96 of 255, added only to transaction rows, the ones
				// that open detail.
				JvLabel lblDetailIcon = new JvLabel(this, JvFA.getIcon("font-awesome-\uf054", VgsDef.FlatListItem.IconSize, new Color(0, 0, 0, 96)));
				lblDetailIcon.setHorizontalAlignment(JvLabel.RIGHT);
				add(JvGridLayout.encode(21, 0, 1, 2), lblDetailIcon);
			}
		}

		@Override
		protected void doClick() {
			// Opens the detail body for this usage's transaction id on the main task pad with the
			// R2L slide effect; other entity types ignore the click.
			if (usage.EntityType.isLookup(LkSNEntityType.Transaction)) {
				Application.tpMain.setActiveBody(new TPB_TrnDetail(this, usage.TransactionId.getString()), JvSlidablePanel.AnimationEffect.R2L, true);
			}
		}

	}

	public class RefreshAction extends JvAction {
		public RefreshAction(IvHR owner) {
			super(owner);
			setIconName("font-awesome-\uf021");
		}

		@Override
		public void execute(ActionEvent e) {
			String code = mediaCode;
			String data = mediaData;
			// clear the current code so that doSetMediaCode reloads the list
			mediaCode = null;
			mediaData = null;
			doSetMediaCode(code, data);
		}
	}

}
