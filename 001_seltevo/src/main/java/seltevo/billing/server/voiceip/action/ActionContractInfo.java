/*
 * Answers the contract-info request for this module by listing a contract's logins as table rows.
 * It first loads the login types, then picks the login list for the object, optionally as of a
 * given date. For each login it writes one row of attributes and collects the ids. It then hands
 * the id list and the id-to-row map to the inherited getAliases together with column f2.
 */
package seltevo.billing.server.voiceip.action;

import seltevo.billing.server.voiceip.bean.LoginInfo;
import seltevo.billing.server.voiceip.bean.LoginInfoManager;
import seltevo.billing.server.voiceip.bean.LoginType;
import seltevo.billing.server.voiceip.bean.LoginTypeManager;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.TimeUtils;

public class ActionContractInfo extends seltevo.billing.server.call.action.ActionContractInfo {

    @Override
    public void doAction() throws SQLException, BGException {
        // Both mid and cid must be positive; otherwise the request fails with
        // BGIllegalArgumentException and no table is added.
        if (mid > 0 && cid > 0) {
            // A missing object_id falls back to 0 and is passed unchanged to the login list
            // lookup.
            int objectId = getIntParameter("object_id", 0);

            Map<Integer, LoginType> typeMap = new LoginTypeManager(con, mid).getTypeMap();

            Date actualLoginsDate = getDateParameter("actualItemsDate");

            Element table = createElement(rootNode, "table");
            Element data = createElement(table, "data");

            List<LoginInfo> list;
            LoginInfoManager manager = new LoginInfoManager(con, mid);
            // With actualItemsDate present, only the dated overload is used; without it, the
            // undated overload is called.
            if (actualLoginsDate != null) {
                list = manager.getLoginList(cid, objectId, actualLoginsDate);
            } else {
                list = manager.getLoginList(cid, objectId);
            }


            Element element;
            StringBuilder buf = new StringBuilder();
            HashMap<Integer, Element> ids = new HashMap<>();


            for (LoginInfo login : list) {
                int id = login.getId();

                element = createElement(data, "row");
                element.setAttribute("f0", String.valueOf(id));
                element.setAttribute("f1", login.getLogin());
                // Column f2 starts empty on every row; it is the column name later given to
                // getAliases.
                element.setAttribute("f2", "");
                element.setAttribute("f3", TimeUtils.formatPeriod(login.getDateFrom(), login.getDateTo()));

                int type = login.getType();
                String typeTitle = "???";
                // Type 0 gets a fixed default label. A type missing from typeMap keeps "???" as
                // its title.
                if (type == 0)
                    typeTitle = "по умолчанию";
                else {
                    LoginType loginType = typeMap.get(type);
                    if (loginType != null)
                        typeTitle = loginType.getTitle();
                }
                element.setAttribute("f4", typeTitle);
                // Status 0 gets the first label; any other status gets the second.
                element.setAttribute("f5", login.getStatus() == 0 ? "разрешен" : "запрещен");
                element.setAttribute("f6", login.getComment());


                // Ids are joined with ", ", so logins 3, 7 and 12 give "3, 7, 12".
                if (buf.length() > 0) buf.append(", ");
                buf.append(id);

                ids.put(new Integer(id), element);
            }
            getAliases(mid, buf, ids, "f2");
        } else
            throw new BGIllegalArgumentException();
    }
}
