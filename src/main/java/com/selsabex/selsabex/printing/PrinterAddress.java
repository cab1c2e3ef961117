package com.selsabex.selsabex.printing;

/**
 * A printer found by an enumerator: its display name and the address used to reach it.
 */
public class PrinterAddress {

    private final String mName;
    private final String mAddress;

    public PrinterAddress(String name, String address) {
        mName = name;
        mAddress = address;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }
}
