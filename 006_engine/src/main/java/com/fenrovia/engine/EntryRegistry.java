/*
 * Holds an untyped entries list and defines RegistryEntry, an inner value type fixing a time, a
 * text label and an int at construction.
 */
package com.fenrovia.engine;

import java.util.ArrayList;

final class EntryRegistry {
    ArrayList entries = new ArrayList();

    final class RegistryEntry {
        final long time;
        final String label;
        final int value;

        RegistryEntry(long time, String label, int value) {
            this.time = time;
            this.label = label;
            this.value = value;
        }
    }
}
