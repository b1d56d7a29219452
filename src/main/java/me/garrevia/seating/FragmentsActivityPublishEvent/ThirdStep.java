package me.garrevia.seating.FragmentsActivityPublishEvent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import me.garrevia.seating.Activities.PublishEvent;
import me.garrevia.seating.FragmentsActivityPublishEvent.Popup.PopupAllergens;
import me.garrevia.seating.FragmentsActivityPublishEvent.Popup.PopupType;
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.ObjectsParse.Allergen;
import me.garrevia.seating.ObjectsParse.Event;
import me.garrevia.seating.ObjectsParse.Photo;
import me.garrevia.seating.ObjectsParse.Type;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Third step of publishing an event: title, description, hashtags, photos, type, allergens and
 * where to share it once published. Like the second step it keeps everything in fields, which
 * PublishEvent reads after this step's views are gone (the preview, the publish, a draft saved
 * from an earlier step).
 */
public class ThirdStep extends Fragment {

    private static final int REQUEST_CAMERA = 0;
    private static final int SELECT_FILE = 1;
    /**
     * Longer side, in pixels, of an uploaded photo.
     */
    private static final int PHOTO_SIZE = 1024;

    View v;
    LinearLayout photos_container;
    TextView type;
    TextView allergens;

    Event event_pass;
    private String titleSelected;
    private String descriptionSelected;
    private String hashtagsSelected;
    /**
     * In display order; the first one becomes the cover when the event is saved.
     */
    private final ArrayList<Photo> photosSelected = new ArrayList<>();
    /**
     * The popups allow one type at most, so this holds none or one.
     */
    private final ArrayList<Type> typesSelected = new ArrayList<>();
    private final ArrayList<Allergen> allergensSelected = new ArrayList<>();
    /**
     * The allergens the event had when it was handed over; those no longer selected are removed
     * from its relation.
     */
    private final ArrayList<Allergen> allergensLoaded = new ArrayList<>();
    private boolean shareFacebook;
    private boolean shareTwitter;

    /**
     * Loads the event's own values the first time it is handed over. Its photos and allergens sit
     * in relations of a saved event and arrive in the background; a copy made by
     * PublishEvent.createCopyEvent carries its photos in the event's photo array instead.
     */
    public void setEventPass(Event event_pass) {
        if (this.event_pass == event_pass)
            return;
        this.event_pass = event_pass;
        titleSelected = event_pass.getTitle();
        descriptionSelected = event_pass.getDescription();
        hashtagsSelected = null;
        if (event_pass.getHashTags() != null) {
            hashtagsSelected = "";
            for (int i = 0; i < event_pass.getHashTags().length(); i++) {
                hashtagsSelected += "#" + event_pass.getHashTags().optString(i) + " ";
            }
        }
        typesSelected.clear();
        if (event_pass.getType() != null)
            typesSelected.add(event_pass.getType());
        photosSelected.clear();
        photosSelected.addAll(event_pass.getArrayPhotos());
        allergensSelected.clear();
        allergensLoaded.clear();
        if (event_pass.getObjectId() == null)
            return;
        if (photosSelected.isEmpty()) {
            event_pass.getPhoto().getQuery().orderByAscending("order").findInBackground(new FindCallback<Photo>() {
                @Override
                public void done(List<Photo> list, ParseException e) {
                    if (e != null) {
                        e.printStackTrace();
                    } else {
                        photosSelected.addAll(list);
                        refreshPhotos();
                    }
                }
            });
        }
        event_pass.getAllergens().getQuery().findInBackground(new FindCallback<Allergen>() {
            @Override
            public void done(List<Allergen> list, ParseException e) {
                if (e != null) {
                    e.printStackTrace();
                } else {
                    allergensLoaded.addAll(list);
                    allergensSelected.addAll(list);
                    refreshAllergensText();
                }
            }
        });
    }

    /**
     * Title, description, type and at least one photo are required; hashtags, allergens and
     * sharing are optional. It shows no toast: PublishEvent does.
     */
    public boolean isAllDataAvailable() {
        return titleSelected != null && !titleSelected.trim().equals("")
                && descriptionSelected != null && !descriptionSelected.trim().equals("")
                && !typesSelected.isEmpty()
                && !photosSelected.isEmpty();
    }

    /**
     * Copies title, description, hashtags and photos. Hashtags are split on spaces, commas and
     * "#", lowercased (the search matches them lowercased) and kept once each: "#Pasta #pasta,
     * wine" gives ["pasta","wine"]. The photos replace the event's photo array, to be saved by
     * Event.saveAllPhotoinArray.
     */
    public void setAllDataToEvent(Event event) throws JSONException {
        if (titleSelected != null)
            event.setTitle(titleSelected.trim());
        if (descriptionSelected != null)
            event.setDescription(descriptionSelected.trim());
        if (hashtagsSelected != null) {
            JSONArray hashtags = new JSONArray();
            for (String word : hashtagsSelected.toLowerCase().split("[\\s,#]+")) {
                boolean contained = word.equals("");
                for (int i = 0; i < hashtags.length() && !contained; i++) {
                    contained = hashtags.getString(i).equals(word);
                }
                if (!contained)
                    hashtags.put(word);
            }
            event.setHashTags(hashtags);
        }
        event.clearArrayPhotos();
        for (Photo photo : photosSelected) {
            event.addPhotoToArray(photo);
        }
    }

    /**
     * Sets the type and brings the allergens relation in line with the selection. It reads only
     * fields and touches no view, because PublishEvent calls it from the photo-saving thread.
     */
    public void setAllergensAndType(Event event) {
        if (!typesSelected.isEmpty())
            event.setType(typesSelected.get(0));
        for (Allergen allergen : allergensLoaded) {
            if (!containsObject(allergensSelected, allergen))
                event.getAllergens().remove(allergen);
        }
        for (Allergen allergen : allergensSelected) {
            event.getAllergens().add(allergen);
        }
    }

    private static boolean containsObject(ArrayList<? extends ParseObject> list, ParseObject object) {
        for (ParseObject item : list) {
            if (item.getObjectId().equals(object.getObjectId()))
                return true;
        }
        return false;
    }

    /**
     * The photo files, in order, for the preview of the fourth step.
     */
    public ArrayList<ParseFile> getArrayPhotos() {
        ArrayList<ParseFile> files = new ArrayList<>();
        for (Photo photo : photosSelected) {
            files.add(photo.getOriginal());
        }
        return files;
    }

    public boolean getToogleFacebook() {
        return shareFacebook;
    }

    public boolean getToogleTwitter() {
        return shareTwitter;
    }

    /**
     * Forgets everything the form holds, as the screen closes.
     */
    public void clear() {
        event_pass = null;
        titleSelected = null;
        descriptionSelected = null;
        hashtagsSelected = null;
        photosSelected.clear();
        typesSelected.clear();
        allergensSelected.clear();
        allergensLoaded.clear();
        shareFacebook = false;
        shareTwitter = false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.publish_event_third_step_fragment, container, false);
        Utils.setAllFontForLayout(Utils.getFont1Regular(), (ViewGroup) v);
        EditText title = (EditText) v.findViewById(R.id.publish_event_third_step_title);
        EditText description = (EditText) v.findViewById(R.id.publish_event_third_step_description);
        EditText hashtags = (EditText) v.findViewById(R.id.publish_event_third_step_hashtags);
        ToggleButton toggle_facebook = (ToggleButton) v.findViewById(R.id.publish_event_third_step_toggle_facebook);
        ToggleButton toggle_twitter = (ToggleButton) v.findViewById(R.id.publish_event_third_step_toggle_twitter);
        photos_container = (LinearLayout) v.findViewById(R.id.publish_event_third_step_photos);
        type = (TextView) v.findViewById(R.id.publish_event_third_step_type);
        allergens = (TextView) v.findViewById(R.id.publish_event_third_step_allergens);

        // The views are filled from the fields, then every edit goes back into them.
        title.setText(titleSelected);
        description.setText(descriptionSelected);
        hashtags.setText(hashtagsSelected);
        toggle_facebook.setChecked(shareFacebook);
        toggle_twitter.setChecked(shareTwitter);
        refreshPhotos();
        refreshTypeText();
        refreshAllergensText();

        title.addTextChangedListener(new TextChange() {
            @Override
            public void afterTextChanged(Editable s) {
                titleSelected = s.toString();
            }
        });
        description.addTextChangedListener(new TextChange() {
            @Override
            public void afterTextChanged(Editable s) {
                descriptionSelected = s.toString();
            }
        });
        hashtags.addTextChangedListener(new TextChange() {
            @Override
            public void afterTextChanged(Editable s) {
                hashtagsSelected = s.toString();
            }
        });
        toggle_facebook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                shareFacebook = isChecked;
            }
        });
        toggle_twitter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                shareTwitter = isChecked;
            }
        });

        v.findViewById(R.id.publish_event_third_step_add_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectImage();
            }
        });

        // The popups replace this step and report back through their listeners; the texts are
        // shown again from the fields when this view is created anew.
        type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupType type_pop = new PopupType();
                type_pop.setArray_type_passed(typesSelected);
                type_pop.setListenerOnSelectedTypes(new PopupType.ListenerSelectedType() {
                    @Override
                    public void onTypesSelected(ArrayList<Type> categories_selected) {
                        typesSelected.clear();
                        typesSelected.addAll(categories_selected);
                    }
                });
                ((PublishEvent) getActivity()).hideTopButtons();
                FragmentsHelper.addToListAndDisplayWithCustomAnimation(type_pop, getActivity(), FragmentsHelper.PublishEventContainer, android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        allergens.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupAllergens allergens_pop = new PopupAllergens();
                allergens_pop.setAllergen_passed(allergensSelected);
                allergens_pop.setListenerOnSelectedAllergens(new PopupAllergens.ListenerSelectedAllergens() {
                    @Override
                    public void onAllergensSelected(ArrayList<Allergen> allergens_selected) {
                        allergensSelected.clear();
                        allergensSelected.addAll(allergens_selected);
                    }
                });
                ((PublishEvent) getActivity()).hideTopButtons();
                FragmentsHelper.addToListAndDisplayWithCustomAnimation(allergens_pop, getActivity(), FragmentsHelper.PublishEventContainer, android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        return v;
    }

    /**
     * The name in the current user's language, as the popups show it.
     */
    private static String localizedName(String name, String nameIT, String nameFR, String nameDE) {
        try {
            switch (((UserExtended) UserExtended.getCurrentUser()).getLanguage()) {
                case "it":
                    return nameIT;
                case "fr":
                    return nameFR;
                case "de":
                    return nameDE;
            }
        } catch (Exception e) {
        }
        return name;
    }

    private void refreshTypeText() {
        if (typesSelected.isEmpty()) {
            type.setText(getResources().getString(R.string.KEY_SELECT));
            return;
        }
        // The type of a reopened event may be an unfetched pointer.
        typesSelected.get(0).fetchIfNeededInBackground(new GetCallback<Type>() {
            @Override
            public void done(Type type_fetched, ParseException e) {
                if (e == null)
                    type.setText(localizedName(type_fetched.getName(), type_fetched.getNameIT(), type_fetched.getNameFR(), type_fetched.getNameDE()));
            }
        });
    }

    /**
     * Names joined with ", ", or the "none" label.
     */
    private void refreshAllergensText() {
        if (allergens == null || !isAdded())
            return;
        String names = "";
        for (Allergen allergen : allergensSelected) {
            names += (names.equals("") ? "" : ", ") + localizedName(allergen.getName(), allergen.getNameIT(), allergen.getNameFR(), allergen.getNameDE());
        }
        allergens.setText(names.equals("") ? getResources().getString(R.string.publish_allergens_none) : names);
    }

    /**
     * One square thumbnail per photo, decoded from the file's bytes (downloaded first for a photo
     * already saved). A tap on a thumbnail removes that photo.
     */
    private void refreshPhotos() {
        if (photos_container == null || !isAdded())
            return;
        photos_container.removeAllViews();
        final int size = Utils.dpToPx(80);
        for (final Photo photo : photosSelected) {
            final ImageView thumbnail = new ImageView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(0, 0, Utils.dpToPx(8), 0);
            thumbnail.setLayoutParams(params);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnail.setImageResource(R.drawable.placeholder_square);
            photo.getOriginal().getDataInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException e) {
                    if (e == null)
                        thumbnail.setImageBitmap(Utils.decodeBytesBitmap(data, size, size));
                }
            });
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    photosSelected.remove(photo);
                    refreshPhotos();
                }
            });
            photos_container.addView(thumbnail);
        }
    }

    private void selectImage() {
        final CharSequence[] items = {getResources().getString(R.string.camera), getResources().getString(R.string.gallery),
                getResources().getString(R.string.cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.add_photo));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    // Without EXTRA_OUTPUT the camera hands the picture back in the result.
                    startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
                } else if (item == 1) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_photo)), SELECT_FILE);
                } else {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * A picture from the camera or the gallery is scaled down to PHOTO_SIZE, compressed to JPEG and
     * added as a new Photo, saved with the event. Cancelled or unreadable results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK || data == null)
            return;
        Bitmap bitmap = null;
        try {
            if (requestCode == REQUEST_CAMERA) {
                bitmap = (Bitmap) data.getExtras().get("data");
            } else if (requestCode == SELECT_FILE) {
                InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                }
                in.close();
                bitmap = Utils.decodeBytesBitmap(bytes.toByteArray(), PHOTO_SIZE, PHOTO_SIZE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bitmap == null)
            return;
        if (Math.max(bitmap.getWidth(), bitmap.getHeight()) > PHOTO_SIZE)
            bitmap = Utils.getResizedBitmap(bitmap, PHOTO_SIZE);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        ParseFile file = new ParseFile("photo.jpg", stream.toByteArray(), "image/jpeg");
        // Uploaded at once: a ParseFile hands its bytes back (the thumbnail here, the preview of
        // the fourth step) only once saved, and reads made meanwhile wait for the upload. If it
        // fails, saving the Photo with the event uploads it again.
        file.saveInBackground();
        Photo photo = new Photo();
        photo.setOriginal(file);
        photosSelected.add(photo);
        refreshPhotos();
    }

    private abstract static class TextChange implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
