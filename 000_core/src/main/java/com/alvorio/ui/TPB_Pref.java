package com.alvorio.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.document.FtList;
import com.alvorio.library.CFG;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvFormPanel;
import com.alvorio.vcl.JvPrefAdapter;
import com.alvorio.vcl.JvSlidablePanel;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.pref.JvPrefEditorBase;
import com.alvorio.vcl.pref.JvPrefEditorComplex;
import com.alvorio.vcl.pref.JvPrefEditorList;
import com.alvorio.vcl.pref.JvPrefUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * A task pad body that edits a DOPref: the fields are listed by a JvPrefEditorComplex; a click on
 * a field with an editor slides that editor in, and done (or a pick in a single-choice list)
 * slides back and tells the listeners doneClicked. Fields without an editor are reported as
 * customFieldClicked. aApply tells applyClicked; aReset puts back the values the document had
 * when it was set. With a custom pane, the owner adds its own panels above the fields.
 */
public class TPB_Pref extends TaskPadBody {
    public final JvAction aApply = new ApplyAction(this);
    public final JvAction aReset = new ResetAction(this);
    public final JvAction aDone = new DoneAction(this);

    private final List<IBoardPrefListener> listeners = new ArrayList<>();
    private final JvSlidablePanel pContainer = new JvSlidablePanel(this);
    private final JvComponent pCustom;
    private final Map<JvPrefEditorBase, JvTouchScrollPane> detailScrolls = new HashMap<>();
    private final JvAppleBtn btnApply = new JvAppleBtn(this, aApply);
    private final JvAppleBtn btnReset = new JvAppleBtn(this, aReset);
    private final JvAppleBtn btnDone = new JvAppleBtn(this, aDone);
    private final transient JvPrefAdapter prefAdapter = new PrefAdapter(this);
    private DOPref document = null;
    private DOPref defaults = null;
    private JvTouchScrollPane pMainScroll = null;
    private JvPrefEditorComplex pMainPref = null;
    private JvPrefEditorBase activePref = null;
    private boolean headerToolsVisible = true;

    public TPB_Pref(IvHR owner, DOPref pref) {
        this(owner, pref, false);
    }

    /** With customPane, getCustomPane gives a panel shown above the fields. */
    public TPB_Pref(IvHR owner, DOPref pref, boolean customPane) {
        super(owner);
        setFillColor(Color.WHITE);
        add(pContainer, BorderLayout.CENTER);
        if (customPane) {
            pCustom = new JvComponent(this);
            pCustom.setLayout(new JvBlockLayout());
            add(pCustom, BorderLayout.NORTH);
        } else
            pCustom = null;
        addHeaderTools();
        setDocument(pref);
    }

    public void addPrefListener(IBoardPrefListener listener) {
        listeners.add(listener);
    }

    public JvComponent getCustomPane() {
        return pCustom;
    }

    // ---- document ----

    public DOPref getDocument() {
        return document;
    }

    /** Shows pref (null shows nothing); aReset will return to the values it has now. */
    public void setDocument(DOPref pref) {
        document = pref;
        defaults = pref == null ? null : (DOPref) pref.clone();
        for (JvTouchScrollPane scroll : detailScrolls.values())
            scroll.free();
        detailScrolls.clear();
        if (pMainScroll != null)
            pMainScroll.free();
        if (pMainPref != null)
            pMainPref.free();
        pMainScroll = null;
        pMainPref = null;
        activePref = null;
        if (pref != null) {
            pMainPref = new JvPrefEditorComplex(this, CFG.getLang(), null, null, pref.Fields.getItems());
            pMainPref.addPrefListener(prefAdapter);
            pMainScroll = new JvTouchScrollPane(this, pMainPref);
            activePref = pMainPref;
            pMainPref.readData();
            pContainer.setContent(pMainScroll);
        }
        refreshTools();
    }

    public DOPref.DOField findField(String id) {
        return document == null ? null : JvPrefUtils.findField(document, id);
    }

    public DOPref.DOField getField(String id) {
        return JvPrefUtils.getField(document, id);
    }

    /** The editor on screen: the field list or the detail editor slid in. */
    public JvPrefEditorBase getActivePref() {
        return activePref;
    }

    /** Puts the keyboard focus on the entry of a field of the list (the value of its row). */
    public void setFocusOnField(final String id) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JvPrefEditorBase.FieldBean fb = pMainPref == null ? null : pMainPref.findFieldBean(id);
                if (fb == null || fb.pField == null)
                    return;
                Component target = fb.pField instanceof JvFormPanel.FieldEntryBasePanel ? ((JvFormPanel.FieldEntryBasePanel) fb.pField).getValue() : fb.pField;
                if (target != null)
                    target.requestFocusInWindow();
            }
        });
    }

    /**
     * Puts the default values back into the fields themselves: the editors on screen and the
     * owners' listeners hold these field objects.
     */
    private static void resetValues(FtList<DOPref.DOField> fields, FtList<DOPref.DOField> defaultFields) {
        for (int i = 0; i < fields.getSize(); i++) {
            DOPref.DOField field = fields.getItem(i);
            field.StoredValue.assign(defaultFields.getItem(i).StoredValue);
            field.DisplayValue.assign(defaultFields.getItem(i).DisplayValue);
            resetValues(field.Fields, defaultFields.getItem(i).Fields);
        }
    }

    // ---- details ----

    /** Slides a field's editor in. */
    public void showDetail(JvPrefEditorBase editor, String fieldID) {
        JvTouchScrollPane scroll = detailScrolls.get(editor);
        if (scroll == null) {
            scroll = new JvTouchScrollPane(this, editor);
            detailScrolls.put(editor, scroll);
            editor.addPrefListener(prefAdapter);
        }
        scroll.setOffsetY(0);
        pContainer.slide(scroll, JvSlidablePanel.AnimationEffect.R2L);
        activePref = editor;
        editor.readData();
        editor.activate();
        refreshTools();
    }

    /**
     * Stores the active editor's values and, from a detail editor, slides back to its parent and
     * tells doneClicked. Returns false when the field list itself was active.
     */
    public boolean slideBack() {
        if (activePref == null)
            return false;
        activePref.writeData();
        if (activePref == pMainPref)
            return false;
        JvPrefEditorBase done = activePref;
        activePref = done.getParentPref() != null ? done.getParentPref() : pMainPref;
        pContainer.slide(activePref == pMainPref ? pMainScroll : detailScrolls.get(activePref), JvSlidablePanel.AnimationEffect.L2R);
        activePref.readData();
        fireDone(done);
        refreshTools();
        return true;
    }

    // ---- tools ----

    /** Shows or hides the pref's own header tools (done, reset, apply). */
    public void setHeaderToolsVisible(boolean visible) {
        if (visible == headerToolsVisible)
            return;
        headerToolsVisible = visible;
        if (visible)
            addHeaderTools();
        else {
            removeTool(btnDone);
            removeTool(btnReset);
            removeTool(btnApply);
        }
    }

    private void addHeaderTools() {
        addTool(btnDone, 1, SwingConstants.LEFT, SwingConstants.TOP);
        addTool(btnApply, 1, SwingConstants.RIGHT, SwingConstants.TOP);
        addTool(btnReset, 1, SwingConstants.RIGHT, SwingConstants.TOP);
    }

    /** Refreshes the actions' state, tells the listeners and shows the tools again. */
    @Override
    public void refreshTools() {
        doEnableDisable();
        fireRefreshTools();
        super.refreshTools();
    }

    /**
     * Sets the actions' state; done shows only while a field editor is open, reset needs a document.
     * Apply needs none: a body without fields uses it as its start and stop (the stress tests).
     */
    protected void doEnableDisable() {
        aDone.setVisible(activePref != null && activePref != pMainPref);
        aReset.setEnabled(document != null);
    }

    // ---- events ----

    protected void fireApply() {
        for (IBoardPrefListener l : new ArrayList<>(listeners))
            l.applyClicked();
    }

    protected void fireRefreshTools() {
        for (IBoardPrefListener l : new ArrayList<>(listeners))
            l.refreshTools();
    }

    protected void fireDone(JvPrefEditorBase editor) {
        for (IBoardPrefListener l : new ArrayList<>(listeners))
            l.doneClicked(editor);
    }

    protected void fireCustomClick(JvPrefEditorBase.FieldBean fb) {
        for (IBoardPrefListener l : new ArrayList<>(listeners))
            l.customFieldClicked(fb);
    }

    /** Routes the clicks of the field list and of the detail editors. */
    private class PrefAdapter extends JvPrefAdapter {
        PrefAdapter(IvHR owner) {
            super(owner);
        }

        @Override
        public void fieldClicked(JvPrefEditorBase.FieldBean fb) {
            // a pick in a single-choice list ends that list
            if (activePref instanceof JvPrefEditorList && ((JvPrefEditorList) activePref).isSingleSelection())
                slideBack();
            else if (fb.editor != null)
                showDetail(fb.editor, fb.ID);
            else
                fireCustomClick(fb);
        }
    }

    private class ApplyAction extends JvAction {
        ApplyAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf00c");
        }

        @Override
        protected void initText() {
            super.initText();
            setCaption(CFG.getLang().Common.Apply.getText());
        }

        @Override
        public void execute(ActionEvent e) {
            if (activePref != null)
                activePref.writeData();
            fireApply();
        }
    }

    private class ResetAction extends JvAction {
        ResetAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf2ed");
        }

        @Override
        protected void initText() {
            super.initText();
            setCaption(CFG.getLang().Common.Clear.getText());
        }

        @Override
        public void execute(ActionEvent e) {
            if (document != null && defaults != null) {
                resetValues(document.Fields, defaults.Fields);
                if (activePref != null)
                    activePref.readData();
                refreshTools();
            }
        }
    }

    private class DoneAction extends JvAction {
        DoneAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf053");
            setVisible(false);
        }

        @Override
        public void execute(ActionEvent e) {
            slideBack();
        }
    }
}
