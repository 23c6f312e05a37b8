package com.tapcrowd.app.utils;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * The screens on display, by the module entry each shows.
 */
public final class FragmentRegistry {

    /** A module's screen: its module type, the kind of screen and the shown item's id. */
    public static final class Entry {
        final String key;

        private Entry(String moduleTypeId, String kind, String id) {
            // Example key: "10/detail/42"; a null part becomes the text "null".
            key = moduleTypeId + "/" + kind + "/" + id;
        }
    }

    /**
     * Weak references keep the map from holding fragments alive; entries whose fragment has been
     * collected remain as cleared references.
     */
    private static final Map<String, WeakReference<Fragment>> FRAGMENTS = new HashMap<>();

    private FragmentRegistry() {
    }

    public static Entry createEntry(String moduleTypeId, String kind, String id) {
        return new Entry(moduleTypeId, kind, id);
    }

    public static synchronized void register(Fragment fragment, Entry entry) {
        // A later fragment with the same key replaces the earlier one.
        FRAGMENTS.put(entry.key, new WeakReference<>(fragment));
    }
}
