package com.alvorio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.AppBase;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.dataobject.DOToolbar;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import org.junit.Test;

/**
 * The toolbar layout: tiles written to a DOToolbar (as JSON, the way it is saved) come back as
 * the same kinds of tile at the same cells; a tile moved onto another swaps with it.
 */
public class ToolbarGridTest {

    /** A tile type of the test: a favourite-URL tile that remembers its title. */
    public static class TitleBtn extends BtnBase {
        public TitleBtn(IvHR owner) {
            super(owner);
        }

        @Override
        public DOToolbar.Tool encodeTool() {
            DOToolbar.Tool tool = super.encodeTool();
            tool.BtnFavouriteURL.Title.setString(getCaption());
            return tool;
        }

        @Override
        public void decodeTool(DOToolbar.Tool tool) {
            super.decodeTool(tool);
            setCaption(tool.BtnFavouriteURL.Title.getString());
        }
    }

    private static TitleBtn tile(ToolbarGrid grid, String caption) {
        TitleBtn btn = new TitleBtn(grid);
        btn.setCaption(caption);
        return btn;
    }

    @Test
    public void layoutSurvivesSaveAndLoad() {
        BtnBase.registerButtonType(BtnBase.NButtonType.BtnFavouriteURL, TitleBtn.class);
        ToolbarGrid grid = new ToolbarGrid(null);
        grid.addButton(tile(grid, "one"), 0, 0);
        grid.addButton(tile(grid, "two"), 3, 2);
        TitleBtn three = tile(grid, "three");
        grid.addButton(three);
        assertEquals(new Point(1, 0), grid.getCell(three));

        String json = grid.getScreenToToolbar().getJSONString();
        DOToolbar saved = new DOToolbar();
        saved.setJSONString(json);

        ToolbarGrid other = new ToolbarGrid(null);
        other.loadToolbar(saved);
        assertEquals(3, other.getButtons().size());
        assertEquals("one", other.findAt(0, 0).getCaption());
        assertEquals("two", other.findAt(3, 2).getCaption());
        assertEquals("three", other.findAt(1, 0).getCaption());
        assertSame(TitleBtn.class, other.findAt(3, 2).getClass());
    }

    @Test
    public void movingOntoATileSwapsThem() {
        ToolbarGrid grid = new ToolbarGrid(null);
        TitleBtn a = tile(grid, "a");
        TitleBtn b = tile(grid, "b");
        grid.addButton(a, 0, 0);
        grid.addButton(b, 2, 1);
        grid.moveButton(a, 2, 1);
        assertEquals(new Point(2, 1), grid.getCell(a));
        assertEquals(new Point(0, 0), grid.getCell(b));
    }

    @Test
    public void actionTileIsSavedByTheActionsIdAndRunsItAgain() {
        VgsBaseAction action = AppBase.registerAction(new VgsBaseAction(null, "5E1D7A11-0000-4000-8000-00000000AC71", "Operation", "3.Operation_Misc") {
            {
                setCaption("Run me");
            }

            @Override
            protected void doExecute(ActionEvent e) {
            }
        });
        ToolbarGrid grid = new ToolbarGrid(null);
        grid.addButton(new BtnAction(grid, action), 2, 1);
        DOToolbar saved = new DOToolbar();
        saved.setJSONString(grid.getScreenToToolbar().getJSONString());
        assertEquals("BtnAction", saved.ToolList.getItem(0).ButtonType.getString());
        saved.ToolList.getItem(0).BtnAction.ActionAK.setString("5e1d7a11-0000-4000-8000-00000000ac71"); // case is ignored

        ToolbarGrid other = new ToolbarGrid(null);
        other.loadToolbar(saved);
        assertSame(BtnAction.class, other.findAt(2, 1).getClass());
        assertEquals("Run me", other.findAt(2, 1).getCaption());
        saved.ToolList.getItem(0).BtnAction.ActionAK.setString("unknown");
        other.loadToolbar(saved);
        assertEquals(0, other.getButtons().size());
    }

    @Test
    public void gridHoldsTheNearestWholeNumberOfButtons() {
        VgsDef.ScreenHeight = 900; // ButtonSize 100, ButtonMargin 5
        VgsDef.recalc();
        ToolbarGrid grid = new ToolbarGrid(null);
        grid.setSize(384, 864); // the POS toolbar: 8 board cells of 48
        assertEquals(4, grid.getCols());
        TitleBtn last = tile(grid, "last");
        grid.addButton(last, 3, 0);
        grid.doLayout();
        // cells of (384 - 5) / 4 = 94: the fourth column still lies inside the grid
        assertEquals(new Rectangle(5 + 3 * 94, 5, 89, 89), last.getBounds());
    }
}
