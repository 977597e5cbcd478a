/*
 * Lets the user pick an external sale channel from a preference-style list. The constructor starts
 * in loading state and launches SearchThread. That thread fetches the channels, stores the answer
 * in ansDO and turns each channel into a custom field whose stored value is its SaleChannelId.
 * When a field is tapped, ThisPrefAdapter navigates back and passes the listener the channel from
 * ansDO whose SaleChannelId matches that stored value.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.Application;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvHRObject;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_SaleChannel;
import com.alvorio.ticket.dataobject.DOSaleChannel;
import com.alvorio.ticket.lookup.LkSNSaleChannelType;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.IBoardPrefListener;
import com.alvorio.ui.TPB_Pref;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.pref.JvPrefEditorBase;

public class TPB_SaleChannelPickup extends TPB_Pref {

	private final HeaderTitle headerTitle;
	/**
	 * May be null; in that case tapping a channel neither navigates back nor reports a selection.
	 */
	private final transient ISearchListener<DOSaleChannel> searchListener;
	/**
	 * Written by SearchThread and read on field clicks. The fields only appear through
	 * setDocument, which runs after this is assigned, so a click on a field finds it already set.
	 */
	private DOCmd_SaleChannel.DOAnswer.DOSearchAnswer ansDO = null;

	public TPB_SaleChannelPickup(IvHR owner, String rootCategoryId, ISearchListener<DOSaleChannel> searchListener) {
		super(owner, null);

		this.headerTitle = new HeaderTitle(this, CFG.getLang().SaleChannel.SaleChannel.getText());
		this.searchListener = searchListener;

		setLoading(true);
		addPrefListener(new ThisPrefAdapter(this));
		new SearchThread().start();
	}

	@Override
	protected void doInitialize() {
		super.doInitialize();
		setHeaderToolsVisible(false);
		addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1);
		addTool(headerTitle, getTaskPad().getCols() - 2, 2, 1);
	}

	private class ThisPrefAdapter extends JvHRObject implements IBoardPrefListener {

		public ThisPrefAdapter(IvHR owner) {
			super(owner);
		}

		@Override
		public void applyClicked() {
		}

		@Override
		public void doneClicked(JvPrefEditorBase pref) {
		}

		@Override
		public void customFieldClicked(JvPrefEditorBase.FieldBean fb) {
			if (searchListener!=null) {
				getTaskPad().navigateBack();
				searchListener.done(ansDO.SaleChannelList.getChildItem("SaleChannelId", fb.field.StoredValue.getString()));
			}
		}

		@Override
		public void refreshTools() {
		}
	}

	private class SearchThread extends Thread {

		@Override
		public void run() {
			try {
				// Run Search
				ansDO = WsBO.saleChannel_search(LkSNSaleChannelType.External);

				// On Result Search
				DOPref pref = new DOPref();

				for (DOSaleChannel item : ansDO.SaleChannelList.getItems()) {
					DOPref.DOField field = pref.Fields.add();
					// Values
					field.StoredValue.assign(item.SaleChannelId);
					field.Title.assign(item.SaleChannelName);
					//Settings
					field.Type.setInt(JvPrefEditorBase.TYPE_CUSTOM);
				}
				// If the body was destroyed while the search ran, the result is dropped instead of
				// being set on a dead view.
				if (!getHRWrapper().isDestroyed()) {
					setDocument(pref);
					setLoading(false);
				}

			} catch (Throwable t) {
				Application.handleException(t);
			}
		}

	}
	
}
