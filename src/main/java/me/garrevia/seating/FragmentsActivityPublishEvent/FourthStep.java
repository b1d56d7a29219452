/*
 * Fills a read-only preview of an event being published: hashtags, title, price, time remaining,
 * capacity, description, start date and a swipeable photo gallery. setEvent must be called before
 * the view is created, because onCreateView reads the event without a null check. The gallery list
 * must also be set beforehand, since the pager adapter takes whatever list the field holds at that
 * moment. With a currency object the price text is written more than once, the symbol fetched in
 * the background giving the final text; without one a fixed euro prefix is used.
 */
package me.garrevia.seating.FragmentsActivityPublishEvent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import me.garrevia.seating.ObjectsParse.Currency;
import me.garrevia.seating.ObjectsParse.Event;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

import org.json.JSONException;

public class FourthStep extends Fragment {

    /**
     * Event shown in the preview; it must be set before onCreateView runs.
     */
    private Event event;
    /**
     * Photos for the pager; it starts empty, so without a setter call the gallery has no pages.
     */
    ArrayList<ParseFile> array_gallery_event=new ArrayList<>();
    /**
     * Root view kept in a field so the asynchronous currency callback can reach the price TextView
     * after onCreateView returns.
     */
    View v;

    public FourthStep() {
        // Required empty public constructor
    }


    public void setEvent(Event event) {
        this.event = event;
    }

    public ArrayList<ParseFile> getArray_gallery_event() {
        return array_gallery_event;
    }

    public void setArray_gallery_event(ArrayList<ParseFile> array_gallery_event) {
        this.array_gallery_event = array_gallery_event;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v=inflater.inflate(R.layout.publish_event_fourth_step_fragment,container,false);
        Utils.setAllFontForLayout(Utils.getFont1Regular(),(ViewGroup)v);


        TextView hashtags=(TextView) v.findViewById(R.id.publish_event_fourth_step_hashtags);
        // Each tag gets a "#" and a trailing space, so tags ["food","wine"] give "#food #wine ". A
        // tag that fails to read is skipped and the others still appear.
        String hashtagsString="";
        if (event.getHashTags()!=null){
            for (int i=0;i<event.getHashTags().length();i++){
                try {
                    Log.d("HASHTAGS"+i,""+event.getHashTags().getString(i) );
                    hashtagsString+="#"+event.getHashTags().getString(i)+" ";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }




        hashtags.setText(hashtagsString);

        Log.i("title","title: "+event.getTitleParse());

        // A null title clears the text instead of leaving the layout's default.
        if (event.getTitleParse()!=null){
            ((TextView) v.findViewById(R.id.publish_event_fourth_step_title)).setText(event.getTitleParse().toUpperCase());
        }else{
            ((TextView) v.findViewById(R.id.publish_event_fourth_step_title)).setText("");
        }


        if (event.getCurrency()!=null){

            final Number event_price=event.getPrice();

            if (event_price!=null){


                // Loads the currency object only if it is not loaded yet. On success the text
                // becomes the symbol, a space and the price to two decimals. The format follows
                // the default locale, so 12.5 can come out as "12,50", and the comma is replaced
                // to give "12.50". On error the earlier text stays.
                event.getCurrency().fetchIfNeededInBackground(new GetCallback<Currency>() {
                    @Override
                    public void done(Currency object, ParseException e) {
                        if (e!=null){
                            e.printStackTrace();
                        }else{

                            ((TextView) v.findViewById(R.id.publish_event_fourth_step_price)).setText(object.getSymbol()+" "+String.format("%.2f",event_price.floatValue()).replace(",","."));

                        }
                    }
                });



            }else{
                ((TextView) v.findViewById(R.id.publish_event_fourth_step_price)).setText("");
            }


        } else {

            // Without a currency object the euro sign is a fixed prefix, so 7 gives "€ 7.00". A
            // null price sets nothing here; the block below clears the field.
            final Number event_price=event.getPrice();

            if (event_price!=null) {

                ((TextView) v.findViewById(R.id.publish_event_fourth_step_price)).setText("€ " + String.format("%.2f", event_price.floatValue()).replace(",","."));
            }

        }


        // With a currency, this shows the price until its symbol is fetched. It uses the default
        // locale's currency and separators: 12.5 in a US locale gives "$12.50".
        if (event.getPrice()!=null && event.getCurrency()!=null){
            NumberFormat formatter = NumberFormat.getCurrencyInstance();
            String moneyString = formatter.format(event.getPrice());
            ((TextView) v.findViewById(R.id.publish_event_fourth_step_price)).setText(moneyString);
        }else if (event.getPrice()==null){
            ((TextView) v.findViewById(R.id.publish_event_fourth_step_price)).setText("");
        }

        final TextView hour_remaining=(TextView) v.findViewById(R.id.publish_event_fourth_step_hour_remaining);
        final TextView minute_remaining=(TextView) v.findViewById(R.id.publish_event_fourth_step_minute_remaining);
        TextView hour_remaining_text=(TextView) v.findViewById(R.id.publish_event_fourth_step_hour_remaining_text);
        TextView minute_remaining_text=(TextView) v.findViewById(R.id.publish_event_fourth_step_minute_remaining_text);
        final TextView persons=(TextView) v.findViewById(R.id.publish_event_fourth_step_persons);
        final TextView max_persons=(TextView) v.findViewById(R.id.publish_event_fourth_step_max_persons);

        // Any exception from the time-remaining helper is swallowed, so the remaining fields are
        // still filled.
        try{
            Utils.setTimeRemainingText(getContext(),hour_remaining_text,minute_remaining_text,hour_remaining,minute_remaining,event.getStartTime());
        }catch(Exception e){

        }

        if (event.getMaxPersons()!=null){
            // intValue drops any fraction, so 8.0 shows as "8".
            max_persons.setText(""+event.getMaxPersons().intValue());
        }


        if (event.getDescription()!=null){
            ((TextView) v.findViewById(R.id.publish_event_fourth_step_description)).setText(event.getDescription());
        }


        if(event.getStartTime()!=null){

            SimpleDateFormat month_date = new SimpleDateFormat("MMM dd",Locale.getDefault());
            // This format takes no locale argument and uses the 12-hour clock. In an English
            // locale 18:30 becomes "06:30 PM", is lowercased to "06:30 pm", and is joined after
            // the month text such as "Mar 05" with the R.string.at text in between.
            SimpleDateFormat hour_date = new SimpleDateFormat("hh:mm aa");
            String hour_string=hour_date.format(event.getStartTime());
            String month_name = month_date.format(event.getStartTime());
            ((TextView)v.findViewById(R.id.publish_event_fourth_step_date)).setText(month_name+" "+getResources().getString(R.string.at)+" "+hour_string.toLowerCase());


        }else{

            Log.e("STARTTIME","START TIME NULL");
        }


            // The pager and its indicator share one try, so a failure in either only logs and the
            // view is still returned.
            try{

                ((ViewPager) v.findViewById(R.id.publish_event_fourth_step_photo_collection)).setAdapter(new AdapterPhotosEvent(getContext(), array_gallery_event));
                CirclePageIndicator indicator = (CirclePageIndicator) v.findViewById(R.id.publish_event_fourth_step_photo_indicator);
                indicator.setViewPager((ViewPager)v.findViewById(R.id.publish_event_fourth_step_photo_collection));


            }catch(Exception e){
                e.printStackTrace();
            }



        return v;
    }


    /**
     * Pager adapter whose pages are ImageViews built from the bytes of each ParseFile; the page
     * object it hands back is the view itself.
     */
    private class AdapterPhotosEvent extends PagerAdapter {

        Context mContext;
        ArrayList<ParseFile> photos_event;
        LayoutInflater mLayoutInflater;

        public AdapterPhotosEvent(Context context,ArrayList<ParseFile> photos_event){
            this.mContext=context;
            this.photos_event=photos_event;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return photos_event.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the same ImageView it adds
            // to the container.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageView imageView = new ImageView(getContext());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            try {

                // getData returns the file's bytes on the calling thread, so decoding happens as
                // each page is created. The decoded bitmap then goes through
                // Utils.getResizedBitmap with 400 before it is shown.
                Bitmap bitmapImageEvent = Utils.getResizedBitmap(BitmapFactory.decodeByteArray(photos_event.get(position).getData(), 0, photos_event.get(position).getData().length), 400);
                imageView.setImageBitmap(bitmapImageEvent);
                container.addView(imageView);

            } catch (com.parse.ParseException e) {
                e.printStackTrace();
            }

            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            try{
                // Removal errors are ignored, for example when the cast fails or the view is not
                // in the container.
                container.removeView((ImageView) object);
            }catch (Exception e){

            }

        }
    }

}
