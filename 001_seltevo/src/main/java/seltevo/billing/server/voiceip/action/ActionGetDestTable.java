/*
 * Returns one page of destination tariff rows for tariff id in module mid, with the total record
 * count set on the page. getDests builds one shared FROM/WHERE clause, optionally filtered by a
 * REGEXP mask on prefix. It runs it first as a COUNT and then as a paged, title-ordered SELECT, so
 * the count and the rows use the same filter.
 */
package seltevo.billing.server.voiceip.action;

import seltevo.billing.server.voiceip.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;

public class ActionGetDestTable  extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        Page page = getPage();

        int id = getIntParameter("id", -1);
        int mid = getIntParameter("mid", -1);
        String mask = getParameter("mask", null);

        // With id or mid not positive, nothing is added to the root node.
        if (id > 0 && mid > 0) {
            Element table = createElement(rootNode, "table");
            Element data = createElement(table, "data");

            page.setRecordCount(getDests(data, mid, id, page, mask));
            setPageAttribute(table, page);
        }
    }

    /**
     * Returns the total matching record count, not the number of rows written, and returns 0
     * without rows when the module's outgoing tariff table does not exist.
     */
    private int  getDests(Element data, int mid, int tariff_id, Page page, String mask) throws SQLException {
        int records = 0;

        String tableName = "voiceip_outgoing_tariff_" + mid;
        if (ServerUtils.tableExists(con, tableName)) {
            StringBuffer buf;
            PreparedStatement ps;
            ResultSet rs;
            Element element;

            // A null or empty mask means no REGEXP filter and no extra bound parameter.
            boolean hasMask = mask != null && mask.length() > 0;

            StringBuffer fromBuf = new StringBuffer();
            fromBuf.append(tableName);
            fromBuf.append(" AS t1, voiceip_dest_" + mid + " AS t2 ");
            fromBuf.append("WHERE t1.dest=t2.id and t1.tariff=" + tariff_id);

            // The mask is bound as a parameter, so it is always parameter 1 in both queries when
            // present.
            if (hasMask) {
                fromBuf.append(" AND t1.prefix REGEXP ? ");
            }

            buf = new StringBuffer();
            buf.append("SELECT COUNT(t1.id) FROM ");
            buf.append(fromBuf.toString());

            ps = con.prepareStatement(buf.toString());
            if (hasMask) {
                ps.setString(1, mask);
            }
            rs = ps.executeQuery();
            if (rs.next()) {
                records = rs.getInt(1);
            }
            rs.close();
            ps.close();


            buf = new StringBuffer();
            buf.append("SELECT t1.id, t2.title, t1.date1, t1.date2,"+
                    " t1.cost, t1.prefix FROM ");
            buf.append(fromBuf.toString());
            buf.append(" ORDER BY t2.title ");
            buf.append(" LIMIT ?, ?");

            // Parameter indexes shift with the mask: with a mask they are mask=1, offset=2,
            // size=3; without it offset=1, size=2.
            ps = con.prepareStatement(buf.toString());
            int index = 1;
            if (hasMask) {
                ps.setString(index++, mask);
            }
            // LIMIT takes offset then size, so first record 40 and page size 20 give rows 41 to 60
            // in title order.
            ps.setInt(index++, page.getPageFirstRecordNumber());
            ps.setInt(index, page.getPageSize());
            rs = ps.executeQuery();
            while (rs.next()) {
                element = createElement(data, "row");
                element.setAttribute("f0", rs.getString(1));        // tariff dest id
                element.setAttribute("f1", rs.getString(2));        // dest
                element.setAttribute("f2", rs.getString(6));        // prefix
                element.setAttribute("f3", TimeUtils.formatPeriod(rs.getDate(3), rs.getDate(4)));
                element.setAttribute("f4", rs.getString(5));        // cost
            }
            rs.close();
            ps.close();
        }

        return records;
    }
}
