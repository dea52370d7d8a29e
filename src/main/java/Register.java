/*
 * Startup, screen switching and shutdown for the game as a MIDlet. The constructor publishes the
 * instance, builds every screen up front and starts a worker thread that shows the splash screen
 * and then the game canvas, so startApp has nothing left to do. Pausing is treated as quitting:
 * destroyApp sends a one-short logout message through MessageDispatcher, waits, clears the
 * canvas's running flag and notifies the platform.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The main MIDlet.
 */
public class Register extends MIDlet implements Runnable {
    public static SplashCanvas startScreen;
    public Thread worker;
    public static Register instance;
    public static GameCanvas gameCanvas;
    public static LoginForm loginForm;
    public static NameInputForm nameInputForm;

    public Register() {
        // Set before anything else so the static setScreen can reach the Display while the screens
        // are being built.
        Register.instance = this;
        // The JAD's settings replace the built-in server and gateway addresses where present.
        if (getAppProperty("Server-Address") != null) {
            ServerConfig.serverAddress = getAppProperty("Server-Address");
        }
        if (getAppProperty("Navigator-Url") != null) {
            ServerConfig.navigatorUrl = getAppProperty("Navigator-Url");
        }
        Register.startScreen = new SplashCanvas();
        Register.gameCanvas = new GameCanvas(this);
        Register.loginForm = new LoginForm();
        Register.nameInputForm = new NameInputForm();
        // The splash-then-game sequence runs here rather than in startApp, so construction returns
        // while the splash is up.
        this.worker = new Thread(this);
        this.worker.start();
    }

    public void startApp() {

    }

    public void run() {
        Display.getDisplay(this).setCurrent(Register.startScreen);
        // The game canvas replaces the splash only after both of these calls return.
        Register.startScreen.pauseBriefly();
        Register.startScreen.releaseLogo();
        Display.getDisplay(this).setCurrent(Register.gameCanvas);
    }

    /**
     * Depends on instance, which destroyApp sets to null.
     */
    public static void setScreen(Displayable displayable) {
        Display.getDisplay(instance).setCurrent(displayable);
    }

    public void pauseApp() {
        // Always passes true, so every pause sends the logout and ends the app.
        destroyApp(true);
    }

    public void destroyApp(boolean unconditional) {
        if (unconditional) {
            sendLogout();
            try {
                // Three-second wait before shutdown; an interrupt silently cuts it short.
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
            }
        }
        Register.gameCanvas.running = false;
        this.notifyDestroyed();
        Register.instance = null;
    }

    private final void sendLogout() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // The whole message is this single short value, 90.
            dos.writeShort(90);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        MessageDispatcher.forward(bos.toByteArray());
    }
}
