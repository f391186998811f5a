package main;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the built MIDlet jar in MicroEmulator, headless, in this JVM, and presses its keys as the
 * phone does. One game a JVM: surefire forks a JVM for each test class.
 */
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static GameScreen screen;

	/**
	 * Starts the game with a new save in memory, then answers the splash's music choice (right is
	 * off, left on) and goes on to the title screen.
	 */
	static void boot(boolean music) throws Exception {
		// The MIDlet runs from this JVM's classpath, so the test reads the same statics; its
		// properties come from the built jar's manifest.
		File jad = new File(System.getProperty("java.io.tmpdir"), "phone" + System.nanoTime() + ".jad");
		Manifest manifest = new JarFile(System.getProperty("midlet.jar")).getManifest();
		Writer out = new FileWriter(jad);
		Iterator keys = manifest.getMainAttributes().keySet().iterator();
		while (keys.hasNext()) {
			Object key = keys.next();
			out.write(key + ": " + manifest.getMainAttributes().get(key) + "\n");
		}
		out.close();
		jad.deleteOnExit();
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--device",
				"org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320",
				"--propertiesjad", jad.getPath(), "main.Midlet" });
		long end = System.currentTimeMillis() + 20000;
		while (!(GameScreen.display != null && GameScreen.display.getCurrent() instanceof GameScreen)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the MIDlet did not start");
			}
			Thread.sleep(50);
		}
		screen = (GameScreen) GameScreen.display.getCurrent();
		Thread.sleep(500);
		press(music ? LEFT : RIGHT);
		press(FIRE);
		// The logos take about six seconds; a key then leaves the splash.
		end = System.currentTimeMillis() + 30000;
		while (GameScreen.state == 0 && System.currentTimeMillis() < end) {
			press(FIRE);
			Thread.sleep(300);
		}
	}

	/**
	 * Boots and leaves the title for the main menu, once its opening wipe is over.
	 */
	static Object toMenu() throws Exception {
		boot(false);
		press(FIRE);
		waitForState(2);
		Object menu = canvas(Class.forName("unnamed.TitleMenuCanvas"));
		waitForField(menu, "wipingDown", Boolean.FALSE);
		return menu;
	}

	/**
	 * Waits up to ten seconds for the field to hold value; false when it never did.
	 */
	static boolean waitForField(final Object object, final String name, final Object value) throws InterruptedException {
		return waitFor(new Condition() {
			public boolean holds() {
				try {
					return value.equals(get(object, name));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}, 10000);
	}

	/**
	 * Boots, leaves the title, and starts a game with hero 0 through the menu and hero select.
	 */
	static void toTable() throws Exception {
		toMenu();
		press(FIRE);
		waitForState(3);
		Thread.sleep(300);
		press(FIRE);
		press(FIRE);
		waitForState(4);
	}

	/**
	 * Plays on with fire (claims taken, drawn tiles discarded) until the human's own turn, with a
	 * drawn tile and no claim offered.
	 */
	static void toHumanTurn(Object table) throws Exception {
		long end = System.currentTimeMillis() + 120000;
		while (true) {
			// The draw offers its claims just after it sets the drawn tile, so the turn is taken as
			// come only when it still holds a few frames later.
			if (humanTurn(table)) {
				Thread.sleep(200);
				if (humanTurn(table)) {
					return;
				}
			}
			if (System.currentTimeMillis() > end || GameScreen.state != 4) {
				throw new AssertionError("the human's turn did not come");
			}
			Object actions = get(table, "actionMenu");
			if (actions != null && ((boolean[]) get(actions, "enabled"))[0] || getInt(table, "phase") != 9) {
				press(FIRE);
			}
			Thread.sleep(10);
		}
	}

	private static boolean humanTurn(Object table) throws Exception {
		Object hand = ((Object[]) get(table, "playerHands"))[0];
		Object actions = get(table, "actionMenu");
		boolean asked = actions != null && ((boolean[]) get(actions, "enabled"))[0];
		return getInt(table, "phase") == 9 && getInt(table, "currentSeat") == 0 && !asked
				&& ((Integer) hand.getClass().getMethod("pendingTile", new Class[0]).invoke(hand, new Object[0])).intValue() != -1;
	}

	/**
	 * Presses the key until the table is in the phase, five times at most: the human's turn clears
	 * the key once a frame, after reading it, so a press that falls in between is lost, as on the
	 * phone.
	 */
	static void pressTo(Object table, int code, int phase) throws Exception {
		for (int i = 0; i < 5 && getInt(table, "phase") != phase; i++) {
			press(code);
		}
	}

	/**
	 * The running screen of that class, one not finished: MicroEmulator keeps every GameCanvas the
	 * game builds.
	 */
	static Object canvas(Class type) throws Exception {
		Field field = MIDletBridge.class.getDeclaredField("gameCanvasAccesses");
		field.setAccessible(true);
		Object found = null;
		for (int i = 0; i < 100 && found == null; i++) {
			Iterator all = new ArrayList(((Map) field.get(null)).keySet()).iterator();
			while (all.hasNext()) {
				Object next = all.next();
				if (type.isInstance(next) && !done(next)) {
					found = next;
				}
			}
			Thread.sleep(50);
		}
		return found;
	}

	private static boolean done(Object screen) throws Exception {
		Field[] fields = screen.getClass().getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equals("finished") || fields[i].getName().equals("exitRequested")) {
				fields[i].setAccessible(true);
				return fields[i].getBoolean(screen);
			}
		}
		return false;
	}

	/**
	 * A field of the object, read as the program keeps it.
	 */
	static Object get(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	static void set(Object object, String name, Object value) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(object, value);
	}

	static int getInt(Object object, String name) throws Exception {
		return ((Number) get(object, name)).intValue();
	}

	static void press(int code) throws InterruptedException {
		screen.keyPressed(code);
		Thread.sleep(100);
		screen.keyReleased(code);
		Thread.sleep(150);
	}

	static void pressAll(int[] codes) throws InterruptedException {
		for (int i = 0; i < codes.length; i++) {
			press(codes[i]);
		}
	}

	interface Condition {
		boolean holds();
	}

	/**
	 * Waits up to ms for the condition; false when it never held.
	 */
	static boolean waitFor(Condition condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	static boolean waitForState(final int state) throws InterruptedException {
		return waitFor(new Condition() {
			public boolean holds() {
				return GameScreen.state == state;
			}
		}, 10000);
	}
}
