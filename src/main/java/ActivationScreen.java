import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen activation prompt that runs on its own thread. It pages through the wrapped prompt
 * until the left soft key (purchase) or the right soft key (abort), then always switches the
 * display to nextScreen.
 */
public class ActivationScreen extends FullCn implements Runnable {

    public static int STATE_PENDING = 0;
    public static int STATE_FINISHED = 1;

    public static int STATE_ABORTED = 2;

    public int state = STATE_PENDING;
    public int reserved = 0;
    public Thread thread;
    public String pendingText = "";
    public Graphics screenGraphics;
    public Displayable nextScreen;
    private long lastFrameTime;
    private long frameDuration;
    public String promptText = "";
    public String extraText = "";
    public String hintText = "";
    public int unlockedCount = 0;
    public int totalCount = 0;
    public String recordStoreName = "feiji";
    public static String smsAddress = "sms://12340000";
    public static String smsBody = "";

    public static int screenWidth = 240;
    public static int screenHeight = 320;
    private static final Random random = new Random();
    public static int keyUp = 0;
    public static int keyDown = 0;
    public static int keyLeft = 0;
    public static int keyRight = 0;
    public static int keyFire = 0;
    public static int keySoftLeft = 0;
    public static int keySoftRight = 0;
    public static int keyStar = 0;
    public static int keyHash = 0;

    public static int key0 = 0;
    public static int key1 = 0;
    public static int key2 = 0;
    public static int key3 = 0;
    public static int key4 = 0;
    public static int key5 = 0;
    public static int key6 = 0;
    public static int key7 = 0;
    public static int key8 = 0;
    public static int key9 = 0;
    public static int anyKeyHeld = 0;
    public static final Font textFont;
    public static final int cjkCharWidth;
    public static final int fontHeight;
    public static final int centerX;
    public static final int centerY;

    static {
        // 64, 0 and 8 are FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_SMALL.
        textFont = Font.getFont(64, 0, 8);
        // The width of one CJK ideograph is the unit for the side margins and for the minimum wrap
        // width.
        cjkCharWidth = textFont.charWidth('\u54c8');
        fontHeight = textFont.getHeight();
        // Computed once from the initial 240x320, so later changes to screenWidth or screenHeight
        // do not move these.
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
    }

    /**
     * type picks the unlock target, the record store and the prompt. Type 0 and unknown values
     * keep totalCount 0, the "feiji" store and an empty prompt.
     */
    public ActivationScreen(Graphics g, Displayable d2, int type) {
        setFullScreenMode(true);
        this.screenGraphics = g;
        this.nextScreen = d2;
        switch (type) {
            case 0:
            default:
                break;
            case 1:
            totalCount = 8;
                recordStoreName = "lanqiu";
                promptText = "仅需5元即可开启全部NBA明星角色，一次激活永久使用，体验最酣畅淋漓的篮球对抗，点击确定联网激活，资费5元,激活后您将收到成功购买《大宋豪侠》宠物精魂道具(500点)的短信提示.";
                break;
            case 2:
                totalCount = 4;
                recordStoreName = "sanguo";
                promptText = "激活完整游戏仅需5元，一次激活永久使用，开启全部关卡，使用无双必杀一骑当千、横扫千军！点击确定联网激活，资费5元.激活后您将收到成功购买《大宋豪侠》宠物精魂道具(500点)的短信提示.";
                break;
            case 3:
            totalCount = 4;
                recordStoreName = "gedou";
                promptText = "激活完整游戏仅需5元，一次激活永久使用，体验最爽快的街机对战游戏！点击确定联网激活，资费5元.激活后您将收到成功购买《大宋豪侠》宠物精魂道具(500点)的短信提示.";
                break;

            case 4:
              totalCount =3;
                recordStoreName = "feiji";
                promptText = "发送短信激活完整游戏，获赠3种终极武器，体验密集弹幕下的核弹攻击，激活后不再收取任何费用。资费6元，需发送3条短信，2元/条(不含通信费)。左软键确定，右软键退出。";
                break;
            case 5:
               totalCount =3;
                recordStoreName = "jiangshi";
                promptText = "发送短信激活完整游戏，获赠3种终极武器，体验满屏狂暴僵尸的生存挑战，激活后不再收取任何费用。资费6元，需发送3条短信，2元/条(不含通信费)。左软键确定，右软键退出。";
                break;
            case 6:
               totalCount =3;
                recordStoreName = "shuangseqiu";
                promptText = "发送短信激活完整功能，赠送实时联网获取最新抽奖结果功能，简单实用，激活后不再收取任何费用。资费6元，需发送3条短信，2元/条(不含通信费)。左软键确定，右软键退出。";
                break;
            case 7:
                 totalCount =4;
                recordStoreName = "dpk";
                promptText = "发送短信激活完整功能，开启全部反恐任务，体验最真实的现代反恐战争。激活后不再收取任何费用。资费8元，需发送4条短信，2元/条(不含通信费)。左软键确定，右软键退出。";
                break;
            case 8:
                 totalCount =4;
                recordStoreName = "kof";
                promptText = "激活完整游戏仅需5元，一次激活永久使用，开启全部角色与关卡，体验八神与草薙的华丽超杀，宿命对决，点击确定联网激活，资费5元.激活后您将收到成功购买《大宋豪侠》宠物精魂道具(500点)的短信提示.";
                break;
            case 9:
                 totalCount =3;
                recordStoreName = "ddz";
                promptText = "发送短信激活完整功能，赠送9999金币，体验最智能玩法最多样的斗地主！激活后不再收取任何费用。资费6元，需发送3条短信，2元/条。左软键确定，右软键退出。";
                break;
            case 10:
                 totalCount =3;
                recordStoreName = "newkof";
                promptText = "激活完整游戏功能仅需5元，一次激活永久使用。点击确定联网激活，资费5元，激活过程中的联网提示请全部选择确定，以保证正常激活。您将收到成功购买宠物精魂道具(500点)的提示短信.";
                break;
        }
    }

    /**
     * Call this once only. A Thread can be started a single time, and a second call throws
     * IllegalThreadStateException.
     */
    public void startScreen() {
        MainMIDlet.display.setCurrent(this);
        if (thread == null) {
            thread = new Thread(this);
        }
        thread.start();
    }

    public void paint(Graphics g) {
        // Anchor 20 is TOP|LEFT.
        g.drawImage(GameCanvas.backBuffer, 0, 0, 20);
    }

    public void run() {
        loadProgress();
        // The prompt is skipped only when the stored count has reached totalCount and save data
        // exists.
        if ((totalCount - unlockedCount) <= 0 && SaveFile.readSaveData() != null) {
            state = STATE_FINISHED;
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
            MainMIDlet.display.setCurrent(nextScreen);
            return;
        }
        int longPage = 0;
        int pageNo = 0;
        int currentPage = 0;
        System.gc();
        Image scrollBgImg = loadImage("/bgg.png");
        int scrollX = 0;
        int scrollBgImgWidth = scrollBgImg.getWidth();
        int scorllBgImgHeight = scrollBgImg.getHeight();
        int textLineLength = 10;
        // The page text starts 10 px below the scrolling banner.
        int scrollBgImgHeight = textLineLength + scorllBgImgHeight;
        // set to 1 to leave the prompt loop
        int drawScrollBg = 0;
        int needDrawBg = 1;
        String[] str = null;
        int areaH;
        if (unlockedCount == 0) {
            str = wrapText(promptText, textFont, screenWidth - cjkCharWidth * 2);
            pageNo = 1;
            int STRLEN = str.length;
            // For example, with fontHeight 16 and a 40 px banner, areaH = 320 - 32 - 50 = 238, so
            // pageSize is 14 and 30 lines give longPage 3.
            areaH = screenHeight - fontHeight * 2 - scrollBgImgHeight;
            int pageSize = areaH / fontHeight;
            longPage = STRLEN / pageSize + 1;
            // With areaH and areaY both 0, textY is simply scrollBgImgHeight.
            areaH = 0;
            int areaY = 0;
            int textY = areaH + areaY + scrollBgImgHeight;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
            screenGraphics.setColor(0xffffff);
            // Anchors 20, 17 and 24 are TOP|LEFT, TOP|HCENTER and TOP|RIGHT for the left, middle
            // and right labels.
            screenGraphics.drawString("确认", 0, screenHeight - fontHeight - 2, 20);
            if (longPage > 1) {
                screenGraphics.drawString("翻页", centerX, screenHeight - fontHeight - 2, 17);
            }
            screenGraphics.drawString("退出", screenWidth, screenHeight - fontHeight - 2, 24);
            // The clip leaves out the bottom label row, so the per-frame fillRect below never
            // erases the soft-key labels.
            screenGraphics.setClip(0, 0, screenWidth, screenHeight - fontHeight - 2);
            while (drawScrollBg == 0) {
                // needDrawBg stays 1, so the page is repainted every frame before the banner is
                // drawn over it.
                if (needDrawBg == 1) {
                    int startY = (pageNo - 1) * pageSize;
                    int endY;
                    if ((startY + pageSize) <= STRLEN) {
                        endY = startY + pageSize;
                    } else {
                        endY = STRLEN;
                    }
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    screenGraphics.setColor(0xffffff);
                    for (int counter = startY; counter < endY; counter++) {
                        screenGraphics.drawString(str[counter], cjkCharWidth, textY + (counter - startY) * fontHeight, 20);
                    }
                }
                // The banner moves 3 px per frame. Drawing it a second time one width to the left
                // fills the gap, and wrapping at the width keeps the two copies seamless.
                scrollX += 3;
                if (scrollX >= scrollBgImgWidth) {
                    scrollX = 0;
                }
                screenGraphics.drawImage(scrollBgImg, scrollX, 0, 20);
                screenGraphics.drawImage(scrollBgImg, scrollX - scrollBgImgWidth, 0, 20);
                waitFrame();
                // Fire, up and down each advance one page and wrap from the last page to the
                // first. The flags are cleared here so that one press turns only one page.
                if (keyFire > 0 || keyUp > 0 || keyDown > 0) {
                    keyFire = 0;
                    keyUp = 0;
                    keyDown = 0;
                    needDrawBg = 1;
                    pageNo++;
                    if (pageNo > longPage) {
                        pageNo = 1;
                    }
                } else if (keySoftLeft > 0) {
                    // The request is sent only while no save data exists. The loop ends either
                    // way.
                    PurchaseRequest pr_1 = new PurchaseRequest();
                    if (SaveFile.readSaveData() == null) {
                        pr_1.send();
                    }
                    keySoftLeft = 0;
                    drawScrollBg = 1;
                } else if (keySoftRight > 0) {
                    keySoftRight = 0;
                    state = STATE_ABORTED;
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    MainMIDlet.display.setCurrent(nextScreen);
                    return;
                }
            }
        }
        // state is still PENDING here unless the user aborted, and abort returns early. Once save
        // data exists, the full count is stored so that the next run skips the prompt.
        if (state == STATE_PENDING && SaveFile.readSaveData() != null) {
            unlockedCount = totalCount;
            updateProgress();
        }
        // This is reached after the prompt, or directly when unlockedCount is non-zero.
        state = STATE_FINISHED;
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        MainMIDlet.display.setCurrent(nextScreen);
    }

    /**
     * Each frame is held to at least 60 ms, about 16 fps. serviceRepaints blocks until paint has
     * run, so the timing covers the drawing.
     */
    private final void waitFrame() {
        repaint();
        serviceRepaints();
        frameDuration = System.currentTimeMillis() - lastFrameTime;
        if (frameDuration < 60L) {
            sleepMillis(60L - frameDuration);
        }
        lastFrameTime = System.currentTimeMillis();
    }

    public static final void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interruptedexception) {
        }
    }

    /**
     * Appends one record holding a 4-byte int. On an empty store it becomes record 1, which
     * loadProgress and updateProgress read.
     */
    public final void saveProgress() {
        RecordStore recordMng = null;
        try {
            recordMng = RecordStore.openRecordStore(recordStoreName, true);
        } catch (Exception re) {
            re.printStackTrace();
        }
        ByteArrayOutputStream bab = new ByteArrayOutputStream();
        DataOutputStream daos = new DataOutputStream(bab);
        try {
            daos.writeInt(unlockedCount);
            daos.close();
            bab.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        byte[] buffer = bab.toByteArray();
        try {
            recordMng.addRecord(buffer, 0, buffer.length);
            recordMng.closeRecordStore();
        } catch (Exception re) {
        }
    }

    /**
     * Overwrites record 1 with unlockedCount. An empty store is handed to saveProgress instead, so
     * that record 1 exists.
     */
    public final void updateProgress() {
        RecordStore recordMng = null;
        try {
            recordMng = RecordStore.openRecordStore(recordStoreName, false);
        } catch (Exception re) {
            re.printStackTrace();
        }
        try {
            if (recordMng.getNumRecords() == 0) {
                recordMng.closeRecordStore();
                saveProgress();
                return;
            }
        } catch (Exception re) {
            re.printStackTrace();
        }
        ByteArrayOutputStream bab = new ByteArrayOutputStream();
        DataOutputStream daos = new DataOutputStream(bab);
        try {
            daos.writeInt(unlockedCount);
            System.out.println("+" + unlockedCount);
            daos.close();
            bab.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        byte[] buffer = bab.toByteArray();
        try {
            recordMng.setRecord(1, buffer, 0, buffer.length);
            recordMng.closeRecordStore();
        } catch (Exception re) {
        }
    }

    /**
     * Reads unlockedCount from record 1. An empty store is created and seeded with the current
     * value, which is 0 on first run.
     */
    private final void loadProgress() {
        RecordStore recordMng = null;
        try {
            recordMng = RecordStore.openRecordStore(recordStoreName, true);
        } catch (Exception re) {
        }
        try {
            if (recordMng.getNumRecords() > 0) {
                byte[] buffer = recordMng.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                DataInputStream dais = new DataInputStream(bais);
                unlockedCount = dais.readInt();
                System.out.println(unlockedCount);
                dais.close();
                bais.close();
            } else {
                recordMng.closeRecordStore();
                saveProgress();
            }
            recordMng.closeRecordStore();
        } catch (Exception re) {
        }
    }

    /**
     * Falls back to a blank 2x2 image, so callers never receive null.
     */
    public static final Image loadImage(String imgTag) {
        Image loadImg = null;
        try {
            loadImg = Image.createImage(imgTag);
        } catch (Exception e) {
            new Alert(imgTag);
            System.out.println("Image " + imgTag + " Load Error" + e);
            loadImg = Image.createImage(2, 2);
        }
        return loadImg;
    }

    /**
     * Greedy wrap by pixel width, one character at a time. Null text returns null, and empty text
     * returns one empty line. For example, with 16 px ideographs and maxWidth 240 - 32 = 208, a
     * line holds 13 of them.
     */
    public static String[] wrapText(String text, Font f, int maxWidth) {
        if (text == null) {
            return null;
        }
        // Raising maxWidth to one ideograph lets at least one character fit per line. Otherwise a
        // wider character would be cut at index 0 on every pass and the loop would never advance.
        if (maxWidth < f.charWidth('\u54c8')) {
            maxWidth = f.charWidth('\u54c8');
        }
        int nextChar = 0;
        int lineLength = 0;
        Vector vt = new Vector();
        int nextCut = ' ';
        while (text.length() > nextChar) {
            switch (text.charAt(nextChar)) {
                // A tab is replaced in place by two ideographic spaces, and the loop then measures
                // those spaces.
                case 9:
                    StringBuffer sbuffer = new StringBuffer(text);
                    sbuffer.deleteCharAt(nextChar);
                    sbuffer.insert(nextChar, "\u3000\u3000");
                    text = sbuffer.toString();
                    break;
                // A newline ends the line and is dropped from the output.
                case 10:
                    vt.addElement(text.substring(0, nextChar));
                    text = text.substring(nextChar + 1);
                    lineLength = 0;
                    nextChar = 0;
                    break;
                default:
                    if ((lineLength + f.charWidth(text.charAt(nextChar))) > maxWidth) {
                        vt.addElement(text.substring(0, nextChar));
                        text = text.substring(nextChar);
                        lineLength = 0;
                        nextChar = 0;
                    } else {
                        lineLength += f.charWidth(text.charAt(nextChar));
                        nextChar++;
                    }
                    break;
            }
        }
        // The remainder is always added, even when empty after a trailing newline.
        vt.addElement(text);
        String[] lines = new String[vt.size()];
        vt.copyInto(lines);
        return lines;
    }

    // number keys 5, 6, 4, 8 and 2 also set FIRE, right, left, down and up
    public final void KEYPRESSED(int type) {
        // anyKeyHeld is a single flag, so releasing any one key clears it even while another key
        // is still held.
        anyKeyHeld = 1;

        switch (type) {
            case -7: //右软键
                keySoftRight = 1;
                break;
            case -6: //左软键
                keySoftLeft = 1;
                break;
            case 53://5 
                key5 = 1;
            case -5://FIRE
                keyFire = 1;
                break;
            case 54://6
                key6 = 1;
            case -4: //右
                keyRight = 1;
                break;
            case 52: //4
                key4 = 1;
            case -3: //左
                keyLeft = 1;
                break;
            case 56://8
                key8 = 1;
            case -2: //下
                keyDown = 1;
                break;
            case 50://2
                key2 = 1;
            case -1: //上
                keyUp = 1;
                break;
            case 35: //#
                keyHash = 1;
                break;
            case 42: //*
                keyStar = 1;
                break;
            case 48://0
                key0 = 1;
                break;
            case 49://1
                key1 = 1;
                break;
            case 51://3
                key3 = 1;
                break;
            case 55://7
                key7 = 1;
                break;
            case 57://9
                key9 = 1;
                break;
        }
    }

    /**
     * Mirrors KEYPRESSED, including the fall-through from number keys to their direction and fire
     * flags, so each press has a matching release.
     */
    public final void KEYRELEASED(int type) {
        anyKeyHeld = 0;
        switch (type) {
            case -7: //右软键
                keySoftRight = 0;
                break;
            case -6: //左软键
                keySoftLeft = 0;
                break;
            case 53://5 
                key5 = 0;
            case -5://FIRE
                keyFire = 0;
                break;
            case 54://6
                key6 = 0;
            case -4: //右
                keyRight = 0;
                break;
            case 52: //4
                key4 = 0;
            case -3: //左
                keyLeft = 0;
                break;
            case 56://8
                key8 = 0;
            case -2: //下
                keyDown = 0;
                break;
            case 50://2
                key2 = 0;
            case -1: //上
                keyUp = 0;
                break;
            case 35: //#
                keyHash = 0;
                break;
            case 42: //*
                keyStar = 0;
                break;
            case 48://0
                key0 = 0;
                break;
            case 49://1
                key1 = 0;
                break;
            case 51://3
                key3 = 0;
                break;
            case 55://7
                key7 = 0;
                break;
            case 57://9
                key9 = 0;
                break;
        }
    }
}
