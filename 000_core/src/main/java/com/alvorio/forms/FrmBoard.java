package com.alvorio.forms;

import com.alvorio.cl.IvHR;
import com.alvorio.dataobject.DOBoard;
import com.alvorio.vcl.JvBoard;
import com.alvorio.vcl.JvBoardItem;
import com.alvorio.vcl.JvComponent;

import java.awt.BorderLayout;
import java.awt.Component;

/**
 * The main board of the POS: a JvBoard whose items are built from a DOBoard layout, each item's
 * class (a component with an (IvHR) constructor) placed at its cells.
 */
public class FrmBoard extends JvComponent {
    private final JvBoard bBoard = new JvBoard(this);

    public FrmBoard(IvHR owner, DOBoard board) {
        super(owner);
        setLayout(new BorderLayout());
        bBoard.setEditMode(false);
        add(bBoard, BorderLayout.CENTER);
        if (!board.BackgroundColor.isNull())
            bBoard.setBackgroundColor(board.BackgroundColor.getString());
        setBackground(bBoard.getBackground());
        for (DOBoard.Item item : board.Items) {
            JvBoardItem bItem = new JvBoardItem(bBoard, createItem(item.ClassName.getString()));
            bItem.setCol(item.Col.getInt());
            bItem.setRow(item.Row.getInt());
            bItem.setForCols(item.ForCols.getInt());
            bItem.setForRows(item.ForRows.getInt());
        }
    }

    private Component createItem(String className) {
        try {
            return (Component) Class.forName(className).getConstructor(IvHR.class).newInstance(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Board item " + className + " cannot be built", e);
        }
    }
}
