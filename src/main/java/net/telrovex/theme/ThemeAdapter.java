package net.telrovex.theme;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter of the theme spinner on the settings screen: each row shows the theme's name on its
 * primary colour; the saved theme is marked and written in bold.
 */
public class ThemeAdapter extends BaseAdapter {

    private final List<MyTheme> themes;
    private final String selectedThemeId;
    private final Activity activity;

    public ThemeAdapter(List<MyTheme> themes, int spinnerId, String selectedThemeId, Activity activity) {
        this.themes = themes;
        this.selectedThemeId = selectedThemeId;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return themes.size();
    }

    @Override
    public MyTheme getItem(int position) {
        return themes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindRow(position, convertView);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindRow(position, convertView);
    }

    private View bindRow(int position, View convertView) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
        MyTheme theme = themes.get(position);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                activity.getResources().getDisplayMetrics());
        row.setPadding(padding, padding, padding, padding);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setBackgroundColor(theme.getPrimaryColor());
        // Dark text on light colours, white on dark ones, so the name stays readable.
        double luminance = (0.299 * Color.red(theme.getPrimaryColor()) + 0.587 * Color.green(theme.getPrimaryColor())
                + 0.114 * Color.blue(theme.getPrimaryColor())) / 255;
        row.setTextColor(luminance > 0.6 ? Color.BLACK : Color.WHITE);
        boolean selected = theme.getId() != null && theme.getId().equals(selectedThemeId);
        String name = theme.getId() == null ? "" : theme.getId();
        if (name.length() > 0) {
            name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        }
        row.setText(selected ? "\u2713 " + name : name);
        row.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        return row;
    }
}
