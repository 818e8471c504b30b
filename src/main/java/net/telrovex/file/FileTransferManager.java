package net.telrovex.file;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.util.Logger;
import net.telrovex.utils.AppUtils;

/**
 * Runs the outgoing transfers: one FileSender per file and receiving device, queued per device so
 * that a device gets one offer at a time (FileSender waits on isReadyToSend before it offers the
 * file). The peer's answers (accepted, rejected, part received) and the cancel from the sending
 * notification reach the sender through its file id.
 */
public final class FileTransferManager {

	private static final FileTransferManager INSTANCE = new FileTransferManager();
	private final String TAG = FileTransferManager.class.getName();
	private final StringBuilder lock = new StringBuilder(0);
	/** file id to its sender */
	private final HashMap<String, FileSender> transfers = new HashMap<>();
	/** file id to the receiving device id, in the order the files were queued */
	private final List<String[]> queue = new ArrayList<>();
	private Context context;

	private FileTransferManager() {
	}

	public static FileTransferManager getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		if (this.context == null)
			this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * Sends a file or a folder to each device. index and max number this item within a share of
	 * several ("(index/max)" on its notifications when max is above 1).
	 */
	public void sendFile(final File file, List<String> deviceIds, final int index, final int max) {
		final String messageId = AppUtils.generateId();
		final boolean multi = deviceIds.size() > 1;
		for (final String deviceId : new ArrayList<>(deviceIds)) {
			final FileSender sender = new FileSender();
			final String fileId = register(sender, deviceId);
			// setup lists the files of a folder, so it runs off the caller's (UI) thread
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						sender.setupFromFile(fileId, file, deviceId, messageId, multi, context, index, max);
					} catch (Throwable throwable) {
						Logger.error(TAG, "sendFile", throwable);
						removeTransfer(fileId);
					}
				}
			}).start();
		}
	} // sendFile

	public void sendFileToDevices(File file, List<String> deviceIds, int index, int max) {
		sendFile(file, deviceIds, index, max);
	}

	/**
	 * Sends the content of a stream (a shared content: URI) named name. A stream can be read once,
	 * so for several devices it is first copied into the app's cache and sent as that file.
	 */
	public void sendFileStream(final File file, final InputStream inputStream, final String mimeType, final String name, final List<String> deviceIds, final int index, final int max) {
		if (file != null) {
			sendFile(file, deviceIds, index, max);
			return;
		}
		if (deviceIds.size() == 1) {
			final String deviceId = deviceIds.get(0);
			final FileSender sender = new FileSender();
			final String fileId = register(sender, deviceId);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						sender.setup(fileId, null, inputStream, name, null, deviceId, AppUtils.generateId(), false, context, index, max);
					} catch (Throwable throwable) {
						Logger.error(TAG, "sendFileStream", throwable);
						removeTransfer(fileId);
					}
				}
			}).start();
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					File dir = new File(context.getCacheDir(), "share/" + AppUtils.generateId());
					dir.mkdirs();
					// only the name's last part, so the copy stays in its folder
					File copy = new File(dir, new File(name).getName());
					OutputStream output = new FileOutputStream(copy);
					try {
						byte[] buffer = new byte[8192];
						int read;
						while ((read = inputStream.read(buffer)) != -1)
							output.write(buffer, 0, read);
					} finally {
						output.close();
						inputStream.close();
					}
					sendFile(copy, deviceIds, index, max);
				} catch (Throwable throwable) {
					Logger.error(TAG, "sendFileStream", throwable);
				}
			}
		}).start();
	} // sendFileStream

	private String register(FileSender sender, String deviceId) {
		String fileId = AppUtils.generateId();
		synchronized (lock) {
			transfers.put(fileId, sender);
			queue.add(new String[] { fileId, deviceId });
		}
		return fileId;
	}

	/**
	 * True when no transfer queued earlier to the same device is still running.
	 */
	public boolean isReadyToSend(String fileId) {
		synchronized (lock) {
			String deviceId = null;
			for (String[] entry : queue) {
				if (entry[0].equals(fileId)) {
					deviceId = entry[1];
					break;
				}
			}
			// not queued (ended meanwhile): nothing to wait for
			if (deviceId == null)
				return true;
			for (String[] entry : queue) {
				if (entry[1].equals(deviceId))
					return entry[0].equals(fileId);
			}
			return true;
		}
	}

	public void removeTransfer(String fileId) {
		synchronized (lock) {
			transfers.remove(fileId);
			for (int i = 0; i < queue.size(); i++) {
				if (queue.get(i)[0].equals(fileId)) {
					queue.remove(i);
					break;
				}
			}
		}
	}

	private FileSender getSender(String fileId) {
		synchronized (lock) {
			return fileId == null ? null : transfers.get(fileId);
		}
	}

	/**
	 * {@code <fileAccepted>}: the receiver takes the file, the parts go out.
	 */
	public void onFileAccepted(MyFile file) {
		FileSender sender = getSender(file.getFileId());
		if (sender != null)
			sender.startSending();
	}

	/**
	 * {@code <fileRejected>}: the receiver refused the file or stopped receiving it.
	 */
	public void fileRejected(MyFile file) {
		FileSender sender = getSender(file.getFileId());
		if (sender != null)
			sender.onRejected();
	}

	/**
	 * {@code <fileReceived>}: the receiver is still taking parts, which keeps the sender's watchdog
	 * quiet.
	 */
	public void partReceived(MyFile file) {
		FileSender sender = getSender(file.getFileId());
		if (sender != null)
			sender.markStartTime();
	}

	/**
	 * Cancel from the sending notification: stops sending and tells the receiver with
	 * {@code <fileCanceled>}.
	 */
	public void cancel(String fileId) {
		FileSender sender = getSender(fileId);
		if (sender == null)
			return;
		try {
			sender.sendStopMessage();
		} catch (Throwable throwable) {
			Logger.error(TAG, "cancel", throwable);
		}
	}
}
