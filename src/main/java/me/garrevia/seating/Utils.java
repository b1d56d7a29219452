package me.garrevia.seating;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.wasabeef.glide.transformations.CropCircleTransformation;
import jp.wasabeef.glide.transformations.RoundedCornersTransformation;
import me.garrevia.seating.FragmentsActivityHome.ProfileHosterFragment;
import me.garrevia.seating.ObjectsParse.Event;
import me.garrevia.seating.ObjectsParse.UserExtended;

/**
 * Static helpers shared by the whole app: fonts, sizes, animations, images, dates, sharing and
 * geocoding. init must run before the fonts or linkAssetsWebview are read; Splash, Home and
 * PublishEvent call it.
 */
public class Utils
{
	private static final int durationAnimation = 300;

	/**
	 * Request code of the Twitter composer opened by shareDirectely. PublishEvent.onActivityResult
	 * ends the publish when this request comes back with RESULT_OK.
	 */
	public static final int REQUEST_SHARE_TWITTER = 20;

	/**
	 * Base address of the info pages (tos.php, privacy.php ...) shown in web views. It is read
	 * from the link_assets_webview setting by init, so it is null until init has run.
	 */
	public static String linkAssetsWebview;

	private static Typeface font1Regular;
	private static Typeface font1Light;
	private static Typeface font1Bold;
	private static Typeface font1Black;

	/**
	 * Loads the four app fonts from assets (only the first time) and reads linkAssetsWebview from
	 * the settings.
	 */
	public static void init(Context context)
	{
		if (font1Regular == null)
		{
			font1Regular = Typeface.createFromAsset(context.getAssets(), "fonts/Font1-Regular.ttf");
			font1Light = Typeface.createFromAsset(context.getAssets(), "fonts/Font1-Light.ttf");
			font1Bold = Typeface.createFromAsset(context.getAssets(), "fonts/Font1-Bold.ttf");
			font1Black = Typeface.createFromAsset(context.getAssets(), "fonts/Font1-Black.ttf");
		}
		linkAssetsWebview = context.getResources().getString(R.string.link_assets_webview);
	}

	public static Typeface getFont1Regular()
	{
		return font1Regular;
	}

	public static Typeface getFont1Light()
	{
		return font1Light;
	}

	public static Typeface getFont1Bold()
	{
		return font1Bold;
	}

	public static Typeface getFont1Black()
	{
		return font1Black;
	}

	/**
	 * Sets the typeface on every TextView (buttons and edit texts included) inside the layout,
	 * at any depth.
	 */
	public static void setAllFontForLayout(Typeface font, ViewGroup layout)
	{
		for (int i = 0; i < layout.getChildCount(); i++)
		{
			View child = layout.getChildAt(i);
			if (child instanceof TextView) ((TextView) child).setTypeface(font);
			else if (child instanceof ViewGroup) setAllFontForLayout(font, (ViewGroup) child);
		}
	}

	/**
	 * Returns true on a large or extra large screen. On anything smaller an Activity is locked to
	 * portrait, so every screen calls this first in onCreate.
	 */
	public static boolean isTablet(Context context)
	{
		boolean tablet = sizeIsTablet(context);
		if (!tablet && context instanceof Activity)
			((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		return tablet;
	}

	/**
	 * Returns true when the screen size class is large or extra large, and changes nothing.
	 */
	public static boolean sizeIsTablet(Context context)
	{
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Converts dp to pixels with the screen density, rounded: 5dp at 3x density gives 15px.
	 */
	public static int dpToPx(int dp)
	{
		return dpToPx((float) dp);
	}

	public static int dpToPx(float dp)
	{
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * Returns the upper-case two-letter country code of the locale, for example "IT" for it_IT.
	 * A locale with no such code (as the language-only locale that Splash sets) gives its
	 * language instead: "it" gives "IT".
	 */
	public static String getLanguageISO2(Locale locale)
	{
		String code = locale.getCountry();
		if (code == null || code.length() != 2) code = locale.getLanguage();
		return code.toUpperCase(Locale.US);
	}

	/**
	 * Makes the view visible and fades it in from transparent, unless it is already showing.
	 */
	public static void fadeIn(View view)
	{
		view.animate().cancel();
		if (view.getVisibility() != View.VISIBLE)
		{
			view.setAlpha(0f);
			view.setVisibility(View.VISIBLE);
		}
		view.animate().alpha(1f).setDuration(durationAnimation).start();
	}

	/**
	 * Fades the view out and then hides it (GONE). A fadeIn started meanwhile cancels the hiding.
	 */
	public static void fadeOut(final View view)
	{
		view.animate().cancel();
		view.animate().alpha(0f).setDuration(durationAnimation).withEndAction(new Runnable()
		{
			@Override
			public void run()
			{
				view.setVisibility(View.GONE);
			}
		}).start();
	}

	/**
	 * Fills a countdown to startTime: a day or more away shows days and hours, less than a day
	 * shows hours and minutes. The two value views get the numbers and the two text views the
	 * unit labels. A past start time shows 0 and 0.
	 */
	public static void setTimeRemainingText(Context context, TextView firstText, TextView secondText, TextView firstValue, TextView secondValue, Date startTime)
	{
		long minutes = Math.max(0, (startTime.getTime() - System.currentTimeMillis()) / DateUtils.MINUTE_IN_MILLIS);
		long hours = minutes / 60;
		if (hours >= 24)
		{
			firstValue.setText(String.valueOf(hours / 24));
			secondValue.setText(String.valueOf(hours % 24));
			firstText.setText(context.getResources().getString(R.string.time_remaining_days));
			secondText.setText(context.getResources().getString(R.string.time_remaining_hours));
		}
		else
		{
			firstValue.setText(String.valueOf(hours));
			secondValue.setText(String.valueOf(minutes % 60));
			firstText.setText(context.getResources().getString(R.string.time_remaining_hours));
			secondText.setText(context.getResources().getString(R.string.time_remaining_minutes));
		}
	}

	/**
	 * Hides the soft keyboard shown for the window that holds the view.
	 */
	public static void hideKeyboard(Context context, View view)
	{
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Loads the user's avatar cropped to a circle, with the round placeholder while it loads. A
	 * user without an avatar gets the placeholder.
	 */
	public static void setImageProfile(Context context, ImageView imageView, UserExtended user)
	{
		if (user == null || user.getAvatar() == null)
		{
			setPlaceHolderTotallyRoundedCorners(imageView, context);
			return;
		}
		Glide.with(context)
				.load(user.getAvatar().getUrl())
				.placeholder(R.drawable.placeholder_rounded)
				.bitmapTransform(new CropCircleTransformation(Glide.get(context).getBitmapPool()))
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(imageView);
	}

	/**
	 * Shows the square placeholder with rounded corners. Going through Glide also replaces any
	 * load still pending for the view.
	 */
	public static void setPlaceHolderRoundedCorners(ImageView imageView, Context context)
	{
		Glide.with(context)
				.load(R.drawable.placeholder_square)
				.bitmapTransform(new RoundedCornersTransformation(Glide.get(context).getBitmapPool(), dpToPx(10), 0))
				.into(imageView);
	}

	/**
	 * Shows the placeholder cropped to a circle, replacing any load still pending for the view.
	 */
	public static void setPlaceHolderTotallyRoundedCorners(ImageView imageView, Context context)
	{
		Glide.with(context)
				.load(R.drawable.placeholder_rounded)
				.bitmapTransform(new CropCircleTransformation(Glide.get(context).getBitmapPool()))
				.into(imageView);
	}

	public static boolean isValidEmail(CharSequence target)
	{
		return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	/**
	 * Masks e-mail addresses and phone numbers (runs of at least 7 digits, with optional +, spaces,
	 * dots, dashes or brackets between them) with "*****", so that contacts are not exchanged in
	 * chat. "call me at 333 123 4567" gives "call me at *****"; times and prices are kept.
	 */
	public static String detectEmailAndNumberforString(String text)
	{
		if (text == null) return null;
		String noEmail = Patterns.EMAIL_ADDRESS.matcher(text).replaceAll("*****");
		Matcher number = Pattern.compile("\\+?\\d[\\d .()\\-]*\\d").matcher(noEmail);
		StringBuffer masked = new StringBuffer();
		while (number.find())
		{
			boolean phone = number.group().replaceAll("\\D", "").length() >= 7;
			number.appendReplacement(masked, phone ? "*****" : Matcher.quoteReplacement(number.group()));
		}
		number.appendTail(masked);
		return masked.toString();
	}

	/**
	 * Package name of a share target named by the app ("facebook", "twitter", "whatsapp",
	 * "telegram"); any other name is taken as a package name.
	 */
	private static String getPackageApp(String app)
	{
		switch (app)
		{
			case "facebook":
				return "com.facebook.katana";
			case "twitter":
				return "com.twitter.android";
			case "whatsapp":
				return "com.whatsapp";
			case "telegram":
				return "org.telegram.messenger";
			default:
				return app;
		}
	}

	/**
	 * Sends the text to the named app ("facebook", "twitter", "whatsapp", "telegram") as a plain
	 * text share. Nothing happens when the app cannot take it.
	 */
	public static void shareText(String app, String text, Activity activity)
	{
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.setPackage(getPackageApp(app));
		send.putExtra(Intent.EXTRA_TEXT, text);
		try
		{
			activity.startActivity(send);
		}
		catch (ActivityNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when the named app ("facebook", "twitter", "whatsapp", "telegram") is
	 * installed.
	 */
	public static boolean checkAppInstalled(String app, Context context)
	{
		try
		{
			context.getPackageManager().getPackageInfo(getPackageApp(app), 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * Short text for a message or notification time: the time of day for today, a relative day
	 * ("Yesterday", "3 days ago") within the week, the date ("Mar 5") before that.
	 */
	public static String getTextFromCalendar(Calendar calendar, Context context)
	{
		long time = calendar.getTimeInMillis();
		if (DateUtils.isToday(time)) return DateFormat.getTimeFormat(context).format(calendar.getTime());
		return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH).toString();
	}

	/**
	 * Looks the address up with the Geocoder and returns its position. Only a result in the given
	 * country (or one with no country code) counts; null when there is none or the lookup fails.
	 */
	public static LatLng getGeoByStreet(String street, String city, String country, String countryCode, String zip, Context context)
	{
		try
		{
			List<Address> addresses = new Geocoder(context).getFromLocationName(street + ", " + zip + " " + city + ", " + country, 5);
			if (addresses == null) return null;
			for (Address address : addresses)
			{
				if (address.hasLatitude() && address.hasLongitude()
						&& (address.getCountryCode() == null || countryCode == null || address.getCountryCode().equalsIgnoreCase(countryCode)))
					return new LatLng(address.getLatitude(), address.getLongitude());
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Animates the view's height from initialHeight to finalHeight (pixels) with HeightAnimation.
	 */
	public static void animateHeightVew(View view, int finalHeight, int initialHeight)
	{
		HeightAnimation animation = new HeightAnimation(initialHeight, finalHeight - initialHeight, view);
		animation.setDuration(durationAnimation);
		view.startAnimation(animation);
	}

	/**
	 * Opens the public profile of the user in Home's container.
	 */
	public static void openProfileHoster(UserExtended user, FragmentActivity activity)
	{
		ProfileHosterFragment fragment_hoster = new ProfileHosterFragment();
		fragment_hoster.setUserHoster(user);
		FragmentsHelper.addToListAndDisplay(fragment_hoster, activity, FragmentsHelper.HomeContainer);
	}

	public static boolean isGPSEnabled(Context context)
	{
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Width of the activity's display in pixels.
	 */
	public static int getWidthScreen(Activity activity)
	{
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size.x;
	}

	/**
	 * Scales the bitmap so that its longer side is maxSize, keeping the aspect ratio: 800x600 with
	 * 400 gives 400x300.
	 */
	public static Bitmap getResizedBitmap(Bitmap image, int maxSize)
	{
		int width = image.getWidth();
		int height = image.getHeight();
		if (width >= height)
		{
			height = Math.max(1, Math.round(height * (float) maxSize / width));
			width = maxSize;
		}
		else
		{
			width = Math.max(1, Math.round(width * (float) maxSize / height));
			height = maxSize;
		}
		return Bitmap.createScaledBitmap(image, width, height, true);
	}

	/**
	 * Decodes the bytes subsampled by the largest power of two that keeps the image at least
	 * reqWidth x reqHeight: 1600x1200 for 200x200 decodes at 1/4, 400x300.
	 */
	public static Bitmap decodeBytesBitmap(byte[] data, int reqWidth, int reqHeight)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight)
			sampleSize *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * Returns the centred square of the bitmap, as large as its shorter side.
	 */
	public static Bitmap getBitmapCropCenter(Bitmap bitmap)
	{
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
	}

	/**
	 * Returns the centred square of the bitmap cut to a circle.
	 */
	public static Bitmap getRoundedCornerBitmapCropCenter(Bitmap bitmap)
	{
		return getRoundedAngleBitmapCropCenter(bitmap, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2);
	}

	/**
	 * Returns the centred square of the bitmap with its corners rounded by radius pixels; a radius
	 * of half the side or more gives a circle. Outside the corners it is transparent.
	 */
	public static Bitmap getRoundedAngleBitmapCropCenter(Bitmap bitmap, int radius)
	{
		Bitmap square = getBitmapCropCenter(bitmap);
		int side = square.getWidth();
		float corner = Math.min(radius, side / 2f);
		Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, side, side);
		canvas.drawRoundRect(new RectF(rect), corner, corner, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(square, rect, rect, paint);
		return output;
	}

	/**
	 * Told once the sharing of a published event is over, whatever its outcome.
	 */
	public interface ListenerShare
	{
		void onShare();
	}

	/**
	 * Shares a published event: its title and its page under linkAssetsWebview. WhatsApp, when
	 * chosen, gets the text at once. Facebook, when chosen, opens the share dialog for the link
	 * (its result comes through callbackManager). Then Twitter, when chosen and installed, opens
	 * the composer with REQUEST_SHARE_TWITTER, whose RESULT_OK the activity turns into onShare;
	 * otherwise the listener is called as soon as Facebook is done, or at once.
	 */
	public static void shareDirectely(final Activity activity, Event event, CallbackManager callbackManager, boolean facebook, final boolean twitter, boolean whatsapp, final ListenerShare listener)
	{
		String link = linkAssetsWebview + "event.php?id=" + event.getObjectId();
		final String text = (event.getTitle() != null ? event.getTitle() + " " : "") + link;

		if (whatsapp && checkAppInstalled("whatsapp", activity)) shareText("whatsapp", text, activity);

		final Runnable shareTwitter = new Runnable()
		{
			@Override
			public void run()
			{
				if (twitter && checkAppInstalled("twitter", activity))
				{
					Intent tweet = new Intent(Intent.ACTION_SEND);
					tweet.setType("text/plain");
					tweet.setPackage(getPackageApp("twitter"));
					tweet.putExtra(Intent.EXTRA_TEXT, text);
					activity.startActivityForResult(tweet, REQUEST_SHARE_TWITTER);
				}
				else listener.onShare();
			}
		};

		if (facebook && ShareDialog.canShow(ShareLinkContent.class))
		{
			ShareDialog shareDialog = new ShareDialog(activity);
			shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>()
			{
				@Override
				public void onSuccess(Sharer.Result result)
				{
					shareTwitter.run();
				}

				@Override
				public void onCancel()
				{
					shareTwitter.run();
				}

				@Override
				public void onError(FacebookException error)
				{
					error.printStackTrace();
					shareTwitter.run();
				}
			});
			shareDialog.show(new ShareLinkContent.Builder()
					.setContentTitle(event.getTitle())
					.setContentDescription(event.getDescription())
					.setContentUrl(Uri.parse(link))
					.build());
		}
		else shareTwitter.run();
	}
}
