/*
 * Creates six characters with chosen race, gender and profession, and opens each one from the
 * character list. It then deletes one while the server is held back, and finally checks that help
 * and about return to the main menu. The tests run in name order on a single account that starts
 * empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 9 and 10: manage characters, help and about. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ManageTest {
    private static NavigatorServer.Account account;

    @BeforeClass
    public static void logIn() throws Exception {
        account = Phone.startLoggedIn(40001, 0);
    }

    @Test
    public void a_createdCharactersOpenAsCreatedAndOneIsDeletedAfterConfirmingLate() throws Exception {
        // Each row is race, gender and profession; the portrait is race * 2 + gender, so {5, 0, 0}
        // gives portrait 10.
        int[][] created = {{5, 0, 0}, {7, 1, 1}, {6, 0, 2}, {8, 1, 3}, {9, 0, 0}, {0, 1, 1}};
        for (int i = 0; i < created.length; i++) {
            Phone.create(created[i][0] * 2 + created[i][1], created[i][2], "sailor" + i);
            Phone.awaitScreen(10);
            Phone.key(Phone.FIRE);
        }
        // DOWN and FIRE on the main menu open the character list, screen 5.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        for (int i = 0; i < created.length; i++) {
            // Pressing DOWN i times picks entry i, which relies on the list's cursor being back at
            // the top each time the list is shown.
            Phone.keys(Phone.DOWN, i);
            Phone.key(Phone.FIRE);
            Phone.awaitScreen(11);
            SaveData unit = GameCanvas.units[i];
            assertEquals("Sailor" + i, unit.name);
            assertEquals(created[i][0], unit.race);
            // A new character's country equals its race.
            assertEquals(created[i][0], unit.country);
            assertEquals(created[i][1], unit.gender);
            assertEquals(created[i][2], unit.profession);
            Phone.key(Phone.DOWN);
            assertTrue(Phone.shown().contains("国家：" + GameStrings.countries[created[i][0]]));
            Phone.key(Phone.SOFT_RIGHT);
            assertEquals(5, Phone.screen());
        }

        // Opens Sailor1. The first FIRE and the right soft key that follows still leave all 6
        // units.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.awaitScreen(11);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(6, GameCanvas.units.length);
        Phone.set("lastRequestTime", Long.valueOf(System.currentTimeMillis() - 60001));
        // NavigatorServer.handle is synchronized on the server, so holding its lock keeps the
        // delete from being answered. Although lastRequestTime is a minute old, the screen stays
        // at 11 while the request waits, not the time-out screen 15 seen in KeepAliveTest.
        synchronized (Phone.server) {
            Phone.key(Phone.FIRE);
            Phone.key(Phone.FIRE);
            Thread.sleep(1000);
            assertEquals(11, Phone.screen());
        }
        // Once the lock is released the reply arrives: Sailor1 is gone from both the client and
        // the server, and Sailor2 moves to index 1.
        Phone.awaitScreen(5);
        assertEquals(5, GameCanvas.units.length);
        assertEquals("Sailor2", GameCanvas.units[1].name);
        assertEquals(5, account.characters.size());
        assertEquals("Sailor2", account.characters.get(1).name);
        Phone.backToMenu();
    }

    @Test
    public void b_helpAndAboutReturnToTheMenu() throws Exception {
        // Help is row 2 of the main menu (screen 12) and about is row 3 (screen 13); LEFT leaves
        // help and RIGHT leaves about.
        Phone.keys(Phone.DOWN, 2);
        Phone.key(Phone.FIRE);
        assertEquals(12, Phone.screen());
        Phone.key(Phone.LEFT);
        assertEquals(1, Phone.screen());
        Phone.keys(Phone.DOWN, 3);
        Phone.key(Phone.FIRE);
        assertEquals(13, Phone.screen());
        Phone.key(Phone.RIGHT);
        assertEquals(1, Phone.screen());
    }
}
