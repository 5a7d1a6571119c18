/*
 * Starts and stops mirroring sessions in response to "connect" and "disconnect" start intents.
 * Each request becomes a numbered message to a ProjectionHandler on a dedicated
 * foreground-priority thread, which keeps session work off the main thread. The service keeps the
 * handler's list of connected host names current and republishes an ongoing notification from it.
 * Message 0 starts a connection, 1 resumes one that carries a nonce, and 2 disconnects; 4 is sent
 * on configuration changes.
 */
package com.sytatra.airserverconnect.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.sytatra.airserverconnect.R;
import com.sytatra.airserverconnect.controller.MainActivity;
import com.sytatra.airserverconnect.discovery.Destination;

import java.util.ArrayList;

public class AirServerConnectService extends Service {
    private static final String TAG = AirServerConnectService.class.getSimpleName();
    private Looper looper;
    private ProjectionHandler handler;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; clients reach this service only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        // getLooper blocks until the started thread has prepared its looper, so the handler is
        // usable as soon as onCreate returns.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_FOREGROUND);
        thread.start();
        looper = thread.getLooper();
        handler = new ProjectionHandler(looper, this);
    }

    public void disconnect(Intent intent, int startId, Destination destination) {
        // arg1 carries startId; the destination may be null, which the name list below treats as
        // disconnecting every host.
        Message handlerMsg = handler.obtainMessage(2, startId, 0);
        Bundle args = new Bundle();
        args.putSerializable("destination", destination);
        handlerMsg.setData(args);
        handler.sendMessage(handlerMsg);


        if(destination != null){
            ArrayList<String> connectedNames = handler.getConnectedNames();
            // ArrayList.remove drops only the first matching name, so a host added by two connects
            // stays listed once.
            connectedNames.remove(destination.host);
            this.updateNotification(intent, connectedNames);
        }else{
            // An emptied list makes updateNotification do nothing, leaving the current
            // notification in place.
            handler.getConnectedNames().clear();
            this.updateNotification(intent, handler.getConnectedNames());
        }
    }

    public void connect(Intent intent, int startId, final Destination destination, final String realm, final String nonce) {
        ArrayList<String> connectedNames = handler.getConnectedNames();
        // A resume (with a nonce) is for a connection that is already listed.
        if (nonce == null) connectedNames.add(destination.host);


        this.updateNotification(intent, connectedNames);

        // Message 0 is a fresh connection and 1 a resume; realm and nonce go into the bundle only
        // when present.
        final int action = (nonce == null) ? 0 : 1;
        Message handlerMsg = handler.obtainMessage(action, startId, 0);
        Bundle args = new Bundle();
        args.putSerializable("destination", destination);
        if(nonce != null){
            args.putString("nonce", nonce);
        }
        if(realm != null){
            args.putString("realm", realm);
        }

        final DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // getRealMetrics measures the whole display, including system bars.
        display.getRealMetrics(metrics);


        Log.d(TAG, "Screen: " + metrics.widthPixels + "x" + metrics.heightPixels + "@" + metrics.densityDpi + " dpi");
        args.putInt("dpi", metrics.densityDpi);
        // The long side is always sent as width and the short side as height, whatever the
        // orientation; a 1080x1920 portrait screen is sent as 1920x1080.
        args.putInt("width", Math.max(metrics.widthPixels, metrics.heightPixels));
        args.putInt("height", Math.min(metrics.widthPixels, metrics.heightPixels));


        handlerMsg.setData(args);
        handler.sendMessage(handlerMsg);
    }

    public void updateNotification(Intent intent, ArrayList<String> connectedNames){

        if(connectedNames != null){

            // Null or empty lists publish nothing.
            if(connectedNames.size() != 0){
                String title = null;
                String message;

                // One host uses the message_connecting_to text with its name; several use
                // message_connected, with the names joined by ", " as subtext.
                if(connectedNames.size() == 1){
                    message = getString(R.string.message_connecting_to, connectedNames.get(0));
                }else{
                    message = getString(R.string.message_connected);
                    title = TextUtils.join(", ", connectedNames);
                }

                // The disconnect button starts this service with action "disconnect" and no
                // destination extra, which disconnects everything. Tapping the notification brings
                // back the open main screen, closing any screen above it.
                Notification notification = new NotificationCompat.Builder(this)
                        .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(message)
                        .setSubText(title)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setColor(getResources().getColor(R.color.custom_status_bar_connected))
                        .setSmallIcon(R.drawable.app_32dp)
                        .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.disconnect), PendingIntent.getService(this, 0, new Intent(this, AirServerConnectService.class).setAction("disconnect"), 0))
                        .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), 0))
                        .build();

                // Reusing id 1 each time replaces the previous notification instead of adding
                // another.
                startForeground(1, notification);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null, since switching on a null string throws;
        // unknown actions are ignored.
        switch (intent.getAction()) {
            case "connect":
                final Destination destination = (Destination) intent.getSerializableExtra("destination");
                final String realm = intent.getStringExtra("realm");
                final String nonce = intent.getStringExtra("nonce");

                connect(intent, startId, destination, realm, nonce);
                break;
            case "disconnect":
                this.disconnect(intent, startId, (Destination) intent.getSerializableExtra("destination"));
                break;
        }
        // START_NOT_STICKY stops the system from restarting the service after it is killed, so
        // onStartCommand never gets a null intent from a restart.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // While mirroring, message 4 rebuilds the encoder in the new orientation.
        handler.sendMessage(handler.obtainMessage(4, handler.startId, 0));
    }

    @Override
    public void onDestroy() {
        // Removes the notification before the handler is released.
        stopForeground(true);

        if (handler != null) {
            // Release runs once, and the handler is then dropped.
            handler.release();
            handler = null;
        }
        super.onDestroy();
    }
}
