/*
 * A toolbar tile that holds a URL, an optional title and a new-window flag. The caption is the
 * title, or the URL when there is no title. A click opens the URL in a separate browser form kept
 * in frm, or in a browser body of the main task pad. The three values are written to and read back
 * from a DOToolbar.Tool.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.Application;
import com.alvorio.app.pos.forms.FrmPOSBrowser;
import com.alvorio.cl.IvHR;
import com.alvorio.dataobject.DOToolbar;
import com.alvorio.forms.FrmBrowser;
import com.alvorio.ui.BtnBase;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.vcl.JvSlidablePanel;

public class BtnFavouriteURL extends BtnBase {
    private String url = null;
    private String title = null;
    private boolean newWindow = false;
    /**
     * Browser form from new-window mode, reused while it is still showing.
     */
    private FrmBrowser frm = null;

    public BtnFavouriteURL(IvHR parent) {
        super(parent);
        setTextVisible(false);
        setIconName("favourite_url.png");
    }

    public BtnFavouriteURL(IvHR parent, String url, boolean newWindow) {
        this(parent);
        setLink(url, newWindow);
    }

    public BtnFavouriteURL(IvHR parent, String url, boolean newWindow, String title) {
        this(parent, url, newWindow);
        setTitle(title);
    }
    
    @Override
    public void assign(BtnBase source) {
        if (source instanceof BtnFavouriteURL) {
            BtnFavouriteURL src = (BtnFavouriteURL) source;
            // Another favourite gives only its link and window flag; any other source goes to the
            // base assign.
            setLink(src.getURL(), src.getNewWindow());
        } else {
            super.assign(source);
        }
    }

    /**
     * newWindow is unboxed into the primitive field, so a null Boolean throws
     * NullPointerException.
     */
    public void setLink(String url, Boolean newWindow) {
        this.url = url;
        this.newWindow = newWindow;
        // The title wins over the URL as caption; with both null the caption is null.
        if(this.title == null) setCaption(url);
        else setCaption(this.title);
    }
    
    public void setTitle(String title) {
        this.title = title;

        if(this.title == null) setCaption(url);
        else setCaption(this.title);
    }
    
    public String getTitle(){
        return title;
    }
    
    
    public String getURL(){
        return url;
    }
    
    public Boolean getNewWindow(){
        return newWindow;
    }

    @Override
    public void doClick() {
        super.doClick();

        // When newWindow is false, the active body decides whether an existing browser body is
        // reused.
        final TaskPadBody active = Application.tpMain.getActiveBody();

        if (getNewWindow()) {

            // A form is created only when none exists or the previous one is closed; while one
            // still shows, the click does nothing more.
            if (frm == null || !frm.isShowing()) {
                frm = null;
                if (getURL() == null) {
                    frm = new FrmPOSBrowser(Application.hr, true);
                } else {
                    frm = new FrmPOSBrowser(Application.hr, getURL(), true);
                }

                if (!frm.isShowing()) {
                    frm.showForm();
                }
            }
        } else if ((active != null) && (active instanceof TPB_Browser)) {
            ((TPB_Browser) active).navigate(getURL());
        } else {
            // No browser body is active, so a new one is opened, without a URL when none is set.
            final TPB_Browser tpb;
            if (getURL() == null) {
                tpb = new TPB_Browser(null);
            } else {
                tpb = new TPB_Browser(null, getURL());
            }
            Application.tpMain.setActiveBody(tpb, JvSlidablePanel.AnimationEffect.R2L);
        }

    }

    @Override
    public DOToolbar.Tool encodeTool() {
        final DOToolbar.Tool tool = super.encodeTool();
        tool.BtnFavouriteURL.URL.setString(getURL());
        tool.BtnFavouriteURL.NewWindow.setBoolean(getNewWindow());
        tool.BtnFavouriteURL.Title.setString(getTitle());
        return tool;
    }

    @Override
    public void decodeTool(DOToolbar.Tool tool) {
        super.decodeTool(tool);
        // The link is restored before the title so setTitle sets the final caption.
        setLink(tool.BtnFavouriteURL.URL.getString(), tool.BtnFavouriteURL.NewWindow.getBoolean());
        setTitle(tool.BtnFavouriteURL.Title.getString());
    }

}
