/*
 * Print-service discovery session that reports one fixed printer, NGX Printer V2, to the system
 * print framework. The paper size is read once from App when the session is built, and
 * onStartPrinterDiscovery turns it into the printer's single media size. The other callbacks do
 * nothing.
 */
package com.renvevel.printerserviceapp;

import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class NGXPrinterDiscovery extends PrinterDiscoverySession {

    private PrintService printService;
    /**
     * Read once in the constructor. It stays 0 when App is null, which selects the 58 mm entry
     * below.
     */
    private int printerSize;

    public NGXPrinterDiscovery(PrintService service) {
        printService = service;
        App app = (App) printService.getApplication();
        if (app != null)
            printerSize = app.getPrinterSize();
        else
            Log.i("NGX", "App is null");
    }

    @Override
    public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
        int printerSizeInt = 3606;
        String printerSizeStr = "80mm Paper";

        // Any size other than 3 gives the 58 mm entry. MediaSize takes width and height in
        // thousandths of an inch, and the height is the same for both widths.
        if (printerSize!=3){
            printerSizeInt = 2660;
            printerSizeStr = "58mm Paper";
        }
        Log.i("NGX", "Size: " + printerSizeInt);

        PrinterId printerId = printService.generatePrinterId("NGX Printer V2");

        PrinterInfo.Builder printerBuilder = new PrinterInfo.Builder(
                printerId, "NGX Printer V2",
                PrinterInfo.STATUS_IDLE);

        PrinterCapabilitiesInfo.Builder builder =
                new PrinterCapabilitiesInfo.Builder(printerId);

        // A single media size, 203 dpi resolution and monochrome only, each also marked as the
        // default, with zero minimum margins.
        builder.addMediaSize(new PrintAttributes.MediaSize("Default",printerSizeStr ,printerSizeInt, 11693),true);
        builder.addResolution(new PrintAttributes.Resolution("Default","Default",203, 203), true);
        builder.setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME);
        builder.setMinMargins(new PrintAttributes.Margins(0,0,0,0));

        printerBuilder.setCapabilities(builder.build());
        PrinterInfo actualPrinter = printerBuilder.build();

        List<PrinterInfo> actualPrinters = new ArrayList<>();
        actualPrinters.add(actualPrinter);

        // Reported each time discovery starts, under an id generated from the same local name
        // every time.
        addPrinters(actualPrinters);
    }

    @Override
    public void onStopPrinterDiscovery() {
    }

    @Override
    public void onValidatePrinters(List<PrinterId> printerIds) {
    }

    @Override
    public void onStartPrinterStateTracking(PrinterId printerId) {
    }

    @Override
    public void onStopPrinterStateTracking(PrinterId printerId) {
    }

    @Override
    public void onDestroy() {
    }
}
