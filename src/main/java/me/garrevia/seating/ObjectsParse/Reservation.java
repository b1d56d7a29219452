/*
 * Wraps a Parse "Reservation" record linking a user to an event, with its headcount, per-person
 * price, total, currency, payment details, approval and purchase flags, a transaction and status
 * number, and an optional Feedback. Every accessor reads or writes one key on the underlying
 * ParseObject, and no value is derived from another, so nothing here recomputes total when
 * numberPersons or pricePerPerson change. Unlike Feedback and Review, status is exposed as a raw
 * Number with no enum mapping.
 */
package me.garrevia.seating.ObjectsParse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Reservation")
public class Reservation extends ParseObject {


    protected static final String KEY_USER = "user";
    protected static final String KEY_EVENT = "event";
    protected static final String KEY_APPROVED = "approved";
    protected static final String KEY_NUMBER_PERSONS = "numberPersons";
    protected static final String KEY_PRICE_PER_PERSON = "pricePerPerson";
    protected static final String KEY_TOTAL = "total";
    protected static  String KEY_PAYPAL_EMAIL = "payPalEmail";
    protected static  String KEY_CURRENCY = "currency";
    protected static  String KEY_FEEDBACK= "feedback";
    protected static  String KEY_PAYKEY= "payKey";
    protected static  String KEY_ALREADY_BOUGHT= "alreadyBought";

    protected static final String KEY_TRANSACTION = "transaction";
    protected static final String KEY_STATUS = "status";


    public UserExtended getUser() {
        return (UserExtended) get(KEY_USER);
    }
    public void setUser(UserExtended user) {
        put(KEY_USER, user);
    }

    public Event getEvent() {
        return (Event) get(KEY_EVENT);
    }
    public void setEvent(Event event) {
        put(KEY_EVENT, event);
    }

    /**
     * getBoolean gives false when approved is unset, so a new reservation reads as not approved.
     */
    public boolean getApproved() {
        return getBoolean(KEY_APPROVED);
    }
    public void setApproved(boolean approved) {
        put(KEY_APPROVED, approved);
    }

    /**
     * getNumber returns null when the field is unset, so unboxing the result without a check can
     * throw.
     */
    public Number getNumberPersons(){
        return getNumber(KEY_NUMBER_PERSONS);
    }
    public void setNumberPersons(Number number){
        put(KEY_NUMBER_PERSONS,number);
    }

    public Number getPricePerPerson(){
        return getNumber(KEY_PRICE_PER_PERSON);
    }
    public void setPricePerPerson(Number num){
        put(KEY_PRICE_PER_PERSON,num);
    }

    public Number getTotal(){
        return getNumber(KEY_TOTAL);
    }
    public void setTotal(Number total){
        put(KEY_TOTAL,total);
    }

    public String getPayPalEmail(){
        return getString(KEY_PAYPAL_EMAIL);
    }
    public void setPayPalEmail(String payPalEmail){
        put(KEY_PAYPAL_EMAIL,payPalEmail);
    }


    public Number getTransaction(){
        return getNumber(KEY_TRANSACTION);
    }
    public void setTransaction(Number num){
        put(KEY_TRANSACTION,num);
    }

    public Number getStatus(){
        return getNumber(KEY_STATUS);
    }
    public void setStatus(Number num){
        put(KEY_STATUS,num);
    }

    /**
     * getParseObject returns the stored pointer cast to Currency; it may be an unfetched pointer
     * whose other fields are not yet loaded.
     */
    public Currency getCurrency(){
        return (Currency) getParseObject(KEY_CURRENCY);
    }
    public void setCurrency(Currency c){
        put(KEY_CURRENCY, c);
    }

    public Feedback getFeedback(){
        return (Feedback) getParseObject(KEY_FEEDBACK);
    }
    public void setFeedback( Feedback feedback){
        put(KEY_FEEDBACK, feedback);
    }

    public String getPayKey(){
        return getString(KEY_PAYKEY);
    }
    public void setPayKey(String paykey){
        put(KEY_PAYKEY,paykey);
    }

    /**
     * As with getApproved, a missing alreadyBought field reads as false.
     */
    public boolean getAlreadyBought() {
        return getBoolean(KEY_ALREADY_BOUGHT);
    }
    public void setAlreadyBought(boolean already_bought) {
        put(KEY_ALREADY_BOUGHT, already_bought);
    }




}
