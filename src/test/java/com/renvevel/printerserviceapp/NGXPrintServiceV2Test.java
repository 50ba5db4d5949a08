/*
 * Drives the print service under Robolectric through the spooler and the printer objects: binding
 * and discovery, queuing PDF jobs, then opening the job screen the service started and checking
 * what reached the printer. Each test starts from freshInstall. Tests that need a saved printer
 * first call pickPrinter, which goes through the settings screen. Jobs come from Host.pdf, whose
 * dark blocks are 85+17i points wide, so they print as 240 and 288 dots. Order matters:
 * bindService comes before queue, and each started intent is taken from the application before its
 * job screen is built.
 */
package com.renvevel.printerserviceapp;

import static com.renvevel.printerserviceapp.Host.tapAndPrint;
import static com.renvevel.printerserviceapp.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterInfo;

import com.renvevel.standin.StandInPrinter;
import com.renvevel.standin.StandInPrinter.Raster;
import com.renvevel.standin.StandInSpooler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NGXPrintServiceV2Test {
    private App app;
    private StandInPrinter printer;
    /**
     * JUnit makes a new test instance for each test, so each test starts with an empty spooler and
     * no printers found by an earlier test.
     */
    private final StandInSpooler spooler = new StandInSpooler();

    /**
     * Runs before each test: size 2 puts every test on 58 mm paper, whatever an earlier test
     * saved, and one printer named NGX-58 is paired.
     */
    @Before
    public void freshInstall() {
        app = (App) RuntimeEnvironment.getApplication();
        app.setPrinterSize(2);
        printer = StandInPrinter.pair("NGX-58", "00:11:22:33:44:55");
    }

    /**
     * Each call builds and creates a new service before binding it, so a call after changing a
     * setting shows what a fresh service offers.
     */
    private void bindService() throws Exception {
        spooler.bind(Robolectric.buildService(NGXPrintServiceV2.class).create().get());
        spooler.discover();
    }

    /**
     * Host.tapAndPrint picks the first listed device and waits until the test page has printed and
     * the printer has disconnected. The clear then drops that page, so later counts hold only the
     * job's output.
     */
    private void pickPrinter() throws Exception {
        tapAndPrint(Host.openSettings(), R.id.fab);
        printer.clear();
    }

    @Test
    public void discoveryOffersOnePrinterWithTheSavedPaper() throws Exception {
        bindService();
        assertEquals(1, spooler.printers.size());
        PrinterInfo found = spooler.printers.get(0);
        assertEquals("NGX Printer V2", found.getName());
        PrinterCapabilitiesInfo caps = found.getCapabilities();
        PrintAttributes defaults = caps.getDefaults();
        assertEquals("58mm Paper", defaults.getMediaSize().getLabel(null));
        // getWidthMils is in thousandths of an inch.
        assertEquals(2660, defaults.getMediaSize().getWidthMils());
        assertEquals(203, defaults.getResolution().getHorizontalDpi());
        assertEquals(203, defaults.getResolution().getVerticalDpi());
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, caps.getColorModes());
        assertEquals(new PrintAttributes.Margins(0, 0, 0, 0), caps.getMinMargins());

        // The first service's printer is cleared so that get(0) below reads the one found by the
        // new service, which is expected to offer the newly saved 80 mm paper.
        app.setPrinterSize(3);
        spooler.printers.clear();
        bindService();
        assertEquals("80mm Paper", spooler.printers.get(0).getCapabilities().getDefaults().getMediaSize().getLabel(null));
    }

    @Test
    public void aQueuedJobPrintsEveryPageCroppedThenFeeds() throws Exception {
        pickPrinter();
        bindService();
        PrintJobInfo job = spooler.queue("Receipt 42", 2, Host.pdf(2));
        // The job already counts as completed here, before any job screen has run or printed.
        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.state(job));
        // peekNextStartedActivity leaves the intent in place, so Host.runJob can still take it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        // The temp_file extra names the copy the screen will print: it must exist now and be gone
        // once the job ends.
        File temp = new File(intent.getStringExtra("temp_file"));
        assertTrue(temp.exists());

        PrinterJobHandler screen = Host.runJob();

        assertEquals("Receipt 42", text(screen, R.id.tvPrintJobName));
        assertEquals("2", text(screen, R.id.tvPrintCopies2));
        assertEquals("2", text(screen, R.id.tvPageCount));
        List<Object> printed = printer.received();
        // Two copies are asked for, yet three items are expected: one raster for each of the two
        // pages, then one feed.
        assertEquals(3, printed.size());
        Raster first = (Raster) printed.get(0), second = (Raster) printed.get(1);
        // Host.pdf's first block is 85 pt wide; 85 * 48 / 17 = 240 dots, and the second, 102 pt
        // wide, gives 288.
        assertCropped(first, 240);
        assertCropped(second, 288);
        assertEquals(1, printed.get(2));
        assertFalse(temp.exists());
        // State 0 means the job's screen disconnected from the printer after printing.
        assertEquals(0, App.mBTP.getState());
    }

    /** The page's dark block alone: dots reach every edge. */
    private static void assertCropped(Raster raster, int width) {
        // A dot at column 0 and at width - 1 in every row means the blank paper around the block
        // was cut away on both sides. The height is 170 pt * 48 / 17 = 480 dots.
        assertEquals(width, raster.width);
        for (int y = 0; y < raster.height; y++) {
            assertTrue(raster.dot(0, y) && raster.dot(width - 1, y));
        }
        assertEquals(170 * 48 / 17, raster.height);
    }

    @Test
    public void eachQueuedJobPrintsItsOwnDocumentAfterTheUserLeavesAndReturns() throws Exception {
        pickPrinter();
        bindService();
        spooler.queue("Two pages", 1, Host.pdf(2));
        spooler.queue("One page", 1, Host.pdf(1));
        // getNextStartedActivity takes the most recent intent, so this one is for the "One page"
        // job and the next call gives "Two pages".
        Intent second = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Not setup(): its visible() runs the main thread, and the job would print before the user leaves.
        ActivityController<PrinterJobHandler> first = Robolectric.buildActivity(PrinterJobHandler.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).create().start().resume();
        // Leaving and returning before the first print must neither lose the job nor print it
        // twice: three items means two pages and one feed.
        first.pause().stop().restart().start().resume();
        Host.await(first.get()::isFinishing);
        assertEquals("2", text(first.get(), R.id.tvPageCount));
        assertEquals(3, printer.received().size());

        // Only the second job's output is counted: one raster for its single page, then the feed.
        printer.clear();
        Host.await(Robolectric.buildActivity(PrinterJobHandler.class, second).setup().get()::isFinishing);
        assertEquals(2, printer.received().size());
    }

    /**
     * No printer is picked, so the job screen must stop at the not-configured dialog.
     */
    @Test
    public void withoutAPrinterOrBluetoothTheJobStopsWithADialog() throws Exception {
        bindService();
        spooler.queue("Receipt", 1, Host.pdf(1));
        PrinterJobHandler screen = Robolectric.buildActivity(PrinterJobHandler.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("printer is not configured", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog delivers the button's listener through a queued message, so the main looper
        // must run before isFinishing is read.
        shadowOf(getMainLooper()).idle();
        assertTrue(screen.isFinishing());

        // The printer is still not saved; with Bluetooth reported unsupported, the latest dialog
        // must be the Bluetooth message.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        spooler.queue("Receipt", 1, Host.pdf(1));
        Robolectric.buildActivity(PrinterJobHandler.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        assertEquals("This device doesn't support Bluetooth", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Neither job may send a single byte.
        assertEquals(0, printer.bytes().length);
    }

    @Test
    public void aMissingFileOrALostPrinterClosesTheJob() throws Exception {
        pickPrinter();
        bindService();
        spooler.queue("Receipt", 1, Host.pdf(1));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A copy of the real intent with every other extra kept, but pointing at a file that does
        // not exist.
        Intent missing = new Intent(intent).putExtra("temp_file", intent.getStringExtra("temp_file") + ".gone");
        PrinterJobHandler screen = Robolectric.buildActivity(PrinterJobHandler.class, missing).setup().get();
        assertTrue(ShadowToast.showedToast("Printer job not found"));
        assertTrue(screen.isFinishing());

        // From here on the printer's link fails with this exception while a print is under way.
        printer.drop(new IOException("link lost"));
        spooler.queue("Receipt", 1, Host.pdf(1));
        PrinterJobHandler dropped = Robolectric.buildActivity(PrinterJobHandler.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).create().start().resume().get();
        // The failed print is waited for off the main thread: the screen never freezes.
        assertTrue(Host.await(dropped::isFinishing) < 1000);
        assertTrue(ShadowToast.showedToast("Printer disconnected"));

        // Now connecting itself fails, so nothing may be printed and the connection must end at
        // state 0.
        printer.refuse(new IOException("printer is off"));
        spooler.queue("Receipt", 1, Host.pdf(1));
        Host.runJob();
        // Nothing was cleared since pickPrinter, so the dropped job must not have got any byte
        // through either.
        assertEquals(0, printer.bytes().length);
        assertEquals(0, App.mBTP.getState());
    }

    /**
     * No printer is needed: every job here has to end as cancelled or failed without printing.
     */
    @Test
    public void cancelledLeftoverAndUnreadableJobsDoNotStayActive() throws Exception {
        bindService();
        PrintJobInfo cancelled = spooler.add("Receipt", 1, Host.pdf(1));
        // Cancelling a job that was added but never handed over must mark it cancelled at once.
        spooler.requestCancel(cancelled);
        assertEquals(PrintJobInfo.STATE_CANCELED, spooler.state(cancelled));

        PrintJobInfo leftover = spooler.add("Left over", 1, Host.pdf(1));
        // A job still in the spooler when a fresh service binds must be cancelled by that service,
        // not left active.
        bindService();
        assertEquals(PrintJobInfo.STATE_CANCELED, spooler.state(leftover));

        // A job without a document cannot be read and must end as failed.
        assertEquals(PrintJobInfo.STATE_FAILED, spooler.state(spooler.queue("Unreadable", 1, null)));
    }
}
