/*
 * Exception whose error code string also serves as its message.
 */
package app.update;

public final class UpdateException extends Exception {
    public final String errorCode;

    public UpdateException(String errorCode) {
        super(errorCode);
        this.errorCode = errorCode;
    }
}
