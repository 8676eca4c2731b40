/*
 * Stateless static helpers for Android screens, in three groups. Status and card names are matched
 * case-insensitively against localized string resources to pick colors, icons, labels or a retry
 * flag. Small settings (session, token, credentials, currency, filter, pk, Nauta email and
 * password) are written to and read from one private SharedPreferences file named after the
 * package, each getter supplying its own default. The remaining helpers validate form fields, show
 * dialogs and toasts, read assets, detect a 403 in a JSON error body, and build current-week and
 * current-month date ranges with Calendar arithmetic in the default time zone.
 */
package com.zalmerel.qhcorp.views.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zalmerel.qhcorp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public final class Utils {


	public static final String UNREAD_MESSAGE = "UNREAD_MESSAGE";
	public static final String CERTIFICATE = "-----BEGIN PUBLIC KEY-----\n" +
													"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuMf0IjGY/50exASZoiQs\n" +
													"I9gKNBLZnYOCvJWuc8b2lQ5401ure3NTXkxcvIxocmYVE+rCOfSgn4iqfKdj2McX\n" +
													"J8vU1FkELDtcqTH5xKQNFf6JIkh8tshQ6XxC1v95tYFwz3/Kr3yXZAsUugfBeUGW\n" +
													"J/S/iIHT3vT1qMXXdpm64dHvIkd21FLik8yIOqy9EixruwUJaBHg7UmSOCY4bw+U\n" +
													"yA99LTkW6Mmcfty3UVg6/K+DrvPReed0QVfRoVYuK4TBRpU1FIj5SkjiZmFYdsCU\n" +
													"3Qz5N6FcCddAtn1VX+1YbZUQZ2fBXpfxui4GyY5jwPrKSxN5uPTTWmzNQ8R49ws1\n" +
													"FQIDAQAB\n" +
													"-----END PUBLIC KEY-----";

	public static final String SERVER_SETTING = "SERVER_SETTING";

	public static final String REQUEST_BY_NAUTA = "REQUEST_BY_NAUTA";

	public static final String PENDING_UPDATE_APK = "PENDING_UPDATE_APK";
	public static final String RETRIEVE_AND_DELETE_NAUTA = "RETRIEVE_AND_DELETE_NAUTA";

	/**
	 * Three-way mapping: charged or captured gives green4, error gives customRed, anything else
	 * gives colorAccent. A null aStatusName throws at toLowerCase, and the catch turns that into
	 * the same accent color as an unknown status.
	 */
	public static int getColorByStatusName(Context context, String aStatusName) {

		try {


			if (context.getString(R.string.charged_key).toLowerCase().equals(aStatusName.toLowerCase()) || context.getString(R.string.captured_key).toLowerCase().equals(aStatusName.toLowerCase())) {

				return ContextCompat.getColor(context, R.color.green4);
			}

			else if (context.getString(R.string.error_key).toLowerCase().equals(aStatusName.toLowerCase())) {

				return ContextCompat.getColor(context, R.color.customRed);
			}

			else {

				return ContextCompat.getColor(context, R.color.colorAccent);
			}
		}

		catch (NullPointerException aException) {

			return ContextCompat.getColor(context, R.color.colorAccent);
		}
	}

	/**
	 * Uses the same three-way status match as getColorByStatusName: check icon for charged or
	 * captured, cross icon for error, and the clock icon for unknown text and for null, whose
	 * NullPointerException is caught.
	 */
	public static int getIconByStatusName(Context context, String aStatusName) {

		try {

			if (context.getString(R.string.charged_key).toLowerCase().equals(aStatusName.toLowerCase()) || context.getString(R.string.captured_key).toLowerCase().equals(aStatusName.toLowerCase())) {

				return R.drawable.ic_check_circle_black_24dp;
			}

			else if (context.getString(R.string.error_key).toLowerCase().equals(aStatusName.toLowerCase())) {

				return R.drawable.ic_highlight_off_black_24dp;
			}

			else {

				return R.drawable.ic_query_builder_black_24dp;
			}
		}

		catch (NullPointerException aException) {

			return R.drawable.ic_query_builder_black_24dp;
		}
	}

	/**
	 * Returns false only for charged or captured statuses; error, any unrecognized text and null
	 * all give true. The result is boxed, so callers that unbox it rely on every path returning a
	 * value, which each branch and the catch do.
	 */
	public static Boolean isRetrieve(Context context, String aStatusName) {

		try {

			if (context.getString(R.string.charged_key).toLowerCase().equals(aStatusName.toLowerCase()) || context.getString(R.string.captured_key).toLowerCase().equals(aStatusName.toLowerCase())) {

				return false;
			}

			else if (context.getString(R.string.error_key).toLowerCase().equals(aStatusName.toLowerCase())) {

				return true;
			}

			else {

				return true;
			}
		}

		catch (NullPointerException aException) {

			return true;
		}
	}

	/**
	 * Null is checked up front instead of caught. Each name is lower-cased and compared with one
	 * of six localized labels, e.g. "VISA" matches a visa label of "Visa". Text that matches none
	 * of them falls through to the unknown-card icon.
	 */
	public static int getCardTypesByName(Context context, String aCardName) {

		if (aCardName == null) { return R.drawable.bt_ic_unknown; }

		if (aCardName.toLowerCase().equals(context.getString(R.string.american_express).toLowerCase())) {

			return R.drawable.bt_ic_amex;
		}
		else if (aCardName.toLowerCase().equals(context.getString(R.string.visa).toLowerCase())) {

			return R.drawable.bt_ic_visa;
		}
		else if (aCardName.toLowerCase().equals(context.getString(R.string.mastercard).toLowerCase())) {

			return R.drawable.bt_ic_mastercard;
		}
		else if (aCardName.toLowerCase().equals(context.getString(R.string.jcb).toLowerCase())) {

			return R.drawable.bt_ic_jcb;
		}
		else if (aCardName.toLowerCase().equals(context.getString(R.string.diners_club).toLowerCase())) {

			return R.drawable.bt_ic_diners_club;
		}
		else if (aCardName.toLowerCase().equals(context.getString(R.string.discover).toLowerCase())) {

			return R.drawable.bt_ic_discover;
		}

		return R.drawable.bt_ic_unknown;
	}

	/**
	 * Reverse of getCardTypesByName for the six known icons, so passing a name through both
	 * returns the localized label. bt_ic_unknown and any other id give an empty string.
	 */
	public static String getCardTypesByIcon(Context context, int aIcon) {

		if (aIcon == R.drawable.bt_ic_amex) {

			return context.getString(R.string.american_express);
		}


		else if (aIcon == R.drawable.bt_ic_visa) {

			return context.getString(R.string.visa);
		}


		else if (aIcon == R.drawable.bt_ic_mastercard) {

			return context.getString(R.string.mastercard);
		}


		else if (aIcon == R.drawable.bt_ic_jcb) {

			return context.getString(R.string.jcb);
		}


		else if (aIcon == R.drawable.bt_ic_diners_club) {

			return context.getString(R.string.diners_club);
		}


		else if (aIcon == R.drawable.bt_ic_discover) {

			return context.getString(R.string.discover);
		}


		return "";
	}

	/**
	 * Returns null when the asset cannot be opened, because the IOException is caught and the
	 * bitmap stays null. BitmapFactory also returns null for data it cannot decode, so callers
	 * must handle null either way.
	 */
	public static Bitmap getBitmapFromAsset(Context context, String strName)
	{
		AssetManager assetManager = context.getAssets();

		InputStream istr;
		Bitmap bitmap = null;
		try {
			istr = assetManager.open(strName);
			bitmap = BitmapFactory.decodeStream(istr);
			istr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	public static void setSession(Context context, Long value) {

		SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putLong("Session", value);
		// commit writes synchronously, so getSession sees the new value as soon as this returns.
		editor.commit();
	}

	public static Long getSession(Context context) {

		SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// -1 is the value when no session has been stored yet.
		Long result = sharedPref.getLong("Session", -1);

		return result;
	}

	public static void setTokenType(Context context, String value) {

		SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("TokenType", value);
		editor.commit();
	}

	public static String getTokenType(Context context) {

		SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// Falls back to "bearer" when no type has been saved, so getToken always has a scheme
		// prefix.
		String result = sharedPref.getString("TokenType", "bearer");

		return result;
	}

	public static void setToken(Context context, String value) {

		SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("Token", value);
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a getToken call right after this already sees the new token.
		editor.apply();
	}

	/**
	 * Both values go into one editor and one apply, so they are stored together under the keys
	 * username and password.
	 */
	public static void setCredentials(Context context, String username, String password) {

		SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("username", username);
		editor.putString("password", password);
		editor.apply();
	}

	public static Pair<String, String> getCredentials(Context context) {

		SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// Either half is an empty string when it was never stored.
		Pair<String, String> credentials = new Pair<>(sharedPref.getString("username", ""), sharedPref.getString("password", ""));

		return credentials;
	}

	public static String getToken(Context context) {

		SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// Joins the scheme and the stored token with a space, e.g. "bearer" and "abc" give "bearer
		// abc". With no stored token the result is the scheme followed by a single trailing space.
		String token = getTokenType(context) + " " + sharedPref.getString("Token", "");

		return token;
	}

	/**
	 * Returns true when the field is invalid, meaning blank. The watcher is attached first so the
	 * error set here clears as soon as the user types.
	 */
	public static boolean isEmpty(Context context, TextView editText, TextInputLayout label) {

		TextChangedListener(editText, label);
		String field  = editText.getText().toString();

		// trim makes a field holding only spaces count as empty.
		if (field.trim().isEmpty() || field.length() == 0) {

			label.setError(context.getResources().getString(R.string.required_field));
			label.requestFocus();

			return true;
		}

		return false;
	}


	/**
	 * Case-sensitive exact comparison of both texts. On a mismatch it focuses the first field,
	 * shows text as a long toast and returns false.
	 */
	public static boolean areEQuals(Context context, EditText field, EditText confirmField, String text) {

		if (!field.getText().toString().equals(confirmField.getText().toString())) {

			field.requestFocus();
			Toast.makeText(context, text, Toast.LENGTH_LONG).show();

			return false;
		}

		return true;
	}


	/**
	 * Clears the label's error once the field holds at least one character. Emptying the field
	 * again does not bring the error back; only another isEmpty check sets it.
	 */
	public static void TextChangedListener(final TextView editText, final TextInputLayout label) {

		editText.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {

				if (editText.getText().toString().length() >= 1) {

					label.setErrorEnabled(false);
					label.requestFocus();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
	}


	/**
	 * The dialog is already showing and cannot be cancelled by back or outside taps, so the caller
	 * must keep the returned dialog and dismiss it.
	 */
	public static AlertDialog createAndShowProgressDialog(Context context, int resourceId)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		ProgressBar progressBar = new ProgressBar(context);
		dialogBuilder.setView(progressBar).setTitle(resourceId).setCancelable(false);

		AlertDialog alertDialog = dialogBuilder.create();
		alertDialog.show();

		return alertDialog;
	}


	/**
	 * Accepts null, meaning there is no earlier toast to cancel.
	 */
	public static void cancelCurrentToast(Toast currentToast) {
		if (currentToast != null)
		{
			currentToast.cancel();
		}
	}


	/**
	 * Cancels the given earlier toast, if any, before showing the new long toast so the two do not
	 * queue behind each other.
	 */
	public static void showToast(Context context, Toast currentToast, String text) {
		cancelCurrentToast(currentToast);
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}


	public static String getFormatDouble(Double aNumber) {

		// Locale.US keeps a dot as the decimal separator whatever the device locale; rounds to two
		// places, e.g. 3.14159 gives "3.14" and 2.5 gives "2.50".
		return String.format(Locale.US, "%.2f", aNumber);
	}

	/**
	 * The typed amount, or 0 when the text is not a number, e.g. ".".
	 */
	public static double parseAmount(String text) {
		// Double.parseDouble also accepts exponent forms such as "1e3", which gives 1000.0. text
		// must not be null, because parseDouble throws NullPointerException, which this catch does
		// not handle.
		try {
			return Double.parseDouble(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}


	public static void setCurrency(Context context, String value) {

		SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(Keys.KEY_CURRENCY, value);
		editor.commit();
	}


	public static String getCurrency(Context context) {

		SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// Falls back to Keys.DEFAULTS_VALUE_CURRENCY when no currency has been chosen.
		String result = sharedPref.getString(Keys.KEY_CURRENCY, Keys.DEFAULTS_VALUE_CURRENCY);

		return result;
	}


	/**
	 * Compares epoch milliseconds, so two dates differing by a single millisecond are not equal.
	 * Both arguments must be non-null.
	 */
	public static int compareToDate(Date aOriginalDate, Date aNewDate) {

		/*
		    This method compares as parameter date (aNewDate) and original date (aOriginalDate).

		    If aNewDate (is higher that) > aOriginalDate = 1
		    If aNewDate (is equal to) == aOriginalDate = 0
		    If aNewDate (is smaller that) < aOriginalDate = -1
		 */

		if (Long.valueOf(aNewDate.getTime()).compareTo(Long.valueOf(aOriginalDate.getTime())) < 0) {
			return -1;
		}

		else if (Long.valueOf(aNewDate.getTime()).compareTo(Long.valueOf(aOriginalDate.getTime())) > 0) {

			return 1;
		}


		return 0;
	}

	public static boolean resetDates = false;

	public static Date convertStringToDate(String aDate, String aFormat) {

		// A new formatter on each call means no formatter state is shared between callers. It uses
		// the default locale and lenient parsing, and aFormat is a SimpleDateFormat pattern such
		// as "yyyy-MM-dd".
		SimpleDateFormat sdf = new SimpleDateFormat(aFormat);
		try {

			Date date = sdf.parse(aDate);
			return date;

		} catch (ParseException e) {

			e.printStackTrace();
			// Returns null on unparseable text, so callers must check the result before use.
			return null;
		}
	}


	/**
	 * Turns null into an empty string and returns any other value unchanged.
	 */
	public static String veryfiedString(String cad) {

		return cad == null ? "" : cad;
	}

	public static void setFilter(Context context, String value) {

		SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(Keys.KEY_FILTERS, value);
		editor.commit();
	}

	public static String getFilter(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// Falls back to Keys.DEFAULTS_VALUE_FILTER when no filter has been saved.
		String result = sharedPref.getString(Keys.KEY_FILTERS, Keys.DEFAULTS_VALUE_FILTER);
		return result;
	}

	/**
	 * Returns the Sunday-to-Saturday week that contains today. Only the start is cut to midnight;
	 * the end keeps the current time of day.
	 */
	public static Pair<Date, Date> getWeek() {
		Calendar c = Calendar.getInstance();
		Date initialDate = null;
		Date endDate = null;

		Date current = new Date();
		c.setTime(current);

		// Each case steps back to Sunday and forward to Saturday, and the two offsets always add
		// up to 6. For example, on a Wednesday the range runs from today minus 3 to today plus 3.
		// DAY_OF_WEEK is absolute, so Sunday starts the range whatever the locale's first weekday
		// is.
		switch (c.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				initialDate = new Date();
				endDate = addDays(new Date(), 6);
				break;

			case Calendar.MONDAY:
				initialDate = subtractDays(new Date(), 1);
				endDate = addDays(new Date(), 5);
				break;

			case Calendar.TUESDAY:
				initialDate = subtractDays(new Date(), 2);
				endDate = addDays(new Date(), 4);
				break;

			case Calendar.WEDNESDAY:
				initialDate = subtractDays(new Date(), 3);
				endDate = addDays(new Date(), 3);
				break;

			case Calendar.THURSDAY:
				initialDate = subtractDays(new Date(), 4);
				endDate = addDays(new Date(), 2);
				break;

			case Calendar.FRIDAY:
				initialDate = subtractDays(new Date(), 5);
				endDate = addDays(new Date(), 1);
				break;

			case Calendar.SATURDAY:
				initialDate = subtractDays(new Date(), 6);
				endDate = new Date();
				break;
		}

		return Pair.create(startDate(initialDate), endDate);
	}

	/**
	 * Calendar-day arithmetic in the default time zone, so a daylight-saving change keeps the
	 * clock time and month or year rollovers are handled. A negative days value moves backwards.
	 */
	public static Date addDays(Date date, int days) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date);
		cal.add(Calendar.DATE, days);
		return cal.getTime();
	}

	/**
	 * Negates days and adds it, so subtractDays(d, 2) equals addDays(d, -2).
	 */
	public static Date subtractDays(Date date, int days) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date);
		cal.add(Calendar.DATE, -days);
		return cal.getTime();
	}

	/**
	 * Runs from the first of this month at midnight to the last day of this month at the current
	 * clock time.
	 */
	public static Pair<Date, Date> getMonth() {

		return Pair.create(startDate(getFirstDateOfMonth(new Date())), getLastDateOfMonth(new Date()));
	}

	public static Date getFirstDateOfMonth(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// getActualMinimum gives day 1; the time of day from date is kept.
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
		return cal.getTime();
	}

	/**
	 * Moves forward a month, goes to day 1, then steps back one day, so month lengths never need
	 * to be known. Jan 31 becomes Feb 28 or 29 after the add, then Feb 1, then Jan 31; any
	 * February day in a non-leap year ends on Feb 28.
	 */
	public static Date getLastDateOfMonth(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.MONTH, 1);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.add(Calendar.DATE, -1);

		return calendar.getTime();
	}


	public static void setNauta(Context context, String email, String password) {
		SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(Keys.EMAIL_NAUTA, email);
		editor.putString(Keys.PASSWORD_NAUTA, password);
		// Both values are written in one synchronous commit under the keys defined in Keys.
		editor.commit();
	}


	public static Pair<String, String> getNauta(Context context) {

		SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

		// Either value is an empty string when it was never saved.
		return Pair.create(sharedPref.getString(Keys.EMAIL_NAUTA, ""), sharedPref.getString(Keys.PASSWORD_NAUTA, ""));
	}


	/**
	 * Null or empty input gives false before the pattern runs. Otherwise the whole text must match
	 * Android's EMAIL_ADDRESS pattern, not just a part of it.
	 */
	public static final boolean isValidEmail(CharSequence target) {

		if (TextUtils.isEmpty(target)) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}


	public static void setPK(Context context, String value) {
		SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(Keys.PK, value);
		editor.commit();
	}


	public static String getPK(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// Empty string when no pk has been stored.
		String result = sharedPref.getString(Keys.PK, "");
		return result;
	}


	/**
	 * Reads a text asset line by line. Line breaks are dropped, so an asset holding "a", newline,
	 * "b" comes back as "ab".
	 */
	public static String OnReadFromAssets(String fileName, Context context) {

		InputStream fIn = null;
		InputStreamReader isr = null;
		BufferedReader input = null;

		String uncompress = "";

		try {

			StringBuilder returnString = new StringBuilder();

			fIn = context.getResources().getAssets().open(fileName, AssetManager.ACCESS_RANDOM);
			isr = new InputStreamReader(fIn);
			input = new BufferedReader(isr);

			String line = "";

			while ((line = input.readLine()) != null) {

				returnString.append(line);
			}

			// Assigned only after the whole read finishes, so any exception while opening or
			// reading makes the method return an empty string.
			uncompress = returnString.toString();

		} catch (Exception e) {

			e.getMessage();

		} finally {

			// Each close is guarded by its own null check because opening may fail before the
			// later objects exist. A failure during closing is caught so it cannot replace the
			// value already read.
			try {

				if (isr != null) {

					isr.close();
				}

				if (fIn != null) {

					fIn.close();
				}

				if (input != null) {

					input.close();
				}
			}

			catch (Exception error) {

				error.getMessage();
			}
		}

		return uncompress;
	}


	/**
	 * Writes at error level, and only while Keys.DEBUG is true; otherwise every call does nothing.
	 */
	public static void Logger(String className, String message) {

		if (Keys.DEBUG) { Log.e(className, message); }
	}


	/**
	 * Shifts date by day calendar days and keeps the time of day; a negative value moves
	 * backwards, the same as addDays.
	 */
	public static Date endDay(int day, Date date) {

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		calendar.add(Calendar.DATE, day);

		return calendar.getTime();
	}


	/**
	 * Parses response as a JSON error body and reports whether its status is 403. A null parse
	 * result or malformed JSON (JsonSyntaxException) gives false rather than an exception.
	 */
	public static Boolean isForbidden(String response) {

		try {

			Gson gson = new Gson();
			Type listType = new TypeToken<com.zalmerel.qhcorp.model.domain.Error>(){}.getType();
			com.zalmerel.qhcorp.model.domain.Error error = gson.fromJson(response, listType);

			if (error == null) {

				return false;
			}

			// equals against the boxed Long 403, so the result is true only when the parsed status
			// is exactly 403 as a Long.
			if (error.status.equals(403L)) {

				return true;
			}

			return false;
		}

		catch (JsonSyntaxException e) {

			return false;
		}
	}



	/**
	 * HOUR_OF_DAY is set after HOUR, so the result is midnight whether the input was AM or PM. For
	 * example, 15:42:10.500 becomes 00:00:00.000 on the same day.
	 */
	public static Date startDate(Date date) {

		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}



	/**
	 * Sets 23:59:59 but keeps the input's milliseconds, so an input at .500 ends at 23:59:59.500.
	 */
	public static Date endDate(Date date) {

		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);

		return c.getTime();
	}
}
