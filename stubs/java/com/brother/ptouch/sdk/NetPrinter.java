package com.brother.ptouch.sdk;

/**
 * STAND-IN for the Brother print SDK's NetPrinter (a device SDK that no registry serves): one
 * printer found on the network.
 */
public class NetPrinter {

    public String modelName;
    public String macAddress;
}
