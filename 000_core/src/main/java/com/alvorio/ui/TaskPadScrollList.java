package com.alvorio.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvTouchScrollPane;

import java.awt.Color;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * A scrolling list of rows of one kind. keyAdapter lets a search field move the selection with the
 * arrow keys and press the selected row with Enter.
 */
public class TaskPadScrollList<T extends TaskPadListItem> extends JvTouchScrollPane {
    private final List<T> items = new ArrayList<>();
    private int selIndex = -1;

    public final transient KeyAdapter keyAdapter = new KeyAdapter() {
        @Override
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_DOWN)
                select(selIndex + 1);
            else if (e.getKeyCode() == KeyEvent.VK_UP)
                select(selIndex - 1);
            else if (e.getKeyCode() == KeyEvent.VK_ENTER && selIndex >= 0 && selIndex < items.size())
                items.get(selIndex).doClick();
        }
    };

    /** itemClass names the kind of row the list holds. */
    public TaskPadScrollList(IvHR owner, Class<T> itemClass) {
        super(owner, new JvComponent(null));
        getContent().getHRWrapper().setOwner(this);
        getContent().setLayout(new JvBlockLayout());
        getContent().setFillColor(Color.WHITE);
    }

    /** Replaces the rows (the old ones are freed); may be called from any thread. */
    public void setItems(final List<? extends T> newItems, final boolean selectFirst) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setItems(newItems, selectFirst);
                }
            });
            return;
        }
        getContent().removeAndFreeAll();
        items.clear();
        selIndex = -1;
        for (T item : newItems) {
            items.add(item);
            getContent().add(item);
        }
        setOffsetY(0);
        if (selectFirst)
            select(0);
        getContent().forceRepaint();
    }

    public List<T> getItems() {
        return new ArrayList<>(items);
    }

    private void select(int index) {
        if (items.isEmpty())
            return;
        index = Math.max(0, Math.min(index, items.size() - 1));
        for (int i = 0; i < items.size(); i++)
            items.get(i).setSelected(i == index);
        selIndex = index;
    }
}
