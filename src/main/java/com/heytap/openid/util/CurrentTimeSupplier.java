/*
 * Supplies the current wall-clock time in epoch milliseconds, boxed as a Long.
 */
package com.heytap.openid.util;

import java.util.function.Supplier;

public final class CurrentTimeSupplier implements Supplier<Long> {
    @Override
    public final Long get() {
        return System.currentTimeMillis();
    }
}
