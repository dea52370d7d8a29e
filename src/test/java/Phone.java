/*
 * Starts the Register MIDlet inside this JVM under MicroEmulator's Headless, points it at a
 * NavigatorServer on loopback through a generated JAD, and acts as the player by sending key codes
 * and form commands. Keys and painting run on the MIDlet's event thread through serially, while
 * the test thread polls with await until the screen, form or condition it needs has arrived.
 * GameCanvas state is read and set through its static fields by reflection. The helpers build on
 * each other: startLoggedIn logs in, create goes through toStats, spend and name, and backToMenu
 * returns to the main menu.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's Headless in this JVM and presses its keys as a player
 * would.
 */
public class Phone {
    /**
     * These are the codes passed to keyPressed: negative values for the arrow, fire and soft keys,
     * and 42, the character code of '*'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7, STAR = 42;

    /**
     * Shared by the test classes; startWithServer replaces it, and ServerListTest sets it
     * directly.
     */
    static NavigatorServer server;

    /**
     * The condition polled by await; an exception it throws fails the waiting test at once.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts Register with the given JAD, or with none, and waits for the start menu. */
    static void start(File jad) throws Exception {
        // --appclassloader system loads Register from the test's own class path, so its static
        // fields are the same ones the tests read.
        final String[] args = jad == null
                ? new String[] {"--rms", "memory", "--appclassloader", "system", "Register"}
                : new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "Register"};
        // Headless runs on its own thread, and this method returns only once the await sees the
        // canvas current.
        new Thread(() -> Headless.main(args)).start();
        await(() -> Register.instance != null && Register.gameCanvas != null && current() == Register.gameCanvas);
    }

    /** Starts the stand-in on a free loopback port and the MIDlet with a JAD pointing at it. */
    static void startWithServer() throws Exception {
        // Port 0 takes a free port, no extra hosts are listed, and a null version accepts the
        // client's own.
        server = new NavigatorServer(0, new String[0], null);
        start(jad(server.getPort()));
    }

    /** Starts against the stand-in and logs in to a new account holding this many characters. */
    static NavigatorServer.Account startLoggedIn(int id, int characters) throws Exception {
        startWithServer();
        NavigatorServer.Account account = account(id, "secret", characters);
        login(id, "secret");
        return account;
    }

    /** An account in the stand-in, as a get-ID would make it, holding this many characters. */
    static NavigatorServer.Account account(int id, String password, int characters) {
        NavigatorServer.Account account = new NavigatorServer.Account();
        account.password = password;
        // Characters get ids 1000 + id % 1000 * 10 + i and names "Held" + id + i; for 20001 these
        // are 1010 and 1011, named Held200010 and Held200011.
        for (int i = 0; i < characters; i++) {
            NavigatorServer.Unit unit = new NavigatorServer.Unit();
            unit.id = 1000 + id % 1000 * 10 + i;
            unit.name = "Held" + id + i;
            account.characters.add(unit);
        }
        server.accounts.put(Integer.valueOf(id), account);
        return account;
    }

    /** From the start menu: 开始, the first server, then 登录; waits for the main menu. */
    static void login(int id, String password) throws Exception {
        // FIRE on the start menu opens the server list, screen 14, and FIRE there takes its first
        // entry and opens the login form.
        key(FIRE);
        awaitScreen(14);
        key(FIRE);
        awaitForm(Register.loginForm);
        field(Register.loginForm, 0).setString(Integer.toString(id));
        field(Register.loginForm, 1).setString(password);
        command(Register.loginForm, "登录");
        // Screen 1, the main menu, counts only once GameCanvas is no longer waiting for a reply.
        awaitScreen(1);
    }

    /** From the main menu, through race and gender (portrait = race * 2 + gender) and profession. */
    static void toStats(int portrait, int profession) throws Exception {
        set("stats", null);
        set("skills", null);
        set("perks", null);
        // FIRE on the main menu starts creation. The press count assumes RIGHT wraps through the
        // 20 portraits, so it is the distance modulo 20: from cursor 5 to portrait 2 it takes (2 -
        // 5 + 20) % 20 = 17 presses.
        key(FIRE);
        keys(RIGHT, (portrait - ((Byte) get("cursor")).intValue() + 20) % 20);
        key(FIRE);
        // The same is done for the 4 professions, and FIRE then reaches the stat screen.
        keys(RIGHT, (profession - ((Byte) get("cursor")).intValue() + 4) % 4);
        key(FIRE);
    }

    /** Runs down a list, pressing right on each row as often as given. */
    static void spend(int rows, int presses) throws Exception {
        // Ends one row below the last row pressed.
        for (int row = 0; row < rows; row++) {
            keys(RIGHT, presses);
            key(DOWN);
        }
    }

    /** From the main menu, creates a character spending all points row by row, up to its sending. */
    static void create(int portrait, int profession, String name) throws Exception {
        // Uses more presses than any row can take, so every point is spent. The final FIRE on the
        // summary, screen 9, sends the character, and the caller waits for screen 10 or 16.
        toStats(portrait, profession);
        spend(6, 10);
        key(FIRE);
        spend(19, 4);
        key(FIRE);
        spend(33, 1);
        key(FIRE);
        name(name);
        awaitScreen(9);
        key(FIRE);
    }

    /** Steps back with the right soft key to the main menu. */
    static void backToMenu() throws Exception {
        // Gives up after 20 steps. The name form is left through its 返回 command rather than a key,
        // and the short sleep lets each step take effect before the next check.
        for (int i = 0; current() != Register.gameCanvas || screen() != 1; i++) {
            if (i == 20) {
                throw new AssertionError("no way back to the menu");
            }
            if (current() == Register.nameInputForm) {
                command(Register.nameInputForm, "返回");
            } else {
                key(SOFT_RIGHT);
            }
            Thread.sleep(100);
        }
    }

    /** On the name form: enters the name and chooses 继续. */
    static void name(String name) throws Exception {
        awaitForm(Register.nameInputForm);
        Register.nameInputForm.nameField.setString(name);
        command(Register.nameInputForm, "继续");
    }

    static void awaitForm(final Displayable form) throws Exception {
        await(() -> current() == form);
    }

    /** Paints the canvas and returns the texts it draws, one a line. */
    static String shown() throws Exception {
        // Collects every string passed to drawString, one per line. Colours, clips, images, lines
        // and rectangles are dropped, and the font is kept so that code reading it back gets what
        // it set.
        final StringBuffer text = new StringBuffer();
        final Graphics graphics = new Graphics() {
            private Font font = Font.getDefaultFont();

            public void setFont(Font font) {
                this.font = font;
            }

            public Font getFont() {
                return font;
            }

            public void drawString(String string, int x, int y, int anchor) {
                text.append(string).append('\n');
            }

            public void setColor(int rgb) {
            }

            public void setColor(int red, int green, int blue) {
            }

            public void setClip(int x, int y, int width, int height) {
            }

            public void drawImage(Image image, int x, int y, int anchor) {
            }

            public void drawLine(int x1, int y1, int x2, int y2) {
            }

            public void drawRect(int x, int y, int width, int height) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }
        };
        // Painting runs on the event thread like a key press, so the two never overlap.
        serially(() -> Register.gameCanvas.paint(graphics));
        return text.toString();
    }

    /** Writes a JAD whose settings point the MIDlet at the stand-in on this port. */
    static File jad(int port) throws Exception {
        // A temporary JAD, deleted when the JVM exits; Server-Address and Navigator-Url point both
        // the direct route and the gateway route at this port.
        File jad = File.createTempFile("local", ".jad");
        jad.deleteOnExit();
        FileOutputStream out = new FileOutputStream(jad);
        out.write(("MIDlet-Name: Register\nMIDlet-Vendor: test\nMIDlet-Version: 1.0\nMIDlet-1: Register,,Register\n"
                + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
                + "Server-Address: 127.0.0.1:" + port + "\nNavigator-Url: http://127.0.0.1:" + port + "/gateway\n").getBytes("UTF-8"));
        out.close();
        return jad;
    }

    static Displayable current() {
        return Display.getDisplay(Register.instance).getCurrent();
    }

    static void await(Condition condition) throws Exception {
        // Polls every 50 ms and fails after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    static void awaitScreen(final int screen) throws Exception {
        // The screen counts only when the canvas is current and GameCanvas.waiting is false, so a
        // screen number set while a reply is still pending is not taken as arrived.
        await(() -> current() == Register.gameCanvas && screen() == screen && !GameCanvas.waiting);
    }

    /** Presses and releases a key on the MIDlet's event thread, where the phone runs keys and painting. */
    static void key(final int code) throws Exception {
        serially(() -> {
            Register.gameCanvas.keyPressed(code);
            Register.gameCanvas.keyReleased(code);
        });
    }

    static void serially(final Runnable action) throws Exception {
        // One-element arrays carry the outcome out of the lambda. await blocks the test thread
        // until the action has run, and anything the action threw is rethrown here as an
        // AssertionError so the test fails on its own thread.
        final Throwable[] thrown = new Throwable[1];
        final boolean[] done = new boolean[1];
        Display.getDisplay(Register.instance).callSerially(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
            done[0] = true;
        });
        await(() -> done[0]);
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
    }

    static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /**
     * Reads a static field of GameCanvas, private or not; passing null as the object works only
     * because the fields are static.
     */
    static Object get(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static int screen() throws Exception {
        return ((Byte) get("screen")).intValue();
    }

    /** Chooses the form's command with this label, as the phone's soft key would. */
    static void command(Form form, String label) throws Exception {
        // Finds the Command by label among the form class's own declared fields and calls
        // commandAction directly, so the form must be its own CommandListener; a command held in a
        // superclass field is not found.
        for (Field field : form.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            if (field.getType() == Command.class && ((Command) field.get(form)).getLabel().equals(label)) {
                ((CommandListener) form).commandAction((Command) field.get(form), form);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /**
     * The item at this index must be a TextField, or the cast fails.
     */
    static TextField field(Form form, int index) {
        return (TextField) form.get(index);
    }
}
