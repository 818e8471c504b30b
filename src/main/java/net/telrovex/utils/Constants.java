/*
 * Central holder of the fixed values that the rest of the program shares: string codes for keys
 * and system commands, start and end markers that frame each field of the text messages,
 * preference and intent keys, server endpoints, and small enums that pair each constant with a
 * wire code. Nearly everything is a compile-time constant, so nothing here keeps mutable state.
 * The one piece of logic is serverUrl, which reads a JVM system property on each call and swaps
 * the shared host prefix of a URL for another base. Callers must pass each endpoint through
 * serverUrl themselves, because the URL constants never change.
 */
package net.telrovex.utils;

import androidx.annotation.Keep;

/**
 * Keep tells code shrinkers such as R8 not to strip or rename this class. Reflection or name-based
 * access to these constants therefore keeps working in minified builds.
 */
@Keep
public final class Constants {

    /**
     * The declaration gives no unit, so callers decide how to read this value. Because it is a
     * long, arithmetic with other long values does not overflow the way int arithmetic could.
     */
    public static final long notificationRefreshInterval = 1000;

    /**
     * Every code in this block is a negative integer written as a String, and no two share a
     * value, so each code maps back to exactly one name. Some values are skipped, such as "-8",
     * "-9" and "-15" to "-19". These are Strings, so compare them with equals(). Comparing them
     * with ==, or against an int such as -1, never matches.
     */
    public static final String
            VOLUME_UP = "-25",
            VOLUME_DOWN = "-26",
            VOLUME_MUTE = "-27",
            UP = "-44",
            DOWN = "-45",
            LEFT = "-46",
            RIGHT = "-47",
            OK = "-48",
            ESCAPE = "-43",
            MOUSE_LEFT_CLICK_UP = "-13",
            MOUSE_LEFT_CLICK_DOWN = "-14",
            KEY_BACKSPACE = "-11",
            KEY_ENTER = "-10",
            KEY_NEW_LINE = "-12",
            MOUSE = "-1",
            MOUSE_LEFT_CLICK = "-2",
            MOUSE_RIGHT_CLICK = "-3",
            MOUSE_WHELL_UP = "-4",
            MOUSE_WHELL_DOWN = "-5",
            MOUSE_WHELL_LEFT = "-6",
            MOUSE_WHELL_RIGHT = "-7",
            INFO = "-57",
            PAUSE = "-55",
            STOP = "-56",
            PLAY_PAUSE = "-53",
            PLAY = "-54",
            FAST_FORWARD = "-49",
            REWIND = "-50",
            NEXT_TRACK = "-51",
            PREVIOUS_TRACK = "-52",
            PREVIOUS_PAGE = "-42",
            CHANNEL_UP = "-40",
            CHANNEL_DOWN = "-41",
            KEY_0 = "-30",
            KEY_1 = "-31",
            KEY_2 = "-32",
            KEY_3 = "-33",
            KEY_4 = "-34",
            KEY_5 = "-35",
            KEY_6 = "-36",
            KEY_7 = "-37",
            KEY_8 = "-38",
            KEY_9 = "-39",
            LOCK = "-24",
            POWER_STANDBY = "-20",
            POWER_OFF = "-21",
            POWER_HIBERNATE = "-22",
            POWER_RESTART = "-23";

    /**
     * In most pairs, the START value is "<name>" and the END value is "</name>", so a field is
     * whatever text lies between the two. FILE_START and FILE_END are different: they have a space
     * after '<', so they only match text that was built from these same constants.
     * NOTIFICATION_TEXT_START is the same literal as TOAST_TEXT_START and TEXT_START in the later
     * block, so searching for that tag alone cannot tell which field was meant.
     */
    public static final String AUTHORIZED_START = "<authorized>", AUTHORIZED_END = "</authorized>",
            /*time data*/TIME_START = "<time>", TIME_END = "</time>",
            SEND_ME_MSG_START = "<sendMeMessages>", SEND_ME_MSG_END = "</sendMeMessages>",
            /*Remote input data*/REMOTE_INPUT_START = "<remoteInput>", REMOTE_INPUT_END = "</remoteInput>",
            PUBLIC_KEY_START = "<publicKey>", PUBLIC_KEY_END = "</publicKey>",
            MY_PUBLIC_KEY_START = "<myPublicKey>", MY_PUBLIC_KEY_END = "</myPublicKey>",
            SMS_SEND_START = "<smsSend>", SMS_SEND_END = "</smsSend>",
            SMS_DELETE_START = "<smsDelete>", SMS_DELETE_END = "</smsDelete>",
            SMS_DELETE_ALL_START = "<smsDeleteAll>", SMS_DELETE_ALL_END = "</smsDeleteAll>",
            SMS_REQUEST_ALL_START = "<smsRequestAll>", SMS_REQUEST_ALL_END = "</smsRequestAll>",
            SMS_ATTACHMENT_REQUEST_START = "<smsAttachmentRequest>", SMS_ATTACHMENT_REQUEST_END = "</smsAttachmentRequest>",
            CONTACT_REQUEST_ALL_START = "<contactRequestAll>", CONTACT_REQUEST_ALL_END = "</contactRequestAll>",
            CONTACT_ALL_START = "<contactAll>", CONTACT_ALL_END = "</contactAll>",
            CONTACT_ICON_REQUEST_START = "<contactIconRequest>", CONTACT_ICON_REQUEST_END = "</contactIconRequest>",
            CONTACT_ICON_START = "<contactIcon>", CONTACT_ICON_END = "</contactIcon>",
            SMS_START = "<sms>", SMS_END = "</sms>",
            SMS_ATTACHMENT_START = "<smsAttachment>", SMS_ATTACHMENT_END = "</smsAttachment>",
            FILE_SEND_START = "<fileSend>", FILE_SEND_END = "</fileSend>",
            FILE_ACCEPTED_START = "<fileAccepted>", FILE_ACCEPTED_END = "</fileAccepted>",
            FILE_REJECTED_START = "<fileRejected>", FILE_REJECTED_END = "</fileRejected>",
            FILE_SENDING_CONNECTION_START = "<fileSendingConnection>", FILE_SENDING_CONNECTION_END = "</fileSendingConnection>",
            FILE_ID_START = "<fileId>", FILE_ID_END = "</fileId>",
            FILE_CANCELED_START = "<fileCanceled>", FILE_CANCELED_END = "</fileCanceled>",
            FILE_RECEIVED_START = "<fileReceived>", FILE_RECEIVED_END = "</fileReceived>",
            FILE_START = "< file>", FILE_END = "< /file>",
            FILE_ELEMENTS_START = "<elements>", FILE_ELEMENTS_END = "</elements>",
            FILE_ELEMENT_START = "<element>", FILE_ELEMENT_END = "</element>",
            FILE_NAME_START = "<fileName>", FILE_NAME_END = "</fileName>",
            FILE_PATH_START = "<path>", FILE_PATH_END = "</path>",
            FILE_SIZE_START = "<size>", FILE_SIZE_END = "</size>",
            FILE_TOTAL_SIZE_START = "<totalSize>", FILE_TOTAL_SIZE_END = "</totalSize>",
            FILE_PARTS_START = "<parts>", FILE_PARTS_END = "</parts>",
            FILE_PART_START = "<part>", FILE_PART_END = "</part>",
            NOTIFICATION_START = "<notification>", NOTIFICATION_END = "</notification>",
            NOTIFICATION_REPLY_START = "<notificationReply>", NOTIFICATION_REPLY_END = "</notificationReply>",
            NOTIFICATION_REMOVED_START = "<notificationRemoved>", NOTIFICATION_REMOVED_END = "</notificationRemoved>",
            NOTIFICATION_DISMISS_START = "<notificationDismiss>", NOTIFICATION_DISMISS_END = "</notificationDismiss>",
            TOAST_START = "<toast>", TOAST_END = "</toast>",
            NOTIFICATION_ID_START = "<notificationId>", NOTIFICATION_ID_END = "</notificationId>",
            NOTIFICATION_MY_ID_START = "<notificationMyId>", NOTIFICATION_MY_ID_END = "</notificationMyId>",
            NOTIFICATION_TICKER_START = "<ticker>", NOTIFICATION_TICKER_END = "</ticker>",
            TOAST_TEXT_START = "<text>", TOAST_TEXT_END = "</text>",
            NOTIFICATION_TITLE_START = "<title>", NOTIFICATION_TITLE_END = "</title>",
            NOTIFICATION_TEXT_START = "<text>", NOTIFICATION_TEXT_END = "</text>",
            NOTIFICATION_CALLER_NAME_START = "<callerName>", NOTIFICATION_CALLER_NAME_END = "</callerName>",
            NOTIFICATION_CALLER_NUMBER_START = "<callerNumber>", NOTIFICATION_CALLER_NUMBER_END = "</callerNumber>",
            APP_ICON_REQUEST_START = "<appIconRequest>", APP_ICON_REQUEST_END = "</appIconRequest>",
            APP_NAME_START = "<appName>", APP_NAME_END = "</appName>",
            APP_PACKAGE_START = "<packageName>", APP_PACKAGE_END = "</packageName>",
            APP_VERSION_START = "<appVersion>", APP_VERSION_END = "</appVersion>",
            APP_ICON_START = "<appIcon>", APP_ICON_END = "</appIcon>",
            AUDIO_CALL_START = "<audioCall>", AUDIO_CALL_END = "</audioCall>",
            AUDIO_CALL_DATA_START = "<audioCallData>", AUDIO_CALL_DATA_END = "</audioCallData>",
            AUDIO_CALL_PIECE_START = "<audioCallPiece>", AUDIO_CALL_PIECE_END = "</audioCallPiece>",
            AUDIO_CALL_ACCEPTED_START = "<audioCallAccepted>", AUDIO_CALL_ACCEPTED_END = "</audioCallAccepted>",
            AUDIO_CALL_STOPPED_START = "<audioCallStopped>", AUDIO_CALL_STOPPED_END = "</audioCallStopped>",
            PHONE_ANSWER_START = "<phoneAnswer>", PHONE_ANSWER_END = "</phoneAnswer>",
            PHONE_ANSWER_HANDSFREE_START = "<phoneAnswerHandsFree>", PHONE_ANSWER_HANDSFREE_END = "</phoneAnswerHandsFree>",
            PHONE_HANGUP_START = "<phoneHangUp>", PHONE_HANGUP_END = "</phoneHangUp>",
            PHONE_MIC_ON_START = "<phoneMicOn>", PHONE_MIC_ON_END = "</phoneMicOn>",
            PHONE_MIC_OFF_START = "<phoneMicOff>", PHONE_MIC_OFF_END = "</phoneMicOff>",
            PHONE_VOLUME_UP_START = "<phoneVolumeUp>", PHONE_VOLUME_UP_END = "</phoneVolumeUp>",
            PHONE_VOLUME_DOWN_START = "<phoneVolumeDown>", PHONE_VOLUME_DOWN_END = "</phoneVolumeDown>",
            PHONE_RING_MUTE_START = "<phoneRingMute>", PHONE_RING_MUTE_END = "</phoneRingMute>",
            PHONE_CALL_START = "<phoneCall>", PHONE_CALL_END = "</phoneCall>",
            PHONE_ENABLED_START = "<phoneEnabled>", PHONE_ENABLED_END = "</phoneEnabled>",
            PHONE_DISABLED_START = "<phoneDisabled>", PHONE_DISABLED_END = "</phoneDisabled>",
            PING_START = "<ping>", PING_END = "</ping>",
            PING_REPLY_START = "<pingReply>", PING_REPLY_END = "</pingReply>",
            PING_STEALTH_START = "<pingStealth>", PING_STEALTH_END = "</pingStealth>",
            POKE_START = "<poke>", POKE_END = "</poke>",
            CONNECTION_KEEP_START = "<connectionKeep>", CONNECTION_KEEP_END = "</connectionKeep>",
            CONNECTION_KEEP_REQUEST_START = "<connectionKeepRequest>", CONNECTION_KEEP_REQUEST_END = "</connectionKeepRequest>",
            CONNECTION_KEEP_REPLY_START = "<connectionKeepReply>", CONNECTION_KEEP_REPLY_END = "</connectionKeepReply>",
            CONTAINER_START = "<container>", CONTAINER_END = "</container>",
            ALARM_START = "<alarm>", ALARM_END = "</alarm>",
            ALARM_CANCEL_START = "<alarmCancel>", ALARM_CANCEL_END = "</alarmCancel>",
            ALARM_STOP_START = "<alarmStop>", ALARM_STOP_END = "</alarmStop>",
            ALARM_STOPPED_START = "<alarmStopped>", ALARM_STOPPED_END = "</alarmStopped>",
            ALARM_ID_START = "<alarmId>", ALARM_ID_END = "</alarmId>",
            ALARM_DEVICE_ID_START = "<alarmDeviceId>", ALARM_DEVICE_ID_END = "</alarmDeviceId>",
            ALARM_DEVICE_ID_STOPPED_START = "<alarmDeviceIdStopped>", ALARM_DEVICE_ID_STOPPED_END = "</alarmDeviceIdStopped>";

    /**
     * These are lookup keys, not values that are shown to the user. PROMPT_DEVICE_NAME_KEY has the
     * same "message_device_list_" prefix as the labels of DeviceListFilter at the end of the
     * class.
     */
    public static final String DEVICES_KEY = "devices",
            PROMPT_DEVICE_NAME_KEY = "message_device_list_prompt",
            EMPTY_DEVICE_NAME_KEY = "empty";

    /**
     * These are two fixed device-id strings that are kept apart from real ids. Because they are
     * Strings, compare them with equals() and not as numbers.
     */
    public static final String EMPTY_DEVICE_ID = "",
            PROMPT_DEVICE_ID = "0";

    /**
     * SMS_ID_START, CONTACT_ID_START and ID_START are all the same literal "<id>". A parser can
     * only tell them apart by the element that encloses them, not by the tag itself. The
     * remote-input tags further down are only one letter long, so the constant names, not the
     * literals, say which field each one marks.
     */
    public static final String FILES_KEY = "files",
            /*---sms---*/SMS_ITEM_START = "<item>", SMS_ITEM_END = "</item>",
            SMS_ID_LIST_START = "<idList>", SMS_ID_LIST_END = "</idList>",
            SMS_READ_START = "<read>", SMS_READ_END = "</read>",
            SMS_SEEN_START = "<seen>", SMS_SEEN_END = "</seen>",
            SMS_LATEST_ONLY_START = "<latest>", SMS_LATEST_ONLY_END = "</latest>",
            SMS_ID_START = "<id>", SMS_ID_END = "</id>",
            SMS_SIM_ID_START = "<simId>", SMS_SIM_ID_END = "</simId>",
            SMS_TYPE_START = "<type>", SMS_TYPE_END = "</type>",
            SMS_DATE_START = "<date>", SMS_DATE_END = "</date>",
            SMS_BODY_START = "<body>", SMS_BODY_END = "</body>",
            SMS_SUBJECT_START = "<subject>", SMS_SUBJECT_END = "</subject>",
            SMS_ADDRESS_START = "<address>", SMS_ADDRESS_END = "</address>",
            SMS_ADDRESS_4_GROUP_START = "<address4Group>", SMS_ADDRESS_4_GROUP_END = "</address4Group>",
            SMS_IS_MMS_START = "<isMMS>", SMS_IS_MMS_END = "</isMMS>",
            SMS_ADDRESS_MMS_START = "<addressMMS>", SMS_ADDRESS_MMS_END = "</addressMMS>",
            SMS_CONTACT_NAME_START = "<contactName>", SMS_CONTACT_NAME_END = "</contactName>",
            SMS_CONTACT_NAME_MMS_START = "<contactNameMMS>", SMS_CONTACT_NAME_MMS_END = "</contactNameMMS>",
            SMS_ATTACHMENT_PART_ID_START = "<attachmentPartId>", SMS_ATTACHMENT_PART_ID_END = "</attachmentPartId>",
            SMS_ATTACHMENT_TYPE_START = "<attachmentType>", SMS_ATTACHMENT_TYPE_END = "</attachmentType>",

            /*---contacts---*/CONTACT_START = "<contact>", CONTACT_END = "</contact>",
            CONTACT_ID_START = "<id>", CONTACT_ID_END = "</id>",
            CONTACT_DISPLAY_NAME_START = "<displayName>", CONTACT_DISPLAY_NAME_END = "</displayName>",
            CONTACT_PHONE_NUMBER_START = "<phoneNumber>", CONTACT_PHONE_NUMBER_END = "</phoneNumber>",
            CONTACT_PHONE_NUMBER_ITEM_START = "<phoneNumberItem>", CONTACT_PHONE_NUMBER_ITEM_END = "</phoneNumberItem>",
            CONTACT_PHONE_TYPE_START = "<phoneType>", CONTACT_PHONE_TYPE_END = "</phoneType>",
            CONTACT_STREET_START = "<street>", CONTACT_STREET_END = "</street>",
            CONTACT_CITY_START = "<city>", CONTACT_CITY_END = "</city>",
            CONTACT_COUNTRY_START = "<country>", CONTACT_COUNTRY_END = "</country>",
            CONTACT_HAS_ICON_START = "<hasIcon>", CONTACT_HAS_ICON_END = "</hasIcon>",

            /*---notifications---*/NOTIFICATION_IS_DIALER_START = "<isDialer>", NOTIFICATION_IS_DIALER_END = "</isDialer>",
            NOTIFICATION_IS_SMS_START = "<isSMS>", NOTIFICATION_IS_SMS_END = "</isSMS>",
            NOTIFICATION_HAVE_REPLY_START = "<notificationHaveReply>", NOTIFICATION_HAVE_REPLY_END = "</notificationHaveReply>",
            NOTIFICATION_ACTION_START = "<notificationAction>", NOTIFICATION_ACTION_END = "</notificationAction>",
            NOTIFICATION_ACTIONS_START = "<notificationActions>", NOTIFICATION_ACTIONS_END = "</notificationActions>",
            NOTIFICATION_ACTION_TEXT_START = "<actionText>", NOTIFICATION_ACTION_TEXT_END = "</actionText>",

            /*---messages---*/
            MESSAGE_START = "<message>", MESSAGE_END = "</message>",
            MESSAGE_REPLY_START = "<messageReply>", MESSAGE_REPLY_END = "</messageReply>",

            /*---status---*/
            STATUS_START = "<status>", STATUS_END = "</status>",
            STATUS_REQUEST_START = "<statusRequest>", STATUS_REQUEST_END = "</statusRequest>",
            STATUS_BATTERY_LEVEL_START = "<batteryLevel>", STATUS_BATTERY_LEVEL_END = "</batteryLevel>",
            STATUS_BATTERY_LEVEL_DECIMAL_START = "<batteryLevelDecimal>", STATUS_BATTERY_LEVEL_DECIMAL_END = "</batteryLevelDecimal>",
            STATUS_BATTERY_CHARGING_START = "<batteryCharging>", STATUS_BATTERY_CHARGING_END = "</batteryCharging>",
            STATUS_TEMPERATURE_START = "<temperature>", STATUS_TEMPERATURE_END = "</temperature>",
            STATUS_TEMPERATURE_DECIMAL_START = "<temperatureDecimal>", STATUS_TEMPERATURE_DECIMAL_END = "</temperatureDecimal>",
            STATUS_DISKS_NAME_START = "<disksName>", STATUS_DISKS_NAME_END = "</disksName>",
            STATUS_DISKS_TOTAL_SIZE_START = "<disksTotalSize>", STATUS_DISKS_TOTAL_SIZE_END = "</disksTotalSize>",
            STATUS_DISKS_FREE_SIZE_START = "<disksFreeSize>", STATUS_DISKS_FREE_SIZE_END = "</disksFreeSize>",
            STATUS_DISKS_FILL_START = "<disksFill>", STATUS_DISKS_FILL_END = "</disksFill>",

            /*---connection---*/
            HANDSHAKE_1_START = "<handshake1>", HANDSHAKE_1_END = "</handshake1>",
            HANDSHAKE_2_START = "<handshake2>", HANDSHAKE_2_END = "</handshake2>",
            ENCRYPTED_DEVICE_KEY_START = "<encryptedDeviceKey>", ENCRYPTED_DEVICE_KEY_END = "</encryptedDeviceKey>",
            ENCRYPTED_ID_START = "<encryptedId>", ENCRYPTED_ID_END = "</encryptedId>",
            DEVICE_ID_ENCRYPTED_START = "<deviceIdEnc>", DEVICE_ID_ENCRYPTED_END = "</deviceIdEnc>",
            SECRET_KEY_START = "<secretKey>", SECRET_KEY_END = "</secretKey>",
            SECRET_KEY_IV_START = "<secretKeyIV>", SECRET_KEY_IV_END = "</secretKeyIV>",
            DEVICE_ID_START = "<deviceId>", DEVICE_ID_END = "</deviceId>",
            CONNECTION_ID_START = "<connectionId>", CONNECTION_ID_END = "</connectionId>",
            CONNECTION_TYPE_START = "<connectionType>", CONNECTION_TYPE_END = "</connectionType>",
            DEVICE_NAME_START = "<deviceName>", DEVICE_NAME_END = "</deviceName>",
            DEVICE_TYPE_START = "<deviceType>", DEVICE_TYPE_END = "</deviceType>",
            DEVICE_HAS_SMS_PERM_START = "<deviceHasSmsPerm>", DEVICE_HAS_SMS_PERM_END = "</deviceHasSmsPerm>",
            MY_IP_START = "<myIP>", MY_IP_END = "</myIP>",
            MY_PORT_START = "<myPort>", MY_PORT_END = "</myPort>",
            DATA_SIZE_START = "<dataSize>", DATA_SIZE_END = "</dataSize>",
            IS_REPLY_START = "<isReply>", IS_REPLY_END = "</isReply>",

            /*---remote control---*/
            REMOTE_CONTROL_START = "<remoteControl>", REMOTE_CONTROL_END = "</remoteControl>",
            REMOTE_CONTROL_TYPE_START = "<remoteControlType>", REMOTE_CONTROL_TYPE_END = "</remoteControlType>",
            REMOTE_CONTROL_ENABLED_START = "<remoteControlEnabled>", REMOTE_CONTROL_ENABLED_END = "</remoteControlEnabled>",
            REMOTE_CONTROL_DISABLED_START = "<remoteControlDisabled>", REMOTE_CONTROL_DISABLED_END = "</remoteControlDisabled>",
            KEY_START = "<key>", KEY_END = "</key>",
            REMOTE_INPUT_EVENT_START = "<rIE>", REMOTE_INPUT_EVENT_END = "</rIE>",
            REMOTE_INPUT_EVENT_TEXT_START = "<t>", REMOTE_INPUT_EVENT_TEXT_END = "</t>",
            REMOTE_INPUT_EVENT_IS_SPECIAL_START = "<s>", REMOTE_INPUT_EVENT_IS_SPECIAL_END = "</s>",
            REMOTE_INPUT_EVENT_IS_COMMIT_START = "<c>", REMOTE_INPUT_EVENT_IS_COMMIT_END = "</c>",
            REMOTE_INPUT_EVENT_MOUSE_X_START = "<x>", REMOTE_INPUT_EVENT_MOUSE_X_END = "</x>",
            REMOTE_INPUT_EVENT_MOUSE_Y_START = "<y>", REMOTE_INPUT_EVENT_MOUSE_Y_END = "</y>",

            /*---clipboard---*/
            CLIPBOARD_START = "<clipboard>", CLIPBOARD_END = "</clipboard>",
            TEXT_START = "<text>", TEXT_END = "</text>",

            /*---other---*/
            ID_START = "<id>", ID_END = "</id>",
            OPEN_IN_BROWSER_START = "<openInBrowser>", OPEN_IN_BROWSER_END = "</openInBrowser>";

    /**
     * This array holds five of the closing tags declared above, in a fixed order. It is a public
     * array, so its elements can be reassigned even though the reference is final.
     */
    public static final String[] endStringsFirstLevel = {CONTAINER_END, PING_END, PING_STEALTH_END, PUBLIC_KEY_END, HANDSHAKE_1_END};

    /**
     * These help pages are stored as full URLs with the same host prefix that serverUrl rewrites.
     * The constants stay as written, and only the String returned by serverUrl carries another
     * base.
     */
    public static final String DEVICES_MANAGEMENT_HELP_URL = "https://vendor.example/connect.html?devices_management";
    public static final String DIRECT_CONNECTION_INTERNET_HELP_URL = "https://vendor.example/connect.html?directly_via_internet";
    /**
     * This dialog text is a fixed English literal, not a localized resource.
     */
    public static final String LICENSE_DIALOG_TITLE = "UNLICENSED APPLICATION";
    public static final String LICENSE_DIALOG_TEXT = "TelroVex is not licensed, please buy it from the play store.";
    /**
     * These three values are distinct state strings. Code that compares against them with equals()
     * can tell an unchecked state apart from a failed check.
     */
    public static final String LICENSED_YES = "licensed";
    public static final String LICENSED_NO = "not licensed";
    public static final String LICENSED_NOT_CHECKED = "not checked";
    /**
     * The value starts and ends with a slash, so base + MMS_TEMP_DIR + name needs no extra
     * separator. For example, "x" + MMS_TEMP_DIR + "a.jpg" gives "x/_mms-temp/a.jpg". A base that
     * already ends with a slash produces two slashes in a row.
     */
    public static final String MMS_TEMP_DIR = "/_mms-temp/";
    /**
     * IS_NOT_DIALER and IS_NOT_SMS are the same literal "0", so a value equal to one also equals
     * the other.
     */
    public static final String IS_NOT_DIALER = "0";
    public static final String IS_NOT_SMS = "0";
    public static final String IS_SMS = "1";

    /**
     * Status strings for comparison with equals(). The two values are distinct.
     */
    public static final String DIALER_STATUS_ANSWERED = "answered";
    public static final String DIALER_STATUS_INCOMING = "incoming";
    public static final String STARTED_MANUALLY = "started_manually";

    /**
     * Each of these values is identical to its own constant name, which makes every one unique and
     * easy to spot in logs or messages.
     */
    public static final String MSG_UPDATE_INDEX = "MSG_UPDATE_INDEX";
    public static final String MSG_ADD_INDEX = "MSG_ADD_INDEX";
    public static final String MSG_DELETE = "MSG_DELETE";
    public static final String MSG_SELECT_DEVICE = "MSG_SELECT_DEVICE";
    public static final String MSG_COPY = "MSG_COPY";
    public static final String MSG_SHARE = "MSG_SHARE";
    public static final String MSG_FWD = "MSG_FWD";

    /**
     * Reply flags stored as one-character strings, not as booleans or ints.
     */
    public static final String NOTIFICATION_HAVE_REPLY = "1";
    public static final String NOTIFICATION_DONT_HAVE_REPLY = "0";

    /**
     * These are action names. Android matches intents by their action string, so each value must
     * stay distinct from every other action declared in this class.
     */
    public static final String KEEP_ALIVE_SHOW_ACTION = "keep_alive_show";
    public static final String KEEP_ALIVE_CLOSE_ACTION = "keep_alive_close";
    public static final String KEEP_ALIVE_FOREGROUND_CLOSE_ACTION = "keep_alive_foreground_close";

    /**
     * Action and key strings. Keep them unique for the same reason as the keep-alive actions
     * above.
     */
    public static final String AUTO_START_SHOW_ACTION = "auto_start_show";
    public static final String AUTO_START_CLOSE_ACTION = "auto_start_close";
    public static final String MY_SMS_PACKAGE = "phone.sms";
    public static final String MY_PHONE_DIALER_PACKAGE = "phone.dialer";
    public static final String MY_BROADCAST_AUTO_START_ACTION = "my_broadcast_notification_auto_start";
    public static final String MY_BROADCAST_KEEP_ALIVE_STOP_ACTION = "my_broadcast_keep_alive_stop";
    public static final String MY_BROADCAST_KEEP_ALIVE_START_ACTION = "my_broadcast_keep_alive_start";
    public static final String MY_BROADCAST_NOTIFICATION_DISMISS_ACTION = "my_broadcast_notification_dismiss";
    public static final String MY_BROADCAST_FILE_SHARE_ACTION = "my_broadcast_file_share";
    public static final String MY_BROADCAST_FILE_OPEN_ACTION = "my_broadcast_file_open";
    public static final String MY_BROADCAST_FILE_CLOSE_ACTION = "my_broadcast_file_close";
    public static final String MY_BROADCAST_FILE_RETRY_ACTION = "my_broadcast_file_retry";
    public static final String MY_BROADCAST_FOLDER_OPEN_ACTION = "my_broadcast_folder_open";
    public static final String MY_BROADCAST_NOTIFICATION_COPY_ACTION = "my_broadcast_notification_copy";
    public static final String MY_BROADCAST_NOTIFICATION_SHARE_ACTION = "my_broadcast_notification_share";
    public static final String MY_BROADCAST_NOTIFICATION_ACTION_REMOTE = "my_broadcast_notification_action_remote";
    /**
     * These two literals start with "my_broadcast_notification_" even though the constant names do
     * not contain that word. Code that matches on the constant is unaffected, but code that
     * matches on a prefix of the literal would pick them up with the notification actions.
     */
    public static final String MY_BROADCAST_ALARM_CANCEL_ACTION = "my_broadcast_notification_alarm_cancel";
    public static final String MY_BROADCAST_ALARM_STOP_ACTION = "my_broadcast_notification_alarm_stop";

    /**
     * Six audio-call actions that all share the prefix "my_broadcast_notification_audio_call_". No
     * two of them are equal.
     */
    public static final String MY_BROADCAST_AUDIO_CALL_STOP_ACTION = "my_broadcast_notification_audio_call_stop";
    public static final String MY_BROADCAST_AUDIO_CALL_ACCEPT_ACTION = "my_broadcast_notification_audio_call_accept";
    public static final String MY_BROADCAST_AUDIO_CALL_EARPIECE_ACTION = "my_broadcast_notification_audio_call_earpiece";
    public static final String MY_BROADCAST_AUDIO_CALL_MICROPHONE_ON_ACTION = "my_broadcast_notification_audio_call_microphone_on";
    public static final String MY_BROADCAST_AUDIO_CALL_MICROPHONE_OFF_ACTION = "my_broadcast_notification_audio_call_microphone_off";
    public static final String MY_BROADCAST_AUDIO_CALL_SPEAKERPHONE_ACTION = "my_broadcast_notification_audio_call_speakerphone";

    /**
     * The remaining broadcast actions. Every value differs from all the other actions in this
     * class, so each receiver branch fires only for its own action.
     */
    public static final String MY_BROADCAST_SEND_FILES_ACTION = "my_broadcast_send_files";
    public static final String MY_BROADCAST_NOTIFICATION_REPLY_REMOTE = "my_broadcast_notification_reply_remote";
    public static final String MY_BROADCAST_NOTIFICATION_REPLY_TEXT = "my_broadcast_notification_reply_text";
    public static final String MY_BROADCAST_SEND_FILE_CANCEL_ACTION = "my_broadcast_send_file_cancel";
    public static final String MY_BROADCAST_RECEIVE_FILE_ACCEPT_ACTION = "my_broadcast_receive_file_accept";
    public static final String MY_BROADCAST_RECEIVE_FILE_CANCEL_ACTION = "my_broadcast_receive_file_cancel";
    public static final String MY_BROADCAST_RECEIVE_FILE_REJECT_ACTION = "my_broadcast_receive_file_reject";
    public static final String MY_BROADCAST_CLIPBOARD_ACCEPT_ACTION = "my_broadcast_clipboard_accept";
    public static final String MY_BROADCAST_CLIPBOARD_REJECT_ACTION = "my_broadcast_clipboard_reject";
    /**
     * The key under which reply text is stored and read back. Writer and reader must use this same
     * constant.
     */
    public static final String NOTIFICATION_KEY_TEXT_REPLY = "key_text_reply";
    /**
     * The endpoint URLs share the host prefix that serverUrl replaces. Pass each one through
     * serverUrl before use if the system property should take effect.
     */
    public static final String ADD_REMOTE_DEVICE_URL = "https://vendor.example/php/remoteDevice/add.php";
    public static final String DDNS_ADD_URL = "https://vendor.example/php/ddns/add.php";
    public static final String DDNS_DELETE_URL = "https://vendor.example/php/ddns/delete.php";
    public static final String DDNS_GET_URL = "https://vendor.example/php/ddns/get.php";
    public static final String CHECK_UPDATE_ESSENTIAL_URL = "https://vendor.example/_android/update_essential.xml";
    public static final String CHECK_UPDATE_GO_URL = "https://vendor.example/_android/update_go.xml";

    /**
     * The maker's web pages (pairing, DDNS, update XML) live on the fixed host above; the system
     * property "telrovex.server" (a base URL such as "http://127.0.0.1:8080") points them elsewhere.
     */
    public static String serverUrl(String url) {
        // System.getProperty is read again on every call and never cached. Setting or clearing
        // "telrovex.server" at runtime therefore affects the next URL that is built.
        String base = System.getProperty("telrovex.server");
        // A null or empty property returns the argument unchanged. Otherwise String.replace swaps
        // every literal occurrence of the fixed host prefix. With base B, DDNS_GET_URL becomes B
        // followed by "/php/ddns/get.php", and a URL without that prefix comes back as it was. A
        // base that ends in a slash gives two slashes before the path.
        return base == null || base.isEmpty() ? url : url.replace("https://vendor.example", base);
    }
    public static final String OPEN_IN_BROWSER_EXT = "&?&open=1";

    /**
     * Unlike most pairs in this class, the end marker is not the start marker with a slash added.
     * Any search must therefore use both constants and never build one from the other.
     */
    public static final String ICON_DATA_START = "<iconDataStart>";
    public static final String ICON_DATA_END = "</iconDataEnd>";

    /**
     * Unit selectors stored as ints. Only 0 and 1 are defined here, so any other value matches
     * neither constant.
     */
    public static final int TEMPERATURE_CELSIUS = 0;
    public static final int TEMPERATURE_FAHRENHEIT = 1;

    /**
     * Each constant carries a string wire code set explicitly in its constructor. Reordering the
     * members changes ordinal() but not getCode().
     */
    public enum FilterType {
        /**
         * The codes run "1" to "7" in declaration order, one more than each ordinal(). They are
         * Strings, so compare them with equals().
         */
        A_E("1"), A_P("2"), A_G("3"), W_P("4"), W_G("5"), M("6"), L("7");

        private String code;

        /**
         * The constructor only stores the code. Nothing here checks that codes are unique, so
         * adding a member with an existing code would be ambiguous if a lookup went by code.
         */
        FilterType(String code1){
            code = code1;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Here My is 1 and Other is 2. Ownership below uses the opposite numbers, so never convert
     * between the two enums through their codes.
     */
    public enum PokeKind {
        My(1), Other(2), Poke(3);

        /**
         * This value is fixed per constant and set only in the constructor.
         */
        private final int code;

        PokeKind(int code1){
            code = code1;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * My is 2 and Other is 1, the reverse of PokeKind. Ownership.My.getCode() ==
     * PokeKind.Other.getCode() is true.
     */
    public enum Ownership {
        My(2), Other(1);

        private final int code;

        Ownership(int code1){
            code = code1;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * The wire codes are short strings. "N" and "RN" differ, but "RN" ends with "N", so a suffix
     * match would confuse them where equals() would not.
     */
    public enum SyncMode {
        KEEP("K"), NEW("N"), REQ_NEW("RN");

        private String code;

        SyncMode(String code1){
            code = code1;
        }

        public String getCode() {
            return code;
        }
    }
    /**
     * The codes run from 1 to 11 in declaration order. The numbering is independent of the
     * negative string codes at the top of the class.
     */
    public enum SystemCommand {
        Shutdown(1), Sleep(2), Hibernate(3), Restart(4), VolumeUp(5), VolumeDown(6),
        VolumeOff(7), PlayPause(8), SkipPrev(9), SkipNext(10), Lock(11);

        /**
         * This code is set per constant in the constructor, and getCode exposes it unchanged.
         */
        private final int code;

        SystemCommand(int code1){
            code = code1;
        }

        public int getCode() {
            return code;
        }
    }
    /**
     * Each filter pairs a numeric code from 1 to 6 with a label key. All six label keys share the
     * prefix of PROMPT_DEVICE_NAME_KEY, so code that looks them up by prefix also finds the prompt
     * key.
     */
    public enum DeviceListFilter {
        ONLINE(1, "message_device_list_online"),
        AUTH(2, "message_device_list_authorized"),
        AUTH_ONLINE(3, "message_device_list_authorized_online"),
        NOT_AUTH(4, "message_device_list_non_authorized"),
        ALL(5, "message_device_list_all"),
        ME(6, "message_device_list_to_me");

        /**
         * The code and the label are final and set together in the constructor, so each filter's
         * pair is fixed at class load.
         */
        private final int code;
        private final String label;

        DeviceListFilter(int code1, String label1){
            code = code1;
            label = label1;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns the key string itself, not any text that the key might be resolved to.
         */
        public String getLabel() {
            return label;
        }
    }
}
