/*
 * Tests the settings screen under Robolectric: the values it opens with, its permission and
 * overlay requests, picking a printer from the paired list, the test print, the paper size and
 * feed choices, clear, and a lost or refused printer. Each test starts from freshInstall, and a
 * test print is refused until a printer has been picked. Host.tapAndPrint drives most prints and
 * waits through the connect, print and disconnect round. assertTestPage then checks that the
 * printer got exactly one raster as wide as the paper and one feed.
 */
package com.renvevel.printerserviceapp;

import static com.renvevel.printerserviceapp.Host.tapAndPrint;
import static com.renvevel.printerserviceapp.Host.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.Switch;

import com.renvevel.standin.StandInPrinter;
import com.renvevel.standin.StandInPrinter.Raster;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NGXPrinterConfigTest {
    private App app;
    private StandInPrinter printer;

    /**
     * Runs before each test: size 2 starts every test on 58 mm paper, and one printer named NGX-58
     * is paired.
     */
    @Before
    public void freshInstall() {
        app = (App) RuntimeEnvironment.getApplication();
        app.setPrinterSize(2);
        printer = StandInPrinter.pair("NGX-58", "00:11:22:33:44:55");
    }

    @Test
    public void opensWithTheSavedSettingsAndAsksForPermissions() {
        app.setPrinterMac("NGX-80");
        app.setPrinterSize(3);
        app.setFeedAfterPrint(3);
        // Only create() runs first, so the storage request can be read before start and resume ask
        // for Bluetooth and location, which replaces the last requested permission.
        ActivityController<NGXPrinterConfig> controller = Robolectric.buildActivity(NGXPrinterConfig.class).create();
        NGXPrinterConfig screen = controller.get();
        List<String> storage = Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        assertTrue(storage.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(screen.getSupportActionBar());
        assertEquals("NGX-80", text(screen, R.id.txtPrinterName));
        assertEquals("80 MM (3 inch)", text(screen, R.id.txtPrinterSize));
        assertEquals("not connected", text(screen, R.id.tvPrinterStatus));
        // The spinner position equals the saved line count here: 3 gives position 3, as clear's
        // default of 1 gives position 1.
        assertEquals(3, ((Spinner) screen.findViewById(R.id.spFeedAfterPrint)).getSelectedItemPosition());
        // Setting the spinner while opening must not save a different feed.
        assertEquals(3, app.getFeedAfterPrint());
        List<String> bluetooth = Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        assertTrue(bluetooth.contains(Manifest.permission.BLUETOOTH_CONNECT));
        assertTrue(bluetooth.contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // The overlay settings screen is only started after the looper clock moves on; 3 s of
        // simulated time is enough.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent overlay = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", overlay.getAction());
    }

    @Test
    public void pickingAPrinterSavesItAndPrintsTheTestPage() throws Exception {
        NGXPrinterConfig screen = Host.openSettings();
        // The first tap only checks the device list: it must hold the one paired printer, by name.
        screen.findViewById(R.id.fab).performClick();
        assertArrayEquals(new CharSequence[]{"NGX-58"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());

        // tapAndPrint taps again and picks the first item. Status collection starts just before
        // this tap, so exactly three statuses are expected.
        List<String> statuses = tapAndPrint(screen, R.id.fab);

        assertEquals(Arrays.asList("connecting...", "connected", "not connected"), statuses);
        // The saved value and the shown name are expected to be the listed name, not the paired
        // address.
        assertEquals("NGX-58", app.getPrinterMac());
        assertEquals("NGX-58", text(screen, R.id.txtPrinterName));
        // 58 mm paper gives a 384-dot raster, and the feed is 1 line when no feed was saved.
        assertTestPage(384, 1);
        assertEquals(0, App.mBTP.getState());
    }

    @Test
    public void testPrintNeedsASavedPrinter() throws Exception {
        NGXPrinterConfig screen = Host.openSettings();
        // With no printer saved, the tap must toast and send nothing.
        screen.findViewById(R.id.btnTestPrint).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Printer is not configured", ShadowToast.getTextOfLatestToast());
        assertEquals(0, printer.bytes().length);

        tapAndPrint(screen, R.id.fab);
        // Drops the test page printed while picking, so only the test print button's page is
        // counted.
        printer.clear();
        tapAndPrint(screen, R.id.btnTestPrint);
        assertTestPage(384, 1);
    }

    @Test
    public void paperSizeAndFeedShapeTheTestPage() throws Exception {
        NGXPrinterConfig screen = Host.openSettings();
        tapAndPrint(screen, R.id.fab);
        Switch size = screen.findViewById(R.id.swPrinterSize);
        // A click toggles the switch from 58 mm to 80 mm.
        size.performClick();
        ((Spinner) screen.findViewById(R.id.spFeedAfterPrint)).setSelection(3);
        // Android delivers the spinner's selection callback later, so the looper must run before
        // the saved feed is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("80 MM (3 inch)", text(screen, R.id.txtPrinterSize));
        assertEquals(3, app.getPrinterSize());
        assertEquals(3, app.getFeedAfterPrint());

        printer.clear();
        tapAndPrint(screen, R.id.btnTestPrint);
        // 80 mm paper gives 576 dots, with the 3-line feed chosen above.
        assertTestPage(576, 3);

        // Toggling back must restore 58 mm and 384 dots while the 3-line feed is kept.
        size.performClick();
        assertEquals("58 MM (2 inch)", text(screen, R.id.txtPrinterSize));
        assertEquals(2, app.getPrinterSize());
        printer.clear();
        tapAndPrint(screen, R.id.btnTestPrint);
        assertTestPage(384, 3);
    }

    @Test
    public void clearRestoresTheDefaults() {
        app.setPrinterMac("NGX-80");
        app.setPrinterSize(3);
        // Every setting is moved off its default first, so each assertion below shows clear
        // resetting it.
        app.setFeedAfterPrint(4);
        app.setDisconnectDelay(500);
        NGXPrinterConfig screen = Host.openSettings();

        screen.findViewById(R.id.btnClear).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", app.getPrinterMac());
        assertEquals("", text(screen, R.id.txtPrinterName));
        assertEquals(3000, app.getDisconnectDelay());
        assertEquals(1, app.getFeedAfterPrint());
        assertEquals(1, ((Spinner) screen.findViewById(R.id.spFeedAfterPrint)).getSelectedItemPosition());
        assertEquals(2, app.getPrinterSize());
        assertFalse(((Switch) screen.findViewById(R.id.swPrinterSize)).isChecked());
        assertEquals("58 MM (2 inch)", text(screen, R.id.txtPrinterSize));
        // The printer's image width must follow the reset size as well: 384 dots for 58 mm.
        assertEquals(384, App.mBTP.getMaxImgPrintWidth());
    }

    @Test
    public void aLostPrinterEndsNotConnectedWithItsReason() throws Exception {
        NGXPrinterConfig screen = Host.openSettings();
        tapAndPrint(screen, R.id.fab);
        printer.drop(new IOException("link lost"));
        screen.findViewById(R.id.btnTestPrint).performClick();
        // The failed print is waited for off the main thread: the screen never freezes.
        assertTrue(Host.await(() -> ShadowToast.showedToast("Printer disconnected")) < 1000);
        // The first print's progress dialog must have closed before the printer is set to refuse
        // the next connection.
        Host.await(() -> !screen.progressDialog.isShowing());

        printer.refuse(new IOException("printer is off"));
        printer.clear();

        screen.findViewById(R.id.btnTestPrint).performClick();
        // The status text must end up carrying the exception's message, not only "not connected".
        Host.await(() -> text(screen, R.id.tvPrinterStatus).contains("printer is off"));

        assertEquals(0, App.mBTP.getState());
        assertEquals(0, printer.bytes().length);
    }

    /** One raster as wide as the paper, then the feed. */
    private void assertTestPage(int width, int feed) {
        // Exactly two items: a test page is one raster followed by one feed.
        List<Object> printed = printer.received();
        assertEquals(2, printed.size());
        assertEquals(width, ((Raster) printed.get(0)).width);
        assertEquals(feed, printed.get(1));
    }
}
