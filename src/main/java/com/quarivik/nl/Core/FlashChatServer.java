/*
 * Runs one chat port on its own thread. The constructor sets up the port's database connection,
 * ban list and flood limit, binds a non-blocking server channel and only then starts the thread.
 * Each turn of run accepts at most one pending client and then lets the ConnectionHandler make one
 * pass, during which Users act through the getters here. Rooms by name and logged-in Users by key
 * are kept in two maps, and the user and operator counts in Statistics are recomputed whenever a
 * user is added or removed. destroy must come from another thread, because it joins this one.
 */
package com.quarivik.nl.Core;

import com.quarivik.nl.Database.DBConnection;
import com.quarivik.nl.Log.ILogger;
import com.quarivik.nl.ServerObjects.Room;
import com.quarivik.nl.Settings.QuarivikSettings;
import com.quarivik.nl.Statistics.Statistics;

import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One chat port. The thread accepts clients on a non-blocking channel, gives each a Connection with
 * a User as its listener, and polls its ConnectionHandler until destroy is called. Everything a
 * User does runs on this thread.
 */
public class FlashChatServer extends Thread {
    private int port;
    /**
     * volatile, so the loop sees the false written by destroy on another thread.
     */
    private volatile boolean keeprunning = true;
    private QuarivikSettings settings;
    private ILogger logger;
    private ServerSocketChannel serverChannel;
    private ConnectionHandler handler = new ConnectionHandler();
    private DBConnection db;
    private BKList bkList;
    private FloodController floodController = new FloodController();
    private Statistics statistics = new Statistics();
    /**
     * Rooms by name; this class only ever adds to it.
     */
    private Map rooms = new HashMap();
    /**
     * Users by key, holding only users that passed login.
     */
    private Map users = new HashMap();

    /**
     * Binds the port at once, so a port in use throws to the caller, then starts the thread.
     */
    public FlashChatServer(int thePort, QuarivikSettings theSettings, ILogger theLogger) throws Exception {
        port = thePort;
        settings = theSettings;
        logger = theLogger;
        db = new DBConnection(settings);
        bkList = new BKList(port, settings);
        // A missing or non-numeric flood_maxip makes parseInt throw, so the constructor fails
        // before the port is bound.
        floodController.setMaxip(Integer.parseInt(settings.getProperty("flood_maxip")));
        handler.addLogger(logger);
        serverChannel = ServerSocketChannel.open();
        // In non-blocking mode accept returns null when no client waits, so the single loop can
        // keep polling the handler.
        serverChannel.configureBlocking(false);
        serverChannel.socket().bind(new InetSocketAddress(port));
        logger.log("FLASHCHATSERVER", new StringBuffer("Listening on port ").append(port).toString(), false);
        // Started last, so a failed bind throws before any thread exists.
        start();
    }

    public void run() {
        while (keeprunning) {
            try {
                SocketChannel client = serverChannel.accept();
                if (client != null) {
                    client.configureBlocking(false);
                    Connection connection = new Connection(client);
                    connection.addLogger(logger);
                    // The User's callbacks fire during handler.run below, on this thread.
                    connection.addConnectionListener(new User(this, connection));
                    handler.addConnection(connection);
                }
                // Runs on every turn, whether or not a client arrived.
                handler.run();
                statistics.setTotalBytesIn(statistics.getTotalBytesIn() + handler.getBytesIn());
                statistics.setTotalBytesOut(statistics.getTotalBytesOut() + handler.getBytesOut());
            } catch (Exception e) {
                logger.log("FLASHCHATSERVER", "Error while accepting client", false);
            }
        }
        // Reached only after destroy; the connections go first, then the listening channel.
        handler.destroy();
        try {
            serverChannel.close();
        } catch (Exception e) {
            logger.log("FLASHCHATSERVER", "Error while closing server channel", false);
        }
    }

    /**
     * Ends the loop and waits until the thread has destroyed its connections and selector.
     */
    public void destroy() {
        keeprunning = false;
        try {
            // When join returns normally, run has finished and the port is closed; an interrupt
            // makes it return earlier, after logging.
            join();
        } catch (InterruptedException e) {
            logger.log("FLASHCHATSERVER", "Interrupted while stopping", false);
        }
    }

    /**
     * Rooms are created on first use.
     */
    public Room getRoom(String name) {
        Room room = (Room) rooms.get(name);
        if (room == null) {
            room = new Room(name, this);
            // Only the exact text "true" turns tracking on.
            room.setTrackUsers("true".equals(settings.getProperty("track_users")));
            // Only the exact text "false" turns the userlist off, so a missing setting leaves it
            // on.
            if ("false".equals(settings.getProperty("send_userlist"))) {
                room.disableUserlist();
            }
            rooms.put(name, room);
        }
        return room;
    }

    public void addUser(User user) {
        // put replaces any entry with the same key; sendUserConvert refuses taken keys before
        // calling this.
        users.put(user.getKey(), user);
        countUsers();
    }

    /**
     * Forgets the user when it was logged in, and closes its connection.
     */
    public void removeUser(User user, Connection connection) {
        // Identity check: a user that never logged in has a null key, finds nothing here, and only
        // has its connection closed.
        if (users.get(user.getKey()) == user) {
            users.remove(user.getKey());
            countUsers();
        }
        // Taken out of the handler first, so no later pass polls a destroyed connection.
        handler.removeConnection(connection);
        connection.destroy();
    }

    /**
     * Recounts the whole map each time; for example 3 users of whom 1 is an operator give totals
     * of 3 and 1.
     */
    private void countUsers() {
        int operators = 0;
        Iterator i = users.values().iterator();
        while (i.hasNext()) {
            User user = (User) i.next();
            if (user.isOperator()) {
                operators++;
            }
        }
        statistics.setTotalUsers(users.size());
        statistics.setTotalOperators(operators);
    }

    public User getUser(String key) {
        return (User) users.get(key);
    }

    /**
     * Logged-in users by key.
     */
    public Map getUsers() {
        // The live map rather than a copy; User iterates a HashSet copy of its values when sending
        // to many users.
        return users;
    }

    public int getPort() {
        return port;
    }

    public QuarivikSettings getSettings() {
        return settings;
    }

    public DBConnection getDatabaseConnection() {
        return db;
    }

    public BKList getBKList() {
        return bkList;
    }

    public FloodController getFloodController() {
        return floodController;
    }

    public ConnectionHandler getConnectionHandler() {
        return handler;
    }

    /**
     * Running totals since the start of this port.
     */
    public Statistics getStatistics() {
        return statistics;
    }
}
