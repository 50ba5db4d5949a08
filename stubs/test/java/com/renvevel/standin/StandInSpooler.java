/*
 * Test-scope stand-in for Android's print spooler, which Robolectric lacks. It binds a PrintService
 * as the system does (onBind, setClient, a discovery session), hands it print jobs and their PDF
 * data, keeps each job's state and the printers the service adds.
 */
package com.renvevel.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.graphics.drawable.Icon;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the system side of a bound PrintService: bind and then discover must run first, because
 * add takes the first printer the service reported and queue calls the bound service, and each
 * call idles the main looper so the work the service posted finishes before it returns.
 */
public class StandInSpooler extends IPrintServiceClient.Stub {
    public final List<PrinterInfo> printers = new ArrayList<>();
    private final Map<PrintJobId, PrintJobInfo> jobs = new LinkedHashMap<>();
    private final Map<PrintJobId, byte[]> documents = new HashMap<>();
    private IPrintService service;

    public void bind(PrintService printService) throws RemoteException {
        service = IPrintService.Stub.asInterface(printService.onBind(new Intent(PrintService.SERVICE_INTERFACE)));
        service.setClient(this);
        idle();
    }

    public void discover() throws RemoteException {
        service.createPrinterDiscoverySession();
        service.startPrinterDiscovery(new ArrayList<>());
        idle();
    }

    /** A job the user sent to the first discovered printer, with its defaults; not yet queued. */
    public PrintJobInfo add(String label, int copies, byte[] pdf) {
        PrinterInfo printer = printers.get(0);
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel(label);
        info.setCopies(copies);
        info.setPrinterId(printer.getId());
        info.setAttributes(printer.getCapabilities().getDefaults());
        info.setState(PrintJobInfo.STATE_QUEUED);
        jobs.put(info.getId(), info);
        documents.put(info.getId(), pdf);
        return info;
    }

    public PrintJobInfo queue(String label, int copies, byte[] pdf) throws RemoteException {
        PrintJobInfo info = add(label, copies, pdf);
        service.onPrintJobQueued(info);
        idle();
        return info;
    }

    public void requestCancel(PrintJobInfo info) throws RemoteException {
        service.requestCancelPrintJob(info);
        idle();
    }

    public int state(PrintJobInfo info) {
        return jobs.get(info.getId()).getState();
    }

    @Override
    public List<PrintJobInfo> getPrintJobInfos() {
        List<PrintJobInfo> active = new ArrayList<>();
        for (PrintJobInfo info : jobs.values()) {
            int s = info.getState();
            if (s == PrintJobInfo.STATE_QUEUED || s == PrintJobInfo.STATE_STARTED || s == PrintJobInfo.STATE_BLOCKED) {
                active.add(info);
            }
        }
        return active;
    }

    @Override
    public PrintJobInfo getPrintJobInfo(PrintJobId id) {
        return jobs.get(id);
    }

    @Override
    public boolean setPrintJobState(PrintJobId id, int state, String error) {
        jobs.get(id).setState(state);
        return true;
    }

    @Override
    public boolean setPrintJobTag(PrintJobId id, String tag) {
        jobs.get(id).setTag(tag);
        return true;
    }

    /**
     * Writes the whole document before returning: Robolectric's pipe is a temp file. A job queued
     * with no document fails here, as when the spooler can't read what the app sent it.
     */
    @Override
    public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) throws RemoteException {
        byte[] pdf = documents.get(id);
        if (pdf == null) throw new RemoteException("document unreadable");
        try {
            new FileOutputStream(fd.getFileDescriptor()).write(pdf);
        } catch (IOException e) {
            throw new RemoteException(e.getMessage());
        }
    }

    @Override
    public void setProgress(PrintJobId id, float progress) {
        jobs.get(id).setProgress(progress);
    }

    @Override
    public void setStatus(PrintJobId id, CharSequence status) {
        jobs.get(id).setStatus(status);
    }

    /**
     * The status resource is ignored, so a status set this way never reaches the job info, unlike
     * the system spooler, which keeps it.
     */
    @Override
    public void setStatusRes(PrintJobId id, int res, CharSequence appPackageName) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onPrintersAdded(ParceledListSlice printers) {
        this.printers.addAll(printers.getList());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onPrintersRemoved(ParceledListSlice printerIds) {
        List<PrinterId> ids = printerIds.getList();
        this.printers.removeIf(p -> ids.contains(p.getId()));
    }

    /**
     * The icon is dropped here, unlike the system spooler, which caches it for the printer.
     */
    @Override
    public void onCustomPrinterIconLoaded(PrinterId printerId, Icon icon) {
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
