/*
 * Sends role reports and payments through the adapter after login, and checks both the framework
 * callbacks and what the server recorded. role() and pay() build the objects the game would fill.
 * payThroughSheet runs pay() through to its page, reads the order from the page URL and plays the
 * page's verify call, marking the order paid on the server first when asked. The server's lists
 * and maps persist from test to test, so each check reads relative to the state before the call.
 */
package com.norriria.usrcck;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.view.Gravity;

import com.cymetia.CymeTiaWebView;
import com.norriria.proxy.ProxyPay;
import com.norriria.proxy.ProxyRole;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PlatformServer;

/** Jobs 5 and 6: role report and payment, through Manager. */
@RunWith(RobolectricTestRunner.class)
public class RolePayTest {

    private static ProxyRole role(String eventName) {
        ProxyRole role = new ProxyRole();
        role.serverid = "s1";
        role.roleid = "r1";
        role.rolename = "剑客";
        role.eventname = eventName;
        return role;
    }

    private static ProxyPay pay(double yuan) {
        ProxyPay pay = new ProxyPay();
        pay.order_amount = yuan;
        pay.goods_id = "gem";
        pay.goods_name = "钻石";
        pay.fx_order_id = "FX" + System.nanoTime();
        return pay;
    }

    @Test
    public void roleReportsReachTheServerWithTheEventsUploadType() throws Exception {
        Harness h = new Harness();
        PlatformServer.Account a = h.initAndLogin();
        // Each pair is an event name and the upload_type the server should receive. Creating maps
        // to create, also when followed by a level-up. Entering maps to online, levelling up to
        // levelUp and quitting to offline. Any other name maps to other, and an empty or null name
        // maps to unknown.
        String[][] cases = {{"创建角色", "create"}, {"创建后升级", "create"}, {"进入游戏", "online"},
                {"升级", "levelUp"}, {"退出游戏", "offline"}, {"领奖", "other"}, {"", "unknown"}, {null, "unknown"}};
        for (String[] c : cases) {
            // characters keeps every report from every test in this process, so before marks where
            // this call's report will land.
            int before = h.server.characters.size();
            h.manager.updateRole(role(c[0]));
            assertEquals("onUpdateRole(true, 1 update role success)", h.awaitFramework("onUpdateRole("));
            // The index before is only read after the list has grown past it.
            h.runUntil(() -> h.server.characters.size() > before);
            assertEquals(c[1], h.server.characters.get(before).get("upload_type").getAsString());
            assertEquals(a.id, h.server.characters.get(before).get("account_id").getAsString());
        }
    }

    /** pay(), then the pay page as a bottom sheet; returns its URL after the page reports back. */
    private static Uri payThroughSheet(Harness h, ProxyPay pay, boolean paidByTest) {
        h.manager.pay(role("充值"), pay);
        CymeTiaWebView.Bridge page = h.page("/sdk-h5/pay?");
        // The pay page must open as a bottom sheet, which shows in its window gravity.
        assertEquals(Gravity.BOTTOM, h.top().getWindow().getAttributes().gravity);
        Uri url = Uri.parse(h.pageUrl());
        // The server reports paid only for order numbers in paidOrders, so adding the number here
        // makes recharge_verify succeed.
        if (paidByTest) h.server.paidOrders.add(url.getQueryParameter("order_no"));
        page.verifyRecharge(url.getQueryParameter("order_no"), "", "", "web");
        return url;
    }

    @Test
    public void anUnpaidOrderReportsPayFailed_withThePriceInWholeCents() throws Exception {
        Harness h = new Harness();
        h.initAndLogin();
        ProxyPay pay = pay(6.499);
        Uri url = payThroughSheet(h, pay, false);
        assertEquals("onPay(false, " + pay.fx_order_id + ", 0 订单未支付)", h.awaitFramework("onPay("));
        // 6.499 yuan gives 649, so the fraction below a cent is dropped. 19.99 must give exactly
        // 1999, although (int)(19.99 * 100) in double arithmetic would give 1998.
        assertEquals("649", url.getQueryParameter("amount"));
        assertEquals("钻石", url.getQueryParameter("product_name"));
        assertEquals(String.valueOf(PlatformServer.GAME_ID), url.getQueryParameter("game_id"));
        // The server's order keeps the framework's order id in ext_info, which ties the order back
        // to fx_order_id.
        assertEquals(pay.fx_order_id, h.server.orders.get(url.getQueryParameter("order_no")).get("ext_info").getAsString());
        assertEquals("1999", payThroughSheet(h, pay(19.99), false).getQueryParameter("amount"));
    }

    @Test
    public void anOrderThatBillingPaidReportsPaySucceeded() throws Exception {
        Harness h = new Harness();
        h.initAndLogin();
        ProxyPay pay = pay(30);
        payThroughSheet(h, pay, true);
        assertEquals("onPay(true, " + pay.fx_order_id + ", 1 支付成功)", h.awaitFramework("onPay("));
    }

    @Test
    public void aRefusedOrderReportsPayFailed() throws Exception {
        Harness h = new Harness();
        // Only the privacy step is done and there is no login, so there is no token. The pay fails
        // with code 0 and the server's 1101 message.
        h.initThroughPrivacy();
        ProxyPay pay = pay(6);
        h.manager.pay(role("充值"), pay);
        assertEquals("onPay(false, " + pay.fx_order_id + ", 0 未登录或 token 无效)", h.awaitFramework("onPay("));
    }
}
