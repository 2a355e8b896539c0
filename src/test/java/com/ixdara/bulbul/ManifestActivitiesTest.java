package com.ixdara.bulbul;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.ixdara.bulbul.activity.DealDetailsActivity;
import com.ixdara.bulbul.models.Filter;
import com.ixdara.bulbul.models.PipelineListModel;
import com.ixdara.bulbul.service.PlivoCallService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Each activity of the manifest opens, signed in, and shows the content view it sets. */
@RunWith(AppTestRunner.class)
public class ManifestActivitiesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void everyActivityOfTheManifestOpensWithItsContentView() throws Exception {
        App.login("owner@acme.example", "owner123");
        List<String> failed = new ArrayList<>();
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            try {
                ViewGroup content = App.launch(intent(info.name)).findViewById(android.R.id.content);
                if (content.getChildCount() == 0) failed.add(info.name + ": no content view");
            } catch (Throwable e) {
                failed.add(info.name + ": " + e);
            }
        }
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }

    /** The intent for the activity, with what the screens that start it always hand it. */
    private Intent intent(String name) {
        Intent intent = new Intent().setClassName(app, name);
        switch (name.substring(name.lastIndexOf('.') + 1)) {
            case "CallerActivity":
                // The system binds the call service the screen asks for.
                PlivoCallService service = Robolectric.buildService(PlivoCallService.class).create().get();
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlivoCallService.class), service.onBind(intent));
                return intent.putExtra("phone", "+13125550142");
            case "EditAboutDealActivity":
                DealDetailsActivity deal = (DealDetailsActivity) App.launch(new Intent(app, DealDetailsActivity.class).putExtra("deal_id", 1));
                App.waitFor(() -> deal.dealDetail != null);
                return intent.putExtra("deal_details", deal.dealDetail);
            case "FilterOptionsActivity":
                return intent.putExtra("selected_filter", new Filter());
            case "PipelinesActivity":
                PipelineListModel pipelines = new PipelineListModel();
                pipelines.setPipelines(new ArrayList<>());
                return intent.putExtra(Intent.EXTRA_TEXT, pipelines);
            default:
                return intent;
        }
    }
}
