/*
 * Sets up the notification activity's two-tab pager, with an incoming and an outgoing fragment,
 * plus a back button and a popup menu. init calls setupViews, which creates both fragments, binds
 * the pager to the TabLayout, tints the tab icons with the theme's selected-tab color and dims the
 * unselected tab. Clicks on the wired views are routed by the view's resource entry name to
 * onButtonClick, which either finishes the activity or shows the popup menu. The menu anchor is
 * visible only while the first tab is not selected, and both menu items act on the outgoing
 * fragment's controller.
 */
package net.telrovex.activity;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.base.AppContext;
import app.ui.ResourceUtils;
import app.util.Logger;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.view.SectionsPagerAdapter;

public final class NotificationTabsHelper  implements PopupMenu.OnMenuItemClickListener {
    private final String tag=NotificationTabsHelper.class.getName();

    private NotificationActivity activity;
    private NotificationInFragment inFragment;
    private NotificationOutFragment outFragment;
    private TabLayout tabLayout;
    private PopupMenu popupMenu;
    /**
     * Anchor view for the popup menu; its visibility follows the selected tab.
     */
    private View contextualMenuAnchor;

    public NotificationTabsHelper(NotificationActivity activity) {
        this.activity=activity;
    }

    private void setupViews() {
        View v;

        v=activity.findViewById(ResourceUtils.getViewId("action_notifications_back",activity));
        attachClickListener(v);

        ViewPager vp=activity.findViewById(ResourceUtils.getViewId("notificationPager", activity));
        SectionsPagerAdapter ad=new SectionsPagerAdapter(activity.getSupportFragmentManager());
        inFragment=new NotificationInFragment();
        outFragment=new NotificationOutFragment();
        // The order of the fragments fixes the tab order: tab 0 is incoming and tab 1 is outgoing.
        // The icon, tint and menu-visibility code all index tabs by these positions.
        ad.addFragment(inFragment, ResourceUtils.getString("notifications_in_title",activity));
        ad.addFragment(outFragment, ResourceUtils.getString("notifications_out_title",activity));
        vp.setAdapter(ad);
        tabLayout=activity.findViewById(ResourceUtils.getViewId("notificationTabs",activity));
        tabLayout.setupWithViewPager(vp);
        // A limit equal to the tab count (2) keeps both fragment pages alive when switching tabs.
        vp.setOffscreenPageLimit(tabLayout.getTabCount());
        // set icons
        tabLayout.getTabAt(0).setIcon(ResourceUtils.getDrawableId("notifications_in_white",activity));
        tabLayout.getTabAt(1).setIcon(ResourceUtils.getDrawableId("notifications_out_white",activity));
        if (SettingsManager2.getInstance().getSettings().isHideTabTitle()) {
            // When the hide-title setting is on, the titles are cleared and only the icons remain.
            for (int i=0; i<tabLayout.getTabCount(); i++) tabLayout.getTabAt(i).setText("");
        }
        //color tabs
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = activity.getTheme();
        theme.resolveAttribute(ResourceUtils.getAttrId("tabSelectedTextColor",activity), typedValue, true);
        final int color=typedValue.data;
        // SRC_IN repaints the icon in the resolved theme color while keeping the icon's own shape.
        tabLayout.getTabAt(0).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(1).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        // Sets the starting alpha: 255 for the selected tab and 178, about 70% opacity, for the
        // rest.
        updateTabAlpha();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab.getIcon()!=null) tab.getIcon().setAlpha(178);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateContextMenuVisibility();
                if (tab.getIcon()!=null)tab.getIcon().setAlpha(255);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        contextualMenuAnchor=activity.findViewById(ResourceUtils.getViewId("actionContextualMenu",activity));
        attachClickListener(contextualMenuAnchor);
        // Only builds the popup menu anchored to this view without showing it; it is shown later
        // from onButtonClick.
        showPopupMenu(contextualMenuAnchor);
        updateContextMenuVisibility();
    }

    private void updateContextMenuVisibility() {
        // Hidden on the incoming tab (position 0) and visible on any other tab.
        contextualMenuAnchor.setVisibility(tabLayout.getTabAt(0).isSelected()?View.GONE:View.VISIBLE);
    }

    @SuppressLint("RestrictedApi")
    private void showPopupMenu(final View view) {
        popupMenu=new PopupMenu(activity, view);
        popupMenu.getMenuInflater().inflate(ResourceUtils.getMenuId("notification_activity_menu",activity),popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(this);
    }

    /**
     * action is the clicked view's resource entry name, and it is matched against the two known
     * ids.
     */
    public void onButtonClick(View v,String action) {
        if (v==null)
            v=activity.findViewById(ResourceUtils.getViewId(action,activity));
        if ("action_notifications_back".equals(action)) {
            activity.finish();
        } else if ("actionContextualMenu".equals(action)) {
            popupMenu.show();
        }
    }
    
    public void init() {
        setupViews();
    }

    /**
     * Replaces the fragment created in setupViews.
     */
    public void setInFragment(NotificationInFragment inFragment) {
        this.inFragment = inFragment;
    }

    /**
     * Replaces the fragment that onMenuItemClick forwards its actions to.
     */
    public void setOutFragment(NotificationOutFragment outFragment) {
        this.outFragment = outFragment;
    }

    public void attachClickListener(View v) {
        if (v==null) return;
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The action is the resource entry name of the view id; for example, a view
                    // with id actionContextualMenu yields "actionContextualMenu". An exception,
                    // such as one from a view without an id, is logged.
                    onButtonClick(view,view.getResources().getResourceEntryName(view.getId()));
                } catch (Throwable t) {
                    Logger.error(tag,"setOnButtonClick",t);
                }
            }
        });
    }

    public void updateTabAlpha() {
        // Returns without effect if setupViews has not yet set tabLayout.
        if (tabLayout==null) return;
        for (int i=0; i<tabLayout.getTabCount(); i++) {
           if (tabLayout.getTabAt(i)==null) continue;
           if (tabLayout.getTabAt(i).getIcon()==null) continue;
           Drawable icon=tabLayout.getTabAt(i).getIcon();
           if (tabLayout.getSelectedTabPosition()==i) {
               icon.setAlpha(255);
           } else {
               icon.setAlpha(178);
           }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Item ids are compared with ids resolved by name. Any other item returns false and is not
        // consumed.
        if (item.getItemId()==ResourceUtils.getViewId("notificationsEnableAll",activity)) {
            outFragment.getNotificationOutController().enableAllFiltered();
        } else if (item.getItemId()==ResourceUtils.getViewId("notificationsDisableAll",activity)) {
            outFragment.getNotificationOutController().disableAllFiltered();
        } else return false;
        return true;
    }

}
