/*
 * Draws a rating as a row of equal-width star images and rebuilds every child whenever the rating
 * or the inverse flag changes. A rating between minRate and maxRate gives full, half and empty
 * stars; anything else, including the starting 0, gives all empty stars.
 */
package me.garrevia.seating.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import me.garrevia.seating.R;

public class RatingbarCustom extends LinearLayout {

    /**
     * Together these fix the slot count at maxRate - minRate + 1, which is five with these values.
     */
    float maxRate = 5;
    float minRate = 1;
    float rate = (float)0.0;
    boolean primary_color = false;
    private Boolean inverse = false;
    public RatingbarCustom(Context context) {
        super(context);
        init();
    }

    public RatingbarCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RatingbarCustom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setRating(float rate){
        this.rate=rate;
        init();
    }

    /**
     * Unlike the other setters this does not call init, so the colour shows only on the next
     * setRating or setInverseColor.
     */
    public void setPrimary_color(boolean color){
        primary_color=color;
    }

    public void init(){
        // Clearing first keeps repeated calls from stacking extra stars.
        removeAllViews();
        if(rate<=maxRate && rate>=minRate) {
            // Slots run from 5 down to 1 and are added in that order, so the first child stands
            // for 5. For rate 3.5, slot 5 is empty, slot 4 is half (3 < 3.5) and slots 3, 2 and 1
            // are full.
            for (float i = maxRate; i >= minRate; i--) {
                ImageView image = new ImageView(getContext());
                LayoutParams param = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                param.weight = 1;
                image.setLayoutParams(param);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                if (rate >= i) {
                    // For full stars inverse takes precedence over primary_color; for half stars
                    // primary_color takes precedence; empty stars ignore primary_color.
                    if (inverse) {
                        image.setImageResource(R.drawable.rating_full_inverse);
                    } else {
                        if (primary_color) {
                            image.setImageResource(R.drawable.rating_full_primary);
                        } else {
                            image.setImageResource(R.drawable.rating_full);
                        }
                    }
                } else {
                    if ((i - 1) < rate) {
                        if(primary_color) {
                            image.setImageResource(R.drawable.rating_half_primary);
                        }else{
                            if (inverse) {
                                image.setImageResource(R.drawable.rating_half_inverse);
                            } else {
                                image.setImageResource(R.drawable.rating_half);
                            }
                        }
                    } else {
                        if(inverse){
                            image.setImageResource(R.drawable.rating_full_fill_inverse);
                        }else {
                            image.setImageResource(R.drawable.rating_full_fill);
                        }
                    }
                }
                addView(image);
            }
        }else{
            // An out-of-range rating draws maxRate empty stars, five here.
            for (float i = maxRate; i >= 1; i--) {
                ImageView image = new ImageView(getContext());
                LayoutParams param = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                param.weight = 1;
                image.setLayoutParams(param);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                if(inverse){
                    image.setImageResource(R.drawable.rating_full_fill_inverse);
                }else {
                    image.setImageResource(R.drawable.rating_full_fill);
                }
                addView(image);
            }
        }
    }

    public void setInverseColor(Boolean inverse) {
        this.inverse = inverse;
        init();
    }
}
