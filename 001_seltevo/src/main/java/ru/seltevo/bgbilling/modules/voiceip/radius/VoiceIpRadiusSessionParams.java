/*
 * Holds a session's call type, fixed when created.
 */
package ru.seltevo.bgbilling.modules.voiceip.radius;

public class VoiceIpRadiusSessionParams
{
    public final int callType;

    public VoiceIpRadiusSessionParams(int callType)
    {
        this.callType = callType;
    }
}
