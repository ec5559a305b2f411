/*
 * Base for code-to-name lookup sources. Subclasses fill their data in load, expose it through
 * getFullMap and answer single lookups in getReferenceOrThrow, which throws
 * ReferenceNotFoundException for an unknown code. Picklist support defaults to off with an empty
 * array; PickEntry carries a code, its text and a count.
 */
package io.fennovo.inventory.data.reference;

import java.util.HashMap;

/***
 * Wrapper for service, which provide reference map
 */
public abstract class ReferenceMap {

    public static class ReferenceNotFoundException extends Exception {

        public ReferenceNotFoundException()
        {
            super();
        }

        public ReferenceNotFoundException(String message)
        {
            super(message);
        }
    }

    public static class PickEntry {

        public PickEntry (String code, String text, int count) {
            this.code = code;
            this.text = text;
            this.count = count;
        }

        public String code;
        public String text;
        public int count;
    }

    public String uri;

    public ReferenceMap(String uri) {
        this.uri = uri;
    }

    /**
     * Takes no arguments, so each subclass reads its settings from uri.
     */
    public abstract void load();
    public abstract HashMap<String, String> getFullMap();

    public boolean isPicklist() {
        return false;
    }

    public PickEntry[] getPickList() {
        return new PickEntry[0];
    }

    public abstract String getReferenceOrThrow(String ref)
            throws ReferenceNotFoundException;
}
