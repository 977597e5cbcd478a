/*
 * Shows a paged, filterable touch-grid search that concrete subclasses fill in. The constructor
 * reads the column layout from a resource next to the subclass and builds a filter toolbar from
 * another resource, or an empty one. When the user applies a filter, or a media read brings a new
 * code, `doInitSearchRequest` runs first and then the grid resets. The grid then pulls pages back
 * through `doPerformeSearch`. Clicking a row, or a load that leaves exactly one row, goes to
 * `itemClicked`.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.cl.table.JvTableDef;
import com.alvorio.library.SearchBridgeBean;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.IBoardPrefListener;
import com.alvorio.ui.ITouchGridHelper;
import com.alvorio.ui.TPB_Pref;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.ui.TouchGrid;
import com.alvorio.ui.TouchGridRow;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.pref.JvPrefEditorBase;
import com.alvorio.vcl.pref.JvPrefUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

@SuppressWarnings("unused")
public abstract class TPB_SearchBase <T extends JvDocument> extends TaskPadBody {

    private final HeaderTitle pTitle = new HeaderTitle(this);

	private final JvTableDef tabledef;
    private final TouchGrid<T> grid;
    protected final TPB_Pref toolbar;
    /**
     * When true and a load fills the grid with exactly one row, `dataLoaded` clicks that row
     * without user input.
     */
    private boolean singleItemAutoClick = true;

	public TPB_SearchBase (IvHR owner, String tableFileName, final String filterFileName) { 
		super(owner);
		
		this.singleItemAutoClick = true;
		
		// The table definition is resolved against the concrete subclass, and each row is half of
		// a flat list item's height.
		tabledef = new JvTableDef(getClass(), tableFileName, "main", (VgsDef.FlatListItem.ItemHeight / 2));
		// `touchGridHelper` and `prefListener` are field initializers, so they are already set
		// when these constructor lines run, after `super(owner)` returns.
		grid = new TouchGrid<T>(this, touchGridHelper, tabledef);
		
		if (filterFileName != null) {
			// The filter definition is also loaded relative to the subclass, so each subclass
			// ships its own filter resource.
			toolbar = new TPB_Pref(this, JvPrefUtils.loadFromStream(getClass().getResourceAsStream(filterFileName)));
		} else {
			toolbar = new TPB_Pref(this, new DOPref());			
		}
		
		toolbar.addPrefListener(prefListener);
		
		setFillColor(Color.WHITE);
		setLayout(new BorderLayout());
		add(grid, BorderLayout.CENTER);
		
		setTPBChildToolBar(toolbar);
		setApp(true);
		setListenMediaReadEvent(true);
	}
	
	public boolean isSingleItemAutoClick() {
		return singleItemAutoClick;
	}

	public void setSingleItemAutoClick(boolean singleItemAutoClick) {
		this.singleItemAutoClick = singleItemAutoClick;
	}

	@Override
	protected void doInitialize() {
		super.doInitialize();
		
		// Puts input focus in the free-text field so typing starts a search filter at once.
		getToolbar().setFocusOnField("full-search");		
		
		addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1);
		addTool(pTitle, 6, 2, 1);		
	}
		
	/**
	 * Runs the search only when the toolbar has a media-search field and the read code is not the
	 * same text as the one already there, so reading the same card again does not search again.
	 */
	protected void doMediaRead(String mediaCode, String data, boolean isOnlyMediaCode, boolean success) {
		final DOPref.DOField mediaSearchField = toolbar.findField("media-search");
		if (mediaSearchField != null && !JvString.isSameText(mediaSearchField.DisplayValue.getString(), mediaCode)) {
			toolbar.getField("media-search").DisplayValue.setString(mediaCode);
			
			prefListener.applyClicked();			
		}
	}
	
	/**
	 * Subclasses build their request from the toolbar values here; `applyClicked` calls it before
	 * the grid resets.
	 */
	protected abstract void doInitSearchRequest();
	/**
	 * Returns one page of results; the grid calls it through the helper with a page position and
	 * page size.
	 */
	protected abstract SearchBridgeBean<T> doPerformeSearch(int pagePos, int recordPerPage);
	
	/**
	 * Routes grid callbacks to this panel's overridable hooks.
	 */
	private final transient ITouchGridHelper<T> touchGridHelper = new ITouchGridHelper<T>(){

		@Override
		public String getCellCustomValue(T doc, String fieldName, String defVal) {
			return TPB_SearchBase.this.getCellCustomValue(doc, fieldName, defVal);
		}

		@Override
		public Component getCellCustomComponent(T doc, String fieldName) {
			return TPB_SearchBase.this.getCellCustomComponent(doc, fieldName);
		}
		
		@Override
		public void rowClicked(TouchGridRow<T> row) {
			itemClicked(row.getDoc());
		}

		@Override
		public void dataLoaded(boolean used) {
			// `used` must be true as well, so a load the grid reports as unused never clicks a row
			// on its own.
			if (used && (grid.getRows().size() == 1) && singleItemAutoClick) {
				itemClicked(grid.getRows().get(0).getDoc());			
			}			
		}

		@Override
		public void checkedChanged() {}

		@Override
		public SearchBridgeBean<T> performeSearch(int pagePos, int recordsPerPage) {
			return doPerformeSearch(pagePos, recordsPerPage);
		}

		@Override
		public TouchGridRow<T> createRow(T doc) {
			return null;
		}

		@Override
		public LookupItem findCommonStatus(T doc) {
			return doFindCommonStatus(doc);
		}		
	};
	
	/**
	 * Listens to the filter toolbar and forwards its events to the panel's hooks.
	 */
	private class PrefAdapter extends JvHRObject implements IBoardPrefListener {

		public PrefAdapter(IvHR owner) {
			super(owner);
		}

		@Override
		public void applyClicked() {
			// The request is prepared before the reset, so the reload that follows already sees
			// the new criteria.
			doInitSearchRequest();
			grid.resetSearch();			
		}

		@Override
		public void customFieldClicked(JvPrefEditorBase.FieldBean fb) {
			customPrefFieldClicked(fb);
		}

		@Override
		public void refreshTools() {}

		@Override
		public void doneClicked(JvPrefEditorBase pref) {
			filterDoneClicked(pref);
		}

	}
	
	private final transient TPB_SearchBase<T>.PrefAdapter prefListener = new PrefAdapter(this);
	
	protected abstract void itemClicked(T doc);
	
	/**
	 * Default hook: no common status for any row.
	 */
	protected LookupItem doFindCommonStatus(T doc) {
		return null;
	};

	protected void customPrefFieldClicked(JvPrefEditorBase.FieldBean fb) {
	}

	protected void filterDoneClicked(JvPrefEditorBase pref) {
	}
	
	/**
	 * Default hook: the grid's own value is shown unchanged.
	 */
	protected String getCellCustomValue(final T doc, final String colId, final String defValue) {
		// call in derivative class
		return defValue;
	}
	
	public Component getCellCustomComponent(final T doc, final String colId) {
		// call in derivative class
		return null;
	}
	
	public String getFullText() {
		// Returns the toolbar value through `getNullString`.
		return toolbar.getField("full-search").DisplayValue.getNullString();
	}
	
	public void setFullText(String txt) {
		toolbar.getField("full-search").DisplayValue.setString(txt);
	}
	
	public String getMediaCode() {
		// `JvString.getNull` normalizes the stored media code before it is returned.
		return JvString.getNull(toolbar.getField("media-search").DisplayValue.getString());		
	}
	
	public void setMediaCode(String txt) {
		toolbar.getField("media-search").DisplayValue.setString(txt);		
	}
	
	public TPB_Pref getToolbar() {
		return toolbar;
	}
	
	/**
	 * Returns null for null input, for any character other than a digit or separator, or if the
	 * conversion throws. Otherwise it splits on slashes, so "12-34 .5" becomes "12/34//5", then
	 * "12/34/5", and that string goes to `stringToIntArray`.
	 */
	protected int[] soundsLikeCode(String text) {
		final String ALLOWED = "1234567890/";
		
		if (text == null) return null;
		
		text = text.replace('-', '/');
		text = text.replace('.', '/');
		text = text.replace(' ', '/');		

		// A single replace leaves one pair behind in a run of three: "1///2" becomes "1//2". The
		// loop repeats until no pair is left, giving "1/2".
		while (text.indexOf("//") >= 0) {
			text = text.replace("//", "/");	
		}
		
		for (int i = 0; i < text.length(); i++) {
			final char ch = text.charAt(i);
			if (ALLOWED.indexOf(ch) < 0) return null;			
		}
		
		try {
			return JvArray.stringToIntArray(text, "/");
		} catch (Throwable t) {
			return null;
		}		
	}
	
	@Override
	public void setTitle(String title) {
		super.setTitle(title);
		
		// Keeps the header title tool in step with the body title.
		pTitle.setTitle(title);
	}
}
