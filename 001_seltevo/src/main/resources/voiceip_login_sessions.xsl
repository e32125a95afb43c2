<?xml version="1.0" encoding="UTF-8"?>
<!-- A login's sessions (action LoginSessions, format=html): the rows and the totals as an HTML table. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>

    <xsl:template match="/data">
        <html>
            <head><title>Сессии</title></head>
            <body>
                <table border="1">
                    <tr>
                        <th>Направление</th><th>Начало</th><th>Время</th><th>Округлённое время</th><th>Номера</th>
                        <th>Направление вызова</th><th>Цена минуты</th><th>Стоимость</th><th>H323-ID</th>
                    </tr>
                    <xsl:for-each select="table/data/row">
                        <tr>
                            <td><xsl:value-of select="@type"/></td>
                            <td><xsl:value-of select="@session_start"/></td>
                            <td><xsl:value-of select="@session_time"/></td>
                            <td><xsl:value-of select="@round_session_time"/></td>
                            <td><xsl:value-of select="@from_to"/></td>
                            <td><xsl:value-of select="@dest"/></td>
                            <td><xsl:value-of select="@min_cost"/></td>
                            <td><xsl:value-of select="@cost"/></td>
                            <td><xsl:value-of select="@h323_id"/></td>
                        </tr>
                    </xsl:for-each>
                    <xsl:for-each select="table/data">
                        <tr>
                            <th>Итого</th>
                            <th><xsl:value-of select="@count_amount"/></th>
                            <th><xsl:value-of select="@time_amount"/></th>
                            <th><xsl:value-of select="@round_time_amount"/></th>
                            <th colspan="3"/>
                            <th><xsl:value-of select="@money_amount"/></th>
                            <th/>
                        </tr>
                    </xsl:for-each>
                </table>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
