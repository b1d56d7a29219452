/*
 * Shows a single drawable with pinch-zoom provided by PhotoViewAttacher. The caller must call
 * setdrawableImage before starting the activity, because the image is passed through a static
 * field and not the Intent; if none is set, onCreate finishes at once. finish clears the field so
 * it no longer holds the drawable once the viewer closes.
 */
package me.garrevia.seating.Activities;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewActivity extends Activity {

    PhotoViewAttacher mAttacher;
    ImageView mImageView;
    /**
     * Static so it can be set before the activity exists; all instances share it.
     */
    private static Drawable imageDrawable = null;

    public static void setdrawableImage(Drawable drawableimage){
        imageDrawable = drawableimage;
    }

    @Override
    public void finish(){
        super.finish();
        overridePendingTransition(0, android.R.anim.fade_out);
        imageDrawable = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.isTablet(this);
        setContentView(R.layout.imageview_activity);

        findViewById(R.id.imageview_activity_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageViewActivity.this.finish();
            }
        });

        mImageView = (ImageView)findViewById(R.id.imageview_activity_image);
        if(imageDrawable!=null)
            mImageView.setImageDrawable(imageDrawable);
        else
            finish();
        mAttacher= new PhotoViewAttacher(mImageView);
    }
}
