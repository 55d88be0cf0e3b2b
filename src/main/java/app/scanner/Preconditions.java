/*
 * Static guards that return the checked reference, so a check can sit inline in an assignment.
 */
package app.scanner;

/**
 * Argument and state checks that throw at once when a condition fails.
 */
public final class Preconditions {
    /**
     * No instances; every member is static.
     */
    private Preconditions() {
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static <T> T checkNotNull(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }

    public static void checkArgument(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * A failed state check throws IllegalStateException, while checkArgument throws
     * IllegalArgumentException with its message.
     */
    public static void check(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    /**
     * The check overloads that take a reference behave exactly like checkNotNull.
     */
    public static <T> T check(T reference) {
        return checkNotNull(reference);
    }

    public static <T> T check(T reference, String message) {
        return checkNotNull(reference, message);
    }
}
