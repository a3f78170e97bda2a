package util;

/**
 * Starts a StringBuilder for a log or text line: LogBuilder.start("a").append(b).toString().
 */
public final class LogBuilder {

    /**
     * A null text throws NullPointerException, as the StringBuilder(String) constructor does.
     */
    public static StringBuilder start(String text) {
        return new StringBuilder(text);
    }
}
