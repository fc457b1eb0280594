/*
 * Holds one private list reference, left null by the constructor.
 */
package unnamed;

import java.util.LinkedList;

public final class PendingHolder {
    private LinkedList pending;

    public PendingHolder() {
        this.pending = null;
    }
}
