package app.util;

/**
 * Exception which indicates a bad state.
 */
public final class StateException extends IllegalStateException {

  public StateException(String message) {
    super(message);
  }

  /**
   * Keeps the underlying cause so the original failure can be inspected.
   */
  public StateException(String message, Throwable cause) {
    super(message, cause);
  }
}
