package com.selsabex.selsabex.printing;

/**
 * Interface that an entity can implement to be able to receive updates from a printer.
 */
public interface PrinterListener {

    /**
     * This is the only callback, and each printer gets its listener through its constructor.
     */
    public void OnDisconnect();
}
