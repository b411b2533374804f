/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package syrenia.security.yca.internal;

public class Cleanup
{
}
