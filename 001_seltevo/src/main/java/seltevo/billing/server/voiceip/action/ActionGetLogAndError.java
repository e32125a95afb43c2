/*
 * Fills the call-log rows for this module's monitor view, one row element per result row, from the
 * query run by the inherited base action. Most columns are formatted directly. The disconnect
 * cause column "dc" is built from three sources: a per-code color from module setup, and a text
 * from the NAS's own config or else from the built-in dcMap. NAS configs are read from the
 * database once per nas id within a single call and kept in a local map. The setting
 * voiceip.dc.column.mode chooses how code and text are combined.
 */
package seltevo.billing.server.voiceip.action;

import seltevo.billing.server.voiceip.bean.VoiceIpSession;
import seltevo.billing.server.voiceip.bean.VoiceUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class ActionGetLogAndError extends seltevo.billing.server.call.action.base.ActionGetLogAndError {

    /**
     * Read-only map from cause code to English text; keys are two-character lowercase strings such
     * as "1f", so lookups must match that exact spelling.
     */
    private static Map<String, String> dcMap;
    static {
        Map<String, String> tmpMap = new HashMap<>(83);

        tmpMap.put("01", "Unallocated or unassigned number");
        tmpMap.put("02", "No route to specified transit network (Transit Network Identity)");
        tmpMap.put("03", "No route to destination");
        tmpMap.put("04", "Send special information tone");
        tmpMap.put("05", "Misdialled trunk prefix");
        tmpMap.put("06", "Channel unacceptable");
        tmpMap.put("07", "Call awarded and being delivered in an established channel");
        tmpMap.put("08", "Prefix 0 dialed but not allowed");
        tmpMap.put("09", "Prefix 1 dialed but not allowed");
        tmpMap.put("0a", "Prefix 1 not dialed but required");
        tmpMap.put("0b", "More digits received than allowed, call is proceeding");
        tmpMap.put("10", "Normal call clearing");
        tmpMap.put("11", "User busy");
        tmpMap.put("12", "No user responding");
        tmpMap.put("13", "T.301 expired: – User Alerted, No answer from user");
        tmpMap.put("15", "Call rejected");
        tmpMap.put("16", "Number changed to number in diagnostic field.");
        tmpMap.put("17", "Reverse charging rejected");
        tmpMap.put("18", "Call suspended");
        tmpMap.put("19", "Call resumed");
        tmpMap.put("1a", "Non-selected user clearing");
        tmpMap.put("1b", "Destination out of order");
        tmpMap.put("1c", "Invalid number format or incomplete address");
        tmpMap.put("1d", "EKTS facility rejected by network");
        tmpMap.put("1e", "Response to STATUS ENQUIRY");
        tmpMap.put("1f", "Normal, unspecified");
        tmpMap.put("21", "Circuit out of order");
        tmpMap.put("22", "No circuit/channel available");
        tmpMap.put("23", "Destination unattainable");
        tmpMap.put("24", "Out of order");
        tmpMap.put("25", "Degraded service");
        tmpMap.put("26", "Network out of order");
        tmpMap.put("27", "Transit delay range cannot be achieved");
        tmpMap.put("28", "Throughput range cannot be achieved");
        tmpMap.put("29", "Temporary failure");
        tmpMap.put("2a", "Switching equipment congestion");
        tmpMap.put("2b", "Access information discarded");
        tmpMap.put("2c", "Requested circuit channel not available");
        tmpMap.put("2d", "Preempted");
        tmpMap.put("2e", "Precedence call blocked");
        tmpMap.put("2f", "Resource unavailable, unspecified");
        tmpMap.put("31", "Quality of service unavailable");
        tmpMap.put("32", "Requested facility not subscribed");
        tmpMap.put("33", "Reverse charging not allowed");
        tmpMap.put("34", "Outgoing calls barred");
        tmpMap.put("35", "Outgoing calls barred within CUG");
        tmpMap.put("36", "Incoming calls barred");
        tmpMap.put("37", "Incoming calls barred within CUG");
        tmpMap.put("38", "Call waiting not subscribed");
        tmpMap.put("39", "Bearer capability not authorized");
        tmpMap.put("3a", "Bearer capability not presently available");
        tmpMap.put("3f", "Service or option not available, unspecified");
        tmpMap.put("41", "Bearer service not implemented");
        tmpMap.put("42", "Channel type not implemented");
        tmpMap.put("43", "Transit network selection not implemented");
        tmpMap.put("44", "Message not implemented");
        tmpMap.put("45", "Requested facility not implemented");
        tmpMap.put("46", "Only restricted digital information bearer capability is available");
        tmpMap.put("4f", "Service or option not implemented, unspecified");
        tmpMap.put("51", "Invalid call reference value");
        tmpMap.put("52", "Identified channel does not exist");
        tmpMap.put("53", "A suspended call exists, but this call identity does not");
        tmpMap.put("54", "Call identity in use");
        tmpMap.put("55", "No call suspended");
        tmpMap.put("56", "Call having the requested call identity has been cleared");
        tmpMap.put("57", "Called user not member of CUG");
        tmpMap.put("58", "Incompatible destination");
        tmpMap.put("59", "Non-existent abbreviated address entry");
        tmpMap.put("5a", "Destination address missing, and direct call not subscribed");
        tmpMap.put("5b", "Invalid transit network selection (national use)");
        tmpMap.put("5c", "Invalid facility parameter 93 Mandatory information element is missing");
        tmpMap.put("5d", "Message type non-existent or not implemented");
        tmpMap.put("5f", "Invalid message, unspecified");
        tmpMap.put("60", "Mandatory information element is missing");
        tmpMap.put("61", "Message type non-existent or not implemented");
        tmpMap.put("62", "Message not compatible with call state or message type non-existent or not implemented");
        tmpMap.put("63", "Information element nonexistent or not implemented");
        tmpMap.put("64", "Invalid information element contents");
        tmpMap.put("65", "Message not compatible with call state");
        tmpMap.put("66", "Recovery on timer expiry");
        tmpMap.put("67", "Parameter non-existent or not implemented – passed on");
        tmpMap.put("6f", "Protocol error, unspecified");
        tmpMap.put("7f", "Internetworking, unspecified");

        // Wrapping the filled map makes any later put on dcMap throw
        // UnsupportedOperationException.
        dcMap = Collections.unmodifiableMap(tmpMap);
    }

    @Override
    protected void addData(ResultSet rs, Element parent) throws SQLException {
        // The setting is a ";"-separated list of code:color pairs, for example
        // "10:00ff00;11:ff0000".
        String dcColors = moduleSetup.get("voip.monitor.dc.color", "");

        Map<String, String> colors = new HashMap<>();

        StringTokenizer st = new StringTokenizer(dcColors, ";");
        while (st.hasMoreTokens()) {
            // Each token is trimmed, but the two halves are not. A token without exactly one ":"
            // is skipped.
            String[] dc_color = st.nextToken().trim().split(":");
            if (dc_color.length == 2) colors.put(dc_color[0], dc_color[1]);
        }


        VoiceUtils vu = new VoiceUtils(con, mid);

        Map<Integer, ParameterMap> nasConfigMap = new HashMap<>();

        while (rs.next()) {
            Element element = createElement(parent, "row");

            element.setAttribute("id", rs.getString("lr"));
            element.setAttribute("cid", rs.getString("t2.id"));
            element.setAttribute("contract", rs.getString("t2.title"));
            element.setAttribute("comment", rs.getString("t2.comment"));
            // Outgoing calls are marked "<<"; every other type is marked ">>".
            element.setAttribute("type", (rs.getInt("type") == VoiceIpSession.OUTGOING_CALL ? "<<" : ">>"));

            Timestamp session_start = rs.getTimestamp("session_start");
            element.setAttribute("session_start", TimeUtils.formatFullDate(session_start));

            int time = rs.getInt("session_time");
            element.setAttribute("session_time", Utils.formatSessionTime(time));

            float session_cost = rs.getFloat("session_cost");
            element.setAttribute("session_cost", Utils.formatSessionCost(session_cost));

            element.setAttribute("from_to",
                    Utils.formatPhoneNumber(rs.getString("from_number")) + "/" +
                            Utils.formatPhoneNumber(rs.getString("to_number")));

            element.setAttribute("dest", vu.getDestTitle(rs.getInt("t1.dest_code")));


            String dcRawValue = rs.getString("dc");
            String color = colors.get(dcRawValue);

            // A code with no configured color gets white.
            if (color == null) color = "ffffff";


            int nasId = rs.getInt("t1.nas_id");
            // The cache is local to this call, so it lasts for one result set only.
            ParameterMap nasConfig = nasConfigMap.get(nasId);

            // When a NAS has no config row nothing is cached, so its query is repeated for each of
            // its rows.
            if (nasConfig == null) {
                // find nas config in db
                String query = "SELECT config FROM nas_config_" + mid + " WHERE nas_id=" + nasId;
                try (Statement statement = con.createStatement()) {
                    try (ResultSet nasRs = statement.executeQuery(query)) {
                        if (nasRs.next()) {
                            nasConfig = new Preferences(nasRs.getString("config"), "\n");
                            nasConfigMap.put(nasId, nasConfig);
                        }
                    }
                }
            }

            // check module setting
            int dcMode = moduleSetup.getInt("voiceip.dc.column.mode", 0);

            String dcValue = dcRawValue;

            // The NAS config key is "voiceip.dc." plus the raw code. A blank or missing value
            // falls back to dcMap.
            String description = nasConfig != null ? nasConfig.get("voiceip.dc." + dcRawValue, null) : null;
            if (Utils.isBlankString(description)) {
                // not found in nas config, use standard description
                description = dcMap.get(dcRawValue);
            }

            // Mode 1 gives "11 (User busy)", mode 2 gives "User busy", and any other mode leaves
            // the raw "11".
            switch (dcMode) {
                case 1:
                    dcValue = dcValue + " (" + description + ")";
                    break;
                case 2:
                    dcValue = description;
                    break;
            }

            // The color is sent as a decimal number before ";": "ffffff" becomes 16777215, and
            // "00ff00" becomes 65280. A configured color that is not hex makes parseInt throw
            // NumberFormatException.
            element.setAttribute("dc", Integer.parseInt(color, 16) + ";" + dcValue);
        }
    }
}
