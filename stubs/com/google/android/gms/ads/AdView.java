/*
 * Stand-in for the Google Mobile Ads SDK's AdView, which no registry here serves. It fetches no
 * ad: loadAd shows a plain placeholder banner, pause and resume switch it off and on, and destroy
 * clears it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    /**
     * The SDK's AdView loads an ad over the network; this sets placeholder text at once.
     */
    public void loadAd(AdRequest request) {
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        setText(request.testDevices.isEmpty() ? "Ad" : "Test ad");
    }

    public void pause() {
        setEnabled(false);
    }

    public void resume() {
        setEnabled(true);
    }

    public void destroy() {
        setText("");
        setBackgroundColor(Color.TRANSPARENT);
    }
}
