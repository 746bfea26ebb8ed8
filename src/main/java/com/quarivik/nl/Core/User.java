/*
 * Serves one client of a chat port. sendXml turns each parsed element into a server object and
 * calls the matching send method. Any element other than login that arrives before a successful
 * login is answered with error 1. Operator actions check rights through getTarget, then work
 * through the FlashChatServer, the current Room or the BKList. Results go back through the receive
 * methods, which write escaped XML followed by a NUL byte. Logout, kick, ban and disconnect all
 * end in leave, which takes the user out of its room and off the server and closes the connection.
 */
package com.quarivik.nl.Core;

import com.quarivik.nl.ServerObjects.Authorization;
import com.quarivik.nl.ServerObjects.Ban;
import com.quarivik.nl.ServerObjects.BanList;
import com.quarivik.nl.ServerObjects.ChatError;
import com.quarivik.nl.ServerObjects.FloodControlUser;
import com.quarivik.nl.ServerObjects.FlushUser;
import com.quarivik.nl.ServerObjects.Kick;
import com.quarivik.nl.ServerObjects.Lines;
import com.quarivik.nl.ServerObjects.Message;
import com.quarivik.nl.ServerObjects.Mute;
import com.quarivik.nl.ServerObjects.NewUser;
import com.quarivik.nl.ServerObjects.OperatorMessage;
import com.quarivik.nl.ServerObjects.Request;
import com.quarivik.nl.ServerObjects.Room;
import com.quarivik.nl.ServerObjects.ServerMessage;
import com.quarivik.nl.ServerObjects.Status;
import com.quarivik.nl.ServerObjects.UserConvert;
import com.quarivik.nl.ServerObjects.UserList;
import com.quarivik.nl.ServerObjects.UserlistItem;
import com.quarivik.nl.Statistics.Statistics;
import com.quarivik.nl.XML.XMLElement;
import com.quarivik.nl.XML.XMLParser;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * One client of a chat port. Each line its Connection receives is parsed into a server object and
 * handed to the matching send method, which does the work through the FlashChatServer. The receive
 * methods write objects to the client as XML, each followed by a NUL byte.
 */
public class User implements IConnectionListener, IParserListener {
    private FlashChatServer server;
    private Connection connection;
    private String ip;
    /**
     * Stays null until login succeeds, and sendXml uses it as the logged-in test.
     */
    private String key = null;
    private boolean operator = false;
    /**
     * Set by sendMute and never cleared here; only sendMessage reads it.
     */
    private boolean muted = false;
    /**
     * Assigned only through setCurrentRoom; this class never sets it itself.
     */
    private Room currentRoom = null;

    public User(FlashChatServer theServer, Connection theConnection) {
        server = theServer;
        connection = theConnection;
        // Read once; used by the flood and ban checks and as the address that kick and ban record.
        ip = connection.getClient().socket().getInetAddress().getHostAddress();
    }

    //called when data is received
    public void sendXml(String xml) {
        // Malformed XML gives no elements, so the line is ignored.
        Iterator i = new XMLParser(xml).getAllXMLElements().values().iterator();
        while (i.hasNext()) {
            XMLElement element = (XMLElement) i.next();
            String name = element.getName();
            // Checked before the key test, so login is the only element accepted from a client
            // that is not yet logged in.
            if (name.equals("login")) {
                UserConvert uc =
                        new UserConvert(
                                getAttribute(element, "key"),
                                getAttribute(element, "password"),
                                getAttribute(element, "method"));
                sendUserConvert(uc);
                // The user enters a room only when sendUserConvert accepted the login and called
                // uc.setUser; the login's method becomes the authorization type.
                if (uc.hasUser()) {
                    Authorization auth = new Authorization(this, uc.getMethod());
                    auth.setRoom(getAttribute(element, "room"));
                    sendAuthorization(auth);
                }
            } else if (key == null) {
                receiveError(new ChatError(1));
            } else if (name.equals("join")) {
                Authorization auth = new Authorization(this, "join");
                auth.setRoom(getAttribute(element, "room"));
                sendAuthorization(auth);
            } else if (name.equals("msg")) {
                Lines lines = getLines(element);
                sendMessage(new Message(getAttribute(element, "to"), key, lines, (Lines) lines.clone()));
            } else if (name.equals("status")) {
                // A missing or non-numeric type makes Long.valueOf throw, which ends the loop and
                // skips the rest of this line's elements. The operator flag goes out as "1" or
                // "0", and the time is the server clock in milliseconds.
                sendStatus(
                        new Status(
                                key,
                                operator ? "1" : "0",
                                Long.valueOf(getAttribute(element, "type")),
                                Long.valueOf(System.currentTimeMillis())));
            } else if (name.equals("logout")) {
                sendFlushUser();
            } else if (name.equals("kick")) {
                sendKick(new Kick(getAttribute(element, "key"), getText(element)));
            } else if (name.equals("ban")) {
                sendBan(new Ban(getAttribute(element, "key"), getText(element)));
            } else if (name.equals("mute")) {
                sendMute(new Mute(getAttribute(element, "key"), getText(element)));
            } else if (name.equals("servermsg")) {
                sendServerMessage(new ServerMessage(getText(element)));
            } else if (name.equals("opmsg")) {
                sendOperatorMessage(
                        new OperatorMessage(
                                getAttribute(element, "to"),
                                key,
                                Integer.parseInt(getAttribute(element, "nr")),
                                getLines(element)));
            } else if (name.equals("request")) {
                Request request = new Request();
                // Only these three attributes are copied; any that are absent stay unset on the
                // request.
                String[] names = {"type", "ip", "room"};
                for (int n = 0; n < names.length; n++) {
                    if (element.hasProperty(names[n])) {
                        request.setProperty(names[n], element.getProperty(names[n]));
                    }
                }
                sendRequest(request);
            }
        }
    }

    // a missing attribute reads as ""
    private static String getAttribute(XMLElement element, String name) {
        if (element.hasProperty(name)) {
            return element.getProperty(name);
        }
        return "";
    }

    // an element without text reads as ""
    private static String getText(XMLElement element) {
        if (element.getContent() == null) {
            return "";
        }
        return element.getContent();
    }

    /**
     * msg and opmsg both carry the element text as a single line.
     */
    private static Lines getLines(XMLElement element) {
        Lines lines = new Lines();
        lines.addLine(getText(element));
        return lines;
    }

    /**
     * Refuses a flooding, banned or kicked address and an empty or taken name; otherwise the user
     * is logged in, as operator when the password is operator_password.
     */
    public void sendUserConvert(UserConvert uc) {
        BKList bkList = server.getBKList();
        // The checks run in this order and the first match wins. For example, an address that is
        // both flooding and banned gets error 5, not 3.
        if (server.getFloodController().checkUserIsFlooding(new FloodControlUser(uc.getKey(), ip))) {
            receiveError(new ChatError(5));
        } else if (bkList.isBanned(ip)) {
            receiveError(new ChatError(3));
        } else if (bkList.isKicked(ip)) {
            receiveError(new ChatError(4));
        } else if (uc.getKey().equals("") || server.getUser(uc.getKey()) != null) {
            receiveError(new ChatError(2));
        } else {
            key = uc.getKey();
            // String.equals gives false for a null argument, so the user is not an operator if
            // operator_password reads as null.
            operator = uc.getPassword().equals(server.getSettings().getProperty("operator_password"));
            server.addUser(this);
            uc.setUser(this);
        }
    }

    /**
     * Moves the user into the named room, or default_room when none is named.
     */
    public void sendAuthorization(Authorization auth) {
        // The default applies unless the authorization carries its own room.
        String roomName = server.getSettings().getProperty("default_room");
        if (auth.hasRoom()) {
            roomName = auth.getRoom();
        }
        Room room = server.getRoom(roomName);
        // A closed room gives error 8, and the user stays where it was.
        if (!room.isOpen()) {
            receiveError(new ChatError(8));
        } else {
            if (currentRoom != null) {
                // The old room gets the reason "join" before the user is added to the new one;
                // joining the room it is already in removes it and adds it again.
                currentRoom.removeUser(this, "join");
            }
            room.addUser(this);
        }
    }

    /**
     * A receiver that names a logged-in user makes the message private; otherwise the whole room
     * gets it, the sender too.
     */
    public void sendMessage(Message message) {
        // The mute check comes first. For example, to="" names no user, because an empty key is
        // never accepted at login, so the message goes to the room. A private message reaches only
        // the receiver and works even when the sender is in no room.
        User receiver = server.getUser(message.getReceiver());
        Statistics statistics = server.getStatistics();
        if (muted) {
            receiveError(new ChatError(9));
        } else if (receiver != null) {
            receiver.receiveMessage(message);
            statistics.setTotalPrivateMessageOut(statistics.getTotalPrivateMessageOut() + 1);
        } else if (currentRoom == null) {
            receiveError(new ChatError(1));
        } else {
            // Iterates a copy, so the room's set may change while the messages go out.
            Iterator i = new HashSet(currentRoom.getUsers()).iterator();
            while (i.hasNext()) {
                ((User) i.next()).receiveMessage(message);
            }
            // Counted once per message, however many users receive it.
            statistics.setTotalMessageOut(statistics.getTotalMessageOut() + 1);
        }
    }

    public void sendStatus(Status theStatus) {
        if (currentRoom == null) {
            receiveError(new ChatError(1));
        } else {
            // Everyone in the room, the sender included, gets the status; muting does not block
            // it.
            Iterator i = new HashSet(currentRoom.getUsers()).iterator();
            while (i.hasNext()) {
                ((User) i.next()).receiveStatus(theStatus);
            }
        }
    }

    public void sendFlushUser() {
        leave("logout");
    }

    public void sendKick(Kick kick) {
        User target = getTarget(kick.getKey());
        if (target != null) {
            // Records the target's address so that later logins from it get error 4; BKListTest
            // shows a kick lasting fifteen minutes. The kick text becomes the reason given for
            // leaving the room.
            server.getBKList().kick(target.ip);
            target.receiveError(new ChatError(4));
            target.leave(kick.getMessage());
        }
    }

    public void sendBan(Ban ban) {
        User target = getTarget(ban.getKey());
        if (target != null) {
            // Stores key, address and text; later logins from the address get error 3.
            server.getBKList().ban(target.key, target.ip, ban.getMessage());
            target.receiveError(new ChatError(3));
            target.leave(ban.getMessage());
        }
    }

    public void sendMute(Mute m) {
        User target = getTarget(m.getKey());
        if (target != null) {
            // Only sendMessage checks the flag, so a muted user can still send status updates and
            // operator messages.
            target.muted = true;
            target.receiveMute(m);
        }
    }

    /**
     * The logged-in user that an operator action names, or null after error 6 (not an operator)
     * or 7 (no such user).
     */
    private User getTarget(String targetKey) {
        User target = null;
        if (!operator) {
            receiveError(new ChatError(6));
        } else {
            target = server.getUser(targetKey);
            if (target == null) {
                receiveError(new ChatError(7));
            }
        }
        return target;
    }

    public void sendServerMessage(ServerMessage sm) {
        if (!operator) {
            receiveError(new ChatError(6));
        } else {
            // Goes to every logged-in user on this port, not just the room, over a copy of the
            // users.
            Iterator i = new HashSet(server.getUsers().values()).iterator();
            while (i.hasNext()) {
                ((User) i.next()).receiveServerMessage(sm);
            }
        }
    }

    /**
     * Goes to the named user, or to every operator of this port when no logged-in user is named.
     */
    public void sendOperatorMessage(OperatorMessage om) {
        // Sending needs no operator rights. A receiver that names nobody sends the message to each
        // operator, and the sender gets it too if it is one.
        User receiver = server.getUser(om.getReceiver());
        if (receiver != null) {
            receiver.receiveOperatorMessage(om);
        } else {
            Iterator i = new HashSet(server.getUsers().values()).iterator();
            while (i.hasNext()) {
                User user = (User) i.next();
                if (user.isOperator()) {
                    user.receiveOperatorMessage(om);
                }
            }
        }
    }

    public void sendRequest(Request request) {
        // String.valueOf turns a null type into the text "null", which matches no branch, so
        // nothing is sent back.
        String type = String.valueOf(request.getProperty("type"));
        BKList bkList = server.getBKList();
        if (!operator) {
            receiveError(new ChatError(6));
        } else if (type.equals("banlist")) {
            receiveBanList(new BanList(key, bkList.getActiveBans()));
        } else if (type.equals("unban")) {
            bkList.unBan(request.getProperty("ip"));
            // The list is sent again so the operator sees it after the unban.
            receiveBanList(new BanList(key, bkList.getActiveBans()));
        } else if (type.equals("close")) {
            // getRoom creates a room that does not exist yet, so closing an unknown name leaves a
            // new, closed room.
            server.getRoom(request.getProperty("room")).close();
        } else if (type.equals("open")) {
            server.getRoom(request.getProperty("room")).open();
        }
    }

    public void connected(Connection con) {
    }

    public void disconnected(Connection con) {
        leave("disconnected");
    }

    /**
     * Takes the user out of its room with the reason, and out of the server, which closes the
     * connection.
     */
    private void leave(String reason) {
        // currentRoom is not reset here; the user is dropped from the server right after.
        if (currentRoom != null) {
            currentRoom.removeUser(this, reason);
        }
        server.removeUser(this, connection);
    }

    public void receiveMessage(Message message) {
        send(new StringBuffer("<msg from=\"")
                .append(escape(message.getSender()))
                .append("\" to=\"")
                .append(escape(message.getReceiver()))
                .append("\">")
                .append(escape(message.getMessage().asOneLine()))
                .append("</msg>"));
    }

    public void receiveServerMessage(ServerMessage serverMessage) {
        send(new StringBuffer("<servermsg>").append(escape(serverMessage.message())).append("</servermsg>"));
    }

    public void receiveFlushUser(FlushUser flushUser) {
        send(new StringBuffer("<flushuser key=\"")
                .append(escape(flushUser.getKey()))
                .append("\" msg=\"")
                .append(escape(flushUser.getMessage()))
                .append("\"/>"));
    }

    public void receiveNewUser(NewUser newUser) {
        send(new StringBuffer("<newuser key=\"")
                .append(escape(newUser.getKey()))
                .append("\" type=\"")
                .append(escape(newUser.getType()))
                .append("\"/>"));
    }

    public void receiveError(ChatError error) {
        // The error number is numeric, so it needs no escaping.
        send(new StringBuffer("<error nr=\"").append(error.getError()).append("\"/>"));
    }

    public void receiveUserList(UserList userList) {
        StringBuffer xml = new StringBuffer("<userlist>");
        for (int i = 0; i < userList.getUserCount(); i++) {
            UserlistItem item = userList.getUserlistItem(i);
            xml.append("<user key=\"")
                    .append(escape(item.getKey()))
                    .append("\" type=\"")
                    .append(escape(item.getType()))
                    .append("\"/>");
        }
        send(xml.append("</userlist>"));
    }

    public void receiveOperatorMessage(OperatorMessage om) {
        send(new StringBuffer("<opmsg from=\"")
                .append(escape(om.getSender()))
                .append("\" to=\"")
                .append(escape(om.getReceiver()))
                .append("\" nr=\"")
                .append(om.getNr())
                .append("\">")
                .append(escape(om.getMessage().asOneLine()))
                .append("</opmsg>"));
    }

    public void receiveStatus(Status theStatus) {
        send(new StringBuffer("<status key=\"")
                .append(escape(theStatus.getKey()))
                .append("\" operator=\"")
                .append(theStatus.getOperator())
                .append("\" type=\"")
                .append(theStatus.getType())
                .append("\" time=\"")
                .append(theStatus.getTime())
                .append("\"/>"));
    }

    public void receiveBanList(BanList bl) {
        StringBuffer xml = new StringBuffer("<banlist>");
        // Address mapped to its info text; the order is whatever the map gives.
        Map bans = bl.getActiveBans();
        Iterator i = bans.keySet().iterator();
        while (i.hasNext()) {
            String banIp = (String) i.next();
            xml.append("<ban ip=\"")
                    .append(escape(banIp))
                    .append("\" info=\"")
                    .append(escape((String) bans.get(banIp)))
                    .append("\"/>");
        }
        send(xml.append("</banlist>"));
    }

    public void receiveMute(Mute m) {
        send(new StringBuffer("<mute key=\"")
                .append(escape(m.getKey()))
                .append("\">")
                .append(escape(m.getMessage()))
                .append("</mute>"));
    }

    // every element goes out followed by the NUL byte that ends it for the Flash client
    private void send(StringBuffer xml) {
        // Appended to a copy of the buffer's text, the NUL marks where the element ends.
        connection.sendXml(xml.append("\0").toString());
    }

    private static String escape(String value) {
        // String.valueOf writes a null value as "null". & is replaced first so the entities added
        // after it are not escaped again: a<b becomes a&lt;b, whereas with & last the result would
        // be a&amp;lt;b.
        return String.valueOf(value)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    public String getKey() {
        return key;
    }

    public boolean isOperator() {
        return operator;
    }

    /**
     * Assigned only from outside this class.
     */
    public void setCurrentRoom(Room room) {
        currentRoom = room;
    }
}
