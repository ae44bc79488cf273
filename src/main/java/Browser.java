import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The splash canvas shown while the browser starts.
 */
public final class Browser extends Canvas {

	public boolean appNameEmpty;
	public boolean ready;

	public Browser(WebClient app) {
	}

	public final void initStage(int stage) {
	}

	protected final void paint(Graphics g) {
	}
}
