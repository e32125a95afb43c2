// Stand-in for the billing host: an item of a list sent to the client.
package ru.seltevo.common.model;

public interface ListItem
{
    public int getId();

    public String getTitle();
}
