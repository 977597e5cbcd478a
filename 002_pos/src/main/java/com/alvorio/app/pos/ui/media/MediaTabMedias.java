/*
 * Lists the media of the portfolio that the currently looked-up media belongs to. updateMedia
 * records the portfolio and media ids, shows the tab only when that portfolio holds more than one
 * media, and invalidates the data. The base search content then calls doInitSearchRequest and
 * doPerformeSearch to fetch pages through the media service. The current media is shown as
 * Completed, and clicking any row hands it back to the lookup container for display.
 */
package com.alvorio.app.pos.ui.media;

import com.alvorio.cl.JvString;
import com.alvorio.cl.lookup.LkCommonStatus;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.library.SearchBridgeBean;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Media;
import com.alvorio.ticket.dataobject.DOMediaRef;
import com.alvorio.ui.TaskPadTabContainer;
import com.alvorio.ui.TaskPadTabSearchContent;

@SuppressWarnings("ucd")
public class MediaTabMedias extends TaskPadTabSearchContent<DOMediaRef> {

    private final DOCmd_Media.DORequest.DOSearchRequest searchRequest =
        new DOCmd_Media.DORequest.DOSearchRequest();

    private String portfolioId = null;
    private String mediaId = null;

    public MediaTabMedias(TaskPadTabContainer container) {
        super(container, "MediaTable.xml", null);

        setTitle(CFG.getLang().Common.PortfolioMedias.getText());
        setIconName("font-awesome-\uf09d");
        setVisible(false);
    }

    public void updateMedia(DOMediaRef media, String mediaCode, String mediaData) {
        // A count of 1 or less hides the tab, since the portfolio then holds no other media to
        // list.
        setVisible(media.PortfolioMediaCount.getInt() > 1);
        portfolioId = media.PortfolioId.getString();
        mediaId = media.MediaId.getString();
        invalidateData();
    }

    protected void doInitSearchRequest() {
        // updateMedia must run before any search, because without a portfolio id this throws
        // instead of searching.
        if (portfolioId == null) {
            throw new RuntimeException("PortfolioId cannot be null");
        }
        // Clears the previous criteria first, so only the portfolio filter remains.
        searchRequest.clear();
        searchRequest.PortfolioId.setString(portfolioId);
    }

    protected SearchBridgeBean<DOMediaRef> doPerformeSearch(int pagePos, int recordPerPage) {
        DOCmd_Media reqDO = new DOCmd_Media();
        reqDO.Request.Command.setString(reqDO.Request.Search.getNodeName());
        // Copies the prepared criteria into a fresh command, then adds the page position and size
        // for this call.
        reqDO.Request.Search.assign(searchRequest);
        reqDO.Request.Search.PagePos.setInt(pagePos);
        reqDO.Request.Search.RecordPerPage.setInt(recordPerPage);
        DOCmd_Media.DOAnswer.DOSearchAnswer searchAnswer =
            WsBO.media(reqDO).Answer.Search;
        SearchBridgeBean<DOMediaRef> result = new SearchBridgeBean<DOMediaRef>();
        result.items = searchAnswer.MediaList.getItems();
        result.recordCount = searchAnswer.TotalRecordCount.getInt();
        return result;
    }

    @Override
    protected String getCellCustomValue(DOMediaRef doc, String fieldName, String defaultValue) {
        // An empty print date shows the not-printed text instead of a blank cell.
        if (JvString.isSameText(fieldName, doc.PrintDateTime.getNodeName()) && (defaultValue == null)) {
            return CFG.getLang().Common.NotPrinted.getText();
        }
        return defaultValue;
    }

    @Override
    protected LookupItem doFindCommonStatus(DOMediaRef doc) {
        // Marks the media being looked up as Completed whatever its stored status, so it stands
        // out from the portfolio's other media.
        if (doc.MediaId.isSameString(mediaId)) {
            return LkCommonStatus.Completed;
        } else {
            return doc.CommonStatus.getLkValue();
        }
    }

    /**
     * Assumes the tab container is a TPB_MediaLookup; any other container makes the cast throw a
     * ClassCastException.
     */
    @Override
    protected void itemClicked(DOMediaRef doc) {
        ((TPB_MediaLookup) getTabContainer()).renderResult(doc, null, null, true);
    }
}
