/*
 * Resolves Retrofit callbacks for BaseModelArray responses in the same way ResponseResolver does
 * for BaseModel. It can only be built from an Activity, and it reads every string through
 * weakActivity.get(). onResponse goes through resolve to success or fireError, and onFailure turns
 * the exception into an APIError with code 900. fireError may show a toast and expire the session,
 * or show a snackbar, and then calls failure in every case.
 */
package com.ixdara.bulbul.retrofit2;

import android.app.Activity;
import android.widget.Toast;

import com.ixdara.bulbul.MyApplication;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.appData.Codes;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.models.BaseModelArray;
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

public abstract class ResponseResolverArray<T extends BaseModelArray> implements Callback<T> {
    public static final String UNEXPECTED_ERROR_OCCURRED = "Something went wrong. Please try again later";
    private static final String TAG = ResponseResolverArray.class.getSimpleName();
    public abstract void success(T t);
    public abstract void failure(APIError error);
    private WeakReference<Activity> weakActivity =null;
    private Boolean showLoading = false;
    private Boolean showError = false;
    private final String NO_INTERNET_MESSAGE = "No internet connection. Please try again later.";
    private final String REMOTE_SERVER_FAILED_MESSAGE = "Something went wrong. Please try again later";

    /**
     * This form turns on error feedback; showLoading stays false.
     */
    public ResponseResolverArray(Activity activity) {
        weakActivity = new WeakReference<Activity>(activity);
        showError = true;
    }


    /**
     * The caller sets both flags. showLoading is only stored.
     */
    public ResponseResolverArray(Activity activity, Boolean showLoading, Boolean showError) {
        weakActivity = new WeakReference<Activity>(activity);
        this.showLoading = showLoading;
        this.showError = showError;
        if(showLoading){
        }
    }

    @Override
    public void onResponse(Call<T> call, final Response<T> response) {
        if(showLoading){
        }

        AppLog.e(TAG, "success: \t" + response.code());


        // A throwable from resolve or from a subclass's success becomes a PARSING_ERROR. Its
        // message is looked up through the activity, and the inner try keeps a failure here from
        // reaching Retrofit.
        try {
            resolve(call, response);
        } catch (Throwable t) {
            t.printStackTrace();
            AppLog.e(TAG, "success: " + t.getMessage() + "\t" + response.code());
            try {
                fireError(new APIError(Codes.StatusCode.PARSING_ERROR.getStatusCode(), Constants.StatusDescription.PARSING_ERROR.getMessage(weakActivity.get())));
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

        // Every transport failure carries code 900; only the message differs by exception type.
        final int REQUEST_TIMEOUT = 900;
        APIError error = new APIError(REQUEST_TIMEOUT, resolveNetworkError(t));
        fireError(error);
    }

    private boolean isSuccess(int statusCode) {
        return statusCode == 200;
    }

    private void resolve(Call<T> call, final Response<T> response) {

        // The body's status decides between success and fireError. An invalid-token status gets
        // the local session_expired text; every other status keeps the server's message.
        if (response.isSuccessful() && response.body() != null) {
            BaseModelArray baseModel = response.body();
            Codes.StatusCode statusCode = Codes.StatusCode.get(baseModel.getStatus());
            APIError error = new APIError(baseModel.getStatus(), baseModel.getMessage());
            switch (statusCode) {
                case ACTION_COMPLETE:
                    success(response.body());
                    break;
                case INVALID_ACCESS_TOKEN:
                    fireError(new APIError(Codes.StatusCode.INVALID_ACCESS_TOKEN.getStatusCode(), CommonData.getString(weakActivity.get(),R.string.session_expired)));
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
        } else if( (weakActivity.get()!= null) ){
            if (response.raw().code() == Codes.StatusCode.INVALID_ACCESS_TOKEN.getStatusCode()) {
                fireError(new APIError(Codes.StatusCode.INVALID_ACCESS_TOKEN.getStatusCode(), CommonData.getString(weakActivity.get(), R.string.session_expired)));
            } else {
                fireError(new APIError(Codes.StatusCode.EXECUTION_ERROR.getStatusCode(), CommonData.getString(weakActivity.get(), R.string.remote_server_failed_error)));
            }

        }
    }





    public void fireError(APIError error) {
        // Feedback needs showError and a live activity, and failure runs afterwards either way.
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
     * Returns true only for the invalid-token code. It then calls hangUp on the application's
     * PlivoBackend, if one exists.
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
     * Exception types are checked in turn. ConnectException gives remote_server_failed_message,
     * IllegalStateException gives parse_exception, and any other type gives
     * unexpected_error_occurred. Nothing catches here, so an exception from a string lookup leaves
     * onFailure before fireError is reached.
     */
    private String resolveNetworkError(Throwable t) {
        AppLog.e("resolveNetworkError =", String.valueOf(t.toString()));
        if (t instanceof UnknownHostException) {
            return CommonData.getString(weakActivity.get(),R.string.no_internet_try_again);
        } else if (t instanceof SocketTimeoutException) {
            return CommonData.getString(weakActivity.get(),R.string.socket_timeout_connection);
        } else if (t instanceof ConnectException) {
            return CommonData.getString(weakActivity.get(),R.string.remote_server_failed_message);
        } else if (t instanceof IllegalStateException) {
            return CommonData.getString(weakActivity.get(),R.string.parse_exception);
        }
      return CommonData.getString(weakActivity.get(),R.string.unexpected_error_occurred);
    }
}
