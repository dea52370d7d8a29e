/*
 * Runs a character creation and character management front end on a full-screen canvas, with a
 * static byte screen code that selects what paint draws and what each key does. keyPressed first
 * handles the screens that any key dismisses, then passes arrow keys to handleKey and acts on
 * fire, soft-left, soft-right and '*'. A background thread repeats the held key, sends a
 * keep-alive and switches to a timeout screen when a request stalls. Creation goes through race
 * and gender, profession, stats, skills and perks, then a summary, and sends message 111; the unit
 * list opens a unit with 103 and deletes it with 112. All state is static, so the canvas, its
 * thread and the static reply handlers all share it.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas is also the Runnable for its own background thread, which the constructor starts and
 * which loops while running is true.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    private Register midlet;
    private Display display;
    /**
     * A single static thread slot, filled and started by each constructor call.
     */
    private static Thread thread;
    /**
     * Holds the units listed on screen 5 and shown on screen 11. readNewUnitRecord and
     * readRemoveUnitRecord replace it with a copy one longer or one shorter. paint and the key
     * handlers read its length directly, so it has to be set before the main menu is used.
     */
    public static SaveData[] units;
    public static boolean running = true;
    /**
     * Set from outside this class. While it is true, run sends message 99 at most once every 50
     * seconds.
     */
    public static boolean heartbeatEnabled = false;
    /**
     * True while a request is outstanding. In that state paint shows only the loading screen,
     * keyPressed ignores every key, and run switches to screen 15 once ServerConfig.longTimeout
     * has passed since lastRequestTime.
     */
    public static boolean waiting = false;
    /**
     * Time of the last keep-alive. run compares it with the clock and resets it after each attempt
     * to send.
     */
    public static long lastHeartbeat;
    /**
     * Time of the last real key press. run repeats lastKey only once at least 200 ms have passed
     * since then.
     */
    private static long lastKeyTime;
    /**
     * Set whenever a request goes out or a unit reply is read. It is the start point for the
     * timeout check in run.
     */
    private static long lastRequestTime = 0;
    /**
     * The key code to auto-repeat. keyReleased sets it to 0, which matches no entry in any key
     * table, so repeating stops.
     */
    private static int lastKey;
    private Image splashImage;
    /**
     * Twenty portraits indexed by race * 2 + gender, for races 0 to 9 with two variants each.
     */
    private Image[] portraitImages;
    /**
     * Extra layers drawn over portraits 12, 13, 16 and 17. Each one has its own offset, chosen in
     * paint to match the base portrait's position.
     */
    private Image portrait12Image;
    private Image portrait13Image;
    private Image portrait16Image;
    private Image portrait17Image;
    /**
     * Code of the current screen, which paint and every key handler switch on. 1 is a four-item
     * menu, 2 a portrait picker, 3 the splash screen with three options, 4 a profession picker, 5
     * the unit list, 6 stats, 7 skills, 8 perks, 9 the creation summary, 11 a unit's detail and 14
     * the server list. 10, 12, 13, 15, 16 and 17 are single-message screens.
     */
    private static byte screen;
    /**
     * The selected row or option. On scrolling lists it is relative to the visible window, so the
     * absolute index is cursor + scrollOffset. On screen 11 it is already absolute, because
     * readUnitRecord adds the offset into it.
     */
    private static byte cursor;
    /**
     * The number of selectable rows on the current screen, used as the cursor limit. On screens 9
     * and 11 it counts all text rows and bounds listScroll instead.
     */
    private static byte itemCount;
    /**
     * The chosen race, 0 to 9, taken from cursor / 2 on screen 2. It sets the starting stats, the
     * trained skills and some point bonuses.
     */
    private static byte raceIndex;
    private static byte countryIndex;
    /**
     * The chosen profession, 0 to 3. It picks the column of skillTable and the profession-specific
     * skill, perk and point rules.
     */
    private static byte category;
    /**
     * The gender bit, taken from cursor % 2 on screen 2. Together with raceIndex it rebuilds the
     * picker position as raceIndex * 2 + variant.
     */
    private static byte variant;
    /**
     * The six attribute values of the character being built. It is null until the stats screen
     * first opens, and it goes back to null when the race or profession changes, so that initStats
     * runs again.
     */
    private static byte[] stats;
    /**
     * The starting values copied by initStats. Left on screen 6 never lowers a stat below its
     * entry here.
     */
    private static byte[] minStats;
    /**
     * Unspent attribute points, starting at 25. Fire on screen 6 moves on only when this is 0.
     */
    private static byte statPoints;
    /**
     * The value of stats[3] when the skills were last built. If it differs when leaving screen 6,
     * the skills are rebuilt, because skill points depend on it.
     */
    private static byte lastIntelligence;
    /**
     * Levels of the 19 skills. skillsBase holds the starting levels, and Left stops at them.
     */
    private static byte[] skills;
    private static byte[] skillsBase;
    private static byte skillPoints;
    /**
     * The 33 perk flags, 1 when owned. perksBase holds the perks granted by the profession, which
     * Left cannot remove.
     */
    private static byte[] perks;
    private static byte[] perksBase;
    private static byte perkPoints;
    /**
     * Index of the first visible row on screens 5, 7, 8 and 14.
     */
    private static byte scrollOffset;
    /**
     * How many rows the text views of screens 9 and 11 are scrolled. Each step moves the text up
     * 20 pixels.
     */
    private static byte listScroll;
    /**
     * On screen 11, shows the portrait in place of the text. readUnitRecord opens the screen in
     * this view.
     */
    private static boolean portraitView;
    /**
     * On screen 11, marks the deletion confirmation as open. Scrolling is blocked while it is set.
     */
    private static boolean confirmMode;
    /**
     * Id of the unit last opened by readUnitRecord, which sendRemoveUnit sends.
     */
    private static int openedUnitId;
    /**
     * Each action matches any code in its table, so a number key and a device key code both
     * trigger it. containsByte widens each byte to int before comparing.
     */
    private byte[] keyLeftCodes = {KEY_NUM4, -3};
    private byte[] keyRightCodes = {KEY_NUM6, -4};
    private byte[] keyUpCodes = {KEY_NUM2, -1};
    private byte[] keyDownCodes = {KEY_NUM8, -2};
    private byte[] keyFireCodes = {KEY_NUM5, -5, -10};
    private byte[] keySoftLeftCodes = {-6};
    private byte[] keySoftRightCodes = {-7};
    /**
     * One row per skill (19) and one column per profession (4). 0 means the skill cannot be
     * raised, 1 means each level costs one point up to level 4, and 2 means each level costs two
     * points up to level 2. For example, skill 1 under profession 0 reads 2, so it costs 2 per
     * level and stops at 2.
     */
    private byte[][] skillTable = {
        {1, 0, 0, 0}, {2, 1, 2, 2}, {0, 1, 0, 0}, {1, 1, 1, 1}, {2, 1, 2, 2},
        {1, 2, 2, 2}, {2, 1, 2, 2}, {2, 1, 2, 2}, {1, 2, 2, 2}, {0, 0, 1, 1},
        {1, 2, 2, 2}, {1, 2, 2, 2}, {1, 2, 2, 2}, {1, 2, 2, 2}, {2, 1, 2, 2},
        {1, 2, 2, 2}, {2, 1, 2, 2}, {2, 2, 2, 1}, {1, 0, 0, 0}
    };
    /**
     * Read by initSkills at index stats[3] - 1, and added to the profession base before
     * multiplying by 4. For example, stats[3] of 6 reads index 5, which holds -2.
     */
    private byte[] statCurve = {-5, -4, -4, -3, -3, -2, -2, -1, -1, 0,
      0, 1, 1, 2, 2, 3, 3, 4, 4, 5,
      5, 6, 6, 7, 7, 8, 8, 9, 9, 10,
      10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 16, 16, 17, 17};

    /**
     * Loads the splash and portrait images, opens the splash screen 3 with its three options and
     * starts the background thread. An image that fails to load ends the loading, and its
     * exception is swallowed.
     */
    public GameCanvas(Register midlet) {
        this.midlet = midlet;           
            try {
                this.splashImage = Image.createImage("/splash.png");
                this.portrait12Image = Image.createImage("/portrait12p.png");
                this.portrait13Image = Image.createImage("/portrait13p.png");
                this.portrait16Image = Image.createImage("/portrait16p.png");
                this.portrait17Image = Image.createImage("/portrait17p.png");
                this.portraitImages = new Image[20];
	            // Portraits 12, 13, 16 and 17 load the files numbered 10, 11, 14 and 15 as their
	            // base, and paint draws the matching overlay image on top. Every other index loads
	            // the file with its own number.
	            for (int i = 0; i < 20; i++) {
	            	if(i==12){
	            		portraitImages[i] = Image.createImage("/portrait10.png");
	            	}else if(i==13){
	            		portraitImages[i] = Image.createImage("/portrait11.png");
	            	}else if(i==16){
	            		portraitImages[i] = Image.createImage("/portrait14.png");
	            	}else if(i==17){
	            		portraitImages[i] = Image.createImage("/portrait15.png");
	            	}else{
	            		portraitImages[i] = Image.createImage("/portrait" + Integer.toString(i) + ".png");
	            	}	                
	            }
            } catch (IOException exception) {
            }        
        // Opens on the splash screen with the cursor on the first of its three options.
        screen = 3;
        cursor = 0;
        itemCount = 3;
        GameCanvas.thread = new Thread(this);
        GameCanvas.thread.start();
    }
    /**
     * A linear search of a small key-code table. For example, the code -5 matches the fire entry
     * -5.
     */
    public static boolean containsByte(int value, byte[] values) {
        for (byte i = 0; i < values.length; ++i) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }
    /**
     * Each pass sleeps about 200 ms, so key repeat, the keep-alive check and the timeout check all
     * run at roughly that rate.
     */
    public void run() {
        while (GameCanvas.running) {
            // repeat the held key
            if (System.currentTimeMillis() - GameCanvas.lastKeyTime >= 200L) {
                // handleKey still runs after a key is released. lastKey 0 triggers no action, but
                // handleKey repaints screens 5, 10, 11 and 14 on every call, so those screens
                // redraw about every 200 ms.
                this.handleKey(GameCanvas.lastKey);
            }
            // periodic keep-alive message
            if (GameCanvas.heartbeatEnabled && System.currentTimeMillis() - GameCanvas.lastHeartbeat >= 50000L) {
                try {
                    // The keep-alive is just the two-byte message code 99 with no body.
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(buffer);
                    try {
                        out.writeShort(99);
                    } catch (IOException ex1) {
                        ex1.printStackTrace();
                    }
                    // Failures while forwarding are caught so the loop keeps running. The
                    // heartbeat time is reset either way, so after a failed send the next attempt
                    // waits another 50 seconds.
                    MessageDispatcher.forward(buffer.toByteArray());
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
                GameCanvas.lastHeartbeat = System.currentTimeMillis();
            }
            try {
                Thread.sleep(200L);
            } catch (Exception ex3) {
                ex3.printStackTrace();
            }
            // request timed out
            if (GameCanvas.waiting && System.currentTimeMillis() - GameCanvas.lastRequestTime > ServerConfig.longTimeout) {
                // Screen 15 is a one-key screen: the next key press ends the application.
                GameCanvas.screen = 15;
                GameCanvas.waiting = false;
                this.repaint();
            }
        }
    }
    /**
     * Redraws the whole canvas from static state on each call: the common frame first, then the
     * content of the current screen.
     */
    public void paint(Graphics graphics) {
        if (GameCanvas.waiting) {
            ScreenUtil.drawLoadingScreen(graphics);
            return;
        }
        // Every screen starts with the small system font and white, and cases change the colour as
        // they need.
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(255, 255, 255);
        if (GameCanvas.screen == 3) {
            // The splash screen draws only the splash image, not the frame.
            graphics.drawImage(this.splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        } else {
            // The frame is built by tiling small sprite regions: the inner background, the top and
            // bottom bars, then the left and right edges of the 176 by 208 canvas.
            ScreenUtil.drawTiledSprite(graphics, 8, 8, 160, 192, 45, 40, 45, 45);
            ScreenUtil.drawTiledSprite(graphics, 0, 0, 176, 8, 0, 0, 30, 8);
            ScreenUtil.drawTiledSprite(graphics, 4, 200, 176, 8, 0, 8, 30, 8);
            ScreenUtil.drawTiledSprite(graphics, 0, 4, 8, 204, 33, 0, 8, 20);
            ScreenUtil.drawTiledSprite(graphics, 168, 8, 8, 196, 41, 0, 8, 20);
            // The soft-key button backgrounds are left off the single-message screens, since those
            // take any key.
            if (GameCanvas.screen != 10 && GameCanvas.screen != 12 && GameCanvas.screen != 13 && GameCanvas.screen != 15 && GameCanvas.screen != 16 && GameCanvas.screen != 17) {
                ScreenUtil.drawSprite(graphics, 0, 182, 0, 93, 43, 26);
                ScreenUtil.drawSprite(graphics, 131, 182, 0, 93, 43, 26);
            }
        }
        switch (GameCanvas.screen) {
            // Four stacked menu buttons, 35 pixels apart, labelled with uiLabels 0 to 3. The
            // selected button uses the highlighted sprite row and gets extra marks above it.
            case 1: {
                for (byte i = 0; i < 4; ++i) {
                    if (i == GameCanvas.cursor) {
                        ScreenUtil.drawSprite(graphics, 36, 26 + i * 35, 0, 83, 26, 10);
                        ScreenUtil.drawSprite(graphics, 118, 26 + i * 35, 0, 73, 26, 10);
                        ScreenUtil.drawSprite(graphics, 40, 38 + i * 35, 51, 21, 35, 19);
                        ScreenUtil.drawSprite(graphics, 75, 38 + i * 35, 54, 21, 35, 19);
                        ScreenUtil.drawSprite(graphics, 105, 38 + i * 35, 57, 21, 35, 19);
                    } else {
                        ScreenUtil.drawSprite(graphics, 40, 38 + i * 35, 51, 0, 35, 19);
                        ScreenUtil.drawSprite(graphics, 75, 38 + i * 35, 54, 0, 35, 19);
                        ScreenUtil.drawSprite(graphics, 105, 38 + i * 35, 57, 0, 35, 19);
                    }
                    ScreenUtil.drawTiledSprite(graphics, 40, 34 + i * 35, 100, 4, 27, 84, 8, 4);
                    ScreenUtil.drawTiledSprite(graphics, 36, 38 + i * 35, 4, 19, 37, 85, 4, 6);
                    ScreenUtil.drawTiledSprite(graphics, 140, 38 + i * 35, 4, 19, 41, 85, 4, 6);
                    ScreenUtil.drawSprite(graphics, 36, 56 + i * 35, 27, 73, 11, 3);
                    ScreenUtil.drawTiledSprite(graphics, 40, 56 + i * 35, 100, 3, 27, 88, 8, 3);
                    ScreenUtil.drawSprite(graphics, 132, 56 + i * 35, 27, 78, 11, 3);
                    ScreenUtil.drawSprite(graphics, 36, 34 + i * 35, 10, 17, 6, 5);
                    ScreenUtil.drawSprite(graphics, 136, 34 + i * 35, 26, 17, 6, 5);
                    ScreenUtil.drawText(graphics, GameStrings.uiLabels[i], 60, 42 + i * 35);
                }
                ScreenUtil.drawText(graphics, GameStrings.uiLabels[7], 10, 190);
                ScreenUtil.drawText(graphics, GameStrings.uiLabels[30], 143, 190);
                break;
            }
            // On the race and gender picker, cursor 0 to 19 encodes both choices: cursor % 2 picks
            // the gender label and cursor / 2 the nationality and country labels. For example,
            // cursor 7 shows gender 1 with nationality and country 3.
            case 2: {
                ScreenUtil.drawHeader(graphics, GameStrings.uiLabels[5]);
                // Draws bevelled frames as pairs of dark and light lines, first around the whole
                // content area, then around the left text column.
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(2898491);
                graphics.drawLine(14, 39, 162, 39);
                graphics.drawLine(16, 41, 160, 41);
                graphics.setColor(8950426);
                graphics.drawLine(14, 40, 162, 40);
                graphics.drawLine(16, 42, 160, 42);
                graphics.setColor(1383201);
                graphics.drawLine(14, 40, 14, 177);
                graphics.drawLine(16, 42, 16, 175);
                graphics.setColor(7307400);
                graphics.drawLine(15, 40, 15, 177);
                graphics.drawLine(17, 42, 17, 175);
                graphics.setColor(1383201);
                graphics.drawLine(162, 40, 162, 177);
                graphics.drawLine(160, 42, 160, 175);
                graphics.setColor(7307400);
                graphics.drawLine(161, 40, 161, 177);
                graphics.drawLine(159, 42, 159, 175);
                graphics.setColor(2898491);
                graphics.drawLine(14, 177, 162, 177);
                graphics.drawLine(16, 175, 160, 175);
                graphics.setColor(8950426);
                graphics.drawLine(14, 178, 162, 178);
                graphics.drawLine(16, 176, 160, 176);
                graphics.setColor(2898491);
                graphics.drawLine(24, 47, 69, 47);
                graphics.setColor(8950426);
                graphics.drawLine(24, 48, 69, 48);
                graphics.setColor(1383201);
                graphics.drawLine(24, 48, 24, 168);
                graphics.setColor(7307400);
                graphics.drawLine(25, 48, 25, 168);
                graphics.setColor(1383201);
                graphics.drawLine(69, 48, 69, 168);
                graphics.setColor(7307400);
                graphics.drawLine(68, 48, 68, 168);
                graphics.setColor(2898491);
                graphics.drawLine(24, 167, 69, 167);
                graphics.setColor(8950426);
                graphics.drawLine(24, 168, 69, 168);
                ScreenUtil.drawTiledSprite(graphics, 74, 46, 76, 4, 27, 84, 8, 4);
                ScreenUtil.drawTiledSprite(graphics, 72, 49, 4, 119, 37, 85, 4, 6);
                ScreenUtil.drawTiledSprite(graphics, 150, 49, 4, 119, 41, 85, 4, 6);
                ScreenUtil.drawSprite(graphics, 72, 167, 27, 73, 11, 3);
                ScreenUtil.drawTiledSprite(graphics, 74, 167, 76, 3, 27, 88, 8, 3);
                ScreenUtil.drawSprite(graphics, 142, 167, 27, 78, 11, 3);
                ScreenUtil.drawSprite(graphics, 72, 46, 10, 17, 6, 5);
                ScreenUtil.drawSprite(graphics, 146, 46, 26, 17, 6, 5);
                graphics.setColor(255, 255, 255);
                ScreenUtil.drawText(graphics, GameStrings.uiLabels[11], 27, 56);
                ScreenUtil.drawText(graphics, GameStrings.genders[GameCanvas.cursor % 2], 27, 72);
                ScreenUtil.drawText(graphics, GameStrings.uiLabels[21], 27, 88);
                ScreenUtil.drawText(graphics, GameStrings.nationalities[GameCanvas.cursor / 2], 27, 104);
                ScreenUtil.drawText(graphics, GameStrings.uiLabels[22], 27, 120);
                ScreenUtil.drawText(graphics, GameStrings.countries[GameCanvas.cursor / 2], 27, 136);
                ScreenUtil.drawSprite(graphics, 27, 155, 0, 28, 9, 10);
                ScreenUtil.drawSprite(graphics, 57, 155, 9, 28, 8, 10);
                graphics.setClip(0, 0, 176, 208);
                // The portrait box draws portraitImages[cursor]. The four indexes that have an
                // overlay draw it next, at their own offset.
                graphics.drawImage(this.portraitImages[GameCanvas.cursor], 76, 50, Graphics.LEFT | Graphics.TOP);
                if(GameCanvas.cursor==12){
                	graphics.drawImage(this.portrait12Image, 90, 111, Graphics.LEFT | Graphics.TOP);
                }else if(GameCanvas.cursor==13){
                	graphics.drawImage(this.portrait13Image, 115, 50, Graphics.LEFT | Graphics.TOP);
                }else if(GameCanvas.cursor==16){
                	graphics.drawImage(this.portrait16Image, 80, 74, Graphics.LEFT | Graphics.TOP);
                }else if(GameCanvas.cursor==17){
                	graphics.drawImage(this.portrait17Image, 83, 72, Graphics.LEFT | Graphics.TOP);
                }
                ScreenUtil.drawText(graphics, GameStrings.uiLabels[6], 52, 190);
                ScreenUtil.drawText(graphics, GameStrings.uiLabels[7], 10, 190);
                ScreenUtil.drawText(graphics, GameStrings.uiLabels[8], 143, 190);
                break;
            }
            // The splash options show one button whose label is uiLabels[28 + cursor], with marks
            // above and below it. Up and down cycle the cursor through the three options.
            case 3: {
                ScreenUtil.drawSprite(graphics, 83, 123, 20, 30, 12, 8);
                ScreenUtil.drawSprite(graphics, 83, 167, 20, 22, 12, 8);
                ScreenUtil.drawSprite(graphics, 52, 130, 0, 83, 26, 10);
                ScreenUtil.drawSprite(graphics, 97, 130, 0, 73, 26, 10);
                ScreenUtil.drawSprite(graphics, 57, 140, 51, 21, 33, 19);
                ScreenUtil.drawSprite(graphics, 90, 140, 61, 21, 31, 19);
                ScreenUtil.drawTiledSprite(graphics, 78, 136, 21, 4, 27, 84, 8, 4);
                ScreenUtil.drawTiledSprite(graphics, 53, 140, 4, 19, 37, 85, 4, 6);
                ScreenUtil.drawTiledSprite(graphics, 119, 140, 4, 19, 41, 85, 4, 6);
                ScreenUtil.drawSprite(graphics, 53, 157, 27, 73, 11, 3);
                ScreenUtil.drawTiledSprite(graphics, 60, 157, 55, 3, 27, 88, 8, 3);
                ScreenUtil.drawSprite(graphics, 111, 157, 27, 78, 11, 3);
                ScreenUtil.drawText(graphics, GameStrings.uiLabels[GameCanvas.cursor + 28], 75, 144);
                break;
            }
            // The profession name is centred on x = 88 by subtracting half its pixel width, and
            // its description is wrapped below it.
            case 4: {
                ScreenUtil.drawHeader(graphics, GameStrings.uiLabels[10]);
                ScreenUtil.drawMenuButtons(graphics);
                ScreenUtil.drawSprite(graphics, 42, 55, 0, 28, 9, 10);
                ScreenUtil.drawSprite(graphics, 134, 55, 9, 28, 8, 10);
                graphics.setColor(0, 255, 0);
                ScreenUtil.drawText(graphics, GameStrings.professions[GameCanvas.cursor], 88 - graphics.getFont().stringWidth(GameStrings.professions[GameCanvas.cursor]) / 2, 53);
                graphics.setColor(255, 255, 255);
                this.drawWrappedText(graphics, GameStrings.professionDescriptions[GameCanvas.cursor], 35, 75);
                ScreenUtil.drawText(graphics, GameStrings.uiLabels[6], 52, 190);
                ScreenUtil.drawText(graphics, GameStrings.uiLabels[7], 10, 190);
                ScreenUtil.drawText(graphics, GameStrings.uiLabels[8], 143, 190);
                break;
            }
            // The unit list has five row slots 18 pixels apart, with each name centred on x = 81.
            case 5: {
                ScreenUtil.drawDialogWithFrame(graphics, GameStrings.uiLabels[5]);
                for (byte i = 0; i < 5; ++i) {
                    if (i == GameCanvas.cursor) {
                        ScreenUtil.drawSprite(graphics, 36, 63 + GameCanvas.cursor * 18, 49, 20, 30, 19);
                        ScreenUtil.drawSprite(graphics, 66, 63 + GameCanvas.cursor * 18, 55, 20, 31, 19);
                        ScreenUtil.drawSprite(graphics, 97, 63 + GameCanvas.cursor * 18, 62, 20, 30, 19);
                    } else {
                        ScreenUtil.drawSprite(graphics, 36, 63 + i * 18, 49, 0, 30, 19);
                        ScreenUtil.drawSprite(graphics, 66, 63 + i * 18, 55, 0, 31, 19);
                        ScreenUtil.drawSprite(graphics, 97, 63 + i * 18, 62, 0, 30, 19);
                    }
                }
                graphics.setColor(255, 255, 255);
                // With more than five units, the names come from the window that starts at
                // scrollOffset. The scroll thumb moves 64 / (units - 5) pixels per step and its
                // height grows by the remainder. For example, 8 units give a 21-pixel step and a
                // 17-pixel thumb.
                if (GameCanvas.units.length > 5) {
                    for (byte i = 0; i < 5; ++i) {
                        ScreenUtil.drawText(graphics, GameCanvas.units[i + GameCanvas.scrollOffset].name, 81 - graphics.getFont().stringWidth(GameCanvas.units[i + GameCanvas.scrollOffset].name) / 2, 66 + i * 18);
                    }
                    graphics.setColor(8950427);
                    graphics.drawRect(139, 70 + GameCanvas.scrollOffset * (64 / (GameCanvas.units.length - 5)), 5, 16 + 64 % (GameCanvas.units.length - 5));
                    graphics.setColor(4870497);
                    graphics.fillRect(140, 71 + GameCanvas.scrollOffset * (64 / (GameCanvas.units.length - 5)), 4, 15 + 64 % (GameCanvas.units.length - 5));
                } else {
                    for (byte i = 0; i < GameCanvas.units.length; ++i) {
                        ScreenUtil.drawText(graphics, GameCanvas.units[i].name, 81 - graphics.getFont().stringWidth(GameCanvas.units[i].name) / 2, 66 + i * 18);
                    }
                    graphics.setColor(8950427);
                    graphics.drawRect(139, 70, 5, 80);
                    graphics.setColor(4870497);
                    graphics.fillRect(140, 71, 4, 79);
                }
                graphics.setColor(255, 255, 255);
                ScreenUtil.drawText(graphics, GameStrings.uiLabels[7], 10, 190);
                ScreenUtil.drawText(graphics, GameStrings.uiLabels[8], 143, 190);
                break;
            }
            // The stats screen has six rows, 21 pixels apart. A stat at 18 is drawn in yellow and
            // loses its '+' mark, matching the cap that handleKey enforces.
            case 6: {
                ScreenUtil.drawHeader(graphics, GameStrings.uiLabels[12]);
                for (byte i = 0; i < 6; ++i) {
                    if (i == GameCanvas.cursor) {
                        ScreenUtil.drawSprite(graphics, 32, 42 + GameCanvas.cursor * 21, 49, 20, 30, 19);
                        ScreenUtil.drawTiledSprite(graphics, 62, 42 + GameCanvas.cursor * 21, 53, 19, 55, 20, 20, 19);
                        ScreenUtil.drawSprite(graphics, 115, 42 + GameCanvas.cursor * 21, 62, 20, 30, 19);
                    } else {
                        ScreenUtil.drawSprite(graphics, 32, 42 + i * 21, 49, 0, 30, 19);
                        ScreenUtil.drawTiledSprite(graphics, 62, 42 + i * 21, 53, 19, 55, 0, 20, 19);
                        ScreenUtil.drawSprite(graphics, 115, 42 + i * 21, 62, 0, 30, 19);
                    }
                    if (GameCanvas.stats[i] == 18) {
                        graphics.setColor(248, 244, 31);
                    } else {
                        graphics.setColor(255, 255, 255);
                    }
                    ScreenUtil.drawText(graphics, GameStrings.attributeNames[i], 42, 47 + i * 21);
                    // Two-digit values start 4 pixels further left, so the numbers line up on
                    // their right edge.
                    if (GameCanvas.stats[i] < 10) {
                        ScreenUtil.drawText(graphics, Integer.toString(GameCanvas.stats[i]), 117, 47 + i * 21);
                    } else {
                        ScreenUtil.drawText(graphics, Integer.toString(GameCanvas.stats[i]), 113, 47 + i * 21);
                    }
                    graphics.setColor(0, 248, 254);
                    if (GameCanvas.stats[i] == 18) {
                        ScreenUtil.drawText(graphics, "-", 102, 47 + i * 21);
                    } else {
                        ScreenUtil.drawText(graphics, "-      +", 102, 47 + i * 21);
                    }
                }
                graphics.setColor(31, 255, 0);
                ScreenUtil.drawText(graphics, GameStrings.uiLabels[13] + Integer.toString(GameCanvas.statPoints), 45, 170);
                graphics.setColor(255, 255, 255);
                ScreenUtil.drawText(graphics, GameStrings.uiLabels[14], 52, 188);
                // The soft-left label is dimmed while points remain, because fire on this screen
                // moves on only at 0 points.
                if (GameCanvas.statPoints > 0) {
                    graphics.setColor(197, 185, 188);
                } else {
                    graphics.setColor(255, 255, 255);
                }
                ScreenUtil.drawText(graphics, GameStrings.uiLabels[7], 10, 190);
                graphics.setColor(255, 255, 255);
                ScreenUtil.drawText(graphics, GameStrings.uiLabels[8], 143, 190);
                break;
            }
            // The skills screen shows four rows of the 19 skills, starting at scrollOffset. Its
            // scroll thumb moves 3 pixels per offset step, over 15 steps.
            case 7: {
                ScreenUtil.drawHeader(graphics, GameStrings.uiLabels[15]);
                ScreenUtil.drawPanelFrame(graphics);
                ScreenUtil.drawSprite(graphics, 145, 55, 17, 48, 12, 20);
                ScreenUtil.drawTiledSprite(graphics, 145, 75, 12, 21, 17, 55, 12, 7);
                ScreenUtil.drawSprite(graphics, 145, 95, 17, 52, 12, 20);
                ScreenUtil.drawSprite(graphics, 147, 57 + GameCanvas.scrollOffset * 3, 12, 21, 9, 5);
                ScreenUtil.drawSprite(graphics, 147, 62 + GameCanvas.scrollOffset * 3, 12, 24, 9, 2);
                ScreenUtil.drawSprite(graphics, 147, 64 + GameCanvas.scrollOffset * 3, 12, 23, 9, 5);
                for (byte i = 0; i < 4; ++i) {
                    if (i == GameCanvas.cursor) {
                        ScreenUtil.drawSprite(graphics, 25, 44 + GameCanvas.cursor * 21, 49, 20, 30, 19);
                        ScreenUtil.drawTiledSprite(graphics, 55, 44 + GameCanvas.cursor * 21, 53, 19, 55, 20, 20, 19);
                        ScreenUtil.drawSprite(graphics, 108, 44 + GameCanvas.cursor * 21, 62, 20, 30, 19);
                    } else {
                        ScreenUtil.drawSprite(graphics, 25, 44 + i * 21, 49, 0, 30, 19);
                        ScreenUtil.drawTiledSprite(graphics, 55, 44 + i * 21, 53, 19, 55, 0, 20, 19);
                        ScreenUtil.drawSprite(graphics, 108, 44 + i * 21, 62, 0, 30, 19);
                    }
                    // Colours follow skillTable for the chosen profession: grey for 0, white for 1
                    // and orange for 2. A skill turns yellow when it reaches its kind's cap, which
                    // is 4 or 2.
                    if (this.skillTable[i + GameCanvas.scrollOffset][GameCanvas.category] == 0) {
                        graphics.setColor(197, 185, 188);
                    } else if (this.skillTable[i + GameCanvas.scrollOffset][GameCanvas.category] == 1) {
                        graphics.setColor(255, 255, 255);
                        if (GameCanvas.skills[i + GameCanvas.scrollOffset] == 4) {
                            graphics.setColor(248, 244, 31);
                        }
                    } else {
                        graphics.setColor(255, 183, 102);
                        if (GameCanvas.skills[i + GameCanvas.scrollOffset] == 2) {
                            graphics.setColor(248, 244, 31);
                        }
                    }
                    ScreenUtil.drawText(graphics, GameStrings.skillNames[i + GameCanvas.scrollOffset], 35, 49 + i * 21);
                    ScreenUtil.drawText(graphics, Integer.toString(GameCanvas.skills[i + GameCanvas.scrollOffset]), 110, 49 + i * 21);
                    graphics.setColor(0, 248, 254);
                    // At the cap only the '-' mark is drawn. Grey skills still show both marks,
                    // although Right does nothing for them.
                    if ((this.skillTable[i + GameCanvas.scrollOffset][GameCanvas.category] == 1 && GameCanvas.skills[i + GameCanvas.scrollOffset] == 4) || (this.skillTable[i + GameCanvas.scrollOffset][GameCanvas.category] == 2 && GameCanvas.skills[i + GameCanvas.scrollOffset] == 2)) {
                        ScreenUtil.drawText(graphics, "-", 95, 49 + i * 21);
                    } else {
                        ScreenUtil.drawText(graphics, "-      +", 95, 49 + i * 21);
                    }
                }
                graphics.setColor(255, 255, 255);
                // A description longer than 12 characters is split into two text lines at
                // character 12, whatever its pixel width.
                if (GameStrings.skillDescriptions[GameCanvas.cursor + GameCanvas.scrollOffset].length() <= 12) {
                    ScreenUtil.drawText(graphics, GameStrings.skillDescriptions[GameCanvas.cursor + GameCanvas.scrollOffset], 17, 144);
                } else {
                    ScreenUtil.drawText(graphics, GameStrings.skillDescriptions[GameCanvas.cursor + GameCanvas.scrollOffset].substring(0, 12), 17, 138);
                    ScreenUtil.drawText(graphics, GameStrings.skillDescriptions[GameCanvas.cursor + GameCanvas.scrollOffset].substring(12), 17, 151);
                }
                graphics.setColor(31, 255, 0);
                ScreenUtil.drawText(graphics, GameStrings.uiLabels[16] + Integer.toString(GameCanvas.skillPoints), 45, 168);
                if (GameCanvas.skillPoints > 0) {
                    graphics.setColor(197, 185, 188);
                } else {
                    graphics.setColor(255, 255, 255);
                }
                ScreenUtil.drawText(graphics, GameStrings.uiLabels[7], 10, 190);
                graphics.setColor(255, 255, 255);
                ScreenUtil.drawText(graphics, GameStrings.uiLabels[8], 143, 190);
                break;
            }
            // The perks screen shows four rows of the 33 perks, and its thumb moves 2 pixels per
            // offset step over 29 steps. Unavailable perks are grey, and owned perks are yellow
            // with a mark sprite.
            case 8: {
                ScreenUtil.drawHeader(graphics, GameStrings.uiLabels[17]);
                ScreenUtil.drawPanelFrame(graphics);
                ScreenUtil.drawSprite(graphics, 145, 51, 17, 48, 12, 20);
                ScreenUtil.drawTiledSprite(graphics, 145, 71, 12, 28, 17, 55, 12, 14);
                ScreenUtil.drawSprite(graphics, 145, 99, 17, 52, 12, 20);
                ScreenUtil.drawSprite(graphics, 147, 53 + GameCanvas.scrollOffset * 2, 12, 21, 9, 8);
                for (byte i = 0; i < 4; ++i) {
                    if (i == GameCanvas.cursor) {
                        ScreenUtil.drawSprite(graphics, 25, 44 + GameCanvas.cursor * 21, 49, 20, 30, 19);
                        ScreenUtil.drawTiledSprite(graphics, 55, 44 + GameCanvas.cursor * 21, 53, 19, 55, 20, 20, 19);
                        ScreenUtil.drawSprite(graphics, 108, 44 + GameCanvas.cursor * 21, 62, 20, 30, 19);
                    } else {
                        ScreenUtil.drawSprite(graphics, 25, 44 + i * 21, 49, 0, 30, 19);
                        ScreenUtil.drawTiledSprite(graphics, 55, 44 + i * 21, 53, 19, 55, 0, 20, 19);
                        ScreenUtil.drawSprite(graphics, 108, 44 + i * 21, 62, 0, 30, 19);
                    }
                    if (!this.isPerkAvailable((byte) (i + GameCanvas.scrollOffset))) {
                        graphics.setColor(197, 185, 188);
                    } else if (GameCanvas.perks[i + GameCanvas.scrollOffset] == 0) {
                        graphics.setColor(255, 255, 255);
                    } else {
                        graphics.setColor(248, 244, 31);
                        ScreenUtil.drawSprite(graphics, 110, 49 + i * 21, 0, 17, 9, 10);
                    }
                    ScreenUtil.drawText(graphics, GameStrings.perkNames[i + GameCanvas.scrollOffset], 35, 49 + i * 21);
                }
                graphics.setColor(255, 255, 255);
                if (GameStrings.perkDescriptions[GameCanvas.cursor + GameCanvas.scrollOffset].length() <= 12) {
                    ScreenUtil.drawText(graphics, GameStrings.perkDescriptions[GameCanvas.cursor + GameCanvas.scrollOffset], 17, 144);
                } else {
                    ScreenUtil.drawText(graphics, GameStrings.perkDescriptions[GameCanvas.cursor + GameCanvas.scrollOffset].substring(0, 12), 17, 138);
                    ScreenUtil.drawText(graphics, GameStrings.perkDescriptions[GameCanvas.cursor + GameCanvas.scrollOffset].substring(12), 17, 151);
                }
                graphics.setColor(31, 255, 0);
                ScreenUtil.drawText(graphics, GameStrings.uiLabels[18] + Integer.toString(GameCanvas.perkPoints), 45, 168);
                if (GameCanvas.perkPoints > 0) {
                    graphics.setColor(197, 185, 188);
                } else {
                    graphics.setColor(255, 255, 255);
                }
                ScreenUtil.drawText(graphics, GameStrings.uiLabels[7], 10, 190);
                graphics.setColor(255, 255, 255);
                ScreenUtil.drawText(graphics, GameStrings.uiLabels[8], 143, 190);
                break;
            }
            // The creation summary is laid out as text rows 20 pixels apart, starting at y 62 and
            // shifted up by listScroll * 20. drawWrappedText hides every row outside its visible
            // band.
            case 9: {
                ScreenUtil.drawHeader(graphics, GameStrings.uiLabels[19]);
                ScreenUtil.drawMenuButtons(graphics);
                if (GameCanvas.listScroll != 0) {
                    ScreenUtil.drawSprite(graphics, 83, 52, 20, 30, 12, 8);
                }
                // The down mark stays until listScroll reaches itemCount - 5, the last position
                // handleKey allows.
                if (GameCanvas.listScroll != GameCanvas.itemCount - 5) {
                    ScreenUtil.drawSprite(graphics, 83, 158, 20, 22, 12, 8);
                }
                this.drawWrappedText(graphics, GameStrings.uiLabels[20] + ServerConfig.characterName, 35, 62 - GameCanvas.listScroll * 20);
                this.drawWrappedText(graphics, GameStrings.uiLabels[21] + GameStrings.nationalities[GameCanvas.raceIndex], 35, 82 - GameCanvas.listScroll * 20);
                this.drawWrappedText(graphics, GameStrings.uiLabels[22] + GameStrings.countries[GameCanvas.countryIndex], 35, 102 - GameCanvas.listScroll * 20);
                this.drawWrappedText(graphics, GameStrings.uiLabels[23] + GameStrings.professions[GameCanvas.category], 35, 122 - GameCanvas.listScroll * 20);
                this.drawWrappedText(graphics, GameStrings.uiLabels[24], 35, 142 - GameCanvas.listScroll * 20);
                this.drawWrappedText(graphics, GameStrings.attributeNames[0] + Integer.toString(GameCanvas.stats[0]), 35, 162 - GameCanvas.listScroll * 20);
                this.drawWrappedText(graphics, GameStrings.attributeNames[1] + Integer.toString(GameCanvas.stats[1]), 90, 162 - GameCanvas.listScroll * 20);
                this.drawWrappedText(graphics, GameStrings.attributeNames[2] + Integer.toString(GameCanvas.stats[2]), 35, 182 - GameCanvas.listScroll * 20);
                this.drawWrappedText(graphics, GameStrings.attributeNames[3] + Integer.toString(GameCanvas.stats[3]), 90, 182 - GameCanvas.listScroll * 20);
                this.drawWrappedText(graphics, GameStrings.attributeNames[4] + Integer.toString(GameCanvas.stats[4]), 35, 202 - GameCanvas.listScroll * 20);
                this.drawWrappedText(graphics, GameStrings.attributeNames[5] + Integer.toString(GameCanvas.stats[5]), 90, 202 - GameCanvas.listScroll * 20);
                this.drawWrappedText(graphics, GameStrings.uiLabels[25], 35, 222 - GameCanvas.listScroll * 20);
                // Skills above zero are listed two per row, at x 35 and x 90, and itemIndex counts
                // them.
                byte itemIndex = 0;
                for (byte i = 0; i < 19; ++i) {
                    if (GameCanvas.skills[i] > 0) {
                        if (itemIndex % 2 == 0) {
                            this.drawWrappedText(graphics, GameStrings.skillNames[i] + Integer.toString(GameCanvas.skills[i]), 35, 242 + itemIndex / 2 * 20 - GameCanvas.listScroll * 20);
                        } else {
                            this.drawWrappedText(graphics, GameStrings.skillNames[i] + Integer.toString(GameCanvas.skills[i]), 90, 242 + itemIndex / 2 * 20 - GameCanvas.listScroll * 20);
                        }
                        ++itemIndex;
                    }
                }
                // After this adjustment, itemIndex / 2 is the index of the last skill row, or 0
                // when there is none. For example, 3 or 4 skills both give 1, and no skills gives
                // -1 / 2, which is 0 in Java.
                if (itemIndex % 2 == 0) {
                    --itemIndex;
                }
                this.drawWrappedText(graphics, GameStrings.uiLabels[26], 35, 262 + itemIndex / 2 * 20 - GameCanvas.listScroll * 20);
                byte perkCount = 0;
                for (byte i = 0; i < 33; ++i) {
                    if (GameCanvas.perks[i] > 0) {
                        this.drawWrappedText(graphics, GameStrings.perkNames[i], 35, 282 + itemIndex / 2 * 20 + perkCount * 20 - GameCanvas.listScroll * 20);
                        ++perkCount;
                    }
                }
                // itemCount is recomputed only at the top, so it stays fixed while scrolling. The
                // 11 counts the nine fixed rows from y 62 to y 222, the first skill row and the
                // perk heading.
                if (GameCanvas.listScroll == 0) {
                    GameCanvas.itemCount = (byte) (11 + itemIndex / 2 + perkCount);
                }
                ScreenUtil.drawText(graphics, GameStrings.uiLabels[7], 10, 190);
                ScreenUtil.drawText(graphics, GameStrings.uiLabels[8], 143, 190);
                break;
            }
            // drawWrappedText skips its clipping band for screen 10, so the whole message is
            // drawn.
            case 10: {
                ScreenUtil.drawMenuButtons(graphics);
                this.drawWrappedText(graphics, GameStrings.uiLabels[27], 35, 60);
                break;
            }
            // Shows units[cursor], where cursor is already the absolute index set by
            // readUnitRecord.
            case 11: {
                ScreenUtil.drawDialog(graphics, GameStrings.uiLabels[19]);
                ScreenUtil.drawPanel(graphics);
                graphics.setClip(0, 0, 176, 208);
                // The portrait view shows the portrait in place of the text list. Up at the
                // top row enters it and down leaves it.
                if (!GameCanvas.portraitView) {
                    if (GameCanvas.listScroll != 0) {
                        ScreenUtil.drawSprite(graphics, 83, 52, 20, 30, 12, 8);
                    }
                    if (GameCanvas.listScroll != GameCanvas.itemCount - 5) {
                        ScreenUtil.drawSprite(graphics, 83, 158, 20, 22, 12, 8);
                    }
                    // Rows are laid out as on screen 9, with two extra fixed rows for gender and
                    // level, so every later row sits 40 pixels lower.
                    this.drawWrappedText(graphics, GameStrings.uiLabels[20] + GameCanvas.units[GameCanvas.cursor].name, 35, 62 - GameCanvas.listScroll * 20);
                    this.drawWrappedText(graphics, GameStrings.uiLabels[21] + GameStrings.nationalities[GameCanvas.units[GameCanvas.cursor].race], 35, 82 - GameCanvas.listScroll * 20);
                    this.drawWrappedText(graphics, GameStrings.uiLabels[22] + GameStrings.countries[GameCanvas.units[GameCanvas.cursor].country], 35, 102 - GameCanvas.listScroll * 20);
                    this.drawWrappedText(graphics, GameStrings.uiLabels[23] + GameStrings.professions[GameCanvas.units[GameCanvas.cursor].profession], 35, 122 - GameCanvas.listScroll * 20);
                    this.drawWrappedText(graphics, GameStrings.uiLabels[11] + GameStrings.genders[GameCanvas.units[GameCanvas.cursor].gender], 35, 142 - GameCanvas.listScroll * 20);
                    this.drawWrappedText(graphics, GameStrings.uiLabels[31] + GameCanvas.units[GameCanvas.cursor].level, 35, 162 - GameCanvas.listScroll * 20);
                    this.drawWrappedText(graphics, GameStrings.uiLabels[24], 35, 182 - GameCanvas.listScroll * 20);
                    this.drawWrappedText(graphics, GameStrings.attributeNames[0] + Integer.toString(GameCanvas.units[GameCanvas.cursor].stats[0]), 35, 202 - GameCanvas.listScroll * 20);
                    this.drawWrappedText(graphics, GameStrings.attributeNames[1] + Integer.toString(GameCanvas.units[GameCanvas.cursor].stats[1]), 90, 202 - GameCanvas.listScroll * 20);
                    this.drawWrappedText(graphics, GameStrings.attributeNames[2] + Integer.toString(GameCanvas.units[GameCanvas.cursor].stats[2]), 35, 222 - GameCanvas.listScroll * 20);
                    this.drawWrappedText(graphics, GameStrings.attributeNames[3] + Integer.toString(GameCanvas.units[GameCanvas.cursor].stats[3]), 90, 222 - GameCanvas.listScroll * 20);
                    this.drawWrappedText(graphics, GameStrings.attributeNames[4] + Integer.toString(GameCanvas.units[GameCanvas.cursor].stats[4]), 35, 242 - GameCanvas.listScroll * 20);
                    this.drawWrappedText(graphics, GameStrings.attributeNames[5] + Integer.toString(GameCanvas.units[GameCanvas.cursor].stats[5]), 90, 242 - GameCanvas.listScroll * 20);
                    this.drawWrappedText(graphics, GameStrings.uiLabels[25], 35, 262 - GameCanvas.listScroll * 20);
                    byte itemIndex = 0;
                    for (byte i = 0; i < 19; ++i) {
                        if (GameCanvas.units[GameCanvas.cursor].skills[i] > 0) {
                            if (itemIndex % 2 == 0) {
                                this.drawWrappedText(graphics, GameStrings.skillNames[i] + Integer.toString(GameCanvas.units[GameCanvas.cursor].skills[i]), 35, 282 + itemIndex / 2 * 20 - GameCanvas.listScroll * 20);
                            } else {
                                this.drawWrappedText(graphics, GameStrings.skillNames[i] + Integer.toString(GameCanvas.units[GameCanvas.cursor].skills[i]), 90, 282 + itemIndex / 2 * 20 - GameCanvas.listScroll * 20);
                            }
                            ++itemIndex;
                        }
                    }
                    if (itemIndex % 2 == 0) {
                        --itemIndex;
                    }
                    this.drawWrappedText(graphics, GameStrings.uiLabels[26], 35, 302 + itemIndex / 2 * 20 - GameCanvas.listScroll * 20);
                    byte perkCount = 0;
                    for (byte i = 0; i < 33; ++i) {
                        if (GameCanvas.units[GameCanvas.cursor].perks[i] > 0) {
                            this.drawWrappedText(graphics, GameStrings.perkNames[i], 35, 322 + itemIndex / 2 * 20 + perkCount * 20 - GameCanvas.listScroll * 20);
                            ++perkCount;
                        }
                    }
                    if (GameCanvas.listScroll == 0) {
                        // The count matches screen 9 plus the two extra fixed rows, hence 13.
                        GameCanvas.itemCount = (byte) (13 + itemIndex / 2 + perkCount);
                    }
                } else {
                    // The portrait index is race * 2 + gender. readUnitRecord has already checked
                    // that it is below 20.
                    graphics.drawImage(this.portraitImages[GameCanvas.units[GameCanvas.cursor].race * 2 + GameCanvas.units[GameCanvas.cursor].gender], 52, 53, Graphics.LEFT | Graphics.TOP);
                    if(GameCanvas.units[GameCanvas.cursor].race * 2 + GameCanvas.units[GameCanvas.cursor].gender == 12){
                		graphics.drawImage(this.portrait12Image, 66, 114, Graphics.LEFT | Graphics.TOP);
                	}else if(GameCanvas.units[GameCanvas.cursor].race * 2 + GameCanvas.units[GameCanvas.cursor].gender == 13){
                		graphics.drawImage(this.portrait13Image, 91, 53, Graphics.LEFT | Graphics.TOP);
                	}else if(GameCanvas.units[GameCanvas.cursor].race * 2 + GameCanvas.units[GameCanvas.cursor].gender == 16){
                		graphics.drawImage(this.portrait16Image, 56, 77, Graphics.LEFT | Graphics.TOP);
                	}else if(GameCanvas.units[GameCanvas.cursor].race * 2 + GameCanvas.units[GameCanvas.cursor].gender == 17){
                		graphics.drawImage(this.portrait17Image, 59, 75, Graphics.LEFT | Graphics.TOP);
                	}
                }
                // The confirmation overlay relabels both soft keys: fire sends openedUnitId and
                // soft-right cancels.
                if (GameCanvas.confirmMode) {
                    // A bordered box is tiled over the middle of the view to hold the confirmation
                    // text.
                    ScreenUtil.drawTiledSprite(graphics, 25, 93, 128, 41, 0, 55, 15, 15);
                    ScreenUtil.drawTiledSprite(graphics, 25, 90, 127, 4, 27, 84, 8, 4);
                    ScreenUtil.drawTiledSprite(graphics, 23, 93, 4, 42, 37, 85, 4, 6);
                    ScreenUtil.drawTiledSprite(graphics, 153, 93, 4, 42, 41, 85, 4, 6);
                    ScreenUtil.drawSprite(graphics, 23, 134, 27, 73, 11, 3);
                    ScreenUtil.drawTiledSprite(graphics, 25, 134, 127, 3, 27, 88, 8, 3);
                    ScreenUtil.drawSprite(graphics, 145, 134, 27, 78, 11, 3);
                    ScreenUtil.drawSprite(graphics, 23, 90, 10, 17, 6, 5);
                    ScreenUtil.drawSprite(graphics, 149, 90, 26, 17, 6, 5);
                    ScreenUtil.drawText(graphics, GameStrings.uiLabels[33], 45, 105);
                    ScreenUtil.drawText(graphics, GameStrings.uiLabels[34], 10, 190);
                    ScreenUtil.drawText(graphics, GameStrings.uiLabels[35], 143, 190);
                } else {
                    ScreenUtil.drawText(graphics, GameStrings.uiLabels[32], 10, 190);
                    ScreenUtil.drawText(graphics, GameStrings.uiLabels[8], 143, 190);
                }
                break;
            }
            case 12: {
                ScreenUtil.drawPanel(graphics);
                this.drawWrappedText(graphics, GameStrings.uiLabels[36], 35, 60);
                break;
            }
            case 13: {
                ScreenUtil.drawPanel(graphics);
                this.drawWrappedText(graphics, GameStrings.uiLabels[37], 35, 70);
                break;
            }
            case 14: {
                ScreenUtil.drawDialogWithFrame(graphics, GameStrings.uiLabels[38]);
                for (byte i = 0; i < 5; ++i) {
                    if (i == GameCanvas.cursor) {
                        ScreenUtil.drawSprite(graphics, 36, 63 + GameCanvas.cursor * 18, 49, 20, 30, 19);
                        ScreenUtil.drawSprite(graphics, 66, 63 + GameCanvas.cursor * 18, 55, 20, 31, 19);
                        ScreenUtil.drawSprite(graphics, 97, 63 + GameCanvas.cursor * 18, 62, 20, 30, 19);
                    } else {
                        ScreenUtil.drawSprite(graphics, 36, 63 + i * 18, 49, 0, 30, 19);
                        ScreenUtil.drawSprite(graphics, 66, 63 + i * 18, 55, 0, 31, 19);
                        ScreenUtil.drawSprite(graphics, 97, 63 + i * 18, 62, 0, 30, 19);
                    }
                }
                graphics.setColor(255, 255, 255);
                if (ServerConfig.servers.length > 5) {
                    for (byte i = 0; i < 5; ++i) {
                        ScreenUtil.drawText(graphics, ServerConfig.servers[i + GameCanvas.scrollOffset].key, 81 - graphics.getFont().stringWidth(ServerConfig.servers[i + GameCanvas.scrollOffset].key) / 2, 66 + i * 18);
                    }
                    graphics.setColor(8950427);
                    graphics.drawRect(139, 70 + GameCanvas.scrollOffset * (64 / (ServerConfig.servers.length - 5)), 5, 16 + 64 % (ServerConfig.servers.length - 5));
                    graphics.setColor(4870497);
                    graphics.fillRect(140, 71 + GameCanvas.scrollOffset * (64 / (ServerConfig.servers.length - 5)), 4, 15 + 64 % (ServerConfig.servers.length - 5));
                } else {
                    for (byte i = 0; i < ServerConfig.servers.length; ++i) {
                        ScreenUtil.drawText(graphics, ServerConfig.servers[i].key, 81 - graphics.getFont().stringWidth(ServerConfig.servers[i].key) / 2, 66 + i * 18);
                    }
                    graphics.setColor(8950427);
                    graphics.drawRect(139, 70, 5, 80);
                    graphics.setColor(4870497);
                    graphics.fillRect(140, 71, 4, 79);
                }
                graphics.setColor(255, 255, 255);
                ScreenUtil.drawText(graphics, GameStrings.uiLabels[7], 10, 190);
                ScreenUtil.drawText(graphics, GameStrings.uiLabels[8], 143, 190);
                break;
            }
            case 15: {
                ScreenUtil.drawPanel(graphics);
                this.drawWrappedText(graphics, GameStrings.uiLabels[39], 35, 60);
                break;
            }
            case 16: {
                ScreenUtil.drawPanel(graphics);
                this.drawWrappedText(graphics, GameStrings.uiLabels[40], 35, 60);
                break;
            }
            // Shows two strings read from the record store under the keys userid and passwd.
            case 17: {
                ScreenUtil.drawPanel(graphics);
                this.drawWrappedText(graphics, "您的邦邦号为:" + ScreenUtil.readRecordString("userid") + "\n密码为:" + ScreenUtil.readRecordString("passwd"), 35, 60);
                break;
            }
        }
    }
    private int drawWrappedText(Graphics graphics, String text, int x, int y) {
        int lineStart = 0;
        byte lineCount = 0;
        for (int i = 0; i < text.length(); ++i) {
            // A piece ends at a newline or at the last character. At the last character, the rest
            // of the text, including that character, forms the piece.
            if (text.substring(i, i + 1).equals("\n") || i == text.length() - 1) {
                String line;
                if (i == text.length() - 1) {
                    line = text.substring(lineStart);
                } else {
                    line = text.substring(lineStart, i);
                }
                while (line.length() > 9) {
                    // Each chunk is at least 9 characters and grows one character at a time until
                    // it reaches 100 pixels or the end of the piece. For example, if the first 13
                    // characters of a 20-character piece measure under 100 pixels and the first 14
                    // do not, the chunk is 14 characters and the other 6 go on the next line.
                    byte end = 9;
                    while (graphics.getFont().stringWidth(line.substring(0, end)) < 100 && end < line.length()) {
                        ++end;
                    }
                    if (GameCanvas.screen == 10 || (y + lineCount * 20 > 58 && y + lineCount * 20 < 170)) {
                        // Text is drawn 5 pixels above the row position, but the band test uses
                        // the row position itself.
                        ScreenUtil.drawText(graphics, line.substring(0, end), x, y + lineCount * 20 - 5);
                    }
                    ++lineCount;
                    line = line.substring(end);
                }
                // A short remainder is drawn as one line. An empty piece, such as one between two
                // newlines in a row, adds no line.
                if (!line.equals("")) {
                    if (GameCanvas.screen == 10 || (y + lineCount * 20 > 58 && y + lineCount * 20 < 170)) {
                        ScreenUtil.drawText(graphics, line, x, y + lineCount * 20 - 5);
                    }
                    ++lineCount;
                }
                lineStart = i + 1;
            }
        }
        return y + lineCount * 20;
    }
    /**
     * Handles each key press: first the screens that any key dismisses, then the arrow handling
     * through handleKey and the auto-repeat setup, then the screen actions for fire, soft-left,
     * soft-right and '*'.
     */
    public void keyPressed(int keyCode) {
        // Every key is ignored while a request is pending.
        if (GameCanvas.waiting) {
            return;
        }
        // Screens 10, 12, 13, 15 and 16 take any key. All of them go to the main menu except 12,
        // which chooses between the splash screen and the main menu by ServerConfig.sessionParam,
        // and 15, which ends the application.
        if (GameCanvas.screen == 10) {
            GameCanvas.screen = 1;
            GameCanvas.cursor = 0;
            GameCanvas.itemCount = 4;
            this.repaint();
            return;
        }
        if (GameCanvas.screen == 12) {
            if (ServerConfig.sessionParam == "sid") {
                GameCanvas.screen = 3;
                GameCanvas.cursor = 0;
                GameCanvas.itemCount = 3;
            } else {
                GameCanvas.screen = 1;
                GameCanvas.cursor = 0;
                GameCanvas.itemCount = 4;
            }
            this.repaint();
            return;
        }
        if (GameCanvas.screen == 13) {
            GameCanvas.screen = 1;
            GameCanvas.cursor = 0;
            GameCanvas.itemCount = 4;
            this.repaint();
            return;
        }
        if (GameCanvas.screen == 15) {
            Register.instance.destroyApp(true);
            return;
        }
        if (GameCanvas.screen == 16) {
            GameCanvas.screen = 1;
            GameCanvas.cursor = 0;
            GameCanvas.itemCount = 4;
            this.repaint();
            return;
        }
        // Keys that dismiss a screen never get this far, so they move no cursor and start no
        // auto-repeat.
        this.handleKey(keyCode);
        GameCanvas.lastKeyTime = System.currentTimeMillis();
        GameCanvas.lastKey = keyCode;
        // Soft-left and fire trigger the same action on every screen.
        if (containsByte(keyCode, this.keySoftLeftCodes) || containsByte(keyCode, this.keyFireCodes)) {
            switch (GameCanvas.screen) {
                case 1: {
                    switch (GameCanvas.cursor) {
                        case 0: {
                            // A new character is allowed only while there are fewer than ten
                            // units. At ten or more, screen 16 opens instead.
                            if (GameCanvas.units.length < 10) {
                                GameCanvas.screen = 2;
                                // The picker reopens on the race and gender chosen before.
                                GameCanvas.cursor = (byte) (GameCanvas.raceIndex * 2 + GameCanvas.variant);
                                GameCanvas.itemCount = 20;
                                break;
                            }
                            GameCanvas.screen = 16;
                            break;
                        }
                        case 1: {
                            GameCanvas.screen = 5;
                            GameCanvas.cursor = 0;
                            // The visible window is five rows, or fewer when there are fewer
                            // units.
                            if (GameCanvas.units.length > 5) {
                                GameCanvas.itemCount = 5;
                            } else {
                                GameCanvas.itemCount = (byte) GameCanvas.units.length;
                            }
                            GameCanvas.scrollOffset = 0;
                            break;
                        }
                        case 2: {
                            GameCanvas.screen = 12;
                            break;
                        }
                        case 3: {
                            GameCanvas.screen = 13;
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    // Changing race throws away stats, skills and perks, so they are rebuilt from
                    // the new race's starting values.
                    if (GameCanvas.raceIndex != (byte) (GameCanvas.cursor / 2)) {
                        GameCanvas.raceIndex = (byte) (GameCanvas.cursor / 2);
                        GameCanvas.stats = null;
                        GameCanvas.skills = null;
                        GameCanvas.perks = null;
                    }
                    // countryIndex and raceIndex both come from cursor / 2, so they always hold the
                    // same value.
                    GameCanvas.countryIndex = (byte) (GameCanvas.cursor / 2);
                    GameCanvas.variant = (byte) (GameCanvas.cursor % 2);
                    GameCanvas.screen = 4;
                    // The profession picker reopens on the current profession.
                    GameCanvas.cursor = GameCanvas.category;
                    GameCanvas.itemCount = 4;
                    break;
                }
                case 3: {
                    switch (GameCanvas.cursor) {
                        case 0: {
                            byte i = 0;
                            try {
                                // The server list is read from the records hostNum, HOST_NAMEi and
                                // HOST_IPi, the same keys readHostList writes.
                                byte hostNum = ScreenUtil.readRecordBytes("hostNum")[0];
                                if (hostNum > 0) {
                                    ServerConfig.servers = new KeyValue[hostNum];
                                    for (i = 0; i < hostNum; ++i) {
                                        ServerConfig.servers[i] = new KeyValue();
                                        ServerConfig.servers[i].key = new String(ScreenUtil.readRecordString("HOST_NAME" + i));
                                        ServerConfig.servers[i].value = new String(ScreenUtil.readRecordString("HOST_IP" + i));
                                    }
                                }
                            } catch (Exception ex) {
                                // If the records cannot be read, a single default server is used
                                // and written back as the saved list.
                                ex.printStackTrace();
                                ServerConfig.servers = new KeyValue[1];
                                ServerConfig.servers[0] = new KeyValue();
                                ServerConfig.servers[0].key = ServerConfig.defaultServerName;
                                ServerConfig.servers[0].value = ServerConfig.serverAddress;
                                ScreenUtil.saveByte("hostNum", (byte) 1);
                                ScreenUtil.saveString("HOST_NAME0", ServerConfig.defaultServerName);
                                ScreenUtil.saveString("HOST_IP0", ServerConfig.serverAddress);
                            } finally {
                                // Whichever way the load went, the server list opens at the top
                                // with a window of at most five rows.
                                GameCanvas.screen = 14;
                                GameCanvas.cursor = 0;
                                if (ServerConfig.servers.length > 5) {
                                    GameCanvas.itemCount = 5;
                                } else {
                                    GameCanvas.itemCount = (byte) ServerConfig.servers.length;
                                }
                                GameCanvas.scrollOffset = 0;
                            }
                            break;
                        }
                        case 1: {
                            GameCanvas.screen = 12;
                            break;
                        }
                        case 2: {
                            // The third splash option ends the application.
                            Register.instance.destroyApp(false);
                            break;
                        }
                    }
                    break;
                }
                case 4: {
                    // Changing profession also discards stats, skills and perks, because points,
                    // skill costs and granted perks all depend on it.
                    if (GameCanvas.category != GameCanvas.cursor) {
                        GameCanvas.category = GameCanvas.cursor;
                        GameCanvas.stats = null;
                        GameCanvas.skills = null;
                        GameCanvas.perks = null;
                    }
                    GameCanvas.screen = 6;
                    GameCanvas.cursor = 0;
                    GameCanvas.itemCount = 6;
                    // Stats are built only when missing, so coming back to this screen keeps the
                    // earlier choices.
                    if (GameCanvas.stats == null) {
                        this.initStats();
                        break;
                    }
                    break;
                }
                case 5: {
                    // With no units, fire does nothing here.
                    if (GameCanvas.units.length != 0) {
                        this.sendUnitInfo();
                        break;
                    }
                    break;
                }
                case 6: {
                    // Fire is ignored until every stat point is spent.
                    if (GameCanvas.statPoints == 0) {
                        GameCanvas.screen = 7;
                        GameCanvas.cursor = 0;
                        GameCanvas.itemCount = 4;
                        GameCanvas.scrollOffset = 0;
                        // Skills are rebuilt when missing or when stats[3] has changed, since it
                        // decides the skill points. Otherwise the earlier skill choices stay.
                        if (GameCanvas.skills == null || GameCanvas.lastIntelligence != GameCanvas.stats[3]) {
                            GameCanvas.lastIntelligence = GameCanvas.stats[3];
                            this.initSkills();
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 7: {
                    // The screen advances only once every skill point is spent. Existing perks are
                    // kept while their requirements still hold.
                    if (GameCanvas.skillPoints == 0) {
                        GameCanvas.screen = 8;
                        GameCanvas.cursor = 0;
                        GameCanvas.itemCount = 4;
                        GameCanvas.scrollOffset = 0;
                        if (GameCanvas.perks == null) {
                            initPerks();
                            break;
                        }
                        // A stat lowered since then can strand perks it gated, so they are
                        // cleared and refunded, with the perks that rest on them.
                        for (int i = 0; i < GameCanvas.perks.length; ++i) {
                            if (!this.isPerkAvailable((byte) i) && GameCanvas.perks[i] > 0) {
                                GameCanvas.perks[i] = 0;
                                ++GameCanvas.perkPoints;
                            }
                        }
                        break;
                    }
                    break;
                }
                case 8: {
                    // Once every perk point is spent, the name form opens with an empty field and
                    // its status text set.
                    if (GameCanvas.perkPoints == 0) {
                    	Register.nameInputForm.nameField.setString("");
                    	NameInputForm.statusItem.setText("起名不要超过4个汉字或8个字母");
                        Register.setScreen(Register.nameInputForm);
                    }
                    break;
                }
                case 9: {
                    // Sends the finished character as message 111.
                    this.sendNewCharacter();
                    break;
                }
                case 11: {
                    // The first fire opens the confirmation and the second sends openedUnitId as
                    // message 112.
                    if (GameCanvas.confirmMode) {
                        this.sendRemoveUnit();
                        break;
                    }
                    GameCanvas.confirmMode = true;
                    break;
                }
                case 14: {
                    // cursor + scrollOffset is the absolute row, and its address becomes the
                    // server to log in to.
                    ServerConfig.serverAddress = ServerConfig.servers[GameCanvas.cursor + GameCanvas.scrollOffset].value;
                    Register.setScreen(Register.loginForm);
                    break;
                }
                case 17: {
                    // The login form reloads its saved settings before it is shown.
                    Register.loginForm.loadSavedSettings();
                    Register.setScreen(Register.loginForm);
                    break;
                }
            }
            this.repaint();
        } else if (containsByte(keyCode, this.keySoftRightCodes)) {
            switch (GameCanvas.screen) {
                case 1: {
                    Register.instance.destroyApp(true);
                    break;
                }
                case 2: {
                    GameCanvas.screen = 1;
                    GameCanvas.cursor = 0;
                    GameCanvas.itemCount = 4;
                    break;
                }
                case 4: {
                    // Goes back to the picker, reopened on the chosen race and gender.
                    GameCanvas.screen = 2;
                    GameCanvas.cursor = (byte) (GameCanvas.raceIndex * 2 + GameCanvas.variant);
                    GameCanvas.itemCount = 20;
                    break;
                }
                case 5: {
                    GameCanvas.screen = 1;
                    GameCanvas.cursor = 0;
                    GameCanvas.itemCount = 4;
                    break;
                }
                case 6: {
                    GameCanvas.screen = 4;
                    GameCanvas.cursor = GameCanvas.category;
                    GameCanvas.itemCount = 4;
                    break;
                }
                case 7: {
                    GameCanvas.screen = 6;
                    GameCanvas.cursor = 0;
                    GameCanvas.itemCount = 6;
                    break;
                }
                case 8: {
                    GameCanvas.screen = 7;
                    GameCanvas.cursor = 0;
                    GameCanvas.itemCount = 4;
                    GameCanvas.scrollOffset = 0;
                    break;
                }
                case 9: {
                    // The summary goes back to the name form, and listScroll is reset for the next
                    // visit.
                    GameCanvas.listScroll = 0;
                    Register.setScreen(Register.nameInputForm);
                    break;
                }
                // While the confirmation is open, soft-right only closes it. Otherwise it returns
                // to the unit list at the top.
                case 11: {
                    if (GameCanvas.confirmMode) {
                        GameCanvas.confirmMode = false;
                        break;
                    }
                    GameCanvas.screen = 5;
                    GameCanvas.cursor = 0;
                    if (GameCanvas.units.length > 5) {
                        GameCanvas.itemCount = 5;
                    } else {
                        GameCanvas.itemCount = (byte) GameCanvas.units.length;
                    }
                    GameCanvas.scrollOffset = 0;
                    break;
                }
                // The server list and screen 17 both go back to the splash screen.
                case 14: {
                    GameCanvas.screen = 3;
                    GameCanvas.cursor = 0;
                    GameCanvas.itemCount = 3;
                    break;
                }
                case 17: {
                    GameCanvas.screen = 3;
                    GameCanvas.cursor = 0;
                    GameCanvas.itemCount = 3;
                    break;
                }
            }
            this.repaint();
        }
        // '*' on the server list asks the server for its host list
        if (keyCode == KEY_STAR && GameCanvas.screen == 14) {
            // The request is the message code 3 alone. Setting waiting blocks keys and starts the
            // timeout from lastRequestTime.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            try {
                out.writeShort(3);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            MessageDispatcher.forward(buffer.toByteArray());
            GameCanvas.lastRequestTime = System.currentTimeMillis();
            GameCanvas.waiting = true;
        }
    }
    /**
     * Lets other classes switch screens. Only screens 1, 8 and 9 have their cursor or scroll reset
     * here, and any other screen keeps the current values.
     */
    public static void setScreen(byte newScreen) {
        GameCanvas.screen = newScreen;
        switch (GameCanvas.screen) {
            case 1: {
                GameCanvas.cursor = 0;
                GameCanvas.itemCount = 4;
                break;
            }
            case 8: {
                GameCanvas.cursor = 0;
                GameCanvas.itemCount = 4;
                GameCanvas.scrollOffset = 0;
                break;
            }
            case 9: {
                GameCanvas.listScroll = 0;
                break;
            }
        }
    }
    public void keyReleased(int keyCode) {
        // Stops auto-repeat.
        GameCanvas.lastKey = 0;
    }
    /**
     * Applies one arrow key to the current screen: up and down move the cursor or scroll, and left
     * and right change the selected value or cycle a picker. It is called once per press and again
     * about every 200 ms from run while the key is held.
     */
    private void handleKey(int key) {
        if (containsByte(key, this.keyUpCodes)) {
            switch (GameCanvas.screen) {
                case 1:
                case 6: {
                    if (GameCanvas.cursor > 0) {
                        --GameCanvas.cursor;
                    }
                    break;
                }
                // The splash menu wraps, so up from the first option goes to the last.
                case 3: {
                    if (GameCanvas.cursor > 0) {
                        --GameCanvas.cursor;
                        break;
                    }
                    GameCanvas.cursor = (byte) (GameCanvas.itemCount - 1);
                    break;
                }
                // On scrolling lists the cursor moves inside the window first. Only at the
                // window's top edge does the window scroll, and it stops at the first item without
                // wrapping.
                case 5:
                case 7:
                case 8:
                case 14: {
                    if (GameCanvas.cursor > 0) {
                        --GameCanvas.cursor;
                        break;
                    }
                    if (GameCanvas.scrollOffset > 0) {
                        --GameCanvas.scrollOffset;
                        break;
                    }
                    break;
                }
                case 9:
                case 11: {
                    // At the top of the text, up switches to the portrait view, which only screen
                    // 11 has. The confirmation blocks all scrolling.
                    if (!GameCanvas.portraitView && !GameCanvas.confirmMode) {
                        if (GameCanvas.listScroll > 0) {
                            --GameCanvas.listScroll;
                            break;
                        }
                        GameCanvas.portraitView = GameCanvas.screen == 11;
                        break;
                    }
                    break;
                }
            }
            this.repaint();
        } else if (containsByte(key, this.keyDownCodes)) {
            switch (GameCanvas.screen) {
                case 1:
                case 6: {
                    if (GameCanvas.cursor < GameCanvas.itemCount - 1) {
                        ++GameCanvas.cursor;
                        break;
                    }
                    break;
                }
                case 3: {
                    if (GameCanvas.cursor < GameCanvas.itemCount - 1) {
                        ++GameCanvas.cursor;
                        break;
                    }
                    GameCanvas.cursor = 0;
                    break;
                }
                case 5: {
                    if (GameCanvas.cursor < GameCanvas.itemCount - 1) {
                        ++GameCanvas.cursor;
                        break;
                    }
                    // scrollOffset stops when the window's last row shows the last unit. For
                    // example, with 8 units and a five-row window the offset stops at 3.
                    if (GameCanvas.scrollOffset < GameCanvas.units.length - GameCanvas.itemCount) {
                        ++GameCanvas.scrollOffset;
                        break;
                    }
                    break;
                }
                case 7: {
                    if (GameCanvas.cursor < GameCanvas.itemCount - 1) {
                        ++GameCanvas.cursor;
                        break;
                    }
                    // 15 is the 19 skills minus the 4 visible rows.
                    if (GameCanvas.scrollOffset < 15) {
                        ++GameCanvas.scrollOffset;
                        break;
                    }
                    break;
                }
                case 8: {
                    if (GameCanvas.cursor < GameCanvas.itemCount - 1) {
                        ++GameCanvas.cursor;
                        break;
                    }
                    // 29 is the 33 perks minus the 4 visible rows.
                    if (GameCanvas.scrollOffset < 29) {
                        ++GameCanvas.scrollOffset;
                        break;
                    }
                    break;
                }
                case 9:
                case 11: {
                    // The confirmation blocks down as well as up.
                    if (GameCanvas.confirmMode) {
                        break;
                    }
                    if (GameCanvas.portraitView) {
                        GameCanvas.portraitView = false;
                        break;
                    }
                    // Down first leaves the portrait view, then scrolls the text until the last
                    // five rows are in view.
                    if (GameCanvas.listScroll < GameCanvas.itemCount - 5) {
                        ++GameCanvas.listScroll;
                        break;
                    }
                    break;
                }
                case 14: {
                    if (GameCanvas.cursor < GameCanvas.itemCount - 1) {
                        ++GameCanvas.cursor;
                        break;
                    }
                    if (GameCanvas.scrollOffset < ServerConfig.servers.length - GameCanvas.itemCount) {
                        ++GameCanvas.scrollOffset;
                        break;
                    }
                    break;
                }
            }
            this.repaint();
        } else if (containsByte(key, this.keyLeftCodes)) {
            switch (GameCanvas.screen) {
                // The pickers wrap, so left from the first entry goes to the last.
                case 2:
                case 4: {
                    if (GameCanvas.cursor > 0) {
                        --GameCanvas.cursor;
                        break;
                    }
                    GameCanvas.cursor = (byte) (GameCanvas.itemCount - 1);
                    break;
                }
                case 6: {
                    // Lowering a stat refunds what the last raise cost: 1 point from 14 or below,
                    // 2 from 15 or 16, and 3 from 17 or 18. A stat never goes below its starting
                    // value.
                    if (GameCanvas.stats[GameCanvas.cursor] > GameCanvas.minStats[GameCanvas.cursor]) {
                        if (GameCanvas.stats[GameCanvas.cursor] < 15) {
                            ++GameCanvas.statPoints;
                        } else if (GameCanvas.stats[GameCanvas.cursor] < 17) {
                            GameCanvas.statPoints += 2;
                        } else {
                            GameCanvas.statPoints += 3;
                        }
                        --GameCanvas.stats[GameCanvas.cursor];
                        break;
                    }
                    break;
                }
                case 7: {
                    // Lowering a skill refunds its skillTable cost, and a skill never goes below
                    // its starting level.
                    if (GameCanvas.skills[GameCanvas.cursor + GameCanvas.scrollOffset] > GameCanvas.skillsBase[GameCanvas.cursor + GameCanvas.scrollOffset]) {
                        --GameCanvas.skills[GameCanvas.cursor + GameCanvas.scrollOffset];
                        GameCanvas.skillPoints += this.skillTable[GameCanvas.cursor + GameCanvas.scrollOffset][GameCanvas.category];
                        break;
                    }
                    break;
                }
                case 8: {
                    // Only perks above their granted level can be removed. A perk granted by the
                    // profession has a perksBase of 1, so Left leaves it in place.
                    if (GameCanvas.perks[GameCanvas.cursor + GameCanvas.scrollOffset] > GameCanvas.perksBase[GameCanvas.cursor + GameCanvas.scrollOffset]) {
                        GameCanvas.perks[GameCanvas.cursor + GameCanvas.scrollOffset] = 0;
                        ++GameCanvas.perkPoints;
                        // Removing a perk can strand perks that listed it as a prerequisite, so
                        // they are cleared and refunded too. Every prerequisite in
                        // isPerkAvailable has a lower index than the perk it gates, so one
                        // ascending pass follows the whole chain: dropping 29 clears 30, then 31,
                        // then 32.
                        for (int i = 0; i < GameCanvas.perks.length; ++i) {
                            if (!this.isPerkAvailable((byte) i) && GameCanvas.perks[i] > 0) {
                                GameCanvas.perks[i] = 0;
                                ++GameCanvas.perkPoints;
                            }
                        }
                        break;
                    }
                    break;
                }
            }
            this.repaint();
        } else if (containsByte(key, this.keyRightCodes)) {
            switch (GameCanvas.screen) {
                case 2:
                case 4: {
                    if (GameCanvas.cursor < GameCanvas.itemCount - 1) {
                        ++GameCanvas.cursor;
                        break;
                    }
                    GameCanvas.cursor = 0;
                    break;
                }
                case 6: {
                    // Raising a stat costs 1 point below 14, 2 from 14 or 15, and 3 from 16 or 17,
                    // up to a maximum of 18. For example, taking a stat from 8 to 18 costs 6 + 4 +
                    // 6 = 16 of the 25 points.
                    if (GameCanvas.stats[GameCanvas.cursor] < 18) {
                        if (GameCanvas.stats[GameCanvas.cursor] < 14) {
                            if (GameCanvas.statPoints > 0) {
                                --GameCanvas.statPoints;
                                ++GameCanvas.stats[GameCanvas.cursor];
                                break;
                            }
                            break;
                        } else if (GameCanvas.stats[GameCanvas.cursor] < 16) {
                            if (GameCanvas.statPoints > 1) {
                                GameCanvas.statPoints -= 2;
                                ++GameCanvas.stats[GameCanvas.cursor];
                                break;
                            }
                            break;
                        } else {
                            if (GameCanvas.statPoints > 2) {
                                GameCanvas.statPoints -= 3;
                                ++GameCanvas.stats[GameCanvas.cursor];
                                break;
                            }
                            break;
                        }
                    } else {
                        break;
                    }
                }
                case 7: {
                    // The raise is blocked when the skill cannot be raised in this profession
                    // (cost 0), when it is at its cap (4 for cost 1, 2 for cost 2), or when fewer
                    // points are left than it costs.
                    if (((this.skillTable[GameCanvas.cursor + GameCanvas.scrollOffset][GameCanvas.category] != 1 || GameCanvas.skills[GameCanvas.cursor + GameCanvas.scrollOffset] >= 4) && (this.skillTable[GameCanvas.cursor + GameCanvas.scrollOffset][GameCanvas.category] != 2 || GameCanvas.skills[GameCanvas.cursor + GameCanvas.scrollOffset] >= 2)) || GameCanvas.skillPoints < this.skillTable[GameCanvas.cursor + GameCanvas.scrollOffset][GameCanvas.category]) {
                        break;
                    }
                    ++GameCanvas.skills[GameCanvas.cursor + GameCanvas.scrollOffset];
                    GameCanvas.skillPoints -= this.skillTable[GameCanvas.cursor + GameCanvas.scrollOffset][GameCanvas.category];
                    break;
                }
                case 8: {
                    // A perk is taken only if it is not owned, a point is left and isPerkAvailable
                    // allows it.
                    if (GameCanvas.perks[GameCanvas.cursor + GameCanvas.scrollOffset] == 0 && GameCanvas.perkPoints > 0 && this.isPerkAvailable((byte) (GameCanvas.cursor + GameCanvas.scrollOffset))) {
                        GameCanvas.perks[GameCanvas.cursor + GameCanvas.scrollOffset] = 1;
                        --GameCanvas.perkPoints;
                        break;
                    }
                    break;
                }
            }
            this.repaint();
        }
        // These screens repaint on every call, including run's repeat calls after release, when
        // the key is 0.
        if (GameCanvas.screen == 5 || GameCanvas.screen == 10 || GameCanvas.screen == 11 || GameCanvas.screen == 14) {
            this.repaint();
        }
    }
    /**
     * Every stat starts at 8, and races 1 to 9 then set some stats to 10 or 6. Race 0, and any
     * value outside 1 to 9, keep all eights. The starting values become the floor for Left, and 25
     * points are given to spend.
     */
    private void initStats() {
        GameCanvas.stats = new byte[6];
        for (byte i = 0; i < 6; ++i) {
            GameCanvas.stats[i] = 8;
        }
        switch (GameCanvas.raceIndex) {
            case 1: {
                GameCanvas.stats[1] = 10;
                GameCanvas.stats[3] = 6;
                GameCanvas.stats[5] = 6;
                break;
            }
            case 2: {
                GameCanvas.stats[4] = 10;
                GameCanvas.stats[5] = 6;
                break;
            }
            case 3: {
                GameCanvas.stats[3] = 6;
                GameCanvas.stats[5] = 10;
                break;
            }
            case 4: {
                GameCanvas.stats[1] = 10;
                GameCanvas.stats[3] = 6;
                GameCanvas.stats[5] = 6;
                break;
            }
            case 5:
            case 6: {
                GameCanvas.stats[0] = 10;
                GameCanvas.stats[1] = 6;
                break;
            }
            case 7:
            case 8: {
                GameCanvas.stats[1] = 6;
                GameCanvas.stats[2] = 10;
                break;
            }
            case 9: {
                GameCanvas.stats[2] = 10;
                GameCanvas.stats[5] = 6;
                break;
            }
        }
        GameCanvas.minStats = new byte[6];
        for (byte i = 0; i < 6; ++i) {
            GameCanvas.minStats[i] = GameCanvas.stats[i];
        }
        GameCanvas.statPoints = 25;
    }
    /**
     * Grants skill points from the profession and stats[3], sets the race's two trained skills to
     * 2 and adds the profession's free levels. The result is copied to skillsBase, which Left on
     * screen 7 will not go below.
     */
    private void initSkills() {
        int base;
        if (GameCanvas.category == 0 || GameCanvas.category == 2) {
            base = 1;
        } else {
            base = 2;
        }
        // Points are (base + statCurve[stats[3] - 1]) * 4. For example, profession 1 with stats[3]
        // of 8 gives (2 + -1) * 4 = 4, and with 18 it gives (2 + 4) * 4 = 24. Profession 3 then
        // loses 2.
        GameCanvas.skillPoints = (byte) ((base + this.statCurve[GameCanvas.stats[3] - 1]) * 4);
        if (GameCanvas.category == 3) {
            GameCanvas.skillPoints -= 2;
        }
        // The minimum of 1 is applied before race 0's bonus of 4 is added.
        if (GameCanvas.skillPoints < 1) {
            GameCanvas.skillPoints = 1;
        }
        GameCanvas.skills = new byte[19];
        switch (GameCanvas.raceIndex) {
            case 0: {
                // Race 0 has no trained skills and gets 4 extra points instead.
                GameCanvas.skillPoints += 4;
                break;
            }
            case 1: {
                GameCanvas.skills[6] = 2;
                GameCanvas.skills[14] = 2;
                break;
            }
            case 2: {
                GameCanvas.skills[7] = 2;
                GameCanvas.skills[8] = 2;
                break;
            }
            case 3: {
                GameCanvas.skills[4] = 2;
                GameCanvas.skills[16] = 2;
                break;
            }
            case 4: {
                GameCanvas.skills[15] = 2;
                GameCanvas.skills[17] = 2;
                break;
            }
            case 5: {
                GameCanvas.skills[6] = 2;
                GameCanvas.skills[14] = 2;
                break;
            }
            case 6: {
                GameCanvas.skills[3] = 2;
                GameCanvas.skills[9] = 2;
                break;
            }
            case 7: {
                GameCanvas.skills[10] = 2;
                GameCanvas.skills[13] = 2;
                break;
            }
            case 8: {
                GameCanvas.skills[11] = 2;
                GameCanvas.skills[12] = 2;
                break;
            }
            case 9: {
                GameCanvas.skills[3] = 2;
                GameCanvas.skills[8] = 2;
                break;
            }
        }
        // Professions 0 and 1 each get one free level in two skills, and the skillsBase copy below
        // protects those levels.
        switch (GameCanvas.category) {
            case 0: {
                ++GameCanvas.skills[0];
                ++GameCanvas.skills[18];
                break;
            }
            case 1: {
                ++GameCanvas.skills[1];
                ++GameCanvas.skills[5];
                break;
            }
        }
        GameCanvas.skillsBase = new byte[19];
        for (byte i = 0; i < 19; ++i) {
            GameCanvas.skillsBase[i] = GameCanvas.skills[i];
        }
    }
    /**
     * Gives one perk point, plus one for race 0 and one for profession 2. Professions 1 to 3 also
     * get some perks granted outright, and perksBase records them so that Left cannot remove them.
     */
    private static void initPerks() {
        GameCanvas.perkPoints = 1;
        if (GameCanvas.raceIndex == 0) {
            ++GameCanvas.perkPoints;
        }
        if (GameCanvas.category == 2) {
            ++GameCanvas.perkPoints;
        }
        GameCanvas.perks = new byte[33];
        switch (GameCanvas.category) {
            case 1: {
                GameCanvas.perks[0] = 1;
                GameCanvas.perks[17] = 1;
                break;
            }
            case 2: {
                GameCanvas.perks[0] = 1;
                GameCanvas.perks[1] = 1;
                GameCanvas.perks[2] = 1;
                GameCanvas.perks[17] = 1;
                GameCanvas.perks[21] = 1;
                GameCanvas.perks[25] = 1;
                break;
            }
            case 3: {
                GameCanvas.perks[0] = 1;
                GameCanvas.perks[1] = 1;
                GameCanvas.perks[17] = 1;
                GameCanvas.perks[21] = 1;
                GameCanvas.perks[25] = 1;
                break;
            }
        }
        GameCanvas.perksBase = new byte[33];
        for (byte i = 0; i < 33; ++i) {
            GameCanvas.perksBase[i] = GameCanvas.perks[i];
        }
    }
    /**
     * Checks one perk's requirements against the current perks, stats and profession. Some perks
     * need an earlier perk, some need a stat of at least 13, and some need a profession other than
     * 0 and 1. Indexes 13 to 16, 19, 20, 23, 24, 27 and 28 are never available. Perks with no
     * case, namely 0, 6, 8, 17, 21 and 25, are always available.
     */
    private boolean isPerkAvailable(byte index) {
        boolean available = true;
        switch (index) {
            case 1: {
                if (GameCanvas.perks[0] == 0) {
                    available = false;
                    break;
                }
                break;
            }
            case 2: {
                if (GameCanvas.perks[1] == 0) {
                    available = false;
                    break;
                }
                break;
            }
            case 3: {
                if (GameCanvas.stats[1] < 13) {
                    available = false;
                    break;
                }
                break;
            }
            case 4: {
                if (GameCanvas.perks[3] == 0 || GameCanvas.stats[1] < 13) {
                    available = false;
                    break;
                }
                break;
            }
            case 5: {
                if (GameCanvas.stats[3] < 13) {
                    available = false;
                    break;
                }
                break;
            }
            case 7: {
                if (GameCanvas.perks[6] == 0) {
                    available = false;
                    break;
                }
                break;
            }
            case 9: {
                if (GameCanvas.perks[6] == 0 || GameCanvas.stats[1] < 13) {
                    available = false;
                    break;
                }
                break;
            }
            case 10: {
                if (GameCanvas.perks[3] == 0 || GameCanvas.perks[4] == 0 || GameCanvas.perks[6] == 0 || GameCanvas.stats[1] < 13) {
                    available = false;
                    break;
                }
                break;
            }
            case 11: {
                if (GameCanvas.stats[0] < 13) {
                    available = false;
                    break;
                }
                break;
            }
            case 12: {
                if (GameCanvas.stats[0] < 13 || GameCanvas.perks[11] == 0) {
                    available = false;
                    break;
                }
                break;
            }
            case 13:
            case 14:
            case 15:
            case 16: {
                available = false;
                break;
            }
            case 18: {
                // Perks 18, 22 and 26 need their preceding perk and profession 2 or 3. Profession
                // 1 is also granted perk 17, but perk 18 stays closed to it.
                if (GameCanvas.perks[17] == 0 || GameCanvas.category == 0 || GameCanvas.category == 1) {
                    available = false;
                    break;
                }
                break;
            }
            case 19:
            case 20: {
                available = false;
                break;
            }
            case 22: {
                if (GameCanvas.perks[21] == 0 || GameCanvas.category == 0 || GameCanvas.category == 1) {
                    available = false;
                    break;
                }
                break;
            }
            case 23:
            case 24: {
                available = false;
                break;
            }
            case 26: {
                if (GameCanvas.perks[25] == 0 || GameCanvas.category == 0 || GameCanvas.category == 1) {
                    available = false;
                    break;
                }
                break;
            }
            case 27:
            case 28: {
                available = false;
                break;
            }
            case 29: {
                // Perks 29 to 32 form a chain, and only its first step depends on a stat: stats[4]
                // of at least 13.
                if (GameCanvas.stats[4] < 13) {
                    available = false;
                    break;
                }
                break;
            }
            case 30: {
                if (GameCanvas.perks[29] == 0) {
                    available = false;
                    break;
                }
                break;
            }
            case 31: {
                if (GameCanvas.perks[30] == 0) {
                    available = false;
                    break;
                }
                break;
            }
            case 32: {
                if (GameCanvas.perks[31] == 0) {
                    available = false;
                    break;
                }
                break;
            }
        }
        return available;
    }
    /**
     * Counts the owned perks of the character being built, those with a value above 0.
     */
    private final byte countOwnedPerks() {
        byte count = 0;
        for (byte i = 0; i < 33; ++i) {
            if (GameCanvas.perks[i] > 0) {
                ++count;
            }
        }
        return count;
    }
    /**
     * Folds ten races into eight wire values: 5 and 6 both become 5, 7 and 8 both become 6, and 9
     * becomes 7. raceFromWire tells the folded races apart by the country sent alongside. For
     * example, race 6 sends country 6 as 9, and (5, 9) comes back as 6.
     */
    private final byte raceToWire(byte index) {
        switch (index) {
            case 6: {
                return 5;
            }
            case 7:
            case 8: {
                return 6;
            }
            case 9: {
                return 7;
            }
            default: {
                return index;
            }
        }
    }
    /**
     * This expands a folded wire value using the country as sent; values other than 5, 6 and 7 are
     * returned unchanged.
     */
    public static byte raceFromWire(byte index, byte country) {
        switch (index) {
            case 5: {
                if (country == 3) {
                    return 5;
                }
                return 6;
            }
            case 6: {
                if (country == 5) {
                    return 7;
                }
                return 8;
            }
            case 7: {
                return 9;
            }
            default: {
                return index;
            }
        }
    }
    /**
     * This maps 0-3 to 3, 2, 0, 1. professionFromWire is its inverse.
     */
    private final byte professionToWire(byte index) {
        switch (index) {
            case 0: {
                return 3;
            }
            case 1: {
                return 2;
            }
            case 2: {
                return 0;
            }
            case 3: {
                return 1;
            }
            default: {
                return index;
            }
        }
    }
    /**
     * This maps 0-3 to 2, 3, 1, 0, undoing professionToWire.
     */
    public static byte professionFromWire(byte index) {
        switch (index) {
            case 0: {
                return 2;
            }
            case 1: {
                return 3;
            }
            case 2: {
                return 1;
            }
            case 3: {
                return 0;
            }
            default: {
                return index;
            }
        }
    }
    /**
     * This permutes 1-9 for the wire; 0 and out-of-range values pass through. countryFromWire
     * undoes it.
     */
    private final byte countryToWire(byte index) {
        switch (index) {
            case 1: {
                return 7;
            }
            case 2: {
                return 1;
            }
            case 3: {
                return 2;
            }
            case 4: {
                return 8;
            }
            case 5: {
                return 3;
            }
            case 6: {
                return 9;
            }
            case 7: {
                return 5;
            }
            case 8: {
                return 4;
            }
            case 9: {
                return 6;
            }
            default: {
                return index;
            }
        }
    }
    /**
     * This undoes countryToWire.
     */
    public static byte countryFromWire(byte index) {
        switch (index) {
            case 1: {
                return 2;
            }
            case 2: {
                return 3;
            }
            case 3: {
                return 5;
            }
            case 4: {
                return 8;
            }
            case 5: {
                return 7;
            }
            case 6: {
                return 9;
            }
            case 7: {
                return 1;
            }
            case 8: {
                return 4;
            }
            case 9: {
                return 6;
            }
            default: {
                return index;
            }
        }
    }
    /**
     * Message 103 asks for the selected unit's record by its id, using the absolute index
     * cursor + scrollOffset. readUnitRecord handles the reply.
     */
    private final void sendUnitInfo() {
        GameCanvas.waiting = true;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeShort(103);
            // The unit id follows the two-byte message code as the varint bytes from
            // VarintCodec.encodeInt.
            out.write(VarintCodec.encodeInt(GameCanvas.units[GameCanvas.cursor + GameCanvas.scrollOffset].id));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        MessageDispatcher.forward(buffer.toByteArray());
        GameCanvas.lastRequestTime = System.currentTimeMillis();
    }
    /**
     * Sends message 111 with the race, country, gender and profession bytes, the six stats, the 19
     * skill levels and the 33 perk flags, followed by the name in writeUTF's format. Everything
     * before the name takes 2 + 4 + 6 + 19 + 33 = 64 bytes.
     */
    private final void sendNewCharacter() {
        GameCanvas.waiting = true;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeShort(111);
            // Indexes go out through the client-to-wire mappings: raceToWire, countryToWire and
            // professionToWire. readUnitRecord applies raceFromWire, countryFromWire and
            // professionFromWire on the way back.
            out.writeByte(this.raceToWire(GameCanvas.raceIndex));
            // countryToWire and countryFromWire are inverse permutations of 1-9, for example 1 -> 7
            // -> 1 and 5 -> 3 -> 5.
            out.writeByte(this.countryToWire(GameCanvas.countryIndex));
            out.writeByte(GameCanvas.variant);
            // professionToWire and professionFromWire are inverse permutations of 0-3: 0 -> 3 -> 0,
            // 1 -> 2 -> 1, 2 -> 0 -> 2, 3 -> 1 -> 3.
            out.writeByte(this.professionToWire(GameCanvas.category));
            out.writeByte(GameCanvas.stats[0]);
            out.writeByte(GameCanvas.stats[1]);
            out.writeByte(GameCanvas.stats[2]);
            out.writeByte(GameCanvas.stats[3]);
            out.writeByte(GameCanvas.stats[4]);
            out.writeByte(GameCanvas.stats[5]);
            for (byte i = 0; i < 19; ++i) {
                out.writeByte(GameCanvas.skills[i]);
            }
            for (byte i = 0; i < 33; ++i) {
                out.writeByte(GameCanvas.perks[i]);
            }
            out.writeUTF(ServerConfig.characterName);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        MessageDispatcher.forward(buffer.toByteArray());
        GameCanvas.lastRequestTime = System.currentTimeMillis();
    }
    /**
     * Message 112 carries the unit id stored when the unit was opened. readRemoveUnitRecord
     * handles the reply.
     */
    private final void sendRemoveUnit() {
        GameCanvas.waiting = true;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeShort(112);
            // As in sendUnitInfo, the id goes out as VarintCodec bytes after the message code.
            out.write(VarintCodec.encodeInt(GameCanvas.openedUnitId));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        MessageDispatcher.forward(buffer.toByteArray());
        GameCanvas.lastRequestTime = System.currentTimeMillis();
    }
    /**
     * Reads the reply to message 103 into the unit at cursor + scrollOffset: a status byte of 0,
     * then the name, race, country, gender, profession, level and the stat, skill and perk bytes.
     * If every decoded index fits its table, it opens screen 11 in portrait view with cursor made
     * absolute. Otherwise the screen does not change, although the unit keeps the values read.
     */
    public static void readUnitRecord(DataInputStream stream) {
        try {
            if (stream.readByte() == 0) {
                GameCanvas.units[GameCanvas.cursor + GameCanvas.scrollOffset].name = stream.readUTF();
                GameCanvas.units[GameCanvas.cursor + GameCanvas.scrollOffset].race = stream.readByte();
                GameCanvas.units[GameCanvas.cursor + GameCanvas.scrollOffset].country = stream.readByte();
                GameCanvas.units[GameCanvas.cursor + GameCanvas.scrollOffset].gender = stream.readByte();
                // The profession is unmapped as it is read, while race and country wait until both
                // have been read.
                GameCanvas.units[GameCanvas.cursor + GameCanvas.scrollOffset].profession = professionFromWire(stream.readByte());
                GameCanvas.units[GameCanvas.cursor + GameCanvas.scrollOffset].level = stream.readByte();
                for (byte i = 0; i < 6; ++i) {
                    GameCanvas.units[GameCanvas.cursor + GameCanvas.scrollOffset].stats[i] = stream.readByte();
                }
                for (byte i = 0; i < 19; ++i) {
                    GameCanvas.units[GameCanvas.cursor + GameCanvas.scrollOffset].skills[i] = stream.readByte();
                }
                for (byte i = 0; i < 33; ++i) {
                    GameCanvas.units[GameCanvas.cursor + GameCanvas.scrollOffset].perks[i] = stream.readByte();
                }
                // The race is unfolded before the country is unmapped, because
                // raceFromWire tells the folded races apart by the country as sent:
                // raceFromWire(5, 3) is 5 and any other second argument gives 6.
                // raceFromWire(6, 5) is 7, otherwise 8. 7 becomes 9.
                GameCanvas.units[GameCanvas.cursor + GameCanvas.scrollOffset].race = raceFromWire(GameCanvas.units[GameCanvas.cursor + GameCanvas.scrollOffset].race, GameCanvas.units[GameCanvas.cursor + GameCanvas.scrollOffset].country);
                GameCanvas.units[GameCanvas.cursor + GameCanvas.scrollOffset].country = countryFromWire(GameCanvas.units[GameCanvas.cursor + GameCanvas.scrollOffset].country);
                SaveData unit = GameCanvas.units[GameCanvas.cursor + GameCanvas.scrollOffset];
                // The five checks cover every later table lookup in paint: the nationality,
                // country, profession and gender labels and the 20 portraits.
                if (isIndexInRange(unit.race, GameStrings.nationalities.length)
                        && isIndexInRange(unit.country, GameStrings.countries.length)
                        && isIndexInRange(unit.profession, GameStrings.professions.length)
                        && isIndexInRange(unit.gender, GameStrings.genders.length)
                        && isIndexInRange(unit.race * 2 + unit.gender, 20)) {
                    GameCanvas.openedUnitId = unit.id;
                    GameCanvas.screen = 11;
                    // cursor becomes the absolute unit index, which screen 11 and
                    // readRemoveUnitRecord use.
                    GameCanvas.cursor += GameCanvas.scrollOffset;
                    // itemCount 0 is replaced the first time paint draws the text view at
                    // listScroll 0.
                    GameCanvas.itemCount = 0;
                    GameCanvas.listScroll = 0;
                    GameCanvas.portraitView = true;
                    GameCanvas.confirmMode = false;
                }
            }
        } catch (IOException ex) {
        }
        // The request clock restarts on every call, whatever the reply contained.
        GameCanvas.lastRequestTime = System.currentTimeMillis();
    }
    /**
     * The bounds check that readUnitRecord applies before any decoded index is used.
     */
    private static boolean isIndexInRange(int index, int length) {
        return index >= 0 && index < length;
    }
    /**
     * Handles the reply to message 111. Status 0 adds the new unit at the end of units, built from
     * the creation state, and status 45 shows screen 16. Any other status changes nothing.
     */
    public static void readNewUnitRecord(DataInputStream stream) {
        byte[] bytes = new byte[5];
        try {
            byte type = stream.readByte();
            if (type == 0) {
                // Exactly five bytes are read, and readVarint32 decodes the id from the start of
                // them.
                stream.readFully(bytes);
                int id = VarintCodec.readVarint32(bytes, 0);
                // units is replaced by a copy one element longer, keeping the existing order with
                // the new unit last.
                SaveData[] old = GameCanvas.units;
                GameCanvas.units = new SaveData[old.length + 1];
                for (byte i = 0; i < old.length; ++i) {
                    GameCanvas.units[i] = old[i];
                }
                GameCanvas.units[old.length] = new SaveData();
                // The server-assigned id is the one later sent by sendUnitInfo.
                GameCanvas.units[old.length].id = id;
                GameCanvas.units[old.length].name = ServerConfig.characterName;
                // The unit stores the client-side indexes, not the wire values that were sent.
                GameCanvas.units[old.length].race = GameCanvas.raceIndex;
                GameCanvas.units[old.length].country = GameCanvas.countryIndex;
                GameCanvas.units[old.length].gender = GameCanvas.variant;
                GameCanvas.units[old.length].profession = GameCanvas.category;
                GameCanvas.units[old.length].level = 1;
                for (byte i = 0; i < 6; ++i) {
                    GameCanvas.units[old.length].stats[i] = GameCanvas.stats[i];
                }
                for (byte i = 0; i < 19; ++i) {
                    GameCanvas.units[old.length].skills[i] = GameCanvas.skills[i];
                }
                for (byte i = 0; i < 33; ++i) {
                    GameCanvas.units[old.length].perks[i] = GameCanvas.perks[i];
                }
                // Clearing the creation state makes the next creation start from fresh starting
                // values.
                GameCanvas.stats = null;
                GameCanvas.skills = null;
                GameCanvas.perks = null;
                // Screen 10 shows a message, and any key then goes to the main menu.
                GameCanvas.screen = 10;
                return;
            }
            if (type == 45) {                
                GameCanvas.screen = 16;
            }
        } catch (IOException ex) {
        }
    }
    /**
     * Handles the reply to message 112. Status 0 drops units[cursor], where cursor is the absolute
     * index set by readUnitRecord, and returns to the unit list at the top. For example, removing
     * index 2 of 5 keeps 0 and 1 in place and moves 3 and 4 down to 2 and 3.
     */
    public static void readRemoveUnitRecord(DataInputStream stream) {
        try {
            if (stream.readByte() == 0) {
                SaveData[] old = GameCanvas.units;
                GameCanvas.units = new SaveData[old.length - 1];
                int i;
                for (i = 0; i < GameCanvas.cursor; ++i) {
                    GameCanvas.units[i] = old[i];
                }
                for (i = GameCanvas.cursor + 1; i < old.length; ++i) {
                    GameCanvas.units[i - 1] = old[i];
                }
                // The confirmation closes now that the unit is gone.
                GameCanvas.confirmMode = false;
                GameCanvas.screen = 5;
                GameCanvas.cursor = 0;
                if (GameCanvas.units.length > 5) {
                    GameCanvas.itemCount = 5;
                } else {
                    GameCanvas.itemCount = (byte) GameCanvas.units.length;
                }
                GameCanvas.scrollOffset = 0;
            }
        } catch (IOException ex) {
        }
    }
    /**
     * Replaces the server list with the count and the name and address pairs read from the stream.
     * It saves them under the same record keys that screen 3 loads, then opens the server list at
     * the top.
     */
    public static void readHostList(DataInputStream stream) {
        byte n = 0;
        try {
            n = stream.readByte();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // A negative count byte is treated as 0, which leaves an empty list.
        if (n < 0) {
            n = 0;
        }
        // The array is sized before any entry is read, and it is trimmed if reading stops early.
        ServerConfig.servers = new KeyValue[n];
        // The count is saved before the entries. A read failure below empties it, so a partial
        // list is never reloaded and the next load falls back to the default server.
        ScreenUtil.saveByte("hostNum", n);
        byte i;
        for (i = 0; i < n; ++i) {
            ServerConfig.servers[i] = new KeyValue();
            try {
                ServerConfig.servers[i].key = stream.readUTF();
                ServerConfig.servers[i].value = stream.readUTF();
            } catch (IOException ex2) {
                ex2.printStackTrace();
                ScreenUtil.saveRecord("hostNum", new byte[0]);
                // The in-memory list keeps only the entries read in full.
                KeyValue[] read = new KeyValue[i];
                System.arraycopy(ServerConfig.servers, 0, read, 0, i);
                ServerConfig.servers = read;
                break;
            }
            // Each entry is saved only after both of its strings have been read.
            ScreenUtil.saveString("HOST_NAME" + i, ServerConfig.servers[i].key);
            ScreenUtil.saveString("HOST_IP" + i, ServerConfig.servers[i].value);
        }
        GameCanvas.screen = 14;
        GameCanvas.cursor = 0;
        // The window is five rows, or the list length when that is shorter.
        if (ServerConfig.servers.length > 5) {
            GameCanvas.itemCount = 5;
        } else {
            GameCanvas.itemCount = (byte) ServerConfig.servers.length;
        }
        GameCanvas.scrollOffset = 0;
    }
}
