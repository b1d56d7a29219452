/*
 * Gives typed access to a Parse user record. Each getter reads one column and each setter writes
 * one, through the inherited ParseUser get and put methods, keyed by the string constants below.
 * Pointer columns come back cast to Country or Currency, and list-like columns come back as
 * ParseRelation handles to query or edit. A few values live only in memory on the instance: cached
 * first and last names and a loaded avatar drawable. isAvailableForPayments combines several of
 * these columns, plus a fetch of the country, into one yes-or-no check.
 */
package me.garrevia.seating.ObjectsParse;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.util.Date;

/**
 * Inherits login, saving and the username and email columns from ParseUser; every value added here
 * is stored under one of the keys declared below.
 */
public class UserExtended extends ParseUser {

    /**
     * Filled on the first call to getFirstNameVAR or getLastNameVAR and not saved to Parse;
     * nothing here clears them, so a later setFirstName or setLastName on the same instance is not
     * seen by those getters.
     */
    String firstNameVAR;
    String lastNameVAR;

    /**
     * Column names on the user record; each get and put pair below uses the same constant, so
     * reads and writes reach one column.
     */
    protected static final String
            KEY_FACEBOOK_PROFILE = "facebookProfile",
            KEY_TWITTER_PROFILE = "twitterProfile",
            KEY_INSTAGRAM_PROFILE = "instagramProfile",
            KEY_GUEST_RATE_AVG = "guestRateAVG",
            KEY_HOSTER_RATE_AVG = "hosterRateAVG",
            KEY_BANNED = "banned",
            KEY_LANGUAGE = "language";

    /**
     * KEY_SOLDEVENTS and KEY_SOLD_EVENTS hold the same string, so both name the one "soldEvents"
     * column; the sold-events accessors use KEY_SOLD_EVENTS.
     */
    protected static String
            KEY_FAVORITES_ARE_PUBLIC = "favoritesArePublic",
            KEY_SOLDEVENTS = "soldEvents",
            KEY_FOLLOWING = "following",
            KEY_FOLLOWERS = "followers",
            KEY_BIO = "bio",
            KEY_AVATAR = "avatar",
            KEY_PAYPAL_EMAIL = "payPalEmail",
            KEY_VAT_NUMBER = "vatNumber",
            KEY_TAX_CODE = "taxCode",
            KEY_COUNTRY = "country",
            KEY_CURRENCY = "currency",
            KEY_ZIP = "zip",
            KEY_CITY = "city",
            KEY_ADDRESS = "address",
            KEY_FIRST_NAME = "firstName",
            KEY_LAST_NAME = "lastName",
            KEY_PHONE = "phone",
            KEY_EMAILVERIFIED = "emailVerified",
            KEY_SOLD_EVENTS = "soldEvents",
            KEY_PURCHASED_EVENTS = "purchasedEvents",
            KEY_FAVORITE_EVENTS = "favoriteEvents",
            KEY_FEEDBACKS = "feedbacks",
            KEY_MESSAGE_BOXES = "messageBoxes",
            KEY_NOTIFICATIONS = "notifications";

    // BIRTH DATE
    public static final String KEY_BIRTH_DATE = "birthday";

    @Override
    public void setUsername(String username) {
        super.setUsername(username);
        super.setEmail(username);
    }

    public Boolean getEmailVerified() {
        return getBoolean(KEY_EMAILVERIFIED);
    }

    public void setEmailVerified(Boolean emailVerified) {
        put(KEY_EMAILVERIFIED, emailVerified);
    }

    public String getPhone() {
        return getString(KEY_PHONE);
    }

    public void setPhone(String phone) {
        put(KEY_PHONE, phone);
    }

    /**
     * Returns the stored first name, or "" if none is stored, and caches that result; an empty
     * string is cached too, so a name set or fetched later is not picked up by this instance.
     */
    public String getFirstNameVAR() {
        if (firstNameVAR == null)
            firstNameVAR = (getString(KEY_FIRST_NAME) == null) ? "" : getString(KEY_FIRST_NAME);
        return firstNameVAR;
    }
    /**
     * Unlike getFirstNameVAR, this reads the column on every call and can return null.
     */
    public String getFirstName() {
        return getString(KEY_FIRST_NAME);
    }

    public void setFirstName(String firstName) {
        put(KEY_FIRST_NAME, firstName);
    }

    /**
     * Same caching as getFirstNameVAR: a missing last name becomes "" and stays that way on this
     * instance.
     */
    public String getLastNameVAR() {
        if (lastNameVAR == null)
            lastNameVAR = (getString(KEY_LAST_NAME) == null) ? "" : getString(KEY_LAST_NAME);
        return lastNameVAR;
    }

    public String getLastName() {
        return getString(KEY_LAST_NAME);
    }

    public void setLastName(String lastName) {
        put(KEY_LAST_NAME, lastName);
    }

    public String getAddress() {
        return getString(KEY_ADDRESS);
    }

    public void setAddress(String address) {
        put(KEY_ADDRESS, address);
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
     * The cast expects the pointer under "country" to be a Country object; it may still be an
     * unfetched pointer whose fields are not loaded, which is why isAvailableForPayments fetches
     * it before reading its code.
     */
    public Country getCountry() {
        return (Country) getParseObject(KEY_COUNTRY);
    }

    public void setCountry(Country country) {
        put(KEY_COUNTRY, country);
    }

    public void setTaxCode(String taxCode) {
        put(KEY_TAX_CODE, taxCode);
    }

    public String getTaxCode() {
        return getString(KEY_TAX_CODE);
    }

    public String getVatNumber() {
        return getString(KEY_VAT_NUMBER);
    }

    public void setVatNumber(String vatNumber) {
        put(KEY_VAT_NUMBER, vatNumber);
    }

    public String getPayPalEmail() {
        return getString(KEY_PAYPAL_EMAIL);
    }

    public void setPayPalEmail(String payPalEmail) {
        put(KEY_PAYPAL_EMAIL, payPalEmail);
    }

    public ParseFile getAvatar() {
        return getParseFile(KEY_AVATAR);
    }

    public void setAvatar(ParseFile avatar) {
        put(KEY_AVATAR, avatar);
    }

    public String getBio() {
        return getString(KEY_BIO);
    }

    public void setBio(String bio) {
        put(KEY_BIO, bio);
    }

    /**
     * Returns a relation handle for the column; adding or removing users through it changes the
     * stored relation only once this user is saved.
     */
    public ParseRelation<UserExtended> getFollowers() {
        return getRelation(KEY_FOLLOWERS);
    }

    public void setFollowers(ParseRelation<UserExtended> followers) {
        put(KEY_FOLLOWERS, followers);
    }

    public ParseRelation<UserExtended> getFollowing() {
        return getRelation(KEY_FOLLOWING);
    }

    public void setFollowing(ParseRelation<UserExtended> following) {
        put(KEY_FOLLOWING, following);
    }

    public Boolean getFavoritesArePublic() {
        return getBoolean(KEY_FAVORITES_ARE_PUBLIC);
    }

    public void setFavoritesArePublic(boolean favoritesArePublic) {
        put(KEY_FAVORITES_ARE_PUBLIC, favoritesArePublic);
    }

    public Currency getCurrency() {
        return (Currency) getParseObject(KEY_CURRENCY);
    }

    public void setCurrency(Currency currency) {
        put(KEY_CURRENCY, currency);
    }

    public ParseRelation<Event> getSoldEvents() {
        return getRelation(KEY_SOLD_EVENTS);
    }

    public void setSoldEvents(ParseRelation<Event> soldEvents) {
        put(KEY_SOLD_EVENTS, soldEvents);
    }

    public ParseRelation<Reservation> getPurchasedEvents() {
        return getRelation(KEY_PURCHASED_EVENTS);
    }

    public void setPurchasedEvents(ParseRelation<Reservation> purchasedEvents) {
        put(KEY_PURCHASED_EVENTS, purchasedEvents);
    }

    public ParseRelation<Event> getFavoriteEvents() {
        return getRelation(KEY_FAVORITE_EVENTS);
    }

    public void setFavoriteEvents(ParseRelation<Event> favoriteEvents) {
        put(KEY_FAVORITE_EVENTS, favoriteEvents);
    }

    public ParseRelation<Feedback> getFeedbacks() {
        return getRelation(KEY_FEEDBACKS);
    }

    public void setFeedbacks(ParseRelation<Feedback> feedbacks) {
        put(KEY_FEEDBACKS, feedbacks);
    }

    public ParseRelation<MessageBox> getMessageBoxes() {
        return getRelation(KEY_MESSAGE_BOXES);
    }

    public void setMessageBoxes(ParseRelation<MessageBox> messageBoxes) {
        put(KEY_MESSAGE_BOXES, messageBoxes);
    }

    public Date getBirthDate() {
        return getDate(KEY_BIRTH_DATE);
    }

    public void setBirthDate(Date birthDate) {
        put(KEY_BIRTH_DATE, birthDate);
    }

    /**
     * Read as Number so callers choose the integer or decimal conversion; the result can be null
     * when no average is stored.
     */
    public Number getHosterRateAVG() {
        return getNumber(KEY_HOSTER_RATE_AVG);
    }

    public void setHosterRateAVG(Number hosterRateAVG) {
        put(KEY_HOSTER_RATE_AVG, hosterRateAVG);
    }

    public Number getGuestRateAVG() {
        return getNumber(KEY_GUEST_RATE_AVG);
    }

    public void setGuestRateAVG(Number guestRateAVG) {
        put(KEY_GUEST_RATE_AVG, guestRateAVG);
    }

    public String getFacebookProfile() {
        return getString(KEY_FACEBOOK_PROFILE);
    }

    public void setFacebookProfile(String facebookProfile) {
        put(KEY_FACEBOOK_PROFILE, facebookProfile);
    }

    public String getTwitterProfile() {
        return getString(KEY_TWITTER_PROFILE);
    }

    public void setTwitterProfile(String twitterProfile) {
        put(KEY_TWITTER_PROFILE, twitterProfile);
    }

    public String getInstagramProfile() {
        return getString(KEY_INSTAGRAM_PROFILE);
    }

    public void setInstagramProfile(String instagramProfile) {
        put(KEY_INSTAGRAM_PROFILE, instagramProfile);
    }

    /**
     * Decides whether the profile holds what is needed to receive payments. Birth date, PayPal
     * email, phone, country, address, city and zip must all be set, and the text fields must also
     * be non-empty. For country code "it", a non-empty tax code is required as well. The birth
     * date is only checked for null, since it is a Date.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    public Boolean isAvailableForPayments() {
        // With no country the else branch runs, and its null checks include getCountry(), so that
        // branch always returns false.
        if (getCountry() != null) {

            try {
                // The country may be only a pointer with its code not yet loaded. fetchIfNeeded
                // fills it with a blocking network call, so this method belongs off the UI thread.
                // A failed fetch is printed, and the user counts as not available for payments.
                getCountry().fetchIfNeeded();
            } catch (ParseException e) {
                e.printStackTrace();
                return false;
            }

            // The code is matched exactly and case-sensitively, so only "it" selects the tax-code
            // rule and "IT" would fall to default; a null code would make this String switch throw
            // NullPointerException.
            switch (getCountry().getCode()) {
                case "it":
					/* Italian tax code is needed */
                    if ((getBirthDate() == null) ||
                            (getPayPalEmail() == null) ||
                            (getPhone() == null) ||
                            (getCountry() == null) ||
                            (getAddress() == null) ||
                            (getCity() == null) ||
                            (getZip() == null) ||
                            (getTaxCode() == null))
                        return false;
                    // Example: a user with every field filled but taxCode "" passes the null
                    // checks above, then fails here on the tax code, and the method returns false.
                    return (!getPayPalEmail().equals("") &&
                            !getPhone().equals("") &&
                            !getAddress().equals("") &&
                            !getCity().equals("") &&
                            !getZip().equals("") &&
                            !getTaxCode().equals(""));
                // Any other country code gets the same checks without the tax code, so a user with
                // a null tax code can still return true when everything else is filled.
                default:

					/* Tax code not needed */

                    if ((getBirthDate() == null) ||
                            (getPayPalEmail() == null) ||
                            (getPhone() == null) ||
                            (getCountry() == null) ||
                            (getAddress() == null) ||
                            (getCity() == null) ||
                            (getZip() == null))
                        return false;
                    return (!getPayPalEmail().equals("") &&
                            !getPhone().equals("") &&
                            !getAddress().equals("") &&
                            !getCity().equals("") &&
                            !getZip().equals(""));
            }

        } else {

			/* Tax code not needed */

            if ((getBirthDate() == null) ||
                    (getPayPalEmail() == null) ||
                    (getPhone() == null) ||
                    (getCountry() == null) ||
                    (getAddress() == null) ||
                    (getCity() == null) ||
                    (getZip() == null))
                return false;
            return (!getPayPalEmail().equals("") &&
                    !getPhone().equals("") &&
                    !getAddress().equals("") &&
                    !getCity().equals("") &&
                    !getZip().equals(""));
        }
    }

    public String getLanguage() {
        return getString(KEY_LANGUAGE);
    }

    public void setLanguage(String language) {
        put(KEY_LANGUAGE, language);
    }

    public ParseRelation<Notification> getNotifications() {
        return getRelation(KEY_NOTIFICATIONS);
    }

    public void setNotifications(ParseRelation<Notification> notifications) {
        put(KEY_NOTIFICATIONS, notifications);
    }

    public Boolean getBanned() {
        return getBoolean(KEY_BANNED);
    }

    public void setBanned(boolean banned) {
        put (KEY_BANNED, banned);
    }

    /**
     * Decoded avatar image kept on this instance for reuse in display; it is not a Parse column,
     * is never saved, and stays null until setAvatarGlide is called.
     */
    GlideDrawable avatarGlide;

    public GlideDrawable getAvatarGlide() {
        return avatarGlide;
    }

    public void setAvatarGlide(GlideDrawable avatarGlide) {
        this.avatarGlide = avatarGlide;
    }
}
