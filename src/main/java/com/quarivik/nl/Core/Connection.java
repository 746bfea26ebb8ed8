/*
 * Wraps one client SocketChannel. read decodes raw bytes as UTF-8, cuts the text into
 * newline-ended lines and hands each line to every registered IConnectionListener through sendXml.
 * This class's own sendXml writes text back to the socket. Listeners also get connected and
 * disconnected callbacks, and loggers get tagged log lines. Byte counters grow on each read and
 * write and are reset by their getters, which ConnectionHandler polls after every read. destroy
 * nulls the listener and logger sets, so the object should not be used after it.
 */
package com.quarivik.nl.Core;

import com.quarivik.nl.Log.ILogger;
import com.quarivik.nl.Log.Loggable;
import com.quarivik.nl.ServerObjects.Authorization;
import com.quarivik.nl.ServerObjects.Ban;
import com.quarivik.nl.ServerObjects.BanList;
import com.quarivik.nl.ServerObjects.ChatError;
import com.quarivik.nl.ServerObjects.FlushUser;
import com.quarivik.nl.ServerObjects.Kick;
import com.quarivik.nl.ServerObjects.Message;
import com.quarivik.nl.ServerObjects.Mute;
import com.quarivik.nl.ServerObjects.NewUser;
import com.quarivik.nl.ServerObjects.OperatorMessage;
import com.quarivik.nl.ServerObjects.Request;
import com.quarivik.nl.ServerObjects.ServerMessage;
import com.quarivik.nl.ServerObjects.Status;
import com.quarivik.nl.ServerObjects.UserConvert;
import com.quarivik.nl.ServerObjects.UserList;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

public class Connection implements IParserListener, Loggable {
    private Set listeners = new HashSet();
    private Set loggers = new HashSet();
    /**
     * Set at construction and on every successful read; checkTimeout measures silence from it.
     */
    private long lastReadTime = 0;
    private long lastWriteTime = 0;
    /**
     * Bytes read and written since the last getBytesIn or getBytesOut call.
     */
    private int bytesIn = 0;
    private int bytesOut = 0;
    private SocketChannel client = null;
    /**
     * Text received after the last newline, held until a later read completes the line.
     */
    private String readBuffer = "";
    // keeps the bytes of a UTF-8 character that a read cut off until the rest arrives
    private ByteBuffer buf = ByteBuffer.allocate(1024);

    /**
     * The listener set already exists from its field initializer when this body runs.
     */
    public Connection() {
        if (listeners == null) {
            System.out.println("No listeners");
            System.exit(0);
        }
    }

    /**
     * After this, log falls back to its console message and disconnect notifies nobody, because
     * both sets are null.
     */
    public void destroy() {
        try {
            log("CONNECTION", "Socket destruction requested", true);
            listeners.clear();
            listeners = null;
            loggers.clear();
            loggers = null;
            client.socket().close();
            client.close();
            client = null;
        } catch (Exception e) {
            log("CONNECTION", "Error while destroying socket", false);
            e.printStackTrace();
        }
    }

    /**
     * Starting the silence clock here lets a connection that never sends still time out in
     * checkTimeout. If setup throws, disconnect is called to notify listeners.
     */
    public Connection(SocketChannel clientSocket) {
        client = clientSocket;
        lastReadTime = System.currentTimeMillis();
        try {
            log(
                    "CONNECTION",
                    new StringBuffer("Accepted: ")
                            .append(client.socket().getInetAddress())
                            .toString(),
                    true);
            //notify listeners
            Iterator i = listeners.iterator();
            while (i.hasNext()) {
                IConnectionListener listener = (IConnectionListener) i.next();
                listener.connected(this);
            }
        } catch (Exception e) {
            log("CONNECTION", "Error, can't establish connection", false);
            try {
                //notify listeners of disconnection
                disconnect();
            } catch (Exception e1) {
                //I give up
                log("CONNECTION", "Error, can't close connection", false);
            }
        }
    }

    /**
     * Handles one readiness event. It reads at most the free space in buf, and a count of -1 means
     * the peer closed the channel.
     */
    public void read() {
        int nBytes = 0;
        try {
            nBytes = client.read(buf);

            if (nBytes == -1) {
                log("CONNECTION", "Client closed connection normal", false);
                disconnect(); //send DISCONNECTED signal
            } else {
                bytesIn += nBytes;
                lastReadTime = System.currentTimeMillis();
            }

            if (nBytes > 0) { // raw data received
                // flip exposes the new bytes together with any partial character kept from the
                // previous call.
                buf.flip();
                Charset charset = Charset.forName("UTF-8");
                CharsetDecoder decoder = charset.newDecoder();
                // The bytes of a UTF-8 character split across two reads stay in buf for the next
                // read. Malformed input raises a CharacterCodingException, an IOException, and the
                // connection is disconnected.
                CharBuffer charBuffer = CharBuffer.allocate(buf.remaining());
                // The CharBuffer is sized to the remaining bytes, which is enough because UTF-8
                // never yields more chars than bytes. Passing false as endOfInput leaves an
                // incomplete trailing sequence unread instead of reporting it as malformed.
                CoderResult result = decoder.decode(buf, charBuffer, false);
                if (result.isError()) {
                    result.throwException();
                }
                buf.compact();
                String raw = charBuffer.flip().toString();
                // The NUL that a Flash client sends after each element is dropped before the text
                // joins the buffer, e.g. "<a/>\n\0<b/>\n\0" keeps "<a/>\n<b/>\n".
                raw = raw.replace("\0", "");
                readBuffer = new StringBuffer(readBuffer).append(raw).toString();
                // Only lines ended by a newline are handled; the text after the last newline waits
                // for the next read.
                int data_count = readBuffer.lastIndexOf("\n") + 1;
                // Example: with readBuffer "<x/>\n<msg a='1'/>\n<par", data_count points just past
                // the second newline. "<x/>" has 4 characters and is logged as rubbish, the msg
                // line is processed, and "<par" stays.
                StringTokenizer st = new StringTokenizer(readBuffer.substring(0, data_count), "\n");
                while (st.hasMoreTokens()) {
                    String data = st.nextToken();
                    //lines too short to hold a message are logged and ignored
                    if (data.equals("") || data.length() <= 5)
                        log("CONNECTION", new StringBuffer("rubbish: ").append(data).toString(), false);
                    else
                        processData(data);
                }
                // With no newline, data_count is 0, the tokenizer gets empty text and readBuffer
                // is kept whole.
                if (data_count > 0) {
                    readBuffer = readBuffer.substring(data_count);
                }
            }
        } catch (IOException e) {
            // Every IOException ends here and disconnects, including a malformed-input decoding
            // error; the log says timed out whatever the cause.
            log(
                    "CONNECTION",
                    new StringBuffer("Connection with ")
                            .append(client.socket().getInetAddress())
                            .append(" timed out.")
                            .toString(),
                    false);
            disconnect();
        }
    }

    public void checkTimeout() {
        long silenceTime = System.currentTimeMillis() - lastReadTime;
        // Integer division: a silence of 179999 ms gives 2 and is kept, while 180000 ms gives 3
        // and disconnects, so the limit is three full minutes.
        if (silenceTime / 60000 > 2) {
            disconnect();
        }
    }


    /**
     * Iterates over a copy of the set, so a listener may add or remove listeners inside sendXml
     * without breaking the loop. Catching per listener means one failing listener does not stop
     * the others from getting the line.
     */
    public void processData(String data) {
        try {
            Iterator i = new HashSet(listeners).iterator();
            while (i.hasNext()) {
                IConnectionListener listener = (IConnectionListener) i.next();
                try {
                    listener.sendXml(data);
                } catch (Exception e) {
                    log("CONNECTION", "Error while handling request", false);
                    e.printStackTrace();
                }
            }
        } // something went wrong
        catch (Exception e) {
        }
    }

    /**
     * Encodes as UTF-8 and makes one write call, adding the count the channel reports to bytesOut.
     * Any failure disconnects.
     */
    public void sendXml(String theXML) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(theXML.getBytes("UTF-8"));
            int nBytes = client.write(buffer);
            buffer.flip();
            bytesOut += nBytes;

        } catch (Exception e) {
            log("CONNECTION", "Error, unable to send data, closing connection", false);
            disconnect();
        }
    }

    /**
     * This and the following receive and send methods are empty, so Connection does its
     * IParserListener work only through sendXml.
     */
    public void receiveMessage(Message message) {
    }

    public void receiveServerMessage(ServerMessage serverMessage) {
    }

    public void receiveFlushUser(FlushUser flushUser) {
    }

    public void receiveNewUser(NewUser newUser) {
    }

    public void receiveError(ChatError error) {
    }

    public void receiveUserList(UserList userList) {
    }

    public void receiveOperatorMessage(OperatorMessage om) {
    }

    public void receiveStatus(Status theStatus) {
    }

    public void receiveBanList(BanList bl) {
    }

    public void receiveMute(Mute m) {
    }

    public void sendAuthorization(Authorization auth) {
    }

    public void sendStatus(Status theStatus) {
    }

    public void sendOperatorMessage(OperatorMessage om) {
    }

    public void sendMessage(Message message) {
    }

    public void sendRequest(Request request) {
    }

    public void sendFlushUser() {
    }

    public void sendKick(Kick kick) {
    }

    public void sendBan(Ban ban) {
    }

    public void sendServerMessage(ServerMessage sm) {
    }

    public void sendUserConvert(UserConvert uc) {
    }

    public void sendMute(Mute m) {
    }

    public SocketChannel getClient() {
        return client;
    }

    /**
     * Held in a HashSet, so adding the same listener twice registers it once, and notification
     * order is not fixed.
     */
    public void addConnectionListener(IConnectionListener connectionListener) {
        listeners.add(connectionListener);
    }

    public void removeConnectionListener(
            IConnectionListener connectionListener) {
        listeners.remove(connectionListener);
    }

    /**
     * Returns the live set, so changes made through it change who is notified.
     */
    public Set getConnectionListeners() {
        return listeners;
    }

    /**
     * Appends a tab to the sender before passing it on. If a logger throws, the message goes to
     * the console instead and the remaining loggers are skipped.
     */
    public void log(String sender, String message, boolean isDetailed) {
        try {
            Iterator i = loggers.iterator();
            while (i.hasNext()) {
                ILogger l = (ILogger) i.next();
                l.log(new StringBuffer(String.valueOf(sender)).append("\t").toString(), message, isDetailed);
            }
        } // something went wrong
        catch (Exception e) {
            System.out.println(
                    new StringBuffer("Logger failed logging: ").append(message).toString());
        }
    }

    /**
     * Only tells listeners about the loss; closing the socket is left to destroy. Exceptions from
     * listeners are swallowed.
     */
    public void disconnect() {
        log("CONNECTION", "Error, connection lost", true);
        try {
            Iterator i = listeners.iterator();
            while (i.hasNext()) {
                IConnectionListener listener = (IConnectionListener) i.next();
                listener.disconnected(this);
            }
        } catch (Exception e) {
        }
    }

    public void addLogger(ILogger l) {
        loggers.add(l);
    }

    public void removeLogger(ILogger l) {
        loggers.remove(l);
    }

    /**
     * Read-and-reset: each call returns the bytes since the previous call.
     */
    public int getBytesOut() {
        int b = bytesOut;
        bytesOut = 0;
        return b;
    }

    public int getBytesIn() {
        int b = bytesIn;
        bytesIn = 0;
        return b;
    }
}
