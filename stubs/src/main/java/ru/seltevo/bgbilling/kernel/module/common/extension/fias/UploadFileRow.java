// Stand-in for the billing host: one row of the address upload of phone numbers.
package ru.seltevo.bgbilling.kernel.module.common.extension.fias;

public class UploadFileRow
{
    private String number;
    private String houseGuid;
    private String housenum;
    private String buildnum;
    private String strucnum;
    private String eststatus;
    private String strstatus;
    private String pod;
    private String floor;
    private String room;
    private String unstructuredAddress;
    private String abonUse;
    private String abonType;
    private String name;
    private String lastName;
    private String secondName;
    private String addressString;
    private String dob;
    private String comment;
    private String fullStreet;
    private int cityId;
    private int streetId;
    private int fc;

    public void setNumber( String number )
    {
        this.number = number;
    }

    public void setHouseGuid( String houseGuid )
    {
        this.houseGuid = houseGuid;
    }

    public void setHousenum( String housenum )
    {
        this.housenum = housenum;
    }

    public void setBuildnum( String buildnum )
    {
        this.buildnum = buildnum;
    }

    public void setStrucnum( String strucnum )
    {
        this.strucnum = strucnum;
    }

    public void setEststatus( String eststatus )
    {
        this.eststatus = eststatus;
    }

    public void setStrstatus( String strstatus )
    {
        this.strstatus = strstatus;
    }

    public void setPod( String pod )
    {
        this.pod = pod;
    }

    public void setFloor( String floor )
    {
        this.floor = floor;
    }

    public void setRoom( String room )
    {
        this.room = room;
    }

    public void setUnstructuredAddress( String unstructuredAddress )
    {
        this.unstructuredAddress = unstructuredAddress;
    }

    public void setAbonUse( String abonUse )
    {
        this.abonUse = abonUse;
    }

    public void setAbonType( String abonType )
    {
        this.abonType = abonType;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public void setLastName( String lastName )
    {
        this.lastName = lastName;
    }

    public void setSecondName( String secondName )
    {
        this.secondName = secondName;
    }

    public void setAddressString( String addressString )
    {
        this.addressString = addressString;
    }

    public void setDob( String dob )
    {
        this.dob = dob;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public void setFullStreet( String fullStreet )
    {
        this.fullStreet = fullStreet;
    }

    public void setCityId( int cityId )
    {
        this.cityId = cityId;
    }

    public void setStreetId( int streetId )
    {
        this.streetId = streetId;
    }

    public void setFc( int fc )
    {
        this.fc = fc;
    }

    /** A row can be uploaded with a number and a house, known by its FIAS id or its address text. */
    public boolean verified()
    {
        return number != null && !number.trim().isEmpty()
            && ( houseGuid != null || addressString != null && !addressString.trim().isEmpty() );
    }

    /** A person's (fc 0) full name held in the name alone ("Last First Middle") is split into its parts. */
    public void SplitNameToPart()
    {
        String[] parts = name == null ? new String[0] : name.trim().split( "\\s+" );
        if( fc == 0 && parts.length > 1 && lastName.isEmpty() && secondName.isEmpty() )
        {
            lastName = parts[0];
            name = parts[1];
            secondName = parts.length > 2 ? parts[2] : "";
        }
    }

    @Override
    public String toString()
    {
        return String.join( ";", number, houseGuid, housenum, buildnum, strucnum, eststatus, strstatus, pod, floor, room,
                            unstructuredAddress, abonUse, abonType, lastName, name, secondName, dob, addressString, comment, fullStreet,
                            String.valueOf( cityId ), String.valueOf( streetId ), String.valueOf( fc ) );
    }
}
