import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The splash canvas shown while the browser starts: the logo, the welcome line, the stage of the
 * start and a tip.
 */
public final class Browser extends Canvas {

	public boolean appNameEmpty;
	public boolean ready;
	private int stage;
	private Image logo;

	public Browser(WebClient app) {
		// Set before the canvas is made current, so the first paint already covers the whole
		// screen.
		setFullScreenMode(true);
		logo = AppUtils.loadImage("25");
		app.display.setCurrent(this);
	}

	/** Shows the given stage (1 configuration loaded) and paints it at once. */
	public final void initStage(int stage) {
		this.stage = stage;
		repaint();
		serviceRepaints();
	}

	protected final void paint(Graphics g) {
		String[] t = WebClient.startupTexts;
		int w = getWidth(), h = getHeight();
		Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setColor(0xffffff);
		g.fillRect(0, 0, w, h);
		int y = h / 3;
		if (logo != null) {
			g.drawImage(logo, w / 2, y, Graphics.HCENTER | Graphics.BOTTOM);
		}
		g.setFont(f);
		g.setColor(0x2a303f);
		int line = f.getHeight() + 2;
		g.drawString(t[9].trim(), w / 2, y + line, Graphics.HCENTER | Graphics.TOP);
		// Stage 0 shows text 0; every later stage shows text 6.
		String step = t[stage == 0 ? 0 : 6].trim();
		g.drawString(step, w / 2, y + 2 * line, Graphics.HCENTER | Graphics.TOP);
		// A bar of the stages and a tip that changes with each start.
		g.drawRect(w / 6, y + 3 * line + 4, w * 2 / 3, 6);
		// The bar fills in thirds and is full from stage 2 on. For example, w = 240 gives a
		// 160-pixel bar; stage 0 fills 53 pixels and stage 1 fills 106.
		g.fillRect(w / 6, y + 3 * line + 4, w * 2 / 3 * Math.min(stage + 1, 3) / 3, 6);
		// Picks texts 12 to 16 by the clock second, so startupTexts needs at least 17 entries. A
		// later repaint may show another tip.
		String tip = t[12 + (int) (System.currentTimeMillis() / 1000 % 5)];
		char[][] lines = AppUtils.wrapText(tip, w - 8, f);
		for (int i = 0; i < lines.length; i++)
			g.drawChars(lines[i], 0, lines[i].length, w / 2, h - (lines.length - i) * line - 4,
					Graphics.HCENTER | Graphics.TOP);
	}
}
