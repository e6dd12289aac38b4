/*
 * Checked exception that stores a minimum width and height, which getMessage reports as inclusive
 * lower bounds.
 */
package syberel.exceptions;

public class TetrisModelSizeException extends TetrisModelException
{
	private int min_height;
	private int min_width;
	/**
	 * Width comes first here but height first in the message, so (10, 20) reads "Height must be >=
	 * 20 and width must be >= 10".
	 */
	public TetrisModelSizeException(int min_width, int min_height)
	{
		this.min_height = min_height;
		this.min_width = min_width;
	}
	
	@Override
	public String getMessage()
	{
		return "Height must be >= " + min_height + " and width must be >= " + min_width;
	}
}
