package net.telrovex.contact;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.base.AppContext;
import app.ui.ResourceUtils;
import app.util.Logger;
import net.telrovex.activity.ContactSelectActivity;

/**
 * Rows of the contact picker: the contact's name and one line per phone number. A tap on a number
 * puts it into the SMS tab and closes the picker; a long press adds it to the numbers already
 * there and keeps the picker open for more.
 */
public final class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactViewHolder> {

    private final String tag = ContactsAdapter.class.getName();
    private final List<MyContact> contacts;
    private final Context context;

    public ContactsAdapter(List<MyContact> contacts, Context context) {
        this.contacts = contacts;
        this.context = context;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResourceUtils.getLayoutId("contacts_item", context), parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        MyContact contact = contacts.get(position);
        holder.name.setText(contact.getDisplayName());
        holder.numbers.removeAllViews();
        List<ContactPhoneNumber> phoneNumbers = contact.getPhoneNumbers();
        if (phoneNumbers == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(holder.numbers.getContext());
        for (int i = 0; i < phoneNumbers.size(); i++) {
            final String number = phoneNumbers.get(i).getNumber();
            TextView numberView = (TextView) inflater.inflate(ResourceUtils.getLayoutId("contacts_item_number", context), holder.numbers, false);
            numberView.setText(number);
            numberView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    select(number, false);
                }
            });
            numberView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    select(number, true);
                    return true;
                }
            });
            holder.numbers.addView(numberView);
        }
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    /**
     * The picker is the root activity while it is open.
     */
    private void select(String number, boolean keepOpen) {
        try {
            Activity activity = AppContext.getInstance().getRootActivity();
            if (activity instanceof ContactSelectActivity && ((ContactSelectActivity) activity).getController() != null) {
                ((ContactSelectActivity) activity).getController().onContactsSelected(number, keepOpen);
            }
        } catch (Throwable t) {
            Logger.error(tag, "select", t);
        }
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final ViewGroup numbers;

        ContactViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(ResourceUtils.getViewId("contactName", context));
            numbers = (ViewGroup) view.findViewById(ResourceUtils.getViewId("contactNumbers", context));
        }
    }
}
