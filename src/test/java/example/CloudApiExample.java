/*
 * Reads a PEM certificate from the path in the backend.cert property and makes it the only
 * certificate trusted by default HttpsURLConnection. It then starts all five CloudApi jobs at
 * once, without waiting between them. Each listener prints through print, which counts the
 * answers. The closing loop idles the main looper until five answers arrive or about ten seconds
 * pass, then prints the user JSON the login kept.
 */
package example;

import android.content.Context;

import b.Prefs;

import c.CloudApi;

import cn.bmob.v3.listener.EmailVerifyListener;
import cn.bmob.v3.listener.OtherLoginListener;
import cn.bmob.v3.listener.PushListener;
import cn.bmob.v3.listener.ResetPasswordListener;
import cn.bmob.v3.listener.XListener;

import com.google.gson.JsonElement;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.tls.Certificates;
import okhttp3.tls.HandshakeCertificates;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Calls each CloudApi job once, as an app would, and prints what each listener gets.
 * Robolectric plays the Android host. Start the backend stand-in first (see README.md); this trusts the
 * certificate that it names in -Dbackend.cert.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudApiExample {

	/**
	 * Counts the callbacks that have printed, so the wait loop can stop once all five jobs have
	 * answered.
	 */
	private final AtomicInteger answers = new AtomicInteger();

	private void print(String job, String what) {
		System.out.println(job + ": " + what);
		answers.incrementAndGet();
	}

	@Test
	public void run() throws Exception {
		String cert = new String(Files.readAllBytes(Paths.get(System.getProperty("backend.cert"))), "UTF-8");
		// Only this certificate is trusted, so every job's https connection fails unless the
		// backend presents it.
		HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
				.addTrustedCertificate(Certificates.decodeCertificatePem(cert)).build().sslSocketFactory());
		final Context context = RuntimeEnvironment.getApplication();
		CloudApi cloud = new CloudApi();
		cloud.otherLogin(context, new JSONObject("{\"qq\":{\"openid\":\"example-openid\"}}"), new OtherLoginListener() {
			public void onSuccess(JSONObject authData) {
				print("otherLogin", "ok " + authData);
			}

			public void onFailure(int code, String msg) {
				print("otherLogin", "failed " + code + " " + msg);
			}
		});
		cloud.requestEmailVerify(context, "someone@example.com", new EmailVerifyListener() {
			public void onSuccess() {
				print("requestEmailVerify", "ok");
			}

			public void onFailure(int code, String msg) {
				print("requestEmailVerify", "failed " + code + " " + msg);
			}
		});
		cloud.resetPassword(context, "someone@example.com", new ResetPasswordListener() {
			public void onSuccess() {
				print("resetPassword", "ok");
			}

			public void onFailure(int code, String msg) {
				print("resetPassword", "failed " + code + " " + msg);
			}
		});
		cloud.requestTimestamp(context, new XListener() {
			public void onSuccess(JsonElement res) {
				// The timestamp answer is expected to be the bare S value, a JSON primitive, so
				// getAsString gives its text.
				print("requestTimestamp", "ok " + res.getAsString());
			}

			public void onFailure(int code, String msg) {
				print("requestTimestamp", "failed " + code + " " + msg);
			}
		});
		// The last argument is null, so no where filter is passed with this push.
		cloud.sendPush(context, "Hello from the example", null, new PushListener() {
			public void onSuccess() {
				print("sendPush", "ok");
			}

			public void onFailure(int code, String msg) {
				print("sendPush", "failed " + code + " " + msg);
			}
		});
		// Up to 1000 rounds of 10 ms; each idle runs the listener callbacks queued on the main
		// looper, and the loop exits early once all five have answered.
		for (int i = 0; i < 1000 && answers.get() < 5; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// Prefs returns "" when nothing is kept, so a failed login prints an empty user.
		System.out.println("kept user: " + new Prefs(context).getString("user"));
	}
}
