package com.alvorio.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.dataobject.DOToolbar;

import java.awt.BorderLayout;

/**
 * The home body of the toolbar task pad: the grid of tool tiles.
 */
public class TPB_Toolbar extends TaskPadBody {
    private final ToolbarGrid pGrid;

    public TPB_Toolbar(IvHR owner, DOToolbar toolbar) {
        super(owner);
        pGrid = new ToolbarGrid(this);
        add(pGrid, BorderLayout.CENTER);
        if (toolbar != null)
            pGrid.loadToolbar(toolbar);
    }

    public ToolbarGrid getToolbarGrid() {
        return pGrid;
    }
}
