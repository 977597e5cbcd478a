/*
 * Generic callback that receives a search result typed as T.
 */
package com.alvorio.app.pos.ui;

public interface ISearchListener<T> {
	void done(T data);
}
