package com.alvorio.library;

import com.alvorio.cl.IvDataChangeListener;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.JvNode;
import com.alvorio.vcl.JvLabel;

import javax.swing.SwingUtilities;

/**
 * Keeps a label showing an amount of the main currency: the label gets the formatted value now and
 * again on every change of the field, as long as the label lives.
 */
public class AmountChangeAdapter extends JvHRObject implements IvDataChangeListener {
    private final FtCurrency field;
    private final JvLabel label;

    private AmountChangeAdapter(FtCurrency field, JvLabel label) {
        super(label);
        this.field = field;
        this.label = label;
    }

    public static AmountChangeAdapter bind(FtCurrency field, JvLabel label) {
        AmountChangeAdapter adapter = new AmountChangeAdapter(field, label);
        field.addDataChangeListener(adapter);
        adapter.refresh();
        return adapter;
    }

    protected String formatValue() {
        return CFG.formatMainCurr(field);
    }

    private void refresh() {
        final String text = formatValue();
        if (SwingUtilities.isEventDispatchThread())
            label.setText(text);
        else
            SwingUtilities.invokeLater(() -> label.setText(text));
    }

    @Override
    public void dataChanged(Object source, JvNode node) {
        if (!getHRWrapper().isDestroyed())
            refresh();
    }
}
