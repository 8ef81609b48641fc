/*
 * A base Application that runs its setup only in the process whose name equals packageName(), so
 * other processes of the app skip it. In that process it keeps the application context for app()
 * and initialises the HTTP client, the Hyphenate chat UI and the X5 web engine. It also registers
 * a chat connection listener, then calls the subclass's onAppCreate(). When the chat connection
 * drops with error code 206, the user is told by a notification if the app is in the background,
 * or by a toast if it is in the foreground.
 */
package com.dorvolin.lib;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dorvolin.lib.http.EClient;
import com.dorvolin.lib.ui.WebActivity;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.util.EasyUtils;
import com.tencent.smtt.sdk.QbSdk;

import java.util.List;

public abstract class EApp extends MultiDexApplication {
    /**
     * Set only in the main process during onCreate. It is null before that and in any other
     * process, so callers of app() there get null.
     */
    public static Context context;

    protected abstract void onAppCreate();

    protected abstract String packageName();

    @Override
    public void onCreate() {
        super.onCreate();

        final String name = process(this);
        // process() can return null when no running process matches this pid. TextUtils.equals
        // then returns false and the whole setup is skipped.
        if (TextUtils.equals(packageName(), name)) {
            context = getApplicationContext();

            // 初始化网络请求
            EClient.with().init(this);

            // 初始化环信
            EaseUI.getInstance().init(this, null);

            EMClient.getInstance().setDebugMode(false);

            setConnectionListener();

            x5();
            // The subclass hook runs last, after the static context and every SDK above are ready.
            onAppCreate();
        }

    }



    private void x5() {
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean arg0) {
                //x5內核初始化完成的回调，为true表示x5内核加载成功，否则表示x5内核加载失败，会自动切换到系统内核。
                Log.d("app", " onViewInitFinished is " + arg0);
            }

            @Override
            public void onCoreInitFinished() {
            }
        };
        //x5内核初始化接口
        QbSdk.initX5Environment(getApplicationContext(), cb);
    }

    /**
     * 获取进程名
     */
    private String process(Context context) {
        // Scans the running processes for the entry whose pid equals the current pid and returns
        // its name. Returns null if the list is null or no entry matches.
        String result = null;
        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps != null) {
            for (ActivityManager.RunningAppProcessInfo proInfo : runningApps) {
                if (proInfo.pid == android.os.Process.myPid()) {
                    if (proInfo.processName != null) {
                        result = proInfo.processName;
                        break;
                    }
                }
            }
        }
        return result;
    }

    // 应用的 ApplicationContext
    public static Context app() {
        return context;
    }

    /**
     * 设置环信连接监听监听
     */
    private void setConnectionListener() {
        EMConnectionListener connectionListener = new EMConnectionListener() {
            @Override
            public void onDisconnected(int error) {
                if (error == 206) {
                    // 帐号在其他设备登录
                    onConnectionConflict();
                }
            }

            @Override
            public void onConnected() {
            }
        };
        //注册连接监听
        EMClient.getInstance().addConnectionListener(connectionListener);
    }

    // 处理异地登陆
    private void onConnectionConflict() {
        // The foreground check picks the channel: in the background the user gets a notification
        // to tap later, in the foreground a short toast.
        if (!EasyUtils.isAppRunningForeground(this)) {
            showConflictNotifier();
        } else {
            showConflictToast();
        }
    }

    private void showConflictNotifier() {

        // Tapping the notification starts the activity class held in WebActivity.clazz.
        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from an application context,
        // not an activity.
        Intent intent = new Intent(this, WebActivity.clazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notifier)
                .setContentTitle("提示")
                .setContentText("您的帐号在另一台设备上登录！");
        mBuilder.setTicker("您的帐号在另一台设备上登录,点击重新登录！");
        mBuilder.setAutoCancel(true);
        // The request code and the notification id are both 1001, and FLAG_UPDATE_CURRENT is set.
        // A repeated conflict therefore replaces the existing notification and its intent instead
        // of adding a second one.
        PendingIntent pi = PendingIntent.getActivity(this, 1001, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pi);

        mNotificationManager.notify(1001, mBuilder.build());
    }

    private void showConflictToast() {
        // Posting to the main looper lets the toast show whichever thread delivers the disconnect
        // callback.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "您的帐号在另一台设备上登录", Toast.LENGTH_SHORT).show();
            }
        });
    }

}
