/* Stand-in for the PLM platform (see README): not the real product. */
package com.matrixone.apps.domain.util;

import matrix.util.MatrixException;

public class FrameworkException extends MatrixException {
    public FrameworkException(String message) {
        super(message);
    }
}
