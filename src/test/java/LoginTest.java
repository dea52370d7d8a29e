/*
 * Checks the login form against NavigatorServer, sending both directly and through the gateway
 * path. The tests run in name order on a single form opened once. Account 20001 holds two
 * characters, and each login waits for the status text in item 2 of the form.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 5 and 7: log in, directly and through the WAP gateway. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {

    @BeforeClass
    public static void openForm() throws Exception {
        Phone.startWithServer();
        Phone.account(20001, "secret", 2);
        Phone.key(Phone.FIRE);
        Phone.awaitScreen(14);
        Phone.key(Phone.FIRE);
        Phone.awaitForm(Register.loginForm);
        Phone.field(Register.loginForm, 0).setString("20001");
    }

    /**
     * Fills in the password, chooses 登录 and waits for this status; the id field keeps whatever the
     * caller left in it.
     */
    private static void login(String password, final String status) throws Exception {
        Phone.field(Register.loginForm, 1).setString(password);
        Phone.command(Register.loginForm, "登录");
        Phone.await(() -> ((StringItem) Register.loginForm.get(2)).getText().equals(status));
    }

    private static String lastRequest() {
        return Phone.server.log.lastElement();
    }

    @Test
    public void a_emptyIdWrongPasswordAndOldClientAreRefused() throws Exception {
        // An empty id is refused without any request being sent, as the empty log shows.
        Phone.field(Register.loginForm, 0).setString("");
        login("secret", "用户名密码错误");
        assertTrue(Phone.server.log.isEmpty());
        Phone.field(Register.loginForm, 0).setString("20001");
        login("wrong", "用户名密码错误");
        // Without the gateway option the client posts to the servlet path and sends no
        // X-Online-Host.
        assertEquals("POST /GameServlet/navigatorservlet X-Online-Host=null types=1", lastRequest());

        // This second server accepts only version v9999, so the client's own version gets reply
        // 43.
        NavigatorServer strict = new NavigatorServer(0, new String[0], "v9999");
        String address = ServerConfig.serverAddress;
        // serverAddress points at the second server for this one login and is put back afterwards,
        // so later tests reach the shared server.
        ServerConfig.serverAddress = "127.0.0.1:" + strict.getPort();
        login("secret", "版本过低,请下载最新的客户端程序");
        ServerConfig.serverAddress = address;
        strict.stop();
    }

    @Test
    public void b_gatewayCarriesTheServerInXOnlineHost() throws Exception {
        ((ChoiceGroup) Register.loginForm.get(3)).setSelectedIndex(1, true);
        // Option 1 of item 3 is now selected, so the request goes to the gateway path with the
        // server address in X-Online-Host.
        login("wrong", "用户名密码错误");
        assertEquals("POST /gateway X-Online-Host=" + ServerConfig.serverAddress + " types=1", lastRequest());
    }

    @Test
    public void c_rightPasswordLogsInAfterAFailedRequestAndOptionsAreRestored() throws Exception {
        ((ChoiceGroup) Register.loginForm.get(3)).setSelectedIndex(0, true);
        Phone.field(Register.loginForm, 1).setString("secret");
        // Item 3 now has both options 0 and 1 selected. navigatorUrl points at a socket that
        // accepts one connection and closes it, so the first login request fails. The real URL is
        // put back only after that connection, and the retry reaches the server.
        String address = ServerConfig.navigatorUrl;
        ServerSocket down = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        ServerConfig.navigatorUrl = "http://127.0.0.1:" + down.getLocalPort() + "/gateway";
        Phone.command(Register.loginForm, "登录");
        down.accept().close();
        down.close();
        ServerConfig.navigatorUrl = address;
        Phone.awaitScreen(1);
        // Held200011 is the second character that Phone.account made for 20001.
        assertEquals(2, GameCanvas.units.length);
        assertEquals("Held200011", GameCanvas.units[1].name);
        assertTrue(GameCanvas.heartbeatEnabled);

        // A freshly built form shows the password and both options kept from this login.
        LoginForm next = new LoginForm();
        assertEquals("secret", Phone.field(next, 1).getString());
        ChoiceGroup options = (ChoiceGroup) next.get(3);
        assertTrue(options.isSelected(0) && options.isSelected(1));
    }
}
