/*
 * ArrayAdapter over the explanation texts whose getView inflates or reuses a permission_item row
 * and fills its icon from the parallel icons array and its text from the adapter's item at the
 * same position.
 */
package com.synolix.mathstricks.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synolix.mathstricks.R;

/**
 * Rows of the permission prompt: each permission's icon beside the text explaining it.
 */
public class PermissionMessageAdapter extends ArrayAdapter<String> {
    private Activity activity;
    /**
     * Indexed by the same position as texts, so it must hold at least as many entries or getView
     * throws for the later rows.
     */
    private int[] icons;

    public PermissionMessageAdapter(Activity activity, String[] texts, int[] icons) {
        super(activity, R.layout.permission_item, texts);
        this.activity = activity;
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.permission_item, parent, false);
        }
        ImageView icon = (ImageView) convertView.findViewById(R.id.permission_item_icon);
        TextView text = (TextView) convertView.findViewById(R.id.permission_item_text);
        icon.setImageResource(icons[position]);
        text.setText(getItem(position));
        return convertView;
    }
}
