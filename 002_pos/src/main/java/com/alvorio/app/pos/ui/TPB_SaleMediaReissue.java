/*
 * Lists the sale's media in a checkable grid, fetched page by page from the media service with
 * GoodMediaOnly set. Checking rows enables the add-to-cart action. That action adds each checked
 * media to the sale flow's step selection as a MediaReissue transaction, then navigates back.
 * saleId, read by GridHelper, is set in the constructor before startSearch, so even the first
 * search filters by this sale.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.table.JvTableDef;
import com.alvorio.library.CFG;
import com.alvorio.library.SearchBridgeBean;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Media;
import com.alvorio.ticket.dataobject.DOMediaRef;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.ui.TouchGrid;
import com.alvorio.ui.TouchGridAdapter;
import com.alvorio.ui.TouchGridRow;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

public class TPB_SaleMediaReissue extends TaskPadBody {

	/** ---- Body Section ---- */
	private final JvTableDef tabledef = new JvTableDef(getClass(), "MediaReissueTable.xml", "main", VgsDef.FlatListItem.ItemHeight / 2);
	private final TouchGrid<DOMediaRef> pGrid = new TouchGrid<DOMediaRef>(this, new GridHelper(this), tabledef);

	/** ---- Header Section ---- */
	private final HeaderTitle pTitle = new HeaderTitle(this, CFG.getLang().Common.MediaReissueAction.getText());

	/** ---- Action Section ---- */
	private final AddToCartAction aAddToCart = new AddToCartAction(this);

	/** ---- Sale Detail Section ---- */
	private final String saleId;

	public TPB_SaleMediaReissue(IvHR owner, String saleId) {
		super(owner);

		this.saleId = saleId;

		// Main Toolbar
		addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1);
		addTool(pTitle, 6, 2, 1);
		addTool(new JvAppleBtn(this, aAddToCart), 1, 4, 1);

		// Load Data
		pGrid.startSearch();
		setLayout(new BorderLayout());
		add(pGrid);
	}

	// --------------------------------------------------------------------------------------------
	// TOUCH GRID LISTENER
	// --------------------------------------------------------------------------------------------

	private class GridHelper extends TouchGridAdapter<DOMediaRef> {

		public GridHelper(IvHR owner) {
			super(owner);
		}

		@Override
		public SearchBridgeBean<DOMediaRef> performeSearch(int pagePos, int recordPerPage) {
			DOCmd_Media reqDO = new DOCmd_Media();
			// Setting Command to the Search node's name selects the search operation for this
			// request.
			reqDO.Request.Command.setString(reqDO.Request.Search.getNodeName());
			reqDO.Request.Search.PagePos.setInt(pagePos);
			reqDO.Request.Search.RecordPerPage.setInt(recordPerPage);

			reqDO.Request.Search.SaleId.setString(saleId);
			reqDO.Request.Search.GoodMediaOnly.setString("true");

			DOCmd_Media ansDO = WsBO.media(reqDO);
			SearchBridgeBean<DOMediaRef> result = new SearchBridgeBean<DOMediaRef>();
			result.items = ansDO.Answer.Search.MediaList.getItems();
			// recordCount is the server's total across all pages, not the size of this page. For
			// example, 45 matches with 20 per page return 20 items and recordCount 45.
			result.recordCount = ansDO.Answer.Search.TotalRecordCount.getInt();

			return result;
		}

		@Override
		public String getCellCustomValue(DOMediaRef doc, String fieldName, String defaultValue) {
			// AccountName fallback
			if (doc.AccountName.isNodeName(fieldName) && doc.AccountId.isNull())
				defaultValue = CFG.getLang().Account.AnonymousAccount.getText();

			return defaultValue;
		}

		@Override
		public void checkedChanged() {
			// Called when checks change; the action stays enabled while at least one row is
			// checked.
			aAddToCart.setEnabled(!pGrid.getCheckedRows().isEmpty());
		}
	}

	// --------------------------------------------------------------------------------------------
	// ACTION LISTENER
	// --------------------------------------------------------------------------------------------

	private class AddToCartAction extends JvAction {

		public AddToCartAction(IvHR owner) {
			super(owner);
			setIconName("font-awesome-\uf291");
			// Starts disabled because no rows are checked when the grid is first built.
			setEnabled(false);
		}

		@Override
		public void execute(ActionEvent e) {
			// Rows are added in the grid's checked-row order, and navigation back happens once
			// after all of them.
			for (TouchGridRow<DOMediaRef> row : pGrid.getCheckedRows()) {
				SaleFlow.getStepSelection().addMediaToCart(row.getDoc(), LkSNTransactionType.MediaReissue);
			}
			getTaskPad().navigateBack();
		}
	}

}
