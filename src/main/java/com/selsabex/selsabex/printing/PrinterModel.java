package com.selsabex.selsabex.printing;

/**
 * Class that keeps track of all the models that the SelsaBex app can support, each
 * identified by an index number.
 *
 * When adding to this list, add new items to the end to avoid changing previously assigned
 * index numbers.
 */
public class PrinterModel {

    // ***** Zebra printers

    private static final int ZEBRA_3_INCHES = 0;
    private static final int ZEBRA_4_INCHES = 1;

    // ***** O'Neil printers

    private static final int ONEIL_2_INCHES = 2;
    private static final int ONEIL_3_INCHES = 3;
    private static final int ONEIL_4_INCHES = 4;

    // ***** Epson printers

    private static final int EPSON = 5;

    // ***** Brother printers

    private static final int BROTHER_PT_E550W = 7;
    /**
     * The value, not the declaration order, is the index: 6 is declared after 7.
     */
    private static final int BROTHER_RJ_4230 = 6; // uses CPCL
    private static final int BROTHER_RJ_2150 = 8;
    private static final int BROTHER_RJ_2030 = 9;
    private static final int BROTHER_RJ_2140 = 10;
    /**
     * Indices 0 to 11 each belong to exactly one of isDirectBluetoothPrinter and
     * isBrotherSdkPrinter. A new model must be added to one, or the factories throw.
     */
    private static final int GENERIC_2_INCHES = 11;

    /**
     * Return true only if the given printer model index corresponds to a Bluetooth printer.
     */
    public static boolean isDirectBluetoothPrinter(int printerModel) {

        // This includes indices 6 and 9, which PrinterFactory sends on to the CPCL printer.
        return  (printerModel == ZEBRA_3_INCHES ||
                printerModel == ZEBRA_4_INCHES ||
                printerModel == ONEIL_2_INCHES ||
                printerModel == ONEIL_3_INCHES ||
                printerModel == ONEIL_4_INCHES ||
                printerModel == EPSON ||
                printerModel == BROTHER_RJ_2030 ||
                printerModel == BROTHER_RJ_4230 ||
                printerModel == GENERIC_2_INCHES);
    }

    /**
     * Return true only if the given printer model index corresponds to a Brother printer.
     */
    public static boolean isBrotherSdkPrinter(int printerModel) {

        return (printerModel == BROTHER_PT_E550W ||
                printerModel == BROTHER_RJ_2150 ||
                printerModel == BROTHER_RJ_2140);
    }

    /**
     * Return true only if the given printer model index corresponds to a Zebra printer.
     */
    public static boolean isZebra(int printerModel) {

        return (printerModel == ZEBRA_3_INCHES ||
                printerModel == ZEBRA_4_INCHES);
    }

    /**
     * Return true only if the given printer model index corresponds to an O'Neil printer.
     */
    public static boolean isOneil(int printerModel) {

        return (printerModel == ONEIL_2_INCHES ||
                printerModel == ONEIL_3_INCHES ||
                printerModel == ONEIL_4_INCHES);
    }

    /**
     * Return true only if the given printer model index corresponds to an Epson.
     */
    public static boolean isEpson(int printerModel) {

        return (printerModel == EPSON);
    }

    /**
     * Return true only if the given printer model index corresponds to a generic 2 inches Bluetooth
     * printer.
     */
    public static boolean isGenericTwoInches(int printerModel) {

        return (printerModel == GENERIC_2_INCHES);
    }

    /**
     * Return true only if the given printer model index corresponds to a Brother Bluetooth
     * printer. No model currently does.
     */
    public static boolean isBrotherBlueTooth(int printerModel) {

        return false;
    }

    /**
     * Return true only if the given printer model index corresponds to a Brother printer
     * driven with CPCL.
     */
    public static boolean isBrotherCPCL(int printerModel) {

        // Indices 6 and 9 are also direct Bluetooth models, which is what lets PrinterFactory
        // reach its CPCL branch.
        return (printerModel == BROTHER_RJ_2030 ||
                printerModel == BROTHER_RJ_4230
                );
    }

    /**
     * Return paper width in inches, given printer model.
     */
    public static int getPaperSizeInches(int printerModel) {

        // EPSON and BROTHER_PT_E550W are not listed and fall to 0, so callers must treat 0 as an
        // unknown width.
        switch(printerModel) {
            case ZEBRA_3_INCHES:
                return 3;
            case ZEBRA_4_INCHES:
                return 4;
            case ONEIL_2_INCHES:
                return 2;
            case ONEIL_3_INCHES:
                return 3;
            case ONEIL_4_INCHES:
                return 4;
            case BROTHER_RJ_2150:
                return 2;
            case BROTHER_RJ_2140:
                return 2;
            case BROTHER_RJ_2030:
                return 2;
            case BROTHER_RJ_4230:
                return 4;
            case GENERIC_2_INCHES:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Only BROTHER_PT_E550W differs. Every other index, listed or not, gets 203.
     */
    public static int getDPI(int printerModel) {

        switch (printerModel) {
            case BROTHER_PT_E550W: return 112;
            case BROTHER_RJ_2150:
            case BROTHER_RJ_4230:
            case BROTHER_RJ_2030:
            case BROTHER_RJ_2140: return 203;
        }

        return 203; //203 is default DPI
    }

    public static boolean isBrotherPtE550W(int printerModel) {
        return (printerModel == BROTHER_PT_E550W);
    }

    public static boolean isBrotherRj2150(int printerModel) {
        return (printerModel == BROTHER_RJ_2150);
    }

    public static boolean isBrotherRj2030(int printerModel) {
        return (printerModel == BROTHER_RJ_2030);
    }

    public static boolean isBrotherRj2140(int printerModel) {
        return (printerModel == BROTHER_RJ_2140);
    }

}
