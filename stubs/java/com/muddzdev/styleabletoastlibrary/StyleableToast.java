/*
 * Shows a Toast whose view is a TextView with a square-cornered background and 12dp padding,
 * unlike the library's rounded toast shape; an icon of 0 means no icon.
 */
package com.muddzdev.styleabletoastlibrary;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Stand-in for the StyleableToast library, which no registry serves here: an android.widget.Toast
 * showing the text in the given colours, with the icon beside it.
 */
public class StyleableToast {
    private final Toast toast;

    private StyleableToast(Builder builder) {
        TextView view = new TextView(builder.context);
        view.setText(builder.text);
        view.setTextColor(builder.textColor);
        view.setBackgroundColor(builder.backgroundColor);
        view.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (12 * builder.context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setCompoundDrawablePadding(padding);
        if (builder.icon != 0) {
            view.setCompoundDrawablesWithIntrinsicBounds(builder.icon, 0, 0, 0);
        }
        toast = Toast.makeText(builder.context, builder.text, builder.duration);
        toast.setView(view);
    }

    public void show() {
        toast.show();
    }

    public static class Builder {
        private final Context context;
        private String text = "";
        private int textColor = Color.WHITE;
        private int backgroundColor = Color.DKGRAY;
        private int icon;
        private int duration = Toast.LENGTH_SHORT;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder backgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder icon(int icon) {
            this.icon = icon;
            return this;
        }

        public Builder duration(int duration) {
            this.duration = duration;
            return this;
        }

        public StyleableToast build() {
            return new StyleableToast(this);
        }
    }
}
