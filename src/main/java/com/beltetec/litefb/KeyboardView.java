/*
 * Builds the pad in code: a centred line of stars, then four rows of three equal-width buttons
 * that share one click listener. The listener edits a private digit buffer and redraws the stars.
 * OK neither edits nor clears the buffer; it hands the length verdict and the digits to the
 * listener, so the owner must call clearCode to start a fresh entry.
 */
package com.beltetec.litefb;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * PIN pad: a line with one '*' per digit typed, then the keys 1-9, DEL (removes the last digit), 0
 * and OK. Each key's tag is its label.
 */
public class KeyboardView extends LinearLayout {

    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "DEL", "0", "OK"};
    private final StringBuilder code = new StringBuilder();
    private final TextView codeView;
    /**
     * A no-op default, so an OK press before setOnOkClickListener is ignored rather than reaching
     * null.
     */
    private OnOkClickListener onOkClickListener = new OnOkClickListener();

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        codeView = new TextView(context);
        codeView.setGravity(Gravity.CENTER);
        codeView.setTextSize(32);
        addView(codeView);
        OnClickListener keyListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                String key = (String) v.getTag();
                if (key.equals("OK")) {
                    // A PIN has at least 4 digits; a shorter one is reported as "fail".
                    onOkClickListener.onOkDetected(code.length() < 4 ? "fail" : "success", code.toString());
                    return;
                }
                if (!key.equals("DEL")) {
                    code.append(key);
                } else if (code.length() > 0) {
                    code.deleteCharAt(code.length() - 1);
                }
                showCode();
            }
        };
        LinearLayout row = null;
        for (int i = 0; i < KEYS.length; i++) {
            // A new row opens at i = 0, 3, 6 and 9, which gives the rows 1-2-3, 4-5-6, 7-8-9 and
            // DEL-0-OK.
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                addView(row);
            }
            Button key = new Button(context);
            key.setText(KEYS[i]);
            key.setTag(KEYS[i]);
            key.setOnClickListener(keyListener);
            // Width 0 with weight 1 splits each row into three equal columns.
            row.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setOnOkClickListener(OnOkClickListener onOkClickListener) {
        this.onOkClickListener = onOkClickListener;
    }

    public void clearCode() {
        code.setLength(0);
        showCode();
    }

    private void showCode() {
        // A new char array of length n holds n '\0' chars, so the replace turns 4 digits into ****
        // and an empty buffer into an empty line.
        codeView.setText(new String(new char[code.length()]).replace('\0', '*'));
    }

    /**
     * Told of each OK press; the default does nothing.
     */
    public static class OnOkClickListener {
        public void onOkDetected(String notify, String password) {
        }
    }
}
