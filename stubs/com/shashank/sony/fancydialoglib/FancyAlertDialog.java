/*
 * Stand-in for the FancyAlertDialog library, which no package registry serves: a plain dialog
 * with an icon, a title, a message and two coloured buttons, each calling its listener and
 * closing the dialog. The animation is not played.
 */
package com.shashank.sony.fancydialoglib;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builder only collects settings, and build() turns them into a fixed view tree in one pass: an
 * icon shown only when setIcon gives a nonzero resource and a visibility, white title and message
 * text, then the negative button left of the positive one; show() only displays that dialog.
 */
public class FancyAlertDialog {

    private final Dialog dialog;

    private FancyAlertDialog(Builder builder) {
        Activity activity = builder.activity;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(40, 40, 40, 40);
        root.setBackgroundColor(builder.backgroundColor);

        ImageView icon = new ImageView(activity);
        if (builder.iconRes != 0) {
            icon.setImageResource(builder.iconRes);
        }
        icon.setVisibility(builder.iconVisibility);
        root.addView(icon);

        TextView title = new TextView(activity);
        title.setText(builder.title);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        root.addView(title);

        TextView message = new TextView(activity);
        message.setText(builder.message);
        message.setTextColor(Color.WHITE);
        root.addView(message);

        dialog = new Dialog(activity);
        dialog.setCancelable(builder.cancellable);

        LinearLayout buttons = new LinearLayout(activity);
        buttons.addView(button(activity, builder.negativeText, builder.negativeBackground, builder.negativeListener));
        buttons.addView(button(activity, builder.positiveText, builder.positiveBackground, builder.positiveListener));
        root.addView(buttons);

        dialog.setContentView(root);
    }

    private Button button(Activity activity, String text, int background, FancyAlertDialogListener listener) {
        Button button = new Button(activity);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(background);
        button.setOnClickListener((View v) -> {
            if (listener != null) {
                listener.onClick(dialog);
            }
            dialog.dismiss();
        });
        return button;
    }

    public void show() {
        dialog.show();
    }

    public static class Builder {

        private final Activity activity;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private int backgroundColor = Color.DKGRAY;
        private int positiveBackground = Color.DKGRAY;
        private int negativeBackground = Color.GRAY;
        private int iconRes;
        private int iconVisibility = View.GONE;
        private boolean cancellable = true;
        private FancyAlertDialogListener positiveListener;
        private FancyAlertDialogListener negativeListener;

        private Builder(Activity activity) {
            this.activity = activity;
        }

        public static Builder with(Activity activity) {
            return new Builder(activity);
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setNegativeBtnText(String text) {
            this.negativeText = text;
            return this;
        }

        public Builder setPositiveBtnBackground(int color) {
            this.positiveBackground = color;
            return this;
        }

        public Builder setPositiveBtnText(String text) {
            this.positiveText = text;
            return this;
        }

        public Builder setNegativeBtnBackground(int color) {
            this.negativeBackground = color;
            return this;
        }

        public Builder setAnimation(Animation animation) {
            return this;
        }

        public Builder isCancellable(boolean cancellable) {
            this.cancellable = cancellable;
            return this;
        }

        public Builder setIcon(int iconRes, int visibility) {
            this.iconRes = iconRes;
            this.iconVisibility = visibility;
            return this;
        }

        public Builder onPositiveClicked(FancyAlertDialogListener listener) {
            this.positiveListener = listener;
            return this;
        }

        public Builder onNegativeClicked(FancyAlertDialogListener listener) {
            this.negativeListener = listener;
            return this;
        }

        public FancyAlertDialog build() {
            return new FancyAlertDialog(this);
        }
    }
}
