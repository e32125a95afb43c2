// Stand-in for the billing host: finds the address of a phone number for a module.
package ru.seltevo.bgbilling.kernel.module.common.extension.fias;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.server.util.Setup;

public abstract class LocationFinder
{
    protected final int moduleId;
    protected final Connection con;

    public LocationFinder( int moduleId )
    {
        this.moduleId = moduleId;
        this.con = Setup.getSetup().getDBConnectionFromPool();
    }

    public abstract AddressData findAddressByNumber( String number );

    protected int getAddressPid( boolean fc0 )
    {
        return FiasConfigUtil.getAddressPid( fc0 );
    }

    protected int getObjectAddressPid()
    {
        return FiasConfigUtil.getObjectAddressPid();
    }

    /** The FIAS id of a house, null when it has none. */
    protected String getHouseGuid( int houseId ) throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT houseguid FROM fias_house_map WHERE id=?" ) )
        {
            ps.setInt( 1, houseId );
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString( 1 ) : null;
        }
    }

    /** The address found for a number. */
    public static class AddressData
    {
        private int cid;
        private String houseId;
        private String houseGuid;
        private String entrance;
        private String level;
        private String room;
        private boolean find;

        public AddressData( LocationFinder finder )
        {
        }

        public void setCid( int cid )
        {
            this.cid = cid;
        }

        public void setHouseId( String houseId )
        {
            this.houseId = houseId;
        }

        public void setHouseGuid( String houseGuid )
        {
            this.houseGuid = houseGuid;
        }

        public void setEntrance( String entrance )
        {
            this.entrance = entrance;
        }

        public void setLevel( String level )
        {
            this.level = level;
        }

        public void setRoom( String room )
        {
            this.room = room;
        }

        public void setFind( boolean find )
        {
            this.find = find;
        }

        @Override
        public String toString()
        {
            return "find=" + find + " cid=" + cid + " house=" + houseId + " guid=" + houseGuid + " entrance=" + entrance + " floor=" + level + " room=" + room;
        }
    }
}
