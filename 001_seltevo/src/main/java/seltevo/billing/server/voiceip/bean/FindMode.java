package seltevo.billing.server.voiceip.bean;

import ru.seltevo.common.model.ListItem;

/**
 * A way to find a login by a RADIUS attribute, from "findmode.<id>.title" and
 * "findmode.<id>.value" of the module setup; the value is "attribute=LOGIN" or "attribute=ALIAS".
 */
public class FindMode implements ListItem
{
    /**
     * The <id> of the setup keys; a NAS's find.order lists these ids, tried in that order.
     */
    private int id;
    private String title;
    /**
     * The text after '=' picks the lookup: LOGIN matches the login itself, ALIAS one of its
     * aliases.
     */
    private String value;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
