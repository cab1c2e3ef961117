package com.brother.ptouch.sdk;

/**
 * STAND-IN for the Brother print SDK's LabelInfo (a device SDK that no registry serves): the
 * P-touch tape widths the app names.
 */
public class LabelInfo {

    public enum PT { W18 }
}
