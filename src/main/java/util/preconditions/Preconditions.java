/*
 * Static guards that throw when a condition is false or a reference is null. checkArgument throws
 * IllegalArgumentException and checkState throws IllegalStateException. Both null checks throw
 * NullPointerException and otherwise return their argument, so a call can wrap an assignment.
 */
package util.preconditions;

public final class Preconditions {

    public static void checkArgument(boolean expression, String message) {
        if(!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    public static <T> T ensureNotNull(T object) {
        if (object == null) throw new NullPointerException();
        return object;
    }
    public static <T> T checkNotNull(T object, String message) {
        if (object == null) throw new NullPointerException(message);
        return object;
    }
    public static void checkState(boolean expression, String message) {
        if (!expression) throw new IllegalStateException(message);
    }

}
