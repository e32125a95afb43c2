// Stand-in for the billing host: titled border of the desktop client.
package ru.seltevo.bgbilling.client.common;

import javax.swing.border.TitledBorder;

public class BGTitleBorder extends TitledBorder
{
    public BGTitleBorder( String title )
    {
        super( title );
    }
}
