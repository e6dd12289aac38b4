package syberel;

public class Tetris {

	public static void main(String[] args) {
		TetrisModel model = new TetrisModel();
		TetrisView view = new TetrisView(model);
		// The controller registers its listeners in its constructor.
		new TetrisController(model, view);
	}

}
