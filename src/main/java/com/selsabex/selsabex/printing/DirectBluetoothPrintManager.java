/*
 * Sends print jobs to a printer over a Bluetooth RFCOMM socket and tracks a status the rest of the
 * app reads. connect opens the socket with up to three attempts and builds a
 * DirectBluetoothPrinter on its streams; the print methods and disconnect then act only while the
 * status is STATUS_READY. Every task goes through post, which runs it at once on the caller's
 * thread, so each call blocks until it finishes. The printer's reader thread calls back into
 * OnDisconnect, and every error path goes through setError, which also closes the connection.
 */
package com.selsabex.selsabex.printing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.selsabex.selsabex.R;
import com.selsabex.selsabex.Settings;
import com.selsabex.selsabex.bluetooth.BluetoothConnector;
import com.selsabex.selsabex.notifications.NotifyManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import ndk.android.bluetooth.RfcommSocket;

/**
 * Drives the printer over a raw RFCOMM link. Print calls act only at STATUS_READY, which connect
 * sets once the printer object is ready.
 */
public class DirectBluetoothPrintManager extends PrintManager implements PrinterListener {
    /**
     * Gates the debug log lines throughout this class.
     */
    private static boolean D = true;

    private BluetoothConnector mConnector;
    private DirectBluetoothPrinter mPrinter;

    /**
     * Checked before each connection attempt; when it is true the attempt loop returns with no
     * status change.
     */
    private boolean mFinished = false;

    public DirectBluetoothPrintManager(Context context) {
        super(context);
    }


    @Override
    public void connect(final String address, final int port, final int model, boolean isBlueTooth, final int contrast, final int speed) {
        // Because post runs the task directly, connect blocks the caller for the whole attempt
        // loop, including the one-second pauses between failed attempts.
        post(new Runnable() {
            @Override
            public void run() {

                if (D) Log.d("SelsaBex", "Connect to " + address + " on port " + port);

                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

                setStatus(STATUS_PENDING);
                // Any earlier printer and socket are closed first, so calling connect again
                // replaces the old link instead of leaving it open.
                closeConnection();
                NotifyManager.notifyForConnecting();

                if (adapter == null) {
                    setError(mContext.getString(R.string.msg_bluetooth_is_not_supported));
                    return;
                }
                if (!adapter.isEnabled()) {
                    setError(mContext.getString(R.string.msg_bluetooth_is_not_enabled));
                    return;
                }
                if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                    setError(mContext.getString(R.string.msg_bluetooth_is_not_configured));
                    return;
                }

                // Allows three attempts: after the first failure the count is 2 and the loop
                // sleeps; after the second it is 1 and sleeps again; after the third it is 0 and
                // setError ends the connect. A failure while creating the socket ends it at once,
                // with no retry.
                int retryCount = 3;
                for (; ; ) {

                    if (mFinished) return;

                    retryCount--;
                    // A positive port opens an RFCOMM socket on that channel directly; zero or a
                    // negative port looks up the service by UUID on the paired device instead.
                    if (port > 0) {
                        try {
                            if (D) Log.d("SelsaBex", "Create rfcomm socket");
                            RfcommSocket rfcommSocket = new RfcommSocket(address, port);
                            mConnector = BluetoothConnector.getInstance(rfcommSocket);
                        } catch (Exception e) {
                            setError(e.getMessage());
                            return;
                        }
                    } else {
                        try {
                            if (D) Log.d("SelsaBex", "Create Bluetooth socket");
                            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                            BluetoothDevice device = adapter.getRemoteDevice(address);
                            BluetoothSocket btSocket = device.createRfcommSocketToServiceRecord(uuid);
                            mConnector = BluetoothConnector.getInstance(btSocket);
                        } catch (IOException e) {
                            setError(e.getMessage());
                            return;
                        }
                    }
                    try {
                        if (D) Log.d("SelsaBex", "Establish connection...");
                        adapter.cancelDiscovery();
                        mConnector.connect();
                        // Zeroing the count marks success, so the check after the try block leaves
                        // the loop and no further attempt is made.
                        retryCount = 0;
                    } catch (IOException e) {
                        if (retryCount == 0) {
                            setError(e.getMessage());
                            return;
                        } else {
                            try {
                                // The failed connector is closed before the next pass builds a
                                // fresh socket; a failure to close it is ignored.
                                mConnector.close();
                            } catch (IOException e1) {
                            }
                            if (D) {
                                Log.e("SelsaBex",
                                        "Failed to establis connection: " + e.getMessage() + ". The " + retryCount
                                                + " retries left");
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e1) {
                            }
                        }
                    }
                    if (retryCount <= 0) break;
                }

                if (D) Log.d("SelsaBex", "Connection established");
                NotifyManager.notifyForConnected();

                // Building the printer starts its reader thread; an IO failure while setting
                // contrast or speed goes to setError, which closes the new link.
                try {
                    InputStream in = mConnector.getInputStream();
                    OutputStream out = mConnector.getOutputStream();
                    mPrinter = PrinterFactory.makeDirectBluetoothPrinter(in, out, DirectBluetoothPrintManager.this, model);

                    mPrinter.setContrast(contrast);
                    mPrinter.setSpeed(speed);

                } catch (IOException e) {
                    setError(e.getMessage());
                    return;
                }

                if (D) Log.d("SelsaBex", "DirectBluetoothPrinter is ready");
                setStatus(STATUS_READY);
            }
        });
    }

    @Override
    public void disconnect() {
        post(new Runnable() {
            @Override
            public void run() {
                // Buffered bytes are flushed only from a ready connection; if the flush fails,
                // setError takes the status away from STATUS_READY, so the pause below is skipped.
                if (getStatus() == STATUS_READY) {
                    if (D) Log.d("SelsaBex", "Disconnecting...");
                    try {
                        // send buffered data
                        mPrinter.flush();
                    } catch (IOException e) {
                        setError(e.getMessage());
                    }
                }
                if (getStatus() == STATUS_READY) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The status leaves STATUS_READY before the link is closed, so when closing
                    // ends the reader thread, OnDisconnect sees a status other than STATUS_READY
                    // and does not change it.
                    setStatus(STATUS_NOT_READY);
                }
                closeConnection();
            }
        });
    }


    @Override
    public void printImage(final int[] grayscalePixels, final int w, final int h, final int copies, final Settings settings) {
        post(new Runnable() {
            @Override
            public void run() {
                // Calls made while not at STATUS_READY are dropped without an error. On failure the
                // status becomes STATUS_ERROR and the connection is closed.
                if (getStatus() == STATUS_READY) {
                    setStatus(STATUS_PENDING);
                    NotifyManager.notifyForSending();
                    if (D) Log.d("SelsaBex", "Print image " + w + "x" + h);
                    try {
                        // The printer buffers output in memory, so the flush that follows is what
                        // sends a job smaller than the buffer; without it the data could stay
                        // unsent.
                        mPrinter.printImage(grayscalePixels, w, h, copies, settings);
                        // send buffered data
                        mPrinter.flush();
                    } catch (Exception e) {
                        setError(e.getMessage());
                        return;
                    }
                    setStatus(STATUS_READY);
                }
            }
        });
    }

    @Override
    public void printImage(final Bitmap bitmap, final int w, final int h, final int copies, final Settings settings) {
        post(new Runnable() {
            @Override
            public void run() {
                if (getStatus() == STATUS_READY) {
                    setStatus(STATUS_PENDING);
                    NotifyManager.notifyForSending();
                    if (D) Log.d("SelsaBex", "Print image " + w + "x" + h);
                    try {
                        mPrinter.printImage(bitmap, w, h, copies, settings);
                        // send buffered data
                        mPrinter.flush();
                    } catch (Exception e) {
                        setError(e.getMessage());
                        return;
                    }
                    setStatus(STATUS_READY);
                }
            }
        });
    }

    @Override
    public void printImage(final byte[] arr) {
        post(new Runnable() {
            @Override
            public void run() {
                if (getStatus() == STATUS_READY) {
                    setStatus(STATUS_PENDING);
                    NotifyManager.notifyForSending();
                    if (D) Log.d("SelsaBex", "Print image using byte array");
                    try {
                        // The bytes go to the printer unchanged, so they must already be in the
                        // printer's command format.
                        mPrinter.printImage(arr);
                        // send buffered data
                        mPrinter.flush();
                    } catch (Exception e) {
                        setError(e.getMessage());
                        return;
                    }
                    setStatus(STATUS_READY);
                }
            }
        });
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        // Must follow a connect that reached STATUS_READY; before that, or after closeConnection,
        // mPrinter is null.
        mPrinter.setBitmap(bitmap);
    }

    /**
     * Runs on the printer's reader thread. Only a ready connection moves to STATUS_NOT_READY; a
     * print in progress keeps its status.
     */
    @Override
    public void OnDisconnect() {
        if (D) Log.d("SelsaBex",
                "Receive disconnect event. Status is " + getStatus());
        if (getStatus() == STATUS_READY) {
            setStatus(STATUS_NOT_READY);
        }
    }

    /**
     * Any error is stored, moves the status to STATUS_ERROR and closes the connection.
     */
    @Override
    protected void setError(String errorMessage) {
        // Closing here means every failure leaves no open socket, and later print calls are
        // dropped until connect succeeds again.
        super.setError(errorMessage);
        closeConnection();
    }

    private void post(Runnable r) {
        // runs the task directly on the calling thread
        r.run();
    }

    private void closeConnection() {
        // Each field is read into a local and nulled before it is closed, so a second call, or a
        // setError raised during closing, finds null and does not close the same object twice.
        DirectBluetoothPrinter printer = mPrinter;
        mPrinter = null;
        if (D) Log.d("SelsaBex", "Close connection");
        if (printer != null) {
            try {
                printer.close();
            } catch (IOException e) {
            }
            NotifyManager.notifyForDisconnected();
        }
        // The socket is closed after the printer's streams, and a failure to close it is only
        // logged.
        BluetoothConnector connector = mConnector;
        mConnector = null;
        if (connector != null) {
            try {
                connector.close();
            } catch (IOException e) {
                Log.e("SelsaBex", "Failed to close connector", e);
            }
        }
    }

}
