/*
 * Reference source with no data: every lookup returns null without throwing, and getFullMap gives
 * null rather than an empty map.
 */
package io.fennovo.inventory.data.reference;

import java.util.HashMap;

public class EmptyReferenceMap extends ReferenceMap {

    public EmptyReferenceMap() {
        super(null);
    }

    @Override
    public void load() {

    }

    @Override
    public HashMap<String, String> getFullMap() {
        return null;
    }

    @Override
    public String getReferenceOrThrow(String ref) {
        return null;
    }
}
