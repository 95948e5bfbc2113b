/*
 * Stand-in for the ad SDK's banner view, which no registry serves here: it loads no ad and only
 * shows a plain bar that marks the ad's place.
 */
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(0xFF, 0xD5, 0x4F));
        setTextColor(Color.BLACK);
    }
}
