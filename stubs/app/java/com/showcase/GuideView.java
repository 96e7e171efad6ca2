// Stand-in for the guide overlay library for this app's runs under Robolectric.
package com.showcase;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.showcase.config.DismissType;
import com.showcase.config.Gravity;
import com.showcase.listener.GuideListener;

/**
 * A guide step: a semi-transparent overlay over the activity window with the content text next to
 * the target view (centred when there is none) and the buttons Back, Next and Skip. A button
 * removes the overlay and reports (target, clicked = Back, dismissed = Skip) to the listener. The
 * overlay is left only through its buttons, whatever the dismiss type.
 */
public class GuideView extends FrameLayout {

    private final View targetView;
    private final Gravity gravity;
    private final GuideListener listener;
    private final LinearLayout panel;

    private GuideView(Context context, String contentText, Gravity gravity, View targetView, GuideListener listener) {
        super(context);
        this.targetView = targetView;
        this.gravity = gravity;
        this.listener = listener;

        setBackgroundColor(0x99000000);
        setClickable(true);

        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        panel.setPadding(padding, padding, padding, padding);

        TextView text = new TextView(context);
        text.setText(contentText);
        text.setTextColor(Color.BLACK);
        text.setTag("guide_text");
        text.setContentDescription("guide_text");
        panel.addView(text);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.addView(createButton(context, "Back", "guide_back", true, false));
        buttons.addView(createButton(context, "Next", "guide_next", false, false));
        buttons.addView(createButton(context, "Skip", "guide_skip", false, true));
        panel.addView(buttons);

        addView(panel);
    }

    private Button createButton(Context context, String label, String tag, final boolean clicked, final boolean dismissed) {
        Button button = new Button(context);
        button.setText(label);
        button.setTag(tag);
        button.setContentDescription(tag);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup parent = (ViewGroup) getParent();
                if (parent != null) {
                    parent.removeView(GuideView.this);
                }
                if (listener != null) {
                    listener.onGuideAction(targetView, clicked, dismissed);
                }
            }
        });
        return button;
    }

    /**
     * Adds the overlay to the decor view of the target's activity, the text below the target when
     * it is in the upper half of the window and above it otherwise.
     */
    public void show() {
        Context context = targetView != null ? targetView.getContext() : getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        ViewGroup decor = (ViewGroup) ((Activity) context).getWindow().getDecorView();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (targetView == null) {
            params.gravity = android.view.Gravity.CENTER;
        } else {
            int[] location = new int[2];
            targetView.getLocationInWindow(location);
            int horizontal = android.view.Gravity.CENTER_HORIZONTAL;
            if (gravity == Gravity.auto) {
                horizontal = android.view.Gravity.LEFT;
                params.leftMargin = location[0];
            }
            if (location[1] + targetView.getHeight() / 2 < decor.getHeight() / 2) {
                params.gravity = android.view.Gravity.TOP | horizontal;
                params.topMargin = location[1] + targetView.getHeight();
            } else {
                params.gravity = android.view.Gravity.BOTTOM | horizontal;
                params.bottomMargin = decor.getHeight() - location[1];
            }
        }
        panel.setLayoutParams(params);

        decor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Collects the settings of a guide step; every build() makes a new view from the current ones.
     */
    public static class Builder {

        private final Context context;
        private String contentText;
        private Gravity gravity = Gravity.auto;
        private View targetView;
        private GuideListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContentText(String contentText) {
            this.contentText = contentText;
            return this;
        }

        public Builder setGravity(Gravity gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setDismissType(DismissType dismissType) {
            return this;
        }

        public Builder setTargetView(View targetView) {
            this.targetView = targetView;
            return this;
        }

        public Builder setGuideListener(GuideListener listener) {
            this.listener = listener;
            return this;
        }

        public GuideView build() {
            return new GuideView(context, contentText, gravity, targetView, listener);
        }
    }
}
