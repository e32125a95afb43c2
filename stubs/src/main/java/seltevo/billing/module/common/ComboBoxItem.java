// Stand-in for the billing host: a combo box item, an id shown by its title.
package seltevo.billing.module.common;

public class ComboBoxItem
{
    private final Object object;
    private final String title;

    public ComboBoxItem( String id, String title )
    {
        this.object = id;
        this.title = title;
    }

    public Object getObject()
    {
        return object;
    }

    @Override
    public String toString()
    {
        return title;
    }
}
