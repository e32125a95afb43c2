// Stand-in for the billing host: the call module's logins, their aliases, passwords and attributes.
package seltevo.billing.server.call.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import seltevo.billing.server.util.MonthForRecalc;
import seltevo.billing.server.util.db.TableCopier;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class LoginManager
{
    protected Connection con;
    protected int mid;
    protected String tableName;

    public LoginManager( Connection con, int mid )
    {
        this.con = con;
        this.mid = mid;
        this.tableName = "user_login_" + mid;
    }

    public Login getLoginFromResultSet( ResultSet rs ) throws SQLException
    {
        Login login = new Login();
        login.setId( rs.getInt( "id" ) );
        login.setCid( rs.getInt( "cid" ) );
        login.setLogin( rs.getLong( "login" ) );
        login.setPswd( rs.getString( "pswd" ) );
        login.setStatus( rs.getInt( "status" ) == 0 );
        login.setDate1( rs.getDate( "date1" ) );
        login.setDate2( rs.getDate( "date2" ) );
        login.setComment( rs.getString( "comment" ) );
        login.setObjectId( rs.getInt( "object_id" ) );
        return login;
    }

    public Login getLoginById( int id )
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + tableName + " WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            ResultSet rs = ps.executeQuery();
            return rs.next() ? getLoginFromResultSet( rs ) : null;
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
    }

    public List<Login> getContractLogins( int cid ) throws SQLException
    {
        List<Login> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + tableName + " WHERE cid=? ORDER BY login" ) )
        {
            ps.setInt( 1, cid );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
                result.add( getLoginFromResultSet( rs ) );
        }
        return result;
    }

    /** A new login numbered after the highest one. */
    public Login addLogin( Login login, Preferences moduleSetup )
    {
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + tableName
            + " (cid, login, pswd, date1, date2, status, comment, object_id) SELECT ?, IFNULL(MAX(login), 0) + 1, ?, ?, ?, ?, ?, ? FROM " + tableName,
            Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setInt( 1, login.getCid() );
            ps.setString( 2, login.getPswd() );
            ps.setDate( 3, TimeUtils.convertDateToSqlDate( login.getDate1() ) );
            ps.setDate( 4, TimeUtils.convertDateToSqlDate( login.getDate2() ) );
            ps.setInt( 5, login.getStatus() ? 0 : 1 );
            ps.setString( 6, login.getComment() );
            ps.setInt( 7, login.getObjectId() );
            ps.executeUpdate();
            return getLoginById( ServerUtils.lastInsertId( ps ) );
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
    }

    public void updateLogin( Login login )
    {
        try( PreparedStatement ps = con.prepareStatement( "UPDATE " + tableName + " SET date1=?, date2=?, status=?, comment=?, object_id=? WHERE id=?" ) )
        {
            ps.setDate( 1, TimeUtils.convertDateToSqlDate( login.getDate1() ) );
            ps.setDate( 2, TimeUtils.convertDateToSqlDate( login.getDate2() ) );
            ps.setInt( 3, login.getStatus() ? 0 : 1 );
            ps.setString( 4, login.getComment() );
            ps.setInt( 5, login.getObjectId() );
            ps.setInt( 6, login.getId() );
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /** A message when no login number is left below "top.nocard.login", otherwise null. */
    public String checkLoginAvailable( Preferences moduleSetup )
    {
        int top = moduleSetup.getInt( "top.nocard.login", 10000 );
        try( PreparedStatement ps = con.prepareStatement( "SELECT IFNULL(MAX(login), -1) + 1 FROM " + tableName + " WHERE login<?" ) )
        {
            ps.setInt( 1, top );
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getLong( 1 ) < top ? null : "Нет свободных логинов";
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /** The login's aliases as " (a, b)", or "" without aliases. */
    public String getLoginAliases( int lid )
    {
        List<String> aliases = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT login_alias FROM user_alias_" + mid + " WHERE login_id=? ORDER BY login_alias" ) )
        {
            ps.setInt( 1, lid );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
                aliases.add( rs.getString( 1 ) );
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
        return aliases.isEmpty() ? "" : " (" + String.join( ", ", aliases ) + ")";
    }

    /** A message naming the first alias that another login holds in an overlapping period, otherwise null. */
    public String checkConflictAliases( Login login, Set<String> aliases )
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT 1 FROM user_alias_" + mid + " AS a JOIN " + tableName + " AS l ON l.id=a.login_id"
            + " WHERE a.login_alias=? AND a.login_id<>? AND (l.date2 IS NULL OR ? IS NULL OR l.date2>=?) AND (l.date1 IS NULL OR ? IS NULL OR l.date1<=?)" ) )
        {
            for( String alias : aliases )
            {
                ps.setString( 1, alias );
                ps.setInt( 2, login.getId() );
                for( int i = 3; i <= 6; i++ )
                    ps.setDate( i, TimeUtils.convertDateToSqlDate( i < 5 ? login.getDate1() : login.getDate2() ) );
                if( ps.executeQuery().next() )
                    return "Алиас " + alias + " уже занят";
            }
            return null;
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
    }

    public String checkAliases( Login login, Set<String> aliases )
    {
        return checkConflictAliases( login, aliases );
    }

    public void updateAliases( int lid, Set<String> aliases ) throws SQLException
    {
        try( PreparedStatement del = con.prepareStatement( "DELETE FROM user_alias_" + mid + " WHERE login_id=?" );
             PreparedStatement ins = con.prepareStatement( "INSERT INTO user_alias_" + mid + " (login_id, login_alias) VALUES (?, ?)" ) )
        {
            del.setInt( 1, lid );
            del.executeUpdate();
            for( String alias : aliases )
            {
                ins.setInt( 1, lid );
                ins.setString( 2, alias );
                ins.executeUpdate();
            }
        }
    }

    public void updatePassword( int lid, String pswd, int userId ) throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "UPDATE " + tableName + " SET pswd=? WHERE id=?" ) )
        {
            ps.setString( 1, pswd );
            ps.setInt( 2, lid );
            ps.executeUpdate();
        }
    }

    /** The login's attributes grouped by realm, "default" for those without one. */
    public Map<String, List<String[]>> loadAVPPairs( Login login )
    {
        Map<String, List<String[]>> result = new LinkedHashMap<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT attribute, value, realm FROM user_attr_" + mid + " WHERE lid=? ORDER BY id" ) )
        {
            ps.setInt( 1, login.getId() );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                String realm = Utils.isBlankString( rs.getString( 3 ) ) ? "default" : rs.getString( 3 );
                result.computeIfAbsent( realm, r -> new ArrayList<>() ).add( new String[] { rs.getString( 1 ), rs.getString( 2 ) } );
            }
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
        return result;
    }

    /** Replaces the login's attributes; each entry is attribute, value and realm. */
    public void updateAttributes( int lid, List<String[]> attributes ) throws SQLException
    {
        try( PreparedStatement del = con.prepareStatement( "DELETE FROM user_attr_" + mid + " WHERE lid=?" ) )
        {
            del.setInt( 1, lid );
            del.executeUpdate();
        }
        for( String[] attr : attributes )
            setAttribute( lid, attr[0], attr[1], attr[2] );
    }

    /** Sets one attribute of a login in a realm, replacing its old value there; an empty value removes it. */
    public void setAttribute( int lid, String attribute, String value, String realm ) throws SQLException
    {
        String realmValue = Utils.isBlankString( realm ) ? "" : realm;
        try( PreparedStatement del = con.prepareStatement( "DELETE FROM user_attr_" + mid + " WHERE lid=? AND attribute=? AND realm=?" );
             PreparedStatement ins = con.prepareStatement( "INSERT INTO user_attr_" + mid + " (lid, attribute, value, realm) VALUES (?, ?, ?, ?)" ) )
        {
            del.setInt( 1, lid );
            del.setString( 2, attribute );
            del.setString( 3, realmValue );
            del.executeUpdate();
            if( Utils.isEmptyString( value ) )
                return;
            ins.setInt( 1, lid );
            ins.setString( 2, attribute );
            ins.setString( 3, value );
            ins.setString( 4, realmValue );
            ins.executeUpdate();
        }
    }

    /** Deletes a login with its aliases and attributes. */
    public void deleteLogin( int lid ) throws SQLException
    {
        try( Statement st = con.createStatement() )
        {
            st.executeUpdate( "DELETE FROM user_alias_" + mid + " WHERE login_id=" + lid );
            st.executeUpdate( "DELETE FROM user_attr_" + mid + " WHERE lid=" + lid );
            st.executeUpdate( "DELETE FROM " + tableName + " WHERE id=" + lid );
        }
    }

    /** Moves a login with its sessions to another contract and sets the accounts of its months again. */
    public void moveLogin( int lid, int cidTo ) throws SQLException
    {
        Login login = getLoginById( lid );
        int cidFrom = login.getCid();
        try( PreparedStatement ps = con.prepareStatement( "UPDATE " + tableName + " SET cid=? WHERE id=?" ) )
        {
            ps.setInt( 1, cidTo );
            ps.setInt( 2, lid );
            ps.executeUpdate();
        }
        moveLoginData( login, cidFrom, cidTo );
        recalcAfterMove( new MonthForRecalc( login.getDate1(), login.getDate2() != null ? login.getDate2() : new Date() ), cidFrom, cidTo );
    }

    /**
     * Closes a login the day before date and opens its copy on another contract from date, with
     * its aliases and attributes; the sessions from date go to the copy, and the accounts of both
     * contracts are set again for their months. Returns the copy's id.
     */
    public int wrapLogin( int lid, int cidTo, Date date ) throws SQLException
    {
        Login login = getLoginById( lid );
        Calendar close = TimeUtils.convertDateToCalendar( date );
        close.add( Calendar.DAY_OF_MONTH, -1 );
        TableCopier copier = new TableCopier( con );
        Map<String, Object> changes = new HashMap<>();
        changes.put( "cid", cidTo );
        changes.put( "date1", TimeUtils.convertDateToSqlDate( date ) );
        int newId = copier.copy( tableName, "id", lid, changes );
        copier.copy( "user_alias_" + mid, "login_id", lid, Collections.singletonMap( "login_id", newId ) );
        copier.copy( "user_attr_" + mid, "lid", lid, Collections.singletonMap( "lid", newId ) );
        try( PreparedStatement ps = con.prepareStatement( "UPDATE " + tableName + " SET date2=? WHERE id=?" ) )
        {
            ps.setDate( 1, TimeUtils.convertCalendarToSqlDate( close ) );
            ps.setInt( 2, lid );
            ps.executeUpdate();
        }
        doSpecificWrapActions( newId, date, close.getTime(), login, copier );
        wrapLoginData( login, getLoginById( newId ) );
        recalcAfterMove( new MonthForRecalc( date, login.getDate2() != null ? login.getDate2() : new Date() ), login.getCid(), cidTo );
        return newId;
    }

    protected void moveLoginData( Login login, int cidFrom, int cidTo ) throws SQLException
    {
    }

    public void recalcAfterMove( MonthForRecalc months, int cidFrom, int cidTo ) throws SQLException
    {
    }

    protected void wrapLoginData( Login loginFrom, Login loginTo ) throws SQLException
    {
    }

    protected void doSpecificWrapActions( int newLoginId, Date dateOpen, Date dateClose, Login login, TableCopier tableCopier ) throws SQLException
    {
    }
}
