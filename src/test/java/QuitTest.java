/*
 * Logs in, presses the right soft key on the main menu, and checks that logout message 90 reaches
 * NavigatorServer and that the MIDlet ends.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 12: quit from the main menu. */
public class QuitTest {

    @Test
    public void rightSoftKeyLogsOutAndEnds() throws Exception {
        Phone.startLoggedIn(60001, 0);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.await(() -> Phone.server.log.toString().contains("types=90"));
        assertNull(Register.instance);
        assertFalse(GameCanvas.running);
    }
}
