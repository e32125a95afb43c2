/*
 * Builds report output for voice-over-IP sessions: one row per session, per-login totals for a
 * contract, and overall sums, written either as attributes on DOM elements or into a map. All
 * totals come from getSessionsColSumTime, which runs one aggregate query (count, summed cost,
 * summed time, summed rounded time) through the inherited selectSomethingFromSessions and returns
 * those four values in fixed positions, defaulting to zero. The constructor replaces the inherited
 * loginManager with a VoiceIpLoginManager, which the per-login methods use to list a contract's
 * logins and their aliases.
 */
package seltevo.billing.server.voiceip.bean;

import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.call.bean.ReportUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.common.Preferences;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

public class VoiceIpReportUtils extends ReportUtils
{
	public VoiceIpReportUtils(Connection con, int mid, Preferences module_setup)
	{
		super(con, mid, module_setup);
		// Assigned after super so every later loginManager call in this class works with voice-IP
		// logins.
		loginManager = new VoiceIpLoginManager(con, mid); 
	}
    
	/**
	 * Appends one "row" child to data for each result set row. A null rs adds nothing. An
	 * exception while reading is printed and ends the loop, so rows already appended stay in data.
	 */
	public void addSessions(ResultSet rs, Element data)
    {
        // Turns each row's dest_code into a destination title.
        VoiceUtils vu = new VoiceUtils(con, mid);
        try
        {
            if(rs != null) {
                while(rs.next())
                {
                    Element element = data.getOwnerDocument().createElement("row");
                    data.appendChild(element);
                    Timestamp session_start = rs.getTimestamp("session_start");
                    // OUTGOING_CALL is shown as "<<" and any other type as ">>".
                    element.setAttribute("type", 
                            rs.getInt("type") == VoiceIpSession.OUTGOING_CALL ? "<<" : ">>");
                    element.setAttribute("log_id", rs.getString("lr"));
                    element.setAttribute("dest", vu.getDestTitle(rs.getInt("dest_code")));
                    element.setAttribute("session_start", TimeUtils.formatFullDate(session_start));
                    element.setAttribute("session_time", Utils.formatSessionTime(rs.getInt("session_time")));
                    element.setAttribute("round_session_time", Utils.formatSessionTime(rs.getInt("round_session_time")));
                    element.setAttribute("min_cost", Utils.formatSessionCost(rs.getFloat("min_cost")));
                    element.setAttribute("cost", rs.getBigDecimal("session_cost").toPlainString());
                    element.setAttribute("from_to", rs.getString("from_number") + " / " + rs.getString("to_number"));
                    element.setAttribute("h323_id", rs.getString("h323_id"));
                }
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
	
	/**
	 * Runs one aggregate query per login of contract cid, writes a row for it and adds its values
	 * to the running totals. Those totals go on data as attributes. For example, logins with 120 s
	 * and 80 s of time give a time_amount of 200 s with [3] minutes (3.33 rounded).
	 */
	public void addLoginsAmounts(Period period, int cid, Element data, String module, String filter) throws SQLException 
	{
		List<Login> logins = loginManager.getContractLogins(cid);
		int timeAmount = 0;
		int roundTimeAmount = 0;
		int sessionsCol = 0;
		BigDecimal moneyAmount = BigDecimal.ZERO;

		for(Login login : logins) 
		{
			// Passes this login's id in list form, so the aggregate covers that login alone.
			List<Object> sums = getSessionsColSumTime(Utils.toIntegerList(String.valueOf(login.getId())), period, filter);
			
			// Positions 0 to 3 hold count, cost, time and rounded time, in the order
			// getSessionsColSumTime fills them.
			int col = (Integer)sums.get(0);
			BigDecimal cost = (BigDecimal)sums.get(1);
			int time = (Integer)sums.get(2);
			int roundTime = (Integer)sums.get(3);
			
			timeAmount += time;
			roundTimeAmount += roundTime;
			moneyAmount = moneyAmount.add(cost);
			sessionsCol += col;
			
			Element row = data.getOwnerDocument().createElement("row");
			data.appendChild(row);
			// The login name with the alias text from loginManager appended.
			row.setAttribute("login", login.getLogin() + loginManager.getLoginAliases(login.getId()));
			row.setAttribute("count", String.valueOf(col));
			row.setAttribute("time", Utils.formatSessionTime(time));
			row.setAttribute("round_time", Utils.formatSessionTime(roundTime));
			row.setAttribute("cost", cost.toPlainString());
		}

		data.setAttribute("time_amount", Utils.formatSessionTime(timeAmount) + " [" + Math.round(timeAmount / 60f) + "]");
		data.setAttribute("round_time_amount", Utils.formatSessionTime(roundTimeAmount) + " [" + Math.round(roundTimeAmount / 60f) + "]");
		data.setAttribute("count_amount", String.valueOf(sessionsCol));
		data.setAttribute("money_amount", Utils.formatCost(moneyAmount));
	}
	
	/**
	 * Same per-login loop and totals as the Element version. Each row goes into "rowList" as a
	 * String[5] in the order login, count, time, round time, cost.
	 */
	public void addLoginsAmounts(Period period, int cid, Map<String, Object> dataMap, String module, String filter) 
	throws SQLException 
	{
		List<Login> logins = loginManager.getContractLogins(cid);
		int timeAmount = 0;
		int roundTimeAmount = 0;
		int sessionsCol = 0;
		BigDecimal moneyAmount = BigDecimal.ZERO;
		List<String[]> rowList = new ArrayList<String[]>();

		for(Login login : logins) 
		{
			List<Object> sums = getSessionsColSumTime(Utils.toIntegerList(String.valueOf(login.getId())), period, filter);
			String[] str = new String[5];
			
			int col = (Integer)sums.get(0);
			BigDecimal cost = (BigDecimal)sums.get(1);
			int time = (Integer)sums.get(2);
			int roundTime = (Integer)sums.get(3);
			
			timeAmount += time;
			roundTimeAmount += roundTime;
			moneyAmount = moneyAmount.add(cost);
			sessionsCol += col;
			
			str[0] = login.getLogin() + loginManager.getLoginAliases(login.getId());
			str[1] = String.valueOf(col);
			str[2] = Utils.formatSessionTime(time);
			str[3] = Utils.formatSessionTime(roundTime);
			str[4] = cost.toPlainString();
			rowList.add(str);
		}

		dataMap.put("rowList", rowList);
		dataMap.put("time_amount", Utils.formatSessionTime(timeAmount) + " [" + Math.round(timeAmount / 60) + "]");
		dataMap.put("round_time_amount", Utils.formatSessionTime(roundTimeAmount) + " [" + Math.round(roundTimeAmount / 60) + "]");
		dataMap.put("count_amount", String.valueOf(sessionsCol));
		dataMap.put("money_amount", Utils.formatCost(moneyAmount));
	}
	
	/**
	 * One aggregate over all the given lids together. Writes the totals on data and returns the
	 * session count.
	 */
	public int addSums(Element data, List<Integer> lids, Period per, String filter) throws SQLException
	{	
		List<Object> sums = getSessionsColSumTime(lids, per, filter);
		
		// амаунты. Суммарное значение по каждой колонке.
		int col = (Integer)sums.get(0);
		data.setAttribute("count_amount", String.valueOf(col));
		BigDecimal sum = (BigDecimal)sums.get(1);
		int time = (Integer)sums.get(2);
		// Float division here, so minutes round to nearest. For example, 150 s gives [3].
		data.setAttribute("time_amount", Utils.formatSessionTime(time) + " [" + Math.round(time / 60f) +"]");
		time = (Integer)sums.get(3);
		data.setAttribute("round_time_amount", Utils.formatSessionTime(time) + " [" + Math.round(time / 60f) +"]");
		
		data.setAttribute("money_amount", Utils.formatCost(sum));
		
		return col;
	}
	
	/**
	 * Starts with zero defaults at positions 0 to 3. When the statement helper returns null, or
	 * the query returns no row, those zeros come back unchanged.
	 */
	private List<Object> getSessionsColSumTime(List<Integer> lids, Period period, String filter) throws SQLException 
	{
		List<Object> result = new ArrayList<Object>();
		
		// Наполняем список значений. 
		// Вначале заносим дефолтные значения, далее, если есть резалты - заполняем фактическими данными.
		
		result.add(new Integer(0));// col
		result.add(new BigDecimal(0));// sum
		result.add(new Integer(0));// time
		result.add(new Integer(0));// rtime
		
		// The column order here fixes the rs indexes 1 to 4 read below.
		String whatSelect = " COUNT(id), SUM(session_cost), SUM(session_time), SUM(round_session_time) ";
		PreparedStatement ps =
			selectSomethingFromSessions(lids, period, whatSelect, filter, null, null, null);
		
		if(ps == null)
			return result;
		
		// Try-with-resources closes both the result set and the statement, including when reading
		// throws.
		try (ps; ResultSet rs = ps.executeQuery())
		{
			// An aggregate without GROUP BY gives a single row. SUM over no sessions is SQL NULL,
			// so a null cost is replaced with zero. JDBC getInt returns 0 for NULL.
			if(rs.next()) 
			{	
				// col
				result.set(0, rs.getInt(1));
				// sum
				result.set(1, rs.getBigDecimal(2) != null ? rs.getBigDecimal(2) : new BigDecimal(0));
				// time
				result.add(2, Integer.valueOf(rs.getInt(3)));
				// rtime
				result.add(3, Integer.valueOf(rs.getInt(4)));
			}
		}
		
		return result;
	}
}
