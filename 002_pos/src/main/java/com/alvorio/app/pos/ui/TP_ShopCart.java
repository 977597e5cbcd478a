/*
 * Builds the shop-cart summary panel, with the cart body as its home child and a system button
 * whose colour, icon and action follow the application state. Training or test mode recolours the
 * button, with training taking precedence, and this is applied once at construction for the
 * current state. The system action is enabled or disabled on each step change according to whether
 * the selection step is active. A global AWT focus listener tracks whether a text component holds
 * the focus, and while it does the button shows a keyboard icon and toggles the on-screen keyboard
 * instead of opening the system popup.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.JvEventAdapter;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.ui.shopcart.TPB_ShopCart;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.VgsDef;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.BL;
import com.alvorio.library.CFG;
import com.alvorio.ui.BoardPopup;
import com.alvorio.ui.TP_Summary;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvImageCache;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;

import javax.swing.ImageIcon;
import javax.swing.text.JTextComponent;

public class TP_ShopCart extends TP_Summary {
    private final TPB_ShopCart tpbShopCart          = new TPB_ShopCart(this);
    private final ImageIcon iconVGS                 = JvImageCache.getIcon("vgs-logo-black.png", VgsDef.BoardBtn.ButtonSize - 20);
    public final JvAppleBtn btnSystem               = new JvAppleBtn(this, new SystemAction(this));
    public TP_ShopCart(IvHR owner) {
        super(owner);
        
        setHomeChild(tpbShopCart);
        btnSystem.setIcon(iconVGS);
        addFixedTool(btnSystem, 1, 2, 1);
        setActiveBody(tpbShopCart, null);
        JvEventDispatcher.addListener("EVENT_TrainingModeChanged", trainTest_EventAdapter);
        // Called directly so the colour is set at construction without waiting for the first
        // training-mode event.
        trainTest_EventAdapter.event(this, "EVENT_TrainingModeChanged");
    }
    private final transient JvEventAdapter trainTest_EventAdapter = new JvEventAdapter(this) {
        @Override
        public void event(Object sender, String eventCode) {
            if(BL.getActionMan().aTrainingMode.isSelected())
                btnSystem.setBackground(VgsDef.Board.StatusBar_TrnColor);
            else if(CFG.Config.TestSystem.getBoolean())
                btnSystem.setBackground(VgsDef.Board.StatusBar_TstColor);
            else
                btnSystem.setBackground(VgsDef.Board.BackgroundColor);
        }
    };
    private class SystemAction extends JvAction implements JvEventDispatcher.Listener {
        private boolean focused = false;
        public SystemAction(IvHR owner) {
            super(owner);
            JvEventDispatcher.addListener("EVENT_StepChanged", this);
            // focusAdapter is a field initializer of this class, so it is already set here. The
            // listener receives the focus events of every component in the application.
            Toolkit.getDefaultToolkit().addAWTEventListener(focusAdapter, AWTEvent.FOCUS_EVENT_MASK);
        }
        @Override
        public void execute(ActionEvent e) {
            if(focused)
                FrmMain.getInstance().getKeyboard().toggleKeyboard();
            else
                BoardPopup.popup(e, BL.getActionMan().aSystemFunctions, BL.getActionMan().aSystemShake, tpbShopCart.aToggleReadNotifications);
        }

        public void event(Object sender, String eventCode) {
            // Enabled only while the selection step is active; this is updated only when a
            // step-change event arrives.
            setEnabled(SaleFlow.getStepSelection().isActive());
        }
        // while a text field has the focus the button toggles the on-screen keyboard
        private final transient AWTEventListener focusAdapter = new AWTEventListener() {
            @Override
            public void eventDispatched(AWTEvent event) {
                if(event instanceof FocusEvent) {
                    // The flag becomes true when a text component gains focus, or when one loses
                    // it to another text component. Moving between two text fields therefore keeps
                    // the keyboard icon, while losing focus to a button restores the logo.
                    boolean newFocused = false;
                    FocusEvent fe = (FocusEvent) event;
                    if((fe.getComponent() instanceof JTextComponent)) {
                        if(fe.getID() == FocusEvent.FOCUS_GAINED)
                            newFocused = true;
                        else if(fe.getID() == FocusEvent.FOCUS_LOST)
                            if(fe.getOppositeComponent() instanceof JTextComponent)
                                newFocused = true;
                    }
                    // The icon is swapped only on a change of state, not on every focus event.
                    if(focused != newFocused) {
                        focused = newFocused;
                        if(focused)
                            btnSystem.setIconName("font-awesome-\uf11c");
                        else
                            btnSystem.setIcon(iconVGS);
                    }
                }
            }
        };
    }
}
