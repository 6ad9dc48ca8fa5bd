package com.raltetec.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.raltetec.app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Fonctions utilitaires partagées par les écrans.
 */
public final class AppUtils {
    /**
     * Dates go to and come from the web API in this form, e.g. "1990-05-21".
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int toPx(Context context, int dp) {
        return dpToPx(context, dp);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isValidEmail(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A null date gives null, so the parameter is left out of the request.
     */
    public static String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    /**
     * Returns null when the text is not a date.
     */
    public static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static ProgressDialog showLoadingDialog(Activity activity) {
        return ProgressDialog.show(activity, null, activity.getString(R.string.loading), true, false);
    }

    /**
     * Opens the page in WebviewActivity; without a title it shows the app name.
     */
    public static void openPage(Context context, String url, String title) {
        Intent intent = new Intent(context, WebviewActivity.class);
        intent.putExtra("url", url);
        if (title != null) {
            intent.putExtra("title", title);
        }
        context.startActivity(intent);
    }

    /**
     * external opens the browser (or the app that handles the link), otherwise WebviewActivity. A
     * link without a scheme, such as "www.site.fr", is taken as http.
     */
    public static void openUrl(Context context, String url, boolean external) {
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        if (external) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else {
            openPage(context, url, null);
        }
    }

    public static void openLink(Context context, String url) {
        openUrl(context, url, false);
    }

    public static void dial(Context context, String telephone) {
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telephone)));
    }

    public static void sendMail(Context context, String email) {
        context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
    }

    /**
     * Name of the country in the device language, e.g. "FR" gives "France".
     */
    public static String getCountryName(String countryCode) {
        return new Locale("", countryCode).getDisplayCountry();
    }

    /**
     * E.164 form of a number written for the given country, e.g. "06 12 34 56 78" and "FR" give
     * "+33612345678". Null when the number cannot be read.
     */
    public static String toInternationalNumber(String telephone, String countryCode) {
        return PhoneNumberUtils.formatNumberToE164(telephone, countryCode);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Draws the view in shades of grey, or in its own colours again.
     */
    public static void applyGrayscale(View view, boolean gray) {
        if (gray) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
            view.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
        } else {
            view.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    public static boolean checkPlayServices(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
