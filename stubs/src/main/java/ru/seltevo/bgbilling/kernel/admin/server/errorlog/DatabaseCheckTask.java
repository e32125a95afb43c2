// Stand-in for the billing host: the alarm task that watches the database.
package ru.seltevo.bgbilling.kernel.admin.server.errorlog;

public class DatabaseCheckTask
{
}
