package com.alvorio.ui;

import com.alvorio.vcl.pref.JvPrefEditorBase;

/**
 * Hears a TPB_Pref: apply pressed, its tools refreshed, a field editor finished (done) and a click
 * on a field that has no editor of its own (custom field).
 */
public interface IBoardPrefListener {
    void applyClicked();

    void refreshTools();

    void doneClicked(JvPrefEditorBase editor);

    void customFieldClicked(JvPrefEditorBase.FieldBean fb);
}
