package com.yahoo.syrenia.yca;

/** Exception in the YCA library */
public class YCAInvalidAddressException extends YCAException {
    /**
     * Must stay stable for serialized instances to remain compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new {@code YCAInvalidAddressException} with {@code null}
     * as its error detail message.
     */
    public YCAInvalidAddressException() {
        super();
    }

    /**
     * Creates a new {@code YCAInvalidAddressException} with the
     * specified detail message.
     *
     * @param message
     *            the detail message
     */
    public YCAInvalidAddressException(String message) {
        super(message);
    }

    /**
     * Creates a new {@code YCAInvalidAddressException} with the
     * specified cause and a detail message of formatted string.
     *
     * @param cause
     *            the cause
     */
    public YCAInvalidAddressException(Throwable cause) {
        // The detail message is derived from the cause.
        super(cause);
    }

    /**
     * Creates a new {@code YCAInvalidAddressException} with the
     * specified cause and a detail message.
     *
     * @param message
     *            the detail message
     * @param cause
     *            the cause
     */
    public YCAInvalidAddressException(String message, Throwable cause) {
        // Cert.matchAddr and Context.checkValidity raise this with the library exception kept as
        // the cause.
        super(message, cause);
    }
}
