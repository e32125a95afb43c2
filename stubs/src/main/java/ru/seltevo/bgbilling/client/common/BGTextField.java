// Stand-in for the billing host: text field of the desktop client.
package ru.seltevo.bgbilling.client.common;

import javax.swing.JTextField;

public class BGTextField extends JTextField
{
}
