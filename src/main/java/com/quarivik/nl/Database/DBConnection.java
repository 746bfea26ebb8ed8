package com.quarivik.nl.Database;

import com.quarivik.nl.Settings.QuarivikSettings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * One JDBC connection to db_url as db_user with db_password. It is opened on first use, and opened
 * again when it has been lost.
 */
public class DBConnection {
    private QuarivikSettings settings;
    private Connection connection = null;

    public DBConnection(QuarivikSettings theSettings) {
        settings = theSettings;
    }

    private Connection getConnection() throws Exception {
        if (connection == null || !connection.isValid(2)) {
            connection =
                    DriverManager.getConnection(
                            settings.getProperty("db_url"),
                            settings.getProperty("db_user"),
                            settings.getProperty("db_password"));
        }
        return connection;
    }

    /**
     * Runs an INSERT, UPDATE or DELETE. Errors are printed and never thrown.
     */
    public void update(String sql) {
        try {
            Statement statement = getConnection().createStatement();
            try {
                statement.executeUpdate(sql);
            } finally {
                statement.close();
            }
        } catch (Exception e) {
            System.out.println(
                    new StringBuffer("Error while updating database: ").append(e.getMessage()).toString());
        }
    }

    /**
     * The caller hands the result set to clearResultSet when done, which closes its statement too.
     */
    public ResultSet query(String sql) throws Exception {
        return getConnection().createStatement().executeQuery(sql);
    }

    public void clearResultSet(ResultSet rs) {
        if (rs != null) {
            try {
                Statement statement = rs.getStatement();
                rs.close();
                statement.close();
            } catch (Exception e) {
                System.out.println(
                        new StringBuffer("Error while closing result set: ").append(e.getMessage()).toString());
            }
        }
    }
}
