package com.ixdara.bulbul.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.hippo.ConversationsActivity;
import com.ixdara.bulbul.App;
import com.ixdara.bulbul.AppTestRunner;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.ContactDetailsActivity;
import com.ixdara.bulbul.activity.HippoChatActivity;
import com.ixdara.bulbul.activity.HomeActivity;
import com.ixdara.bulbul.activity.NewVideoActivity;
import com.ixdara.bulbul.service.VideoCallService;
import com.ixdara.bulbul.videoCall.GetVideoObjects;
import com.ixdara.bulbul.videoCall.SignallingClient;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.util.List;
import java.util.function.Supplier;

import stubserver.CrmStubServer;
import stubserver.Store;

/**
 * The video call and support chat jobs, each from the app's start against the stub CRM server
 * and the stub signalling server. In name order, the full call follows another call in the same
 * process, as on a phone.
 */
@RunWith(AppTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VideoJobsTest {

    @Test
    public void contactVideoLinkIsCreatedThenReusedAndCopied() throws Exception {
        HomeActivity home = App.login("owner@acme.example", "owner123");
        ContactDetailsActivity details = openContact(home, "Ava Johnson");
        assertEquals("1", CrmStubServer.start().store.last("/webrtc/make_video_url").get("contact_id"));
        String link = App.text(details, R.id.metVideoLink);
        assertTrue(link.startsWith("https://meet.crm-api.example/room/"));
        details.findViewById(R.id.metVideoLink).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) details.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ContactDetailsActivity again = openContact(home, "Ava Johnson");
        assertEquals(link, App.text(again, R.id.metVideoLink));
        assertEquals(1, CrmStubServer.start().store.requests.stream().filter(r -> r.path.equals("/webrtc/make_video_url")).count());
    }

    @Test
    public void videoCallExchangesOfferAnswerAndCandidatesThenEnds() throws Exception {
        HomeActivity home = App.login("owner@acme.example", "owner123");
        NewVideoActivity call = startCall(openContact(home, "Ava Johnson"));
        App.waitFor(() -> App.text(call, R.id.tvStatus).equals("Waiting for others to join"));

        // The contact opens the link on another device: its side joins the room and answers.
        Peer peer = new Peer(SignallingClient.getInstance().getRoomId());
        App.waitFor(() -> App.text(call, R.id.tvStatus).equals("Connected"));
        assertTrue(peer.offer.startsWith("v=0"));
        assertTrue(peer.candidate.getString("candidate").contains("typ host"));
        assertEquals("1 participant joined", App.text(call, R.id.tvPeers));

        App.click(call, R.id.ivEndCall);
        assertTrue(call.isFinishing());
        App.waitFor(() -> peer.ended);
        peer.socket.disconnect();
        assertEquals(VideoCallService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aLinkNoLongerOpenIsRenewedBeforeTheCallJoins() throws Exception {
        HomeActivity home = App.login("owner@acme.example", "owner123");
        ContactDetailsActivity details = openContact(home, "Ava Johnson");
        String old = App.text(details, R.id.metVideoLink);
        // The store's JSON lives in the server's class loader: the link lapses through reflection.
        Object link = Store.class.getMethod("find", String.class, String.class, String.class)
                .invoke(CrmStubServer.start().store, "video_links", "contact_id", "1");
        link.getClass().getMethod("addProperty", String.class, Number.class).invoke(link, "expires_at", 0);

        NewVideoActivity call = startCall(details);
        App.waitFor(() -> App.text(call, R.id.tvStatus).equals("Waiting for others to join"));
        String renewed = App.text(call, R.id.tvLink);
        assertNotEquals(old, renewed);
        assertTrue(renewed.endsWith("/" + SignallingClient.getInstance().getRoomId()));
        App.click(call, R.id.ivEndCall);
    }

    @Test
    public void helpAndFeedbackOpensTheSupportChat() {
        HomeActivity home = App.login("owner@acme.example", "owner123");
        App.click(home, R.id.llSettings);
        home.getSupportFragmentManager().findFragmentById(R.id.fragment).requireView().findViewById(R.id.tvFeedback).performClick();
        Activity chat = App.next(home, ConversationsActivity.class);
        assertEquals(home.getString(R.string.help_feedback), chat.getTitle().toString());
        assertTrue(App.texts(chat).get(0).contains("Maya Owens"));
    }

    @Test
    public void chatTranscriptBehindAnActivity() throws Exception {
        HomeActivity home = App.login("owner@acme.example", "owner123");
        ContactDetailsActivity details = openContact(home, "Diego Alvarez");
        ((ViewPager) details.findViewById(R.id.viewpager)).setCurrentItem(3);
        RecyclerView activities = waitForList(() -> App.page(details, 3) == null ? null : App.page(details, 3).findViewById(R.id.rvData), 1);
        App.row(activities, 0).findViewById(R.id.parent).performClick();
        HippoChatActivity chat = App.next(details, HippoChatActivity.class);
        RecyclerView messages = waitForList(() -> chat.findViewById(R.id.rvChat), 2);
        assertEquals("Hi, is the printer under warranty?", ((TextView) App.row(messages, 0).findViewById(R.id.tvIncoming)).getText().toString());
        assertEquals("Yes, for two years from delivery.", ((TextView) App.row(messages, 1).findViewById(R.id.tvOutgoing)).getText().toString());
        assertEquals("hu-4004", CrmStubServer.start().store.last("/get_hippo_msg").get("hippo_user_id"));
    }

    /** Opens the contact from Home's contact list, and waits for its video link. */
    private static ContactDetailsActivity openContact(HomeActivity home, String name) {
        ContactDetailsActivity details = App.openContact(home, name);
        App.waitFor(() -> details.findViewById(R.id.ivVideoCall).getVisibility() == View.VISIBLE);
        return details;
    }

    /** Taps the video icon and grants the camera and microphone the app asks for. */
    private static NewVideoActivity startCall(ContactDetailsActivity details) {
        App.click(details, R.id.ivVideoCall);
        ShadowActivity.PermissionsRequest asked = shadowOf(details).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), List.of(asked.requestedPermissions));
        details.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        return App.next(details, NewVideoActivity.class);
    }

    private static RecyclerView waitForList(Supplier<RecyclerView> list, int size) {
        App.waitFor(() -> list.get() != null && list.get().getAdapter() != null && list.get().getAdapter().getItemCount() >= size);
        return list.get();
    }

    /**
     * The contact's side of the call on another device: its own connection to the signalling
     * server, which joins the room, answers the offer and sends its candidate.
     */
    private static class Peer {
        final Socket socket;
        volatile String offer;
        volatile JSONObject candidate;
        volatile boolean ended;

        Peer(String room) throws Exception {
            IO.Options options = new IO.Options();
            options.forceNew = true;
            socket = IO.socket("https://video-signal.example:3001", options);
            GetVideoObjects objects = GetVideoObjects.getInstance();
            socket.on("check", args -> socket.emit("joinRoom", objects.getRoomObject(room)));
            socket.on("transferCredsClient", args -> {
                offer = ((JSONObject) args[0]).optJSONObject("sdp").optString("sdp");
                socket.emit("transferCredsCallback", objects.getOfferObject(room, new SessionDescription(
                        SessionDescription.Type.ANSWER, "v=0\r\no=- 7 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")));
                socket.emit("addNewIceCandidate", objects.getIceCandidate(room,
                        new IceCandidate("0", 0, "candidate:2 1 udp 2122260223 127.0.0.1 50000 typ host")));
            });
            socket.on("receiveNewIceCandidate", args -> candidate = (JSONObject) args[0]);
            socket.on("callEnded", args -> ended = true);
            socket.connect();
            socket.emit("authentication", objects.getSocketAuthenticationObject());
        }
    }
}
