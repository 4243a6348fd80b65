package nl.renmelix.globalpetalert.util;

/**
 * interface definition for a callback
 */
public interface Callbacks {
    /**
     * Receives an event's outcome as text; MyCallback.onEvent always passes null.
     */
    void result(final String result);
}
