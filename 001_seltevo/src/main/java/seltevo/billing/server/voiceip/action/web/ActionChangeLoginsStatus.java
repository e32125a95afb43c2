/*
 * Applies block and unblock choices, sent as status_<id> request parameters, to the current
 * contract's logins and then lists that contract's logins valid today as XML. doAction first
 * collects the ids of every login of contract cid in module mid, so an id belonging to another
 * contract is ignored. It then writes through LoginManager only the logins whose stored flag has
 * to change. setDataForXslt builds a logins element of item entries from the date-filtered list,
 * turning the stored integer status into the flag the form shows.
 */
package seltevo.billing.server.voiceip.action.web;

import seltevo.billing.server.ActionConType;
import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.call.bean.LoginManager;
import seltevo.billing.server.voiceip.bean.LoginInfo;
import seltevo.billing.server.voiceip.bean.LoginInfoManager;

import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;

/**
 * Blocks/unblocks logins.
 */
@ActionConType(1)
public class ActionChangeLoginsStatus extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        Enumeration<String> parameterNames = request.getParameterNames();

        LoginManager loginManager = getLoginManager();

        // Ids of all logins of this contract, with no object or date filter (objectId 0 adds
        // none), used to limit which submitted ids may be changed.
        Set<Integer> contractLoginIds = new HashSet<Integer>();
        for(LoginInfo info : new LoginInfoManager(con, mid).getLoginList(cid, 0))
        {
            contractLoginIds.add(info.getId());
        }

        while(parameterNames.hasMoreElements())
        {
            String parameterName = parameterNames.nextElement();

            // Only fields named like status_12 are handled; every other request parameter is
            // passed over.
            if (!parameterName.startsWith("status_"))
            {
                continue;
            }

            // For status_12 the split gives [status, 12]; status_ alone gives one element because
            // split drops trailing empty strings, and the length check skips it. Extra parts, as
            // in status_12_x, are ignored.
            String [] nameParts = parameterName.split("_");

            if (nameParts.length < 2)
            {
                continue;
            }

            int id = Utils.parseInt(nameParts[1], -1);

            // -1 marks a suffix that did not parse as a number; ids outside the contract's set are
            // skipped, so no login of another contract is touched.
            if (id == -1 || !contractLoginIds.contains(id))
            {
                continue;
            }

            boolean status = getBooleanParameter(parameterName);

            Login login = loginManager.getLoginById(id);

            // A login is written only when its stored flag equals the submitted value, and the
            // flag is then set to the negation: status_12=true with a stored flag of true becomes
            // false and is saved. Logins whose flag already differs cause no write.
            if (login.getStatus() == status)
            {
                login.setStatus(!status);
                loginManager.updateLogin(login);

                // Set only when at least one login was written, so its absence means nothing
                // changed.
                rootNode.setAttribute("status", "ok");
            }
        }

        // Runs after all updates, so whatever it outputs is read after the changes were saved.
        setData();
    }

    @Override
    protected void setDataForXslt() throws BGException
    {
        Element logins = createElement(rootNode, "logins");
        LoginInfoManager manager = new LoginInfoManager(con, mid);
        LoginManager loginManager = getLoginManager();

        // Unlike the id set in doAction, this list passes today's date, so only logins valid now
        // appear.
        List<LoginInfo> list = manager.getLoginList(cid, 0, new Date());

        for(LoginInfo login : list)
        {
            String id = String.valueOf(login.getId());
            // The title joins the login text with whatever getLoginAliases returns; no separator
            // is added here.
            String title = login.getLogin() + loginManager.getLoginAliases(login.getId());

            Element item = createElement(logins, "item");
            item.setAttribute("id", id);
            item.setAttribute("title", title);
            // Writes true when the stored integer status is 0 and false for any other value.
            item.setAttribute("status", String.valueOf(login.getStatus() == 0));
        }
    }

    @Override
    protected void setDataToRequest()
    {


    }
}
