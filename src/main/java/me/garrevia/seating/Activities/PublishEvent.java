/*
 * Runs a four-step form that builds one event and then publishes it, saves it as a draft, or
 * discards it. Every step fragment writes into the static event_pass, which survives between
 * openings of the activity. The forward button checks the current step, copies its data into
 * event_pass and shows the next fragment. After the third step, the button switches to
 * listener_finish, which chains background calls: fetch the user and currency, save photos, save
 * the event, update the user, refetch, share. finish() is overridden so that closing before
 * completion offers to save a draft. createCopyEvent is a separate static helper that clones an
 * existing event into a new draft.
 */
package me.garrevia.seating.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.List;

import me.garrevia.seating.CustomViews.DialogTwoButtons;
import me.garrevia.seating.CustomViews.ProgressDialog;
import me.garrevia.seating.CustomViews.StepsPublishEvent;
import me.garrevia.seating.FragmentsActivityPublishEvent.FirstStep;
import me.garrevia.seating.FragmentsActivityPublishEvent.FourthStep;
import me.garrevia.seating.FragmentsActivityPublishEvent.Popup.PopupAllergens;
import me.garrevia.seating.FragmentsActivityPublishEvent.Popup.PopupCountry;
import me.garrevia.seating.FragmentsActivityPublishEvent.Popup.PopupType;
import me.garrevia.seating.FragmentsActivityPublishEvent.SecondStep;
import me.garrevia.seating.FragmentsActivityPublishEvent.ThirdStep;
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.ObjectsParse.Currency;
import me.garrevia.seating.ObjectsParse.Event;
import me.garrevia.seating.ObjectsParse.Photo;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

import org.json.JSONException;

public class PublishEvent extends FragmentActivity {

    /**
     * Being static, the event outlives a single activity instance. setEvent can preload it, and
     * onCreate only creates a fresh Event when it is null. It is set to null on share, on draft
     * save, on discard and on the final close.
     */
    private static Event event_pass;
    FirstStep firstStepFragment;
    SecondStep secondStepFragment;
    ThirdStep thirdStepFragment;
    FourthStep detail;
    StepsPublishEvent steps;
    /**
     * Gates finish(): while false, closing shows the draft dialog; once true, the activity really
     * closes. It is set after the published event saves, after a draft saves, or on discard.
     */
    boolean finished = false;
    /**
     * Replaced on every onCreate and handed to Utils.shareDirectely; onActivityResult forwards
     * results to it.
     */
    private static CallbackManager callbackManager;
    DialogTwoButtons dialog;

    /**
     * Called exactly once per createCopyEvent call: with the saved copy on success, or with null
     * as soon as any stage fails.
     */
    public interface ListenerCopyFinish{
        void onCopyFinish(Event event_created);
    }

    @Override
    protected void onResume() {
        AppEventsLogger.activateApp(this);
        Utils.init(this);
        // Home reads this flag: true while this activity is resumed, false while it is paused.
        Home.appInForeground = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        AppEventsLogger.deactivateApp(this);
        Home.appInForeground = false;
        super.onPause();
    }

    /**
     * Builds the copy in stages, each started only from the previous callback: copy plain fields,
     * set status and history, load the allergens relation, load the photos relation, then save
     * once. Nothing is written to the server until the last stage, so a failure in a query leaves
     * no partial copy. The method is static and needs no running activity.
     */
    public static void createCopyEvent(Event event, final ListenerCopyFinish listenerCopyFinish) {
        final ParseObject sourceObject = event;

        final ParseObject targetObject = new Event();

        // Copy every field except statistics, runtime state and relations (relations are copied below)
        for (String key : sourceObject.keySet()) {
            if (!key.toString().equals("words") && !key.toString().equals("cancelEndTime") && !key.toString().equals("endTime") && !key.toString().equals("favoriteUsers") && !key.toString().equals("isReport") && !key.toString().equals("isSoldOut") && !key.toString().equals("likeUsers") && !key.toString().equals("news") && !key.toString().equals("persons") && !key.toString().equals("rateAVG") && !key.toString().equals("recommended") && !key.toString().equals("reports") && !key.toString().equals("reservationEndTime") && !key.toString().equals("reservations") && !key.toString().equals("reviews") && !key.toString().equals("startTime") && !key.toString().equals("photos") && !key.toString().equals("allergens")){
                // Values are stored exactly as get returns them, so a pointer field on the copy
                // refers to the same object as on the source.
                targetObject.put(key.toString(), sourceObject.get(key.toString()));
            }
        }

        ((Event)targetObject).setStatus(Event.Status.Bozza);
        ((Event)targetObject).setHistory(event);
        // Relations cannot be copied as plain values. The source relation is queried and each
        // result is added to the copy's relation in memory, ready for the later save.
        sourceObject.getRelation("allergens").getQuery().findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (e != null){
                    e.printStackTrace();
                    // On a query failure the chain stops here; the photos query and the save never
                    // run.
                    listenerCopyFinish.onCopyFinish(null);
                }else {
                    for (int i = 0; i < list.size(); i++) {
                        Log.d("listresultallergens", "lst: " + list.get(i).toString());
                        targetObject.getRelation("allergens").add(list.get(i));

                    }
                    // Nested inside the allergens success branch, so both relations are filled
                    // before the single save.
                    sourceObject.getRelation("photos").getQuery().findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> list, ParseException e) {
                            if (e != null){
                                e.printStackTrace();
                                listenerCopyFinish.onCopyFinish(null);
                            }else{
                                for (int i = 0;i < list.size();i++){
                                    Log.d("listresultphotos", "lst: " +list.get(i).toString());
                                    // Each photo goes into both the photos relation and the
                                    // event's photo array through addPhotoToArray, so the two stay
                                    // matched on the copy.
                                    targetObject.getRelation("photos").add(list.get(i));
                                    ((Event)targetObject).addPhotoToArray((Photo)list.get(i));

                                }
                                // One save persists the copied fields, the draft status, the
                                // history link and both relations together.
                                targetObject.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e != null){
                                            e.printStackTrace();
                                            listenerCopyFinish.onCopyFinish(null);
                                        }else{
                                            // The cast is valid because targetObject was created
                                            // as an Event.
                                            listenerCopyFinish.onCopyFinish((Event)targetObject);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * Call before starting the activity to edit a given event. onCreate keeps a non-null
     * event_pass instead of creating a new one.
     */
    public static void setEvent(Event event) {
        event_pass = event;
    }

    /**
     * Installed on the forward button only after the third step validates. Each stage runs inside
     * the previous one's callback. Progress goes 10, 20, 80, 90, 95, 100 as stages finish. Every
     * failure dismisses the progress dialog and shows a toast, leaving the activity open.
     */
    View.OnClickListener listener_finish = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final ProgressDialog progress_create_event = new ProgressDialog(PublishEvent.this);
            progress_create_event.setCancelable(false);
            progress_create_event.setMessage(getResources().getString(R.string.creating_event));
            progress_create_event.show();

            UserExtended.getCurrentUser().fetchIfNeededInBackground(new GetCallback<UserExtended>() {
                @Override
                public void done(final UserExtended user_fetched, ParseException e) {
                    // Set before the result is checked, so it also happens on failure, just before
                    // the dialog is dismissed.
                    progress_create_event.setProgress(10);
                    // Both conditions are needed. The else branch shows error_user_null when no
                    // user came back, and the generic creation error otherwise.
                    if (e == null && user_fetched != null) {
                        user_fetched.getCurrency().fetchIfNeededInBackground(new GetCallback<Currency>() {
                            @Override
                            public void done(Currency currency_fetched, ParseException e) {
                                if (e != null) {
                                    e.printStackTrace();
                                    progress_create_event.dismiss();
                                    Toast.makeText(PublishEvent.this, getResources().getString(R.string.creating_event_error), Toast.LENGTH_SHORT).show();
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progress_create_event.setProgress(20);
                                        }
                                    });
                                    // ParseACL(user) grants read and write to the current user
                                    // only. Adding public read lets every user read the published
                                    // event.
                                    ParseACL acl_event = new ParseACL((UserExtended) UserExtended.getCurrentUser());
                                    acl_event.setPublicReadAccess(true);
                                    event_pass.setACL(acl_event);
                                    // Status becomes Pubblicato, and news, sold-out, rating and
                                    // persons are reset. A preloaded event that already had these
                                    // values therefore starts from zero again.
                                    event_pass.setStatus(Event.Status.Pubblicato);
                                    event_pass.setCurrency(currency_fetched);
                                    event_pass.setNews(false);
                                    event_pass.setIsSoldOut(false);
                                    event_pass.setRateAVG(0);
                                    event_pass.setPersons(0);
                                    // The progress dialog is passed in. The remaining steps run
                                    // only in onFinish, after the photos have been handled.
                                    event_pass.saveAllPhotoinArray(PublishEvent.this, progress_create_event, new Event.ListenerFinishPhoto() {
                                        @Override
                                        public void onFinish() {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progress_create_event.setProgress(80);
                                                }
                                            });
                                            event_pass.setAuthor(user_fetched);
                                            // If setting allergens and type throws, the error is
                                            // only logged and the event is still saved without
                                            // them.
                                            try {
                                                thirdStepFragment.setAllergensAndType(event_pass);
                                            } catch (Exception e1) {
                                                e1.printStackTrace();
                                            }
                                            event_pass.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            progress_create_event.setProgress(90);
                                                        }
                                                    });
                                                    if (e == null) {
                                                        // Set as soon as the event itself is saved, before
                                                        // the user update, so any later close skips the
                                                        // draft dialog.
                                                        finished = true;
                                                        // The new event is recorded among the user's sold
                                                        // events; the user is then saved separately.
                                                        user_fetched.getSoldEvents().add(event_pass);
                                                        user_fetched.saveInBackground(new SaveCallback() {
                                                            @Override
                                                            public void done(ParseException e) {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        progress_create_event.setProgress(95);
                                                                    }
                                                                });
                                                                if (e == null) {
                                                                    // Refetching gives the share step the event as
                                                                    // stored on the server, after both saves.
                                                                    event_pass.fetchInBackground(new GetCallback<Event>() {
                                                                        @Override
                                                                        public void done(Event event_fetched_2, ParseException e) {
                                                                            runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    progress_create_event.setProgress(100);
                                                                                }
                                                                            });
                                                                            if (e != null){
                                                                                e.printStackTrace();
                                                                                progress_create_event.dismiss();
                                                                                Toast.makeText(PublishEvent.this, getResources().getString(R.string.creating_event_error), Toast.LENGTH_SHORT).show();
                                                                            }else {
                                                                                // The third step's Facebook and Twitter toggles
                                                                                // choose where to share. listener_share is handed
                                                                                // over as the callback that closes the activity.
                                                                                Utils.shareDirectely(PublishEvent.this, event_fetched_2, callbackManager, thirdStepFragment.getToogleFacebook(), thirdStepFragment.getToogleTwitter(), false, listener_share);
                                                                            }
                                                                        }
                                                                    });
                                                                } else {
                                                                    e.printStackTrace();
                                                                    progress_create_event.dismiss();
                                                                    Toast.makeText(PublishEvent.this, getResources().getString(R.string.creating_event_error), Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        });
                                                    } else {
                                                        e.printStackTrace();
                                                        progress_create_event.dismiss();
                                                        Toast.makeText(PublishEvent.this, getResources().getString(R.string.creating_event_error), Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });

                    } else {
                        if (e != null) {
                            e.printStackTrace();
                        }
                        progress_create_event.dismiss();
                        if (user_fetched == null) {
                            Toast.makeText(PublishEvent.this, getResources().getString(R.string.error_user_null), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(PublishEvent.this, getResources().getString(R.string.creating_event_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    };
    /**
     * Runs when sharing completes, and also from onActivityResult after a successful Twitter
     * share. finished is already true by then, so finish() takes the closing branch, not the draft
     * dialog.
     */
    Utils.ListenerShare listener_share = new Utils.ListenerShare() {
        @Override
        public void onShare() {
            event_pass = null;
            Toast.makeText(PublishEvent.this, getResources().getString(R.string.event_created), Toast.LENGTH_SHORT).show();
            finish();
        }
    };

    /**
     * Does nothing while a time picker or popup fragment is on top. Otherwise it switches on the
     * step index. Index 3 has no case because by then the button carries listener_finish.
     */
    View.OnClickListener listener_forward = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The current fragment is recognised by comparing class names. The same four-class
            // test guards the step-click, touch, close and back handlers.
            if (!FragmentsHelper.getActualFragment(PublishEvent.this).getClass().getName().equals(FirstStep.TimePickerFragment.class.getName()) && !FragmentsHelper.getActualFragment(PublishEvent.this).getClass().getName().equals(PopupCountry.class.getName()) && !FragmentsHelper.getActualFragment(PublishEvent.this).getClass().getName().equals(PopupType.class.getName()) && !FragmentsHelper.getActualFragment(PublishEvent.this).getClass().getName().equals(PopupAllergens.class.getName())) {
                switch (steps.getActualStep()){
                    case 0:
                        // The first step advances only when areAllData holds. The second fragment
                        // receives the event before it is shown. If the check fails, the step
                        // index and fragment stay unchanged.
                        if (firstStepFragment.areAllData()){
                            firstStepFragment.setAllDataToEvent(event_pass);
                            secondStepFragment.setEventPass(event_pass);
                            FragmentsHelper.addToListAndDisplay(secondStepFragment, PublishEvent.this, FragmentsHelper.PublishEventContainer);
                            steps.setActualStep(steps.getActualStep() + 1);

                        }
                        ((ImageButton)findViewById(R.id.publish_event_forward)).setImageResource(R.drawable.arrow_right_white);
                        break;
                    case  1:
                        // Validation also takes the first step's start time, passed into
                        // controlData. An exception while writing the data is only logged, and the
                        // step still advances.
                        if (secondStepFragment.isAllDataAvailable() && secondStepFragment.controlData(firstStepFragment.getStartTime())) {
                            try {
                                secondStepFragment.setAllDataToEvent(event_pass);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            FragmentsHelper.addToListAndDisplay(thirdStepFragment, PublishEvent.this, FragmentsHelper.PublishEventContainer);
                            steps.setActualStep(steps.getActualStep() + 1);
                        }
                        ((ImageButton)findViewById(R.id.publish_event_forward)).setImageResource(R.drawable.arrow_right_white);
                        break;
                    case 2:
                        // Only this step shows a missing_data toast when its check fails; the
                        // first two cases give no message from this method.
                        if (thirdStepFragment.isAllDataAvailable()){
                            try {
                                thirdStepFragment.setAllDataToEvent(event_pass);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The summary fragment receives the event and the third step's photo
                            // list before it is displayed.
                            detail.setEvent(event_pass);
                            detail.setArray_gallery_event(thirdStepFragment.getArrayPhotos());
                            FragmentsHelper.addToListAndDisplay(detail, PublishEvent.this, FragmentsHelper.PublishEventContainer);
                            steps.setActualStep(steps.getActualStep() + 1);
                            ((ImageButton)findViewById(R.id.publish_event_forward)).setImageResource((R.drawable.done_ic));
                            ((ImageButton)findViewById(R.id.publish_event_forward)).setOnClickListener(listener_finish);
                        }else{
                            Toast.makeText(PublishEvent.this, getResources().getString(R.string.missing_data), Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        }
    };

    /**
     * Until finished is true, closing opens a dialog with two choices. The first saves a draft: it
     * writes all steps, saves photos, sets author and Bozza status, saves, then calls finish()
     * again. The second discards: it clears the event, sets finished and calls finish() again.
     * Each recursive call reaches the else branch.
     */
    @Override
    public void finish() {
        if (!finished){
            dialog = new DialogTwoButtons(PublishEvent.this, getResources().getString(R.string.save_in_drafts), getResources().getString(R.string.save_in_drafts_confirm_text), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    final ProgressDialog progress = new ProgressDialog(PublishEvent.this);
                    progress.setMessage(getResources().getString(R.string.save_in_progress));
                    progress.setCancelable(false);
                    progress.show();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.setProgress(10);
                        }
                    });
                    try {
                        // The four writes share one try block, so an exception stops the rest. For
                        // example, if the second step throws, the third step's data and allergens
                        // are not written, but the draft is still saved with what is set.
                        firstStepFragment.setAllDataToEvent(event_pass);
                        secondStepFragment.setAllDataToEvent(event_pass);
                        thirdStepFragment.setAllDataToEvent(event_pass);
                        thirdStepFragment.setAllergensAndType(event_pass);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.setProgress(20);
                        }
                    });
                    event_pass.saveAllPhotoinArray(PublishEvent.this, progress, new Event.ListenerFinishPhoto() {
                        @Override
                        public void onFinish() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progress.setProgress(80);
                                }
                            });
                            // Unlike the publish path, the current user is used without fetching
                            // it first.
                            event_pass.setAuthor((UserExtended) UserExtended.getCurrentUser());
                            event_pass.setStatus(Event.Status.Bozza);
                            event_pass.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progress.setProgress(100);
                                        }
                                    });
                                    // Only a successful save marks the activity finished and
                                    // closes it.
                                    if (e == null) {
                                        progress.dismiss();
                                        finished = true;
                                        event_pass = null;
                                        Toast.makeText(PublishEvent.this, getResources().getString(R.string.saved_in_drafts), Toast.LENGTH_SHORT).show();
                                        finish();
                                    } else {
                                        // On failure the dialog is already dismissed and finished
                                        // stays false, so the next close asks again.
                                        progress.dismiss();
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    event_pass = null;
                    finished = true;
                    dialog.dismiss();
                    finish();


                }
            });
            // The activity stays open until one of the two buttons leads back into finish().
            dialog.show();
        }else{
            // This branch is reached only once finished is true. The event is let go, also when
            // it was published but the user update after it failed, so the next opening starts
            // empty. thirdStepFragment.clear() runs before super.finish().
            Home.appInForeground = true;
            event_pass = null;
            thirdStepFragment.clear();
            super.finish();
            // Passing 0 as the enter animation gives none; the activity slides out to the right.
            overridePendingTransition(0, android.R.anim.slide_out_right);
        }
    }

    /**
     * Fades in the forward button, close button and step bar; any exception from the lookups or
     * the fades is ignored.
     */
    public void showTopButtons(){
        try {
            Utils.fadeIn(findViewById(R.id.publish_event_forward));
            Utils.fadeIn(findViewById(R.id.publish_event_close));
            Utils.fadeIn(findViewById(R.id.publish_event_steps));
        } catch (Exception e) {}
    }

    /**
     * The counterpart of showTopButtons, fading the same three views out and ignoring any
     * exception.
     */
    public void hideTopButtons(){
        try {
            Utils.fadeOut(findViewById(R.id.publish_event_forward));
            Utils.fadeOut(findViewById(R.id.publish_event_close));
            Utils.fadeOut(findViewById(R.id.publish_event_steps));
        } catch (Exception e) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.isTablet(this);
        // A non-null event here comes from setEvent or from an earlier opening that did not clear
        // it, and it is edited as is.
        if (event_pass == null){
            event_pass = new Event();
        }
        setContentView(R.layout.activity_publish_event);
        steps = (StepsPublishEvent) findViewById(R.id.publish_event_steps);
        // Step indexes run 0 to 3; index 3 is the summary fragment.
        steps.setNumberSteps(4);
        steps.setActualStep(0);
        steps.setOnClickStepListener(new StepsPublishEvent.ClickStepsListener() {
            @Override
            public void onStepClick(int step) {
                Log.i("fragnamestep", "frag: " + FragmentsHelper.getActualFragment(PublishEvent.this).getClass().getName());
                if (!FragmentsHelper.getActualFragment(PublishEvent.this).getClass().getName().equals(FirstStep.TimePickerFragment.class.getName()) && !FragmentsHelper.getActualFragment(PublishEvent.this).getClass().getName().equals(PopupCountry.class.getName()) && !FragmentsHelper.getActualFragment(PublishEvent.this).getClass().getName().equals(PopupAllergens.class.getName()) && !FragmentsHelper.getActualFragment(PublishEvent.this).getClass().getName().equals(PopupType.class.getName())) {
                    // Pops one fragment per step back. For example, from step 2, tapping step 0
                    // gives countStepBack 2 and two pops. Tapping the current or a later step
                    // gives zero or less, and nothing happens.
                    int countStepBack = steps.getActualStep() - step;
                    for (int i = 0; i < countStepBack; i++) {
                        ((ImageButton) findViewById(R.id.publish_event_forward)).setOnClickListener(listener_forward);
                        ((ImageButton) findViewById(R.id.publish_event_forward)).setImageResource(R.drawable.arrow_right_white);
                        // The forward button is reset on each pop because on the summary step it
                        // carried listener_finish and the done icon.
                        FragmentsHelper.onPressBack(PublishEvent.this, FragmentsHelper.PublishEventContainer);
                    }
                }
            }
        });
        steps.setTouchListenerSteps(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consume the touch while a picker or popup is shown
                boolean is_true = true;
                // Returning false leaves the touch unconsumed, so the step bar handles it when no
                // picker or popup is shown.
                if (!FragmentsHelper.getActualFragment(PublishEvent.this).getClass().getName().equals(FirstStep.TimePickerFragment.class.getName()) && !FragmentsHelper.getActualFragment(PublishEvent.this).getClass().getName().equals(PopupCountry.class.getName()) && !FragmentsHelper.getActualFragment(PublishEvent.this).getClass().getName().equals(PopupAllergens.class.getName()) && !FragmentsHelper.getActualFragment(PublishEvent.this).getClass().getName().equals(PopupType.class.getName())) {
                    Log.i("touchtrue", "touchtrue");
                    is_true = false;
                } else {
                    Log.i("touchfalse", "touchfalse");
                    is_true = true;
                }
                return is_true;
            }
        });
        // Starts on listener_forward; it is swapped for listener_finish only after the third step
        // validates.
        findViewById(R.id.publish_event_forward).setOnClickListener(listener_forward);
        findViewById(R.id.publish_event_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!FragmentsHelper.getActualFragment(PublishEvent.this).getClass().getName().equals(FirstStep.TimePickerFragment.class.getName()) && !FragmentsHelper.getActualFragment(PublishEvent.this).getClass().getName().equals(PopupCountry.class.getName()) && !FragmentsHelper.getActualFragment(PublishEvent.this).getClass().getName().equals(PopupAllergens.class.getName()) && !FragmentsHelper.getActualFragment(PublishEvent.this).getClass().getName().equals(PopupType.class.getName())) {
                    // Goes through the overridden finish(), so an unfinished event triggers the
                    // draft dialog.
                    finish();
                }
            }
        });
        // New fragments are built on every creation, and each receives the same event_pass, so all
        // steps edit one object.
        firstStepFragment = new FirstStep();
        secondStepFragment = new SecondStep();
        thirdStepFragment = new ThirdStep();
        detail = new FourthStep();
        if (event_pass != null) {
            firstStepFragment.setEventPass(event_pass);
            secondStepFragment.setEventPass(event_pass);
            thirdStepFragment.setEventPass(event_pass);
        }
        // The first step is shown with 0 for both custom animations.
        FragmentsHelper.addToListAndDisplayWithCustomAnimation(firstStepFragment, PublishEvent.this, FragmentsHelper.PublishEventContainer, 0, 0);
        FacebookSdk.sdkInitialize(this);
        // A new callback manager replaces the static one each time the activity is created.
        callbackManager = CallbackManager.Factory.create();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A Twitter share's RESULT_OK ends the publish the same way a completed share does. The
        // result is still passed to the callback manager afterwards, and exceptions from it are
        // only logged.
        if (requestCode == Utils.REQUEST_SHARE_TWITTER) {
            if (resultCode == RESULT_OK) {
                listener_share.onShare();
            }
        }
        try {
        // Facebook share results reach the SDK through this call.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Leaving a step always restores the forward button's arrow and listener_forward. When a
     * picker or popup is on top, back only closes it and the step index is unchanged. Otherwise
     * one fragment is popped and the index drops by one.
     */
    @Override
    public void onBackPressed() {
        ((ImageButton)findViewById(R.id.publish_event_forward)).setOnClickListener(listener_forward);
        ((ImageButton)findViewById(R.id.publish_event_forward)).setImageResource(R.drawable.arrow_right_white);
        if (!FragmentsHelper.getActualFragment(this).getClass().getName().equals(FirstStep.TimePickerFragment.class.getName()) && !FragmentsHelper.getActualFragment(this).getClass().getName().equals(PopupAllergens.class.getName()) && !FragmentsHelper.getActualFragment(this).getClass().getName().equals(PopupType.class.getName()) && !FragmentsHelper.getActualFragment(this).getClass().getName().equals(PopupCountry.class.getName())) {
            FragmentsHelper.onPressBack(this, FragmentsHelper.PublishEventContainer);
            steps.setActualStep(steps.getActualStep()-1);
        }else{
            FragmentsHelper.onPressBack(this, FragmentsHelper.PublishEventContainer);
        }
    }
}
