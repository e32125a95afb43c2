// Stand-in for the billing host: a contract pattern's tabs of a module's items (steps done when a contract is made from it).
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JTabbedPane;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGPanel;

public class PatternModuleTabPanel extends JTabbedPane
{
    private final List<PatternModuleTabPanelItem> items = new ArrayList<>();

    public PatternModuleTabPanel( PatternModuleTabPanelItemFactory factory, int moduleId, String moduleTitle )
    {
        items.addAll( factory.getPatternModuleTabPanelItems( moduleId, moduleTitle ) );
        for( PatternModuleTabPanelItem item : items )
        {
            item.init();
            addTab( item.getTitle(), item );
        }
    }

    /** Shows a pattern: the element holds the pattern's data/modules/...; an enabled item's tab is marked. */
    public void setData( Element element )
    {
        for( int i = 0; i < items.size(); i++ )
        {
            items.get( i ).reset();
            items.get( i ).setData( element );
            setTitleAt( i, items.get( i ).getTitle() + ( items.get( i ).isItemEnabled() ? " +" : "" ) );
        }
    }

    /** Writes every item under the pattern's modules element. */
    public void serialise( Element modules )
    {
        for( PatternModuleTabPanelItem item : items )
            item.serialise( modules );
    }

    public interface PatternModuleTabPanelItemFactory
    {
        public Collection<PatternModuleTabPanelItem> getPatternModuleTabPanelItems( int moduleId, String moduleTitle );
    }

    public static abstract class PatternModuleTabPanelItem extends BGPanel
    {
        public PatternModuleTabPanelItem( LayoutManager layout, int moduleId )
        {
            setLayout( layout );
            init( null, moduleId, -1 );
        }

        public abstract String getTitle();

        public abstract void setTitle( String title );

        protected abstract void init();

        protected abstract boolean isItemEnabled();

        protected abstract void reset();

        protected abstract void serialise( Element element );

        protected abstract void setData( Element element );

        protected void initBGPanel( BGPanel panel, String module, int moduleId )
        {
            panel.init( module, moduleId, -1 );
        }
    }
}
