/*
 * Plain JUnit test of StaticConfigs.url, which rewrites an address only while the server property
 * is set, and then only for the app's fixed hosts, keeping path and query. The property is cleared
 * both before and after each test so it never leaks into another test.
 */
package me.dalvorix.app.configuration;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The setting that points the app's fixed addresses at another server. */
public class StaticConfigsTest {

	@Before
	@After
	public void clearSetting() {
		System.clearProperty(StaticConfigs.SERVER_PROPERTY);
	}

	@Test
	public void settingMovesOnlyTheFixedAddresses() {
		String ad = "http://203.0.113.10:8080/GetAdContentExt.aspx?REQ=AD";
		assertEquals(ad, StaticConfigs.url(ad));

		System.setProperty(StaticConfigs.SERVER_PROPERTY, "http://127.0.0.1:5000");
		assertEquals("http://127.0.0.1:5000/GetAdContentExt.aspx?REQ=AD", StaticConfigs.url(ad));
		assertEquals("http://127.0.0.1:5000/feed/videos.php", StaticConfigs.url("http://203.0.113.10/feed/videos.php"));
		assertEquals("http://127.0.0.1:5000/feeds/api/videos?q=a",
				StaticConfigs.url("https://gdata.youtube.com/feeds/api/videos?q=a"));
		assertEquals("http://203.0.113.100/x", StaticConfigs.url("http://203.0.113.100/x"));
		assertEquals("http://example.org/203.0.113.10", StaticConfigs.url("http://example.org/203.0.113.10"));
	}
}
