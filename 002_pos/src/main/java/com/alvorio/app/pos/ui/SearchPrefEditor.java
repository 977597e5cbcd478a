/*
 * Preference editor that searches as the user types. Each edit starts a background SearchThread
 * that runs the subclass's performSearch and then passes the answer to the Swing event thread.
 * There, handleResults fills a ResultPanel, which is shown below the search field. The thread
 * field marks the latest search and answers from any other thread are dropped, so only the panel
 * for the current text appears. Clicking an ItemPanel writes its id and name into the edited
 * field's stored and display values and slides the enclosing TPB_Pref back.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvFont;
import com.alvorio.cl.JvMultiLang;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.library.CFG;
import com.alvorio.ui.TPB_Pref;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvChangeAdapter;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvImageCache;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvRoundPanel;
import com.alvorio.vcl.JvTouchEdit;
import com.alvorio.vcl.JvWaitGlass;
import com.alvorio.vcl.pref.JvPrefEditorBase;
import com.alvorio.vcl.pref.JvPrefFieldCategory;

import java.awt.Color;
import java.awt.Component;

import javax.swing.border.EmptyBorder;

public abstract class SearchPrefEditor<T extends DOCmdBase> extends JvPrefEditorBase {

  private final JvTouchEdit txtSearch = new JvTouchEdit(SearchPrefEditor.this);
  private final JvWaitGlass pWait = new JvWaitGlass(SearchPrefEditor.this);
  /**
   * Result panel currently shown, or null; freed on the next text change.
   */
  private JvComponent pResult = null;

  /**
   * Most recent search thread, compared by identity to drop answers from superseded searches.
   * Earlier threads are not stopped: they finish performSearch and their answer is ignored.
   */
  @SuppressWarnings("rawtypes")
  private transient SearchThread thread = null;

  public SearchPrefEditor(IvHR owner, JvPrefEditorBase parentPref, DOPref.DOField field) {
    super(owner, parentPref, field);

    setBorder(new EmptyBorder(VgsDef.BoardBtn.ButtonMargin, VgsDef.BoardBtn.ButtonMargin, VgsDef.BoardBtn.ButtonMargin, VgsDef.BoardBtn.ButtonMargin));
    setLayout(new JvBlockLayout());

    JvPrefFieldCategory lblTitle = new JvPrefFieldCategory(SearchPrefEditor.this, JvMultiLang.translate(CFG.getLang(), field.Title.getString(), new String[0]));
    lblTitle.setBorder(new EmptyBorder(6, 12, 6, 0));
    add(lblTitle);

    add(txtSearch);
    VgsDef.Text.TextFieldFont.assignTo(txtSearch);
    txtSearch.setTextHint(CFG.getLang().Common.Search.getText());

    // The wait indicator is set up once here but added to the editor only while a search is
    // pending.
    pWait.setPreferredSize(0, VgsDef.BoardBtn.ButtonSize);
    pWait.setBackground(new Color(0, 0, 0, 0));
    pWait.setForeground(Color.BLACK);

    // Fires on every edit, so each keystroke starts its own search thread.
    txtSearch.addChangeListener(new JvChangeAdapter(SearchPrefEditor.this) {
      @Override
      public void changed(Object source, Object item) {
        searchTextChanged();
      }
    });
  }

  /**
   * Called on the background search thread with non-empty text, so it must not touch Swing
   * components.
   */
  protected abstract T performSearch(String fullText);

  /**
   * Called on the event thread for the current search only, and fills pResult, for example through
   * addItem.
   */
  protected abstract void handleResults(T answer, ResultPanel pResult);

  @Override
  protected void doActivate() {
    super.doActivate();
    txtSearch.setDefaultFocus(true);
  }

  /**
   * Each text change discards the shown results. Empty text clears both field values, hides the
   * wait indicator and sets thread to null, so any search still running drops its answer.
   */
  private synchronized void searchTextChanged() {
    if (pResult != null) {
      pResult.free();
      pResult = null;
    }

    String fullText = JvString.getNull(txtSearch.getText());
    if (fullText == null) {
      thread = null;
      pWait.stopAnimation();
      remove(pWait);
      getField().StoredValue.setString(null);
      getField().DisplayValue.setString(null);
    }
    else {
      pWait.startAnimation();
      // If pWait is already present from a pending search, add moves it to the end instead of
      // adding a second copy, because Swing first removes a child from its current parent.
      add(pWait);
      // Replacing thread before start makes every older thread's answer fail the identity checks.
      thread = new SearchThread(fullText);
      thread.start();
    }
    revalidate();
    repaint();
  }

  /**
   * Swaps the wait indicator for pResult, which then becomes the panel freed by the next text
   * change.
   */
  @SuppressWarnings("rawtypes")
  private synchronized void searchEnd(SearchPrefEditor.SearchThread thread, JvComponent pResult) {
    // Only the latest search's panel is shown.
    if (thread == this.thread) {
      pWait.stopAnimation();
      remove(pWait);
      this.pResult = pResult;
      add(pResult);
      revalidate();
      repaint();
    }
  }

  @SuppressWarnings("rawtypes")
  private class SearchThread extends Thread {

    private final String fullText;

    public SearchThread(String fullText) {
      this.fullText = fullText;
      setName(getClass().getName());
    }

    @Override
    public void run() {
      // performSearch runs on this background thread; the results are built and shown on the
      // Swing event thread.
      final T ans = performSearch(fullText);
      JvThreadUtils.eventQueueInvokeLater(new Runnable() {
        @Override
        public void run() {
          // Here thread is the editor's field, so a search superseded while performSearch ran
          // builds no panel and calls no handler.
          if (thread == SearchThread.this) {
            ResultPanel pResult = new ResultPanel(SearchPrefEditor.this, getField());
            handleResults(ans, pResult);
            searchEnd(SearchThread.this, pResult);
          }
        }
      });
    }
  }

  /**
   * One clickable search hit; it keeps the id to hand back on click and shows the icon, name and
   * code.
   */
  public static class ItemPanel extends TaskPadListItem {

    private final JvLabel lblIcon = createLabel(null, null, JvLabel.CENTER, JvLabel.CENTER);
    private final JvLabel lblName = createLabel(VgsDef.Text.TitleFont, VgsDef.Text.TitleColor, JvLabel.LEFT, JvLabel.BOTTOM);
    private final JvLabel lblCode = createLabel(VgsDef.Text.SubTitleFont, VgsDef.Text.SubTitleColor, JvLabel.LEFT, JvLabel.TOP);

    private final ResultPanel pResult;
    private final String id;

    public ItemPanel(ResultPanel pResult, String id, String name, String code, String iconName) {
      super(pResult);
      this.pResult = pResult;
      this.id = id;

      setLayout(new JvGridLayout(10, 2));
      add(JvGridLayout.encode(0, 0, 1, 2), lblIcon);
      add(JvGridLayout.encode(1, 0, 9, 1), lblName);
      add(JvGridLayout.encode(1, 1, 9, 1), lblCode);

      lblIcon.setIcon(JvImageCache.getIcon(iconName, VgsDef.FlatListItem.IconSize));
      lblName.setText(name);
      lblCode.setText(code);
    }

    /**
     * A null font or colour leaves the label's default in place.
     */
    private JvLabel createLabel(JvFont font, Color color, int hAlign, int vAlign) {
      JvLabel lbl = new JvLabel(ItemPanel.this);
      lbl.setHorizontalAlignment(hAlign);
      lbl.setVerticalAlignment(vAlign);
      if (font != null)
        font.assignTo(lbl);
      if (color != null)
        lbl.setForeground(color);
      return lbl;
    }

    @Override
    protected void doClick() {
      // Passes the displayed name text, so the field's display value becomes exactly what the row
      // showed.
      pResult.itemClicked(id, lblName.getText());
    }
  }

  public static class ResultPanel extends JvRoundPanel {

    private final JvComponent content = new JvComponent(ResultPanel.this);
    private final DOPref.DOField field;

    public ResultPanel(IvHR owner, DOPref.DOField field) {
      super(owner);
      this.field = field;
      setBorder(new EmptyBorder(VgsDef.BoardBtn.ButtonMargin, 0, 0, 0));
      setContent(content);
      content.setLayout(new JvBlockLayout());
    }

    public void addItem(String id, String name, String code, String iconName) {
      content.add(new ItemPanel(ResultPanel.this, id, name, code, iconName));
    }

    /**
     * Walks up the parent chain to the nearest TPB_Pref, slides it back, then writes id to
     * StoredValue and name to DisplayValue. If no TPB_Pref encloses this panel, the click changes
     * nothing.
     */
    public void itemClicked(String id, String name) {
      for (Component comp = ResultPanel.this; comp != null; comp = comp.getParent()) {
        if (comp instanceof TPB_Pref) {
          TPB_Pref tpb = (TPB_Pref) comp;
          tpb.slideBack();

          field.StoredValue.setString(id);
          field.DisplayValue.setString(name);

          break;
        }
      }
    }
  }
}
