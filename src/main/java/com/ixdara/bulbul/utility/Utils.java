package com.ixdara.bulbul.utility;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.snackbar.Snackbar;
import com.hippo.HippoConfig;
import com.ixdara.bulbul.BuildConfig;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.LoginActivity;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.mediaPlayer.AudioWife;
import com.ixdara.bulbul.models.Contact;
import com.ixdara.bulbul.models.Email;
import com.ixdara.bulbul.models.Generic;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.currency.Currency;
import com.ixdara.bulbul.models.currency.CurrencyData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import io.paperdb.Paper;

public class Utils {

    private static final RandomColors randomColors = new RandomColors();
    private static final HashMap<Integer, Integer> positionColors = new HashMap<>();
    // Kept until the next one: the library holds a snackbar that waits behind another only
    // weakly, so a garbage collection could drop its message.
    private static Snackbar lastSnackbar;

    // ---- feedback ----

    public static void snackBar(Activity activity, String message) {
        if (activity != null) {
            showSnackbar(activity, message, activity.findViewById(android.R.id.content), R.color.red_overdue_dark);
        }
    }

    public static void snackbarSuccess(Activity activity, String message) {
        if (activity != null) {
            showSnackbar(activity, message, activity.findViewById(android.R.id.content), R.color.green_dark);
        }
    }

    /**
     * Error snackbar shown from the given field.
     */
    public static void snackbar(Activity activity, String message, View anchor) {
        showSnackbar(activity, message, anchor, R.color.red_overdue_dark);
    }

    private static void showSnackbar(Context context, String message, View anchor, int colorRes) {
        Snackbar snackbar = Snackbar.make(anchor, message, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(context, colorRes));
        lastSnackbar = snackbar;
        snackbar.show();
    }

    public static void toast(Context context, String message) {
        KUtilsKt.toast(context, message);
    }

    public static void showInternetDialog(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void vibrate(Context context, long milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(milliseconds);
        }
    }

    // ---- keyboard, clicks, clipboard ----

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            hideSoftKeyboard(activity, view);
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        hideKeyboard(activity);
    }

    public static void hideSoftKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Null views, such as those a layout lacks, are skipped.
     */
    public static void setOnClickListener(View.OnClickListener listener, View... views) {
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(listener);
            }
        }
    }

    public static void copyToClipboard(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    // ---- drawables ----

    public static int getResourceWidth(Context context, int drawableId) {
        return ContextCompat.getDrawable(context, drawableId).getIntrinsicWidth();
    }

    public static int getResourceHeight(Context context, int drawableId) {
        return ContextCompat.getDrawable(context, drawableId).getIntrinsicHeight();
    }

    public static Drawable getScaleDrawable(Context context, int drawableId, int size) {
        return getScaleDrawable(context, drawableId, size, size);
    }

    /**
     * A drawable with its bounds set, ready for setCompoundDrawables.
     */
    public static Drawable getScaleDrawable(Context context, int drawableId, int width, int height) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId).mutate();
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }

    public static Drawable getScaledColorDrawable(Context context, int drawableId, int width, int height, int colorRes) {
        Drawable drawable = getScaleDrawable(context, drawableId, width, height);
        drawable.setTint(ContextCompat.getColor(context, colorRes));
        return drawable;
    }

    public static Drawable getRotateDrawable(Drawable drawable, float degrees) {
        RotateDrawable rotated = new RotateDrawable();
        rotated.setDrawable(drawable);
        rotated.setFromDegrees(degrees);
        rotated.setToDegrees(degrees);
        return rotated;
    }

    // ---- avatar colours and initials ----

    public static String getRandomColor() {
        return intToStringColor(getRandomColorNumber());
    }

    /**
     * The avatar colour of a row.
     */
    public static String getRandomColor(Context context, int position) {
        return intToStringColor(getPositionColor(position));
    }

    /**
     * A pale see-through tint of the row's avatar colour, for the row's card, so that its text
     * stays readable on light and dark screens.
     */
    public static int getRandomColorInt(Context context, int position) {
        return ColorUtils.setAlphaComponent(getPositionColor(position), 0x26);
    }

    /**
     * Each position keeps the colour it was first given, so a row looks the same when it is bound
     * again.
     */
    private static int getPositionColor(int position) {
        Integer color = positionColors.get(position);
        if (color == null) {
            color = getRandomColorNumber();
            positionColors.put(position, color);
        }
        return color;
    }

    public static int getRandomColorNumber() {
        return randomColors.getColor();
    }

    /**
     * "#RRGGBB"; the alpha is dropped.
     */
    public static String intToStringColor(int color) {
        return String.format("#%06X", 0xFFFFFF & color);
    }

    public static String getColor(int color) {
        return intToStringColor(color);
    }

    public static String getChar1(String name) {
        String trimmed = name == null ? "" : name.trim();
        return trimmed.isEmpty() ? "" : trimmed.substring(0, 1);
    }

    // ---- country, phone, flag (R.array.CountryCodes holds "dialling code,ISO code") ----

    /**
     * ISO code of the SIM's country, else the network's, else the locale's, upper case.
     */
    public static String getDefaultCountryShortCode(Context context) {
        String iso = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            iso = tm.getSimCountryIso();
            if (isEmpty(iso)) {
                iso = tm.getNetworkCountryIso();
            }
        }
        if (isEmpty(iso)) {
            iso = Locale.getDefault().getCountry();
        }
        return iso.toUpperCase(Locale.ENGLISH);
    }

    /**
     * "+91" for India; "" when the country is not in the list.
     */
    public static String getDefaultCountryCode(Context context) {
        String iso = getDefaultCountryShortCode(context);
        for (String entry : context.getResources().getStringArray(R.array.CountryCodes)) {
            String[] parts = entry.split(",");
            if (parts[1].equalsIgnoreCase(iso)) {
                return "+" + parts[0];
            }
        }
        return "";
    }

    /**
     * "+91" or "91" gives "IN"; the first country listed under a shared code wins. "" when unknown.
     */
    public static String getCountryShortCode(Context context, String dialCode) {
        String code = dialCode == null ? "" : dialCode.replace("+", "").trim();
        for (String entry : context.getResources().getStringArray(R.array.CountryCodes)) {
            String[] parts = entry.split(",");
            if (parts[0].equals(code)) {
                return parts[1];
            }
        }
        return "";
    }

    /**
     * The flag emoji of a two-letter ISO code: each letter becomes its regional indicator symbol.
     */
    public static String getFlag(String isoCode) {
        if (isoCode == null || isoCode.length() != 2) {
            return "";
        }
        String upper = isoCode.toUpperCase(Locale.ENGLISH);
        StringBuilder flag = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            flag.appendCodePoint(0x1F1E6 + upper.charAt(i) - 'A');
        }
        return flag.toString();
    }

    public static String getFlagFromCountryCode(Context context, String dialCode) {
        return getFlag(getCountryShortCode(context, dialCode));
    }

    /**
     * The party of a softphone call, known by its number only.
     */
    public static Contact getContact(Context context, String phoneNumber) {
        return new Contact.Builder().setPhoneNumber(phoneNumber).build();
    }

    // ---- money and numbers ----

    /**
     * Two decimals with a dot, as the server reads amounts: 1500 gives "1500.00".
     */
    public static String getFormattedDecimals(float value) {
        return String.format(Locale.ENGLISH, "%.2f", value);
    }

    /**
     * Symbol of the organisation's default currency, "" when it is unknown.
     */
    public static String getCurrency() {
        UserData userData = CommonData.getUserData();
        if (userData == null || userData.getBoSettings() == null || userData.getBoSettings().isEmpty()) {
            return "";
        }
        String code = userData.getBoSettings().get(0).getDefault_currency();
        for (Currency currency : getCurrencies()) {
            if (currency.getCode() != null && currency.getCode().equals(code)) {
                return currency.getSymbol();
            }
        }
        return "";
    }

    public static String getCurrency(int currencyId) {
        Currency currency = getCurrencyModel(currencyId);
        return currency == null ? "" : currency.getSymbol();
    }

    /**
     * Null when the stored currency list has no such id.
     */
    public static Currency getCurrencyModel(int currencyId) {
        for (Currency currency : getCurrencies()) {
            if (currency.getCurrencyId() == currencyId) {
                return currency;
            }
        }
        return null;
    }

    private static ArrayList<Currency> getCurrencies() {
        CurrencyData data = CommonData.getCurrencyData();
        return data == null || data.getCurrencies() == null ? new ArrayList<>() : data.getCurrencies();
    }

    /**
     * Bytes as "512 B", "1.2 KB", "3.4 MB" or "1.0 GB".
     */
    public static String getFileSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ENGLISH, "%.1f %s", value, units[unit]);
    }

    /**
     * 3725 seconds give {"01", "02", "05"}.
     */
    public static String[] splitToComponentTimes(long seconds) {
        return new String[]{
                String.format(Locale.ENGLISH, "%02d", seconds / 3600),
                String.format(Locale.ENGLISH, "%02d", seconds % 3600 / 60),
                String.format(Locale.ENGLISH, "%02d", seconds % 60)};
    }

    // ---- text and HTML ----

    /**
     * Inline HTML: the paragraphs Html.toHtml makes are joined by line breaks and the outer one is
     * dropped, so that the result can stand inside other text.
     */
    public static String toHtml(Spanned text) {
        String html = Html.toHtml(text, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE).trim();
        return html.replaceAll("</p>\\s*<p[^>]*>", "<br>").replaceAll("^<p[^>]*>|</p>$", "");
    }

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static String getEmail(ArrayList<Email> emails) {
        return emails == null || emails.isEmpty() || emails.get(0).getEmail() == null ? "" : emails.get(0).getEmail();
    }

    /**
     * The first address of a comma-separated list.
     */
    public static String getSingleEmail(String emails) {
        return emails == null ? "" : emails.split(",")[0].trim();
    }

    // ---- app, device, session ----

    public static int getAppVersion(Context context) {
        return BuildConfig.VERSION_CODE;
    }

    public static String getAppVersionName(Context context) {
        return BuildConfig.VERSION_NAME;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * The device's zone id, such as "Asia/Kolkata".
     */
    public static String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    public static boolean internetCheck(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Length of an audio file in whole seconds, 0 when it cannot be read.
     */
    public static long getDuration(Context context, String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return millis == null ? 0 : Long.parseLong(millis) / 1000;
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Plays the recording in the app's player dialog: AudioWife drives its play and pause views and
     * seek bar (the row the MediaPlayer screens use stays hidden). Closing the dialog pauses it.
     */
    public static void playRecording(Activity activity, String uri) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_media_player);
        ((View) dialog.findViewById(R.id.btnPlay).getParent()).setVisibility(View.GONE);
        AudioWife.getInstance().init(activity, Uri.parse(uri))
                .setPlayView(dialog.findViewById(R.id.play))
                .setPauseView(dialog.findViewById(R.id.pause))
                .setSeekBar(dialog.findViewById(R.id.media_seekbar));
        dialog.setOnDismissListener(d -> AudioWife.getInstance().pause());
        dialog.show();
    }

    /**
     * Whether the microphone and phone permissions that a call needs are held; asks for the
     * missing ones when not.
     */
    public static boolean canUserCall(Activity activity, String phoneNumber) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE}) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), Constants.REQUEST_CODE_DIAL_PERMISSIONS);
        }
        return missing.isEmpty();
    }

    /**
     * Stores the signed-in user. Every caller passes false for the flag, which changes nothing.
     */
    public static void saveUserInfo(Context context, UserData userData, boolean flag) {
        CommonData.setUserData(userData);
    }

    /**
     * Wipes everything stored in Paper's book: the session, filters and cached lists.
     */
    public static void clearData(Context context) {
        Paper.book().destroy();
    }

    /**
     * After the server rejected the access token: clears the session as logging out does,
     * keeping the device's push token, and starts over at the login screen.
     */
    public static void expireSession(Activity activity) {
        String token = CommonData.getDeviceToken();
        CommonData.setAccessToken("");
        clearData(activity);
        HippoConfig.clearHippoData(activity);
        CommonData.saveDeviceToken(token);
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityCompat.finishAffinity(activity);
        activity.startActivity(intent);
    }

    /**
     * The signed-in user alone, the activity filter's default selection.
     */
    public static ArrayList<Generic> getDefaultActivityUserFilter() {
        UserData userData = CommonData.getUserData();
        Generic user = new Generic();
        user.setId(userData.getUserId());
        user.setName(userData.getUserDetails().getName());
        ArrayList<Generic> users = new ArrayList<>();
        users.add(user);
        return users;
    }
}
