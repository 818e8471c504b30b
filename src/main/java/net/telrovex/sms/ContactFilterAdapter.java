package net.telrovex.sms;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.ui.ResourceUtils;

import java.util.LinkedHashMap;
import java.util.List;

import net.telrovex.contact.MyContact;
import net.telrovex.theme.ThemeUtils;

/**
 * Spinner adapter for the contact filter. The open dropdown highlights the row at
 * selectedPosition.
 */
public final class ContactFilterAdapter extends ArrayAdapter<MyContact> {
   private Activity activity;
   private List<MyContact> contacts;
   private LayoutInflater inflater;
   private int selectedBgColor;
   /**
    * Defaults to the first entry.
    */
   private int selectedPosition = 0;

   public ContactFilterAdapter(List<MyContact> contacts, int resource, Activity activity) {
      super(activity, resource, contacts);
      new LinkedHashMap<>();
      this.contacts = contacts;
      this.activity = activity;
      this.inflater = activity.getLayoutInflater();
      TypedValue value = new TypedValue();
      ThemeUtils.applyTheme(activity);
      Resources.Theme theme = activity.getTheme();
      theme.resolveAttribute(ResourceUtils.getAttrId("messageListSelectedBG", activity), (TypedValue)value, true);
      this.selectedBgColor = value.data;
   }

   /**
    * Only dropdown rows built after this call show the new highlight. Nothing is refreshed here.
    */
   public void setSelectedPosition(int position) {
      this.selectedPosition = position;
   }

   @Override
   public View getDropDownView(int position, View convertView, ViewGroup parent) {
      // Dropdown rows are always inflated fresh and convertView is ignored, so a recycled row can
      // never carry a stale highlight.
      View view = this.inflater.inflate(ResourceUtils.getLayoutId("sms_filter_list_item", activity), parent, false);
      MyContact contact = this.contacts.get(position);
      if (position == this.selectedPosition) {
         ((ViewGroup)view.findViewById(ResourceUtils.getViewId("container", view.getContext()))).setBackgroundColor(selectedBgColor);
      }
      ((TextView)((View)view).findViewById(ResourceUtils.getViewId("contactName",
            ((View)view).getContext()))).setText(contact.getDisplayName());
      return view;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      // The closed spinner view reuses convertView and only resets the name text.
      View view = convertView;
      if (convertView == null) {
         view = this.inflater.inflate(ResourceUtils.getLayoutId("sms_filter_item", activity), parent, false);
      }

      MyContact contact = this.contacts.get(position);
      TextView nameView = (TextView)view.findViewById(ResourceUtils.getViewId("contactName", view.getContext()));
      nameView.setText(contact.getDisplayName());
      return view;
   }
}
