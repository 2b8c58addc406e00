package com.evdadex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TimePicker;

import com.evdadex.common.api.MdxPreference;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jakarta.mail.internet.MimeMessage;

/** J27: the menu's tiles are picked, the details filled in and the order mailed to the SMTP server. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
	private GreenMail smtp;

	@Before
	public void startSmtp() {
		smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort()).withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		smtp.start();
		MdxPreference.getInstance().edit().putString("mail_server", "localhost:" + smtp.getSmtp().getPort()).commit();
	}

	@After
	public void stopSmtp() {
		smtp.stop();
	}

	private static ViewGroup waitForMenu(Order order) throws InterruptedException {
		ViewGroup flow = order.findViewById(R.id.flow);
		for (int i = 0; i < 200 && flow.getChildCount() == 0 && !order.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return flow;
	}

	@Test
	public void orderOfTwoItemsIsMailedWithPickupAndNotes() throws Exception {
		Order order = Robolectric.buildActivity(Order.class).setup().get();
		ViewGroup flow = waitForMenu(order);
		assertTrue(flow.getChildCount() > 1);
		OrderItem first = (OrderItem) flow.getChildAt(0), second = (OrderItem) flow.getChildAt(1);
		first.findViewById(R.id.order_photo).performClick();
		first.findViewById(R.id.order_photo).performClick();
		second.findViewById(R.id.order_photo).performClick();

		order.findViewById(R.id.Btn1).performClick();
		TimePicker pickup = order.findViewById(R.id.timePicker1);
		pickup.setCurrentHour(14);
		pickup.setCurrentMinute(30);
		((EditText) order.findViewById(R.id.instructions)).setText("No sugar");
		order.findViewById(R.id.Btn2).performClick();

		assertTrue(order.isFinishing());
		assertTrue(smtp.waitForIncomingEmail(10000, 1));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertTrue(mail.getSubject(), mail.getSubject().endsWith("Pickup: 14:30"));
		String body = GreenMailUtil.getBody(mail);
		assertTrue(body, body.contains("<b>2</b> x <b>" + first.getName() + "</b>"));
		assertTrue(body, body.contains("<b>1</b> x <b>" + second.getName() + "</b>"));
		assertTrue(body, body.contains("No sugar"));
		assertTrue(body, body.contains("<b>14:30</b>"));
		assertEquals(1, mail.getAllRecipients().length);
	}
}
