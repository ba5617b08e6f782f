/*
 * Calls CymeTia's own password login, SMS login, real-name and user-info methods directly after
 * init, and checks their answers. Login results are read back from the adapter's log lines under
 * "[NorriRia]" that start with onLoginFinished. These are counted in order, so each login call's
 * answer is the next entry. The other calls report through an ApiClient.Callback that records a
 * single line. The server's accounts and SMS code maps are read directly, to get the code that was
 * sent and to check the account that was created.
 */
package com.norriria.usrcck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cymetia.CymeTia;
import com.cymetia.internal.ApiClient;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import standin.PlatformServer;

/** Jobs 10 to 12: CymeTia's own public calls, made after init with the adapter's callback installed. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    /** The adapter's log of each onLoginFinished it received. */
    private static List<String> loginsReported() {
        // ShadowLog keeps every line logged during the test, so earlier onLoginFinished lines
        // remain and a count is needed to pick out each new one.
        return ShadowLog.getLogsForTag("[NorriRia]").stream().map(i -> i.msg)
                .filter(m -> m.startsWith("onLoginFinished")).collect(Collectors.toList());
    }

    /**
     * count starts at 1: awaitLogin(h, 2) waits until there are two lines and returns the second.
     */
    private static String awaitLogin(Harness h, int count) {
        h.runUntil(() -> loginsReported().size() >= count);
        return loginsReported().get(count - 1);
    }

    @Test
    public void passwordLoginSavesTheTokenAndAWrongPasswordIsReported() throws Exception {
        Harness h = new Harness();
        h.initThroughPrivacy();
        PlatformServer.Account a = h.server.addAccount("pw" + System.nanoTime(), "right");
        CymeTia sdk = CymeTia.getInstance();
        sdk.loginPassword(a.account, "right");
        // A success line carries code 0, msg ok, the account id as d and the token as t, so its
        // end must equal the token the SDK saved.
        assertTrue(awaitLogin(h, 1).startsWith("onLoginFinished i:0 -- s:ok -- d:" + a.id + " -- t:"));
        assertTrue(sdk.isLoggedIn());
        assertEquals(a.id, sdk.getAccountId());
        assertTrue(awaitLogin(h, 1).endsWith(sdk.getToken()));

        sdk.loginPassword(a.account, "wrong");
        // A wrong password gets the server's 1202 answer, with d and t both null.
        assertEquals("onLoginFinished i:1202 -- s:密码错误 -- d:null -- t:null", awaitLogin(h, 2));
    }

    @Test
    public void smsLoginChecksTheCodeSentToThePhone() throws Exception {
        Harness h = new Harness();
        h.initThroughPrivacy();
        // For a nanoTime ending in 12345678 the phone is 13712345678. No account has that phone
        // yet, so login_sms creates one under the phone as its name.
        String phone = "137" + (System.nanoTime() % 100000000);
        CymeTia sdk = CymeTia.getInstance();
        sdk.sendSmsCode(phone, "login");
        // The server stores the code under the phone, so the test reads it from there.
        h.runUntil(() -> h.server.smsCodes.containsKey(phone));
        sdk.loginSms(phone, h.server.smsCodes.get(phone));
        assertTrue(awaitLogin(h, 1).startsWith("onLoginFinished i:0 -- s:ok -- d:"));
        assertEquals(phone, h.server.accounts.get(phone).phone);
        assertEquals(h.server.accounts.get(phone).id, sdk.getAccountId());

        sdk.sendSmsCode(phone, "login");
        h.runUntil(() -> h.server.smsCodes.containsKey(phone));
        // The server removed the first code when it was used, so a new one is requested. The wrong
        // code is picked to differ from the new one, which gives 1302.
        String wrong = h.server.smsCodes.get(phone).equals("000000") ? "111111" : "000000";
        sdk.loginSms(phone, wrong);
        assertEquals("onLoginFinished i:1302 -- s:验证码错误 -- d:null -- t:null", awaitLogin(h, 2));
    }

    /** Records one answer of an ApiClient call. */
    private static class Answer implements ApiClient.Callback {
        /**
         * The field is volatile because await polls it while the callback sets it, possibly from
         * another thread.
         */
        volatile String got;

        @Override
        public void onSuccess(int code, String msg, String dataJson) {
            // Code, msg and data JSON are joined with spaces, so a missing data prints as null.
            got = code + " " + msg + " " + dataJson;
        }

        @Override
        public void onFail(int code, String msg) {
            got = "fail " + code + " " + msg;
        }
    }

    private static String await(Harness h, Answer answer) {
        h.runUntil(() -> answer.got != null);
        return answer.got;
    }

    @Test
    public void realnameAuthRefusesABadIdCardThenAcceptsAndUserInfoShowsIt() throws Exception {
        Harness h = new Harness();
        h.initThroughPrivacy();
        PlatformServer.Account a = h.server.addAccount("rn" + System.nanoTime(), "pw");
        CymeTia sdk = CymeTia.getInstance();
        sdk.loginPassword(a.account, "pw");
        awaitLogin(h, 1);

        // A non-zero server code still arrives through onSuccess, with null data. The server
        // checks only for 18 characters, so 12345 gets 1401 and is_realname stays 0.
        assertEquals("1401 身份证号格式错误 null", await(h, call(sdk, "12345")));
        assertEquals(0, a.isRealname);
        assertEquals("0 ok {\"is_realname\":1}", await(h, call(sdk, "11010519491231002X")));

        Answer info = new Answer();
        sdk.getUserInfo(info);
        // Removes the "0 ok " prefix that Answer adds, leaving only the data JSON.
        String data = await(h, info).substring("0 ok ".length());
        assertEquals(1, JsonParser.parseString(data).getAsJsonObject().get("is_realname").getAsInt());
    }

    private static Answer call(CymeTia sdk, String idCard) {
        Answer answer = new Answer();
        sdk.realnameAuth("张三", idCard, answer);
        return answer;
    }
}
