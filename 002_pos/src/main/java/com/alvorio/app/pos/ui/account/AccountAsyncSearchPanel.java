/*
 * Shows account search results as a scrolling list that loads further pages in the background
 * while the user scrolls. startSearch resets paging and starts a SearchThread, which calls the
 * account search service and hands the results to renderResult on the event queue. An empty or
 * single-hit first page skips the list and goes straight to the listener. The scroll listener and
 * the worker threads share reqDO and the volatile loading and moreToLoad flags, and every listener
 * callback is posted to the event queue.
 */
package com.alvorio.app.pos.ui.account;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Account;
import com.alvorio.ticket.dataobject.DOAccountRef;
import com.alvorio.ui.TaskPadCodeItem;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvChangeAdapter;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.JvWaitGlass;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

public class AccountAsyncSearchPanel extends JvComponent
{
	private final JvComponent pList=new JvComponent(this);
	private final JvTouchScrollPane pScroll=new JvTouchScrollPane(this,pList);
	private final WaitItemPanel pWaitItem=new WaitItemPanel(this);
	
	private final int maxVisibleItems;
	private final int queryPageCount;
	private final transient IAccountSearchListener listener;
	
	/**
	 * Index in pList of the highlighted item; handleKeyEvent only moves it between account items,
	 * never onto the wait item.
	 */
	private int idxAccountSel=0;
	/**
	 * Worker threads write these flags and the scroll callback reads them; loading blocks a second
	 * page request while one is still running.
	 */
	private volatile boolean loading=false;
	private volatile boolean moreToLoad=false;
	
	DOCmd_Account.DORequest.DOSearchRequest reqDO=null;
	
	public AccountAsyncSearchPanel(IvHR owner,int maxVisibleItems,int queryPageCount,IAccountSearchListener listener) 
    {
	    super(owner);
	    
	    this.listener=listener;
	    this.maxVisibleItems=maxVisibleItems;
	    this.queryPageCount=queryPageCount;
	    
	    setLayout(new BorderLayout());
	    add(pScroll);
	    
	    pList.setLayout(new JvBlockLayout());
	    pList.add(pWaitItem);
	    
	    recalcPreferredSize();
	    
	    pScroll.addOffsetListener(new JvChangeAdapter(this)
	    {
	    	@Override
	    	public void changed(Object source,Object item)
	    	{
	    		// Any change of the scroll offset lands here, so loading is set before the thread
	    		// starts; otherwise further scroll events could request the same next page twice.
	    		if (moreToLoad&&!loading)
	    		{
	    			loading=true;
	    			pList.add(pWaitItem);
	    			reqDO.PagePos.inc(1);
	    			fireResizeNeeded();
	    			
	    			JvThreadUtils.run(new SearchThread());
	    		}
	    	}
	    });
    }
	
	private void recalcPreferredSize()
	{
		Insets insets=getInsets();
		// The height covers the items shown, with the wait item counted, capped at
		// maxVisibleItems; for example, 12 rows with a cap of 8 give eight item heights plus the
		// top and bottom insets.
		setPreferredSize(0,VgsDef.FlatListItem.ItemHeight*Math.min(pList.getComponentCount(),maxVisibleItems)+insets.top+insets.bottom);
	}
	
	public void startSearch(DOCmd_Account.DORequest.DOSearchRequest reqDO)
	{
		this.reqDO=reqDO;
		
		// Paging restarts at page 1 with queryPageCount records per page, and later scroll loads
		// keep advancing this same reqDO.
		reqDO.PagePos.setInt(1);
		reqDO.RecordPerPage.setInt(queryPageCount);
		
		JvThreadUtils.run(new SearchThread());
	}
	
	public DOAccountRef findSelItem()
	{
		if (pList.getComponentCount()>0)
		{
			// Gives null while only the wait item is showing, because it is not an account item.
			Component pSel=pList.getComponent(idxAccountSel);
			
			if (pSel instanceof AccountListItemPanel)
				return ((AccountListItemPanel)pSel).accountRef;
		}
		
		return null;
	}
	
	public void handleKeyEvent(KeyEvent e)
	{
		int idxSelNew=idxAccountSel;
		if (e.getKeyCode()==KeyEvent.VK_UP)			
		{
			if (idxSelNew>0)
				idxSelNew--;
			
			// The offset is zero or negative as the content moves up; if the new row's top would
			// sit above the view, the offset is set so that row starts at the top.
			if (VgsDef.FlatListItem.ItemHeight*idxSelNew+pScroll.getOffsetY()<0)
				pScroll.setOffsetY(VgsDef.FlatListItem.ItemHeight*-idxSelNew);
		}
		else if (e.getKeyCode()==KeyEvent.VK_DOWN)
		{
			if (idxSelNew<pList.getComponentCount()-1)
				idxSelNew++;
			
			int h=getInnerRect().height;
			// Example with item height 50, view height 200, offset 0 and a move to index 4: the
			// row's bottom at 250 exceeds 200, so the offset becomes -50 and the row ends at the
			// view's lower edge.
			if (VgsDef.FlatListItem.ItemHeight*(idxSelNew+1)>h-pScroll.getOffsetY())
				pScroll.setOffsetY(-(VgsDef.FlatListItem.ItemHeight*(idxSelNew+1)-h));
		}
			
		if (idxSelNew!=idxAccountSel)
		{
			Component pOld=pList.getComponent(idxAccountSel);
			Component pNew=pList.getComponent(idxSelNew);
			
			// A move onto the wait item at the end of the list is ignored, and the selection stays
			// where it was.
			if (pOld instanceof AccountListItemPanel&&pNew instanceof AccountListItemPanel)
			{
				((AccountListItemPanel)pOld).setSelected(false);
				
				((AccountListItemPanel)pNew).setSelected(true);
				
				idxAccountSel=idxSelNew;
			}
		}
	}
	
	private void renderResult(ArrayList<DOAccountRef> list)
	{
		pList.remove(pWaitItem);
		
		for(DOAccountRef account:list)
		{
			AccountListItemPanel item=new AccountListItemPanel(this,account,true);
			pList.add(item);
			
			// Once the wait item is removed, the first account added to an empty list is selected;
			// later pages append items without changing the selection.
			if (pList.getComponentCount()==1)
			{
				idxAccountSel=0;
				item.setSelected(true);
			}
		}
		
		recalcPreferredSize();
		
		fireResizeNeeded();
	}
	
	private void fireOnError(String msg)
	{
		JvThreadUtils.eventQueueInvokeLater(new Thread()
		{
			@Override
			public void run()
			{
				if (listener!=null)
					listener.onError(msg);
			}
		});
	}
	
	private void fireItemClicked(DOAccountRef accountRef)
	{
		JvThreadUtils.eventQueueInvokeLater(new Thread()
		{
			@Override
			public void run()
			{
				if (listener!=null)
					listener.itemClicked(accountRef);
			}
		});
	}
	
	private void fireResizeNeeded()
	{
		JvThreadUtils.eventQueueInvokeLater(new Thread()
		{
			@Override
			public void run()
			{
				if (listener!=null)
					listener.resizeNeeded();
			}
		});
	}
	
	private class SearchThread extends Thread
	{
		public SearchThread() 
        {
			setName(getClass().getSimpleName());
			setDaemon(true);
        }

		@Override
		public void run()
		{
			loading=true;

			DOCmd_Account.DOAnswer.DOSearchAnswer ansDO;

			try
			{
				ansDO=WsBO.account_Search(reqDO);
				
				// Example with 45 records and 20 per page: after page 2, 45 > 40, so more remain;
				// after page 3, 45 > 60 fails and scrolling stops loading.
				moreToLoad=(ansDO.TotalRecordCount.getInt()>reqDO.PagePos.getInt()*reqDO.RecordPerPage.getInt());
				
				// Any later page is rendered even when it is empty, so that its wait item is
				// removed.
				if (ansDO.AccountList.getSize()>1||reqDO.PagePos.getInt()>1)
				{
					JvThreadUtils.eventQueueInvokeLater(new Thread()
					{
						@Override
						public void run()
						{
							renderResult(ansDO.AccountList.getItems());
						}
					});
				}
				else
				{
					// On the first page, no result is an error and a single result is picked directly
					if (reqDO.PagePos.getInt()==1)
					{
						if (ansDO.AccountList.isEmpty())
							fireOnError(CFG.getLang().Account.AccountNotFound.getText());
						else if (ansDO.AccountList.getSize()==1)
							fireItemClicked((DOAccountRef)ansDO.AccountList.getItem(0));
					}
				}
			}
			catch (Throwable t)
			{
				// A failed later page is requested again on the next load.
				if (reqDO.PagePos.getInt()>1)
					reqDO.PagePos.setInt(reqDO.PagePos.getInt()-1);
				fireOnError(JvUtils.getErrorMessage(t));
				return;
			}
			finally
			{
				// The flag is reset on failure too, so that the next scroll event can try again.
				loading=false;
			}
		}
	}
	
	private class WaitItemPanel extends TaskPadListItem
	{
		private final JvWaitGlass pWait=new JvWaitGlass(this);
		
		public WaitItemPanel(IvHR owner) 
        {
	        super(owner);
	        
	        setSelectOnMouseDown(false);
	        
	        setLayout(new BorderLayout());
	        add(pWait);
	        
	        pWait.setBackground(Color.WHITE);
	        pWait.setForeground(Color.BLACK);
	        
	        pWait.startAnimation();
        }
	}
	
	private class AccountListItemPanel extends TaskPadCodeItem
	{
		private final DOAccountRef accountRef;
		
		public AccountListItemPanel(IvHR owner,DOAccountRef accountRef,boolean selectable) 
        {
	        super(owner,accountRef.IconName.getString(),accountRef.ProfilePictureId.getString(),accountRef.AccountCode.getString(),accountRef.DisplayName.getString());
	        
	        this.accountRef=accountRef;
	        
	        setSelectOnMouseDown(selectable);
	        // A non-selectable item gets the header colour, but this panel only creates selectable
	        // items.
	        setBackground(selectable?Color.WHITE:VgsDef.FlatListItem.HeaderColor);
        }
		
		@Override
		protected void doClick()
		{
			super.doClick();
			fireItemClicked(accountRef);
		}
	}
	
	public interface IAccountSearchListener
	{
		void onError(String msg);
		void itemClicked(DOAccountRef accountRef);
		void resizeNeeded();
	}
}
