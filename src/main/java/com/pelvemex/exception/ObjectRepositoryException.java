package com.pelvemex.exception;

/**
 * Object repository exceptions.
 *
 */
public class ObjectRepositoryException extends Exception {
    /*
     * Serial version id.
     */
    private static final long serialVersionUID = 1L;

    /*
     * Constructs a new ObjectRepositoryException with null as its detail
     * message.
     */
    public ObjectRepositoryException() {
        // Leaves the detail message null, so getMessage() returns null and callers that log it
        // must allow for that.
        super();
    }

    /*
     * Constructs a ObjectRepositoryException with the specified detail message and
     * cause.
     */
    public ObjectRepositoryException(String message, Throwable cause) {
        // Keeps the underlying exception, so getCause() and printed stack traces show both this
        // failure and its source.
        super(message, cause);
    }

    /*
     * Constructs a ObjectRepositoryException with the specified detail message.
     */
    public ObjectRepositoryException(String message) {
        super(message);
    }

    /*
     * Constructs a ObjectRepositoryException with the specified cause and a
     * detail message of (cause==null ? null : cause.toString()) (which
     * typically contains the class and detail message of cause). This
     * constructor is useful for exceptions that are little more than
     * wrappers for other throwables.
     */
    public ObjectRepositoryException(Throwable cause) {
        super(cause);
    }
}
