package net.telrovex.sms;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.base.AppContext;
import app.text.StringReplacer;
import app.ui.ResourceUtils;
import app.util.Logger;
import app.util.Strings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import net.telrovex.activity.DeviceActivity;
import net.telrovex.activity.DeviceSmsController;
import net.telrovex.theme.ThemeUtils;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.Constants;

/**
 * Adapter for the SMS conversation list. Selection is kept as a set of message ids in selectedSms,
 * guarded by selectionLock. Selected rows are painted with selectedBgColor instead of their
 * ownership colours.
 */
public final class SmsListAdapter extends RecyclerView.Adapter<SmsListAdapter.SmsViewHolder> {
   private final String logTag;
   private List<MySMS> smsList;
   private SimpleDateFormat dateFormat;
   private String yearText;
   private Context context;
   private LinkedHashMap<String, String> selectedSms;
   /**
    * Used only as a monitor. It is public so outside code can hold the same lock as the adapter
    * while it reads or changes the selection.
    */
   public final StringBuilder selectionLock;
   private int listBgColor;
   private int selectedBgColor;
   private int myBgColor;
   private int otherBgColor;
   private int listBgColorOther;

   public SmsListAdapter(List<MySMS> smsList, Context context) {
      this.logTag = SmsListAdapter.class.getName();
      // Locale.ENGLISH keeps day and month names the same whatever the device locale is.
      this.dateFormat = new SimpleDateFormat("E d MMM yyyy HH:mm:ss", Locale.ENGLISH);
      this.selectedSms = new LinkedHashMap<>();
      this.selectionLock = new StringBuilder(0);
      this.smsList = smsList;
      this.context = context;
      // the current year is stripped from displayed dates
      this.yearText = " " + GregorianCalendar.getInstance().get(1);
      TypedValue value = new TypedValue();
      // The app theme is applied before getTheme() so the attributes below resolve against it.
      ThemeUtils.applyTheme(context);
      Resources.Theme theme = context.getTheme();
      theme.resolveAttribute(ResourceUtils.getAttrId("messageListBG", context), value, true);
      this.listBgColor = value.data;
      // listBgColorOther comes from the same messageListBG attribute as listBgColor, so My and
      // Other rows share the unselected list colour.
      theme.resolveAttribute(ResourceUtils.getAttrId("messageListBG", context), value, true);
      this.listBgColorOther = value.data;
      theme.resolveAttribute(ResourceUtils.getAttrId("messageListSelectedBG", context), value, true);
      this.selectedBgColor = value.data;
      theme.resolveAttribute(ResourceUtils.getAttrId("messageOtherBG", context), value, true);
      this.otherBgColor = value.data;
      theme.resolveAttribute(ResourceUtils.getAttrId("messageMyBG", context), value, true);
      this.myBgColor = value.data;
   }

   /**
    * Returns the live map, not a copy. Callers iterating it while taps may toggle rows hold
    * selectionLock.
    */
   public LinkedHashMap<String, String> getSelectedSms() {
      return this.selectedSms;
   }

   /**
    * Copies the ids under the lock, so the caller can iterate the result while the selection keeps
    * changing. The order is the order in which the ids were selected.
    */
   public List<String> getSelectedIds() {
      List<String> ids;
      synchronized (this.selectionLock) {
         ids = new ArrayList<>();
         for (String id : this.selectedSms.keySet()) {
            ids.add(id);
         }
      }
      return ids;
   }

   @Override
   public void onBindViewHolder(SmsViewHolder holder, int position) {
      // Any failure is reported and the row is left partly bound, instead of breaking the whole
      // list.
      try {
         holder.sms = this.smsList.get(position);
         // The subject gets its own line above the body only when it is not blank.
         if (Strings.isBlank(holder.sms.getSubject())) {
            holder.smsText.setText(holder.sms.getBody());
         } else {
            holder.smsText.setText(holder.sms.getSubject() + "\n" + holder.sms.getBody());
         }

         holder.footerText.setText(holder.sms.getFooterContactText());
         String time = this.dateFormat.format(holder.sms.getDate());
         // Removing " <current year>" turns "E d MMM yyyy HH:mm:ss" into "E d MMM HH:mm:ss".
         // Messages from other years keep their year. yearText is fixed at construction, so the
         // year stripped is the one current when the adapter was built.
         time = StringReplacer.replaceAll(time, this.yearText, "");
         holder.timeText.setText(time);
         // Holders are recycled, so the reply icon is hidden first. It is shown again only for
         // incoming (Other) messages whose address is a phone number.
         ImageView replyIcon = holder.replyIcon;
         if (replyIcon != null) {
            replyIcon.setVisibility(View.GONE);
         }

         if (holder.sms.getType() == Constants.Ownership.Other.getCode() && AppUtils.isPhoneNumber(holder.sms.getAddress())) {
            replyIcon = holder.replyIcon;
            replyIcon.setVisibility(View.VISIBLE);
         }

         // An unselected row gets the list colour on its outer containers and the ownership colour
         // on containerLayout. A selected row recolours only container and containerExt.
         synchronized (this.selectionLock) {
            if (this.selectedSms.get(holder.sms.getId()) == null) {
               if (holder.sms.getType() == Constants.Ownership.My.getCode()) {
                  holder.container.setBackgroundColor(this.listBgColor);
                  holder.containerExt.setBackgroundColor(this.listBgColor);
                  holder.containerLayout.setBackgroundColor(this.myBgColor);
               } else {
                  holder.container.setBackgroundColor(this.listBgColorOther);
                  holder.containerExt.setBackgroundColor(this.listBgColorOther);
                  holder.containerLayout.setBackgroundColor(this.otherBgColor);
               }
            } else {
               holder.container.setBackgroundColor(this.selectedBgColor);
               holder.containerExt.setBackgroundColor(this.selectedBgColor);
            }
         }
      } catch (Throwable e) {
         Logger.reportError(this.logTag, "onBindViewHolder", this.context, e);
      }
   }

   @Override
   public SmsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view;
      if (viewType == Constants.Ownership.My.getCode()) {
         view = LayoutInflater.from(parent.getContext()).inflate(ResourceUtils.getLayoutId("sms_item_my", parent.getContext()), parent, false);
      } else {
         view = LayoutInflater.from(parent.getContext()).inflate(ResourceUtils.getLayoutId("sms_item_other", parent.getContext()), parent, false);
      }

      return new SmsViewHolder(view);
   }

   /**
    * Rebinding every row makes all selected backgrounds revert.
    */
   public void clearSelection() {
      synchronized (this.selectionLock) {
         try {
            this.selectedSms.clear();
            this.notifyDataSetChanged();
         } catch (Throwable e) {
            Logger.logError(this.logTag, "resetSelectedSMS", e);
         }
      }
   }

   @Override
   public int getItemCount() {
      return this.smsList.size();
   }

   @Override
   public int getItemViewType(int position) {
      // The message type doubles as the view type, so My and Other rows never share recycled
      // views.
      return this.smsList.get(position).getType();
   }

   @Override
   public void onAttachedToRecyclerView(RecyclerView recyclerView) {
      super.onAttachedToRecyclerView(recyclerView);
   }

   /**
    * The sms field is reassigned on every bind, so the listeners always act on the message
    * currently shown.
    */
   public class SmsViewHolder extends RecyclerView.ViewHolder {
      ViewGroup container;
      ViewGroup containerExt;
      ViewGroup containerLayout;
      TextView smsText;
      TextView footerText;
      TextView timeText;
      ImageView replyIcon;
      View statusContainer;
      MySMS sms;

      SmsViewHolder(View view) {
         super(view);
         this.smsText = (TextView) view.findViewById(ResourceUtils.getViewId("smsText", SmsListAdapter.this.context));
         this.footerText = (TextView) view.findViewById(ResourceUtils.getViewId("footerContactText", SmsListAdapter.this.context));
         this.timeText = (TextView) view.findViewById(ResourceUtils.getViewId("smsTime", SmsListAdapter.this.context));
         this.replyIcon = (ImageView) view.findViewById(ResourceUtils.getViewId("smsReply", SmsListAdapter.this.context));
         this.statusContainer = view.findViewById(ResourceUtils.getViewId("smsStatusContainer", SmsListAdapter.this.context));
         this.container = (ViewGroup) view.findViewById(ResourceUtils.getViewId("smsContainer", SmsListAdapter.this.context));
         this.containerExt = (ViewGroup) view.findViewById(ResourceUtils.getViewId("smsContainerExt", SmsListAdapter.this.context));
         this.containerLayout = (ViewGroup) view.findViewById(ResourceUtils.getViewId("smsContainerLayout", SmsListAdapter.this.context));
         final SmsViewHolder holder = this;
         this.statusContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Selection mode lasts as long as at least one message is selected. In that mode a
               // tap on the status area toggles the row instead of replying.
               if (SmsListAdapter.this.selectedSms.size() > 0) {
                  toggleSelection(holder, false);
               } else {
                  ImageView reply = replyIcon;
                  // Reply opens only when the icon is visible, which bind limits to incoming
                  // messages from phone numbers.
                  if (reply != null && reply.getVisibility() == View.VISIBLE) {
                     DeviceActivity deviceActivity = (DeviceActivity) AppContext.getInstance().getTempActivity();
                     if (deviceActivity != null) {
                        DeviceSmsController smsController = deviceActivity.getTabsController().getSmsTab().getSmsManager();
                        if (smsController != null) {
                           smsController.showEditor();
                           smsController.appendPhoneNumber(sms.getAddress(), false);
                        }
                     }
                  }
               }
            }
         });
         // Long press always selects or deselects, even with nothing selected yet. Returning true
         // consumes the event, so no click follows.
         this.statusContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
               toggleSelection(holder, true);
               return true;
            }
         });
         view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
               toggleSelection(holder, true);
               return true;
            }
         });
         // A plain tap does nothing unless selection mode is already active; toggleSelection
         // checks that.
         view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               toggleSelection(holder, false);
            }
         });
      }

      /**
       * With forceSelect false and an empty selection this does nothing. Otherwise it adds an
       * absent id, with "" as a placeholder value, or removes a present one. The inner
       * synchronized blocks re-enter the same monitor, which Java allows.
       */
      private void toggleSelection(SmsListAdapter.SmsViewHolder holder, boolean forceSelect) {
         synchronized (SmsListAdapter.this.selectionLock) {
            if (forceSelect || SmsListAdapter.this.selectedSms.size() > 0) {
               if (SmsListAdapter.this.selectedSms.get(sms.getId()) == null) {
                  synchronized (SmsListAdapter.this.selectionLock) {
                     SmsListAdapter.this.selectedSms.put(sms.getId(), "");
                     holder.container.setBackgroundColor(SmsListAdapter.this.selectedBgColor);
                     holder.containerExt.setBackgroundColor(SmsListAdapter.this.selectedBgColor);
                  }
               } else {
                  synchronized (SmsListAdapter.this.selectionLock) {
                     SmsListAdapter.this.selectedSms.remove(sms.getId());
                     // Only the outer containers change on deselect. containerLayout keeps the
                     // colour that bind set.
                     if (holder.sms.getType() != Constants.Ownership.My.getCode()) {
                        holder.container.setBackgroundColor(SmsListAdapter.this.listBgColorOther);
                        holder.containerExt.setBackgroundColor(SmsListAdapter.this.listBgColorOther);
                     } else {
                        holder.container.setBackgroundColor(SmsListAdapter.this.listBgColor);
                        holder.containerExt.setBackgroundColor(SmsListAdapter.this.listBgColor);
                     }
                  }
               }

               // The selection action bar is shown while any id remains selected and hidden once
               // the last one is removed.
               DeviceActivity activity = (DeviceActivity) AppContext.getInstance().getTempActivity();
               if (activity != null) {
                  DeviceSmsController controller = activity.getTabsController().getSmsTab().getSmsManager();
                  if (controller != null) {
                     if (SmsListAdapter.this.selectedSms.keySet().size() == 0) {
                        controller.hideCopyButton();
                     } else {
                        controller.showCopyButton();
                     }
                  }
               }
            }
         }
      }
   }
}
