/*
 * Saves game settings and progress as record 1 of the record store named by storeName. saveState
 * copies the live static fields of Achievement, Input, GameCanvas and Player2 into the mirror
 * fields here, then writes them. loadState reads the record into the mirrors, pushes them back to
 * those classes, then calls Input.refresh. All three encoders share one layout: stage flags, three
 * toggles, item flags, skill flags, hardMode, then two ints. With the default array sizes this is
 * 33 one-byte booleans plus 8 bytes, 41 bytes in total.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * 序列化, 反序列化顺序都要保证一致
 *
 * loadState() 读取存档, saveState() 写入存档
 */
public class SettingsStore
{
	public static String storeName = "new-quanhuang";

	public static boolean[] stageFlags = new boolean[16];

	public static boolean soundOn = true;
	public static boolean musicOn = true;
	public static boolean vibrateOn = true;
	public static boolean[] itemFlags = new boolean[7];
	/**
	 * Only the first skill starts unlocked. These defaults are what readRecord writes when the
	 * store has no record yet.
	 */
	public static boolean[] skillFlags = { true, false, false, false, false, false };
	public static boolean hardMode = false;
	public static int coins = 100;
	public static int saveSlot = 1;

	/**
	 * 把当前状态写入存档
	 */
	public static void saveState()
	{
		// These assignments share array references, so after saveState the mirror arrays are the
		// same objects as the live ones.
		stageFlags = Achievement.stageFlags;
		soundOn = Achievement.soundOn;
		musicOn = Achievement.musicOn;
		vibrateOn = Achievement.vibrateOn;
		itemFlags = Input.flags;
		skillFlags = GameCanvas.unlocked;
		hardMode = Player2.needsRefresh;
		coins = Player2.maxEnergy;
		saveSlot = Player2.currentControlMode;
		writeRecord(stageFlags, soundOn, musicOn, vibrateOn, itemFlags, skillFlags, hardMode, coins, saveSlot);
	}

	/**
	 * 读取存档并恢复状态
	 */
	public static void loadState()
	{
		// readRecord must run first. It fills the mirrors in place, or seeds a record from their
		// current values when none exists.
		readRecord();

		Achievement.stageFlags = stageFlags;
		Achievement.soundOn = soundOn;
		Achievement.musicOn = musicOn;
		Achievement.vibrateOn = vibrateOn;
		Input.flags = itemFlags;
		GameCanvas.unlocked = skillFlags;
		Player2.needsRefresh = hardMode;
		Player2.maxEnergy = coins;
		Player2.currentControlMode = saveSlot;
		// Runs after every live field is restored, so Input sees the loaded flags.
		Input.refresh();
	}

	/**
	 * 新增一条存档记录
	 */
	public static final void appendRecord(boolean[] stageFlags, boolean soundOn, boolean musicOn, boolean vibrateOn,
			boolean[] itemFlags, boolean[] skillFlags, boolean hardMode, int coins, int saveSlot)
	{
		RecordStore s = null;
		try
		{
			// Creates the store if it is missing.
			s = RecordStore.openRecordStore(storeName, true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		DataOutputStream dstream = new DataOutputStream(ostream);
		try
		{
			// The write order must match readRecord byte for byte. DataOutputStream writes each
			// boolean as one byte and each int as four big-endian bytes.
			for (int i = 0; i < stageFlags.length; i++)
				dstream.writeBoolean(stageFlags[i]);
			dstream.writeBoolean(soundOn);
			dstream.writeBoolean(musicOn);
			dstream.writeBoolean(vibrateOn);
			for (int i = 0; i < itemFlags.length; i++)
				dstream.writeBoolean(itemFlags[i]);
			for (int i = 0; i < skillFlags.length; i++)
				dstream.writeBoolean(skillFlags[i]);
			dstream.writeBoolean(hardMode);
			dstream.writeInt(coins);
			dstream.writeInt(saveSlot);
			dstream.close();
			ostream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		byte[] b = ostream.toByteArray();
		try
		{
			// On an empty store, addRecord returns ID 1, the ID that writeRecord and readRecord
			// address.
			s.addRecord(b, 0, b.length);
			s.closeRecordStore();
		}
		catch (Exception e)
		{}
	}

	/**
	 * 覆盖第 1 条记录, 没有记录时新增
	 */
	public static final void writeRecord(boolean[] stageFlags, boolean soundOn, boolean musicOn, boolean vibrateOn,
			boolean[] itemFlags, boolean[] skillFlags, boolean hardMode, int coins, int saveSlot)
	{
		RecordStore s = null;
		try
		{

			// False means the store is opened only if it already exists.
			s = RecordStore.openRecordStore(storeName, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			// An empty store has no record 1 for setRecord to overwrite, so this case goes to
			// appendRecord instead.
			if (s.getNumRecords() == 0)
			{
				s.closeRecordStore();
				appendRecord(stageFlags, soundOn, musicOn, vibrateOn, itemFlags, skillFlags, hardMode, coins, saveSlot);
				return;
			}
		}
		catch (Exception e)
		{}
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		DataOutputStream dstream = new DataOutputStream(ostream);
		try
		{
			for (int i = 0; i < stageFlags.length; i++)
				dstream.writeBoolean(stageFlags[i]);
			dstream.writeBoolean(soundOn);
			dstream.writeBoolean(musicOn);
			dstream.writeBoolean(vibrateOn);
			for (int i = 0; i < itemFlags.length; i++)
				dstream.writeBoolean(itemFlags[i]);
			for (int i = 0; i < skillFlags.length; i++)
				dstream.writeBoolean(skillFlags[i]);
			dstream.writeBoolean(hardMode);
			dstream.writeInt(coins);
			dstream.writeInt(saveSlot);
			dstream.close();
			ostream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		byte[] b = ostream.toByteArray();
		try
		{
			// Overwrites record 1 in place, leaving the record count unchanged.
			s.setRecord(1, b, 0, b.length);
			s.closeRecordStore();
		}
		catch (Exception e)
		{}
	}

	/**
	 * 读取第 1 条记录, 没有记录时新增一条
	 */
	public static final void readRecord()
	{
		RecordStore s = null;
		try
		{
			s = RecordStore.openRecordStore(storeName, true);
		}
		catch (Exception e)
		{}
		try
		{
			// Arrays are decoded using this class's array lengths, which must equal the lengths
			// used when the record was written.
			if (s.getNumRecords() > 0)
			{
				byte[] b = s.getRecord(1);
				ByteArrayInputStream i = new ByteArrayInputStream(b);
				DataInputStream dstream = new DataInputStream(i);
				for (int x = 0; x < stageFlags.length; x++)
					stageFlags[x] = dstream.readBoolean();
				soundOn = dstream.readBoolean();
				musicOn = dstream.readBoolean();
				vibrateOn = dstream.readBoolean();
				for (int x = 0; x < itemFlags.length; x++)
					itemFlags[x] = dstream.readBoolean();
				for (int x = 0; x < skillFlags.length; x++)
					skillFlags[x] = dstream.readBoolean();
				hardMode = dstream.readBoolean();
				coins = dstream.readInt();
				saveSlot = dstream.readInt();
				dstream.close();
				i.close();
			}
			else
			{
				// With no record, this seeds one from the current values. A first load therefore
				// stores the defaults.
				s.closeRecordStore();
				appendRecord(stageFlags, soundOn, musicOn, vibrateOn, itemFlags, skillFlags, hardMode, coins, saveSlot);
			}
			s.closeRecordStore();
		}
		catch (Exception e)
		{}
	}
}
