package com.parse;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.parse.twitter.AsyncCallback;
import com.parse.twitter.Twitter;

/**
 * Stands in for Twitter's sign-in service in tests. Twitter.authorize is where ParseTwitterUtils
 * talks to Twitter (request token, Twitter's authorize page, access token); this Twitter answers
 * that exchange as Twitter would: with the user's token, secret, id and screen name, or with a
 * failure when the user id is null. Everything after the exchange (the Parse log-in with the auth
 * data, the app's callback) runs for real. Lives in Parse's package to reach its controller.
 */
public class TwitterSignIn extends Twitter {

    private static TwitterController original;
    private final String answerUserId;

    private TwitterSignIn(Twitter app, String userId) {
        super(app.getConsumerKey(), app.getConsumerSecret());
        answerUserId = userId;
    }

    /** The next Twitter sign-ins are answered for this Twitter user id (null: sign-in fails). */
    public static void answerWith(String userId) {
        if (original == null) original = ParseTwitterUtils.controller;
        ParseTwitterUtils.controller = new TwitterController(new TwitterSignIn(original.getTwitter(), userId));
    }

    /** Puts the app's own Twitter back. */
    public static void restore() {
        if (original != null) ParseTwitterUtils.controller = original;
        original = null;
    }

    @Override
    public void authorize(Context context, final AsyncCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (answerUserId == null) {
                    callback.onFailure(new Exception("Twitter did not authorize the sign-in"));
                    return;
                }
                setAuthToken("token-" + answerUserId);
                setAuthTokenSecret("secret-" + answerUserId);
                setUserId(answerUserId);
                setScreenName("user" + answerUserId);
                callback.onSuccess(TwitterSignIn.this);
            }
        });
    }
}
