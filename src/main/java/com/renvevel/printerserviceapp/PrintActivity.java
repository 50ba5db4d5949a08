/*
 * Connects to a Bluetooth printer through the shared App.mBTP service and runs a subclass's
 * processPDF on a background task once the connection is reported. initiateAll checks for an
 * adapter, registers mHandler with the service, resets the printer size and starts the connection,
 * leaving a reason in errorMessage when it returns false. The service then reports through
 * mHandler: a connected state starts PrintAsync2, a connection error finishes the activity, and
 * other messages record the device name or the finish flag. PrintAsync2 shows the progress dialog,
 * prints, waits for completion, then disconnects and finishes the activity.
 */
package com.renvevel.printerserviceapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public abstract class PrintActivity extends AppCompatActivity {

    /**
     * showProgressDialog replaces this with a new dialog on each call; hideProgressDialog sets it
     * back to null after dismissing, so a second hide call does nothing.
     */
    protected ProgressDialog progressDialog = null;
    /**
     * Read by the subclass to fill its failure alert; PrintAsync2 declares its own field of the
     * same name, which hides this one inside the task.
     */
    protected String errorMessage;
    protected AlertDialog.Builder builder;

    TextView tvPrinterStatus;
    TextView tvPrintCopies;
    TextView tvPrintJobName;
    TextView tvPageCount;
    TextView tvprinter;

    /**
     * Must be assigned by the subclass before initiateAll, which reads the printer size and
     * address from it, and before onDestroy, which uses it as the toast context.
     */
    App app;
    /**
     * Filled by the device-name message and appended to tvprinter when the connected state
     * arrives, so the name only shows if that message came first.
     */
    String mConnectedDeviceName;

    protected boolean doDisconnect = false;

    /**
     * Returns true as soon as connectToPrinter has been called; the actual connected state arrives
     * later through mHandler. Any exception from the service is caught and gives false with
     * errorMessage left as it was.
     */
    protected boolean initiateAll() {
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            Toast.makeText(this, "This device doesn't support Bluetooth", Toast.LENGTH_SHORT).show();
            errorMessage = "This device doesn't support Bluetooth";
            return false;
        }

        try {
            // The handler is registered before connectToPrinter so the state messages that the
            // connection produces have a receiver.
            App.mBTP.initService(this, mHandler);
            app.reSetPrinterSize();
            App.mBTP.setDebugService(false);

            Log.i("NGX", "Printer Size: " + app.getPrinterSize());

            // An empty stored printer address stops here, before any connection attempt.
            if (app.getPrinterMac().isEmpty()) {
                Log.i("NGX", "printer is not present");
                errorMessage = "printer is not configured";
                return false;
            }

            App.mBTP.connectToPrinter(this);

            return true;
        }catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Posts to the UI thread so it can be called from the task or other threads; each call builds
     * a new non-cancelable dialog.
     */
    protected void showProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = new ProgressDialog(PrintActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Rendering...");
                progressDialog.show();
            }
        });
    }

    protected void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        builder = null;
        Toast.makeText(app, "Destroy called", Toast.LENGTH_SHORT).show();
        super.onDestroy();
    }

    public abstract void processPDF() throws Exception;

    /**
     * Created during activity construction, so it handles messages on the main thread and may
     * touch the TextViews directly; message.what picks the kind and arg1 carries the new state for
     * kind 1.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1: // printer state changed
                    switch (message.arg1) {
                        case 3: // connected
                            tvPrinterStatus.setText("Connected");
                            tvprinter.append(mConnectedDeviceName);
                            // Printing starts only here, after the service reports the connection.
                            new PrintAsync2().execute();
                            break;
                        case 4: // connection error
                            Log.i("NGX", "Bluetooth exception");
                            finish();
                            break;
                    }
                    break;

                case 4: // device name received
                    mConnectedDeviceName = message.getData().getString("device_name");
                    break;
                case 10: // print finished
                    Log.i("NGX", "print finish");
                    doDisconnect = true;
                    Log.i("NGX", "doDisconnect: " + doDisconnect);
                    break;
            }
        }
    };

    private class PrintAsync2 extends AsyncTask<Void, Void, Void> {

        /**
         * Milliseconds waited so far, raised by 1000 after each one-second sleep.
         */
        public int count = 0;
        public String errorMessage;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                showProgressDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The ack start and stop calls bracket the whole job, including the line feed
                // after the last page.
                App.mBTP.setPrintAckStart();
                processPDF();
                App.mBTP.FeedLine(app.getFeedAfterPrint());
                App.mBTP.setPrintAckStop();

            } catch (Exception e) {
                // The message is kept in the task's own field for the posted toast; the wait below
                // still runs after a failure.
                errorMessage = e.getMessage();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(app, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                });
                e.printStackTrace();
            }

            try {
                // wait off the main thread for the print to finish, at most 60 seconds
                while (!App.mBTP.getPrintFinishStatus()){
                    Thread.sleep(1000);
                    count+=1000;
                    Log.i("NGX", "Count: "+ count);

                    // After the 60th sleep count is 60000, so the loop ends even if the finish
                    // status never turns true.
                    if(count >= 60000)
                        break;

                    // still connected
                    if(App.mBTP.getState() == 3)
                        continue;

                    // Reached only when the state is not 3: the user is told and the wait ends
                    // early, leaving cleanup to onPostExecute.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(app,"Printer disconnected",Toast.LENGTH_SHORT).show();
                        }
                    });

                    break;

                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs after doInBackground has polled once a second until the finish status is true, the
         * printer left state 3, or the limit was reached. It always disconnects, hides the dialog
         * and finishes the activity, whether or not printing succeeded.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            App.mBTP.disconnectFromPrinter();
            hideProgressDialog();
            App.mBTP.onActivityDestroy();

            Log.i("NGX", "onPostExecute");
            PrintActivity.this.finish();
        }
    }
}
