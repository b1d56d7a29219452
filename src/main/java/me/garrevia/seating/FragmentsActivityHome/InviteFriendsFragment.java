/*
 * Builds an invite screen whose buttons send one shared invitation text through social apps, SMS
 * or e-mail. onCreateView inflates the layout, sets the static textToShare from a string resource
 * plus the fixed link, applies the regular font, and wires each button. Every click handler reads
 * textToShare at click time rather than when it is attached. Social-app buttons get a handler only
 * when Utils reports the app installed, and are dimmed otherwise. Launch failures are caught and
 * dropped, so a tap with no app to handle it does nothing.
 */
package me.garrevia.seating.FragmentsActivityHome;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

public class InviteFriendsFragment extends Fragment {

    View v;
    /**
     * Fixed link appended after the localized invitation text.
     */
    private static final String SHARE_URL="http://share.example";
    /**
     * Static, so one value is shared by every instance of this fragment and rewritten on each
     * onCreateView.
     */
    protected static String textToShare=SHARE_URL;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v= inflater.inflate(R.layout.invite_friends_fragment, container, false);
        // Built from the base link so the prefix is not repeated when the view is recreated
        textToShare=getResources().getString(R.string.checkout_seating) +" "+SHARE_URL;

        Utils.setAllFontForLayout(Utils.getFont1Regular(), (ViewGroup) v);

        // The cast fails when the host is not Home; the exception is swallowed so the screen still
        // builds with the action bar left as it was.
        try {
            ((Home) getActivity()).transparentBgActionBar();
        } catch (Exception e) {
        }

        // Each of the four social buttons follows the same pattern: a missing app leaves the
        // button at 0.4 alpha with no click listener, so tapping it does nothing, while an
        // installed app gets a listener that passes the app key and the text to Utils.shareText.
        if(!Utils.checkAppInstalled("facebook", getActivity()))
        {
            v.findViewById(R.id.invite_friends_facebook).setAlpha(0.4f);
        }
        else
        {
            v.findViewById(R.id.invite_friends_facebook).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.shareText("facebook",textToShare,getActivity());
                }
            });
        }

        if(!Utils.checkAppInstalled("twitter", getActivity()))
        {
            v.findViewById(R.id.invite_friends_twitter).setAlpha(0.4f);
        }
        else
        {
            v.findViewById(R.id.invite_friends_twitter).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.shareText("twitter",textToShare,getActivity());
                }
            });
        }

        if(!Utils.checkAppInstalled("whatsapp", getActivity()))
        {
            v.findViewById(R.id.invite_friends_whatsapp).setAlpha(0.4f);
        }
        else
        {
            v.findViewById(R.id.invite_friends_whatsapp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.shareText("whatsapp",textToShare,getActivity());
                }
            });
        }

        if(!Utils.checkAppInstalled("telegram", getActivity()))
        {
            v.findViewById(R.id.invite_friends_telegram).setAlpha(0.4f);
        }
        else
        {
            v.findViewById(R.id.invite_friends_telegram).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.shareText("telegram",textToShare,getActivity());
                }
            });
        }

        // SMS has no installed-app check; it opens whatever handles an sms: URI with the text
        // prefilled through the sms_body extra, and any launch error is ignored.
        v.findViewById(R.id.invite_friends_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setData(Uri.parse("sms:"));
                sendIntent.putExtra("sms_body",textToShare);
                startActivity(sendIntent);
                }
                catch (Exception e)
                {

                }
            }
        });

        v.findViewById(R.id.invite_friends_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The message/rfc822 MIME type asks for apps that handle mail, and the
                    // invitation goes in as the body text.
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("message/rfc822");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                    i.putExtra(Intent.EXTRA_TEXT, textToShare);
                    // The chooser lets the user pick the mail app on each tap;
                    // ActivityNotFoundException is caught here and any other failure by the outer
                    // catch.
                    try {
                        startActivity(Intent.createChooser(i, "E-mail"));
                    } catch (ActivityNotFoundException ex) {
                    }
                }
                catch (Exception e)
                {

                }
            }
        });

        return v;
    }

}
