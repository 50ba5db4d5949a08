/*
 * Stand-in for the Bluetooth receipt printer SDK (com.renvevel.BluetoothPrinter), which no registry
 * serves: only the members the app calls. It connects to a paired printer through an RFCOMM socket
 * (serial port profile), sends ESC/POS commands and reports to the handler given to initService:
 * what 1 = state in arg1 (0 not connected, 2 connecting, 3 connected, 4 connection failed),
 * what 4 = "device_name", what 5 = "status_text", what 10 = "print_status".
 */
package com.renvevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A single shared instance opens a serial-port RFCOMM socket to a paired device on a background
 * thread and reports each state change and text through messages to the Handler given to
 * initService. A connection comes either from a pick in showDeviceList, which also saves the
 * device address, or from connectToPrinter, which looks up that saved address. Until the
 * connection exists, any write throws IOException. A print runs in this order: setPrintAckStart
 * sends ESC @ and marks the print unfinished, then raster, text and feed writes follow, and
 * setPrintAckStop marks the print finished and sends message 10. A failed write closes the socket
 * and reports state 0. Once onActivityDestroy clears the handler, all messages are dropped.
 */
public class BluetoothPrinter {
    public static final BluetoothPrinter INSTANCE = new BluetoothPrinter();

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String PREFS = "BluetoothPrinter";

    private PrinterWidth printerWidth = PrinterWidth.PRINT_WIDTH_48MM;
    private volatile Handler handler;
    private volatile int state = 0;
    private volatile boolean printFinished = true;
    private boolean debug;
    private BluetoothSocket socket;
    private OutputStream out;

    public void setPrinterWidth(PrinterWidth width) {
        printerWidth = width;
    }

    public int getMaxImgPrintWidth() {
        return printerWidth.dots;
    }

    public void initService(Activity activity, Handler handler) {
        this.handler = handler;
    }

    public void setDebugService(boolean debug) {
        this.debug = debug;
    }

    public void onActivityDestroy() {
        handler = null;
    }

    public int getState() {
        return state;
    }

    public boolean getPrintFinishStatus() {
        return printFinished;
    }

    /** Lists the paired devices by name; the one picked is remembered and connected. */
    public void showDeviceList(final Activity activity) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) throw new IllegalStateException("Bluetooth is not available");
        final List<BluetoothDevice> devices = new ArrayList<>(adapter.getBondedDevices());
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) names[i] = devices.get(i).getName();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("Select printer");
        if (devices.isEmpty()) builder.setMessage("No paired Bluetooth devices");
        builder.setItems(names, (dialog, which) -> {
            BluetoothDevice device = devices.get(which);
            prefs(activity).edit().putString("address", device.getAddress()).apply();
            connect(device);
        }).show();
    }

    /** Connects to the remembered device, off the UI thread, if it is still paired. */
    public void connectToPrinter(Activity activity) {
        String address = prefs(activity).getString("address", "");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                if (device.getAddress().equals(address)) {
                    connect(device);
                    return;
                }
            }
        }
        failed("Printer is not paired: " + address);
    }

    public synchronized void disconnectFromPrinter() {
        close();
        setState(0);
    }

    public void setPrintAckStart() throws IOException {
        printFinished = false;
        write(new byte[]{0x1B, 0x40});
    }

    /** Sends the bitmap as an ESC/POS raster (GS v 0): a dot for each dark, opaque pixel. */
    public void printRasterImage(Bitmap bitmap) throws IOException {
        int max = getMaxImgPrintWidth();
        if (bitmap.getWidth() > max) {
            int height = Math.max(1, bitmap.getHeight() * max / bitmap.getWidth());
            bitmap = Bitmap.createScaledBitmap(bitmap, max, height, true);
        }
        int width = bitmap.getWidth(), height = bitmap.getHeight(), rowBytes = (width + 7) / 8;
        byte[] data = new byte[8 + rowBytes * height];
        byte[] header = {0x1D, 0x76, 0x30, 0, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) height, (byte) (height >> 8)};
        System.arraycopy(header, 0, data, 0, 8);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int p = row[x];
                int luminance = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                if (Color.alpha(p) >= 128 && luminance < 128) {
                    data[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        write(data);
    }

    /** Lays the text out at the printer width and prints it as a raster. */
    public void printUnicodeText(String text, Layout.Alignment alignment, TextPaint paint) throws IOException {
        int width = getMaxImgPrintWidth();
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setAlignment(alignment).build();
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, layout.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        layout.draw(canvas);
        printRasterImage(bitmap);
    }

    public void FeedLine(int lines) throws IOException {
        write(new byte[]{0x1B, 0x64, (byte) lines});
    }

    /** Ends a print: every write before it has been flushed. */
    public void setPrintAckStop() {
        printFinished = true;
        Bundle data = new Bundle();
        data.putString("print_status", "Print finished");
        send(10, 0, data);
    }

    private synchronized void write(byte[] bytes) throws IOException {
        if (out == null) throw new IOException("Printer not connected");
        try {
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            close();
            setState(0);
            throw e;
        }
    }

    private synchronized void connect(final BluetoothDevice device) {
        close();
        setState(2);
        new Thread(() -> {
            try {
                BluetoothSocket s = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                s.connect();
                synchronized (BluetoothPrinter.this) {
                    socket = s;
                    out = s.getOutputStream();
                }
                if (debug) Log.d("BluetoothPrinter", "connected to " + device.getAddress());
                Bundle data = new Bundle();
                data.putString("device_name", device.getName());
                send(4, 0, data);
                setState(3);
            } catch (Exception e) {
                failed("Unable to connect: " + e.getMessage());
            }
        }, "BluetoothPrinter-connect").start();
    }

    private void failed(String reason) {
        state = 0;
        send(1, 4, null);
        Bundle data = new Bundle();
        data.putString("status_text", reason);
        send(5, 0, data);
    }

    private void close() {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            Log.w("BluetoothPrinter", "close failed", e);
        }
        socket = null;
        out = null;
    }

    private void setState(int newState) {
        state = newState;
        send(1, newState, null);
    }

    private void send(int what, int arg1, Bundle data) {
        Handler h = handler;
        if (h == null) return;
        Message message = h.obtainMessage(what, arg1, -1);
        if (data != null) message.setData(data);
        h.sendMessage(message);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
