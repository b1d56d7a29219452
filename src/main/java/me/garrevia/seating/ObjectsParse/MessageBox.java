/*
 * Wraps a Parse "MessageBox" record that pairs a sender and a recipient with a relation to their
 * Message records and a read flag.
 */
package me.garrevia.seating.ObjectsParse;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseRelation;

@ParseClassName("MessageBox")
public class MessageBox extends ParseObject {

    protected static final String KEY_FROM_USER = "fromUser";
    protected static final String KEY_TO_USER = "toUser";
    protected static final String KEY_MESSAGES = "messages";
    protected static final String KEY_READ = "read";

    public UserExtended getFromUSer() {
        return (UserExtended) get(KEY_FROM_USER);
    }
    public void setFromUser(UserExtended user) {
        put(KEY_FROM_USER, user);
    }
    public UserExtended getToUSer() {
        return (UserExtended) get(KEY_TO_USER);
    }
    public void settoUser(UserExtended user) {
        put(KEY_TO_USER, user);
    }

    /**
     * The relation handle is used to add or query linked Message objects; changes made through it
     * persist only when this object is saved.
     */
    public ParseRelation<Message> getMessages(){
        return getRelation(KEY_MESSAGES);
    }
    public void setMessages(ParseRelation<Message> messages){
        put(KEY_MESSAGES,messages);
    }

    /**
     * Parse's getBoolean gives false for a missing field, so this never returns null.
     */
    public Boolean getRead(){
        return getBoolean(KEY_READ);
    }
    public void setRead(Boolean read){
        put(KEY_READ,read);
    }





}
