/*
 * Builds the rows of a location upload from this module's login aliases. Each login active on the
 * current date, with date1 and date2 both inclusive, is joined with its contract, the contract's
 * name and date-of-birth parameters and a house address with its FIAS mapping. Each result row
 * becomes an UploadFileRow, and rows that fail verified() are dropped. The two queries differ only
 * in where the address comes from: the bound object's address parameter, or a contract parameter
 * when the login has no object. getRowList concatenates both lists and relies on the connection
 * and module id held by the parent uploader.
 */
package seltevo.billing.server.voiceip.bean;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.jfree.util.Log;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.extension.fias.FiasConfigUtil;
import ru.seltevo.bgbilling.kernel.module.common.extension.fias.LocationUploader;
import ru.seltevo.bgbilling.kernel.module.common.extension.fias.UploadFileRow;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class VoiceIpLocationUploader extends LocationUploader {

	public VoiceIpLocationUploader(int mid) {
		super(mid);
	}

	/**
	 * Rows from logins without an object come first, then rows from logins bound to an object. A
	 * login with object_id 0 passes only the first query's WHERE and a non-zero one only the
	 * second's, so no login is read by both queries.
	 */
	public List<UploadFileRow> getRowList() throws BGException {
		List<UploadFileRow> result = new ArrayList<>();
		result.addAll(getNoObjectNumber());
		result.addAll(getObjectNumber());
		return result;
	}

	/**
	 * Формирование списка выгрузки для алиасов, привязанных к объектам.
	 *
	 * @return сформированный список записей для выгрузки.
	 * @throws BGException
	 *             в случае ошибки
	 */
	public List<UploadFileRow> getObjectNumber() throws BGException {
		List<UploadFileRow> result = new ArrayList<>();

		try {
			// Both table names are per module, resolved from moduleId, and are spliced into the
			// SQL text rather than bound.
			String tableUserLogin = ServerUtils.getModuleTableName("user_login", moduleId);
			String tableUserAlias = ServerUtils.getModuleTableName("user_alias", moduleId);

			// The address comes from the object's address parameter, and house, street and FIAS
			// house data hang off that address's hid. Because these are LEFT JOINs, a login whose
			// object has no such address still yields a row with null house columns, which
			// loadRowFromRs leaves to verified() to judge.
			PreparedStatement ps = con.prepareStatement("SELECT "
					+ " t_alias.login_alias AS number, "
					+ " f_h.houseguid AS houseGuid, "
					+ " f_h.housenum AS houseNum, "
					+ " f_h.buildnum AS buildnum, "
					+ " f_h.strucnum AS strucnum, "
					+ " f_h.eststatus AS eststatus, "
					+ " f_h.strstatus AS strstatus, "
					+ " t_type.pod AS pod, "
					+ " t_type.floor AS floor, "
					+ " t_type.flat AS room, "
					+ " t_name.val AS name, "
					+ " t_last_name.val AS lastName, "
					+ " t_patr.val AS secondName, "
					+ " t_type.address AS addressString, "
					+ " t_dob_txt.val AS dob_txt, "
					+ " t_dob_data.val AS dob_data, "
					+ " t_h.streetid AS streetId, "
					+ " s.cityid AS cityId, "
					+ " c.fc AS fc "
					+ " FROM " + tableUserLogin + " as t_item "
					+ " JOIN " + tableUserAlias + " AS t_alias ON t_item.id=t_alias.login_id"
					+ " JOIN contract AS c ON c.id = t_item.cid"
					+ " LEFT JOIN object_param_value_address AS t_type ON t_type.object_id = t_item.object_id AND t_type.param_id = ?"
					+ " LEFT JOIN contract_parameter_type_1 AS t_name ON t_name.cid = t_item.cid AND ((c.fc=0 AND t_name.pid = ? ) "
					+ " OR (c.fc=1 AND t_name.pid = ? )) "
					+ " LEFT JOIN contract_parameter_type_1 AS t_last_name ON t_last_name.cid = t_item.cid AND ((c.fc=0 AND t_last_name.pid = ?) OR (c.fc=1 AND t_last_name.pid = ?))"
					+ " LEFT JOIN contract_parameter_type_1 AS t_patr ON t_patr.cid = t_item.cid AND ((c.fc=0 AND t_patr.pid = ? ) "
					+ " OR (c.fc=1 AND t_patr.pid = ? )) "
					+ " LEFT JOIN contract_parameter_type_1 AS t_dob_txt ON t_dob_txt.cid = t_item.cid AND t_dob_txt.pid = ? "
					+ " LEFT JOIN contract_parameter_type_1 AS t_dob_data ON t_dob_data.cid = t_item.cid AND t_dob_data.pid = ?"
					+ " LEFT JOIN address_house AS t_h ON t_h.id = t_type.hid"
					+ " LEFT JOIN address_street AS s ON s.id = t_h.streetid"
					+ " LEFT JOIN fias_house_map AS f_h ON f_h.id = t_h.id"
					+ " WHERE t_item.object_id <> 0 "
					+ " AND (t_item.date1 IS NULL OR t_item.date1 <=?) "
					+ " AND (t_item.date2 IS NULL OR t_item.date2 >=?) ");

			// The bind order must follow the ? order in the SQL: 1 is the object address pid, 2
			// and 3 the name pid for fc=0 and fc=1, 4 and 5 the last name pid, 6 and 7 the second
			// name pid, 8 the text DOB pid, 9 the date DOB pid, and 10 and 11 the date bounds. The
			// true argument always goes to the fc=0 branch.
			int index = 1;
			ps.setInt(index++, FiasConfigUtil.getObjectAddressPid());
			ps.setInt(index++, FiasConfigUtil.getNamePid(true));
			ps.setInt(index++, FiasConfigUtil.getNamePid(false));
			ps.setInt(index++, FiasConfigUtil.getLastNamePid(true));
			ps.setInt(index++, FiasConfigUtil.getLastNamePid(false));
			ps.setInt(index++, FiasConfigUtil.getSecondNamePid(true));
			ps.setInt(index++, FiasConfigUtil.getSecondNamePid(false));
			ps.setInt(index++, FiasConfigUtil.getDobAsTextPid());
			ps.setInt(index++, FiasConfigUtil.getDobAsDatePid());
			// The same current date is used for both bounds, each inclusive. A NULL date1 or date2
			// leaves that side open.
			Calendar now = new GregorianCalendar();
			ps.setDate(index++, TimeUtils.convertCalendarToSqlDate(now));
			ps.setDate(index++, TimeUtils.convertCalendarToSqlDate(now));

			// Both the statement and the result set are closed when the loop ends or throws.
			try (ps; ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// A null row means verification failed; such a row is skipped without any
					// message.
					UploadFileRow row = loadRowFromRs(rs);
					if (row != null) {
						result.add(row);
					}
				}
			}

		} catch (SQLException e) {
			// SQL failures reach the caller as BGException, and the rows gathered so far are
			// discarded.
			throw new BGException(e);
		}

		return result;
	}

	/**
	 * Формирование списка выгрузки для алиасов, не привязанных к объектам.
	 *
	 * @return сформированный список записей для выгрузки.
	 * @throws BGException
	 *             в случае ошибки
	 */
	public List<UploadFileRow> getNoObjectNumber() throws BGException {
		List<UploadFileRow> result = new ArrayList<>();

		try {
			String tableUserLogin = ServerUtils.getModuleTableName("user_login", moduleId);
			String tableUserAlias = ServerUtils.getModuleTableName("user_alias", moduleId);

			// Here the address is a contract parameter of type 2, and its pid depends on the
			// contract's fc, so contracts with fc=0 and fc=1 can store the address under different
			// parameters.
			PreparedStatement ps = con.prepareStatement("SELECT "
					+ " t_alias.login_alias AS number, "
					+ " f_h.houseguid AS houseGuid, "
					+ " f_h.housenum AS houseNum, "
					+ " f_h.buildnum AS buildnum, "
					+ " f_h.strucnum AS strucnum, "
					+ " f_h.eststatus AS eststatus, "
					+ " f_h.strstatus AS strstatus, "
					+ " t_type.pod AS pod, "
					+ " t_type.floor AS floor, "
					+ " t_type.flat AS room, "
					+ " t_name.val AS name, "
					+ " t_last_name.val AS lastName, "
					+ " t_patr.val AS secondName, "
					+ " t_type.address AS addressString, "
					+ " t_dob_txt.val AS dob_txt, "
					+ " t_dob_data.val AS dob_data, "
					+ " t_h.streetid AS streetId, "
					+ " s.cityid AS cityId, "
					+ " c.fc as fc "
					+ " FROM " + tableUserLogin + " as t_item "
					+ " JOIN " + tableUserAlias + " AS t_alias ON t_item.id=t_alias.login_id "
					+ " JOIN contract AS c ON c.id = t_item.cid "
					+ " LEFT JOIN contract_parameter_type_2 AS t_type ON t_type.cid = t_item.cid "
					+ " AND ((c.fc=0 AND t_type.pid = ?) OR (c.fc=1 AND t_type.pid = ?)) "
					+ " LEFT JOIN contract_parameter_type_1 AS t_name ON t_name.cid = t_item.cid AND ((c.fc=0 AND t_name.pid = ? ) "
					+ " OR (c.fc=1 AND t_name.pid = ? )) "
					+ " LEFT JOIN contract_parameter_type_1 AS t_last_name ON t_last_name.cid = t_item.cid AND ((c.fc=0 AND t_last_name.pid = ?) OR (c.fc=1 AND t_last_name.pid = ?))"
					+ " LEFT JOIN contract_parameter_type_1 AS t_patr ON t_patr.cid = t_item.cid AND ((c.fc=0 AND t_patr.pid = ? ) "
					+ " OR (c.fc=1 AND t_patr.pid = ? )) "
					+ " LEFT JOIN contract_parameter_type_1 AS t_dob_txt ON t_dob_txt.cid = t_item.cid AND t_dob_txt.pid = ? "
					+ " LEFT JOIN contract_parameter_type_1 AS t_dob_data ON t_dob_data.cid = t_item.cid AND t_dob_data.pid = ?"
					+ " LEFT JOIN address_house AS t_h ON t_h.id = t_type.hid"
					+ " LEFT JOIN address_street AS s ON s.id = t_h.streetid"
					+ " LEFT JOIN fias_house_map AS f_h ON f_h.id = t_h.id"
					+ " WHERE t_item.object_id = 0 "
					+ " AND (t_item.date1 IS NULL OR t_item.date1 <=?) "
					+ " AND (t_item.date2 IS NULL OR t_item.date2 >=?) ");

			// This query has two address pids, so every later bind shifts by one compared with
			// getObjectNumber: 1 and 2 are the address pid for fc=0 and fc=1, 3 to 10 the name,
			// last name, second name and DOB pids, and 11 and 12 the date bounds.
			int index = 1;
			ps.setInt(index++, FiasConfigUtil.getAddressPid(true));
			ps.setInt(index++, FiasConfigUtil.getAddressPid(false));
			ps.setInt(index++, FiasConfigUtil.getNamePid(true));
			ps.setInt(index++, FiasConfigUtil.getNamePid(false));
			ps.setInt(index++, FiasConfigUtil.getLastNamePid(true));
			ps.setInt(index++, FiasConfigUtil.getLastNamePid(false));
			ps.setInt(index++, FiasConfigUtil.getSecondNamePid(true));
			ps.setInt(index++, FiasConfigUtil.getSecondNamePid(false));
			ps.setInt(index++, FiasConfigUtil.getDobAsTextPid());
			ps.setInt(index++, FiasConfigUtil.getDobAsDatePid());
			Calendar now = new GregorianCalendar();
			ps.setDate(index++, TimeUtils.convertCalendarToSqlDate(now));
			ps.setDate(index++, TimeUtils.convertCalendarToSqlDate(now));

			Log.debug(ps.toString());
			try (ps; ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					UploadFileRow row = loadRowFromRs(rs);
					if (row != null) {
						result.add(row);
					}
				}
			}

		} catch (SQLException e) {
			throw new BGException(e);
		}

		return result;
	}

	/**
	 * Reads columns by the aliases both SELECT lists share, so renaming an alias in either query
	 * breaks this mapping.
	 */
	private UploadFileRow loadRowFromRs(ResultSet rs) throws SQLException, BGException {
		UploadFileRow row = new UploadFileRow();

		row.setNumber(rs.getString("number"));
		row.setHouseGuid(rs.getString("houseGuid"));
		row.setHousenum(Utils.maskNull(rs.getString("houseNum")));
		row.setBuildnum(Utils.maskNull(rs.getString("buildnum")));
		row.setStrucnum(Utils.maskNull(rs.getString("strucnum")));
		row.setEststatus(Utils.maskNull(rs.getString("eststatus")));
		row.setStrstatus(Utils.maskNull(rs.getString("strstatus")));
		row.setPod(Utils.maskNull(rs.getString("pod")));
		row.setFloor(Utils.maskNull(rs.getString("floor")));
		row.setRoom(Utils.maskNull(rs.getString("room")));
		// The unstructured address, comment and full street are always empty, and the abonent-use
		// flag is always "1".
		row.setUnstructuredAddress("");
		row.setAbonUse("1");
		// fc 0 gives "2" and every other fc value gives "1"; for example, a contract with fc=1
		// gets "1".
		row.setAbonType(rs.getInt("fc") == 0 ? "2" : "1");

		String val;
		val = rs.getString("name");
		row.setName(Utils.maskNull(val));

		val = rs.getString("lastName");
		row.setLastName(Utils.maskNull(val));

		val = rs.getString("secondName");
		row.setSecondName(Utils.maskNull(val));

		val = rs.getString("addressString");
		row.setAddressString(Utils.maskNull(val));

		// The date-typed DOB wins, the text DOB is the fallback, and "" is used when both are
		// empty. For example, dob_data null and dob_txt "01.02.1990" gives "01.02.1990".
		val = rs.getString("dob_data");
		if (Utils.isEmptyString(val)) {
			val = rs.getString("dob_txt");
			if (Utils.isEmptyString(val)) {
				val = "";
			}
		}
		row.setDob(val);

		row.setComment("");
		row.setFullStreet("");

		// JDBC getInt returns 0 for SQL NULL, so a row whose address joins found no house gets
		// city and street id 0.
		row.setCityId(rs.getInt("cityId"));
		row.setStreetId(rs.getInt("streetId"));

		// verified() runs before fc is stored and before the name is split, so it sees the row
		// without them.
		if (!row.verified()) {
			return null;
		}

		row.setFc(rs.getInt("fc"));

		// Runs last, after name, last name and second name are set.
		row.SplitNameToPart();

		return row;
	}
}
