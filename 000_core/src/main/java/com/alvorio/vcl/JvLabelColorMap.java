package com.alvorio.vcl;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvHRObject;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.JLabel;

/**
 * Switches all labels inside a container to one colour (for a highlighted row) and back to the
 * colours they had.
 */
public class JvLabelColorMap extends JvHRObject {
    private final Container container;
    private final Map<JLabel, Color> colors = new IdentityHashMap<>();

    public JvLabelColorMap(IvHR owner, Container container) {
        super(owner);
        this.container = container;
    }

    /** Remembers each label's colour and gives all labels the new one. */
    public void recordColorMap(Color color) {
        restoreColorMap();
        record(container, color);
    }

    private void record(Container c, Color color) {
        for (Component comp : c.getComponents()) {
            if (comp instanceof JLabel) {
                JLabel lbl = (JLabel) comp;
                colors.put(lbl, lbl.getForeground());
                lbl.setForeground(color);
            }
            if (comp instanceof Container)
                record((Container) comp, color);
        }
    }

    /** Gives the labels back the colours they had before recordColorMap. */
    public void restoreColorMap() {
        for (Map.Entry<JLabel, Color> e : colors.entrySet())
            e.getKey().setForeground(e.getValue());
        colors.clear();
    }
}
