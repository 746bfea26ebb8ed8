/*
 * Runs many Connection objects on one NIO Selector. Callers only queue connections with
 * addConnection and removeConnection. Each run call applies those queues, checks every connection
 * for timeout and applies the queues again. It then waits up to 1 ms and calls read on the
 * Connection of each readable channel. Apart from destroy, the channel-to-Connection map and the
 * selector registrations change only in purgeConnections. Byte counts are pulled from each
 * connection after its read and handed out, reset, by the synchronized getters.
 */
package com.quarivik.nl.Core;

import com.quarivik.nl.Log.ILogger;
import com.quarivik.nl.Log.Loggable;
import com.quarivik.nl.Util.Queue;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ConnectionHandler implements Loggable {
    //Socket stuff
    private Map connections = new HashMap();
    private Set loggers = new HashSet();
    private boolean keeprunning = true;
    private int bytesOut = 0;
    private int bytesIn = 0;
    /**
     * Set inside the synchronized update in run; the getters wait while it is true.
     */
    private boolean statsinuse = false;
    private Selector selector = null;
    /**
     * Pending additions and removals, so callers never touch the map or the selector directly.
     */
    private Queue newConnectionQueue = new Queue();
    private Queue oldConnectionQueue = new Queue();

    public ConnectionHandler() {
        try {
            selector = Selector.open();
        } catch (Exception e) {
            log("CONNECTIONHANDLER", "FATAL ERROR while opening channel selector", false);
        }
    }

    public void run() {
        try {
            purgeConnections();
            for (Iterator connectionsIterator = connections.values().iterator(); connectionsIterator.hasNext(); ) {
                Connection c = (Connection) connectionsIterator.next();
                c.checkTimeout();
            }
            // Purging again drops connections queued for removal during the timeout checks before
            // their keys are read.
            purgeConnections();
            // Waits at most 1 ms, so run returns quickly when no channel is ready.
            selector.select(1);
            Set selected = selector.selectedKeys();
            Iterator i = selected.iterator();
            while (i.hasNext()) {
                SelectionKey key = (SelectionKey) i.next();
                // The selector never clears its selected-key set itself; removing each key lets it
                // be reported again on a later select.
                i.remove();
                if (key.isReadable()) {
                    SocketChannel channel = (SocketChannel) key.channel();
                    Connection connection = (Connection) connections.get(channel);
                    if (connection != null) {
                        connection.read();
                        // Pulling both counts under the same monitor as the getters keeps a getter
                        // from resetting them between the two additions.
                        synchronized (this) {
                            statsinuse = true;
                            bytesIn += connection.getBytesIn();
                            bytesOut += connection.getBytesOut();
                            statsinuse = false;
                        }
                    } else {
                        // A ready channel with no Connection in the map, such as one already
                        // purged, has its key cancelled so the selector stops reporting it.
                        key.cancel(); //cancel key
                    }
                }
            }
        } catch (Exception e) {
            log("CONNECTIONHANDLER", "FATAL ERROR selecting channels", false);
            e.printStackTrace();
        }
    }

    /**
     * Destroys every connection, then clears and drops the map and closes the selector, so run
     * must not be called afterwards.
     */
    public void destroy() {
        log("CONNECTIONHANDLER", "Destruction requested", true);
        Iterator n = connections.values().iterator();
        int closedConnections = 0;
        while (n.hasNext()) {
            try {
                Connection c = (Connection) n.next();
                c.destroy();
                closedConnections++;
            } catch (Exception e) {
                log("CONNECTIONHANDLER", "Error while killing connections", false);
            }
        }
        log("CONNECTIONHANDLER",
                new StringBuffer()
                        .append(closedConnections)
                        .append(" destroyed.")
                        .toString(),
                false);
        connections.clear();
        connections = null;
        try {
            selector.close();
        } catch (Exception e) {
            log("CONNECTIONHANDLER", "Error while closing selector", false);
        }
    }

    public void addConnection(Connection c) {
        newConnectionQueue.put(c);
    }

    public void removeConnection(Connection c) {
        oldConnectionQueue.put(c);
    }

    /**
     * Each loop ends only when first() has emptied its queue. New channels are registered for
     * every operation they support, though run acts only on readability. Removal matches by
     * identity and drops the map entry. The selector key stays until run sees it readable with no
     * mapped Connection and cancels it.
     */
    public void purgeConnections() {
        while (!newConnectionQueue.isEmpty()) {
            try {
                Connection c = (Connection) newConnectionQueue.first();
                if (c != null) {
                    connections.put(c.getClient(), c);
                    SocketChannel channel = c.getClient();
                    channel.register(selector, channel.validOps());
                    log(
                            "CONNECTIONHANDLER",
                            new StringBuffer("Added ")
                                    .append(c.getClient().socket().getInetAddress())
                                    .toString(),
                            true);
                }
            } catch (Exception e) {
                log("CONNECTIONHANDLER", "Error while adding connection", false);
                e.printStackTrace();
            }
        }
        while (!oldConnectionQueue.isEmpty()) {
            try {
                Connection c = (Connection) oldConnectionQueue.first();
                if (c != null) {
                    for (Iterator i = connections.values().iterator(); i.hasNext(); ) {
                        Connection cdel = (Connection) i.next();
                        if (cdel == c) {
                            i.remove();
                        }
                    }
                    log("CONNECTIONHANDLER", "Removed connection", true);
                }
            } catch (Exception e) {
                log("CONNECTIONHANDLER", "Error while removing connection", false);
                e.printStackTrace();
            }
        }
    }


    /**
     * Errors from any logger are swallowed and stop the remaining loggers from being called.
     */
    public void log(String sender, String message, boolean isDetailed) {

        try {
            Iterator i = loggers.iterator();
            while (i.hasNext()) {
                ILogger l = (ILogger) i.next();
                l.log(sender, message, isDetailed);
            }
        } // something went wrong
        catch (Exception e) {
        }
    }

    public void addLogger(ILogger l) {
        loggers.add(l);
    }

    public void removeLogger(ILogger l) {
        loggers.remove(l);
    }

    /**
     * Returns the total since the previous call and resets it to zero.
     */
    public synchronized int getBytesOut() {
        while (statsinuse) {
        }
        int b = bytesOut;
        bytesOut = 0;
        return b;
    }

    public synchronized int getBytesIn() {
        while (statsinuse) {
        }
        int b = bytesIn;
        bytesIn = 0;
        return b;
    }

    /**
     * Counts only connections already moved into the map, not those still queued.
     */
    public String getInternalStats() {
        return new StringBuffer("\tOpen Connections: ")
                .append(connections.size())
                .toString();
    }

}
