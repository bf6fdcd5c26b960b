/*
 * Registers a back-navigation callback on an OnBackInvokedDispatcher, so a BackNavigationCallback
 * must be usable wherever an OnBackInvokedCallback is expected.
 */
package app.compat;

import android.window.OnBackInvokedDispatcher;

import app.ui.BackNavigationCallback;

/** Helpers for back gesture APIs. */
public abstract class BackCallbackHelpers {
    /**
     * The dispatcher is dereferenced directly, so it must be non-null.
     */
    public static void registerDefaultCallback(OnBackInvokedDispatcher onBackInvokedDispatcher, BackNavigationCallback onBackInvokedCallback) {
        onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, onBackInvokedCallback);
    }

    /**
     * Registers at PRIORITY_DEFAULT, exactly as registerDefaultCallback and
     * registerOverlayCallback do, so all three helpers behave the same.
     */
    public static void registerPriorityCallback(OnBackInvokedDispatcher onBackInvokedDispatcher, BackNavigationCallback onBackInvokedCallback) {
        onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, onBackInvokedCallback);
    }

    public static void registerOverlayCallback(OnBackInvokedDispatcher onBackInvokedDispatcher, BackNavigationCallback onBackInvokedCallback) {
        onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, onBackInvokedCallback);
    }
}
