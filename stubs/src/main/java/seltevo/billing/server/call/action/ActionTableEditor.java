// Stand-in for the billing host: the base of the admin client's table editors (parameter do: List, Update or Delete).
package seltevo.billing.server.call.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import seltevo.billing.server.call.action.base.ActionBase;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public abstract class ActionTableEditor extends ActionBase
{
    /** The table, its id column and the columns an update sets from the parameters of the same names. */
    protected abstract String[] getTable();

    /** The rows as the screen reads them. */
    protected abstract void list( String table ) throws SQLException;

    @Override
    public void doAction() throws SQLException, BGException
    {
        String[] table = getTable();
        if( !table[0].matches( "\\w+" ) )
            throw new BGIllegalArgumentException();
        String what = getParameter( "do", "List" );
        int id = getIntParameter( "id", 0 );
        if( "List".equals( what ) )
            list( table[0] );
        else if( "Delete".equals( what ) )
            update( "DELETE FROM " + table[0] + " WHERE " + table[1] + "=?", new String[0], id );
        else if( id > 0 )
            update( "UPDATE " + table[0] + " SET " + String.join( "=?, ", java.util.Arrays.copyOfRange( table, 2, table.length ) ) + "=? WHERE " + table[1] + "=?",
                    java.util.Arrays.copyOfRange( table, 2, table.length ), id );
        else
            update( "INSERT INTO " + table[0] + " (" + String.join( ", ", java.util.Arrays.copyOfRange( table, 2, table.length ) ) + ") VALUES ("
                    + "?, ".repeat( table.length - 3 ) + "?)", java.util.Arrays.copyOfRange( table, 2, table.length ), 0 );
    }

    private void update( String query, String[] columns, int id ) throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            for( int i = 0; i < columns.length; i++ )
                ps.setString( i + 1, getParameter( columns[i], "" ) );
            if( id > 0 )
                ps.setInt( columns.length + 1, id );
            ps.executeUpdate();
        }
    }

    /** Runs a query and makes a row element of each result row, its columns as attributes (the last one as text when asked). */
    protected void rows( Element parent, String name, String query, boolean lastAsText ) throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ResultSet rs = ps.executeQuery();
            int count = rs.getMetaData().getColumnCount();
            while( rs.next() )
            {
                Element row = createElement( parent, name );
                for( int i = 1; i <= count; i++ )
                {
                    String value = rs.getString( i ) == null ? "" : rs.getString( i );
                    if( lastAsText && i == count )
                        row.setTextContent( value );
                    else
                        row.setAttribute( rs.getMetaData().getColumnLabel( i ), value );
                }
            }
        }
    }
}
