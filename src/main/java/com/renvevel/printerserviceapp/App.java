/*
 * Keeps the printer settings in a private SharedPreferences file and keeps the shared
 * BluetoothPrinter singleton's paper width in line with the stored size. onCreate sets up the
 * preferences, and every getter and setter reads them. Writes use apply(), so later reads in the
 * process see the new value at once while the disk write happens in the background.
 */
package com.renvevel.printerserviceapp;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.renvevel.BluetoothPrinter;
import com.renvevel.PrinterWidth;

public class App extends Application {
    /**
     * Static handle to the singleton; setPrinterSize and reSetPrinterSize are the only methods
     * here that change its width.
     */
    public static BluetoothPrinter mBTP= BluetoothPrinter.INSTANCE;
    private SharedPreferences preferences;

    private Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every accessor uses this field, so calling one before onCreate throws a
        // NullPointerException.
        preferences = this.getSharedPreferences("NGX",Context.MODE_PRIVATE);
        mContext = getApplicationContext();
    }
    public boolean isPrinterConfigured(){
         // Returns true when no value has been stored yet.
         return this.preferences.getBoolean("PrinterConfigured",true);
    }
    public void setPrinterConfigured(boolean value){
        this.preferences.edit().putBoolean("PrinterConfigured", value).apply();
    }
    public void setPrinterMac(String macAddress){
        this.preferences.edit().putString("PrinterMac", macAddress).apply();

    }
    public String getPrinterMac(){
        return this.preferences.getString("PrinterMac","");
    }
    public void setDisconnectDelay(int delay){
        this.preferences.edit().putInt("Delay",delay).apply();

    }
    public int getDisconnectDelay(){
        return this.preferences.getInt("Delay",3000);
    }
    public void setFeedAfterPrint(int trail){
        this.preferences.edit().putInt("FeedAfterPrint",trail).apply();

    }
    public int getFeedAfterPrint(){
        return this.preferences.getInt("FeedAfterPrint",1);
    }

    /**
     * Size 3 stores 3 and sets 72 mm; 2 and any other value store 2 and set 48 mm, so
     * setPrinterSize(5) saves 2.
     */
    public void  setPrinterSize(int size){
        switch (size){
            case 2:
                this.preferences.edit().putInt("PrinterSize",2).apply();
                mBTP.setPrinterWidth(PrinterWidth.PRINT_WIDTH_48MM);

                break;
            case 3:
                this.preferences.edit().putInt("PrinterSize",3).apply();
                mBTP.setPrinterWidth(PrinterWidth.PRINT_WIDTH_72MM);

                break;
            default:
                this.preferences.edit().putInt("PrinterSize",2).apply();
                mBTP.setPrinterWidth(PrinterWidth.PRINT_WIDTH_48MM);
        }
    }
    /**
     * Pushes the stored size back to the printer without writing preferences; any stored value
     * other than 3 gives 48 mm.
     */
    public void reSetPrinterSize(){
        switch (getPrinterSize()){
            case 2:
                mBTP.setPrinterWidth(PrinterWidth.PRINT_WIDTH_48MM);
                break;
            case 3:
                mBTP.setPrinterWidth(PrinterWidth.PRINT_WIDTH_72MM);
                break;
            default:
                mBTP.setPrinterWidth(PrinterWidth.PRINT_WIDTH_48MM);
        }
    }
    public int getPrinterSize(){
        // The default of 2 matches the 48 mm fallback used by both width methods.
        return this.preferences.getInt("PrinterSize",2);
    }

}
