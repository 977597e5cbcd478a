/*
 * Type-ahead lookup panel for one entity type. It has a search field, an optional New button and a
 * scrolling result list. Every text change starts a SearchThread and records it as the current
 * search. The thread waits delayMsec, queries the full-text lookup service for entityType and the
 * text, and builds either result rows or a single no-match row. The current-search field is
 * checked twice without the lock and once more under the lock just before the list is replaced, so
 * a search overtaken by newer typing never shows its results. Clicking a result reports it to the
 * listener, and the New button asks the listener for a new item.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvFont;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.JvDBFieldNode;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_FullTextLookup;
import com.alvorio.ui.ProfilePicturePanel;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.ui.TaskPadScrollList;
import com.alvorio.vcl.IvChangeListener;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvChangeAdapter;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvDBLabel;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvTouchEdit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;

import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class EntityLookupPanel extends JvComponent {
  /**
   * Debounce delay: typing again within 200 ms replaces the current search before it queries the
   * service.
   */
  private final int delayMsec=200;

  private final JvComponent                                     pHeader = new JvComponent(this);
  private final TaskPadScrollList<TaskPadListItem>              pScroll = new TaskPadScrollList<TaskPadListItem>(this, TaskPadListItem.class);

  private final LookupItem                                      entityType;
  private final transient IEntityLookupListener                 listener;
  private final JvTouchEdit                                     txtSearch;
  /**
   * Volatile because SearchThread reads it without the lock, while writes go through the
   * synchronized setter and clearIfCurrent.
   */
  private transient volatile SearchThread                       searchThread = null;

  public EntityLookupPanel(IvHR owner, LookupItem entityType, boolean showNewButton, IEntityLookupListener listener) {
    super(owner);
    this.entityType = entityType;
    this.listener = listener;

    this.txtSearch = createSearchField(showNewButton);
    setFillColor(Color.WHITE);
    setPreferredSize(VgsDef.BoardBtn.ButtonSize*3, VgsDef.BoardBtn.ButtonSize*4);

    pHeader.setBorder(new MatteBorder(0,0,1,0, VgsDef.FlatListItem.BorderColor));
    pHeader.setLayout(new BorderLayout());
    pHeader.add(txtSearch, BorderLayout.CENTER);
    if (showNewButton) {
      pHeader.add(new NewButton(this), BorderLayout.WEST);
    }

    setLayout(new BorderLayout());
    add(pHeader, BorderLayout.NORTH);
    add(pScroll, BorderLayout.CENTER);
    txtSearch.addChangeListener(searchChangeAdapter);
    // Key events typed in the search field are also passed to the result list's key adapter.
    txtSearch.addKeyListener(pScroll.keyAdapter);
    txtSearch.setDefaultFocus(true);
  }

  private JvTouchEdit createSearchField(boolean showNewButton) {
    // Padding is four times ButtonMargin when the New button is shown and two times otherwise;
    // with a ButtonMargin of 5 that gives 20 or 10 on every side.
    int m = VgsDef.BoardBtn.ButtonMargin * (showNewButton ? 4 : 2);

    JvTouchEdit txt = new JvTouchEdit(this);
    VgsDef.Text.TextFieldFont.assignTo(txt);
    txt.setTransparent(true);
    txt.setTextHint(CFG.getLang().Common.Search.getText());
    txt.setBorder(new EmptyBorder(m,m,m,m));
    return txt;
  }

  @Override
  protected void doFirstPaint() {
    super.doFirstPaint();
    txtSearch.requestFocus();
  }

  private synchronized void setSearchThread(SearchThread searchThread) {
    this.searchThread = searchThread;
  }

  /**
   * Compare-and-clear under the same lock as setSearchThread. It returns false if a newer search
   * has replaced st, and otherwise resets the field to null so no search stays current.
   */
  private synchronized boolean clearIfCurrent(SearchThread st) {
    if (searchThread != st) {
      return false;
    }
    searchThread = null;
    return true;
  }

  private final transient IvChangeListener searchChangeAdapter=new JvChangeAdapter(this) {
    @Override
    public void changed(Object source, Object item) {
      // Each change starts a new thread. Older threads are not stopped; they drop their work when
      // the identity checks fail.
      SearchThread st = new SearchThread(txtSearch.getText());
      setSearchThread(st);
      st.start();
    }
  };

  private class SearchThread extends Thread {
    private final String searchText;

    public SearchThread(String searchText) {
      this.searchText = searchText;
    }

    @Override
    public void run() {
      // Example: typing "ab" then "abc" within 200 ms; the "ab" thread wakes, sees the "abc"
      // thread is current, and skips the service call.
      JvThreadUtils.sleep(delayMsec);
      if (this == searchThread) {
        DOCmd_FullTextLookup reqDO = new DOCmd_FullTextLookup();
        reqDO.Request.EntityType.setLkValue(entityType);
        reqDO.Request.FullText.setString(searchText);
        ArrayList<DOCmd_FullTextLookup.DOFTLookupItem> list = WsBO.fullTextLookup(reqDO).Answer.ItemList.getItems();

        // Checked again after the service call, so rows are not built for text that changed while
        // the call ran.
        if (this == searchThread) {
          ArrayList<TaskPadListItem> panels = new ArrayList<TaskPadListItem>();
          if (list.isEmpty()) {
            // An empty answer still replaces the list, with a single no-match row.
            panels.add(new NoMatchPanel(EntityLookupPanel.this));
          } else {
            for(DOCmd_FullTextLookup.DOFTLookupItem item : list) {
              panels.add(new ResultItemPanel(EntityLookupPanel.this, item));
            }
          }

          // The final check and the clear are atomic, so a search started just now cannot be lost
          // between the test and the list update.
          if (clearIfCurrent(this)) {
            pScroll.setItems(panels, true);
          }
        }
      }
    }
  }

  private class NoMatchPanel extends TaskPadListItem {
    /**
     * A centred label showing the language's no-match text in the subtitle colour.
     */
    private final JvLabel lbl = new JvLabel(this, CFG.getLang().Common.NoMatchFound.getText(), SwingConstants.CENTER);
    public NoMatchPanel(IvHR owner) {
      super(owner);
      setBorder(null);
      setLayout(new BorderLayout());
      add(lbl);
      VgsDef.Text.TitleFont.assignTo(lbl);
      lbl.setForeground(VgsDef.Text.SubTitleColor);
    }
  }

  private class ResultItemPanel extends TaskPadListItem {
    private final ProfilePicturePanel                   pIcon       = new ProfilePicturePanel(this);
    private final JvDBLabel                             lblItemName = new JvDBLabel(this);
    private final JvDBLabel                             lblItemCode = new JvDBLabel(this);
    private final DOCmd_FullTextLookup.DOFTLookupItem   item;

    public ResultItemPanel(IvHR owner, DOCmd_FullTextLookup.DOFTLookupItem item) {
      super(owner);
      this.item = item;
      setLayout(new BorderLayout());
      setBorder(new MatteBorder(0,0,1,0, VgsDef.FlatListItem.BorderColor));

      // The icon column is ItemHeight wide, with its height left at 0.
      pIcon.setPreferredSize(VgsDef.FlatListItem.ItemHeight, 0);
      pIcon.setIconName(item.IconName.getString());
      pIcon.setProfilePictureId(item.ProfilePictureId.getString());
      int m = VgsDef.BoardBtn.ButtonMargin * 2;
      JvComponent pText = new JvComponent(this);
      // The name is placed in cell (0,0) aligned to the bottom, and the code in cell (0,1) aligned
      // to the top.
      pText.setLayout(new JvGridLayout(1,2));
      pText.setBorder(new EmptyBorder(m,m,m,m));

      formatLabel(lblItemName, item.ItemName, VgsDef.Text.TitleFont, VgsDef.Text.TitleColor, SwingConstants.BOTTOM);
      pText.add(JvGridLayout.encode(0,0,1,1), lblItemName);

      formatLabel(lblItemCode, item.ItemCode, VgsDef.Text.SubTitleFont, VgsDef.Text.SubTitleColor, SwingConstants.TOP);
      pText.add(JvGridLayout.encode(0,1,1,1), lblItemCode);

      add(pIcon, BorderLayout.WEST);
      add(pText, BorderLayout.CENTER);
    }

    /**
     * Binds the label to the item's field node, styles it and returns the same label.
     */
    private JvDBLabel formatLabel(JvDBLabel lbl, JvDBFieldNode field, JvFont font, Color color, int valign) {
      lbl.setField(field);
      lbl.setVerticalAlignment(valign);
      lbl.setForeground(color);
      font.assignTo(lbl);
      return lbl;
    }

    /**
     * Passes this row's lookup item to the listener; nothing happens without a listener.
     */
    @Override
    protected void doClick() {
      if (listener != null) {
        listener.done(item);
      }
    }
  }

  private class NewButton extends JvAppleBtn {
    public NewButton(IvHR owner) {
      super(owner);
      setPreferredSize(VgsDef.FlatListItem.ItemHeight, 0);
      setIconName("font-awesome-\uf067");
      setIconSize(VgsDef.FlatListItem.ItemHeight/2);
    }

    @Override
    protected void doClick() {
      // The base click handling runs first, then the listener is asked for a new item.
      super.doClick();
      if (listener != null) {
        listener.newItem();
      }
    }
  }
}
