// Stands in for the game's navigator servlet (the game server), which is not rebuilt: a plain HTTP
// server on loopback that keeps accounts, sessions and characters in memory and answers each
// message in the form the client reads. It also plays the WAP gateway: any path is served, and
// X-Online-Host is logged.
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class NavigatorServer implements HttpHandler {

    static class Account {
        String password;
        List<Unit> characters = new ArrayList<Unit>();
    }

    static class Unit {
        int id;
        String name;
        byte[] indexes = new byte[4];
        byte level = 1;
        byte[] values = new byte[6 + 19 + 33];
    }

    /** One line per request: path, X-Online-Host and the message types in it. */
    public final Vector<String> log = new Vector<String>();
    private final HttpServer http;
    private final List<String> hosts = new ArrayList<String>();
    private final String acceptedVersion;
    final Map<Integer, Account> accounts = new HashMap<Integer, Account>();
    private final Map<String, Account> sessions = new HashMap<String, Account>();
    private final Random random = new Random();
    private int nextId = 10001;
    private int nextUnitId = 1;

    /**
     * Listens on 127.0.0.1 at the port (0 picks a free one). Each extra host is "name=host:port";
     * a null version accepts the client's own.
     */
    public NavigatorServer(int port, String[] extraHosts, String version) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        hosts.add("本地服务器=127.0.0.1:" + getPort());
        for (int i = 0; i < extraHosts.length; i++) {
            hosts.add(extraHosts[i]);
        }
        acceptedVersion = version == null ? ServerConfig.clientVersion : version;
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Arguments: port [name=host:port ...] [-version accepted-client-version] */
    public static void main(String[] args) throws IOException {
        List<String> extraHosts = new ArrayList<String>();
        String version = null;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("-version")) {
                version = args[++i];
            } else {
                extraHosts.add(args[i]);
            }
        }
        NavigatorServer server = new NavigatorServer(Integer.parseInt(args[0]), extraHosts.toArray(new String[0]), version);
        System.out.println("navigator stand-in on 127.0.0.1:" + server.getPort());
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(readAll(exchange.getRequestBody())));
        List<byte[]> replies = new ArrayList<byte[]>();
        StringBuffer types = new StringBuffer();
        try {
            String session = in.readUTF();
            Account account = sessions.get(session);
            int count = in.readByte();
            for (int i = 0; i < count; i++) {
                byte[] packet = new byte[VarintCodec.readIntFromStream(in)];
                in.readFully(packet);
                DataInputStream message = new DataInputStream(new ByteArrayInputStream(packet));
                short type = message.readShort();
                types.append(types.length() == 0 ? "" : ",").append(type);
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(reply);
                out.writeShort(type);
                if (answer(type, message, account, out)) {
                    replies.add(reply.toByteArray());
                }
                if (type == 90) {
                    sessions.remove(session);
                    account = null;
                }
            }
        } catch (IOException e) {
            types.append(" (cut short)");
        }
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " X-Online-Host="
                + exchange.getRequestHeaders().getFirst("X-Online-Host") + " types=" + types;
        log.add(line);
        System.out.println(line);

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(replies.size());
        for (int i = 0; i < replies.size(); i++) {
            byte[] reply = replies.get(i);
            body.write(VarintCodec.encodeInt(reply.length));
            body.write(reply);
        }
        exchange.sendResponseHeaders(200, body.size());
        OutputStream out = exchange.getResponseBody();
        out.write(body.toByteArray());
        out.close();
    }

    /** Writes the reply's body after its type; false where the message has no reply. */
    private boolean answer(short type, DataInputStream in, Account account, DataOutputStream out) throws IOException {
        switch (type) {
            case 3: {
                out.writeByte(hosts.size());
                for (int i = 0; i < hosts.size(); i++) {
                    String host = hosts.get(i);
                    out.writeUTF(host.substring(0, host.indexOf('=')));
                    out.writeUTF(host.substring(host.indexOf('=') + 1));
                }
                return true;
            }
            case 125: {
                if (!in.readUTF().equals(acceptedVersion)) {
                    out.writeByte(43);
                    return true;
                }
                Account created = new Account();
                created.password = Integer.toString(100000 + random.nextInt(900000));
                int id = nextId++;
                accounts.put(Integer.valueOf(id), created);
                out.writeByte(0);
                out.writeUTF(Integer.toString(id));
                out.writeUTF(created.password);
                return true;
            }
            case 1: {
                Account found = accounts.get(Integer.valueOf(VarintCodec.readIntFromStream(in)));
                String password = in.readUTF();
                if (!in.readUTF().equals(acceptedVersion)) {
                    out.writeByte(43);
                } else if (found == null || !found.password.equals(password)) {
                    out.writeByte(1);
                } else {
                    String session = "s" + Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
                    sessions.put(session, found);
                    out.writeByte(0);
                    out.writeUTF(session);
                    out.writeByte(found.characters.size());
                    for (int i = 0; i < found.characters.size(); i++) {
                        Unit character = found.characters.get(i);
                        out.write(VarintCodec.encodeInt(character.id));
                        out.writeUTF(character.name);
                        out.writeByte(character.indexes[3]);
                        out.writeByte(character.level);
                        out.writeByte(0);
                        out.write(VarintCodec.encodeInt(0));
                    }
                }
                return true;
            }
            case 110: {
                String name = in.readUTF();
                out.writeByte(!isUsable(name) ? 46 : find(name) != null ? 47 : 0);
                return true;
            }
            case 111: {
                Unit created = new Unit();
                in.readFully(created.indexes);
                in.readFully(created.values);
                created.name = in.readUTF();
                if (account == null) {
                    out.writeByte(1);
                } else if (account.characters.size() >= 10) {
                    out.writeByte(45);
                } else {
                    created.id = nextUnitId++;
                    account.characters.add(created);
                    out.writeByte(0);
                    out.write(VarintCodec.encodeInt(created.id));
                }
                return true;
            }
            case 103: {
                Unit found = owned(account, VarintCodec.readIntFromStream(in));
                if (found == null) {
                    out.writeByte(1);
                } else {
                    out.writeByte(0);
                    out.writeUTF(found.name);
                    out.write(found.indexes);
                    out.writeByte(found.level);
                    out.write(found.values);
                }
                return true;
            }
            case 112: {
                Unit found = owned(account, VarintCodec.readIntFromStream(in));
                out.writeByte(found == null ? 1 : 0);
                if (found != null) {
                    account.characters.remove(found);
                }
                return true;
            }
            default:
                return false;
        }
    }

    private static boolean isUsable(String name) {
        for (int i = 0; i < name.length(); i++) {
            if (!Character.isLetterOrDigit(name.charAt(i))) {
                return false;
            }
        }
        return name.length() > 0;
    }

    private Unit find(String name) {
        for (Account account : accounts.values()) {
            for (Unit character : account.characters) {
                if (character.name.equals(name)) {
                    return character;
                }
            }
        }
        return null;
    }

    private static Unit owned(Account account, int id) {
        if (account != null) {
            for (Unit character : account.characters) {
                if (character.id == id) {
                    return character;
                }
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            all.write(buffer, 0, n);
        }
        return all.toByteArray();
    }
}
