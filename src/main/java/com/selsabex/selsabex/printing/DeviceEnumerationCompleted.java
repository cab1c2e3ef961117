package com.selsabex.selsabex.printing;

/**
 * Event handler for enumeration completed
 */
public interface DeviceEnumerationCompleted {
    /**
     * Called on the search thread, also when no device was found.
     */
    void Completed();
}
