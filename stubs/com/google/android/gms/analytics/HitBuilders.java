// Stand-in for Google Analytics (not served): builds the parameter map of a hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of hit parameter maps, keyed by measurement-protocol names ("t", "ec", "cd1", ...).
 */
public final class HitBuilders {

    public static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> mParams = new HashMap<String, String>();

        HitBuilder(final String hitType) {
            // Keys here are bare names such as "t" and "cd1", while the real library's builders
            // prefix them with "&", so code reading the built map by key sees other names.
            mParams.put("t", hitType);
        }

        @SuppressWarnings("unchecked")
        public final T set(final String name, final String value) {
            mParams.put(name, value);
            return (T) this;
        }

        public final T setCustomDimension(final int index, final String dimension) {
            return set("cd" + index, dimension);
        }

        public final Map<String, String> build() {
            return new HashMap<String, String>(mParams);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(final String category) {
            return set("ec", category);
        }

        public EventBuilder setAction(final String action) {
            return set("ea", action);
        }

        public EventBuilder setLabel(final String label) {
            return set("el", label);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    private HitBuilders() {
    }
}
