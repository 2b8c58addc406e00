package com.evdadex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/** J29: the gift screen shows its offer and closes on its button; the not-available screen opens. */
@RunWith(RobolectricTestRunner.class)
public class StaticScreensTest {
	/** Frames come as time passes, so that a screen left animating by an earlier test cannot hold this one's start. */
	@Before
	public void framesComeAsTimePasses() {
		ShadowChoreographer.setPaused(true);
	}

	@Test
	public void staticScreensOpen() {
		SpecialGift gift = Robolectric.buildActivity(SpecialGift.class).setup().get();
		assertTrue(((TextView) gift.findViewById(R.id.giftDescription)).getText().toString().contains("$1.00 off"));
		gift.onClick(gift.findViewById(R.id.giftTitle));
		assertTrue(gift.isFinishing());

		NotAvailable na = Robolectric.buildActivity(NotAvailable.class).setup().get();
		assertEquals(false, na.isFinishing());
	}
}
