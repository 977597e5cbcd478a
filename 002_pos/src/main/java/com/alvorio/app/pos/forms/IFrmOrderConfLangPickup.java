/*
 * Callback for a language picker: either confirm a language or abort.
 */
package com.alvorio.app.pos.forms;

public interface IFrmOrderConfLangPickup
{
	void confirm(String language);
	void abort();
}
