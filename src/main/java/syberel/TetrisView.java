/*
 * Builds the Swing windows of a Tetris game around one shared TetrisModel: a setup window whose
 * spinners give the field width, height and speed, a game window that draws the model's field and
 * next piece, and a records window backed by a records.txt resource. The game window sizes itself
 * from the setup spinners, so the setup window must exist first. showGame starts the model and a
 * daemon timer that copies the model's state into the game window every 10 ms. stopGame hides
 * every window, cancels that timer and stops the model.
 */
package syberel;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import syberel.exceptions.TetrisModelException;

public class TetrisView {
	/**
	 * Shared by all windows; the records window also reads the final score from it.
	 */
	private TetrisModel model;
	
	private class TetrisViewNewGame extends JFrame {
		private JPanel panel = new JPanel();

		private JLabel lblHeight;
		private JLabel lblWidth;
		private JLabel lblSpeed;
		private JSpinner spnHeight;
		private JSpinner spnWidth;
		private JSpinner spnSpeed;
		private JButton btnStart;
		private JButton btnQuit;

		public TetrisViewNewGame () {
			// With a null layout, a component only shows at the size and place given by its
			// setBounds call.
			panel.setLayout(null);
			this.getContentPane().add(panel);
			
			lblHeight = new JLabel("height:");
			lblHeight.setBounds(10, 10, 100, 20);
			
			lblWidth = new JLabel("width:");
			lblWidth.setBounds(10, 40, 100, 20);
			
			lblSpeed = new JLabel("speed:");
			lblSpeed.setBounds(10, 70, 100, 20);
			
			spnHeight = new JSpinner();
			spnHeight.setBounds(100, 10, 50, 20);
			// Height defaults to 20 and runs from TetrisModel.HEIGHT_MIN to 50 in steps of 1;
			// width does the same from WIDTH_MIN with default 10.
			spnHeight.setModel(new SpinnerNumberModel(20, TetrisModel.HEIGHT_MIN, 50, 1));
			
			spnWidth = new JSpinner();
			spnWidth.setBounds(100, 40, 50, 20);
			spnWidth.setModel(new SpinnerNumberModel(10, TetrisModel.WIDTH_MIN, 50, 1));
			
			spnSpeed = new JSpinner();
			spnSpeed.setBounds(100, 70, 50, 20);
			// showGame passes 1000 minus this value to the model, so the default 300 gives 700 and
			// a higher speed gives a smaller number.
			spnSpeed.setModel(new SpinnerNumberModel(300, 100, 900, 25));
			
			btnStart = new JButton("Start game");
			btnStart.setBounds(10, 110, 165, 25);
			
			btnQuit = new JButton("Quit game");
			btnQuit.setBounds(10, 150, 165, 25);
			btnQuit.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e){
					System.exit(0);
				}
			});
			
			Container content = panel;
			content.add(lblHeight);
			content.add(spnHeight);
			
			content.add(lblWidth);
			content.add(spnWidth);
			
			content.add(lblSpeed);
			content.add(spnSpeed);
			
			content.add(btnStart);
			content.add(btnQuit);

			this.setTitle("New game");
			this.setSize(190, 220);
			this.setResizable(false);
			this.setLocationRelativeTo(null);
			this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		}
		
		public int getFieldWidth() {
			// The spinner models are built from int values, so getValue returns an Integer here.
			return (Integer)spnWidth.getValue();
		}
		
		public int getFieldHeight() {
			return (Integer)spnHeight.getValue();
		}
		
		public int getFieldSpeed() {
			return (Integer)spnSpeed.getValue();
		}
		
		public void addStartListener(ActionListener l) {
			btnStart.addActionListener(l);
		}
	}
	
	/**
	 * Each field cell is 30 pixels, and the window adds a column of six cells on the right for the
	 * next piece, score and level.
	 */
	private class TetrisViewGame extends JFrame {
		private JPanel panel = new JPanel();
		private JLabel lblScore;
		private JLabel lblLevel;
		private TetrisField fld;
		private TetrisField next_piece;
		private JMenuBar menu_bar;
		private JMenu menu_game;
		private JMenu menu_help;
		private JMenuItem menu_new;
		private JMenuItem menu_records;
		private JMenuItem menu_quit;
		private JMenuItem menu_about;

		public TetrisViewGame() {
			panel.setLayout(null);
			this.getContentPane().add(panel);
			
			// The field sits below the 20-pixel menu bar; for width 10 and height 20 it is 301 by
			// 601 pixels, the extra pixel fitting the last grid line.
			fld = new TetrisField(winNewGame.getFieldWidth(), winNewGame.getFieldHeight());
			fld.setBounds(0, 20, winNewGame.getFieldWidth() * 30 + 1, winNewGame.getFieldHeight() * 30 + 1);
			
			next_piece = new TetrisField(4, 4);
			// The 4 by 4 preview starts one cell right of the field, at x = 330 for width 10.
			next_piece.setBounds(winNewGame.getFieldWidth() * 30 + 30, 50, 30 * 4 + 1, 30 * 4 + 1);
			
			lblScore = new JLabel("score: 0");
			lblScore.setBounds(winNewGame.getFieldWidth() * 30 + 30, 200, 30 * 4 + 1, 31);
			lblScore.setHorizontalAlignment(JLabel.CENTER);
			
			lblLevel = new JLabel("level: 1");
			lblLevel.setBounds(winNewGame.getFieldWidth() * 30 + 30, 250, 30 * 4 + 1, 31);
			lblLevel.setHorizontalAlignment(JLabel.CENTER);
			
			menu_bar = new JMenuBar();
			
			menu_game = new JMenu("Game");
			menu_bar.add(menu_game);
			
			menu_help = new JMenu("Help");
			menu_bar.add(menu_help);
			
			menu_quit = new JMenuItem("Quit");
			menu_quit.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e){
					System.exit(0);
				}
			});
			menu_new = new JMenuItem("New game");
			menu_new.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e){
					// Stopping first cancels the timer and the model, so the next start builds a
					// new window and game.
					stopGame();
					TetrisView.this.showNewGame();
				}
			});
			menu_records = new JMenuItem("Records");
			menu_records.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e){
					TetrisView.this.showRecords(false);
				}
			});
			// Nothing is attached to this item, so choosing it does nothing.
			menu_about = new JMenuItem("Nothing");
			
			menu_game.add(menu_new);
			menu_game.add(menu_records);
			menu_game.add(menu_quit);
			
			menu_help.add(menu_about);
			
			// The bar spans the window width, 480 pixels for width 10.
			menu_bar.setBounds(0, 0, 30 * (6 + winNewGame.getFieldWidth()), 20);
			
			Container content = panel;

			content.add(fld);
			content.add(next_piece);
			content.add(lblScore);
			content.add(lblLevel);
			content.add(menu_bar);
			
			this.setTitle("Tetris");
			// The height adds 50 pixels to the field for the menu bar and frame: 650 for height
			// 20.
			this.setSize(30 * (6 + winNewGame.getFieldWidth()), 30 * winNewGame.getFieldHeight() + 50);
			this.setResizable(false);
			this.setLocationRelativeTo(null);
			this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		}
		
		public TetrisField getFld() {
			return fld;
		}
		
		public TetrisField getNextPiece() {
			return next_piece;
		}
		
		public void setScore(int val) {
			lblScore.setText("score: "+val);
		}
		
		public void setLevel(int val) {
			lblLevel.setText("level: "+val);
		}
	}
	
	private class TetrisViewRecords extends JFrame {
		private JPanel panel;
		
		/**
		 * Each row holds place, name and points labels; only the first rec_count rows are valid.
		 */
		private JLabel[][] rec;
		private int rec_count;
		
		/**
		 * Writes the count on the first line, then a name line and a points line per row, the
		 * format readRecords parses; the place is not stored because readRecords rebuilds it from
		 * the row index.
		 */
		private void writeRecords() {
			OutputStream os = null;
			try {
				os = new FileOutputStream(ClassLoader.getSystemResource("records.txt").getFile());
				BufferedWriter b = new BufferedWriter(new OutputStreamWriter(os));
				b.write(Integer.toString(rec_count));
				b.newLine();
				System.err.println(rec_count);
				for (int i = 0; i < rec_count; ++i) {
					System.err.println(i);
					b.write(rec[i][1].getText());
					b.newLine();
					b.write(rec[i][2].getText());
					b.newLine();
				}
				// Only the stream is closed below, not the writer, so without this flush the
				// buffered text could be lost.
				b.flush();
			} catch (IOException e) {
				System.err.println(e.getLocalizedMessage());
			} finally {
				try {
					if (os != null)
						os.close();
				} catch (IOException e) {
					System.err.println(e.getLocalizedMessage());
				}
			}
		}
		
		// Loads the stored records and inserts the new score in its place, or last if it beats none.
		private void readRecords(String new_name, int new_points) {
			InputStream is = null;
			BufferedReader in = null;
			// A null name, from a cancelled dialog or a plain view, means the score is only read
			// past, never inserted.
			boolean add_to_records = true;
			boolean was_added = false;
			if (new_name == null)
				add_to_records = false;
			try {
				is = new FileInputStream(ClassLoader.getSystemResource("records.txt").getFile());
				in = new BufferedReader(new InputStreamReader(is));
				int count = Integer.parseInt(in.readLine());
				
				// One spare row holds the new score on top of the stored ones.
				rec = new JLabel[count + 1][3];
				rec_count = 0;
				
				// The extra pass after the stored entries puts the new score last when it beats none.
				for (int i = 0; i <= count; ++i) {
					String name = null;
					// On the extra pass the points stay -1, so any score of 0 or more beats it.
					// For stored 500 and 300 and a new 400: 500 is kept, 400 goes in at i = 1,
					// then 300 follows.
					int points = -1;
					if (i < count) {
						name = in.readLine();
						points = Integer.parseInt(in.readLine());
					}
					// The new score goes in just before the first stored score it strictly beats,
					// so ties keep the older entry first.
					if ((add_to_records) && (new_points > points)) {
						add_to_records = false;
						was_added = true;
						rec[rec_count][0] = new JLabel(Integer.toString(rec_count + 1));
						rec[rec_count][1] = new JLabel(new_name);
						rec[rec_count][2] = new JLabel(Integer.toString(new_points));
						++rec_count;
					}
					// Stops on the extra pass before a blank stored row is added, and once all
					// count + 1 rows are filled.
					if (rec_count > count || i == count)
						break;
					rec[rec_count][0] = new JLabel(Integer.toString(rec_count + 1));
					rec[rec_count][1] = new JLabel(name);
					rec[rec_count][2] = new JLabel(Integer.toString(points));
					++rec_count;
				}
			} catch (IOException e) {
				System.err.println(e.getLocalizedMessage());
			} finally {
				try {
					if (is != null)
						is.close();
				} catch (IOException e) {
					System.err.println(e.getLocalizedMessage());
				}
			}
			// Only the top 10 are shown and written; with 10 stored and a new lowest score, the
			// 11th row is dropped.
			if (rec_count > 10)
				rec_count = 10;
			// The file is rewritten whenever the new score was inserted, even if the cut drops it again.
			if (was_added)
				writeRecords();
		}

		/**
		 * after_end is true at game over: the name is asked, Close returns to the setup window,
		 * and closing the window exits.
		 */
		TetrisViewRecords(boolean after_end) {
			String name = null;
			if (after_end)
				name = JOptionPane.showInputDialog(null, "Your name");
			panel = new JPanel();
			panel.setLayout(null);
			this.getContentPane().add(panel);
			JLabel lblCaptionPlace = new JLabel("#");
			lblCaptionPlace.setBounds(20, 20, 50, 20);
			JLabel lblCaptionName = new JLabel("Name");
			lblCaptionName.setBounds(50, 20, 200, 20);
			JLabel lblCaptionPoints = new JLabel("points");
			lblCaptionPoints.setBounds(260, 20, 50, 20);
			JButton btnClose = new JButton("Close");
			btnClose.setBounds(110, 355, 100, 30);
			if (after_end) {
				btnClose.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e){
						TetrisView.this.showNewGame();
					}
				});
			} else {
				btnClose.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e){
						TetrisViewRecords.this.setVisible(false);
					}
				});
			}
			
			Container content = panel;

			content.add(lblCaptionPlace);
			content.add(lblCaptionName);
			content.add(lblCaptionPoints);
			content.add(btnClose);
			

			// Must run after the panel exists and before the rows are laid out, since it fills rec
			// and rec_count.
			readRecords(name, model.getScore());

			for (int i = 0; i < rec_count; ++i) {
				// Rows are 30 pixels apart from y = 50, so ten rows end at y = 340, above the
				// Close button at 355.
				rec[i][0].setBounds(20, 50 + i * 30, 50, 20);
				rec[i][1].setBounds(50, 50 + i * 30, 200, 20);
				rec[i][2].setBounds(260, 50 + i * 30, 50, 20);
				for (int j = 0; j < 3; ++j)
					content.add(rec[i][j]);
			}

			this.setTitle("Records");
			this.setSize(320, 420);
			this.setResizable(false);
			this.setLocationRelativeTo(null);
			if (after_end)
				this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		}
	}
	
	private TetrisViewNewGame winNewGame;
	private TetrisViewGame winGame;
	/**
	 * Created afresh by each showGame; stopGame cancels it.
	 */
	private Timer timer_update_field;
	private TetrisViewRecords winRecords;

	/**
	 * Needs showGame to have run first, because the timer only exists after that.
	 */
	public void stopGame() {
		hideAll();
		timer_update_field.cancel();
		model.stopGame();
	}

	/**
	 * winGame and winRecords stay null until the first game and the first records view.
	 */
	private void hideAll() {
		winNewGame.setVisible(false);
		if (winGame != null)
			winGame.setVisible(false);
		if (winRecords != null)
			winRecords.setVisible(false);
	}
	
	public void showNewGame() {
		hideAll();
		winNewGame.setVisible(true);
	}
	
	public void addNewStartListener(ActionListener l) {
		winNewGame.addStartListener(l);
	}
	
	public void showGame() {
		hideAll();
		// A new window is built for each game from the current spinner values.
		winGame = new TetrisViewGame();
		winGame.setVisible(true);
		try {
			model.createGame(winNewGame.getFieldWidth(), winNewGame.getFieldHeight(), (1000 - winNewGame.getFieldSpeed()));
			model.startGame();
		} catch (TetrisModelException e) {
		}
		// A daemon timer does not keep the program alive on its own; it fires every 10 ms from the
		// start.
		timer_update_field = new Timer(true);
		timer_update_field.schedule(new TimerTask(){
			@Override
			public void run() {
				// Swing's own thread changes the windows.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// The fields keep the new data, and the repaint below draws it.
						winGame.getFld().new_field = model.getCurrentField();
						winGame.getNextPiece().new_field = model.getNextPiece();
						winGame.repaint();
						winGame.setScore(model.getScore());
						winGame.setLevel(model.getLevel());
					}
				});
			}
		}, 0, 10);
	}
	
	/**
	 * Only reaches the current game window, so it must follow showGame and be called again for
	 * each new game.
	 */
	public void addKeyListener(KeyListener l) {
		winGame.addKeyListener(l);
	}
	
	public void showRecords(boolean game_over) {
		// A new window each time, so the file is read again and the current score is offered.
		winRecords = new TetrisViewRecords(game_over);
		winRecords.setVisible(true);
	}

	public TetrisView(TetrisModel model) {
		this.model = model;
		this.winNewGame = new TetrisViewNewGame();
		// The game window is built only in showGame, after the setup values are chosen.
		winGame = null;
	}
}
