/*
 * Database operations for this module's logins, aliases and monthly session tables. They map login
 * rows to VoiceIpLogin, test alias availability and find free alias numbers inside given ranges.
 * They also create and update logins, reassign session rows to another contract or login month by
 * month, and rebuild contract accounts and balances for the affected months. All methods share the
 * connection and module id kept by LoginManager.
 */
package seltevo.billing.server.voiceip.bean;

import seltevo.billing.server.MaxTrafficCalculator;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.call.bean.LoginManager;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.util.MonthForRecalc;
import seltevo.billing.server.util.db.TableCopier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class VoiceIpLoginManager extends LoginManager {

	public VoiceIpLoginManager( Connection con, int mid ) {
		super( con, mid );
	}

	@Override
	public VoiceIpLogin getLoginFromResultSet(ResultSet rs) throws SQLException {
		VoiceIpLogin login = new VoiceIpLogin();
		login.setId(rs.getInt("id"));
		login.setCid(rs.getInt("cid"));
		login.setLogin(rs.getLong("login"));
		login.setPswd(rs.getString("pswd"));
		login.setStatus(rs.getInt("status") == 0);
		login.setMaxSession(rs.getInt("session"));
		login.setType(rs.getInt("type"));
		login.setDate1(rs.getDate("date1"));
		login.setDate2(rs.getDate("date2"));
		login.setComment(rs.getString("comment"));
		login.setObjectId(rs.getInt("object_id"));
		return login;
	}

	/**
	 * Returns true only when no alias row matches, meaning the alias is free. A taken alias, or a
	 * query that throws (the stack trace is printed), returns false.
	 */
	public boolean checkAlias(String aliasName) {
		try {
			PreparedStatement ps = con.prepareStatement("SELECT login_id FROM user_alias_"+mid+" WHERE login_alias=?");
			ps.setString(1, aliasName);
			ResultSet rs=ps.executeQuery();
			if(!rs.next()) {
				rs.close();
				ps.close();
				return true;
			} else {
				rs.close();
				ps.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
    }

	public List<Long> getFirstAliases(List<long[]> input, int firstCount) {
		List<Long> result = null;

		if(input != null){
			try{
				// отсортируем по возрастанию первое значение диапазона
				Collections.sort(input, new Comparator<long[]>() {
					public int compare(long[] arg0, long[] arg1) {
						return (arg0[0]<arg1[0]?-1:(arg0[0]==arg1[0]?0:1));
					}
				});

				Set<Long> usedAliases = new HashSet<Long>();
				// Only all-digit aliases are loaded, because each one is read with getLong;
				// aliases with other characters cannot equal a number from a range anyway.
				PreparedStatement ps = con.prepareStatement(new StringBuilder("SELECT login_alias FROM user_alias_").append(mid).append(" WHERE login_alias regexp '^[0-9]+$'").toString());
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					usedAliases.add(rs.getLong(1));
				}
				rs.close();
				ps.close();

				result = new ArrayList<Long>();
				for(long[] range:input){
					// Both range ends are inclusive. For example, ranges [200,202] and [100,101]
					// with 100 used and firstCount 2 sort to [100,101],[200,202] and yield 101 and
					// 200.
					for(long i=range[0];i<=range[1];i++){
						if(!usedAliases.contains(i)){
							result.add(i);
							// The size check follows the add, so a firstCount of 0 or less still
							// returns the first free number found.
							if(result.size()>=firstCount){
								return result;
							}
						}
					}
				}
	        } catch (SQLException e) {
	            e.printStackTrace();
	        }
		}

	    // Null when input is null or a query fails; a shorter list when the ranges run out before
	    // firstCount numbers are found.
	    return result;
	}

	public List<Integer> getFirstAliases(int[][] input) {
		if(input==null){
			return null;
		}

        StringBuilder query = new StringBuilder(100);
        query.append("SELECT login_alias FROM user_alias_"+mid+" WHERE ");
        // Adds one bounded pair per range and then cuts the trailing "OR". Two ranges give
        // "(login_alias>=? AND login_alias<=?) OR(login_alias>=? AND login_alias<=?)".
        for(int i = input.length; i > 0; i--) {
        	query.append("(login_alias>=? AND login_alias<=?) OR");
        }
        if(input.length > 0) {
        	query.setLength(query.length()-2);
        }

        try{
	        PreparedStatement ps = con.prepareStatement(query.toString());
	        List<Integer> freeNumbers = new LinkedList<Integer>();
	        List<Integer> usedNumbers = new ArrayList<Integer>(3000);

	        for(int i=0;i<input.length;i++){
	        	// Every number of every inclusive range is listed in input order. Overlapping
	        	// ranges list a number twice, and removeAll later drops all copies of a used one.
	        	for(int j=input[i][0];j<=input[i][1];j++){
	        		freeNumbers.add(j);
	        	}
	        }

	        // Binds each range's start and end in the same order as the pairs in the query text.
	        int j = 1;
	        for(int i=0; i<input.length; i++) {
	        	ps.setInt(j++, input[i][0]);
	        	ps.setInt(j++, input[i][1]);
	        }

	        ResultSet rs = ps.executeQuery();
	        while(rs.next()){
	        	// An alias that does not parse gives -1 and is ignored, as is 0.
	        	int i=Utils.parseInt(rs.getString(1), -1);
	        	if(i>0){
	        		usedNumbers.add(i);
	        	}
	        }
	        rs.close();
	        ps.close();

	        // For example, range [10,12] with alias "11" in use leaves [10, 12].
	        freeNumbers.removeAll(usedNumbers);
	        return freeNumbers;
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
	}

	/**
	 * Walks the monthly session tables from the month of date1 through the month of date2 (the
	 * current month for an open-ended login) and
	 * moves every session of this login to cidTo. Months without a table are skipped.
	 */
	protected void moveLoginData(Login login, int cidFrom, int cidTo) throws SQLException {
		int lid = login.getId();
		Calendar date1 = TimeUtils.convertDateToCalendar(login.getDate1());
		Calendar date2 = TimeUtils.convertDateToCalendar(login.getDate2());
		if(date2 == null) {
			date2 = new GregorianCalendar();
		}
		// Copied so that stepping months leaves date1 unchanged; the login must have a date1 for
		// this clone to work.
		Calendar dateMonth = (Calendar) date1.clone();

		// Loops while dateMonth's month is not after date2's. For example, 15 Jan to 3 Mar visits
		// the Jan, Feb and Mar tables; adding a month to 31 Jan lands in February, so no month is
		// skipped.
		while (TimeUtils.monthsDelta(dateMonth, date2) >= 0) {
			String sessionTable = ServerUtils.getModuleMonthTableName("log_session", dateMonth.getTime(), mid);

			if (ServerUtils.tableExists(con, sessionTable)) {
				String query = "UPDATE " + sessionTable + " SET cid=? WHERE lid=?";
				PreparedStatement psUpdateSession = con.prepareStatement(query);
				psUpdateSession.setInt(1, cidTo);
				psUpdateSession.setInt(2, lid);
				psUpdateSession.executeUpdate();
				psUpdateSession.close();
			}
			dateMonth.add(Calendar.MONTH, 1);
		}
	}

	/**
	 * Hands sessions of loginFrom that started on or after loginTo's date1 to loginTo's id and
	 * contract. It scans the months from loginTo's date1 through its date2, or the current month
	 * if date2 is open.
	 */
	protected void wrapLoginData(Login loginFrom, Login loginTo) throws SQLException {
		Calendar date1 = TimeUtils.convertDateToCalendar(loginTo.getDate1());
		Calendar date2 = TimeUtils.convertDateToCalendar(loginTo.getDate2());
		if(date2 == null) {
			date2 = new GregorianCalendar();
		}
		Calendar dateMonth = (Calendar) date1.clone();

		while (TimeUtils.monthsDelta(dateMonth, date2) >= 0) {
			String sessionTable = ServerUtils.getModuleMonthTableName("log_session", dateMonth.getTime(), mid);

			if (ServerUtils.tableExists(con, sessionTable)) {
				String query = "UPDATE " + sessionTable + " SET cid=?, lid=?  WHERE lid=? AND session_start>=?";
				PreparedStatement psUpdateSession = con.prepareStatement(query);
				psUpdateSession.setInt(1, loginTo.getCid());
				psUpdateSession.setInt(2, loginTo.getId());
				psUpdateSession.setInt(3, loginFrom.getId());
				// The cutoff is loginTo's date1 bound as a java.sql.Date, so it acts at day
				// granularity.
				psUpdateSession.setDate(4, TimeUtils.convertCalendarToSqlDate(date1));
				psUpdateSession.executeUpdate();
				psUpdateSession.close();
			}
			dateMonth.add(Calendar.MONTH, 1);
		}
	}

    /**
     * Rebuilds accounts for both contracts in every month of months, limited to the module
     * services returned by getModuleServicesWithoutMaxTraf.
     */
    public void recalcAfterMove(MonthForRecalc months, int cidFrom, int cidTo) throws SQLException {
        String sids = MaxTrafficCalculator.getModuleServicesWithoutMaxTraf(
                con, mid, Setup.getSetup().getModuleSetup(mid));

        // With no such services nothing is deleted or recalculated.
        if(!Utils.notBlankString(sids)) {
            return;
        }

        String query = "DELETE FROM contract_account WHERE cid IN (" + cidFrom + ", " + cidTo + ") AND yy=? AND mm=? AND sid IN ( " + sids + ")";
        PreparedStatement psDeleteAccount = con.prepareStatement(query);

        VoiceIpSessionUtils su = new VoiceIpSessionUtils(con, mid);
        BalanceUtils bu = new BalanceUtils(con);
        for(Calendar month : months.getMonths()) {
            // рассчитываем account
            psDeleteAccount.setInt(1, month.get(Calendar.YEAR));
            // Calendar.MONTH counts from zero, so March is stored as mm=3.
            psDeleteAccount.setInt(2, month.get(Calendar.MONTH) + 1);
            psDeleteAccount.executeUpdate();

            // For each month the account rows of both contracts are deleted first, then each
            // contract's account is rebuilt from sessions and then its balance from that account.
            su.setContractAccountFromSession(month, cidFrom);
            bu.setBalanceFromAccount(cidFrom, month);

            su.setContractAccountFromSession(month, cidTo);
            bu.setBalanceFromAccount(cidTo, month);
        }
        psDeleteAccount.close();
        bu.close();
    }

	@Override
	public VoiceIpLogin addLogin( Login login, Preferences moduleSetup ) {
		VoiceIpLogin result = null;
		try {
			String query = null;

			// Login numbers for new logins stay below this limit, which defaults to 10000.
			int topNocardLogin = moduleSetup.getInt("top.nocard.login", 10000);
			// The number is computed inside the same INSERT ... SELECT as the highest login below
			// the limit plus one, or 0 when there is none. For example, logins 5, 17 and 12000
			// with limit 10000 give 18.
			query = "INSERT INTO "+tableName+" ( cid, login, date1, date2, status, comment, object_id, type, pswd ) "
				+ " SELECT ?, IF(MAX(login) IS NULL, 0, MAX(login) + 1), ?, ?, ?, ?, ?, ?, ?"
				+ " FROM "+tableName+" WHERE login<"+topNocardLogin;
			try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
				ps.setInt(1, login.getCid());
				ps.setDate(2, TimeUtils.convertDateToSqlDate(login.getDate1()) );
				ps.setDate(3, TimeUtils.convertDateToSqlDate(login.getDate2()) );
				ps.setInt(4, login.getStatus() ? 0 : 1);
				ps.setString(5, login.getComment() );
				ps.setInt(6, login.getObjectId());
				// The cast requires the passed login to be a VoiceIpLogin.
				ps.setInt(7, ((VoiceIpLogin)login).getType());
				ps.setString(8, login.getPswd());
				ps.executeUpdate();
				// Reloads the inserted row by its generated key, so the result carries the number
				// the database chose.
				result = (VoiceIpLogin)getLoginById( ServerUtils.lastInsertId(ps) );
			}
		} catch( Exception e ) {
			// Any exception is printed and leads to a null result.
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void updateLogin( Login login  ) {
		try {
			String query = null;
			PreparedStatement ps = null;

			// Only these columns change; the login number, password and contract stay as stored.
			query = "UPDATE user_login_"+mid+" SET date1=?, date2=?, status=?, comment=?, object_id=?, type=? WHERE id=?";
			ps = con.prepareStatement(query);
			ps.setDate(1, TimeUtils.convertDateToSqlDate(login.getDate1()));
			ps.setDate(2, TimeUtils.convertDateToSqlDate(login.getDate2()));
			ps.setInt(3, login.getStatus() ? 0 : 1);
			ps.setString(4, login.getComment());
			ps.setInt(5, login.getObjectId());
			ps.setInt(6, ((VoiceIpLogin)login).getType());
			ps.setInt(7, login.getId());
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			// Unlike addLogin, failures here reach the caller as IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	protected void doSpecificWrapActions(int newLoginId, Date dateOpen, Date dateClose, Login login, TableCopier tableCopier) throws SQLException {
	}

	/**
	 * Проверяет алиасы логина на конфликт с уже занятыми.
	 * @param login логин
	 * @param aliases проверяемые алиасы
	 * @return сообщение об ошибке
	 */
	public String checkAliases(Login login, Set<String> aliases) {
		// Delegates to the parent's conflict check and returns its message.
		return checkConflictAliases(login, aliases);
	}
}
