package com.ixdara.bulbul.retrofit2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.LoginActivity;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.models.BaseModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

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
    private BaseModel succeeded;
    private APIError failed;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ResponseResolver<BaseModel> resolver(boolean showError) {
        return new ResponseResolver<BaseModel>(activity, false, showError) {
            @Override
            public void success(BaseModel baseModel) {
                succeeded = baseModel;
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

    @Test
    public void bodyStatusDecidesTheOutcome() {
        Response<BaseModel> done = body(200, "ok");
        resolver(false).onResponse(null, done);
        assertSame(done.body(), succeeded);
        assertNull(failed);

        resolver(false).onResponse(null, body(400, "Deal not found"));
        assertFailure(400, "Deal not found");

        resolver(false).onResponse(null, body(999, "Odd status"));
        assertFailure(999, "Odd status");

        resolver(false).onResponse(null, body(401, "token expired"));
        assertFailure(401, activity.getString(R.string.session_expired));
    }

    @Test
    public void httpErrorsAndTransportFailuresGetLocalMessages() {
        resolver(false).onResponse(null, http(401));
        assertFailure(401, activity.getString(R.string.session_expired));

        resolver(false).onResponse(null, http(502));
        assertFailure(500, activity.getString(R.string.remote_server_failed_error));

        resolver(false).onFailure(null, new UnknownHostException());
        assertFailure(900, activity.getString(R.string.no_internet_try_again));
    }

    @Test
    public void rejectedTokenEndsTheSessionAndOpensLogin() {
        CommonData.setAccessToken("token-1");
        CommonData.saveDeviceToken("push-1");

        resolver(true).onResponse(null, body(401, "token expired"));
        ShadowLooper.idleMainLooper();

        assertEquals("", CommonData.getAccessToken());
        assertEquals("push-1", CommonData.getDeviceToken());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
