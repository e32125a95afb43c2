/*
 * Returns RADIUS attributes through the inherited getAttributes, taking mid and lid from the
 * request parameters.
 */
package seltevo.billing.server.voiceip.action;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

public class ActionRadiusInfo extends seltevo.billing.server.call.action.ActionRadiusInfo
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        // mid is read here from the "mid" parameter, and -1 is used when it is absent.
        int mid = getIntParameter("mid", -1);
        int lid = getIntParameter("lid", -1);
        getAttributes(mid, lid);
    }
}
