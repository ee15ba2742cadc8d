/*
 * Resolves the app's distribution channel string through a chain of fallbacks. getChannel locates
 * the installed APK and calls readChannelFromApk. That method returns a value saved in
 * preferences, or else reads the extra field of the APK's last archive entry, or else queries a
 * content provider, or else asks MarketChannelReader to parse another package's manifest. Any
 * failure along the way ends in "default", and only a value taken from the APK is saved.
 */
package com.fentenix.utils.channel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.fentenix.AppContextProvider;
import com.fentenix.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class ChannelResolver {

    // APK 最后一个条目的 extra 字段中渠道号之前的前缀
    public final static byte[] SIGNATURE_PREFIX = new byte[] { (byte) 0x0F,
            (byte) 0x0E };

    /**
     * 获取渠道号
     * 
     * @return default 读取失败
     */
    public static String getChannel() {
        Context context = AppContextProvider.getInstance().getContext();
        if (context == null) {
            Logger.log("acid:default");
            return "default";
        }
        PackageManager pkgManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String sourceDir = "";
        String channel = "default";
        // Any exception from locating or reading the APK is caught here, so channel keeps its
        // initial "default".
        try {
            if (pkgManager != null) {
                PackageInfo pkgInfo = pkgManager.getPackageInfo(packageName, 0);
                if (pkgInfo != null) {
                    ApplicationInfo appInfo = pkgInfo.applicationInfo;
                    sourceDir = appInfo.sourceDir;
                    channel = readChannelFromApk(context, sourceDir);
                }
            }
        } catch (Exception e) {
			e.printStackTrace();
        }
        Logger.log("acid:" + channel);
        return channel;
    }

    /**
     * 先取已保存的渠道号，否则从 APK 最后一个条目的 extra 字段读取并保存
     * 
     * @param context
     * @param apkPath APK 文件路径
     * @return 渠道号
     */
    private static String readChannelFromApk(Context context, String apkPath)
            throws Exception {
        // A saved non-empty value skips the APK scan entirely. An empty string counts as nothing
        // saved.
        String channel = ChannelPreferences.getString(context,
                "yyh_saved_channel_no", "");
        if (!TextUtils.isEmpty(channel)) {
            return channel;
        }
        byte[] extraInfo = null;
        File sourceFile = new File(apkPath);
        JarFile jarFile = null;
        try {
            if (!sourceFile.exists() || !sourceFile.canRead()) {
                throw new Exception("Cannot read file or not exists");
            }
            jarFile = new JarFile(sourceFile);
            // Entries are counted as they are enumerated. The entry whose ordinal equals
            // jarFile.size() is the last one, and only its extra field is kept. In a 10-entry
            // archive, for example, the tenth entry supplies extraInfo.
            int nJarEntry = 0;
            int nCount = jarFile.size();
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                nJarEntry++;
                JarEntry localJarEntry = entries.nextElement();
                jarFile.getInputStream(localJarEntry);

                if (nJarEntry == nCount) {
                    extraInfo = localJarEntry.getExtra();
                }
            }
        } catch (IOException localIOException) {
            // Wrapped I/O failures propagate to getChannel, which then returns "default". The jar
            // is closed either way in the finally block.
            Exception exception = new Exception(localIOException);
            throw exception;
        } finally {
            if (null != jarFile) {
                try {
                    jarFile.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        // The extra must be longer than the two prefix bytes and start with them; the bytes after
        // the prefix form the channel. For example, a 7-byte extra yields 5 channel bytes. These
        // are decoded with the platform default charset and saved for later calls.
        if ((null != extraInfo) && (extraInfo.length > SIGNATURE_PREFIX.length)) {
            // verify the prefix of the extra info
            for (int i = 0; i < SIGNATURE_PREFIX.length; i++) {
                if (extraInfo[i] != SIGNATURE_PREFIX[i]) {
                    // 前缀不符，改用其他方式获取
                    return queryChannelProvider(context);
                }
            }

            byte[] channelNoBytes = new byte[extraInfo.length
                    - SIGNATURE_PREFIX.length];
            for (int i = 0; i < channelNoBytes.length; i++) {
                channelNoBytes[i] = extraInfo[i + SIGNATURE_PREFIX.length];
            }
            channel = new String(channelNoBytes);
            ChannelPreferences.putString(context,
                    "yyh_saved_channel_no", channel);
            return channel;
        }
        return queryChannelProvider(context);
    }

    /**
     * 通过内容提供者查询渠道号，查不到时读取市场客户端清单中的渠道号
     * 
     * @param context
     * @return 渠道号，都取不到时为 default
     */
    private static String queryChannelProvider(Context context) {
        // The first column of the provider's first row is returned. A missing provider or an empty
        // cursor falls through to the manifest reader, and an empty result from that reader
        // becomes "default".
        Uri ALL_INFORMATION = Uri
                .parse("content://com.yingyonghui.provider.PAY");
        Cursor cur = context.getContentResolver().query(ALL_INFORMATION, null,
                null, null, null);
        try {
            if (cur != null && cur.moveToFirst()) {
                return cur.getString(0);
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        String marketChannel = MarketChannelReader.readMarketChannel(context);
        if (TextUtils.isEmpty(marketChannel)) {
            return "default";
        } else {
            return marketChannel;
        }
    }
}
