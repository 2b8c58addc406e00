/*
 * Checks the client's calls to the loyalty server against the server that StandIn.start() runs.
 * signIn saves the merchant host, card and PIN, passes them to Credentials.LoyaltyServer.Init and
 * loads the settings from the server; later calls such as GetCustomer rely on the static sign-in
 * state that LoyaltyServer keeps. Every call answers through an Answer, whose await runs
 * main-looper tasks until a callback lands, so a test can read result or error right after it.
 */
package com.evdadex.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.evdadex.common.R;
import com.evdadex.common.api.helpers.AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener;
import com.evdadex.common.model.LoyaltyServerModel.LoyaltyCustomer;
import com.evdadex.common.model.LoyaltyServerModel.LoyaltyFileSet;
import com.evdadex.common.model.LoyaltyServerModel.LoyaltyItem;
import com.evdadex.common.model.LoyaltyServerModel.LoyaltyPromotion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import standin.StandIn;

/** The server link: sign-in, customer, promotions and persistent data against the stand-in, and its error rules. */
@RunWith(RobolectricTestRunner.class)
public class LoyaltyServerTest {

	/** Waits on the main thread for a listener's answer. */
	static class Answer<T> implements OnAsyncTaskCompleteListener<T> {
		/**
		 * Set by whichever callback fires; await polls done, and error stays null on success.
		 */
		T result;
		Exception error;
		boolean done;

		public void onTaskCompleteSuccess(T result) {
			this.result = result;
			done = true;
		}

		public void onTaskFailed(Exception error) {
			this.error = error;
			done = true;
		}

		Answer<T> await() throws InterruptedException {
			// Runs tasks queued on the main looper every 5 ms so that callbacks posted there can
			// fire, and gives up after 20 seconds.
			for (long end = System.currentTimeMillis() + 20000; !done && System.currentTimeMillis() < end; Thread.sleep(5))
				shadowOf(Looper.getMainLooper()).idle();
			// A server error does not fail here; callers check error themselves.
			assertTrue("no answer from the server", done);
			return this;
		}
	}

	/** Signs in the way the app does: settings, Credentials.Init, then MdxPreference.loadFromServer. */
	static Answer<String> signIn(String card, String pin) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MdxPreference prefs = MdxPreference.getInstance(app, app.getResources().getXml(R.xml.preferences_properties));
		// Saved first, because Init and loadFromServer are given these settings.
		prefs.edit().putString("merchant_id", "@" + StandIn.start()).putString("card_no", card).putString("password", pin).commit();
		Credentials.LoyaltyServer.Init(app, prefs);
		Answer<String> login = new Answer<String>();
		prefs.loadFromServer(login);
		return login.await();
	}

	@Test
	public void customerPromotionsAndPersistentData() throws Exception {
		assertNull(signIn("4210000001", "1234").error);
		// A successful sign-in leaves LoyaltyServer marked as logged in for the calls below.
		assertTrue(LoyaltyServer.isLogged());

		Answer<LoyaltyCustomer> customer = new Answer<LoyaltyCustomer>();
		LoyaltyServer.GetCustomer(customer);
		assertEquals("Anna", customer.await().result.getFirst_name());

		Answer<ArrayList<LoyaltyPromotion>> coupons = new Answer<ArrayList<LoyaltyPromotion>>();
		LoyaltyServer.GetPromotions(coupons);
		assertEquals(6, coupons.await().result.size());

		Answer<Integer> saved = new Answer<Integer>();
		LoyaltyServer.InsertPersistentData("MW", "4210000001", "LIST_TEST", 0, "milk;2", saved);
		// The returned id is the key under which the loaded map holds the same text.
		int id = saved.await().result;
		assertTrue(id > 0);
		Answer<LinkedHashMap<Integer, String>> loaded = new Answer<LinkedHashMap<Integer, String>>();
		LoyaltyServer.LoadPersistentData("MW", "4210000001", "LIST_TEST", 0, loaded);
		assertEquals("milk;2", loaded.await().result.get(id));
	}

	@Test
	public void itemByLocationFindsTheNearestStoreInACommaLocale() throws Exception {
		signIn("4210000001", "1234");
		Locale locale = Locale.getDefault();
		// A German default locale writes decimals with a comma, as 40,0215; the finally restores
		// the old default so later tests are unaffected.
		Locale.setDefault(Locale.GERMANY);
		try {
			Answer<LoyaltyItem> item = new Answer<LoyaltyItem>();
			LoyaltyServer.GetItemByLocation("071234000012", 40.0215, -74.987, item);
			assertEquals("River Road Market, 250 River Road, Maple Grove", item.await().result.getDataStore());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void itemImageOfATwelveDigitCodeIsPaddedTo13() {
		// Needs no sign-in: the twelve-digit code 071234000012 gains a leading zero and becomes
		// 0071234000012 in the URL.
		assertEquals(Credentials.LoyaltyServer.getURL() + "ItemImage.jpg?n=0071234000012", LoyaltyServer.GetItemImageURL("071234000012", 0, 0, -1));
	}

	@Test
	public void serverTimeWithASevenDigitFractionIsReadToTheMillisecond() throws Exception {
		signIn("4210000001", "1234");
		Answer<LoyaltyCustomer> customer = new Answer<LoyaltyCustomer>();
		LoyaltyServer.GetCustomer(customer);
		// The expected .500 shows that the fraction is read to the millisecond.
		assertEquals("2024-05-02 10:15:00.500", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(customer.await().result.getCard().getLast_used()));
	}

	@Test
	public void wrongPinIsLoginError() throws Exception {
		Exception error = signIn("4210000001", "9999").error;
		// The error's text serves as the assertion message, so a different failure shows what came
		// back instead.
		assertTrue(String.valueOf(error), error instanceof LoyaltyServer.LoginError);
		// A failed sign-in leaves no logged-in state.
		assertTrue(!LoyaltyServer.isLogged());
	}

	@Test
	public void unknownTokenSignsInAgainAndRetries() throws Exception {
		signIn("4210000002", "2345");
		// a token that the server doesn't know, as after a server restart
		Field token = LoyaltyServer.class.getDeclaredField("token");
		token.setAccessible(true);
		token.set(null, "stale");
		Answer<LoyaltyCustomer> customer = new Answer<LoyaltyCustomer>();
		LoyaltyServer.GetCustomer(customer);
		assertEquals("Brian", customer.await().result.getFirst_name());
		assertTrue(!"stale".equals(token.get(null)));
	}

	@Test
	public void noTagBeforeAnyLogin() throws Exception {
		// as in a new process, before its first login
		Field tags = LoyaltyServer.class.getDeclaredField("userTags");
		// Clears the static tags as if no login had ever run; getTag must then answer null rather
		// than fail.
		tags.setAccessible(true);
		tags.set(null, null);
		assertNull(LoyaltyServer.getTag(LoyaltyServer.tagSkinID));
	}

	@Test
	public void unchangedFileSetIsNotModified() throws Exception {
		signIn("4210000001", "1234");
		Answer<LoyaltyFileSet> first = new Answer<LoyaltyFileSet>();
		LoyaltyServer.GetFilesData(LoyaltyFileSet.typeSkin, "fresh", "", first);
		// The first fetch sends an empty version; sending back the version tag it returned makes
		// the server answer with NotModifiedError instead of data.
		String version = (String) first.await().result.getData().get("version.tag");
		Answer<LoyaltyFileSet> again = new Answer<LoyaltyFileSet>();
		LoyaltyServer.GetFilesData(LoyaltyFileSet.typeSkin, "fresh", version, again);
		assertTrue(String.valueOf(again.await().error), again.error instanceof LoyaltyServer.NotModifiedError);
	}

	@Test
	public void emptyArrayIsAnEmptyList() throws Exception {
		signIn("4210000003", "3456");
		Answer<ArrayList<LoyaltyPromotion>> specials = new Answer<ArrayList<LoyaltyPromotion>>();
		LoyaltyServer.GetCustPromotions(specials);
		// This card has no customer promotions, and the result is a list of size 0 rather than
		// null.
		assertEquals(0, specials.await().result.size());
	}
}
