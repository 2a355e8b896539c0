package stubserver;

import static stubserver.CrmStubServer.SHOW_ERROR_MESSAGE;
import static stubserver.Store.num;
import static stubserver.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import stubserver.CrmStubServer.ApiException;

/**
 * What Home shows besides the tabs: the dashboard (the user's first open deals and activities
 * with their totals), the sample data of a new signup's guided onboarding, and the in-app
 * notifications with their read state.
 */
final class HomeRoutes {
    /** The activity tabs' "schedule" filter (Constants.TaskTabs): scheduled, overdue, else completed. */
    private static final int SCHEDULED = 2, OVERDUE = 3;

    private HomeRoutes() {
    }

    static void register(CrmStubServer server) {
        Store store = server.store;

        // The user's own open deals, newest first, and their activities of the schedule asked
        // for, soonest first; each a page (skip, limit) with the total.
        server.route("/get_deal_and_activity", r -> {
            int skip = r.getInt("skip", 0), limit = r.getInt("limit", 3);
            List<JsonObject> deals = new ArrayList<>();
            for (JsonObject deal : store.where("deals", "business_owner_id", str(r.user, "business_owner_id"))) {
                if (num(deal, "deal_status") == DealRoutes.OPEN && num(deal, "assign_to") == num(r.user, "user_id")) {
                    deals.add(deal);
                }
            }
            deals.sort(Comparator.comparingDouble((JsonObject deal) -> num(deal, "created_at"))
                    .thenComparingDouble(deal -> num(deal, "deal_id")).reversed());
            deals.replaceAll(deal -> DealRoutes.listDeal(store, deal));
            int schedule = (int) num(Routes.object(r.get("filter")), "schedule");
            List<JsonObject> activities = new ArrayList<>();
            for (JsonObject activity : store.where("activities", "assign_to", str(r.user, "user_id"))) {
                if (num(activity, "business_owner_id") == num(r.user, "business_owner_id") && inSchedule(activity, schedule)) {
                    activities.add(ActivityRoutes.view(store, activity));
                }
            }
            activities.sort(Comparator.comparingDouble(activity -> num(activity, "activity_date")));
            JsonObject deal = new JsonObject();
            deal.add("deals", Routes.page(deals, skip, limit));
            deal.addProperty("total_deals", deals.size());
            JsonObject activity = new JsonObject();
            activity.add("activities", Routes.page(activities, skip, limit));
            activity.addProperty("activity_count", activities.size());
            JsonObject data = new JsonObject();
            data.add("deal", deal);
            data.add("activity", activity);
            return data;
        });

        // The sample deal, contact and activity a new signup's onboarding fills in, in the
        // account's own country and currency, with the account's pipelines to put the deal in.
        server.route("/sample_data", r -> {
            JsonObject account = store.account(r.user);
            if (account == null) throw new ApiException(SHOW_ERROR_MESSAGE, "You have no workspace yet.");
            JsonObject sample = store.object("defaults").getAsJsonObject("sample_data").deepCopy();
            JsonObject deal = sample.getAsJsonObject("new_deal");
            String country = str(account, "default_country");
            deal.addProperty("country", country);
            List<JsonObject> cities = store.where("cities", "country_name", country);
            deal.addProperty("city", cities.isEmpty() ? "" : str(cities.get(0), "city_name"));
            JsonObject currency = store.find("currencies", "code", str(account, "default_currency"));
            deal.addProperty("currency_id", currency == null ? 1 : (int) num(currency, "currency_id"));
            JsonArray pipelines = new JsonArray();
            for (JsonObject pipeline : store.where("pipelines", "business_owner_id", str(r.user, "business_owner_id"))) {
                pipelines.add(Routes.pick(pipeline, "pipeline_id", "title", "stages"));
            }
            JsonObject data = new JsonObject();
            data.add("sample_data", sample);
            data.add("pipelines", pipelines);
            return data;
        });

        // The user's notifications, newest first, a page (skip, limit) at a time.
        server.route("/fetch_sent_notification", r -> {
            List<JsonObject> notifications = store.where("notifications", "user_id", str(r.user, "user_id"));
            notifications.sort(Comparator.comparing((JsonObject n) -> str(n, "created_at")).reversed());
            List<JsonObject> items = new ArrayList<>();
            for (JsonObject notification : notifications) {
                items.add(Routes.pick(notification, "notification_id", "type", "title", "message", "seen", "deal_id",
                        "contact_id", "from_phone_number", "created_at"));
            }
            return Routes.page(items, r.getInt("skip", 0), r.getInt("limit", 50));
        });

        // Sets is_seen on one notification of the user, or on all of them with mark_all_as_read.
        server.route("/update_notification", r -> {
            int seen = Integer.parseInt(r.require("is_seen"));
            List<JsonObject> notifications = store.where("notifications", "user_id", str(r.user, "user_id"));
            if (!"true".equals(r.get("mark_all_as_read"))) {
                String id = r.require("notification_id");
                notifications.removeIf(n -> !id.equals(str(n, "notification_id")));
                if (notifications.isEmpty()) throw new ApiException(SHOW_ERROR_MESSAGE, "This notification no longer exists.");
            }
            for (JsonObject notification : notifications) notification.addProperty("seen", seen);
            return null;
        });
    }

    /** Whether an activity falls in the schedule asked for, as the activity tabs count it. */
    private static boolean inSchedule(JsonObject activity, int schedule) {
        boolean open = num(activity, "activity_status") == ActivityRoutes.OPEN;
        boolean ahead = num(activity, "activity_date") >= System.currentTimeMillis();
        return schedule == SCHEDULED ? open && ahead
                : schedule == OVERDUE ? open && !ahead
                : num(activity, "activity_status") == ActivityRoutes.COMPLETED;
    }
}
