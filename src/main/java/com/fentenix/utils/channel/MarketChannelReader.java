/*
 * Reads a channel value from another installed package's manifest. readMarketChannel opens that
 * package's context and assets. dumpManifest walks the binary manifest with the pull parser and
 * rebuilds indented XML-like text. buildAttributes writes each attribute as name="value" on its
 * own line, and resolveResource turns @id references into strings. The marker key is then searched
 * for in the resulting text.
 */
package com.fentenix.utils.channel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// 从已安装的 com.yingyonghui.market 的清单中读取渠道号
public final class MarketChannelReader {

	public static String readMarketChannel(Context context) {
		String channel = "";
		int nStart;
		try {
			// A package that is not installed throws NameNotFoundException, and the method then
			// returns an empty string.
			Context marketContext = context.createPackageContext(
					"com.yingyonghui.market",
					Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
			String s = "";
			if (marketContext != null) {
				AssetManager assetmanager = marketContext.getAssets();
				if (assetmanager != null) {
					// These Resources are built over the other package's assets so that @id
					// attribute values can be resolved against its string table.
					Resources resources = new Resources(assetmanager, context
							.getResources().getDisplayMetrics(), null);
					XmlResourceParser xmlresourceparser = assetmanager
							.openXmlResourceParser("AndroidManifest.xml");
					s = dumpManifest(xmlresourceparser, resources);
					xmlresourceparser.close();
				}
			}
			// s为清单文本，取 APPCHINA_QUDAO 之后第一对引号中的值作为渠道号，没有时为空
			if (!TextUtils.isEmpty(s) && s.contains("APPCHINA_QUDAO")) {
				// Skipping the marker plus one character passes the quote that closes the value
				// holding the marker. For text android:name="APPCHINA_QUDAO" followed by
				// android:value="abc", the next quote opens the value, so the result is abc.
				nStart = s.indexOf("APPCHINA_QUDAO");
				int length = "APPCHINA_QUDAO".length();
				channel = s.substring(nStart + length + 1, s.length());
				channel = channel.substring(channel.indexOf("\"") + 1,
						channel.length());
				channel = channel.substring(0, channel.indexOf("\""));
			} else {
				channel = "";
			}
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			channel = "";
		} catch (IOException e) {
			e.printStackTrace();
			channel = "";
		}
		return channel;
	}

	private static String dumpManifest(XmlResourceParser xmlresourceparser,
			Resources resources) {
		StringBuffer stringbuffer = new StringBuffer();
		int i = 0;
		try {
			// Depth rises on each start tag and falls on each end tag, giving one space of indent
			// per level. Text, CDATA, processing instructions and comments are copied inline. A
			// parse or I/O error stops the walk, and the text gathered so far is returned.
			for (int j = xmlresourceparser.getEventType(); j != XmlPullParser.END_DOCUMENT; j = xmlresourceparser
					.nextToken())
				switch (j) {
				case XmlPullParser.START_TAG:
					i++;
					stringbuffer.append("\n");
					appendIndent(stringbuffer, i);
					stringbuffer.append("<").append(xmlresourceparser.getName());
					stringbuffer.append(buildAttributes(xmlresourceparser,
							resources));
					stringbuffer.append(">");
					break;

				case XmlPullParser.END_TAG:
					i--;
					stringbuffer.append("\n");
					appendIndent(stringbuffer, i);
					stringbuffer.append("</").append(xmlresourceparser.getName())
							.append(">");
					break;

				case XmlPullParser.TEXT:
					stringbuffer.append(xmlresourceparser.getText());
					break;

				case XmlPullParser.CDSECT:
					stringbuffer.append("<!CDATA[")
							.append(xmlresourceparser.getText()).append("]]>");
					break;

				case XmlPullParser.PROCESSING_INSTRUCTION:
					stringbuffer.append("<?").append(xmlresourceparser.getText())
							.append("?>");
					break;

				case XmlPullParser.COMMENT:
					stringbuffer.append("<!--").append(xmlresourceparser.getText())
							.append("-->");
					break;
				}
		} catch (IOException ioexception) {
		} catch (XmlPullParserException xmlpullparserexception) {
		}
		return stringbuffer.toString();
	}

	private static void appendIndent(StringBuffer stringbuffer, int i) {
		if (stringbuffer == null)
			return;
		for (int j = 0; j < i; j++)
			stringbuffer.append(" ");

	}

	private static CharSequence buildAttributes(XmlResourceParser xmlresourceparser,
			Resources resources) {
		StringBuffer stringbuffer = new StringBuffer();
		for (int i = 0; i < xmlresourceparser.getAttributeCount(); i++)
			stringbuffer
					.append("\n")
					.append(xmlresourceparser.getAttributeName(i))
					.append("=\"")
					.append(resolveResource(
							xmlresourceparser.getAttributeValue(i), resources))
					.append("\"");

		return stringbuffer;
	}

	private static String resolveResource(String s, Resources resources) {
		// Only values of the form @ followed by a decimal resource id are resolved. A non-numeric
		// id or a failed lookup returns the value unchanged, as does any other value.
		if (s != null && s.startsWith("@") && resources != null) {
			try {
				int i = Integer.parseInt(s.substring(1));
				return resources.getString(i);
			} catch (NumberFormatException numberformatexception) {
			} catch (RuntimeException runtimeexception) {
			}
			return s;
		} else {
			return s;
		}
	}

}
