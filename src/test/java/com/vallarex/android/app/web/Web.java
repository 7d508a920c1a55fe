package com.vallarex.android.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallarex.android.R;
import com.vallarex.android.TestSupport;
import com.vallarex.android.app.activity.CommonWebViewActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;

/** What the web tests do: the pages a screen opens, the links a user taps, a page as the web engine fetches it. */
final class Web {
	private Web() {
	}

	/**
	 * The intent of the activity started last, or a failure; forgets the ones started before it
	 * (Robolectric keeps one queue for all and hands out the latest first).
	 */
	static Intent started() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null) {
			fail("no activity was started");
		}
		pages();
		return intent;
	}

	/** The page (the server path or URL) of the web screen started last. */
	static String page() {
		Intent intent = started();
		assertEquals(CommonWebViewActivity.class.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra("url");
	}

	/** The pages of all web screens started since the last look, the latest first. */
	static List<String> pages() {
		List<String> pages = new ArrayList<String>();
		for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); i != null; i = shadowOf(
				RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(CommonWebViewActivity.class.getName())) {
				pages.add(i.getStringExtra("url"));
			}
		}
		return pages;
	}

	/** The web screen for a page, as the app's showWebView starts it. */
	static Intent pageIntent(String page) {
		return new Intent(RuntimeEnvironment.getApplication(), CommonWebViewActivity.class).putExtra("url", page);
	}

	/** The activity that Android picks for a link the app started, through the manifest's filters. */
	static Intent resolved(Intent link) {
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertTrue(link.getComponent() == null);
		return TestSupport.resolve(link);
	}

	/** The class of the screen a link the app started last opens. */
	static String target() {
		return resolved(started()).getComponent().getClassName();
	}

	/** A link as a user taps it in a web page: the web engine asks the page's client first. */
	static void tapInPage(WebView view, String url) {
		assertTrue(url, shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
	}

	/** A link as a user taps it in a text view. */
	static void tapInText(TextView view, String url) {
		for (URLSpan span : ((Spanned) view.getText()).getSpans(0, view.getText().length(), URLSpan.class)) {
			if (span.getURL().equals(url)) {
				span.onClick(view);
				return;
			}
		}
		fail("no link " + url + " in " + view.getText());
	}

	/** The first text view showing links in the rows of the list, or null. */
	static TextView linkText(ListView list) {
		for (int position = 0; list.getAdapter() != null && position < list.getCount(); position++) {
			TextView found = linkText(list.getAdapter().getView(position, null, list));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The first text view under the view that shows links, or null. */
	static TextView linkText(View view) {
		if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
			Spanned text = (Spanned) ((TextView) view).getText();
			if (text.getSpans(0, text.length(), URLSpan.class).length > 0) {
				return (TextView) view;
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = linkText(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The web view of a web screen. */
	static WebView webView(Activity page) {
		return (WebView) page.findViewById(R.id.webview);
	}

	/** The page as the web engine fetches it: the URL and headers the web view was given. */
	static String fetch(WebView view) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl()).openConnection();
		Map<String, String> headers = shadowOf(view).getLastAdditionalHttpHeaders();
		if (headers != null) {
			for (Map.Entry<String, String> h : headers.entrySet()) {
				c.setRequestProperty(h.getKey(), h.getValue());
			}
		}
		assertEquals(200, c.getResponseCode());
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** The page's title. */
	static String title(String html) {
		Matcher m = Pattern.compile("<title>(.*?)</title>").matcher(html);
		assertTrue(html, m.find());
		return m.group(1);
	}

	/** The targets of the page's links. */
	static List<String> links(String html) {
		List<String> links = new ArrayList<String>();
		Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(html);
		while (m.find()) {
			links.add(m.group(1).replace("&amp;", "&"));
		}
		return links;
	}

	/** The first link of the page that starts with the prefix. */
	static String link(String html, String prefix) {
		for (String link : links(html)) {
			if (link.startsWith(prefix)) {
				return link;
			}
		}
		fail("no link " + prefix + "... in " + html);
		return null;
	}
}
