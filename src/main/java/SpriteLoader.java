import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Parses each sprite sheet "/" + name + ".bin" once and hands the same SpriteData to every
 * AnimatedSprite built from that name.
 */
public class SpriteLoader {
	private static Hashtable sheets = new Hashtable();

	/** Returns null, after printing why, when the sheet cannot be read. */
	public static SpriteData load(String name) {
		SpriteData data = (SpriteData) sheets.get(name);
		if (data != null)
			return data;

		try {
			InputStream in = SpriteLoader.class.getResourceAsStream("/" + name + ".bin");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			in.close();
			data = new SpriteData(name);
			data.load(out.toByteArray(), 0);
			sheets.put(name, data);
			return data;
		} catch (Exception e) {
			System.out.println("Sprite " + name + " Load Error " + e);
			return null;
		}
	}
}
