/*
 * Robolectric tests that drive MainActivity end to end. Each test writes the server address into
 * the DB preferences, sets a device id and launches the activity, then waits until ybzhy has a
 * person id. It calls module methods through the md bridge and parses the script the module
 * evaluated. An image file under external storage sets what the camera captures, and a FaceServer
 * on a loopback port answers HTTP for the whole class. The main looper is run by hand, with short
 * sleeps so HTTP worker threads can finish.
 */
package com.pelronor.yjsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.ViewGroup;

import bioframe.FaceServer;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.module.ybzhy.MDYBZHY;
import com.pelronor.hybird.module.ybzhy.data.SettingData;
import com.pelronor.hybird.module.ybzhy.ui.IntroduceActivity;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Each job as a page calls it: through MainActivity and md.exec, against the face-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	/**
	 * One server serves every test, so persons created in one test remain in later ones; each test
	 * uses its own device id so it does not meet them.
	 */
	private static FaceServer server;
	private static String serverAddr;

	private MainActivity activity;
	private MDWebview webView;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new FaceServer(0);
		// Port 0 lets the OS pick a free port, and start reports which one it chose.
		serverAddr = "http://127.0.0.1:" + server.start() + "/bioframe-api";
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private void start(String addr, String deviceId) {
		Context app = RuntimeEnvironment.getApplication();
		// Cleared before each launch so the new activity uses a fresh SettingData instance built
		// from the preferences written next.
		SettingData.setmInstance(null);
		app.getSharedPreferences("DB", Context.MODE_PRIVATE).edit().putString("serverAddr", addr).commit();
		// The shadow TelephonyManager reports this id, so the device id decides which person the
		// server creates or finds.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(deviceId);
		activity = Robolectric.setupActivity(MainActivity.class);
		webView = (MDWebview) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private long startAndAwaitPerson(String deviceId) throws Exception {
		start(serverAddr, deviceId);
		return awaitPerson();
	}

	private long awaitPerson() {
		// Waits up to 1000 rounds of about 10 ms each, roughly ten seconds, for the startup
		// requests to set a non-zero person id. It returns 0 if none arrives.
		for (int i = 0; i < 1000 && SettingData.getInstance().getPersonId() == 0; i++) {
			idle();
		}
		return SettingData.getInstance().getPersonId();
	}

	private void exec(String method, String params, String callbackId) {
		((MDWebview.Bridge) shadowOf(webView).getJavascriptInterface("md")).exec("ybzhy", method, params, callbackId);
		idle();
	}

	private void idle() {
		// Runs the tasks posted to the main thread, including HTTP results handed to a main-looper
		// Handler. The sleep gives background threads time to post.
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** The data the page's mdCallback(callbackId, data, error) receives. */
	private JSONObject awaitCallback(String callbackId) throws Exception {
		for (int i = 0; i < 2000; i++) {
			// Only the last evaluated script is checked, so a callback is missed if another script
			// replaces it first. The wait lasts up to 2000 rounds, about 20 s.
			String js = shadowOf(webView).getLastEvaluatedJavascript();
			if (js != null && js.startsWith("mdCallback(\"" + callbackId + "\",")) {
				// Brackets turn the argument list into a JSON array, so
				// mdCallback("u1","{…}",null) becomes ["u1","{…}",null]. Index 1 is the data,
				// itself a JSON string.
				JSONArray args = new JSONArray("[" + js.substring("mdCallback(".length(), js.length() - 1) + "]");
				return new JSONObject(args.getString(1));
			}
			idle();
		}
		throw new AssertionError("no callback " + callbackId);
	}

	private static byte[] jpeg(boolean inverted) throws Exception {
		// A dark oval on white, or its inverse, gives two pictures whose 16×16 grey grids differ
		// in almost every cell, while each picture matches itself.
		BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(inverted ? Color.DARK_GRAY : Color.WHITE);
		g.fillRect(0, 0, 120, 120);
		g.setColor(inverted ? Color.WHITE : Color.DARK_GRAY);
		g.fillOval(30, 20, 60, 80);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	private static void cameraSees(byte[] frame) throws Exception {
		// AEFacePack reads this file as the captured frame, so writing it decides what the next
		// capture returns.
		File file = new File(Environment.getExternalStorageDirectory(), "aeye/frame.jpg");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), frame);
	}

	private MDYBZHY module() throws Exception {
		// Reads MainActivity's private field by reflection so tests can call module methods
		// directly.
		Field field = MainActivity.class.getDeclaredField("ybzhy");
		field.setAccessible(true);
		return (MDYBZHY) field.get(activity);
	}

	private static String modelParams(boolean introduce) throws Exception {
		// NO_WRAP keeps the Base64 on one line; the same encoding of the same JPEG is later
		// compared with acqPhoto.
		return new JSONObject().put("modelPhoto", Base64.encodeToString(jpeg(false), Base64.NO_WRAP))
				.put("Introduce", introduce).toString();
	}

	@Test
	public void startFindsTheSamePersonAgain() throws Exception {
		long created = startAndAwaitPerson("dev-start");
		assertNotEquals(0, created);
		// A second launch with the same device id must find the existing person rather than create
		// a new one.
		assertEquals(created, startAndAwaitPerson("dev-start"));
	}

	@Test
	public void getUserSetsPersonAndReportsNoConnection() throws Exception {
		long first = startAndAwaitPerson("dev-user");
		// Zeroing the person id shows that getUser alone sets it again.
		SettingData.getInstance().setPersonId(0);
		exec("getUser", "", "u1");
		assertTrue(awaitCallback("u1").getBoolean("status"));
		assertEquals(first, awaitPerson());

		int closedPort;
		// Binding port 0 and then closing the socket leaves a port with nothing listening, so
		// requests to it fail to connect. getUser and getModel are then expected to report code
		// -2.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		start("http://127.0.0.1:" + closedPort + "/bioframe-api", "dev-user");
		exec("getUser", "", "u2");
		JSONObject result = awaitCallback("u2");
		assertFalse(result.getBoolean("status"));
		assertEquals(-2, result.getInt("code"));
		exec("getModel", "", "m2");
		assertEquals(-2, awaitCallback("m2").getInt("code"));
	}

	@Test
	public void aliveCheckMatchesThenGetModelSavesThePhoto() throws Exception {
		startAndAwaitPerson("dev-model");
		exec("getModel", "", "m1");
		// Before any alive check has saved a photo, getModel is expected to report status false.
		assertFalse(awaitCallback("m1").getBoolean("status"));

		cameraSees(jpeg(false));
		exec("aliveCheck", modelParams(false), "a1");
		JSONObject alive = awaitCallback("a1");
		assertTrue(alive.getBoolean("status"));
		// msgAlive 0 marks a match; aliveCheckWithAnotherFaceFails expects 1 for a different face.
		assertEquals(0, alive.getInt("msgAlive"));
		assertEquals(Base64.encodeToString(jpeg(false), Base64.NO_WRAP), alive.getString("acqPhoto"));

		exec("getModel", "", "m2");
		JSONObject model = awaitCallback("m2");
		assertTrue(model.getBoolean("status"));
		// photo is a file path; reading it back as a 120-pixel-wide image shows that the captured
		// frame was saved.
		assertEquals(120, ImageIO.read(new File(model.getString("photo"))).getWidth());
	}

	@Test
	public void aliveCheckWithAnotherFaceFails() throws Exception {
		startAndAwaitPerson("dev-other");
		// The inverted picture differs from the model by far more than the server's threshold of
		// 20, so verify reports no match.
		cameraSees(jpeg(true));
		exec("aliveCheck", modelParams(false), "a1");
		JSONObject alive = awaitCallback("a1");
		assertFalse(alive.getBoolean("status"));
		assertEquals(1, alive.getInt("msgAlive"));
	}

	@Test
	public void aliveCheckShowsIntroductionFirst() throws Exception {
		startAndAwaitPerson("dev-intro");
		cameraSees(jpeg(false));
		exec("aliveCheck", modelParams(true), "a1");
		// With Introduce true, the module opens IntroduceActivity for a result before capturing;
		// the test then checks both ways out of that activity.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(IntroduceActivity.class.getName(), intent.getComponent().getClassName());

		IntroduceActivity back = Robolectric.buildActivity(IntroduceActivity.class, intent).setup().get();
		// The back press finishes without calling setResult, which leaves RESULT_CANCELED.
		back.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
		IntroduceActivity intro = Robolectric.buildActivity(IntroduceActivity.class, intent).setup().get();
		intro.findViewById(R.id.ybzhy_introduce_start).performClick();
		assertTrue(intro.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());

		// Returning RESULT_OK to MainActivity lets the module continue to the capture, which then
		// succeeds.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
		assertTrue(awaitCallback("a1").getBoolean("status"));
	}

	@Test
	public void checkAliveReportsCaptureAndMapsSdkCodes() throws Exception {
		startAndAwaitPerson("dev-check");
		String params = new JSONObject().put("SingleAliveMotionTime", 4).put("CameraId", 0).toString();
		// No frame file has been written yet, so the capture finishes with SDK code -1, which is
		// expected to arrive as status 0 and code -1.
		exec("checkAlive", params, "c1");
		JSONObject failed = awaitCallback("c1");
		assertEquals(0, failed.getInt("status"));
		assertEquals(-1, failed.getInt("code"));

		cameraSees(jpeg(false));
		exec("checkAlive", params, "c2");
		JSONObject captured = awaitCallback("c2");
		assertEquals(1, captured.getInt("status"));
		assertEquals(0, captured.getInt("code"));
		// photo carries the SDK snapshot JSON, whose images object holds the frame.
		assertTrue(captured.getString("photo").contains("\"images\""));

		// Each pair is an SDK finish code and the callback code expected for it, for example -9 to
		// -4 and -7 to 0. onFinish is called directly, and each answer reuses callback id c2.
		int[][] sdkToCallback = {{-4, -3}, {-9, -4}, {-10, -5}, {-7, 0}};
		for (int[] codes : sdkToCallback) {
			module().onFinish(codes[0], "");
			assertEquals(codes[1], awaitCallback("c2").getInt("code"));
		}
	}

	@Test
	public void emptyParamsDoNothing() throws Exception {
		startAndAwaitPerson("dev-empty");
		// Empty params are expected to produce neither a callback nor a started activity.
		exec("aliveCheck", "", "a1");
		exec("checkAlive", "", "c1");
		for (int i = 0; i < 20; i++) {
			idle();
		}
		// Stays null only if no script at all was evaluated after launch.
		assertNull(shadowOf(webView).getLastEvaluatedJavascript());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void settingsAreKeptInRangeAndRoundTrip() throws Exception {
		startAndAwaitPerson("dev-settings");
		// modelPhoto "x" is not an image, so the check ends with code -1, but the settings passed
		// with it are expected to be stored first.
		exec("aliveCheck", new JSONObject().put("modelPhoto", "x").put("singleAliveMotionTime", 5)
				.put("cameraId", 0).put("aliveMotionNum", 3).put("Introduce", false).toString(), "a1");
		assertEquals(-1, awaitCallback("a1").getInt("code"));
		// A fresh SettingData reloaded from preferences shows what was persisted, not only what is
		// cached in memory.
		SettingData stored = new SettingData();
		stored.updateData(activity);
		assertEquals(5, stored.getSingleAliveMotionTime());
		assertEquals(0, stored.getCameraId());
		assertEquals(3, stored.getAliveMotionNum());
		assertEquals(serverAddr, stored.getServerAddr());

		// The values 11, 2 and 7 are expected to be refused, which keeps 5, 0 and 3. With
		// Introduce absent, isIntroduce is expected to be true.
		exec("aliveCheck", new JSONObject().put("modelPhoto", "x").put("singleAliveMotionTime", 11)
				.put("cameraId", 2).put("aliveMotionNum", 7).toString(), "a2");
		stored.updateData(activity);
		assertEquals(5, stored.getSingleAliveMotionTime());
		assertEquals(0, stored.getCameraId());
		assertEquals(3, stored.getAliveMotionNum());
		assertTrue(stored.isIntroduce());
	}

	@Test
	public void stringtoBitmapDecodesBase64() throws Exception {
		startAndAwaitPerson("dev-bitmap");
		// Base64.DEFAULT inserts line breaks, so stringtoBitmap must accept them; text that is not
		// an image must give null.
		Bitmap bitmap = module().stringtoBitmap(Base64.encodeToString(jpeg(false), Base64.DEFAULT));
		assertEquals(120, bitmap.getHeight());
		assertNull(module().stringtoBitmap("not an image"));
	}

	@Test
	public void gsonUtilConvertsBothWays() throws Exception {
		MDGsonUtil util = MDGsonUtil.getInstance();
		Map<?, ?> read = util.fromJson("{\"a\":1}", Map.class);
		// Gson reads JSON numbers into an untyped Map as Double, hence 1.0.
		assertEquals(1.0, read.get("a"));
		assertEquals("{\"a\":1}", util.toJson(new HashMap<>(Map.of("a", 1))));

		// jsonToMap is expected to turn every value into a string, with nested objects kept as
		// their JSON text, and to return an empty map for invalid input.
		HashMap<String, String> map = MDGsonUtil.jsonToMap("{\"n\":3,\"o\":{\"k\":true},\"s\":\"x\"}");
		assertEquals("3", map.get("n"));
		assertEquals("{\"k\":true}", map.get("o"));
		assertEquals("x", map.get("s"));
		assertTrue(MDGsonUtil.jsonToMap("not json").isEmpty());

		HashMap<String, Object> back = new HashMap<>();
		back.put("n", 3);
		assertEquals(3, MDGsonUtil.mapToJson(back).getInt("n"));
		// A null map is expected to give an empty JSONObject.
		assertEquals(0, MDGsonUtil.mapToJson(null).length());
	}
}
