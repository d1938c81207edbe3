/*
 * Keeps a HashMap beside the linked nodes so that get is a hash lookup instead of a scan of the
 * chain.
 */
package app.collect;

import java.util.HashMap;

public final class FastSafeIterableMap extends SafeIterableMap {

    public HashMap nodes;

    @Override
    public final c_2 get(Object obj) {
        return (c_2) this.nodes.get(obj);
    }

    @Override
    public final Object remove(Object obj) {
        Object remove = super.remove(obj);
        // Runs after super.remove because that call looks the node up through this get, which
        // still needs the entry.
        this.nodes.remove(obj);
        return remove;
    }
}
