/*
 * Tests each chat feature over real sockets against the server constructed in startServer on port
 * 2100, and checks the database rows it writes. startServer clears this port's rows from three
 * tables first, so rows only counts rows written by this run. Each test gets clients through
 * connect or login, which add them to clients for closeClients to close after the test; login
 * takes the next loopback address from nextAddress, so bans, kicks and flood counts of one test
 * stay apart from another's. Elements travel framed by a newline and a NUL, and rows polls because
 * a row may appear or vanish some time after the reply.
 */
package com.quarivik.nl.Core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each chat job over real sockets, against the server that WhisperManager starts from
 * src/test/resources/chat.conf, with MariaDB behind it. Every client comes from its own loopback
 * address, so the flood, ban and kick checks of one test do not touch another.
 */
public class ChatServerTest {
    private static final int PORT = 2100;
    /**
     * Fourth octet of the next client address, starting at 10 and never reused across tests; it
     * must stay below 256, which leaves 246 addresses for all tests together.
     */
    private static int nextAddress = 10;
    private static Connection db;
    /**
     * An instance field, so it holds only the clients of the test that is running.
     */
    private List clients = new ArrayList();

    @BeforeClass
    public static void startServer() throws Exception {
        db = DriverManager.getConnection("jdbc:mariadb://localhost:3306/quarivik", "quarivik", "quarivik");
        String[] tables = {"bankick", "online", "stats"};
        for (int i = 0; i < tables.length; i++) {
            // Table names cannot be bound as parameters, so each is joined into the SQL and only
            // the port is bound.
            PreparedStatement delete = db.prepareStatement("DELETE FROM " + tables[i] + " WHERE port = ?");
            delete.setInt(1, PORT);
            delete.executeUpdate();
        }
        // Constructed after the cleanup, so the server starts against tables holding no rows for
        // this port.
        new WhisperManager("test", "src/test/resources/chat.conf");
    }

    @After
    public void closeClients() throws Exception {
        // Closes every socket of the finished test so no connection outlives it.
        Iterator i = clients.iterator();
        while (i.hasNext()) {
            ((Client) i.next()).socket.close();
        }
    }

    /**
     * A Flash client: each element goes out with a newline and a NUL, one element per read.
     */
    static class Client {
        Socket socket = new Socket();
        String address;

        Client(String theAddress) throws Exception {
            address = theAddress;
            // Binding to the given loopback address with port 0 makes the server see that address,
            // which bans and kicks key on.
            socket.bind(new InetSocketAddress(address, 0));
            socket.connect(new InetSocketAddress("127.0.0.1", PORT));
            // A five second read timeout turns a missing reply into a failure rather than a hang.
            socket.setSoTimeout(5000);
        }

        void send(String xml) throws Exception {
            socket.getOutputStream().write((xml + "\n\0").getBytes("UTF-8"));
            // The pause gives the server time to take this element in its own read before the next
            // send arrives.
            Thread.sleep(150);
        }

        // the next element, or null once the server has closed the connection
        String receive() throws Exception {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream element = new ByteArrayOutputStream();
            int b = in.read();
            // Stops at the NUL that ends an element (read yields 0) or at end of stream (-1); the
            // NUL itself is not kept.
            while (b > 0) {
                element.write(b);
                b = in.read();
            }
            // End of stream with no bytes read means the server closed the connection; end of
            // stream after some bytes returns that partial element.
            if (b == -1 && element.size() == 0) {
                return null;
            }
            return element.toString("UTF-8");
        }
    }

    private Client connect(String address) throws Exception {
        Client client = new Client(address);
        clients.add(client);
        return client;
    }

    private Client login(String key, String password, String room) throws Exception {
        Client client = connect("127.0.0." + nextAddress++);
        client.send("<login key=\"" + key + "\" password=\"" + password + "\" room=\"" + room + "\"/>");
        // An accepted login is answered with a user list, so a refused login fails here.
        assertTrue(client.receive().startsWith("<userlist>"));
        return client;
    }

    private static String error(int nr) {
        return "<error nr=\"" + nr + "\"/>";
    }

    // rows of a query whose last parameter is the port, waiting up to 5 seconds for expected
    private static int rows(int expected, String sql, String value) throws Exception {
        // Starting at -1 makes the first pass run even when zero rows are expected.
        int count = -1;
        // At most 50 passes 100 ms apart, about five seconds; the loop ends once the count
        // matches, and the last count is returned so a failing assertEquals shows the actual
        // number.
        for (int tries = 0; tries < 50 && count != expected; tries++) {
            PreparedStatement query = db.prepareStatement(sql);
            // The value is bound first and the port second, so every query must place its one
            // value parameter before the port.
            query.setString(1, value);
            query.setInt(2, PORT);
            ResultSet rs = query.executeQuery();
            count = 0;
            while (rs.next()) {
                count++;
            }
            // Closing the statement also closes its result set.
            query.close();
            if (count != expected) {
                Thread.sleep(100);
            }
        }
        return count;
    }

    @Test
    public void loginPutsUserInRoomAndTellsTheOthers() throws Exception {
        // A login without a room; the database check below shows it lands in lobby as an operator
        // with the password these tests use for operators.
        Client operator = connect("127.0.0." + nextAddress++);
        operator.send("<login key=\"anna\" password=\"secret\"/>");
        assertEquals("<userlist><user key=\"anna\" type=\"operator\"/></userlist>", operator.receive());
        Client user = connect("127.0.0." + nextAddress++);
        user.send("<login key=\"bert\" password=\"wrong\" room=\"lobby\"/>");
        String userList = user.receive();
        assertTrue(userList.contains("<user key=\"anna\" type=\"operator\"/>"));
        assertTrue(userList.contains("<user key=\"bert\" type=\"user\"/>"));
        // The operator, already in the room, is told of the newcomer and its type.
        assertEquals("<newuser key=\"bert\" type=\"user\"/>", operator.receive());
        assertEquals(1, rows(1, "SELECT * FROM online WHERE user = ? AND room = 'lobby' AND isop = 1 AND port = ?", "anna"));
        assertEquals(1, rows(1, "SELECT * FROM online WHERE user = ? AND room = 'lobby' AND isop = 0 AND port = ?", "bert"));
    }

    @Test
    public void loginRefusesTakenAndEmptyNamesThenFlooding() throws Exception {
        // Takes the name first from another address, so the next login with it is refused as taken
        // with error 2.
        login("carla", "", "refused");
        Client client = connect("127.0.0." + nextAddress++);
        client.send("<login key=\"carla\"/>");
        assertEquals(error(2), client.receive());
        client.send("<login key=\"\"/>");
        assertEquals(error(2), client.receive());
        // After three refused logins from one address, the fourth, with a free name, gets error 5
        // instead.
        client.send("<login key=\"\"/>");
        assertEquals(error(2), client.receive());
        client.send("<login key=\"dora\"/>");
        assertEquals(error(5), client.receive());
    }

    @Test
    public void joinMovesUserUnlessTheRoomIsClosed() throws Exception {
        Client operator = login("olga", "secret", "east");
        Client user = login("paul", "", "east");
        // Drains the notice of the second user arriving, so the next receive sees the room change.
        operator.receive();
        operator.send("<request type=\"close\" room=\"west\"/>");
        user.send("<join room=\"west\"/>");
        // A room that was closed refuses joins with error 8 until it is opened again.
        assertEquals(error(8), user.receive());
        operator.send("<request type=\"open\" room=\"west\"/>");
        user.send("<join room=\"west\"/>");
        // The new room holds only the joining user, and the room left behind gets a flushuser with
        // msg join.
        assertEquals("<userlist><user key=\"paul\" type=\"user\"/></userlist>", user.receive());
        assertEquals("<flushuser key=\"paul\" msg=\"join\"/>", operator.receive());
    }

    @Test
    public void roomMessageReachesTheWholeRoomOnly() throws Exception {
        Client sender = login("rita", "", "north");
        Client other = login("sam", "", "north");
        sender.receive();
        Client elsewhere = login("tom", "", "south");
        // The escaped text comes back still escaped, and the sender receives its own room message.
        sender.send("<msg to=\"\">1 &lt; 2</msg>");
        assertEquals("<msg from=\"rita\" to=\"\">1 &lt; 2</msg>", sender.receive());
        assertEquals("<msg from=\"rita\" to=\"\">1 &lt; 2</msg>", other.receive());
        // A message with no to attribute goes out with to empty. That it stays in the south room
        // is shown by the sender's next element being its own half message.
        elsewhere.send("<msg>south</msg>");
        assertEquals("<msg from=\"tom\" to=\"\">south</msg>", elsewhere.receive());
        // one element over two reads, then three in one read: each is handled once, whole
        OutputStream out = sender.socket.getOutputStream();
        out.write("<msg>hal".getBytes("UTF-8"));
        Thread.sleep(150);
        out.write("f</msg>\n\0<msg>one</msg>\n\0<msg>two</msg>\n\0".getBytes("UTF-8"));
        assertEquals("<msg from=\"rita\" to=\"\">half</msg>", sender.receive());
        assertEquals("<msg from=\"rita\" to=\"\">one</msg>", sender.receive());
        assertEquals("<msg from=\"rita\" to=\"\">two</msg>", sender.receive());
    }

    @Test
    public void privateMessageReachesTheReceiverOnly() throws Exception {
        Client sender = login("ulla", "", "pm");
        Client receiver = login("vic", "", "pm");
        // Drains the notice of the receiver arriving.
        sender.receive();
        sender.send("<msg to=\"vic\">psst</msg>");
        assertEquals("<msg from=\"ulla\" to=\"vic\">psst</msg>", receiver.receive());
        // The sender's next element is this room message, which shows the private message was not
        // echoed to the sender.
        sender.send("<msg>all</msg>");
        assertEquals("<msg from=\"ulla\" to=\"\">all</msg>", sender.receive());
    }

    @Test
    public void statusGoesToTheRoom() throws Exception {
        Client operator = login("wim", "secret", "st");
        Client other = login("xavi", "", "st");
        operator.receive();
        operator.send("<status type=\"2\"/>");
        // Only the prefix is compared because the time attribute changes from run to run.
        assertTrue(operator.receive().startsWith("<status key=\"wim\" operator=\"1\" type=\"2\" time=\""));
        assertTrue(other.receive().startsWith("<status key=\"wim\" operator=\"1\" type=\"2\" time=\""));
    }

    @Test
    public void logoutAndDroppedConnectionFlushTheUser() throws Exception {
        Client stays = login("yara", "", "exit");
        Client leaves = login("zack", "", "exit");
        // These receives drain newuser notices: two for the staying client, one for the leaving
        // client, so the next elements read are the flushuser notices.
        stays.receive();
        Client drops = login("abel", "", "exit");
        stays.receive();
        leaves.receive();
        leaves.send("<logout/>");
        assertEquals("<flushuser key=\"zack\" msg=\"logout\"/>", stays.receive());
        // After logout the server closes the connection, so receive sees end of stream and returns
        // null.
        assertNull(leaves.receive());
        // Polls until the online row is gone, since it may disappear only after the reply.
        assertEquals(0, rows(0, "SELECT * FROM online WHERE user = ? AND port = ?", "zack"));
        // Closing without a logout gives the reason disconnected.
        drops.socket.close();
        assertEquals("<flushuser key=\"abel\" msg=\"disconnected\"/>", stays.receive());
        assertEquals(0, rows(0, "SELECT * FROM online WHERE user = ? AND port = ?", "abel"));
    }

    @Test
    public void kickDisconnectsAndRefusesTheAddress() throws Exception {
        Client operator = login("bob", "secret", "court");
        Client target = login("cleo", "", "court");
        operator.receive();
        operator.send("<kick key=\"cleo\">spam</kick>");
        // The kicked client gets error 4 and is then disconnected; the kick reason becomes the msg
        // of the flushuser.
        assertEquals(error(4), target.receive());
        assertNull(target.receive());
        assertEquals("<flushuser key=\"cleo\" msg=\"spam\"/>", operator.receive());
        assertEquals(1, rows(1, "SELECT * FROM bankick WHERE type = 'kick' AND ip = ? AND port = ?", target.address));
        // A new connection from the kicked address is refused at login with the same error 4.
        Client again = connect(target.address);
        again.send("<login key=\"cleo\"/>");
        assertEquals(error(4), again.receive());
    }

    @Test
    public void banIsListedAndUnbanLiftsIt() throws Exception {
        Client operator = login("dirk", "secret", "bar");
        Client target = login("emma", "", "bar");
        operator.receive();
        operator.send("<ban key=\"emma\">rude</ban>");
        assertEquals(error(3), target.receive());
        assertNull(target.receive());
        assertEquals("<flushuser key=\"emma\" msg=\"rude\"/>", operator.receive());
        Client again = connect(target.address);
        again.send("<login key=\"emma\"/>");
        assertEquals(error(3), again.receive());
        operator.send("<request type=\"banlist\"/>");
        String today = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        // Each ban lists the address and info made of the name, a space, a tab and the day in
        // dd-MM-yyyy form.
        assertTrue(operator.receive().contains("<ban ip=\"" + target.address + "\" info=\"emma \t" + today + "\"/>"));
        operator.send("<request type=\"unban\" ip=\"" + target.address + "\"/>");
        // Unban answers with the updated list, empty once the only ban is lifted.
        assertEquals("<banlist></banlist>", operator.receive());
        // The connection refused before stays open and can now log in.
        again.send("<login key=\"emma\"/>");
        assertTrue(again.receive().startsWith("<userlist>"));
    }

    @Test
    public void mutedUserCannotSpeak() throws Exception {
        Client operator = login("finn", "secret", "quiet");
        Client target = login("gina", "", "quiet");
        operator.receive();
        operator.send("<mute key=\"gina\">hush</mute>");
        // The muted user receives the mute element as it was sent, and its next message gets error
        // 9.
        assertEquals("<mute key=\"gina\">hush</mute>", target.receive());
        target.send("<msg>still here</msg>");
        assertEquals(error(9), target.receive());
    }

    @Test
    public void serverMessageReachesEveryRoom() throws Exception {
        Client operator = login("hank", "secret", "s1");
        Client user = login("iris", "", "s2");
        // The operator and the user are in different rooms, and both receive the server message
        // unchanged.
        operator.send("<servermsg>restart</servermsg>");
        assertEquals("<servermsg>restart</servermsg>", operator.receive());
        assertEquals("<servermsg>restart</servermsg>", user.receive());
    }

    @Test
    public void operatorMessageGoesToOperatorsOrTheNamedUser() throws Exception {
        Client operator = login("jack", "secret", "o1");
        Client user = login("kim", "", "o2");
        // An empty to goes to operators: the operator in another room gets it with the sender
        // added as from.
        user.send("<opmsg to=\"\" nr=\"2\">help</opmsg>");
        assertEquals("<opmsg from=\"kim\" to=\"\" nr=\"2\">help</opmsg>", operator.receive());
        operator.send("<opmsg to=\"kim\" nr=\"3\">coming</opmsg>");
        assertEquals("<opmsg from=\"jack\" to=\"kim\" nr=\"3\">coming</opmsg>", user.receive());
    }

    @Test
    public void refusedActionsGiveTheirErrorsAndBadLinesAreIgnored() throws Exception {
        Client user = connect("127.0.0." + nextAddress++);
        // A chat element before any login gives error 1.
        user.send("<msg>early</msg>");
        assertEquals(error(1), user.receive());
        user.send("<login key=\"lena\" room=\"errors\"/>");
        user.receive();
        // Kicking needs operator rights; a plain user gets error 6.
        user.send("<kick key=\"lena\">x</kick>");
        assertEquals(error(6), user.receive());
        // An incomplete element gets no reply: the next element read is the error for the banlist
        // request.
        user.send("<msg to=\"");
        user.send("<request type=\"banlist\"/>");
        assertEquals(error(6), user.receive());
        Client operator = login("mike", "secret", "errors2");
        // Muting a name that is not online gives error 7.
        operator.send("<mute key=\"nobody\">x</mute>");
        assertEquals(error(7), operator.receive());
    }

    @Test
    public void statisticsRowsAreSavedWhileUsersAreOnline() throws Exception {
        Client operator = login("nina", "secret", "stats");
        operator.send("<msg>counted</msg>");
        operator.receive();
        // The operator count is bound as the string 1 and compared with >=; LIMIT 1 makes one row
        // the expected count once any matching stats row exists.
        assertEquals(1, rows(1, "SELECT 1 FROM stats WHERE messagecount > 0 AND datatraffic > 0 AND usersonline > 0"
                + " AND operatorcount >= ? AND port = ? LIMIT 1", "1"));
    }
}
