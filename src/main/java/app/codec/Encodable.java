package app.codec;

import l0.f;

public interface Encodable {

    String key();

    /**
     * Writes this value's encoding into bytes. key() returns its name.
     */
    void encodeTo(f bytes);
}
