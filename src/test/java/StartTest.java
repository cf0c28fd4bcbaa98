import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 1 and 2: the start, the sound prompt, the title menu. */
public class StartTest {
	@Test
	public void soundYesPlaysMusicAndReachesTitle() throws Exception {
		Emu.startToTitle(true);
		assertEquals(0, Emu.state());
		assertEquals(Boolean.TRUE, Emu.get(Emu.canvas(), "soundOn"));
		Object music = Emu.get("GameCanvas", "music");
		assertNotNull(music);
		assertTrue((Boolean) Emu.get("MidiPlayer", "musicEnabled"));
		// the MIDlet's own code runs in the emulator's MIDlet class loader
		assertTrue(Emu.loader().getClass().getName().contains("MIDletClassLoader"));
	}
}
