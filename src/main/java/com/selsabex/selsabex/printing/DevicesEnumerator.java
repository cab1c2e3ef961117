package com.selsabex.selsabex.printing;

/**
 * Interface for devices enumerators
 */
public interface DevicesEnumerator {
    /***
     * Start to search for printers.
     * @param onCompleted Callback executed when the search is completed
     */
    void SearchForDevices(DeviceEnumerationCompleted onCompleted);

    /***
     * Return the list of already found devices. If none has been found, return the
     * empty list.
     * @return List of devices found.
     */
    PrinterAddress[] getDevices();

    /***
     * Search printer which was find during enumeration. If none found - return null
     * @param address Printer address
     * @return Printer address if the printer was found, otherwise null.
     */
    PrinterAddress getPrinterAddressIfFound(String address);
}
