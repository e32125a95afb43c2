// Stand-in for the billing host: what the destination search found for a number.
package seltevo.billing.server.tariff.voice.calc;

public class ZoneDestFindRequest
{
    public int dest = -1;
    public int zone = -1;
    /** The length of the matched code, -1 when nothing matched. */
    public int relevance = -1;
    /** The part of the number after the matched code. */
    public String rest;
}
