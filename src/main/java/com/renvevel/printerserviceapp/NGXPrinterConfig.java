/*
 * Settings screen for a Bluetooth receipt printer. It shows whether a printer is stored in the App
 * object, lets the user pick one through App.mBTP, switch paper width between 2 and 3 inch, choose
 * how many lines to feed after printing, and reset those values. onCreate wires the views and
 * hands mHandler to App.mBTP.initService, and messages posted back to that handler update the
 * status text. When a connection reaches state 3, the handler stores the printer name and runs a
 * PrintAsync test print, which waits up to a minute for completion and then disconnects. onResume
 * and the permission helpers ask for location, Bluetooth, storage and overlay rights, with the
 * overlay settings screen opened after a 3 second delay.
 */
package com.renvevel.printerserviceapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.Layout;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NGXPrinterConfig extends AppCompatActivity {
    TextView tvPrinterName;
    /**
     * Status strings that mHandler writes into tvPrinterStatus for the connection states it
     * recognises.
     */
    public static final String title_connected_to = "connected";
    public static final String title_connecting = "connecting...";
    public static final String title_not_connected = "not connected";
    TextView tvPrinterSize;
    TextView tvPrinterStatus;
    Button btnTestPrint;
    App app;
    Button btnClearPreference;
    FloatingActionButton fab;
    Switch swPrinterSize;
    Spinner spFeedAfterPrint;
    /**
     * Receives events from App.mBTP. The no-argument Handler binds to the looper of the thread
     * that creates it, and this field is created with the activity on the UI thread, so each case
     * may touch views directly. msg.what selects the kind of event, and for connection changes
     * msg.arg1 carries the state.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // connection state changed
                case 1: {
                    switch (msg.arg1) {
                        // State 3 saves whatever mConnectedDeviceName currently holds as the
                        // printer, normally the name set earlier by case 4, and marks the printer
                        // configured. That flag is what makes later onCreate calls show the
                        // details panel instead of the note. The test print then starts at once.
                        case 3:
                            tvPrinterStatus.setText(title_connected_to);
                            app.setPrinterMac(mConnectedDeviceName);
                            app.setPrinterConfigured(true);
                            new PrintAsync().execute();
                            tvPrinterName.setText(mConnectedDeviceName);

                            break;
                        case 2:
                            tvPrinterStatus.setText(title_connecting);
                            break;
                        // States 1 and 0 both show not connected. Any other arg1 value leaves the
                        // status text unchanged.
                        case 1:
                        case 0:

                            tvPrinterStatus.setText(title_not_connected);
                            break;
                    }
                    break;
                }
                // device name received
                case 4: {
                    // Kept in the static field so that case 1 can store it when the connection
                    // completes. Being static, the value is shared by every instance of this
                    // activity and outlives any one of them.
                    mConnectedDeviceName = msg.getData().getString("device_name");
                    Toast.makeText(NGXPrinterConfig.this, "Device: " + mConnectedDeviceName, Toast.LENGTH_SHORT).show();

                    break;
                }
                // status text
                case 5: {
                    String statusText = msg.getData().getString("status_text");
                    tvPrinterStatus.setText(statusText);

                    break;
                }
                // print status
                case 10: {
                    String printStatus = msg.getData().getString("print_status");
                    Toast.makeText(NGXPrinterConfig.this, printStatus, Toast.LENGTH_SHORT).show();

                    break;
                }
            }
        }
    };
    ActivityResultLauncher<String[]> requestMultiplePermissions = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
    });
    /**
     * Result of the all-files-access settings screen. Only a RESULT_OK return on Android R or
     * later is acted on, and the grant is read back from Environment.isExternalStorageManager
     * rather than from the returned result.
     */
    ActivityResultLauncher<Intent> mLaunchFilesPermissionForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if ((result.getResultCode() == Activity.RESULT_OK) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)) {
            if (Environment.isExternalStorageManager()) {
                //granted
                Toast.makeText(this, "Permission for storage access granted!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Allow permission for storage access!", Toast.LENGTH_SHORT).show();
            }
        }
    });
    /**
     * Used only to delay askPermission. It is bound to the UI thread because the field is created
     * together with the activity.
     */
    private Handler handler = new Handler();
    /**
     * Opens the system overlay-permission screen for this package. onResume posts it with a 3 s
     * delay and onStop removes it, so leaving the screen before the delay ends cancels the
     * request. The removeCallbacks inside run drops any further copy that another onResume posted
     * in the meantime.
     */
    private Runnable askPermission = new Runnable() {
        @Override
        public void run() {
            Log.i("NGX", "runnable");
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            handler.removeCallbacks(askPermission);
        }
    };
    /**
     * Static and initially empty. It is written only by the handler's device-name case.
     */
    protected static String mConnectedDeviceName = "";
    /**
     * Shown while PrintAsync runs. It is made non-cancelable below so the user cannot dismiss it
     * before onPostExecute hides it.
     */
    protected ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("NGX", "Printer Config OnCreate1");
        setContentView(R.layout.activity_ngxprinter_config);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Log.i("NGX", "Printer Config OnCreate2");
        fab = findViewById(R.id.fab);
        btnClearPreference = findViewById(R.id.btnClear);
        btnTestPrint = findViewById(R.id.btnTestPrint);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Printing");

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connectPrinter();
            }
        });
        btnTestPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                printTestPage();
            }
        });
        btnClearPreference.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearPreference();
            }
        });

        // Runs on every creation and may raise a permission request before the rest of the screen
        // is set up. See checkBTPermissions for the actual test.
        checkBTPermissions(this);
        LinearLayout llNote = findViewById(R.id.llNote);
        LinearLayout llPrinterDetails = findViewById(R.id.llPrinterDetails);
        // App holds every printer setting this screen reads and writes. It must be fetched before
        // the spinner listener and the branches below use it.
        app = (App) getApplication();

        spFeedAfterPrint = findViewById(R.id.spFeedAfterPrint);
        // Each selection stores the spinner position itself as the feed-after-print value, so
        // position and stored number are the same, e.g. picking the third entry stores 2.
        spFeedAfterPrint.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                app.setFeedAfterPrint(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Restores the saved number as the spinner position. The stored value must therefore be a
        // valid index into the spinner's entries.
        setSpFeedAfterPrint(app.getFeedAfterPrint());
        // Without a configured printer, the help note is shown and the details panel is hidden but
        // keeps its space (INVISIBLE). Otherwise the note is removed from the layout entirely
        // (GONE).
        if (!app.isPrinterConfigured()) {
            TextView tvNote = findViewById(R.id.tvNote);
            llNote.setVisibility(View.VISIBLE);
            llPrinterDetails.setVisibility(View.INVISIBLE);
            // Html.fromHtml with a flags argument exists only from Android N. Older versions use
            // the one-argument form with the same markup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvNote.setText(Html.fromHtml("<h1><span style=\"font-size: xx-large; font-family: georgia, palatino;\">We can't find configured printer.<br /><br /></span></h1>\n" +
                        "<h3><span style=\"font-size: large; font-family: georgia, palatino;\">Here is list of common things to check to ensure you can print -</span></h3>\n" +
                        "<p>&nbsp;</p>\n" +
                        "<ul>\n" +
                        "<ul>\n" +
                        "<li><span style=\"font-size: medium; font-family: georgia, palatino;\">Bluetooth is enabled on your device</span></li>\n" +
                        "</ul>\n" +
                        "</ul>\n" +
                        "<p>&nbsp;</p>\n" +
                        "<ul>\n" +
                        "<ul>\n" +
                        "<li><span style=\"font-family: georgia, palatino; font-size: medium;\">The NGX Printer Service is Enabled</span></li>\n" +
                        "</ul>\n" +
                        "</ul>\n" +
                        "<p>&nbsp;</p>\n" +
                        "<ul>\n" +
                        "<ul>\n" +
                        "<li>\n" +
                        "<p><span style=\"font-size: medium; font-family: georgia, palatino;\">Printer is on and configured through Bluetooth in NGX Printer Serivce</span></p>\n" +
                        "</li>\n" +
                        "</ul>\n" +
                        "</ul>\n" +
                        "<h2><br /><strong><span style=\"font-size: large; font-family: georgia, palatino;\">To configure printer click on printer icon below</span></strong></h2>", Html.FROM_HTML_MODE_COMPACT));
            } else {
                tvNote.setText(Html.fromHtml("<h1><span style=\"font-size: xx-large; font-family: georgia, palatino;\">We can't find configured printer.<br /><br /></span></h1>\n" +
                        "<h3><span style=\"font-size: large; font-family: georgia, palatino;\">Here is list of common things to check to ensure you can print -</span></h3>\n" +
                        "<p>&nbsp;</p>\n" +
                        "<ul>\n" +
                        "<ul>\n" +
                        "<li><span style=\"font-size: medium; font-family: georgia, palatino;\">Bluetooth is enabled on your device</span></li>\n" +
                        "</ul>\n" +
                        "</ul>\n" +
                        "<p>&nbsp;</p>\n" +
                        "<ul>\n" +
                        "<ul>\n" +
                        "<li><span style=\"font-family: georgia, palatino; font-size: medium;\">The NGX Printer Service is Enabled</span></li>\n" +
                        "</ul>\n" +
                        "</ul>\n" +
                        "<p>&nbsp;</p>\n" +
                        "<ul>\n" +
                        "<ul>\n" +
                        "<li>\n" +
                        "<p><span style=\"font-size: medium; font-family: georgia, palatino;\">Printer is on and configured through Bluetooth in NGX Printer Serivce</span></p>\n" +
                        "</li>\n" +
                        "</ul>\n" +
                        "</ul>\n" +
                        "<h2><br /><strong><span style=\"font-size: large; font-family: georgia, palatino;\">To configure printer click on printer icon below</span></strong></h2>"));
            }
        } else {
            llPrinterDetails.setVisibility(View.VISIBLE);
            llNote.setVisibility(View.GONE);
        }

        tvPrinterName = findViewById(R.id.txtPrinterName);
        tvPrinterSize = findViewById(R.id.txtPrinterSize);
        tvPrinterStatus = findViewById(R.id.tvPrinterStatus);
        swPrinterSize = findViewById(R.id.swPrinterSize);

        // Checked means the 80 mm paper and stores size 3, unchecked means 58 mm and stores 2. The
        // listener is attached before the restore below, so restoring the switch may also write
        // the size back.
        swPrinterSize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tvPrinterSize.setText(isChecked ? "80 MM (3 inch)" : "58 MM (2 inch)");
                app.setPrinterSize(isChecked ? 3 : 2);
            }
        });
        // Any stored size other than 3, including an unset value, is shown as the 58 mm setting.
        if (app.getPrinterSize() != 3) {
            swPrinterSize.setChecked(false);
        } else {
            swPrinterSize.setChecked(true);
        }
        // Set explicitly because setChecked fires the listener only when the checked state
        // actually changes, and the restore above may not change it.
        tvPrinterSize.setText(swPrinterSize.isChecked() ? "80 MM (3 inch)" : "58 MM (2 inch)");
        tvPrinterName.setText(app.getPrinterMac());

        // initService receives mHandler so connection and print events come back to this screen. A
        // failure is only logged, and the settings controls stay usable.
        try {
            App.mBTP.initService(this, mHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so coming back after a denial asks again.
        if (!checkPermissionForBT()) {
            requestPermissionForBT();
        }
        // Each resume without the overlay right posts another delayed askPermission. Nothing is
        // posted when the right is already granted.
        if (!Settings.canDrawOverlays(getApplicationContext())) {
            handler.postDelayed(askPermission, 3000);
        }
    }

    /**
     * Both location rights are required on every version. On Android S and later, the runtime
     * Bluetooth scan and connect rights must also be granted.
     */
    private boolean checkPermissionForBT() {
        int coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int bts = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN);
            int btc = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
            return coarse == PackageManager.PERMISSION_GRANTED && fine == PackageManager.PERMISSION_GRANTED && bts == PackageManager.PERMISSION_GRANTED && btc == PackageManager.PERMISSION_GRANTED;

        } else {
            return coarse == PackageManager.PERMISSION_GRANTED && fine == PackageManager.PERMISSION_GRANTED;
        }
    }

    private void requestPermissionForBT() {
        // Copied into an ArrayList because the fixed-size list from Arrays.asList would throw on
        // the adds below.
        List<String> permission = new ArrayList<>(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION));
        // From R on, the activity-result launcher is used, with the Bluetooth rights added only
        // from S. Before R, the older requestPermissions call with code 2295 is used, and its
        // answer goes to onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permission.add(Manifest.permission.BLUETOOTH_SCAN);
                permission.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
            requestMultiplePermissions.launch(permission.toArray(new String[0]));
        } else {
            ActivityCompat.requestPermissions(this, permission.toArray(new String[0]), 2295);
        }
    }

    /**
     * On R and later only all-files access counts. Before that, both read and write storage
     * permissions must be granted.
     */
    private boolean checkPermissionForFiles() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Log.i("NGX", "Permission: " + Environment.isExternalStorageManager());
            return Environment.isExternalStorageManager();
        } else {
            int readCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int writeCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Log.i("NGX", " Read Permission: " + readCheck);
            Log.i("NGX", "Write Permission: " + writeCheck);
            return readCheck == PackageManager.PERMISSION_GRANTED && writeCheck == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * The package-specific all-files screen is tried first. If launching it throws, the general
     * all-files settings screen without package data is opened instead. Both report back through
     * mLaunchFilesPermissionForResult.
     */
    private void requestPermissionForFiles() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse(String.format("package:%s", getPackageName())));
                mLaunchFilesPermissionForResult.launch(intent);
            } catch (Exception e) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                mLaunchFilesPermissionForResult.launch(intent);
            }
        } else {
            // Before R only the write permission is requested, under request code 2296.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2296);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Unlike askPermission, this opens the overlay screen at once, with no delay, whenever the
     * permission is missing.
     */
    private void checkOverLayPermission(Context context) {
        boolean isgranted = Settings.canDrawOverlays(context);
        Log.i("NGX", "canDrawOverlays: " + isgranted);
        if (!isgranted) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + NGXPrinterConfig.this.getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    /**
     * The test here is on storage: checkSelfPermission returns 0 when granted and -1 when denied,
     * so the sum is 0 only when both are granted. For example, read granted and write denied gives
     * 0 + -1 = -1, which triggers the request. The request then also asks for both location
     * rights, under request code 1001.
     */
    private void checkBTPermissions(Activity context) {
        // Check if the storage permissions have been granted
        int permissionCheck = context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionCheck += context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != 0) {
            context.requestPermissions(
                    new String[]{
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    }, 1001);
        }

    }

    /**
     * Writes the values this screen treats as defaults into App: not configured, empty MAC, 3000
     * disconnect delay, feed position 1 and size 2. It then refreshes the views from App so the
     * screen matches the store. Unchecking the switch fires its listener only if it was checked,
     * which stores size 2 again.
     */
    public void clearPreference() {
        app.setPrinterConfigured(false);
        app.setPrinterMac("");
        app.setDisconnectDelay(3000);
        app.setFeedAfterPrint(1);
        app.setPrinterSize(2);

        tvPrinterName.setText(app.getPrinterMac());
        setSpFeedAfterPrint(app.getFeedAfterPrint());
        swPrinterSize.setChecked(false);
    }

    /**
     * Shows the list of devices to pick a printer from
     */
    public void connectPrinter() {

        try {
            App.mBTP.showDeviceList(this);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Error occurred.", Toast.LENGTH_SHORT).show();
        }

    }

    private void setSpFeedAfterPrint(int position) {
        spFeedAfterPrint.setSelection(position);
    }

    /**
     * Only starts a connection. The print itself runs when mHandler sees state 3 and launches
     * PrintAsync, and when the state is already 3 this method does nothing. An empty stored MAC
     * means no printer has been picked, so the user is told that instead.
     */
    public void printTestPage() {
        int state = App.mBTP.getState();
        if (state != 3) {
            if (app.getPrinterMac().isEmpty()) {
                Toast.makeText(this, "Printer is not configured", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    App.mBTP.connectToPrinter(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @SuppressLint("StaticFieldLeak")
    private class PrintAsync extends AsyncTask<Void, Void, Void> {
        /**
         * Held in a field so the UI-thread toast runnable can read it after the catch block.
         */
        String errorMessage;
        /**
         * Milliseconds waited so far. Each pass adds 1000 after a one second sleep, so the loop
         * makes at most 60 passes.
         */
        int count = 0;

        @Override
        protected Void doInBackground(Void... voids) {
            // Prints the stored MAC, then the stored size number (2 or 3) followed by inch,
            // centred in 20 px bold.
            String textPrint = "NGX Technologies\n" +
                    "Printer Configured: " + app.getPrinterMac() + "\n" +
                    "Printer Size: " + app.getPrinterSize() + "inch";
            TextPaint textPaint = new TextPaint();
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextSize(20);
            try {
                // The App.mBTP calls run in this order: ack start, text, feed, ack stop. An
                // exception skips the rest of the sequence and its message is toasted on the UI
                // thread, but the wait loop below still runs.
                App.mBTP.setPrintAckStart();
                App.mBTP.printUnicodeText(textPrint, Layout.Alignment.ALIGN_CENTER, textPaint);
                App.mBTP.FeedLine(app.getFeedAfterPrint());
                App.mBTP.setPrintAckStop();

            } catch (final Exception e) {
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
                // Wait off the main thread, up to a minute, for the print to finish while the printer
                // stays connected
                while (!App.mBTP.getPrintFinishStatus()) {
                    Thread.sleep(1000);
                    count += 1000;
                    Log.i("NGX", "Count: " + count);
                    // Stops at 60000 ms. A state other than 3 stops early with a toast. If
                    // getPrintFinishStatus is already true, no waiting happens at all.
                    if (count >= 60000) {
                        break;
                    } else if (App.mBTP.getState() != 3) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(app, "Printer disconnected", Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // Runs on the UI thread after the wait, whether the print finished, failed, timed out
            // or the printer dropped.
            App.mBTP.disconnectFromPrinter();
            hideProgressDialog();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }
    }

    protected void showProgressDialog() {
        // Posting through runOnUiThread lets this be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.show();
            }
        });
    }

    protected void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The isShowing check makes a repeated hide do nothing.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        // App.mBTP is told first that the activity is going. Then the overlay permission is
        // checked once more, and its screen is opened immediately if the right is still missing.
        App.mBTP.onActivityDestroy();
        Toast.makeText(app, "Checking overlay permission", Toast.LENGTH_SHORT).show();
        checkOverLayPermission(getApplicationContext());
        Toast.makeText(app, "NGX Printer Service Closed", Toast.LENGTH_SHORT).show();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A pending overlay request goes with the screen; the next onResume posts it again.
        handler.removeCallbacks(askPermission);
        // Finishing on stop means any move away from this screen ends the activity and leads to
        // onDestroy. That includes the overlay settings screen opened by askPermission.
        finish();
    }
}
