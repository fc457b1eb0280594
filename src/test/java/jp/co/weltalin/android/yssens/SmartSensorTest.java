/*
 * Tests the analytics SDK through SmartSensorGame.Init against the local AnalyticsServer. Before
 * each test the server's lists are cleared, the SDK's static yssp, batchParams and
 * LogSender.instance are cleared, and Init runs again with a fixed space id. The helpers drive the
 * SDK's asynchronous sending. awaitRecords advances the main looper until the server holds enough
 * records, flushWhenStored retries flush until something is stored, and both then wait for
 * LogSender.isSending to turn false. The tests check which server answers keep or delete stored
 * rows, resending after a failed connection, and batch params with the observer's answer.
 */
package jp.co.weltalin.android.yssens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import jp.co.weltalin.games.app.core.yssens.SmartSensorGame;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import host.AnalyticsServer;

/**
 * The analytics SDK driven through SmartSensorGame as ScarletNativeActivity calls it, against
 * host.AnalyticsServer (the shipped R.string.analytics_host).
 */
@RunWith(RobolectricTestRunner.class)
public class SmartSensorTest {
	private static final String SPACE_ID = "2080001234";
	private AnalyticsServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		server = AnalyticsServer.start();
		server.reset();
		// the SDK starts once per process: forget the previous test's start
		Field core = YSmartSensor.class.getDeclaredField("yssp");
		core.setAccessible(true);
		core.set(null, null);
		// batchParams and the sender instance are static as well, so without this a batch param or
		// host set by an earlier test would reach this one.
		Field bp = LogSender.class.getDeclaredField("batchParams");
		bp.setAccessible(true);
		bp.set(null, null);
		LogSender.instance = null;
		context = RuntimeEnvironment.getApplication();
		SmartSensorGame.Init(context, SPACE_ID, "examplepartner", false);
	}

	@Test
	public void serverErrorKeepsRowsAndSuccessDeletesThem() throws Exception {
		server.status = 500;
		// Under 500 the first post still reaches the server, but its row is kept. After switching
		// to 200 the next post repeats the same record, and then flush finds nothing stored
		// (false), with exactly two posts seen.
		JSONObject first = awaitRecords(1).get(0);
		server.status = 200;
		assertEquals(first.toString(), awaitRecords(2).get(1).toString());
		assertFalse(YSmartSensor.getInstance().flush());
		assertEquals(2, server.posts.size());
	}

	@Test
	public void clientErrorDeletesRows() throws Exception {
		// After a single post answered 400, flush returning false shows the row was deleted rather
		// than kept for another try.
		server.status = 400;
		awaitRecords(1);
		assertFalse(YSmartSensor.getInstance().flush());
	}

	@Test
	public void failedConnectionKeepsRows() throws Exception {
		// Binding port 0 and closing the socket gives a local port with nothing listening, so the
		// send fails to connect and no post reaches the server.
		ServerSocket closed = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		closed.close();
		LogSender.getInstance().setHost("127.0.0.1:" + closed.getLocalPort());
		flushWhenStored();
		assertEquals(0, server.posts.size());
		// Once the host points back at AnalyticsServer.PORT, the kept row is sent by a later
		// periodic flush, and its action must be LINKVIEWS.
		LogSender.getInstance().setHost("127.0.0.1:" + AnalyticsServer.PORT);
		assertEquals("LINKVIEWS", awaitRecords(1).get(0).getString("action"));
	}

	@Test
	public void controlCalls() throws Exception {
		YSmartSensor sensor = YSmartSensor.getInstance();
		// A synchronized list, because update adds to it while the test reads it.
		final List<Object> answers = Collections.synchronizedList(new ArrayList<Object>());
		sensor.addObserver(new Observer() {
			public void update(Observable o, Object arg) {
				answers.add(arg);
			}
		});
		// setBatchParam accepts tn and refuses toolongkey by returning false. The next post's bp
		// must hold tn, lack the refused key and carry _v as 2.2.3.
		assertTrue(sensor.setBatchParam("tn", "stage1"));
		assertFalse(sensor.setBatchParam("toolongkey", "x"));
		flushWhenStored();
		JSONObject bp = server.posts.get(0).getJSONObject("bp");
		assertEquals("stage1", bp.getString("tn"));
		assertFalse(bp.has("toolongkey"));
		assertEquals("2.2.3", bp.getString("_v"));
		// The first answer passed to observers is a JSONObject with the status as text 200 and the
		// server body as response; count 1 is the number of records in that post.
		JSONObject answer = (JSONObject) answers.get(0);
		assertEquals("200", answer.getString("status"));
		assertEquals("{\"query\":{\"count\":1}}", answer.getString("response"));

		// After unsetBatchParam, StartEvent stores a new record, and the second post's bp must no
		// longer have tn.
		assertTrue(sensor.unsetBatchParam("tn"));
		SmartSensorGame.StartEvent();
		flushWhenStored();
		assertFalse(server.posts.get(1).getJSONObject("bp").has("tn"));
	}

	/** lets the SDK's periodic flush run until the server holds n records */
	private List<JSONObject> awaitRecords(int n) throws Exception {
		// Each round runs main-looper tasks due within the next 30 seconds, which includes the
		// periodic flush, then sleeps 50 ms for the background send. A 10-second wall-clock limit
		// fails the test instead of looping forever.
		long end = System.currentTimeMillis() + 10000;
		while (server.records().size() < n) {
			assertTrue("timed out waiting for " + n + " records", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
			Thread.sleep(50);
		}
		awaitSent();
		return server.records();
	}

	/** flushes as soon as a record is stored and waits for the send to finish */
	private static void flushWhenStored() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// flush returns false while nothing is stored yet, so it is retried every 20 ms for up to
		// 10 seconds.
		while (!YSmartSensor.getInstance().flush()) {
			assertTrue("nothing to flush", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		awaitSent();
	}

	private static void awaitSent() throws Exception {
		// Waits up to 15 seconds for the send flag to clear, so callers read the server's lists
		// only after the send has been answered.
		long end = System.currentTimeMillis() + 15000;
		while (LogSender.isSending()) {
			assertTrue("send not finished", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
