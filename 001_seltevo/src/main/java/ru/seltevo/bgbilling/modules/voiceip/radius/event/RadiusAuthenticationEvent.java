/*
 * Hands one answered Access-Request to local event listeners. The constructor captures the RADIUS
 * session, module id, log row id and both packets in final fields, and the getters return them
 * unchanged. A listener can use the log row id to find the stored request and answer, and the
 * module id to ignore other modules.
 */
package ru.seltevo.bgbilling.modules.voiceip.radius.event;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusSession;

/**
 * An Access-Request of the module's RADIUS server has been answered.
 */
public class RadiusAuthenticationEvent extends LocalEvent
{
    private final RadiusSession<?, ?> radiusSession;
    private final int mid;
    private final int logRecordId;
    private final RadiusPacket request;
    private final RadiusPacket response;

    public RadiusAuthenticationEvent( RadiusSession<?, ?> radiusSession, int mid, int logRecordId, RadiusPacket request,
                                      RadiusPacket response )
    {
        this.radiusSession = radiusSession;
        this.mid = mid;
        this.logRecordId = logRecordId;
        this.request = request;
        this.response = response;
    }

    /**
     * The module id is stored as mid, so listeners serving several modules can filter on it.
     */
    public int getModuleId()
    {
        return mid;
    }

    public RadiusSession<?, ?> getRadiusSession()
    {
        return radiusSession;
    }

    /** The request's row in the RADIUS log. */
    public int getLogRecordId()
    {
        return logRecordId;
    }

    public RadiusPacket getRequest()
    {
        return request;
    }

    public RadiusPacket getResponse()
    {
        return response;
    }
}
