/*
 * Runs each CloudApi job against a MockWebServer that poses as open.bmob.cn behind an HTTPS proxy
 * tunnel, then checks both the listener's answer and the JSON body the job posted. Before each
 * test, startServer queues the reply to the tunnel's CONNECT; each test then queues its own reply,
 * calls one job and waits in Got for the callback. After that, sent pops the CONNECT and the real
 * request. The last two tests build ApiRequest objects directly to check URLs, the "a" header and
 * the kept installation id.
 */
package c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import a.ApiRequest;

import android.content.Context;

import b.Prefs;

import cn.bmob.v3.listener.EmailVerifyListener;
import cn.bmob.v3.listener.OtherLoginListener;
import cn.bmob.v3.listener.PushListener;
import cn.bmob.v3.listener.ResetPasswordListener;
import cn.bmob.v3.listener.XListener;
import cn.bmob.v3.requestmanager.RequestManager;

import com.google.gson.JsonElement;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Robolectric supplies the application Context and the main Looper that RequestManager posts its
 * answers to.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudApiTest {

	/**
	 * Every API job is expected to be a POST under /7/, so sent prefixes the job's path with this
	 * to build the request line.
	 */
	private static final String API = "POST /7/";

	private final Context context = RuntimeEnvironment.getApplication();
	private final CloudApi cloud = new CloudApi();
	/**
	 * A fresh server is made per test, because a shut-down MockWebServer cannot be started again.
	 */
	private MockWebServer server;

	/** Takes any listener's answer: "ok", "ok <value>" or "fail <code> <msg>". */
	static final class Got implements XListener, OtherLoginListener, EmailVerifyListener, ResetPasswordListener,
			PushListener {
		/**
		 * Stays null until a callback runs; await treats null as "no answer yet".
		 */
		String answer;

		public void onSuccess() {
			answer = "ok";
		}

		public void onSuccess(JsonElement res) {
			answer = "ok " + res;
		}

		public void onSuccess(JSONObject authData) {
			answer = "ok " + authData;
		}

		public void onFailure(int code, String msg) {
			answer = "fail " + code + " " + msg;
		}

		/**
		 * Polls for up to 500 rounds of 10 ms, about 5 seconds, and returns null if no callback
		 * came in that time.
		 */
		String await() throws InterruptedException {
			for (int i = 0; i < 500 && answer == null; i++) {
				// Callbacks posted through the main-looper Handler run only when that looper is
				// idled here.
				ShadowLooper.idleMainLooper();
				Thread.sleep(10);
			}
			return answer;
		}
	}

	@Before
	public void startServer() throws Exception {
		// The certificate names open.bmob.cn so that the client's hostname check passes when the
		// mock answers for that host.
		HeldCertificate host = new HeldCertificate.Builder().addSubjectAlternativeName("open.bmob.cn").build();
		server = new MockWebServer();
		// Passing true makes the server act as a tunnel proxy: it first reads a plain CONNECT,
		// then speaks TLS with this certificate.
		server.useHttps(new HandshakeCertificates.Builder().heldCertificate(host).build().sslSocketFactory(), true);
		// This first reply answers the CONNECT and then upgrades the socket to TLS; the reply each
		// test queues later serves the real request.
		server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END).clearHeaders());
		server.start();
		// The default factory trusts only the held certificate, so HttpsURLConnection accepts the
		// mock as open.bmob.cn.
		HttpsURLConnection.setDefaultSSLSocketFactory(
				new HandshakeCertificates.Builder().addTrustedCertificate(host.certificate()).build().sslSocketFactory());
		// These properties route https connections through the mock proxy instead of out to the
		// real host.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
	}

	@After
	public void stopServer() throws Exception {
		server.shutdown();
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
	}

	/**
	 * takeRequest blocks until a request is recorded, so calling this after await still finds both
	 * the tunnel and the job's request in order.
	 */
	private JSONObject sent(String path) throws Exception {
		// The first recorded request is always the proxy CONNECT for port 443, not the job itself.
		assertEquals("CONNECT open.bmob.cn:443 HTTP/1.1", server.takeRequest().getRequestLine());
		RecordedRequest request = server.takeRequest();
		assertEquals(API + path + " HTTP/1.1", request.getRequestLine());
		assertEquals("application/json", request.getHeader("Content-Type"));
		return new JSONObject(request.getBody().readUtf8());
	}

	@Test
	public void otherLoginGivesAuthDataBackAndKeepsTheUser() throws Exception {
		String user = "{\"objectId\":\"u1\",\"sessionToken\":\"tok\"}";
		server.enqueue(new MockResponse().setBody(user));
		JSONObject authData = new JSONObject("{\"weixin\":{\"openid\":\"o1\"}}");
		Got got = new Got();
		cloud.otherLogin(context, authData, got);
		// The listener is expected to get back the authData that was passed in, not the user JSON
		// the server returned.
		assertEquals("ok " + authData, got.await());
		JSONObject body = sent("login_or_signup");
		assertEquals("o1", body.getJSONObject("data").getJSONObject("authData").getJSONObject("weixin")
				.getString("openid"));
		assertEquals("_User", body.getString("c"));
		assertEquals(context.getPackageName(), body.getJSONObject("client").getJSONObject("ex").getString("package"));
		// The raw response body is expected to be kept under "user", and its sessionToken to be
		// kept where RequestManager.sessionToken reads it.
		assertEquals(user, new Prefs(context).getString("user"));
		assertEquals("tok", RequestManager.sessionToken(context));
	}

	@Test
	public void requestEmailVerifySendsTheEmail() throws Exception {
		server.enqueue(new MockResponse().setBody("{\"msg\":\"ok\"}"));
		Got got = new Got();
		cloud.requestEmailVerify(context, "a@b.cn", got);
		assertEquals("ok", got.await());
		assertEquals("a@b.cn", sent("email_verify").getJSONObject("data").getString("email"));
	}

	@Test
	public void resetPasswordSendsTheEmail() throws Exception {
		server.enqueue(new MockResponse().setBody("{\"msg\":\"ok\"}"));
		Got got = new Got();
		cloud.resetPassword(context, "a@b.cn", got);
		assertEquals("ok", got.await());
		assertEquals("a@b.cn", sent("reset").getJSONObject("data").getString("email"));
	}

	@Test
	public void requestTimestampGivesS() throws Exception {
		server.enqueue(new MockResponse().setBody("{\"S\":1765000000}"));
		Got got = new Got();
		cloud.requestTimestamp(context, got);
		// The body {"S":1765000000} is expected to reach XListener as just the S value, which
		// prints as 1765000000.
		assertEquals("ok 1765000000", got.await());
		assertEquals("v3.2.6", sent("timestamp").getString("v"));
	}

	@Test
	public void sendPushAlertWithWhere() throws Exception {
		server.enqueue(new MockResponse().setBody("{\"msg\":\"ok\"}"));
		Got got = new Got();
		cloud.sendPush(context, "hello", new JSONObject("{\"deviceType\":\"android\"}"), got);
		assertEquals("ok", got.await());
		JSONObject push = sent("push").getJSONObject("data");
		assertEquals("hello", push.getJSONObject("data").getString("alert"));
		assertEquals("android", push.getJSONObject("where").getString("deviceType"));
	}

	@Test
	public void sendPushDataWithoutWhere() throws Exception {
		server.enqueue(new MockResponse().setBody("{\"msg\":\"ok\"}"));
		Got got = new Got();
		cloud.sendPush(context, new JSONObject("{\"badge\":2}"), null, got);
		assertEquals("ok", got.await());
		JSONObject push = sent("push").getJSONObject("data");
		assertEquals(2, push.getJSONObject("data").getInt("badge"));
		assertFalse(push.has("where"));
	}

	@Test
	public void anErrorAnswerGivesTheServersCodeAndText() throws Exception {
		// RequestManager reads the error stream and takes optInt("code", 400), giving 301 from the
		// body; without a "code" field the HTTP status 400 would be used.
		server.enqueue(new MockResponse().setResponseCode(400).setBody("{\"code\":301,\"error\":\"bad email\"}"));
		Got got = new Got();
		cloud.requestEmailVerify(context, "", got);
		assertEquals("fail 301 bad email", got.await());
	}

	@Test
	public void noAnswerReachesOnFailure() throws Exception {
		// With the server shut down before the call, opening the connection fails and
		// RequestManager reports NO_ANSWER with the exception's message.
		server.shutdown();
		Got got = new Got();
		cloud.resetPassword(context, "a@b.cn", got);
		String answer = got.await();
		// Only the prefix "fail -1 " is checked, because the exception text varies.
		assertTrue(answer, answer.startsWith("fail " + RequestManager.NO_ANSWER + " "));
	}

	@Test
	public void urlsAndTheCloudEndpointHeader() {
		assertEquals("https://open.bmob.cn/7/reset", new ApiRequest(context, 1, "api", "/7/reset", new JSONObject()).url);
		assertEquals("https://file.bmob.cn/2026/a.png",
				new ApiRequest(context, 1, "file", "2026/a.png", new JSONObject()).url);
		String endpoint = "http://cloud.codenow.cn/1/endpoint";
		new Prefs(context).putString("sessionToken", "tok");
		ApiRequest cloudCall = new ApiRequest(context, 1, "cloud", endpoint, new JSONObject());
		assertEquals(endpoint, cloudCall.url);
		assertEquals("tok", cloudCall.headers.get("a"));
		assertFalse(new ApiRequest(context, 1, "api", "/7/reset", new JSONObject()).headers.containsKey("a"));
	}

	@Test
	public void theInstallationIdStaysTheSame() throws Exception {
		// Two requests built in one test are expected to carry the same non-empty client.ex.uuid,
		// read from the kept installation id.
		JSONObject first = new ApiRequest(context, 1, "api", "/7/timestamp", new JSONObject()).params;
		JSONObject second = new ApiRequest(context, 1, "api", "/7/timestamp", new JSONObject()).params;
		String id = first.getJSONObject("client").getJSONObject("ex").getString("uuid");
		assertNotEquals("", id);
		assertEquals(id, second.getJSONObject("client").getJSONObject("ex").getString("uuid"));
	}
}
