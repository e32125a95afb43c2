// Stand-in for the billing host: Restore, OK, Cancel and Help buttons (commands "restore", "ok", "cancel", "help").
package ru.seltevo.common.client;

public class BGButtonPanelRestoreOkCancelHelp extends BGButtonPanelOkCancel
{
    public BGButtonPanelRestoreOkCancelHelp()
    {
        super( new String[][] { { "Восстановить", "restore" }, { "OK", "ok" }, { "Отмена", "cancel" }, { "Помощь", "help" } } );
    }
}
