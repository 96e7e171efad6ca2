/*
 * Backs an ExpandableListView drawer and also handles its child clicks. Groups are added with
 * addGroup, and refresh later replaces every group's entries with the same list built from
 * AppHelper.getDrawerMenuItems; each group list is a copy ending in the one shared sync item.
 * getGroupView keeps groups expanded and getChildView binds rows, remembering the sync row in a
 * static field. onChildClick tells entries apart by identity with the sync item or by product
 * type, then restarts LibraryActivity for a sync, asks the callback for its study packages tab, or
 * opens a library through AppHelper.
 */
package com.synolix.mathstricks.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.synolix.mathstricks.R;
import com.synolix.mathstricks.activity.LibraryActivity;
import com.synolix.mathstricks.components.LibrarySlidingTabStrip;
import com.synolix.mathstricks.listeners.LibraryCallback;
import com.synolix.mathstricks.utils.AppConstants;
import com.synolix.mathstricks.utils.AppHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Drawer menu of the library: groups of product type entries, each group ending with a
 * "Sync Library" entry that reloads the e-book library from the server. Groups are kept expanded.
 */
public class DrawerMenuAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener {
    /**
     * Static, so it is shared by every adapter instance and outlives any one of them; it holds
     * whichever row getChildView last bound to the sync item and is cleared when that row is
     * recycled for another entry.
     */
    private static View syncView;

    private Context context;
    /**
     * Text passed to AppConstants.showMessage when the sync entry is clicked.
     */
    private String syncMessage;
    private DrawerLayout drawerLayout;
    private LibraryCallback callback;
    /**
     * Parallel to groupItems: index i of both lists describes group i, so they must grow together,
     * as addGroup does.
     */
    private List<String> groupTitles = new ArrayList<>();
    private List<List<Item>> groupItems = new ArrayList<>();
    /**
     * A single instance appended to every group; getChildView and onChildClick recognise the sync
     * entry by identity (==) with it, not by its text, so an ordinary entry titled "Sync Library"
     * is not treated as one.
     */
    private final Item syncItem = new Item("Sync Library", "ic_sync", null);

    public DrawerMenuAdapter(Context context, String syncMessage, DrawerLayout drawerLayout, LibraryCallback callback) {
        this.context = context;
        this.syncMessage = syncMessage;
        this.drawerLayout = drawerLayout;
        this.callback = callback;
    }

    /**
     * The view of the "Sync Library" entry last created, or null before the drawer showed it.
     */
    public static View getSyncView() {
        return syncView;
    }

    /**
     * Lets callers outside the package build entries, since Item's constructor is package-private.
     */
    public Item createItem(String text, String icon, String productType) {
        return new Item(text, icon, productType);
    }

    /**
     * The items are copied, so later changes to the caller's list do not reach the drawer.
     */
    public void addGroup(String title, List<Item> items) {
        groupTitles.add(title);
        groupItems.add(withSyncItem(items));
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the entries of the groups from the drawer menu of the stored configuration.
     */
    public void refresh() {
        // When the configuration has no menu (null) the groups keep their entries, but the list is
        // still told to redraw.
        List<HashMap<String, String>> menuItems = AppHelper.getDrawerMenuItems();
        if (menuItems != null) {
            List<Item> items = new ArrayList<>();
            for (HashMap<String, String> menuItem : menuItems) {
                // A missing key yields null: a null icon falls back to the default drawable in
                // getChildView, and a null product type is passed to AppHelper.openLibrary as is.
                items.add(createItem(menuItem.get("text"), menuItem.get("left_drawer_icon"), menuItem.get("product_type")));
            }
            // Only groups already added by addGroup are replaced, so with no groups nothing
            // changes; an empty menu leaves each group holding only the sync entry.
            for (int i = 0; i < groupItems.size(); i++) {
                groupItems.set(i, withSyncItem(items));
            }
        }
        notifyDataSetChanged();
    }

    private List<Item> withSyncItem(List<Item> items) {
        // The copy leaves the caller's list untouched and puts the sync entry last, e.g. [A, B]
        // becomes [A, B, Sync Library].
        List<Item> list = new ArrayList<>(items);
        list.add(syncItem);
        return list;
    }

    @Override
    public int getGroupCount() {
        return groupTitles.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groupItems.get(groupPosition).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return groupTitles.get(groupPosition);
    }

    @Override
    public Item getChild(int groupPosition, int childPosition) {
        return groupItems.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
        // Inflates only when the list offers no recycled view; the title is rebound on every call.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.drawer_group, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.drawer_group_title)).setText(getGroup(groupPosition));
        // The menu is always open, so that its entries (the sync entry too) exist. Expanding is
        // posted because the list is in the middle of its layout here.
        if (!isExpanded) {
            parent.post(new Runnable() {
                @Override
                public void run() {
                    ((ExpandableListView) parent).expandGroup(groupPosition);
                }
            });
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.drawer_item, parent, false);
        }
        Item item = getChild(groupPosition, childPosition);
        ImageView icon = (ImageView) convertView.findViewById(R.id.drawer_item_icon);
        TextView text = (TextView) convertView.findViewById(R.id.drawer_item_text);
        text.setText(item.text);
        if (item == syncItem) {
            icon.setImageResource(R.drawable.ic_sync);
            syncView = convertView;
        } else {
            // getIdentifier returns 0 when no drawable has that name, so a name with no matching
            // drawable, like a null name, shows ic_menu_item.
            int iconId = item.icon == null ? 0 : context.getResources().getIdentifier(item.icon, "drawable", context.getPackageName());
            icon.setImageResource(iconId == 0 ? R.drawable.ic_menu_item : iconId);
            // A recycled sync row now shows another entry.
            if (syncView == convertView) {
                syncView = null;
            }
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        Item item = getChild(groupPosition, childPosition);
        // Identity check: only the shared syncItem takes this branch.
        if (item == syncItem) {
            AppConstants.showMessage(syncMessage, context);
            drawerLayout.closeDrawer(Gravity.LEFT);
            Intent intent = new Intent(context, LibraryActivity.class);
            intent.putExtra("product_type", "ebook");
            intent.putExtra("is_sync", true);
            // CLEAR_TOP with SINGLE_TOP removes the activities above an existing LibraryActivity
            // and hands it this intent instead of creating another instance; the extras ask it for
            // e-books and a sync.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        } else if ("goUnlimited".equals(item.productType) && hasStudyPackagesTab()) {
            drawerLayout.closeDrawer(Gravity.LEFT);
            callback.showStudyPackagesTab(false);
        } else {
            drawerLayout.closeDrawer(Gravity.LEFT);
            AppHelper.openLibrary(context, item.productType);
        }
        // Returning true marks the click as handled by this listener.
        return true;
    }

    /**
     * Whether the callback's activity shows a "Study Packages" tab in its tab strip.
     */
    private boolean hasStudyPackagesTab() {
        // The callback stands for the host activity only when it is one; any other callback means
        // no tab can be found.
        if (!(callback instanceof Activity)) {
            return false;
        }
        View strip = ((Activity) callback).findViewById(R.id.library_tab);
        if (!(strip instanceof LibrarySlidingTabStrip)) {
            return false;
        }
        // Tabs are matched by their shown text, since a badged tab is a FrameLayout child rather
        // than the TextView itself.
        LinearLayout tabs = ((LibrarySlidingTabStrip) strip).getTabsContainer();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (hasText(tabs.getChildAt(i), "Study Packages")) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView) {
            // contentEquals compares the characters of any CharSequence, so styled text still
            // matches; the match is exact and case-sensitive.
            return text.contentEquals(((TextView) view).getText());
        }
        // A tab carrying a badge sits in a FrameLayout together with it.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first search of the group; the first matching TextView ends it.
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * One drawer entry: its text, the name of its icon drawable and the product type it opens.
     */
    public static class Item {
        final String text;
        /**
         * Drawable resource name, looked up when the row is bound; may be null.
         */
        final String icon;
        final String productType;

        Item(String text, String icon, String productType) {
            this.text = text;
            this.icon = icon;
            this.productType = productType;
        }
    }
}
