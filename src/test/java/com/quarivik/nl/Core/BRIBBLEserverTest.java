/*
 * Runs the server as a separate JVM process and checks it from outside: the help switch, the
 * default listening port, and a configuration with two chat ports and a telnet console. start
 * builds the java command line from the running JVM's home and class path, and connect polls a
 * port until it accepts it, so each test calls start first and connect after it. Every test that
 * leaves the server running destroys it in a finally block.
 */
package com.quarivik.nl.Core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Starts the server as its own process, as `java -jar` would, and tries the command line, the
 * listening ports and the telnet console.
 */
public class BRIBBLEserverTest {
    /**
     * The banner the console sends as its first line after the program name; both console sessions
     * compare against it exactly.
     */
    private static final String VERSION = "1.5.35 Beta (Codename Stan) - 9th of December 2004)";

    private Process start(String[] args, File output) throws Exception {
        List command = new ArrayList();
        // Uses the java binary of the JVM running the tests and, two lines down, its class path,
        // so the child process finds the same compiled server classes.
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("com.quarivik.nl.Core.BRIBBLEserver");
        for (int i = 0; i < args.length; i++) {
            command.add(args[i]);
        }
        // Standard error is merged into standard output and both go to the given file, so a test
        // can read everything printed once the process has ended.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
    }

    // connects once the port listens, from the given local address
    private Socket connect(String address, int port) throws Exception {
        // Up to 101 attempts 100 ms apart, about ten seconds, because the child process needs time
        // before its ports listen; the last failure is rethrown.
        for (int tries = 0; ; tries++) {
            Socket socket = new Socket();
            try {
                // Binding to a chosen local address with port 0 (any free port) fixes the source
                // address the server sees, which the console test uses to come from an address it
                // does not allow.
                socket.bind(new InetSocketAddress(address, 0));
                socket.connect(new InetSocketAddress("127.0.0.1", port));
                // A five second read timeout makes a reply that never arrives fail the test
                // instead of hanging it.
                socket.setSoTimeout(5000);
                return socket;
            } catch (Exception e) {
                socket.close();
                if (tries == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void helpPrintsAndEnds() throws Exception {
        File output = File.createTempFile("help", ".txt");
        Process server = start(new String[] {"-?"}, output);
        // The help switch prints and exits with status 0 by itself, so waitFor returns without the
        // process being destroyed.
        assertEquals(0, server.waitFor());
        String printed = new String(Files.readAllBytes(output.toPath()), "UTF-8");
        assertTrue(printed.contains("QUARIVIK is a product of Acme Software"));
    }

    @Test
    public void startsWithTheDefaultConfig() throws Exception {
        // With no arguments the server is expected to listen on port 2000.
        Process server = start(new String[0], File.createTempFile("default", ".txt"));
        try {
            connect("127.0.0.1", 2000).close();
        } finally {
            server.destroy();
        }
    }

    @Test
    public void consoleServesAllowedClientsUntilShutdown() throws Exception {
        // This configuration is expected to open chat ports 2110 and 2111 and the console on 2112,
        // and to refuse console clients from 127.0.0.2.
        Process server = start(new String[] {"-c", "src/test/resources/console.conf"}, File.createTempFile("console", ".txt"));
        try {
            Socket chat = connect("127.0.0.1", 2110);
            String login = "<login key=\"otto\" room=\"r\"/>\n\0";
            String userList = "<userlist><user key=\"otto\" type=\"user\"/></userlist>\0";
            chat.getOutputStream().write(login.getBytes("UTF-8"));
            // The reply is read by its exact length, which equals its byte count because the text
            // is ASCII; readNBytes returns fewer only at end of stream.
            byte[] reply = new byte[userList.length()];
            assertEquals(userList.length(), chat.getInputStream().readNBytes(reply, 0, reply.length));
            // Gives the second chat port a connection; its open count is left unchecked below
            // because the close may not have been seen yet.
            connect("127.0.0.1", 2111).close();

            Socket refused = connect("127.0.0.2", 2112);
            // A client from a disallowed address gets end of stream before any banner.
            assertEquals(-1, refused.getInputStream().read());

            Socket console = connect("127.0.0.1", 2112);
            BufferedReader in = new BufferedReader(new InputStreamReader(console.getInputStream()));
            PrintWriter out = new PrintWriter(console.getOutputStream(), true);
            assertEquals("BRIBBLEserver " + VERSION, in.readLine());
            out.println("stats");
            // One statistics line per chat port. Bytes out is the user list with its NUL and bytes
            // in is the login element with its newline and NUL, each character being one byte.
            String stats = in.readLine() + "\n" + in.readLine();
            assertTrue(stats.contains("2110\tSTATS Bytes out: " + userList.length() + " Bytes in: " + login.length()
                    + "\tOpen Connections: 1"));
            assertTrue(stats.contains("2111\tSTATS Bytes out: 0 Bytes in: 0\tOpen Connections: "));
            out.println("hello");
            assertEquals("Unknown command", in.readLine());
            // quit ends only this console session; the server keeps running for the next console
            // connection.
            out.println("quit");
            assertNull(in.readLine());

            console = connect("127.0.0.1", 2112);
            in = new BufferedReader(new InputStreamReader(console.getInputStream()));
            assertEquals("BRIBBLEserver " + VERSION, in.readLine());
            // shutdown stops the whole process: the console closes, the process exits with 0 and
            // the chat connection opened earlier reaches end of stream.
            new PrintWriter(console.getOutputStream(), true).println("shutdown");
            assertNull(in.readLine());
            assertEquals(0, server.waitFor());
            assertEquals(-1, chat.getInputStream().read());
        } finally {
            // Destroying in finally keeps a failed assertion from leaving the server process and
            // its ports behind.
            server.destroy();
        }
    }
}
