/*
 * Opens Custompage756055 with Robolectric and checks which asset page its WebView loads, the
 * refresh item's spinner, BACK walking the web history, refused geolocation prompts and how links
 * are routed by scheme. Each test gets the WebView and its WebViewClient from the shadow and calls
 * the client's callbacks directly, as the WebView would while loading.
 */
package com.mivorio.dev706374.app743157;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Custompage756055Test {
	private Custompage756055 page;
	private WebView webView;
	private WebViewClient client;

	@Before
	public void open() {
		// setup() takes the activity through create, start and resume to visible, so the view, its
		// clients and the menu are in place before each test.
		page = Robolectric.buildActivity(Custompage756055.class).setup().get();
		webView = (WebView) page.findViewById(R.id.webView1);
		client = shadowOf(webView).getWebViewClient();
	}

	@Test
	public void loadsItsPageOrTheNamedOne() {
		// Without an extra the page's own index.html is loaded, and a NAVIGATION_PAGE path such as
		// "/about.html" is joined to the same asset folder instead.
		assertEquals("file:///android_asset/Custompage756055/index.html", shadowOf(webView).getLastLoadedUrl());

		Intent intent = new Intent().putExtra("com.mivorio.dev706374.app743157.NAVIGATION_PAGE", "/about.html");
		Custompage756055 other = Robolectric.buildActivity(Custompage756055.class, intent).setup().get();
		assertEquals("file:///android_asset/Custompage756055/about.html", shadowOf((WebView) other.findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	@Test
	public void refreshReloadsAndSpinsWhileLoading() {
		MenuItem refresh = page.refreshItem;
		// onPageStarted expands the refresh item's action view and onPageFinished collapses it
		// again, which is the spinner shown while loading.
		client.onPageStarted(webView, "file:///android_asset/Custompage756055/about.html", null);
		assertTrue(refresh.isActionViewExpanded());
		client.onPageFinished(webView, "file:///android_asset/Custompage756055/about.html");
		assertFalse(refresh.isActionViewExpanded());

		assertTrue(shadowOf(page).clickMenuItem(R.id.refresh));
		assertEquals(1, shadowOf(webView).getReloadInvocations());
	}

	@Test
	public void backWalksTheHistoryBeforeLeaving() {
		// With history, BACK goes back once and the page stays open; without it, the count of
		// goBack calls stays at 1 and BACK falls through to leaving the page.
		shadowOf(webView).setCanGoBack(true);
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(page.isFinishing());

		shadowOf(webView).setCanGoBack(false);
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
	}

	@Test
	public void geolocationIsRefusedWhileOff() {
		// The callback stores into a one-element array, since an anonymous class cannot assign a
		// local; it stays null if the callback is never called, so the assertion also proves the
		// prompt was answered.
		final Boolean[] allowed = new Boolean[1];
		shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1", new GeolocationPermissions.Callback() {
			@Override
			public void invoke(String origin, boolean allow, boolean retain) {
				allowed[0] = allow;
			}
		});
		assertEquals(Boolean.FALSE, allowed[0]);
	}

	@Test
	public void linksAreRoutedByScheme() {
		// https, file and about URLs return false, so the WebView loads them itself and no
		// activity is started.
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://127.0.0.1/page.html"));
		assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/Custompage756055/about.html"));
		assertFalse(client.shouldOverrideUrlLoading(webView, "about:blank"));
		assertNull(shadowOf(page).getNextStartedActivity());

		// tel links go to ACTION_DIAL with spaces, brackets and dashes removed: "tel:+1 (555)
		// 010-0" becomes "tel:+15550100".
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+1 (555) 010-0"));
		Intent dial = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+15550100", dial.getDataString());

		// Every other scheme is handed on unchanged with ACTION_VIEW.
		String[] viewed = {"mailto:hello@example.com", "geo:48.8,2.2", "market://details?id=x", "vnd.youtube:abc", "sms:+15550100", "mivorio://page"};
		for (String url : viewed) {
			assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
			Intent sent = shadowOf(page).getNextStartedActivity();
			assertEquals(url, Intent.ACTION_VIEW, sent.getAction());
			assertEquals(url, sent.getDataString());
		}
	}

	@Test
	public void linksNoAppTakesShowThePageToast() {
		// With checkActivities on, starting an activity that nothing resolves throws, so every
		// link takes the page's no-app path, and the toast text depends on the scheme, while the
		// custom scheme gets failed_to_open_url formatted with the URL.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		String[][] cases = {
				{"tel:5550100", page.getString(R.string.dialer_not_available)},
				{"mailto:hello@example.com", page.getString(R.string.no_email_clients_configured)},
				{"geo:48.8,2.2", page.getString(R.string.no_app_found_to_open_map_location)},
				{"market://details?id=x", page.getString(R.string.no_app_found_to_open_market_link)},
				{"vnd.youtube:abc", page.getString(R.string.no_app_found_to_open_url)},
				{"smsto:5550100", page.getString(R.string.no_app_found_to_open_url)},
				{"mivorio://page", page.getString(R.string.failed_to_open_url, "mivorio://page")},
		};
		for (String[] c : cases) {
			assertTrue(c[0], client.shouldOverrideUrlLoading(webView, c[0]));
			assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
		}
	}
}
