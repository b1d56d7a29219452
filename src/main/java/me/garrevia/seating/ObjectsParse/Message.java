/*
 * Wraps a Parse "Message" record holding a sender and a recipient user pointer plus a text body,
 * each read and written by key on the underlying ParseObject.
 */
package me.garrevia.seating.ObjectsParse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Message")
public class Message extends ParseObject {
    public Message() {

    }
    protected static final String KEY_FROM_USER = "fromUser";
    protected static final String KEY_TO_USER = "toUser";
    protected static final String KEY_BODY = "body";

    public UserExtended getFromUser() {
        return (UserExtended) get(KEY_FROM_USER);
    }

    public void setFromUser(UserExtended user) {
        put(KEY_FROM_USER, user);
    }

    /**
     * Reads the same toUser key that settoUser writes; the cast throws if the stored value is not
     * a UserExtended.
     */
    public UserExtended getToUSer() {
        return (UserExtended) get(KEY_TO_USER);
    }
    public void settoUser(UserExtended user) {
        put(KEY_TO_USER, user);
    }
    public String getBody() {
        return getString(KEY_BODY);
    }

    public void setBody(String body) {
        put(KEY_BODY, body);
    }
}
