/*
 * Shows the categories under a given root as a scrolling list and hands the one the user taps to a
 * listener. The constructor sets up the list, marks the pad as loading and requests the category
 * tree asynchronously. The lazy listener clears the loading state and walks the tree, adding one
 * row per category labelled with its full path. Tapping a row navigates back and then passes that
 * row's category to the search listener. doInitialize adds a back button and a header title to the
 * toolbar.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.entity.dataobject.DOEnt_Category;
import com.alvorio.entity.dataobject.DOEnt_Category.DOCategory;
import com.alvorio.library.CFG;
import com.alvorio.library.LazyListener;
import com.alvorio.library.OC;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvTouchScrollPane;

import java.awt.BorderLayout;

public class TPB_CategoryPickup extends TaskPadBody
{
    private final HeaderTitle headerTitle = new HeaderTitle( this, CFG.getLang().Category.Category.getText() );
    private final JvTouchScrollPane pScrollPanel = new JvTouchScrollPane( this, new JvComponent( this ) );

    /**
     * May be null; clicks then only navigate back.
     */
    private final transient ISearchListener<DOCategory> searchListener;

    public TPB_CategoryPickup( IvHR owner, String rootCategoryId, ISearchListener<DOCategory> searchListener )
    {
        super( owner );
        this.searchListener = searchListener;
        this.getContentPane().setLayout( new BorderLayout() );
        this.getContentPane().add( pScrollPanel );
        this.pScrollPanel.getContent().setLayout( new JvBlockLayout() );
        this.setLoading( true );
        // categoryTreeLazyAdapter is declared further down, but field initializers run before the
        // constructor body, so it is already assigned when passed here.
        OC.getLazy( DOEnt_Category.class, rootCategoryId, categoryTreeLazyAdapter );
    }

    @Override
    protected void doInitialize()
    {
        super.doInitialize();
        this.addTool( new JvAppleBtn( this, aBackAction ), 1, 2, 1 );
        // The title fills the columns left after the back button and the outer margins.
        this.addTool( headerTitle, this.getTaskPad().getCols() - 2, 2, 1 );
    }

    private final transient LazyListener<DOEnt_Category> categoryTreeLazyAdapter = new LazyListener<DOEnt_Category>()
    {

        @Override public void lazyReturn( DOEnt_Category obj, Throwable error )
        {
            // Loading is cleared before the error check, so it is turned off on the error path
            // too.
            TPB_CategoryPickup.this.setLoading( false );
            if ( error != null )
            {
                JvUtils.rethrow( error );
            }
            // Starting with an empty name gives top-level rows no separator; the root category
            // itself gets no row.
            recursiveFillCategories( obj.Category, "" );
        }

    };

    /**
     * Pre-order, depth-first: each child's row is added before its descendants' rows. For example,
     * root → A → B yields rows "A" then "A", separator, "B".
     */
    private void recursiveFillCategories( final DOCategory parentCategory, final String parentCategoryName )
    {
        for ( final DOCategory childCategory : parentCategory.CategoryList.getItems() )
        {
            String recursiveName = JvString.getEmpty( parentCategoryName );
            if ( recursiveName.length() > 0 )
            {
                // The separator goes only between path parts, never before the first.
                recursiveName += " \ufffd ";
            }
            recursiveName += childCategory.CategoryName.getString();
            this.pScrollPanel.getContent().add( new CategoryItemPanel( this, childCategory, recursiveName ) );
            recursiveFillCategories( childCategory, recursiveName );
        }
    }

    public class CategoryItemPanel extends TaskPadListItem
    {

        private final JvLabel lblCategoryName = new JvLabel( this );
        private final DOCategory category;

        public CategoryItemPanel( IvHR owner, final DOCategory category, final String categoryName )
        {
            super( owner );
            this.category = category;
            this.setLayout( new BorderLayout() );
            this.add( lblCategoryName );
            this.lblCategoryName.setText( categoryName );
            this.lblCategoryName.setForeground( VgsDef.Text.TitleColor );
            VgsDef.Text.TitleFont.assignTo( lblCategoryName );
        }

        @Override protected void doClick()
        {
            super.doClick();
            // Navigation back happens before the listener is told, so the listener runs with this
            // pad already left.
            TPB_CategoryPickup.this.getTaskPad().navigateBack();
            if ( TPB_CategoryPickup.this.searchListener != null )
            {
                TPB_CategoryPickup.this.searchListener.done( this.category );
            }
        }

    }

}
