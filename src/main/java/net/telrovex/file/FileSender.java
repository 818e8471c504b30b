/*
 * Sends a single file, a directory tree or a content stream to another device as protocol
 * messages, with progress and outcome notifications. setup (or setupFromFile) must run first: it
 * reads the receiver's id, ip and port, builds the file set and byte totals, then a queue thread
 * sends a FileInfoMessage and starts this Runnable as a watchdog. startSending later opens one
 * connection and walks fileIterator, cutting each file into parts of up to 245760 bytes. The flags
 * active and running are shared by the sending thread, the queue thread and the watchdog, and
 * stopSending clears both to end every loop.
 */
package net.telrovex.file;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import app.util.Logger;
import app.util.Strings;
import app.util.TemplateException;
import app.files.FileTypes;
import app.files.StreamUtils;
import app.protocol.messages.FileCanceledMessage;
import app.protocol.messages.FileInfoMessage;
import app.protocol.messages.FileSendMessage;
import app.base.AppContext;
import app.text.StringReplacer;
import app.text.TextHelper;
import app.ui.ResourceUtils;
import app.ui.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.telrovex.activity.MainActivity;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.message.MessageManager;
import net.telrovex.network.ConnectionManager;
import net.telrovex.network.DeviceConnection;
import net.telrovex.network.SocketProtocol;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.DeviceUtils;

/**
 * One outgoing transfer, keyed by fileInfo's file id, which stopSending removes from
 * FileTransferManager.
 */
public final class FileSender
	implements
		Runnable
{

	private final String logTag = FileSender.class.getName();
	/**
	 * Ends the watchdog loop in run() and keeps waitInQueueAndStart from starting a transfer that
	 * was stopped while queued.
	 */
	private boolean running = true;
	/**
	 * Starts at -1 and takes the id returned by the first progress notification; every later
	 * notification passes this id back.
	 */
	private int notificationId = -1;
	private int fileCount = 0;
	/**
	 * Running count of data bytes sent across all files of the transfer; -1 together with
	 * totalBytes -1 means unknown.
	 */
	private double bytesSent = -1;
	private double totalBytes = -1;
	/**
	 * Cleared only by stopSending; gates the part loop, progress updates, the finished
	 * notification and error reporting.
	 */
	private boolean active = true;
	/**
	 * Time of the last posted progress; progress is posted again only when the percent changes or
	 * one second has passed.
	 */
	private Date lastUpdate = new Date();
	/**
	 * Trusted receivers get parts without acknowledgement and are watched by run(); untrusted ones
	 * acknowledge each part and get the resend window.
	 */
	private boolean isTrusted = true;
	private String messageId;
	private boolean sendNotification;
	private Context context;
	private DeviceConnection connection = null;
	/**
	 * Appended to notification texts for multi-file shares, e.g. index 2 of 5 gives " (2/5)"; null
	 * otherwise.
	 */
	private String suffix;
	private String lastPercent;
	/**
	 * Describes the file being sent now (part counter, element index, relative path); fileInfo
	 * describes the whole transfer.
	 */
	private MyFile partInfo;
	private MyFile fileInfo;
	/**
	 * Set only for a stream share; cleared once the stream is copied to a temp file, so a non-null
	 * value means the stream is read directly.
	 */
	private InputStream uriStream;
	private String uriName;
	private String uriSize;
	private String deviceId;
	private Date sentDate;
	/**
	 * Current file and its open stream; stopSending and sendFileParts close the stream.
	 */
	private File currentFile;
	private InputStream currentStream;
	private Iterator<File> fileIterator;
	private Collection<File> fileSet;
	/**
	 * The shared file or directory, or the temp copy of a stream; null for a stream sent directly.
	 */
	private File localFile;
	/**
	 * Set only when a stream is copied to Downloads; the sending thread deletes that copy and
	 * folder at the end.
	 */
	private String tempDir;
	/**
	 * Watchdog clock: run() ends the transfer when this is more than 40 seconds old.
	 */
	private Date lastActivity;

	/**
	 * Clearing active and running ends both the part loop and the watchdog loop. Every
	 * notification path that ends a transfer calls this first. It waits for a progress update
	 * under way, so none is posted after it.
	 */
	private synchronized void stopSending() {

		ToastUtils.cancelToast();
		active = false;
		running = false;

		FileTransferManager.getInstance().removeTransfer(fileInfo.getFileId());

		try {
			if (currentStream != null) {
				currentStream.close();
				currentStream = null;
			}
		}
		catch (Throwable f) {
		}

	}

	private String resolveBaseApkName(String fileName, String fullPath) {

		// Name a base.apk after the directory that holds it

		try {

			if (fileName != null && "base.apk".equals(fileName)) {

				// Example: "/data/app/com.example.app-1/base.apk" leaves previousSlash at the
				// slash before "com.example.app-1", and the first hyphen gives
				// "com.example.app.apk".
				int counter = 0;
				int lastSlash = fullPath.lastIndexOf("/");
				int previousSlash = -1;
				int maxIterations = 100;

				// Finds the last slash before lastSlash; 100 or more slashes ahead of it throws,
				// and the catch returns the name unchanged.
				while (true) {

					if (++counter > maxIterations) {
						throw new Exception();
					}

					int nextSlash = fullPath.indexOf("/", previousSlash + 1);
					if (nextSlash == -1 || nextSlash >= lastSlash) {
						break;
					}

					previousSlash = nextSlash;
				}

				// With no parent segment, e.g. "/base.apk", previousSlash stays -1 and the name is
				// kept.
				if (previousSlash != -1 && lastSlash != -1 && previousSlash < lastSlash) {
					// The hyphen is looked up in the whole path; without one the name runs to the
					// last slash, e.g. "/x/myapp/base.apk" gives "myapp.apk".
					int indexHyphen = fullPath.indexOf("-");
					if (indexHyphen == -1) {
						indexHyphen = lastSlash;
					}

					String directoryName = fullPath.substring(previousSlash + 1, indexHyphen);
					fileName = directoryName + ".apk";
				}

			}

		}
		catch (Throwable f) {
			Logger.error(logTag, "getFileName4BaseApk", f);
		}

		return fileName;

	}

	/**
	 * Creates a fresh connection to the receiver on each call; on null it reports an error through
	 * onSendError and returns null.
	 */
	private DeviceConnection getConnection()
		throws
			Exception
	{

		DeviceConnection connection = ConnectionManager.getInstance().createConnection(fileInfo.getReceiverDeviceId(), fileInfo.getReceiverIp(), fileInfo.getReceiverPort());
		if (connection == null) {
			onSendError();
		}
		return connection;

	}

	/**
	 * Polls FileTransferManager once per second on its own thread until this file id may send,
	 * showing one toast only if it had to wait.
	 */
	private void waitInQueueAndStart() {

		final FileSender fileSender = this;

		new Thread() {

			public void run() {

				try {

					if (FileTransferManager.getInstance().isReadyToSend(fileInfo.getFileId()) == false) {
						ToastUtils.showLongToastOnMainThread("\"" + (fileInfo.getFileName() == null ? fileInfo.getPath() : fileInfo.getFileName()) + "\" " + ResourceUtils.getString("sending_file_in_queue", context), context);
						while (true) {
							if (FileTransferManager.getInstance().isReadyToSend(fileInfo.getFileId())) {
								break;
							}
							try {
								Thread.sleep(1000);
							}
							catch (Throwable fff) {
							}
						}
					}

					// A transfer stopped while queued is never announced or started.
					if (running) {
						updateProgress(false, -1, -1);
						// Backdating by two seconds lets the first real progress update pass the
						// one-second throttle at once.
						lastUpdate = new Date(lastUpdate.getTime() - 2 * 1000);
						if (DeviceUtils.isStealthMode() == false) {
							MessageManager.getInstance().addSendFile(fileInfo, localFile, messageId, sendNotification);
						}
						sendFileMessage();
						// Starts run() as the watchdog thread.
						new Thread(fileSender).start();
					}

				}
				catch (Throwable f) {
					Logger.error(logTag, "inQueue", f);
				}
			}
		}.start();

	}

	/**
	 * Copies the whole stream into a uniquely named folder under the public Downloads directory,
	 * named after fileInfo's file name, and points localFile at it; the caller closes the input
	 * stream.
	 */
	private void saveStreamToDownloads(InputStream is)
		throws
			IOException
	{

		OutputStream output = null;

		try {

			// copy the uri to temporary file

			tempDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + AppUtils.getUniqueFolderName();

			new File(tempDir).mkdirs();
			localFile = new File(tempDir, fileInfo.getFileName());

			output = new FileOutputStream(localFile);
			byte[] buffer = new byte[1024];
			int read;

			while ((read = is.read(buffer)) != -1) {
				output.write(buffer, 0, read);
			}

		}
		finally {
			if (output != null) {
				output.close();
			}
		}

	}

	/**
	 * A transfer stopped meanwhile (cancel, rejection, timeout) already shows how it ended; the
	 * read or write cut by the stop is no error.
	 */
	private void onSendError() {
		if (active) {
			showErrorNotification();
		}
	}

	/**
	 * Ends the transfer when the receiver is offline; $1 is replaced with the device name.
	 */
	private void showStoppedNotification() {

		stopSending();
		String title = ResourceUtils.getString("sending_file_title", context);
		String text = ResourceUtils.getString("sending_file_offline", context);
		String detailedText = ResourceUtils.getString("sending_file_device_offline", context);
		detailedText = StringReplacer.replaceAll(detailedText, "$1", fileInfo.getDeviceName());
		AppUtils.showFileNotification(context, title, text, detailedText, fileInfo.getFileId(), notificationId, true, true, -1, -1, (localFile != null ? localFile.getAbsolutePath() : null), null,
					true, deviceId, sentDate);

	}

	/**
	 * The deviceId must be known to DeviceManager, since its id, ip and port are read below; the
	 * file id, share index and count only label the transfer.
	 */
	public void setup(String fileId, File file, InputStream uriStream, String uriName, String uriSize, String deviceId, String messageId, boolean sendNotification, Context context, int shareFileIndex, int shareFileMax) {

		this.localFile = file;
		this.context = context;
		this.messageId = messageId;
		this.sendNotification = sendNotification;
		this.deviceId = deviceId;

		// A single share (shareFileMax 1) gets no suffix.
		if (shareFileMax > 1) {
			suffix = " (" + shareFileIndex + "/" + shareFileMax + ")";
		}

		String fileName = null;
		String path = "";
		// A directory keeps fileName null and sets path to its last segment, e.g. "/sdcard/Photos"
		// gives "Photos"; notifications then fall back to path.
		if (file != null) {
			if (file.isDirectory()) {
				String fp = file.getAbsolutePath();
				int lastSlash = fp.lastIndexOf("/");
				path = fp.substring(lastSlash + 1);
			}
			else {
				// A regular file keeps its name, except that a base.apk is renamed after its
				// directory.
				fileName = resolveBaseApkName(file.getName(), file.toString());
			}
		}
		else {
			// No file means a stream share: the name and size string come from the caller.
			this.uriStream = uriStream;
			fileName = uriName;
			this.uriName = uriName;
			this.uriSize = uriSize;
		}

		Device device = DeviceManager.getInstance().findDevice(deviceId);

		fileInfo = new MyFile();
		fileInfo.setFileId(fileId);
		fileInfo.setPath(path);
		fileInfo.setFileName(fileName);
		fileInfo.setDeviceId(deviceId);
		fileInfo.setDeviceName(AppUtils.getDeviceName(device));
		fileInfo.setReceiverDeviceId(device.getId());
		fileInfo.setReceiverIp(device.getIp());
		fileInfo.setReceiverPort(device.getPort());

		// Fixed here for the whole transfer; it picks the ack and resend mode and whether the
		// watchdog runs.
		isTrusted = DeviceUtils.isDeviceTrusted(deviceId);

		try {

			prepareFileInfo();

			// Empty when the file is unreadable or the directory holds no readable files; the
			// notification uses fixed id 1.
			if (fileSet.isEmpty()) {
				stopSending();
				String title = ResourceUtils.getString("sending_file_title", context);
				String msg = ResourceUtils.getString("file_sending_no_files_in_dir", context);
				if (localFile != null) {
					msg += " (" + file.getAbsolutePath() + ")";
				}
				AppUtils.showFileNotification(context, title, msg, msg, fileInfo.getFileId(), 1, true, true, -1, -1, null, null,
							true, deviceId, sentDate);
			}
			else {
				fileIterator = fileSet.iterator();
				// Only a non-empty set reaches the queue; startSending relies on fileIterator set
				// here.
				waitInQueueAndStart();
			}

		}
		catch (TemplateException f) {
			stopSending();
			String title = ResourceUtils.getString("sending_file_title", context);
			String msg = ResourceUtils.getString("file_retrieving_timeout", context);
			AppUtils.showFileNotification(context, title, msg, msg, fileInfo.getFileId(), 2, true, true, -1, -1, null, null,
						true, deviceId, sentDate);
		}
		catch (Throwable f) {
			Logger.error(logTag, "constructor", f);
			Logger.errorWithContext(logTag, "constructor", context, f);
		}

	}

	public void setupFromFile(String fileId, File file, String deviceId, String messageId, boolean sendNotification, Context context, int shareFileIndex, int shareFileMax) {
		setup(fileId, file, null, null, null, deviceId, messageId, sendNotification, context, shareFileIndex, shareFileMax);
	}

	/**
	 * Fallback when the stream's size is unknown: the copy on disk gives the size, and fileSet is
	 * replaced by that copy so startSending reads it through a FileInputStream.
	 */
	private void readUriToTempFile() {
		try {

			saveStreamToDownloads(uriStream);
			uriStream.close();
			uriStream = null;

			fileInfo.setSize(localFile.length());
			fileInfo.setTotalSize(-1);

			fileSet = new HashSet<File>();
			fileSet.add(localFile);

		}
		catch (Throwable f) {
			Logger.error(logTag, "uriToTempFile", f);
			onSendError();
		}
	}

	/**
	 * Fills fileSet, the size fields, the element count and totalBytes for the three kinds of
	 * input.
	 */
	private void prepareFileInfo()
		throws
			TemplateException
	{

		if (localFile != null) {

			if (localFile.isDirectory() == false) {
				// For a single file size is its length and totalSize -1; a directory uses the
				// reverse.
				double fileSize = localFile.length();
				fileInfo.setSize(fileSize);
				fileInfo.setTotalSize(-1);
				fileSet = new HashSet<File>();
				if (localFile.canRead()) {
					fileSet.add(localFile);
				}
			}
			else {
				fileSet = FileTypes.listFiles(localFile, new Date(), 30 * 1000);
				for (File fileRef : fileSet) {
					if (fileRef.canRead() == false) {
						fileSet.remove(fileRef);
					}
				}
				fileInfo.setSize(-1);
				fileInfo.setTotalSize(FileTypes.totalSize(fileSet));
			}

			fileInfo.setElements(fileSet.size());
			// The unused field is -1, so the max picks the real one, e.g. max(5000, -1) = 5000.
			totalBytes = Math.max(fileInfo.getSize(), fileInfo.getTotalSize());

		}
		else {

			// This File only gives the name to send; the data comes from uriStream.
			File file = new File(FileTypes.getDefaultDirectory(), uriName);

			fileSet = new HashSet<File>();
			fileSet.add(file);

			try {
				// A size string such as "12345" gives 12345.0; null or non-numeric text throws and
				// triggers the copy to a temp file.
				double fileSize = Double.parseDouble(uriSize);
				fileInfo.setSize(fileSize);
			}
			catch (Throwable f) {
				readUriToTempFile();
			}

			fileInfo.setTotalSize(-1);
			totalBytes = fileInfo.getSize();

		}

	}

	/**
	 * Names the file, or the directory path when fileName is null, and the device.
	 */
	private void showFinishedNotification() {

		stopSending();
		String title = ResourceUtils.getString("sending_file_title", context);
		String notificationText = ResourceUtils.getString("sending_file_finished_text", context);
		notificationText = StringReplacer.replaceAll(notificationText, "$1", fileInfo.getFileName() == null ? fileInfo.getPath() : fileInfo.getFileName());
		notificationText = StringReplacer.replaceAll(notificationText, "$2", fileInfo.getDeviceName());
		if (suffix != null) {
			notificationText += suffix;
		}
		String detailedText = notificationText;
		AppUtils.showFileNotification(context, title, notificationText, detailedText, fileInfo.getFileId(), notificationId, true, true, -1, -1, null, null,
					false, deviceId, sentDate);

	}

	/**
	 * Only when a connection to the receiver already exists: a snackbar if MainActivity is in the
	 * foreground, else a toast.
	 */
	private void showActivityNotification() {

		if (ConnectionManager.getInstance().isConnected(fileInfo.getReceiverIp(), fileInfo.getReceiverDeviceId())) {
			Activity activity = AppContext.getInstance().getActivity();
			if ((activity instanceof MainActivity && ((MainActivity) activity).inForeground)) {
				ToastUtils.showSnackbar(ResourceUtils.getString("sending_file_title", context), 0, "mainLayout", activity);
			}
			else {
				ToastUtils.showLongToastOnMainThread(ResourceUtils.getString("sending_file_title", context), context);
			}
		}

	}

	/**
	 * Synchronized with stopSending, so no progress is posted once the transfer ends. The pair
	 * (-1, -1) always posts an indeterminate notice.
	 */
	private synchronized void updateProgress(final boolean waiting, final double bytesSent, final double totalBytes) {

		if (active == false) {
			return;
		}

		String title = ResourceUtils.getString("sending_file_title", context);
		String notificationText = ResourceUtils.getString("sending_file_text", context);
		notificationText = StringReplacer.replaceAll(notificationText, "$1", fileInfo.getFileName() == null ? fileInfo.getPath() : fileInfo.getFileName());
		notificationText = StringReplacer.replaceAll(notificationText, "$2", fileInfo.getDeviceName());
		if (suffix != null) {
			notificationText += suffix;
		}
		String detailedText = notificationText;
		if (waiting) {
			detailedText += " (" + ResourceUtils.getString("sending_file_in_queue", context) + ")";
		}

		if (bytesSent == -1 && totalBytes == -1) {
			notificationId = AppUtils.showFileNotification(context, title, notificationText, detailedText, fileInfo.getFileId(), notificationId, true, false, bytesSent, totalBytes, null, null,
						false, deviceId, sentDate);
		}
		else {
			DecimalFormat df = new DecimalFormat("0");
			// Whole percent capped at 100, e.g. 122880 of 491520 bytes gives "25".
			String fileNumberFormat = df.format(Math.min(bytesSent * 100 / totalBytes, 100));
			Date now = new Date();
			// Otherwise posts only when the percent changes or a second has passed.
			if (!fileNumberFormat.equals(lastPercent) || (now.getTime() - lastUpdate.getTime() >= 1000)) {
				lastUpdate = now;
				lastPercent = fileNumberFormat;
				notificationId = AppUtils.showFileNotification(context, title, notificationText, detailedText, fileInfo.getFileId(), notificationId, true, false, bytesSent, totalBytes, null, null,
							false, deviceId, sentDate);
			}
		}

	}

	/**
	 * Carries the local path when there is one, like the offline and timeout notices.
	 */
	private void showErrorNotification() {

		stopSending();
		String title = ResourceUtils.getString("sending_file_title", context);
		String notificationText = ResourceUtils.getString("sending_file_onerror_text", context);
		notificationText = StringReplacer.replaceAll(notificationText, "$1", fileInfo.getFileName() == null ? fileInfo.getPath() : fileInfo.getFileName());
		notificationText = StringReplacer.replaceAll(notificationText, "$2", fileInfo.getDeviceName());
		if (suffix != null) {
			notificationText += suffix;
		}
		String detailedText = notificationText;
		AppUtils.showFileNotification(context, title, notificationText, detailedText, fileInfo.getFileId(), notificationId, true, true, -1, -1, (localFile != null ? localFile.getAbsolutePath() : null), null,
					true, deviceId, sentDate);

	}

	// recovery mode

	private void resendParts(List<byte[]> messages)
	{

		// Runs after a failed part for an untrusted receiver: waits one second, reconnects and
		// resends the saved window in order, waiting for a one-byte reply each time.
		AppUtils.resetNotifications(context);
		try {
			Thread.sleep(1 * 1000);
		}
		catch (Throwable f) {
		}

		if (connection != null) {
			connection.close();
		}

		// Up to 50 connect attempts five seconds apart, about 250 seconds at worst.
		int connectTries = 50;
		for (int iConnectTries = 0; iConnectTries < connectTries; iConnectTries++) {

			try {
				connection = getConnection();
				connection.connect();
				break;
			}
			catch (Throwable f) {

				try {
					Thread.sleep(5 * 1000);
				}
				catch (Throwable zz) {
				}

				if (connection != null) {
					connection.close();
					connection = null;
				}
			}

		}

		// Each message gets up to 50 tries; the last failure is rethrown, which ends sendFileParts
		// and reaches the sending thread's catch.
		for (int i = 0; i < messages.size(); i++) {

			for (int myTries = 0; myTries < 50; myTries++) {

				try {

					// send data

					connection.sendSync(messages.get(i));

					// check response status

					connection.readSync(1);
					break;
				}
				catch (Throwable f) {

					try {
						Thread.sleep(5 * 1000);
					}
					catch (Throwable zz) {
					}

					if (myTries == 50 - 1) {
						throw f;
					}

				}

			}

		}

	}

	/**
	 * Sends the current file part by part from currentStream; the stream is closed in finally
	 * whatever the outcome.
	 */
	private void sendFileParts() {

		try {

			List<byte[]> recoveryMessages = null;
			if (!isTrusted) {
				recoveryMessages = new ArrayList<byte[]>();
			}
			// Counts recovery rounds for this file only; after 50 the next failure is rethrown.
			int recoveryTries = 50;
			int recoveryTriesCounter = 0;

			// A zero-byte file gives ceil(0 / 245760) = 0 parts, so one empty part numbered 1 is
			// sent and the loop is skipped.
			if (partInfo.getParts() == 0) {

				// we need to send a file message even if there is no data

				partInfo.setPart(partInfo.getPart() + 1);
				partInfo.setData(new byte[] {
				});

				FileSendMessage fsm = new FileSendMessage(partInfo, fileInfo.getDeviceId(), context);
				byte bytes[] = fsm.toBytes();

				// send data

				connection.sendSync(bytes);

				// check response status

				if (isTrusted == false) {
					connection.readSync(1);
				}

			}

			// Stops early once active is cleared by a cancel, rejection or timeout.
			for (int x = 0; x < partInfo.getParts() && active; x++) {

				byte[] data = null;

				// Example: 600000 bytes gives 3 parts of 245760, 245760 and 108480 bytes.
				data = StreamUtils.readUpTo(currentStream, 245760);
				// A stream that ends before the expected count ends this file.
				if (data != null && data.length > 0) {

					try {

						partInfo.setPart(partInfo.getPart() + 1);
						partInfo.setData(data);

						FileSendMessage fsm = new FileSendMessage(partInfo, fileInfo.getDeviceId(), context);
						byte bytes[] = fsm.toBytes();

						if (isTrusted == false) {
							recoveryMessages.add(bytes);
							// The list is filled before sending, so after a failure it holds the
							// failed part and up to 20 parts before it; past 20 the oldest is
							// dropped.
							if (recoveryMessages.size() > 20) {
								recoveryMessages.remove(0);
							}
						}

						// send data

						connection.sendSync(bytes);

						// check response status

						if (isTrusted == false) {
							connection.readSync(SocketProtocol.ACK_BYTE.length);
						}

						// Cumulative over all files of a directory, to match totalBytes.
						bytesSent += data.length;
						if (active) {
							updateProgress(false, bytesSent, totalBytes);
						}

					}
					catch (Throwable f) {

						// Trusted transfers, or an untrusted one past 50 recoveries, let the
						// failure propagate.
						if (isTrusted || recoveryTriesCounter >= recoveryTries) {
							throw f;
						}

						recoveryTriesCounter++;
						resendParts(recoveryMessages);
						// Resent parts are not kept; a new window starts.
						recoveryMessages = new ArrayList<byte[]>();

					}

				}
				else {
					// Also taken when readUpTo returns null.
					currentFile = null;
					break;
				}
			}

		}
		finally {
			try {
				if (currentStream != null) {
					currentStream.close();
					currentStream = null;
				}
			}
			catch (Throwable f) {
			}
		}

	}

	/**
	 * Announces the transfer with a FileInfoMessage on a new connection, or ends it with the
	 * offline notice if the receiver is not online.
	 */
	private void sendFileMessage()
		throws
			Exception
	{

		if (DeviceManager.getInstance().isOnline(fileInfo.getDeviceId())) {

			FileInfoMessage fim = new FileInfoMessage(fileInfo, fileInfo.getDeviceId(), context);
			byte[] fsmBytes = fim.toBytes();

			showActivityNotification();

			getConnection().sendAsync(fsmBytes);

		}
		else {

			showStoppedNotification();

		}

	}

	/**
	 * Ends the transfer as declined by the receiver, naming the device.
	 */
	public void onRejected() {

		stopSending();
		String title = ResourceUtils.getString("sending_file_title", context);
		String text = ResourceUtils.getString("sending_file_rejected", context);
		String detail = ResourceUtils.getString("sending_file_cancelled_receiver", context);
		detail = StringReplacer.replaceAll(detail, "$1", fileInfo.getDeviceName());
		AppUtils.showFileNotification(context, title, text, detail, fileInfo.getFileId(), notificationId, true, true, -1, -1, null, null,
					true, deviceId, sentDate);

	}

	/**
	 * Stops locally first, so no part follows, then tells the receiver with a FileCanceledMessage
	 * on a new connection.
	 */
	public void sendStopMessage()
		throws
			Exception
	{

		stopSending();
		FileCanceledMessage fcm = new FileCanceledMessage(fileInfo, fileInfo.getDeviceId(), context);
		byte[] fsmBytes = fcm.toBytes();

		getConnection().sendAsync(fsmBytes);

	}

	/**
	 * Refreshes the watchdog clock.
	 */
	public void markStartTime() {
		lastActivity = new Date();
	}

	/**
	 * Runs the whole send on a new thread through one connection with a 50-second connect timeout,
	 * checking the receiver is online before each file.
	 */
	public void startSending() {

		new Thread() {

			public void run() {

				sentDate = new Date();

				try {

					markStartTime();

					connection = getConnection();
					connection.setConnectTimeout(50 * 1000);

					while (true) {

						if (fileIterator.hasNext()) {

							if (DeviceManager.getInstance().isOnline(fileInfo.getDeviceId()) == false) {
								showStoppedNotification();
								break;
							}

							if (active) {

								try {
									if (currentStream != null) {
										currentStream.close();
										currentStream = null;
									}
								}
								catch (Throwable f) {
								}

								currentFile = fileIterator.next();
								// Only the direct stream share has uriStream set; its set holds
								// one entry, so that stream is used once.
								currentStream = uriStream != null ? uriStream : new FileInputStream(currentFile);

								fileCount++;

								partInfo = new MyFile();
								partInfo.setFileId(fileInfo.getFileId());

								// For a directory share path holds the shared folder's name; the
								// text substringBetween yields after it loses its first character
								// and gains a "/", e.g. "/sub" gives "sub/".
								String path = fileInfo.getPath();
								if (Strings.isBlank(path) == false) {
									path = TextHelper.substringBetween(currentFile.getParent(), path, null);
									if (Strings.isBlank(path) == false) {
										path = path.substring(1) + "/";
									}
								}

								partInfo.setPath(path);
								partInfo.setFileName(currentFile.getName());
								// A stream has no file on disk, so its size comes from fileInfo.
								partInfo.setSize(uriStream != null ? fileInfo.getSize() : currentFile.length());
								partInfo.setElements(fileSet.size());
								partInfo.setElement(fileCount);
								partInfo.setPart(0);
								if (uriStream != null) {
									// Same ceiling rule as files, e.g. 245761 bytes gives 2 parts.
									partInfo.setParts(Math.round(Math.ceil(fileInfo.getSize() / 245760.0)));
								}
								else {
									partInfo.setParts(Math.round(Math.ceil(currentFile.length() / 245760.0)));
								}

								sendFileParts();

							}
							else {
								break;
							}

						}
						else {
							break;
						}

					}

					// update archive message

					if (active) {
						if (DeviceUtils.isStealthMode() == false) {
							MessageManager.getInstance().markSent(messageId);
						}
						showFinishedNotification();
					}

				}
				catch (Throwable f) {
					Logger.error(logTag, "send", f);
					onSendError();
				}
				finally {

					try {
						// Keeps the connection open 60 seconds after the end before closing it.
						Thread.sleep(60 * 1000);
					}
					catch (Throwable zz) {
					}

					if (connection != null) {
						connection.close();
					}

					try {
						if (currentStream != null) {
							currentStream.close();
							currentStream = null;
						}
					}
					catch (Throwable f) {
					}

					// Deletes the temp copy first so its folder is empty when deleted.
					if (tempDir != null) {
						File f = new File(tempDir, fileInfo.getFileName());
						f.delete();
						f.getParentFile().delete();
					}

				}

			}
		}.start();

	}

	/**
	 * Watchdog for trusted receivers only; untrusted transfers return at once. Every 10 seconds it
	 * ends the transfer if lastActivity is over 40 seconds old, choosing a directory or file text
	 * by whether fileName is null.
	 */
	public void run() {

		lastActivity = new Date();

		if (isTrusted) {

			while (running) {

				try {

					Thread.sleep(10 * 1000);

					if (running && lastActivity.getTime() + 4 * 10 * 1000 < new Date().getTime()) {

						String title = ResourceUtils.getString("sending_file_timeout_title", context);
						String text = ResourceUtils.getString(fileInfo.getFileName() == null ? "sending_dir_timeout_text" : "sending_file_timeout_text", context);
						text = StringReplacer.replaceAll(text, "$2", fileInfo.getFileName() == null ? fileInfo.getPath() : fileInfo.getFileName());
						text = StringReplacer.replaceAll(text, "$1", fileInfo.getDeviceName());
						String detail = text;

						stopSending();
						AppUtils.showFileNotification(context, title, text, detail, fileInfo.getFileId(), notificationId, true, true, -1, -1, (localFile != null ? localFile.getAbsolutePath() : null), null,
									true, deviceId, sentDate);
						break;

					}

				}
				catch (Throwable f) {
					Logger.error(logTag, "run", f);
				}

			}

		}

	}

}
