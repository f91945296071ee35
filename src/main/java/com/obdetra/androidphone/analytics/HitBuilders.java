/*
 * Collects an event's category, action and label as string entries in an Android Bundle, ready for
 * Tracker.send to log.
 */
package com.obdetra.androidphone.analytics;

import android.os.Bundle;

public final class HitBuilders {

    public static class EventBuilder {
        Bundle params;
        
        public EventBuilder() {
            params = new Bundle();
        }
        
        /**
         * Returns the builder's own Bundle, not a copy, so later setter calls and the id entry
         * that Tracker.send adds change this same object.
         */
        public Bundle build() {
            return params;
        }
        
        public EventBuilder setAction(String action) {
            params.putString("action", action);
            return this;
        }
        
        public EventBuilder setCategory(String category) {
            params.putString("category", category);
            return this;
        }
        
        public EventBuilder setLabel(String label) {
            params.putString("label", label);
            return this;
        }        
    }
}
