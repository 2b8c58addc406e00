package com.evdadex.tools;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.evdadex.common.api.MdxPreference;
import com.evdadex.common.tools.tools;

import java.util.Properties;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Mail through an SMTP server, signed in with the account (STARTTLS when the server offers it).
 * The server is "host:port" from the preference mail_server, else the string mail_server.
 */
public class GMail {
	private final Session session;

	public GMail(final String account, final String password) {
		String server = MdxPreference.getInstance().getString("mail_server", tools.getStaticAppContext().getString(R.string.mail_server));
		String[] hostPort = server.split(":");
		Properties props = new Properties();
		props.put("mail.smtp.host", hostPort[0]);
		props.put("mail.smtp.port", hostPort.length > 1 ? hostPort[1] : "587");
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.starttls.enable", "true");
		session = Session.getInstance(props, new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(account, password);
			}
		});
	}

	/**
	 * From and to are addresses such as "Name" &lt;addr&gt;; mime is the body's type, e.g. "text/html".
	 */
	public Object CreateMessage(String subject, String body, String mime, String from, String to) throws Exception {
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(from));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		message.setSubject(subject, "UTF-8");
		message.setContent(body, mime + "; charset=UTF-8");
		return message;
	}

	/**
	 * Sends off the main thread; a failure is logged and shown to the user.
	 */
	public void SendMessage(final Object message) {
		new Thread(new Runnable() {
			public void run() {
				try {
					Transport.send((Message) message);
				} catch (final Exception e) {
					Log.e("GMail", "Mail not sent", e);
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							Toast.makeText(tools.getStaticAppContext(), "Mail not sent: " + e.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
	}
}
