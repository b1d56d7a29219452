/*
 * Models an event record stored in Parse. Most accessors read or write one keyed field through the
 * ParseObject get and put calls, and relations link the event to users, dishes, reviews,
 * reservations, photos and allergens. Getters ending in VAR read a field once, replace a missing
 * value with a default, and keep the result on the instance. Status is stored as a number from 0
 * to 3 and mapped to and from the Status enum. Bitmaps, Glide drawables and an author name are
 * held only in memory. Photos gathered with addPhotoToArray are saved by saveAllPhotoinArray,
 * which also sets the cover and fills the photo relation, then calls a finish listener.
 */
package me.garrevia.seating.ObjectsParse;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.parse.FindCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseRelation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import me.garrevia.seating.CustomViews.ProgressDialog;

import org.json.JSONArray;

/**
 * The annotation binds this subclass to the stored class name Event, so that name has to match the
 * class used on the server.
 */
@ParseClassName("Event")
public class Event extends ParseObject {

    //KEY per il database Parse (ParseObject)
    public static final String KEY_AUTHOR = "author";
    /**
     * Field name for the currency pointer, which getCurrency, getCurrencyVAR and setCurrency read
     * and write.
     */
    protected static String KEY_CURRENCY = "currency";
    public static final String KEY_GEO_LOCATION = "location";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_ZIP = "zip";
    public static final String KEY_CITY = "city";
    public static final String KEY_COUNTRY = "country";
    public static final String KEY_START_TIME = "startTime";
    public static final String KEY_END_TIME = "endTime";
    public static final String KEY_CANCEL_END_TIME = "cancelEndTime";
    public static final String KEY_RESERVATION_END_TIME = "reservationEndTime";
    public static final String KEY_PRICE = "price";
    public static final String KEY_TITLE = "title";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_INSTRUCTIONS = "instructions";
    public static final String KEY_MIN_PERSONS = "minPersons";
    public static final String KEY_MAX_PERSONS = "maxPersons";
    public static final String KEY_LIKE_USERS = "likeUsers";
    public static final String KEY_FAVORITE_USERS = "favoriteUsers";
    public static final String KEY_HISTORY = "history";
    public static final String KEY_IS_SOLD_OUT = "isSoldOut";
    public static final String KEY_STATUS = "status";
    public static final String KEY_PHONE = "phone";

    /**
     * These keys are not public, so code outside this class, its subclasses and its package has to
     * use the accessors below rather than the raw field names.
     */
    protected static final String KEY_TYPE = "type";
    protected static final String KEY_CATEGORY = "category";
    protected static final String KEY_PERSONS = "persons";
    protected static final String KEY_COVER = "cover";
    protected static final String KEY_ALLERGENS = "allergens";
    protected static final String KEY_RECOMMENDED = "recommended";
    protected static final String KEY_RESERVATION = "reservations";
    protected static final String KEY_REVIEWS = "reviews";
    protected static final String KEY_PHOTOS = "photos";
    protected static final String KEY_HASHTAGS = "hashtags";
    protected static final String KEY_WORDS = "words";
    protected static final String KEY_NEWS = "news";
    protected static final String KEY_DISHES = "dishes";
    protected static final String KEY_RATE_AVG = "rateAVG";
    /**
     * Local list of Photo objects that is never put into the Parse object itself. addPhotoToArray
     * fills it, and saveAllPhotoinArray reads it from a worker thread, so it should stay unchanged
     * until that call's listener fires.
     */
    ArrayList<Photo> photo_array = new ArrayList<>();

    /**
     * Declaration order matters: setStatus and getStatusNumber store Bozza as 0, Pubblicato as 1,
     * Annullato as 2 and Chiuso as 3, and getStatus reads those numbers back.
     */
    public static enum Status {
        Bozza, Pubblicato, Annullato, Chiuso
    }


    /**
     * Uses get plus a cast, so it returns null when the field is unset and throws
     * ClassCastException if the field holds something other than a UserExtended.
     */
    public UserExtended getAuthor() {
        return (UserExtended) get(KEY_AUTHOR);
    }

    public void setAuthor(UserExtended author) {
        put(KEY_AUTHOR, author);
    }

    /**
     * Cache for getTitleVAR. The first call stores the title, or "" when it is missing. A later
     * setTitle does not reset it, so after setTitle("Cena") a title cached earlier as "" is still
     * returned as "".
     */
    private String titleVAR;

    public String getTitleVAR() {
        if (titleVAR == null) {
            titleVAR = getString(KEY_TITLE) == null ? "" : getString(KEY_TITLE);
        }
        return titleVAR;
    }

    /**
     * Unlike getTitleVAR, this and getTitle read the field on every call and return null when no
     * title is stored.
     */
    public String getTitleParse() {
        return getString(KEY_TITLE);
    }

    public String getTitle() {
        return getString(KEY_TITLE);
    }

    public void setTitle(String title) {
        put(KEY_TITLE, title);
    }

    public String getDescription() {
        return getString(KEY_DESCRIPTION);
    }

    public void setDescription(String description) {
        put(KEY_DESCRIPTION, description);
    }

    /**
     * Cached by getAddress the same way as the title: null becomes "" on the first read, and
     * setAddress does not refresh the cache afterwards.
     */
    String addressVAR;

    public String getAddress() {
        if (addressVAR == null) {
            addressVAR = getString(KEY_ADDRESS) == null ? "" : getString(KEY_ADDRESS);
        }
        return addressVAR;
    }

    public void setAddress(String address) {
        put(KEY_ADDRESS, address);
    }

    /**
     * Cache for getCityVAR, which defaults to "". getCity reads the field fresh each time and can
     * return null.
     */
    String cityVAR;

    public String getCityVAR() {
        if (cityVAR == null) {
            cityVAR = getString(KEY_CITY) == null ? "" : getString(KEY_CITY);
        }
        return cityVAR;
    }

    public String getCity() {
        return getString(KEY_CITY);
    }

    public void setCity(String city) {
        put(KEY_CITY, city);
    }

    public String getZip() {
        return getString(KEY_ZIP);
    }

    public void setZip(String zip) {
        put(KEY_ZIP, zip);
    }

    /**
     * The cast needs the stored pointer to be a Country. The method returns null when the field is
     * unset.
     */
    public Country getCountry() {
        return (Country) getParseObject(KEY_COUNTRY);
    }

    public void setCountry(Country country) {
        put(KEY_COUNTRY, country);
    }

    /**
     * Because the default here is null, the cache stays null while no point is stored, and each
     * call reads the field again. Once a point has been found, later calls return that same point
     * even after setGeolocation.
     */
    ParseGeoPoint geolocationVAR;

    public ParseGeoPoint getGeolocationVAR() {
        if (geolocationVAR == null) {
            geolocationVAR = getParseGeoPoint(KEY_GEO_LOCATION) == null ? null : getParseGeoPoint(KEY_GEO_LOCATION);
        }
        return geolocationVAR;
    }

    public ParseGeoPoint getGeolocation() {
        return getParseGeoPoint(KEY_GEO_LOCATION);
    }

    public void setGeolocation(ParseGeoPoint geolocation) {
        put(KEY_GEO_LOCATION, geolocation);
    }

    public String getInstructions() {
        return getString(KEY_INSTRUCTIONS);
    }

    public void setInstructions(String instructions) {
        put(KEY_INSTRUCTIONS, instructions);
    }

    public String getPhone() {
        return getString(KEY_PHONE);
    }

    public void setPhone(String phone) {
        put(KEY_PHONE, phone);
    }

    /**
     * Cache for getPriceVAR. A missing price becomes the Integer 0 and is kept. getPrice can still
     * return null.
     */
    Number priceVAR;

    public Number getPriceVAR() {
        if (priceVAR == null) {
            priceVAR = getNumber(KEY_PRICE) == null ? 0 : getNumber(KEY_PRICE);
        }
        return priceVAR;
    }

    public Number getPrice() {
        return getNumber(KEY_PRICE);
    }

    public void setPrice(Number price) {
        put(KEY_PRICE, price);
    }

    /**
     * Returns null when no minimum is stored. No default is applied, unlike the max and persons
     * VAR getters.
     */
    public Number getMinPersons() {
        return getNumber(KEY_MIN_PERSONS);
    }

    public void setMinPersons(Number minPersons) {
        put(KEY_MIN_PERSONS, minPersons);
    }


    /**
     * Cache for getMaxPersonsVAR, with the Integer 0 as the default for a missing value. It is not
     * refreshed by setMaxPersons.
     */
    Number maxPersonsVAR;

    public Number getMaxPersonsVAR() {
        if (maxPersonsVAR == null) {
            maxPersonsVAR = getNumber(KEY_MAX_PERSONS) == null ? 0 : getNumber(KEY_MAX_PERSONS);
        }
        return maxPersonsVAR;
    }

    public Number getMaxPersons() {
        return getNumber(KEY_MAX_PERSONS);
    }

    public void setMaxPersons(Number maxPersons) {
        put(KEY_MAX_PERSONS, maxPersons);
    }

    /**
     * Like the geolocation cache, a missing start time stays uncached, so it is read again on each
     * call until a date is present.
     */
    Date startTimeVAR;

    public Date getStartTimeVAR() {
        if (startTimeVAR == null) {
            startTimeVAR = getDate(KEY_START_TIME) == null ? null : getDate(KEY_START_TIME);
        }
        return startTimeVAR;
    }

    public Date getStartTime() {
        return getDate(KEY_START_TIME);
    }

    public void setStartTime(Date startTime) {
        put(KEY_START_TIME, startTime);
    }


    public Date getCancelEndTime() {
        return getDate(KEY_CANCEL_END_TIME);
    }

    public void setCancelEndTime(Date cancelEndTime) {
        put(KEY_CANCEL_END_TIME, cancelEndTime);
    }

    public Date getEndTime() {
        return getDate(KEY_END_TIME);
    }

    public void setEndTime(Date endTime) {
        put(KEY_END_TIME, endTime);
    }

    public Date getReservationEndTime() {
        return getDate(KEY_RESERVATION_END_TIME);
    }

    public void setReservationEndTime(Date reservationEndTime) {
        put(KEY_RESERVATION_END_TIME, reservationEndTime);
    }

    /**
     * True only when a reservation deadline is stored and the current time is strictly before it.
     * For example, with a deadline at 20:00 it returns true at 19:59, false at 20:00, and false
     * when no deadline is stored.
     */
    public boolean isReservable() {
        return (getReservationEndTime() != null && Calendar.getInstance().getTime().before(getReservationEndTime()));
    }

    /**
     * Gives the same numbers that setStatus writes, for callers that need the stored number
     * without an Event instance. A null status throws NullPointerException at the switch.
     */
    public static int getStatusNumber(Status status) {
        switch (status) {
            case Bozza:
                return 0;

            case Pubblicato:
                return 1;

            case Annullato:
                return 2;

            case Chiuso:
                return 3;
        }
        return 3;
    }

    /**
     * Maps the stored numbers 0 to 3 to the enum in declaration order. Any other number, or no
     * status at all, reads as Chiuso.
     */
    public Status getStatus() {
        // intValue truncates, so a stored 1.9 reads as 1 and gives Pubblicato, while a stored 4 or
        // -1 falls through to the Chiuso after the switch.
        switch (getNumber(KEY_STATUS) == null ? 3 : getNumber(KEY_STATUS).intValue()) {
            case 0:
                return Status.Bozza;
            case 1:
                return Status.Pubblicato;
            case 2:
                return Status.Annullato;
            case 3:
                return Status.Chiuso;
        }
        return Status.Chiuso;
    }

    /**
     * Writes an Integer from 0 to 3 that matches getStatusNumber. A null status throws
     * NullPointerException at the switch, so no value is written in that case.
     */
    public void setStatus(Status status) {
        switch (status) {
            case Bozza:
                put(KEY_STATUS, 0);
                break;

            case Pubblicato:
                put(KEY_STATUS, 1);
                break;

            case Annullato:
                put(KEY_STATUS, 2);
                break;

            case Chiuso:
                put(KEY_STATUS, 3);
                break;

            default:
                put(KEY_STATUS, 0);
                break;
        }
    }

    /**
     * getBoolean yields false when the field is unset, so a missing flag reads as Boolean.FALSE
     * rather than null.
     */
    public Boolean getIsSoldOut() {
        return getBoolean(KEY_IS_SOLD_OUT);
    }

    public void setIsSoldOut(Boolean isSoldOut) {
        put(KEY_IS_SOLD_OUT, isSoldOut);
    }

    /**
     * Returns a relation handle, not the linked users. Fetching them needs getQuery(). add and
     * remove calls on the handle are recorded on this event and reach the server only when the
     * event is saved.
     */
    public ParseRelation<UserExtended> getlikeUsers() {
        return getRelation(KEY_LIKE_USERS);
    }

    /**
     * Puts the given relation object under the likes key, replacing what the field held on this
     * instance.
     */
    public void setLikeUsers(ParseRelation<UserExtended> likeUsers) {
        put(KEY_LIKE_USERS, likeUsers);
    }

    public ParseRelation<UserExtended> getFavoriteUsers() {
        return getRelation(KEY_FAVORITE_USERS);
    }

    public void setFavoriteUsers(ParseRelation<UserExtended> favoriteUsers) {
        put(KEY_FAVORITE_USERS, favoriteUsers);
    }

    /**
     * The stored value must be an Event pointer, or the cast throws. The method returns null when
     * unset.
     */
    public Event getHistory() {
        return (Event) get(KEY_HISTORY);
    }

    public void setHistory(Event history) {
        put(KEY_HISTORY, history);
    }

    public Type getType() {
        return (Type) getParseObject(KEY_TYPE);
    }

    public void setType(Type type) {
        put(KEY_TYPE, type);
    }

    public Category getCategory() {
        return (Category) getParseObject(KEY_CATEGORY);
    }

    public void setCategory(Category category) {
        put(KEY_CATEGORY, category);
    }

    public ParseRelation<Allergen> getAllergens() {
        return getRelation(KEY_ALLERGENS);
    }

    public void setAllergens(ParseRelation<Allergen> allergens) {
        put(KEY_ALLERGENS, allergens);
    }

    /**
     * Cache for getCurrencyVAR. A missing currency is not cached, so it is read again until one is
     * stored. A found currency is kept even after setCurrency.
     */
    Currency currencyVAR;

    public Currency getCurrencyVAR() {
        if (currencyVAR == null) {
            currencyVAR = (Currency) getParseObject(KEY_CURRENCY) == null ? null : (Currency) getParseObject(KEY_CURRENCY);
        }
        return currencyVAR;
    }

    public Currency getCurrency() {
        return (Currency) getParseObject(KEY_CURRENCY);
    }

    public void setCurrency(Currency currency) {
        put(KEY_CURRENCY, currency);
    }

    /**
     * The relation getters below hand back query handles, not loaded lists, the same as
     * getlikeUsers.
     */
    public ParseRelation<Dish> getDishes() {
        return getRelation(KEY_DISHES);
    }

    public void setDishes(ParseRelation<Dish> dishes) {
        put(KEY_DISHES, dishes);
    }

    public ParseRelation<Review> getReviews() {
        return getRelation(KEY_REVIEWS);
    }

    public void setReviews(ParseRelation<Review> reviews) {
        put(KEY_REVIEWS, reviews);
    }

    public ParseRelation<Reservation> getReservations() {
        return getRelation(KEY_RESERVATION);
    }

    public void setReservations(ParseRelation<Review> reservations) {
        put(KEY_RESERVATION, reservations);
    }

    /**
     * Relation of saved photos. saveAllPhotoinArray removes the current members and adds newly
     * saved ones through this handle.
     */
    public ParseRelation<Photo> getPhoto() {
        return getRelation(KEY_PHOTOS);
    }

    public void setPhoto(ParseRelation<Photo> photos) {
        put(KEY_PHOTOS, photos);
    }

    /**
     * Like getIsSoldOut, an unset flag reads as false.
     */
    public Boolean getRecommended() {
        return getBoolean(KEY_RECOMMENDED);
    }

    public void setRecommended(Boolean recommended) {
        put(KEY_RECOMMENDED, recommended);
    }

    public Boolean getNews() {
        return getBoolean(KEY_NEWS);
    }

    public void setNews(Boolean news) {
        put(KEY_NEWS, news);
    }

    public JSONArray getHashTags() {
        return getJSONArray(KEY_HASHTAGS);
    }

    public void setHashTags(JSONArray words) {
        put(KEY_HASHTAGS, words);
    }

    /**
     * Cache for getHashTagsVAR. When no array is stored, a new empty JSONArray is created and
     * cached but never put into the object, so a later save does not write it.
     */
    JSONArray hashtagsVAR;

    public JSONArray getHashTagsVAR() {
        if (hashtagsVAR == null) {
            hashtagsVAR = getJSONArray(KEY_HASHTAGS) == null ? new JSONArray() : getJSONArray(KEY_HASHTAGS);
        }
        return hashtagsVAR;
    }

    /**
     * Returns null when no words array is stored. No empty default is applied here.
     */
    public JSONArray getWords() {
        return getJSONArray(KEY_WORDS);
    }

    public void setWords(JSONArray words) {
        put(KEY_WORDS, words);
    }

    /**
     * Held only on this instance for display. No method here writes it to Parse, so a fresh Event
     * loaded from the server starts with null.
     */
    Bitmap imageEvent;

    public Bitmap getImageEvent() {
        return imageEvent;
    }

    public void setImageEvent(Bitmap imageEvent) {
        this.imageEvent = imageEvent;
    }

    Bitmap avatarAuthor;

    public Bitmap getAvatarAuthor() {
        return avatarAuthor;
    }

    public void setAvatarAuthor(Bitmap avatarAuthor) {
        this.avatarAuthor = avatarAuthor;
    }

    /**
     * In-memory author name filled by callers. getAuthor still returns the stored pointer
     * independently of it.
     */
    String authorName;

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    /**
     * Returns the stored average as is, or null when none is stored. The method computes nothing
     * from the reviews.
     */
    public Number getRateAVG() {
        return getNumber(KEY_RATE_AVG);
    }

    public void setRateAVG(Number rateAVG) {
        put(KEY_RATE_AVG, rateAVG);
    }

    /**
     * Call order decides the saved order and the cover. The first photo added that saves becomes
     * primary and the cover, and each photo's order becomes its index in this list.
     */
    public void addPhotoToArray(Photo photo) {
        photo_array.add(photo);
    }

    /**
     * Empties the local list only. Photos already added to the relation or saved stay as they are.
     */
    public void clearArrayPhotos() {
        photo_array.clear();
    }

    /**
     * Returns the field itself, so changes the caller makes to the list change what
     * saveAllPhotoinArray will save.
     */
    public ArrayList<Photo> getArrayPhotos() {
        return photo_array;
    }

    /**
     * Completion callback for saveAllPhotoinArray. It runs once the last photo has been handled,
     * or right away when the list is empty.
     */
    public interface ListenerFinishPhoto {
        public void onFinish();
    }

    /*
    * Removes the photos currently in the relation, then saves the local photos in order
    * (the first one saved becomes primary and cover) and adds them to the relation.
    * */
    public void saveAllPhotoinArray(final Activity activity, final ProgressDialog progress_dialog, final ListenerFinishPhoto listener_finish) {

        // If building the query or starting the find throws, the catch below saves the photos
        // without first removing the existing relation members.
        try {
            // When the relation is null, nothing is queried or saved and the listener is not
            // called.
            if (getPhoto() != null) {
                getPhoto().getQuery()
                        .findInBackground(new FindCallback<Photo>() {
                            // Three paths reach the same save loop. A failed find skips removal. A
                            // successful find removes the current members first. A thrown
                            // exception goes to the outer catch.
                            @Override
                            public void done(List<Photo> photos, ParseException e)
                            {
                                // The find failed, so old members stay in the relation and the new
                                // photos are added beside them.
                                if (e != null) {
                                    e.printStackTrace();

                                    // With an empty list the listener fires here, and the task's
                                    // loop runs zero times, so it fires only once.
                                    if (photo_array.size() == 0) {
                                        listener_finish.onFinish();
                                    }
                                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(Void... params) {
                                            // saved counts only successful saves, while i counts
                                            // every photo. If photo 0 fails, photo 1 still sees
                                            // saved == 0 and becomes primary, but its order is 1.
                                            for (int i = 0, saved = 0; i < photo_array.size(); i++) {
                                                try {

                                                    // Order decides the role: the first photo that
                                                    // saves is the only primary photo, so it is also
                                                    // the only one that becomes the cover.
                                                    if (saved == 0)
                                                        photo_array.get(i).setIsPrimary(true);
                                                    else
                                                        photo_array.get(i).setIsPrimary(false);

                                                    // Order is the list index, so a failed save leaves a
                                                    // gap. With photos 0, 1 and 2, where photo 1 fails,
                                                    // the stored orders are 0 and 2.
                                                    photo_array.get(i).setOrder(i);

                                                    final int finalI = i;
                                                    // The dialog is a UI view, so the update is posted
                                                    // to the activity's main thread. The value is finalI
                                                    // * 21, so the photo at index 3 shows 63.
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            progress_dialog.setProgress(finalI * 21);
                                                        }
                                                    });

                                                    // save() blocks on this worker thread. If it throws,
                                                    // saved stays the same and the photo is neither set
                                                    // as cover nor added to the relation.
                                                    photo_array.get(i).save();
                                                    saved++;
                                                    Log.i("photo save", "e!=null photo number " + i);

                                                    // Only the first photo that saves has isPrimary set,
                                                    // so setCover is called at most once per pass. It
                                                    // puts the cover on this event without saving the
                                                    // event.
                                                    if (photo_array.get(i).getisPrimary())
                                                        setCover(photo_array.get(i));

                                                    // Runs only after a successful save, so the relation
                                                    // only gains photos that were stored.
                                                    getPhoto().add(photo_array.get(i));
                                                } catch (Exception e2) {
                                                    e2.printStackTrace();
                                                }
                                                // The listener runs on the worker thread, not the UI
                                                // thread, once the last photo's steps are done, also
                                                // when the last photo's save throws.
                                                if (i == photo_array.size() - 1) {
                                                    listener_finish.onFinish();
                                                }
                                            }

                                            return null;
                                        }
                                    };
                                    // THREAD_POOL_EXECUTOR lets this task run in parallel with
                                    // other AsyncTasks rather than queue behind them on the
                                    // default serial executor.
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    // Every photo the query returned is removed from the relation
                                    // on this event. Like the adds that follow, the removal takes
                                    // effect when the caller saves the event.
                                    if (photos != null) {
                                        for (Photo photo : photos) {
                                            getPhoto().remove(photo);
                                        }
                                    }

                                    // Same empty-list handling and per-photo steps as the
                                    // failed-find branch above, run after the old members are
                                    // removed.
                                    if (photo_array.size() == 0) {
                                        listener_finish.onFinish();
                                    }
                                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(Void... params) {
                                            for (int i = 0, saved = 0; i < photo_array.size(); i++) {
                                                try {

                                                    if (saved == 0)
                                                        photo_array.get(i).setIsPrimary(true);
                                                    else
                                                        photo_array.get(i).setIsPrimary(false);

                                                    photo_array.get(i).setOrder(i);

                                                    final int finalI = i;
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            progress_dialog.setProgress(finalI * 21);
                                                        }
                                                    });

                                                    // A successful save increments saved below, so later
                                                    // photos in the loop are marked not primary.
                                                    photo_array.get(i).save();
                                                    saved++;
                                                    Log.i("photo save", "photo number " + i);

                                                    if (photo_array.get(i).getisPrimary())
                                                        setCover(photo_array.get(i));

                                                    getPhoto().add(photo_array.get(i));
                                                } catch (Exception e2) {
                                                    e2.printStackTrace();
                                                }
                                                // The check uses the current list size, so the
                                                // listener fires once, after the last index, whether
                                                // or not that photo saved.
                                                if (i == photo_array.size() - 1) {
                                                    listener_finish.onFinish();
                                                }
                                            }
                                            return null;
                                        }
                                    };
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                        });
            }
        } catch (Exception e) {
            // Reached when starting the query throws. The photos are saved and added with no
            // removal step.
            if (photo_array.size() == 0) {
                listener_finish.onFinish();
            }
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    for (int i = 0, saved = 0; i < photo_array.size(); i++) {
                        try {

                            if (saved == 0)
                                photo_array.get(i).setIsPrimary(true);
                            else
                                photo_array.get(i).setIsPrimary(false);

                            photo_array.get(i).setOrder(i);

                            final int finalI = i;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progress_dialog.setProgress(finalI * 21);
                                }
                            });

                            photo_array.get(i).save();
                            saved++;
                            Log.i("photo save", "exception photo number " + i);

                            if (photo_array.get(i).getisPrimary())
                                setCover(photo_array.get(i));

                            // This calls getPhoto() again, so if it is what threw above, the add
                            // fails here too and is only printed.
                            getPhoto().add(photo_array.get(i));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (i == photo_array.size() - 1) {
                            listener_finish.onFinish();
                        }
                    }
                    return null;
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Same three paths and per-photo steps as the overload above, but with no progress updates, so
     * it needs no Activity or dialog.
     */
    public void saveAllPhotoinArray(final ListenerFinishPhoto listener_finish) {

        try {
            if (getPhoto() != null) {
                getPhoto().getQuery()
                        .findInBackground(new FindCallback<Photo>() {
                            @Override
                            public void done(List<Photo> photos, ParseException e)
                            {
                                if (e != null) {
                                    e.printStackTrace();

                                    // Empty list: the listener fires here, and the loop below does
                                    // nothing.
                                    if (photo_array.size() == 0) {
                                        listener_finish.onFinish();
                                    }
                                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(Void... params) {
                                            for (int i = 0, saved = 0; i < photo_array.size(); i++) {
                                                try {

                                                    // The first successful save gets isPrimary true.
                                                    // Later photos, and earlier ones whose save failed,
                                                    // get false.
                                                    if (saved == 0)
                                                        photo_array.get(i).setIsPrimary(true);
                                                    else
                                                        photo_array.get(i).setIsPrimary(false);

                                                    photo_array.get(i).setOrder(i);

                                                    photo_array.get(i).save();
                                                    saved++;

                                                    if (photo_array.get(i).getisPrimary())
                                                        setCover(photo_array.get(i));

                                                    getPhoto().add(photo_array.get(i));
                                                } catch (Exception e2) {
                                                    e2.printStackTrace();
                                                }
                                                // The listener is called from the worker thread once
                                                // the last index has been handled.
                                                if (i == photo_array.size() - 1) {
                                                    listener_finish.onFinish();
                                                }
                                            }

                                            return null;
                                        }
                                    };
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    // Existing members are removed from this event's relation
                                    // before the new photos are added. The event itself is not
                                    // saved here.
                                    if (photos != null) {
                                        for (Photo photo : photos) {
                                            getPhoto().remove(photo);
                                        }
                                    }

                                    if (photo_array.size() == 0) {
                                        listener_finish.onFinish();
                                    }
                                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(Void... params) {
                                            for (int i = 0, saved = 0; i < photo_array.size(); i++) {
                                                try {

                                                    if (saved == 0)
                                                        photo_array.get(i).setIsPrimary(true);
                                                    else
                                                        photo_array.get(i).setIsPrimary(false);

                                                    photo_array.get(i).setOrder(i);

                                                    photo_array.get(i).save();
                                                    saved++;

                                                    if (photo_array.get(i).getisPrimary())
                                                        setCover(photo_array.get(i));

                                                    getPhoto().add(photo_array.get(i));
                                                } catch (Exception e2) {
                                                    e2.printStackTrace();
                                                }
                                                if (i == photo_array.size() - 1) {
                                                    listener_finish.onFinish();
                                                }
                                            }
                                            return null;
                                        }
                                    };
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                        });
            }
        } catch (Exception e) {
            // Fallback when the query cannot be started. It saves without removing old relation
            // members.
            if (photo_array.size() == 0) {
                listener_finish.onFinish();
            }
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    for (int i = 0, saved = 0; i < photo_array.size(); i++) {
                        try {

                            if (saved == 0)
                                photo_array.get(i).setIsPrimary(true);
                            else
                                photo_array.get(i).setIsPrimary(false);

                            photo_array.get(i).setOrder(i);

                            photo_array.get(i).save();
                            saved++;

                            if (photo_array.get(i).getisPrimary())
                                setCover(photo_array.get(i));

                            getPhoto().add(photo_array.get(i));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (i == photo_array.size() - 1) {
                            listener_finish.onFinish();
                        }
                    }
                    return null;
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * True only after a stored end time has passed. A missing end time gives false, and the exact
     * end instant is not yet finished because after is strict.
     */
    public boolean isFinished() {
        return getEndTime() != null && (Calendar.getInstance().getTime()).after(getEndTime());
    }

    /**
     * Same rule for the start: false when no start time is stored and at the exact start instant.
     */
    public boolean isStarted() {
        return getStartTime() != null && (Calendar.getInstance().getTime()).after(getStartTime());
    }

    /**
     * Cache for getPersonsVAR, with 0 for a missing value. getPersons returns null in that case,
     * and setPersons does not refresh the cache.
     */
    Number personsVAR;

    public Number getPersonsVAR() {
        if (personsVAR == null)
            personsVAR = getNumber(KEY_PERSONS) == null ? 0 : getNumber(KEY_PERSONS);
        return personsVAR;
    }

    public Number getPersons() {
        return getNumber(KEY_PERSONS);
    }

    public void setPersons(Number persons) {
        put(KEY_PERSONS, persons);
    }

    /**
     * Returns the cover pointer, which saveAllPhotoinArray sets to the primary photo. The method
     * returns null when no cover is stored.
     */
    public Photo getCover() {
        return (Photo) getParseObject(KEY_COVER);
    }

    public void setCover(Photo photo) {
        put(KEY_COVER, photo);
    }

    /**
     * Kept in memory only for display and never written to Parse, like imageEvent.
     */
    GlideDrawable imageGlide;

    public GlideDrawable getImageGlide() {
        return imageGlide;
    }

    public void setImageGlide(GlideDrawable imageGlide) {
        this.imageGlide = imageGlide;
    }

    /**
     * In-memory avatar drawable, separate from the avatarAuthor bitmap. Neither one is stored on
     * the server.
     */
    GlideDrawable avatarGlide;
    public GlideDrawable getAvatarGlide() {
        return avatarGlide;
    }

    public void setAvatarGlide(GlideDrawable avatarGlide) {
        this.avatarGlide = avatarGlide;
    }
}
