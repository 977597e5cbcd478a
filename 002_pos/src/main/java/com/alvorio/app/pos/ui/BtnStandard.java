/*
 * Button driven entirely by a Swing Action handed to the base class.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.ui.BtnBase;

import javax.swing.Action;

public class BtnStandard extends BtnBase
{
    public BtnStandard(IvHR owner, Action action)
    {
        super(owner, action);
    }

}
