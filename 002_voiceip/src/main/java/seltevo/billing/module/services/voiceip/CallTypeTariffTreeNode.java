/*
 * Tariff tree node that stores a call direction in the node data as the string "1" (outgoing) or
 * "2" (incoming). It edits that value through a two-item combo box and draws it as a labelled
 * arrow icon. loadData and serializeData convert between the data string and the combo index by an
 * offset of one.
 */
package seltevo.billing.module.services.voiceip;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.tariff.tree.client.DefaultTariffTreeNode;
import ru.seltevo.common.Utils;

public class CallTypeTariffTreeNode extends DefaultTariffTreeNode
{
	private JLabel _view = new JLabel();	
	private JComboBox<String> _typeCombo = new JComboBox<String>();
	private ImageIcon _iconOut;
	private ImageIcon _iconIn = ClientUtils.getIcon("arrow_left");
	
	public CallTypeTariffTreeNode()
    {
        _iconOut = ClientUtils.getIcon("arrow_right");
    }
	
	@Override
	protected JPanel getEditorPanel() 
	{
		_typeCombo.addItem("Исходящие звонки");
		_typeCombo.addItem("Входящие звонки");	
		JPanel editor = new JPanel();
		editor.add(_typeCombo);
		return editor;
	}

	@Override
	public Component getView() 
	{
		// -1 is the fallback, so any data other than 1 or 2 shows the undefined text.
		int call_type = Utils.parseInt(getData(), -1);
		
		if(call_type == 1)
		{
			_view.setText("Исходящие звонки");
			_view.setIcon(_iconOut);
		}
		else if(call_type == 2)
		{
			_view.setText("Входящие звонки");
			_view.setIcon(_iconIn);			
		}
		else
		{
			_view.setText("Не определено");						
		}
		return _view;
	}

	@Override
	protected void loadData() 
	{
		int call_type = Utils.parseInt(getData(), -1);
		if(call_type > 0)
		{
			_typeCombo.setSelectedIndex(call_type - 1);	
		}
	}

	@Override
	protected void serializeData() 
	{
		// Index 0 saves "1" and index 1 saves "2"; with nothing selected, index -1 saves "0".
		int call_type = _typeCombo.getSelectedIndex() + 1;		
		setData(String.valueOf(call_type));
	}
}
