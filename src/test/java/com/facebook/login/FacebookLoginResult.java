package com.facebook.login;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;

import java.util.Date;

/**
 * Stands in for Facebook's sign-in screen in tests: the result FacebookActivity hands back to the
 * activity that started it when the user grants the requested permissions, with an access token
 * for the given Facebook user id. Lives in Facebook's package because the result is package-private.
 */
public class FacebookLoginResult {

    public static Intent granted(Intent started, String userId) {
        LoginClient.Request request = started.getParcelableExtra("request");
        AccessToken token = new AccessToken("token-" + userId, request.getApplicationId(), userId, request.getPermissions(),
                null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3600000L), new Date());
        return new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
    }
}
