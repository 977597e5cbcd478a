package com.alvorio.ui;

import java.awt.Component;

/**
 * One tool in a task pad's header or footer row: the component, how many columns it spans and
 * where it sits (hAlign SwingConstants.LEFT / CENTER / RIGHT, vAlign TOP for the header, BOTTOM
 * for the footer).
 */
public class TaskPadToolContainer {
    private final Component component;
    private final int hAlign;
    private final int vAlign;
    private int cols;

    public TaskPadToolContainer(Component component, int cols, int hAlign, int vAlign) {
        this.component = component;
        this.cols = Math.max(1, cols);
        this.hAlign = hAlign;
        this.vAlign = vAlign;
    }

    public Component getComponent() {
        return component;
    }

    public int getCols() {
        return cols;
    }

    /** Changes the span; the owner's refreshTools shows it. */
    public void setDesiredCols(int cols) {
        this.cols = Math.max(1, cols);
    }

    public int getHAlign() {
        return hAlign;
    }

    public int getVAlign() {
        return vAlign;
    }
}
