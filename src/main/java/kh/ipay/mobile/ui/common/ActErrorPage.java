/*
 * Shows a full-screen message popup whose icon, colours, button text, title and message come from
 * intent extras. onCreate sizes the popup from the display. The single button finishes the
 * activity, first setting RESULT_OK only when the caller passed a requestCode extra. A caller
 * waiting for a result therefore sees OK from the button and cancellation from the back arrow.
 */
package kh.ipay.mobile.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kh.ipay.mobile.R;

import compat.ResourceCompat;
import dialog.DialogType;

public class ActErrorPage extends ActCommon {

    /**
     * Set only when the extras contain a requestCode key, whatever its value; controls whether the
     * button reports RESULT_OK.
     */
    private boolean finishWithResult;

    /**
     * The back arrow finishes without setting a result, so a waiting caller receives
     * RESULT_CANCELED.
     */
    public void actionBarClick(final View view) {
        switch (view.getId()) {
            case R.id.ivActionBarLeft:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_error);

        final ImageView iv = (ImageView) findViewById(R.id.ivImage);
        final TextView tv = (TextView) findViewById(R.id.tvErrorHeader);
        final TextView tb = (TextView) findViewById(R.id.tvError);
        final Button bt = (Button) findViewById(R.id.btnContinue);

        final LinearLayout lp =  findViewById(R.id.popup);
        // The popup takes 70% of display height and 80% of width; the icon is a square a third of
        // the popup height, and the icon and body text get top margins of a twelfth. For a
        // 2000x1000 display: popup 1400x800, icon 466x466, margins 116.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        int width = dm.widthPixels;
        int dialogHeight = (int) (height * 0.7);
        int dialogWidth = (int) (width * 0.8);
        iv.getLayoutParams().height = dialogHeight/3;
        iv.getLayoutParams().width = dialogHeight/3;
        lp.getLayoutParams().height = dialogHeight;
        lp.getLayoutParams().width = dialogWidth;

        // Arguments follow this class's setMargins order of top, left, right, bottom, so the first
        // number is the top margin.
        iv.setLayoutParams(setMargins(iv, dialogHeight/12, 0, 0, 0));
        tv.setLayoutParams(setMargins(tv, 0, 0, 0, 0));
        tb.setLayoutParams(setMargins(tb, dialogHeight/12, 0, 0, 0));

        bt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                if (finishWithResult) {
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        });

        // Type is compared against the DialogType constant names; a missing or unknown type keeps
        // the layout's default icon and colours, but the title, message and button text below
        // still apply.
        Bundle b = getIntent().getExtras();

        int color;

        if (b != null) {
            if(DialogType.ERROR.name().equals(b.getString("type"))){
                iv.setImageDrawable(ResourceCompat.getDrawable(this, R.drawable.error));
                bt.setBackground(ResourceCompat.getDrawable(this, R.drawable.btn_error));

                color = ResourceCompat.getColor(this, R.color.dark_red);
                tv.setTextColor(color);
                tb.setTextColor(ResourceCompat.getColor(this, R.color.dark_grey));
                // Only ERROR presets the button label, and a btn extra still replaces it below.
                bt.setText(getResources().getString(R.string.close));
            }else if(DialogType.SUCCESS.name().equals(b.getString("type"))){
                iv.setImageDrawable(ResourceCompat.getDrawable(this, R.drawable.payment_success));
                bt.setBackground(ResourceCompat.getDrawable(this, R.drawable.btn_success));

                color = ResourceCompat.getColor(this, R.color.dark_green);
                tv.setTextColor(color);
                tb.setTextColor(ResourceCompat.getColor(this, R.color.dark_grey));
            }else if(DialogType.WARNING.name().equals(b.getString("type"))){
                iv.setImageDrawable(ResourceCompat.getDrawable(this, R.drawable.warning));
                bt.setBackground(ResourceCompat.getDrawable(this, R.drawable.btn_warning));

                color = ResourceCompat.getColor(this, R.color.warning_yellow);
                tv.setTextColor(color);
                tb.setTextColor(ResourceCompat.getColor(this, R.color.dark_grey));
            }else if(DialogType.CONNECTION.name().equals(b.getString("type"))){
                iv.setImageDrawable(ResourceCompat.getDrawable(this, R.drawable.connection_error));
                bt.setBackground(ResourceCompat.getDrawable(this, R.drawable.btn_connection_error));

                color = ResourceCompat.getColor(this, R.color.connection_err);
                tv.setTextColor(color);
                tb.setTextColor(ResourceCompat.getColor(this, R.color.dark_grey));
            }else if(DialogType.COMING_SOON.name().equals(b.getString("type"))){
                iv.setImageDrawable(ResourceCompat.getDrawable(this, R.drawable.comingsoon));
                bt.setBackground(ResourceCompat.getDrawable(this, R.drawable.register_step_one_btn));

                color = ResourceCompat.getColor(this, R.color.register_one_btn);
                tv.setTextColor(color);
                tb.setTextColor(ResourceCompat.getColor(this, R.color.dark_grey));
            }
            // Without a btn extra the current label is kept, either the layout's or Close from the
            // ERROR branch.
            bt.setText(b.getString("btn", bt.getText().toString()));
            tv.setText(b.getString("title"));
            tb.setText(b.getString("message"));

            if(b.get("requestCode")!=null){
                finishWithResult=true;
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public RelativeLayout.LayoutParams setMargins (View view, int top, int left, int right, int bottom) {
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

        layoutParams.setMargins(left, top, right, bottom);

        return layoutParams;
    }
}
