/*
 * Embeds a native web browser in a task-pad body, opens a starting page when the body initializes,
 * and routes browser events back into the POS. Loading progress toggles the refresh button between
 * enabled and loading, and title changes update the header. Page commands are parsed into
 * lowercase name/value params and passed to doCommandReceived, which handles ADD_TO_CART and
 * GO_TO_EVENT. The back action steps back through browser history before leaving the body. If the
 * browser cannot be created, the error is logged and wb stays null, which the initialize and back
 * paths check for.
 */
package com.alvorio.app.pos.ui;

import chrriis.dj.nativeswing.NSComponentOptions;
import chrriis.dj.nativeswing.NSOption;
import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserAdapter;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserCommandEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserEvent;

import com.alvorio.Application;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvHttpParams;
import com.alvorio.cl.JvString;
import com.alvorio.framework.FrameworkManager;
import com.alvorio.framework.FwkDjNative;
import com.alvorio.library.LOG;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvSlidablePanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class TPB_Browser extends TaskPadBody {

    private final HeaderTitle headerTitle = new HeaderTitle(this);
    private final JvAction aRefreshAction = new RefreshAction(this);
    private final ThisToolbar toolbar = new ThisToolbar(this);

    private final String startingPageURL;
    private JWebBrowser wb = null;
    JPanel pnlBrowser = new JPanel();
    private boolean pageLoading = false;
    private String newURL = "";

    public TPB_Browser(IvHR owner) {
        // Delegates with a fixed default start page.
        this(owner, "http://www.pos-vendor.example");
    }

    public TPB_Browser(IvHR owner, String startingPageURL) {
        super(owner);
        setApp(true);
        setTPBChildToolBar(toolbar);
        // The DjNative framework is checked before any JWebBrowser is constructed.
        FrameworkManager.checkFrameworks(new String[]{FwkDjNative.class.getSimpleName()});

        getContentPane().setLayout(new BorderLayout());
        this.startingPageURL = startingPageURL;

        try {
            this.wb = new JWebBrowser(new NSOption[]{NSComponentOptions.destroyOnFinalization()});
            this.wb.setBarsVisible(false);
            this.wb.setDefaultPopupMenuRegistered(false);
            this.wb.addWebBrowserListener(new BrowserAdapter());
            
            this.pnlBrowser.setLayout(new BorderLayout());
            getContentPane().add(pnlBrowser, BorderLayout.CENTER);
            this.pnlBrowser.add(this.wb);
        } catch (Throwable t) {
            LOG.error(t);
        }
    }

    @Override
    protected void doInitialize() {
        super.doInitialize();

        addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1);
        addTool(headerTitle, 6, 2, 1);
        addTool(new JvAppleBtn(this, aRefreshAction), 1, 4, 1);

        // Navigation waits until initialization, so it runs only after the tool buttons are added
        // and only when the browser exists.
        if (this.startingPageURL != null && this.wb != null) {
            this.wb.navigate(this.startingPageURL);
        }
    }

    @Override
    protected void doBackAction() {
        // Deferred to the Swing event thread; history navigation is tried first, and the body is
        // left only when there is no page to go back to.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (wb != null && wb.isBackNavigationEnabled()) {
                    wb.navigateBack();
                } else {
                    // Qualified super call from the anonymous Runnable, so it reaches
                    // TaskPadBody's back behaviour rather than this override.
                    TPB_Browser.super.doBackAction();
                }
            }
        });
    }

    @Override
    protected void destroy() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (wb != null) {
                    // Blanks the page on a later event-thread pass, after super.destroy has
                    // returned.
                    wb.setHTMLContent("<html></html>");
                }
            }
        });

        super.destroy();
    }

    private class RefreshAction extends JvAction {

        public RefreshAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf021");
        }

        @Override
        public void execute(ActionEvent e) {
        }

        /**
         * Reload is wired to actionPerformed directly, which is why execute is empty.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            wb.reloadPage();
        }
    }

    public JWebBrowser getBrowser() {
        return wb;
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        headerTitle.setTitle(title);
    }

    public void navigate(String url) {
        // The URL is kept in a field and read only when the Runnable runs, so if navigate is
        // called twice before that, both runs go to the second URL.
        this.newURL = url;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                wb.navigate(newURL);
            }
        });
    }

    private class ThisToolbar extends TaskPadBody {

        public ThisToolbar(IvHR owner) {
            super(owner);
        }
    }

    public boolean isPageLoading() {
        return pageLoading;
    }

    public void setPageLoading(boolean pageLoading) {
        // Only a real change updates the refresh action, so repeated progress events with the same
        // state cause no extra UI updates.
        if (this.pageLoading != pageLoading) {
            this.pageLoading = pageLoading;
            aRefreshAction.setEnabled(!pageLoading);
            aRefreshAction.setLoading(pageLoading);
        }
    }

    /**
     * Turns each command parameter into a string, in order; no parameters give an empty array.
     */
    protected String[] getParams(WebBrowserCommandEvent e) {
        String[] result = new String[0];
        for (Object obj : e.getParameters()) {
            result = JvArray.add(obj.toString(), result);
        }
        return result;
    }

    protected void doCommandReceived(WebBrowserCommandEvent e, String cmd, JvHttpParams params) {
        // generic handler of some commands
        if (JvString.isSameText(e.getCommand(), "ADD_TO_CART")) {
            String[] rawParams = getParams(e);
            // ADD_TO_CART needs at least two parameters and adds the item named by the second one.
            // A third equal to BACK, compared without regard to case, also navigates back.
            // Example: x, 123, BACK adds item 123 and goes back.
            if (rawParams.length > 1) {
                SaleFlow.shopCartController.addToCart(e.getParameters()[1].toString(), null, null, null, 1, 1);
                if (rawParams.length > 2) {
                    if (JvString.isSameText(rawParams[2], "BACK")) {
                        getTaskPad().navigateBack();
                    }
                }
            }
        } else if (JvString.isSameText(e.getCommand(), "GO_TO_EVENT")) {
            String[] rawParams = getParams(e);
            // GO_TO_EVENT opens an event body for the event named by the first parameter, with a
            // right-to-left slide.
            if (rawParams.length > 0) {
                Application.tpMain.setActiveBody(
                        new TPB_Event(null, rawParams[0].toString(), null, null),
                        JvSlidablePanel.AnimationEffect.R2L, true);
            }
        }
    }

    protected void doTitleChanged() {
        String pageTitle = JvString.getNull(wb.getPageTitle());

        // A null title or about:blank leaves the current title as it is.
        if ((pageTitle != null) && (!JvString.isSameText(pageTitle, "about:blank"))) {
            setTitle(wb.getPageTitle());
        }
    }

    private class BrowserAdapter extends WebBrowserAdapter {

        @Override
        public void loadingProgressChanged(WebBrowserEvent e) {
            // Any progress below 100 counts as loading.
            setPageLoading(wb.getLoadingProgress() < 100);
        }

        @Override
        public void commandReceived(WebBrowserCommandEvent e) {
            JvHttpParams params = new JvHttpParams();
            for (Object obj : e.getParameters()) {
                // Each parameter is split on '=' into a lowercase name and a value. Example: Qty=3
                // gives qty → 3, and a parameter with no '=' gets a null value.
                String[] splits = JvArray.stringToArray(obj.toString(), "=");
                if (splits.length > 0) {
                    String paramName = splits[0].toLowerCase();
                    String paramValue = null;

                    if (splits.length > 1) {
                        paramValue = splits[1];
                    }

                    params.put(paramName, paramValue);
                }
            }

            doCommandReceived(e, e.getCommand(), params);
        }

        @Override
        public void titleChanged(WebBrowserEvent e) {
            doTitleChanged();
        }
    }
}
