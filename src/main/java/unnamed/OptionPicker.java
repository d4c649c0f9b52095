package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Sets the colour of each option from a palette of the 216 web-safe colours (red, green and blue
 * each one of 00 33 66 99 CC FF). Arrows or 2 4 6 8 move the cursor, FIRE or 5 or a tap picks the
 * colour, * and # step through the options; Back calls onDone.
 */
public abstract class OptionPicker extends Canvas implements CommandListener {

	private final int columns;
	private final int rows;
	private final Option[] options;
	private final Command backCommand = new Command(Messages.get("back"), Command.BACK, 99);
	private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/** The option being set. */
	private int current;
	/** The palette index under the cursor, row by row. */
	private int cursor;

	public OptionPicker(final int columns, final int rows, final Option[] options) {
		this.columns = columns;
		this.rows = rows;
		this.options = options;
		addCommand(backCommand);
		setCommandListener(this);
	}

	public abstract void onDone();

	public final void commandAction(final Command c, final Displayable d) {
		if (c == backCommand) {
			onDone();
		}
	}

	/** The palette's colour at an index: blue changes first, then green, then red. */
	private static int paletteColor(final int index) {
		return (index / 36 % 6 * 0x33) << 16 | (index / 6 % 6 * 0x33) << 8 | index % 6 * 0x33;
	}

	private int headerHeight() {
		return font.getHeight() + 4;
	}

	private int cellWidth() {
		return getWidth() / columns;
	}

	private int cellHeight() {
		return (getHeight() - headerHeight()) / rows;
	}

	protected final void paint(final Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		// the option's name and, beside it, its colour
		final int header = headerHeight();
		g.setColor(options[current].value);
		g.fillRect(getWidth() - 2 * header, 1, 2 * header - 2, header - 3);
		g.setColor(0);
		g.drawRect(getWidth() - 2 * header, 1, 2 * header - 2, header - 3);
		g.setFont(font);
		g.drawString(Messages.get(options[current].name), 2, 2, Graphics.TOP | Graphics.LEFT);
		final int w = cellWidth();
		final int h = cellHeight();
		for (int i = 0; i < columns * rows; i++) {
			g.setColor(paletteColor(i));
			g.fillRect(i % columns * w, header + i / columns * h, w, h);
		}
		// a black and a white frame show on every colour
		final int x = cursor % columns * w;
		final int y = header + cursor / columns * h;
		g.setColor(0);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(0xFFFFFF);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	protected final void keyPressed(final int keyCode) {
		int action = getGameAction(keyCode);
		// 2 4 6 8 and 5 act as the arrows and FIRE on every device
		switch (keyCode) {
		case Canvas.KEY_NUM2:
			action = Canvas.UP;
			break;
		case Canvas.KEY_NUM4:
			action = Canvas.LEFT;
			break;
		case Canvas.KEY_NUM5:
			action = Canvas.FIRE;
			break;
		case Canvas.KEY_NUM6:
			action = Canvas.RIGHT;
			break;
		case Canvas.KEY_NUM8:
			action = Canvas.DOWN;
			break;
		case Canvas.KEY_STAR:
			current = (current + options.length - 1) % options.length;
			action = 0;
			break;
		case Canvas.KEY_POUND:
			current = (current + 1) % options.length;
			action = 0;
			break;
		}
		// the cursor wraps around the palette
		final int count = columns * rows;
		switch (action) {
		case Canvas.UP:
			cursor = (cursor + count - columns) % count;
			break;
		case Canvas.DOWN:
			cursor = (cursor + columns) % count;
			break;
		case Canvas.LEFT:
			cursor = (cursor + count - 1) % count;
			break;
		case Canvas.RIGHT:
			cursor = (cursor + 1) % count;
			break;
		case Canvas.FIRE:
			options[current].value = paletteColor(cursor);
			break;
		}
		repaint();
	}

	protected final void keyRepeated(final int keyCode) {
		keyPressed(keyCode);
	}

	protected final void pointerPressed(final int x, final int y) {
		final int col = x / cellWidth();
		final int row = (y - headerHeight()) / cellHeight();
		if (y >= headerHeight() && col < columns && row < rows) {
			cursor = row * columns + col;
			options[current].value = paletteColor(cursor);
			repaint();
		}
	}
}
