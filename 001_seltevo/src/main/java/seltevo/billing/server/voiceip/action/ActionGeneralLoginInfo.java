/*
 * Builds one login element for the login id lid in module mid from two queries. The first reads
 * the login row into attributes. The second gathers the login's aliases into one "alias"
 * attribute. The module id is part of both table names.
 */
package seltevo.billing.server.voiceip.action;

import seltevo.billing.server.voiceip.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.TimeUtils;

public class ActionGeneralLoginInfo extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        int mid = getIntParameter("mid", -1);
        int lid = getIntParameter("lid", -1);

        // A negative mid or lid ends the action with no output at all; zero passes this check.
        if (mid < 0 || lid < 0)
            return;


        Element login = createElement(rootNode, "login");
        String query = "SELECT * FROM user_login_" + mid + " WHERE id=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, lid);
        ResultSet rs = ps.executeQuery();
        // If several rows match, each pass overwrites the same attributes, so the last row wins.
        // With no match the element stays without login attributes but still gets an alias.
        while (rs.next()) {
            login.setAttribute("login", rs.getString("login"));
            login.setAttribute("date1", TimeUtils.formatDate(rs.getDate("date1")));
            login.setAttribute("date2", TimeUtils.formatDate(rs.getDate("date2")));
            login.setAttribute("status", rs.getString("status"));
            login.setAttribute("session", rs.getString("session"));
            login.setAttribute("comment", rs.getString("comment"));
            login.setAttribute("type", rs.getString("type"));
            login.setAttribute("object_id", rs.getString("object_id"));
        }
        rs.close();
        ps.close();


        StringBuffer buf = new StringBuffer();
        query = "SELECT login_alias FROM user_alias_" + mid + " WHERE login_id=?";
        ps = con.prepareStatement(query);
        ps.setInt(1, lid);
        rs = ps.executeQuery();
        // Aliases are joined with single spaces, so "a", "b" become "a b"; with no aliases the
        // attribute is an empty string.
        while (rs.next()) {
            if (buf.length() > 0) {
                buf.append(' ');
            }
            buf.append(rs.getString(1));
        }
        rs.close();
        ps.close();
        login.setAttribute("alias", buf.toString());
    }
}
