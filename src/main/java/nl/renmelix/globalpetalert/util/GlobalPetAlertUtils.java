/*
 * Keeps the app's state in the default shared preferences: the profile and pets as JSON text, the
 * location as integers. It talks to the server through one private post method that every public
 * call wraps. handleError is the shared response to an "error" status: it shows the message on the
 * main thread and, for an expired session, logs in again with the stored e-mail and password so
 * the caller can repeat its request. The remaining helpers parse numbers and dates, measure
 * distances, animate view heights and move picked photos into files.
 */
package nl.renmelix.globalpetalert.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import nl.renmelix.globalpetalert.R;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Stored data, server calls and small helpers shared by the screens.
 *
 * The server: each call is a POST to the string resource server_url plus the call's name,
 * form-encoded, or multipart with a JPEG part "image" when a photo is sent. Every answer is one
 * JSON object with "status" "ok" or "error"; an error carries "errorcode" (a number: 100 session
 * not valid, 101 wrong login, 102 e-mail registered, 103 e-mail unknown, 200 invalid input,
 * 301 pet not found, 302 alert not found). Calls with a session send user_id, session_token and
 * password; ok answers to them carry the next session_token. A password is always sent as
 * hmacSHA256(plain password), which the server computes the same way for new passwords.
 */
public class GlobalPetAlertUtils {

	/**
	 * Preference keys. The profile and pets are stored as JSON text, the location as two ints in
	 * microdegrees.
	 */
	private static final String PROFILE = "userProfile";
	private static final String PETS = "pets";
	private static final String LATITUDE = "latitudeE6";
	private static final String LONGITUDE = "longitudeE6";
	/**
	 * Set to true after a successful login and by resetPassword; read through
	 * passwordHashBugFixed.
	 */
	private static final String PASSWORD_HASH_BUG_FIXED = "passwordHashBugFixed";
	/**
	 * Every password hash the app sends is made with this key, so the same key must also have
	 * produced the hashes the server compares against.
	 */
	private static final String PASSWORD_KEY = "gpa-password-key";

	/**
	 * Every stored value lives in the one default preferences file, which all screens share.
	 */
	private static SharedPreferences preferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	// Stored data

	/**
	 * The stored profile, or null without one. Numbers come back as Long, booleans as Boolean.
	 */
	public static JSONObject getUserProfileData(Context context) {
		String json = preferences(context).getString(PROFILE, null);
		return json == null ? null : (JSONObject) JSONValue.parse(json);
	}

	public static void setUserProfileData(JSONObject userProfile, Context context) {
		// commit writes at once. A null profile is stored as null, which SharedPreferences treats
		// as removing the key.
		preferences(context).edit().putString(PROFILE, userProfile == null ? null : userProfile.toJSONString()).commit();
	}

	/**
	 * Stores an ok login answer as the profile, with the e-mail and plain password it was made
	 * with, and its push_radius and receives_newsletter texts as a number and a boolean.
	 */
	@SuppressWarnings("unchecked")
	public static void setLoginProfileData(JSONObject login, String email, String password, Context context) {
		// Changes the login answer itself. push_radius and receives_newsletter arrive as text and
		// are replaced by a Long and a Boolean, e.g. "5" becomes 5L and "1" becomes true, so
		// readers of the profile can cast them.
		login.put("password", password);
		login.put("email", email);
		login.put("push_radius", Long.parseLong((String) login.get("push_radius")));
		login.put("receives_newsletter", ((String) login.get("receives_newsletter")).equals("1"));
		setUserProfileData(login, context);
	}

	public static JSONArray getPetsData(Context context) {
		String json = preferences(context).getString(PETS, null);
		return json == null ? null : (JSONArray) JSONValue.parse(json);
	}

	public static void setPetsData(JSONArray pets, Context context) {
		preferences(context).edit().putString(PETS, pets == null ? null : pets.toJSONString()).commit();
	}

	/**
	 * The stored position, 0,0 when none is stored.
	 */
	public static GeoPoint getLocationFromSettings(Context context) {
		SharedPreferences preferences = preferences(context);
		// The defaults give the point 0,0 when nothing has been saved.
		return new GeoPoint(preferences.getInt(LATITUDE, 0), preferences.getInt(LONGITUDE, 0));
	}

	public static void setLocationToSettings(Context context, GeoPoint point) {
		// Saved as the point's microdegree ints, so a set followed by a get returns exactly the
		// same point.
		preferences(context).edit().putInt(LATITUDE, point.getLatitudeE6()).putInt(LONGITUDE, point.getLongitudeE6()).commit();
	}

	public static boolean passwordHashBugFixed(Context context) {
		return preferences(context).getBoolean(PASSWORD_HASH_BUG_FIXED, false);
	}

	public static void setPasswordHashBugStatus(boolean fixed, Context context) {
		preferences(context).edit().putBoolean(PASSWORD_HASH_BUG_FIXED, fixed).commit();
	}

	/**
	 * Has a new password mailed to the stored e-mail and drops the stored one, so the next start
	 * asks for the mailed password.
	 */
	public static void resetPassword(Context context) {
		// Without a profile, no mail is sent, but the flag is still set.
		JSONObject profile = getUserProfileData(context);
		if (profile != null) {
			// A network call on the calling thread; its answer is not checked.
			forgotPassword(context, (String) profile.get("email"));
			// Only the password is dropped; the e-mail and session stay stored.
			profile.remove("password");
			setUserProfileData(profile, context);
		}
		setPasswordHashBugStatus(true, context);
	}

	// Passwords and connection

	/**
	 * HMAC-SHA256 of the password with the fixed key, as lowercase hex. Throws on a null password.
	 */
	public static String hmacSHA256(String password) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(PASSWORD_KEY.getBytes("UTF-8"), "HmacSHA256"));
			// A null password throws NullPointerException here. Neither catch clause below handles
			// it, so it reaches the caller.
			byte[] hash = mac.doFinal(password.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				// Two zero-padded hex digits per byte, so the 32-byte MAC always gives 64
				// characters. Negative bytes print as their unsigned value, e.g. -1 as "ff".
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean isDataAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network, or one that is not connected, counts as no data.
		return info != null && info.isConnected();
	}

	/**
	 * Shows the error's message and tells whether the call should be made again. Only an invalid
	 * session (100) is retried: the app logs in again and stores the new token, up to 3 attempts.
	 */
	@SuppressWarnings("unchecked")
	public static boolean handleError(final Context context, Long errorCode, int attempts) {
		// A missing errorcode becomes -1, which ends in the unknown-error message.
		long code = errorCode == null ? -1 : errorCode;
		// Retries only for an invalid session, and only while attempts is 0, 1 or 2. The fourth
		// call with code 100 falls through to the message and returns false.
		if (code == 100 && attempts < 3) {
			JSONObject profile = getUserProfileData(context);
			if (profile != null) {
				try {
					JSONObject result = login(context, hmacSHA256((String) profile.get("password")), (String) profile.get("email"));
					// "ok".equals does not throw when status is missing. A failed re-login still
					// returns true; the caller's next attempt then sees 100 again and counts up.
					if (result != null && "ok".equals(result.get("status"))) {
						profile.put("session_token", result.get("session_token"));
						setUserProfileData(profile, context);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return true;
		}
		int message;
		switch ((int) code) {
		case 100:
			message = R.string.error_session_invalid;
			break;
		case 101:
			message = R.string.error_wrong_login;
			break;
		case 102:
			message = R.string.error_email_registered;
			break;
		case 103:
			message = R.string.error_email_unknown;
			break;
		case 200:
			message = R.string.error_invalid_input;
			break;
		case 301:
			message = R.string.error_pet_not_found;
			break;
		case 302:
			message = R.string.error_alert_not_found;
			break;
		default:
			message = R.string.error_unknown;
		}
		final String text = context.getString(message);
		// Callers such as LoginActivity run this on a worker thread, so the toast is posted to the
		// main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			}
		});
		return false;
	}

	// Server calls

	public static JSONObject login(Context context, String passwordHash, String email) {
		// Every server call blocks until the answer arrives, so callers make them from background
		// threads.
		return post(context, "login", null, "email", email, "password", passwordHash);
	}

	public static JSONObject register(Context context, String nickname, String passwordHash, String adres, String plaats, String country, String email,
			boolean receivesNewsletter, int pushRadius) {
		GeoPoint p = getLocationFromSettings(context);
		// The stored location is sent in degrees, e.g. 52370216 microdegrees as 52.370216.
		// receives_newsletter is sent as 1 or 0.
		return post(context, "register", null, "nickname", nickname, "password", passwordHash, "adres", adres, "plaats", plaats, "country", country,
				"email", email, "receives_newsletter", receivesNewsletter ? 1 : 0, "push_radius", pushRadius,
				"lat", p.getLatitudeE6() / 1E6, "lng", p.getLongitudeE6() / 1E6);
	}

	public static JSONObject changeUserDetails(Context context, String user_id, String session_token, String nickname, String passwordHash,
			String newPasswordHash, String adres, String plaats, String country, String email, boolean receivesNewsletter, int pushRadius) {
		GeoPoint p = getLocationFromSettings(context);
		// post leaves out null values, so a null newPasswordHash means new_password is not sent at
		// all.
		return post(context, "change_user_details", null, "user_id", user_id, "session_token", session_token, "password", passwordHash,
				"nickname", nickname, "new_password", newPasswordHash, "adres", adres, "plaats", plaats, "country", country, "email", email,
				"receives_newsletter", receivesNewsletter ? 1 : 0, "push_radius", pushRadius,
				"lat", p.getLatitudeE6() / 1E6, "lng", p.getLongitudeE6() / 1E6);
	}

	public static JSONObject forgotPassword(Context context, String email) {
		return post(context, "forgot_password", null, "email", email);
	}

	public static JSONObject userPets(Context context, String user_id, String session_token, String passwordHash) {
		return post(context, "user_pets", null, "user_id", user_id, "session_token", session_token, "password", passwordHash);
	}

	public static JSONObject searchPets(Context context, int page, String user_id, String session_token, String passwordHash, String type,
			String speciesKey, double lat, double lng, String date) {
		return post(context, "search_pets", null, "user_id", user_id, "session_token", session_token, "password", passwordHash, "page", page,
				"type", type, "species", speciesKey, "date", date, "lat", lat, "lng", lng);
	}

	public static JSONObject addNewPet(Context context, String filePath, String user_id, String session_token, String passwordHash, String name,
			String typeKey, int isFound, String description, String gender) {
		// A filePath that names an existing file makes the request multipart with a photo;
		// otherwise the pet is sent as a plain form without one.
		return post(context, "add_pet", filePath, "user_id", user_id, "session_token", session_token, "password", passwordHash, "name", name,
				"type_key", typeKey, "description", description, "gender", gender, "is_found", isFound);
	}

	public static JSONObject editPet(Context context, String filePath, String user_id, String session_token, String passwordHash, String name,
			String typeKey, String description, int isFound, String gender, String pet_id) {
		return post(context, "edit_pet", filePath, "user_id", user_id, "session_token", session_token, "password", passwordHash, "name", name,
				"type_key", typeKey, "description", description, "gender", gender, "is_found", isFound, "pet_id", pet_id);
	}

	public static JSONObject removePet(Context context, String user_id, String passwordHash, String session_token, String pet_id) {
		// The parameter order here is passwordHash before session_token, unlike userPets and
		// searchPets; the field names sent are the same.
		return post(context, "remove_pet", null, "user_id", user_id, "session_token", session_token, "password", passwordHash, "pet_id", pet_id);
	}

	public static JSONObject addMissingPet(Context context, String user_id, String passwordHash, String session_token, String pet_id, String type,
			String date, String lat, String lng) {
		return post(context, "add_missing_pet", null, "user_id", user_id, "session_token", session_token, "password", passwordHash,
				"pet_id", pet_id, "type", type, "date", date, "lat", lat, "lng", lng);
	}

	public static JSONObject recoveredPet(Context context, String user_id, String passwordHash, String session_token, String alert_id,
			String pet_id, String recover_type, String type) {
		return post(context, "recovered_pet", null, "user_id", user_id, "session_token", session_token, "password", passwordHash,
				"alert_id", alert_id, "pet_id", pet_id, "recover_type", recover_type, "type", type);
	}

	/**
	 * Sent with the stored session when there is a profile, else with user_id -1.
	 */
	public static JSONObject contactPetOwner(Context context, String alert_id, String email, String message, String phone, String type) {
		// Without a profile, user_id is sent as -1, and session_token and password are left out
		// because they stay null.
		Object user_id = -1;
		String session_token = null, passwordHash = null;
		JSONObject profile = getUserProfileData(context);
		if (profile != null) {
			user_id = profile.get("user_id");
			session_token = (String) profile.get("session_token");
			try {
				// A profile without a password makes hmacSHA256 throw, so the contact is then sent
				// without a password.
				passwordHash = hmacSHA256((String) profile.get("password"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return post(context, "contact_pet_owner", null, "user_id", user_id, "session_token", session_token, "password", passwordHash,
				"alert_id", alert_id, "email", email, "message", message, "phone", phone, "type", type);
	}

	/**
	 * POSTs the name/value pairs (null values left out) to the call, with the image file as part
	 * "image" when filePath names an existing file. Returns the parsed answer, or null when the
	 * server can't be reached or answers no JSON object.
	 */
	private static JSONObject post(Context context, String call, String filePath, Object... params) {
		HttpURLConnection connection = null;
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			String contentType;
			File image = filePath == null ? null : new File(filePath);
			// Multipart is used only when the file exists; a path to a missing file sends a plain
			// form without the image.
			if (image != null && image.exists()) {
				// The boundary is built from the current time, i.e. "gpa" followed by the
				// milliseconds.
				String boundary = "gpa" + System.currentTimeMillis();
				contentType = "multipart/form-data; boundary=" + boundary;
				// params holds name and value in turn, so it needs an even length. An odd length
				// throws here, and the catch below turns that into a null answer.
				for (int i = 0; i < params.length; i += 2) {
					if (params[i + 1] != null) {
						// In multipart, values are written as plain text, not URL-encoded.
						body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + params[i] + "\"\r\n\r\n" + params[i + 1] + "\r\n")
								.getBytes("UTF-8"));
					}
				}
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"" + image.getName()
						+ "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
				// copy closes the file stream when it is done.
				copy(new FileInputStream(image), body);
				// The boundary with a trailing -- marks the end of the body.
				body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			} else {
				contentType = "application/x-www-form-urlencoded; charset=UTF-8";
				StringBuilder form = new StringBuilder();
				for (int i = 0; i < params.length; i += 2) {
					if (params[i + 1] != null) {
						if (form.length() > 0) {
							form.append('&');
						}
						// Only values are URL-encoded; the names are fixed keys. E.g. the name
						// "Max B" is sent as name=Max+B.
						form.append(params[i]).append('=').append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
					}
				}
				body.write(form.toString().getBytes("UTF-8"));
			}

			// The call name is appended to server_url exactly as given, e.g. "login".
			connection = (HttpURLConnection) new URL(context.getString(R.string.server_url) + call).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			// The body was built fully in memory, so its exact length is known and can be sent as
			// a fixed-length stream.
			connection.setFixedLengthStreamingMode(body.size());
			OutputStream out = connection.getOutputStream();
			body.writeTo(out);
			out.close();

			// For status 400 and up, the body is read from the error stream, because
			// getInputStream throws for those statuses.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			copy(in, answer);
			Object parsed = JSONValue.parse(answer.toString("UTF-8"));
			// An answer that parses to an array or plain value counts as no answer, the same as an
			// unreachable server.
			return parsed instanceof JSONObject ? (JSONObject) parsed : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Closes only the input stream; the caller owns out and closes it.
	 */
	static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
	}

	// Small helpers

	public static int safeLongToInt(long value) {
		// The range is checked before the cast, so 2147483648L throws instead of wrapping to a
		// negative int.
		if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
			throw new IllegalArgumentException(value + " does not fit in an int");
		}
		return (int) value;
	}

	/**
	 * The number in the text, 0 when it doesn't parse.
	 */
	public static double getDoubleFromString(String text) {
		try {
			// null and bad text both end in the catch and give 0, e.g. for "abc".
			return Double.parseDouble(text);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss"; null when the text is null or doesn't parse.
	 */
	public static Date getDateFromISODateString(String text) {
		if (text == null) {
			return null;
		}
		try {
			// A new format is made on every call because SimpleDateFormat is not thread-safe.
			// Locale.US keeps the digits ASCII, and the time zone is the device's.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * The point for a position in degrees, in microdegrees.
	 */
	public static GeoPoint getPoint(double lat, double lng) {
		// The casts truncate toward zero, e.g. 52.3702168 becomes 52370216.
		return new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
	}

	/**
	 * Whole metres from the stored position to lat/lng (texts in degrees).
	 */
	public static int getDistanceFromCurrentPosition(String lat, String lng, Context context) {
		GeoPoint p = getLocationFromSettings(context);
		return distance(p.getLatitudeE6() / 1E6, p.getLongitudeE6() / 1E6, lat, lng);
	}

	/**
	 * Whole metres from the given position to lat/lng (texts in degrees).
	 */
	public static int getDistanceFromPosition(Location from, String lat, String lng, Context context) {
		return distance(from.getLatitude(), from.getLongitude(), lat, lng);
	}

	private static int distance(double fromLat, double fromLng, String lat, String lng) {
		float[] results = new float[1];
		Location.distanceBetween(fromLat, fromLng, getDoubleFromString(lat), getDoubleFromString(lng), results);
		// distanceBetween puts the metres in results[0]; the cast drops the fraction, e.g. 1234.9
		// becomes 1234.
		return (int) results[0];
	}

	/**
	 * "850 m" below a kilometre, else kilometres with one decimal, e.g. "2.5 km".
	 */
	public static String getBeautifiedDistance(int metres) {
		if (metres < 1000) {
			return metres + " m";
		}
		// Locale.US forces a point as the decimal separator. E.g. 2549 gives "2.5 km", while 999
		// stays "999 m".
		return String.format(Locale.US, "%.1f km", metres / 1000.0);
	}

	/**
	 * type_key to label, in the order of the species arrays.
	 */
	public static LinkedHashMap<String, String> getSpecies(Context context) {
		String[] keys = context.getResources().getStringArray(R.array.species_keys);
		String[] labels = context.getResources().getStringArray(R.array.species_labels);
		LinkedHashMap<String, String> species = new LinkedHashMap<String, String>();
		// The two arrays are paired by index, so they must list the species in the same order.
		// Extra labels are ignored, and a missing label throws.
		for (int i = 0; i < keys.length; i++) {
			species.put(keys[i], labels[i]);
		}
		return species;
	}

	public static void setEditTextError(EditText editText, String error) {
		editText.setError(error);
		editText.requestFocus();
	}

	public static int convertDipsToPixels(Context context, int dips) {
		// Adding 0.5 before the cast rounds to the nearest pixel, e.g. 3 dips at density 1.5 give
		// 4.5 + 0.5 = 5.
		return (int) (dips * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Shows the view at once and grows it to its full height.
	 */
	public static void expand(View view) {
		View parent = (View) view.getParent();
		// Measured at the parent's width when it is known, so wrapping content gets its real
		// height; before layout the width is left unspecified.
		int widthSpec = parent != null && parent.getWidth() > 0 ? View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int targetHeight = view.getMeasuredHeight();
		// The height is set to 0 before the view turns VISIBLE, so it does not flash at full size.
		view.getLayoutParams().height = 0;
		view.setVisibility(View.VISIBLE);
		animateHeight(view, 0, targetHeight, View.VISIBLE);
	}

	/**
	 * Shrinks the view to nothing, then makes it GONE.
	 */
	public static void collapse(View view) {
		// Starts from the current laid-out height; a view that has not been laid out yet starts at
		// 0 and just becomes GONE when the animation ends.
		animateHeight(view, view.getHeight(), 0, View.GONE);
	}

	private static void animateHeight(final View view, int from, int to, final int endVisibility) {
		ValueAnimator animator = ValueAnimator.ofInt(from, to);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
				view.requestLayout();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.setVisibility(endVisibility);
				// At the end the height goes back to WRAP_CONTENT, so later content changes resize
				// the view; after collapse the view is already GONE, so it stays hidden.
				view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				view.requestLayout();
			}
		});
		animator.setDuration(300);
		animator.start();
	}

	public static void invalidPetAlert(Context context) {
		new AlertDialog.Builder(context).setTitle(R.string.pet_not_checked_title).setMessage(R.string.pet_not_checked_text)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	// Photos

	/**
	 * A fetcher for images of about imageSize pixels, with the shared "thumbs" cache.
	 */
	public static ImageFetcher getImageFetcher(FragmentActivity activity, int imageSize, FragmentManager fragmentManager) {
		// Every fetcher made here uses the "thumbs" cache, with 0.25 passed as the memory cache
		// share.
		ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(activity, "thumbs");
		params.setMemCacheSizePercent(activity, 0.25f);
		ImageFetcher fetcher = new ImageFetcher(activity, imageSize);
		fetcher.setLoadingImage(R.drawable.empty_photo);
		fetcher.addImageCache(fragmentManager, params);
		return fetcher;
	}

	/**
	 * Copies the file into destinationDir (made when missing) under the given name.
	 */
	public static File copyFile(String sourcePath, String destinationDir, String name) throws IOException {
		File dir = new File(destinationDir);
		// The result of mkdirs is not checked; if the folder cannot be made, the FileOutputStream
		// below throws.
		dir.mkdirs();
		File copy = new File(dir, name);
		// An existing file with the same name is overwritten.
		OutputStream out = new FileOutputStream(copy);
		try {
			copy(new FileInputStream(sourcePath), out);
		} finally {
			out.close();
		}
		return copy;
	}

	/**
	 * Finds a file path for a picked image off the main thread and hands it to the callback: the
	 * media store's file, a file: uri's path, or else a copy of the content in cacheDir; null on
	 * failure.
	 */
	public static void getRealPathFromURI(final ContentResolver resolver, final File cacheDir, final Uri uri, final Callbacks callback) {
		new Thread() {
			@Override
			public void run() {
				String path = null;
				// A file: uri already holds the path.
				if ("file".equals(uri.getScheme())) {
					path = uri.getPath();
				} else {
					try {
						// The media store's DATA column holds the file path. A provider without
						// that column gives -1, which leaves path null.
						Cursor cursor = resolver.query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
						if (cursor != null) {
							int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
							if (column >= 0 && cursor.moveToFirst()) {
								path = cursor.getString(column);
							}
							cursor.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (path == null) {
						try {
							// The fallback copy always uses the same name, so each pick overwrites
							// the previous copy.
							File copy = new File(cacheDir, "pickedImage.jpg");
							OutputStream out = new FileOutputStream(copy);
							try {
								copy(resolver.openInputStream(uri), out);
							} finally {
								out.close();
							}
							path = copy.getPath();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// Called on this worker thread, not on the main thread; path is null when every
				// way failed.
				callback.result(path);
			}
		}.start();
	}

	/**
	 * Saves the bitmap as a JPEG at path, making its folders.
	 */
	public static void saveImage(Bitmap bitmap, String path) {
		try {
			File file = new File(path);
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				// JPEG at quality 90 of 100. An IOException is only printed, so the caller is not
				// told about a failed save.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
