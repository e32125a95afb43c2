<?xml version="1.0" encoding="UTF-8"?>
<!-- A login's sessions (action LoginSessions, format=csv): a header line, a line per session, then the totals; fields separated by ";". -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text" encoding="UTF-8"/>

    <xsl:template match="/data">
        <xsl:text>type;session_start;session_time;round_session_time;from_to;dest;min_cost;cost;h323_id&#10;</xsl:text>
        <xsl:for-each select="table/data/row">
            <xsl:value-of select="concat( @type, ';', @session_start, ';', @session_time, ';', @round_session_time, ';', @from_to, ';',
                @dest, ';', @min_cost, ';', @cost, ';', @h323_id, '&#10;' )"/>
        </xsl:for-each>
        <xsl:for-each select="table/data">
            <xsl:value-of select="concat( 'total;', @count_amount, ';', @time_amount, ';', @round_time_amount, ';;;;', @money_amount, ';&#10;' )"/>
        </xsl:for-each>
    </xsl:template>
</xsl:stylesheet>
