/*
 * Logs in and checks that an overdue keep-alive sends message 99. It then stops the server and
 * checks that an unanswered request leads to screen 15, where FIRE ends the MIDlet.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 11: keep-alive after login, and the time-out of an unanswered request. */
public class KeepAliveTest {

    @Test
    public void keepAliveIsSentAndAnUnansweredRequestTimesOut() throws Exception {
        Phone.startLoggedIn(50001, 1);
        assertFalse(Phone.server.log.toString().contains("types=99"));
        // Moving the last heartbeat 50 seconds back makes the next keep-alive overdue without
        // waiting.
        GameCanvas.lastHeartbeat -= 50000;
        Phone.await(() -> Phone.server.log.toString().contains("types=99"));

        Phone.server.stop();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        // Moving the request time 60001 ms back makes the request begun by the keys above overdue
        // at once, and the stopped server never answers it.
        Phone.set("lastRequestTime", Long.valueOf(System.currentTimeMillis() - 60001));
        Phone.awaitScreen(15);
        Phone.key(Phone.FIRE);
        assertNull(Register.instance);
        assertFalse(GameCanvas.running);
    }
}
