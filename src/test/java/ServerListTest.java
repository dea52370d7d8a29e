/*
 * Checks the server list in several steps: the JAD's address saved as the default, a refresh from
 * NavigatorServer that adds its extra host, reloading from the record store, choosing an entry,
 * and a list reply that is cut short.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Jobs 3 and 4: choose a server, refresh the list, and a list cut off. */
public class ServerListTest {

    @Test
    public void defaultIsSavedThenRefreshedReloadedAndChosen() throws Exception {
        // The server lists its own address plus one extra host, 备用.
        Phone.server = new NavigatorServer(0, new String[] {"备用=localhost:1234"}, null);
        Phone.start(Phone.jad(Phone.server.getPort()));
        String own = "127.0.0.1:" + Phone.server.getPort();
        Phone.key(Phone.FIRE);
        Phone.awaitScreen(14);
        // Before any refresh the list holds only the JAD address, saved in the record store as
        // HOST_IP0.
        assertEquals(1, ServerConfig.servers.length);
        assertEquals(own, ServerConfig.servers[0].value);
        assertEquals(own, ScreenUtil.readRecordString("HOST_IP0"));
        assertTrue(Phone.shown().contains("默认服务器"));

        // STAR sends message 3, whose reply lists two hosts, and that count is saved under
        // hostNum.
        Phone.key(Phone.STAR);
        Phone.awaitScreen(14);
        assertEquals(2, ServerConfig.servers.length);
        assertEquals(2, ScreenUtil.readRecordBytes("hostNum")[0]);
        assertTrue(Phone.shown().contains("备用"));

        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(3, Phone.screen());
        // Clearing the list makes it reload from the record store on the next FIRE.
        ServerConfig.servers = null;
        Phone.key(Phone.FIRE);
        assertEquals(own, ServerConfig.servers[0].value);
        assertEquals("备用", ServerConfig.servers[1].key);
        // Choosing the second entry makes its address the one used to log in.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.awaitForm(Register.loginForm);
        assertEquals("localhost:1234", ServerConfig.serverAddress);

        Phone.command(Register.loginForm, "取消");
        // A type 3 message that claims two hosts but holds only one. The client shows the one host
        // it read, but reloading afterwards gives only the default entry, so the truncated list is
        // not kept.
        ByteArrayOutputStream cut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(cut);
        out.writeShort(3);
        out.writeByte(2);
        out.writeUTF("本地服务器");
        out.writeUTF(own);
        MessageDispatcher.dispatch(cut.toByteArray());
        assertEquals(1, ServerConfig.servers.length);
        assertTrue(Phone.shown().contains("本地服务器"));
        Phone.key(Phone.SOFT_RIGHT);
        ServerConfig.servers = null;
        Phone.key(Phone.FIRE);
        assertEquals(1, ServerConfig.servers.length);
        assertEquals("默认服务器", ServerConfig.servers[0].key);
    }
}
