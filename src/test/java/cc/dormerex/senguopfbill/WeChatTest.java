/*
 * Robolectric tests cover WeChat login and sharing through the JavaScript bridge. WeChat is
 * simulated by installing a com.tencent.mm package with WeChat's certificate in the shadow package
 * manager. Before each test the static WxApiHelper instance is cleared by reflection, so a helper
 * built in an earlier test is not reused; then the main activity is built and initPrivacyPlugins
 * is called. Requests to WeChat are read back as the next started activity aimed at
 * com.tencent.mm, and a login reply is fed in by starting WXEntryActivity with the extras that
 * WeChat would send.
 */
package cc.dormerex.senguopfbill;

import static cc.dormerex.senguopfbill.BridgeDriver.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.webkit.WebView;

import cc.dormerex.lib_wechat.WxApiHelper;
import cc.dormerex.lib_wechat.wxapi.WxApiUtils;
import cc.dormerex.senguopfbill.wxapi.WXEntryActivity;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    /**
     * WeChat's public signing certificate, which the SDK checks before it talks to the app.
     */
    private static final String WECHAT_CERTIFICATE = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

    private final Application application = RuntimeEnvironment.getApplication();
    @Rule
    public final AppStarted appStarted = new AppStarted();
    private ActivityController<MainActivity> controller;
    private WebView webView;
    private WebAppInterface js;

    @Before
    public void startApp() {
        ReflectionHelpers.setStaticField(WxApiHelper.class, "instance", null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().getBridge().getWebView();
        js = (WebAppInterface) shadowOf(webView).getJavascriptInterface("android");
        js.initPrivacyPlugins();
        // Activities started during setup are cleared, so awaitSentToWeChat sees only the intents
        // that the test's own calls send.
        shadowOf(application).clearNextStartedActivities();
    }

    @After
    public void stopApp() {
        controller.close();
    }

    /**
     * Tests that skip this call run with WeChat absent, which is the case
     * sharingWithoutWeChatOnlyToasts covers.
     */
    private void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature(WECHAT_CERTIFICATE)};
        shadowOf(application.getPackageManager()).installPackage(weChat);
    }

    private Intent awaitSentToWeChat() {
        // A one-element array lets the lambda keep the intent it polled, since a lambda cannot
        // assign a local; getNextStartedActivity removes the intent it returns, so the first
        // non-null one must be held on to.
        Intent[] sent = new Intent[1];
        await(() -> (sent[0] = shadowOf(application).getNextStartedActivity()) != null);
        assertEquals("com.tencent.mm", sent[0].getComponent().getPackageName());
        return sent[0];
    }

    @Test
    public void loginSendsAnAuthRequestAndItsCodeOpensTheOAuthCallback() throws Exception {
        installWeChat();
        // wxLogin(true) must send a SendAuth request whose state is the text true, read back from
        // the intent's extras.
        js.wxLogin(true);
        assertEquals("true", new SendAuth.Req(awaitSentToWeChat().getExtras()).state);

        // The reply carries the response bundle plus the message extras for a message from
        // com.tencent.mm. The checksum extra comes from the same content, sdkVersion and package
        // as the other extras, so changing one of them means changing that call too.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "abc";
        resp.state = "true";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        String content = "weixin://sendresp";
        int sdkVersion = 638058496;
        Intent reply = new Intent(application, WXEntryActivity.class).putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdkVersion, "com.tencent.mm"))
                .putExtra("_wxapi_command_type", resp.getType());
        // WXEntryActivity must pass the response on and finish at once; after the main looper
        // runs, the main WebView must load the OAuth callback with code abc, state STATE_LOGIN and
        // bind=true, matching the state true in the reply.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, reply).setup().get();
        assertTrue(entry.isFinishing());
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivity.BASE_URL_WX_OAUTH_CALLBACK + "&code=abc&state=STATE_LOGIN&bind=true",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void sharingWithoutWeChatOnlyToasts() {
        // With no WeChat package installed, the share must toast that WeChat is missing (您还没有安装微信)
        // and start no activity.
        js.shareUrlToSession("https://app.example/p/1", "标题", "描述", "aGVsbG8=");
        await(() -> "您还没有安装微信，请安装合适版本的微信".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void aSharedPageCarriesAThumbnailWithinWeChatsLimit() throws Exception {
        installWeChat();
        // Random pixels from a fixed seed make a 1000 by 800 PNG that compresses poorly, so the
        // app has to shrink it to meet the 32 KB limit; the seed keeps the image the same on every
        // run.
        BufferedImage image = new BufferedImage(1000, 800, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int x = 0; x < 1000; x++) {
            for (int y = 0; y < 800; y++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        js.shareUrlToSession("https://app.example/p/1", "标题", "描述", Base64.getEncoder().encodeToString(png.toByteArray()));
        // The share request is rebuilt as a WXMediaMessage from the intent extras; it must carry
        // the page URL and a thumbnail of 1 to 32768 bytes.
        WXMediaMessage message = WXMediaMessage.Builder.fromBundle(awaitSentToWeChat().getExtras());
        assertEquals("https://app.example/p/1", ((WXWebpageObject) message.mediaObject).webpageUrl);
        assertTrue(message.thumbData.length > 0 && message.thumbData.length <= 32 * 1024);

        // Robolectric accepts any bytes as a bitmap by default; once that is off, the short
        // non-image string fails to decode, and the app must toast that the shared image does not
        // exist (您分享的图片不存在).
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        js.shareUrlToSession("https://app.example/p/1", "标题", "描述", "aGVsbG8=");
        await(() -> "您分享的图片不存在，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
    }
}
