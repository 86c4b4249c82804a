/*
 * Plays the applet's host (an AppletStub and AppletContext, the applet inside a Frame) and the
 * controller's web server (com.sun.net.httpserver on loopback) around Alarms: one test a job.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each test builds its own applet through init, while JUnit makes a fresh instance per test, so
 * the server, Frame and recorded lists start empty every time and stopAll tears them down.
 */
public class AlarmsTest {

	private final Frame frame = new Frame();
	/**
	 * Copy-on-write lists, and volatile fields below, because the server's threads write or read
	 * them while the test thread does the other.
	 */
	private final List<String> queries = new CopyOnWriteArrayList<>();
	private final List<Integer> cursors = new CopyOnWriteArrayList<>();
	private volatile byte[] reply = "CRC 5\r\nfirst\r\nsecond\r\n".getBytes(StandardCharsets.UTF_8);
	private volatile int status = 200;
	/**
	 * When set, the handler declares a chunked reply (length 0), writes the body, then throws, so
	 * the client gets the lines without the stream's proper end.
	 */
	private volatile boolean cut;
	private volatile URL shown;
	private HttpServer server;
	private URL base;
	private Alarms alarms;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			byte[] body = reply;
			// The image request is served from the web directory and not recorded, so queries
			// counts only alarm fetches.
			if (ex.getRequestURI().getPath().equals("/Images/rightImage.jpg")) {
				body = Files.readAllBytes(Paths.get("src/main/web/Images/rightImage.jpg"));
			} else {
				// Recorded when the request arrives, so a wait cursor here shows the applet set it
				// before sending.
				cursors.add(frame.getCursor().getType());
				queries.add(ex.getRequestURI().getPath() + "?" + ex.getRequestURI().getQuery());
			}
			// status applies to the image too, so 404 in the first test also leaves the image
			// unloaded.
			ex.sendResponseHeaders(status, cut ? 0 : body.length);
			ex.getResponseBody().write(body);
			if (cut) {
				// Sends the reply's lines and drops the connection before its end
				ex.getResponseBody().flush();
				throw new IOException("cut");
			}
			ex.close();
		});
		server.start();
		base = new URL("http://localhost:" + server.getAddress().getPort() + "/");
	}

	@After
	public void stopAll() {
		// alarms is null if setup failed before init; destroying it first ends the polling thread
		// before the server goes.
		if (alarms != null)
			alarms.destroy();
		frame.dispose();
		server.stop(0);
	}

	// Creates the applet in the Frame as its host does, with the LANG parameter given, and calls init
	private void init(String lang) {
		// One proxy answers both stub and context calls, returning itself from getAppletContext;
		// showDocument records its URL in shown for the idle test.
		Object host = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppletStub.class, AppletContext.class}, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getDocumentBase": case "getCodeBase": return base;
				case "getParameter": return "LANG".equals(args[0]) ? lang : null;
				case "getAppletContext": return proxy;
				case "getImage": return Toolkit.getDefaultToolkit().createImage((URL) args[0]);
				case "showDocument": shown = (URL) args[0]; return null;
				case "isActive": return true;
				default: return null;
			}
		});
		alarms = new Alarms();
		alarms.setStub((AppletStub) host);
		// Drops the earlier applet when a test calls init twice.
		frame.removeAll();
		frame.add(alarms);
		alarms.init();
	}

	private void reply(String... lines) {
		reply = (String.join("\r\n", lines) + "\r\n").getBytes(StandardCharsets.UTF_8);
	}

	private List<String> items() {
		return Arrays.asList(alarms.AlarmList.getItems());
	}

	private void waitFor(BooleanSupplier done) throws InterruptedException {
		// Checks every 20 ms and fails only after 15 seconds without the condition.
		for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(20))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	// A fetch is over once the server has seen it and the cursor is back to the default one
	private void waitForFetches(int n) throws InterruptedException {
		// Both conditions are needed: the count rises as the request arrives, before the applet
		// has read the reply and restored the cursor.
		waitFor(() -> queries.size() == n && frame.getCursor().getType() == Cursor.DEFAULT_CURSOR);
	}

	// The polling thread: private, and the only way to see it end or to cut its ten-second sleep
	private Thread timer() {
		try {
			Field timer = Alarms.class.getDeclaredField("timer");
			timer.setAccessible(true);
			// Yields null once the applet clears the field, which the last test waits for.
			return (Thread) timer.get(alarms);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private void idleForThirtyMinutes() throws Exception {
		Field lStartTime = Alarms.class.getDeclaredField("lStartTime");
		lStartTime.setAccessible(true);
		// Static field, so set on null; thirty minutes plus one second back puts the start time
		// past the thirty-minute limit the tests rely on.
		lStartTime.set(null, System.currentTimeMillis() - 60000 * 30 - 1000);
	}

	@Test(timeout = 15000)
	public void initFetchesOnceAndAddsTheListOnTheTiledImage() throws Exception {
		init(null);
		assertEquals(Arrays.asList("/cgi-bin/alarms.cgi?0"), queries);
		// Items come out in reverse of the reply's lines: first, second shows as second, first.
		assertEquals(Arrays.asList("second", "first"), items());
		assertSame(alarms.AlarmList, alarms.getComponent(0));
		// The bottom-right pixel of a 600x350 paint is white when the image loaded and black when
		// its request got 404.
		BufferedImage screen = new BufferedImage(600, 350, BufferedImage.TYPE_INT_RGB);
		alarms.setSize(600, 350);
		alarms.update(screen.getGraphics());
		assertEquals(0xFFFFFF, screen.getRGB(599, 349) & 0xFFFFFF);
		assertEquals("Applet Information", alarms.getAppletInfo());
		assertEquals(0, alarms.getParameterInfo().length);
		status = 404;
		init(null);
		alarms.setSize(600, 350);
		alarms.update(screen.getGraphics());
		assertEquals(0, screen.getRGB(599, 349) & 0xFFFFFF);
	}

	@Test
	public void sameChecksumKeepsTheListAndANewOneReplacesItTenSecondsOn() throws Exception {
		init(null);
		// Same checksum 5 as the first reply, so "ignored" must not reach the list.
		reply("CRC 5", "ignored");
		alarms.start();
		waitForFetches(2);
		long polled = System.currentTimeMillis();
		assertEquals("/cgi-bin/alarms.cgi?5", queries.get(1));
		assertEquals(Arrays.asList("second", "first"), items());
		reply("CRC 6", "new");
		waitForFetches(3);
		// 9500 ms leaves slack on the ten-second interval between polls.
		assertTrue(System.currentTimeMillis() - polled >= 9500);
		assertEquals(Arrays.asList("new"), items());
	}

	@Test
	public void langThreeDecodesUtf8AndFourGb2312() throws Exception {
		// Each case holds LANG, the reply's charset, the text and the expected item; with LANG 1
		// the UTF-8 bytes of é are read one per char, giving two chars.
		String[][] cases = {{"3", "UTF-8", "Alarma é", "Alarma é"}, {"4", "GB2312", "中文", "中文"}, {"1", "UTF-8", "Alarma é", "Alarma Ã©"}};
		for (String[] c : cases) {
			reply = ("CRC 1\r\n" + c[2] + "\r\n").getBytes(c[1]);
			init(c[0]);
			assertEquals(c[0], Arrays.asList(c[3]), items());
		}
	}

	@Test
	public void stopSuspendsStartResumesAndDestroyEnds() throws Exception {
		init(null);
		alarms.start();
		waitForFetches(2);
		Thread timer = timer();
		alarms.stop();
		// The interrupt cuts the sleep; a stopped thread then waits instead of fetching, so the
		// count stays at two.
		timer.interrupt();
		waitFor(() -> timer.getState() == Thread.State.WAITING);
		assertEquals(2, queries.size());
		alarms.start();
		waitForFetches(3);
		// start resumes the same thread rather than making a new one.
		assertSame(timer, timer());
		alarms.destroy();
		timer.join(5000);
		assertFalse(timer.isAlive());
	}

	@Test
	public void mouseMovementKeepsPollingAndIdleShowsTheIndex() throws Exception {
		init(null);
		idleForThirtyMinutes();
		// Moving the mouse over the list resets the idle time, so the next poll fetches and shows
		// nothing.
		alarms.AlarmList.dispatchEvent(new MouseEvent(alarms.AlarmList, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, 5, 5, 0, false));
		alarms.start();
		waitForFetches(2);
		assertNull(shown);
		idleForThirtyMinutes();
		Thread timer = timer();
		// Woken past the idle limit, the thread shows index.html and ends without fetching.
		timer.interrupt();
		timer.join(5000);
		assertFalse(timer.isAlive());
		assertEquals(new URL(base, "index.html"), shown);
		assertEquals(2, queries.size());
	}

	@Test
	public void waitCursorDuringTheFetch() throws Exception {
		init(null);
		assertEquals(Arrays.asList(Cursor.WAIT_CURSOR), cursors);
		assertEquals(Cursor.DEFAULT_CURSOR, frame.getCursor().getType());
	}

	@Test
	public void failedFetchKeepsTheListAndPollingGoesOn() throws Exception {
		init(null);
		status = 500;
		alarms.start();
		waitForFetches(2);
		assertEquals(Arrays.asList("second", "first"), items());
		status = 200;
		reply("CRC 6", "new");
		// Interrupting the sleep makes the next poll run at once instead of ten seconds on.
		timer().interrupt();
		waitForFetches(3);
		assertEquals(Arrays.asList("new"), items());
		// The cut reply's lines arrive but the read fails, so the list stays as it was.
		cut = true;
		reply("CRC 7", "cut");
		timer().interrupt();
		waitForFetches(4);
		cut = false;
		reply("CRC 7", "cut", "whole");
		timer().interrupt();
		waitForFetches(5);
		// The fifth query still sends 6, so the cut reply's checksum 7 was not kept.
		assertEquals("/cgi-bin/alarms.cgi?6", queries.get(4));
		assertEquals(Arrays.asList("whole", "cut"), items());
	}

	@Test
	public void nonNumericLangLeavesTheListOutAndTheThreadEndsItself() throws Exception {
		init("x");
		// A LANG that is not a number leaves the list out, and the polling thread ends and clears
		// its field.
		assertEquals(0, alarms.getComponentCount());
		alarms.start();
		waitFor(() -> timer() == null);
	}
}
