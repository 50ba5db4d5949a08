/*
 * Runs as an Android print service and hands each queued job to the PrinterJobHandler activity
 * instead of printing it here. onPrintJobQueued starts the job, copies its PDF document into a
 * newly named file in the app's external files area, and launches the activity with the file path
 * and job info. It then marks the job complete, so the system sees the job as finished before the
 * activity has printed anything. When the system connects, any job still active is cancelled.
 * Discovery goes through NGXPrinterDiscovery.
 */
package com.renvevel.printerserviceapp;

import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.printservice.PrintDocument;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.UUID;

public class NGXPrintServiceV2 extends PrintService {

    /**
     * Set only when a discovery session is created; it stays null until then.
     */
    App app;
    /**
     * Holds the most recent queued job; each new job overwrites it.
     */
    PrintJob pJob;
    @Override
    protected void onConnected() {
        super.onConnected();
        // Every job still active at connect time is cancelled rather than resumed.
        List<PrintJob> printJobs = getActivePrintJobs();
        for (PrintJob item : printJobs){
            item.cancel();
        }
    }
    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
         app = (App)getApplication();
        return new NGXPrinterDiscovery(NGXPrintServiceV2.this);
    }

    @Override
    protected void onRequestCancelPrintJob(PrintJob printJob) {
        DebugLog.logTrace("onRequestCancelPrintJob called");

        printJob.cancel();

    }

    @Override
    protected void onPrintJobQueued(PrintJob printJob) {
        BufferedOutputStream bufferedOut = null;
        FileOutputStream fileOut = null;
        BufferedInputStream bufferedIn = null;
        FileInputStream fileIn = null;
        try{
            // Moves the job to the started state, which the isStarted check after the launch
            // depends on.
            printJob.start();
            pJob = printJob;
            Log.i("NGX", " starting print Job");
            PrintDocument doc = pJob.getDocument();
            PrintJobInfo info = pJob.getInfo();
            Log.i("NGX", "INFO: "+ info.toString());
            Log.i("NGX", "Label: "+ info.getLabel());
            Log.i("NGX", "Copies: "+ info.getCopies());

            // Media size and resolution are only logged; nothing below uses them.
            PrintAttributes attr = info.getAttributes();
            PrintAttributes.MediaSize size = attr.getMediaSize();
            Log.i("NGX", "Width: "+ size.getWidthMils());
            Log.i("NGX", "Height: "+ size.getHeightMils());
            Log.i("NGX", "Resolution "+ attr.getResolution());
            // Each job gets a path of its own, so a job queued later can't replace the file of one
            // that PrinterJobHandler has yet to read.
            String fileName = getFilePath("files","temp_print_file_" + UUID.randomUUID() + ".pdf");

            Log.i("NGX", "File Name: "+ fileName);
            File tempFile = new File(fileName);
            ParcelFileDescriptor fileDescriptor = doc.getData();
            FileDescriptor fd = fileDescriptor.getFileDescriptor();
            fileIn = new FileInputStream(fd);
            bufferedIn = new BufferedInputStream(fileIn);
            fileOut = new FileOutputStream(tempFile);
            bufferedOut = new BufferedOutputStream(fileOut);

            // Copy the print document into the temporary PDF file
            byte[] buf = new byte[89120];
            int bytesRead = 0;
            // read returns -1 at the end of the stream, which ends the loop; each chunk is written
            // exactly as long as it was read.
            while ((bytesRead = bufferedIn.read(buf)) > 0 )
            {
                bufferedOut.write(buf, 0, bytesRead);
                Log.i("NGX", "writing data : "+ bytesRead);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.putExtra("temp_file", tempFile.getAbsolutePath());
            // PrintJobInfo is Parcelable, so the whole info object travels in the intent.
            intent.putExtra("job_info", info);
            intent.setClass(getApplicationContext(), PrinterJobHandler.class);
            intent.setDataAndType(Uri.fromFile(tempFile), "application/pdf");
            // NEW_TASK is required to start an activity from a service context; MULTIPLE_TASK lets
            // each job open its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            // Completion follows the activity launch, not the actual printing.
            if (pJob.isStarted()){
                Log.i("NGX","Job started");
                pJob.complete();
            }
            Log.i("NGX", "Completing job");
        }catch (Exception ex){
            ex.printStackTrace();
            // A job that could not be handed on ends failed, rather than staying active.
            printJob.fail(ex.getMessage());
        }finally {
            try {
                // Closing bufferedOut flushes its remaining buffered bytes into the temp file.
                if (bufferedIn != null) bufferedIn.close();
                if (fileIn != null) fileIn.close();
                if (bufferedOut != null) bufferedOut.close();
                if (fileOut != null) fileOut.close();

            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }
    /**
     * Builds the absolute path of fileName inside the app's external files subdirectory named dir.
     */
    private String getFilePath(String dir,String fileName) {
        // getExternalFilesDir returns null when shared storage is unavailable; the resulting
        // exception is caught in onPrintJobQueued, which fails the job.
        return getApplicationContext().getExternalFilesDir(dir).getAbsolutePath() + File.separator + fileName;
    }
}
