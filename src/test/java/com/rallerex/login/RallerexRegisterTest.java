package com.rallerex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import stubs.ZeusServer;

@RunWith(RobolectricTestRunner.class)
public class RallerexRegisterTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final LinkedBlockingQueue<Message> replies = new LinkedBlockingQueue<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			replies.add(Message.obtain(msg));
		}
	};
	private ZeusServer zeus;
	private String url;

	@Before
	public void startZeus() throws Exception {
		zeus = new ZeusServer(0);
		url = "http://127.0.0.1:" + zeus.port();
	}

	@After
	public void stopZeus() {
		zeus.stop();
	}

	/** Gives the device a serial of its own and returns its id. */
	private String device(String serial) {
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", serial);
		return new DeviceUUID(context).getMyUUID();
	}

	/** Runs the chain as an app does and returns the one message that reaches its handler. */
	private Message register(String url, String userName) throws InterruptedException {
		new RallerexRegister(context, handler, url, userName).registDeviceRun();
		long end = System.currentTimeMillis() + 20000;
		while (replies.isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		Message reply = replies.poll();
		assertNotNull("no reply reached the handler", reply);
		return reply;
	}

	@Test
	public void newDeviceIsRegisteredAndActivatedOnce() throws Exception {
		String id = device("SN-NEW");
		assertEquals(1, register(url, "alice").what);
		Map<String, String> stored = zeus.devices.get(id);
		assertEquals("true", stored.get("active"));
		assertEquals("alice", stored.get("userName"));
		assertEquals(Build.MODEL, stored.get("deviceName"));

		assertEquals(1, register(url, "alice").what);
		assertEquals(1, zeus.registrations.get());
	}

	@Test
	public void disabledDeviceIsRefused() throws Exception {
		zeus.disable(device("SN-OFF"), "130");
		Message reply = register(url, "alice");
		assertEquals(2, reply.what);
		assertEquals(21, reply.arg2);
		assertEquals(130, reply.arg1);
		assertEquals(0, zeus.registrations.get());
	}

	@Test
	public void emptyUserNameIsRefusedWithTheServersStatusAndMessage() throws Exception {
		device("SN-EMPTY");
		Message reply = register(url, "");
		assertEquals(2, reply.what);
		assertEquals(21, reply.arg2);
		assertEquals(400, reply.arg1);
		assertEquals("{\"userName\":\"userName is required\"}", reply.obj);
	}

	@Test
	public void statusCheckTroubleReachesTheCallerAsServerTrouble() throws Exception {
		device("SN-TROUBLE");
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Message reply = register("http://127.0.0.1:" + closedPort, "alice");
		assertEquals(3, reply.what);
		assertNotNull(reply.obj);

		assertEquals(3, register(url + "/wrong", "alice").what);
	}

	/** Runs the chain against a server of the test's own that gives these replies. */
	private Message registerWith(String statusReply, String postReply) throws Exception {
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/zeus/", exchange -> {
			byte[] body = (exchange.getRequestMethod().equals("GET") ? statusReply : postReply)
					.getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			return register("http://127.0.0.1:" + server.getAddress().getPort(), "alice");
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void oddRepliesReachTheCallerAsServerTrouble() throws Exception {
		device("SN-ODD");
		assertEquals(3, registerWith("{\"content\":[]}",
				"{\"success\":true,\"status\":200,\"msgs\":{}}").what);
		assertEquals(3, registerWith("{\"content\":[{\"activity\":false,\"device\":null}]}",
				"{\"status\":200,\"msgs\":{}}").what);
	}
}
