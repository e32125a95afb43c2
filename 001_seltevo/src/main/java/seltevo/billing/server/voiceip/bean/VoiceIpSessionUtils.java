/*
 * Writes contract account amounts from the total session_cost in the module's log_session table
 * for the month of the given time. One method totals one service and the other totals every
 * service of the contract. Errors are printed rather than thrown.
 */
package seltevo.billing.server.voiceip.bean;

import seltevo.billing.server.contract.bean.BalanceUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class VoiceIpSessionUtils {
	private Connection con;
	private int mid = -1;
	
	public VoiceIpSessionUtils(Connection con,int mid) {
		this.con = con;   
		this.mid = mid;
	}
	
	public void setContractAccountFromSession(Calendar time,int cid,int sid) 
	{
		String logSessionTableName = ServerUtils.getModuleMonthTableName("log_session", time.getTime(), mid);
		// The month comes from the time argument; unlike the all-services method, this one does
		// not check that the table exists.
		String query = "SELECT SUM(session_cost) FROM " + logSessionTableName
				+ " WHERE cid=? AND sid=?";
		try {
			try (BalanceUtils bu = new BalanceUtils(con); PreparedStatement ps = con.prepareStatement(query)) {
				
				ps.setInt(1, cid);
				ps.setInt(2, sid);
				ResultSet rs = ps.executeQuery();
				if(rs.next()) 
				{
					// SUM without GROUP BY always returns one row, and a NULL sum reads as 0, so a
					// service with no sessions gets an amount of 0.
					float sum = rs.getFloat(1);
					bu.setContractAccount(cid, time.getTime(), sid, sum);
				}
				rs.close();
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void setContractAccountFromSession(Calendar time,int cid) {
		String logSessionTableName = ServerUtils.getModuleMonthTableName("log_session", time.getTime(), mid);
		int sid;
		if (ServerUtils.tableExists(con, logSessionTableName))
		{
			String query = "SELECT sid, SUM(session_cost) FROM " + logSessionTableName
					+ " WHERE cid=? GROUP BY sid";
			try {
				try (BalanceUtils bu = new BalanceUtils(con); PreparedStatement ps = con.prepareStatement(query)) {
					
					ps.setInt(1, cid);
					ResultSet rs = ps.executeQuery();
					// One row per service that has sessions; services without sessions that month
					// are not written.
					while(rs.next()) 
					{
						sid = rs.getInt(1);
						float sum = rs.getFloat(2);
						bu.setContractAccount(cid, time.getTime(), sid, sum);
					}
					rs.close();
				}
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
