package com.yahoo.syrenia.yca;

/** Exception in the YCA library */
public class YCACertFormatErrorException extends YCAException {
    /**
     * Must be changed whenever the serialized form changes, so that stale serialized copies are
     * rejected.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new {@code YCACertFormatErrorException} with {@code null}
     * as its error detail message.
     */
    public YCACertFormatErrorException() {
        super();
    }

    /**
     * Creates a new {@code YCACertFormatErrorException} with the
     * specified detail message.
     *
     * @param message
     *            the detail message
     */
    public YCACertFormatErrorException(String message) {
        super(message);
    }

    /**
     * Creates a new {@code YCACertFormatErrorException} with the
     * specified cause and a detail message of formatted string.
     *
     * @param cause
     *            the cause
     */
    public YCACertFormatErrorException(Throwable cause) {
        // The cause-only form takes its detail message from the cause.
        super(cause);
    }

    /**
     * Creates a new {@code YCACertFormatErrorException} with the
     * specified cause and a detail message.
     *
     * @param message
     *            the detail message
     * @param cause
     *            the cause
     */
    public YCACertFormatErrorException(String message, Throwable cause) {
        // Used when translating library exceptions, so it keeps both the message and the cause.
        super(message, cause);
    }
}
