/*
 * Wraps a Parse "Notification" record carrying the sending user, an alert text and a pair of
 * action and actionId strings, each read and written by key on the underlying ParseObject; no
 * field is interpreted here.
 */
package me.garrevia.seating.ObjectsParse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Notification")
public class Notification extends ParseObject{
    protected static final String KEY_FROM_USER = "fromUser";
    protected static final String KEY_ALERT = "alert";
    protected static final String KEY_ACTION_ID = "actionId";
    protected static final String KEY_ACTION = "action";

    /**
     * Throws ClassCastException if fromUser holds anything other than a UserExtended; an unset
     * field gives null.
     */
    public UserExtended getFromUser() {
        return (UserExtended) get(KEY_FROM_USER);
    }

    public void setFromUser(UserExtended user) {
        put(KEY_FROM_USER, user);
    }
    public String getAlert(){
        return  getString(KEY_ALERT);
    }
    public void setAlert(String alert){
        put(KEY_ALERT,alert);
    }

    public String getActionId(){
        return  getString(KEY_ACTION_ID);
    }
    public void setActionId(String actionId){
        put(KEY_ACTION_ID,actionId);
    }

    public String getAction(){
        return  getString(KEY_ACTION);
    }
    public void setAction(String action){
        put(KEY_ACTION,action);
    }





}
