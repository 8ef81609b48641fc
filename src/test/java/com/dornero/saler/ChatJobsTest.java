/*
 * Robolectric tests of the chat flows, each starting from AppTest's state: a fresh ShopServer
 * behind the proxy settings and nobody logged in. They drive the page bridge through appbridge
 * URLs and the JSInterface object and check the resulting chat user and session. They also render
 * a saved goods message in ChatActivity, send texts and check the intent that starts the saving
 * service. Finally, they force account-conflict disconnects with the app in front and in the
 * background.
 */
package com.dornero.saler;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dornero.saler.ui.SalerActivity;
import com.dorvolin.lib.ChatService;
import com.dorvolin.lib.ELogin;
import com.dorvolin.lib.JavaScript;
import com.dorvolin.lib.R;
import com.dorvolin.lib.http.EClient;
import com.dorvolin.lib.ui.ChatActivity;
import com.dorvolin.lib.utils.ESPUtils;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.Goods;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.widget.chatrow.GoodsRow;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatJobsTest extends AppTest {

    /** Logs user 5 into chat as the login bridge does, which also stores the chat user. */
    private static void loginUser5() {
        // The map holds only user_id 5; later tests expect this to log chat in as yjwy5 and to
        // store that user for getSession.
        new ELogin().ease(Collections.singletonMap("user_id", "5"));
    }

    @Test
    public void loginBridgeLogsIntoChatAndHandsTheSessionToThePage() {
        loginUser5();
        SalerActivity activity = Robolectric.buildActivity(SalerActivity.class).setup().get();
        // Loads the login page first; the last assertion checks that the bridge then navigates to
        // the Saler page.
        activity.mWebView.loadUrl("http://app.shop.example/Saler/login");
        // headimgurl is percent-encoded, and %2F decodes to /, as the stored /a.png confirms.
        bridge(activity, "appbridge://login?user_id=7&session_id=s7&nickname=N&headimgurl=%2Fa.png");
        // Idling the main looper runs the work the bridge posted, such as the evaluated
        // JavaScript.
        shadowOf(Looper.getMainLooper()).idle();
        // The chat user is the bridge's user_id 7 with the yjwy prefix, the same mapping
        // Protocol.ease shows in RulesTest.
        assertEquals("yjwy7", EMClient.getInstance().getCurrentUser());
        assertEquals("s7", EClient.session);
        // The session is written into the page's localStorage through evaluated JavaScript.
        assertEquals("window.localStorage.setItem('session_id','s7');", page(activity).getLastEvaluatedJavascript());
        assertEquals("N", ESPUtils.getString(activity, "nickname"));
        assertEquals("/a.png", ESPUtils.getString(activity, "headimgurl"));
        assertEquals("http://app.shop.example/Saler", page(activity).getLastLoadedUrl());
    }

    @Test
    public void sessionFromThePageIsKeptAndLogsTheStoredUserBackIntoChat() {
        loginUser5();
        EMClient.getInstance().logout(false, null);
        SalerActivity activity = Robolectric.buildActivity(SalerActivity.class).setup().get();
        // Takes the object the activity registered on the page under the name JSInterface and
        // calls it the way page script would.
        JavaScript js = (JavaScript) page(activity).getJavascriptInterface("JSInterface");
        // A non-empty session is kept and the chat user stored by loginUser5 is logged back in,
        // even though chat was logged out above.
        js.getSession("abc");
        assertEquals("abc", EClient.session);
        assertEquals("yjwy5", EMClient.getInstance().getCurrentUser());
        // Each of the texts empty, null and undefined clears the session; abc is set first every
        // time, so each case starts with a session present.
        for (String none : new String[]{"", "null", "undefined"}) {
            js.getSession("abc");
            js.getSession(none);
            assertNull(none, EClient.session);
        }
    }

    @Test
    public void chatBridgeOpensTheChatOnlyForALoggedInUserWithAPartner() {
        SalerActivity activity = Robolectric.buildActivity(SalerActivity.class).setup().get();
        // Nobody is logged into chat yet, so the bridge only shows the login-failure toast.
        bridge(activity, "appbridge://chat?user_id=9&headimgurl=%2Fb.png");
        assertEquals("环信登录失败", ShadowToast.getTextOfLatestToast());
        loginUser5();
        // Logged in but given no user_id, the bridge shows the parameter-error toast.
        bridge(activity, "appbridge://chat");
        assertEquals("参数错误", ShadowToast.getTextOfLatestToast());
        bridge(activity, "appbridge://chat?user_id=9&headimgurl=%2Fb.png");
        // The first started activity must be the chat, so the two failing calls started none. Its
        // intent carries the prefixed chat id, the raw id 9 under ChatService.ID and the decoded
        // avatar, which also becomes RECEIVE_AVATAR.
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("yjwy9", chat.getStringExtra("user_id"));
        assertEquals("9", chat.getStringExtra(ChatService.ID));
        assertEquals("/b.png", chat.getStringExtra("headimgurl"));
        assertEquals("/b.png", EaseUserUtils.RECEIVE_AVATAR);
    }

    @Test
    public void chatShowsGoodsSendsTextsAndClosesOnBack() throws Exception {
        loginUser5();
        // A received text message from yjwy9 with an empty body; the Goods.KEY attribute is what
        // the assertion below expects to render as a GoodsRow.
        EMMessage goods = EMMessage.createTxtReceiveMessage("", "yjwy9");
        goods.setAttribute(Goods.KEY, new JSONObject("{\"goods_name\":\"Tea\",\"goods_price\":\"9.90\"}"));
        // Saved locally, so the conversation opened below already holds it.
        EMClient.getInstance().chatManager().saveMessage(goods);
        Intent intent = new Intent(app, ChatActivity.class).putExtra("user_id", "yjwy9").putExtra(ChatService.ID, "9");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();

        // Walks the fragment layout by child index, with the message list at 0 and the input bar
        // at 1; these indexes must follow any change in layout order.
        ViewGroup layout = (ViewGroup) ((ViewGroup) chat.findViewById(R.id.fl_fragment)).getChildAt(0);
        ListView list = (ListView) layout.getChildAt(0);
        // Builds row 0 straight from the adapter, without a layout pass.
        ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
        assertTrue(row instanceof GoodsRow);
        // Child 1 is GoodsRow's info column, which follows the image at child 0 and holds the name
        // and then the price.
        ViewGroup info = (ViewGroup) row.getChildAt(1);
        assertEquals("Tea", ((TextView) info.getChildAt(0)).getText().toString());
        // The price view shows a ￥ prefix in front of the stored 9.90.
        assertEquals("￥9.90", ((TextView) info.getChildAt(1)).getText().toString());

        ViewGroup input = (ViewGroup) layout.getChildAt(1);
        // Sending with an empty input adds nothing, so the conversation still holds only the goods
        // message.
        input.getChildAt(1).performClick();
        // The same list is checked after the next send, so the test relies on it reflecting
        // messages added later.
        List<EMMessage> messages = EMClient.getInstance().chatManager().getConversation("yjwy9");
        assertEquals(1, messages.size());
        ((EditText) input.getChildAt(0)).setText("hi");
        input.getChildAt(1).performClick();
        assertEquals(2, messages.size());
        assertEquals("hi", messages.get(1).getText());
        // Outgoing messages carry a user attribute whose id is the sender's chat id.
        assertEquals("yjwy5", messages.get(1).getJSONObjectAttribute("user").getString("id"));
        // Sending also starts ChatService with the partner's raw id 9 and the text; exactly one
        // such start is expected, since the empty send started none.
        Intent saved = shadowOf(app).getNextStartedService();
        assertEquals("9", saved.getStringExtra(ChatService.ID));
        assertEquals("hi", saved.getStringExtra(ChatService.CONTENT));
        assertNull(shadowOf(app).getNextStartedService());

        chat.onBackPressed();
        // Back finishes the chat activity.
        assertTrue(chat.isFinishing());
    }

    @Test
    public void accountUsedElsewhereToastsInFrontAndNotifiesInTheBackground() throws Exception {
        // Code 207 must raise no toast.
        EMClient.getInstance().disconnect(207);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        // Code 206 is reported from another thread, so the toast appears only after the main
        // looper runs the posted work; hence the idle after join.
        Thread sdk = new Thread(() -> EMClient.getInstance().disconnect(206)); // the chat SDK reports on its own thread
        sdk.start();
        sdk.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("您的帐号在另一台设备上登录", ShadowToast.getTextOfLatestToast());

        ActivityManager.RunningAppProcessInfo behind = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), null);
        // Marking the app's only process as cached makes the app count as being in the background.
        behind.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(behind));
        // No idle is needed here, because the notification is checked directly after the call.
        EMClient.getInstance().disconnect(206);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under id 1001, with the conflict text and a content intent
        // that opens SalerActivity.
        Notification notification = shadowOf(notifications).getNotification(1001);
        assertEquals("您的帐号在另一台设备上登录！", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(SalerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
