/*
 * Provides a POS web browser window that opens on the second screen when there is more than one,
 * and otherwise over the application area. Both constructors call customize, which can add back,
 * navigate and favourite buttons to the base tool panel. A custom layout stacks those buttons and
 * the exit button in a single column. Its adapter keeps the back button in step with the browser
 * history. It also reacts to commands sent by the page: ADD_TO_CART puts an item in the sale
 * flow's cart, GO_TO_EVENT opens an event panel, and both close the browser.
 */
package com.alvorio.app.pos.forms;

import chrriis.dj.nativeswing.swtimpl.components.WebBrowserCommandEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserNavigationEvent;

import com.alvorio.Application;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.ui.TPB_Event;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.forms.FrmBrowser;
import com.alvorio.forms.FrmInput;
import com.alvorio.forms.FrmInputAdapter;
import com.alvorio.vcl.JvAbstractLayout;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvSlidablePanel;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class FrmPOSBrowser extends FrmBrowser
    {
    public FrmPOSBrowser(IvHR hr, boolean navigationButtons)
        {
        super(hr);
        customize(hr, navigationButtons);
        }

    public FrmPOSBrowser(IvHR hr, String startingPageURL, boolean navigationButtons)
        {
        super(hr, startingPageURL);
        customize(hr, navigationButtons);
        }

    @Override
    protected void doInit()
        {
        super.doInit();
        // Resets any maximized or iconified state before explicit bounds are set below.
        this.setExtendedState(Frame.NORMAL);
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();
        // With exactly one device the window takes Application.getAppRect(). With more than one it
        // takes the full bounds of the device at index 1, in the order GraphicsEnvironment reports
        // the devices.
        if (gs.length == 1)
            getWindow().setBounds(Application.getAppRect());
        else
            {
            GraphicsConfiguration gc = gs[1].getDefaultConfiguration();
            getWindow().setBounds(gc.getBounds());
            }
        }


    /**
     * These buttons and actions stay null when navigation buttons are off; the layout and the
     * adapter check for null before using them.
     */
    private JvAppleBtn    btnNavigate   = null;
    private JvAppleBtn    btnNavigateBack   = null;
    private JvAppleBtn    btnFavourite  = null;

    private JvAction aFavourite = null;
    private JvAction aNavigate = null;
    private JvAction aNavigateBack = null;

    /**
     * The tool panel always gets ToolLayoutManager and the page listener, even without navigation
     * buttons. The three buttons are added together or not at all, which is what the nested checks
     * in the layout rely on.
     */
    private void customize(IvHR hr, boolean navigationButtons)
        {
        toolPnl.setLayout(new ToolLayoutManager());
        if (navigationButtons)
            {
            aNavigateBack = new NavigateBackAction(hr);
            btnNavigateBack = new JvAppleBtn(this, aNavigateBack);
            toolPnl.add(btnNavigateBack);

            aNavigate = new NavigateAction(hr);
            btnNavigate = new JvAppleBtn(this, aNavigate);
            toolPnl.add(btnNavigate);

            aFavourite = new AddToFavouriteAction(hr);
            btnFavourite = new JvAppleBtn(this, aFavourite);
            toolPnl.add(btnFavourite);
            }
        wb.addWebBrowserListener(new PosBrowserAdapter());
        }

    /**
     * Places each button at x = 10 in a column, each one 10 pixels below the previous. For a
     * button size B: back goes at y = 10, navigate at 20 + B, favourite at 30 + 2B and exit at 40
     * + 3B.
     */
    private class ToolLayoutManager extends JvAbstractLayout
        {
        private static final int margin = 10;

        @Override
        protected void doResize(Container aParent)
            {
            if (btnNavigateBack != null)
                {
                btnNavigateBack.setBounds(margin, margin, VgsDef.BoardBtn.ButtonSize, VgsDef.BoardBtn.ButtonSize);
                if (btnNavigate != null)
                    {
                    btnNavigate.setBounds(margin, btnNavigateBack.getY() + btnNavigateBack.getHeight() + margin, VgsDef.BoardBtn.ButtonSize, VgsDef.BoardBtn.ButtonSize);
                    if (btnFavourite != null)
                        btnFavourite.setBounds(margin, btnNavigate.getY() + btnNavigate.getHeight() + margin, VgsDef.BoardBtn.ButtonSize, VgsDef.BoardBtn.ButtonSize);
                    }
                }
            // Without navigation buttons btnFavourite is null, so exit takes the first slot at
            // (10, 10).
            if (btnFavourite != null)
                btnExit.setBounds(margin, btnFavourite.getY() + btnFavourite.getHeight() + margin, VgsDef.BoardBtn.ButtonSize, VgsDef.BoardBtn.ButtonSize);
            else
                btnExit.setBounds(margin, margin, VgsDef.BoardBtn.ButtonSize, VgsDef.BoardBtn.ButtonSize);
            }
        }

    private class NavigateAction extends JvAction
        {
        public NavigateAction(IvHR hr)
            {
            super(hr);
            setCaption("Navigate");
            setIconName("font-awesome-\uf054");
            }

        @Override
        public void execute(ActionEvent e)
            {
            // Asks for a URL with an empty default. An empty answer does nothing; any other text
            // is passed to wb.navigate later on the Swing event thread, without any checking.
            FrmInput.execute(null, "URL address", "Please insert a URL", "", new FrmInputAdapter()
                {
                public void done(final String text)
                    {
                    if (!text.isEmpty())
                        SwingUtilities.invokeLater(new Runnable()
                            {
                            @Override
                            public void run()
                                {
                                wb.navigate(text);
                                }
                            });
                    }
                });
            }
        }

    private class NavigateBackAction extends JvAction
        {
        public NavigateBackAction(IvHR hr)
            {
            super(hr);
            setIconName("font-awesome-\uf3e5");
            }
        @Override
        public void execute(ActionEvent e)
            {
            SwingUtilities.invokeLater(new Runnable()
                {
                @Override
                public void run()
                    {
                    // The history check is made when the runnable runs, so a click with nothing to
                    // go back to has no effect.
                    if (wb.isBackNavigationEnabled())
                        wb.navigateBack();
                    }
                });
            }
        }

    private class AddToFavouriteAction extends JvAction
        {
        public AddToFavouriteAction(IvHR hr)
            {
            super(hr);
            setIconName("font-awesome-\uf005");
            }

        @Override
        public void execute(ActionEvent e)
            {
            SwingUtilities.invokeLater(new Runnable()
                {
                @Override
                public void run()
                    {
                    // The current location and page title are read when the runnable runs and are
                    // passed to the favourite dialog.
                    FrmFavouriteURL frm = new FrmFavouriteURL(Application.hr, wb.getResourceLocation(), wb.getPageTitle());
                    try
                        {
                        frm.setVisible(true);
                        }
                    finally
                        {
                        // free() sits in finally, so the form is released even if showing it
                        // throws.
                        frm.free();
                        }
                    }
                });
            }
        }

    protected class PosBrowserAdapter extends FrmBrowser.BrowserAdapter
        {
        /**
         * Handles commands sent by the page; unknown commands are ignored. ADD_TO_CART reads
         * parameter index 1, so it needs at least two parameters; GO_TO_EVENT reads index 0, and one
         * sent without parameters is ignored. Both close the browser afterwards.
         */
        public void commandReceived(WebBrowserCommandEvent e)
            {
            if (JvString.isSameText(e.getCommand(), "ADD_TO_CART"))
                {
                SaleFlow.shopCartController.addToCart(e.getParameters()[1].toString(), null, null, null, 1, 1);
                closeForm();
                }
            else if (JvString.isSameText(e.getCommand(), "GO_TO_EVENT") && e.getParameters().length > 0)
                {
                Application.tpMain.setActiveBody(new TPB_Event(null, e.getParameters()[0].toString(), null, null),
                        JvSlidablePanel.AnimationEffect.R2L, true);
                closeForm();
                }
            }

        @Override
        public void locationChanged(WebBrowserNavigationEvent e)
            {
            // After the base handling, the back action is enabled or disabled on every location
            // change to match the browser's back history; it is skipped when there are no
            // navigation buttons.
            super.locationChanged(e);

            if (aNavigateBack != null)
                aNavigateBack.setEnabled(wb.isBackNavigationEnabled());
            }

        }
    }
