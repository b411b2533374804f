package com.yahoo.syrenia.yca;

/** Exception in the YCA library */
public class YCAExpiredCertException extends YCAException {
    /**
     * Must stay stable for serialized instances to remain compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new {@code YCAExpiredCertException} with {@code null}
     * as its error detail message.
     */
    public YCAExpiredCertException() {
        super();
    }

    /**
     * Creates a new {@code YCAExpiredCertException} with the
     * specified detail message.
     *
     * @param message
     *            the detail message
     */
    public YCAExpiredCertException(String message) {
        super(message);
    }

    /**
     * Creates a new {@code YCAExpiredCertException} with the
     * specified cause and a detail message of formatted string.
     *
     * @param cause
     *            the cause
     */
    public YCAExpiredCertException(Throwable cause) {
        // The detail message is derived from the cause.
        super(cause);
    }

    /**
     * Creates a new {@code YCAExpiredCertException} with the
     * specified cause and a detail message.
     *
     * @param message
     *            the detail message
     * @param cause
     *            the cause
     */
    public YCAExpiredCertException(String message, Throwable cause) {
        // Cert.checkFresh and Context.checkValidity raise this with the library exception kept as
        // the cause.
        super(message, cause);
    }
}
