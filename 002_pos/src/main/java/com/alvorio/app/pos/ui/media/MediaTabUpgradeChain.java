/*
 * Shows, in a tab that starts hidden, the tickets in the upgrade chain of a media's main ticket,
 * and reopens the media view for a clicked ticket. updateMedia decides visibility from the media's
 * upgrade flag, stores the main ticket id and invalidates the data. doInitSearchRequest resets the
 * shared request to search by upgrade ticket id, and doPerformeSearch adds paging and calls the
 * ticket search service. A click looks up the ticket's first media code on a background thread and
 * passes the found media to the owning media lookup container.
 */
package com.alvorio.app.pos.ui.media;

import com.alvorio.cl.EUserException;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.library.SearchBridgeBean;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Media;
import com.alvorio.service.dataobject.DOCmd_Ticket;
import com.alvorio.ticket.dataobject.DOMediaRef;
import com.alvorio.ticket.dataobject.DOTicketRef;
import com.alvorio.ui.TaskPadTabContainer;
import com.alvorio.ui.TaskPadTabSearchContent;

import java.util.ArrayList;

public class MediaTabUpgradeChain extends TaskPadTabSearchContent<DOTicketRef> {

	public MediaTabUpgradeChain(TaskPadTabContainer container) {
		// Uses the same ticket table layout as the portfolio tickets tab, so both render the same
		// "$perf" and "$price" columns.
		super(container, "TicketTable.xml", null);
		setTitle(CFG.getLang().Ticket.UpgradeChain.getText());
		setIconName("font-awesome-" + '\uf0dc', true);
		setVisible(false);
	}

	/**
	 * The request is reused across page loads: the filter is written once per search and only
	 * paging changes afterwards.
	 */
	private final DOCmd_Ticket.DORequest.DOSearchRequest searchRequest = new DOCmd_Ticket.DORequest.DOSearchRequest();
	private String mainTicketId = null;


	public void updateMedia(DOMediaRef media, String mediaCode, String mediaData){
		// Visible only when the media's main ticket is flagged as an upgrade.
		setVisible(media.MainTicketUpgrade.getBoolean());
		mainTicketId = media.MainTicketId.getString();
		invalidateData();
	}

	@Override
	protected void doInitSearchRequest() {
		// A main ticket id is required before searching, so a search before updateMedia has
		// supplied one fails here.
		if (mainTicketId == null){
			throw new RuntimeException("PortfolioId cannot be null");
		}
		searchRequest.clear();
		// The search selects tickets linked to the main ticket through UpgradeTicketId.
		searchRequest.UpgradeTicketId.setString(mainTicketId);
	}

	@Override
	protected SearchBridgeBean<DOTicketRef> doPerformeSearch(int pagePos, int recordPerPage) {
		// Only paging is written here; the upgrade filter stays from the last doInitSearchRequest.
		searchRequest.PagePos.setInt(pagePos);
		searchRequest.RecordPerPage.setInt(recordPerPage);
		DOCmd_Ticket.DOAnswer.DOSearchAnswer searchAnswer = WsBO.ticket_Search(searchRequest);
		SearchBridgeBean<DOTicketRef> result = new SearchBridgeBean<>();
		result.items = searchAnswer.TicketList.getItems();
		result.recordCount = searchAnswer.TotalRecordCount.getInt();
		return result;				
	}

	@Override
	protected String getCellCustomValue(DOTicketRef doc, String fieldName, String defaultValue) {
		// Gives "event » short date-time" for the first performance, plus "(sector - row/col)"
		// when a seat category is set; a ticket with no performance shows a dash.
		if (JvString.isSameText(fieldName, "$perf")){
			DOTicketRef.DOTicketPerformanceRef perf = doc.PerformanceList.findFirst();
			if (perf == null){
				return "—";
			}
			String result = perf.Performance.EventName.getString() + " " + '»' + " " 
					+ CFG.format(perf.Performance.DateTimeFrom, VgsDef.ShortDateTimeFormat);
			if (!perf.SeatCategoryId.isNull()){
				result += " (" + perf.SeatSectorName.getString() + " - " + perf.SeatRow.getString() + "/" + perf.SeatCol.getString() + ")";
			}
			return result;
		} else
		if (JvString.isSameText(fieldName, "$price")){
			return CFG.formatMainCurr(doc.UnitAmount);
		} else {
			return defaultValue;
		}
	}

	@Override
	protected LookupItem doFindCommonStatus(DOTicketRef doc) {
		return doc.CommonStatus.getLkValue();
	}

	@Override
	protected void itemClicked(final DOTicketRef doc) {
		// A ticket with no media codes cannot be looked up, so the click is ignored.
		if (!doc.MediaCodes.isEmpty()){
			JvThreadUtils.run(new Thread(){
				@Override
				public void run() {
					// The search runs on a separate thread; finally clears the loading indicator
					// whether the search succeeds, finds nothing or throws.
					getTabContainer().setLoading(true);
					try {
						DOCmd_Media reqDO = new DOCmd_Media();
						reqDO.Request.Command.setString(reqDO.Request.Search.getNodeName());
						// Only the first of the ticket's media codes is searched; the ticket id is
						// sent as DefaultTicketId, and one record from page 1 is fetched because
						// only the first match is shown.
						reqDO.Request.Search.MediaCode.setString(doc.MediaCodes.getArray()[0]);
						reqDO.Request.Search.DefaultTicketId.assign(doc.TicketId);
						reqDO.Request.Search.PagePos.setInt(1);
						reqDO.Request.Search.RecordPerPage.setInt(1);
						ArrayList<DOMediaRef> list = WsBO.media(reqDO).Answer.Search.MediaList.getItems();
						// No match becomes a user-facing "media not found" error before get(0) is
						// reached; the container is then cast to TPB_MediaLookup, so the tab must
						// sit inside that container.
						if (list.isEmpty()){
							throw new EUserException(CFG.getLang().Common.MediaNotFound.getText());
						}
						((TPB_MediaLookup)getTabContainer()).renderResult(list.get(0), null, null, true);
					} finally {
						getTabContainer().setLoading(false);
					}
				}

			});
		}
	}

}
