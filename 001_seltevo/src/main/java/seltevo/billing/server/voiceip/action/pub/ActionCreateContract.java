/*
 * Runs public self-registration for a voice-IP contract. The first request with every field blank
 * only suggests the first free alias from the configured ranges. A filled form is validated, and
 * then, under one static lock, the code checks the alias is free and checks password and captcha.
 * It then creates a contract from a pattern, stores name, reference-book flag and email
 * parameters, adds a login, and sets its alias and password. Finally it raises a contract-created
 * event. The finally block either shows and remembers the created contract in the session, or
 * echoes the entered values back to the form.
 */
package seltevo.billing.server.voiceip.action.pub;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractEmailParamValue;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.util.captcha.Captcha;
import seltevo.billing.server.voiceip.action.base.ActionBase;
import seltevo.billing.server.voiceip.bean.VoiceIpLogin;
import seltevo.billing.server.voiceip.bean.VoiceIpLoginManager;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractCreatedEvent;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class ActionCreateContract extends ActionBase
{
	/**
	 * Shared by all instances so that checking an alias and creating the login that takes it
	 * cannot interleave between concurrent requests in this JVM.
	 */
	private static final Object mutex = new Object();
	private static final Random random = new Random(); 
	/**
	 * Default email check, used only when the module has no web.register.email.param.pattern
	 * setting.
	 */
	private static final Pattern patEmail = Pattern.compile("^([a-zA-Z0-9_\\.\\-])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+$");

	@Override
	public void doAction() throws SQLException, BGException
	{
		// A session is created if absent, because the captcha and the remembered contract both
		// live in it.
		session = request.getSession(true);
		rootNode.setAttribute("xslt", "voiceip_create_contract.xsl");
		rootNode.setAttribute("action", "CreateContract");
		rootNode.setAttribute("module", "voiceip");
		rootNode.setAttribute("mid", String.valueOf(mid));
		
		if (mid <= 0)
			return;

		int contractPattern =
			moduleSetup.getInt("web.register.contract.pattern", -1);
		int paramFio =
			moduleSetup.getInt("web.register.fio.param", -1);
		int paramAcceptInRef =
			moduleSetup.getInt("web.register.refbook.param", -1);
		int paramEmail =
			moduleSetup.getInt("web.register.email.param", -1);

		// Any missing or non-positive setting turns registration off silently: the page renders
		// with no form data or contract.
		if (contractPattern <=0 || paramFio <=0 || paramAcceptInRef <=0 || paramEmail <=0)
		{
			log.warn("VoiceIp ActionCreateContract is off or invalid $mid in xls");
			return;
		}

		// A captcha image request is answered directly and ends the action before any form
		// handling.
		if( getParameter("getcaptcha") != null ) {
			Captcha.captcha(request, response, session, false);
			return;
		}

		String captcha = getParameter("captcha");

		String fio = getParameter("fio");
		String email = getParameter("email", "").trim();
		String alias = getParameter("alias", "").trim();
		String passw1 = getParameter("passw1", "").trim();
		String passw2 = getParameter("passw2", "").trim();
		
		boolean acceptInReference = "1".equals(getParameter("ref"));
		boolean find = false;

		String range = moduleSetup.get("web.register.alias.range", null);
		
		// a contract already created in this session for the same alias is shown again instead of creating a new one
		Contract contract = null;
		String aliasOld = (String)session.getAttribute("ru.seltevo.bgbilling.server.voiceip.Pub_ActionCreateContract.alias");
		// On a first visit the stored alias is null and equals is false, so a fresh registration
		// is attempted.
		if (alias.equals(aliasOld)) {
			contract = (Contract)session.getAttribute("ru.seltevo.bgbilling.server.voiceip.Pub_ActionCreateContract.contract");
		}
		try
		{
			if (contract == null)
			{
				VoiceIpLoginManager loginManager =
					new VoiceIpLoginManager(con, mid);

				// All four blank marks the first page load, so no validation runs and a free alias
				// is only pre-filled.
				if (Utils.isBlankString(fio) 
						&& Utils.isBlankString(email) 
						&& Utils.isBlankString(alias) 
						&& Utils.isBlankString(captcha))
				{
				    List<Long> aliases;

				    aliases = loginManager.getFirstAliases( getRanges(range), 1 );

				    if (aliases != null && aliases.size() > 0) {
					    alias = String.valueOf(aliases.get(0));
				    }
				} else {
					if (Utils.isBlankString(fio)) {
						throw new BGMessageException("Введите фамилию, имя, отчество.");
					}

					Pattern pat = patEmail;
					final String patternSetting = moduleSetup.get("web.register.email.param.pattern", null);
					if (patternSetting != null) {
						pat = Pattern.compile(patternSetting);
					}

					if (Utils.isBlankString(email) || !pat.matcher(email).matches()) {
						throw new BGMessageException("Введите email.");
					}
					if(Utils.isBlankString(alias))
					{
						throw new BGMessageException("Введите желаемый номер телефона.");
					}

					// A size of 0 or less turns the length check off and leaves only the range
					// check.
					int size = moduleSetup.getInt("web.register.alias.size", -1);
					if (!checkRange(alias, size, getRanges(range)))
					{
						if (size > 0) {
							throw new BGMessageException("Номер должен состоять из "+ size + " цифр и быть в пределах " + range);
						} else {
							throw new BGMessageException("Номер должен быть в пределах " + range);
						}
					}

					synchronized (mutex)
					{
						// When the alias is taken, four free aliases are fetched but at most three
						// are offered in the free element before the error is thrown.
						if (!loginManager.checkAlias(alias))
						{
						    List<Long> aliases;

						    aliases = loginManager.getFirstAliases( getRanges(range), 4 );

						    if (aliases != null && aliases.size() > 0)
							{
							    Element free = createElement(rootNode, "free");
							    for (int i=0; i<3 && i< aliases.size(); i++)
							    {
								    Element aliasEl = createElement(free, "alias");
								    aliasEl.setAttribute("alias", String.valueOf(aliases.get(i)));
							    }
							}
							throw new BGMessageException("Извините, но такой номер уже занят.");
						}

						// find is set before the password, captcha and login checks, so a later
						// failure still reports that the alias was free.
						find = true;

						String error = checkPassword(setup, passw1, passw2);
						if (error != null)
						{
							throw new BGException(error);
						}

					    if (!Captcha.validate(captcha, session))
					    {
						    throw new BGMessageException("Введите текст с изображения.");
					    }

						// This uses the global module setup for mid rather than the moduleSetup
						// field used elsewhere in this method.
						error = loginManager.checkLoginAvailable(Setup.getSetup().getModuleSetup(mid));
						if (error != null) {
							throw new BGException(error);
						}

						Calendar now = new GregorianCalendar();
						ContractParameterManager cpm =
							new ContractParameterManager(con);

						try
						{
							try (ContractManager cm = new ContractManager(con))
							{
							    contract = cm.createFromPattern(contractPattern, null, now, passw1); 
							}
						}
						catch(Exception e)
						{
							// Any failure in contract creation becomes a BGException carrying only
							// the original message, without the cause.
							throw new BGException(e.getMessage());
						}

						cpm.updateTextParam(contract.getId(), paramFio, fio, 0);
						cpm.updateFlagParam(contract.getId(), paramAcceptInRef, acceptInReference, 0);
						ContractEmailParamValue mailvalue = new ContractEmailParamValue();
						mailvalue.setEmail(email);
						cpm.updateEmailParam(contract.getId(), paramEmail, mailvalue, -1);

						int type = moduleSetup.getInt("web.register.login.type", 0);

						VoiceIpLogin login = new VoiceIpLogin();
						login.setCid(contract.getId());
						login.setDate1(new Date());
						login.setComment("Создан через web");
						login.setObjectId(0);
						login.setType(type);
						login.setStatus(true);

						// The login is created with today as its start date and no end date, and
						// the returned object carries the id used for the alias and password
						// below.
						login = loginManager.addLogin(login, moduleSetup);
						
						// The comment, alias and password updates run after the login already
						// exists. An SQLException here fails the registration before the creation
						// event is sent, and no contract is shown or remembered.
						try {
							String query = "UPDATE contract SET comment=? WHERE id=?";
							try (PreparedStatement ps = con.prepareStatement(query)) {
								ps.setString(1, fio);
								ps.setInt(2, contract.getId());
								ps.executeUpdate();
							}

							Set<String> aliases = new HashSet<String>(1);
							aliases.add(alias);
							loginManager.updateAliases(login.getId(), aliases);
							loginManager.updatePassword(
									login.getId(), passw1, -1);
						}
						catch (SQLException ex)
						{
							contract = null;
							throw new BGException(ex);
						}

						// The event is sent only after every step above has succeeded, with the
						// same contract object later stored in the session.
						EventProcessor.getInstance().request(
								new ContractCreatedEvent(contract, -1));
					}
				 }
			}
		} finally {
			// Reached on success, on a reused session contract and on every exception; a non-null
			// contract here means registration worked, so it is shown and saved for a repeated
			// submit of the same alias.
			if (contract != null) {
				Element contractEl = createElement(rootNode, "contract");
				contractEl.setAttribute("title", contract.getTitle());
				session.setAttribute("ru.seltevo.bgbilling.server.voiceip.Pub_ActionCreateContract.alias", alias);
				session.setAttribute("ru.seltevo.bgbilling.server.voiceip.Pub_ActionCreateContract.contract", contract);
			} else {
				Element params = createElement(rootNode, "params");
				params.setAttribute("fio", fio);
				params.setAttribute("email", email);
				params.setAttribute("alias", alias);
				params.setAttribute("ref", acceptInReference?"1":"0");
				if (find) {
					params.setAttribute("find", "1");
				}
				// A new random value on each failed or initial render changes the page, for
				// example so a captcha image URL is not served from cache.
				params.setAttribute("random", String.valueOf(random.nextInt()));
			}
		}
	 }

	 /**
	  * Splits the range setting on semicolons into [low, high] pairs; "100-199;500" gives
	  * [100,199] and [500,500]. A null setting yields null. An unparsable bound falls back to
	  * Long.MIN_VALUE or Long.MAX_VALUE.
	  */
	 private List<long[]> getRanges(String range)
	 {
		 List<long[]> result = null;

		 if (range != null)
		 {
			 String[] ranges = Utils.patternSemicolon.split(range);
			 result = new ArrayList<long[]>(ranges.length);
			 for (int i=0; i<ranges.length; i++)
			 {
			     String[] r = ranges[i].split("\\s*-\\s*");
				 if (r.length == 2)
				 {
					result.add(new long[] {
						Utils.parseLong(r[0], Long.MIN_VALUE),
						Utils.parseLong(r[1], Long.MAX_VALUE)
					});
				 }
				 else
				 {
				 	// A single value becomes a one-number range; if it does not parse, the
				 	// defaults make it span all longs.
				 	result.add(new long[] {
			 			Utils.parseLong(r[0], Long.MIN_VALUE),
			 			Utils.parseLong(r[0], Long.MAX_VALUE)
				 		});
				 }    
			}
		 }
		 return result;
	 }
	 
	 /**
	  * True only if the alias has the required length when size is positive, parses to a number
	  * above zero and lies inside at least one range. For example "150" with size 3 and ranges
	  * [100,199] passes, while "0150" fails on length. Null ranges always give false.
	  */
	 private boolean checkRange(String alias, int size, List<long[]> ranges)
	 {
     	 boolean result = false;

		if (size <= 0 || alias.length() == size)
		{
			long a = Utils.parseLong(alias, -1L);
			if (a > 0 && ranges != null)
			{
				for (long[] r : ranges)
				{
	                result = r[0] <= a && r[1] >= a;
					if (result)
					{
                      break;
					}
				}
			}
		}

		return result;
	}
}
