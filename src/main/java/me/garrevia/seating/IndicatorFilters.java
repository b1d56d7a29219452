/*
 * A strip of icon children, one per FILTERS value in declaration order, child 0 for POSITION
 * through child 4 for ALLERGENS, showing which filters are selected and which page is current.
 * addFilter and removeFilter change the selected list and repaint through refreshFilters, which
 * greys and half-fades every icon, restores selected icons and then highlights the current one.
 * Clicks, wired in onAttachedToWindow, expand the sliding panel first and switch the pager once it
 * is expanded. setDrawer must be called before clicks do anything, and setPager before a click on
 * an expanded panel.
 */
package me.garrevia.seating;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;

public class IndicatorFilters extends LinearLayout {
    /**
     * Selected filters in insertion order; addFilter keeps duplicates out.
     */
    private ArrayList<FILTERS> array_filters_selected = new ArrayList<>();
    private ViewPager pager;
    private SlidingUpPanelLayout drawer;
    /**
     * Index of the current icon, set by clicks and refreshFilters and reused when addFilter or
     * removeFilter repaint.
     */
    int position = 0;
    /**
     * Declaration order matches the child index each value lights up in resetPosition and
     * refreshFilters.
     */
    public enum FILTERS{
        POSITION,
        DATE,
        CATEGORY,
        PRICE,
        ALLERGENS
    }
    public IndicatorFilters(Context context) {
        super(context);
    }

    public IndicatorFilters(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndicatorFilters(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public void setPager(ViewPager pager){
        this.pager = pager;
    }
    public void setDrawer(SlidingUpPanelLayout drawer){this.drawer=drawer;}
    /**
     * The current icon gets the given background and a white tint; any other unselected icon is
     * turned greyscale, and a selected one is left as it is.
     */
    public static void setColorOverlayAndBackground(ImageView v, int background_selected,boolean selected,boolean actual_position){
        int highlightColor = Color.parseColor("#ffffff");
        PorterDuffColorFilter colorFilterWhite = new PorterDuffColorFilter(highlightColor, PorterDuff.Mode.SRC_ATOP);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrixColorFilter no_sat = new ColorMatrixColorFilter(matrix);
        if(actual_position) {
            v.setBackgroundColor(background_selected);
            v.setColorFilter(colorFilterWhite);
        }else {
            if(!selected) {
                v.setColorFilter(no_sat);
            }
        }
    }
    /**
     * The old filter is cleared first so no earlier tint remains; SRC_ATOP paints the grey only
     * over the icon's opaque pixels, keeping its shape.
     */
    public static void setSaturation(ImageView v,boolean colored){
        v.setColorFilter(null);
        if(!colored){
            int greyColor = Color.parseColor("#aaaaaa");
            PorterDuffColorFilter colorFilterGrey = new PorterDuffColorFilter(greyColor, PorterDuff.Mode.SRC_ATOP);
            v.setColorFilter(colorFilterGrey);
        }
    }

    /**
     * Enum values are singletons, so the identity check finds a match reliably.
     */
    public Boolean isInFilters(FILTERS filter_selected){
        Boolean b = false;
        for(int i = 0;i<array_filters_selected.size();i++){
            if(filter_selected == array_filters_selected.get(i)){b=true;break;}
        }
        return b;
    }
    /**
     * Adding a filter already present changes nothing and skips the repaint.
     */
    public void addFilter(FILTERS filter){
        Boolean isInserted = false;
        for(int i = 0;i<array_filters_selected.size();i++){
            if(array_filters_selected.get(i)==filter){isInserted = true;}
        }
        if(!isInserted) {
            array_filters_selected.add(filter);
            refreshFilters(position);
        }
    }
    public void removeFilter(FILTERS filter){
        for(int i = 0;i<array_filters_selected.size();i++){
            if(array_filters_selected.get(i)==filter) {array_filters_selected.remove(i);}
        }
        // Repaints with the stored position even when the filter was absent.
        refreshFilters(position);
    }
    public ArrayList<FILTERS> getFilters(){
        Log.d("FILTERS",""+array_filters_selected.size());
        return array_filters_selected;
    }
    public int getPosition(){
        return position;
    }
    /**
     * Paints selection state without highlighting any current icon; each child must be an
     * ImageView or the casts throw.
     */
    public void resetPosition(){
        for(int i = 0;i<getChildCount();i++) {
            setSaturation((ImageView) getChildAt(i), false);
            ((ImageView) getChildAt(i)).setAlpha(0.5f);
            ((ImageView) getChildAt(i)).setBackgroundColor(Color.TRANSPARENT);
        }
        for(int i = 0;i<array_filters_selected.size();i++){
            switch (array_filters_selected.get(i)){
                case POSITION:setSaturation((ImageView) getChildAt(0), true);((ImageView) getChildAt(0)).setAlpha(1.0f);break;
                case DATE:setSaturation((ImageView) getChildAt(1), true);((ImageView) getChildAt(1)).setAlpha(1.0f);break;
                case CATEGORY:setSaturation((ImageView) getChildAt(2), true);((ImageView) getChildAt(2)).setAlpha(1.0f);break;
                case PRICE:setSaturation((ImageView) getChildAt(3), true);((ImageView) getChildAt(3)).setAlpha(1.0f);break;
                case ALLERGENS:setSaturation((ImageView) getChildAt(4), true);((ImageView) getChildAt(4)).setAlpha(1.0f);break;
            }
        }
    }
    /**
     * For selected [DATE] and actual_position 3, icon 1 shows full color, icon 3 gets the white
     * tint on the primary_color_gradient background, and the rest are grey at half opacity.
     */
    public void refreshFilters(int actual_position){
        position = actual_position;
        for(int i = 0;i<array_filters_selected.size();i++){
            Log.i("FILTERS",""+array_filters_selected.get(i).toString());
        }
        for(int i = 0;i<getChildCount();i++) {
            setSaturation((ImageView) getChildAt(i), false);
            ((ImageView) getChildAt(i)).setAlpha(0.5f);
            ((ImageView) getChildAt(i)).setBackgroundColor(Color.TRANSPARENT);
        }
        for(int i = 0;i<array_filters_selected.size();i++){
            switch (array_filters_selected.get(i)){
                case POSITION:setSaturation((ImageView) getChildAt(0), true);((ImageView) getChildAt(0)).setAlpha(1.0f);break;
                case DATE:setSaturation((ImageView) getChildAt(1), true);((ImageView) getChildAt(1)).setAlpha(1.0f);break;
                case CATEGORY:setSaturation((ImageView) getChildAt(2), true);((ImageView) getChildAt(2)).setAlpha(1.0f);break;
                case PRICE:setSaturation((ImageView) getChildAt(3), true);((ImageView) getChildAt(3)).setAlpha(1.0f);break;
                case ALLERGENS:setSaturation((ImageView) getChildAt(4), true);((ImageView) getChildAt(4)).setAlpha(1.0f);break;
            }
        }
        int highlightColor = Color.parseColor("#ffffff");
        PorterDuffColorFilter colorFilterWhite = new PorterDuffColorFilter(highlightColor, PorterDuff.Mode.SRC_ATOP);
        ((ImageView) getChildAt(actual_position)).setAlpha(1.0f);
        ((ImageView) getChildAt(actual_position)).setColorFilter(colorFilterWhite);
        ((ImageView) getChildAt(actual_position)).setBackgroundColor(getResources().getColor(R.color.primary_color_gradient));
    }
    @Override
    protected void onAttachedToWindow(){
        super.onAttachedToWindow();
        for(int i = 0;i<getChildCount();i++) {
            final int finalI = i;
            setSaturation((ImageView) getChildAt(i), false);
            ((ImageView) getChildAt(i)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(drawer!=null) {
                        if(drawer.getPanelState()!= SlidingUpPanelLayout.PanelState.EXPANDED) {
                            position = finalI;
                            drawer.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                        }else{
                            position = finalI;
                            pager.setCurrentItem(finalI);
                        }
                    }
                }
            });
        }
        // Initial paint once the children exist, with no current icon highlighted.
        resetPosition();
    }
}
