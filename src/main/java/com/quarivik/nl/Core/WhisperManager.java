/*
 * Starts the program. The constructor loads the settings, starts a FlashChatServer for each
 * comma-separated entry in ports, logging and skipping any that fail, and then starts the
 * StatisticsMonitor, which reaches the servers through getServers. When telnet_port is set, the
 * constructor never returns: it runs the console loop on the calling thread, and only shutdown
 * ends it by stopping every port, the monitor and telnet and then exiting the JVM. If the settings
 * fail to load or telnet cannot start, the constructor returns early.
 */
package com.quarivik.nl.Core;

import com.quarivik.nl.Log.ConsoleLogger;
import com.quarivik.nl.Log.ILogger;
import com.quarivik.nl.Settings.QuarivikSettings;
import com.quarivik.nl.Statistics.StatisticsMonitor;
import com.quarivik.nl.Telnet.Telnet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Loads the settings, starts one FlashChatServer per port in ports and the StatisticsMonitor, and,
 * when telnet_port is set, serves the telnet console on the calling thread until shutdown.
 */
public class WhisperManager {
    private String version;
    private QuarivikSettings settings;
    private ILogger logger;
    private Map servers = new HashMap();
    private StatisticsMonitor monitor;
    private Telnet telnet;

    public WhisperManager(String theVersion, String configFile) {
        version = theVersion;
        settings = new QuarivikSettings(configFile);
        try {
            settings.load();
        } catch (Exception e) {
            System.out.println(e.getMessage());
            // Returns with no logger, servers or monitor.
            return;
        }
        logger = new ConsoleLogger("true".equals(settings.getProperty("log_detailed")));

        // For example "2120, 2121" gives the tokens 2120 and 2121 after trimming.
        StringTokenizer ports = new StringTokenizer(settings.getProperty("ports"), ",");
        while (ports.hasMoreTokens()) {
            String port = ports.nextToken().trim();
            try {
                // Keyed by Integer. A non-numeric token throws in Integer.valueOf and is logged
                // the same way as a port that would not bind.
                servers.put(Integer.valueOf(port), new FlashChatServer(Integer.parseInt(port), settings, logger));
            } catch (Exception e) {
                logger.log("WHISPERMANAGER",
                        new StringBuffer("Can't start chat server on port ").append(port).toString(),
                        false);
            }
        }

        monitor = new StatisticsMonitor(this);
        monitor.addLogger(logger);

        if (settings.contains("telnet_port")) {
            try {
                telnet = new Telnet(Integer.parseInt(settings.getProperty("telnet_port")));
            } catch (Exception e) {
                logger.log("WHISPERMANAGER", "Can't start telnet console", false);
                return;
            }
            telnet.addLogger(logger);
            // Each comma-separated address is trimmed before it is added.
            StringTokenizer allowed = new StringTokenizer(String.valueOf(settings.getProperty("telnet_allowed")), ",");
            while (allowed.hasMoreTokens()) {
                telnet.addIp(allowed.nextToken().trim());
            }
            telnet.setWelcomeMessage(new StringBuffer("BRIBBLEserver ").append(version).toString());
            // From here the calling thread stays in the console for good.
            runConsole();
        }
    }

    /**
     * Serves one telnet client at a time. A refused client has no stream, so print reports false
     * and the console waits for the next one.
     */
    private void runConsole() {
        while (true) {
            telnet.startServer();
            String command = "";
            // print("") doubles as a probe that the client is still there. readLine returning null
            // or the command quit ends the session. Commands must match exactly, including case
            // and with no trimming.
            while (command != null && !command.equals("quit") && telnet.print("")) {
                command = telnet.readLine();
                if ("stats".equals(command)) {
                    printStats();
                } else if ("shutdown".equals(command)) {
                    shutdown();
                } else if (command != null && !command.equals("quit")) {
                    telnet.println("Unknown command");
                }
            }
            // Drops the client and goes back to startServer for the next one.
            telnet.disconnectClient();
        }
    }

    private void printStats() {
        // One line per port: the port, a tab, and then both sets of figures. The servers are in a
        // HashMap, so they are not listed in port order.
        Iterator i = servers.keySet().iterator();
        while (i.hasNext()) {
            Integer port = (Integer) i.next();
            FlashChatServer server = (FlashChatServer) servers.get(port);
            telnet.println(
                    new StringBuffer()
                            .append(port)
                            .append("\t")
                            .append(server.getStatistics().toString())
                            .append(server.getConnectionHandler().getInternalStats())
                            .toString());
        }
    }

    private void shutdown() {
        logger.log("WHISPERMANAGER", "Shutdown requested", false);
        Iterator i = servers.values().iterator();
        while (i.hasNext()) {
            FlashChatServer server = (FlashChatServer) i.next();
            // destroy joins each server's thread, so the ports are closed one after another.
            server.destroy();
        }
        monitor.destroy();
        telnet.disconnectClient();
        telnet.destroy();
        // Ends the JVM, and with it the endless console loop.
        System.exit(0);
    }

    public QuarivikSettings getSettings() {
        return settings;
    }

    /**
     * The running chat servers by port number (Integer).
     */
    public Map getServers() {
        return servers;
    }
}
