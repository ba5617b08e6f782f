package com.norriria.usrcck;

import android.net.Uri;

import com.cymetia.CymeTiaWebView;
import com.norriria.proxy.ProxyPay;
import com.norriria.proxy.ProxyRole;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PlatformServer;

/**
 * The start, not a test: one run of the SDK as a game's aggregation framework drives it through
 * Manager, under Robolectric, against the platform server's stand-in. It agrees in the privacy
 * screen, plays each platform page through its bridge, and prints what the framework receives.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Harness h = new Harness();
        h.echo = true;

        say("framework: onAppCreate, protocol(), then 同意并继续 in the privacy screen, initSDK()");
        h.initThroughPrivacy();
        say("screens shown: " + h.launched);

        PlatformServer.Account account = h.server.addAccount("player01", "secret01");
        say("framework: login() as " + account.account + ", a new account with no phone and no real name");
        h.loginThroughPages(account, account.id, "sub-token-" + account.id);
        h.runUntil(() -> h.floatButton() != null);
        say("float button shown on the game");

        ProxyRole role = new ProxyRole();
        role.serverid = "s1";
        role.servername = "一区";
        role.roleid = "r100";
        role.rolename = "剑客";
        role.rolelevel = "1";
        role.viplevel = "0";
        role.eventname = "创建角色";
        say("framework: updateRole(" + role.eventname + ")");
        h.manager.updateRole(role);
        h.awaitFramework("onUpdateRole(");
        h.runUntil(() -> !h.server.characters.isEmpty());
        say("stand-in received upload_type=" + h.server.characters.get(0).get("upload_type").getAsString());

        ProxyPay pay = new ProxyPay();
        pay.order_amount = 6;
        pay.goods_id = "gem60";
        pay.goods_name = "60 钻石";
        pay.fx_order_id = "FX20261217001";
        say("framework: pay(" + pay.goods_name + ", " + pay.order_amount + " 元)");
        h.manager.pay(role, pay);
        CymeTiaWebView.Bridge payPage = h.page("/sdk-h5/pay");
        String url = h.pageUrl();
        say("pay page (bottom sheet): " + url);
        payPage.verifyRecharge(Uri.parse(url).getQueryParameter("order_no"), "", "", "web");
        h.awaitFramework("onPay(");

        say("framework: logout()");
        h.manager.logout();
        h.awaitFramework("onLogout(");
    }

    private static void say(String line) {
        System.out.println(line);
    }
}
