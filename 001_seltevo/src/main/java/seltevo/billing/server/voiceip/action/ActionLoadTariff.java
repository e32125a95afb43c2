/*
 * Imports tab-separated IP telephony prices from the "data" parameter into the destination table
 * and the outgoing tariff table of module mid, keeping a dated price history. doAction splits the
 * text into lines. For each line with four fields it rewrites the destination row and then
 * compares the cost with the stored price for that destination, tariff and prefix. When the cost
 * differs it removes or closes the old price and inserts a new one starting at "date". Processed
 * lines are sorted into lists that prepareReport turns into a text report, written as UTF-8 bytes
 * straight to the servlet response.
 */
package seltevo.billing.server.voiceip.action;

import seltevo.billing.server.voiceip.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

import ru.seltevo.common.TimeUtils;

/**
 * Загрузка тарифов IP телефонии
 */
public class ActionLoadTariff extends ActionBase
{

    /**
     * пакет содержит строки с информацией о стоимости направлений IP телефонии
     * необходимо сохранить информацию из каждой строки и обновить по необходимости историю изменения цен
    */
    @Override
    public void doAction() throws SQLException {
        // tpid is stored in the tariff column of price rows; a missing value gives -1, which fails
        // the check below.
        int tpid = getIntParameter("tpid", -1);
        // mid is read from the request here and used as the table name suffix, e.g. mid 3 selects
        // voiceip_dest_3 and voiceip_outgoing_tariff_3.
        int mid = getIntParameter("mid", -1);
        String data = getParameter("data");
        Date date = getDateParameter("date");

        // Each list keeps raw input lines for the report. One line can be in createdDest and also
        // in updatedPrices or createdPrices.
        Vector<String> wrongLines = new Vector<String>();
        Vector<String> createdDest = new Vector<String>();
        Vector<String> updatedPrices = new Vector<String>();
        Vector<String> createdPrices = new Vector<String>();

        StringBuffer report = new StringBuffer();

        // All four parameters must be present and both ids positive; otherwise the only output is
        // the error message.
        if( ( tpid > 0 & data != null ) && mid > 0 && date != null ) {
            // StringTokenizer drops empty lines. A trailing "\r" stays on the last field and is
            // removed by trim there.
            StringTokenizer st = new StringTokenizer(data, "\n");
            int count = 0;
            while( st.hasMoreTokens() ) {
                String line = st.nextToken();
                StringTokenizer elements = new StringTokenizer(line, "\t");
                // Lines with any other field count are skipped and appear in no list. Consecutive
                // tabs are merged, so an empty field also lowers the count. Example:
                // "15\tCity\t7495\t1,25" gives destCode 15, title City, prefix 7495 and cost 1.25.
                if( elements.countTokens() == 4 ) {
                    try {
                        int destCode = Integer.parseInt( elements.nextToken().trim() );
                        String destTitle = elements.nextToken().trim();
                        int prefix = Integer.parseInt( elements.nextToken().trim() );
                        // The comma is swapped for a dot so that a decimal comma parses.
                        float cost = Float.parseFloat( elements.nextToken().replace( ',', '.' ).trim() );

                        // The destination is deleted and re-inserted to replace its title. If
                        // nothing was deleted, the destination is new and the line is recorded in
                        // createdDest.
                        String query = "DELETE FROM voiceip_dest_"+mid+" WHERE id=?";
                        PreparedStatement ps = con.prepareStatement( query );
                        ps.setInt( 1, destCode );
                        if( ps.executeUpdate() ==0 ) {
                            createdDest.add( line );
                        }
                        ps.close();

                        query = "INSERT INTO voiceip_dest_"+mid+"( id, title ) VALUES (?, ?)";
                        ps = con.prepareStatement( query );
                        ps.setInt( 1, destCode );
                        ps.setString( 2, destTitle );
                        ps.executeUpdate();
                        ps.close();

                        // Reads one stored price row for this destination, tariff and prefix: its
                        // cost, start date date1 and row id.
                        query = "SELECT cost, date1, id FROM voiceip_outgoing_tariff_"+mid+"" +
                                                                              " WHERE dest=? AND tariff=? AND prefix=? LIMIT 1";
                        ps = con.prepareStatement( query );
                        ps.setInt( 1, destCode );
                        ps.setInt( 2, tpid );
                        ps.setInt( 3, prefix );
                        ResultSet rs = ps.executeQuery();
                        boolean needInsert = false;
                        if( rs.next() ) {
                            // The float costs are compared exactly. An equal cost leaves the table
                            // unchanged, and the line is only counted.
                            if( rs.getFloat( 1 )!= cost ) {
                                // If the old price starts on the same date it is deleted and
                                // replaced. Otherwise it is closed the day before, e.g. a new date
                                // of the 10th sets the old row's date2 to the 9th.
                                if( rs.getDate( 2 ).equals( date ) ) {
                                    query = "DELETE FROM voiceip_outgoing_tariff_"+mid+" WHERE id=?";
                                    PreparedStatement ps1 = con.prepareStatement( query );
                                    ps1.setInt( 1, rs.getInt( 3 ) );
                                    ps1.executeUpdate();
                                    ps1.close();
                                } else {
                                    query = "UPDATE voiceip_outgoing_tariff_"+mid+" SET date2=DATE_SUB( ?, INTERVAL 1 DAY )" +
                                            " WHERE id=?";
                                    PreparedStatement ps1 = con.prepareStatement( query );
                                    ps1.setDate( 1, TimeUtils.convertDateToSqlDate( date ) );
                                    ps1.setInt( 2, rs.getInt( 3 ) );
                                    ps1.executeUpdate();
                                    ps1.close();
                                }
                                needInsert = true;
                                updatedPrices.add( line );
                            }
                        } else {
                            needInsert = true;
                            createdPrices.add( line );
                        }
                        rs.close();
                        ps.close();

                        // The new price row starts at date. date2 is not in the insert column
                        // list.
                        if( needInsert ) {
                            query = "INSERT INTO voiceip_outgoing_tariff_"+mid+" (tariff, dest, prefix, date1, cost)" +
                                    " VALUES(?, ? ,?, ?, ?)";
                            ps = con.prepareStatement( query );
                            ps.setInt( 1, tpid );
                            ps.setInt( 2, destCode );
                            ps.setInt( 3, prefix );
                            ps.setDate( 4, TimeUtils.convertDateToSqlDate( date ) );
                            ps.setFloat( 5, cost );
                            ps.executeUpdate();
                            ps.close();
                        }


                        // count includes lines whose price was unchanged.
                        count++;
                    } catch( Exception ex ) {
                        // A parse or SQL failure on a four-field line puts that line into the
                        // wrong-format list, and processing continues with the next line.
                        wrongLines.add( line );
                        ex.printStackTrace();
                    }
                }
            }
            report = prepareReport( wrongLines, createdDest, updatedPrices, createdPrices, count, date );
        } else {
            report.append("Тарифы не были закачаны, ошибка сервера!");
        }

        try {
            // The servlet response is passed in as the request attribute "response". A failure
            // while writing is only printed.
            HttpServletResponse response = (HttpServletResponse)request.getAttribute( "response" );
            response.getOutputStream().write( report.toString().getBytes( "UTF-8" ) );
        } catch( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the report: the start date and processed count come first. Then each non-empty list
     * follows with its size in the heading and one tab-indented line per entry, e.g. two wrong
     * lines give a heading with "( 2 )" and two entries.
     */
    private StringBuffer prepareReport(Vector<String> wrongLines, Vector<String> createdDest, Vector<String> updatedPrices, Vector<String> createdPrices, int count, Date date)
    {
        StringBuffer report = new StringBuffer();
        report.append( "Закачка тарифов IP телефонии.\n" );
        report.append( "Дата начала действия цен: "+ TimeUtils.formatDate( date )+"\n" );
        report.append( "Количество обработаных записей: "+count+"\n" );

        if( wrongLines.size() > 0 ) {
            report.append( "Записи с неверным форматом ( "+wrongLines.size()+" ):\n" );
            addVector( report, wrongLines );
        }

        if( createdDest.size() > 0 ) {
            report.append( "Созданы направления ( "+createdDest.size()+" ):\n" );
            addVector( report, createdDest );
        }

        if( updatedPrices.size() > 0 ) {
            report.append( "Изменены цены ( "+updatedPrices.size()+" ):\n" );
            addVector( report, updatedPrices );
        }

        if( createdPrices.size() > 0 ) {
            report.append( "Добавлены новые цены ( "+createdPrices.size()+" ):\n" );
            addVector( report, createdPrices );
        }
        return report;
    }

    /**
     * Appends each string as a tab, the string and a newline, keeping the vector's order.
     */
    private void addVector( StringBuffer buf, Vector<String> vector )
    {
        for(int i=0; i<vector.size(); i++) {
            buf.append( "\t"+vector.get( i )+"\n" );
        }
    }

}
