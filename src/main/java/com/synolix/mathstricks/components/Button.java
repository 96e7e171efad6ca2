package com.synolix.mathstricks.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The app's button, used in layouts as com.synolix.mathstricks.components.Button. It is an
 * android.widget.Button, so code may use it under either type.
 */
public class Button extends AppCompatButton {
    /**
     * Layout inflation calls the (Context, AttributeSet) constructor; the others serve code and
     * styles.
     */
    public Button(Context context) {
        super(context);
    }

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Button(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
