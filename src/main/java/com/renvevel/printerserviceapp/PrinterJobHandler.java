/*
 * Prints a PDF whose temporary path and PrintJobInfo arrive in the launching intent. onCreate
 * shows the job's label and copy count, opens the file with PdfRenderer and calls initiateAll;
 * when the inherited handler later reports the connection, processPDF renders each page to a
 * bitmap, crops its transparent border, trims white rows above and below, and sends it as a raster
 * image. The temporary file is deleted after all pages print, on any read or print failure, and
 * again in onDestroy, which also closes the page, renderer and descriptor in that order.
 */
package com.renvevel.printerserviceapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.print.PrintJobInfo;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;

public class PrinterJobHandler extends PrintActivity {

    File file;
    PdfRenderer pdfRenderer;
    /**
     * Holds the last opened page; it is closed before the next one opens and stays open after the
     * final page until stopProcess.
     */
    PdfRenderer.Page page;
    ParcelFileDescriptor parcelFileDescriptor;
    Bitmap bitmap;

    String filePath;
    /**
     * Stays 0 unless initiateAll succeeded in onCreate; processPDF refuses to print while it is 0.
     */
    int pageCounts = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print);

        Log.i("NGX", "OnCreate JOBHandler");
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Prepared early so the failure alert later in onCreate can use it.
        builder = new AlertDialog.Builder(this);
        builder.setTitle("NGX Printer Service");
        builder.setCancelable(false);

        tvPageCount = findViewById(R.id.tvPageCount);
        tvPrintCopies = findViewById(R.id.tvPrintCopies2);
        tvPrinterStatus = findViewById(R.id.tvPrinterStatus);
        tvPrintJobName = findViewById(R.id.tvPrintJobName);
        tvprinter = findViewById(R.id.tvprinter);

        // temp_file names the PDF to render; job_info is used here only for the label and copy
        // count shown on screen.
        filePath = getIntent().getStringExtra("temp_file");
        PrintJobInfo printerJobInfo = getIntent().getParcelableExtra("job_info");

        DebugLog.logTrace("filePath: " + filePath);
        DebugLog.logTrace("PrinterjobInfo: " + printerJobInfo);

        file = new File(filePath);
        if (!file.exists()) {
            Toast.makeText(this, "Printer job not found", Toast.LENGTH_SHORT).show();
            Log.i("NGX", "Printer job not found File not exists");
            finish();
        }

        Log.i("NGX", "File path: " + filePath);
        Log.i("NGX", "Abs path: " + file.getAbsolutePath());
        Log.i("NGX", "path: " + file.getPath());

        tvPrintJobName.setText(printerJobInfo.getLabel());
        tvPrintCopies.setText(String.valueOf(printerJobInfo.getCopies()));

        // Built here but not shown; showProgressDialog later replaces it with a new shown dialog.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Rendering...");

        // Must be set before readPDFFile's failure path and initiateAll, both of which go through
        // app.
        app = (App) getApplication();

        // readPDFFile has already closed the descriptor and deleted the file when it throws, so
        // this branch only reports and finishes.
        try {
            readPDFFile();
        } catch (Exception e) {
            Toast.makeText(app, "Error occurred", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            Log.i("NGX", "Error Occurred");
            DebugLog.logException(e);
            finish();
            return;
        }

        // Reached when the descriptor came back null, since readPDFFile then leaves the renderer
        // unset without throwing.
        if (pdfRenderer == null) {
            Toast.makeText(app, "null", Toast.LENGTH_SHORT).show();
            Log.i("NGX", "PDF Renderer is null");
            finish();
            return;
        }

        if(!initiateAll()) {
            builder.setMessage(errorMessage);
            // The OK button releases the print service before finishing; the dismiss listener
            // drops the builder reference.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.i("NGX", "unable to initAll()");
                    App.mBTP.onActivityDestroy();
                    finish();
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Log.i("NGX","onDismiss called");
                    builder = null;
                }
            });
            builder.create().show();
        }else {
            // Handler messages run on this thread only after onCreate returns, so the count is set
            // before the connected state starts the print task.
            pageCounts = pdfRenderer.getPageCount();
            tvPageCount.setText(String.valueOf(pageCounts));
            Log.i("NGX", "Page count: " + pageCounts);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Prints pages 0 to pageCounts-1 in order; an exception from any page skips the delete below,
     * and processPDF deletes the file instead.
     */
    private void convert() throws Exception {

        for(int i = 0; i<pageCounts; i++) {
            convertPDFPageToBitMap(i);
        }

        if (file != null)
            if(file.exists()) {
                file.delete();
            }
    }

    private void convertPDFPageToBitMap(int pageIndex) throws Exception {

        // An index past the end of the document is skipped rather than opened.
        if (pdfRenderer.getPageCount() <= pageIndex) {
            return;
        }

        try {
            // PdfRenderer allows only one open page at a time, so the previous page must be closed
            // before openPage.
            if (page != null) {
                page.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        page = pdfRenderer.openPage(pageIndex);
        Log.i("NGX", "Page Width " + page.getWidth());
        Log.i("NGX", "Page Height " + page.getHeight());

        // scaled size, used when the page is narrower than the printable width
        int resultPageWidth = (int)(page.getWidth() * 2.823529412);
        // For a 200 by 300 page this gives 564 by 847.
        int resultPageHeight = (int)(page.getHeight() * 2.823529412);

        // A page at least as wide as the printer's image width minus 2 is rendered at its own
        // size; a narrower page gets the enlarged size, so a 200-wide page becomes 564 wide.
        if(page.getWidth() >= (App.mBTP.getMaxImgPrintWidth() -2))
            bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        else
            bitmap = Bitmap.createBitmap(resultPageWidth,resultPageHeight, Bitmap.Config.ARGB_8888);

        Log.i("NGX", "scaled bmp Width " + bitmap.getWidth());
        Log.i("NGX", "scaled bmp Height " + bitmap.getHeight());
        // With a null clip and null transform the whole page is scaled to fill the bitmap.
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);

        // The first pass crops against transparent, the fill of a new bitmap. Its result is
        // painted on white, so the second pass trims white rows. A null result skips the page.
        bitmap = trimBlankImage(getActualImage(bitmap));

        if(bitmap != null) {

            // 3 = connected
            if(App.mBTP.getState() != 3) {
                // Checked once per page, so a disconnect midway stops the remaining pages; the
                // exception travels through convert and processPDF to the print task.
                Toast.makeText(app, "Unable to connect printer", Toast.LENGTH_SHORT).show();
                Log.i("NGX", "Unable to connect printer");
                throw new Exception("Unable to connect printer");
            }

            App.mBTP.printRasterImage(bitmap);

        }
    }

    private void checkBTPermissions(Activity activity) {
        if (activity.checkSelfPermission("Manifest.permission.READ_EXTERNAL_STORAGE")
                + activity.checkSelfPermission("Manifest.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1001);
    }

    /**
     * Finds the first and last rows and columns holding any non-transparent pixel and copies that
     * box onto a new white bitmap. For content in rows 10 to 49 and columns 5 to 104, the result
     * is 100 by 40 and src is drawn at offset -5, -10.
     */
    private Bitmap getActualImage(Bitmap src) {
        Bitmap resultImage = null;

        int srcHeight = src.getHeight();
        int width = src.getWidth();

        if (srcHeight <= 0 || width <= 0) return resultImage;

        int startHeight = 0;
        int[] blank = new int[width];
        int[] row = new int[width];
        Arrays.fill(blank, Color.TRANSPARENT);

        for(int i=0; i<srcHeight; i++) {
            src.getPixels(row, 0, width, 0, i, width, 1);
            // Whole rows are compared, so a single non-transparent pixel ends the scan.
            if(!Arrays.equals(blank,row)) {
                startHeight = i;
                break;
            }
        }

        Log.i("NGX", "new start Height: " + startHeight);

        int endHeight = 0;
        for(int i=srcHeight-1;i>0; i--) {
            src.getPixels(row, 0, width, 0, i, width, 1);
            if(!Arrays.equals(blank,row)) {
                endHeight = i;
                break;
            }
        }

        Log.i("NGX", "new end height: " + endHeight);

        int newSrcHeight = endHeight - startHeight + 1;
        Log.i("NGX", "new height: " + newSrcHeight);

        int startWidth = 0;
        int endWidth = 0;

        int[] blankVertical = new int[srcHeight];
        int[] rowVertical = new int[srcHeight];
        Arrays.fill(blankVertical, Color.TRANSPARENT);

        for (int i = 0; i < width; i++) {
            // Reads one column of srcHeight pixels, using a stride of 1 so each pixel lands in the
            // next array slot.
            src.getPixels(rowVertical, 0, 1, i, 0, 1, srcHeight);
            if (!Arrays.equals(blankVertical, rowVertical)) {
                startWidth = i;
                break;
            }
        }

        Log.i("NGX", "new start width: " + startWidth);

        for (int i = width - 1; i > 0; i--) {
            src.getPixels(rowVertical, 0, 1, i, 0, 1, srcHeight);
            if (!Arrays.equals(blankVertical, rowVertical)) {
                endWidth = i;
                break;
            }
        }

        Log.i("NGX", "new end width: " + endWidth);

        int newWidth = endWidth - startWidth + 1;
        Log.i("NGX", "new width: " + newWidth);

        // Both sizes are at least 1. When all pixels are transparent, start and end stay 0, giving
        // a 1 by 1 image.
        resultImage = Bitmap.createBitmap(newWidth, newSrcHeight, Bitmap.Config.ARGB_8888);
        Canvas canvasAdjust = new Canvas(resultImage);
        canvasAdjust.drawColor(Color.WHITE);
        // Negative offsets move the found top-left corner to 0,0; anything outside the new bounds
        // is clipped away.
        canvasAdjust.drawBitmap(src, -startWidth, -startHeight, null);

        return resultImage;
    }

    /**
     * Cuts away white rows above and below the content while keeping the full width; unlike
     * getActualImage it takes the row range straight out of src with Bitmap.createBitmap instead
     * of repainting.
     */
    private Bitmap trimBlankImage(Bitmap src) {
        Bitmap resultImage = null;

        if(src == null) return null;

        int srcHeight = src.getHeight();
        int width = src.getWidth();

        int startHeight = 0;
        int[] blank = new int[width];
        int[] row = new int[width];
        Arrays.fill(blank, Color.WHITE);

        for(int i=0; i<srcHeight; i++) {
            src.getPixels(row, 0, width, 0, i, width, 1);
            if(!Arrays.equals(blank,row)) {
                startHeight = i;
                break;
            }
        }

        Log.i("NGX", "new start trim Height: " + startHeight);

        // Keeps one white row above the content: if the first non-white row is 7 the crop starts
        // at 6, while a start of 0 stays at 0.
        if(startHeight!=0)
            startHeight--;

        Log.i("NGX", "new start trim Height (back one pixel): " + startHeight);

        int endHeight = 0;
        for(int i=srcHeight-1;i>0; i--) {
            src.getPixels(row, 0, width, 0, i, width, 1);
            if(!Arrays.equals(blank,row)) {
                endHeight = i;
                break;
            }
        }

        Log.i("NGX", "new end trim height: " + endHeight);

        // With a start of 6 and an end of 45 the result is 40 rows high.
        int newSrcHeight = endHeight - startHeight +1;
        Log.i("NGX", "new trim height: " + newSrcHeight);

        resultImage = Bitmap.createBitmap(src,0,startHeight,width,newSrcHeight);

        return resultImage;
    }

    /**
     * On any failure it closes an opened descriptor and deletes the temporary file before
     * rethrowing, so the caller only needs to report and finish.
     */
    private void readPDFFile() throws Exception {
        try {

            if (!file.exists()) {
                throw new Exception("file not found: "+file.getAbsolutePath());
            }

            Log.i("NGX", "filePath: " + file.getAbsolutePath());
            parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

            if (parcelFileDescriptor != null) {
                pdfRenderer = new PdfRenderer(parcelFileDescriptor);
            } else {
                Log.i("NGX", "FD is null");
            }

        } catch (Exception e) {
            Log.i("NGX", "Error: " + e.getMessage());
            e.printStackTrace();
            if(parcelFileDescriptor != null) {
                parcelFileDescriptor.close();
                parcelFileDescriptor = null;
            }

            if(file != null)
            if(file.exists()){
                file.delete();
            }

            throw e;
        }
    }

    /**
     * Called from onDestroy, so a job left for a while can still print when the user returns. The
     * page is closed before its renderer, and the renderer before the descriptor it reads from.
     */
    private void stopProcess() {
        try {
            if (page != null)
                page.close();

            if (pdfRenderer != null) {
                pdfRenderer.close();
                pdfRenderer = null;
            }

            if(parcelFileDescriptor != null) {
                parcelFileDescriptor.close();
                parcelFileDescriptor = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the print task's worker thread; on failure it deletes the temporary file and
     * rethrows so PrintAsync2 can show the message.
     */
    @Override
    public void processPDF() throws Exception{
        try {
            if(pageCounts==0)
                throw new Exception("Page count is 0");

            convert();
        } catch (Exception e) {
            e.printStackTrace();
            if(file!=null)
                if(file.exists())
                    file.delete();

            throw e;
        }
    }

    @Override
    protected void onStop() {
        Log.i("NGX", "On stop");
        super.onStop();
    }

    /**
     * Closes the PDF objects before releasing the print service and deleting the file; the dialog
     * is dismissed directly rather than through hideProgressDialog, which only posts the work to
     * the UI thread.
     */
    @Override
    protected void onDestroy() {
        stopProcess();
        try {
            App.mBTP.onActivityDestroy();

            if(file!=null)
            if(file.exists()){
                file.delete();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        Toast.makeText(this, "Destroy", Toast.LENGTH_SHORT).show();
        super.onDestroy();
    }
}
