/*
 * Starts Android share flows for text and files. getFileUri turns a file into a URI: a
 * FileProvider content URI when both the app's target SDK and the device are at Android N or
 * later, and a plain file URI otherwise. shareFile then picks a MIME type and a chooser, and
 * shareViaBluetooth sends the file straight to the system Bluetooth activity.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import app.files.FileTypes;

import java.io.File;

public final class ShareUtils {

    public static void shareText(String text, String selectionText, String mimeType, Context context) {
        Intent intent=new Intent(Intent.ACTION_SEND);
        // NEW_TASK on both intents lets a context that is not an activity, such as an application
        // context, start them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TEXT,text);
        Intent chooser=Intent.createChooser(intent,selectionText);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    } // shareText

    public static void shareTextPlain(String text, String selectionText, Context context) {
        shareText(text,selectionText,"text/plain",context);
    } // shareTextPlain

    public static void shareFile(String file, String choiceText, String shareType, Context context) throws PackageManager.NameNotFoundException {
        // A null path or a missing file returns without starting anything. shareType is used as
        // the intent action.
        if (file==null)
            return;
        File file2=new File(file);
        if (!file2.exists())
            return;
        Intent intent = new Intent(shareType);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = getFileUriFromPath(file,context);
        String mimeType = FileTypes.getMimeType(file);
        if (mimeType == null && file.endsWith(".apk"))
            mimeType = "application/vnd.android.package-archive";
        intent.setDataAndType(uri, mimeType);
        Intent chooser;
        // With a known type, the file is also attached as EXTRA_STREAM, and a null choiceText
        // launches the intent directly without a chooser.
        if (mimeType != null) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            if (choiceText == null)
                chooser=intent;
            else
                chooser=Intent.createChooser(intent,choiceText).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            // With no type, a chooser titled with the app_name string is shown. setFlags replaces
            // its flags, so the grant flags sit on the chooser too.
            chooser=Intent.createChooser(intent, ResourceUtils.getString("app_name",context));
            chooser.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    } // shareFile

    public static void shareFileOrBluetooth(String file, String choiceText, String shareType, Context context, boolean bluetooth) throws PackageManager.NameNotFoundException {
        if (bluetooth)
            shareViaBluetooth(file,shareType,context);
        else
            shareFile(file,choiceText,shareType,context);
    } // shareFileOrBluetooth

    public static void shareViaBluetooth(String file, String mimeType, Context activity) throws PackageManager.NameNotFoundException {
        Intent intentShare=new Intent(Intent.ACTION_SEND);
        intentShare.setType(mimeType);
        // Targets the Bluetooth share activity by explicit component. Where no such activity
        // exists, startActivity throws ActivityNotFoundException.
        intentShare.setComponent(new ComponentName("com.android.bluetooth","com.android.bluetooth.opp.BluetoothOppLauncherActivity"));
        Uri uri=getFileUriFromPath(file,activity);
        intentShare.putExtra(Intent.EXTRA_STREAM,uri);
        activity.startActivity(intentShare);
    } // shareViaBluetooth

    public static Uri getFileUriFromPath(String file, Context context) throws PackageManager.NameNotFoundException {
        File file2 = new File(file);
        return getFileUri(file2,context);
    } // getFileUriFromPath

    public static Uri getFileUri(File file, Context context) throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo= context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // Both sides must be at N (API 24) or later: an app targeting N that runs on an older
        // device falls back to a file URI.
        boolean fileProvider = packageInfo.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        if (fileProvider)
            return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName()+
                    ".provider", file);
        else
            return Uri.fromFile(file);
    } // getFileUri

} // ShareUtils
