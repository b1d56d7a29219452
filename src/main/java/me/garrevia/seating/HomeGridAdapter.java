/*
 * Binds a list of Event objects to grid cells, one cell per event. getView inflates a cell or
 * reuses one, keeping its child views in a Recycler holder stored as the view's tag. It then
 * switches between the time-remaining panel and the sold-out panel, and runs a Runnable inline
 * that loads the cover and avatar with Glide, storing each loaded drawable back on the Event so
 * later binds skip the request. The same Runnable fills in date, title, price, city, distance,
 * seats, rating and author name, and fonts are applied last. The price arrives later from a Parse
 * fetch of the event's currency, guarded by the price view's tag; BitmapWorkerTask loads a 400x400
 * cover bitmap off the UI thread.
 */
package me.garrevia.seating;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.makeramen.roundedimageview.RoundedImageView;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import me.grantland.widget.AutofitTextView;
import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.CustomViews.RatingbarCustom;
import me.garrevia.seating.ObjectsParse.Currency;
import me.garrevia.seating.ObjectsParse.Event;
import me.garrevia.seating.ObjectsParse.UserExtended;

public class HomeGridAdapter extends ArrayAdapter<Event> {
    /**
     * The constructor assigns the same list it hands to super, so getCount and getItem read one
     * list and changes to it show in both.
     */
    ArrayList<Event> events = new ArrayList<>();
    private LruCache<String, Bitmap> mMemoryCache;
    public HomeGridAdapter(Context context, ArrayList<Event> events) {
        super(context, 0, events);
        this.events = events;
        // Heap limit in kilobytes: a 256 MB heap gives 262144 here, so cacheSize becomes 32768.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        // LruCache evicts least recently used entries once the summed sizeOf weights of its
        // entries exceed the capacity given here.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }
    @Override
    public int getCount() {
        return events.size();
    }
    /**
     * Holds a cell's child views so a reused cell needs no fresh findViewById lookups; one holder
     * lives in each cell's tag.
     */
    public static class Recycler {
        RoundedImageView avatar;
        ImageView photoEv;
        ProgressBar progressPhoto;
        AutofitTextView username;
        TextView minutes,hours,title,date,distance,rate,address,max_persons,persons,price;
        RatingbarCustom ratingBar;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);;
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int x = size.x;

        Recycler holder ;
        // A null convertView means there is no cell to recycle; inflating with attachToRoot false
        // leaves attaching to the grid itself.
        if (convertView == null) {
            // If there's no view to re-use, inflate a brand new view for row
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_grid_home, parent, false);
            holder = new Recycler();
            holder.avatar = (RoundedImageView) convertView.findViewById(R.id.item_grid_home_user_image);
            holder.photoEv = (ImageView) convertView.findViewById(R.id.item_grid_home_image);
            holder.username = (AutofitTextView) convertView.findViewById(R.id.item_grid_home_author_name);
            holder.persons = (TextView) convertView.findViewById(R.id.item_grid_home_persons);
            holder.max_persons = (TextView) convertView.findViewById(R.id.item_grid_home_max_persons);
            holder.distance = (TextView) convertView.findViewById(R.id.item_grid_home_distance);
            holder.address = (TextView) convertView.findViewById(R.id.item_grid_home_location);
            holder.rate = (TextView) convertView.findViewById(R.id.item_grid_home_rating_text);
            holder.ratingBar = (RatingbarCustom) convertView.findViewById(R.id.item_grid_home_rating);
            holder.price = (TextView) convertView.findViewById(R.id.item_grid_home_price);
            holder.date = (TextView) convertView.findViewById(R.id.item_grid_home_start_time);
            holder.minutes = (TextView) convertView.findViewById(R.id.item_grid_home_minute_remaining);
            holder.hours = (TextView) convertView.findViewById(R.id.item_grid_home_hour_remaining);
            holder.title = (TextView) convertView.findViewById(R.id.item_grid_home_title);
            holder.progressPhoto = (ProgressBar) convertView.findViewById(R.id.item_grid_home_progress_image);
            // Storing the holder as the tag lets the else branch recover it when this view comes
            // back as convertView.
            convertView.setTag(holder);
        } else {
            holder = (Recycler) convertView.getTag();
        }
        // These two labels are not in the holder, so they are looked up on every bind and passed
        // to Utils.setTimeRemainingText below.
        TextView hour_text = (TextView) convertView.findViewById(R.id.item_grid_home_hour_remaining_text);
        TextView minute_text = (TextView) convertView.findViewById(R.id.item_grid_home_minute_remaining_text);
        final Event event = getItem(position);
        // Both panels are reset first because a recycled cell may still show sold-out from an
        // earlier event; with 20 of 20 persons the sold-out panel shows, with 19 of 20, or either
        // count null, the remaining panel stays.
        convertView.findViewById(R.id.item_grid_home_remaining_container).setVisibility(View.VISIBLE);
        convertView.findViewById(R.id.item_grid_home_soldout).setVisibility(View.GONE);
        if(event.getPersonsVAR()!=null && event.getMaxPersonsVAR()!=null){
            if(event.getPersonsVAR().intValue() >= event.getMaxPersonsVAR().intValue()){
                convertView.findViewById(R.id.item_grid_home_remaining_container).setVisibility(View.GONE);
                convertView.findViewById(R.id.item_grid_home_soldout).setVisibility(View.VISIBLE);
            }
        }
        // A final copy of the holder so the anonymous Runnable and Glide listeners can capture it.
        final Recycler hold = holder;
        // The Runnable is run directly on the calling thread, so all binding below completes
        // before fonts are set and the view is returned.
        Runnable myRunnable = new Runnable() {
            public void run() {
                android.os.Process.setThreadPriority(-1);
                try {
                    // Cancel the previous event's load and clear the old image so a recycled row
                    // never shows the previous event's cover.
                    Glide.clear(hold.photoEv);
                    hold.photoEv.setImageBitmap(null);
                    // A non-null drawable here is one kept from an earlier successful load of this
                    // event, shown without a new request.
                    if(event.getImageGlide()==null) {
                        if (event.getCover()!=null) {
                            // Fallback size used when Utils.getWidthScreen throws, for example a
                            // ClassCastException when the context is not an Activity.
                            int width_screen = 400;
                            try {
                                width_screen = Utils.getWidthScreen((Activity) getContext());
                            }catch (Exception e){}
                            // Requests the original cover scaled to a square of the screen width,
                            // cross-fading over 200 ms and caching on disk; both listener methods
                            // return false so Glide still sets the result into the view itself.
                            Glide.with(getContext()).load(event.getCover().getOriginal().getUrl()).crossFade(200).override(width_screen,width_screen).diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    // The spinner is hidden on failure as well as on success.
                                    hold.progressPhoto.setVisibility(View.GONE);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    // Keeping the drawable on the event lets the next bind of this
                                    // event take the setImageDrawable branch.
                                    event.setImageGlide(resource);
                                    hold.progressPhoto.setVisibility(View.GONE);
                                    return false;
                                }
                            }).into(hold.photoEv);
                        }else{
                            // Without a cover the spinner is hidden and the cleared image stays
                            // empty.
                            hold.progressPhoto.setVisibility(View.GONE);
                        }
                    }else{
                        hold.photoEv.setImageDrawable(event.getImageGlide());
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Same clearing as for the cover, so a reused cell never keeps another author's
                // avatar.
                Glide.clear(hold.avatar);
                hold.avatar.setImageBitmap(null);
                if(event.getAvatarGlide()==null) {
                    UserExtended userFetched = event.getAuthor();
                    try {
                        if (userFetched.getAvatar() != null) {
                            // The avatar is cropped to a circle using Glide's shared bitmap pool
                            // at 200x200; a null author throws inside this try and is printed,
                            // leaving the avatar empty.
                            Glide.with(getContext()).load(userFetched.getAvatar().getUrl()).crossFade(200).bitmapTransform(new CropCircleTransformation(Glide.get(getContext()).getBitmapPool())).diskCacheStrategy(DiskCacheStrategy.ALL).override(200, 200).centerCrop().listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    // Kept on the event like the cover, for reuse on the next
                                    // bind.
                                    event.setAvatarGlide(resource);
                                    return false;
                                }
                            }).into(hold.avatar);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    hold.avatar.setImageDrawable(event.getAvatarGlide());
                }
                try {
                    Date startTime = event.getStartTimeVAR();
                    if(startTime!=null) {
                        // For a start of 18:05 on 7 March this yields "Mar 07", the R.string.at
                        // word, then "06:05 pm" after lowercasing.
                        SimpleDateFormat month_date = new SimpleDateFormat("MMM dd", Locale.getDefault());
                        SimpleDateFormat hour_date = new SimpleDateFormat("hh:mm aa");
                        String hour_string = hour_date.format(startTime);
                        String month_name = month_date.format(startTime);
                        hold.date.setText(month_name + " " + getContext().getResources().getString(R.string.at) + " " + hour_string.toLowerCase());
                    }else{
                        Log.e("STARTTIME","START TIME NULL");
                    }
                    String eventTitle = event.getTitleVAR();
                    if(eventTitle!=null) {
                        // Titles are shown uppercase; a null title clears the view.
                        hold.title.setText(eventTitle.toUpperCase());
                    }else{
                        hold.title.setText("");
                    }
                    Currency currency = event.getCurrencyVAR();
                    // The row's price is cleared and marked with the event it now shows.
                    hold.price.setText("");
                    hold.price.setTag(event);
                    if(currency!=null) {
                        // The price is set from the callback only when the fetch succeeds, the
                        // price is non-null and the row still shows this event. Otherwise the
                        // price stays empty. For example, 12.5 formats as "12.50", and a decimal
                        // comma such as "12,50" becomes "12.50".
                        currency.fetchIfNeededInBackground(new GetCallback<Currency>() {
                            @Override
                            public void done(Currency currency, ParseException e) {
                                try {
                                    if (e != null) {
                                        e.printStackTrace();
                                    } else if (hold.price.getTag() == event) {
                                        Number eventPrice = event.getPriceVAR();
                                        if (eventPrice!=null) {
                                            hold.price.setText(currency.getSymbol() + " " + String.format("%.2f", eventPrice.floatValue()).replace(",", "."));
                                        }
                                    }
                                } catch (Exception ex) {
                                }
                            }
                        });
                    }
                    String eventAddress;
                    try {
                        // Capitalizes only the first letter, so "mADRID" becomes "Madrid"; an
                        // empty city makes substring throw and the catch falls back to "", and a
                        // null city falls back to null and clears the view.
                        eventAddress = event.getCityVAR().substring(0, 1).toUpperCase() + event.getCityVAR().substring(1).toLowerCase();
                    }catch (Exception e){
                        eventAddress = event.getCityVAR();
                    }
                    if(eventAddress!=null) {
                        hold.address.setText(eventAddress);
                    }else{
                        hold.address.setText("");
                    }
                    ParseGeoPoint eventGeoLocation = event.getGeolocationVAR();
                    if(eventGeoLocation!=null && Home.currentLocation!=null) {
                        // Distance to the current location kept in Home.currentLocation, truncated
                        // by the int cast, so 12.9 km shows "12 Km"; a missing point on either
                        // side shows "-- Km".
                        hold.distance.setText((int) eventGeoLocation.distanceInKilometersTo(new ParseGeoPoint(Home.currentLocation.getLatitude(), Home.currentLocation.getLongitude())) + " Km");
                    }else{
                        hold.distance.setText("-- Km");
                    }
                    try {
                        // startTime may be null here; any exception from the helper is swallowed
                        // so the rest of the cell still binds.
                        Utils.setTimeRemainingText(getContext(), hour_text, minute_text, hold.hours, hold.minutes, startTime);
                    }catch (Exception e){}

                    Number eventPersons = event.getPersonsVAR();
                    if(eventPersons!=null) {
                        // Shown as a whole number; null shows "-".
                        hold.persons.setText(eventPersons.intValue() + "");
                    }else{
                        hold.persons.setText("-");
                    }
                    Number eventMaxPersons = event.getMaxPersonsVAR();
                    if(eventMaxPersons!=null) {
                        hold.max_persons.setText(eventMaxPersons.intValue() + "");
                    }
                    // A rating of 3.76 shows "3.8" on the label; replacing commas turns a locale's
                    // "3,8" into "3.8", and a null average shows an empty bar and "-.-".
                    Number eventRateAVG = event.getAuthor().getHosterRateAVG();
                    if(eventRateAVG!=null) {
                        hold.ratingBar.setRating(eventRateAVG.floatValue());
                        hold.rate.setText(String.format("%.1f", eventRateAVG.floatValue()).replace(",", "."));
                    }else{
                        hold.ratingBar.setRating(0.0f);
                        hold.rate.setText("-.-");
                    }
                    String authorFirstName = event.getAuthor().getFirstNameVAR();
                    String authorLastName = event.getAuthor().getLastNameVAR();
                    if(authorFirstName != null && authorLastName != null) {
                        // Shows first name plus last initial, "Ana" and "Lopez" giving "Ana L.";
                        // an empty last name makes charAt throw, and the outer catch prints it.
                        hold.username.setText(authorFirstName.toString() + " " + authorLastName.toString().charAt(0) + ".");
                    }else{
                        hold.username.setText("");
                    }
                }catch (Exception e){e.printStackTrace();}
            }
        };
        myRunnable.run();
        // Fonts are applied after binding: every child of the bottom container gets the regular
        // font, then specific views are set, with the rating label in the light font.
        Utils.setAllFontForLayout(Utils.getFont1Regular(),(ViewGroup)convertView.findViewById(R.id.item_grid_home_container_bottom));
        holder.username.setTypeface(Utils.getFont1Regular());
        holder.distance.setTypeface(Utils.getFont1Regular());
        holder.address.setTypeface(Utils.getFont1Regular());
        holder.rate.setTypeface(Utils.getFont1Light());
        holder.title.setTypeface(Utils.getFont1Regular());
        holder.price.setTypeface(Utils.getFont1Regular());
        return convertView;
    }

    /**
     * Fetches an event's cover as a 400x400 bitmap on a background thread and sets it into an
     * image view on the UI thread.
     */
    class BitmapWorkerTask extends AsyncTask<Event, Void, Bitmap> {
        private Event data = null;
        /**
         * A weak reference lets the view be collected while the load runs; if it is gone, the
         * bitmap is dropped.
         */
        private final WeakReference<RoundedImageView> imageViewReference;
        public BitmapWorkerTask(RoundedImageView imageView) {
            imageViewReference = new WeakReference<RoundedImageView>(imageView);
        }
        @Override
        protected Bitmap doInBackground(Event... params) {

            // Only the first event passed to execute is used.
            data = params[0];
            Bitmap b;
            try {
                // get() blocks this worker thread until Glide finishes; any failure, including a
                // null cover, yields a null bitmap that onPostExecute ignores.
                b = Glide.with(getContext()).load(data.getCover().getOriginal().getUrl()).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).into(400, 400).get();
            }catch (Exception e){
                e.printStackTrace();
                b = null;
            }
            return b;
        }
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
