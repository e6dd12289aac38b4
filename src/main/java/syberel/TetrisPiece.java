/*
 * Describes one tetromino as a 4 by 4 boolean grid, with a color and a position on the board.
 * Shapes are built from a type id and turned by rebuilding the grid. After each turn the shape is
 * shifted until it touches row 0 and column 0, and calcSize measures its bounding box from that
 * corner. The model moves a piece by changing top and left and reads its cells through get.
 */
package syberel;

import java.util.Random;

public class TetrisPiece {
	private final int PIECE_SIZE = 4;	
	
	private Random rand = new Random();
	private int top, left;
	/**
	 * Height and width of the shape's bounding box, valid only after the shape has been shifted to
	 * the top-left corner.
	 */
	private int real_height;
	private int real_width;
	private boolean [][] field = new boolean [PIECE_SIZE][PIECE_SIZE];
	/**
	 * Type id plus one, so colors 1 to 7 stay above 0, the value that means empty.
	 */
	private int color;
	
	private void drawRandomPiece() {
		int curx = 0, cury = 0;
		for (int i = 0; i < PIECE_SIZE; ++i) {
			field[cury][curx] = true;
			
			if (i == PIECE_SIZE - 1) {
				break;
			}
			
			int dx, dy;
			do {
				dx = rand.nextInt(3) - 1;
				dy = rand.nextInt(3) - 1;
			} while (!((dx * dy == 0) && (curx + dx >= 0) && (cury + dy >= 0) && (field[cury + dy][curx + dx] == false)));
			
			curx += dx;
			cury += dy;
		}
	}
	
	private void drawNotRandomPiece(int type_id) {
		color = type_id + 1;
		
		switch (type_id) {
		case 0:
			field[0][3] = 
					field[0][2] = 
					field[0][1] = 
					field[0][0] = true;
			break;
		case 1:
			field[1][2] = 
					field[1][1] = 
					field[1][0] = 
					field[0][0] = true;
			break;
		case 2:
			field[1][1] = 
					field[1][2] = 
					field[1][0] = 
					field[0][2] = true;
			break;
		case 3:
			field[1][0] = 
					field[0][1] = 
					field[1][1] = 
					field[0][0] = true;
			break;
		case 4:
			field[1][1] = 
					field[1][0] = 
					field[0][2] = 
					field[0][1] = true;
			break;
		case 5:
			field[1][2] = 
					field[1][1] = 
					field[1][0] = 
					field[0][1] = true;
			break;
		case 6:
			field[1][2] = 
					field[1][1] = 
					field[0][0] = 
					field[0][1] = true;
			break;
		}
	}
	
	/**
	 * Moves empty rows off the top and then empty columns off the left, until row 0 and column 0
	 * each hold a cell.
	 */
	void clean() {
		for (;;) {
			boolean exists = false;
			for (int i = 0; i < PIECE_SIZE; ++i) {
				if (field[0][i]) {
					exists = true;
					break;
				}
			}
			if (exists) {
				int i = 1;
				while (true) {
					exists = false;
					for (i = 0; i < PIECE_SIZE; ++i) {
						if (field[i][0]) {
							exists = true;
							break;
						}
					}
					if (!exists) {
						for (i = 1; i < PIECE_SIZE; ++i) {
							for (int j = 0; j < PIECE_SIZE; ++j) {
								field[j][i - 1] = field[j][i];
							}
						}
						for (int j = 0; j < PIECE_SIZE; ++j) {
							field[j][PIECE_SIZE - 1] = false;
						}
					} else {
						break;
					}
				}
				break;
			} else {
				for (int i = 1; i < PIECE_SIZE; ++i) {
					for (int j = 0; j < PIECE_SIZE; ++j) {
						field[i - 1][j] = field[i][j];
					}
				}	
				for (int j = 0; j < PIECE_SIZE; ++j) {
					field[PIECE_SIZE - 1][j] = false;
				}
			}
		}
		calcSize();
	}
	
	/**
	 * Cell (i, j) takes (3 - j, i). A flat piece in row 0 becomes column 3, and clean then moves
	 * it to column 0, giving height 4 and width 1.
	 */
	void rotateClockwise() {
		boolean [][] copy_field = new boolean [PIECE_SIZE][PIECE_SIZE];
		for (int i = 0; i < PIECE_SIZE; ++i) {
			for (int j = 0; j < PIECE_SIZE; ++j) {
				copy_field[i][j] = field[PIECE_SIZE - j - 1][i];
			}
		}
		field = copy_field;
		clean();
	}
	void rotateCounterClockwise() {
		boolean [][] copy_field = new boolean [PIECE_SIZE][PIECE_SIZE];
		for (int i = 0; i < PIECE_SIZE; ++i) {
			for (int j = 0; j < PIECE_SIZE; ++j) {
				copy_field[i][j] = field[j][PIECE_SIZE - i - 1];
			}
		}
		field = copy_field;
		clean();
	}
	
	/**
	 * Counts rows from the top until the first empty one, and columns from the left in the same
	 * way; this works because a shifted tetromino has no empty row or column inside its box.
	 */
	void calcSize() {
		real_height = PIECE_SIZE;
		for (int i = 0; i < PIECE_SIZE; ++i) {
			boolean exists = false;
			for (int j = 0; j < PIECE_SIZE; ++j) {
				if (field[i][j]) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				real_height = i;
				break;
			}
		}
		real_width = PIECE_SIZE;
		for (int i = 0; i < PIECE_SIZE; ++i) {
			boolean exists = false;
			for (int j = 0; j < PIECE_SIZE; ++j) {
				if (field[j][i]) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				real_width = i;
				break;
			}
		}
	}
	
	/**
	 * A negative type or rotation count is replaced by a random one.
	 */
	public TetrisPiece(int type_id, int rotate_count) {
		if (type_id < 0) {
			type_id = rand.nextInt(7);
		}
		if (rotate_count < 0) {
			rotate_count = rand.nextInt(4);
		}
		drawNotRandomPiece(type_id);
		for (int i = 0; i < rotate_count; ++i) {
			rotateClockwise();
		}
		calcSize();
	}
	
	/**
	 * A column outside the grid reads as empty; rows are not checked.
	 */
	public int get(int i, int j) {
		if (j < 0 || j >= PIECE_SIZE) {
			return 0;
		}
		return field[i][j] ? color : 0;
	}
	
	/**
	 * Sets an absolute position, not an offset.
	 */
	public void move(int top, int left) {
		this.top = top;
		this.left = left;
	}
	
	public void fall() {
		top++;
	}
	
	public void up() {
		top--;
	}
	
	public void toLeft() {
		left--;
	}
	public void toRight() {
		left++;
	}
	
	public int getWidth() {
		return real_width;
	}
	public int getHeight() {
		return real_height;
	}
	public int getTop() {
		return top;
	}
	public int getLeft() {
		return left;
	}
	public int getColor() {
		return color;
	}
	public void setColor(int color) {
		this.color = color;
	}
}
