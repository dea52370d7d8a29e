/*
 * Starts without a JAD and checks the start menu, screen 3, with its cursor at 0. Its second row
 * opens help, screen 12, which LEFT leaves; two DOWN presses and FIRE then end the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Jobs 1 and 2: the start menu, its help and its exit. */
public class StartTest {

    @Test
    public void startShowsMenuWhoseHelpReturnsAndExitEnds() throws Exception {
        Phone.start(null);
        assertEquals(3, Phone.screen());
        assertEquals(0, ((Byte) Phone.get("cursor")).intValue());

        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(12, Phone.screen());
        Phone.key(Phone.LEFT);
        assertEquals(3, Phone.screen());

        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertNull(Register.instance);
        assertFalse(GameCanvas.running);
    }
}
