package com.alvorio.forms;

import chrriis.dj.nativeswing.NSComponentOptions;
import chrriis.dj.nativeswing.NSOption;
import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserAdapter;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserNavigationEvent;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvForm;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/**
 * A window with a web browser and a column of tool buttons beside it (exit, and whatever a
 * subclass adds to toolPnl). It opens maximized on the start page; doInit is where a subclass
 * places the window. Exit (or closing the window) frees the form.
 */
public class FrmBrowser extends JvForm {
    protected final JWebBrowser wb = new JWebBrowser(new NSOption[] {NSComponentOptions.destroyOnFinalization()});
    protected final JvComponent toolPnl = new JvComponent(this);
    protected final JvAppleBtn btnExit = new JvAppleBtn(this, new ExitAction(this));

    public FrmBrowser(IvHR owner) {
        this(owner, null);
    }

    public FrmBrowser(IvHR owner, String startingPageURL) {
        super(owner);
        int m = VgsDef.BoardBtn.ButtonMargin;
        wb.setBarsVisible(false);
        wb.addWebBrowserListener(new BrowserAdapter());
        toolPnl.setFillColor(VgsDef.Board.BackgroundColor);
        toolPnl.setPreferredSize(new Dimension(VgsDef.BoardBtn.ButtonSize + 2 * m, 0));
        toolPnl.setLayout(new FlowLayout(FlowLayout.CENTER, m, m));
        btnExit.setPreferredSize(VgsDef.BoardBtn.ButtonSize, VgsDef.BoardBtn.ButtonSize);
        toolPnl.add(btnExit);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(toolPnl, BorderLayout.WEST);
        getContentPane().add(wb, BorderLayout.CENTER);
        doInit();
        if (startingPageURL != null)
            wb.navigate(startingPageURL);
    }

    /** Sizes and places the window: maximized by default. */
    protected void doInit() {
        getWindow().setSize(1024, 768);
        setExtendedState(Frame.MAXIMIZED_BOTH);
    }

    public void setExtendedState(int state) {
        getWindow().setExtendedState(state);
    }

    public boolean isShowing() {
        return getWindow().isShowing();
    }

    /** Closes the window and frees the form. */
    public void closeForm() {
        SwingUtilities.invokeLater(this::free);
    }

    @Override
    protected void destroy() {
        wb.setHTMLContent("<html></html>");
        super.destroy();
    }

    /** Follows the browser: the window title shows the page's. Subclasses add page commands. */
    protected class BrowserAdapter extends WebBrowserAdapter {
        @Override
        public void locationChanged(WebBrowserNavigationEvent e) {
            getWindow().setTitle(wb.getPageTitle());
        }

        /** The new page's title may come after its location. */
        @Override
        public void titleChanged(WebBrowserEvent e) {
            getWindow().setTitle(wb.getPageTitle());
        }
    }

    private class ExitAction extends JvAction {
        ExitAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf00d");
        }

        @Override
        public void execute(ActionEvent e) {
            closeForm();
        }
    }
}
