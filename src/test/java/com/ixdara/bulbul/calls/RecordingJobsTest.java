package com.ixdara.bulbul.calls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IInterface;
import android.os.PersistableBundle;
import android.widget.EditText;
import android.widget.Switch;

import androidx.core.app.JobIntentService;

import com.ixdara.bulbul.App;
import com.ixdara.bulbul.AppTestRunner;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.CallRecordingReceiveActivity;
import com.ixdara.bulbul.activity.HomeActivity;
import com.ixdara.bulbul.activity.PreferencesActivity;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.service.CallUploadIntentService;
import com.ixdara.bulbul.service.CallUploadService;
import com.ixdara.bulbul.service.DemoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.CrmStubServer.Request;
import stubserver.Store;

/**
 * Call recording: the server's recording switch in Settings, call-log tracking in Preferences,
 * recordings the phone made uploaded, and a recording linked to a contact's number.
 */
@RunWith(AppTestRunner.class)
public class RecordingJobsTest {
    private final Store store = App.server().store;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void turnServerCallRecordingOffAndOn() {
        HomeActivity home = App.login("sam@acme.example", "sam123");
        App.click(home, R.id.llSettings);
        App.click(home, R.id.tvCallSettings);
        Switch recording = home.findViewById(R.id.switchRecording);
        assertTrue(recording.isChecked());

        recording.performClick();
        App.waitFor(() -> !CommonData.getUserData().isRecordCall());
        assertEquals("0", store.field("users", "user_id", "2", "is_recording_permitted"));
        recording.performClick();
        App.waitFor(() -> CommonData.getUserData().isRecordCall());
        assertEquals("1", store.field("users", "user_id", "2", "is_recording_permitted"));
    }

    @Test
    public void allowCallLogTrackingOnlyWithThePermissions() {
        HomeActivity home = App.login("sam@acme.example", "sam123");
        App.click(home, R.id.llSettings);
        App.click(home, R.id.tvPreferences);
        PreferencesActivity preferences = App.next(home, PreferencesActivity.class);
        Switch tracking = preferences.findViewById(R.id.switchRecording);

        // Refused: the switch goes back off.
        tracking.performClick();
        assertArrayEquals(new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE},
                shadowOf(preferences).getLastRequestedPermission().requestedPermissions);
        App.answerPermissions(preferences, false);
        assertFalse(tracking.isChecked());
        assertEquals(0, CommonData.getPreferences().getCallLogs());

        tracking.performClick();
        App.answerPermissions(preferences, true);
        assertEquals(1, CommonData.getPreferences().getCallLogs());
        // Opened again, the screen shows the stored choice.
        App.click(home, R.id.tvPreferences);
        assertTrue(((Switch) App.next(home, PreferencesActivity.class).findViewById(R.id.switchRecording)).isChecked());
        tracking.performClick();
        assertEquals(0, CommonData.getPreferences().getCallLogs());
    }

    @Test
    public void uploadCallRecordings() throws Exception {
        File first = recording("call_+12025550199_3125550142_1797000000000_answered");
        Intent work = new Intent(app, CallUploadService.class).putExtra("files", files(first));
        // Signed out, nothing is scheduled.
        CallUploadService.enqueueWork(app, work);
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        assertTrue(scheduler.getAllPendingJobs().isEmpty());

        App.login("sam@acme.example", "sam123");
        CallUploadService.enqueueWork(app, work);
        assertEquals(2, scheduler.getAllPendingJobs().get(0).getId());
        runJob(CallUploadService.class, work);
        App.waitFor(() -> !first.exists());
        Request upload = store.last("/add_call_recording_url");
        assertEquals("+13125550142", upload.get("to_phone_number"));
        assertEquals("answered", upload.get("call_result"));
        assertEquals("recorded audio", new String(upload.files.get(0).bytes));
        assertEquals("Ben Carter", store.field("call_recordings", "file_name", first.getName(), "contact_name"));

        // The same upload, as a plain service the app starts.
        File second = recording("call_+12025550199_+12125550141_1797000600000_missed");
        app.startService(new Intent(app, CallUploadIntentService.class).putExtra("files", files(second)));
        Robolectric.buildService(CallUploadIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        App.waitFor(() -> !second.exists());
        assertEquals("Ava Johnson", store.field("call_recordings", "file_name", second.getName(), "contact_name"));
    }

    @Test
    public void linkARecordingToAContactsNumber() throws Exception {
        App.login("sam@acme.example", "sam123");
        File recording = recording("call_+12025550199_unknown_1797000000000_answered");
        Intent work = new Intent(app, DemoService.class).putExtra(Intent.EXTRA_TEXT, recording);
        DemoService.enqueueWork(app, work);
        runJob(DemoService.class, work);
        CallRecordingReceiveActivity picker = App.next(null, CallRecordingReceiveActivity.class);

        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etSearch)).setText("Ben");
        App.waitFor(() -> App.texts(dialog.getWindow().getDecorView()).contains("Ben Carter"));
        assertEquals("1", store.last("/search_global").get("search_type"));
        dialog.findViewById(R.id.tvLink).performClick();
        App.clickInPopup("+13125550142");

        assertEquals("Recording linked", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(recording.getParentFile(), "call_+12025550199_+13125550142_1797000000000_answered").exists());
        assertTrue(picker.isFinishing());
    }

    /** A recording the phone made, in the folder the app keeps them in. */
    private static File recording(String name) throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "BulbulRecordings");
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("recorded audio".getBytes());
        }
        return file;
    }

    private static ArrayList<File> files(File file) {
        ArrayList<File> files = new ArrayList<>();
        files.add(file);
        return files;
    }

    /**
     * Runs an enqueued job as the system's job scheduler does: starts the service's job and hands
     * it the work the app enqueued, until the work is done.
     */
    private static void runJob(Class<? extends JobIntentService> type, Intent work) throws Exception {
        JobIntentService service = Robolectric.buildService(type).create().get();
        JobWorkItem[] queue = {new JobWorkItem(work)};
        AtomicInteger done = new AtomicInteger();
        IJobCallback callback = (IJobCallback) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(),
                new Class<?>[]{IJobCallback.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "dequeueWork":
                            JobWorkItem next = queue[0];
                            queue[0] = null;
                            return next;
                        case "completeWork":
                            done.incrementAndGet();
                            return true;
                        default:
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        Binder binder = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return callback;
            }
        };
        JobParameters parameters = new JobParameters(binder, null, 0, new PersistableBundle(), new Bundle(), null, 0,
                false, false, false, null, null, null);
        IJobService.Stub.asInterface(service.onBind(new Intent())).startJob(parameters);
        App.waitFor(() -> done.get() == 1);
    }
}
