package syberel;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * Paints a grid of 30 px cells: 0 is empty, 1 to 7 a piece colour, -1 the landing marker.
 */
public class TetrisField extends JComponent {
	private static final int CELL = 30;
	private static final Color[] COLORS = {Color.CYAN, Color.BLUE, Color.ORANGE, Color.YELLOW,
			Color.GREEN, Color.MAGENTA, Color.RED};

	private int width, height;
	// Set by the view's update timer, rows first; null until the first update.
	public int [][] new_field;

	public TetrisField(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	protected void paintComponent(Graphics g) {
		int [][] cells = new_field;
		for (int i = 0; i < height; ++i) {
			for (int j = 0; j < width; ++j) {
				int value = (cells == null) ? 0 : cells[i][j];
				if (value > 0) {
					g.setColor(COLORS[value - 1]);
				} else if (value < 0) {
					g.setColor(Color.LIGHT_GRAY);
				} else {
					g.setColor(Color.WHITE);
				}
				g.fillRect(j * CELL, i * CELL, CELL, CELL);
				g.setColor(Color.GRAY);
				g.drawRect(j * CELL, i * CELL, CELL, CELL);
			}
		}
	}
}
