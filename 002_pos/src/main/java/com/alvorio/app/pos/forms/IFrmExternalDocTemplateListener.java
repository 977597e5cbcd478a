/*
 * Callback for a template picker, receiving the chosen document template.
 */
package com.alvorio.app.pos.forms;

import com.alvorio.ticket.dataobject.DODocTemplate;

public interface IFrmExternalDocTemplateListener
{
	void done(DODocTemplate docTemplate);
}
