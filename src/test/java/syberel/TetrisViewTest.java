/*
 * Drives the real Swing windows built from TetrisModel, TetrisView and TetrisController. Windows
 * are found by polling Window.getWindows for a showing title or a label text. Buttons, spinners
 * and labels are found by walking the component tree, including JMenu popups. Clicks and key
 * presses run on the event thread through invokeAndWait. The records.txt resource is saved before
 * each test and written back after it. The quit test installs a security manager, so that
 * System.exit raises an exception the test can check instead of ending the run.
 */
package syberel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the windows as Tetris.main joins them; needs a display (xvfb-run).
 */
public class TetrisViewTest {
	private TetrisModel model;
	private TetrisView view;

	private Path records;
	private byte[] stored_records;

	@Before
	public void setUp() throws Exception {
		// the test class path's own small table, put back after each test
		records = Paths.get(ClassLoader.getSystemResource("records.txt").toURI());
		stored_records = Files.readAllBytes(records);
		model = new TetrisModel();
		view = new TetrisView(model);
		new TetrisController(model, view);
	}

	@After
	public void tearDown() throws Exception {
		Files.write(records, stored_records);
		// Stops any running game timer, and disposes every window so the next test's lookups see
		// only its own windows.
		view.stopGame();
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}

	/**
	 * Window has no title of its own; only Frame and Dialog carry one.
	 */
	private static String title(Window w) {
		if (w instanceof Frame) {
			return ((Frame) w).getTitle();
		}
		return (w instanceof Dialog) ? ((Dialog) w).getTitle() : null;
	}

	// A showing window with this title, or with a label of this text, such as a dialog's message.
	static Window showing(String text) {
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && (text.equals(title(w)) || hasLabel(w, text))) {
				return w;
			}
		}
		return null;
	}

	static Window window(String text) throws InterruptedException {
		// Windows appear asynchronously, so this polls up to 500 times 20 ms, about 10 s, before
		// failing.
		for (int i = 0; i < 500 && showing(text) == null; ++i) {
			Thread.sleep(20);
		}
		if (showing(text) == null) {
			fail("no window " + text);
		}
		return showing(text);
	}

	static <T extends Component> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// A JMenu keeps its items in a popup that getComponents does not return, so
		// getMenuComponents is used to reach items such as Records.
		Component[] children = (c instanceof JMenu) ? ((JMenu) c).getMenuComponents() : c.getComponents();
		for (Component child : children) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				// The search is depth-first in component order, and startGame and names depend on
				// that order.
				found.addAll(all((Container) child, type));
			}
		}
		return found;
	}

	static AbstractButton button(Container c, String text) {
		for (AbstractButton b : all(c, AbstractButton.class)) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		fail("no button " + text);
		return null;
	}

	static boolean hasLabel(Container c, String text) {
		for (JLabel l : all(c, JLabel.class)) {
			if (text.equals(l.getText())) {
				return true;
			}
		}
		return false;
	}

	static void click(AbstractButton b) throws Exception {
		// doClick runs on the event thread, and the call waits until its listeners have finished.
		SwingUtilities.invokeAndWait(b::doClick);
	}

	static boolean hasPiece(int [][] cells) {
		for (int [] row : cells) {
			for (int cell : row) {
				if (cell > 0) {
					return true;
				}
			}
		}
		return false;
	}

	// Sets the New game spinners (height, width, speed), clicks Start game and returns the game window.
	private Window startGame(int height, int width, int speed) throws Exception {
		// The order of the spinners found in the tree is taken to be height, width, then speed.
		Window new_game = window("New game");
		List<JSpinner> spinners = all(new_game, JSpinner.class);
		spinners.get(0).setValue(height);
		spinners.get(1).setValue(width);
		spinners.get(2).setValue(speed);
		click(button(new_game, "Start game"));
		return window("Tetris");
	}

	@Test(timeout = 20000)
	public void startShowsTheChosenField() throws Exception {
		Window new_game = window("New game");
		assertEquals(3, all(new_game, JSpinner.class).size());
		assertTrue(hasLabel(new_game, "speed:"));
		button(new_game, "Quit game");

		Window game = startGame(7, 6, 900);
		assertTrue(!new_game.isShowing());
		assertTrue(hasLabel(game, "score: 0") && hasLabel(game, "level: 1"));
		button(game, "Game");
		button(game, "Help");
		List<TetrisField> fields = all(game, TetrisField.class);
		// Each cell is 30 px, and drawRect paints its right and bottom edges one pixel past the
		// cell. Six columns therefore need 181 px.
		assertEquals(6 * 30 + 1, fields.get(0).getWidth());
		assertEquals(7 * 30 + 1, fields.get(0).getHeight());
		// Polls up to 250 times 20 ms until the first field shows a piece cell.
		for (int i = 0; i < 250 && !(fields.get(0).new_field != null && hasPiece(fields.get(0).new_field)); ++i) {
			Thread.sleep(20);
		}
		assertEquals(7, fields.get(0).new_field.length);
		assertEquals(6, fields.get(0).new_field[0].length);
		assertTrue(hasPiece(fields.get(0).new_field));
		assertTrue(hasPiece(fields.get(1).new_field));
		// a tick is (1000 - speed) ms
		Field timeout = TetrisModel.class.getDeclaredField("timeout");
		timeout.setAccessible(true);
		// Speed 900 gives ticks of 1000 - 900 = 100 ms.
		assertEquals(100L, timeout.get(model));
	}

	// Plays a 5 x 5 game at the top speed with the score set to 400 until it is over.
	private Window playToGameOver() throws Exception {
		startGame(5, 5, 900);
		Field score = TetrisModel.class.getDeclaredField("score");
		score.setAccessible(true);
		// The score is set while the game runs, so the game over entry is 400 whatever is actually
		// cleared.
		score.set(model, 400);
		return window("Your name");
	}

	// The names in the Records window, top down.
	private static List<String> names(Window w) {
		List<String> names = new ArrayList<String>();
		List<JLabel> labels = all(w, JLabel.class);
		// Skips the first four labels and then takes every third one, which is the name column in
		// the table's label order.
		for (int i = 4; i < labels.size(); i += 3) {
			names.add(labels.get(i).getText());
		}
		return names;
	}

	@Test(timeout = 30000)
	public void gameOverAsksTheNameAndStoresTheScore() throws Exception {
		Window ask = playToGameOver();
		assertNull(showing("Tetris"));
		SwingUtilities.invokeAndWait(() -> all(ask, JTextField.class).get(0).setText("zed"));
		click(button(ask, "OK"));
		Window table = window("Records");
		// 400 ties with gus and goes after him; jon drops out of the top ten
		assertEquals(Arrays.asList("ann", "bob", "cid", "dan", "eve", "fay", "gus", "zed", "hal", "ivy"), names(table));
		List<String> lines = Files.readAllLines(records);
		// The file holds a count line followed by ten name and score pairs: 1 + 2 * 10 = 21 lines.
		assertEquals(21, lines.size());
		// Index 13 = 1 + 2 * 6 is the seventh name, gus, and zed follows him with the same score.
		assertEquals(Arrays.asList("gus", "400", "zed", "400", "hal"), lines.subList(13, 18));
		click(button(table, "Close"));
		window("New game");

		// a table with room takes a score that beats no one as its last entry
		Files.write(records, Arrays.asList("1", "ann", "1000"));
		Window again = playToGameOver();
		SwingUtilities.invokeAndWait(() -> all(again, JTextField.class).get(0).setText("amy"));
		click(button(again, "OK"));
		assertEquals(Arrays.asList("ann", "amy"), names(window("Records")));
		assertEquals(Arrays.asList("2", "ann", "1000", "amy", "400"), Files.readAllLines(records));
	}

	@Test(timeout = 30000)
	public void cancelledNameInsertsNothing() throws Exception {
		click(button(playToGameOver(), "Cancel"));
		Window table = window("Records");
		assertEquals(Arrays.asList("ann", "bob", "cid", "dan", "eve", "fay", "gus", "hal", "ivy", "jon"), names(table));
		// Cancelling leaves the file identical byte for byte.
		assertArrayEquals(stored_records, Files.readAllBytes(records));
	}

	@Test(timeout = 20000)
	public void recordsMenuShowsTheTableWithoutAsking() throws Exception {
		Window game = startGame(20, 10, 300);
		click(button(game, "Records"));
		Window table = window("Records");
		assertNull(showing("Your name"));
		assertEquals(10, names(table).size());
		click(button(table, "Close"));
		assertTrue(!table.isShowing() && game.isShowing());
		assertArrayEquals(stored_records, Files.readAllBytes(records));
	}

	// The leftmost column of the falling piece, once it has left row 0: a piece is only centred
	// after the next one is chosen.
	private int pieceLeft() throws InterruptedException {
		int [][] cells = model.getCurrentField();
		// Waits up to 5 s until a piece cell shows and row 0 is empty. The -1 landing cells are
		// never counted, because only values > 0 are.
		for (int i = 0; i < 250 && !(hasPiece(cells) && !hasPiece(new int [][] {cells[0]})); ++i) {
			Thread.sleep(20);
			cells = model.getCurrentField();
		}
		// Scans columns from the left and returns the first one holding a piece cell, or -1 if
		// there is none.
		for (int j = 0; j < cells[0].length; ++j) {
			for (int [] row : cells) {
				if (row[j] > 0) {
					return j;
				}
			}
		}
		return -1;
	}

	private void pressLeft(Window game) throws Exception {
		// Calls the window's key listeners directly, so no keyboard focus is needed.
		KeyEvent left = new KeyEvent(game, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
		SwingUtilities.invokeAndWait(() -> {
			for (KeyListener l : game.getKeyListeners()) {
				l.keyPressed(left);
			}
		});
	}

	@Test(timeout = 20000)
	public void newGameMenuStartsAFreshGameWithKeys() throws Exception {
		Window game = startGame(20, 10, 900);
		int left = pieceLeft();
		pressLeft(game);
		assertEquals(left - 1, pieceLeft());

		click(button(game, "New game"));
		assertTrue(!game.isShowing());
		window("New game");
		int [][] stopped = model.getCurrentField();
		Thread.sleep(300);
		// At 100 ms ticks, an unchanged field over 300 ms shows that the old game has stopped.
		assertArrayEquals(stopped, model.getCurrentField());
		Window again = startGame(20, 10, 900);
		left = pieceLeft();
		pressLeft(again);
		assertEquals(left - 1, pieceLeft());
	}

	private static volatile boolean quitting;

	/**
	 * SecurityException from checkExit reaches the caller wrapped in InvocationTargetException;
	 * its message "exit 0" shows the status that was requested.
	 */
	private static void assertExits(Runnable action) throws Exception {
		quitting = true;
		try {
			SwingUtilities.invokeAndWait(action);
			fail("no exit");
		} catch (InvocationTargetException e) {
			assertEquals("exit 0", e.getCause().getMessage());
		} finally {
			// Cleared in finally, so exits outside assertExits are not turned into exceptions.
			quitting = false;
		}
	}

	@Test(timeout = 20000)
	@SuppressWarnings("removal")
	public void quitEndsTheProgram() throws Exception {
		// turns System.exit within assertExits into an exception, so the test run goes on; frames
		// also ask checkExit when they are set to exit on close
		System.setSecurityManager(new SecurityManager() {
			// Allows every other permission, so the installed manager blocks nothing but the exits
			// checked below.
			@Override
			public void checkPermission(Permission p) {
			}

			@Override
			public void checkExit(int status) {
				if (quitting) {
					throw new SecurityException("exit " + status);
				}
			}
		});
		try {
			AbstractButton quit = button(window("New game"), "Quit game");
			assertExits(quit::doClick);
			Window game = startGame(20, 10, 300);
			AbstractButton menu_quit = button(game, "Quit");
			assertExits(menu_quit::doClick);
			// Closing the game frame must also exit with status 0.
			assertExits(() -> game.dispatchEvent(new WindowEvent(game, WindowEvent.WINDOW_CLOSING)));
		} finally {
			System.setSecurityManager(null);
		}
	}
}
