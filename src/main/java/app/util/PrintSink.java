package app.util;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Exactly one of two writers receives each line; kind decides which, and target must be of the
 * matching type.
 */
public final class PrintSink {
    // 0 writes to a PrintStream, any other kind to a PrintWriter
    public final int kind;
    public final Object target;

    /**
     * Pass a PrintStream with kind 0 and a PrintWriter otherwise, or println throws
     * ClassCastException.
     */
    public PrintSink(int targetKind, Object target) {
        this.kind = targetKind;
        this.target = target;
    }

    /**
     * Print line.
     *
     * @param line line to print.
     */
    public final void println(String line) {
        switch (kind) {
            case 0:
                ((PrintStream) target).println(line);
                return;
            default:
                ((PrintWriter) target).println(line);
        }
    }
}
