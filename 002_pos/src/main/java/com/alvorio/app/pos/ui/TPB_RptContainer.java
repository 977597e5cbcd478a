/*
 * Report host screen in which a slidable panel shows a placeholder, the active report body or that
 * body's advanced filter panel. The task pad holds the date-range, refresh, filter-detail and
 * data/chart tab tools. setActiveBody builds a report body class through reflection, swaps its
 * filter detail and tabs into the tools and starts a load. Loads run on dataLoader threads, which
 * copy the From and To days into the body's request and call doLoadData; a sequence number lets a
 * newer load take the place of a stale one. Once a report is active, changing either date,
 * refreshing or switching report reloads it.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvDateUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.forms.FrmMain;
import com.alvorio.framework.FwkChart;
import com.alvorio.framework.FwkCommon;
import com.alvorio.library.CFG;
import com.alvorio.ui.BoardPopup;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.ui.TaskPadTabButton;
import com.alvorio.vcl.IvChangeListener;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvCalendar;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvSlidablePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.lang.reflect.Constructor;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.SwingConstants;

public class TPB_RptContainer extends TaskPadBody
{
    public final JvSlidablePanel pContainer;
    /**
     * Stays null until the first setActiveBody; refreshTabSelection uses this null to hide the
     * date and refresh tools.
     */
    public RptBaseBody pActiveBody = null;
    private TabButton tabData = null;        
    private TabButton tabChart = null;
    private RefreshAction aRefresh = new RefreshAction(this);
    /**
     * aDateFrom is initialised before aDateTo, which the DateFromAction constructor has to work
     * around.
     */
    private final DateFromAction aDateFrom = new DateFromAction(this);
    private final DateToAction aDateTo = new DateToAction(this);
            
    public TPB_RptContainer(IvHR owner)
    {
        super(owner);
        addRequiredFramework(new String []{FwkChart.class.getSimpleName(), FwkCommon.class.getSimpleName()});
        pContainer = new JvSlidablePanel(this);
                        
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(pContainer);
        JvComponent emptyBody = new JvComponent(null);
        emptyBody.setLayout(new BorderLayout());
        emptyBody.setFillColor(Color.white);
        // Placeholder shown until a report is chosen.
        JvLabel lbl = new JvLabel(this, "Please, select a report from the list");
        VgsDef.Text.TitleFont.assignTo(lbl);
        lbl.setForeground(VgsDef.Text.TitleColor);
        lbl.setHorizontalAlignment(SwingConstants.CENTER);
        lbl.setVerticalAlignment(SwingConstants.TOP);
        emptyBody.add(lbl);
        pContainer.setContent(emptyBody);
                
        addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1);
        addTool(new JvAppleBtn(this, aRefresh), 1, 4, 1);
        addTool(new JvAppleBtn(this, aDateTo), 2, 4, 1);
        addTool(new JvAppleBtn(this, aDateFrom), 2, 4, 1);
        setTPBChild(new TPB_RptList(this));
        // With no active body yet, this only hides the date and refresh tools.
        refreshTabSelection();
    }
    
    /**
     * Does nothing when the panel already shows an instance of exactly clazz. Otherwise it builds
     * the body through its (IvHR, TPB_RptContainer) constructor, which may be non-public, passing
     * this as both arguments. The old filter detail and both tab buttons are removed and recreated
     * for the new body, so the tools never point at panels of an earlier report. Any failure is
     * printed and rethrown as RuntimeException.
     */
    public void setActiveBody(Class<? extends RptBaseBody> clazz)
    {
        Component active = pContainer.getContent();
        if (active == null || active.getClass() != clazz)
        {
            try
            {
                Constructor<? extends RptBaseBody> ctor =clazz.getDeclaredConstructor(IvHR.class, TPB_RptContainer.class);
                ctor.setAccessible(true);                
                RptBaseBody newBody = ctor.newInstance(this, this);

                if (pActiveBody != null)
                    removeTool(pActiveBody.getFilterDetail());
                pActiveBody = newBody;
                
                // The loader takes pActiveBody when it is created, so the field must be assigned
                // before this call.
                refreshData();
                pContainer.slide(newBody, JvSlidablePanel.AnimationEffect.R2L);
                addTool(pActiveBody.getFilterDetail(), 5, 2, 1);   
                if (tabChart!= null)
                    removeTool(tabChart);
                tabChart = new TabButton(this, "Chart", "chart.png", newBody.getChartPanel());
                addTool(tabChart, 1, 2, 3);
                if (tabData != null)
                    removeTool(tabData);
                tabData = new TabButton(this,    "Data","data.png" , newBody.getDataPanel());
                addTool(tabData, 1, 2, 3);
                refreshTabSelection();
            }
            catch(Exception e)
            {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
    }
    
    /**
     * loadLock makes loads run one at a time, and loadSeq counts the loads started so far so that
     * a queued loader can tell whether a newer load has been requested.
     */
    private final Object loadLock = new Object();
    private volatile int loadSeq = 0;
    
    /**
     * The field initializers run on the creating thread, so body and seq are fixed when
     * refreshData builds the loader. For example, two quick refreshes create loaders 1 and 2; if
     * loader 2 takes the lock first, loader 1 later finds 1 != 2 and returns without loading.
     */
    private class dataLoader extends Thread
    {
        private final RptBaseBody body = pActiveBody;
        private final int seq = ++loadSeq;
        
        @Override
        public void run()
        {
            synchronized (loadLock)
            {
                if (seq != loadSeq)
                    return;
                // The dates are read when the loader runs, not when it was created.
                body.saleSummaryREQ.Request.DateFrom.setCalendar(aDateFrom.getDay());
                body.saleSummaryREQ.Request.DateTo.setCalendar(aDateTo.getDay());
                body.doLoadData();            
                // If a newer load started during doLoadData, the indicator is left on for that
                // newer load to turn off.
                if (seq == loadSeq)
                    setLoading(false);
            }
        }
    }
    
    private AdvFilterAction aAdvFilter = new AdvFilterAction(this);
    
    private class AdvFilterAction extends JvAction
    {
        public AdvFilterAction(IvHR owner)
        {
            super(owner);
            setCaption(CFG.getLang().Common.AdvFilters.getText());
            setIconName("font-awesome-\uf078");
        }
        
        @Override
        public void execute(ActionEvent e)
        {
            // Reports without a filter panel ignore this action; otherwise it toggles the panel.
            if (pActiveBody.getFilterPanel() != null)
            {            
                if (isAdvFilterOpen())
                    closeAdvFilter();
                else
                    openAdvFilter();
            }
        }    
    }
         
    public void openAdvFilter()
    {
        // The icon is switched even when the panel is already open, but the slide runs only if the
        // panel is not shown yet.
        aAdvFilter.setIconName("font-awesome-\uf077");
        if (!isAdvFilterOpen())
            pContainer.slide(pActiveBody.getFilterPanel(), JvSlidablePanel.AnimationEffect.T2B);
    }
    
    public void closeAdvFilter()
    {
        // Slides back to the report body only when a filter panel exists and is currently showing.
        if (pActiveBody.getFilterPanel() != null)
        {
            aAdvFilter.setIconName("font-awesome-\uf078");
            if (isAdvFilterOpen())
                pContainer.slide(pActiveBody, JvSlidablePanel.AnimationEffect.B2T);
        }
    }
    
    public boolean isAdvFilterOpen()
    {
        // Identity check: the filter is open only when the panel's content is exactly the active
        // body's filter panel.
        return pContainer.getContent() == pActiveBody.getFilterPanel();
    }
    
    private class RefreshAction extends JvAction
    {
        public RefreshAction(IvHR owner)
        {
            super(owner);
            setIconName("font-awesome-\uf021");
        }
        
        @Override
        public void execute(ActionEvent e)
        {
            applyFilter();
        }    
    }    
    
    private void applyFilter()
    {
        // The filter panel is closed first so the refreshed data appears in the body, and then a
        // new load starts.
        closeAdvFilter();
        refreshData();
    }
    
    protected void refreshData()
    {
        // The indicator is switched on by the calling thread; it is switched off by the dataLoader
        // that still holds the newest sequence number.
        setLoading(true);
        new dataLoader().start();
    }
        
    /**
     * Switches the active body's inner content to its data or chart panel. Auto-select is off, so
     * the selected state comes only from refreshTabSelection, based on what the body really shows.
     */
    private class TabButton extends TaskPadTabButton
    {
        private Component content;
        
        public TabButton(IvHR owner, String title, String iconName, Component content)
        {
            super(owner, null);
            this.content = content;
            setText(title);
            setIconName(iconName);
            setAutoSelect(false);
        }

        protected void doClick()
        {
            pActiveBody.setContent(content);
            refreshTabSelection();
        }
    }
    
    protected void refreshTabSelection()
    {
        if(pActiveBody != null)
        {
            // Each tab counts as selected when the body's current content is that tab's panel.
            tabData.setSelected(pActiveBody.getContent() == pActiveBody.getDataPanel());
            tabChart.setSelected(pActiveBody.getContent() == pActiveBody.getChartPanel());
        }
        aDateFrom.setVisible(pActiveBody != null);
        aDateTo.setVisible(pActiveBody != null);
        aRefresh.setVisible(pActiveBody != null);
        refreshTools();
    }    
    
    /**
     * Date tool with a calendar popup; a null day shows "(not set)", and setting a day reloads the
     * active report.
     */
    private class DateBaseAction extends JvAction implements IvChangeListener
    {
        private final JvCalendar cal = new JvCalendar(this);
        
        private final String label;
        private Calendar day = null;
        
        public DateBaseAction(IvHR owner, String label)
        {
            super(owner);
            this.label = label;
            putValue("ICONNAME", "calendar.png");
            cal.setPreferredSize(new Dimension(VgsDef.BoardBtn.ButtonSize * 4, VgsDef.BoardBtn.ButtonSize * 4));
            cal.addDayClickListener(this);
            refreshCaption();
        }

        @Override
        public void execute(ActionEvent e)
        {
            // Opens the calendar on the stored day so the popup starts at the current choice.
            if (day != null)
            {
                cal.setDate(day);
                cal.setActiveMonth(day);
            }
            BoardPopup.popup(e, cal);
        }    

        @Override
        public void changed(Object source, Object item)
        {
            // Called on a day click: it hides the main form's dark layer and stores a clone of the
            // calendar's date, so later changes in the widget don't alter the stored day.
            FrmMain.getInstance().hideDarkLayer();
            setDay((Calendar) cal.getDate().clone());
        }    
        
        protected void refreshCaption()
        {
            String s = "(not set)";
            if (day != null)
                s = JvDateUtils.format(day, VgsDef.ShortDateFormat);
            // The caption reads the label plus the short date, for example "From: " followed by
            // the formatted day.
            putValue(NAME, label + ": " + s);
        }

        public Calendar getDay()
        {
            return day;
        }

        public void setDay(Calendar day)
        {
            this.day = day;
            refreshCaption();
            if (pActiveBody != null)
                refreshData();
        }        
    }
    
    private class DateFromAction extends DateBaseAction
    {
        public DateFromAction(IvHR owner)
        {
            super(owner, "From");
            // The default From day is today at reset time minus one week.
            Calendar c = JvDateUtils.resetTime(new GregorianCalendar());
            c.add(Calendar.WEEK_OF_MONTH, -1);
            // Calls the base setDay rather than the override because aDateTo is not yet assigned
            // while the field initializers run; the base version also skips the reload because
            // pActiveBody is still null.
            super.setDay(c);
        }
        
        /**
         * Keeps From no later than To by dragging To along: if From is set to the 20th while To is
         * the 15th, To becomes the 20th as well. To's own override then finds From equal, not
         * greater, so the two don't keep calling each other. Each setDay reloads an active report,
         * so this case starts two loads.
         */
        @Override
        public void setDay(Calendar day)
        {
            super.setDay(day);
            if ((aDateTo.getDay() != null) && (aDateTo.getDay().compareTo(day) < 0))
                aDateTo.setDay(day);
        }                
    }
    
    private class DateToAction extends DateBaseAction
    {
        public DateToAction(IvHR owner)
        {
            super(owner, "To");
            // The default To day is today at reset time.
            super.setDay(JvDateUtils.resetTime(new GregorianCalendar()));
        }
        
        @Override
        public void setDay(Calendar day)
        {
            super.setDay(day);
            if ((aDateFrom.getDay() != null) && (aDateFrom.getDay().compareTo(day) > 0))
                aDateFrom.setDay(day);
        }        
    }
}
