/*
 * Shows a tab of promo buttons, one for each promo rule the cashier can apply by hand, kept in
 * mapPromo by product id. refreshPromos walks the cached promo rule list under its document lock
 * and passes each id, with the rule the shop cart controller finds for it, to updateButton, which
 * adds, updates or removes that button. A full refresh runs on the active promo list event,
 * deferred to the Swing event thread, and when the show/hide tool is toggled. A cache change for a
 * single promo rule updates only that rule's button. After either kind of update the tab hides
 * itself when no buttons are left.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.JvEventAdapter;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.library.SnappCalendarCache;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvLockMap;
import com.alvorio.entity.dataobject.DOEnt_PromoRule;
import com.alvorio.entity.dataobject.DOEnt_PromoRuleList;
import com.alvorio.entity.dataobject.DOEnt_PromoRuleList.DOPromoRuleItem;
import com.alvorio.library.CFG;
import com.alvorio.library.OC;
import com.alvorio.ticket.dataobject.DOPromoRule;
import com.alvorio.ticket.lookup.LkSNProductStatus;
import com.alvorio.ticket.lookup.LkSNPromoSelectionType;
import com.alvorio.ui.BtnBase;
import com.alvorio.ui.ButtonListPanel;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.TaskPadTabContainer;
import com.alvorio.ui.TaskPadTabContent;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class TabSelectablePromo extends TaskPadTabContent {

	public TabSelectablePromo(TaskPadTabContainer container){
		super(container);
		setIconName("font-awesome-\uf0c4", true);
		setTitle(CFG.getLang().Common.Promo.getText());
		addTool(pHeader, 8, 2, 1);
		addTool(new JvAppleBtn(this, aShowHide), 1, 4, 1);
		setLayout(new BorderLayout());
		add(pButtonList);
		setVisible(false);
		JvEventDispatcher.addListener("EVENT_CacheChanged", cacheChangedAdapter);
		JvEventDispatcher.addListener("EVENT_ActivePromoListChanged", promoListChangedAdapter);
		// Listeners are registered before this first fill, so a change made after construction
		// still reaches the buttons.
		refreshPromos();
	}

	/**
	 * Synchronized together with updateButton so a cache event cannot change mapPromo or the
	 * button list in the middle of a full refresh.
	 */
	private synchronized void refreshPromos(){
		DOEnt_PromoRuleList promoList = OC.getSync(DOEnt_PromoRuleList.class, null);
		// The list stays locked while it is iterated, and the finally block unlocks it even if a
		// button update throws.
		promoList.lockDoc();
		try {
			for (DOPromoRuleItem item : promoList.PromoRuleList.<DOPromoRuleItem> getItems())
				updateButton(item.ProductId.getString(), SaleFlow.shopCartController.findPromoRule(item.ProductId.getString()));
		} finally {
			promoList.unlockDoc();
		}
		// Visibility changes only when it disagrees with the contents: a visible tab whose list
		// has become empty is hidden, and a hidden tab that gained a button is shown.
		if (isVisible()!=!pButtonList.isEmpty())
			setVisible(!pButtonList.isEmpty());
	}

	/**
	 * A null rule means no rule now exists for the id, so any button for it is dropped. A rule
	 * gets a button only if all five checks pass: manual selection type, not hidden on POS, one of
	 * the three on-sale statuses, the operator's rights, and a calendar active today. A rule
	 * failing any check loses its button.
	 */
	private synchronized void updateButton(String promoRuleId, DOPromoRule rule){
		BtnPromo btn = mapPromo.get(promoRuleId);
		if (rule==null){
			if (btn!=null){
				pButtonList.removeButton(btn);
				mapPromo.remove(promoRuleId);
			}
		}else
			if (rule.PromoSelectionType.isLookup(LkSNPromoSelectionType.Manual) && rule.HideOnPOS.getBoolean()==false &&
				rule.ProductStatus.isLookup(LkSNProductStatus.OnSale, LkSNProductStatus.OnSale_Online, LkSNProductStatus.OnSale_Offline) &&
				SaleFlow.shopCartController.checkPromoRuleRights(rule, false) && SnappCalendarCache.isTodayActive(rule.CalendarId.getString())){
				if (btn!=null)
					btn.setPromoRule(rule);
				else{
					btn = new BtnPromo(this, rule);
					btn.setButtonLayout(BtnBase.NButtonLayout.Layout_2x1);
					mapPromo.put(rule.ProductId.getString(), btn);
					pButtonList.addButton(btn);
				}
			}else{
				if (btn!=null){
					pButtonList.removeButton(btn);
					mapPromo.remove(rule.ProductId.getString());
				}
			}
	}

	private final ShowHideAction aShowHide = new ShowHideAction(this);

	private class ShowHideAction extends JvAction {
		public ShowHideAction(IvHR owner){
			super(owner);
			setIconName("font-awesome-\uf0c4");
			setSelected(!SaleFlow.shopCartController.getHideUnapplicablePromos());
		}

		@Override
		public void execute(ActionEvent e){
			// Flips the controller's hide flag and keeps the action selected exactly when
			// unapplicable promos are shown, then rebuilds the buttons under the new setting.
			SaleFlow.shopCartController.setHideUnapplicablePromos(!SaleFlow.shopCartController.getHideUnapplicablePromos());
			setSelected(!SaleFlow.shopCartController.getHideUnapplicablePromos());
			refreshPromos();
		}
	}

	private final transient JvEventAdapter promoListChangedAdapter = new JvEventAdapter(this) {

		@Override
		public void event(Object sender, String eventCode){
			// The event may arrive on any thread, so the refresh is posted to the Swing event
			// thread.
			SwingUtilities.invokeLater(new Thread() {

				@Override
				public void run(){
					refreshPromos();
				}
			});
		}
	};

	private final transient JvEventAdapter cacheChangedAdapter = new JvEventAdapter(this) {

		@Override
		public void event(Object sender, String eventCode){
			// Only cache events for promo rules matter here. A null cached object is passed on as
			// a null rule, which removes the button.
			if (sender instanceof OC.CacheEventBean){
				OC.CacheEventBean bean = (OC.CacheEventBean) sender;
				if (bean.clazz == DOEnt_PromoRule.class){
					DOEnt_PromoRule promoRule = bean.obj == null ? null : ((DOEnt_PromoRule) bean.obj);
					updateButton(bean.id, promoRule == null ? null : promoRule.PromoRule);
					if (isVisible()!=!pButtonList.isEmpty())
						setVisible(!pButtonList.isEmpty());
				}
			}
		}
	};
	public final HeaderTitle pHeader = new HeaderTitle(this, CFG.getLang().Common.Promo.getText());
	public final ButtonListPanel pButtonList = new ButtonListPanel(this, 4, 7);
	private final JvLockMap<String, BtnPromo> mapPromo = new JvLockMap<>();
}
