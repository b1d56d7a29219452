/*
 * Wraps a Parse "Review" record in which an author rates an event on three numeric scores (food,
 * location and cortesy) and adds a text review and a visibility status. The status is stored as a
 * number and converted to and from the Status enum by getStatus and setStatus, while
 * getStatusNumber returns the raw stored value.
 */
package me.garrevia.seating.ObjectsParse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Review")
public class Review  extends ParseObject {
    protected static final String KEY_AUTHOR = "author";
    protected static final String KEY_FOOD_RATE = "foodRate";
    protected static final String KEY_LOCATION_RATE = "locationRate";
    protected static final String KEY_CORTESY_RATE = "cortesyRate";
    protected static final String KEY_REVIEW = "review";
    protected static final String KEY_EVENT = "event";
    protected static final String KEY_STATUS = "status";

    public Event getEvent() {
        return (Event) get(KEY_EVENT);
    }

    public void setEvent(Event event) {
        put(KEY_EVENT, event);
    }


    public UserExtended getAuthor() {
        return (UserExtended) get(KEY_AUTHOR);
    }

    public void setAuthor(UserExtended author) {
        put(KEY_AUTHOR, author);
    }

    /**
     * Rates are stored and returned as given; no range is checked here.
     */
    public Number getFoodRate() {
        return getNumber(KEY_FOOD_RATE);
    }

    public void setFoodRate(Number rate) {
        put(KEY_FOOD_RATE, rate);
    }

    public Number getLocationRate() {
        return getNumber(KEY_LOCATION_RATE);
    }

    public void setLocationRate(Number rate) {
        put(KEY_LOCATION_RATE, rate);
    }

    public Number getCortesyRate() {
        return getNumber(KEY_CORTESY_RATE);
    }

    public void setCortesyRate(Number rate) {
        put(KEY_CORTESY_RATE, rate);
    }

    public String getReview() {
        return getString(KEY_REVIEW);
    }

    public void setReview(String review) {
        put(KEY_REVIEW, review);
    }


    public enum Status{
        VISIBLE,INVISIBLE
    }

    /**
     * Uses intValue, so a stored 1 gives VISIBLE, while 0 or any other value, such as 2, gives
     * INVISIBLE; a missing status makes getNumber return null and intValue throw
     * NullPointerException.
     */
    public Status getStatus(){
        Status st;
        switch (getNumber(KEY_STATUS).intValue()){
            case 0:
                st=Status.INVISIBLE;
                break;
            case 1:
                st=Status.VISIBLE;
                break;
            default:
                st=Status.INVISIBLE;
                break;
        }
        return st;
    }

    public Number getStatusNumber(){
        return getNumber(KEY_STATUS);
    }


    /**
     * Stores 1 for VISIBLE and 0 for INVISIBLE, so a later getStatus returns the same constant;
     * passing null throws in the switch.
     */
    public void setStatus(Status status) {
        switch (status){
            case VISIBLE:
                put(KEY_STATUS, 1);
                break;
            case INVISIBLE:
                put(KEY_STATUS, 0);
                break;
            default:
                break;
        }
    }












}
