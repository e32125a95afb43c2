/*
 * Validates request parameters and hands a RADIUS attribute change for one login to the inherited
 * updateAttributes.
 */
package seltevo.billing.server.voiceip.action;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

public class ActionUpdateRadiusInfo extends
        seltevo.billing.server.call.action.ActionUpdateRadiusInfo
{
    public void doAction() throws SQLException, BGException
    {
        int mid = getIntParameter("mid", -1);
        int lid = getIntParameter("lid", -1);
        String atribut = getParameter("atribut");
        String value = getParameter("value");
        String realm = getParameter("realm");
        // realm is not required and may reach updateAttributes as null; a missing mid, lid,
        // attribute or value returns without any change.
        if (mid == -1 || lid == -1 || atribut == null || value == null)
            return;
        updateAttributes(lid, atribut, value, realm);
    }
}
