/*
 * Holds one stored login for display as a plain mutable bean. Every field starts at Java's default
 * (0 or null) and is filled only through its setter. Nothing checks that dateFrom precedes dateTo,
 * or that type and status hold known values.
 */
package seltevo.billing.server.voiceip.bean;

import java.util.Date;

/**
 * A login of a contract as its list shows it; status is the stored value, 0 for access allowed.
 */
public class LoginInfo
{
    private int id;
    private String login;
    private Date dateFrom;
    private Date dateTo;
    private int type;
    private int status;
    private String comment;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getLogin()
    {
        return login;
    }

    public void setLogin(String login)
    {
        this.login = login;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom)
    {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public void setDateTo(Date dateTo)
    {
        this.dateTo = dateTo;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * Only 0 means access allowed; any other stored value is passed through without
     * interpretation.
     */
    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }
}
