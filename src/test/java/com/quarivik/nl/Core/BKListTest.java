/*
 * Tests BKList's ban and kick lookups against a live MariaDB database on localhost, writing rows
 * straight into bankick with JDBC. Before and after each test, every row whose address starts with
 * "10." is deleted, so all test data stays in that range. The list is built for port 2120 with the
 * test settings file.
 */
package com.quarivik.nl.Core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quarivik.nl.Settings.QuarivikSettings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The ban and kick rules that login rests on, against the bankick table of conf/quarivik.sql.
 */
public class BKListTest {
    /**
     * Rows with this port or "*" apply; "2121" stands for another port.
     */
    private static final int PORT = 2120;
    private Connection db;
    private BKList list;

    @Before
    public void open() throws Exception {
        db = DriverManager.getConnection("jdbc:mariadb://localhost:3306/quarivik", "quarivik", "quarivik");
        // Also run before each test, in case a failed run left rows behind.
        clear();
        QuarivikSettings settings = new QuarivikSettings("src/test/resources/chat.conf");
        settings.load();
        list = new BKList(PORT, settings);
    }

    @After
    public void clear() throws Exception {
        // Only test-range rows are deleted, so other rows in the table survive.
        db.prepareStatement("DELETE FROM bankick WHERE ip LIKE '10.%'").executeUpdate();
    }

    private void insert(String ip, String type, long timestamp, String port) throws Exception {
        PreparedStatement insert = db.prepareStatement("INSERT INTO bankick (ip, type, timestamp, port) VALUES (?, ?, ?, ?)");
        insert.setString(1, ip);
        insert.setString(2, type);
        insert.setLong(3, timestamp);
        insert.setString(4, port);
        insert.executeUpdate();
    }

    @Test
    public void banMatchesTheAddressOrItsPrefixOnThisOrEveryPort() throws Exception {
        insert("10.1.2.", "ban", System.currentTimeMillis(), String.valueOf(PORT));
        insert("10.9.9.9", "ban", System.currentTimeMillis(), "*");
        insert("10.5.5.5", "ban", System.currentTimeMillis(), "2121");
        assertTrue(list.isBanned("10.1.2.7"));
        assertFalse(list.isBanned("10.1.3.7"));
        assertTrue(list.isBanned("10.9.9.9"));
        assertFalse(list.isBanned("10.9.9.8"));
        assertFalse(list.isBanned("10.5.5.5"));
    }

    @Test
    public void kickLastsFifteenMinutes() throws Exception {
        // 890000 ms is 14 min 50 s, inside the 900000 ms kick; 910000 ms is 15 min 10 s, past it.
        insert("10.2.2.2", "kick", System.currentTimeMillis() - 890000, String.valueOf(PORT));
        insert("10.3.3.3", "kick", System.currentTimeMillis() - 910000, String.valueOf(PORT));
        assertTrue(list.isKicked("10.2.2.2"));
        assertFalse(list.isKicked("10.3.3.3"));
        // The expired kick row is gone once the checks have run.
        ResultSet rs = db.prepareStatement("SELECT COUNT(*) FROM bankick WHERE ip = '10.3.3.3'").executeQuery();
        rs.next();
        assertEquals(0, rs.getInt(1));
        insert("10.4.4.4", "ban", System.currentTimeMillis(), String.valueOf(PORT));
        // An expired kick on an address that is also banned clears only the kick; the ban row
        // still holds.
        insert("10.4.4.4", "kick", System.currentTimeMillis() - 910000, String.valueOf(PORT));
        assertFalse(list.isKicked("10.4.4.4"));
        assertTrue(list.isBanned("10.4.4.4"));
    }
}
