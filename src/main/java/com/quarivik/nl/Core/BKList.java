/*
 * Records bans and kicks for one port in a bankick table through a DBConnection, and answers
 * whether an address is currently banned or kicked. Every statement is built as SQL text: each
 * string value goes through escape, and the port comes from the constructor. So an instance writes
 * and deletes only rows of its own port, while isBanned and isKicked also accept rows whose port
 * is '*'. ban and kick insert rows stamped with System.currentTimeMillis. isKicked compares that
 * stamp with a fifteen-minute window and calls deleteRecord once it has passed. Each method
 * catches database errors and only prints them, so callers get a default result such as false or
 * an empty map.
 */
package com.quarivik.nl.Core;

import com.quarivik.nl.Database.DBConnection;
import com.quarivik.nl.Settings.QuarivikSettings;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class BKList {
    /**
     * Created in the constructor from the settings, so each instance opens its own DBConnection.
     */
    private DBConnection db;
    /**
     * Port written into every inserted row and used to filter every query and delete.
     */
    int portnr = 0;

    public BKList(int aportnr, QuarivikSettings settings) {
        portnr = aportnr;
        db = new DBConnection(settings);
    }

    /**
     * key is stored in the nickname column. isBanned never reads the timestamp, so a ban row
     * counts until a DELETE removes it, as unBan does.
     */
    public void ban(String key, String ip, String reason) {
        try {
            db.update(
                    new StringBuffer("INSERT INTO bankick SET ip='")
                            .append(escape(ip))
                            .append("', type='ban', timestamp='")
                            .append(System.currentTimeMillis())
                            .append("', port='")
                            .append(portnr)
                            .append("', reason='")
                            .append(escape(reason))
                            .append("' , nickname='")
                            .append(escape(key))
                            .append("';")
                            .toString());
        } catch (Exception e) {
            System.out.println(
                    new StringBuffer("Error while updating ban record for ip: ")
                            .append(ip)
                            .toString());
        }
    }

    /**
     * Deletes every row for this exact ip text on this port, kicks as well as bans. A subnet ban
     * stored as a prefix is removed only when that same prefix is passed.
     */
    public void unBan(String ip) {
        try {
            db.update(
                    new StringBuffer("DELETE FROM bankick WHERE ip='")
                            .append(escape(ip))
                            .append("' AND port='")
                            .append(portnr)
                            .append("';")
                            .toString());
        } catch (Exception e) {
            System.out.println(
                    new StringBuffer("Error while updating ban record for ip: ")
                            .append(ip)
                            .toString());
        }
    }

    /**
     * Only the timestamp matters for a kick: isKicked counts it while timestamp plus 900000 ms is
     * still in the future.
     */
    public void kick(String ip) {
        //this bans users for 15 minutes (900 seconds)
        try {
            db.update(
                    new StringBuffer("INSERT INTO bankick SET ip='")
                            .append(escape(ip))
                            .append("', type='kick', timestamp='")
                            .append(System.currentTimeMillis())
                            .append("', port='")
                            .append(portnr)
                            .append("';")
                            .toString());
        } catch (Exception e) {
            System.out.println(
                    new StringBuffer("Error while updating ban record for ip: ")
                            .append(ip)
                            .toString());
        }
    }

    public boolean isBanned(String theIp) {
        ResultSet rs = null;
        boolean found = false;
        // subNet keeps the address up to and including its last dot, so a.b.c.d gives a.b.c. The
        // regexp query fetches candidate rows by that pattern, and the loop below keeps only exact
        // matches.
        try {
            //assuming ip format 123.123.123.123
            String subNet =
                    theIp.substring(
                            0,
                            theIp.lastIndexOf(".") + 1);
            rs =
                    db.query(
                            new StringBuffer("SELECT ip,type,timestamp FROM bankick WHERE type='ban' AND ip regexp'")
                                    .append(escape(subNet))
                                    .append("' AND (port='")
                                    .append(portnr)
                                    .append("' OR port='*');")
                                    .toString());

            while (rs.next()) {
                String ip = rs.getString("ip");
                // A row matches either the full address or a whole-subnet ban stored as the prefix
                // ending in a dot. One match is enough, but the loop still reads every row.
                if (ip.equals(theIp) || subNet.equals(ip)) {
                    found = true;
                }
            }
            db.clearResultSet(rs);
            return found;
        } catch (Exception e) {
            // rs may still be null here if the query itself failed.
            db.clearResultSet(rs);
            System.out.println(
                    new StringBuffer("Error while checking for ban: ")
                            .append(theIp)
                            .toString());
            e.printStackTrace();
        }
        return found;
    }

    /**
     * Only the newest kick row is checked. Once it has expired, deleteRecord removes the kick rows
     * for this ip and port.
     */
    public boolean isKicked(String theIp) {
        ResultSet rs = null;
        boolean found = false;
        try {
            rs =
                    db.query(
                            new StringBuffer("SELECT  ip,type,timestamp FROM bankick WHERE type='kick' AND ip='")
                                    .append(escape(theIp))
                                    .append("' AND (port=")
                                    .append(portnr)
                                    .append(" OR port='*') ORDER BY timestamp DESC;")
                                    .toString());

            if (rs.next()) {
                long time = rs.getLong("timestamp");
                // A kick stamped at t keeps the address kicked until t + 900000 ms, fifteen
                // minutes. The first check after that deletes the kick rows.
                if (time + 900000 > System.currentTimeMillis()) {
                    found = true;
                } else {
                    deleteRecord(theIp);
                }
            }
        } catch (Exception e) {
            System.out.println(
                    new StringBuffer("Error while checking kicked ip: ")
                            .append(theIp)
                            .toString());
        }
        // Runs on both paths, since the catch block does not return.
        db.clearResultSet(rs);
        return found;
    }

    /**
     * Maps each banned ip to "nickname \tDD-MM-YYYY". The time column is read as text whose first
     * eight characters are YYYYMMDD, and they are reordered by position. Unlike isBanned, this
     * ignores port '*' rows. Rows are sorted newest first and later puts overwrite, so for an ip
     * with several bans the oldest one's entry remains. On an error, such as a time shorter than
     * eight characters, the entries built so far are returned.
     */
    public Map getActiveBans() {
        ResultSet rs = null;
        Map bans = new HashMap();
        try {
            rs =
                    db.query(
                            new StringBuffer("SELECT ip,nickname,time FROM bankick WHERE type='ban' AND port=")
                                    .append(portnr)
                                    .append(" order by time DESC;")
                                    .toString());
            while (rs.next()) {
                String ip = rs.getString("ip");
                String info = rs.getString("time");
                info =
                        new StringBuffer()
                                .append(rs.getString("nickname"))
                                .append(" \t")
                                .append(info.substring(6, 8))
                                .append("-")
                                .append(info.substring(4, 6))
                                .append("-")
                                .append(info.substring(0, 4))
                                .toString();
                bans.put(ip, info);
            }
            db.clearResultSet(rs);
            return bans;
        } catch (Exception e) {
            db.clearResultSet(rs);
            System.out.println(
                    new StringBuffer("Error while creating active ban list for: ")
                            .append(portnr)
                            .toString());
        }
        return bans;
    }

    /**
     * Removes the kick rows for the ip on this port; bans stay.
     */
    public void deleteRecord(String theIp) {
        try {
            db.update(
                    new StringBuffer("DELETE FROM bankick WHERE ip='")
                            .append(escape(theIp))
                            .append("' AND type='kick' AND port='")
                            .append(portnr)
                            .append("';")
                            .toString());
        } catch (Exception e) {
            System.out.println(
                    new StringBuffer("Error while updating ban record for ip: ")
                            .append(theIp)
                            .toString());
        }
    }

    // escapes a value for use inside a quoted SQL literal
    private static String escape(String value) {
        // A null value comes back as null, which StringBuffer.append writes as the text null.
        if (value == null) {
            return null;
        }
        // Doubles each backslash and each single quote, so it's becomes it''s and the quote stays
        // inside the literal it is placed in.
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
