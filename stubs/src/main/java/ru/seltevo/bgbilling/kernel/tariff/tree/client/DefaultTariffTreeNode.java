// Stand-in for the billing host: a node of the client's tariff tree, its data a string, with a view and an editor.
package ru.seltevo.bgbilling.kernel.tariff.tree.client;

import java.awt.Component;

import javax.swing.JPanel;

public abstract class DefaultTariffTreeNode
{
    private String data;
    private JPanel editor;

    public String getData()
    {
        return data;
    }

    public void setData( String data )
    {
        this.data = data;
    }

    protected abstract JPanel getEditorPanel();

    /** What the tree shows for the node. */
    public abstract Component getView();

    /** Hook: puts the node's data into the editor. */
    protected void loadData()
    {
    }

    /** Hook: puts the editor's values into the node's data. */
    protected void serializeData()
    {
    }

    /** The editor, built once, with the node's data loaded; the host shows it to edit the node. */
    public JPanel getEditor()
    {
        if( editor == null )
            editor = getEditorPanel();
        loadData();
        return editor;
    }

    /** The host's OK of the editor. */
    public void saveEditor()
    {
        serializeData();
    }
}
