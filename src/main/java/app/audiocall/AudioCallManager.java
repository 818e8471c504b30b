/*
 * Runs at most one two-way voice call with another device at a time. startOutgoingCall or
 * startIncomingCall claims the call under lock, takes audio focus and a wake lock, posts a
 * notification and opens a DeviceConnection on a worker thread. Once the call is set up,
 * startMicrophone sends 16 kHz 16-bit mono PCM as AudioCallPiece packets and holds back long
 * silences, while startPlayback writes pieces read from the same connection into an AudioTrack.
 * Both streaming threads and every error path end in resetCall, which releases audio, focus,
 * notification and connection, posts a call entry through addCallMessage and clears inCall so the
 * worker's waitForCallEnd returns. Public setters driven by the UI and notification broadcasts
 * toggle the microphone and speakerphone, and checkExpiry refuses or stops calls outside a
 * five-minute window while the device is locked.
 */
package app.audiocall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.base.AppContext;
import app.base.BaseActivity;
import app.files.FileTypes;
import app.protocol.messages.AudioCallAcceptedMessage;
import app.protocol.messages.AudioCallPiece;
import app.protocol.messages.AudioCallStopped;
import app.text.StringReplacer;
import app.ui.NotificationUtils;
import app.ui.ResourceUtils;
import app.ui.ToastUtils;
import app.util.Logger;
import app.util.TimeUtils;

import net.telrovex.activity.MainActivity;
import net.telrovex.activity.MainScreen;
import net.telrovex.autostart.MyBroadcastReceiver;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.MyDevice;
import net.telrovex.device.DeviceManager2;
import net.telrovex.message.MessageManager;
import net.telrovex.message.MyMessage;
import net.telrovex.network.ConnectionManager;
import net.telrovex.network.DeviceConnection;
import net.telrovex.network.SocketProtocol;
import net.telrovex.theme.ThemeUtils;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.Constants;
import net.telrovex.utils.DeviceUtils;
import net.telrovex.utils.ServiceHolder;

/**
 * AudioCallManager
 */
public final class AudioCallManager {

    private final String logTag = AudioCallManager.class.getName();
    /**
     * Built eagerly; init must supply a Context before any call method runs, since notifications,
     * audio focus and resource strings all read context.
     */
    private static final AudioCallManager INSTANCE = new AudioCallManager();

    private Context context;

    private boolean initialized = false;

    /**
     * Used only as a monitor by resetCall, init, the setters and both start methods; Java monitors
     * are reentrant, so these methods may call each other while holding it.
     */
    private final StringBuilder lock = new StringBuilder(0);

    /**
     * Volatile because the playback thread polls it to learn when the microphone thread has
     * created the recorder, and resetCall nulls it from whichever thread ends the call.
     */
    private volatile AudioRecord audioRecord;
    private AudioTrack audioTrack;
    private int channelConfig;
    private int audioFormat;
    /**
     * Computed once in the constructor for 16000 Hz; the same size is the read chunk in
     * startMicrophone and the AudioTrack buffer in startPlayback, so one sent frame is one
     * recorder read.
     */
    private int bufferSize;

    /**
     * The one connection that carries both directions of the current call; assigned on the call's
     * worker thread, and closed and nulled by resetCall, which ends both streaming loops.
     */
    private DeviceConnection sender;

    private AudioManager.OnAudioFocusChangeListener focusListener;
    private AudioFocusRequest focusRequest;

    /**
     * Handle from AppUtils.acquireWakeLock; released once the call is set up and again in
     * resetCall.
     */
    private int wakeLockId;

    /**
     * Shared by the ringing notification and the active-call notification, so the active one
     * replaces the ringing one under the same tag; -1 until an outgoing or incoming notification
     * assigns an id.
     */
    private int notificationId = -1;

    /**
     * Volatile because checkExpiry and its timer thread rewrite it while both streaming loops read
     * it on each pass; resetCall leaves it as is, and only the next checkExpiry recomputes it.
     */
    private volatile boolean callActive = true;

    /**
     * Volatile flag that a call is claimed: set under lock by the start methods and cleared at the
     * end of resetCall, which releases waitForCallEnd and ends both streaming loops.
     */
    private volatile boolean inCall = false;

    private boolean incoming = false;

    /**
     * Set when the microphone thread starts; gates proximity switching and the notification
     * refresh in setSpeakerphone.
     */
    private boolean connected = false;

    /**
     * Set by stopCall when this side ends the call; passed to ServiceHolder.setKeepRunning and to
     * addCallMessage, where it suppresses the entry for an incoming call that never started
     * streaming.
     */
    private boolean stopSent = false;

    private boolean speakerphoneOn = false;

    private boolean microphoneOn = true;

    /**
     * Latches on when setSpeakerphone is called with lock true; until resetCall clears it,
     * unlocked requests to turn the speaker on are ignored.
     */
    private boolean speakerLocked = false;

    /**
     * Time of the first checkExpiry; it is assigned only while null and nothing in this class
     * clears it, so the five-minute window is measured from that first check.
     */
    private Date offerTime;

    /**
     * Lets checkExpiry show the expiry toast only once across repeated incoming offers; outgoing
     * attempts show it every time.
     */
    private boolean notExpired = true;

    private boolean encryptionSupported = false;

    /**
     * Sum of built AudioCallPiece packet lengths from addSentBytes, so it includes packet
     * overhead; addCallMessage shows it as the call's size.
     */
    private double sentBytes;

    /**
     * Bytes of received pieces written to the AudioTrack.
     */
    private double receivedBytes;

    /**
     * Raw PCM bytes of frames sent on the main path; a held-back silent frame flushed before
     * speech is not counted.
     */
    private double recordedBytes;

    private Date callStartTime;

    /**
     * Frames sent on the main path; skippedFrames counts silent frames held back instead.
     */
    private int sentFrames;

    private int skippedFrames;

    /**
     * -2 means no audio mode is saved: requestAudioFocus stores the mode in use before switching,
     * abandonAudioFocus restores it only when one is saved, and setMicrophone and setSpeakerphone
     * do nothing while it is -2.
     */
    private int previousAudioMode = -2;

    /**
     * Speakerphone state from before the call, restored by abandonAudioFocus.
     */
    private boolean speakerphoneWasOn;

    /**
     * Peer of the current call; resetCall posts a call entry only while it is non-null and then
     * nulls it, so a second reset from another thread posts none.
     */
    private Device device;

    /**
     *
     * Singleton
     *
     */
    private AudioCallManager() {
        super();

        // The recorder and the track both use these two fields with the 16000 Hz rate, so recorded
        // frames and played pieces share one format.
        channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        bufferSize = AudioRecord.getMinBufferSize(16000,
                channelConfig, audioFormat);
    }

    /**
     *
     * Singleton
     *
     */
    public static AudioCallManager getInstance() {
        return INSTANCE;
    }

    /**
     *
     * waitForCallEnd
     *
     */
    private void waitForCallEnd() {
        // Polls every five seconds, so the worker thread can linger up to five seconds after
        // inCall clears; interruptions are ignored.
        while (inCall) {
            try {
                Thread.sleep(5000L);
            } catch (Throwable t) {
            }
        }
    }

    /**
     *
     * addCallMessage
     *
     */
    private void addCallMessage(Device device, boolean incoming, double sentBytes, Date date, boolean sent) {
        // Runs on its own thread, so resetCall returns without waiting on MessageManager; the
        // arguments are values taken before resetCall clears the fields, so the zeroing that
        // follows does not change the entry.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // An outgoing call with no start time never streamed and gets no entry;
                    // neither does an incoming call this side stopped before streaming began.
                    if (!incoming && date == null)
                        return;
                    if (incoming && date == null && sent)
                        return;
                    MyMessage message = new MyMessage();
                    message.setAudioCall(true);
                    Date now = new Date();
                    message.setTime(now);
                    message.setReceivedTime(now);
                    message.setId(AppUtils.generateId());
                    StringBuilder builder = new StringBuilder();
                    boolean missed = false;
                    // Counted as held only when audio was sent and a start time exists. Example: a
                    // call started 65 s ago gives 65000 ms, cast to int and formatted for the
                    // second line, with the byte total as subtext.
                    if (sentBytes > 0 && date != null) {
                        builder.append(ResourceUtils.getString("audio_call", context));
                        builder.append("\n");
                        builder.append(TimeUtils.formatDuration((int) (now.getTime() - date.getTime()), 2));
                        message.setSubText(FileTypes.formatSize(sentBytes));
                    } else {
                        // Only an unanswered incoming call is flagged missed; an outgoing call
                        // that started but sent nothing gets the missed text without the flag.
                        builder.append(ResourceUtils.getString("audio_call_missed", context));
                        if (incoming)
                            missed = true;
                    }
                    message.setText(builder.toString());
                    message.setSend(true);
                    // Outgoing entries are filed as this device's own message addressed to the
                    // peer; incoming ones as a message from the peer.
                    if (!incoming) {
                        message.setType(Constants.PokeKind.My.getCode());
                        MyDevice myDevice = DeviceManager2.getInstance().getLocalDevice();
                        message.setDeviceId(myDevice.getId());
                        message.setDeviceName(myDevice.getName());
                        List<String> receiverDeviceIdList = new ArrayList<String>();
                        receiverDeviceIdList.add(device.getId());
                        message.setReceiverDeviceIdList(receiverDeviceIdList);
                        message.setReceiverName(DeviceManager.getInstance().getDisplayName(receiverDeviceIdList.get(0)));
                    } else {
                        message.setType(Constants.PokeKind.Other.getCode());
                        message.setDeviceId(device.getId());
                        message.setDeviceName(AppUtils.getDeviceName(device));
                    }
                    MessageManager.getInstance().addReceivedMessage(message, null, 0, missed);
                } catch (Throwable t) {
                    Logger.logError(logTag, "addMessage", t);
                }
            }
        }).start();
    }

    /**
     *
     * hasRecordPermission
     *
     */
    private boolean hasRecordPermission() {
        boolean result = false;
        // Only MainActivity can host the permission prompt, so any other current activity, or
        // none, yields false with no dialog.
        Activity activity = AppContext.getInstance().getActivity();
        if (activity instanceof MainActivity) {
            result = true;
            final MainActivity mainActivity = (MainActivity) activity;
            // Without the permission the dialog offers to request it and false is returned at
            // once; nothing here retries the call after a grant.
            if (!mainActivity.hasRecordPermission()) {
                result = false;
                String title = ResourceUtils.getString("permission", mainActivity);
                String message = ResourceUtils.getString("audio_call_permission_microphone", mainActivity);
                new AlertDialog.Builder(mainActivity, ThemeUtils.getDialogTheme(mainActivity))
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mainActivity.requestRecordPermission();
                            }
                        })
                        .setNegativeButton(ResourceUtils.getString("cancel", mainActivity), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .create()
                        .show();
            }
        }
        return result;
    }

    /**
     *
     * openSender
     *
     */
    private DeviceConnection openSender(Device device) {
        // Returns null when no connection is made; for a null connection reportCallError has
        // already reset the call, while an exception is only logged.
        DeviceConnection result = null;
        try {
            result = ConnectionManager.getInstance().openConnection(device.getId(), device.getIp(), device.getPort());
            if (result == null) {
                reportCallError();
            } else {
                // A socket read timeout of zero makes blocking reads wait indefinitely, which the
                // playback loop depends on while the peer holds back silent frames.
                result.setConnectTimeout(0);
                result.getSocket().setSoTimeout(0);
            }
        } catch (Throwable t) {
            Logger.logError(logTag, "getSender", t);
        }
        return result;
    }

    /**
     *
     * openSenderForSocket
     *
     */
    private DeviceConnection openSenderForSocket(Socket socket) {
        // Wraps a socket the peer opened instead of dialing; null and timeout handling match
        // openSender.
        DeviceConnection result = null;
        try {
            result = ConnectionManager.getInstance().openConnectionForSocket(socket);
            if (result == null) {
                reportCallError();
            } else {
                result.setConnectTimeout(0);
                socket.setSoTimeout(0);
            }
        } catch (Throwable t) {
            Logger.logError(logTag, "getSender", t);
        }
        return result;
    }

    /**
     *
     * closeSender
     *
     */
    private void closeSender(DeviceConnection connection) {
        // Close errors are ignored; used for short-lived connections rather than the call's own
        // sender.
        try {
            if (connection != null)
                connection.close();
        } catch (Throwable t) {
        }
    }

    /**
     *
     * isSilent
     *
     */
    private boolean isSilent(byte [] buffer) {
        boolean result = false;
        if (speakerphoneOn)
            result = AudioUtils.isSilent(buffer, (float) 0.02);
        else
            result = AudioUtils.isSilent(buffer, (float) 0.02);
        return result;
    }

    /**
     *
     * startMicrophone
     *
     */
    private void startMicrophone() {
        new Thread(new Runnable() {
            public void run() {
                // after a few silent frames further silence is held back; the last
                // held-back frame is sent before the speech that follows
                boolean sendSilent = true;
                boolean inSilence = false;
                byte[] lastSkipped = null;
                int silentCount = 0;
                try {
                    // Set before the recorder exists, so the UI refresh on the next line already
                    // shows the connected controls and proximity switching is enabled.
                    connected = true;
                    refreshCallState();
                    // VOICE_COMMUNICATION source with echo canceler and noise suppressor attached;
                    // startPlayback waits for this object and reuses its session id.
                    audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                            16000, channelConfig, audioFormat, bufferSize);
                    AudioUtils.enableEchoCanceler(audioRecord);
                    AudioUtils.enableNoiseSuppressor(audioRecord);
                    audioRecord.startRecording();
                    // Start time for the duration in addCallMessage; sentBytes restarts at zero so
                    // only this call's audio counts.
                    callStartTime = new Date();
                    sentBytes = 0;
                    // A 1280-byte all-zero buffer, 640 samples at 16-bit mono, goes out before any
                    // recorded frame.
                    byte[] initData = new byte[1280];
                    sendAudioData(initData, sender);
                    while (inCall && callActive) {
                        byte[] buffer = new byte[bufferSize];
                        // read blocks until a buffer of bufferSize bytes or an error; an error
                        // code or a nulled sender, meaning the call was reset, ends the loop.
                        int length = audioRecord.read(buffer, 0, bufferSize);
                        if (length == AudioRecord.ERROR_INVALID_OPERATION ||
                                length == AudioRecord.ERROR_BAD_VALUE ||
                                length == AudioRecord.ERROR ||
                                sender == null)
                            break;
                        boolean silent = isSilent(buffer);
                        // While muted, frames are dropped and not counted; each non-silent frame
                        // heard while muted triggers the muted animation.
                        if (microphoneOn == false) {
                            if (silent == false)
                                showMicrophoneMuted();
                            continue;
                        }
                        // Trace: silentCount starts at 0 and sendSilent true, so silent frames 1
                        // to 4 are sent, the fourth setting sendSilent false because 3 < 3 fails;
                        // from the fifth on each is skipped and overwrites lastSkipped.
                        if (silent && sendSilent == false) {
                            ++skippedFrames;
                            lastSkipped = buffer;
                            continue;
                        }
                        if (silent) {
                            sendSilent = silentCount < 3;
                            ++silentCount;
                            inSilence = true;
                        } else if (inSilence) {
                            // The first loud frame after silence flushes the last held-back silent
                            // frame ahead of itself, then the silence count restarts.
                            if (lastSkipped != null)
                                sendAudioData(lastSkipped, sender);
                            lastSkipped = null;
                            sendSilent = true;
                            silentCount = 0;
                            inSilence = false;
                        }
                        ++sentFrames;
                        if (sender != null)
                            sendAudioData(buffer, sender);
                        else
                            break;
                        recordedBytes+=buffer.length;
                    }
                } catch (IllegalStateException e) {
                } catch (Throwable t) {
                    Logger.logError(logTag, "listenMicrophone", t);
                } finally {
                    // An IllegalStateException, such as from a recorder released by resetCall,
                    // ends the thread without a log entry; either way, whichever streaming thread
                    // stops first resets the whole call, which also ends the other thread.
                    resetCall();
                }
            }
        }).start();
    }

    /**
     *
     * startPlayback
     *
     */
    private void startPlayback() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Polls every 10 ms until the microphone thread has created the recorder or
                    // the call has ended, because the track is built on the recorder's audio
                    // session id.
                    while (audioRecord == null && inCall && callActive)
                        try {
                            Thread.sleep(10);
                        } catch (Throwable t) {
                        }
                    // If the call ended before the recorder existed, no track is created.
                    if (audioRecord == null)
                        return;
                    // Before Jelly Bean the track is created without the recorder's session id.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                                16000, channelConfig, audioFormat,
                                bufferSize, AudioTrack.MODE_STREAM, audioRecord.getAudioSessionId());
                    } else {
                        audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                                16000, channelConfig, audioFormat,
                                bufferSize, AudioTrack.MODE_STREAM);
                    }
                    audioTrack.play();
                    do {
                        // Blocks on the shared connection for the next piece; a null piece,
                        // cleared inCall or false callActive ends playback, and
                        // IllegalStateException or SocketException, as when resetCall releases the
                        // track or closes the socket, ends it without a log entry.
                        byte[] packet = SocketProtocol.receiveAudioCallPiece(device, sender, context);
                        if (packet != null && inCall && callActive) {
                            audioTrack.write(packet, 0, packet.length);
                            receivedBytes+=packet.length;
                        } else
                            break;
                    } while (true);
                } catch (IllegalStateException e) {
                } catch (SocketException e) {
                } catch (Throwable t) {
                    Logger.logError(logTag, "listenRemote", t);
                } finally {
                    resetCall();
                }
            }
        }).start();
    }

    /**
     *
     * reportCallError
     *
     */
    private void reportCallError() {
        // The toast appears only while a call is claimed, so errors after a reset stay silent; the
        // reset runs either way.
        if (inCall)
            ToastUtils.showLongToastOnMainThread(ResourceUtils.getString("audio_call_error", context), context);
        resetCall();
    }

    /**
     *
     * showMicrophoneMuted
     *
     */
    private void showMicrophoneMuted() {
        // Called on the microphone thread for each non-silent frame while muted; does nothing
        // unless MainActivity is current and has a main screen.
        try {
            Object object = AppContext.getInstance().getActivity();
            if (object instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) object;
                MainScreen mainScreen = mainActivity.getMainScreen();
                if (mainScreen != null)
                    mainScreen.animateMicrophoneOff();
            }
        } catch (Throwable t) {
            Logger.logError(logTag, "actionsContainer", t);
        }
    }

    /**
     *
     * refreshCallState
     *
     */
    private void refreshCallState() {
        // Called from worker threads and under lock after state changes; only MainActivity's main
        // screen is refreshed, and failures are logged.
        try {
            Object object = AppContext.getInstance().getActivity();
            if (object instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) object;
                MainScreen mainScreen = mainActivity.getMainScreen();
                if (mainScreen != null)
                    mainScreen.refreshAudioCallActions();
            }
        } catch (Throwable t) {
            Logger.logError(logTag, "actionsContainer", t);
        }
    }

    /**
     *
     * resetCall
     *
     */
    private void resetCall() {
        // May run several times per call, from each streaming thread and the worker; later runs
        // find sender, recorder, track and device already null. Each release step swallows its own
        // errors so one failure does not skip the rest; callActive, offerTime, notExpired,
        // notificationId and wakeLockId are kept.
        synchronized (lock) {
            try {
                if (sender != null) {
                    // Closing the connection first unblocks the playback thread's receive, and the
                    // microphone loop then sees a null sender.
                    sender.close();
                    sender = null;
                }
            } catch (Throwable t) {
            }

            try {
                AppUtils.releaseWakeLock(wakeLockId);
            } catch (Throwable t) {
            }
            try {
                if (audioRecord != null) {
                    audioRecord.stop();
                    audioRecord.release();
                    audioRecord = null;
                }
            } catch (Throwable t) {
            }
            try {
                if (audioTrack != null) {
                    audioTrack.stop();
                    audioTrack.release();
                    audioTrack = null;
                }
            } catch (Throwable t) {
            }

            try {
                // Tag and id match those passed to notify by the show methods.
                NotificationUtils.cancelNotification(context, "net.telrovex.audiocall", notificationId);
            } catch (Throwable t) {
            }
            try {
                abandonAudioFocus();
            } catch (Throwable t) {
                Logger.logError(logTag, "reset", t);
            }
            try {
                // stopSent is passed on before it is cleared below.
                ServiceHolder.getInstance().setKeepRunning(stopSent);
            } catch (Throwable t) {
                Logger.logError(logTag, "reset", t);
            }

            // The entry reads device, incoming, sentBytes, callStartTime and stopSent here, before
            // they are cleared.
            if (device != null) {
                addCallMessage(device, incoming, sentBytes, callStartTime, stopSent);
            }

            focusRequest = null;
            focusListener = null;
            previousAudioMode = -2;

            device = null;

            connected = false;
            speakerphoneOn = false;
            microphoneOn = true;
            incoming = false;
            stopSent = false;
            speakerLocked = false;
            encryptionSupported = false;

            sentBytes = 0;
            receivedBytes = 0;
            recordedBytes = 0;
            callStartTime = null;

            sentFrames = 0;
            skippedFrames = 0;

            // Cleared last, so threads that poll inCall without the lock see false only after
            // every resource is released.
            inCall = false;

            refreshCallState();
        }
    }

    /**
     *
     * sendCallStopped
     *
     */
    private void sendCallStopped(DeviceConnection sender) {
        // Addresses the stop to the current device and sends it synchronously on the given
        // connection; a failure resets the call at once.
        try {
            AudioCallStopped audioCallStopped = new AudioCallStopped(device.getId(), context);
            sender.sendSync(audioCallStopped.buildPacket());
        } catch (Throwable t) {
            Logger.logError(logTag, "sendCallStopped", t);
            resetCall();
        }
    }

    /**
     *
     * sendCallAccepted
     *
     */
    private void sendCallAccepted() {
        // Sent on the call's own connection; any failure, including a null sender, resets the
        // call.
        try {
            AudioCallAcceptedMessage message = new AudioCallAcceptedMessage(device.getId(), context);
            byte[] packet = message.buildPacket();
            sender.sendSync(packet);
        } catch (Throwable t) {
            Logger.logError(logTag, "sendIncomingCallAccepted", t);
            resetCall();
        }
    }

    /**
     *
     * sendAudioData
     *
     */
    private void sendAudioData(byte[] data, DeviceConnection sender) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Wraps the chunk with the peer id and this call's encryption flag, sends the built packet
        // synchronously and adds its length to sentBytes; a null array or connection sends
        // nothing.
        if (data != null) {
            AudioCallPiece audioCallPiece = new AudioCallPiece(data, device.getId(), encryptionSupported, context);
            byte[] packet = audioCallPiece.buildPacket();
            if (sender != null) {
                sender.sendSync(packet);
                addSentBytes(packet.length);
            }
        }
    }

    /**
     * Mutes the microphone while audio focus is lost and turns it back on when focus returns.
     */
    private class FocusListener implements AudioManager.OnAudioFocusChangeListener {

        /**
         * Serializes focus callbacks apart from the manager's lock; setMicrophone takes that lock
         * inside.
         */
        private final StringBuilder focusLock = new StringBuilder(0);

        /**
         * Microphone state at the last focus loss; regaining focus turns the microphone back on
         * only if it was on then, so a mute chosen before the loss stays.
         */
        private boolean microphoneWasOn;

        @Override
        public void onAudioFocusChange(int focusChange) {
            synchronized (focusLock) {
                try {
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                            focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        microphoneWasOn = microphoneOn;
                        if (microphoneWasOn)
                            setMicrophone(false);
                    } else if ((focusChange == AudioManager.AUDIOFOCUS_GAIN ||
                            focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) && microphoneWasOn) {
                        setMicrophone(true);
                    }
                } catch (Throwable t) {
                    Logger.logError(logTag, "setInCallAudioMode", t);
                }
            }
        }
    }

    /**
     *
     * requestAudioFocus
     *
     */
    private void requestAudioFocus() {
        // Must run before setSpeakerphone or setMicrophone can take effect, since it saves
        // previousAudioMode, which both check.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        focusListener = new FocusListener();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder().
                    setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).
                    setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).
                    build();
            // On API 26 and later the request carries voice-communication speech attributes, asks
            // for transient gain and accepts delayed gain; older releases use the stream-based
            // call with the same listener.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).
                    setAudioAttributes(audioAttributes).
                    setAcceptsDelayedFocusGain(true).
                    setOnAudioFocusChangeListener(focusListener).
                    build();
            audioManager.requestAudioFocus(focusRequest);
        } else {
            audioManager.requestAudioFocus(focusListener,
                    AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        // The mode in use is saved before switching to MODE_IN_COMMUNICATION, and the speakerphone
        // state is saved and then turned off; abandonAudioFocus restores both.
        previousAudioMode = audioManager.getMode();
        if (previousAudioMode != -2) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            speakerphoneOn = speakerphoneWasOn = audioManager.isSpeakerphoneOn();
            audioManager.setSpeakerphoneOn(false);
        }
    }

    /**
     *
     * abandonAudioFocus
     *
     */
    private void abandonAudioFocus() {
        // Restores speakerphone and mode only when a mode was saved, then abandons focus through
        // the API matching how it was requested; with no listener nothing is abandoned.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (previousAudioMode != -2) {
            audioManager.setSpeakerphoneOn(speakerphoneWasOn);
            audioManager.setMode(previousAudioMode);
        }
        if (focusListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            } else {
                audioManager.abandonAudioFocus(focusListener);
            }
        }
    }

    /**
     *
     * checkEncryptionSupport
     *
     */
    private void checkEncryptionSupport() {
        // Audio pieces are encrypted only when DeviceUtils.isVersionAtLeast accepts the peer's app
        // version against "3.5"; device must already be set.
        encryptionSupported = DeviceUtils.isVersionAtLeast("3.5", device.getAppVersionNumber());
    }

    /**
     *
     * showOutgoingNotification
     *
     */
    private void showOutgoingNotification() {
        // Takes a fresh notificationId, reused by the active-call notification that replaces this
        // one; the single action broadcasts the stop action to MyBroadcastReceiver.
        String title = ResourceUtils.getString("audio_call", context);
        String message = ResourceUtils.getString("audio_call_calling", context);
        message = StringReplacer.replaceAll(message, "$1", AppUtils.getDeviceName(device));
        notificationId = AppUtils.generateNotificationId();
        NotificationCompat.Builder builder = NotificationUtils.createNotificationBuilder(
                MainActivity.class, context, "call_gray",
                "notification_bw", message, title, message);
        NotificationUtils.createChannel("telrovex_audiocall_channel_id_1",
                "net.telrovex.audiocall", 5, false, false,
                context, builder);
        builder.setTicker(message);
        builder.setContentText(message);
        builder.setContentTitle(title);
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        AppUtils.applyNotificationDefaults(builder);

        Intent stopIntent = new Intent(context, MyBroadcastReceiver.class);
        stopIntent.setAction("my_broadcast_notification_audio_call_stop");
        // The id travels as a string extra.
        stopIntent.putExtra("notificationId", notificationId+"");
        // The request code is the notification id; PendingIntents with different actions are
        // distinct, so the several actions sharing this code do not overwrite each other.
        PendingIntent stopPendingIntent =
                PendingIntent.getBroadcast(context, notificationId, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(0, ResourceUtils.getString("cancel", context), stopPendingIntent);

        Notification notification = builder.build();
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify("net.telrovex.audiocall", notificationId, notification);
    }

    /**
     *
     * showActiveCallNotification
     *
     */
    private void showActiveCallNotification(boolean speakerphone, boolean microphone, boolean quiet) {
        // Keeps the current notificationId and rebuilds the notification with close, speaker and
        // microphone actions, each toggle offering the opposite of the state passed in; quiet
        // passes 3 instead of 5 as the channel importance argument.
        String title = ResourceUtils.getString("audio_call", context);
        String message = ResourceUtils.getString("audio_call_active_call", context);
        message = StringReplacer.replaceAll(message, "$1", AppUtils.getDeviceName(device));
        NotificationCompat.Builder builder = NotificationUtils.createNotificationBuilder(
                MainActivity.class, context, "call_gray",
                "notification_bw", message, title, message);
        NotificationUtils.createChannel("telrovex_audiocall_channel_id_1",
                "net.telrovex.audiocall", (quiet ? 3 : 5), false, false,
                context, builder);
        builder.setTicker(message);
        builder.setContentText(message);
        builder.setContentTitle(title);
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        AppUtils.applyNotificationDefaults(builder);

        Intent stopIntent = new Intent(context, MyBroadcastReceiver.class);
        stopIntent.setAction("my_broadcast_notification_audio_call_stop");
        stopIntent.putExtra("notificationId", notificationId+"");
        PendingIntent stopPendingIntent =
                PendingIntent.getBroadcast(context, notificationId, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(0, ResourceUtils.getString("close", context), stopPendingIntent);

        String speakerKey; String speakerAction;
        // Example: with speakerphone true the button reads earpiece and broadcasts the earpiece
        // action.
        if (speakerphone) {
            speakerKey = "earpiece";
            speakerAction = "my_broadcast_notification_audio_call_earpiece";
        } else {
            speakerKey = "speakerphone";
            speakerAction = "my_broadcast_notification_audio_call_speakerphone";
        }
        Intent speakerIntent = new Intent(context, MyBroadcastReceiver.class);
        speakerIntent.setAction(speakerAction);
        speakerIntent.putExtra("notificationId", notificationId+"");
        PendingIntent speakerPendingIntent =
                PendingIntent.getBroadcast(context, notificationId, speakerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(0, ResourceUtils.getString(speakerKey, context), speakerPendingIntent);

        String microphoneKey; String microphoneAction;
        if (microphone) {
            microphoneKey = "audio_call_mic_off";
            microphoneAction = "my_broadcast_notification_audio_call_microphone_off";
        } else {
            microphoneKey = "audio_call_mic_on";
            microphoneAction = "my_broadcast_notification_audio_call_microphone_on";
        }
        Intent microphoneIntent = new Intent(context, MyBroadcastReceiver.class);
        microphoneIntent.setAction(microphoneAction);
        microphoneIntent.putExtra("notificationId", notificationId+"");
        PendingIntent microphonePendingIntent =
                PendingIntent.getBroadcast(context, notificationId, microphoneIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(0, ResourceUtils.getString(microphoneKey, context), microphonePendingIntent);

        Notification notification = builder.build();
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify("net.telrovex.audiocall", notificationId, notification);
    }

    /**
     *
     * showIncomingNotification
     *
     */
    private void showIncomingNotification() {
        // Takes a fresh notificationId, which acceptCall's active-call notification reuses; accept
        // and reject broadcast distinct actions to MyBroadcastReceiver, reject using the stop
        // action.
        String title = ResourceUtils.getString("audio_call", context);
        String message = ResourceUtils.getString("audio_call_incoming_call", context);
        message = StringReplacer.replaceAll(message, "$1", AppUtils.getDeviceName(device));
        notificationId = AppUtils.generateNotificationId();
        NotificationCompat.Builder builder = NotificationUtils.createNotificationBuilder(
                MainActivity.class, context, "call_gray",
                "notification_bw", message, title, message);
        NotificationUtils.createChannel("telrovex_audiocall_channel_id_1",
                "net.telrovex.audiocall", 5, false, false,
                context, builder);
        builder.setTicker(message);
        builder.setContentText(message);
        builder.setContentTitle(title);
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        AppUtils.applyNotificationDefaults(builder);

        Intent acceptIntent = new Intent(context, MyBroadcastReceiver.class);
        acceptIntent.setAction("my_broadcast_notification_audio_call_accept");
        acceptIntent.putExtra("notificationId", notificationId+"");
        PendingIntent acceptPendingIntent =
                PendingIntent.getBroadcast(context, notificationId, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(0, ResourceUtils.getString("accept", context), acceptPendingIntent);

        Intent stopIntent = new Intent(context, MyBroadcastReceiver.class);
        stopIntent.setAction("my_broadcast_notification_audio_call_stop");
        stopIntent.putExtra("notificationId", notificationId+"");
        PendingIntent stopPendingIntent =
                PendingIntent.getBroadcast(context, notificationId, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(0, ResourceUtils.getString("reject", context), stopPendingIntent);

        Notification notification = builder.build();
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify("net.telrovex.audiocall", notificationId, notification);
    }

    /**
     *
     * showMissedSecondCall
     *
     */
    private void showMissedSecondCall(Device device, Socket socket) {
        // Refuses a call that arrives while another is claimed or permission is missing: opens a
        // temporary connection on the newcomer's socket, sends the stop, closes it, informs the
        // user and stores a missed entry, leaving the current call's fields untouched.
        try {
            DeviceConnection sender = ConnectionManager.getInstance().openConnectionForSocket(socket);
            // the stop is for the second caller, so it is built for that device, not the call's
            try {
                sender.sendSync(new AudioCallStopped(device.getId(), context).buildPacket());
            } finally {
                closeSender(sender);
            }
            String message = ResourceUtils.getString("audio_call_missed", context) +
                    "\n" + StringReplacer.replaceAll(ResourceUtils.getString("audio_call_incoming_call", context),
                    "$1", AppUtils.getDeviceName(device));
            // An 8000 ms snackbar appears only when MainActivity is current and active; otherwise
            // a long toast.
            boolean showToast = true;
            Object object = AppContext.getInstance().getActivity();
            if (object instanceof MainActivity) {
                BaseActivity activity = (MainActivity)object;
                if (activity.active) {
                    showToast = false;
                    ToastUtils.showSnackbar(message, 8000, "rootLayout", activity);
                }
            }
            if (showToast)
               ToastUtils.showLongToastOnMainThread(message, context);
            // With zero bytes and no start time, addCallMessage stores a missed incoming entry.
            addCallMessage(device, true, 0.0, null, false);
        } catch (Throwable t) {
            Logger.logError(logTag, "showMissedSecondCall", t);
        }
    }

    /**
     *
     * stopCall
     *
     */
    public void stopCall(DeviceConnection sender) {
        // A given connection wins over the call's own, which lets checkExpiry stop an offer before
        // the call has a sender; stopSent is set first so resetCall and the call entry record the
        // local stop.
        try {
            DeviceConnection activeSender = this.sender;
            if (sender != null)
                activeSender = sender;
            stopSent = true;
            sendCallStopped(activeSender);
            resetCall();
        } catch (Throwable t) {
            Logger.logError(logTag, "stopCall", t);
            resetCall();
        }
    }

    /**
     *
     * addSentBytes
     *
     */
    public void addSentBytes(int length) {
        // Called by sendAudioData with each built packet's length.
        sentBytes+=length;
    }

    /**
     *
     * checkExpiry
     *
     */
    private boolean checkExpiry(final Socket socket, boolean incoming) {
        // Captured now, so the stop threads use the connection present at the time of this check.
        final DeviceConnection current = sender;
        if (offerTime == null) {
            offerTime = new Date();
            // First check only: a timer thread sleeps 310 s, past the 300 s window, then
            // recomputes callActive; with the device locked it turns false, which ends both
            // streaming loops, and the call is stopped.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(310000L);
                    } catch (Throwable t) {
                    }
                    callActive = DeviceUtils.isUnlocked() || (offerTime.getTime() > new Date().getTime()
                            - 300000L);
                    if (!callActive) {
                        notExpired = false;
                        DeviceUtils.showLocalizedToast("audio_call_expired", context);
                        DeviceConnection activeSender = null;
                        // With no call connection but a socket, a temporary connection is opened
                        // for the stop and closed afterwards; a connection the call owns is left
                        // for resetCall to close.
                        if (current == null && socket != null)
                            activeSender = openSenderForSocket(socket);
                        if (activeSender == null)
                            activeSender = current;
                        if (activeSender != null)
                            stopCall(activeSender);
                        if (activeSender != current)
                            closeSender(activeSender);
                    }
                }
            }).start();
        }
        // unless the device is unlocked, calls are only allowed within five minutes of the first check
        callActive = (DeviceUtils.isUnlocked() ||
                (offerTime.getTime() > (new Date().getTime() -
                        300000L)));
        // Example: first check at t0, another at t0 plus 301 s with the device locked gives false;
        // an incoming offer toasts only the first time, and the stop then runs on a new thread.
        if (callActive == false) {
            if (notExpired || incoming == false) {
                notExpired = false;
                DeviceUtils.showLocalizedToast("audio_call_expired", context);
            }
            new Thread(new Runnable() {
                public void run() {
                    DeviceConnection activeSender = null;
                    if (current == null && socket != null)
                        activeSender = openSenderForSocket(socket);
                    if (activeSender == null)
                        activeSender = current;
                    if (activeSender != null)
                        stopCall(activeSender);
                    if (activeSender != current)
                        closeSender(activeSender);
                }
            }).start();
        }
        // The result also stays in callActive, which the streaming loops read.
        return callActive;
    }

    /**
     *
     * getDeviceName
     *
     */
    public String getDeviceName() {
        // Empty string when no call has a device.
        String result = "";
        try {
            if (device != null)
                result = AppUtils.getDeviceName(device);
        } catch (Throwable t) {
            Logger.logError(logTag, "getDeviceName", t);
        }
        return result;
    }

    /**
     *
     * isConnected
     *
     */
    public boolean isConnected() {
        return connected;

    }

    /**
     *
     * acceptCall
     *
     */
    public void acceptCall() {
        // Sends the acceptance on the incoming call's connection, releases the wake lock and
        // replaces the incoming notification with the quiet active-call one; any failure resets
        // the call.
        try {
            sendCallAccepted();
            AppUtils.releaseWakeLock(wakeLockId);
            showActiveCallNotification(speakerphoneOn, microphoneOn, true);
        } catch (Throwable t) {
            Logger.logError(logTag, "acceptCall", t);
            resetCall();
        }
    }

    /**
     *
     * isInCall
     *
     */
    public boolean isInCall() {
        return inCall;
    }

    /**
     *
     * isIncoming
     *
     */
    public boolean isIncoming() {
        return incoming;
    }

    /**
     *
     * isMicrophoneOn
     *
     */
    public boolean isMicrophoneOn() {
        return microphoneOn;
    }

    /**
     *
     * isSpeakerphoneOn
     *
     */
    public boolean isSpeakerphoneOn() {
        return speakerphoneOn;
    }

    /**
     *
     * init
     *
     */
    public void init(Context context) {
        // Double-checked under lock; only the first context passed is kept and later calls are
        // ignored.
        if (initialized == false) {
            synchronized (lock) {
                if (initialized == false) {
                    this.context = context;
                    initialized = true;
                }
            }
        }
    }

    /**
     *
     * setMicrophone
     *
     */
    public void setMicrophone(boolean microphone) {
        // Takes effect only during a call whose audio mode was saved; the notification is rebuilt
        // before the field changes, and the microphone thread reads the field on its next frame.
        synchronized (lock) {
            try {
                if (inCall && previousAudioMode != -2) {
                    showActiveCallNotification(speakerphoneOn, microphone, true);
                    this.microphoneOn = microphone;
                    refreshCallState();
                }
            } catch (Throwable t) {
                Logger.logError(logTag, "setMicrophone", t);
                resetCall();
            }
        }
    }

    /**
     *
     * updateSpeakerphoneForProximity
     *
     */
    public void updateSpeakerphoneForProximity(boolean near) {
        // Near selects the earpiece and far the speaker, only once connected; since lock is false,
        // after a locked choice proximity can still switch to the earpiece but never back to the
        // speaker.
        synchronized (lock) {
            if (inCall && connected) {
                if (near)
                    setSpeakerphone(false, false);
                else
                    setSpeakerphone(true, false);
            }
        }
    }

    /**
     *
     * setSpeakerphone
     *
     */
    public void setSpeakerphone(boolean speakerphone, boolean lock) {
        // The parameter lock shadows the monitor field, hence this.lock. Ignored outside a call or
        // before a mode is saved, and when turning the speaker on without lock while locked.
        // Example: after setSpeakerphone(false, true), setSpeakerphone(true, false) is skipped but
        // setSpeakerphone(true, true) applies.
        synchronized (this.lock) {
            try {
                if (inCall && previousAudioMode != -2 && !(speakerLocked && !lock && speakerphone)) {
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    audioManager.setSpeakerphoneOn(speakerphone);
                    if (connected)
                        showActiveCallNotification(speakerphone, microphoneOn, true);
                    speakerphoneOn = speakerphone;
                    // Only latches on; resetCall is the one place it is cleared.
                    if (!speakerLocked)
                        speakerLocked = lock;
                    refreshCallState();
                }
            } catch (Throwable t) {
                Logger.logError(logTag, "setSpeakerphone", t);
                resetCall();
            }
        }
    }

    /**
     *
     * startOutgoingCall
     *
     */
    public void startOutgoingCall(Device device) {
        // Permission and expiry are checked under lock; if both pass and a call is already claimed
        // nothing happens, and if either fails the call state is reset.
        synchronized (lock) {
            try {
                if (hasRecordPermission() && checkExpiry(null, false)) {
                    if (!inCall) {
                        inCall = true;
                        incoming = false;
                        this.device = device;
                        // Order matters: device is set before the encryption check and
                        // notification read it, and requestAudioFocus saves the mode before
                        // setSpeakerphone, which is ignored until then.
                        checkEncryptionSupport();
                        showOutgoingNotification();
                        ServiceHolder.getInstance().acquire();
                        requestAudioFocus();
                        refreshCallState();
                        setSpeakerphone(true, false);
                        // Held while dialing and released once the peer answers; otherwise
                        // resetCall releases it.
                        wakeLockId = AppUtils.acquireWakeLock(context);
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    // Dialing runs on a worker thread outside the lock, and that
                                    // thread then stays in waitForCallEnd for the life of the
                                    // call.
                                    sender = openSender(AudioCallManager.this.device);
                                    if (sender != null) {
                                        // When requestAudioCall returns false the call is reset
                                        // without streaming; when openSender returned null,
                                        // reportCallError has already reset it.
                                        if (SocketProtocol.requestAudioCall(AudioCallManager.this.device, sender, context)) {
                                            AppUtils.releaseWakeLock(wakeLockId);
                                            showActiveCallNotification(speakerphoneOn, microphoneOn, false);
                                            refreshCallState();
                                            startMicrophone();
                                            startPlayback();
                                            waitForCallEnd();
                                        }
                                        // Reached after waitForCallEnd returns or the request
                                        // fails; after a normal end the streaming threads have
                                        // already reset, so this run finds nothing left to
                                        // release.
                                        resetCall();
                                    }
                                } catch (Throwable t) {
                                    Logger.logError(logTag, "startCall", t);
                                    reportCallError();
                                }
                            }
                        }).start();
                    }
                } else
                    resetCall();
            } catch (Throwable t) {
                Logger.logError(logTag, "startCall", t);
                reportCallError();
            }
        }
    }

    /**
     *
     * startIncomingCall
     *
     */
    public void startIncomingCall(Device device, final Socket socket) {
        // A new offer while a call is claimed, or while permission is missing during a call, is
        // refused through showMissedSecondCall; without permission and no call, state is reset.
        synchronized (lock) {
            try {
                boolean callAllowed = hasRecordPermission();
                if (callAllowed) {
                    if (!inCall) {
                        // Set before checkExpiry because a failed check starts stopCall, whose
                        // sendCallStopped reads device.
                        this.device = device;
                        if (checkExpiry(socket, true)) {
                            inCall = true;
                            incoming = true;
                            this.device = device;
                            checkEncryptionSupport();
                            ServiceHolder.getInstance().acquire();
                            requestAudioFocus();
                            refreshCallState();
                            setSpeakerphone(true, false);
                            wakeLockId = AppUtils.acquireWakeLock(context);
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        // Uses the peer's own socket instead of dialing back, then
                                        // shows the incoming notification.
                                        sender = openSenderForSocket(socket);
                                        if (sender != null) {
                                            showIncomingNotification();
                                            // Streaming starts only when isAudioCallUnavailable
                                            // returns false; otherwise, or without a connection,
                                            // the call is reset on the next step.
                                            if (!SocketProtocol.isAudioCallUnavailable(AudioCallManager.this.device, sender, context)) {
                                                AppUtils.releaseWakeLock(wakeLockId);
                                                refreshCallState();
                                                startMicrophone();
                                                startPlayback();
                                                waitForCallEnd();
                                            }
                                        }
                                        // Also reached after waitForCallEnd returns, when the
                                        // streaming threads have usually reset already.
                                        resetCall();
                                    } catch (Throwable t) {
                                        Logger.logError(logTag, "startIncomingCall", t);
                                        reportCallError();
                                    }
                                }
                            }).start();
                        }
                    } else
                        showMissedSecondCall(device, socket);
                } else if (inCall)
                    showMissedSecondCall(device, socket);
                else
                    resetCall();
            } catch (Throwable t) {
                Logger.logError(logTag, "startIncomingCall", t);
                reportCallError();
            }
        }
    }
}
