/*
 * Provides empty bodies for the three IvPrefListener callbacks, so a subclass overrides only the
 * ones it needs; the owner is passed on to JvHRObject.
 */
package com.alvorio.vcl;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvHRObject;
import com.alvorio.vcl.pref.JvPrefEditorBase;

/**
 * An IvPrefListener in the owner tree; override the events of interest.
 */
public class JvPrefAdapter extends JvHRObject implements IvPrefListener {

    public JvPrefAdapter(IvHR owner) {
        super(owner);
    }

    @Override
    public void fieldClicked(JvPrefEditorBase.FieldBean fb) {
    }

    @Override
    public void dataChanged(JvPrefEditorBase.FieldBean fb) {
    }

    @Override
    public void customFieldCreated(JvPrefEditorBase.FieldBean fb, JvPrefEditorBase parentPref) {
    }
}
