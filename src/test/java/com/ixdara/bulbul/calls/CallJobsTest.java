package com.ixdara.bulbul.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.ixdara.bulbul.App;
import com.ixdara.bulbul.AppTestRunner;
import com.ixdara.bulbul.MyApplication;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.CallerActivity;
import com.ixdara.bulbul.activity.DialerFragmentActivity;
import com.ixdara.bulbul.activity.HomeActivity;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.models.Call;
import com.ixdara.bulbul.plivo.PlivoBackend;
import com.ixdara.bulbul.service.PlivoCallService;
import com.ixdara.bulbul.service.PlivoFCMService;
import com.plivo.endpoint.Endpoint;
import com.plivo.endpoint.Outgoing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import stubserver.Store;

/**
 * The calling jobs, from the app's start against the stub server with the Plivo stand-in: the
 * dialer, in-app calls and their controls, incoming calls and conferences.
 */
@RunWith(AppTestRunner.class)
public class CallJobsTest {
    private static final String SAM = "sam@acme.example";
    private static final String SAM_PASSWORD = "sam123";

    private final Store store = App.server().store;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void placeAnInAppCallFromTheDialer() {
        DialerFragmentActivity dialer = openDialer();

        // Keypad, recents, messages (Sam has a Plivo number) and contacts.
        TabLayout tabs = dialer.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        String[] titles = {"Recents", "Messages", "Contacts", "Bulbul Calling"};
        for (int i = 0; i < titles.length; i++) {
            tabs.getTabAt((i + 1) % 4).select();
            App.waitFor(() -> true);
            assertTrue(App.texts(dialer).contains(titles[i]));
        }

        // The call button turns active once the Plivo login succeeded.
        View keypad = page(dialer, 0).getView();
        View call = keypad.findViewById(R.id.rvCall);
        assertEquals(R.drawable.call_back, shadowOf(call.getBackground()).getCreatedFromResId());

        // A number without its country code is refused on the keypad: no call is offered.
        dial(keypad, "3125550142");
        call.performClick();
        App.waitFor(() -> true);
        assertNull(ShadowPopupMenu.getLatestPopupMenu());
        assertNull(store.last("/plivo/allow_call"));
        assertTrue(call.isEnabled());
        keypad.findViewById(R.id.ivDelete).performLongClick();

        CallerActivity caller = callFrom(dialer, "+13125550142");
        assertEquals("+13125550142", store.last("/plivo/allow_call").get("phone_number"));
        assertEquals("Call in progress with +13125550142", shadowOf(callNotification()).getContentText().toString());
        assertTrue(App.texts(caller).contains("+13125550142"));
        assertTrue(caller.findViewById(R.id.rlConference).isShown());
    }

    @Test
    public void aCallTappedBeforeThePlivoLoginIsPlacedOnceLoggedIn() {
        DialerFragmentActivity dialer = openDialer();
        // As when the device token, and with it the first login, has not arrived yet.
        dialer.plivoLogin = false;
        callFrom(dialer, "+13125550142");
        assertTrue(dialer.plivoLogin);
    }

    @Test
    public void aCallWithoutBalanceIsRefused() {
        DialerFragmentActivity dialer = openDialer("lee@acme.example", "lee123");
        View keypad = page(dialer, 0).getView();
        dial(keypad, "+13125550142");
        keypad.findViewById(R.id.rvCall).performClick();
        App.clickInPopup("Bulbul Calling");
        App.waitFor(() -> App.texts(dialer).contains("Insufficient balance to place the call. Please recharge."));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(keypad.findViewById(R.id.rvCall).isEnabled());
    }

    @Test
    public void callBackFromTheCallLog() {
        DialerFragmentActivity dialer = openDialer();
        ((TabLayout) dialer.findViewById(R.id.tabs)).getTabAt(1).select();
        App.waitFor(() -> App.texts(page(dialer, 1).getView()).contains("Ava Johnson"));
        assertTrue(App.texts(page(dialer, 1).getView()).contains("Ben Carter"));

        App.clickText(page(dialer, 1).getView(), "Ava Johnson");
        bindableCallService();
        App.clickInPopup("Bulbul Calling");
        CallerActivity caller = App.next(dialer, CallerActivity.class);
        assertEquals("+12125550141", caller.getIntent().getStringExtra("phone"));
        assertTrue(App.texts(caller).contains("Ava Johnson"));
    }

    @Test
    public void muteSpeakerDigitsAndHangUp() {
        CallerActivity caller = callFrom(openDialer(), "+13125550142");
        App.click(caller, R.id.rlMute);
        assertEquals("Unmute", App.text(caller, R.id.tvMute));
        assertTrue(backend().getCurrentCall().isMute());

        App.click(caller, R.id.rlSpeaker);
        App.waitFor(() -> "Turn off".equals(App.text(caller, R.id.tvSpeaker)));
        assertTrue(caller.getSystemService(AudioManager.class).isSpeakerphoneOn());

        App.click(caller, R.id.rlDialPad);
        App.click(caller, R.id.one);
        App.click(caller, R.id.hash);
        assertEquals("1#", App.text(caller, R.id.tvDigits));

        App.click(caller, R.id.rvEndCall);
        assertTrue(caller.isFinishing());
        assertNull(backend().getCurrentCall());
        assertNull(callNotification());
    }

    @Test
    public void answerAndDeclineAnIncomingCall() {
        App.login(SAM, SAM_PASSWORD);
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        bindableCallService();
        CallerActivity caller = push("+12125550141");
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertTrue(App.texts(caller).containsAll(Arrays.asList("Incoming call", "+12125550141", "Deal ID: 4", "Hot lead")));
        // No part of the incoming layer that has a background lies over the deal id or the tags.
        ViewGroup incoming = caller.findViewById(R.id.incomingLayout);
        for (View info : new View[]{caller.findViewById(R.id.tvDealId), caller.findViewById(R.id.tag_view)}) {
            for (View panel : new View[]{incoming, incoming.getChildAt(0), incoming.getChildAt(1)}) {
                assertTrue(panel.getBackground() == null || !Rect.intersects(App.onScreen(info), App.onScreen(panel)));
            }
        }

        // Answering needs the microphone: the app asks, the user allows.
        App.click(caller, R.id.rlPickCall);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(caller).getLastRequestedPermission().requestedPermissions[0]);
        App.answerPermissions(caller, true);
        assertFalse(caller.findViewById(R.id.incomingLayout).isShown());
        assertEquals(Call.STATE.ANSWERED, backend().getCurrentCall().getState());
        assertFalse(shadowOf(vibrator).isVibrating());
        App.click(caller, R.id.rvEndCall);

        CallerActivity second = push("+13125550142");
        App.click(second, R.id.rlDeclineCall);
        assertTrue(App.texts(second).contains("Call rejected"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(second.isFinishing());
        assertNull(backend().getCurrentCall());
    }

    @Test
    public void aCallRingingWhenAnotherEndsStillTimesOut() {
        callFrom(openDialer(), "+13125550142");
        Call first = backend().getCurrentCall();
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        bindableCallService();
        push("+12125550141");
        ((Outgoing) first.getData()).hangup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Call.CALL_RINGING_TIMEOUT));
        assertNull(backend().getCurrentCall());
    }

    @Test
    public void returnToTheOngoingCallFromItsNotification() {
        CallerActivity caller = callFrom(openDialer(), "+13125550142");
        caller.onBackPressed();
        assertTrue(caller.isFinishing());

        Intent back = shadowOf(callNotification().contentIntent).getSavedIntent();
        CallerActivity again = (CallerActivity) App.launch(back);
        assertTrue(App.texts(again).contains("+13125550142"));
        App.click(again, R.id.rvEndCall);
        assertNull(backend().getCurrentCall());
    }

    @Test
    public void addParticipantsAndEndTheConference() {
        CallerActivity caller = callFrom(openDialer(), "+13125550142");
        addToConference(caller, "+12125550141");
        App.waitFor(() -> caller.findViewById(R.id.tvViewMembers).isShown());
        String name = store.last("/plivo/initiate_conf").get("X-PH-confName");
        assertEquals(backend().getCallUUID(), store.field("conferences", "conf_name", name, "call_uuid"));

        addToConference(caller, "+442075550143");
        App.waitFor(() -> CommonData.getPlivoConferenceMembers().size() == 2);
        assertEquals("[\"+12125550141\",\"+442075550143\"]", store.field("conferences", "conf_name", name, "members"));
        App.click(caller, R.id.tvViewMembers);
        PopupMenu members = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("+442075550143", members.getMenu().getItem(1).getTitle().toString());

        App.click(caller, R.id.rvEndCall);
        App.waitFor(() -> CommonData.getPlivoConferenceMembers().isEmpty());
        assertEquals("0", store.field("conferences", "conf_name", name, "live"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(caller.isFinishing());
    }

    private static DialerFragmentActivity openDialer() {
        return openDialer(SAM, SAM_PASSWORD);
    }

    /** Signs the user in and opens the dialer from Home, waiting for the Plivo login. */
    private static DialerFragmentActivity openDialer(String email, String password) {
        HomeActivity home = App.login(email, password);
        App.click(home, R.id.addCall);
        DialerFragmentActivity dialer = App.next(home, DialerFragmentActivity.class);
        App.waitFor(() -> dialer.plivoLogin);
        return dialer;
    }

    /** Dials the number on the keypad as an in-app call and waits until the far end answers. */
    private CallerActivity callFrom(DialerFragmentActivity dialer, String number) {
        View keypad = page(dialer, 0).getView();
        dial(keypad, number);
        keypad.findViewById(R.id.rvCall).performClick();
        ServiceController<PlivoCallService> service = bindableCallService();
        App.clickInPopup("Bulbul Calling");
        CallerActivity caller = App.next(dialer, CallerActivity.class);
        // The system starts the service as the call screen asked.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        App.waitFor(() -> true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Endpoint.RING_MILLIS));
        assertEquals(Call.STATE.ANSWERED, backend().getCurrentCall().getState());
        return caller;
    }

    /** A call push as the messaging host delivers it; the app opens the call screen. */
    private static CallerActivity push(String from) {
        Map<String, String> data = new HashMap<>();
        data.put("message", "plivo");
        data.put("X-PH-phoneApp", from);
        data.put("X-PH-dealid", "4");
        data.put("X-PH-tag1", "Hot lead");
        Robolectric.buildService(PlivoFCMService.class).create().get().onMessageReceived(new RemoteMessage(data));
        return App.next(null, CallerActivity.class);
    }

    private static void addToConference(CallerActivity caller, String number) {
        App.click(caller, R.id.rlConference);
        dial(caller.getWindow().getDecorView(), number, R.id.zeroNew, R.id.oneNew, R.id.twoNew, R.id.threeNew, R.id.fourNew,
                R.id.fiveNew, R.id.sixNew, R.id.sevenNew, R.id.eightNew, R.id.nineNew);
        App.click(caller, R.id.rvAddConference);
    }

    private static PlivoBackend backend() {
        return ((MyApplication) RuntimeEnvironment.getApplication()).getBackend();
    }

    /** The dialer's page at the position, as its pager adapter tags it. */
    static Fragment page(DialerFragmentActivity dialer, int position) {
        return dialer.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    /** Types the number on the dialer's keypad: a long press on zero gives '+'. */
    private static void dial(View keypad, String number) {
        dial(keypad, number, R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine);
    }

    /** Types the number on a keypad whose keys 0 to 9 have these ids. */
    private static void dial(View keypad, String number, int... keys) {
        for (char c : number.toCharArray()) {
            if (c == '+') keypad.findViewById(keys[0]).performLongClick();
            else keypad.findViewById(keys[c - '0']).performClick();
        }
    }

    /** The call service's notification, or null when none is shown. */
    private static Notification callNotification() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            if (shown.getId() == 1122) return shown.getNotification();
        }
        return null;
    }

    /**
     * Does what the system does for the call service that the call screen binds: creates it and
     * hands its binder to the screen.
     */
    private ServiceController<PlivoCallService> bindableCallService() {
        ServiceController<PlivoCallService> controller = Robolectric.buildService(PlivoCallService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlivoCallService.class),
                controller.get().onBind(new Intent(app, PlivoCallService.class)));
        return controller;
    }
}
