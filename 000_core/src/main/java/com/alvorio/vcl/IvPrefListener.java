package com.alvorio.vcl;

import com.alvorio.vcl.pref.JvPrefEditorBase;

/**
 * Hears a preference editor: a field row was clicked, a field value was changed by the user, or a
 * custom row (types 8 and 12) was created.
 */
public interface IvPrefListener {
    void fieldClicked(JvPrefEditorBase.FieldBean fb);

    void dataChanged(JvPrefEditorBase.FieldBean fb);

    void customFieldCreated(JvPrefEditorBase.FieldBean fb, JvPrefEditorBase parentPref);
}
