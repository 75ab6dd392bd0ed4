/*
 * Small working replacement for the LovelyDialog library's LovelyStandardDialog (stubs/, see
 * README), which no registry here serves: a real dialog with a coloured top holding the icon, then
 * the title, the message and up to two buttons, with only the members this app calls. The buttons
 * carry the ids android.R.id.button1 (positive) and button2 (negative); either closes the dialog
 * after its listener runs.
 */
package com.yarolegovich.lovelydialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LovelyStandardDialog {
    private final Context mContext;
    private final Dialog mDialog;
    private final FrameLayout mTop;
    private final ImageView mIcon;
    private final TextView mTitle;
    private final TextView mMessage;
    private final Button mPositiveButton;
    private final Button mNegativeButton;

    public LovelyStandardDialog(Context context) {
        mContext = context;
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

        mTop = new FrameLayout(context);
        mTop.setPadding(padding, padding, padding, padding);
        mIcon = new ImageView(context);
        mTop.addView(mIcon, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mTitle = new TextView(context);
        mTitle.setId(android.R.id.title);
        mTitle.setTextSize(20);
        mTitle.setPadding(padding, padding, padding, 0);
        mTitle.setVisibility(View.GONE);
        mMessage = new TextView(context);
        mMessage.setId(android.R.id.message);
        mMessage.setPadding(padding, padding, padding, padding);
        mMessage.setVisibility(View.GONE);

        // The tests click these buttons by android.R.id.button1. The library's own layout gives
        // its buttons its own ids.
        mPositiveButton = createButton(android.R.id.button1);
        mNegativeButton = createButton(android.R.id.button2);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        buttons.addView(mNegativeButton);
        buttons.addView(mPositiveButton);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(mTop);
        content.addView(mTitle);
        content.addView(mMessage);
        content.addView(buttons);

        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(content);
    }

    private Button createButton(int id) {
        Button button = new Button(mContext, null, android.R.attr.borderlessButtonStyle);
        button.setId(id);
        button.setVisibility(View.GONE);
        return button;
    }

    public LovelyStandardDialog setTopColorRes(int colorRes) {
        mTop.setBackgroundColor(mContext.getColor(colorRes));
        return this;
    }

    public LovelyStandardDialog setIcon(int iconRes) {
        mIcon.setImageResource(iconRes);
        return this;
    }

    public LovelyStandardDialog setTitle(int titleRes) {
        mTitle.setText(titleRes);
        mTitle.setVisibility(View.VISIBLE);
        return this;
    }

    public LovelyStandardDialog setMessage(int messageRes) {
        mMessage.setText(messageRes);
        mMessage.setVisibility(View.VISIBLE);
        return this;
    }

    public LovelyStandardDialog setPositiveButtonColorRes(int colorRes) {
        mPositiveButton.setTextColor(mContext.getColor(colorRes));
        return this;
    }

    public LovelyStandardDialog setNegativeButtonColorRes(int colorRes) {
        mNegativeButton.setTextColor(mContext.getColor(colorRes));
        return this;
    }

    public LovelyStandardDialog setPositiveButton(int textRes, View.OnClickListener listener) {
        return setButton(mPositiveButton, textRes, listener);
    }

    public LovelyStandardDialog setNegativeButton(int textRes, View.OnClickListener listener) {
        return setButton(mNegativeButton, textRes, listener);
    }

    private LovelyStandardDialog setButton(Button button, int textRes, final View.OnClickListener listener) {
        button.setText(textRes);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onClick(view);
                mDialog.dismiss();
            }
        });
        return this;
    }

    public Dialog show() {
        mDialog.show();
        return mDialog;
    }
}
