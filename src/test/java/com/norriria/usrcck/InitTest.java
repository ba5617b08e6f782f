package com.norriria.usrcck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cymetia.CymeTia;
import com.cymetia.SplashActivity;
import com.cymetia.internal.TokenManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;

/** Jobs 1 and 2: start-up, consent and init, through Manager as the framework calls it. */
@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void agreeingAfterTheSplashReportsProtocolAndInit() throws Exception {
        Harness h = new Harness();
        h.initThroughPrivacy();
        assertEquals(List.of("Activity", "SplashActivity", "PrivacyActivity"), h.launched);
        assertEquals(List.of("onProtocol(true)", "onInit(true, 1 init success)"), h.framework());
        assertTrue(h.top() == h.game);
    }

    /** onAppCreate, protocol(), the given answer on the privacy screen, initSDK(); returns what the framework got. */
    private static List<String> initAnsweringPrivacy(Consumer<Harness> answer) throws Exception {
        Harness h = new Harness();
        h.manager.onAppCreate(h.app);
        h.manager.protocol();
        h.runUntil(() -> h.launched.contains("PrivacyActivity"));
        answer.accept(h);
        h.manager.initSDK(h.game);
        return h.framework();
    }

    @Test
    public void disagreeingFailsInit() throws Exception {
        assertEquals(List.of("onInit(false, 0 用户拒绝隐私协议)"), initAnsweringPrivacy(h -> h.click("不同意")));
    }

    @Test
    public void theBackKeyOnThePrivacyScreenFailsInit() throws Exception {
        assertEquals(List.of("onInit(false, 0 用户拒绝隐私协议)"), initAnsweringPrivacy(h -> h.top().onBackPressed()));
    }

    @Test
    public void aSplashImageServerThatNeverAnswersStillEndsTheSplash() throws Exception {
        Harness h = new Harness();
        h.manager.onAppCreate(h.app);
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            h.app.startActivity(new Intent(h.app, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("splash_url", "http://127.0.0.1:" + silent.getLocalPort() + "/splash.png"));
            h.runUntil(() -> h.launched.contains("PrivacyActivity"));
        }
    }

    @Test
    public void aWrongAppKeyFailsInitWithTheServersMessage() throws Exception {
        Harness h = new Harness();
        h.server.apps.put(h.asset("bst_params.json").get("AppID").getAsString(), "another-key");
        assertEquals("onInit(false, 0 app_key 错误)", h.initThroughPrivacy());
    }

    @Test
    public void initSdkAfterTheSdksAnswerReportsIt_andAgreedConsentIsNotAskedAgain() throws Exception {
        Harness h = new Harness();
        new TokenManager(h.app).setPrivacyAgreed();
        h.manager.onAppCreate(h.app);
        h.manager.protocol();
        h.runUntil(() -> CymeTia.getInstance().isInitialized());
        assertEquals(List.of("onProtocol(true)"), h.framework());
        h.manager.initSDK(h.game);
        assertEquals(List.of("onProtocol(true)", "onInit(true, 1 init success)"), h.framework());
        assertFalse(h.launched.contains("PrivacyActivity"));
    }

    @Test
    public void initSdkAloneStartsTheFlowWithoutReportingProtocol() throws Exception {
        Harness h = new Harness();
        h.manager.onAppCreate(h.app);
        h.manager.initSDK(h.game);
        h.runUntil(() -> h.launched.contains("PrivacyActivity"));
        h.click("同意并继续");
        h.awaitFramework("onInit(");
        assertEquals(List.of("onInit(true, 1 init success)"), h.framework());
    }

    @Test
    public void guildIdsAreReadFromTheApkSigningBlock() throws Exception {
        Harness h = new Harness();
        File apk = File.createTempFile("guild", ".apk");
        apk.deleteOnExit();
        Files.write(apk.toPath(), apkWithGuildBlock("{\"guild_id\":7,\"promote_org_id\":3}"));
        shadowOf(h.app.getPackageManager()).getInternalMutablePackageInfo(h.app.getPackageName())
                .applicationInfo.sourceDir = apk.getPath();
        h.initThroughPrivacy();
        h.manager.login();
        h.page("/sdk-h5/login");
        String url = h.pageUrl();
        assertTrue(url, url.contains("&guild_id=7&promote_org_id=3"));
    }

    /** A zip with no entries, and before its central directory an APK signing block holding one guild pair. */
    private static byte[] apkWithGuildBlock(String json) {
        byte[] value = json.getBytes(StandardCharsets.UTF_8);
        int pairs = 8 + 4 + value.length;
        long size = pairs + 8 + 16;
        ByteBuffer b = ByteBuffer.allocate(32 + 8 + (int) size + 22).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[32]);
        b.putLong(size).putLong(4 + value.length).putInt(1212501313).put(value);
        b.putLong(size).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        int cdOffset = b.position();
        b.putInt(0x06054b50).putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0)
                .putInt(0).putInt(cdOffset).putShort((short) 0);
        return b.array();
    }
}
