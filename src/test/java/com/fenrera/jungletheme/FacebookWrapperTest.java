/*
 * Exercises FacebookWrapper's login, logout, app request, link share and Graph call paths. Each
 * result reaches the game as a script call to fbWrapperObj.jsbCallBack, whose JSON argument the
 * tests read back after running the main looper; cases that send no callback are detected by an
 * unchanged script count.
 */
package com.fenrera.jungletheme;

import static com.fenrera.jungletheme.TestSupport.lastCallback;
import static com.fenrera.jungletheme.TestSupport.scripts;
import static com.fenrera.jungletheme.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenrera.junglematch.R;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FacebookWrapperTest {
    private static final String CALLBACK = "fbWrapperObj.jsbCallBack";

    @Before
    public void startApp() {
        TestSupport.start();
        Util.initJSComplete();
    }

    /**
     * Results are posted to the main looper, so it is idled before the last callback is read.
     */
    private static JSONObject answer() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        return lastCallback(CALLBACK);
    }

    @Test
    public void loginGivesTokenAndPermissionsUntilLogout() throws Exception {
        assertFalse(FacebookWrapper.isFacebookLoggedIn());
        FacebookWrapper.login("public_profile,email");
        JSONObject login = answer();
        assertEquals("login", login.getString("type"));
        assertEquals(0, login.getInt("success"));
        assertEquals("public_profile,email", login.getString("permissions"));
        // The token in the callback must match what getAccessToken returns afterwards, so the
        // wrapper keeps the logged-in session.
        assertEquals(login.getString("accessToken"), FacebookWrapper.getAccessToken());
        assertEquals("100001", FacebookWrapper.getUserID());

        FacebookWrapper.login("publish_actions");
        // A second login asking for other permissions reports only the newly requested ones.
        assertEquals("publish_actions", answer().getString("permissions"));

        FacebookWrapper.logout();
        assertFalse(FacebookWrapper.isFacebookLoggedIn());
        // After logout the token and user id read back as empty strings rather than null.
        assertEquals("", FacebookWrapper.getAccessToken());
        assertEquals("", FacebookWrapper.getUserID());
    }

    @Test
    public void appRequestsNeedRecipients() throws Exception {
        FacebookWrapper.appRequests("{\"message\":\"Join me\",\"to\":\"100002,100003\"}");
        JSONObject request = answer();
        assertEquals("appRequest", request.getString("type"));
        assertEquals("100002,100003", request.getString("to"));
        assertTrue(request.getString("request").length() > 0);

        // The script count is taken so that a request without a "to" list can be shown to send no
        // callback, only a toast with the no_friends text.
        int answered = scripts().size();
        FacebookWrapper.appRequests("{\"message\":\"Join me\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(answered, scripts().size());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_friends), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareLinkAnswersWithThePost() throws Exception {
        FacebookWrapper.shareLink("{\"link\":\"https://share.example/game\",\"title\":\"Jungle\",\"text\":\"Play\",\"image\":\"https://share.example/i.png\"}");
        JSONObject share = answer();
        assertEquals("linkShare", share.getString("type"));
        assertTrue(share.getString("postId").length() > 0);

        FacebookWrapper.shareLink("{\"link\":\"https://share.example/game\",\"title\":\"Jungle\"}");
        // A second share without text or image still answers, and with a different post id from
        // the first.
        assertNotEquals(share.getString("postId"), answer().getString("postId"));
    }

    @Test
    public void graphCallsAreStoredAndReported() throws Exception {
        FacebookWrapper.login("public_profile");
        answer();
        int answered = scripts().size();

        // Parameters that are not JSON and an unknown Graph path both end without any callback.
        FacebookWrapper.onApi("/me/friends", "GET", "not json", 7);
        FacebookWrapper.onApi("/me/unknown", "GET", "{}", 7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(answered, scripts().size());

        // The invitable-friends call answers off the main looper, so the test polls; the callback
        // carries the storage key built from apiId 7 rather than the data, and the stored array
        // has the two entries asked for by "limit".
        FacebookWrapper.onApi("/me/invitable_friends", "GET", "{\"limit\":2}", 7);
        waitFor(() -> scripts().size() > answered);
        JSONObject api = lastCallback(CALLBACK);
        assertEquals("friendsData7.json", api.getString("data"));
        assertEquals(7, api.getInt("apiId"));
        assertEquals(2, new JSONObject(Cocos2dxLocalStorage.getItem("friendsData7.json")).getJSONArray("data").length());
    }
}
