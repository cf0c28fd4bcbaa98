/*
 * Each test uses the game's own keys to bring the running MIDlet to the activation prompt
 * (toPrompt), points Downloader's gateway at a loopback endpoint, presses a soft key, then checks
 * the game state and SaveFile.readSaveData. There are three kinds of endpoint: a port where
 * nothing listens, the stub program run as a child process whose printed log is collected, and an
 * in-process HttpServer that answers PAID. The MIDlet, its save record and the gateway value carry
 * over from one test to the next. Test c ends the MIDlet, and the next toMap relaunches it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

/**
 * Jobs 8 and 18: the activation prompt on entering a stage with no save data, and the purchase
 * request it sends through Downloader to the gateway (Downloader.gateway, pointed at loopback
 * servers of this test only). The methods run in name order: the paid answer comes last, since
 * after it the prompt never shows again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivationTest {
	@BeforeClass
	public static void start() throws Exception {
		Emu.startToTitle(false);
	}

	@Test
	public void a_gatewayUnreachable_nothingWrittenAndStageStarts() throws Exception {
		toPrompt();
		// Binding to port 0 and closing the socket at once yields a port with no listener, so the
		// request's connection is refused.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int closedPort = s.getLocalPort();
		s.close();
		Emu.set("Downloader", "gateway", "127.0.0.1:" + closedPort);
		Emu.key(Emu.SOFT_LEFT);
		// State 1 is the stage, so a failed request still lets play go on.
		assertTrue("the stage starts", Emu.waitFor(() -> Emu.state() == 1, 20000));
		assertNull(Emu.call("SaveFile", "readSaveData"));
	}

	/** The README's stand-in (stubs/BillingStub.java, run as it is documented) with the game. */
	@Test
	public void b_standIn_requestCarriesJadValuesAndModel_unpaidWritesNothing() throws Exception {
		toPrompt();
		int port = freePort();
		// Runs the stub's source file with the launcher of the JDK that runs the tests, passing
		// the port as its argument and merging its error output into its standard output.
		Process stub = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/BillingStub.java", String.valueOf(port)).redirectErrorStream(true).start();
		List<String> log = Collections.synchronizedList(new ArrayList<String>());
		// Collects the stub's output lines on a separate thread so that waitFor can search them
		// while the stub runs.
		Thread reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(stub.getInputStream()))) {
				for (String line; (line = r.readLine()) != null;)
					log.add(line);
			} catch (Exception e) {
			}
		});
		reader.start();
		try {
			// The gateway is set only after the stub prints its startup line; otherwise the
			// request could arrive before anything listens.
			assertTrue("stub up", Emu.waitFor(() -> log.toString().contains("billing stub on"), 30000));
			Emu.set("Downloader", "gateway", "127.0.0.1:" + port);
			Emu.key(Emu.SOFT_LEFT);
			assertTrue("the stage starts", Emu.waitFor(() -> Emu.state() == 1, 20000));
			// The stage may start before the stub has logged its answer, hence the extra wait.
			assertTrue(Emu.waitFor(() -> log.toString().contains("UNPAID"), 2000));
		} finally {
			stub.destroy();
		}
		String all = String.join("\n", log);
		Properties jad = jad();
		String values = "cpid=" + jad.getProperty("cpid") + "&channelid=" + jad.getProperty("channelid") + "&appid="
				+ jad.getProperty("appid") + "&price=" + jad.getProperty("price");
		// The first request carries the four .jad values and an X-Online-Host header; the stub
		// answers it with a 302.
		assertTrue(all, all.contains("GET /charge?" + values + " X-Online-Host:"));
		assertTrue(all, all.contains("-> 302"));
		String model = (String) Emu.call("DeviceInfo", "getUaString");
		assertFalse(model.isEmpty());
		// DeviceInfo keeps its first random choice, so this call returns the same model the game
		// appended after the redirect.
		assertTrue(all, all.contains("GET /charge?" + values + "&uaStr=" + model + " X-Online-Host:"));
		assertFalse(all, all.contains("BAD REQUEST"));
		assertNull(Emu.call("SaveFile", "readSaveData"));
	}

	@Test
	public void c_abort_endsTheMidletWithoutException() throws Exception {
		toPrompt();
		Object firstMidlet = MIDletBridge.getCurrentMIDlet();
		// The thread is read before the MIDlet ends, while the canvas can still be reached.
		Thread gameThread = (Thread) Emu.get(Emu.canvas(), "gameThread");
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream oldErr = System.err;
		// The Tee keeps the output on the console while it also collects it for the check below.
		System.setErr(new PrintStream(new Tee(oldErr, err), true));
		try {
			Emu.key(Emu.SOFT_RIGHT);
			// Once the current MIDlet is a different object, the first one has been destroyed.
			assertTrue("MIDlet destroyed", Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() != firstMidlet, 5000));
			gameThread.join(2000);
		} finally {
			System.setErr(oldErr);
		}
		assertFalse(gameThread.isAlive());
		assertFalse(err.toString(), err.toString().contains("Exception"));
	}

	/** A responder that lies in this test alone: 302 to "uaStr=" as the stand-in does, then PAID. */
	@Test
	public void d_paidAnswer_writesSaveDataAndThePromptIsGone() throws Exception {
		toPrompt();
		HttpServer paid = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		// A request without "uaStr=" gets a 302 to the same host and URI with "&uaStr=" appended.
		// The redirected request gets a 200 reply with the body PAID.
		paid.createContext("/", ex -> {
			String uri = ex.getRequestURI().toString();
			seen.add(uri);
			if (!uri.contains("uaStr=")) {
				ex.getResponseHeaders().set("Location", "http://" + ex.getRequestHeaders().getFirst("X-Online-Host") + uri + "&uaStr=");
				ex.sendResponseHeaders(302, -1);
			} else {
				byte[] body = "PAID".getBytes();
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
			}
			ex.close();
		});
		paid.start();
		try {
			Emu.set("Downloader", "gateway", "127.0.0.1:" + paid.getAddress().getPort());
			Emu.key(Emu.SOFT_LEFT);
			assertTrue("the stage starts", Emu.waitFor(() -> Emu.state() == 1, 20000));
		} finally {
			paid.stop(0);
		}
		// Exactly two requests are expected: the first one and its redirect.
		assertEquals(seen.toString(), 2, seen.size());
		assertNotNull("save data written", Emu.call("SaveFile", "readSaveData"));

		// the next entry goes straight to the stage
		toMap();
		Emu.key(Emu.FIRE);
		boolean[] prompted = { false };
		assertTrue(Emu.waitFor(() -> {
			// The OR keeps any poll that saw a loadScreen, even if it was gone by the time the
			// stage started.
			prompted[0] |= Emu.get(Emu.canvas(), "loadScreen") != null;
			return Emu.state() == 1;
		}, 20000));
		assertFalse("no prompt", prompted[0]);
	}

	// ---- navigation through the game's own keys ----

	/** To the stage map from wherever the previous test left the game (restarting it if it ended). */
	private static void toMap() throws Exception {
		// A MainMIDlet whose game thread has died is ended here, so the check below relaunches it.
		if (MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MainMIDlet")
				&& !((Thread) Emu.get(Emu.canvas(), "gameThread")).isAlive())
			MIDletBridge.notifyDestroyed(); // a game thread died in an earlier test: end that run
		if (!MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MainMIDlet"))
			Emu.relaunch();
		Emu.toMap();
	}

	/** Map, then enter the stage: the prompt is up and reads keys. */
	private static void toPrompt() throws Exception {
		toMap();
		Emu.key(Emu.FIRE);
		// The prompt counts as up only when loadScreen exists, its thread has started, and it is
		// the current displayable.
		assertTrue("prompt shown", Emu.waitFor(() -> {
			Object screen = Emu.get(Emu.canvas(), "loadScreen");
			return screen != null && Emu.get(screen, "thread") != null
					&& Emu.call(Emu.get("MainMIDlet", "display"), "getCurrent") == screen;
		}, 10000));
		Thread.sleep(200);
	}

	private static int freePort() throws Exception {
		// The socket is closed before returning, so the stub can bind the port.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	private static Properties jad() throws Exception {
		Properties p = new Properties();
		// Properties reads the jad's "key: value" lines because it also accepts a colon as the
		// separator.
		try (FileReader r = new FileReader("target/fighter.jad")) {
			p.load(r);
		}
		return p;
	}

	/**
	 * Writes every byte to both streams in the same order.
	 */
	private static class Tee extends OutputStream {
		private final OutputStream a, b;

		Tee(OutputStream a, OutputStream b) {
			this.a = a;
			this.b = b;
		}

		@Override
		public void write(int c) throws java.io.IOException {
			a.write(c);
			b.write(c);
		}

		@Override
		public void write(byte[] buf, int off, int len) throws java.io.IOException {
			a.write(buf, off, len);
			b.write(buf, off, len);
		}
	}
}
