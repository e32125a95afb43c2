<?xml version="1.0" encoding="UTF-8"?>
<!-- Public self-registration (CreateContract) and the reference book of aliases (ContractList). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/data">
    <html>
      <head><title>VoiceIP</title></head>
      <body>
        <xsl:if test="@status != 'ok'">
          <p class="message"><xsl:value-of select="text()"/></p>
        </xsl:if>
        <xsl:choose>
          <xsl:when test="@action = 'ContractList'">
            <xsl:call-template name="list"/>
          </xsl:when>
          <xsl:when test="contract">
            <p>Договор создан: <b class="contract"><xsl:value-of select="contract/@title"/></b></p>
          </xsl:when>
          <xsl:otherwise>
            <xsl:call-template name="form"/>
          </xsl:otherwise>
        </xsl:choose>
      </body>
    </html>
  </xsl:template>

  <xsl:template name="hidden">
    <xsl:param name="action"/>
    <input type="hidden" name="module" value="{@module}"/>
    <input type="hidden" name="mid" value="{@mid}"/>
    <input type="hidden" name="action" value="{$action}"/>
  </xsl:template>

  <xsl:template name="form">
    <form method="post" action="pub">
      <xsl:call-template name="hidden"><xsl:with-param name="action" select="'CreateContract'"/></xsl:call-template>
      <p>ФИО: <input name="fio" value="{params/@fio}"/></p>
      <p>Email: <input name="email" value="{params/@email}"/></p>
      <p>Номер: <input name="alias" value="{params/@alias}"/></p>
      <xsl:if test="free">
        <p>Свободные номера:
          <xsl:for-each select="free/alias"><span class="free"><xsl:value-of select="@alias"/></span><xsl:text> </xsl:text></xsl:for-each>
        </p>
      </xsl:if>
      <p>Пароль: <input type="password" name="passw1"/> Повтор: <input type="password" name="passw2"/></p>
      <p><input type="checkbox" name="ref" value="1"><xsl:if test="params/@ref = '1'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input> Показывать в справочнике</p>
      <p><img src="pub?module={@module}&amp;mid={@mid}&amp;action=CreateContract&amp;getcaptcha=1&amp;r={params/@random}"/>
        <input name="captcha"/></p>
      <p><input type="submit" value="Зарегистрироваться"/></p>
    </form>
  </xsl:template>

  <xsl:template name="list">
    <form method="get" action="pub">
      <xsl:call-template name="hidden"><xsl:with-param name="action" select="'ContractList'"/></xsl:call-template>
      ФИО <input name="fio" value="{@fio}"/> Email <input name="email" value="{@email}"/> Номер <input name="alias" value="{@alias}"/>
      <input type="submit" value="Найти"/>
    </form>
    <xsl:for-each select="aliases">
      <table border="1">
        <tr><th>Номер</th><th>ФИО</th><th>Email</th></tr>
        <xsl:for-each select="alias">
          <tr class="alias"><td><xsl:value-of select="@alias"/></td><td><xsl:value-of select="@fio"/></td><td><xsl:value-of select="@email"/></td></tr>
        </xsl:for-each>
      </table>
      <p>Записей: <xsl:value-of select="@records"/>, страница <xsl:value-of select="@pageIndex"/> из <xsl:value-of select="@pageCount"/></p>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
