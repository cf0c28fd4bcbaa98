/*
 * Shows a banner announcing an achievement, which scrolls right to left across a band a quarter of
 * the way down the screen, and holds static state shared with the rest of the game. That state is
 * the sound, music and vibrate toggles, the stage and boss flags, and the title table.
 * SettingsStore copies the toggles and stageFlags to and from its save record. A caller builds an
 * instance, then calls updateScroll and draw once per frame until visible turns false.
 */
import javax.microedition.lcdui.Graphics;

public class Achievement
{
	public static boolean soundOn = true;
	public static boolean musicOn = true;
	public static boolean vibrateOn = true;
	public static boolean[] stageFlags = new boolean[16];
	public static boolean[] bossFlags = new boolean[16];
	public static int unlockedCount = 0;

	/**
	 * Each row pairs a title with the text of its unlock condition; there are 16 rows, the same
	 * count as stageFlags and bossFlags.
	 */
	public static String[][] achievementTable = new String[][]
	{
	{ "格斗之王", "连击数达到15以上" },
			{ "快打旋风!", "连击数达到10以上" },
			{ "技艺精湛!", "连击数达到8以上" },
			{ "独孤求败!", "完成所有关卡" },
			{ "渐入佳境!", "完成第一关" },
			{ "天惊鬼泣!", "第一次使用变身" },
			{ "初战告捷!", "第一次杀死3个敌人" },
			{ "小有名气!", "杀死BOSS1" },
			{ "名声大噪!", "杀死BOSS2" },
			{ "功成名就!", "杀死BOSS3" },
			{ "嗜血狂魔!", "一关的杀敌数达到50" },
			{ "内功深厚!", "怒气变为5段" },
			{ "初尝苦果!", "第一次游戏失败" },
			{ "王者归来!", "第二次进入游戏" },
			{ "如虎添翼!", "第一次成功计费" },
			{ "格斗天王!", "完成以上15成就" },
	};

	public String placeName = "";
	public String message = "";
	public boolean visible = false;//滚动出屏幕后为 false
	public int scrollX;
	public int baseY;

	public Achievement(final String placeName, final String realm)
	{
		this.placeName = placeName;
		this.message = "您已达到" + realm + "的境界!";
		this.visible = true;
		// Starting at screenWidth puts the text just past the right edge, so it scrolls in from
		// the right.
		this.scrollX = GameUtil.screenWidth;
		// A quarter of the screen height, e.g. 320 >> 2 = 80.
		this.baseY = GameUtil.screenHeight >> 2;
	}

	public void updateScroll()
	{
		this.scrollX -= 3;
		// The banner hides only once the right end of the whole string passes x = 0. With a
		// 240-pixel screen and 200-pixel text that is after scrollX < -200, about 147 calls at 3
		// pixels each.
		if (this.scrollX + GameUtil.defaultFont.stringWidth(this.placeName + this.message) < 0)
		{
			this.visible = false;
		}
	}

	/**
	 * 文本上下2条线框
	 */
	public void draw(final Graphics g)
	{
		g.setColor(0);
		// The width of one CJK glyph serves as the line height. The band runs from baseY - 2 to
		// baseY + 4 + that width, matching the two lines drawn below.
		g.fillRect(0, this.baseY - 2, GameUtil.screenWidth, 6 + GameUtil.defaultFont.stringWidth("田"));
		g.setColor(0xffffff);
		g.drawLine(0, this.baseY - 2, GameUtil.screenWidth, this.baseY - 2);
		g.drawLine(0, this.baseY + 4 + GameUtil.defaultFont.stringWidth("田"), GameUtil.screenWidth, this.baseY + 4 + GameUtil.defaultFont.stringWidth("田"));
		g.setColor(0xffff00);//黄色字
		g.drawString(this.placeName + this.message, this.scrollX, this.baseY, 0);
	}
}
