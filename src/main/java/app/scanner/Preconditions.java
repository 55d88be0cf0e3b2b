package app.scanner;

/**
 * Argument checks: each throws when its condition fails.
 */
public final class Preconditions {

    private Preconditions() {
    }

    public static void check(boolean condition) {
        if (!condition) {
            throw new IllegalStateException();
        }
    }

    public static void check(Object reference) {
        checkNotNull(reference);
    }

    public static void check(Object reference, String message) {
        checkNotNull(reference, message);
    }

    public static void checkNotNull(Object reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
    }

    public static void checkNotNull(Object reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
    }

    public static void checkArgument(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
