import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the real MainMIDlet in MicroEmulator (headless, in this JVM) and reaches the game's
 * classes through the emulator's MIDlet class loader, the one that runs them.
 */
public class Emu {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** Starts the MIDlet with the project's .jad and answers the sound prompt (left soft: yes). */
	public static void startToTitle(boolean sound) throws Exception {
		start();
		answerSound(sound);
	}

	/** The prompt comes after the loading bar: press until it is answered, then the title shows. */
	public static void answerSound(boolean sound) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (Boolean.TRUE.equals(get(canvas(), "introLoopOn")) && System.currentTimeMillis() < end)
			key(sound ? SOFT_LEFT : SOFT_RIGHT);
		waitFor(() -> state() == 0, 5000);
	}

	/**
	 * Starts MainMIDlet again in the same emulator after the last run ended: a new class loader,
	 * so all static state is fresh, while the record stores stay. Sound prompt: no.
	 */
	public static void relaunch() throws Exception {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		if (!waitFor(() -> MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MainMIDlet") && canvas() != null, 20000))
			throw new AssertionError("MainMIDlet did not start again");
		answerSound(false);
	}

	/** Presses a key and waits for the screen it leads to. */
	public static void keyTo(int code, int target) throws Exception {
		key(code);
		awaitState(target, 10000);
	}

	/**
	 * Waits for the state, then for the frame that set it to end: that frame ends in clearKeys,
	 * which would wipe a key pressed before it, so the game thread's sleep is awaited too.
	 */
	public static void awaitState(int target, long millis) throws Exception {
		if (!waitFor(() -> state() == target, millis))
			throw new AssertionError("state " + target + " expected, is " + state());
		Thread game = (Thread) get(canvas(), "gameThread");
		waitFor(() -> game.getState() == Thread.State.TIMED_WAITING, 2000);
	}

	/** From the title: "start", then the story skipped if it shows, then the battle (mapToBattle). */
	public static void titleToBattle() throws Exception {
		toMap();
		mapToBattle();
	}

	/** To the stage map from the title, the story, a battle or the pause menu (its "map"), or the continue screen. */
	public static void toMap() throws Exception {
		waitFor(() -> state() != 9 && state() != 14 && !(Boolean) get("GameCanvas", "curtainOn"), 10000);
		switch (state()) {
		case 0:
			key(FIRE);
			waitFor(() -> state() == 10 || state() == 16, 10000);
			// falls through: the story, if it shows, is skipped
		case 16:
			for (int i = 0; i < 20 && state() == 16; i++)
				key(FIRE);
			break;
		case 15:
			key(SOFT_RIGHT);
			break;
		case 1:
			// a running dialogue takes no keys; leave it so the pause menu can open
			set("GameCanvas", "uiMode", 1);
			key(SOFT_LEFT);
			awaitState(11, 3000);
			// falls through: the pause menu's "map"
		case 11:
			set("GameCanvas", "menuSelection", 2);
			key(FIRE);
			break;
		default:
			break;
		}
		awaitState(10, 10000);
	}

	/**
	 * Enters the selected stage on the map. With no save data the activation prompt comes first;
	 * it is confirmed, and with no billing service reachable the stage starts unpaid. Returns when
	 * the battle (state 1) runs.
	 */
	public static void mapToBattle() throws Exception {
		key(FIRE);
		waitFor(() -> get(canvas(), "loadScreen") != null || state() == 1, 10000);
		if (get(canvas(), "loadScreen") != null)
			key(SOFT_LEFT);
		waitFor(() -> state() == 1, 30000);
	}

	/** Starts the MIDlet and waits for its canvas. */
	public static void start() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "240", "320", "--appclasspath",
				"target/classes", "MainMIDlet", "--propertiesjad", "target/fighter.jad" });
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && canvas() != null, 20000);
	}

	public static ClassLoader loader() {
		return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	public static Class<?> type(String name) {
		try {
			return Class.forName(name, true, loader());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	public static Object canvas() {
		return get("MainMIDlet", "gameScreen");
	}

	/** GameCanvas.pendingState: the screen the game shows. */
	public static int state() {
		return ((Number) get("GameCanvas", "pendingState")).intValue();
	}

	private static Field field(Class<?> c, String name) {
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new AssertionError("no field " + name + " in " + c);
	}

	/** A static field of a game class (by name) or a field of a game object. */
	public static Object get(Object owner, String name) {
		try {
			if (owner instanceof String)
				return field(type((String) owner), name).get(null);
			return field(owner.getClass(), name).get(owner);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	public static int num(Object owner, String name) {
		return ((Number) get(owner, name)).intValue();
	}

	public static void set(Object owner, String name, Object value) {
		try {
			Field f = owner instanceof String ? field(type((String) owner), name) : field(owner.getClass(), name);
			if (value instanceof Integer && (f.getType() == byte.class || f.getType() == Byte.class))
				value = Byte.valueOf(((Integer) value).byteValue());
			if (value instanceof Integer && f.getType() == short.class)
				value = Short.valueOf(((Integer) value).shortValue());
			f.set(Modifier.isStatic(f.getModifiers()) ? null : owner, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls a method of a game class (by name, static) or of a game object, by name and argument count. */
	public static Object call(Object owner, String name, Object... args) {
		Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
		for (Class<?> k = c; k != null; k = k.getSuperclass())
			for (Method m : k.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					Object[] a = args.clone();
					Class<?>[] p = m.getParameterTypes();
					for (int i = 0; i < a.length; i++)
						if (p[i] == byte.class && a[i] instanceof Integer)
							a[i] = Byte.valueOf(((Integer) a[i]).byteValue());
					m.setAccessible(true);
					try {
						return m.invoke(owner instanceof String ? null : owner, a);
					} catch (ReflectiveOperationException e) {
						throw new AssertionError(e.getCause() != null ? e.getCause() : e);
					}
				}
		throw new AssertionError("no method " + name + " in " + c);
	}

	public static void down(int code) {
		((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed(button(code), '\0');
	}

	public static void up(int code) {
		((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonReleased(button(code), '\0');
	}

	/** A press held for about three frames, as a thumb gives it, then a frame's pause. */
	public static void key(int code) throws InterruptedException {
		down(code);
		Thread.sleep(200);
		up(code);
		Thread.sleep(150);
	}

	/** A digit key 0..9. */
	public static void digit(int d) throws InterruptedException {
		key(48 + d);
	}

	private static J2SEButton button(int code) {
		for (Enumeration<?> e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
			J2SEButton b = (J2SEButton) e.nextElement();
			if (b.getKeyCode() == code)
				return b;
		}
		throw new AssertionError("no button " + code);
	}

	public static BufferedImage screen() {
		return (BufferedImage) ((J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage()).getImage();
	}

	public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (Boolean.TRUE.equals(condition.call()))
				return true;
			Thread.sleep(50);
		}
		return Boolean.TRUE.equals(condition.call());
	}
}
