import java.util.Stack;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps the lcdui Graphics of one paint: colour, text in a box, frames, and a stack that saves
 * and restores the colour, font and clip.
 */
public final class Painter {

	public Graphics graphics;
	private Stack saved = new Stack();

	public Painter(Graphics graphics) {
		this.graphics = graphics;
	}

	public final void setColor(int color) {
		graphics.setColor(color);
	}

	/**
	 * Two entries are pushed, the state array and then the font; restore pops them in reverse, so
	 * every save needs exactly one restore.
	 */
	public final void save() {
		saved.push(new int[] { graphics.getColor(), graphics.getClipX(), graphics.getClipY(),
				graphics.getClipWidth(), graphics.getClipHeight() });
		saved.push(graphics.getFont());
	}

	public final void restore() {
		// A restore with nothing saved does nothing.
		if (saved.empty())
			return;
		graphics.setFont((Font) saved.pop());
		int[] s = (int[]) saved.pop();
		graphics.setColor(s[0]);
		graphics.setClip(s[1], s[2], s[3], s[4]);
	}

	public final void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	public final void drawImage(Image image, int x, int y, int anchor) {
		graphics.drawImage(image, x, y, anchor);
	}

	/**
	 * A highlight box: filled with fill, outlined with border; rounded corners of the given
	 * radius; outline only when hollow.
	 */
	public final void drawFrame(int fill, int border, int x, int y, int width, int height, int radius, boolean hollow) {
		if (!hollow) {
			graphics.setColor(fill);
			graphics.fillRoundRect(x, y, width, height, radius, radius);
		}
		graphics.setColor(border);
		// lcdui outlines cover width + 1 by height + 1 pixels, so the minus one keeps the border
		// inside the filled box.
		graphics.drawRoundRect(x, y, width - 1, height - 1, radius, radius);
	}

	/**
	 * Draws text in the box: hAlign 1 left, 2 centre, 3 right; vAlign 1 top, 2 middle, 3 bottom.
	 * With clip the text is cut at the box.
	 */
	public final void drawText(String text, int x, int y, int width, int height, int hAlign, int vAlign, boolean clip) {
		if (text == null)
			return;
		Font font = graphics.getFont();
		int tx = x;
		int tw = font.stringWidth(text);
		if (hAlign == 2)
			tx = x + (width - tw) / 2;
		else if (hAlign == 3)
			tx = x + width - tw;
		int ty = y;
		if (vAlign == 2)
			ty = y + (height - font.getHeight()) / 2;
		else if (vAlign == 3)
			ty = y + height - font.getHeight();
		if (clip) {
			save();
			// clipRect only narrows the current clip, and restore puts the earlier clip back.
			graphics.clipRect(x, y, width, height);
		}
		graphics.drawString(text, tx, ty, Graphics.TOP | Graphics.LEFT);
		if (clip)
			restore();
	}
}
