/*
 * Connects to a card reader over a Bluetooth RFCOMM socket, exchanges raw byte blocks with it, and
 * runs device discovery. startSearch registers a broadcast receiver and passes each found device
 * on as a DeviceInfo until stopSearch runs. open connects and starts a reader thread that feeds
 * onReceived. onReceived either appends the block to a download file or hands it to the callback
 * of the one pending request. Shared state is guarded by the instance's monitor; the socket field
 * is volatile so that breakOpenProcess and isConnected can read it without the lock.
 */
package com.landicorp.liu.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.landicorp.robert.comm.api.CalibrationListener;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.robert.comm.api.ExchangeCallback;
import com.landicorp.robert.comm.protocol.CommConfig;
import com.landicorp.robert.comm.util.ByteConverter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 蓝牙管理器: raw bytes over an RFCOMM socket to the reader's serial port service.
 */
public class BluetoothCommManager extends CommunicationManagerBase {
    private static final String DEBUG_TAG = "BluetoothCommManager";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Process-wide singleton, created lazily by createInstance under the class lock.
     */
    private static BluetoothCommManager instance = null;

    /**
     * The context the search receiver was registered on; stopSearch needs the same one to
     * unregister it.
     */
    private Context searchContext = null;
    /**
     * Set while a search runs; cleared by the one call that reports onSearchFinished.
     */
    private DeviceSearchListener searchListener = null;
    /**
     * The receiver and timeout handler of the current search; each startSearch replaces both.
     */
    private BroadcastReceiver searchReceiver = null;
    private Handler searchTimeoutHandler = null;

    /**
     * Set before connecting, so that breakOpenProcess can close a socket that is still connecting.
     */
    private volatile BluetoothSocket socket = null;
    /**
     * Only the thread stored here reports; one that finds another here ends quietly.
     */
    private Thread readThread = null;
    /**
     * Callback for the current exchange; exchangeData replaces it with the one it is given, and
     * onReceived, the timeout task and cancelExchange all report to it.
     */
    private ExchangeCallback callback = null;
    /**
     * In MODE_MASTERSLAVE a new request is refused while one is pending; any other mode lets a new
     * request replace the pending one.
     */
    private ExchangeMode mode = ExchangeMode.MODE_MASTERSLAVE;
    /**
     * True from a sent request until its answer, its timeout or a cancel.
     */
    private boolean pending = false;
    /**
     * Timer of the pending exchange's timeout, null when none is armed; each exchange gets its own
     * daemon Timer.
     */
    private Timer timeoutTimer = null;

    /**
     * Non-null while a download runs; received blocks then go here and no exchange callback is
     * made.
     */
    private OutputStream download = null;
    private String downloadPath = null;
    private DownloadCallback downloadCallback = null;

    private BluetoothCommManager() {
        super();
    }

    /**
     * @return
     * the single instance, or null until createInstance has made it
     */
    public static synchronized BluetoothCommManager peekInstance() {
        return instance;
    }

    /**
     * The context is not kept: a search registers its receiver on the context that it is given.
     */
    public static synchronized BluetoothCommManager createInstance(Context context) {
        // Later calls return the existing instance, whatever context they pass.
        if (instance == null) {
            instance = new BluetoothCommManager();
        }
        return instance;
    }

    /**
     * 开始搜索蓝牙设备. Discovery finished, stopSearch or the timeout end it with one
     * onSearchFinished.
     */
    public synchronized int startSearch(DeviceSearchListener listener, long timeout, Context context) {
        // Ends any earlier search first, which reports onSearchFinished to the earlier listener.
        stopSearch();
        searchListener = listener;
        searchContext = context;
        searchReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Anything other than ACTION_FOUND is the discovery-finished broadcast, the only
                // other action in the filter.
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // onDeviceFound and stopSearch take the manager's lock, so a broadcast that
                    // arrives after stopSearch sees a null listener and is dropped.
                    onDeviceFound(device, intent.getStringExtra(BluetoothDevice.EXTRA_NAME));
                } else {
                    stopSearch();
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(searchReceiver, filter);
        // Discovery runs asynchronously; results arrive through the receiver on the context's main
        // thread.
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
        // Created even without a timeout, since stopSearch always clears its callbacks.
        searchTimeoutHandler = new Handler(context.getMainLooper());
        if (timeout > 0) {
            // With a timeout of 0 or less, the search ends only when discovery finishes or
            // stopSearch is called.
            searchTimeoutHandler.postDelayed(this::stopSearch, timeout);
        }
        return 0;
    }

    private synchronized void onDeviceFound(BluetoothDevice device, String name) {
        // A broadcast without the device extra is skipped.
        if (searchListener == null || device == null) {
            return;
        }
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setDeviceType(DeviceType.BLUETOOTH);
        deviceInfo.setName(name);
        deviceInfo.setIdentifier(device.getAddress());
        searchListener.onDeviceFound(deviceInfo);
    }

    /**
     * 停止搜索.
     */
    public synchronized void stopSearch() {
        // Only the first call after a start does the work, so discovery finished, the timeout and
        // an explicit call together report onSearchFinished once.
        if (searchListener == null) {
            return;
        }
        DeviceSearchListener listener = searchListener;
        searchListener = null;
        // Removes a timeout that has not fired yet, so it cannot end a later search.
        searchTimeoutHandler.removeCallbacksAndMessages(null);
        searchContext.unregisterReceiver(searchReceiver);
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        // The listener runs under the manager's lock after the state is cleared, so it may start a
        // new search from inside this call.
        listener.onSearchFinished();
    }

    @Override
    public int openDevice(String endPoint) {
        // The cast picks the CommConfig overload; a bare null would match the ExchangeCallback
        // overload as well.
        return openDevice(endPoint, (CommConfig) null);
    }

    @Override
    public int openDevice(String endPoint, CommConfig commParams) {
        // Without a callback the mode defaults to master-slave; with one, as in the next overload,
        // it is duplex.
        return openDevice(endPoint, commParams, null, ExchangeMode.MODE_MASTERSLAVE);
    }

    @Override
    public int openDevice(String endPoint, ExchangeCallback exchangeCallback) {
        return openDevice(endPoint, null, exchangeCallback, ExchangeMode.MODE_DUPLEX);
    }

    @Override
    public int openDevice(String endPoint, ExchangeCallback exchangeCallback, ExchangeMode mode) {
        return openDevice(endPoint, null, exchangeCallback, mode);
    }

    /**
     * The parameters are for the audio jack only and are ignored here.
     */
    @Override
    public int openDevice(String endPoint, CommConfig commParams, ExchangeCallback exchangeCallback, ExchangeMode mode) {
        return open(endPoint, null, exchangeCallback, mode);
    }

    @Override
    public int openDeviceWithSetpin(String endPoint, String password, ExchangeCallback procCallback) {
        return open(endPoint, password, procCallback, ExchangeMode.MODE_DUPLEX);
    }

    @Override
    public int openDeviceWithSetpin(String endPoint, String password, ExchangeCallback procCallback, ExchangeMode mode) {
        return open(endPoint, password, procCallback, mode);
    }

    /**
     * @return
     * 0, -1 for an invalid address, -3 when the connection fails or is broken off
     */
    private synchronized int open(String endPoint, String pin, ExchangeCallback callback, ExchangeMode mode) {
        // Closes any earlier connection and retires its reader thread before the new one starts.
        closeResource();
        // Rejects a malformed address before getRemoteDevice, which throws on one.
        if (!BluetoothAdapter.checkBluetoothAddress(endPoint)) {
            return -1;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(endPoint);
        if (pin != null) {
            device.setPin(pin.getBytes());
        }
        // Discovery slows a connection down, so it is cancelled before connecting.
        adapter.cancelDiscovery();
        try {
            BluetoothSocket connecting = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // Published before the blocking connect so that breakOpenProcess on another thread can
            // close it; connect then throws and the catch returns -3.
            socket = connecting;
            connecting.connect();
            final InputStream input = connecting.getInputStream();
            // Callback and mode are set only after a successful connect.
            this.callback = callback;
            this.mode = mode;
            // The reader thread gets the stream captured here rather than the field, so a later
            // reopen cannot hand it the new socket.
            readThread = new Thread(() -> read(input), "Liu.BluetoothCommManager.Reader");
            readThread.start();
            return 0;
        } catch (IOException e) {
            Log.e(DEBUG_TAG, "connect failure: " + e);
            // Clears the socket field, so isConnected reports false after a failed open.
            closeResource();
            return -3;
        }
    }

    /**
     * Reads until end of stream or an I/O error; closing the socket in closeResource makes the
     * blocking read throw, which ends the thread.
     */
    private void read(InputStream input) {
        byte[] buffer = new byte[1024];
        try {
            int count;
            while ((count = input.read(buffer)) >= 0) {
                // Each block is copied into an array of exactly count bytes, since the buffer is
                // reused on the next read.
                onReceived(Arrays.copyOf(buffer, count));
            }
            // End of stream and a read error matter only to a running download.
            onStreamEnd(null);
        } catch (IOException e) {
            onStreamEnd(e);
        }
    }

    private synchronized void onReceived(byte[] data) {
        // After closeResource or a reopen, readThread is no longer this thread, so its late blocks
        // are dropped.
        if (readThread != Thread.currentThread()) {
            return;
        }
        // While a download runs, every block goes to the file; a write failure ends the download
        // with that error.
        if (download != null) {
            try {
                download.write(data);
            } catch (IOException e) {
                endDownload(e);
            }
            return;
        }
        // Only the first block after a request is delivered, and it also cancels the timeout;
        // blocks that arrive with nothing pending are dropped.
        if (pending) {
            pending = false;
            cancelTimeout();
            if (callback != null) {
                callback.onDataReceived(data);
            }
        }
    }

    private synchronized void onStreamEnd(IOException e) {
        // Only the current reader thread may end the download; e is null for a normal end of
        // stream, which reports completion.
        if (readThread == Thread.currentThread() && download != null) {
            endDownload(e);
        }
    }

    /**
     * Closes the download file and reports completion, or the failure given.
     */
    private void endDownload(IOException failure) {
        // Kept in a local because the field is cleared before the callback runs.
        DownloadCallback dlCallback = downloadCallback;
        try {
            download.close();
        } catch (IOException e) {
            // A close error is reported only when no earlier failure was given, so the first cause
            // wins.
            failure = (failure != null) ? failure : e;
        }
        download = null;
        downloadCallback = null;
        // Every caller holds the manager's lock, so the download callback runs under it.
        if (failure == null) {
            dlCallback.onDownloadComplete(downloadPath);
        } else {
            // Write and close failures both report code -3, with the exception text as the
            // message.
            dlCallback.onDownloadError(-3, failure.toString());
        }
    }

    @Override
    public synchronized int exchangeData(List<Byte> data, long timeout) {
        // Reuses the last callback, set by open or an earlier exchange.
        return exchangeData(data, timeout, this.callback);
    }

    /**
     * @return
     * 0, -1 while one is pending in master-slave mode, -2 when not connected
     */
    @Override
    public synchronized int exchangeData(List<Byte> data, long timeout, ExchangeCallback callback) {
        if (!isConnected()) {
            return -2;
        }
        if (pending && mode == ExchangeMode.MODE_MASTERSLAVE) {
            return -1;
        }
        // The callback is replaced before sending, so this request's reply and timeout go to it.
        this.callback = callback;
        try {
            OutputStream output = socket.getOutputStream();
            output.write(ByteConverter.toByteArray(data));
            output.flush();
        } catch (IOException e) {
            Log.e(DEBUG_TAG, "send failure: " + e);
            // A failed write leaves pending and the timeout as they were.
            return -2;
        }
        // Pending is set only after a successful write, so a failed send never times out.
        pending = true;
        if (callback != null) {
            callback.onSendSuccess();
        }
        // A timeout armed by an earlier request in duplex mode is replaced by this one's.
        cancelTimeout();
        if (timeout > 0) {
            // A daemon Timer, so an armed timeout does not keep the process alive.
            final Timer timer = new Timer("Liu.BluetoothCommManager.Exchange.Timer", true);
            timeoutTimer = timer;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (BluetoothCommManager.this) {
                        // Timer.cancel does not stop a task that has already started, so the task
                        // checks under the lock that its timer is still current and the request
                        // still pending; otherwise an answer or a newer request came first.
                        if (pending && timeoutTimer == timer) {
                            pending = false;
                            if (BluetoothCommManager.this.callback != null) {
                                BluetoothCommManager.this.callback.onExchangeTimeout();
                            }
                        }
                    }
                }
            }, timeout);
        }
        return 0;
    }

    private void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * Drops the pending exchange, which is reported through onExchangeError with code 12.
     */
    @Override
    public synchronized int cancelExchange() {
        if (!isConnected()) {
            return -2;
        }
        // With nothing pending the call returns 0 and reports nothing.
        if (pending) {
            pending = false;
            cancelTimeout();
            if (callback != null) {
                callback.onExchangeError(12, "Cancel exchange success.");
            }
        }
        return 0;
    }

    /**
     * What the device sends next goes to the file at path, until the device ends its stream.
     */
    @Override
    public synchronized void downLoad(String path, DownloadCallback dlCallback) {
        // Errors go to dlCallback rather than a return value: -2 when not connected, -3 when the
        // file cannot be opened.
        if (!isConnected()) {
            dlCallback.onDownloadError(-2, "Device not connected.");
            return;
        }
        try {
            // FileOutputStream truncates an existing file at path.
            download = new FileOutputStream(path);
        } catch (IOException e) {
            dlCallback.onDownloadError(-3, e.toString());
            return;
        }
        // From here each block the reader thread receives is appended to the file, until end of
        // stream, a read error or closeResource.
        downloadPath = path;
        downloadCallback = dlCallback;
    }

    @Override
    public boolean isConnected() {
        // Reads the volatile field once, so a concurrent breakOpenProcess cannot null it between
        // the two checks.
        BluetoothSocket current = socket;
        return current != null && current.isConnected();
    }

    @Override
    public synchronized void closeDevice() {
        closeResource();
    }

    @Override
    public synchronized void closeResource() {
        // The download is ended before the socket closes, so its callback gets the close reason;
        // readThread is cleared first, so the reader thread's own end-of-stream report is ignored.
        cancelTimeout();
        pending = false;
        if (download != null) {
            endDownload(new IOException("Device closed."));
        }
        if (readThread != null) {
            // An interrupt does not unblock a socket read; closing the socket below does.
            readThread.interrupt();
            readThread = null;
        }
        breakOpenProcess();
    }

    /**
     * Not synchronized, so that it can close a socket that open is still connecting.
     */
    @Override
    public void breakOpenProcess() {
        BluetoothSocket current = socket;
        // Taking and clearing the field first means only one caller closes a given socket.
        socket = null;
        if (current != null) {
            try {
                current.close();
            } catch (IOException e) {
                Log.e(DEBUG_TAG, "close failure: " + e);
            }
        }
    }

    /**
     * No calibration over Bluetooth.
     */
    @Override
    public boolean calibrateCommParameter(String cardReaderType, CalibrationListener calibrationListener) {
        return false;
    }

    @Override
    public void stopCalibrate() {}
}
