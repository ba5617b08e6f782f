/*
 * Runs the adapter's login, auto login, logout and float-button flows on Robolectric against
 * PlatformServer, then checks the result lines the framework logs, the SDK's login state and the
 * pages that open. Each test builds its own Harness, which holds the server, the adapter as
 * h.manager and the game activity. A test reaches init either through the privacy step alone or
 * through a full login. A page's result is played by calling that page's bridge directly, and
 * dialogs are read through Robolectric's ShadowAlertDialog.
 */
package com.norriria.usrcck;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.cymetia.CymeTia;
import com.cymetia.internal.TokenManager;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.PlatformServer;

/** Jobs 3, 4, 7, 8 and 9: login through the pages, auto login, logout, the float button. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Shared setup for the logout and float-button tests: a full login, then a wait until the
     * float button view exists, so that later clicks and the check that it is gone have a view to
     * act on.
     */
    private static Harness loggedIn() throws Exception {
        Harness h = new Harness();
        h.initAndLogin();
        h.runUntil(() -> h.floatButton() != null);
        return h;
    }

    @Test
    public void loginThroughThePagesReportsTheAccountAndSubToken() throws Exception {
        Harness h = new Harness();
        PlatformServer.Account a = h.initAndLogin();
        // Index 2 is the third framework line logged for this harness, so any extra callback
        // logged during init would shift it. In ext the sub-account token takes the form
        // sub-<account id>, so an account with id 10003 gives {"token":"sub-10003"}.
        assertEquals("onLogin(true, uid=" + a.id + " ext={\"token\":\"sub-" + a.id + "\"}, 1 login success)",
                h.framework().get(2));
        assertTrue(CymeTia.getInstance().isLoggedIn());
    }

    @Test
    public void phoneAndRealNameDecideThePagesAfterLogin() throws Exception {
        Harness h = new Harness();
        h.initThroughPrivacy();
        PlatformServer.Account a = h.server.addAccount("rules", "pw");
        h.manager.login();
        // The new account's phone starts as an empty string, so the page after login is
        // bind-phone.
        h.page("/sdk-h5/login").onLoginSuccess(h.loginData(a).toString());
        assertTrue(h.nextPage().contains("/sdk-h5/bind-phone?"));
        // A masked number such as 138****0000 still leads to bind-phone. A full number with
        // is_realname 0 leads to realname, and the same number with 1 leads to sub-account
        // selection.
        assertTrue(pageAfterLogin(h, a, "138****0000", 0).contains("/sdk-h5/bind-phone?"));
        assertTrue(pageAfterLogin(h, a, "13800000000", 0).contains("/sdk-h5/realname?"));
        assertTrue(pageAfterLogin(h, a, "13800000000", 1).contains("/sdk-h5/sub-account?"));
    }

    /**
     * The account fields are changed on the server before onLoginComplete is called, because the
     * page chosen after it depends on them. The earlier page is closed first and the game must be
     * back on top, so that nextPage returns the page opened by this call.
     */
    private static String pageAfterLogin(Harness h, PlatformServer.Account a, String phone, int isRealname) {
        h.top().finish();
        h.runUntil(() -> h.top() == h.game);
        a.phone = phone;
        a.isRealname = isRealname;
        CymeTia.getInstance().onLoginComplete();
        return h.nextPage();
    }

    /** A token saved by an earlier run, and the game's login() after init. */
    private static void loginWithSavedToken(Harness h, String token, String accountId, String playerName) {
        // The token is saved before init and login(), so that login() finds it and checks it with
        // the server instead of opening the login page.
        new TokenManager(h.app).saveToken(token, accountId, 0, playerName);
        h.initThroughPrivacy();
        h.manager.login();
    }

    /**
     * Waits until any alert dialog has been shown and returns the latest one, which is the
     * auto-login tip.
     */
    private static AlertDialog autoLoginTip(Harness h) {
        h.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aSavedTokenShowsTheTipAndEnteringCompletesLogin() throws Exception {
        Harness h = new Harness();
        // nanoTime keeps the account name unique, because start() runs the server once per process
        // and it keeps its accounts from test to test.
        PlatformServer.Account a = h.server.addAccount("saved" + System.nanoTime(), "pw");
        // A full phone and is_realname 1 skip the bind-phone and realname pages, so entering goes
        // straight to sub-account selection.
        a.phone = "13900000000";
        a.isRealname = 1;
        String token = h.loginData(a).get("token").getAsString();
        loginWithSavedToken(h, token, a.id, a.playerName);
        AlertDialog tip = autoLoginTip(h);
        assertTrue(shadowOf(tip).getMessage().toString().contains(a.playerName));
        assertTrue(shadowOf(tip).getMessage().toString().contains(a.id));
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.page("/sdk-h5/sub-account").onSubAccountSelected(a.id, "");
        // Here ext holds the saved login token itself, not a sub- token as in a login through the
        // pages.
        assertEquals("onLogin(true, uid=" + a.id + " ext={\"token\":\"" + token + "\"}, 1 login success)",
                h.awaitFramework("onLogin("));
    }

    @Test
    public void switchingAccountInTheTipClearsTheTokenAndOpensLogin() throws Exception {
        Harness h = new Harness();
        PlatformServer.Account a = h.server.addAccount("switch" + System.nanoTime(), "pw");
        loginWithSavedToken(h, h.loginData(a).get("token").getAsString(), a.id, a.playerName);
        autoLoginTip(h).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        h.page("/sdk-h5/login?");
        assertFalse(CymeTia.getInstance().isLoggedIn());
    }

    @Test
    public void aRefusedTokenOpensLogin() throws Exception {
        Harness h = new Harness();
        // The server never issued this token, so check_token answers 1101. The tip is not shown
        // and the login page opens instead.
        loginWithSavedToken(h, "no-such-token", "10000", "");
        h.page("/sdk-h5/login?");
        // Robolectric resets its shadows for each test, so any dialog found here would have come
        // from this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void logoutRemovesTheFloatButtonAndClearsTheToken() throws Exception {
        Harness h = loggedIn();
        h.manager.logout();
        assertNull(h.floatButton());
        assertEquals("onLogout(true, 1 )", h.awaitFramework("onLogout("));
        assertFalse(CymeTia.getInstance().isLoggedIn());
        assertNull(CymeTia.getInstance().getSubToken());
        h.manager.login();
        h.page("/sdk-h5/login?");
        // The URL is passed as the failure message. No account_id after logout shows that the
        // saved token was cleared and not reused.
        assertFalse(h.pageUrl(), h.pageUrl().contains("account_id="));
    }

    @Test
    public void aRefusedLogoutStillClearsTheToken() throws Exception {
        Harness h = loggedIn();
        // Calling the server's logout directly with the live token removes it from the server, so
        // the adapter's own logout then gets 1101. It reports failure as code 0 with the server's
        // message, yet the SDK's login state is still cleared.
        h.server.handle("/api/sdk/logout", new JsonObject(), CymeTia.getInstance().getToken());
        h.manager.logout();
        assertEquals("onLogout(false, 0 未登录或 token 无效)", h.awaitFramework("onLogout("));
        assertFalse(CymeTia.getInstance().isLoggedIn());
    }

    @Test
    public void theFloatButtonListsEnabledItemsAndOpensOne() throws Exception {
        Harness h = loggedIn();
        h.floatButton().performClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The gift item is disabled in the server's game config, so the menu lists only the two
        // enabled titles, in config order.
        assertArrayEquals(new CharSequence[] {"用户中心", "客服"}, menu.getItems());
        // Item 1 is the service entry, whose menu URL is /sdk-h5/service.
        menu.clickOnItem(1);
        h.page("/sdk-h5/service");
    }

    @Test
    public void logoutFromAPageReportsLogoutAndOpensLogin() throws Exception {
        Harness h = loggedIn();
        h.floatButton().performClick();
        // Item 0 opens the user center page, and that page's bridge then reports the logout.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        h.page("/sdk-h5/user").logout();
        assertEquals("onLogout(true, 1 )", h.awaitFramework("onLogout("));
        h.page("/sdk-h5/login?");
        assertNull(h.floatButton());
        assertFalse(CymeTia.getInstance().isLoggedIn());
        assertNull(CymeTia.getInstance().getSubToken());
    }
}
