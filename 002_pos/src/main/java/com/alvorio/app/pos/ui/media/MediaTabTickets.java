/*
 * Shows, in a tab that starts hidden, the tickets of the portfolio a media belongs to, and opens
 * the media view again when the user clicks one of them. updateMedia stores the portfolio and
 * media ids and invalidates the data. doInitSearchRequest then resets the shared search request to
 * filter by portfolio, and doPerformeSearch adds paging and calls the ticket search service. A
 * click runs a one-record media search on a background thread and passes the result to the owning
 * media lookup container.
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

public class MediaTabTickets extends TaskPadTabSearchContent<DOTicketRef> {

	public MediaTabTickets(TaskPadTabContainer container) {
		// The tab stays hidden until updateMedia decides it has something to show.
		super(container, "TicketTable.xml", null);
		setTitle(CFG.getLang().Common.PortfolioTickets.getText());
		setIconName("brdgly-ticket.png", true);
		setVisible(false);
	}

	/**
	 * One request object is reused for every page: its filter is written once per search and only
	 * paging changes between page loads. Java field initializers run before the constructor body.
	 */
	private final DOCmd_Ticket.DORequest.DOSearchRequest searchRequest = new DOCmd_Ticket.DORequest.DOSearchRequest();
	private String portfolioId = null;
	private String mediaId = null;


	public void updateMedia(DOMediaRef media, String mediaCode, String mediaData){
		// Shown only when the media carries at least two tickets, e.g. TicketCount 1 hides the tab
		// and 2 shows it.
		setVisible(media.TicketCount.getInt() > 1);
		portfolioId = media.PortfolioId.getString();
		mediaId = media.MediaId.getString();
		invalidateData();
	}

	@Override
	protected void doInitSearchRequest() {
		// The portfolio filter is required, so a search before updateMedia has supplied a
		// portfolio fails here instead of running unfiltered.
		if (portfolioId == null){
			throw new RuntimeException("PortfolioId cannot be null");
		}
		// Clearing drops paging and filter values left by a previous search before the new
		// portfolio is set.
		searchRequest.clear();
		searchRequest.PortfolioId.setString(portfolioId);
	}

	@Override
	protected SearchBridgeBean<DOTicketRef> doPerformeSearch(int pagePos, int recordPerPage) {
		// Only paging is written here, so the portfolio filter comes from the last
		// doInitSearchRequest.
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
		// Builds "event » short date-time" from the first performance, with "(sector - row/col)"
		// added only when a seat category is set; a ticket with no performance shows a dash.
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
		// Without a media id there is nothing to look up, so the click does nothing.
		if (mediaId != null){
			JvThreadUtils.run(new Thread(){
				@Override
				public void run() {
					// The lookup runs off the calling thread; the finally block turns the loading
					// indicator off even when the search throws or finds nothing.
					getTabContainer().setLoading(true);
					try {
						DOCmd_Media reqDO = new DOCmd_Media();
						reqDO.Request.Command.setString(reqDO.Request.Search.getNodeName());
						reqDO.Request.Search.MediaId.setString(mediaId);
						// The clicked ticket's id goes along as DefaultTicketId so the reloaded
						// media carries that ticket, and one record from page 1 is enough because
						// only the first match is used.
						reqDO.Request.Search.DefaultTicketId.assign(doc.TicketId);
						reqDO.Request.Search.PagePos.setInt(1);
						reqDO.Request.Search.RecordPerPage.setInt(1);
						ArrayList<DOMediaRef> list = WsBO.media(reqDO).Answer.Search.MediaList.getItems();
						// An empty answer becomes a user-facing "media not found" error instead of
						// an index failure on get(0); the container is then cast to
						// TPB_MediaLookup, so this tab must live in that container.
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
