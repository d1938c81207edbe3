/*
 * Keeps key-value nodes in a doubly linked chain from start to end, found by walking the chain and
 * comparing keys with equals. remove unlinks a node in place and first hands it to every
 * registered iterator. Each iterator call registers the new iterator in the WeakHashMap, so
 * equals, hashCode and toString, which all iterate, add entries that drop out once those iterators
 * are unreferenced.
 */
package app.collect;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class SafeIterableMap implements Iterable {

    public c_2 start;
    public c_2 end;
    // Live iterators, notified when an entry is removed.
    public final WeakHashMap iterators = new WeakHashMap();

    public int size = 0;

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SafeIterableMap)) {
            return false;
        }
        SafeIterableMap safeIterableMap = (SafeIterableMap) obj;
        // Differing sizes settle inequality before any entry is compared.
        if (this.size != safeIterableMap.size) {
            return false;
        }
        Iterator it = iterator();
        Iterator it2 = safeIterableMap.iterator();
        while (it.hasNext() && it2.hasNext()) {
            Map.Entry next = (Map.Entry) it.next();
            Object next2 = it2.next();
            if ((next == null && next2 != null) || (next != null && !next.equals(next2))) {
                return false;
            }
        }
        // Equal only when both iterators run out on the same step.
        return (it.hasNext() || it2.hasNext()) ? false : true;
    }

    public c_2 get(Object obj) {
        c_2 node = this.start;
        // Linear scan; a key not in the chain leaves node null, and null is returned.
        while (node != null && !node.a.equals(obj)) {
            node = node.c;
        }
        return node;
    }

    public Object remove(Object obj) {
        c_2 removed = get(obj);
        if (removed == null) {
            return null;
        }
        this.size--;
        // Iterators are told while the node still holds its links, which are cleared only at the
        // end.
        if (!this.iterators.isEmpty()) {
            Iterator it = this.iterators.keySet().iterator();
            while (it.hasNext()) {
                ((e_2) it.next()).a(removed);
            }
        }
        // For the chain A, B, C, removing B sets A's c to C and C's d to A; removing the first or
        // last node moves start or end instead.
        c_2 previous = removed.d;
        if (previous != null) {
            previous.c = removed.c;
        } else {
            this.start = removed.c;
        }
        c_2 next = removed.c;
        if (next != null) {
            next.d = previous;
        } else {
            this.end = previous;
        }
        removed.c = null;
        removed.d = null;
        return removed.b;
    }

    @Override
    public final int hashCode() {
        Iterator it = iterator();
        int hash = 0;
        while (it.hasNext()) {
            // A sum does not depend on entry order, so maps that are equal give equal hashes.
            hash += ((Map.Entry) it.next()).hashCode();
        }
        return hash;
    }

    @Override
    public final Iterator iterator() {
        b_2 safeIterator = new b_2(this.start, this.end, 0);
        this.iterators.put(safeIterator, Boolean.FALSE);
        return safeIterator;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        Iterator it = iterator();
        while (it.hasNext()) {
            sb.append(((Map.Entry) it.next()).toString());
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
