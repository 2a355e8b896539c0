package com.ixdara.bulbul.retrofit2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.gson.Gson;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.models.BaseModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.UnknownHostException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * How a reply, by its body's status or its HTTP code, ends in success() or in failure() with the
 * code and message of Codes and the string resources.
 */
@RunWith(RobolectricTestRunner.class)
public class ResponseResolverTest {
    private Activity activity;
    private APIError failed;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ResponseResolver<BaseModel> resolver() {
        return new ResponseResolver<BaseModel>(activity, false, false) {
            @Override
            public void success(BaseModel baseModel) {
            }

            @Override
            public void failure(APIError error) {
                failed = error;
            }
        };
    }

    private static Response<BaseModel> body(int status, String message) {
        return Response.success(new Gson().fromJson("{\"status\":" + status + ",\"message\":\"" + message + "\"}", BaseModel.class));
    }

    private static Response<BaseModel> http(int code) {
        return Response.error(code, ResponseBody.create(MediaType.parse("application/json"), "{}"));
    }

    private void assertFailure(int status, String message) {
        assertEquals(status, failed.getStatusCode());
        assertEquals(message, failed.getMessage());
    }

    /** Success, a known status and a rejected token are the jobs' own paths; these are not. */
    @Test
    public void anUnknownStatusHttpErrorsAndTransportFailuresEndInFailure() {
        resolver().onResponse(null, body(999, "Odd status"));
        assertFailure(999, "Odd status");

        resolver().onResponse(null, http(401));
        assertFailure(401, activity.getString(R.string.session_expired));

        resolver().onResponse(null, http(502));
        assertFailure(500, activity.getString(R.string.remote_server_failed_error));

        resolver().onFailure(null, new UnknownHostException());
        assertFailure(900, activity.getString(R.string.no_internet_try_again));
    }
}
