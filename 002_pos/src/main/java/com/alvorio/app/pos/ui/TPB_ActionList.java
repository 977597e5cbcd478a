/*
 * Task-pad page listing the actions of one sale in a paged touch grid, with back, refresh and new
 * buttons and a title in its toolbar. The grid gets its pages from the helper's performeSearch.
 * That method fills a single search request, whose sale id is set once in the constructor, with
 * the page position and size, and sends it through WsBO.action_search. Tapping a row opens the
 * email page for that action on the main task pad. An EVENT_EmailActionCreated dispatch resets the
 * grid search.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.Application;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.cl.table.JvTableDef;
import com.alvorio.library.CFG;
import com.alvorio.library.SearchBridgeBean;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Action;
import com.alvorio.service.dataobject.DOCmd_Action.DOAnswer.DOSearchAnswer;
import com.alvorio.service.dataobject.DOCmd_Action.DOAnswer.DOSearchAnswer.DOActionItem;
import com.alvorio.service.dataobject.DOCmd_Action.DORequest.DOSearchRequest;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.ITouchGridHelper;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.ui.TouchGrid;
import com.alvorio.ui.TouchGridRow;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvSlidablePanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;

public class TPB_ActionList extends TaskPadBody {
	/**
	 * Each list that is constructed registers a listener for this code and resets its grid
	 * whenever the code is dispatched.
	 */
	public static final String EVENT_EmailActionCreated = "EVENT_EmailActionCreated";

	private class RefreshAction extends JvAction {
		public RefreshAction(IvHR owner) {
			super(owner);
			setIconName("font-awesome-\uf021");
		}

		@Override
		public void execute(ActionEvent e) {
			// The email-created listener also calls this action, so both paths reset the grid the
			// same way.
			grid.resetSearch();
		}
	}

	private class NewAction extends JvAction {
		public NewAction(IvHR owner) {
			super(owner);
			setIconName("font-awesome-\uf067");
			// Rights are read once, when the action is built, so a later change of rights does not
			// reach a list that is already open.
			setEnabled(CFG.getRights().ConfirmEmail_ResManual.getBoolean());
		}

		@Override
		public void execute(ActionEvent e) {
			getTaskPad().setActiveBody(new TPB_OrderConfirmationAdd(null), JvSlidablePanel.AnimationEffect.R2L, true);
		}
	}

	private final RefreshAction aRefresh = new RefreshAction(this);
	private final NewAction aNew = new NewAction(this);
	private final HeaderTitle pTitle = new HeaderTitle(this, CFG.getLang().Reservation.Actions.getText());
	private final JvTableDef tabledef;
	private final TouchGrid<DOActionItem> grid;
	private final DOSearchRequest searchRequest;

	public TPB_ActionList(IvHR owner, String saleId) {
		super(owner);
		tabledef = new JvTableDef(getClass(), "ActionTable.xml", "main", VgsDef.FlatListItem.ItemHeight / 2);
		// touchGridHelper is non-null here because field initializers run before the constructor
		// body.
		grid = new TouchGrid<DOActionItem>(this, touchGridHelper, tabledef);
		grid.setInitialText(CFG.getLang().Common.SearchNoRecFound.getText());
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(grid);
		searchRequest = new DOCmd_Action.DORequest.DOSearchRequest();
		// The sale id is set only here; later searches change only the paging fields.
		searchRequest.SaleId.setString(saleId);
		grid.resetSearch();
		addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1);
		addTool(new JvAppleBtn(this, aRefresh), 1, 4, 1);
		addTool(new JvAppleBtn(this, aNew), 1, 4, 1);
		addTool(pTitle, 4, 4, 1);
		JvEventDispatcher.addListener(EVENT_EmailActionCreated, new EmailActionCreatedAdapter(this));
	}

	private class EmailActionCreatedAdapter extends JvHRObject implements JvEventDispatcher.Listener {
		public EmailActionCreatedAdapter(IvHR owner) {
			super(owner);
		}

		@Override
		public void event(Object sender, String eventCode) {
			// Reuses the refresh action, so the sender and event code are ignored and the grid
			// search is simply reset.
			aRefresh.execute(null);
		}

	}

	private final transient ITouchGridHelper<DOActionItem> touchGridHelper = new ITouchGridHelper<DOActionItem>() {
		@Override
		public String getCellCustomValue(DOActionItem doc, String fieldName, String defaultValue) {
			// Both date formats are applied on every cell request, whatever field is asked for, so
			// the date columns show in the short date-time format.
			doc.CreateDateTime.setDisplayFormat(VgsDef.ShortDateTimeFormat);
			doc.CloseDateTime.setDisplayFormat(VgsDef.ShortDateTimeFormat);
			// Only the ActionStatus column is replaced, by its localized lookup description; every
			// other field keeps the default text. Field names are compared with isSameText.
			if (JvString.isSameText(fieldName, "ActionStatus")) {
				defaultValue = doc.ActionStatus.getLookupDesc(CFG.getLang());
			}
			return defaultValue;
		}

		@Override
		public Component getCellCustomComponent(DOActionItem doc, String fieldName) {
			return null;
		}

		@Override
		public TouchGridRow<DOActionItem> createRow(DOActionItem doc) {
			return null;
		}

		@Override
		public LookupItem findCommonStatus(DOActionItem doc) {
			return doc.CommonStatus.getLkValue();
		}

		@Override
		public void rowClicked(TouchGridRow<DOActionItem> row) {
			Application.tpMain.setActiveBody(new TPB_Email(null, row.getDoc().ActionId.getString()),
					JvSlidablePanel.AnimationEffect.R2L, true);
		}

		@Override
		public void dataLoaded(boolean reset) {
		}

		@Override
		public void checkedChanged() {
		}

		@Override
		public SearchBridgeBean<DOActionItem> performeSearch(int pagePos, int recordPerPage) {
			// The request object is shared across calls: each search overwrites the page position
			// and the records-per-page count, for example page 2 with 20 per page, while SaleId
			// stays as the constructor set it.
			searchRequest.PagePos.setInt(pagePos);
			searchRequest.RecordPerPage.setInt(recordPerPage);
			DOSearchAnswer ans = WsBO.action_search(searchRequest);
			SearchBridgeBean<DOActionItem> result = new SearchBridgeBean<DOCmd_Action.DOAnswer.DOSearchAnswer.DOActionItem>();
			result.items = ans.ActionList.getItems();
			// recordCount takes the answer's total count, which is separate from the items
			// returned for this page.
			result.recordCount = ans.TotalRecordCount.getInt();
			return result;
		}

	};
}
