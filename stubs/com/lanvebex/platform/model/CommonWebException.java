/* Stand-in for the PLM platform (see README): not the real product. */
package com.lanvebex.platform.model;

public class CommonWebException extends Exception {
    public CommonWebException(String message, Throwable cause) {
        super(message, cause);
    }
}
