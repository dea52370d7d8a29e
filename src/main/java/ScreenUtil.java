/*
 * Static helpers for drawing a 176x208 screen from one sprite sheet, and for storing small values
 * in record stores, one store per key. Every sprite draw clips to the target rectangle and draws
 * the whole sheet offset by the source corner, so only the region at (sx, sy) of size w by h
 * shows. The drawing helpers leave the clip narrowed, which is why the text and line drawing reset
 * it to the full screen first. saveRecord deletes and recreates a store so the value is always
 * record 1. The readers open record 1 and return null or false when anything fails.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ScreenUtil {
	public static Font font = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Loaded once when the class initialises; loadImage returns null if the resource can't be
	 * loaded.
	 */
	public final static Image spriteSheet = ScreenUtil.loadImage("/p.png");

	/**
	 * Width in pixels of the loading bar's fill, advanced by each drawLoadingScreen call.
	 */
	public static byte progress = 0;

	public final static Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public final static void drawLoadingScreen(Graphics g) {
		drawSprite(g, 26, 110, 0 , 38, 20, 10); // left cap
		drawTiledSprite(g, 46,  110, 82, 10, 5, 38, 10, 10); // tiled middle
		drawSprite(g, 128, 110, 8, 38, 20, 10); // right cap
		// Steps of 6 give 6, 12, …, 108, 114; at 114 the next call resets to 0, so the fill never
		// exceeds 114 pixels.
		if (progress >= 112) {
			progress = 0;
		} else {
			progress += 6;
		}
		g.setClip(0, 0, 176, 208);
		g.setColor(0xff93);
		g.fillRect(29, 113, progress, 5);
		g.setColor(0xffffff);
	}

	public final static void drawSprite(Graphics g, int x, int y, int sx, int sy,
			int w, int h) {
		// Example: drawSprite(g, 26, 110, 0, 38, 20, 10) clips to x 26 to 46 and y 110 to 120 and
		// draws the sheet at (26, 72), which shows sheet pixels (0, 38) to (20, 48).
		g.setClip(x, y, w, h);
		g
				.drawImage(spriteSheet, x - sx, y - sy,
						Graphics.LEFT | Graphics.TOP);
	}

	public final static void drawTiledSprite(Graphics g, int x, int y, int width,
			int height, int sx, int sy, int w, int h) {
		// Tiles the w by h region across a width by height area, and cuts the last column and row
		// down to what is left.
		int x1 = x + width;
		int y1 = y + height;
		// start one tile to the left so the first step lands on x
		int xx = x - w;
		int yy = y;
		while (true) {
			xx += w;
			// Trace for the loading bar (x=46, width=82, w=10): x1=128, columns start at 46, 56,
			// …, 126, the last one clipped to 2 px wide, and 136 wraps to the next row.
			if (xx > x1) {
				xx = x;
				yy += h;
			}
			// A row that starts exactly at y1 is still visited but gets a clip height of 0, so it
			// draws nothing.
			if (yy > y1)
				break;
			int ww = w;
			int hh = h;
			if (xx > x1 - w) {
				ww = x1 - xx;
			}
			if (yy > y1 - h) {
				hh = y1 - yy;
			}
			g.setClip(xx, yy, ww, hh);
			g.drawImage(spriteSheet, xx - sx, yy - sy,
					Graphics.LEFT | Graphics.TOP);
		}
	}

	public final static void drawText(Graphics g, String text, int x, int y) {
		g.setClip(0, 0, 176, 208);
		g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
	}

	public final static void drawHeader(Graphics g, String label) {
		drawSprite(g, 32, 6, 44, 88, 30, 30); // left
		drawTiledSprite(g, 62, 6, 53, 30, 52, 88, 20, 30); // middle
		drawSprite(g, 115, 6, 62, 88, 30, 30); // right

		drawText(g, label, 63, 14);
	}

	public final static void drawMenuButtons(Graphics g) {
		drawTiledSprite(g, 25, 50, 125, 123, 0, 55, 15, 15); // background

		drawSprite(g, 22, 43, 0, 83, 26, 10);
		drawSprite(g, 129, 43, 0, 73, 26, 10);
		drawTiledSprite(g, 48, 49, 83, 4, 27, 84, 8, 4);
		drawTiledSprite(g, 23, 53, 4, 123, 37, 85, 4, 6); // left
		drawTiledSprite(g, 151, 53, 4, 123, 41, 85, 4, 6); // right

		drawSprite(g, 23, 172, 27, 73, 11, 3);
		drawTiledSprite(g, 30, 172, 117, 3, 27, 88, 8, 3);
		drawSprite(g, 143, 172, 27, 78, 11, 3); // right
	}

	/**
	 * Draws a vertical sprite strip on the right, then two framed areas whose edges are each drawn
	 * as a pair of adjacent dark and light lines.
	 */
	public final static void drawPanelFrame(Graphics g) {
		drawSprite(g, 144, 39, 29, 38, 16, 30);
		drawTiledSprite(g, 144, 69, 16, 34, 29, 40, 16, 20);
		drawSprite(g, 144, 103, 29, 42, 16, 30);
		drawSprite(g, 145, 43, 20, 30, 12, 8);
		drawSprite(g, 145, 122, 20, 22, 12, 8);
		g.setClip(0, 0, 176, 208);
		g.setColor(0x2c3a3b);
		g.drawLine(18, 39, 142, 39);
		g.setColor(0x88929a);
		g.drawLine(18, 40, 142, 40);
		g.setColor(0x151b21);
		g.drawLine(18, 40, 18, 132);
		g.setColor(0x6f8088);
		g.drawLine(19, 40, 19, 132);
		g.setColor(0x151b21);
		g.drawLine(142, 40, 142, 132);
		g.setColor(0x6f8088);
		g.drawLine(141, 40, 141, 132);
		g.setColor(0x2c3a3b);
		g.drawLine(18, 130, 142, 130);
		g.setColor(0x88929a);
		g.drawLine(18, 131, 142, 131);

		drawTiledSprite(g, 10, 135, 156, 29, 0, 55, 15, 15); // background
		g.setClip(0, 0, 176, 208);
		g.setColor(0x2c3a3b);
		g.drawLine(9, 134, 167, 134);
		g.setColor(0x88929a);
		g.drawLine(9, 135, 167, 135);
		g.setColor(0x151b21);
		g.drawLine(9, 135, 9, 165);
		g.setColor(0x6f8088);
		g.drawLine(10, 135, 10, 165);
		g.setColor(0x151b21);
		g.drawLine(167, 135, 167, 165);
		g.setColor(0x6f8088);
		g.drawLine(166, 135, 166, 165);
		g.setColor(0x2c3a3b);
		g.drawLine(9, 164, 167, 164);
		g.setColor(0x88929a);
		g.drawLine(9, 165, 167, 165);
	}

	public final static void drawDialog(Graphics g, String msg) {
		// top bar
		drawSprite(g, 36, 10, 0, 83, 26, 10);
		drawSprite(g, 113, 10, 0, 73, 26, 10);

		drawSprite(g, 41, 20, 51, 21, 33, 19); // left
		drawSprite(g, 106, 20, 61, 21, 31, 19); // right
		drawTiledSprite(g, 74, 20, 32, 21, 55, 21, 16, 18); // middle

		drawTiledSprite(g, 62, 16, 51, 4, 27, 84, 8, 4);

		// left + right bar
		drawTiledSprite(g, 37, 20, 4, 19, 37, 85, 4, 6); // left
		drawTiledSprite(g, 135, 20, 4, 19, 41, 85, 4, 6); // right

		// bottom bar
		drawSprite(g, 37, 37, 27, 73, 11, 3);
		drawTiledSprite(g, 44, 37, 83, 3, 27, 88, 8, 3); // middle
		drawSprite(g, 127, 37, 27, 78, 11, 3); // right

		// text
		drawText(g, msg, 60, 23);
	}

	/**
	 * Adds a framed content area and a scrollbar frame with up and down arrow sprites to the plain
	 * dialog.
	 */
	public final static void drawDialogWithFrame(Graphics g, String msg) {
		drawDialog(g, msg);
		// dialog
		g.setClip(0, 0, 176, 208);
		g.setColor(0x2c3a3b);
		g.drawLine(31, 56, 146, 56);
		g.setColor(0x88929a);
		g.drawLine(31, 57, 146, 57);
		g.setColor(0x151b21);
		g.drawLine(31, 57, 31, 164);
		g.setColor(0x6f8088);
		g.drawLine(32, 57, 32, 164);
		g.setColor(0x151b21);
		g.drawLine(134, 57, 134, 164);
		g.setColor(0x6f8088);
		g.drawLine(133, 57, 133, 164);
		g.setColor(0x2c3a3b);
		g.drawLine(31, 162, 146, 162);
		g.setColor(0x88929a);
		g.drawLine(31, 163, 146, 163);

		// scrollbar frame
		g.setColor(0x2c3a3b);
		g.drawLine(136, 56, 149, 56);
		g.setColor(0x88929a);
		g.drawLine(136, 57, 149, 57);
		g.setColor(0x151b21);
		g.drawLine(136, 57, 136, 163);
		g.setColor(0x6f8088);
		g.drawLine(135, 57, 135, 163);
		g.setColor(0x151b21);
		g.drawLine(149, 57, 149, 163);
		g.setColor(0x6f8088);
		g.drawLine(148, 57, 148, 163);
		g.setColor(0x2c3a3b);
		g.drawLine(136, 162, 149, 162);
		g.setColor(0x88929a);
		g.drawLine(136, 163, 149, 163);

		// scrollbar
		g.setColor(0x88929b);
		g.drawRect(137, 68, 9, 84);

		// arrows
		drawSprite(g, 136, 58, 20, 30, 12, 8);
		drawSprite(g, 136, 155, 20, 22, 12, 8);
	}

	public final static void drawPanel(Graphics g) {

		// top bar
		drawSprite(g, 22, 43, 0, 83, 26, 10);
		drawSprite(g, 127, 43, 0, 73, 26, 10);

		drawTiledSprite(g, 27, 53, 122, 117, 0, 55, 16, 16);

		drawTiledSprite(g, 48, 49, 79, 4, 27, 84, 8, 4);
		// left + right bar
		drawTiledSprite(g, 23, 53, 4, 119, 37, 85, 4, 6); // left
		drawTiledSprite(g, 149, 53, 4, 119, 41, 85, 4, 6); // right

		// bottom bar
		drawSprite(g, 23, 170, 27, 73, 11, 3);
		drawTiledSprite(g, 30, 170, 111, 3, 27, 88, 8, 3); // middle
		drawSprite(g, 141, 170, 27, 78, 11, 3); // right
	}

	/**
	 * True only when the store's first record exists and its first byte is 1; a missing record
	 * raises an exception that is caught, which gives false.
	 */
	public final static boolean readFlag(String name) {
		try {
			return readRecordBytes(name)[0] == 1;
		} catch (Exception e) {
		}
		return false;
	}

	public final static byte[] readRecordBytes(String name) {
		byte[] data = null;
		RecordStore rs = null;
		try {
			// Opening with create set to true means reading a missing key leaves an empty store
			// behind; getRecord(1) then throws and null is returned.
			rs = RecordStore.openRecordStore(name, true);
			data = rs.getRecord(1);
			rs.closeRecordStore();
		} catch (Exception e) {
			// rs is still null if opening failed; the resulting exception is absorbed by the inner
			// catch.
			try {
				rs.closeRecordStore();
			} catch (Exception e1) {
			}
		}
		return data;
	}
	
	public final static String readRecordString(String name) {
		String data = null;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			// Expects record 1 to hold a writeUTF string, as written by saveString.
			DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			data = inputStream.readUTF();
			rs.closeRecordStore();
		} catch (Exception e) {
			try {
				rs.closeRecordStore();
			} catch (Exception e1) {
			}
		}
		return data;
	}

	public final static void saveFlag(String name, boolean value) {
		saveRecord(name, new byte[] { (byte) (value ? 1 : 0) });
	}

	public final static void saveByte(String name, byte value) {
		saveRecord(name, new byte[] { value });
	}
	
	public final static void saveString(String name, String value) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeUTF(value);
		} catch (IOException e ) {
			e.printStackTrace();
		}
		// If writeUTF failed, whatever bytes it had written are still saved.
		saveRecord(name, baos.toByteArray());
	}

	public final static void saveRecord(String name, byte[] data) {
		try {
			// Deleting first makes the new data record 1 of a fresh store; a failed delete, as
			// when the store doesn't exist yet, is ignored.
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				rs.closeRecordStore();
			} catch (Exception e1) {
			}
		}
	}
}
