/*
 * Host launcher: starts the app under Robolectric, its host here, and lets a user drive it from the
 * terminal. It does the host's part and no more: it creates the Application and MainActivity as
 * Android does (with Wi-Fi connected, so the list browses), keeps the main looper running, runs the
 * services the app starts and stops those it stops, answers the screen-capture consent with
 * "allow", gives the device an AVC encoder and plays it, and prints what the screen shows. The
 * user does what a phone's user does: taps, menus, buttons, the notification and its actions,
 * turning the device, showing the camera a QR code, Wi-Fi off and on.
 * Not part of the default test run (the class name does not end in Test); stubs/run-app.sh runs it
 * with JUnitCore so that standard input reaches it.
 */
package com.sytatra.airserverconnect.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sytatra.airserverconnect.R;
import com.sytatra.airserverconnect.TestDevice;
import com.sytatra.airserverconnect.controller.MainActivity;
import com.sytatra.airserverconnect.controller.QRCode.QrScannerView;
import com.sytatra.airserverconnect.service.AirServerConnectService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.DeviceEncoder.class)
public class AppHost {
    /** A small fixed H.264 stream in Annex B: SPS and PPS (High profile, level 3.1), a key frame, a frame. */
    static final byte[] CONFIG = bytes("000000016764001facd9405005bb011000000300100000030320f1831960" + "0000000168ebe3cb22c0");
    static final byte[] KEY_FRAME = bytes("0000000165888400ff2e3a7fc0a1b2c3d4e5f60718293a4b5c6d7e8f");
    static final byte[] FRAME = bytes("00000001419a0224c4e3ff6a5b");

    /** The device's encoder: Robolectric's codec, which also notes the app's sync-frame requests. */
    @Implements(MediaCodec.class)
    public static class DeviceEncoder extends ShadowMediaCodec {
        static volatile boolean syncRequested;

        @Implementation
        protected void setParameters(String[] keys, Object[] values) {
            // Only the sync-frame request is noted; every other key, such as a bit-rate change, is
            // dropped, whereas MediaCodec applies the given parameters to the running codec.
            if (Arrays.asList(keys).contains(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) syncRequested = true;
        }
    }

    static class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    static final String[][] MENU = {{"refresh", "action_refresh"}, {"manual", "action_manual_connect"}, {"qr", "action_qr"}, {"support", "action_support"}, {"about", "action_about"}};

    final BlockingQueue<String> input = new LinkedBlockingQueue<>();
    final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    final Map<Class<?>, Integer> lastStartId = new LinkedHashMap<>();
    final List<Screen> screens = new ArrayList<>();
    Application app;
    ActivityController<MainActivity> main;
    int startId = 0;
    String shown = "";
    volatile boolean feeding = false;
    MediaCodec lastCodec;
    int step;
    long lastFrame;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The device: Wi-Fi connected with this machine's address, a camera, an AVC encoder.
        TestDevice.network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        InetAddress address = localAddress();
        if (address != null) shadowOf(wifi).setInetAddress(address);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        TestDevice.avcEncoder();

        String url = System.getProperty("apphost.url", "");
        Intent launch = url.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        screens.add(new Screen(main, -1));
        say("device Wi-Fi address " + address + "; commands: tap N | menu refresh|manual|qr|support|about | type TEXT | ok | cancel"
                + " | press LABEL | notification [LABEL] | rotate | scan TEXT | wifi off|on | back | quit");

        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) input.put(line);
            } catch (Exception ignored) {
            }
            input.add("quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        step();
        System.out.print(shown = screen());

        while (true) {
            String line = input.poll(100, TimeUnit.MILLISECONDS);
            step();
            if (line != null && !line.trim().isEmpty()) {
                System.out.println("> " + line.trim());
                boolean more;
                try {
                    more = command(line.trim());
                } catch (Exception e) {
                    say("the app threw: " + e);
                    e.printStackTrace(System.out);
                    more = true;
                }
                if (!more) break;
                for (int i = 0; i < 10; i++) {
                    Thread.sleep(100);
                    step();
                }
                shown = "";
            }
            if (screens.get(screens.size() - 1).controller == main && main.get().isFinishing()) break;
            String screen = screen();
            if (!screen.equals(shown)) System.out.print(shown = screen);
        }
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).controller.pause().stop().destroy();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            step();
        }
        for (Class<?> c : new ArrayList<>(services.keySet())) stopService(c);
        say("quit");
    }

    static void say(String s) {
        System.out.println("[host] " + s);
    }

    /** One turn of the host: the main looper, services, started activities, the encoder. */
    void step() {
        try {
            // Each turn advances the main looper by 100 ms of simulated time, so delayed posts run
            // in these steps rather than as real time passes on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        } catch (RuntimeException e) {
            say("the app threw on the main thread: " + e);
            e.printStackTrace(System.out);
        }
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) startService(i);
        while ((i = shadowOf(app).getNextStoppedService()) != null) if (i.getComponent() != null) stopService(classOf(i));
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
            Service s = e.getValue().get();
            if (!shadowOf(s).isStoppedBySelf()) continue;
            // stopSelf(startId) stops the service only when startId is its latest start.
            int id = ReflectionHelpers.getField(Shadow.extract(s), "stopSelfId");
            if (id <= 0 || id == lastStartId.get(e.getKey())) stopService(e.getKey());
            else ReflectionHelpers.setField(Shadow.extract(s), "selfStopped", false);
        }
        // Activities the app started since the last turn; a start for a result is in both lists.
        Activity top = screens.get(screens.size() - 1).controller.get();
        List<ShadowActivity.IntentForResult> results = new ArrayList<>();
        for (ShadowActivity.IntentForResult r; (r = shadowOf(app).getNextStartedActivityForResult()) != null; ) results.add(r);
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            int code = -1;
            for (ShadowActivity.IntentForResult r : results)
                if (r.intent == started || r.intent.filterEquals(started)) {
                    code = r.requestCode;
                    results.remove(r);
                    break;
                }
            startedActivity(top, started, code);
        }
        for (ShadowActivity.IntentForResult r : results) startedActivity(top, r.intent, r.requestCode);
        Screen last = screens.get(screens.size() - 1);
        if (last.controller != main && last.controller.get().isFinishing()) closeTop();
        playEncoder();
    }

    static Class<?> classOf(Intent i) {
        try {
            return Class.forName(i.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    void startService(Intent intent) {
        if (intent.getComponent() == null) return;
        Class<? extends Service> cls = (Class<? extends Service>) classOf(intent);
        ServiceController<? extends Service> c = services.get(cls);
        int id = ++startId;
        lastStartId.put(cls, id);
        if (c == null) services.put(cls, Robolectric.buildService(cls, intent).create().startCommand(0, id));
        else c.withIntent(intent).startCommand(0, id);
    }

    void stopService(Class<?> cls) {
        ServiceController<? extends Service> c = services.remove(cls);
        if (c != null) c.destroy();
    }

    /** Closes the top screen; one started for a result hands its result to the screen below. */
    void closeTop() {
        Screen last = screens.remove(screens.size() - 1);
        Activity a = last.controller.get();
        last.controller.pause().stop().destroy();
        if (last.requestCode >= 0)
            shadowOf(screens.get(screens.size() - 1).controller.get()).callOnActivityResult(last.requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
    }

    /** Activities the app started: the consent screen answers "allow"; the app's own are shown. */
    void startedActivity(Activity from, Intent intent, int requestCode) {
        // Any request code 1 from the main screen is taken as the screen-capture consent and
        // answered RESULT_OK at once, with no dialog; on Android the user sees the system consent
        // screen and may refuse it.
        if (requestCode == 1 && from == main.get()) {
            say("screen-capture consent: allow");
            shadowOf(from).callOnActivityResult(1, Activity.RESULT_OK, TestDevice.consent());
            return;
        }
        // Intents for other apps are only reported and never opened, whereas Android would hand
        // them to whatever app resolves them.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            say("the app opens " + intent.getAction() + " " + intent.getData() + " (outside the app, not shown)");
            return;
        }
        if (app.getPackageManager().resolveActivity(intent, 0) == null) {
            say("no screen answers " + intent.getComponent().getShortClassName() + ": nothing opens");
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) classOf(intent);
        int open = screens.size() - 1;
        while (open >= 0 && screens.get(open).controller.get().getClass() != cls) open--;
        if (open >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // With CLEAR_TOP and SINGLE_TOP, as Android does: the screens above the open one close,
            // and it gets the intent.
            while (screens.size() > open + 1) closeTop();
            screens.get(open).controller.newIntent(intent);
            return;
        }
        screens.add(new Screen(Robolectric.buildActivity(cls, intent).setup(), requestCode));
    }

    /** Once the app has started its encoder: the config, a key frame, then a frame every second. */
    void playEncoder() {
        ServiceController<? extends Service> c = services.get(AirServerConnectService.class);
        Handler handler = c == null ? null : ReflectionHelpers.getField(c.get(), "handler");
        if (handler == null || feeding) return;
        feeding = true;
        // Runs on the thread that made the codec, as its callbacks do.
        handler.post(() -> {
            try {
                MediaCodec codec = ReflectionHelpers.getField(handler, "encoder");
                if (codec == null) return;
                List<Integer> free = ReflectionHelpers.getField(Shadow.extract(codec), "inputBuffersPendingQueuing");
                if (!free.contains(0)) return;
                long now = System.nanoTime() / 1000;
                if (codec != lastCodec) {
                    lastCodec = codec;
                    step = 0;
                }
                // The encoder never encodes the screen. It always returns the same fixed bytes:
                // the config once per codec, then a key frame next or on request, then a plain
                // frame at most once a second. A real surface encoder outputs the captured
                // picture.
                byte[] data;
                int flags;
                if (step == 0) {
                    data = CONFIG;
                    flags = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
                } else if (step == 1 || DeviceEncoder.syncRequested) {
                    data = KEY_FRAME;
                    flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                    DeviceEncoder.syncRequested = false;
                } else if (now - lastFrame >= 1000000) {
                    data = FRAME;
                    flags = 0;
                } else {
                    return;
                }
                ByteBuffer in = codec.getInputBuffer(0);
                in.clear();
                in.put(data);
                // Frames from a surface carry monotonic-clock times, as System.nanoTime gives.
                codec.queueInputBuffer(0, 0, data.length, now, flags);
                lastFrame = now;
                step++;
            } catch (Exception e) {
                say("encoder: " + e);
            } finally {
                feeding = false;
            }
        });
    }

    boolean command(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        Activity top = screens.get(screens.size() - 1).controller.get();
        Dialog d = dialog();
        switch (w[0]) {
            case "quit":
                return false;
            case "tap": {
                RecyclerView list = main.get().findViewById(R.id.destination_list);
                RecyclerView.ViewHolder vh = w.length < 2 ? null : list.findViewHolderForAdapterPosition(Integer.parseInt(w[1]));
                if (vh == null) say("no row " + (w.length < 2 ? "given" : w[1]));
                else vh.itemView.performClick();
                break;
            }
            case "menu": {
                Menu menu = menu(top);
                MenuItem item = null;
                for (String[] m : MENU)
                    if (w.length > 1 && m[0].equals(w[1])) item = menu.findItem(ReflectionHelpers.getStaticField(R.id.class, m[1]));
                if (item == null) say("no such item in the menu");
                else top.onOptionsItemSelected(item);
                break;
            }
            case "type": {
                EditText field = d == null ? null : find(d.getWindow().getDecorView(), EditText.class, null);
                if (field == null) say("no field to type into");
                else field.setText(w.length > 1 ? w[1] : "");
                break;
            }
            case "ok":
            case "cancel": {
                Button b = d instanceof AlertDialog ? ((AlertDialog) d).getButton(w[0].equals("ok") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE) : null;
                if (b == null || !b.isShown()) say("no " + w[0] + " button on the screen");
                else b.performClick();
                break;
            }
            case "press": {
                // the topmost dialog's buttons, else the top screen's
                View root = (d != null ? d.getWindow() : top.getWindow()).getDecorView();
                Button b = w.length < 2 ? null : find(root, Button.class, w[1]);
                if (b == null) say("no button " + (w.length < 2 ? "given" : "\"" + w[1] + "\"") + " on the screen");
                else b.performClick();
                break;
            }
            case "notification": {
                Notification n = notification();
                if (n != null && w.length < 2) {
                    // no label: the user taps the notification itself
                    n.contentIntent.send();
                    break;
                }
                Notification.Action action = null;
                for (int i = 0; n != null && n.actions != null && i < n.actions.length; i++)
                    if (w.length > 1 && w[1].contentEquals(n.actions[i].title)) action = n.actions[i];
                if (action == null) say("no such action in the notification");
                else action.actionIntent.send();
                break;
            }
            case "rotate": {
                // As Android delivers it: the new configuration to the running activities and services.
                boolean landscape = app.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
                RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
                for (Screen screen : screens) screen.controller.configurationChange();
                for (ServiceController<? extends Service> c : services.values())
                    c.get().onConfigurationChanged(app.getResources().getConfiguration());
                say("the device is turned to " + (landscape ? "landscape" : "portrait"));
                break;
            }
            case "scan": {
                // The camera sees a QR code holding the text.
                QrScannerView view = find(top.getWindow().getDecorView(), QrScannerView.class, null);
                Camera camera = view == null ? null : ReflectionHelpers.getField(view, "camera");
                if (camera == null) say("no camera preview on the screen");
                else shadowOf(camera).invokePreviewCallback(TestDevice.qrFrame(w.length > 1 ? w[1] : null));
                break;
            }
            case "wifi":
                // Wi-Fi drops (no active network) or comes back, with the broadcast Android sends.
                if (w.length < 2 || !w[1].matches("on|off")) {
                    say("wifi on or wifi off");
                    break;
                }
                TestDevice.network(ConnectivityManager.TYPE_WIFI, w[1].equals("on") ? NetworkInfo.State.CONNECTED : null);
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                break;
            case "back":
                if (d != null) d.onBackPressed();
                else top.onBackPressed();
                break;
            default:
                say("unknown command");
        }
        return true;
    }

    static Menu menu(Activity a) {
        // The menu is built afresh from onCreateOptionsMenu alone, without onPrepareOptionsMenu,
        // so items the app hides or disables there are still found and selectable here, unlike in
        // Android's action bar.
        Menu menu = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
        a.onCreateOptionsMenu(menu);
        return menu;
    }

    /** The dialogs showing, the topmost last. */
    static List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && !showing.contains(d)) showing.add(d);
        return showing;
    }

    static Dialog dialog() {
        List<Dialog> showing = dialogs();
        return showing.isEmpty() ? null : showing.get(showing.size() - 1);
    }

    /** The first shown view of that class under v, with that text when a text is given. */
    static <T extends View> T find(View v, Class<T> cls, String text) {
        if (cls.isInstance(v) && v.isShown() && (text == null || text.contentEquals(((TextView) v).getText()))) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls, text);
                if (t != null) return t;
            }
        return null;
    }

    /** Visible texts under v: fields as [field: …], buttons as [label], other text as is. */
    static void texts(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof EditText)
            out.add("[field: \"" + ((EditText) v).getText() + "\"" + (((EditText) v).getHint() != null ? ", hint \"" + ((EditText) v).getHint() + "\"" : "") + "]");
        else if (v instanceof Button) out.add("[" + ((Button) v).getText() + "]");
        else if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup && !(v instanceof RecyclerView))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** What the screen shows, as text. */
    String screen() {
        StringBuilder sb = new StringBuilder();
        Activity top = screens.get(screens.size() - 1).controller.get();
        CharSequence title = top instanceof AppCompatActivity && ((AppCompatActivity) top).getSupportActionBar() != null
                ? ((AppCompatActivity) top).getSupportActionBar().getTitle() : top.getTitle();
        sb.append("== ").append(top.getClass().getSimpleName()).append(": ").append(title).append('\n');
        if (top == main.get()) {
            TextView status = top.findViewById(R.id.discovery_status);
            sb.append("   status: ").append(status == null ? "" : status.getText()).append('\n');
            RecyclerView list = top.findViewById(R.id.destination_list);
            RecyclerView.Adapter<?> adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                RecyclerView.ViewHolder vh = list.findViewHolderForAdapterPosition(i);
                if (vh == null) {
                    sb.append("   row ").append(i).append(": (not laid out yet)\n");
                    continue;
                }
                CheckedTextView label = vh.itemView.findViewById(android.R.id.text1);
                View lock = vh.itemView.findViewById(R.id.security_icon);
                sb.append("   row ").append(i).append(": ").append(label.getText())
                        .append(label.isChecked() ? " [checked]" : "").append(label.isEnabled() ? "" : " [disabled]")
                        .append(lock != null && lock.getVisibility() == View.VISIBLE ? " [lock]" : "").append('\n');
            }
            View unavailable = top.findViewById(R.id.discovery_unavailable);
            if (unavailable != null && unavailable.isShown()) {
                List<String> t = new ArrayList<>();
                texts(unavailable, t);
                sb.append("   (no rows) ").append(String.join(" | ", t)).append('\n');
            }
        } else {
            List<String> t = new ArrayList<>();
            texts(top.getWindow().getDecorView(), t);
            sb.append("   ").append(String.join(" | ", t)).append('\n');
        }
        for (Dialog d : dialogs()) {
            List<String> t = new ArrayList<>();
            texts(d.getWindow().getDecorView(), t);
            sb.append("   dialog: ").append(String.join(" | ", t)).append('\n');
        }
        if (ShadowToast.getLatestToast() != null) sb.append("   toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        Notification n = notification();
        if (n != null) {
            sb.append("   notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" / ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT) != null) sb.append(" / ").append(n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
            for (int i = 0; n.actions != null && i < n.actions.length; i++) sb.append(" [").append(n.actions[i].title).append(']');
            sb.append('\n');
        }
        return sb.toString();
    }

    /** The mirroring service's foreground notification, or null. */
    Notification notification() {
        ServiceController<? extends Service> c = services.get(AirServerConnectService.class);
        return c == null || shadowOf(c.get()).isForegroundStopped() ? null : shadowOf(c.get()).getLastForegroundNotification();
    }

    static InetAddress localAddress() throws Exception {
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces()))
            if (nif.isUp() && !nif.isLoopback() && nif.getHardwareAddress() != null)
                for (InetAddress a : Collections.list(nif.getInetAddresses())) if (a instanceof Inet4Address) return a;
        return null;
    }

    static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
