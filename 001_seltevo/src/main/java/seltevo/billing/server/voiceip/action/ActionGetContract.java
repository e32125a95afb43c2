/*
 * Checks a voice user's number and password for module mid and reports the result as attributes of
 * one contract element. Only a user row whose date1..date2 window holds the current time counts.
 * For a found user it adds the contract id, session limit, status and the attribute-value pairs
 * stored for that user row.
 */
package seltevo.billing.server.voiceip.action;

import seltevo.billing.server.voiceip.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionGetContract extends ActionBase {
    public ActionGetContract() {
    }

    @Override
    public void doAction() throws SQLException, BGException {
        int mid = getIntParameter("mid", 0);
        int userName = getIntParameter("userName", -1);
        String userPassword = getParameter("userPassword");

        // The error text reports mid and userName but shows the password only as "***" or "null".
        if (mid < 1 || userName < 0 || userPassword == null) {
            StringBuffer buf = new StringBuffer();
            buf.append("mid = ");
            buf.append(mid);
            buf.append(";  userName = ");
            buf.append(userName);
            buf.append(";  userPassword = ");
            buf.append(userPassword == null ? "null" : "***");
            throw new BGMessageException(buf.toString());
        }


        Element contract = createElement(rootNode, "contract");
        // user_name starts as "error" and becomes "ok" only when a matching row is found, so a
        // missing number still returns an element.
        contract.setAttribute("user_name", "error");

        // A null date1 or date2 counts as an open end of the validity window.
        String query = "SELECT id, pswd, cid, session, status FROM voiceip_user WHERE number=? and mid=? " +
                "and ( isNull(date1) or date1<=now() ) and ( isNull(date2) or date2>=now() )";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, userName);
        ps.setInt(2, mid);
        ResultSet rs = ps.executeQuery();
        // Only the first matching row is used.
        if (rs.next()) {
            contract.setAttribute("user_name", "ok");

            String dbPassword = rs.getString("pswd");
            // The password check is an exact, case-sensitive equals. A null stored password gives
            // "error".
            contract.setAttribute("password", userPassword.equals(dbPassword) ? "ok" : "error");
            contract.setAttribute("contract_id", rs.getString("cid"));
            contract.setAttribute("max_session", rs.getString("session"));
            contract.setAttribute("status", rs.getString("status"));


            Element avpair = createElement(contract, "avpair");
            query = "SELECT pair_name, pair_value FROM voiceip_radius_pair WHERE du_id=?";
            PreparedStatement ps1 = con.prepareStatement(query);
            // The pairs are looked up by the user row's own id, not by the number.
            ps1.setInt(1, rs.getInt("id"));
            ResultSet rs1 = ps1.executeQuery();
            while (rs1.next()) {
                Element pair = createElement(avpair, "pair");
                pair.setAttribute("name", rs1.getString(1));
                pair.setAttribute("value", rs1.getString(2));
            }
            rs1.close();
            ps1.close();
        }
        rs.close();
        ps.close();
    }
}
