/*
 * Plays a customer-facing video inside a browser body. Construction fires a Start video event on
 * "EVENT_CustVideoRequest", and destroy fires the matching Stop event. For MP4, initialization
 * writes a small HTML page with an autoplaying, looping video tag to a temp file and navigates to
 * it. For YouTube it navigates to a full-screen URL built from the video value. destroy deletes
 * the temp page.
 */
package com.alvorio.app.pos.ui;

import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;

import java.io.File;

import com.alvorio.app.pos.forms.CustVideoEvent;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvIO;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvUtils;

public class TPB_Video
        extends TPB_Browser {
    //Params
    private  CustVideoEvent.VideoType  type = null;
    private  String     video = null;
    /**
     * Path of the temp HTML page, or null when none was written. It is reset after deletion so a
     * second destroy does not try to delete it again.
     */
    private  String     htmlFile = null;

    public TPB_Video(IvHR owner,CustVideoEvent.VideoType type, String video) {
        super(owner,null);
        this.type=type;
        this.video=video;
        JvEventDispatcher.fire(new CustVideoEvent(type,video,CustVideoEvent.Action.Start),"EVENT_CustVideoRequest");
    }

    @Override
    protected void destroy() {
        // Stop is fired before the browser body is torn down, mirroring the Start fired in the
        // constructor.
        JvEventDispatcher.fire(new CustVideoEvent(type,video,CustVideoEvent.Action.Stop),"EVENT_CustVideoRequest");
        super.destroy(); 
        if (htmlFile!=null){
            new File(htmlFile).delete();
            htmlFile=null;
        }
    }

    @Override
    protected void doInitialize() {
        super.doInitialize(); 
        // Without a browser nothing is shown, and no temp file is created.
        if (getBrowser() != null)
            showOnBrowser(getBrowser());
    }
    
    private void showOnBrowser(JWebBrowser browser) { 
        if (type==CustVideoEvent.VideoType.MP4){
            String html = "" +
                "<!doctype html>" +
                "<head><title>Video</title></html>" +
                "<style>body{padding:0px;margin:0px;background:black}</style>" +
                "<body>" + 
                "  <video autoplay loop style=\"width:100%\">" + 
                "    <source src=\"" + video + "\" type=\"video/mp4\">" + 
                "    Your browser does not support VIDEO tag" + 
                "  </video>" + 
                "</body></html>";
            // A fresh UUID name gives each instance its own page file.
            String fileName=JvIO.getTempDir()+JvUtils.newSqlStrUUID()+".html";
            JvString.saveStringToFile(html,fileName);
            htmlFile=fileName;
            browser.navigate(fileName);
        } else if (type==CustVideoEvent.VideoType.YouTube){
            String url = JvString.getYoutubeFullScreenURL(video);
            // If no URL can be derived, the browser is left as is. Video types other than MP4 and
            // YouTube are also not shown.
            if (url!=null){
                browser.navigate(url);
            }
        }
    }
    
}
