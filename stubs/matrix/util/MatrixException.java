/* Stand-in for the PLM platform (see README): not the real product. */
package matrix.util;

public class MatrixException extends Exception {
    public MatrixException(String message) {
        super(message);
    }
}
