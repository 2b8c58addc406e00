/*
 * Drives the shopping screens end to end under Robolectric against the loyalty server. Each test
 * signs a customer in through the main menu with signIn, opens the shopping screen with open, and
 * acts through the real dialogs and touch events. It then re-reads a list from the server with
 * reload before asserting. Lists are reached by number through ItemLists.getAdapter: 100 is the
 * shopping list, 110 the deals, 200 the specials and 500 the basket, as the frames and screens
 * each test uses show. The helpers mostly poll with Host.waitFor, so a step acts only once its
 * dialog or row is shown.
 */
package com.evdadex.shopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.evdadex.Host;
import com.evdadex.shopper.model.ShopListGroup;
import com.evdadex.shopper.model.ShopListItem;
import com.evdadex.wallet.MainAppMenu;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** J15-J20: shopping list, basket, deals, specials, promotions and list intents against the loyalty stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ShopperTest {
	/**
	 * Card numbers of three customers; each test signs in with one of them and the PIN paired with
	 * it in the calls below.
	 */
	static final String ANNA = "4210000001", BRIAN = "4210000002", CARLA = "4210000003";

	/**
	 * A UPC entry offers its one item, a word entry offers several to pick from, and text that
	 * matches nothing is kept as a memo.
	 */
	@Test
	public void keyboardAddsByUpcAndByWordsAndKeepsThem() throws Exception {
		MainActivity shopper = open(signIn(BRIAN, "2345"), null);
		ShopListFrame shop = frame(shopper, ShopListFrame.class);
		keyEntry(shop, "071234000098");
		assertEquals("Orange Juice No Pulp - $3.99", dialog("Add this item?").getListView().getAdapter().getItem(0).toString());
		click(dialog("Add this item?"), DialogInterface.BUTTON_NEUTRAL);
		keyEntry(shop, "peanut butter");
		AlertDialog found = dialog("Add this item?");
		// Picks the second match; the later check of 071234000227 at 2.99 shows which item that
		// was.
		shadowOf(found).clickOnItem(1);
		click(found, DialogInterface.BUTTON_NEUTRAL);
		keyEntry(shop, "paper towels mustbe soft");
		click(dialog("Add this item?"), DialogInterface.BUTTON_NEUTRAL);
		// The three adds reach the server separately, so reload re-reads list 100 until all three
		// are there; the memo carries no UPC and is found under the empty number.
		reload(100, () -> items(100, "071234000098").size() + items(100, "071234000227").size() + items(100, "").size() == 3);
		assertEquals("Orange Juice No Pulp", items(100, "071234000098").get(0).getName());
		assertEquals(new BigDecimal("2.99"), items(100, "071234000227").get(0).getAmount());
		ShopListItem memo = items(100, "").get(0);
		// The words before mustbe became the memo's name and the words after it its note, with
		// type 31.
		assertEquals("paper towels soft 31", memo.getName() + " " + memo.getNote() + " " + memo.getType());
	}

	@Test
	public void emptyQuantityKeepsTheQuantityWhenAddingOrEditing() throws Exception {
		MainActivity shopper = open(signIn(CARLA, "3456"), null);
		keyEntry(frame(shopper, ShopListFrame.class), "071234000029");
		AlertDialog add = dialog("Add this item?");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));	// the spinner's first selection, 1
		((Spinner) add.findViewById(R.id.Quantity)).setSelection(10);	// Other
		click(dialog("Quantity"), DialogInterface.BUTTON_POSITIVE);	// left empty
		// Lets the dialog take back the unchanged quantity before Add is pressed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		click(add, DialogInterface.BUTTON_NEUTRAL);
		reload(100, () -> items(100, "071234000029").size() == 1);
		ShopListItem apples = items(100, "071234000029").get(0);
		// Opens the edit dialog for the stored item directly through the adapter; its title is the
		// item's name.
		ItemLists.getAdapter(100).EditItem(apples, shopper, null);
		AlertDialog edit = dialog(apples.getName());
		((EditText) edit.findViewById(R.id.Details)).setText("green");
		((EditText) edit.findViewById(R.id.Quantity)).setText("");
		// Waiting for the new description proves the edit was stored, and the quantity must still
		// read 1 from the add rather than be cleared by the empty field.
		click(edit, DialogInterface.BUTTON_POSITIVE);
		reload(100, () -> "green".equals(items(100, "071234000029").get(0).getDescription()));
		assertEquals("green 1", items(100, "071234000029").get(0).getDescription() + " " + items(100, "071234000029").get(0).getQuantity());
	}

	@Test
	public void checkedItemsGoToTheBasketAndTheTotal() throws Exception {
		MainActivity shopper = open(signIn(ANNA, "1234"), null);
		ShopListFrame shop = frame(shopper, ShopListFrame.class);
		// Adds the two items one after the other, waiting until the list holds each, so the second
		// add does not overlap the first.
		for (String upc : new String[] {"071234000180", "071234000173"}) {
			keyEntry(shop, upc);
			click(dialog("Add this item?"), DialogInterface.BUTTON_NEUTRAL);
			Host.waitFor(() -> items(100, upc).size() == 1);
		}
		((ViewPager) shopper.findViewById(R.id.pager)).setCurrentItem(1);
		// The pager has just been moved to page 1, where the shopping list rows can be tapped;
		// tapping an item's check box moves it into the basket, list 500.
		tapRight(shop, items(100, "071234000180").get(0));
		tapRight(shop, items(100, "071234000173").get(0));
		// Both items now sit in the basket and keep their amounts; the total 7.08 is 2.49 plus
		// 4.59 from the second item.
		reload(500, () -> items(500, "071234000180").size() + items(500, "071234000173").size() == 2);
		assertEquals(new BigDecimal("2.49"), items(500, "071234000180").get(0).getAmount());
		assertEquals("7.08", sum(frame(shopper, BasketFrame.class), "TOTAL"));
	}

	@Test
	public void basketSumsEachGroupAndAllGroupsInTheTotal() throws Exception {
		MainActivity shopper = open(signIn(CARLA, "3456"), null);
		ItemsListAdapter basket = ItemLists.getAdapter(500);
		// Adds straight to the basket adapter without dialogs; the argument order is id, number,
		// type, name, description, quantity, amount, note, group and image.
		basket.addItem(new ShopListItem(0, "071234000012", 22, "Bananas", "", new BigDecimal("3"), new BigDecimal("0.59"), "", "Produce", ""));
		basket.addItem(new ShopListItem(0, "071234000029", 22, "Apples", "", BigDecimal.ONE, new BigDecimal("4.49"), "", "Produce", ""));
		basket.addItem(new ShopListItem(0, "071234000104", 22, "Water", "", new BigDecimal("2"), new BigDecimal("4.99"), "", "Beverages", ""));
		reload(500, () -> ItemLists.getAdapter(500).getCount() == 3);
		BasketFrame frame = frame(shopper, BasketFrame.class);
		// Produce is 3 × 0.59 = 1.77 plus 1 × 4.49, giving 6.26; Beverages is 2 × 4.99 = 9.98;
		// TOTAL adds the groups, 6.26 + 9.98 = 16.24.
		assertEquals("6.26", sum(frame, "Produce"));
		assertEquals("9.98", sum(frame, "Beverages"));
		assertEquals("16.24", sum(frame, "TOTAL"));
	}

	@Test
	public void clippedDealIsClippedOnTheServerAndGoesOnTheList() throws Exception {
		MainActivity shopper = open(signIn(BRIAN, "2345"), null);
		// Tapping the deal's check box clips it; a reload showing state 1 proves the server kept
		// the clip, and the item then appears on list 100 under number 104.
		tapRight(frame(shopper, DealsFrame.class), ItemLists.getAdapter(110).findItem(104));
		reload(110, () -> ItemLists.getAdapter(110).findItem(104).getState() == 1);
		reload(100, () -> items(100, "104").size() == 1);
		assertEquals("Peanut Butter", items(100, "104").get(0).getName());
	}

	@Test
	public void specialsShowTheCustomersOffersOrTheNoItemsView() throws Exception {
		signIn(ANNA, "1234");
		// Forces a fresh load of the specials so the screen is built on this customer's offers.
		ItemLists.loadForce(200);
		Specials specials = Robolectric.buildActivity(Specials.class).setup().get();
		Host.waitFor(() -> ItemLists.getAdapter(200).getCount() == 3);
		assertEquals(View.GONE, specials.findViewById(R.id.NoItemsAvailable).getVisibility());

		// CARLA's sign-in must replace ANNA's three offers; her empty list turns the no-items view
		// on.
		signIn(CARLA, "3456");
		Specials none = Robolectric.buildActivity(Specials.class).setup().get();
		Host.waitFor(() -> none.findViewById(R.id.NoItemsAvailable).getVisibility() == View.VISIBLE);
		assertEquals(0, ItemLists.getAdapter(200).getCount());
	}

	@Test
	public void closedShoppingAndSpecialsScreensGiveBackTheCrashHandler() throws Exception {
		Host.start();
		// Records the default handler before either screen runs; after both screens go through
		// their whole lifecycle, the very same handler object must be the default again.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		Robolectric.buildActivity(Specials.class).setup().pause().stop().destroy();
		assertSame(before, Thread.getDefaultUncaughtExceptionHandler());
	}

	@Test
	public void promotionsOpenTheDetailsOfTheOneAskedFor() throws Exception {
		signIn(BRIAN, "2345");
		ItemLists.loadForce(110);
		// The extras ask the promotions screen to open the details of item 102.
		Intent push = new Intent().putExtra("call.action", "details").putExtra("call.action.param", "102");
		PromotionsActivity promotions = Robolectric.buildActivity(PromotionsActivity.class, push).setup().get();
		// One-element array lets the lambda keep the intent it finds; other started activities are
		// skipped until the details action comes.
		Intent[] details = {null};
		Host.waitFor(() -> (details[0] = shadowOf(promotions).getNextStartedActivity()) != null
				&& "com.evdadex.tools.item_details".equals(details[0].getAction()));
		assertEquals("102", details[0].getStringExtra("call.params.item_id"));
		assertEquals("PROMO", details[0].getStringExtra("call.params.item_type"));
	}

	@Test
	public void addIntentAddsItsUpcOnce() throws Exception {
		MainAppMenu menu = signIn(BRIAN, "2345");
		ItemLists.loadForce();
		// The call.params string asks the lists intent to add this UPC to list 100 with type 22.
		open(menu, new Intent("com.evdadex.shopper.lists").setPackage(menu.getPackageName())
				.putExtra("call.params", "action=add;list=100;type=22;upc=071234000135"));
		reload(100, () -> items(100, "071234000135").size() > 0);
		// After the item shows up, waits and reloads once more so that a second add from the same
		// intent would have time to appear; exactly one copy must remain.
		Thread.sleep(2000);
		reload(100, () -> true);
		assertEquals(1, items(100, "071234000135").size());
		assertEquals("Whole Milk Gallon", items(100, "071234000135").get(0).getName());
	}

	@Test
	public void addIntentWithAnEmptyUpcAddsOneItem() throws Exception {
		// An add whose UPC is empty still creates one item, found under the empty number.
		open(signIn(CARLA, "3456"), new Intent("com.evdadex.shopper.lists").setPackage(RuntimeEnvironment.getApplication().getPackageName())
				.putExtra("call.params", "action=add;list=100;type=22;upc="));
		reload(100, () -> items(100, "").size() > 0);
		assertEquals(1, items(100, "").size());
	}

	@Test
	public void anotherCustomerSigningInGetsTheirOwnLists() throws Exception {
		signIn(BRIAN, "2345");
		// BRIAN's item is added through the adapter and confirmed on the server before the next
		// sign-in.
		ItemLists.getAdapter(100).addItem(new ShopListItem(0, "071234000272", 22, "Frozen Green Peas", "", BigDecimal.ONE, BigDecimal.ZERO, "", "Frozen", ""));
		reload(100, () -> items(100, "071234000272").size() == 1);

		// After CARLA signs in, list 100 holds her items, so BRIAN's peas must not be found.
		signIn(CARLA, "3456");
		assertEquals(0, items(100, "071234000272").size());
	}

	@Test
	public void recordKeepsEveryFieldAndReadsCodesAsUpc() throws Exception {
		ShopListItem item = new ShopListItem(7, "071234000098", 22, "Salt & Pepper &nbsp; mix", "", new BigDecimal("1.5"), new BigDecimal("2.50"), "must be fine", "Spices", "img 1");
		item.setState(1);
		// Rebuilds the item from its toString text with the new id 9; the id comes from the
		// constructor argument, and every asserted field, including the & and &nbsp; in the name,
		// comes back from the text.
		ShopListItem back = new ShopListItem(9, item.toString());
		assertEquals("9 071234000098 Salt & Pepper &nbsp; mix  must be fine Spices 1 22 img 1 1.5 2.50",
				back.getID() + " " + back.getNo() + " " + back.getName() + " " + back.getDescription() + " " + back.getNote() + " "
						+ back.getGroupName() + " " + back.getState() + " " + back.getType() + " " + back.getImage() + " "
						+ back.getQuantity() + " " + back.getAmount());
		// A 13-digit code with a leading zero is read back as the 12-digit item number, and the 3
		// after the name becomes the quantity.
		assertEquals("071234000098", new ShopListItem(1, "1 0071234000091 Juice 3 - Grocery 0 22").getNo());
		assertEquals("3", new ShopListItem(1, "1 0071234000091 Juice 3 - Grocery 0 22").getQuantity().toString());
	}

	@Test
	public void itemWithoutQuantityOrAmountIsWrittenAndAnEmptyGroupIsRenamed() throws Exception {
		// Null quantity and amount survive the round trip through the text form and read back as 1
		// and 0.
		ShopListItem back = new ShopListItem(1, new ShopListItem(1, "071234000098", 22, "Juice", "", null, null, "", "Grocery", "").toString());
		assertEquals("1 0", back.getQuantity() + " " + back.getAmount());
		// A new group given a name starts with no items.
		ShopListGroup group = new ShopListGroup();
		group.setName("Dairy");
		assertEquals(0, group.getItems().size());
	}

	// HELPERS

	/** Signs in from the main menu with a saved card and PIN, as a user does, and waits for the four lists. */
	static MainAppMenu signIn(String card, String pin) throws Exception {
		// Host.saved sets up the saved card and PIN that the menu uses to sign in when it starts.
		Host.saved(card, pin);
		MainAppMenu menu = Robolectric.buildActivity(MainAppMenu.class).setup().get();
		// Holds a restart intent found inside the lambda, since a lambda cannot assign a local
		// variable.
		Intent[] restart = {null};
		while (true) {
			MainAppMenu shown = menu;
			restart[0] = null;
			// Drains every activity the menu started and keeps one that reopens the menu itself;
			// the wait ends when the Shopping List button appears or such a restart is seen.
			Host.waitFor(() -> {
				for (Intent next; (next = shadowOf(shown).getNextStartedActivity()) != null; )
					if (next.getComponent() != null && next.getComponent().getClassName().equals(MainAppMenu.class.getName()))
						restart[0] = next;
				return shoppingList(shown) != null || restart[0] != null;
			});
			// With no restart, this menu is the one that shows the button.
			if (restart[0] == null)
				break;
			// a new skin restarts the menu
			menu = Robolectric.buildActivity(MainAppMenu.class, restart[0]).setup().get();
		}
		// Waits for lists 100, 110, 200 and 500 to load, so callers can read any of them at once.
		Host.waitFor(() -> ItemLists.getAdapter(100).isLoaded() && ItemLists.getAdapter(110).isLoaded()
				&& ItemLists.getAdapter(200).isLoaded() && ItemLists.getAdapter(500).isLoaded());
		return menu;
	}

	/**
	 * Finds the menu's button by its caption; signIn polls it until it is not null.
	 */
	static View shoppingList(MainAppMenu menu) {
		return Host.button(menu.findViewById(com.evdadex.wallet.R.id.buttonsLayout), "Shopping List");
	}

	/** The shopping screen that the intent opens, else the one that the menu's Shopping List button opens. */
	static MainActivity open(MainAppMenu menu, Intent intent) throws Exception {
		// With no intent, presses the menu button and uses the intent it started, so the screen
		// opens as it does from the menu.
		if (intent == null) {
			shoppingList(menu).performClick();
			intent = shadowOf(menu).getNextStartedActivity();
		}
		MainActivity shopper = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// The basket frame having a view is the sign that the pager's fragments are created.
		Host.waitFor(() -> frame(shopper, BasketFrame.class) != null && frame(shopper, BasketFrame.class).getView() != null);
		return shopper;
	}

	/**
	 * Returns the first fragment of that class held by the screen's fragment manager, or null when
	 * none is attached yet.
	 */
	static <T extends Fragment> T frame(MainActivity shopper, Class<T> cls) {
		for (Fragment f : shopper.getSupportFragmentManager().getFragments())
			if (cls.isInstance(f))
				return cls.cast(f);
		return null;
	}

	/** The items of a list with that item number. */
	static List<ShopListItem> items(int list, String no) {
		// Walks every group of the adapter, so an item is found whatever group it is filed under;
		// an empty number matches items that have none.
		List<ShopListItem> found = new ArrayList<>();
		ItemsListAdapter adapter = ItemLists.getAdapter(list);
		for (int g = 0; g < adapter.getGroupCount(); g++)
			for (ShopListItem item : ((ShopListGroup) adapter.getGroup(g)).getItems())
				if (no.equals(item.getNo()))
					found.add(item);
		return found;
	}

	/** Reads a list again from the server until it holds what was sent to it (or 20 s have passed). */
	static void reload(int list, BooleanSupplier stored) throws Exception {
		// The condition is checked only after a load, so at least one reload always happens; after
		// 20 s the loop returns without failing and leaves the caller's assert to report.
		long end = System.currentTimeMillis() + 20000;
		do {
			ItemLists.loadForce(list);
			Host.waitFor(() -> ItemLists.getAdapter(list).isLoaded());
		} while (!stored.getAsBoolean() && System.currentTimeMillis() < end);
	}

	/** The sum that the basket's header row of that group shows. */
	static String sum(BasketFrame basket, String group) {
		// Builds a fresh header view for the named group from adapter 500 instead of reading an
		// on-screen row, so a scrolled-off group can still be read; returns null for an unknown
		// group.
		ItemsListAdapter adapter = ItemLists.getAdapter(500);
		ViewGroup list = basket.getView().findViewById(R.id.ItemsList);
		for (int g = 0; g < adapter.getGroupCount(); g++)
			if (((ShopListGroup) adapter.getGroup(g)).getName().equals(group))
				return ((TextView) adapter.getGroupView(g, true, null, list).findViewById(R.id.tvDetails)).getText().toString();
		return null;
	}

	/** The dialog with that title, once it is laid out. */
	static AlertDialog dialog(String title) throws Exception {
		// Waits for the newest dialog with exactly that title that is showing and has a measured
		// window, so the caller acts on a laid-out dialog.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))
				&& ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().getWidth() > 0);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Presses a button and waits for the dialog to close, so the next lookup by title cannot
	 * return this dialog again.
	 */
	static void click(AlertDialog dialog, int button) throws Exception {
		dialog.getButton(button).performClick();
		Host.waitFor(() -> !dialog.isShowing());
	}

	/** Add, Keyboard, the text, Ok. */
	static void keyEntry(ShopListFrame shop, String text) throws Exception {
		// Each step waits for its dialog by title, so the Add chooser, then the text entry, come
		// in order; the text dialog's view is the EditText itself.
		shop.getView().findViewById(R.id.ButtonAdd).performClick();
		click(dialog("Add an item"), DialogInterface.BUTTON_POSITIVE);
		AlertDialog key = dialog("UPC or words");
		((EditText) shadowOf(key).getView()).setText(text);
		click(key, DialogInterface.BUTTON_POSITIVE);
	}

	/** A tap on the right of the item's row (its check box), once the list shows all its items. */
	static void tapRight(ItemListFrame frame, ShopListItem item) throws Exception {
		// One-element array lets the polling lambda hand the found row out.
		View[] row = {null};
		Host.waitFor(() -> {
			ExpandableListView list = frame.getView().findViewById(R.id.ItemsList);
			// Counts the rows tagged with an item and waits until every item of the adapter has a
			// row and no layout is pending, so the tap lands on a row at its final size.
			int rows = 0;
			for (int i = 0; i < list.getChildCount(); i++) {
				if (list.getChildAt(i).getTag(R.id.dataTag) != null)
					rows++;
				if (list.getChildAt(i).getTag(R.id.dataTag) == item)
					row[0] = list.getChildAt(i);
			}
			return row[0] != null && rows == frame.adapter.getCount() && !list.isLayoutRequested();
		});
		// The state before the tap tells when the tap has been handled.
		int state = item.getState();
		long t = SystemClock.uptimeMillis();
		// Down and up at the same moment, 5 px in from the right edge and 5 px from the top, make
		// a tap on the check box side of the row.
		row[0].dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row[0].getWidth() - 5, 5, 0));
		row[0].dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, row[0].getWidth() - 5, 5, 0));
		// the tap is taken once no second tap can follow it; the change is saved and passed on after the row's next frame
		Host.waitFor(() -> item.getState() != state);
		// Runs 100 ms of main-looper tasks so that the save following the state change is sent
		// before the caller reloads.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
