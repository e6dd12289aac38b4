/*
 * Tests TetrisModel on a board that is six columns wide and eight rows high, rebuilt before each
 * test with a 1000 ms timeout. Private fields are read and written through reflection, so pieces
 * can be placed with draw, set as falling_piece, and the score and timeout checked directly.
 * Instead of waiting for the model's timer, tick builds the inner ActionForTimeout task and runs
 * it on the test thread, so each call advances the game by exactly one step. Most tests then check
 * piece positions or rows of the field array.
 */
package syberel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

import syberel.exceptions.TetrisModelSizeException;
import syberel.exceptions.TetrisModelTimeoutException;

public class TetrisModelTest {
	private TetrisModel model;

	@Before
	public void setUp() throws Exception {
		model = new TetrisModel();
		model.createGame(6, 8, 1000);
	}

	/**
	 * Looks fields up by exact name, so renaming a TetrisModel field makes these helpers throw
	 * NoSuchFieldException.
	 */
	private Object get(String name) throws Exception {
		Field f = TetrisModel.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(model);
	}

	private void set(String name, Object value) throws Exception {
		Field f = TetrisModel.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(model, value);
	}

	// Runs one tick of the model's own timer task.
	private void tick() throws Exception {
		for (Class<?> c : TetrisModel.class.getDeclaredClasses()) {
			if (c.getSimpleName().equals("ActionForTimeout")) {
				// The lookup expects a constructor with two TetrisModel parameters, and both get
				// the model under test. If no nested class has this name, tick does nothing at
				// all.
				Constructor<?> make = c.getDeclaredConstructor(TetrisModel.class, TetrisModel.class);
				make.setAccessible(true);
				((Runnable) make.newInstance(model, model)).run();
			}
		}
	}

	private static TetrisPiece piece(int type, int rotations, int top, int left) {
		TetrisPiece p = new TetrisPiece(type, rotations);
		// move sets an absolute position, with top as the row and left as the column, rather than
		// shifting by an offset.
		p.move(top, left);
		return p;
	}

	private TetrisPiece falling(int type, int rotations, int top, int left) throws Exception {
		TetrisPiece p = piece(type, rotations, top, left);
		set("falling_piece", p);
		return p;
	}

	private static int [][] cells(TetrisPiece p) {
		int [][] res = new int [4][4];
		for (int i = 0; i < 4; ++i) {
			for (int j = 0; j < 4; ++j) {
				// Copies the piece's 4 x 4 grid through get so that whole shapes can be compared
				// with assertArrayEquals.
				res[i][j] = p.get(i, j);
			}
		}
		return res;
	}

	@Test
	public void pieceTurnsClockwiseAndBack() {
		// J: X.. / XXX turns into XX / X. / X.
		TetrisPiece p = new TetrisPiece(1, 0);
		int [][] start = cells(p);
		p.rotateClockwise();
		// Type 1 fills its cells with 2, the type plus one, and the turned shape is packed into
		// the top-left corner.
		assertArrayEquals(new int [][] {{2, 2, 0, 0}, {2, 0, 0, 0}, {2, 0, 0, 0}, {0, 0, 0, 0}}, cells(p));
		assertEquals(2, p.getWidth());
		assertEquals(3, p.getHeight());
		p.rotateCounterClockwise();
		assertArrayEquals(start, cells(p));
	}

	@Test
	public void stepsStopAtWallsAndCells() throws Exception {
		// The O sits at rows 0-1, columns 0-1, so it blocks the T at column 2 from moving left.
		model.draw(piece(3, 0, 0, 0));
		// T: .X. / XXX
		TetrisPiece t = falling(5, 0, 0, 2);
		model.moveToLeft();
		assertEquals(2, t.getLeft());
		model.moveToRight();
		model.moveToRight();
		// The T is 3 wide, so on a 6 wide board its left edge stops at column 3.
		assertEquals(3, t.getLeft());

		// The T now starts at column 0, below the O, so only the left wall holds it there.
		t.move(4, 0);
		model.moveToLeft();
		assertEquals(0, t.getLeft());
	}

	@Test
	public void rotationIsPushedInsideOrUndone() throws Exception {
		TetrisPiece bar = falling(0, 1, 0, 5);
		// Laid flat, the bar is 4 wide and would overhang column 5, so it is pushed back to column
		// 6 - 4 = 2.
		model.rotate();
		assertEquals(4, bar.getWidth());
		assertEquals(2, bar.getLeft());

		// An O at rows 0-1, columns 3-4 blocks the flat bar, so the rotation from column 1 is
		// undone.
		model.draw(piece(3, 0, 0, 3));
		bar = falling(0, 1, 0, 1);
		model.rotate();
		assertEquals(1, bar.getWidth());
		assertEquals(4, bar.getHeight());
		// pushed from column 5 into the O, so it stays upright where it was
		bar = falling(0, 1, 0, 5);
		model.rotate();
		assertEquals(1, bar.getWidth());
		assertEquals(5, bar.getLeft());
	}

	/**
	 * Volatile so that the key thread sees the main thread clearing it and leaves its loop.
	 */
	private static volatile boolean steering;

	@Test(timeout = 30000)
	public void keysDuringTicksBreakNothing() throws Exception {
		// Left, Up and Right keep coming while the timer moves and lands pieces
		final Throwable [] error = new Throwable [1];
		// Each game is 5 wide and 50 high and runs 60 ticks. Exceptions on the key thread are
		// stored in error, because a throw there cannot fail the test by itself.
		for (int game = 0; game < 500 && error[0] == null; ++game) {
			model.createGame(5, 50, 1000);
			steering = true;
			Thread keys = new Thread(() -> {
				try {
					while (steering) {
						model.moveToLeft();
						model.rotate();
						model.moveToRight();
					}
				} catch (RuntimeException e) {
					error[0] = e;
				}
			});
			keys.start();
			for (int i = 0; i < 60; ++i) {
				tick();
			}
			steering = false;
			// Joined before the next createGame, so a key thread never acts on the following game.
			keys.join();
		}
		assertNull(error[0]);
	}

	@Test
	public void dropLandsOnTheStackAndIsMarked() throws Exception {
		// The O at rows 6-7, columns 0-1 supports the falling O at column 1. It should land at
		// rows 4-5, which is where the -1 marker cells appear.
		model.draw(piece(3, 0, 6, 0));
		TetrisPiece o = falling(3, 0, 0, 1);
		int [][] field = model.getCurrentField();
		assertArrayEquals(new int [] {0, 4, 4, 0, 0, 0}, field[0]);
		assertArrayEquals(new int [] {0, -1, -1, 0, 0, 0}, field[4]);
		assertArrayEquals(new int [] {4, 4, 0, 0, 0, 0}, field[6]);
		assertEquals(0, o.getTop());
		model.fall();
		assertEquals(4, o.getTop());
	}

	@Test
	public void tickSpawnsCentredAndLandsAtTheBottom() throws Exception {
		tick();
		TetrisPiece p = (TetrisPiece) get("falling_piece");
		assertEquals(0, p.getTop());
		assertEquals((6 - p.getWidth()) / 2, p.getLeft());
		tick();
		assertEquals(1, p.getTop());

		// With the piece placed on the bottom rows, the next tick cannot move it, so it lands and
		// falling_piece is cleared.
		p.move(8 - p.getHeight(), 0);
		tick();
		assertNull(get("falling_piece"));
		int [][] field = model.getCurrentField();
		assertTrue(field[7][0] > 0 || field[7][1] > 0);
	}

	@Test
	public void fullRowsClearAndScore() throws Exception {
		// row 7 misses columns 4 and 5, which the falling O fills; the O at rows 5-6 moves down
		model.draw(piece(0, 0, 7, 0));
		model.draw(piece(3, 0, 5, 0));
		falling(3, 0, 6, 4);
		set("score", 400);
		tick();
		// the level's new timer may spawn a piece at once: read the landed cells only
		model.stopGame();
		int [][] field = (int [][]) get("field");
		// Row 7 (1 1 1 1 4 4) is full and is removed, so the old rows 6 and 5 each move down one.
		assertArrayEquals(new int [] {4, 4, 0, 0, 4, 4}, field[7]);
		assertArrayEquals(new int [] {4, 4, 0, 0, 0, 0}, field[6]);
		assertArrayEquals(new int [] {0, 0, 0, 0, 0, 0}, field[5]);
		// One cleared row takes the score from 400 to 500, which brings level 2 and halves the
		// 1000 ms timeout.
		assertEquals(500, model.getScore());
		assertEquals(2, model.getLevel());
		assertEquals(500L, get("timeout"));
	}

	@Test
	public void fourRowsScoreAThousand() throws Exception {
		model.createGame(5, 8, 1000);
		// Flat bars fill columns 0-3 of rows 4-7. The upright bar at column 4 completes all four
		// rows in one landing.
		for (int i = 4; i < 8; ++i) {
			model.draw(piece(0, 0, i, 0));
		}
		falling(0, 1, 4, 4);
		tick();
		model.stopGame();
		// Four rows at once score 1000, not four times the 100 that a single row gave above.
		assertEquals(1000, model.getScore());
		assertArrayEquals(new int [] {0, 0, 0, 0, 0}, ((int [][]) get("field"))[7]);
	}

	@Test
	public void blockedSpawnEndsTheGame() throws Exception {
		final int [] heard = new int [1];
		model.addPropertyChangeListener(e -> ++heard[0]);
		// Row 0 is full across columns 0-5, so the next spawn is blocked and exactly one property
		// change is fired.
		model.draw(piece(0, 0, 0, 0));
		model.draw(piece(3, 0, 0, 4));
		tick();
		assertEquals(1, heard[0]);
	}

	@Test
	public void nextPieceCompletesTheFewestLines() throws Exception {
		// Row 5 of a 5 x 6 field lacks column 4: O and Z cannot fill it alone, the others can.
		model.createGame(5, 6, 1000);
		model.draw(piece(0, 0, 5, 0));
		tick();
		// O is taken first, then Z as the least recently used of the two
		assertEquals(4, ((TetrisPiece) get("falling_piece")).getColor());
		assertEquals(7, ((TetrisPiece) get("next_piece")).getColor());

		set("next_piece", new TetrisPiece(3, 0));
		// Unlike the packed piece grid, getNextPiece returns the O centred in its 4 x 4 grid.
		assertArrayEquals(new int [][] {{0, 0, 0, 0}, {0, 4, 4, 0}, {0, 4, 4, 0}, {0, 0, 0, 0}}, model.getNextPiece());
	}

	@Test
	public void createGameChecksTimeoutBeforeSize() throws Exception {
		try {
			// The size 4 x 4 is also invalid, yet the timeout error wins. This exception's text is
			// read with getString.
			model.createGame(4, 4, 99);
			fail();
		} catch (TetrisModelTimeoutException e) {
			assertEquals("Timeout must be >= 100", e.getString());
		}
		try {
			model.createGame(4, 10, 100);
			fail();
		} catch (TetrisModelSizeException e) {
			assertEquals("Height must be >= 5 and width must be >= 5", e.getMessage());
		}
		try {
			// A height of 4 fails even though the width of 10 is valid.
			model.createGame(10, 4, 100);
			fail();
		} catch (TetrisModelSizeException e) {
		}
	}
}
