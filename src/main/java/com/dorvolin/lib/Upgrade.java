/*
 * Checks the server for a newer app version and, if the user agrees, downloads and installs it.
 * check posts to the update endpoint through EClient, and compareVersion reads data.list from the
 * reply, compares its version with the installed versionName using hasNewVersion, and shows a
 * dialog. Choosing to update runs upgrade, which enqueues the APK with DownloadManager, stores the
 * download id in the default SharedPreferences and registers a completion receiver. The receiver
 * matches that stored id, checks the archive's package name and signatures with
 * matchesInstalledApp, and only then starts the package installer.
 */
package com.dorvolin.lib;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.dorvolin.lib.http.EClient;
import com.dorvolin.lib.http.EResponse;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 检测升级
 */
public class Upgrade {

    private String defName = "update.apk";
    /**
     * Set in the constructor to the external storage root plus the package name plus "/apk/"; the
     * trailing slash lets defName be appended directly to form the download target.
     */
    private String defDir;
    /**
     * Relative path; EClient.request prefixes it with EUrls.HOST and "/Shop".
     */
    private String url = "/Public/checkUpdates";


    /**
     * Supplies the context for toasts, the dialog, system services, preferences and registering
     * the download receiver.
     */
    protected Activity activity;

    public Upgrade(Activity activity) {
        this.activity = activity;
        defDir = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/" + activity.getPackageName() + "/apk/";
    }


    /**
     * Sends client=Android; a successful reply continues in compareVersion, and any failure text
     * EClient passes on (server message or mapped network error) is shown as a short toast.
     */
    public void check() {
        Map<String, String> params = new HashMap<>();
        params.put("client", "Android");
        EClient.with().post(url, params, new EClient.OnResponse() {
            @Override
            public void successful(EResponse response) {
                compareVersion(response);
            }

            @Override
            public void failure(String msg) {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void compareVersion(EResponse response) {
        // Any exception in this block, for example a reply with no data or no "list" object, lands
        // in the catch and shows the generic failure toast instead of a dialog.
        try {
            String versionName = getVersionName(activity);
            JSONObject list = response.data.getJSONObject("list");
            String version = list.optString("version");
            // Also taken when either version is empty or not numeric, because hasNewVersion
            // returns false then, so the user sees the no-update toast.
            if (!hasNewVersion(versionName, version)) {
                Toast.makeText(activity, "暂无更新", Toast.LENGTH_SHORT).show();
                return;
            }

            // Final so the click listener can capture it; it shadows the endpoint field of the
            // same name.
            final String url = list.optString("url");
            // The "ver" field carries the text shown as the dialog message after passing through
            // Protocol.decode.
            String desc = list.optString("ver");
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("检测到最新版本");
            builder.setMessage(Protocol.decode(desc));
            // A null listener means this button only dismisses the dialog.
            builder.setNegativeButton("我知道了", null);
            builder.setPositiveButton("马上更新", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    upgrade(url);
                }
            });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "检测更新失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void upgrade(String apkUrl) {
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // The id saved in upgrade, or 0 if none was stored.
                long id = prefs.getLong("downloadUpdateId", 0);
                // Passing the stored id as the default means an intent without EXTRA_DOWNLOAD_ID
                // counts as a match; completions of other downloads return early and leave the
                // receiver registered.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id) != id) {
                    return;
                }
                // Unregistered before the file is checked, so the first matching completion ends
                // listening even if the file is then missing or rejected.
                activity.unregisterReceiver(this);
                DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                // Null when the download failed or its file is gone; nothing is installed then.
                Uri uri = manager.getUriForDownloadedFile(id);
                if (uri != null) {
                    // Refuses to open an archive whose package name or signing certificates differ
                    // from the running app's.
                    if (!matchesInstalledApp(manager, id)) {
                        return;
                    }
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Lets the installer read the URI that DownloadManager returned.
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    install.setDataAndType(uri, "application/vnd.android.package-archive");
                    activity.startActivity(install);
                }
            }
        };
        // Creates the target folder so DownloadManager has a directory to write into.
        File file = new File(defDir);
        if (!file.exists()) {
            file.mkdirs();
        }

        File apk = new File(defDir + defName);
        // Removes a file left at this fixed path by an earlier run before the new download is
        // written there.
        if (apk.exists()) {
            apk.delete();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request down = new DownloadManager.Request(Uri.parse(apkUrl));
        // Mobile or Wi-Fi are both allowed, but not while roaming.
        down.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        down.setAllowedOverRoaming(false);
        down.setVisibleInDownloadsUi(true);
        down.setTitle("下载应用");
        down.setDestinationUri(Uri.fromFile(apk));
        long id = manager.enqueue(down);
        // commit writes synchronously, so the id is stored before the receiver is registered and
        // later reads it from preferences.
        prefs.edit().putLong("downloadUpdateId", id).commit();

        activity.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * 下载的安装包与当前应用包名、签名一致时返回 true
     */
    private boolean matchesInstalledApp(DownloadManager manager, long id) {
        String localUri = null;
        // Looks up this download's local file; a null cursor or no row leaves localUri null and
        // the method returns false.
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id));
        if (cursor == null) {
            return false;
        }
        try {
            if (cursor.moveToFirst()) {
                localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            }
        } finally {
            cursor.close();
        }
        // COLUMN_LOCAL_URI holds a file URI string; its path is what getPackageArchiveInfo takes.
        String path = localUri == null ? null : Uri.parse(localUri).getPath();
        if (path == null) {
            return false;
        }
        PackageManager pm = activity.getPackageManager();
        // Returns null if the file cannot be parsed as an APK.
        PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null
                || !activity.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the two signature arrays element by element, so both the
            // count and the order must match.
            return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    /**
     * 获取app的版本号
     * @param activity 上下文
     * @return 返回版本号
     */
    private static String getVersionName(Activity activity) {
        // A null activity or an unknown package yields an empty string, which hasNewVersion treats
        // as no update.
        if (activity == null) {
            return "";
        }
        String appVersionName = "";
        try {
            appVersionName = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
            // Removes build-type markers so the name compares numerically, e.g. "1.3.0-debug"
            // becomes "1.3.0".
            appVersionName = appVersionName.replace("-", "");
            appVersionName = appVersionName.replace("debug", "");
            appVersionName = appVersionName.replace("release", "");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersionName;
    }

    /**
     * @param oldVersion
     *            老版本号，客户端当前版本号。
     * @param newVersion
     *            新版本号，服务器返回的最新版本号。
     * @return true 老版本号小于新版本号，false 老版本号大于等于新版本号
     * */
    private static boolean hasNewVersion(String oldVersion, String newVersion) {
        try {
            boolean ret = true;
            // An empty version on either side means no update is offered.
            if (TextUtils.isEmpty(oldVersion) || TextUtils.isEmpty(newVersion)) {
                ret = false;
            } else {
                // 位数不同时，缺的位按 0 比较
                String[] oldArr = (oldVersion + ".0.0.0").split("\\.");
                String[] newArr = (newVersion + ".0.0.0").split("\\.");
                // The padding gives each array at least four parts, so these length checks pass;
                // parts are compared left to right as ints and the first unequal pair decides.
                // Example: "1.2" against "1.2.1" becomes 1.2.0.0.0 against 1.2.1.0.0.0; parts 0
                // and 1 tie, part 2 is 0 < 1, so the result is true.
                if (oldArr.length > 0 && newArr.length > 0) {
                    if (Integer.parseInt(oldArr[0]) < Integer.parseInt(newArr[0])) {
                        return true;
                    } else if (Integer.parseInt(oldArr[0]) > Integer.parseInt(newArr[0])) {
                        return false;
                    }
                }
                if (oldArr.length > 1 && newArr.length > 1) {
                    if (Integer.parseInt(oldArr[1]) < Integer.parseInt(newArr[1])) {
                        return true;
                    } else if (Integer.parseInt(oldArr[1]) > Integer.parseInt(newArr[1])) {
                        return false;
                    }
                }
                if (oldArr.length > 2 && newArr.length > 2) {
                    if (Integer.parseInt(oldArr[2]) < Integer.parseInt(newArr[2])) {
                        return true;
                    } else if (Integer.parseInt(oldArr[2]) > Integer.parseInt(newArr[2])) {
                        return false;
                    }
                }
                if (oldArr.length > 3 && newArr.length > 3) {
                    if (Integer.parseInt(oldArr[3]) < Integer.parseInt(newArr[3])) {
                        return true;
                    } else if (Integer.parseInt(oldArr[3]) > Integer.parseInt(newArr[3])) {
                        return false;
                    }
                }
                // Reached when the first four parts are equal; later parts are ignored, so
                // 1.2.3.4.5 and 1.2.3.4.9 count as the same version.
                ret = false;
            }
            return ret;
        } catch (Exception e) {
            // A non-numeric part makes parseInt throw NumberFormatException, which is caught here,
            // so the method falls through to false.
            e.printStackTrace();
        }
        return false;
    }

}
