/*
 * Fills the screen with a blue layout holding one white bold text, centred both ways, that shows
 * the app_too_old_message string resource. It has no menu, key handling or manager calls; beyond
 * the GizmootScreen base, its only behaviour is building this view in onCreate.
 */
package com.jalleza.gizmootlib;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/* ************************************************************************ */
public class ExitScreen extends GizmootScreen {

    /* ******************************************************************** */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        createScreen();
    }

    /* ******************************************************************** */
    private void createScreen() {

        final RelativeLayout rl = new RelativeLayout(this);
        final TextView tv = new TextView(this);

        rl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        rl.setHorizontalGravity(Gravity.CENTER);
        rl.setVerticalGravity(Gravity.CENTER);
        rl.setBackgroundColor(Color.BLUE);
        tv.setTextColor(Color.WHITE);
        tv.setTypeface(null, Typeface.BOLD);
        // COMPLEX_UNIT_PX is used because getDimension already returns the resource converted to
        // pixels, so the size is not scaled a second time.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.value_text_size));
        tv.setText(getResources().getString(R.string.app_too_old_message));
        rl.addView(tv, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        setContentView(rl);
    }
}
/* END PUBLIC CLASS */
