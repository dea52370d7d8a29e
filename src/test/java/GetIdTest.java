/*
 * Asks NavigatorServer for a new ID from the login form, then checks that the ID and password are
 * saved in the record store, shown on screen 17 and filled into the form. The server starts with
 * no accounts, so after message 125 the only account is the new one. Its password is six digits,
 * from 100000 to 999999.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Job 6: get an ID. */
public class GetIdTest {

    @Test
    public void newIdIsSavedShownAndFillsTheForm() throws Exception {
        Phone.startWithServer();
        Phone.key(Phone.FIRE);
        Phone.awaitScreen(14);
        Phone.key(Phone.FIRE);
        Phone.awaitForm(Register.loginForm);
        assertEquals("点左键可获得邦邦号", ((StringItem) Register.loginForm.get(2)).getText());

        Phone.command(Register.loginForm, "获得邦邦号");
        Phone.awaitScreen(17);
        Integer id = Phone.server.accounts.keySet().iterator().next();
        String password = Phone.server.accounts.get(id).password;
        assertEquals(id.toString(), ScreenUtil.readRecordString("userid"));
        assertEquals(password, ScreenUtil.readRecordString("passwd"));
        // shown ends every drawn string with a line break, so the breaks are removed to join text
        // drawn over several lines before searching it.
        String shown = Phone.shown().replace("\n", "");
        assertTrue(shown.contains(id.toString()) && shown.contains(password));

        Phone.key(Phone.FIRE);
        Phone.awaitForm(Register.loginForm);
        assertEquals(id.toString(), Phone.field(Register.loginForm, 0).getString());
        assertEquals(password, Phone.field(Register.loginForm, 1).getString());
    }
}
