package com.brother.ptouch.sdk;

/**
 * STAND-IN for the Brother print SDK's PrinterInfo (a device SDK that no registry serves). Holds
 * only the print settings and the values the app uses.
 */
public class PrinterInfo {

    public enum Port { NET, BLUETOOTH }

    public enum Model { PT_E550W, RJ_2150, RJ_2030, RJ_2140, UNSUPPORTED }

    public enum PaperSize { CUSTOM }

    public enum Orientation { LANDSCAPE }

    public enum PrintMode { FIT_TO_PAGE }

    public enum Halftone { PATTERNDITHER }

    public enum PrintQuality { HIGH_RESOLUTION }

    /**
     * ERROR_NONE for a printed job; the others name what kept the stand-in from printing.
     */
    public enum ErrorCode { ERROR_NONE, ERROR_UNSUPPORTED_MODEL, ERROR_NO_ADDRESS, ERROR_COMMUNICATION }

    public Port port = Port.NET;
    public Model printerModel = Model.UNSUPPORTED;
    public String macAddress = "";
    public PaperSize paperSize = PaperSize.CUSTOM;
    public int labelNameIndex;
    public boolean mirrorPrint;
    public boolean isCutAtEnd;
    public boolean isHalfCut;
    public Orientation orientation = Orientation.LANDSCAPE;
    public int numberOfCopies = 1;
    public double scaleValue = 1.0;
    public PrintMode printMode = PrintMode.FIT_TO_PAGE;
    public Halftone halftone = Halftone.PATTERNDITHER;
    public PrintQuality printQuality = PrintQuality.HIGH_RESOLUTION;
    public String customPaper = "";
}
