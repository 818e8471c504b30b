package net.telrovex.sms;

import android.content.Context;
import android.os.Build;

import app.text.StringReplacer;
import app.ui.ResourceUtils;
import app.util.Logger;
import app.util.Strings;
import app.protocol.messages.SmsAttachment;
import app.protocol.messages.SmsList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.DeviceManager2;
import net.telrovex.phone.PhonePermissions;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.DeviceUtils;
import net.telrovex.utils.SmsDateComparator;

/**
 * Process-wide singleton. Public methods wait for init() and return quietly if it does not come in
 * time. Work is done only for devices with isSendPhoneAndSMS set.
 */
public final class SmsService {
   private static final SmsService INSTANCE = new SmsService();
   private final String logTag;
   protected Context context;
   private volatile boolean initialized;
   /**
    * Monitor for init() that also serialises sendUpdate() passes.
    */
   public final StringBuilder syncLock;

   private SmsService() {
      this.logTag = SmsService.class.getName();
      this.initialized = false;
      this.syncLock = new StringBuilder(0);
   }

   public static SmsService getInstance() {
      return INSTANCE;
   }

   /**
    * Merges SMS and MMS inbox and sent stores into one list ordered by SmsDateComparator. limited
    * is passed straight to each read.
    */
   private List<MySMS> loadSmsList(boolean limited) {
      if (!this.waitForInit()) {
         return new ArrayList<>();
      } else {
         List list = new ArrayList<>();
         list.addAll(SmsMessages.queryMessages("content://sms/inbox/", limited, this.context));
         list.addAll(SmsMessages.queryMessages("content://sms/sent/", limited, this.context));
         list.addAll(SmsMessages.queryMessages("content://mms/inbox/", limited, this.context));
         list.addAll(SmsMessages.queryMessages("content://mms/sent/", limited, this.context));
         Collections.sort(list, new SmsDateComparator());
         return list;
      }
   }

   private void showDeleteError(String deviceId) {
      String deleteError;
      // From API 19 on, a different message is used, with $1 replaced by the local device name.
      if (Build.VERSION.SDK_INT >= 19) {
         deleteError = ResourceUtils.getString("sms_delete_error_kitkat", context);
         deleteError = StringReplacer.replaceAll(deleteError, "$1", DeviceManager2.getInstance().getLocalDevice().getName());
      } else {
         deleteError = ResourceUtils.getString("sms_delete_error", context);
      }
      AppUtils.sendErrorToDevice(deleteError, deviceId, this.context);
   }

   // Waits up to about five seconds for init() to be called.
   private boolean waitForInit() {
      // 500 tries of 10 ms each give roughly 5 s before giving up.
      int attempts = 0;

      while (!this.initialized) {
         try {
            // An interrupt is swallowed and the wait keeps going.
            Thread.sleep(10L);
         } catch (Throwable e) {
         }

         if (++attempts > 500) {
            return false;
         }
      }

      return true;
   }

   public void deleteSms(String ids, String deviceId) {
      if (this.waitForInit()) {
         try {
            Device device = DeviceManager.getInstance().findAuthorizedDevice(deviceId);
            if (device != null && device.isSendPhoneAndSMS()) {
               // ids is comma-separated. Blank entries are skipped and each id is trimmed, so "12,
               // 15,," deletes 12 and 15.
               String[] idList = ids.split(",");

               for (int i = 0; i < idList.length; ++i) {
                  if (!Strings.isBlank(idList[i])) {
                     // Each store is tried in turn until one deletes a row. The error goes out
                     // once for each id found in none of them.
                     int deleted = SmsMessages.deleteMessage("content://sms/inbox/", idList[i].trim(), this.context);
                     if (deleted == 0) {
                        deleted = SmsMessages.deleteMessage("content://sms/sent/", idList[i].trim(), this.context);
                        if (deleted == 0) {
                           deleted = SmsMessages.deleteMessage("content://mms/inbox/", idList[i].trim(), this.context);
                           if (deleted == 0) {
                              deleted = SmsMessages.deleteMessage("content://mms/sent/", idList[i].trim(), this.context);
                           }
                        }
                     }

                     if (deleted == 0) {
                        this.showDeleteError(deviceId);
                     }
                  }
               }
            }
         } catch (Throwable e) {
            Logger.logError(this.logTag, "delete", e);
         }
      }

   }

   public void deleteAllSms(String deviceId) {
      if (this.waitForInit()) {
         try {
            Device device = DeviceManager.getInstance().findAuthorizedDevice(deviceId);
            if (device != null && device.isSendPhoneAndSMS()) {
               SmsMessages.deleteMessage("content://sms/inbox/", "", this.context);
               SmsMessages.deleteMessage("content://sms/sent/", "", this.context);
               SmsMessages.deleteMessage("content://mms/inbox/", "", this.context);
               SmsMessages.deleteMessage("content://mms/sent/", "", this.context);
            }
         } catch (Throwable e) {
            Logger.logError(this.logTag, "deleteAll", e);
         }
      }

   }

   public void sendAttachment(String messageId, String partId, String deviceId) {
      if (this.waitForInit()) {
         try {
            Device device = DeviceManager.getInstance().findAuthorizedDevice(deviceId);
            if (device != null && device.isSendPhoneAndSMS()) {
               byte[] data = SmsMessages.getMmsImage(partId, this.context);
               // A null or empty attachment sends nothing.
               if (data != null && data.length > 0) {
                  SmsAttachment attachment = new SmsAttachment(messageId, partId, data, device.getId(), this.context);
                  AppUtils.sendToDevice(attachment.build(), device.getId(), device.getIp(), device.getPort());
               }
            }
         } catch (Throwable e) {
            Logger.logError(this.logTag, "getAttachment", e);
         }
      }

   }

   /**
    * Reads only the SMS and MMS inboxes, unlike loadSmsList. Returns null, not an empty list, when
    * init() never arrives.
    */
   public List<MySMS> getSmsList() {
      if (!this.waitForInit()) {
         return null;
      } else {
         List list = new ArrayList<>();
         List<MySMS> smsInbox = SmsMessages.queryMessages("content://sms/inbox/", false, this.context);
         list.addAll(smsInbox);
         list.addAll(SmsMessages.queryMessages("content://mms/inbox/", false, this.context));
         Collections.sort(list, new SmsDateComparator());
         return list;
      }
   }

   public void sendAndClose(MySMS sms, String deviceId) {
      if (this.waitForInit()) {
         try {
            Device device = DeviceManager.getInstance().findAuthorizedDevice(deviceId);
            if (device != null && device.isSendPhoneAndSMS()) {
               if (!sms.isMMS()) {
                  SmsMessages.sendSms(sms.getAddress(), sms.getBody(), this.context);
               } else {
                  SmsMessages.sendMms(sms.getAddress(), sms.getBody(), this.context);
               }

               (new Thread(new Runnable() {
                  @Override
                  public void run() {
                     try {
                        Thread.sleep(1000L);
                     } catch (Throwable e) {
                     }

                     sendUpdate();
                  }
               })).start();
            }
         } catch (Throwable e) {
            Logger.logError(this.logTag, "sendAndClose", e);
         }
      }

   }

   public void sendAll(String deviceId) {
      if (this.waitForInit()) {
         try {
            Device device = DeviceManager.getInstance().findAuthorizedDevice(deviceId);
            if (device != null && device.isSendPhoneAndSMS()) {
               List<MySMS> smsList = this.loadSmsList(false);
               SmsList message = new SmsList(smsList, false, device.getId(), this.context);
               AppUtils.sendToDevice(message.buildPacket(), device.getId(), device.getIp(), device.getPort());
            }
         } catch (Throwable e) {
            Logger.logError(this.logTag, "sendAll", e);
         }
      }

   }

   /**
    * Each call starts a thread, and syncLock makes the passes run one at a time. A device is sent
    * the list only if it is online, allows phone and SMS, and has an IP. Limited devices get the
    * limited read.
    */
   public void sendUpdate() {
      if (this.waitForInit()) {
         (new Thread(new Runnable() {
            @Override
            public void run() {
               synchronized (syncLock) {
                  try {
                     List devices = DeviceManager.getInstance().getAuthorizedDevices();
                     for (int i = 0; i < devices.size(); i++) {
                        Device device = (Device) devices.get(i);
                        if (device.isOnline() && device.isSendPhoneAndSMS() && device.getIp() != null) {
                           boolean limited = DeviceUtils.isLimited(device.getId());
                           List smsList = !limited ? loadSmsList(false) : loadSmsList(true);
                           SmsList message = new SmsList(smsList, limited, device.getId(), context);
                           AppUtils.sendToDevice(message.buildPacket(), device.getId(), device.getIp(), device.getPort());
                        }
                     }
                  } catch (Throwable e) {
                     Logger.logError(logTag, "sendUpdate", e);
                  }
               }
            }
         })).start();
      }

   }

   /**
    * Double-checked under syncLock. The first context wins and later calls are ignored.
    */
   public void init(Context context) {
      if (!this.initialized) {
         synchronized (this.syncLock) {
            if (!this.initialized) {
               this.context = context;
               PhonePermissions.refresh(context);
               this.initialized = true;
            }
         }
      }
   }
}
