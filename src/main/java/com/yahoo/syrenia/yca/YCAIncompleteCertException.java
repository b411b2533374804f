package com.yahoo.syrenia.yca;

/** Exception in the YCA library */
public class YCAIncompleteCertException extends YCAException {
    /**
     * Must stay stable for serialized instances to remain compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new {@code YCAIncompleteCertException} with {@code null}
     * as its error detail message.
     */
    public YCAIncompleteCertException() {
        super();
    }

    /**
     * Creates a new {@code YCAIncompleteCertException} with the
     * specified detail message.
     *
     * @param message
     *            the detail message
     */
    public YCAIncompleteCertException(String message) {
        super(message);
    }

    /**
     * Creates a new {@code YCAIncompleteCertException} with the
     * specified cause and a detail message of formatted string.
     *
     * @param cause
     *            the cause
     */
    public YCAIncompleteCertException(Throwable cause) {
        // The detail message is derived from the cause.
        super(cause);
    }

    /**
     * Creates a new {@code YCAIncompleteCertException} with the
     * specified cause and a detail message.
     *
     * @param message
     *            the detail message
     * @param cause
     *            the cause
     */
    public YCAIncompleteCertException(String message, Throwable cause) {
        // Context raises this from its checks with the library exception kept as the cause.
        super(message, cause);
    }
}
