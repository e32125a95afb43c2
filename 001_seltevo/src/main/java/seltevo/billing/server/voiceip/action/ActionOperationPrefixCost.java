/*
 * Fills a "table" with contract, destination, prefix and cost rows for a dialed prefix. Before
 * querying, it adds the start_level and end_level columns to the geographic code table when they
 * are missing. The group bit, service and call type filters are passed to
 * VoiceIpSession.getOperatorPrefixCostTable, and each result becomes one row.
 */
package seltevo.billing.server.voiceip.action;

import seltevo.billing.server.voiceip.action.base.ActionBase;
import seltevo.billing.server.voiceip.bean.VoiceIpOperatorPrefixCost;
import seltevo.billing.server.voiceip.bean.VoiceIpSession;

import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Данные для таблицы Стоимость по операторам.
 */
public class ActionOperationPrefixCost extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        String prefix = getParameter("prefix");

        // фильтр по группе логина (номер бита маски групп)
        int group = getIntParameter("group", -1);
        // фильтр по услуге
        int serviceId = getIntParameter("serviceId", -1);
        // фильтр по типу обслуживания
        int callType = getIntParameter("callType", VoiceIpSession.INCOMING_CALL);

        // Both group and serviceId must be given and non-negative.
        if (group < 0 || serviceId < 0)
            throw new BGIllegalArgumentException();

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        // если столбцов уровней в таблице нет, добавить их
        if (!ServerUtils.columnExist(con, "voiceip_geographic_code_" + mid, "start_level"))
        {
            try (Statement st = con.createStatement())
            {
                st.execute("ALTER TABLE voiceip_geographic_code_" + mid + " ADD start_level TINYINT NOT NULL");
                st.execute("ALTER TABLE voiceip_geographic_code_" + mid + " ADD end_level TINYINT NOT NULL");
            }
        }
        // An empty prefix returns the table and data elements with no rows.
        if (Utils.notEmptyString(prefix))
        {
            VoiceIpSession s = new VoiceIpSession();
            s.setMid(mid);
            // The group bit number becomes a mask, e.g. group 3 gives 1L << 3 = 8.
            for (VoiceIpOperatorPrefixCost c : s.getOperatorPrefixCostTable(con, getVoiceUtils(), prefix, 1L << group, serviceId, callType))
            {
                Element row = createElement(data, "row");
                row.setAttribute("cid", String.valueOf(c.getCid()));
                row.setAttribute("contractTitle", c.getContractTitle());
                row.setAttribute("dest", String.valueOf(c.getDestId()));
                row.setAttribute("destTitle", c.getDestTitle());
                row.setAttribute("prefix", c.getPrefix());
                // The cost is formatted with Utils.formatSessionCost before output.
                row.setAttribute("cost", Utils.formatSessionCost(c.getCost()));
            }
        }
    }
}
