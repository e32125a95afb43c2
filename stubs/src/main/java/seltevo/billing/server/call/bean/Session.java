// Stand-in for the billing host: a call session of the call module.
package seltevo.billing.server.call.bean;

import java.sql.Connection;
import java.util.Calendar;

import org.apache.log4j.Logger;

import seltevo.billing.server.contract.bean.Contract;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class Session
{
    protected Logger logger = Logger.getLogger( getClass() );
    protected String logSessionTableName;
    protected int mid;
    protected Login login;
    protected Contract contract;
    protected Calendar startTime;
    protected String fromNumber;
    protected String toNumber;
    protected int logRecordId;
    protected int requestLogRecordId;
    protected int nasId;

    /** Sets the month table of the session's start; the module creates it. */
    public void checkAndCreateTables( Connection con, DefaultServerSetup setup )
    {
        logSessionTableName = ServerUtils.getModuleMonthTableName( "log_session", startTime.getTime(), mid );
    }

    public void addLogDebug( String message )
    {
        logger.debug( message );
    }

    public void addLogInfo( String message )
    {
        logger.info( message );
    }

    public void setMid( int mid )
    {
        this.mid = mid;
    }

    public Login getLogin()
    {
        return login;
    }

    public void setLogin( Login login )
    {
        this.login = login;
    }

    public Contract getContract()
    {
        return contract;
    }

    public void setContract( Contract contract )
    {
        this.contract = contract;
    }

    public Calendar getStartTime()
    {
        return startTime;
    }

    public void setStartTime( Calendar startTime )
    {
        this.startTime = startTime;
    }

    public String getFromNumber()
    {
        return fromNumber;
    }

    public void setFromNumber( String fromNumber )
    {
        this.fromNumber = fromNumber;
    }

    public String getToNumber()
    {
        return toNumber;
    }

    public void setToNumber( String toNumber )
    {
        this.toNumber = toNumber;
    }

    public int getLogRecordId()
    {
        return logRecordId;
    }

    public void setLogRecordId( int logRecordId )
    {
        this.logRecordId = logRecordId;
    }

    public int getRequestLogRecordId()
    {
        return requestLogRecordId;
    }

    public void setRequestLogRecordId( int requestLogRecordId )
    {
        this.requestLogRecordId = requestLogRecordId;
    }

    public int getNasId()
    {
        return nasId;
    }

    public void setNasId( int nasId )
    {
        this.nasId = nasId;
    }
}
