package com.brother.ptouch.sdk;

/**
 * STAND-IN for the Brother print SDK's PrinterStatus (a device SDK that no registry serves): the
 * outcome of one print call.
 */
public class PrinterStatus {

    public PrinterInfo.ErrorCode errorCode = PrinterInfo.ErrorCode.ERROR_NONE;
}
