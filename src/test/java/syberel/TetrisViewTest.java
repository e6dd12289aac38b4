package syberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JSpinner;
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

	@Before
	public void setUp() {
		model = new TetrisModel();
		view = new TetrisView(model);
		new TetrisController(model, view);
	}

	@After
	public void tearDown() {
		view.stopGame();
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}

	private static String title(Window w) {
		if (w instanceof Frame) {
			return ((Frame) w).getTitle();
		}
		return (w instanceof Dialog) ? ((Dialog) w).getTitle() : null;
	}

	static Window window(String title) throws InterruptedException {
		for (int i = 0; i < 250; ++i) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && title.equals(title(w))) {
					return w;
				}
			}
			Thread.sleep(20);
		}
		fail("no window " + title);
		return null;
	}

	static boolean showing(String title) {
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && title.equals(title(w))) {
				return true;
			}
		}
		return false;
	}

	static <T extends Component> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		Component[] children = (c instanceof JMenu) ? ((JMenu) c).getMenuComponents() : c.getComponents();
		for (Component child : children) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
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
		assertEquals(6 * 30 + 1, fields.get(0).getWidth());
		assertEquals(7 * 30 + 1, fields.get(0).getHeight());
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
		assertEquals(100L, timeout.get(model));
	}
}
