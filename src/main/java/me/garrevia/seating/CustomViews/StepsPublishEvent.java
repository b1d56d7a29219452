/*
 * Draws a horizontal step indicator as a row of StepView icons joined by thin lines. Steps before
 * actual_step show as completed, the step at actual_step as activated and later steps as
 * deactivated. setNumberSteps creates the StepView list, and any change to the step, the step
 * count or the touch listener rebuilds the whole row through initLayout. Tapping a step earlier
 * than the current one moves back to it and notifies any ClickStepsListener; a tap on the current
 * step or a later one does nothing.
 */
package me.garrevia.seating.CustomViews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

public class StepsPublishEvent extends LinearLayout{



    public interface ClickStepsListener{
         void onStepClick(int step);
    }

    ClickStepsListener listener_steps;
    /**
     * Every constructor uses this default count, and setNumberSteps replaces it.
     */
    int numberSteps = 4;
    ArrayList<StepView> steps_array = new ArrayList<>();
    /**
     * Index of the activated step: lower indexes show as completed and higher ones as deactivated.
     */
    private int actual_step = 0;
    private OnTouchListener touchlistener;
    /**
     * Thickness of each connecting line, converted from 3 dp to pixels.
     */
    int height_line = Utils.dpToPx(3);
    public StepsPublishEvent(Context context) {
        super(context);
        setNumberSteps(numberSteps);
    }

    public StepsPublishEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNumberSteps(numberSteps);
    }

    public StepsPublishEvent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setNumberSteps(numberSteps);
    }

    public void setOnClickStepListener(ClickStepsListener listener_steps){
        this.listener_steps=listener_steps;
    }

    public void setNumberSteps(int steps){
        this.numberSteps = steps;
        // New StepView objects are created each time, so the old set's statuses and listeners are
        // discarded; a count of 0 leaves an empty row.
        steps_array.clear();
        for(int i=0; i<steps;i++){
            StepView step = new StepView(getContext());
            LayoutParams params_layout = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
            // Only the last step uses the final-step drawables.
            if(i == steps-1){
                step.setFinalStep(true);
            }
            step.setLayoutParams(params_layout);
            steps_array.add(step);
        }
        initLayout();
    }

    public int getActualStep() {
        return actual_step;
    }

    /**
     * There is no range check: a value at or past the count shows every step completed (for
     * example 4 with 4 steps), and a negative value shows them all deactivated.
     */
    public void setActualStep(int step){
        actual_step=step;
        initLayout();
    }

    /**
     * The listener is applied to each step during the rebuild; passing null leaves any listener
     * already on the steps in place, because null is never set on them.
     */
    public void setTouchListenerSteps(OnTouchListener touchlistener){
        this.touchlistener = touchlistener;
        initLayout();
    }

    /**
     * Rebuilds the row from scratch. Each step after the first is preceded by a weight-1 line, so
     * n steps give 2n - 1 children, and the lines share the width left over by the wrap-content
     * steps. For 4 steps with actual_step 2 the row is: step 0 completed, white line, step 1
     * completed, white line, step 2 activated, transparent line, step 3 deactivated.
     */
    public void initLayout(){
            removeAllViews();
            for(int i=0; i<steps_array.size(); i++){
                Log.i("LAYOUTIMAGE",i+"");
                if(actual_step>i){
                     final int finalI = i;
                     steps_array.get(i).setOnClickListener(new OnClickListener() {
                         @Override
                         public void onClick(View v) {
                             // The listener runs before setActualStep, so getActualStep inside it
                             // still returns the old step; the rebuild then makes the tapped step
                             // the activated one.
                             if(finalI<actual_step) {
                                 if(listener_steps!=null)
                                    listener_steps.onStepClick(finalI);
                                 setActualStep(finalI);
                             }
                         }
                     });
                    if(touchlistener!=null) {
                        steps_array.get(i).setOnTouchListener(touchlistener);
                    }
                    steps_array.get(i).setStatus(StepView.StepStatus.COMPLETED);
                    FrameLayout line = new FrameLayout(getContext());
                    LayoutParams params_layout = new LayoutParams(0,height_line);
                    params_layout.weight = 1;
                    params_layout.gravity= Gravity.CENTER;
                    line.setLayoutParams(params_layout);
                    line.setBackgroundColor(Color.WHITE);
                    if(i!=0)
                        addView(line);
                    addView(steps_array.get(i));
                }else if(actual_step==i){
                    final int finalI = i;
                    steps_array.get(i).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // finalI equals actual_step when this handler is built, and every
                            // setActualStep rebuilds the handlers, so tapping the current step
                            // does nothing.
                            if(finalI<actual_step) {
                                if(listener_steps!=null)
                                    listener_steps.onStepClick(finalI);
                                setActualStep(finalI);
                            }
                        }
                    });
                    if(touchlistener!=null) {
                        steps_array.get(i).setOnTouchListener(touchlistener);
                    }
                    steps_array.get(i).setStatus(StepView.StepStatus.ACTIVATED);
                    FrameLayout line = new FrameLayout(getContext());
                    LayoutParams params_layout = new LayoutParams(0,height_line);
                    params_layout.weight = 1;
                    params_layout.gravity=Gravity.CENTER;
                    line.setLayoutParams(params_layout);
                    line.setBackgroundColor(Color.WHITE);
                    if(i!=0)
                        addView(line);
                    addView(steps_array.get(i));
                }else{
                    final int finalI = i;
                    steps_array.get(i).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Here finalI is above actual_step, so the tap is ignored in the same
                            // way.
                            if(finalI<actual_step) {
                                if(listener_steps!=null)
                                    listener_steps.onStepClick(finalI);
                                setActualStep(finalI);
                            }
                        }
                    });
                    if(touchlistener!=null) {
                        steps_array.get(i).setOnTouchListener(touchlistener);
                    }
                    steps_array.get(i).setStatus(StepView.StepStatus.DEACTIVATED);
                    FrameLayout line = new FrameLayout(getContext());
                    LayoutParams params_layout = new LayoutParams(0,height_line);
                    params_layout.weight = 1;
                    params_layout.gravity= Gravity.CENTER;
                    line.setLayoutParams(params_layout);
                    // Lines leading into steps past actual_step are transparent, so only the path
                    // up to the current step is drawn.
                    line.setBackgroundColor(Color.TRANSPARENT);
                    if(i!=0)
                        addView(line);
                    addView(steps_array.get(i));
                }
        }
        invalidate();
    }

    /**
     * Icon for one step; every setter picks the drawable again from status and final_step.
     */
    public static class StepView extends ImageView{
        public enum StepStatus{
            DEACTIVATED,ACTIVATED,COMPLETED
        }

        StepStatus status = StepStatus.DEACTIVATED;


        public StepView(Context context) {
            super(context);
            initLayout();
        }

        public StepView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initLayout();
        }

        public StepView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            initLayout();
        }

        public void setStatus(StepStatus status){
            this.status = status;
            initLayout();
        }

        private boolean final_step = false;
        public void setFinalStep(boolean final_step){
            this.final_step=final_step;
            initLayout();
        }
        private void initLayout(){
           // Adjusting the bounds keeps the image's aspect ratio, so with the row's match-parent
           // height the step's width follows that height.
           setAdjustViewBounds(true);
           if(final_step)
            setScaleType(ScaleType.FIT_CENTER);
           else
            setScaleType(ScaleType.FIT_CENTER);
            switch (status){
                case ACTIVATED:
                    if(final_step)
                        setImageResource(R.drawable.final_step_activated);
                    else
                        setImageResource(R.drawable.step_activated);
                    break;
                case DEACTIVATED:
                    if(final_step)
                        setImageResource(R.drawable.final_step_deactivated);
                    else
                        setImageResource(R.drawable.step_deactivated);
                    break;
                // A completed final step reuses the final activated image, so it looks the same in
                // both states.
                case COMPLETED:
                    if(final_step)
                        setImageResource(R.drawable.final_step_activated);
                    else
                        setImageResource(R.drawable.step_completed);
                    break;
            }
        }
    }
}
