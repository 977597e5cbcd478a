/*
 * Tests TaskPad header layout and page navigation, with all work done on the event thread through
 * onEdt. The screen height is set before any pad is built, so every pad in the class uses the same
 * button size and margin. Because no window is shown, laidOutPad sizes a pad, sets its body and
 * lays out the whole component tree by hand; the bounds are then checked against column
 * arithmetic. The navigation tests follow the history that setActiveBody with true records,
 * navigateBack and goToDefault, and the freeing of an adopted body once it is left.
 */
package com.alvorio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alvorio.cl.VgsDef;
import com.alvorio.vcl.JvComponent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Task pad rules: header columns from the width (the POS board gives 4, 8 and 4), tools placed
 * from the left and right edges, the body's title in the free columns, and page navigation.
 */
public class TaskPadTest {

    @BeforeClass
    public static void buttonSize100() {
        // VgsDef holds static sizes, so this setting applies to every test in the class.
        VgsDef.ScreenHeight = 900; // ButtonSize 100, ButtonMargin 5
        VgsDef.recalc();
    }

    private static void onEdt(Runnable r) throws Exception {
        // invokeAndWait rethrows a failed assertion wrapped in InvocationTargetException, so a
        // failure inside the runnable still fails the test.
        SwingUtilities.invokeAndWait(r);
    }

    private static List<HeaderTitle> titlesOf(Container c) {
        // Hidden titles are skipped, so only titles actually shown are counted.
        List<HeaderTitle> result = new ArrayList<>();
        for (Component child : c.getComponents())
            if (child instanceof HeaderTitle && child.isVisible())
                result.add((HeaderTitle) child);
            else if (child instanceof Container)
                result.addAll(titlesOf((Container) child));
        return result;
    }

    /**
     * The height of 600 just leaves room for the header rows.
     */
    private static TaskPad laidOutPad(int width, TaskPadBody body) {
        TaskPad pad = new TaskPad(null);
        pad.setSize(width, 600);
        pad.setActiveBody(body, null);
        layOut(pad);
        return pad;
    }

    /** Lays the tree out as a shown window would. */
    private static void layOut(Container c) {
        // Lays out parents before children, so each child lays out within the size its parent has
        // just given it.
        c.doLayout();
        for (Component child : c.getComponents())
            if (child instanceof Container)
                layOut((Container) child);
    }

    @Test
    public void headerColumnsFollowTheWidth() throws Exception {
        onEdt(() -> {
            TaskPad pad = new TaskPad(null);
            // a 1600 x 900 screen gives board cells of 48: items of 8 and 16 cells
            pad.setSize(384, 600);
            // The width of 384 gives 4 columns and 769 gives 8.
            assertEquals(4, pad.getCols());
            pad.setSize(769, 600);
            assertEquals(8, pad.getCols());
        });
    }

    @Test
    public void toolsGoToTheirEdgesAndTheTitleFillsTheRest() throws Exception {
        onEdt(() -> {
            TaskPadBody body = new TaskPadBody(null);
            JvComponent left = new JvComponent(null);
            JvComponent right = new JvComponent(null);
            body.addTool(left, 1, SwingConstants.LEFT, SwingConstants.TOP);
            body.addTool(right, 1, SwingConstants.RIGHT, SwingConstants.TOP);
            body.setTitle("Magic show");
            body.setSubTitle("12/18 15:00 - Park");
            TaskPad pad = laidOutPad(389, body); // 4 columns of 96
            // Columns of 96 with a margin of 5 give these bounds. The left tool sits at x 5 and is
            // 96 - 5 = 91 wide. The right tool sits at 5 + 3 × 96 = 293. Both are 100 high, the
            // button size.
            assertEquals(new Rectangle(5, 5, 91, 100), left.getBounds());
            assertEquals(new Rectangle(293, 5, 91, 100), right.getBounds());
            List<HeaderTitle> titles = titlesOf(pad);
            assertEquals(1, titles.size());
            assertEquals("Magic show", titles.get(0).getTitle());
            // the two free columns between the tools
            assertEquals(new Rectangle(101, 5, 187, 100), titles.get(0).getBounds());
        });
    }

    @Test
    public void bodyTitleIsNotShownTwiceNorWithoutRoom() throws Exception {
        onEdt(() -> {
            TaskPadBody own = new TaskPadBody(null);
            // The body's own HeaderTitle already shows the same text, so the pad does not add a
            // second title.
            own.addTool(new HeaderTitle(null, "Search"), 3, SwingConstants.LEFT, SwingConstants.TOP);
            own.setTitle("Search");
            assertEquals(1, titlesOf(laidOutPad(389, own)).size());

            TaskPadBody full = new TaskPadBody(null);
            // A tool spanning all 4 columns leaves no free column, so no title is shown.
            full.addTool(new JvComponent(null), 4, SwingConstants.LEFT, SwingConstants.TOP);
            full.setTitle("No room");
            assertTrue(titlesOf(laidOutPad(389, full)).isEmpty());
        });
    }

    @Test
    public void navigationKeepsHistoryAndReturnsHome() throws Exception {
        onEdt(() -> {
            TaskPad pad = new TaskPad(null);
            TaskPadBody home = new TaskPadBody(pad);
            TaskPadBody first = new TaskPadBody(pad);
            TaskPadBody second = new TaskPadBody(pad);
            pad.setHomeChild(home);
            pad.setActiveBody(home, null);
            // Passing true records the previous page in the history, which navigateBack returns
            // to.
            pad.setActiveBody(first, null, true);
            pad.setActiveBody(second, null, true);
            pad.navigateBack();
            assertSame(first, pad.getActiveBody());
            assertTrue(first.isActive());
            pad.setActiveBody(second, null, true);
            // goToDefault goes back to the home body, and no history is left after it.
            pad.goToDefault();
            assertSame(home, pad.getActiveBody());
            pad.navigateBack();
            assertSame("no history left: back stays home", home, pad.getActiveBody());
            // a pad without a home body (the POS main pad): its first page shown again keeps no older page
            TaskPad main = new TaskPad(null);
            TaskPadBody catalog = new TaskPadBody(main);
            main.setActiveBody(catalog, null);
            main.setActiveBody(first, null, true);
            main.setActiveBody(second, null, true);
            // Showing the first page again without true drops the pages stacked before it, so two
            // backs end on the catalog.
            main.setActiveBody(catalog, null);
            main.setActiveBody(new TaskPadBody(main), null, true);
            main.navigateBack();
            main.navigateBack();
            assertSame(catalog, main.getActiveBody());
        });
    }

    @Test
    public void adoptedBodyIsFreedWhenLeft() throws Exception {
        final TaskPad[] pad = new TaskPad[1];
        // Created with no owner; the pad adopts it when it is shown.
        final TaskPadBody orphan = new TaskPadBody(null);
        onEdt(() -> {
            pad[0] = new TaskPad(null);
            TaskPadBody home = new TaskPadBody(pad[0]);
            pad[0].setHomeChild(home);
            pad[0].setActiveBody(home, null);
            pad[0].setActiveBody(orphan, null, true);
            assertSame(pad[0], orphan.getHRWrapper().getOwner());
            pad[0].navigateBack();
        });
        // Lets work posted by navigateBack run before the body is checked for being destroyed and
        // detached.
        onEdt(() -> { });
        assertTrue(orphan.getHRWrapper().isDestroyed());
        assertNull(orphan.getParent());
    }
}
