/*
 * Shows a message above a numeric progress bar in a dialog. The constructor inflates the layout
 * once and keeps the text and bar views, which setMessage and setProgress update later.
 */
package me.garrevia.seating.CustomViews;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;

import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

public class ProgressDialog extends Dialog {

    NumberProgressBar progress;
    TextView message;

    public ProgressDialog(Context context) {
        super(context, R.style.TransparentProgressDialog);
        WindowManager.LayoutParams wlmp = getWindow().getAttributes();

        wlmp.gravity = Gravity.CENTER_HORIZONTAL;
        getWindow().setAttributes(wlmp);
        setTitle(null);
        // With cancelling disabled, the back key cannot close the dialog, so its owner has to call
        // dismiss.
        setCancelable(false);
        setOnCancelListener(null);
        ViewGroup layout = (ViewGroup) View.inflate(context,R.layout.progress_dialog_layout,null);


        message = (TextView) layout.findViewById(R.id.progress_dialog_text);
        message.setTypeface(Utils.getFont1Regular());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        progress = (NumberProgressBar) layout.findViewById(R.id.progress_dialog_progress);
        // Starting at 0 makes the first setProgress animate up from empty.
        progress.setProgress(0);
        addContentView(layout, params);
    }



    public void setMessage(String messageText) {
        message.setText(messageText);
    }

    public void setProgress(int progress_num) {


        if(progress!=null){
            // The animation starts from the bar's current value. For example, at 20 a call with 80
            // counts up over 600 ms, and a call made during a running animation starts from
            // wherever the bar has reached.
            ValueAnimator animator = ValueAnimator.ofInt(progress.getProgress(),progress_num);
            animator.setDuration(600);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (Integer)animation.getAnimatedValue();
                    progress.setProgress(value);
                }
            });
            animator.start();
        }

    }

}
