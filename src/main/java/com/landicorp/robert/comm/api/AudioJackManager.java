/*
 * Manages a single card reader connected through the wired headset jack. Opening the device sends
 * a handshake, exchanges send frames, and the device's protocol callbacks (ack, data, message,
 * cancel, shutdown, error) are relayed to an ExchangeCallback. A State value guarded by `lock`
 * decides which device events are acted on; in duplex mode most guards relax, so events are
 * delivered whenever the channel is neither closing nor closed. openDevice and closeDevice block
 * the caller in awaitSignal until onParameter or onShutdown signal it, or 15 seconds pass. Results
 * reach the caller only through CallbackHandler, which runs them on a HandlerThread created on
 * open and torn down in closeResource.
 */
package com.landicorp.robert.comm.api;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.robert.comm.protocol.CalibrationManager;
import com.landicorp.robert.comm.protocol.CommConfig;
import com.landicorp.robert.comm.protocol.Protocol;
import com.landicorp.robert.comm.device.AudioJackDevice;
import com.landicorp.robert.comm.device.CommDevice;
import com.landicorp.robert.comm.device.LogManager;
import com.landicorp.robert.comm.packet.CommPacket;
import com.landicorp.robert.comm.util.ByteConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 线控管理器
 */
public class AudioJackManager
        extends CommunicationManagerBase
        implements Protocol.ProtocolListener<CommPacket>, CommDevice.CommDeviceListener{
    /**
     * Process-wide singleton, written by createInstance and read by peekInstance; both synchronize
     * on the class.
     */
    private static AudioJackManager instance = null;

    private Context context = null;
    private CommDevice device = null;
    private ExchangeCallback callback = null;

    /**
     * True while a thread is blocked in awaitSignal; onParameter and onShutdown only act when it
     * is set, and signalWaiter clears it to end the wait loop.
     */
    private boolean waiting = false;
    /**
     * Monitor guarding state, mode, opened, waiting, the timer and both pending lists; device
     * callbacks, timer tasks and public methods all take it, and awaitSignal waits on it.
     */
    private Object lock  = new Object();
    /**
     * Set only by onParameter when the handshake reply arrives; openDevice reads it after waiting
     * to decide success, and exchangeData and cancelExchange refuse to run while it is false.
     */
    private boolean opened = false;
    /**
     * At most one pending timeout: scheduleTimeout cancels the previous timer before creating a
     * new one, and cancelTimeout nulls it.
     */
    private Timer timeoutTimer = null;

    private CalibrationManager calibrationManager = null;

    //记录校准监听器
    private CalibrationListener calibrationListener = null;

    //记录发送消息到接收数据过程消息列表
    private List<byte[]> messageList = new ArrayList<>();
    //记录发送消息到接收数据过程数据列表
    private List<byte[]> dataList = new ArrayList<>();

    /**
     * Set by openDevice; in MODE_DUPLEX the callback guards accept events in any state except
     * closing or closed, while MODE_MASTERSLAVE requires the exact expected state.
     */
    private ExchangeMode mode = ExchangeMode.MODE_DUPLEX;
    /**
     * 当前通道的状态机.
     * closed : 关闭
     * opening: 正在握手
     * idle   : 通道正常并且没有通信行为, 或者通信已经失败, 由于回调的原因, 还没来得及被
     * 更新为idle状态.
     * sending: 正在发送数据
     * recving: 正在接收数据
     * canceling: 正在取消通信
     * closing: 正在关闭
     */
    private enum State {
        STATE_CLOSED,STATE_OPENING,STATE_IDLE, STATE_SENDING, STATE_RECVING, STATE_CANCELING, STATE_CLOSING
    }

    private State state = State.STATE_CLOSED;

    /**
     * Created together with callbackThread in openDevice and nulled in closeResource, which is why
     * every post is preceded by a null check.
     */
    private CallbackHandler callbackHandler = null;
    private HandlerThread callbackThread = null;

    /**
     * 构造函数
     * @param context
     * 上下文对象
     */
    private AudioJackManager(Context context)
    {
        super();

        this.context = context;
        this.device = new AudioJackDevice();
        // The calibration manager shares the same device, and registering this as its listener
        // routes calibration progress, packets and text through this class.
        this.calibrationManager = new CalibrationManager(this.device, this.context);
        calibrationManager.setListener(this);
    }

    /**
     * 获得当前线路管理单例
     * @ return
     * 返回单例 或者 空指针
     */
    public static synchronized AudioJackManager peekInstance() {
        return instance;
    }

    /**
     * 创建线路管理单例
     * @return
     * 如果已经有单例存在,返回原有单例.如果没有单例存在,返回新的单例.
     */
    public static synchronized AudioJackManager createInstance(Context context) {
        // An existing instance is returned even when a different context is passed, so the first
        // context is kept; with no instance and a null context the result is null.
        if (instance != null) {
            return instance;
        }
        else if (context != null) {
            instance = new AudioJackManager(context);
            return instance;
        }
        return null;
    }

    @Override
    public void onAck(byte slaveRequest) {
        // Handles the device's acknowledgement of a sent frame: the state moves to receiving,
        // onSendSuccess is posted, then any messages and reply that arrived while still sending
        // are replayed in arrival order.
        synchronized (lock) {
            // 68 为线控从机请求命令
            if (slaveRequest != 68) {
                return;
            }
            // Proceeds when sending, or in duplex mode when not closing or closed; in master-slave
            // mode an ack in any other state is dropped.
            if (State.STATE_SENDING != state &&
                    (ExchangeMode.MODE_DUPLEX != mode || State.STATE_CLOSING == state || State.STATE_CLOSED == state)) {
                return;
            }
            this.state = State.STATE_RECVING;
            if (callback != null) {
                LogManager.getInstance().write("I-AudioJackManger.txt", "onSend : onSendOK");
                if (callbackHandler != null) {
                    callbackHandler.postSuccess(callback);
                }
                if(messageList.size() > 0){
                    LogManager.getInstance().write("I-AudioJackManger.txt","onSend : onProgress = "+messageList.size());
                    if (callbackHandler != null) {
                        for (int i = 0; i < messageList.size(); i++) {
                            callbackHandler.postMessage(messageList.get(i), callback);
                        }
                    }
                    messageList.clear();
                }
                // A reply that arrived before the ack completes the exchange here: the timeout is
                // cancelled, the state returns to idle and the last buffered packet is delivered;
                // onData clears the list before adding, so it holds at most one entry.
                if(dataList.size() > 0){
                    cancelTimeout();
                    this.state = State.STATE_IDLE;
                    LogManager.getInstance().write("I-AudioJackManger.txt","onSend : onReceive = "+dataList.size());
                    if (callbackHandler != null) {
                        callbackHandler.postData(dataList.get(dataList.size()-1), callback);
                    }
                    dataList.clear();
                }
            }
        }
    }

    @Override
    public void onCalibrationProgress(double progress) {
        // Calibration callbacks synchronize on this rather than lock, matching
        // calibrateCommParameter, which sets the listener while holding this monitor.
        synchronized (this) {
            if (this.calibrationListener != null) {
                this.calibrationListener.onCalibrationProgress(progress);
            }
        }
    }

    @Override
    public void onPacket(int event, CommPacket packet) {
        synchronized (this) {
            if (this.calibrationListener != null) {
                this.calibrationListener.onCalibrationPacket(event, new CommConfig(packet,
                        CommConfig.ChannelType.TYPE_AUDIOJACK));
            }
        }
    }

    @Override
    public void onError(int aErrorCode, String aErrorMsg) {
        synchronized (lock) {
            // The default 9 survives only for -3 and -1, which break without reassigning; -11
            // returns without reporting or waking anyone, and unlisted codes map to 8. Example:
            // -10 becomes 14 and -2 becomes 5.
            int origErrorCode = 9;
            // 将协议层错误码转换为接口错误码
            switch (aErrorCode) {
                case -11:
                    return;
                case -10:
                    origErrorCode = 14;
                    break;
                case -9:
                    origErrorCode = 15;
                    break;
                case -6:
                    origErrorCode = -1;
                    break;
                case -5:
                    origErrorCode = -2;
                    break;
                case -4:
                    origErrorCode = 10;
                    break;
                case -3:
                case -1:
                    break;
                case -2:
                    origErrorCode = 5;
                    break;
                default:
                    origErrorCode = 8;
                    break;
            }
            // Errors reach the callback only after the handshake has succeeded; during openDevice
            // an error just wakes the waiter, which then sees opened false and fails.
            if (opened == true) {
                // Master-slave mode reports only while sending, receiving or canceling; duplex
                // reports in any state but closing or closed. Reporting resets the state to idle
                // so a new exchange can start.
                if ((State.STATE_RECVING == state || State.STATE_SENDING == state ||
                        (State.STATE_CANCELING == state && ExchangeMode.MODE_MASTERSLAVE == mode))
                        || (ExchangeMode.MODE_DUPLEX == mode &&
                        (State.STATE_CLOSING != state && State.STATE_CLOSED != state))) {
                    cancelTimeout();
                    this.state = State.STATE_IDLE;
                    if (callback != null) {
                        LogManager.getInstance().write("I-AudioJackManger.txt","onError : onError [" + origErrorCode + "] " + aErrorMsg);
                        if (callbackHandler != null) {
                            callbackHandler.postError(origErrorCode, aErrorMsg, callback);
                        }
                    }
                }
            }
            // Wakes a blocked openDevice or closeDevice so it stops waiting early on any error
            // other than -11.
            signalWaiter();
        }
    }

    @Override
    public void onText(String text, CommPacket packet) {
        synchronized (this) {
            if (this.calibrationListener != null) {
                this.calibrationListener.onCalibrationText(text);
            }
        }
    }

    /**
     * 调整超时事件的设定
     * @param task
     * 事件内容
     * @param delay
     * 延迟时间
     */
    protected void scheduleTimeout(TimerTask task, long delay) {
        synchronized (lock) {
            // A null task or non-positive delay schedules nothing; exchangeData has already
            // cancelled the old timer, so a timeout of 0 leaves the exchange without a timer.
            if(task == null || delay <= 0){
                return;
            }
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
            // A new daemon Timer is created each time because a cancelled Timer cannot schedule
            // again; being a daemon, it does not keep the process alive.
            timeoutTimer = new Timer("Robert.AudioJackManager.Exchange.Timer", true);
            timeoutTimer.schedule(task, delay);
        }
    }

    @Override
    public void onParameter(byte[] requestData) {
        synchronized (lock) {
            // The handshake reply counts only while openDevice is waiting in STATE_OPENING;
            // parameter frames at other times are ignored.
            if (waiting == true && State.STATE_OPENING == state) {
                cancelTimeout();
                opened = true;
                LogManager.getInstance().write("I-AudioJackManger.txt","onParameter : open success");
                signalWaiter();
            }
        }
    }

    /**
     * 等待唤醒信号.
     * @param timeout
     * 等待超时时间
     */
    protected boolean awaitSignal(long timeout) {
        // Returns true once signalWaiter clears waiting, false once the time since entry reaches
        // timeout. Example: timeout 15000 and a signal after 3000 ms gives elapsed 3000, below the
        // limit, and the loop exits because waiting is false. lock.wait releases lock but not
        // this, which openDevice and closeDevice still hold.
        synchronized (lock) {
            waiting = true;
            long startTimeMillis = System.currentTimeMillis();
            do {
                try {
                    lock.wait(timeout);
                    if((System.currentTimeMillis() - startTimeMillis) >= timeout)
                    {
                        waiting = false;
                        return false;
                    }
                } catch (InterruptedException e) {
                    // An interrupt is swallowed and the loop keeps waiting.
                    e.printStackTrace();
                }
            } while (waiting);
            return true;
        }
    }

    /**
     * 唤醒等待信号.
     */
    protected void signalWaiter() {
        synchronized (lock) {
            waiting = false;
            // notify wakes one thread, which is enough because openDevice and closeDevice, the
            // only waiters, are serialized on this.
            lock.notify();
        }
    }

    @Override
    public void onData(byte[] packet) {
        synchronized (lock) {
            // In master-slave mode data outside receiving is not delivered, and in either mode it
            // is not delivered while closing or closed. While sending, it is held until onAck;
            // clearing first keeps only the newest early reply.
            if (State.STATE_RECVING != state &&
                    (ExchangeMode.MODE_DUPLEX != mode || State.STATE_CLOSING == state || State.STATE_CLOSED == state)) {
                if(State.STATE_SENDING == state){
                    //发送过程中收到的数据先暂存, 待发送确认后再回调
                    dataList.clear();
                    dataList.add(packet);
                    LogManager.getInstance().write("I-AudioJackManger.txt","onData : sending but recv data,then add to dataList");
                }
                return;
            }
            // A reply completes the exchange: the timeout is cancelled and the state set to idle
            // before posting, so the callback can start the next exchangeData.
            cancelTimeout();
            this.state = State.STATE_IDLE;
            if (callback != null) {
                LogManager.getInstance().write("I-AudioJackManger.txt","onData : onReceive = "+packet.length);
                if (callbackHandler != null) {
                    callbackHandler.postData(packet, callback);
                }
            }
        }
    }

    @Override
    public void onMessage(byte[] packet){
        synchronized (lock) {
            // Same guard as onData, but early messages accumulate instead of replacing each other;
            // delivering a message changes neither the state nor the timer.
            if (State.STATE_RECVING != state &&
                    (ExchangeMode.MODE_DUPLEX != mode || State.STATE_CLOSING == state || State.STATE_CLOSED == state)) {
                if(State.STATE_SENDING == state){
                    //发送过程中收到的消息先暂存, 待发送确认后再回调
                    messageList.add(packet);
                    LogManager.getInstance().write("I-AudioJackManger.txt","onData : sending but recv message,then add to messageList = " + messageList.size());
                }
                return;
            }
            else{
                if (callback != null) {
                    if (callbackHandler != null) {
                        callbackHandler.postMessage(packet, callback);
                    }
                }
            }
        }
    }

    @Override
    public void breakOpenProcess() {}

    protected void cancelTimeout() {
        synchronized (lock) {
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }
        }
    }

    @Override
    public void onCancel(byte[] packet){
        synchronized (lock) {
            // In master-slave mode a cancel confirmation is accepted only in STATE_CANCELING;
            // duplex accepts it unless closing or closed. Success is reported through
            // onExchangeError with code 12.
            if (State.STATE_CANCELING != state &&
                    (ExchangeMode.MODE_DUPLEX != mode || State.STATE_CLOSING == state || State.STATE_CLOSED == state)) {
                return;
            }
            cancelTimeout();
            this.state = State.STATE_IDLE;
            if (callback != null) {
                LogManager.getInstance().write("I-AudioJackManger.txt","onCancel : onError cancel success.");
                if (callbackHandler != null) {
                    callbackHandler.postError(12, "Cancel exchange success.", callback);
                }
            }
        }
    }

    @Override
    public void downLoad(String path,DownloadCallback callback) {

    }

    @Override
    public synchronized boolean calibrateCommParameter(String cardReaderType, CalibrationListener calibrationListener) {
        // A null listener refuses calibration; otherwise the listener stays set for all later
        // calibration callbacks until it is replaced.
        if (calibrationListener == null) {
            return false;
        }
        this.calibrationListener = calibrationListener;
        return this.calibrationManager.startCalibration();
    }

    @Override
    public synchronized int cancelExchange() {
        int result;
        synchronized (lock) {
            // Return codes are checked in order: -2 when the device or handshake is not open, -4
            // when no headset is plugged in, -3 when a cancel is already pending in master-slave
            // mode.
            if ((this.device.isOpen() == false) || (opened == false)) {
                result = -2;
            } else if (isConnected() == false) {
                result = -4;
            } else if (ExchangeMode.MODE_DUPLEX != mode && State.STATE_CANCELING == state) {
                result = -3;
            }
            else {
                // The pending exchange timeout is dropped before the cancel goes out, so it cannot
                // fire during cancellation.
                cancelTimeout();
                int ret = this.device.sendCancel();
                if (ret == 0) {
                    this.state = State.STATE_CANCELING;
                    result = 0;
                   // In master-slave mode, if no confirmation arrives within 8 seconds, the device
                   // exchange is reset, the state returns to idle and code 13 is posted; in duplex
                   // mode the timer fires without effect.
                   scheduleTimeout(new TimerTask() {
                       @Override
                       public void run() {
                           synchronized (lock) {
                               if (ExchangeMode.MODE_DUPLEX != mode && State.STATE_CANCELING == state) {
                                   device.resetExchange();
                                   state = State.STATE_IDLE;
                                   if (callback != null && callbackHandler != null) {
                                       callbackHandler.postError(13, "Cancel exchange failure.", callback);
                                   }
                               }
                           }
                       }
                   }, 8000L);
                }
                else {
                    LogManager.getInstance().write("I-AudioJackManger.txt","SendCancel Fail...");
                    result = -2;
                }
            }
            return result;
        }
    }

    @Override
    public synchronized void closeDevice() {
        synchronized (lock) {
            // The shutdown handshake runs only on a fully opened channel; otherwise resources are
            // released directly.
            if ((this.device.isOpen() == true) && (opened == true)) {
                cancelTimeout();
                this.device.sendShutdown();
                this.state = State.STATE_CLOSING;
                // Waits up to 15 seconds for onShutdown; closeResource runs whether or not the
                // device confirmed.
                if (awaitSignal(15000L) == false) {
                    LogManager.getInstance().write("I-AudioJackManger.txt","closeDevice waitfor timeout...");
                }
            }
            this.closeResource();
        }
    }

    @Override
    public synchronized void closeResource() {
        // Runs at the start of every openDevice and on each failure path, so it must also work
        // when nothing is open.
        this.device.release();
        cancelTimeout();
        synchronized (lock) {
            opened = false;
            state = State.STATE_CLOSED;
            if (callbackThread != null) {
                callbackThread.quit();
                // Join is skipped when called on the callback thread itself, for example from a
                // callback that closes the device, since a thread joining itself would just sit
                // out the 10 second limit.
                if (callbackThread.getId() != Thread.currentThread().getId()) {
                    try {
                        callbackThread.join(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                callbackThread = null;
                callbackHandler = null;
            }
        }
    }

    @Override
    public void onShutdown(byte[] packet) {
        synchronized (lock) {
            // Only acts while closeDevice is waiting in STATE_CLOSING; a shutdown frame at any
            // other time is ignored.
            if ((waiting == true) && (State.STATE_CLOSING == state)) {
                cancelTimeout();
                state = State.STATE_CLOSED;
                LogManager.getInstance().write("I-AudioJackManger.txt","onShutdown : close success");
                signalWaiter();
            }
        }
    }

    @Override
    public void onReset() {}

    @Override
    public void onDisconnect() {}

    @Override
    public synchronized int exchangeData(List<Byte> data, long timeoutMilliSec) {
        // Reuses the callback given to openDevice or to the most recent exchangeData.
        return exchangeData(data, timeoutMilliSec, this.callback);
    }

    @Override
    public synchronized int exchangeData(List<Byte> data, long timeoutMilliSec, ExchangeCallback callback) {
        synchronized(lock) {
            int result = -2;
            // Return codes are checked in order: -2 not open, -4 unplugged, -1 busy in
            // master-slave mode; duplex mode allows a new send in any state.
            if ((this.device.isOpen() == false) || (opened == false)) {
                result = -2;
            } else if (isConnected() == false) {
                result = -4;
            } else if (State.STATE_IDLE != state && ExchangeMode.MODE_DUPLEX != mode) {
                result = -1;
            }
            else {
                // The callback is replaced before sending, so every event of this exchange goes to
                // the new callback.
                this.callback = callback;
                cancelTimeout();
                // Clears leftovers so onAck does not replay early packets from a previous
                // exchange.
                dataList.clear();
                messageList.clear();
                if(device.sendData(ByteConverter.toByteArray(data)) == 0){
                    state = State.STATE_SENDING;
                    // The timer acts only in master-slave mode while sending or receiving, and
                    // reads the callback field when it fires rather than when it was scheduled.
                    scheduleTimeout(new TimerTask() {
                        @Override
                        public void run() {
                            synchronized (lock) {
                                if ((State.STATE_RECVING == state || State.STATE_SENDING == state) && ExchangeMode.MODE_MASTERSLAVE == mode) {
                                    device.resetExchange();
                                    state = State.STATE_IDLE;
                                    if (AudioJackManager.this.callback != null && callbackHandler != null) {
                                        callbackHandler.postTimeout(AudioJackManager.this.callback);
                                    }
                                }
                            }
                        }
                    }, timeoutMilliSec);
                    result = 0;
                }
                else {
                    LogManager.getInstance().write("I-AudioJackManger.txt","SendData Fail...");
                    result = -2;
                }
            }
            return result;
        }
    }


    @Override
    public synchronized int openDevice(String sEndPoint) {
        // The overloads fix defaults: the CommConfig variants use master-slave mode with no
        // callback, and the callback-only variant uses duplex with no config.
        return this.openDevice(sEndPoint, (CommConfig) null);
    }

    @Override
    public int openDevice(String sEndPoint, CommConfig commParams) {
        return this.openDevice(sEndPoint, commParams, null, ExchangeMode.MODE_MASTERSLAVE);
    }

    @Override
    public int openDevice(String sEndPoint, ExchangeCallback callback) {
        return this.openDevice(sEndPoint, null, callback, ExchangeMode.MODE_DUPLEX);
    }

    @Override
    public synchronized int openDevice(String sEndPoint,
            ExchangeCallback callback, ExchangeMode mode) {
        return this.openDevice(sEndPoint, null, callback, mode);
    }

    @Override
    public synchronized int openDevice(String sEndPoint, CommConfig commParams,
            ExchangeCallback callback, ExchangeMode mode) {
        int ret;
        // Tears down any previous session first, so opening again while open drops the old
        // callback thread and resets the state to closed.
        closeResource();
        if (isConnected() == false) {
            return -4;
        }
        CommPacket packet = ((commParams != null) ? commParams.getPacket() : null);
        ret = this.device.open(packet, this.context, this);
        // A nonzero device open result is mapped as follows: -6 becomes -1, and -5 or any other
        // value becomes -2, each after releasing resources.
        if (ret != 0) {
            switch (ret) {
                case -6: {
                    this.closeResource();
                    return -1;
                }
                case -5: {
                    this.closeResource();
                    return -2;
                }
                default: {
                    this.closeResource();
                    return -2;
                }
            }
        }
        synchronized (lock) {
            this.callback = callback;
            this.mode = mode;
            cancelTimeout();
            // Reset so that only a handshake reply received during this attempt can mark the
            // channel opened.
            this.opened = false;
            // The callback thread is started before the handshake so that a handler already exists
            // when the device starts calling back.
            callbackThread = new HandlerThread("Robert.AudioJackManager.CallBackThread");
            callbackThread.start();
            callbackHandler = new CallbackHandler(callbackThread.getLooper());

            ret = this.device.sendHandshake();

            if (ret != 0) {
                this.closeResource();
                return -3;
            }
            // Set while lock is still held, so a quick handshake reply blocks in onParameter until
            // lock.wait releases lock and then finds STATE_OPENING and waiting both set.
            state = State.STATE_OPENING;
            if (!awaitSignal(15000L)) {
                LogManager.getInstance().write("I-AudioJackManger.txt","openDevice waitfor timeout...");
            }
            // On timeout opened is still false, so the method releases resources and returns -3.
            if (this.opened == true) {
                this.state = State.STATE_IDLE;
                return 0;
            }
            this.closeResource();
        }
        return -3;
    }

    @Override
    public boolean isConnected() {
        // Connection means only that the audio service reports a wired headset; without a context
        // the result is false.
        boolean ret = false;
        if (this.context != null) {
            AudioManager manager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
            ret = manager.isWiredHeadsetOn();
        }
        return ret;
    }

    @Override
    public int openDeviceWithSetpin(String sEndPoint, String sPin,
            ExchangeCallback exchangeCallback) {
        return 0;
    }

    @Override
    public int openDeviceWithSetpin(String sEndPoint, String sPin,
            ExchangeCallback exchangeCallback, ExchangeMode mode) {
        return 0;
    }

    /**
     * Moves callback delivery onto callbackThread's looper, so ExchangeCallback methods run on
     * that thread rather than on the device or timer thread that holds lock. Each post wraps the
     * callback and its payload in a CallbackMessage.
     */
    protected class CallbackHandler extends Handler
    {
        public class CallbackMessage {
            public ExchangeCallback callback = null;
            public byte[] data = null;
            public int errorCode = 0;
            public String errorMessage = null;

            public CallbackMessage(ExchangeCallback callback) {
                this.callback = callback;
            }
        }

        public CallbackHandler(Looper looper) {
            super(looper);
        }

        public void postError(int errorCode, String errorMessage, ExchangeCallback callback) {
            // The what codes pair with handleMessage: 1 send success, 2 message, 3 data, 4
            // timeout, 5 error.
            Message msg = obtainMessage(5, new CallbackMessage(callback));
            CallbackMessage cmsg = (CallbackMessage) msg.obj;

            cmsg.errorCode = errorCode;
            cmsg.errorMessage = errorMessage;
            msg.sendToTarget();
        }

        public void postSuccess(ExchangeCallback callback) {
            Message msg = obtainMessage(1, new CallbackMessage(callback));
            msg.sendToTarget();
        }
        public void postMessage(byte[] progress, ExchangeCallback callback) {
            Message msg = obtainMessage(2, new CallbackMessage(callback));
            CallbackMessage cmsg = (CallbackMessage) msg.obj;
            cmsg.data = progress;
            msg.sendToTarget();
        }

        public void postTimeout(ExchangeCallback callback) {
            Message msg = obtainMessage(4, new CallbackMessage(callback));
            msg.sendToTarget();
        }

        public void postData(byte[] data, ExchangeCallback callback) {
            Message msg = obtainMessage(3, new CallbackMessage(callback));
            CallbackMessage cmsg = (CallbackMessage) msg.obj;
            cmsg.data = data;
            msg.sendToTarget();
        }



        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The callback was captured when the event was posted, so a later exchangeData with a
            // new callback does not redirect events already queued; messages without a callback
            // are dropped.
            CallbackMessage cmsg = (CallbackMessage) msg.obj;
            if ((cmsg == null) || (cmsg.callback == null)) {
                return;
            }
            switch (msg.what) {
                case 1:
                    cmsg.callback.onSendSuccess();
                    break;
                case 2:
                    cmsg.callback.onMessageReceived(cmsg.data);
                    break;
                case 3:
                    cmsg.callback.onDataReceived(cmsg.data);
                    break;
                case 4:
                    cmsg.callback.onExchangeTimeout();
                    break;
                case 5:
                    cmsg.callback.onExchangeError(cmsg.errorCode, cmsg.errorMessage);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public synchronized void stopCalibrate() {
        // Stops calibration in the manager; the stored calibration listener is left in place.
        this.calibrationManager.stopCalibration();
    }
}
