package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

/**
 * Stub signalling server: a small working replacement of the video call signalling host that the
 * app's videoCall.SignallingClient names (https://video-signal.example:3001), which cannot be had
 * here. A socket.io server (netty-socketio, which speaks the client's socket.io 1.x / Engine.IO 3)
 * that relays the client's events between the peers of a room:
 * "authentication" with an access token that a login to the stub CRM server handed out answers
 * "check" (any other token is disconnected); "joinRoom" puts the client in the room unique_id and
 * tells the others "newJoinInRoom"; "transferCreds" (the offer), "transferCredsCallback" (the
 * answer) and "addNewIceCandidate" reach the others as "transferCredsClient",
 * "transferCredsCallbackClient" and "receiveNewIceCandidate"; "endCall" tells them "callEnded"
 * and leaves the room.
 *
 * Reached like the CRM stub: the host mapped to 127.0.0.1 by -Djdk.net.hosts.file, TLS with the
 * same key. {@link #start(Store)} runs it once per JVM on port 3001.
 */
public class SignallingStubServer {
    private static SocketIOServer running;

    private SignallingStubServer() {
    }

    /** Starts the server on port 3001, once; the CRM stub's store checks the access tokens. */
    public static synchronized void start(Store store) throws Exception {
        if (running != null) return;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(3001);
        config.getSocketConfig().setReuseAddress(true); // a run just before may leave the port in TIME-WAIT
        try (InputStream key = new FileInputStream(System.getProperty("stub.keystore",
                System.getProperty("javax.net.ssl.trustStore", "target/stub/stub.jks")))) {
            config.setKeyStore(key);
            config.setKeyStoreFormat("PKCS12");
            config.setKeyStorePassword("changeit");
            SocketIOServer server = new SocketIOServer(config);
            server.addEventListener("authentication", Map.class, (client, data, ack) -> {
                Object token = data.get("access_token");
                synchronized (store) {
                    if (token == null || store.userByToken(token.toString()) == null) {
                        client.disconnect();
                        return;
                    }
                }
                client.set("authenticated", true);
                client.sendEvent("check");
            });
            server.addEventListener("joinRoom", Map.class, (client, data, ack) -> {
                if (!client.has("authenticated") || data.get("unique_id") == null) return;
                String room = data.get("unique_id").toString();
                client.joinRoom(room);
                server.getRoomOperations(room).sendEvent("newJoinInRoom", client, data);
            });
            relay(server, "transferCreds", "transferCredsClient", false);
            relay(server, "transferCredsCallback", "transferCredsCallbackClient", false);
            relay(server, "addNewIceCandidate", "receiveNewIceCandidate", false);
            relay(server, "endCall", "callEnded", true);
            server.start();
            running = server;
        }
    }

    /** Hands an event of a room's member to the room's other members under another name. */
    private static void relay(SocketIOServer server, String in, String out, boolean leave) {
        server.addEventListener(in, Map.class, (client, data, ack) -> {
            String room = String.valueOf(data.get("unique_id"));
            if (!client.getAllRooms().contains(room)) return;
            server.getRoomOperations(room).sendEvent(out, client, data);
            if (leave) client.leaveRoom(room);
        });
    }
}
