/*
 * Accepts one telnet client at a time on a fixed port and gives the caller line-based reads and
 * writes to it, but only when the client's address is in the allow list. The constructor binds the
 * server socket and rethrows if that fails. Each startServer call blocks for one connection and
 * creates the reader and writer only for an allowed address. Until that happens, readLine,
 * isReady, println and print return empty or false results. Addresses must be added with addIp
 * before startServer to take effect for that connection.
 */
package com.quarivik.nl.Telnet;

import com.quarivik.nl.Log.ILogger;
import com.quarivik.nl.Log.Loggable;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Telnet implements Loggable {
    private Set loggers = new HashSet();
    private ServerSocket telnetServer;
    private Socket telnetClient;
    private BufferedReader buffer;
    private PrintWriter printer;
    private Set allowed_ips = new HashSet();
    private String welcomeMessage = "Welcome to the QUARIVIK telnet login";

    public Telnet(int port) throws Exception {
        try {
            telnetServer = new ServerSocket(port);
        } catch (Exception e) {
            this.log("TELNETSERVER", "Can't create serversocket", false);
            this.log("TELNETSERVER", e.getMessage(), false);
            System.out.println("\nCan't create serversocket:");

            throw e;
        }
    }

    public void setWelcomeMessage(String message) {
        welcomeMessage = message;
    }

    public void destroy() {
        try {
            telnetServer.close();
        } catch (Exception e) {
            this.log("TELNETSERVER", "Can't close serversocket", false);
            this.log("TELNETSERVER", e.getMessage(), false);
        }
    }

    public void addIp(String ip) {
        allowed_ips.add(ip);
    }

    public void startServer() {
        try {
            // Clearing the streams first means a rejected or failed connection leaves the read and
            // write methods inert instead of talking to the previous client.
            buffer = null;
            printer = null;

            // Blocks until a client connects.
            telnetClient = telnetServer.accept();

            if (ipAllowed()) {
                buffer = new BufferedReader(new InputStreamReader(telnetClient.getInputStream()));
                printer = new PrintWriter(telnetClient.getOutputStream());
                log("TELNETSERVER",
                    new StringBuffer("IP ALLOWED: ").append(this.telnetClient.getInetAddress().getHostAddress()).toString(),
                    false);
                printer.println(welcomeMessage);
                printer.flush();
            } else {
                // A rejected client is closed without being sent anything.
                this.telnetClient.close();
                log("TELNETSERVER",
                    new StringBuffer("IP NOT ALLOWED: ").append(this.telnetClient.getInetAddress().getHostAddress()).toString(),
                    false);
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown; e.g. accept fails this way once destroy has
            // closed the server socket.
            log("TELNETSERVER", new StringBuffer("ERROR ").append(e.getMessage()).toString(), false);
        }
    }

    public boolean isConnected() {
        // Needs a client accepted by startServer first, since the field is null until then.
        // Socket.isConnected stays true after the socket is closed.
        return telnetClient.isConnected();
    }

    public void disconnectClient() {
        try {
            telnetClient.close();
        } catch (Exception e) {
            log("TELNETSERVER", "Unable to disconnect client.", false);
        }
    }

    public boolean isReady() {
        // True only when buffered input can be read without blocking; any I/O error counts as not
        // ready.
        boolean ready = false;

        if (buffer != null) {
            try {
                ready = buffer.ready();
            } catch (Exception e) {
                // do nothing
            }
        }

        return ready;
    }

    public String readLine() {
        // Gives the empty string when no allowed client is attached or on an I/O error, and null
        // at end of stream when the client has closed its side.
        String line = "";

        if (buffer != null) {
            try {
                line = buffer.readLine();
            } catch (Exception e) {
                // do nothing
            }
        }

        return line;
    }

    /**
     * Returns false without writing when no allowed client is attached. Each call flushes so the
     * line reaches the client at once, and true only means the writer accepted it, since
     * PrintWriter does not throw on write errors.
     */
    public boolean println(String line) {
        if (printer != null) {
            printer.println(line);
            printer.flush();

            return true;
        }

        return false;
    }

    /**
     * Same as println but without a line terminator, e.g. for a prompt.
     */
    public boolean print(String line) {
        if (printer != null) {
            printer.print(line);
            printer.flush();

            return true;
        }

        return false;
    }

    private boolean ipAllowed() {
        // Compares the client's textual address exactly with each allowed entry, stopping at the
        // first match; an empty allow list rejects every client.
        boolean found = false;

        Iterator i = allowed_ips.iterator();

        while (i.hasNext() && (!found)) {
            String ip = (String) i.next();

            found = ip.equals(this.telnetClient.getInetAddress().getHostAddress());
        }

        return found;
    }

    public void log(String sender, String message, boolean isDetailed) {
        Iterator i = loggers.iterator();
        while (i.hasNext()) {
            ILogger l = (ILogger) i.next();
            l.log(sender, message, isDetailed);
        }
    }

    public void addLogger(ILogger l) {
        loggers.add(l);
    }

    public void removeLogger(ILogger l) {
        loggers.remove(l);
    }
}
