package kr.welletia.common.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.welletia.petronefpv2.PetroneSocket;

/**
 * Receives the drone camera's Motion-JPEG stream on a thread of its own and decodes each frame
 * into bitmapFPV, in place while the size stays the same. Photos are PNG files and recordings
 * the received JPEG frames one after another, both in the pictures folder.
 */
public class VideoController {
	private static final String TAG = VideoController.class.getName();

	private static VideoController mInstance;

	/** the current frame, shared by every view that shows the video */
	public Bitmap bitmapFPV;

	private iPetroneFPVListener fpvListener;
	private boolean completeSent = false;
	private volatile boolean connected = false;
	private volatile Thread streamThread;
	private HttpURLConnection connection;
	private OutputStream record;

	public static synchronized VideoController getInstance() {
		if (mInstance == null) {
			mInstance = new VideoController();
		}
		return mInstance;
	}

	/**
	 * Starts the stream thread, which keeps reconnecting until onDisconnect.
	 */
	public synchronized void onConnect() {
		if (streamThread == null) {
			streamThread = new Thread(this::readStream, "FPV stream");
			streamThread.start();
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public synchronized void onDisconnect() {
		streamThread = null;
		connected = false;
		if (connection != null) {
			// unblocks the stream thread's read
			connection.disconnect();
		}
	}

	public synchronized void setFPVListener(iPetroneFPVListener listener) {
		fpvListener = listener;
		completeSent = false;
	}

	private void readStream() {
		Thread self = Thread.currentThread();
		while (streamThread == self) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL("http://" + PetroneSocket.DRONE_ADDRESS + "/stream.mjpg").openConnection();
				conn.setConnectTimeout(1000);
				synchronized (this) {
					connection = conn;
				}
				DataInputStream in = new DataInputStream(new BufferedInputStream(conn.getInputStream()));
				int length = -1;
				String line;
				// multipart: a boundary line and headers, an empty line, then Content-Length bytes
				while (streamThread == self && (line = in.readLine()) != null) {
					if (line.toLowerCase(Locale.US).startsWith("content-length:")) {
						length = Integer.parseInt(line.substring(15).trim());
					} else if (line.isEmpty() && length > 0) {
						byte[] jpeg = new byte[length];
						in.readFully(jpeg);
						onFrame(jpeg);
						length = -1;
					}
				}
				conn.disconnect();
			} catch (IOException | RuntimeException ex) {
				Log.v(TAG, "FPV stream: " + ex);
			}
			connected = false;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				break;
			}
		}
	}

	private void onFrame(byte[] jpeg) throws IOException {
		iPetroneFPVListener listener;
		boolean complete;
		synchronized (this) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inMutable = true;
			options.inBitmap = bitmapFPV;
			Bitmap frame;
			try {
				frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
			} catch (IllegalArgumentException ex) {
				// the frame does not fit the current bitmap: a new one takes its place
				options.inBitmap = null;
				frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
			}
			if (frame == null) {
				return;
			}
			if (frame != bitmapFPV) {
				bitmapFPV = frame;
				completeSent = false;
			}
			if (record != null) {
				record.write(jpeg);
			}
			connected = true;
			listener = fpvListener;
			complete = !completeSent;
			completeSent = true;
		}
		if (listener != null) {
			if (complete) {
				listener.connectionCompleteFPV();
			} else {
				listener.updateFrame();
			}
		}
	}

	/**
	 * Saves the current frame as a PNG and returns its path, or null when there is no frame.
	 */
	public synchronized String onTakePhoto() {
		if (bitmapFPV == null) {
			return null;
		}
		File file = newFile(".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmapFPV.compress(Bitmap.CompressFormat.PNG, 100, out);
			return file.getAbsolutePath();
		} catch (IOException ex) {
			Log.e(TAG, "photo: " + ex);
			return null;
		}
	}

	public synchronized void onVideoRecordStart() {
		try {
			record = new BufferedOutputStream(new FileOutputStream(newFile(".mjpg")));
		} catch (IOException ex) {
			Log.e(TAG, "record: " + ex);
		}
	}

	public synchronized void onVideoRecordEnd() {
		if (record != null) {
			try {
				record.close();
			} catch (IOException ex) {
				Log.e(TAG, "record: " + ex);
			}
			record = null;
		}
	}

	private static File newFile(String extension) {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		return new File(dir, "PetroneFPV_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + extension);
	}
}
