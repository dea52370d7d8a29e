/*
 * Full-screen canvas that draws /logo.png at the top-left corner; a load failure leaves logoImage
 * null. pauseBriefly blocks the calling thread for two seconds, and releaseLogo drops the image
 * reference.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas {
	private Image logoImage;

	public SplashCanvas() {
		try {
			logoImage = Image.createImage("/logo.png");
		} catch (Exception e) {
		}
	}

	public void paint(Graphics g) {
		g.drawImage(logoImage, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	public void pauseBriefly() {
		try {
			Thread.sleep(2000L);
		} catch (Exception e) {
		}
	}

	public void releaseLogo() {
		logoImage = null;
	}
}
