package ru.seltevo.bgbilling.modules.voiceip.radius.event;

import seltevo.billing.server.processor.voiceip.VoiceIpSessionRealtime;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;

/**
 * A billed call's session is about to be written to the session log; its cost is already
 * calculated.
 */
public class SessionCreatingEvent extends LocalEvent
{
    private final int mid;
    private final VoiceIpSessionRealtime session;

    /**
     * A listener sees the session with its cost set but before any row is written for it.
     */
    public SessionCreatingEvent( int mid, VoiceIpSessionRealtime session )
    {
        this.mid = mid;
        this.session = session;
    }

    public int getModuleId()
    {
        return mid;
    }

    public VoiceIpSessionRealtime getSession()
    {
        return session;
    }
}
