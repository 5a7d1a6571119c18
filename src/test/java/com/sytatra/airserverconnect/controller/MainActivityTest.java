/*
 * Drives MainActivity under Robolectric the way a user would, with TestDevice faking the network,
 * the consent screen and the mDNS records. Each test launches the screen and feeds records
 * straight into the fragment's DiscoveryThread. It lays the RecyclerView out by hand to read its
 * rows and answers dialogs through their buttons. Requests to the service are read back as
 * started-service intents, and the service's replies are sent in as local broadcasts. Every step
 * that posts work is followed by idling the main looper, so the screen reflects that work before
 * anything is asserted.
 */
package com.sytatra.airserverconnect.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.sytatra.airserverconnect.TestDevice.record;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytatra.airserverconnect.R;
import com.sytatra.airserverconnect.TestDevice;
import com.sytatra.airserverconnect.discovery.Destination;
import com.sytatra.airserverconnect.discovery.DiscoveryThread;
import com.sytatra.airserverconnect.media.SessionState;
import com.sytatra.airserverconnect.service.AirServerConnectService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The main screen, driven through MainActivity and its list fragment as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    /**
     * SessionState is static, so without clearing it a projection or cached destination from an
     * earlier test would leak into the next one.
     */
    @Before
    public void reset() {
        SessionState.projection = null;
        SessionState.cache.clear();
    }

    private MainActivity launch(Intent intent) {
        // setup() runs create, start and resume, and idling afterwards runs whatever those posted
        // before the test looks at the screen.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private MainActivity launchOnWifi() {
        // The network must be set before launch because the screen reads the network state as it
        // starts, as statusFollowsTheNetwork shows.
        TestDevice.network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        return launch(null);
    }

    private static void idle() {
        // Posted work, including broadcasts and discovery callbacks, only takes effect on screen
        // once the main looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerViewFragment fragment() {
        return (RecyclerViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.recycler_fragment);
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.discovery_status)).getText().toString();
    }

    private DiscoveryThread discovery() throws Exception {
        // The discoveryThread field is private and is read by reflection; statusFollowsTheNetwork
        // shows it is null while there is no network.
        Field f = RecyclerViewFragment.class.getDeclaredField("discoveryThread");
        f.setAccessible(true);
        return (DiscoveryThread) f.get(fragment());
    }

    /** Three receivers: "alpha" (mirroring), "Bravo" (mirroring, password, seen twice), "charlie" (audio only). */
    private void discoverThree() throws Exception {
        DiscoveryThread thread = discovery();
        // Bravo's airplay and raop records arrive separately with the same device id, so they end
        // up as one row; the unsorted arrival order is what gives the later sorted-rows check its
        // meaning.
        thread.serviceDiscovered(null, record("Bravo._airplay._tcp", "deviceid", "aa:bb:cc:00:00:02", "features", "0x5A7FFFF7,0x1E", "pw", "1"));
        thread.serviceDiscovered(null, record("alpha._airplay._tcp", "deviceid", "aa:bb:cc:00:00:01", "features", "0x80"));
        thread.serviceDiscovered(null, record("AABBCC000003@charlie._raop._tcp", "ft", "0x200", "am", "Speaker"));
        thread.serviceDiscovered(null, record("AABBCC000002@Bravo._raop._tcp", "ft", "0x80", "pw", "1"));
        idle();
    }

    private View row(int i) {
        RecyclerView list = activity.findViewById(R.id.destination_list);
        // The list has no real window, so it is measured and laid out at a fixed 320x470 before
        // its children are read; RecyclerView creates children only for rows that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 470);
        return list.getChildAt(i);
    }

    private List<String> rows() {
        List<String> result = new ArrayList<>();
        // row(i) lays the list out again on every call, and the loop stops at the first index that
        // has no child.
        for (int i = 0; row(i) != null; i++) {
            CheckedTextView label = row(i).findViewById(android.R.id.text1);
            // Each row becomes text such as "Bravo locked": "checked" when connected, "dimmed"
            // when disabled, and "locked" when the security icon is visible.
            result.add(label.getText() + (label.isChecked() ? " checked" : "") + (label.isEnabled() ? "" : " dimmed")
                    + (row(i).findViewById(R.id.security_icon).getVisibility() == View.VISIBLE ? " locked" : ""));
        }
        return result;
    }

    private int icon(int i) {
        // The check compares the resource id the drawable was created from, not its pixels.
        return shadowOf(((ImageView) row(i).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // A depth-first search that returns the first view of the type, checking the root itself
        // first.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The next started service intent with that action, skipping others (the time service). */
    private static Intent service(String action) {
        Intent i;
        // This drains the started-service queue, so intents skipped on the way are gone for later
        // calls.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (action.equals(i.getAction())) return i;
        }
        return null;
    }

    private void allowCapture() {
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // The screen asks for capture consent with request code 1; the fake "allow" result carries
        // a projection token.
        assertEquals(1, consent.requestCode);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, TestDevice.consent());
        idle();
    }

    /** Taps the first row, "alpha", and allows the screen capture: the "connect" request goes out. */
    private Destination connectToAlpha() throws Exception {
        launchOnWifi();
        discoverThree();
        row(0).performClick();
        allowCapture();
        return (Destination) service("connect").getSerializableExtra("destination");
    }

    private static AlertDialog answer(String text, int button) {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // A null text leaves the field as it is, for prompts that are only dismissed.
        if (text != null) find(shadowOf(prompt).getView(), EditText.class).setText(text);
        prompt.getButton(button).performClick();
        idle();
        return prompt;
    }

    private static void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        idle();
    }

    @Test
    public void launchShowsMainScreenAndAbout() {
        launchOnWifi();
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle().toString());
        // Before any record arrives, the status reads "searching" and the empty view with its
        // download button is shown.
        assertEquals(activity.getString(R.string.destinations_searching), status());
        View empty = activity.findViewById(R.id.discovery_unavailable);
        assertEquals(View.VISIBLE, empty.getVisibility());
        find(empty, Button.class).performClick();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://www.vendor.example/", download.getDataString());

        // Menu items are passed straight to onOptionsItemSelected as RoboMenuItems rather than
        // through an inflated menu.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_support));
        assertEquals("http://support.vendor.example", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        Intent about = shadowOf(activity).getNextStartedActivity();
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The version line is the prefix string followed by the version name and code, "1.0 (1)".
        assertEquals(aboutActivity.getString(R.string.app_version_prefix) + " 1.0 (1)",
                ((TextView) aboutActivity.findViewById(R.id.app_version_number)).getText().toString());
        find(aboutActivity.findViewById(android.R.id.content), Button.class).performClick();
        Intent credits = shadowOf(aboutActivity).getNextStartedActivity();
        assertEquals(CreditsActivity.class.getName(), credits.getComponent().getClassName());
        // Building the credits screen checks that its setup runs through without throwing.
        Robolectric.buildActivity(CreditsActivity.class, credits).setup();
        aboutActivity.onOptionsItemSelected(new RoboMenuItem(R.id.action_cancel));
        assertTrue(aboutActivity.isFinishing());
    }

    @Test
    public void statusFollowsTheNetwork() throws Exception {
        // A null state means no active network, so the status reads "unavailable" and no discovery
        // thread exists.
        TestDevice.network(ConnectivityManager.TYPE_WIFI, null);
        launch(null);
        assertEquals(activity.getString(R.string.destinations_unavailable), status());
        assertNull(discovery());

        TestDevice.network(ConnectivityManager.TYPE_ETHERNET, NetworkInfo.State.CONNECTED);
        // Replaying the system connectivity broadcast makes the screen read the network again;
        // ethernet counts as usable, just as wifi does.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(activity.getString(R.string.destinations_searching), status());
        assertNotNull(discovery());

        TestDevice.network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(activity.getString(R.string.destinations_unavailable), status());
        assertTrue(fragment().autoStartPending);
    }

    @Test
    public void rotationKeepsTheScreen() throws Exception {
        TestDevice.network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        discoverThree();
        // The qualifier switch and configurationChange rotate the device without recreating the
        // activity through the controller.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle();
        // handled by MainActivity itself: a new instance would mean onDestroy, which disconnects all
        assertSame(activity, controller.get());
        assertEquals(3, rows().size());
    }

    @Test
    public void discoveredRecordsBecomeSortedRows() throws Exception {
        launchOnWifi();
        discoverThree();
        // Rows are sorted without regard to case ("alpha" comes before "Bravo"). The audio-only
        // receiver is dimmed, and Bravo shows the lock.
        assertEquals(List.of("alpha", "Bravo locked", "charlie dimmed"), rows());
        assertEquals(R.drawable.endpoint_atv_classic, icon(0));
        assertEquals(R.drawable.ic_volume_up_32dp, icon(2));
        assertEquals(View.GONE, activity.findViewById(R.id.discovery_unavailable).getVisibility());

        // an airplay removal is ignored; a raop removal drops the row
        discovery().serviceRemoved(null, record("Bravo._airplay._tcp", "deviceid", "aa:bb:cc:00:00:02"));
        discovery().serviceRemoved(null, record("AABBCC000003@charlie._raop._tcp"));
        idle();
        assertEquals(List.of("alpha", "Bravo locked"), rows());
    }

    @Test
    public void refreshKeepsOnlyConnectedRows() throws Exception {
        launchOnWifi();
        discoverThree();
        // The cache key is the device id in upper case without colons, so "aa:bb:cc:00:00:01" is
        // stored as "AABBCC000001".
        broadcast(new Intent("destinationConnected").putExtra("destination", (Destination) SessionState.cache.get("AABBCC000001")));
        assertEquals("alpha checked", rows().get(0));

        // Refresh drops every row that is not connected, and the cache shrinks to match: one entry
        // here.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        idle();
        assertEquals(List.of("alpha checked"), rows());
        assertEquals(1, SessionState.cache.size());
    }

    @Test
    public void manualConnectSavesTheAddressAndConnects() {
        activity = launchOnWifi();
        // The address saved under "IP" pre-fills the manual-connect field.
        activity.getSharedPreferences("CachedConnections", Context.MODE_PRIVATE).edit().putString("IP", "127.0.0.2").commit();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_manual_connect));
        assertEquals("127.0.0.2", find(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), EditText.class).getText().toString());
        // An empty answer starts no consent request.
        answer("", DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_manual_connect));
        // "[bad" cannot be parsed as an address, so a toast starting with the error_connecting
        // text appears instead.
        answer("[bad", DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.error_connecting, "[bad")));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_manual_connect));
        answer("127.0.0.1", DialogInterface.BUTTON_POSITIVE);
        // The valid address is saved before consent is even asked.
        assertEquals("127.0.0.1", activity.getSharedPreferences("CachedConnections", Context.MODE_PRIVATE).getString("IP", null));
        allowCapture();
        Intent connect = service("connect");
        assertEquals("127.0.0.1", ((Destination) connect.getSerializableExtra("destination")).host);
        assertEquals(AirServerConnectService.class.getName(), connect.getComponent().getClassName());
    }

    @Test
    public void tappingRowsConnectsPromptsAndDisconnects() throws Exception {
        Destination alpha = connectToAlpha();
        Dialog connecting = ShadowDialog.getLatestDialog();
        assertTrue(connecting.isShowing());
        assertEquals("AABBCC000001", alpha.deviceId);
        ((AlertDialog) connecting).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertSame(alpha, service("disconnect").getSerializableExtra("destination"));

        // a row that needs a password prompts first; the answer is saved and sent
        row(1).performClick();
        assertEquals(activity.getString(R.string.password_prompt_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The password goes out on the destination and is saved under Bravo's device id.
        answer("secret", DialogInterface.BUTTON_POSITIVE);
        Destination bravo = (Destination) service("connect").getSerializableExtra("destination");
        assertEquals("secret", bravo.password);
        assertEquals("secret", activity.getSharedPreferences("ConnectSecrets", Context.MODE_PRIVATE).getString("AABBCC000002", null));

        // an audio-only row shows the audio dialog; a connected row disconnects
        row(2).performClick();
        assertEquals(activity.getString(R.string.audio_prompt_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Once Bravo is reported connected, tapping its row disconnects instead of prompting
        // again.
        broadcast(new Intent("destinationConnected").putExtra("destination", bravo));
        row(1).performClick();
        assertSame(bravo, service("disconnect").getSerializableExtra("destination"));

        // a row tapped as its receiver leaves, before the list is laid out again, chooses nothing
        View charlie = row(2);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        discovery().serviceRemoved(null, record("AABBCC000003@charlie._raop._tcp"));
        idle();
        charlie.performClick();
        // No new dialog appears, so the stale row's tap was ignored.
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void serviceBroadcastsUpdateTheScreen() throws Exception {
        Destination alpha = connectToAlpha();
        Dialog connecting = ShadowDialog.getLatestDialog();

        // The connected broadcast dismisses the connecting dialog, shows a toast, recolours the
        // status bar and checks the row.
        broadcast(new Intent("destinationConnected").putExtra("destination", alpha));
        assertFalse(connecting.isShowing());
        assertEquals(activity.getString(R.string.connected_to, "alpha"), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getResources().getColor(R.color.custom_status_bar_connected), activity.getWindow().getStatusBarColor());
        assertEquals("alpha checked", rows().get(0));

        // When a password is required with a realm and nonce, the retried connect carries both
        // back to the service.
        broadcast(new Intent("destinationRequiresPassword").putExtra("destination", alpha)
                .putExtra("realm", "airserver").putExtra("nonce", "abc123"));
        answer("pw", DialogInterface.BUTTON_POSITIVE);
        Intent retry = service("connect");
        assertEquals("abc123", retry.getStringExtra("nonce"));
        assertEquals("airserver", retry.getStringExtra("realm"));

        broadcast(new Intent("destinationRequiresPassword").putExtra("destination", alpha));
        // Cancelling a password prompt disconnects that destination.
        answer(null, DialogInterface.BUTTON_NEGATIVE);
        assertSame(alpha, service("disconnect").getSerializableExtra("destination"));

        // A disconnect unchecks the row, but only "mirroringStopped" restores the normal status
        // bar colour.
        broadcast(new Intent("destinationDisconnected").putExtra("destination", alpha));
        assertEquals("alpha", rows().get(0));
        broadcast(new Intent("mirroringStopped"));
        assertEquals(activity.getResources().getColor(R.color.custom_status_bar_normal), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void launchUrlGoesStraightToConnect() {
        String scheme = "airserverconnect";
        // The URL's host becomes the destination host, and its v4 parameter becomes the first
        // address.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://Receiver?v4=127.0.0.1")));
        allowCapture();
        Destination d = (Destination) service("connect").getSerializableExtra("destination");
        assertEquals("Receiver", d.host);
        assertEquals("/127.0.0.1", d.addresses.get(0).toString());

        // "%5Bbad" decodes to "[bad", an unparseable address, so no consent is requested and the
        // screen stays open.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://Receiver?v4=%5Bbad")));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(activity.isFinishing());
    }
}
