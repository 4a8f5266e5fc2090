/*
 * Base for settings classes over a named private SharedPreferences file. Subclasses read through
 * pref() and queue writes through edit(), which lazily creates one shared editor. save() then
 * commits the batch synchronously. Change listeners are tracked in a set so each one is registered
 * with the preferences at most once and unregistered only if it was registered.
 */
package de.calvania.specialpro.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

import java.util.HashSet;

abstract class BaseSettings {

    protected static final String DEFAULT_PREF_NAME = "settings";
    private final SharedPreferences preferences;
    /**
     * Holds listeners strongly, since SharedPreferences keeps no strong reference to registered
     * listeners.
     */
    private final HashSet<OnSharedPreferenceChangeListener> listeners = new HashSet<>();
    private Editor editor;

    protected BaseSettings(String prefName, Context context) {
        // A null or empty name falls back to the "settings" file.
        if (prefName == null || prefName.length() == 0) prefName = DEFAULT_PREF_NAME;
        preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    public void save() {
        synchronized (this) {
            if (editor != null) {
                editor.commit();
                editor = null;
            }
        }
    }

    public final boolean hasUnsavedChanges() {
        synchronized (this) {
            return editor != null;
        }
    }

    public final void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        synchronized (listeners) {
            // Re-registering a listener already in the set is a no-op.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
                preferences.registerOnSharedPreferenceChangeListener(listener);
            }
        }
    }

    public final void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
                preferences.unregisterOnSharedPreferenceChangeListener(listener);
            }
        }
    }

    /**
     * Locks on this, like save(), so a commit never races the creation of a new editor.
     */
    protected final synchronized Editor edit() {
        if (editor == null) {
            editor = preferences.edit();
        }
        return editor;
    }

    protected final SharedPreferences pref() {
        return preferences;
    }

}
