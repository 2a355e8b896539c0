/*
 * Builds the JSON payloads that the signalling client emits over its socket: authentication, room
 * join and leave, SDP offer or answer, and ICE candidates. Every public builder starts from a new
 * JSONObject and adds "device_type" "1". Each builder catches any exception and prints it. The ICE
 * builder then returns null, and the others return whatever keys were already set. The lazily
 * created instance holds no state.
 */
package com.ixdara.bulbul.videoCall;

import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.models.UserData;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class GetVideoObjects implements Constants {
    private static GetVideoObjects instance;

    public static GetVideoObjects getInstance() {
        if (instance == null) {
            instance = new GetVideoObjects();
        }
        return instance;
    }

    /**
     * Reads the token and role from CommonData's current user. putOpt skips a null value, so a
     * missing token or role leaves that key out instead of failing.
     */
    public JSONObject getSocketAuthenticationObject() {
        UserData userData = CommonData.getUserData();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("access_token", userData.getAccessToken());
            jsonObject.putOpt("role", userData.getRole());
            jsonObject.put("device_type", "1");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject;
    }



    public JSONObject getRoomObject(String userId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("unique_id", userId);
            jsonObject.put("device_type", "1");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }


    /**
     * Serves both offers and answers, since only the socket event name tells them apart.
     * SignallingClient passes its room id as userId. The SDP is nested under "sdp" by
     * getSessionObject.
     */
    public JSONObject getOfferObject(String userId, SessionDescription sdp) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("unique_id", userId);
            jsonObject.put("sdp", getSessionObject(sdp));
            jsonObject.put("device_type", "1");
        } catch (Exception e){
            e.printStackTrace();
        }
        return jsonObject;
    }

    private JSONObject getSessionObject(SessionDescription sdp) {
        JSONObject jsonObject = new JSONObject();

        try {
            // Lowercases the enum name, so Type.OFFER becomes "offer" and Type.ANSWER becomes
            // "answer".
            jsonObject.putOpt("type",sdp.type.toString().toLowerCase());
            jsonObject.putOpt("sdp",sdp.description);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * The key names sdpMLineIndex, sdpMid and candidate follow the browser RTCIceCandidate layout.
     * The candidate line itself comes from iceCandidate.sdp.
     */
    public JSONObject getIceCandidate(String userId, IceCandidate iceCandidate) {
        try {
            JSONObject json = new JSONObject();
            json.put("unique_id", userId);
            json.put("type", "candidate");
            json.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            json.put("sdpMid", iceCandidate.sdpMid);
            json.put("candidate", iceCandidate.sdp);
            json.put("device_type", "1");
            return json;
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }


}
