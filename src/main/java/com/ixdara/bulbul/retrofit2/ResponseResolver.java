/*
 * Turns Retrofit callbacks for BaseModel responses into a call to success(T) or failure(APIError),
 * with optional on-screen error handling. onResponse goes through resolve, which reads the status
 * field of the body and routes ACTION_COMPLETE to success and every other status to fireError.
 * onFailure maps the network exception to a message with code 900. fireError shows feedback to the
 * user when showError is set and the activity is still alive, and then calls failure in every
 * case.
 */
package com.ixdara.bulbul.retrofit2;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.ixdara.bulbul.MyApplication;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.appData.Codes;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.plivo.PlivoBackend;
import com.ixdara.bulbul.utility.AppLog;
import com.ixdara.bulbul.utility.Utils;

import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class ResponseResolver<T extends BaseModel> implements Callback<T> {
    public static final String UNEXPECTED_ERROR_OCCURRED = "Something went wrong. Please try again later";
    private static final String TAG = ResponseResolver.class.getSimpleName();
    public abstract void success(T t);
    public abstract void failure(APIError error);
    /**
     * Held weakly so that a pending request does not keep a finished screen in memory. It stays
     * null only when the Context constructor is used.
     */
    private WeakReference<Activity> weakActivity =null;
    private Boolean showLoading = false;
    private Boolean showError = false;
    private final String NO_INTERNET_MESSAGE = "No internet connection. Please try again later.";
    private final String REMOTE_SERVER_FAILED_MESSAGE = "Something went wrong. Please try again later";
    private Context _context;
    /**
     * This form turns on error feedback; showLoading stays false.
     */
    public ResponseResolver(Activity activity) {
        weakActivity = new WeakReference<Activity>(activity);
        showError = true;
    }

    /**
     * showError keeps its default of false here, so fireError only forwards to failure and shows
     * nothing.
     */
    public ResponseResolver(Activity activity, Boolean showLoading) {
        weakActivity = new WeakReference<Activity>(activity);
        this.showLoading = showLoading;
        if(showLoading){
        }
    }

    public ResponseResolver(Activity activity, Boolean showLoading, Boolean showError) {
        weakActivity = new WeakReference<Activity>(activity);
        this.showLoading = showLoading;
        this.showError = showError;
        if(showLoading){
        }
    }

    /**
     * Leaves weakActivity null. _context stands in for the activity when strings are looked up.
     */
    public ResponseResolver(Context context) {
        // Because showError stays false in this form, fireError never reaches weakActivity.get(),
        // which would otherwise be called on null.
        _context = context;
    }

    @Override
    public void onResponse(Call<T> call, final Response<T> response) {
        if(showLoading){
        }

        AppLog.e(TAG, "success: \t" + response.code());

        // Any throwable from resolve, including one thrown by a subclass's success, is reported as
        // a PARSING_ERROR through fireError. The nested try keeps an exception on that path from
        // reaching Retrofit.
        try {
            resolve(call, response);
        } catch (Throwable t) {
            t.printStackTrace();
            AppLog.e(TAG, "success: " + t.getMessage() + "\t" + response.code());
            try {
                fireError(new APIError(Codes.StatusCode.PARSING_ERROR.getStatusCode(), Constants.StatusDescription.PARSING_ERROR.getMessage(getContext())));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(Call<T> call, final Throwable t) {
        AppLog.e(TAG, "success: \t" + t.getCause());
        if(showLoading){
        }

        // Every transport failure carries code 900 whatever the exception; only the message text
        // varies.
        final int REQUEST_TIMEOUT = 900;
        APIError error = new APIError(REQUEST_TIMEOUT, resolveNetworkError(t));
        fireError(error);
    }

    /**
     * Uses the activity whenever one was given. If that activity has been collected, this returns
     * null rather than falling back to _context.
     */
    private Context getContext() {
        return weakActivity != null ? weakActivity.get() : _context;
    }

    private boolean isSuccess(int statusCode) {
        return statusCode == 200;
    }

    private void resolve(Call<T> call, final Response<T> response) {

        // The HTTP call succeeded, so the body's own status decides the outcome. For example, a
        // status that maps to ACTION_COMPLETE goes to success, while a PARAMETER_MISSING status
        // reaches failure with the server's message.
        if (response.isSuccessful() && response.body() != null) {
            BaseModel baseModel = response.body();
            Codes.StatusCode statusCode = Codes.StatusCode.get(baseModel.getStatus());
            APIError error = new APIError(baseModel.getStatus(), baseModel.getMessage());
            switch (statusCode) {
                case ACTION_COMPLETE:
                    success(response.body());
                    break;
                case INVALID_ACCESS_TOKEN:
                    // The server's message is replaced with the local session_expired string.
                    fireError(new APIError(Codes.StatusCode.INVALID_ACCESS_TOKEN.getStatusCode(), CommonData.getString(getContext(),R.string.session_expired)));
                    break;
                case SHOW_ERROR_MESSAGE: {
                    fireError(error);
                }
                break;
                case PARAMETER_MISSING: {
                    fireError(error);
                }
                break;
                default: {
                    fireError(error);
                }
                break;
            }
        } else if( (getContext()!= null) ){
            if (response.raw().code() == Codes.StatusCode.INVALID_ACCESS_TOKEN.getStatusCode()) {
                fireError(new APIError(Codes.StatusCode.INVALID_ACCESS_TOKEN.getStatusCode(), CommonData.getString(getContext(), R.string.session_expired)));
            } else {
                fireError(new APIError(Codes.StatusCode.EXECUTION_ERROR.getStatusCode(), CommonData.getString(getContext(), R.string.remote_server_failed_error)));
            }

        }
    }





    public void fireError(APIError error) {
        // On-screen feedback needs both showError and a live activity. An invalid-token error gets
        // a toast and an expired session; any other error gets a snackbar.
        if(showError) {

            if(weakActivity.get()!=null) {
                if (checkAuthorizationError(error)) {
                    Toast.makeText(weakActivity.get(),weakActivity.get().getString(R.string.session_expired),Toast.LENGTH_SHORT).show();
                    Utils.expireSession(weakActivity.get());
                } else {
                    Utils.snackBar(weakActivity.get(), error.getMessage());
                }
            }
        }

        failure(error);
    }

    /**
     * Returns true only for the invalid-token status code. In that case it also calls hangUp on
     * the application's PlivoBackend, if one exists, before fireError expires the session.
     */
    public  Boolean checkAuthorizationError(APIError error){
        if(error.getStatusCode() == Codes.StatusCode.INVALID_ACCESS_TOKEN.getStatusCode()){
            if(weakActivity!=null){
                PlivoBackend backend = ((MyApplication)weakActivity.get().getApplicationContext()).getBackend();
                if (backend != null) {
                    backend.hangUp();
                }

            }
           return true;
        }else{
            return false;
        }
    }

    /**
     * Maps the exception type to a localized message. For example, UnknownHostException gives
     * no_internet_try_again and SocketTimeoutException gives socket_timeout_connection; any other
     * type falls through to unexpected_error_occurred. If a lookup throws, the exception is
     * printed and an empty message is returned.
     */
    private String resolveNetworkError(Throwable t) {
        try {

           // With no context at all, a fixed English text is used instead of a resource string.
           if(weakActivity == null && _context == null){
               return "Something went wrong. Please try again later.";
           }

            Context contxtObject;

            if(weakActivity == null){
                contxtObject = _context;
            }else{
                contxtObject = weakActivity.get();
            }

            AppLog.e("resolveNetworkError =", String.valueOf(t.toString()));
            if (t instanceof UnknownHostException) {
                return CommonData.getString(contxtObject,R.string.no_internet_try_again);
            } else if (t instanceof SocketTimeoutException) {
                return CommonData.getString(contxtObject,R.string.socket_timeout_connection);
            } else if (t instanceof ConnectException) {
                return CommonData.getString(contxtObject,R.string.remote_server_failed_message);
            } else if (t instanceof IllegalStateException) {
                return CommonData.getString(contxtObject,R.string.parse_exception);
            }
            return CommonData.getString(contxtObject,R.string.unexpected_error_occurred);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }


}
