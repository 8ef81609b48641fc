/*
 * Robolectric tests that drive the app against the ShopServer started in AppTest. They cover
 * saving chats through ChatService, uploading picked photos and returning their paths to the page,
 * checking for and downloading updates, EClient's request and error handling, and ELogin's
 * platform login. Requests finish off the test thread, so each test uses waitFor, which runs the
 * main looper until the server records or the UI show the outcome.
 */
package com.dornero.saler;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.dornero.saler.ui.SalerActivity;
import com.dorvolin.lib.ChatService;
import com.dorvolin.lib.ELogin;
import com.dorvolin.lib.JavaScript;
import com.dorvolin.lib.http.EClient;
import com.dorvolin.lib.http.EResponse;
import com.dorvolin.lib.http.EUrls;
import com.hyphenate.chat.EMClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.iwf.photopicker.PhotoPicker;
import me.iwf.photopicker.PhotoPickerActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServerJobsTest extends AppTest {

    /** Collects what the client hands back: the response or the error text. */
    private static EClient.OnResponse collect(final List<Object> results) {
        return new EClient.OnResponse() {
            @Override
            public void successful(EResponse response) {
                results.add(response);
            }

            @Override
            public void failure(String msg) {
                results.add(msg);
            }
        };
    }

    /**
     * Creates any missing parent directories, then writes the bytes as a new file.
     */
    private static File file(File dir, String name, byte[] bytes) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    @Test
    public void chatIsSavedOnTheShopServerWithTheSession() throws Exception {
        // The host name does not matter for reaching the server, because the proxy settings from
        // AppTest send every request to it.
        EUrls.HOST = "http://app.shop.example/Saler";
        EClient.with().setSession("s1");
        // chat() only records a service start; the service is then built from that recorded intent
        // and run by hand.
        ChatService.chat(app, "12", "hi");
        Robolectric.buildService(ChatService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> !server.chats.isEmpty());
        Map<String, String> chat = server.chats.get(0);
        // The saved chat carries the recipient, the text and the session set above.
        assertEquals(Arrays.asList("12", "hi", "s1"), Arrays.asList(chat.get("to_id"), chat.get("content"), chat.get("session_id")));
        // Exactly one request reached the server.
        assertEquals(Collections.singletonList("POST /Shop/Chat/saveChat"), server.requests);
    }

    @Test
    public void pickedPhotosAreUploadedInTurnAndTheirPathsHandedToThePage() throws Exception {
        final SalerActivity activity = Robolectric.buildActivity(SalerActivity.class).setup().get();
        JavaScript js = (JavaScript) page(activity).getJavascriptInterface("JSInterface");
        // A non-numeric count falls back to a maximum of 3 photos.
        js.choose("x");
        assertEquals(3, shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra(PhotoPicker.EXTRA_MAX_COUNT, 0));

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        file(pictures, "a.jpg", new byte[]{1, 2});
        file(pictures, "b.gif", new byte[]{3});
        file(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "c.png", new byte[]{4, 5, 6});
        // A numeric count passes through as the picker's maximum.
        js.choose("2");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, pick.intent.getIntExtra(PhotoPicker.EXTRA_MAX_COUNT, 0));
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, pick.intent).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) layout.getChildAt(0);
        // Three files exist but only two are listed, a.jpg and c.png, as the uploaded bytes below
        // confirm, so b.gif is left out.
        assertEquals(2, list.getCount());
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        // Child 1 of the picker layout confirms the selection.
        layout.getChildAt(1).performClick();
        // The picker's result intent is delivered to the activity as if the picker had returned
        // it.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // Each photo's server path comes back in pick order, and the page receives them joined by
        // a comma through a javascript: URL.
        waitFor(() -> page(activity).getLastLoadedUrl().startsWith("javascript:onChooseResult"));
        assertEquals("javascript:onChooseResult('/Uploads/Comment/1.jpg,/Uploads/Comment/2.jpg')", page(activity).getLastLoadedUrl());
        assertArrayEquals(new byte[]{1, 2}, server.uploads.get("/Uploads/Comment/1.jpg"));
        assertArrayEquals(new byte[]{4, 5, 6}, server.uploads.get("/Uploads/Comment/2.jpg"));

        // An empty file as the only selection; the intent that choose() starts with no count is
        // answered with this selection.
        Intent empty = new Intent().putStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS,
                new ArrayList<>(Collections.singletonList(file(pictures, "empty.jpg", new byte[0]).getPath())));
        js.choose();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, empty);
        // The zero-byte upload is rejected, and the server's missing-parameter message reaches the
        // user as a toast.
        waitFor(() -> "缺少参数 image".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void upgradeOffersTheNewerVersionAndEnqueuesItsApk() throws Exception {
        SalerActivity activity = Robolectric.buildActivity(SalerActivity.class).setup().get();
        // The update check is answered asynchronously, so the test waits for a dialog to appear.
        bridge(activity, "appbridge://upgrade");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("检测到最新版本", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("1. 修复已知问题", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        // The enqueued request's id is stored under downloadUpdateId in the default preferences,
        // and its URI is the url the server advertised.
        assertEquals(server.update.getProperty("url"), shadowOf(shadowOf(manager).getRequest(
                PreferenceManager.getDefaultSharedPreferences(app).getLong("downloadUpdateId", -1))).getUri().toString());
    }

    @Test
    public void upgradeComparesVersionsPartByPart() throws Exception {
        SalerActivity activity = Robolectric.buildActivity(SalerActivity.class).setup().get();
        // Each case lists the installed version, the server version and the expected outcome.
        // Parts compare as numbers, so 1.0.10 beats 1.0.9 and 1.10 beats 1.2, while 1.0 ranks as
        // no newer than 1.0.0 and a lower server version gives no update.
        String[][] cases = {{"1.0.9", "1.0.10", "dialog"}, {"1.2", "1.10", "dialog"}, {"1.0.0", "1.0.0", "暂无更新"},
                {"1.0.0", "1.0", "暂无更新"}, {"2.0", "1.9.9", "暂无更新"}};
        for (String[] c : cases) {
            // Overrides the installed versionName that the app reads.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = c[0];
            server.update.setProperty("version", c[1]);
            // Resetting the dialog and toast records lets each wait see only this case's outcome.
            ShadowDialog.reset();
            ShadowToast.reset();
            bridge(activity, "appbridge://upgrade");
            waitFor(() -> ShadowDialog.getLatestDialog() != null || ShadowToast.getTextOfLatestToast() != null);
            assertEquals(Arrays.toString(c), c[2], ShadowDialog.getLatestDialog() != null ? "dialog" : ShadowToast.getTextOfLatestToast());
        }
        // With the server stopped, the check fails and the network-disconnected text is toasted.
        server.stop();
        ShadowToast.reset();
        bridge(activity, "appbridge://upgrade");
        waitFor(() -> "网络似乎已经断开连接了，请连接网络后重试".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void clientSendsParamsAndTurnsErrorsIntoTexts() throws Exception {
        final List<Object> results = new ArrayList<>();
        Map<String, String> params = new HashMap<>();
        params.put("client", "Android");
        // The path is relative; the recorded request shows it sent under /Shop, optionally behind
        // /Saler, depending on HOST.
        EClient.with().get("/Public/checkUpdates", params, collect(results));
        waitFor(() -> results.size() == 1);
        // Only this request should have reached the server so far, so it is at index 0.
        assertTrue(server.requests.get(0).matches("GET (/Saler)?/Shop/Public/checkUpdates"));
        assertTrue(((EResponse) results.get(0)).successful());

        // Tagged post to a path the server does not serve, used below to test error mapping.
        EClient.with().post("/Nowhere", new HashMap<String, String>(), collect(results), "tag");
        final List<Request<?>> sent = new ArrayList<>();
        // cancelAll serves to find the tagged request; sent.add returns true, so the matched
        // request is also cancelled.
        EClient.with().getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return "tag".equals(request.getTag()) && sent.add(request);
            }
        });
        Request<?> request = sent.get(0);
        // Errors are delivered by hand to check each mapping: a timeout, a 404 and a 500 each
        // become a fixed user text, appended as results 1 to 3.
        request.deliverError(new TimeoutError());
        request.deliverError(new ServerError(new NetworkResponse(404, new byte[0], new HashMap<String, String>(), false)));
        request.deliverError(new ServerError(new NetworkResponse(500, new byte[0], new HashMap<String, String>(), false)));
        assertEquals(Arrays.asList("网络连接超时，请稍后重试", "请求数据不存在，请检查请求参数或联系管理员反馈一下吧",
                "服务器可能出现问题了，程序猿正在抢救..."), results.subList(1, 4));
    }

    @Test
    public void platformLoginLogsIntoChatAndHandsBackTheUser() throws Exception {
        final List<Object> results = new ArrayList<>();
        ELogin login = new ELogin() {
            {
                // Runs in the instance initializer, so the listener is set before either login
                // starts; both logins then run at once.
                setListener(new OnLogin() {
                    @Override
                    public void successful(Map<String, String> params) {
                        results.add(params);
                    }

                    @Override
                    public void failure(String error) {
                        results.add(error);
                    }

                    @Override
                    public void register(Map<String, String> params) {
                    }
                });
                Map<String, String> params = new HashMap<>();
                params.put("username", "seller");
                params.put("password", "secret");
                login(EUrls.LOGIN_LOGIN, params);
                // A copy, so the first login's map is not changed while its request is pending.
                params = new HashMap<>(params);
                params.put("password", "wrong");
                login(EUrls.LOGIN_LOGIN, params);
            }
        };
        // The two answers may arrive in either order, hence the success is found by its type.
        waitFor(() -> results.size() == 2);
        assertTrue(results.contains("用户名或密码错误"));
        Map<?, ?> user = (Map<?, ?>) results.get(results.get(0) instanceof Map ? 0 : 1);
        assertEquals("7", user.get("user_id"));
        assertEquals("Seller", user.get("nickname"));
        assertEquals("/Uploads/avatar/7.jpg", user.get("headimgurl"));
        // The session handed back equals EClient's stored session, which must not be empty.
        assertEquals(EClient.session, user.get("session_id"));
        assertFalse(EClient.session.isEmpty());
        // A successful login also logs the user into chat as id 7 with the prefix.
        assertEquals("yjwy7", EMClient.getInstance().getCurrentUser());
    }
}
