package com.yahoo.syrenia.yca;

/** Exception in the YCA library */
public class YCAException extends Exception {
    /**
     * This is the base type of every exception in this package, so catching it also catches every
     * specific YCA failure.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new {@code YCAException} with {@code null} as its
     * error detail message.
     */
    public YCAException() {
        super();
    }

    /**
     * Creates a new {@code YCAException} with the specified detail
     * message.
     *
     * @param message
     *            the detail message
     */
    public YCAException(String message) {
        super(message);
    }

    /**
     * Creates a new {@code YCAException} with the specified cause and
     * a detail message of formatted string.
     *
     * @param cause
     *            the cause
     */
    public YCAException(Throwable cause) {
        // The detail message is derived from the cause, as Exception does.
        super(cause);
    }

    /**
     * Creates a new {@code YCAException} with the specified cause
     * and a detail message.
     *
     * @param message
     *            the detail message
     * @param cause
     *            the cause
     */
    public YCAException(String message, Throwable cause) {
        // Every wrapper method uses this form to keep the library exception as the cause.
        super(message, cause);
    }

}
