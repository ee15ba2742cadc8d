import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;


import com.fentenix.AppContextProvider;
import com.fentenix.utils.channel.ChannelResolver;
import com.fentenix.utils.channel.MarketChannelReader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelResolverTest {
    private Context context;

    @Before
    public void handContext() {
        context = RuntimeEnvironment.getApplication();
        AppContextProvider.getInstance().setContext(context);
    }

    /** An APK of two entries; the last one's extra field carries the channel when one is given. */
    private void setApk(String channel) throws Exception {
        File apk = new File(context.getCacheDir(), "app.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(1);
            ZipEntry last = new ZipEntry("META-INF/MANIFEST.MF");
            if (channel != null) {
                byte[] extra = ("\u000F\u000E" + channel).getBytes("UTF-8");
                last.setExtra(extra);
            }
            zip.putNextEntry(last);
        }
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.sourceDir = apk.getPath();
    }

    @Test
    public void readsAndKeepsChannelFromApk() throws Exception {
        setApk("yyh_42");
        assertEquals("yyh_42", ChannelResolver.getChannel());
        setApk(null);
        assertEquals("yyh_42", ChannelResolver.getChannel());
    }

    @Test
    public void asksMarketProviderWhenApkHasNone() {
        Robolectric.setupContentProvider(MarketChannelProvider.class, "com.yingyonghui.provider.PAY")
                .channel = "provider_7";
        assertEquals("provider_7", ChannelResolver.getChannel());
    }

    private void installMarket(String apk) {
        PackageInfo market = new PackageInfo();
        market.packageName = "com.yingyonghui.market";
        market.applicationInfo = new ApplicationInfo();
        market.applicationInfo.packageName = market.packageName;
        market.applicationInfo.sourceDir = new File(apk).getAbsolutePath();
        market.applicationInfo.publicSourceDir = market.applicationInfo.sourceDir;
        shadowOf(context.getPackageManager()).installPackage(market);
    }

    @Test
    public void readsInstalledMarketsManifest() {
        installMarket("target/market.apk");
        assertEquals("market_qudao", MarketChannelReader.readMarketChannel(context));
        assertEquals("market_qudao", ChannelResolver.getChannel());
    }

    @Test
    public void answersDefaultWithNothingToRead() {
        assertEquals("default", ChannelResolver.getChannel());
        installMarket("target/plugin.apk"); // a market manifest without APPCHINA_QUDAO
        assertEquals("default", ChannelResolver.getChannel());
        AppContextProvider.getInstance().setContext(null);
        assertEquals("default", ChannelResolver.getChannel());
    }
}
