/*
 * Has one abstract method, so a lambda can implement it.
 */
package util;

/** Makes a T, or fails with an E. */
public interface ThrowingSupplier<T, E extends Exception> {
    T create() throws E;
}
