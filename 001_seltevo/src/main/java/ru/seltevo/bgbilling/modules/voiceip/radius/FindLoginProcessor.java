/*
 * Resolves an incoming RADIUS packet to a VoIP login record by trying configured find modes, each
 * of which names one packet attribute and says whether its value is a login number or an alias.
 * The constructor builds, for every mode, comma-separated lists of login type ids for four cases:
 * access or accounting packets, outgoing or incoming calls. It also keeps each mode reachable by
 * id and in a configured search order. findLogin either asks one mode by id or walks the ordered
 * modes until one returns a login. Each query keeps only logins of the allowed types that are
 * valid on the given date, and fills type options from the shared type map.
 */
package ru.seltevo.bgbilling.modules.voiceip.radius;

import seltevo.billing.server.radius.RadiusSetup;
import seltevo.billing.server.voiceip.bean.FindMode;
import seltevo.billing.server.voiceip.bean.LoginType;
import seltevo.billing.server.voiceip.bean.VoiceIpLogin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeInfo;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusDictionary;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class FindLoginProcessor {
  
    /**
     * Mode id to login type ids whose outgoing Access-Request search uses that mode, e.g. types 3
     * and 5 both set to mode 2 give 2 -> "3,5"; the next three maps hold the same for incoming
     * access, outgoing accounting and incoming accounting.
     */
    private Map<Integer, String> modeTypesMapAuo = new HashMap<Integer, String>();
    
    private Map<Integer, String> modeTypesMapAui = new HashMap<Integer, String>();
    
    private Map<Integer, String> modeTypesMapAco = new HashMap<Integer, String>();
    
    private Map<Integer, String> modeTypesMapAci = new HashMap<Integer, String>();
    
    /**
     * Every known mode by id, used when findLogin is asked for one specific mode.
     */
    private Map<Integer, FindModeItem> modeItemMap = new HashMap<Integer, FindModeItem>();
    
    /**
     * Only the modes named in the configured order, in that order, used when findLogin searches
     * without a mode.
     */
    private List<FindModeItem> modeList = new ArrayList<FindModeItem>();
    
    /**
     * Login types by id, used to attach type options to each loaded login.
     */
    private Map<Integer, LoginType> typeMap = new HashMap<Integer, LoginType>();
    
    private String loginTableName;
    
    private String aliasTableName;

    public FindLoginProcessor( RadiusSetup setup, List<LoginType> typeList,
            Map<Integer, FindMode> modeMap, List<Integer> modesOrder )
    {
        // Table names carry the module id, so module 5 reads user_login_5 and user_alias_5.
        loginTableName = "user_login_" + setup.getModuleId();
        aliasTableName = "user_alias_" + setup.getModuleId();
        
        // A type lands in a mode's list once for each of its four find-mode settings that equals
        // this mode, so a type that uses mode 2 everywhere appears in all four maps under 2.
        for( FindMode mode : modeMap.values() ) {
            FindModeItem item = new FindModeItem( mode );
            modeItemMap.put( mode.getId(), item );
            for( LoginType type : typeList ) {
                if( type.getFindModeAuthOut() == mode.getId() ) {
                    addType( mode , type , modeTypesMapAuo );
                }
                if( type.getFindModeAuthIn() == mode.getId() ) {
                    addType( mode, type , modeTypesMapAui );
                }
                if( type.getFindModeAcctOut() == mode.getId() ) {
                    addType( mode, type , modeTypesMapAco );
                }
                if( type.getFindModeAcctIn() == mode.getId() ) {
                    addType( mode, type , modeTypesMapAci );
                }
            }
        }
        
        // fill typeMap with all changes by add default type
        for( LoginType type : typeList ) {
            // A later type with a duplicate id replaces the earlier one, so the default type
            // appended by the caller wins over a loaded type with the same id.
            typeMap.put( type.getId(), type );
        }
        
        // fill modeList with correct order
        for( Integer modeId : modesOrder ) {
            // Ids in the order that have no mode are skipped, and modes left out of the order can
            // still be used only by explicit id.
            FindMode mode = modeMap.get( modeId );
            if( mode != null )
                modeList.add( new FindModeItem( mode ) );
        }
    }
    
    /**
     * Appends the type id to the mode's entry, so adding type 3 and then type 5 to mode 2 yields
     * "3" and then "3,5".
     */
    private void addType( FindMode mode, LoginType type , Map<Integer, String> mapToAdd ) {
        if( mapToAdd != null ) {
            String currentValue = mapToAdd.get( mode.getId() );
            if( currentValue == null )
                currentValue = String.valueOf( type.getId() );
            else
                currentValue = currentValue + "," +  String.valueOf( type.getId() );
            
            mapToAdd.put( mode.getId(), currentValue );
        }
    }

    
    /**
     * A negative mode searches modeList and returns the first non-null login; a mode id with no
     * item returns null. A BGException from any item's query stops the search and reaches the
     * caller.
     */
    public VoiceIpLogin findLogin( RadiusPacket request, Connection con, int mode, Date date ) throws BGException {
        VoiceIpLogin result = null;
        
        if( mode < 0 ) {
            for( FindModeItem item : modeList ) {
                // stop at the first found login
                
                result = item.getLogin( request, con, date );
                
                if( result != null )
                    break;
            }
        } else {
            FindModeItem item = modeItemMap.get( mode );
            if( item != null )
                result = item.getLogin( request, con, date );
        }
        return result;
    }
    
    
    private class FindModeItem {

        private static final int EQ_LOGIN = 1;
        private static final int EQ_ALIAS = 2;
        
        private int eq = EQ_LOGIN;
        private RadiusAttributeInfo<?> ap;
        private int modeId;
        
        /**
         * The mode value must have the form ATTRIBUTE=KIND; a KIND of exactly ALIAS matches
         * aliases, and any other KIND matches the numeric login.
         */
        public FindModeItem( FindMode findMode ) {
            
            modeId = findMode.getId(); 
        
            String[] attr_value = findMode.getValue().split( "=" );
            
            String attr = attr_value[0];
            String value = attr_value[1];
            
            // The dictionary lookup may give null, in which case getLogin returns null for every
            // packet.
            ap = RadiusDictionary.findAttributeInfo( attr );
            
            if( value.equals( "ALIAS" ) ) {
                eq = EQ_ALIAS;
            } else {
                eq = EQ_LOGIN;
            }
        }

        public VoiceIpLogin getLogin( RadiusPacket request , Connection con , Date date) throws BGException {
            VoiceIpLogin result = null;
            
            java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate(date);    
            if( ap == null )
                return null;
            
            RadiusAttribute<?> ra = null;            
            List<RadiusAttribute<?>> attributes = request.getAttributes( 
                    ap.vendor , ap.type );
            // Only the first occurrence of the attribute in the packet is used.
            if ( attributes != null )
                ra = attributes.get( 0 );
            
            
            if( ra == null )
                return null;
            
            // No type list means no type uses this mode for this packet kind and call direction,
            // so the mode cannot find anything here.
            String types = getTypes( request );
            
            if( Utils.isBlankString( types ) )
                return null;
            
            String attributeValue = ra.toString();
                
            try {
                String query  = null;
                if( eq == EQ_LOGIN ) {
                    // The types list is built only from integer ids by addType, so it is placed
                    // into the IN clause directly while the login and dates are bound. A null
                    // date1 or date2 counts as open-ended.
                    query = "SELECT * "+
                        "FROM "+ loginTableName +" "+
                        "WHERE login=? "+
                        "AND type IN ( "+ types +") "+
                        "AND ( isNull(date1) OR date1<=?) "+
                        "AND ( isNull(date2) OR date2>=? )";
                        
                    // A value that does not parse as a number gives -1, so "12345" is queried as
                    // login 12345 while "abc" skips the query and returns null.
                    long loginValue = Utils.parseLong(attributeValue,-1);
                    
                    if( loginValue >= 0 ) {    
                        try( PreparedStatement ps = con.prepareStatement( query ) ) {
                            ps.setLong( 1, loginValue );
                            ps.setDate( 2, sqlDate );
                            ps.setDate( 3, sqlDate );
                            
                            ResultSet rs = ps.executeQuery();
                            // When several rows match, only the first one returned is loaded.
                            if( rs.next() ) {
                                result = new VoiceIpLogin();
                                loadLoginFromResultSet( result, rs );
                            }
                        }
                    }
                } else {
                    // The alias is matched as text through the alias table, while the type and
                    // date checks apply to the joined login row.
                    query = "SELECT login.* "+
                            "FROM "+ aliasTableName +" AS alias  "+
                            "INNER JOIN "+ loginTableName +" AS login ON alias.login_id=login.id  "+ 
                            "WHERE alias.login_alias=? "+
                            " AND login.type IN ("+ types +") "+
                            " AND ( isNull(login.date1) OR login.date1<=? )  AND ( isNull(login.date2) OR login.date2>=? )";
                    
                    try( PreparedStatement ps = con.prepareStatement(query ) ) {
                        ps.setString( 1, attributeValue );
                        ps.setDate( 2, sqlDate );
                        ps.setDate( 3, sqlDate );
                        
                        ResultSet rs = ps.executeQuery();
                        if( rs.next() ) {
                            result = new VoiceIpLogin();
                            loadLoginFromResultSet( result, rs );
                        }
                    }
                }
            } catch (Exception e) {
                // Both SQL errors and parse errors leave as BGException to findLogin.
                throw new BGException( e );
            }
            
            return result;
        }
        
        /**
         * Picks the outgoing maps only when the packet's call-type option equals OUTGOING_CALL,
         * and the incoming maps for any other value; packet codes other than 1 and 4 give null.
         */
        private String getTypes( RadiusPacket request ) {
            String types = null;
            
            // packet codes: 1 - Access-Request, 4 - Accounting-Request
            if( request.getOption( VoiceIpRadiusProcessor.CALL_TYPE ) == VoiceIpNas.OUTGOING_CALL )
            {
                if( request.getCode() == 1 ) {
                    types = modeTypesMapAuo.get( modeId );
                } else if ( request.getCode() == 4 ) {
                    types = modeTypesMapAco.get( modeId );
                }
            } else {
                if( request.getCode() == 1 ) {
                    types = modeTypesMapAui.get( modeId );
                } else if ( request.getCode() == 4 ) {
                    types = modeTypesMapAci.get( modeId );
                }
            }
            return types;
        }

        private void loadLoginFromResultSet( VoiceIpLogin login, ResultSet rs ) throws SQLException {
            login.setId( rs.getInt( "id" ) );
            login.setCid( rs.getInt( "cid" ) );
            login.setLogin( rs.getLong( "login" ) );
            login.setPswd( rs.getString( "pswd" ) );
            // A stored status of 0 marks the login as enabled, and any other value marks it
            // disabled.
            login.setStatus( rs.getInt( "status" ) == 0 );
            login.setType( rs.getInt( "type" ) );
            
            // If the login's type id is not in typeMap, importTypeOptions receives null.
            LoginType type = typeMap.get( login.getType() );
            
            login.importTypeOptions( type );
        }
        
        /**
         * Renders the mode as the attribute name followed by =LOGIN or =ALIAS, for example
         * "Calling-Station-Id=ALIAS".
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            
            if( ap != null )
                sb.append( ap.name );
            else
                sb.append( "<!NULL ATTRIBUTE!>" );
            
            if( eq == EQ_LOGIN )
                sb.append( "=LOGIN" );
            else
                sb.append ( "=ALIAS" );
            
            return sb.toString();
        }
    }

    /**
     * Lists only the ordered modes, separated by spaces, which is what the NAS writes to its log
     * at startup.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        for( FindModeItem item : modeList ) {
            sb.append( item.toString() );
            sb.append( " " );
        }
        return sb.toString();
    }
    

}
