package app.util;

/** Exception which wraps another Exception. */
public final class WrappedException extends RuntimeException {

  /**
   * Keeps the wrapped exception as the cause so its stack trace survives.
   */
  public WrappedException(String message, Throwable ex) {
    super(message, ex);
  }
}
