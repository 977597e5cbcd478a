package com.alvorio.ui;

import static org.junit.Assert.assertEquals;

import com.alvorio.cl.VgsDef;

import java.awt.Rectangle;

import org.junit.Test;

/**
 * ButtonListPanel places the visible tiles in the order of their sort text, each over the cells
 * of its span, in the first free place row by row.
 */
public class ButtonListPanelTest {

    private static BtnBase tile(ButtonListPanel panel, String sortText, BtnBase.NButtonLayout layout) {
        BtnBase btn = new BtnBase(panel);
        btn.setSortText(sortText);
        btn.setButtonLayout(layout);
        panel.addButton(btn);
        return btn;
    }

    @Test
    public void tilesFollowSortTextAndSpans() {
        VgsDef.ScreenHeight = 900; // ButtonMargin 5: cells of 100 x 100
        VgsDef.recalc();
        ButtonListPanel panel = new ButtonListPanel(null, 4, 2);
        panel.setSize(405, 205);
        BtnBase d = tile(panel, "d", BtnBase.NButtonLayout.Layout_1x1);
        BtnBase b = tile(panel, "b", BtnBase.NButtonLayout.Layout_2x1);
        BtnBase hidden = tile(panel, "c", BtnBase.NButtonLayout.Layout_1x1);
        hidden.setVisible(false);
        BtnBase a = tile(panel, "a", BtnBase.NButtonLayout.Layout_1x1);
        BtnBase big = tile(panel, "e", BtnBase.NButtonLayout.Layout_2x2);
        panel.doLayout();
        assertEquals(new Rectangle(5, 5, 95, 95), a.getBounds());
        assertEquals(new Rectangle(105, 5, 195, 95), b.getBounds());
        assertEquals("the hidden tile takes no cell", new Rectangle(305, 5, 95, 95), d.getBounds());
        assertEquals(new Rectangle(5, 105, 195, 195), big.getBounds());
    }
}
