package com.renvevel.printerserviceapp;

import static com.renvevel.printerserviceapp.Host.tapAndPrint;

import com.renvevel.standin.StandInPrinter;
import com.renvevel.standin.StandInPrinter.Raster;
import com.renvevel.standin.StandInSpooler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The README's start, left out of the test run: mvn -B test -Dtest=PrintExample -Dpdf=FILE.
 * It pairs the stand-in printer, picks it on the settings screen (the test page prints), prints
 * FILE through the print service and reports what the printer received.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {

    @Test
    public void print() throws Exception {
        String pdf = System.getProperty("pdf", "");
        if (!new File(pdf).isFile()) throw new IllegalArgumentException("name a PDF: -Dpdf=FILE (got '" + pdf + "')");
        StandInPrinter printer = StandInPrinter.pair("NGX-58", "00:11:22:33:44:55");
        tapAndPrint(Host.openSettings(), R.id.fab);

        StandInSpooler spooler = new StandInSpooler();
        spooler.bind(Robolectric.buildService(NGXPrintServiceV2.class).create().get());
        spooler.discover();
        spooler.queue(new File(pdf).getName(), 1, Files.readAllBytes(Paths.get(pdf)));
        Host.runJob();

        System.out.println("The printer received:");
        for (Object item : printer.received()) {
            if (item instanceof Raster) {
                System.out.println("  image " + ((Raster) item).width + " x " + ((Raster) item).height + " dots");
            } else {
                System.out.println("  feed " + item + " line(s)");
            }
        }
        Files.write(Paths.get("target", "printer-output.bin"), printer.bytes());
        System.out.println("Raw bytes: target/printer-output.bin");
    }
}
