/*
 * Lists aliases of contracts that chose to appear in the public reference book as XML for the
 * registration page, filtered by optional name, email and alias fragments. It needs a positive mid
 * and four module settings, three parameter ids plus a show flag equal to 1. One join and where
 * clause serves two queries, a count and then a page of rows. Both queries bind their placeholders
 * in the same order. The page settings and total count are written as attributes on the result
 * element.
 */
package seltevo.billing.server.voiceip.action.pub;

import seltevo.billing.server.voiceip.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

public class ActionContractList extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		// These attributes are set before the mid check, so even an invalid mid gets the right
		// stylesheet and action name.
		rootNode.setAttribute("xslt", "voiceip_create_contract.xsl");
		rootNode.setAttribute("action", "ContractList");
		rootNode.setAttribute("module", "voiceip");
		rootNode.setAttribute("mid", String.valueOf(mid));
		
		if (mid <= 0)
			return;

		int paramFio =
			moduleSetup.getInt("web.register.fio.param", -1);
		int paramEmail =
			moduleSetup.getInt("web.register.email.param", -1);
		int paramAcceptInRef =
			moduleSetup.getInt("web.register.refbook.param", -1);

		// All three parameter ids must be positive and the show flag exactly 1; otherwise the user
		// gets an error message rather than an empty list.
		if (paramFio <=0 || paramAcceptInRef <=0 || paramEmail <=0 ||
			moduleSetup.getInt("web.register.refbook.show", -1) != 1)
		{
		    log.warn("VoiceIp ActionContractCreate(List) is off or invalid $mid in xls");
			throw new BGMessageException("Просмотр справочника отключен.");
		}

		Page page = getPage();

		String fio = getParameter("fio", "").trim();
		String email = getParameter("email", "").trim();
		String alias = getParameter("alias", "").trim();
		
		// mid goes straight into the table names, which is why it must be positive before this
		// point. The three pid placeholders come first, in the order flag, name, email, and
		// ch.val=1 keeps only contracts whose reference-book flag is set.
		StringBuilder where = new StringBuilder(100);
		where.append(" LEFT JOIN user_login_" + mid + " as login ON login.id=alias.login_id")
			 .append(" LEFT JOIN contract_parameter_type_5 as ch ON ch.cid=login.cid AND ch.pid=?")
			 .append(" LEFT JOIN contract_parameter_type_1 as fio ON fio.cid=login.cid AND fio.pid=?")
			 .append(" LEFT JOIN contract_parameter_type_3 as email ON email.cid=login.cid AND email.pid=?")
			 .append(" WHERE ch.val=1");
		
		// Each LIKE is appended only for a non-blank filter, so the later binding code must test
		// the same three conditions in the same order.
		if (Utils.notBlankString(fio)) {
			where.append(" AND fio.val LIKE ?");
		}
		if (Utils.notBlankString(email)) {
			where.append(" AND email.email LIKE ?");
		}
		if (Utils.notBlankString(alias)) {
			where.append(" AND alias.login_alias LIKE ?");
		}
			
		StringBuilder query = new StringBuilder(150);
		PreparedStatement ps = null;
				
		try {
			query.append("SELECT COUNT(alias.login_id) FROM user_alias_" + mid + " as alias").append(where);
			ps = con.prepareStatement(query.toString());
			ps.setInt(1, paramAcceptInRef);
			ps.setInt(2, paramFio);
			ps.setInt(3, paramEmail);
			// Optional LIKE values start at index 4 and take consecutive indexes; with name and
			// alias filters given, name binds 4 and alias binds 5.
			int i = 4;
			if (Utils.notBlankString(fio)) {
				// The fragment is wrapped in % on both sides, so it matches anywhere in the value.
				ps.setString(i++, "%" + fio + "%");
			}
			if (Utils.notBlankString(email)) {
				ps.setString(i++, "%" + email + "%");
			}
			if (Utils.notBlankString(alias)) {
				ps.setString(i++, "%" + alias + "%");
			}
			int count = 0;
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
			    count = rs.getInt(1);
			}
			rs.close();
			ps.close();

			// A page size of 0 or less means no paging: the record count is not stored and the
			// second query returns every match.
			if (page.getPageSize() > 0) {
				page.setRecordCount(count);
			}

			query = new StringBuilder(150);
			query.append("SELECT alias.login_alias, fio.val, email.email FROM user_alias_" + mid + " as alias").append(where);

			if (page.getPageSize() > 0) {
				// This LIMIT form takes offset then count, bound after the filters; with two
				// filters the offset binds 6 and the size binds 7.
				query.append(" LIMIT ?,?");
			}
		
			ps = con.prepareStatement(query.toString());
			ps.setInt(1, paramAcceptInRef);
			ps.setInt(2, paramFio);
			ps.setInt(3, paramEmail);
			i = 4;
			if (Utils.notBlankString(fio)) {
				ps.setString(i++, "%" + fio + "%");
			}
			if (Utils.notBlankString(email)) {
				ps.setString(i++, "%" + email + "%");
			}
			if (Utils.notBlankString(alias)) {
				ps.setString(i++, "%" + alias + "%");
			}
			if (page.getPageSize() > 0) {
				ps.setInt(i++, page.getPageFirstRecordNumber());
				ps.setInt(i++, page.getPageSize());
			}

			rootNode.setAttribute("fio", fio);
			rootNode.setAttribute("email", email);
			rootNode.setAttribute("alias", alias);

			Element aliases = createElement(rootNode, "aliases");
			rs = ps.executeQuery();
			while(rs.next())
			{
				Element a = createElement(aliases, "alias");
				a.setAttribute("alias", rs.getString(1));
				a.setAttribute("fio", rs.getString(2));
				a.setAttribute("email", rs.getString(3));
				aliases.appendChild(a);
			}
			rs.close();
			ps.close();

			setPageAttribute(aliases, page);
			// records always carries the full match count from the first query, even when only one
			// page of rows is listed.
			aliases.setAttribute("records", String.valueOf(count));
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}
}
