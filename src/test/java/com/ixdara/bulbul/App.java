package com.ixdara.bulbul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ixdara.bulbul.activity.ContactDetailsActivity;
import com.ixdara.bulbul.activity.HomeActivity;
import com.ixdara.bulbul.retrofit2.RestClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import io.paperdb.Paper;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import stubserver.CrmStubServer;
import stubserver.SignallingStubServer;

/**
 * Drives the app as a phone would: from the launcher activity the manifest names, through the
 * screens the app itself starts, against the stub CRM server.
 */
public final class App {
    private App() {
    }

    /**
     * The stub server with its initial data, and the video signalling stub beside it; the app's
     * stored data is wiped as on a fresh install (Paper keeps its book across the tests of one
     * sandbox, so a session would otherwise outlive its test).
     */
    public static CrmStubServer server() {
        try {
            settle();
            Paper.book().destroy();
            CrmStubServer stub = CrmStubServer.reset();
            SignallingStubServer.start(stub.store);
            return stub;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lets the requests an earlier test left running finish, and drops the replies they handed to
     * the main looper: they belong to screens of that test, not this one. So does the snackbar it
     * showed last, which would hold back this test's first one until it has slid away.
     */
    private static void settle() throws Exception {
        Dispatcher network = client().dispatcher();
        for (int i = 0; i < 1000 && network.runningCallsCount() > 0; i++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper().getQueue()).reset();
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
    }

    private static OkHttpClient client() {
        return (OkHttpClient) RestClient.getRetrofitBuilder(RuntimeEnvironment.getApplication()).callFactory();
    }

    /** Opens the app's launcher activity and follows it to the screen it lands on. */
    public static Activity start() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        assertNotNull("no launcher activity in the manifest", launcher);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        return next(launch(main));
    }

    /** Starts the app with the stub server's initial data and signs in as the given user. */
    public static HomeActivity login(String email, String password) {
        server();
        Activity login = start();
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        click(login, R.id.btnLogin);
        return (HomeActivity) next(login);
    }

    /** Adds that many members to the stub server's first account, named "Nia Ward 1" onwards. */
    public static void addUsers(CrmStubServer server, int count) {
        for (int i = 1; i <= count; i++) {
            server.store.add("users", String.format(Locale.ROOT, "{\"user_id\": %d, \"business_owner_id\": 1, \"team_id\": 1, "
                    + "\"role\": 3, \"name\": \"Nia Ward %d\"}", 100 + i, i));
        }
    }

    /**
     * Builds the activity an intent names, takes it through create, start and resume, and lets it
     * load what it asks the server for, as a person waits for a screen to fill.
     */
    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            waitFor(() -> true);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the next activity the app starts, and opens it. */
    public static Activity next(Activity from) {
        return launch(started());
    }

    /** The next activity the app starts (or hands to another app), once it does, not opened. */
    public static Intent started() {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Waits for the next activity the app starts and checks that it is of the given class. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Activity activity = next(from);
        assertEquals(expected, activity.getClass());
        return expected.cast(activity);
    }

    /** Hands the result a finished activity set back to the activity that started it for a result. */
    public static void returnResult(Activity to, Activity finished) {
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the permissions the activity asked for last, as the system's dialog does. */
    public static void answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds with no request of the app's in flight, so
     * that no late reply changes the screen after the wait.
     */
    public static void waitFor(BooleanSupplier condition) {
        Dispatcher network = client().dispatcher();
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The app's clock runs with the wait, so its delayed posts come due as on a phone.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (network.runningCallsCount() + network.queuedCallsCount() == 0
                    && shadowOf(Looper.getMainLooper()).isIdle() && condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Taps the view, and waits for what the tap asked of the server (so that a check of nothing sent holds). */
    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
        waitFor(() -> true);
    }

    /** Taps the text where a finger would: on it, or the nearest clickable view around it. */
    public static void clickText(View root, String text) {
        View view = find(root, text);
        assertNotNull("nothing shows " + text, view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        waitFor(() -> true);
    }

    public static void clickText(Activity activity, String text) {
        clickText(activity.getWindow().getDecorView(), text);
    }

    /** Sets the date picker open last to the day (month from 0) and confirms it. */
    public static void pickDate(int year, int month, int day) {
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(year, month, day);
        confirm();
    }

    /** Taps OK on the dialog open last. */
    public static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    /** The text of the activity's view, or null while the screen has no such view. */
    public static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** The row at the position of a list on screen, once the list has laid it out. */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The view of the page at the position of the screen's pager (R.id.viewpager), as the pager's
     * adapter registered it, or null while it is not built.
     */
    public static View page(Activity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        Fragment page = ReflectionHelpers.callInstanceMethod(pager.getAdapter(), "getRegisteredFragment",
                ClassParameter.from(int.class, position));
        return page == null ? null : page.getView();
    }

    /** Opens the Contacts tab and the profile of the contact of that name, once its pages are set. */
    public static ContactDetailsActivity openContact(HomeActivity home, String name) {
        click(home, R.id.llContacts);
        waitFor(() -> find(home.getWindow().getDecorView(), name) != null);
        clickText(home, name);
        ContactDetailsActivity profile = next(home, ContactDetailsActivity.class);
        waitFor(() -> ((ViewPager) profile.findViewById(R.id.viewpager)).getAdapter() != null);
        return profile;
    }

    /**
     * Picks the entry that shows the text in the newest open popup list (a PopupMenu, a
     * drop-down), as a tap on it would.
     */
    public static void clickInPopup(String text) {
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (int i = windows.size() - 1; i >= 0; i--) {
            ListView list = find(windows.get(i), ListView.class);
            for (int row = 0; list != null && row < list.getAdapter().getCount(); row++) {
                if (text.equals(String.valueOf(list.getAdapter().getItem(row)))) {
                    list.performItemClick(null, row, list.getAdapter().getItemId(row));
                    waitFor(() -> true);
                    return;
                }
            }
        }
        fail("no popup entry " + text);
    }

    /** The first view of the type in the tree, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The shown text view whose text is this one, under root, or null. */
    public static TextView find(View root, String text) {
        if (!root.isShown()) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().trim().equals(text)) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The texts a person sees on the activity's screen, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The texts a person sees in one part of a screen (a fragment's view, a dialog's). */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0) text = ((TextView) view).getHint();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Where the view lies on the screen. */
    public static Rect onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** Draws the activity's window into target/&lt;name&gt;.png (needs native graphics). */
    public static File screenshot(Activity activity, String name) {
        View root = activity.getWindow().getDecorView();
        int width = 1080, height = 2220;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return file;
    }
}
