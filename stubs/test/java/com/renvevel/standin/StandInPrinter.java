/*
 * Test-scope stand-in for a Bluetooth receipt printer. It pairs a named device through Robolectric's
 * shadows and takes every byte sent to it, on every connection; received() reads them back as
 * ESC/POS rasters and feeds. DeviceShadow (registered in robolectric.properties) gives each
 * connection a socket of its own, where Robolectric would hand out one socket for the whole run.
 */
package com.renvevel.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class StandInPrinter {
    private static StandInPrinter paired;

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private IOException refusal;
    private volatile IOException dropped;

    /** A printer turned on and paired with the phone, as a user pairs it in Bluetooth settings. */
    public static StandInPrinter pair(String name, String address) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        paired = new StandInPrinter();
        return paired;
    }

    /** Every connection from now on fails with this error, as when the printer is off. */
    public void refuse(IOException error) {
        refusal = error;
    }

    /** Connections still open, then every write fails with this error, as when the link drops mid-print. */
    public void drop(IOException error) {
        dropped = error;
    }

    public byte[] bytes() {
        synchronized (bytes) {
            return bytes.toByteArray();
        }
    }

    public void clear() {
        synchronized (bytes) {
            bytes.reset();
        }
    }

    /** What was printed, in order: a Raster for each image, an Integer for each feed (lines). */
    public List<Object> received() {
        byte[] b = bytes();
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < b.length; ) {
            if (b[i] == 0x1B && b[i + 1] == 0x64) {
                out.add(b[i + 2] & 0xFF);
                i += 3;
            } else if (b[i] == 0x1D && b[i + 1] == 0x76 && b[i + 2] == 0x30) {
                int rowBytes = (b[i + 4] & 0xFF) | (b[i + 5] & 0xFF) << 8;
                int height = (b[i + 6] & 0xFF) | (b[i + 7] & 0xFF) << 8;
                byte[] bits = new byte[rowBytes * height];
                System.arraycopy(b, i + 8, bits, 0, bits.length);
                out.add(new Raster(rowBytes, height, bits));
                i += 8 + bits.length;
            } else {
                i += b[i] == 0x1B && b[i + 1] == 0x40 ? 2 : 1;
            }
        }
        return out;
    }

    /** A GS v 0 raster: width in dots (a multiple of 8), height in dots. */
    public static final class Raster {
        public final int width;
        public final int height;
        private final byte[] bits;

        Raster(int rowBytes, int height, byte[] bits) {
            this.width = rowBytes * 8;
            this.height = height;
            this.bits = bits;
        }

        public boolean dot(int x, int y) {
            return (bits[y * (width / 8) + x / 8] & (0x80 >> (x % 8))) != 0;
        }
    }

    private void attach(BluetoothSocket socket) throws IOException {
        if (refusal != null) {
            socket.close();
            shadowOf(socket).setConnectException(refusal);
            return;
        }
        shadowOf(socket).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(int b) throws IOException {
                if (dropped != null) throw dropped;
                synchronized (bytes) {
                    bytes.write(b);
                }
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (dropped != null) throw dropped;
                synchronized (bytes) {
                    bytes.write(b, off, len);
                }
            }

            @Override
            public void flush() {
            }
        });
    }

    @Implements(BluetoothDevice.class)
    public static class DeviceShadow extends ShadowBluetoothDevice {
        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
            ShadowBluetoothDevice.reset();
            if (paired != null) paired.attach(socket);
            return socket;
        }
    }
}
