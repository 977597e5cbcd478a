/*
 * Shows the details of the sale currently held by SaleFlow, in two tabs: an info tab and a notes
 * tab. The info tab fills a read-only preference editor from the shop cart once, when it is
 * constructed. The notes tab fetches notes from the web service on a background thread the first
 * time it is activated, or whenever activation is forced. The container's loading flag stops
 * overlapping fetches. A listener on the reservation's sale code closes the screen when the code
 * changes, because the displayed data no longer matches the cart.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvDataChangeAdapter;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.FtITL;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Note;
import com.alvorio.ticket.dataobject.DOLinkedSaleRef;
import com.alvorio.ticket.dataobject.DONote;
import com.alvorio.ticket.dataobject.DOPaymentRecap;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.lookup.LkSN;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.TaskPad;
import com.alvorio.ui.TaskPadTabContainer;
import com.alvorio.ui.TaskPadTabContent;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.IvPrefListener;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvPrefAdapter;
import com.alvorio.vcl.JvRoundPanel;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.pref.JvPrefEditorBase;
import com.alvorio.vcl.pref.JvPrefEditorComplex;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.border.EmptyBorder;

public class TPB_ResInfo extends TaskPadTabContainer
{
	//Settings ************************************************************************************
	private final int margin = VgsDef.BoardBtn.ButtonMargin;
	
	// GUI ----------------------------------------------------------------------------------------
	private final TabInfo		tabInfo  = new TabInfo(this);
	/**
	 * Both tabs are built during field initialization, before the constructor body runs, so
	 * TabInfo reads the shop cart at that moment and is never refreshed afterwards.
	 */
	private final TabNotes	tabNotes = new TabNotes(this);
	
	//GUI Management ******************************************************************************
	public TPB_ResInfo(IvHR owner)
	{
		super(owner);
		
		//Create GUI ***********************************************************************
		this.addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1);
		this.addTool(new HeaderTitle(this, CFG.getLang().Common.Sale.getText()), 6, 2, 1);
		
		this.addTab(tabInfo);
		this.addTab(tabNotes);
		
		//Add Event Listeners **************************************************************
		SaleFlow.getShopCart().Reservation.SaleCode.addDataChangeListener(
			new JvDataChangeAdapter(this)
			{@Override public void dataChanged(Object source, JvNode field)
				{
					// When the sale code changes, the screen leaves: it navigates back if it is
					// hosted in a task pad, and otherwise frees itself directly.
					TaskPad taskPad = TPB_ResInfo.this.getTaskPad();
					if(taskPad != null)
						taskPad.navigateBack();
					else
						TPB_ResInfo.this.free();
				}
			});
	}
	
	//Nested Classes ******************************************************************************
	//Tab SaleInfo ------------------------------------------------------------------------------
	private class TabInfo extends TaskPadTabContent
	{
		//GUI
		private final JvPrefEditorComplex pPref   = new JvPrefEditorComplex(this, CFG.getLang(), null, null);
		/**
		 * Field initializers run in textual order, so pPref must be declared before pScroll;
		 * reversing them would hand the scroll pane a null editor.
		 */
		private final JvTouchScrollPane   pScroll = new JvTouchScrollPane(this, pPref);
		
		//GUI Management
		public TabInfo(TaskPadTabContainer container)
		{
			super(container);
			
			//Tab settings
			this.setIconName("font-awesome-\uf05a");
			this.setTitle(CFG.getLang().Common.Info.getText());
			
			//Create GUI
			pPref.setBorder(new EmptyBorder(margin, margin, margin, margin));
			
			//Add Event Listeners
			pPref.addPrefListener(prefListener);
			
			//Layout
			this.setLayout(new BorderLayout());
			this.add(pScroll);
			
			//Initialization
			init();
		}
		
		//Event Listeners
		private final transient IvPrefListener prefListener = new JvPrefAdapter(this)
			{public void fieldClicked(JvPrefEditorBase.FieldBean fb)
				{
					// Link fields store "entityTypeCode|entityId", as built at the end of init.
					// Values that split into fewer than two parts are ignored, so clicks on fields
					// that are not links do nothing.
					String[] split = JvArray.stringToArray(fb.field.StoredValue.getString(), "|");
					if(split.length >= 2)
					{
						LookupItem entityType = LkSN.EntityType.getItemByCode(split[0]);
						String     entityId   = split[1];
						
						// Only sale links act; the linked sale is loaded into the flow by its id.
						if(entityType.isLookup(LkSNEntityType.Sale))
							SaleFlow.getStepSelection().loadShopCart(entityId);
					}
				}
			};
		
		//Helpers
		private DOPref.DOField createLabelField(String title, String value)
		{
			// Label fields set only a title and a display value, with no stored value, so the
			// click listener does not treat them as links.
			DOPref.DOField field = new DOPref.DOField();
			field.Type          .setInt   (JvPrefEditorBase.TYPE_LABEL);
			field.Title         .setString(title);
			field.DisplayValue  .setString(value);
			return field;
		}
		private DOPref.DOField createLabelField(FtITL title, String value)
		{
			// A null title becomes an empty caption rather than failing on getText.
			return createLabelField(title == null ? "" : title.getText(), value);
		}
		private DOPref.DOField createCategoryField(FtITL caption)
		{
			DOPref.DOField field = new DOPref.DOField();
			field.Type          .setInt   (JvPrefEditorBase.TYPE_CATEGORY);
			// Passing null gives an untitled category, which init uses as a plain separator
			// between groups.
			field.Title         .setString(caption == null ? "" : caption.getText());
			return field;
		}
		private DOPref.DOField createLinkField(String title, String storedValue, String displayValue)
		{
			DOPref.DOField field = new DOPref.DOField();
			// Custom fields carry the stored value that prefListener parses when the field is
			// clicked.
			field.Type          .setInt   (JvPrefEditorBase.TYPE_CUSTOM);
			field.Title         .setString(title);
			field.StoredValue   .setString(storedValue);
			field.DisplayValue  .setString(displayValue);
			return field;
		}
		
		private void init()
		{
			// Fields are collected in display order and handed to the editor in a single setFields
			// call at the end.
			ArrayList<DOPref.DOField> fields = new ArrayList<>();
			
			DOShopCart shopCart = SaleFlow.getShopCart();
			String temp;
			
			fields.add(createLabelField(CFG.getLang().Sale.PNR, shopCart.Reservation.SaleCode.getString()));
			
			//Account or Opentab info
			if(!SaleFlow.isOpentab())
				fields.add(createLabelField(CFG.getLang().Account.Account, shopCart.AccountName.getString()));
			else
			{
				// Unset table or waiter ids show a dash instead of a name. The party count is
				// shown only when it is positive, so 0 gives "—" and 4 gives "4".
				String tableI = !shopCart.Opentab.TableId.isNull() ? shopCart.Opentab.TableName.getString() : "—";
				String waiterI = !shopCart.Opentab.WaiterId.isNull() ? shopCart.Opentab.WaiterName.getString() : "—";
				String partNumI = shopCart.Opentab.PartyNumber.getInt() > 0 ? shopCart.Opentab.PartyNumber.getString() : "—";
				
				// The serial joins prefix and number with an em dash, so prefix "A" and serial
				// "12" display as "A—12".
				fields.add(createLabelField(CFG.getLang().Common.Serial, shopCart.Opentab.OpentabPrefix.getString()+'—'+shopCart.Opentab.OpentabSerial.getString()));
				fields.add(createLabelField(CFG.getLang().Common.Table, tableI));
				fields.add(createLabelField(CFG.getLang().OpenTab.Waiter, waiterI));
				fields.add(createLabelField(CFG.getLang().OpenTab.NumberInParty, partNumI));
				fields.add(createLabelField(CFG.getLang().Common.Note, shopCart.Opentab.OpentabDesc.getString()));
			}
			
			//Financial tracker
			fields.add(createCategoryField(null));
			// All three amounts are formatted in the main currency. The due amount is read from
			// the cart, not computed here.
			temp  = CFG.formatMainCurr(shopCart.TotalAmount);
			fields.add(createLabelField(CFG.getLang().Common.Total, temp));
			temp  = CFG.formatMainCurr(shopCart.Reservation.PaidAmount);
			fields.add(createLabelField(CFG.getLang().Payment.PaidAmount, temp));
			temp  = CFG.formatMainCurr(shopCart.TotalDue);
			fields.add(createLabelField(CFG.getLang().Payment.TotalDue, temp));
			
			//Sale info
			fields.add(createCategoryField(null));
			temp = shopCart.Reservation.CreateDateTime.getDate2().format(VgsDef.ShortDateTimeFormat);
			fields.add(createLabelField(CFG.getLang().Common.Created, temp));
			// The creator line reads "[code] name   —   user". Its empty title makes it look like
			// a continuation of the Created row above it.
			String wsName = '['+shopCart.Reservation.CreateWorkstationCode.getString()+"] "+shopCart.Reservation.CreateWorkstationName.getString();
			String userName = shopCart.Reservation.CreateUserAccountName.getString();
			temp = wsName+"   "+'—'+"   "+userName;
			fields.add(createLabelField("", temp));
			temp = shopCart.Reservation.UpdateDateTime.getDate2().format(VgsDef.ShortDateTimeFormat);
			fields.add(createLabelField(CFG.getLang().Common.LastUpdate, temp));
			wsName = '['+shopCart.Reservation.UpdateWorkstationCode.getString()+"] "+shopCart.Reservation.UpdateWorkstationName.getString();
			userName = shopCart.Reservation.UpdateUserAccountName.getString();
			temp = wsName+"   "+'—'+"   "+userName;
			fields.add(createLabelField("", temp));
			
			//Payments
			if(!shopCart.Reservation.PaymentList.isEmpty())
			{
				fields.add(createCategoryField(CFG.getLang().Payment.Payments));
				for(DOPaymentRecap pay : shopCart.Reservation.PaymentList.getItems())
				{
					// Each payment row uses its date and description as the title and the
					// formatted amount as the value.
					temp = pay.PaymentDateTime.getDate2().format(VgsDef.ShortDateTimeFormat)+"   "+'—'+"   "+pay.PaymentDesc.getString();
					String temp2 = CFG.formatMainCurr(pay.PaymentAmount);
					fields.add(createLabelField(temp, temp2));
				}
			}
			
			//Links
			if(!shopCart.Reservation.LinkedSaleList.isEmpty())
			{
				fields.add(createCategoryField(CFG.getLang().Common.Sales));
				for(DOLinkedSaleRef lnk : shopCart.Reservation.LinkedSaleList.getItems())
				{
					// A linked sale is titled Source when its SplitSource flag is true, and Split
					// otherwise.
					String title = lnk.SplitSource.getBoolean() ? CFG.getLang().Common.Source.getText() : CFG.getLang().Lookup.TransactionType.Split.getText();
					// The stored value pairs the Sale entity-type code with the sale id, which is
					// the format prefListener expects. The visible text is the sale code.
					temp = LkSNEntityType.Sale.getCode()+"|"+lnk.SaleId.getString();
					fields.add(createLinkField(title, temp, lnk.SaleCode.getString()));
				}
			}
			
			//Add fields
			pPref.setFields(fields);
		}
	}
	
	//Tab Notes ---------------------------------------------------------------------------------
	private class TabNotes extends TaskPadTabContent
	{
		//GUI
		private final JvComponent    pNoteList = new JvComponent(this);
		/**
		 * Declared after pNoteList for the same initializer-order reason as in TabInfo.
		 */
		private final JvTouchScrollPane pScroll   = new JvTouchScrollPane(this, pNoteList);
		
		//State
		private boolean initialized = false;
		
		//GUI Management
		public TabNotes(TaskPadTabContainer container)
		{
			super(container);
			
			//Tab settings
			this.setIconName("font-awesome-\uf040");
			this.setTitle(CFG.getLang().Common.Notes.getText());
			
			//Create GUI
			this.setLayout(new BorderLayout());
			this.add(pScroll);
			
			pNoteList.setBorder(new EmptyBorder(margin, margin, margin, margin));
			pNoteList.setLayout(new JvBlockLayout());
		}
		
		//Communication
		@Override protected void doActivate(boolean force)
		{
			super.doActivate(force);
			
			// Fetches when notes have never loaded or a refresh is forced, and skips the fetch
			// while the container is already loading.
			if((!initialized || force) && !TPB_ResInfo.this.isLoading())
				JvThreadUtils.run(new Thread() {@Override public void run()
					{
						// The loading flag is checked again on the worker thread, because it may
						// have changed between scheduling the thread and running it.
						if(!TPB_ResInfo.this.isLoading())
						{
							TPB_ResInfo.this.setLoading(true);
							
							try
							{
								// Calls note_Search with the sale id from the current cart and the
								// fixed arguments 1 and 20. The call blocks, which is why it runs
								// off the event thread.
								DOCmd_Note.DOAnswer.DOSearchAnswer ansDO = WsBO.note_Search(SaleFlow.getShopCart().Reservation.SaleId.getString(), 1, 20);
								
								// Swing components are updated on the event queue. Existing note
								// panels are removed and freed before the new ones are added, so a
								// repeated fetch does not duplicate notes.
								JvThreadUtils.eventQueueInvokeLater(new Thread() {@Override public void run()
									{
										pNoteList.removeAndFreeAll();
										for(DONote note : ansDO.NoteList)
										{
											pNoteList.add(new JvRoundPanel(pNoteList, new NotePanel(pNoteList, note)));
										}
									}});
							}
							finally
							{
								// The flag is cleared even when the search throws. It can be
								// cleared before the queued UI update has run.
								TPB_ResInfo.this.setLoading(false);
							}
							
							initialized = true;
						}
					}
				});
		}
	}
}
