package stubserver;

import static stubserver.CrmStubServer.OK;
import static stubserver.Store.num;
import static stubserver.Store.str;

import com.google.gson.JsonObject;

/**
 * In-app calling: whether the signed-in user may place a call now, from their stored calling
 * state (a Plivo user name and a call balance).
 */
final class CallRoutes {

    private CallRoutes() {
    }

    static void register(CrmStubServer server) {
        server.route("/plivo/allow_call", r -> {
            String phone = r.require("phone_number").replaceAll("[^0-9+]", "");
            String refusal = null;
            if (str(r.user, "plivo_username") == null || str(r.user, "plivo_username").isEmpty()) {
                refusal = "Calling is not enabled for your account.";
            } else if (num(r.user, "call_balance") <= 0) {
                refusal = "Insufficient balance to place the call. Please recharge.";
            } else if (phone.replace("+", "").length() < 5) {
                refusal = "Please enter a valid phone number.";
            }
            JsonObject data = new JsonObject();
            data.addProperty("allowCall", refusal == null ? 1 : 0);
            return CrmStubServer.envelope(OK, refusal == null ? "Call allowed" : refusal, data);
        });
    }
}
