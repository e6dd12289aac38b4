package syberel.exceptions;

/**
*
* Base TetrisModel exception.
*/
public abstract class TetrisModelException extends Exception {
}
