/*
 * Connects the model to the view. A game-over event from the model stops the game screen and shows
 * the records, with that work moved onto Swing's thread. Pressing start in the view shows the game
 * screen and adds a key handler that turns arrow keys into model moves. The new-game screen is
 * shown last, after both listeners are in place.
 */
package syberel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

public class TetrisController {

	private TetrisModel model;
	private TetrisView view;
	private GameOverListener game_over_listener;
	
	/**
	 * Receives the model's "gameOver" event, which arrives on the timer thread rather than on
	 * Swing's thread.
	 */
	class GameOverListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			System.out.println("game over!! aeeee");
			// The model fires from its timer, so the windows change on Swing's own thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					view.stopGame();
					view.showRecords(true);
				}
			});
		}
	}
	
	public TetrisController(TetrisModel m, TetrisView v) {
		model = m;
		view = v;
		
		game_over_listener = new GameOverListener();
		model.addPropertyChangeListener(game_over_listener);
		
		view.addNewStartListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				view.showGame();
				
				view.addKeyListener(new KeyListener() {

					@Override
					public void keyTyped(KeyEvent e) {
					}

					@Override
					public void keyPressed(KeyEvent e) {
						// Left and right shift the piece one column, up turns it clockwise, and
						// down drops it to its landing row; any other key is ignored.
						if (e.getKeyCode() == KeyEvent.VK_LEFT) {
							model.moveToLeft();
						} else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
							model.moveToRight();
						} else if (e.getKeyCode() == KeyEvent.VK_UP) {
							model.rotate();
						} else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
							model.fall();
						}
					}

					@Override
					public void keyReleased(KeyEvent e) {
					}
				});
				
			}
		});
		
		view.showNewGame();
	}
}
