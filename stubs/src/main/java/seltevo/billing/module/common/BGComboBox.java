// Stand-in for the billing host: combo box of the desktop client.
package seltevo.billing.module.common;

import javax.swing.JComboBox;

public class BGComboBox<E> extends JComboBox<E>
{
}
