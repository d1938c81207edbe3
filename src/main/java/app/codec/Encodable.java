/*
 * Declares a keyed value that writes itself into a SupportSQLiteProgram.
 */
package app.codec;

import androidx.sqlite.db.SupportSQLiteProgram;

public interface Encodable {

    String key();

    void encodeTo(SupportSQLiteProgram bytes);
}
