/*
 * Connects to a USB serial device and decodes its 12-byte frames into stick values and button
 * events. initController must be called first. It stores the context, registers one receiver for
 * permission, attach and detach broadcasts, and posts to mUSBConnectHandler. The handler opens
 * port 0 of the first serial driver found and starts a SerialMonitorThread. That thread polls the
 * shared mPort, writes mRoll, mYaw, mThrottle and mPitch for the getters, and calls the
 * SerialControllerListener when a button is released. A detach stops the thread and closes and
 * clears mPort, and an attach posts to the handler again.
 */
package kr.welletia.common.controller;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class CC2531SerialController {
	//---------------------------------------------------------------------------------------------
	// CONST VALUE
	//---------------------------------------------------------------------------------------------
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	
	//---------------------------------------------------------------------------------------------
	// MEMBER
	//---------------------------------------------------------------------------------------------

	private static CC2531SerialController mInstance;
	
	private static final String TAG = CC2531SerialController.class.getName();

	private PendingIntent mPermissionIntent;
	private Context mContext;
	/**
	 * Current reader, or null after stopThread; startThread checks isAlive on it so a second
	 * reader is not started.
	 */
	private SerialMonitorThread mSerialThread;
    /**
     * Open port shared by the handler, the receiver and the reader thread; null whenever nothing
     * is connected.
     */
    UsbSerialPort mPort;
	
	//---------------------------------------------------------------------------------------------
	// LOCK
	//---------------------------------------------------------------------------------------------
	private ReentrantLock lockWrite = new ReentrantLock();
	
    /**
     * May stay null; every callback site checks it before calling.
     */
    protected SerialControllerListener serialListener;
	
	//--------------------------------------------------------------------------------------------
	// CONTROLLER INTERFACE
	//--------------------------------------------------------------------------------------------
	private boolean mConnected = false;
	
	// CC2531 USB BROADCAST RECEIVER
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            Log.d(TAG, "Action " + action);
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (device != null) {
						if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
							Log.d(TAG,"permission granted for device " + device);
						} else {
							Log.d(TAG, "permission denied for device " + device);
						}
					} else {
						Log.d(TAG, "unknown device ");
					}
				}
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				// Any detach tears down the open port, because the detached device is not compared
				// with the port's device. The reader is stopped before the port is closed.
				if (device != null && mPort != null) {
					stopThread();
					mConnected = false;
					try {
						mPort.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					mPort = null;
				}
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (device != null) {
					// Opening goes through mUSBConnectHandler, the same path initController uses,
					// rather than being done in the receiver.
					mUSBConnectHandler.sendEmptyMessage(0);
				}
			}
		}
	};
	
	/**
	 * Built with no Looper argument, so it binds to the Looper of the thread that first calls
	 * getInstance; that thread must have a Looper.
	 */
	Handler mUSBConnectHandler = new Handler(){
		public void handleMessage(Message msg){
            Log.d(TAG, "start avaliable usb serial device");
            UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
            // Find all available drivers from attached devices.
            List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);
            if (availableDrivers.isEmpty()) {
                Log.d(TAG, "NO avaliable usb serial device");
                return;
            }

            // Open a connection to the first available driver.
            UsbSerialDriver driver = availableDrivers.get(0);
            // UsbManager returns null here when the app has no permission for the device, and in
            // that case nothing is opened.
            UsbDeviceConnection connection = manager.openDevice(driver.getDevice());
            if (connection == null) {
                Log.d(TAG, "NO avaliable usb serial device drivers");
                return;
            }

            mPort = driver.getPorts().get(0); // use the first port (port 0)
            try {
                mPort.open(connection);
                mPort.setParameters(115200, 8, 1, UsbSerialPort.PARITY_NONE);
                mPort.setDTR(true);
                mPort.setRTS(true);

                // The reader starts only after the port is fully configured, and starting it is
                // what sets mConnected.
                startThread();

            } catch (IOException e) {
                // On failure the port and its connection are closed and no reader thread is started.
                Log.d(TAG, e.getMessage());
                try {
                    mPort.close();
                } catch (IOException ex) {
                    // the port was not opened
                }
                connection.close();
                mPort = null;
            }
		}
	};

	// Serial Read Thread
	public class SerialMonitorThread extends Thread {
		/**
		 * Set by stopThread or by a read error and checked only after each sleep, so the loop can
		 * finish one more pass after it is set.
		 */
		private boolean mKillSign = false;
		
		private void initializeThread() {
		}
		
		private void finalizeThread() {
		}
		
		public void setKillSign(boolean isTrue) {
			mKillSign = isTrue;
		}

		public void run() {
			byte[] rx  = new byte[2048];
			int len    = 0;
			
			Log.v(TAG, "Running Serial thread");
			
			while (!Thread.interrupted()) {
				// Read through one reference, since a detach may null mPort meanwhile.
				UsbSerialPort port = mPort;
				if( port != null)
				{
					try {
						// Waits up to 200 ms; a result of 0 means nothing arrived in that time.
						len= port.read(rx, 200);
						// Only rx[0..11] is decoded, and only when len is a multiple of 12: len 24
						// decodes the first frame only, and len 18 decodes nothing.
						if( len >0)
						{
							// 12bytes 
                            if( len%12 ==0)
    						{
                            //Analyze & Get ROLL PITCH, Throttle YAW data
    							mRoll     = (rx[3] & 0xff) - 128;
    							// Like roll, each axis byte is unsigned and re-centred on 128:
    							// 0x80 gives 0, 0xFF gives 127 and 0x00 gives -128. rx[4] is yaw,
    							// rx[5] throttle and rx[6] pitch.
    							mYaw      = (rx[4] & 0xff) - 128;
    							mThrottle = (rx[5] & 0xff) - 128;
    							mPitch    = (rx[6] & 0xff) - 128;
    							
    							// Buttons fire on release. A frame with the bit set only records
    							// the press, and the first later frame with it clear calls the
    							// listener once, so frames set, set, clear give one
    							// sendRecordSerial.
    							if ((rx[1] & 0x02) != 0) { // BUTTON PRESSED VIDEO
    								mPressVideo = true;
    							} else {  // BUTTON RELEASED VIDEO
    								if (mPressVideo) {
    									mPressVideo = false;
    	                               	if (serialListener != null) serialListener.sendRecordSerial();
    								}
    							}
    							if ((rx[1] & 0x04) != 0) { // BUTTON PRESSED PHOTO
    								mPressPhoto = true;
    							} else {  // BUTTON RELEASED PHOTO
    								if (mPressPhoto) {
    									mPressPhoto = false;
    	                               	if (serialListener != null) serialListener.sendPhotoSerial();
    								}
    							}
    							// rx[2] carries two more buttons with the same press-then-release
    							// logic: bit 0x08 leads to sendTakeoffSerial and bit 0x04 to
    							// sendEmStopSerial.
    							if ((rx[2] & 0x08) != 0) { // BUTTON PRESSED P (Take off)
    								mPressP = true;
    							} else {  // BUTTON RELEASED P
    								if (mPressP) {
    									mPressP = false;
    	                               	if (serialListener != null) serialListener.sendTakeoffSerial();
    								}
    							}
    							if ((rx[2] & 0x04) != 0) { // BUTTON PRESSED S (Emegency stop)
    								mPressS = true;
    							} else {  // BUTTON RELEASED S
    								if (mPressS) {
    									mPressS = false;
    	                               	if (serialListener != null) serialListener.sendEmStopSerial();
    								}
    							}
    						}
						}
					} catch (IOException e) {
                        // stop the thread on read error; the next connect starts a new reader
						mKillSign = true;
						// mPort stays open and assigned here; only a detach closes it.
						mConnected = false;
					}
				}
				
				try {
					// Pauses 50 ms between reads. An interrupt from stopThread during the pause,
					// or one already pending, lands in the catch and ends the loop.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
				if (mKillSign) {
					break;
				}
			}
			finalizeThread();
		}
	}
	
	/**
	 * Last pressed state of each button, written only by the reader thread and used to detect the
	 * release edge.
	 */
	boolean mPressS = false;
	boolean mPressP = false;
	boolean mPressVideo = false;
	boolean mPressPhoto = false;
	
	/**
	 * Latest decoded axes, in -128..127; they start at 0 and keep their last values after a
	 * disconnect.
	 */
	int mRoll = 0;
	int mYaw = 0;
	int mThrottle = 0;
	int mPitch = 0;
	
	/**
	 * get Instance for singleton
	 */
	public static synchronized CC2531SerialController getInstance() {
		if (mInstance == null) {
			mInstance = new CC2531SerialController();
		}
		return mInstance;
	}
	/**
	 * Must run before the handler or the receiver can work, since both read mContext; calling it
	 * again registers the receiver again.
	 */
	public void initController(Context ctx) {
		mContext = ctx;
		mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);

		//--------------------------------------------------
		// intent filter
		//--------------------------------------------------
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		IntentFilter filterAttach = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		IntentFilter filterDetach = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);

		//--------------------------------------------------
		// register reciever
		//--------------------------------------------------
		mContext.registerReceiver(mUsbReceiver, filter);
		mContext.registerReceiver(mUsbReceiver, filterAttach);
		mContext.registerReceiver(mUsbReceiver, filterDetach);

		//--------------------------------------------------
		// find usb device
		//--------------------------------------------------
		mUSBConnectHandler.sendEmptyMessage(0);
	}
	
	/**
	 * True only from the moment a reader starts until a detach or a read error.
	 */
	public boolean isConnected() {
		return mConnected;
	}
	
	private void startThread() {
		// Does nothing while a reader is running, so at most one reader is started.
		if (mSerialThread == null || !mSerialThread.isAlive()) {
			mSerialThread = new SerialMonitorThread();
			mSerialThread.start();
			mConnected = true;
		}
	}
	
	/**
	 * Interrupts a live thread and also sets its kill sign, so it stops whether it is sleeping or
	 * reading. Clearing the field makes the next startThread create a fresh thread.
	 */
	private void stopThread() {
		if (mSerialThread != null && mSerialThread.isAlive()) {
			mSerialThread.interrupt();
		}
		if (mSerialThread != null) {
			mSerialThread.setKillSign(true);
			mSerialThread = null;
		}
	}
	
	public int getRoll() {
		return mRoll;
	}
	public int getYaw() {
		return mYaw;
	}
	public int getThrottle() {
		return mThrottle;
	}
	public int getPitch() {
		return mPitch;
	}
	
	/**
	 * Replaces any earlier listener; passing null stops the callbacks.
	 */
	public void setPetroneSerialListener(SerialControllerListener listener) {
		serialListener = listener;
	}
}
