package com.renvevel.printerserviceapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What Android and the user do around the app: open screens, tap, wait, hand over a PDF. */
final class Host {

    /** Runs the main thread until done; returns the longest it was busy at once (ms), a frozen screen. */
    static long await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000, busiest = 0;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            long start = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idle();
            busiest = Math.max(busiest, (System.nanoTime() - start) / 1_000_000);
            Thread.sleep(5);
        }
        return busiest;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static NGXPrinterConfig openSettings() {
        return Robolectric.buildActivity(NGXPrinterConfig.class).setup().get();
    }

    /** Every status text the settings screen shows from now on. */
    static List<String> statuses(NGXPrinterConfig screen) {
        List<String> seen = new ArrayList<>();
        ((TextView) screen.findViewById(R.id.tvPrinterStatus)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                seen.add(s.toString());
            }
        });
        return seen;
    }

    /** Taps, then waits until the printer has connected, printed the test page and disconnected. */
    static List<String> tapAndPrint(NGXPrinterConfig screen, int id) throws InterruptedException {
        List<String> seen = statuses(screen);
        screen.findViewById(id).performClick();
        if (id == R.id.fab) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        await(() -> seen.contains("connected") && seen.get(seen.size() - 1).equals("not connected"));
        return seen;
    }

    /** Android opens the screen the print service asked for, and the job runs to its end. */
    static PrinterJobHandler runJob() throws InterruptedException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PrinterJobHandler screen = Robolectric.buildActivity(PrinterJobHandler.class, intent).setup().get();
        await(screen::isFinishing);
        return screen;
    }

    /**
     * Dark blocks on blank paper. Sizes are multiples of 17 pt, which PrinterJobHandler scales by
     * 48/17, so every edge falls on a whole dot: 240 and 288 dots wide.
     */
    static byte[] pdf(int pages) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                PDPage page = new PDPage(new PDRectangle(187, 833));
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.addRect(17, 340 - 17 * i, 85 + 17 * i, 170);
                    content.fill();
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }
}
