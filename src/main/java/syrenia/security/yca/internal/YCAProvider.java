package syrenia.security.yca.internal;

import syrenia.security.yca.YCAException;
import syrenia.security.yca.YCAServerInterface;

/**
 * Determines which implementation of the YCA interface to use (via the
 * YcaImpl system property)
 */
public final class YCAProvider {

    /**
     * Returns the YCAServerInterface named by the
     * syrenia.security.yca.YcaImpl system property, or the native
     * implementation if the property is not set.
     *
     * @throws YCAException
     *             if the provider class cannot be found, accessed or
     *             instantiated
     */
    public static YCAServerInterface getYca() throws YCAException {

        // check to see if an implementation class has been set with property
        // instead of using default library
        String ycaimpl = System.getProperty("syrenia.security.yca.YcaImpl",
                "syrenia.security.yca.internal.NativeYCA");

        // The class named by the property must have an accessible no-argument constructor and
        // implement YCAServerInterface.
        Class<?> clazz;
        try {
            clazz = Class.forName(ycaimpl);
            // A class that loads but does not implement YCAServerInterface fails this cast with
            // ClassCastException, which is not wrapped.
            return (YCAServerInterface) clazz.newInstance();

        } catch (InstantiationException e) {
            // An exception thrown by the constructor itself is not caught by these clauses and
            // passes through unchanged.
            throw new YCAException(
                    "Could not create provider implementation class", e);
        } catch (IllegalAccessException e) {
            throw new YCAException(
                    "Could not access provider implementation class", e);
        } catch (ClassNotFoundException e) {
            throw new YCAException(
                    "Could not find provider implementation class", e);
        }

    }
}
