package com.lanbevio.triple;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanbevio.triple.presentation.search.SearchActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import unnamed.DebugLog;

/**
 * Service for network connection and disconnection
 */
public class ConnectionService {
	private Socket socket = null;
	private DataInputStream inputStream = null;
	private DataOutputStream outputStream = null;
	private IncomingPacketHandler messageHandler;

	private volatile boolean connected;
	private Triple context;
	private ChatClient chatClient;
	private Disposable exitTask;
	private int restartDelay = 1000;
	private volatile Boolean dozing  = false;
	private final Object dozeLock = new Object();
	public static boolean closing;
	private BroadcastReceiver networkReceiver, dozeReceiver;

	/**
	 * Service constructor
	 * @param context
	 *   Application instance
	 * @param chatClient
	 *   the chat client, told when the connection is up and when to leave the random chat
	 * @param messageHandler
	 *   incoming packet handler
	 */
	public ConnectionService(Triple context, ChatClient chatClient, IncomingPacketHandler messageHandler) {
		DebugLog.log();
		DebugLog.log();

		this.context = context;
		this.chatClient = chatClient;
		this.messageHandler = messageHandler;

		//listen for network connectivity changes
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(networkReceiver = new NetworkChangeReceiver(), intentFilter);
		this.registerDozeReceiver();

		// The loop blocks on socket reads and sleeps between retries, so it runs on its own
		// thread.
		new Thread(() -> runConnectionLoop()).start();
	}

	public class NetworkChangeReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			DebugLog.log();

			broadcastConnectionState();

			if (isNetworkConnected()) {
				// The task from an earlier network loss is kept here so a later connected
				// broadcast can act on it.
				if (exitTask != null) {
					exitTask.dispose();
				}
			} else {
				exitTask = Completable.timer(45L, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
					.subscribe(() -> exitRandomChat());
			}
		}
	}

	/**
	 * Close streams and socket
	 */
	private void closeStreams() {
		try {
			if (outputStream != null) {
				outputStream.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * Main tcp connection loop
	 */
	private void runConnectionLoop() {
		// dozeLock is taken only around the wait: the doze receiver takes it on the main thread.
		while (true) {
			FirebaseCrashlytics.getInstance().log("connection Thread id=" + Thread.currentThread().getId());
			if (dozing) {
				DebugLog.log();
				try {
					// Waiting releases dozeLock until the doze receiver calls notify; the thread
					// then sleeps the current delay and takes the next pass of this loop.
					synchronized (dozeLock) { if (dozing) dozeLock.wait(); }
					scheduleReconnect();
				} catch (InterruptedException e) {
					FirebaseCrashlytics.getInstance().recordException(e);
					e.printStackTrace();
				}
			} else {
				DebugLog.log();
				connected = tryToConnect();
				if (this.connected) {
					restartDelay = 1000;
					chatClient.sendHello();
					// Each pass reads and dispatches one framed packet; pauseConnection sets
					// dozing and closes the socket, so the blocked read fails and the session
					// ends.
					while (connected && !dozing) {
						byte[] packet = readMessage();

						if (packet != null) {
							messageHandler.onPacket(packet);
						} else {
							connected = false;
							scheduleReconnect();
						}
					}
				} else {
					DebugLog.log();
					scheduleReconnect();
				}
			}
		}
	}

	private void exitRandomChat() {
		DebugLog.log();
		if (SearchActivity.chatRooms != null) {
			for (int i = 0; i < SearchActivity.chatRooms.length; i++) {
				// Only slots with a positive userId are broadcast as deleted.
				if (SearchActivity.chatRooms[i] != null && SearchActivity.chatRooms[i].userId > 0) {
					messageHandler.broadcastDelUser(i);
				}
			}
		}
		chatClient.sendExit();
	}

	/**
	 * Helper function to check if we have any connection (wifi, mobile or other)
	 * @return
	 *   True if there is any connection, otherwise false
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
				DebugLog.log();
				return true;
			}
		}
		DebugLog.log();
		return false;
	}

	/**
	 * Read one packet from input stream
	 */
	private byte[] readMessage() {
		try {
			// The frame starts with a 4-byte big-endian length; a negative length ends the
			// session.
			int inLen = inputStream.readInt();
			DebugLog.log();
			if (inLen < 0) {
				return null;
			}
			byte[] chunk = new byte[8192];
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(inLen, chunk.length));
			int read = 0;
			// Reads at most 8192 bytes per call: a 20000-byte packet arrives as 8192, 8192 and
			// 3616 bytes.
			while (read != inLen) {
				int bytesRead = inputStream.read(chunk, 0, Math.min(chunk.length, inLen - read));
				if (bytesRead < 0) {
					return null;
				}
				buffer.write(chunk, 0, bytesRead);
				read += bytesRead;
			}
			return buffer.toByteArray();
		}
		catch (IOException e) {
		}
		// Any IOException, including a read idle for over 30 seconds, returns null and triggers a
		// reconnect.
		return null;
	}

	/**
	 * Try to reconnect, logic based on current restart delay, in  ms
	 */
	private void scheduleReconnect() {
		DebugLog.log();

		closeStreams();
		try {
			Thread.sleep(restartDelay);
		} catch (InterruptedException e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		// The delay grows by one second per failure, capped at 10 s: 1 s, 2 s, ... 10 s, 10 s. It
		// is reset to 1 s on a successful connect or a pause.
		if (restartDelay < 10*1000) { //max delay is 10 seconds
			restartDelay += 1000; //add + 1 second to delay after each attempt
		}
	}

	/**
	 * Try to connect to the server and create all streams
     */
	private boolean tryToConnect() {
		try {
			DebugLog.log();
			DebugLog.log();

			socket = new Socket();
			InetSocketAddress serverAddr
					= new InetSocketAddress(InetAddress.getByName(Triple.SERVER_HOST), 15150);
			socket.connect(serverAddr, 3000);
			// Connect attempts give up after 3 s; reads block for at most 30 s.
			socket.setSoTimeout(30000);
			socket.setTcpNoDelay(true);
			inputStream = new DataInputStream(socket.getInputStream());
			outputStream = new DataOutputStream(socket.getOutputStream());
		} catch (UnknownHostException e) {
			DebugLog.log();
			return false;
		} catch (IOException e) {
			DebugLog.log();
			return false;
		}
		return true;
	}

	/**
	 * Write one length-prefixed packet to output stream
     */
	private synchronized void writeMessage(byte[] msg) {
		try {
			// ByteBuffer is big-endian, matching readInt on the other side: a 300-byte message is
			// prefixed 00 00 01 2C.
			outputStream.write(ByteBuffer.allocate(4).putInt(msg.length).array());
			outputStream.write(msg);
			outputStream.flush();
		} catch (IOException e) {
			throw new RuntimeException(e); // to sendMessage's onError, which closes the socket so the loop reconnects
		}
	}

	public void pauseConnection() {
		DebugLog.log();
		connected = false;
		dozing = true;
		restartDelay = 1000;
		closeStreams();
	}

	public Boolean isConnected() {
		return connected;
	}

	public void broadcastConnectionState() {
		DebugLog.log();

		Intent intent = new Intent(IncomingPacketHandler.ACTION_NETWORK_STATE);
		// The extra reports network availability, not whether the socket is connected.
		intent.putExtra("isConnected", isNetworkConnected());
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public void shutdown() {
		this.connected = false;
		closing = true;
		closeStreams();
		// Setting dozing parks the connection thread instead of letting it reconnect; with the
		// receivers gone no wake-up from doze or network change brings it back.
		pauseConnection();
		if (networkReceiver != null) context.unregisterReceiver(networkReceiver);
		if (dozeReceiver != null) context.unregisterReceiver(dozeReceiver);
		networkReceiver = dozeReceiver = null;
	}

	/**
	 * The server refuses this app version (command 10): stop the session and do not reconnect;
	 * the screens stay as they are and show the update notice.
	 */
	public void stopForOldAppVersion() {
		shutdown();
	}

	/**
	 * Drop the current socket; the blocked read fails and the loop connects again.
	 */
	public void reconnect() {
		closeStreams();
	}

	@SuppressLint("NewApi")
	public void registerDozeReceiver() {
		// Device idle broadcasts exist only from API 23; below that dozing stays false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			BroadcastReceiver receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
					if (powerManager.isDeviceIdleMode()) {
						DebugLog.log();
						FirebaseCrashlytics.getInstance().log("the device is now in doze mode");
						pauseConnection();
					} else {
						DebugLog.log();
						FirebaseCrashlytics.getInstance().log("device just woke up from doze mode");
						// Cleared before notify so the woken loop sees it false when it re-enters.
						dozing = false;
						synchronized (dozeLock) {
							dozeLock.notify();
						}
					}
				}
			};
			IntentFilter idleIntentFilter = new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
			context.registerReceiver(dozeReceiver = receiver, idleIntentFilter);
		}
	}

	/**
	 * Perform asynchronous message send to server
	 */

	public synchronized void sendMessage(byte[] message) {
		// Messages sent while disconnected are dropped, not queued.
		if (!this.connected || message == null) {
			return;
		}

		Completable.fromAction(() -> writeMessage(message) )
			.subscribeOn(Schedulers.io())
			.subscribe(new DisposableCompletableObserver() {
				@Override
				public void onComplete() {
					DebugLog.log();
				}
				@Override
				public void onError(Throwable t) {
					DebugLog.log();
					closeStreams();
				}
			});
	}
}
