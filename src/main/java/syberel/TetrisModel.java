/*
 * Runs a Tetris game on a grid of cell colors, with a falling piece, a next piece, a score and a
 * level, driven by a timer. createGame must run first, because it sizes the grid and makes the
 * timer. startGame then schedules a tick that spawns pieces, lowers them, locks them and clears
 * full rows, while the key methods move the falling piece between ticks. Game over is reported to
 * listeners as a "gameOver" property change, and the timer is then cancelled.
 */
package syberel;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Timer;
import java.util.TimerTask;

import syberel.exceptions.TetrisModelException;
import syberel.exceptions.TetrisModelSizeException;
import syberel.exceptions.TetrisModelTimeoutException;

public class TetrisModel {
	public final static int WIDTH_MIN = 5;
	public final static int HEIGHT_MIN = 5;
	public final static int TIMEOUT_MIN = 100;


	private int width, height;
	private long timeout;
	
	// (0,0) is a top left corner, first coordinates is +y, not +x
	
	private int [][] field;
	private TetrisPiece falling_piece;
	private TetrisPiece next_piece;
	private Timer timer;
	/**
	 * next_level is the score that raises the level; it starts at 500 and doubles on each
	 * level-up.
	 */
	private int score, next_level, level_number;

		/**
		 * One game tick; the owner passed in is the model whose monitor it locks, so it runs one
		 * at a time with the synchronized key methods.
		 */
		private class ActionForTimeout extends TimerTask {
			private TetrisModel model;
			public ActionForTimeout(TetrisModel owner) {
				super();
				model = owner;
			}
			
		    public void run() {
		    	// Keys and the view use the same piece and field, so they wait for the tick.
		    	synchronized (model) {
			    	turn++;
		    	
			    	printField();
		    	
			    	if (next_piece == null) {
			    		createNewNextPiece();
			    	}
		    	
			    	if (falling_piece == null) {
			    		falling_piece = next_piece;
		    		
			    		createNewNextPiece();
		    		
			    		// Spawns at the top row, centred: with width 10 and a piece 4 wide, left
			    		// is (10 - 4) / 2 = 3.
			    		falling_piece.move(0, (model.width - falling_piece.getWidth()) / 2);
			    		// A new piece that already overlaps the stack ends the game.
			    		if (!canDraw(falling_piece)) {
			    			firePropertyChange();
			    			stopGame();
			    		}
			    	} else {
			    		falling_piece.fall();
		    		
			    		// When a step down collides, the piece goes back up one row and is written
			    		// into the field, and the next tick spawns a new piece.
			    		if (!canDraw(falling_piece)) {
			    			falling_piece.up();
			    			draw(falling_piece);
			    			falling_piece = null;
		    			
			    			int count = 0;
			    			// Scans from the bottom row up. After a full row is removed, the rows
			    			// above shift down one and row 0 is emptied, and i is left unchanged
			    			// so the row that moved into place is tested too.
			    			for (int i = height - 1; i >= 0;) {
			    				boolean destroy = true;
			    				for (int j = 0; j < width; ++j) {
			    					if (field[i][j] == 0) {
			    						destroy = false;
			    						break;
			    					}
			    				}
			    				if (destroy) {
			    					++count;
			    					for (int k = i - 1; k >= 0; --k) {
			    						for (int j = 0; j < width; ++j) {
			    							field[k + 1][j] = field[k][j];
			    						}
			    					}
			    					for (int j = 0; j < width; ++j) {
				    					field[0][j] = 0;
				    				}
			    				} else {
			    					--i;
			    				}
			    			}
			    			// Four rows at once score 1000 and fewer score 100 each, so two rows
			    			// give 200.
			    			if (count == 4) {
			    				score += 1000;
			    			} else {
			    				if (count > 0) {
			    					score += count * 100;
			    				}
			    			}
			    			if (score >= next_level) {
			    				++level_number; 
			    				// The tick period shrinks as the level rises: level 2 gives 1000 /
			    				// 2 = 500 ms and level 3 gives 333 ms.
			    				timeout = 1000 / level_number;
			    				// Cancelling does not stop this run; the new timer's first tick waits for it
			    				// to finish.
			    				timer.cancel();
			    				timer = new Timer();
			    				timer.scheduleAtFixedRate(new ActionForTimeout(model), 0, timeout);
			    				next_level *= 2;
			    			}
			    		}
			    	}
		    	}
		    }
		}
		
	// picks the piece that can complete the fewest lines, least recently used first

	private void createNewNextPiece() {
		System.err.println("find next piece");
		
		next_piece = new TetrisPiece(turn % 7, turn % 4);
		
		// For each of the seven types, tries all four turns at every start column, drops the test
		// piece from row 0 to the lowest row it reaches, and records the most rows it would fill;
		// columns where it does not fit at row 0 are skipped.
		int [] can_give_points = new int[7];
		for (int i = 0; i < 7; ++i) {
			for (int j = 0; j < 4; ++j) {
				TetrisPiece test_piece = new TetrisPiece(i, j);
				for (int k = 0; k < width; ++k) {
					test_piece.move(0, k);
					if (canDraw(test_piece)) {
						while (canDraw(test_piece)) {
							test_piece.fall();
						}
						test_piece.up();
						
						int cur_points = 0;
						
						for (int t = 0; t < test_piece.getHeight(); ++t) {
							boolean full_line = true;
							for (int w = 0; w < width; ++w) {
								if (field[test_piece.getTop() + t][w] == 0 && 
										test_piece.get(t, w - test_piece.getLeft()) == 0) {
									full_line = false;
									break;
								}
							}
							if (full_line) {
								++cur_points;
							}
						}
						if (cur_points > can_give_points[i]) {
							can_give_points[i] = cur_points;
						}
					}
				}
			}
			System.err.println(can_give_points[i]);
		}
		
		int min_value = can_give_points[0];
		for (int i = 1; i < 7; ++i) {
			if (can_give_points[i] < min_value) {
				min_value = can_give_points[i];
			}
		}
		
		System.err.println("min_value = " + min_value);
		
		int target_piece = -1;
		// Among the types tied at the minimum, the one last used on the earliest turn wins; when
		// turns are equal, the lower type index is kept.
		for (int i = 0; i < 7; ++i) {
			if (can_give_points[i] == min_value) {
				if (target_piece == -1 || last_piece_usage[target_piece] > last_piece_usage[i]) {
					target_piece = i;
				}
			}
		}
		
		last_piece_usage[target_piece] = turn;
		next_piece = new TetrisPiece(target_piece, -1);
	}
	
	public synchronized void moveToLeft() {
		if (falling_piece != null) {
			falling_piece.toLeft();
			if (!canDraw(falling_piece)) {
				falling_piece.toRight();
			}
		}
	}
	
	public synchronized void moveToRight() {
		if (falling_piece != null) {
			falling_piece.toRight();
			if (!canDraw(falling_piece)) {
				falling_piece.toLeft();
			}
		}
	}
	
	public synchronized void rotate() {
		if (falling_piece == null) {
			return;
		}
		
		int cur_left = falling_piece.getLeft();
		falling_piece.rotateClockwise();
		// Pushes the rotated piece back inside the right edge before the overlap test; an undone
		// turn also undoes the push.
		while (falling_piece.getLeft() + falling_piece.getWidth() > width) {
			falling_piece.toLeft();
		}
		if (!canDraw(falling_piece)) {
			falling_piece.rotateCounterClockwise();
			falling_piece.move(falling_piece.getTop(), cur_left);
		}
	}
	
	/**
	 * Drops the piece to the lowest row where it fits; it is locked on a later tick, when its next
	 * step down collides.
	 */
	public synchronized void fall() {
		if (falling_piece == null) {
			return;
		}
		
		falling_piece.fall();
		while (canDraw(falling_piece)) {
			falling_piece.fall();
		}
		falling_piece.up();
	}
	
	private PropertyChangeSupport game_over_support = new PropertyChangeSupport(this);
	
	private int [] last_piece_usage;
	private int turn;
	
	/**
	 * Validates before changing any state, so a rejected call leaves the previous game intact.
	 * Every field is reset here, which a new game needs because a cancelled Timer cannot schedule
	 * again. The timer runs as a daemon thread.
	 */
	public void createGame(int width, int height, long timeout) throws TetrisModelException {
		if (timeout < TIMEOUT_MIN) {
			throw new TetrisModelTimeoutException(TIMEOUT_MIN);
		}
		
		if (width < WIDTH_MIN || height < HEIGHT_MIN) {
			throw new TetrisModelSizeException(WIDTH_MIN, HEIGHT_MIN);
		}
		
		this.timeout = timeout;
		this.width = width;
		this.height = height;
		field = new int [height][width];
		falling_piece = null;
		next_piece = null;
		score = 0;
		next_level = 500;
		level_number = 1;
		
		timer = new Timer(true);
		turn = 0;
		last_piece_usage = new int[7];
	}
	
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		game_over_support.addPropertyChangeListener(listener);
	}
	
	private void firePropertyChange() {
		// The old and new values differ, so PropertyChangeSupport delivers this event on every
		// call.
		game_over_support.firePropertyChange("gameOver", 0, 1);
	}
	
	public void startGame() {
		timer.scheduleAtFixedRate(new ActionForTimeout(this), 0, timeout);
	}
	
	public void stopGame() {
		timer.cancel();
	}
	
	/**
	 * A piece fits when its bounding box lies inside the grid and no cell is filled in both. Field
	 * cells and piece colors are 0 when empty and positive otherwise, so a positive product means
	 * an overlap.
	 */
	public boolean canDraw(TetrisPiece piece) {
		if (piece.getTop() < 0) {
			return false;
		}
		if (piece.getLeft() < 0) {
			return false;
		}
		if (piece.getTop() + piece.getHeight() > height) {
			return false;
		}
		if (piece.getLeft() + piece.getWidth() > width) {
			return false;
		}
		for (int i = 0; i < piece.getHeight(); ++i) {
			for (int j = 0; j < piece.getWidth(); ++j) {
				if (field[piece.getTop() + i][piece.getLeft() + j] * piece.get(i, j) > 0) { 
					return false;
				}
			}
		}
		return true;
	}
	
	public void draw(TetrisPiece piece) {
		for (int i = 0; i < piece.getHeight(); ++i) {
			for (int j = 0; j < piece.getWidth(); ++j) {
				if (piece.get(i, j) > 0) {
					int row = piece.getTop() + i; 
					int col = piece.getLeft() + j;
					if (row >= 0 && col >= 0) {
						field[row][col] = piece.get(i, j);
					}
				}
			}
		}
	}
	
	public synchronized int [][] getCurrentField() {
		int [][] result = new int [height][width];
		for (int i = 0; i < height; ++i) {
			System.arraycopy(field[i], 0, result[i], 0, width);
		}
		
		if (falling_piece != null) {
			// mark where the falling piece would land with -1
			
			int cur_top = falling_piece.getTop();
			// Drops the real piece to find its landing row and paints that spot with -1, then
			// lifts the piece back to its row. The piece's own colors are painted last, so they
			// win wherever the two overlap.
			while (canDraw(falling_piece)) {
				falling_piece.fall();
			}
			falling_piece.up();
			
			for (int i = 0; i < falling_piece.getHeight(); ++i) {
				for (int j = 0; j < falling_piece.getWidth(); ++j) {
					if (falling_piece.get(i, j) > 0) {
						int row = falling_piece.getTop() + i; 
						int col = falling_piece.getLeft() + j;
						if (row >= 0 && col >= 0) {
							result[row][col] = -1;
						}
					}
				}
			}			
			
			while (falling_piece.getTop() > cur_top) {
				falling_piece.up();
			}
			
			for (int i = 0; i < falling_piece.getHeight(); ++i) {
				for (int j = 0; j < falling_piece.getWidth(); ++j) {
					if (falling_piece.get(i, j) > 0) {
						int row = falling_piece.getTop() + i; 
						int col = falling_piece.getLeft() + j;
						if (row >= 0 && col >= 0) {
							result[row][col] = falling_piece.get(i, j);
						}
						
					}
				}
			}
		}
		return result;
	}
	
	public synchronized int [][] getNextPiece() {
		int [][] res = new int [4][4];
		if (next_piece == null) {
			return res;
		}
		// Centres small pieces in the 4 by 4 preview: a 2 by 2 piece lands in rows and columns 1
		// and 2, and a 1 by 4 piece moves down to row 1. An all-zero grid is returned before the
		// first piece exists.
		int top_shift = (next_piece.getHeight() < 3) ? 1 : 0;
		int left_shift = (next_piece.getWidth() < 3) ? 1 : 0;
		
		for (int i = 0; i < next_piece.getHeight(); ++i) {
			for (int j = 0; j < next_piece.getWidth(); ++j) {
				res[i + top_shift][j + left_shift] = next_piece.get(i, j);
			}
		}
		return res;
	}
	
	public void printField() {
		System.err.println("--- field: ---");
	}
	
	public int getScore() {
		return score;
	}
	
	public int getLevel() {
		return level_number;
	}
}
