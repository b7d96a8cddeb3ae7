package com.landicorp.robert.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.landicorp.liu.comm.api.BluetoothCommManager;
import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.robert.comm.protocol.CommConfig;
import com.landicorp.robert.comm.device.LogController;
import com.landicorp.robert.comm.device.LogManager;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * Base for the per-channel managers; the static helpers return the audio jack or Bluetooth
 * singleton.
 */
public abstract class CommunicationManagerBase {
    /**
     * 调试用的标签.
     */
    private static final String DEBUG_TAG = "CommunicationManagerBase";

    /**
     * 本体版本号.
     */
    private static final String libVersion = "V2.2.17.0627";

    /**
     * 数据交换模式枚举.
     */
    public enum ExchangeMode {
        /** 主从模式.*/
        MODE_MASTERSLAVE,
        /** 双工模式.*/
        MODE_DUPLEX
    }

    /**
     * 通道设备类型枚举.
     */
    public enum DeviceType {
        /** 线控通道设备.*/
        AUDIOJACK,
        /** 蓝牙通道设备.*/
        BLUETOOTH
    }

    /**
     * 获取设备通信管理者单例.
     * @param deviceType
     * 要获取的设备类型
     * @return
     * 返回对应设备的管理者单例, 如果没有则为空.
     */
    public static CommunicationManagerBase getInstance(DeviceType deviceType) {
        // Any type other than AUDIOJACK goes to Bluetooth. Returns null if that manager was never
        // created.
        if (deviceType == DeviceType.AUDIOJACK) {
            return AudioJackManager.peekInstance();
        }
        return BluetoothCommManager.peekInstance();
    }

    /**
     * Creates the manager if missing. For AUDIOJACK, a null context with no existing instance
     * gives null.
     */
    public static CommunicationManagerBase getInstance(DeviceType deviceType, Context context) {
        Log.i(DEBUG_TAG,"landi android SDK version="+libVersion);

        if (deviceType == DeviceType.AUDIOJACK) {
            return AudioJackManager.createInstance(context);
        }
        return BluetoothCommManager.createInstance(context);
    }

    /**
     * 获得当前本体的版本号.
     * @return
     * 返回带版本号字符串
     */
    public static String getLibVersion() {
        return libVersion;
    }

    /**
     * 获得本体日志管理.
     * @return
     * 返回日志管理类.
     */
    public static LogController getLogCtrl() {
        return LogManager.getInstance();
    }
	public interface DeviceSearchListener
	{
		/**
		 * 发现设备后的回调
		 * @param deviceInfo
		 * 发现的设备信息
		 */
		
		public void onDeviceFound(DeviceInfo deviceInfo);
		/**
		 * 搜索完成后的回调
		 */
		
		public void onSearchFinished();
	}
	
	/**
	 * Overwritten by every search; only the latest listener and context are kept.
	 */
	private static Context sSearchDeviceContext = null;
	private static DeviceSearchListener sDeviceSearchListener = null; 
	/**
	 * 搜索本机上的所有设备，已搜索到的设备将以参数的形式放入回调函数onDeviceFound中。
	 * @param searchAudioJack
	 * 搜索线控设备
	 * @param searchBluetooth
	 * 搜索蓝牙
	 * @param timeout
	 * 超时时间，如果超时未被停止，搜索将自动停止。
	 * @param context
	 * 上下文参数，用于判断手机中的模块状态和获取设备信息。 
	 */
	public static synchronized int searchDevices(DeviceSearchListener deviceSearchListener, boolean searchAudioJack, boolean searchBluetooth, long timeout, Context context)
	{
		Log.e(DEBUG_TAG, "searchDevices...");
		sSearchDeviceContext = context;
		sDeviceSearchListener = deviceSearchListener;
		int ret=0;
		if(searchAudioJack==true)
		{
			Log.e(DEBUG_TAG, "search audioDevices...");
			// context must be non-null when searching the audio jack.
			AudioManager audioManager=(AudioManager)sSearchDeviceContext.getSystemService(Context.AUDIO_SERVICE);
			Log.e(DEBUG_TAG, "isWiredHeadsetOn:"+audioManager.isWiredHeadsetOn());
			// Any plugged wired headset is reported as an audio jack device, with no name or
			// identifier.
			if(audioManager.isWiredHeadsetOn() == true)
			{
				DeviceInfo deviceInfo = new DeviceInfo();
				deviceInfo.setDeviceType(DeviceType.AUDIOJACK);
				deviceInfo.setName(null);
				deviceInfo.setIdentifier(null);
				sDeviceSearchListener.onDeviceFound(deviceInfo);
			}		
		}
		
		// With Bluetooth, onSearchFinished is left to the Bluetooth search. Without it, the call
		// is made at once on the caller's thread.
		if(searchBluetooth==true)
		{
			Log.e(DEBUG_TAG, "search bluetoothDevices...");
				BluetoothCommManager bm = BluetoothCommManager.createInstance(context);
				ret = bm.startSearch(deviceSearchListener, timeout, context);
				if(ret!=0)
				{
					// A non-zero start result is passed back as is, even if an audio jack device
					// was already reported.
					return ret;
				}
		}
		else
		{
			sDeviceSearchListener.onSearchFinished();
		}
		return 0;
	}
	
	/**
	 * 停止搜索本机上的所有设备。
	 */
	
	public static synchronized void stopSearchDevices()
	{
		BluetoothCommManager bm = BluetoothCommManager.peekInstance();
		if(bm == null)
		{
			Log.e(DEBUG_TAG, "stopSearchDevices--bm==null,you not start search before stopSearch");
		}
		else
		{
			bm.stopSearch();
		}
		
	}
	
	/**
	 * 通过设备的唯一标识连接一个设备并设置其参数为默认值.
	 * @param	endPoint
	 * 指定设备的唯一标识
	 * @return
	 * 返回错误代码，正常返回为成功
	 */
	public abstract int openDevice(String endPoint);

	/**
	 * 通过设备的唯一标识连接一个设备并设置其通信参数.
	 * @param endPoint
	 * 指定设备的唯一标识
	 * @param commParams
	 * 指定设备的通信参数,该参数在一些特定的设备的通信中可能会被忽略
	 * @return
	 * 返回错误代码，正常返回为成功
	 */
	public abstract int openDevice(String endPoint, CommConfig commParams);

	/**
	 * 通过设备的唯一标识连接一个设备并设置其参数为默认值,并指定交换数据的接口.
	 * @param endPoint
	 * 指定设备的唯一标识
	 * @param exchangeCallback
	 * 设备通信数据交换接口
	 * @return
	 * 返回错误代码，正常返回为成功
	 */
	public abstract int openDevice(String endPoint, ExchangeCallback exchangeCallback);

	/**
	 * 通过设备的唯一标识连接一个设备并设置其参数为默认值,并指定交换数据的接口.
	 * <p><strong>注意:这个接口比上面的接口多了模式设置.</strong>
	 * @param endPoint
	 * 指定设备的唯一标识
	 * @param exchangeCallback
	 * 设备通信数据交换接口
	 * @param mode
	 * 指定设备的交换模式
	 * @return
	 * 返回错误代码，正常返回为成功
	 */
	public abstract int openDevice(String endPoint, ExchangeCallback exchangeCallback, ExchangeMode mode);

	/**
	 * 通过设备的唯一标识连接一个设备并设置其通信参数,交换数据的接口和模式.
	 * @param endPoint
	 * 指定设备的唯一标识
	 * @param commParams
	 * 指定设备的通信参数,为空时使用默认值
	 * @param exchangeCallback
	 * 设备通信数据交换接口
	 * @param mode
	 * 指定设备的交换模式
	 * @return
	 * 返回错误代码，正常返回为成功
	 */
	public abstract int openDevice(String endPoint, CommConfig commParams, ExchangeCallback exchangeCallback, ExchangeMode mode);

	/**
	 * 通过设备的唯一标识连接一个设备并直接设置其连接密码.
	 * @param endPoint
	 * 指定设备的唯一标识
	 * @param password
	 * 指定设备的连接密码
	 * @param procCallback
	 * 设备连接进度回调接口
	 * @return
	 * 返回错误代码，正常返回为成功
	 */
	public abstract int openDeviceWithSetpin(String endPoint, String password, ExchangeCallback procCallback);

	/**
	 * 通过设备的唯一标识连接一个设备并直接设置其连接密码.
	 * <p><strong>注意:这个接口比上面的接口多了模式设置.</strong>
	 * @param endPoint
	 * 指定设备的唯一标识
	 * @param password
	 * 指定设备的连接密码
	 * @param procCallback
	 * 设备连接进度回调接口
	 * @return
	 * 返回错误代码，正常返回为成功
	 */
	public abstract int openDeviceWithSetpin(String endPoint, String password, ExchangeCallback procCallback, ExchangeMode mode);


	/**
	 * 断开当前设备的连接并清除该设备的资源.
	 */
	public abstract void closeDevice();


	/**
	 * 在无侦听设备连接状态的模式下释放设备连接的资源.
	 */
	public abstract void closeResource();

	/**
	 * 在打开设备连接的时候调用该接口，可以中止打开设备的操作.
	 */
	public abstract void breakOpenProcess();


	/**
	 * 根据指定的设备卡类型, 开始设备参数校准.
	 * @param cardReaderType
	 * 指定设备卡类型
	 * @param calibrationListener
	 * 校准回调
	 * @return
	 * 是否成功开始校准
	 */
	public abstract boolean calibrateCommParameter(String cardReaderType, CalibrationListener calibrationListener);

	/**
	 * 停止参数校准
	 */

	public abstract void stopCalibrate();

	/**
	 * 通过蓝牙向指定设备发送数据, 数据末尾追加一个换行符.
	 * @param MAC
	 * 指定设备的MAC地址
	 * @param com_id
	 * 要发送的数据
	 * @return
	 * 返回错误代码，正常返回为成功
	 */
	public int printer(String MAC, byte[] com_id){
		BluetoothDevice mBluetoothDevice;
		// An invalid address returns -1 before the adapter is touched.
		if (!BluetoothAdapter.checkBluetoothAddress(MAC)) {
			Log.e(DEBUG_TAG, "bluetooth device is not legal,"+MAC);
			return -1;
		}

		// Enabling the adapter is asynchronous, so early connect attempts may fail and fall to the
		// retry loop.
		if (BluetoothAdapter.getDefaultAdapter().isEnabled() == false) {
			if (BluetoothAdapter.getDefaultAdapter().enable() == false) {
				return -2;
			}
		}
		mBluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
		
		final String APP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
		
		// Up to three attempts, with a 2 s pause after each failure; all three failing returns -1,
		// the same as an invalid address.
		for(int j=0; j<3; j++)
		{
			BluetoothSocket mbtSocket = null;
			try {
				// Discovery is cancelled before each connect because an ongoing scan slows
				// connections.
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();	
				mbtSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString(APP_UUID));
				mbtSocket.connect();
				
 
				byte[] bytes = new byte[com_id.length + 1];
				System.arraycopy(com_id, 0, bytes, 0, com_id.length);
				// One newline byte is appended: 3 bytes of com_id are sent as 4.
				bytes[com_id.length] = 0x0A;  
				//发送指定信息到指定设备
				mbtSocket.getOutputStream().write(bytes);
				mbtSocket.getOutputStream().flush();
				try {
					// On success the call blocks at least 2 s before closing the socket.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mbtSocket.close();
			    return 0;
			} catch (IOException e) {
				Log.e(DEBUG_TAG, "Error" + e.toString() + "\nREPEAT");
				if (mbtSocket != null) {
					try {
						mbtSocket.close();
					} catch (IOException e3) {
						e3.printStackTrace();
					}
				}
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}
				
			}
		}
			 
	    return -1;	    
	}

	/**
	 * 检测设备是否处于连接状态.
	 * <p>该方法可以用于检测交换数据时的线路状态</p>
	 * @return
	 * 连接状态的返回值.如果返回为真则为连接,反之为断开.
	 */
	public abstract boolean isConnected();

	/**
	 * 取消当前与设备进行的数据交换行为.
	 * @return
	 * 返回错误代码，正常返回为成功
	 */
	public abstract int cancelExchange();

	/**
	 * 向当前的连接设备发送数据并获取返回, 使用已设定的交换回调.
	 * @param timeout
	 * 指定获取数据的超时时间
	 * @return
	 * 当前调用结果是否成功
	 */
	public abstract int exchangeData(List<Byte> data, long timeout);

	/**
	 * 向当前的连接设备发送数据并获取返回.
	 * @param timeout
	 * 指定获取数据的超时时间
	 * @return
	 * 当前调用结果是否成功
	 */
	public abstract int exchangeData(List<Byte> data, long timeout, ExchangeCallback procCallback);

    /**
     * 从当前的连接设备获取下载文件.
     * @param path
     * 指定文件放置的路径
     * @param dlCallback
     * 下载状态回调函数
     */
    public abstract void downLoad(String path, DownloadCallback dlCallback);
}
