/*
 * Represents one VoIP network access server and holds its settings from the configuration map: the
 * service id, logging and auth flags, the session id source and realm stripping. On construction
 * it loads the module's login types and adds a default type built from setup. If the current
 * month's session log table exists, it adds columns to it. From the types, the find modes and the
 * "find.order" list it builds the FindLoginProcessor that maps packets to logins. setConnection
 * registers a session connection under a key made of the conference or session id and the caller's
 * name, in the shared connections map.
 */
package ru.seltevo.bgbilling.modules.voiceip.radius;

import seltevo.billing.server.processor.voiceip.VoiceIpSessionRealtime;
import seltevo.billing.server.radius.RadiusSetup;
import seltevo.billing.server.voiceip.bean.FindMode;
import seltevo.billing.server.voiceip.bean.FindModeManager;
import seltevo.billing.server.voiceip.bean.LoginType;
import seltevo.billing.server.voiceip.bean.LoginTypeManager;
import seltevo.billing.server.voiceip.bean.VoiceIpSession;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeInfo;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusDictionary;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnectionInspector;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

public class VoiceIpNas extends Nas<VoiceIpNasConnection, RadiusSetup, VoiceIpRadiusProcessor>
{
    private static final Logger logger = Logger.getLogger(VoiceIpNas.class);

    /**
     * Option keys under which per-packet values such as call direction and find mode are stored on
     * a RadiusPacket.
     */
    public final static RadiusPacket.RadiusPacketOption<Integer> CALL_TYPE = new RadiusPacket.RadiusPacketOption<>("call.type");

    public final static RadiusPacket.RadiusPacketOption<Integer> FIND_MODE = new RadiusPacket.RadiusPacketOption<Integer>("find.mode");

    public final static RadiusPacket.RadiusPacketOption<Integer> SERVICE = new RadiusPacket.RadiusPacketOption<Integer>("service");

    public final static RadiusPacket.RadiusPacketOption<Integer> OPERATOR = new RadiusPacket.RadiusPacketOption<Integer>("operator");

    /**
     * Call direction values; FindLoginProcessor picks its outgoing type lists only for
     * OUTGOING_CALL.
     */
    public final static int OUTGOING_CALL = 1;
    
    public final static int INCOMING_CALL = 2;
   
    private final int sid;

    private final FindLoginProcessor findProcessor;

    private final boolean logErrorAcct;

    private final boolean authIncomeFull;

    private final List<String> realms = new ArrayList<String>();

    private RadiusAttributeInfo<?> realmAttr;

    private boolean useAcctSessionId;

    private boolean noCreditAmount;

    public VoiceIpNas(RadiusSetup setup, VoiceIpRadiusProcessor processor, int id, VoiceIpNas oldNas, InetAddress nasIPAddress, String nasIdentifier,
            int vendorCode, ParameterMap conf, byte[] secret, ConcurrentMap<Object, VoiceIpNasConnection> connections, String script, NasConnectionInspector inspector)
    {
        super(setup, processor, id, oldNas, nasIPAddress, nasIdentifier, vendorCode, conf, secret, connections, script, inspector);

        // -1 when "service" is not configured; getService returns this value whatever arguments it
        // gets.
        this.sid = conf.getInt("service", -1);

        // Each flag is true only when its option is exactly 1; a missing option or any other
        // number gives false.
        logErrorAcct = conf.getInt("acct.logError", -1) == 1;

        authIncomeFull = conf.getInt("auth.income.full", -1) == 1;

        int mid = setup.getModuleId();

        List<LoginType> typeList = null;

        // Any failure here is printed and construction continues, and the pooled connection is
        // closed in every case.
        Connection con = setup.getDBConnectionFromPool();
        try
        {
            LoginTypeManager ltm = new LoginTypeManager(con, mid);
            typeList = ltm.getTypeList();

            // The default login type is appended after the loaded ones, so it also enters the type
            // map by its id.
            LoginType defaultType = new LoginType();
            fillDefaultLoginType(defaultType);
            typeList.add(defaultType);

            // Uses the log_session table for the current month and module, and touches it only if
            // it already exists.
            String logSessionTableName = ServerUtils.getModuleMonthTableName("log_session", new Date(), mid);
            if (ServerUtils.tableExists(con, logSessionTableName))
                VoiceIpSession.addColumns(con, logSessionTableName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            ServerUtils.closeConnection(con);
        }

        Map<Integer, FindMode> modeMap = new FindModeManager(setup).getModeMap();
        // "find.order" is a list of mode ids in search priority, e.g. "3,1,2" tries mode 3 first.
        List<Integer> findOrder = Utils.toIntegerList(conf.get("find.order", ""));

        findProcessor = new FindLoginProcessor(setup, typeList, modeMap, findOrder);
        logger.info("Find modes: " + findProcessor.toString());

        // Realm stripping is on only when the attribute resolves and "realm.value" is set; any
        // exception during setup is ignored and leaves it off.
        String attrRealm = conf.get("realm.attr", null);
        if (!Utils.isEmptyString(attrRealm))
        {
            try
            {
                realmAttr = RadiusDictionary.findAttributeInfo(attrRealm);
                if (realmAttr != null)
                {
                    String realmValue = conf.get("realm.value", null);
                    if (realmValue != null)
                    {
                        // A value such as "a.com,b.com" gives two realms, matched exactly and
                        // without trimming.
                        for (String realm : realmValue.split(","))
                        {
                            realms.add(realm);
                        }
                        logger.debug("realms = " + realmValue);
                    }
                }
            }
            catch (Exception e)
            {
            }
        }

        // "sip" switches the session id to Acct-Session-Id and the credit time attribute to 46.
        useAcctSessionId = conf.getBoolean("sip", false);
        noCreditAmount = conf.getBoolean("no.credit.amount", false);
    }

    public FindLoginProcessor getFindProcessor()
    {
        return findProcessor;
    }

    public int getService(int typeService, String realm, String param)
    {
        return sid;
    }

    public boolean needLogError()
    {
        return logErrorAcct;
    }

    /**
     * Both parts are required, e.g. conf id "abc" and login "100" give "abc_100"; a missing part
     * gives null.
     */
    protected String getPacketKey(String h323_id, String login)
    {
        if (h323_id != null && login != null)
            return h323_id + '_' + login;
        else
            return null;
    }

    /**
     * Returns null, and registers nothing, when either argument is null or no key can be built.
     */
    @Override
    public VoiceIpNasConnection setConnection(final VoiceIpNasConnection nasCon, final RadiusPacket request, final Connection con, final Connection conSlave)
    {
        if (nasCon != null && request != null)
        {
            final String confId = getConfigId(request);

            // User-Name, then Calling-Station-Id
            String loginName = request.getStringAttribute(-1, 1, null);
            // Attribute 31 is only a fallback when User-Name is absent.
            if (loginName == null)
                loginName = request.getStringAttribute(-1, 31, null);

            String key = getPacketKey(confId, loginName);
            if (key != null)
            {
                nasCon.setKey(key);

                VoiceIpSessionRealtime session = nasCon.getSession();
                session.setNasId(getId());
                session.setH323ID(confId);

                // A connection already stored under the same key is replaced, so later packets
                // with this key reach the new connection.
                connections.put(key, nasCon);

                return nasCon;
            }
        }
        return null;
    }

    /**
     * The choice follows the "sip" option: the standard Acct-Session-Id when it is set, otherwise
     * the vendor's h323-conf-id.
     */
    public String getConfigId(RadiusPacket request)
    {
        if (useAcctSessionId)
            return request.getStringAttribute(-1, 44, null); // Acct-Session-Id
        else
            return request.getStringAttribute(getVendorCode(), 24, null); // h323-conf-id
    }

    public int getCreditTimeAttrType()
    {
        // In "sip" mode the standard attribute 46, Acct-Session-Time, is used.
        return useAcctSessionId ? 46 : 102; // h323-credit-time
    }

    public void fillDefaultLoginType(LoginType loginType)
    {
        // Unless setup says otherwise, the default type sets ignore-account to true.
        loginType.setIgnoreAccount(setup.getBoolean("default.login.ignore.stop", true));
    }

    public void removeRealm(RadiusPacket request)
    {
        if (realmAttr == null || realms.isEmpty())
            return;

        String callingId = request.getStringAttribute(realmAttr.vendor, realmAttr.type, null);

        if (!Utils.isEmptyString(callingId))
        {
            int pos = callingId.lastIndexOf("@");
            if (pos != -1)
            {
                String realm = callingId.substring(pos + 1, callingId.length());
                if (realms.contains(realm))
                {
                    callingId = callingId.substring(0, pos);
                    request.setStringAttribute(realmAttr.vendor, realmAttr.type, callingId);
                }
            }
        }
    }

    public boolean isNoCreditAmount()
    {
        return noCreditAmount;
    }

    public boolean isAuthIncomeFull()
    {
        return authIncomeFull;
    }
}
