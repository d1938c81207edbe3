package app.tracking;

/** Thrown by Tracker.logBatch when a batch's JSON is 131072 characters or longer. */
public class DataOverSizeException extends RuntimeException {
    public DataOverSizeException(String message) {
        super(message);
    }
}
