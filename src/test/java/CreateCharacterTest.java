/*
 * Walks a logged-in player through character creation with Phone key presses, checking the rules
 * of the stat, skill and perk screens and of the name form against NavigatorServer. All tests
 * share one account that starts with 8 characters. They run in name order, so each depends on the
 * ones before it: a stores "Warrior", which b then finds taken, and g relies on a having raised
 * the total to 9. Each test starts at the main menu and leaves it there, either through backToMenu
 * or through its own keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 8: create a character, and the rules of its screens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CreateCharacterTest {
    /**
     * This is the server's own Account object, so the next create or login sees at once any
     * character a test adds to or removes from its list.
     */
    private static NavigatorServer.Account account;

    @BeforeClass
    public static void logIn() throws Exception {
        // Holds characters Held300010 to Held300017 with ids 1010 to 1017, as Phone.account
        // derives them from 30001.
        account = Phone.startLoggedIn(30001, 8);
    }

    /**
     * Reads a static field of GameCanvas by reflection; the cast fails unless the field holds a
     * byte array.
     */
    private static byte[] bytes(String name) throws Exception {
        return (byte[]) Phone.get(name);
    }

    /**
     * Reads a static byte field of GameCanvas as an int; a field of any other type fails the cast.
     */
    private static int number(String name) throws Exception {
        return ((Byte) Phone.get(name)).intValue();
    }

    @Test
    public void a_warriorIsCreatedWithItsSkillsAndPerksNamed() throws Exception {
        // Portrait 3 is race 1 and gender 1 (3 = 1 * 2 + 1), with profession 2; screen 6 is the
        // stat screen.
        Phone.toStats(3, 2);
        assertEquals(6, Phone.screen());
        // Ten presses on each of the six stat rows are more than any row can take (see test c), so
        // all stat points are spent, and FIRE moves on to the skill screen.
        Phone.spend(6, 10);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.shown().contains("炼金术"));
        // The same is done for 19 skill rows at 4 presses each and then 33 perk rows at 1 press
        // each; presses beyond the points or the caps are ignored.
        Phone.spend(19, 4);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.shown().contains("初级驾驶术"));
        Phone.spend(33, 1);
        assertTrue(Phone.shown().contains("超级瑜伽术"));
        Phone.key(Phone.FIRE);
        // The name is typed in lower case, but the stored name is checked below as "Warrior", so
        // the client raises the first letter.
        Phone.name("warrior");
        Phone.awaitScreen(9);
        String summary = "";
        // shown() returns only what the canvas paints right now, so the summary is collected page
        // by page with 16 DOWN presses.
        for (int i = 0; i < 16; i++) {
            summary += Phone.shown();
            Phone.key(Phone.DOWN);
        }
        assertTrue(summary, summary.contains("造船术1") && summary.contains("擅长加农炮") && summary.contains("灵活移动"));
        // FIRE sends the character, and screen 10 comes only once the server's reply is in.
        Phone.key(Phone.FIRE);
        Phone.awaitScreen(10);
        SaveData unit = GameCanvas.units[8];
        assertEquals("Warrior", unit.name);
        // The client's new unit carries race, country, gender and profession, and country equals
        // race.
        assertArrayEquals(new byte[] {1, 1, 1, 2}, new byte[] {unit.race, unit.country, unit.gender, unit.profession});
        NavigatorServer.Unit stored = account.characters.get(8);
        assertEquals("Warrior", stored.name);
        assertEquals(unit.id, stored.id);
        // These are the four index bytes exactly as the client sent them in message 111.
        assertArrayEquals(new byte[] {1, 7, 1, 0}, stored.indexes);
        // The client's copy is replaced by a bare unit holding only id and name, so the details
        // checked after opening it can only come from the server's answer to message 103.
        unit = new SaveData();
        unit.id = stored.id;
        unit.name = stored.name;
        GameCanvas.units[8] = unit;

        // FIRE leaves the confirmation for the main menu, DOWN and FIRE open the character list,
        // and eight DOWN presses pick the ninth entry, index 8, which screen 11 then shows.
        Phone.key(Phone.FIRE);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.keys(Phone.DOWN, 8);
        Phone.key(Phone.FIRE);
        Phone.awaitScreen(11);
        assertArrayEquals(new byte[] {1, 1, 1, 2}, new byte[] {unit.race, unit.country, unit.gender, unit.profession});
        // The skill and perk values bought above survive the round trip through the 6 + 19 + 33
        // values the server stores.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0}, unit.skills);
        assertEquals(1, unit.perks[21]);
        assertEquals(1, unit.perks[4]);
        Phone.backToMenu();
    }

    @Test
    public void b_nameFormChecksLengthThenAsksTheServer() throws Exception {
        // Portrait 0 and profession 0, with all points spent, just to reach the name form.
        Phone.toStats(0, 0);
        Phone.spend(6, 10);
        Phone.key(Phone.FIRE);
        Phone.spend(19, 4);
        Phone.key(Phone.FIRE);
        Phone.spend(33, 1);
        Phone.key(Phone.FIRE);
        // The first two names must fail on the client, because NavigatorServer would accept both:
        // ideographs count as letters in isUsable, and neither name is stored. "ab_cd" gets reply
        // 46 because '_' is not a letter or digit, and "Warrior", stored by test a, gets 47.
        String[][] cases = {{"abc", "输入名字过短！"}, {"一二三四五", "输入名字超长！"}, {"ab_cd", "该名字无法使用！"}, {"Warrior", "该名字已被占用！"}};
        for (int i = 0; i < cases.length; i++) {
            Phone.name(cases[i][0]);
            final String status = cases[i][1];
            // Each status is awaited in item 1 of the name form; a reply that never comes fails
            // the test after 30 seconds.
            Phone.await(() -> ((StringItem) Register.nameInputForm.get(1)).getText().equals(status));
        }
        // Four ideographs pass both checks and reach the summary, screen 9. backToMenu leaves it
        // without sending, which is why test g still counts 9 units.
        Phone.name("一二三四");
        Phone.awaitScreen(9);
        Phone.backToMenu();
    }

    @Test
    public void g_tenCharactersOrReply45ShowTheLimit() throws Exception {
        // This test runs last by name order. With Warrior the account holds 9 characters; this
        // tenth one makes 10, so message 111 gets reply 45.
        NavigatorServer.Unit tenth = new NavigatorServer.Unit();
        tenth.name = "Tenth";
        account.characters.add(tenth);
        Phone.create(4, 1, "merchant");
        // Screen 16 shows the limit, and the client's list stays at 9 units.
        Phone.awaitScreen(16);
        assertEquals(9, GameCanvas.units.length);
        Phone.key(Phone.FIRE);
        // Removing Tenth at index 9 frees a place. The name "merchant" is free too, because the
        // refused attempt stored nothing.
        account.characters.remove(9);
        Phone.create(4, 1, "merchant");
        Phone.awaitScreen(10);
        Phone.key(Phone.FIRE);
        // FIRE from screen 10 returns to the main menu, now with 10 units.
        assertEquals(10, GameCanvas.units.length);
        // With 10 units the client shows the limit as soon as creation starts, and FIRE returns to
        // the main menu, screen 1.
        Phone.key(Phone.FIRE);
        assertEquals(16, Phone.screen());
        Phone.key(Phone.FIRE);
        assertEquals(1, Phone.screen());
    }

    @Test
    public void c_statsCostMoreAboveThirteenCapAtEighteenAndStopAtTheRaceStart() throws Exception {
        // Race 1 starts stat 0 at 8, with 25 points to spend.
        Phone.toStats(2, 0);
        // These are the points left after each RIGHT on stat 0. Raising it to 9 through 14 costs 1
        // each (25 down to 19), to 15 and 16 costs 2 each (down to 15), and to 17 and 18 costs 3
        // each (down to 9). The eleventh press, past the cap of 18, changes nothing.
        int[] points = {24, 23, 22, 21, 20, 19, 17, 15, 12, 9, 9};
        for (int i = 0; i < points.length; i++) {
            Phone.key(Phone.RIGHT);
            assertEquals(points[i], number("statPoints"));
        }
        assertEquals(18, bytes("stats")[0]);
        // Eleven LEFT presses refund all 16 points, and the last press stops at the start value of
        // 8.
        Phone.keys(Phone.LEFT, 11);
        assertEquals(25, number("statPoints"));
        assertEquals(8, bytes("stats")[0]);
        // Stat 3 starts at 6 for this race; LEFT can neither take it lower nor give back points.
        Phone.keys(Phone.DOWN, 3);
        Phone.key(Phone.LEFT);
        assertEquals(6, bytes("stats")[3]);
        assertEquals(25, number("statPoints"));
        Phone.backToMenu();
    }

    @Test
    public void d_skillPointsFollowProfessionAndTheFourthStat() throws Exception {
        // With profession 3, raising stats 3, 4 and 5 as far as points allow takes stat 3 to 18,
        // which is worth 26 skill points.
        Phone.toStats(0, 3);
        Phone.keys(Phone.DOWN, 3);
        Phone.spend(3, 10);
        Phone.key(Phone.FIRE);
        assertEquals(18, bytes("stats")[3]);
        assertEquals(26, number("skillPoints"));
        Phone.backToMenu();

        // With race 1 and profession 0, spending row by row uses up the stat points before row 3
        // is reached. Stat 3 therefore stays at 6 and gives only 1 skill point.
        Phone.toStats(2, 0);
        Phone.spend(6, 10);
        Phone.key(Phone.FIRE);
        assertEquals(6, bytes("stats")[3]);
        assertEquals(1, number("skillPoints"));
        Phone.backToMenu();
    }

    @Test
    public void e_skillCostsAndCapsFollowTheTableAndGrantedSkillsStay() throws Exception {
        // By the cost table of test c, twelve RIGHT presses take stat 3 from 6 to 18 for 18 of the
        // 25 points. Rows 4 and 5 use the rest, leaving 24 skill points.
        Phone.toStats(2, 1);
        Phone.keys(Phone.DOWN, 3);
        Phone.keys(Phone.RIGHT, 12);
        Phone.key(Phone.DOWN);
        Phone.spend(2, 10);
        Phone.key(Phone.FIRE);
        assertEquals(24, number("skillPoints"));
        // Skill 0 cannot be raised for this profession: the RIGHT costs nothing, and the final
        // check finds it at 0.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.DOWN);
        // Skill 1 starts granted at 1 and stops at 4, so the five presses buy three levels for 3
        // points, 24 down to 21.
        Phone.keys(Phone.RIGHT, 5);
        assertEquals(4, bytes("skills")[1]);
        assertEquals(21, number("skillPoints"));
        // LEFT refunds only down to the granted level of 1.
        Phone.keys(Phone.LEFT, 5);
        assertEquals(1, bytes("skills")[1]);
        Phone.keys(Phone.DOWN, 4);
        // Skill 5 reaches its cap of 2, and 22 points remain.
        Phone.keys(Phone.RIGHT, 3);
        assertEquals(2, bytes("skills")[5]);
        assertEquals(22, number("skillPoints"));
        Phone.key(Phone.DOWN);
        // Skill 6 is granted at 2, and LEFT leaves it there.
        Phone.key(Phone.LEFT);
        assertArrayEquals(new byte[] {0, 1, 0, 0, 0, 2, 2}, Arrays.copyOf(bytes("skills"), 7));
        Phone.backToMenu();
    }

    @Test
    public void f_perksNeedTheirPrerequisitesAndDropWithThemOrTheirStat() throws Exception {
        // Portrait 0 and profession 2. The stats and skills bought here allow perk 29 to be taken,
        // and the perk screen opens with 3 perk points.
        Phone.toStats(0, 2);
        Phone.keys(Phone.RIGHT, 10);
        Phone.keys(Phone.DOWN, 4);
        Phone.keys(Phone.RIGHT, 5);
        Phone.key(Phone.DOWN);
        Phone.keys(Phone.RIGHT, 4);
        Phone.key(Phone.FIRE);
        Phone.spend(19, 4);
        Phone.key(Phone.FIRE);
        assertEquals(3, number("perkPoints"));
        // LEFT on perk 0, RIGHT on perk 3 and RIGHT on perk 30 are tried before perk 29 is taken;
        // the asserts show perk 0 kept at 1 and perk 3 not taken.
        Phone.key(Phone.LEFT);
        Phone.keys(Phone.DOWN, 3);
        Phone.key(Phone.RIGHT);
        Phone.keys(Phone.DOWN, 27);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.UP);
        // spend(3, 1) presses RIGHT on perks 29, 30 and 31, and the RIGHT on perk 32 that follows
        // finds no points left.
        Phone.spend(3, 1);
        Phone.key(Phone.RIGHT);
        byte[] perks = bytes("perks");
        assertArrayEquals(new byte[] {1, 0, 1, 1, 1, 0}, new byte[] {perks[0], perks[3], perks[29], perks[30], perks[31], perks[32]});
        assertEquals(0, number("perkPoints"));
        // Dropping perk 29 also drops perks 30 and 31 and returns all 3 points. The array read
        // earlier is checked again without a fresh get, which works only because the canvas
        // changes the array in place.
        Phone.keys(Phone.UP, 3);
        Phone.key(Phone.LEFT);
        assertArrayEquals(new byte[] {0, 0, 0}, new byte[] {perks[29], perks[30], perks[31]});
        assertEquals(3, number("perkPoints"));

        Phone.key(Phone.RIGHT);
        assertEquals(1, perks[29]);
        // Two right soft key presses go back to the stat screen, where stat 4 is lowered and stat
        // 1 raised. Two FIRE presses then return to the perk screen, 8, where perk 29 has been
        // dropped and its point returned.
        Phone.keys(Phone.SOFT_RIGHT, 2);
        Phone.keys(Phone.DOWN, 4);
        Phone.key(Phone.LEFT);
        Phone.keys(Phone.UP, 3);
        Phone.key(Phone.RIGHT);
        Phone.keys(Phone.FIRE, 2);
        assertEquals(8, Phone.screen());
        assertEquals(0, bytes("perks")[29]);
        assertEquals(3, number("perkPoints"));
        Phone.backToMenu();
    }
}
