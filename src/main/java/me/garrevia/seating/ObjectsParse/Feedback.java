/*
 * Wraps a Parse "Feedback" record linking a user, an author and a reservation with a numeric rate,
 * review text and a status, each read and written by key on the underlying ParseObject. The status
 * is stored as a number and mapped to and from the Status enum by getStatus and setStatus, while
 * getStatusNumber returns the raw stored value.
 */
package me.garrevia.seating.ObjectsParse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Feedback")
public class Feedback extends ParseObject {

    protected static final String KEY_USER = "user";
    protected static final String KEY_RESERVATION = "reservation";
    protected static final String KEY_AUTHOR = "author";
    protected static final String KEY_RATE = "rate";
    protected static final String KEY_REVIEW = "review";
    protected static final String KEY_STATUS = "status";

    public UserExtended getUser() {
        return (UserExtended) get(KEY_USER);
    }

    public void setUser(UserExtended user) {
        put(KEY_USER, user);
    }
    public Reservation getReservation() {
        return (Reservation) get(KEY_RESERVATION);
    }

    public void setReservation(Reservation reservation) {
        put(KEY_RESERVATION, reservation);
    }

    public UserExtended getAuthor() {
        return (UserExtended) get(KEY_AUTHOR);
    }

    public void setAuthor(UserExtended author) {
        put(KEY_AUTHOR, author);
    }
    public Number getRate() {
        return getNumber(KEY_RATE);
    }

    public void setRate(Number rate) {
        put(KEY_RATE, rate);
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
     * Uses intValue, so a stored 1 (or 1.7) gives VISIBLE, and 0 or any other value, such as 2,
     * gives INVISIBLE; status must be set, since a missing field makes getNumber return null and
     * intValue throw.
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
     * Writes 1 for VISIBLE and 0 for INVISIBLE, the inverse of getStatus.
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
