/*
 * Runs a full-screen fight game on a single thread. The constructor builds a back buffer and the
 * sprite lists. run then shows a sound prompt once and loops through key polling, updateLogic and
 * renderFrame, allowing at least 62 ms per frame. pendingState picks the screen for both the
 * update and the render: 0 title, 1 battle, 2 settings, 3 help, 5 exit, 7 shop, 9 loading, 10
 * stage map, 11 pause, 12 achievements, 14 stage clear, 15 a two-choice screen and 16 story.
 * changeScene frees images according to the mode it is told it is leaving, loads the target's
 * images through loadSceneAssets while the loading bar shows, and then sets pendingState. In
 * battle, stageSequence, scriptTable and cueTable decide which level section plays and which enemy
 * waves spawn, and all sprites live in public static Vectors. Key callbacks OR bits into GameUtil
 * masks, which pollKeys snapshots once per frame.
 */
import com.hellomoto.fullscreen.FullCn;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns the game loop thread. Nearly all game state is static, so only one canvas is expected; the
 * constructor overwrites instance.
 */
public class GameCanvas extends FullCn implements Runnable {
	/**
	 * Created at most once by startThread and started from the constructor.
	 */
	public Thread gameThread;
	public boolean introDone = false;
	/**
	 * Assigned as the very first step of the constructor.
	 */
	public static GameCanvas instance;
	public ActivationScreen loadScreen;
	public static boolean firstRun = true;
	public static MidiPlayer music;
	public static boolean soundOn = false;
	/**
	 * Checked by run after each update. Once true, the loop ends and the MIDlet is destroyed.
	 */
	public static boolean exitRequested = false;
	/**
	 * Every frame is drawn into this image through backGraphics. paint only copies it to the
	 * screen, offset by the shake.
	 */
	public static Image backBuffer;
	public static int shakeX;
	public static int shakeY;
	/**
	 * Set by startShake. paint swaps shakeX and shakeY between -2 and 2 each call and counts
	 * shakeFrames down; when the count goes below zero it clears the flag and restores 4, so one
	 * shake lasts five paints.
	 */
	public static boolean shaking = false;
	public static int shakeFrames = 4;
	public static Graphics backGraphics;
	/**
	 * Percentage from 0 to 100, set by setLoadProgress. renderFrame case 9 clips the loading bar
	 * to the image height / 100 * loadProgress, with the division done first. For example, height
	 * 250 at progress 40 reveals 2 * 40 = 80 pixels.
	 */
	public int loadProgress = 0;
	/**
	 * Title choice from 0 to 3. drawTitleMenu shows that quarter of uiImages[1], and
	 * updateTitleMenu acts on it when confirm is pressed.
	 */
	public byte menuPhase = 0;
	/**
	 * Achievement popups. updateLogic scrolls them each frame and removes those no longer visible.
	 * renderFrame draws them on every screen except loading, and changeScene hides them all.
	 */
	public static Vector achievementPopups;
	/**
	 * Sub-mode inside pendingState 1. Mode 1 runs the fight logic, mode 2 freezes the fight and
	 * steps the dialogue script. Any other value makes battle frames draw nothing.
	 */
	public static byte uiMode = -1;
	public static final boolean[][] stageFlags = {
		{false, false},
		{true, true},
		{false, false},
		{true, true},
		{false, false},
		{false, true}
	};
	public static boolean dirty = false;
	public int tickCounter = 0;
	public int frameCounter = 0;
	public long lastFrameTime = 0L;
	/**
	 * Cursor in the achievement list, clamped to 0..15 by updateAchievementList. It also selects
	 * the text drawn in the scrolling box.
	 */
	public static byte selectedItem = 0;
	/**
	 * Achievement list layout: [0] is the origin of the name column, [1] is the origin of the
	 * earned mark, and [2] is the {x, y, w, h} clip of the scrolling description.
	 */
	public static int[][] layout = {{72, 80}, {135, 80}, {72, 170, 98, 40}};
	/**
	 * First of the four visible achievement rows. updateAchievementList moves it so the window
	 * follows selectedItem; it stays between 0 and 12, so slot 15 is the highest ever read.
	 */
	public static int achievementScroll = 0;
	/**
	 * Demo actors for the shop screen. changeScene(7, ...) creates them and leaving the shop nulls
	 * them; updateLogic only runs the demo while both exist.
	 */
	public static HeroActor heroActor;
	public static RivalActor rivalActor;
	/**
	 * Shop demo start positions {x, y}: hero on the left, rival on the right. handleShopInput
	 * resets the hero's x to actorPos[0][0] on every slot change.
	 */
	public static final int[][] actorPos = {{70, 170}, {160, 170}};
	/**
	 * Bar sizes as {full width, height}: [0] player health, [1] player energy, [2] the enemy or
	 * boss bar.
	 */
	public static final int[][] barSizes = {{104, 5}, {54, 6}, {61, 4}};
	/**
	 * Selected shop item from 0 to 6. It picks the demo in updateShopDemo and the flag that
	 * confirm sets in handleShopInput.
	 */
	public static byte skillSlot = 0;
	/**
	 * First visible shop row. It scrolls with skillSlot so the selection stays inside a four-row
	 * window.
	 */
	public static int skillScroll = 0;
	/**
	 * Stage-clear animation state. updateLogic case 14 grows fadeWidth to half the screen width,
	 * then fadeHeight to half the height, then counts fadeTimer to 32. resetGameState sets all
	 * three back to zero.
	 */
	public static int fadeWidth = 0;
	public static int fadeHeight = 0;
	public static byte fadeTimer = 0;
	/**
	 * Pause menu choice from 0 to 5, clamped without wrap-around. updateStageLogic sets it to 0
	 * when it opens the pause menu.
	 */
	public static byte menuSelection = 0;
	public int animFrame = 0;
	public static String[] menuLabels = {
		"\u9053\u5177\u5546\u5e97",
		"\u7ee7\u7eed\u6e38\u620f",
		"\u8fd4\u56de\u5730\u56fe",
		"\u6e38\u620f\u5e2e\u52a9",
		"\u6e38\u620f\u8bbe\u7f6e",
		"\u56de\u4e3b\u83dc\u5355"
	};
	/**
	 * Top-left of the pause-menu highlight frame. Each row below is one fifth of kuangImage's
	 * height plus one pixel lower.
	 */
	public static int[][] buttonPos = {{94, 112}};
	public static int comboX = 180;
	public static int comboY = 50;
	public static boolean openedFromTitle = true;
	/**
	 * The active screen, which both updateLogic and renderFrame switch on. loadSceneAssets sets it
	 * to 9 while loading; changeScene then sets the target, and some handlers assign it directly
	 * so that nothing is reloaded.
	 */
	public static byte pendingState = -1;
	/**
	 * Selected stage from 0 to 5. Battle loads new Level(stageIndex / 2), so stages 0-1, 2-3 and
	 * 4-5 share a level. The value also indexes stageSequence, scriptTable, cueTable and
	 * heroPositions.
	 */
	public static byte stageIndex = 0;
	public boolean nameDrawn = false;
	/**
	 * Which of the six map stages can be entered. updateStageMap refuses to move onto a locked
	 * stage, and applyProgress unlocks the next stage after a clear.
	 */
	public static boolean[] unlocked = {true, false, false, false, false, false};
	/**
	 * Map marker positions {x, y}, written as quarters and reduced at compile time; the first is
	 * {54, 128}. drawStageMap draws a marker at each position and the hero pointer above the
	 * selected one.
	 */
	public static int[][] heroPositions = {
		{216 / 4, 512 / 4},
		{364 / 4, 636 / 4},
		{504 / 4, 456 / 4},
		{140 / 4, 732 / 4},
		{828 / 4, 492 / 4},
		{512 / 4, 888 / 4}
	};
	public byte heroFrame = 0;
	public byte heroFrameTick = 0;
	/**
	 * Row of cueTable[stageIndex][cueGroup] that drawCurtain passes to playCue once the curtain
	 * has fully closed.
	 */
	public static int stageVariant = -1;
	/**
	 * Raised by drawGameScene when the player, or a boss with introMode 1, has no health left.
	 * While it is set, each battle frame sleeps an extra 150 ms.
	 */
	public static boolean stageOver = false;
	public static byte unusedByte = 0;
	/**
	 * Level for the current stage pair, rebuilt by startStage. It draws the background and
	 * receives startLevel calls from playScript.
	 */
	public static Level stageMap;
	/**
	 * The remaining Vectors hold sprites by role. Each added sprite is put in its role list
	 * (updated each frame) and usually in drawables (depth-sorted and drawn). removeDeadSprites
	 * prunes inactive sprites from every list.
	 */
	public static Vector levelObjects;
	public static Vector effectSprites;
	public static Player2 player;
	public static Monster boss;
	public static boolean bossActive = false;
	/**
	 * Living ordinary enemies. An empty list is one of the conditions that lets canAdvanceScript
	 * and stageCleared advance the script.
	 */
	public static Vector enemySprites;
	/**
	 * Actors, updated every battle frame. Actors whose kind is 9 to 20 stay out of drawables and
	 * are drawn after the sorted pass.
	 */
	public static Vector actorSprites;
	/**
	 * Everything drawn in the depth-sorted pass: player, boss, enemies, effects and sortable
	 * actors. sortSprites reorders it by posY every frame.
	 */
	public static Vector drawables;
	/**
	 * Upper edge of the walkable band per Level.levelIndex, at screenHeight / 2 + 35, 50 or 65.
	 * Both arrays are read once, when the class initialises, so a later change to
	 * GameUtil.screenHeight does not reach them. With screenHeight 320 they hold 195, 210 and 225.
	 */
	public static int[] buttonWidths = {(GameUtil.screenHeight >> 1) + 35, (GameUtil.screenHeight >> 1) + 50, (GameUtil.screenHeight >> 1) + 65};
	/**
	 * Lower edge of the walkable band per level, at screenHeight - 18, 20 or 20; with screenHeight
	 * 320 that is 302, 300 and 300. spawnPlayer puts the hero 20 pixels above this edge, and spawn
	 * lanes are averages of the two edges.
	 */
	public static int[] buttonHeights = {GameUtil.screenHeight - 18, GameUtil.screenHeight - 20, GameUtil.screenHeight - 20};
	public static int unusedCounter = 0;
	public static int maxRightX = GameUtil.screenWidth;
	/**
	 * HUD anchors {x, y}: [0] player face, [1] health bar, [2] energy bar, [3] energy cells, [4]
	 * the enemy or boss portrait and bar. The values are quarters reduced at compile time.
	 */
	public static int[][] hudPos = {{0, 0}, {124 / 4, 24 / 4}, {324 / 4, 60 / 4}, {184 / 4, 60 / 4}, {0, 140 / 4}};
	/**
	 * Two frames of the loading screen, the empty bar and the filled bar. They are loaded at the
	 * start of loadSceneAssets and nulled at its end.
	 */
	public static Image[] loadingImages;
	/**
	 * Images for the current non-battle screen. Each loader allocates its own array, so an index
	 * means a different image on each screen, and most changeScene modes null every slot when the
	 * screen is left.
	 */
	public static Image[] uiImages;
	/**
	 * Sprite names: index 0 is the player, 1 to 3 are enemy types 0 to 2, and 4 to 6 are boss
	 * types 0 to 2.
	 */
	public static String[] fighterNames = {"hero", "foeman1", "foeman2", "foeman3", "boss1", "boss2", "boss3"};
	public static Image heroImage;
	public static Image[] enemyImages;
	public static Image shadowImage;
	public static Image interfaceImage;
	public static Image playerFace;
	public static Image playerFace1;
	public static Image maxImage;
	public static Image[] bossImages;
	/**
	 * Six equal horizontal slices of the face sheet. drawHpBars shows slice enemyType for an enemy
	 * and slice aiMode + 3 for a boss.
	 */
	public static Image[] hpBarImages;
	public static Image faceSheet;
	public static Image groundSheet;
	public static Image mapImage;
	public static Image menuImage;
	public static Image uioImage;
	public static Image fightMenuImage;
	public static Image kuangImage;
	public static Image maxImage2;
	public static Image textBoxImage;
	public static Image arrowImage;
	public static Image arrowImage2;
	public static Image guoguanImage;
	/**
	 * Dialogue step inside each stage script. drawDialogScript and tickDialogTimer only act when
	 * it is 0.
	 */
	public static byte dialogState = 0;
	/**
	 * Curtain transition. drawCurtain closes the bars while curtainOpening is false and reopens
	 * them once it is true. While curtainOn is set, battle logic and dialogue timing pause.
	 */
	public static boolean curtainOn = false;
	public static boolean curtainOpening = false;
	/**
	 * While false, updateStageLogic places the cue markers for cueGroup and sets it true; while
	 * true, updateScript runs the waves. updateScript clears it again after the section's last
	 * wave is done and every effect has reached state 4 or 5.
	 */
	public static boolean scriptDone = true;
	/**
	 * Level section order per stage. playScript(i) plays section stageSequence[stageIndex][i],
	 * which selects a group of waves in scriptTable. Every stage begins with section 3, and each
	 * row has the same length as cueTable[stageIndex].
	 */
	public static final byte[][] stageSequence = {
		{3,1,2,1,0},
		{3,1,2,1,1,1,0},
		{3,1,2,1,1,1,0},
		{3,1,2,1,1,2,0},
		{3,1,1,2,1,2,1,1,0},
		{3,1,2,1,2,1,1,1,2,1,0,1}
	};
	/**
	 * Position in stageSequence that playScript last played. It selects the cue rows that
	 * updateStageLogic and playCue use.
	 */
	public static byte cueGroup = 0;
	/**
	 * Section number from stageSequence that is now playing. It indexes scriptTable, and section 0
	 * changes the rules in canAdvanceScript and checkStageClear.
	 */
	public static byte substage = 0;
	/**
	 * Per stage and cueGroup, a list of cues {marker type, next stageSequence index, level mode}.
	 * The marker type is matched against Level.spawnPoints to place effects. For example, stage 0,
	 * cueGroup 2, cue 1 is {24,3,0}, so playCue(1) calls playScript(3, 0), which plays section
	 * stageSequence[0][3] = 1.
	 */
	public static final byte[][][][] cueTable = {
		{
			{
				{25,1,0}
			},
			{
				{25,2,0}
			},
			{
				{20,1,1},
				{24,3,0}
			},
			{
				{21,2,1},
				{25,4,0}
			},
			{
				{29,3,1}
			}
		},
		{
			{
				{25,1,0}
			},
			{
				{25,2,0}
			},
			{
				{20,1,1},
				{24,3,0}
			},
			{
				{21,2,1},
				{22,4,0},
				{25,6,0}
			},
			{
				{23,3,1},
				{25,5,0}
			},
			{
				{20,4,1}
			},
			{
				{29,3,1}
			}
		},
		{
			{
				{25,1,0}
			},
			{
				{24,3,0},
				{25,2,0}
			},
			{
				{20,1,1}
			},
			{
				{24,4,0},
				{25,5,0},
				{21,1,1}
			},
			{
				{21,3,1}
			},
			{
				{20,3,1},
				{25,6,0}
			},
			{
				{29,5,1}
			}
		},
		{
			{
				{25,1,0}
			},
			{
				{25,2,0},
				{24,3,0}
			},
			{
				{20,1,1}
			},
			{
				{21,1,1},
				{24,4,0}
			},
			{
				{21,3,1},
				{25,5,0}
			},
			{
				{20,4,1},
				{25,6,0}
			},
			{
				{29,5,1}
			}
		},
		{
			{
				{25,1,0}
			},
			{
				{24,2,0}
			},
			{
				{20,3,1},
				{22,1,1},
				{25,5,0}
			},
			{
				{23,4,0},
				{25,2,0}
			},
			{
				{21,3,0}
			},
			{
				{20,2,1},
				{24,6,1}
			},
			{
				{20,7,1},
				{22,5,1}
			},
			{
				{23,8,0},
				{25,6,0}
			},
			{
				{29,7,0}
			}
		},
		{
			{
				{25,1,0}
			},
			{
				{25,2,0}
			},
			{
				{20,1,1},
				{24,3,0}
			},
			{
				{21,2,1},
				{25,4,0},
				{24,5,1}
			},
			{
				{20,3,1}
			},
			{
				{22,3,1},
				{20,6,1},
				{23,7,0}
			},
			{
				{25,5,0}
			},
			{
				{20,8,1},
				{21,5,0},
				{25,11,0}
			},
			{
				{25,7,0},
				{23,9,0}
			},
			{
				{21,8,0},
				{25,10,0}
			},
			{
				{29,9,1}
			},
			{
				{20,7,1}
			}
		}
	};
	/**
	 * Chooses between scriptTable and scriptTableAlt; updateScript and getScriptStep both read it.
	 */
	public static boolean useMainTable = true;
	// Spawn waves per stage and substage: four values spawn an enemy {slot, type, health, drop type},
	// three values spawn a boss {type, health, intro mode}.
	public final static int[][][][][] scriptTable = {
		{
			{
				{
					{2,0,100,0},
					{3,1,100,0},
					{2,2,300,0}
				}
			},
			{
				{
					{5,0,100,0}
				},
				{
					{4,0,100,0},
					{5,1,100,2}
				},
				{
					{3,1,100,0}
				},
				{
					{0,0,100,0},
					{1,0,100,0}
				}
			},
			{
				{
					{2,0,100,0},
					{3,1,100,0}
				},
				{
					{4,0,100,0},
					{5,1,100,0}
				},
				{
					{0,0,100,0},
					{1,1,100,1},
					{2,0,100,0},
					{3,1,100,2}
				},
				{
					{4,1,100,0},
					{5,0,100,0}
				},
				{
					{0,0,100,0},
					{1,0,100,0},
					{2,1,100,0},
					{3,1,100,0}
				}
			},
			{
				{
					{5,0,100,0}
				}
			}
		},
		{
			{
				{
					{2,2,170,0},
					{3,1,170,0}
				}
			},
			{
				{
					{2,1,170,0},
					{3,2,170,0}
				},
				{
					{4,0,170,2},
					{2,0,170,0},
					{3,1,170,0}
				},
				{
					{3,1,170,0}
				},
				{
					{1,0,170,0},
					{5,2,170,0}
				}
			},
			{
				{
					{2,0,170,0},
					{3,1,170,0}
				},
				{
					{1,0,170,0},
					{2,1,170,0}
				},
				{
					{1,0,170,0},
					{3,2,170,1},
					{2,0,170,0}
				},
				{
					{3,1,170,0},
					{1,0,170,0}
				},
				{
					{1,1,170,0},
					{3,2,170,1},
					{2,0,170,0}
				}
			},
			{
				{
					{5,2,170,0}
				}
			}
		},
		{
			{
				{
					{2,2,200,0},
					{3,1,200,0},
					{3,2,500,0}
				}
			},
			{
				{
					{2,1,200,0},
					{3,2,200,0}
				},
				{
					{4,0,200,2},
					{2,0,200,0},
					{3,1,200,0}
				},
				{
					{3,1,200,0}
				},
				{
					{1,0,200,0},
					{5,2,200,0}
				}
			},
			{
				{
					{2,0,200,0},
					{3,1,200,0}
				},
				{
					{1,0,200,0},
					{2,1,200,0}
				},
				{
					{1,0,200,0},
					{3,2,200,1},
					{2,0,200,0}
				},
				{
					{3,1,200,0},
					{1,0,200,0}
				},
				{
					{1,1,200,0},
					{3,2,200,1},
					{2,0,200,0}
				}
			},
			{
				{
					{5,2,200,0}
				}
			}
		},
		{
			{
				{
					{2,1,200,0},
					{3,2,200,0}
				}
			},
			{
				{
					{2,1,200,0},
					{3,2,200,0}
				},
				{
					{4,0,200,2},
					{2,0,200,0},
					{3,1,200,0}
				},
				{
					{3,1,200,0}
				},
				{
					{1,0,200,0},
					{5,2,200,0}
				}
			},
			{
				{
					{2,0,200,0},
					{3,1,200,0}
				},
				{
					{1,2,200,0},
					{2,1,200,0}
				},
				{
					{1,0,200,0},
					{3,2,200,1},
					{2,0,200,0}
				},
				{
					{0,0,200,0},
					{1,2,200,0},
					{0,500,0}
				},
				{
					{0,1,200,0},
					{1,1,200,0},
					{2,2,200,0},
					{3,0,200,2}
				}
			},
			{
				{
					{5,2,200,0}
				}
			}
		},
		{
			{
				{
					{2,1,200,0},
					{3,1,200,0},
					{3,2,700,0}
				}
			},
			{
				{
					{2,1,200,0},
					{3,2,200,0}
				},
				{
					{4,0,200,0},
					{2,0,200,2},
					{3,1,200,0}
				},
				{
					{3,1,200,0}
				},
				{
					{1,0,200,0},
					{5,2,200,0}
				}
			},
			{
				{
					{2,0,200,0},
					{3,1,200,0}
				},
				{
					{1,1,200,2},
					{2,1,200,0}
				},
				{
					{1,0,200,0},
					{3,2,200,0},
					{2,0,200,0}
				},
				{
					{0,0,200,0},
					{1,2,200,0},
					{2,2,200,0},
					{3,0,200,0}
				},
				{
					{0,1,200,1},
					{1,2,200,0},
					{0,500,0}
				}
			},
			{
				{
					{5,0,200,0}
				}
			}
		},
		{
			{
				{
					{2,1,200,0},
					{3,2,200,0}
				}
			},
			{
				{
					{2,1,200,0},
					{3,2,200,0}
				},
				{
					{4,0,200,2},
					{2,0,200,0},
					{3,1,200,0}
				},
				{
					{1,1,200,0},
					{2,0,200,0},
					{3,2,200,2}
				},
				{
					{1,0,200,0},
					{5,1,200,0},
					{3,2,200,0}
				}
			},
			{
				{
					{2,0,200,0},
					{3,1,200,0}
				},
				{
					{1,1,200,2},
					{2,1,200,0}
				},
				{
					{1,0,200,0},
					{2,2,200,0},
					{3,0,200,0}
				},
				{
					{0,0,200,0},
					{1,2,200,0},
					{2,2,200,0},
					{3,0,200,1}
				},
				{
					{0,1,200,0},
					{1,2,200,0},
					{0,500,0}
				}
			},
			{
				{
					{5,0,200,0}
				}
			}
		}
	};
	/**
	 * Same layout as scriptTable. updateScript tests the end of a section against scriptTable's
	 * wave count even when this table is used, so each section must keep the same number of waves
	 * in both tables.
	 */
	public final static int[][][][][] scriptTableAlt = {
		{
			{
				{
					{2,0,100,0},
					{3,1,100,0}
				}
			},
			{
				{
					{4,0,100,0}
				},
				{
					{4,0,100,0},
					{5,1,100,2}
				},
				{
					{3,1,100,0}
				},
				{
					{1,0,100,0},
					{1,0,100,0}
				}
			},
			{
				{
					{0,0,100,0},
					{1,1,100,0}
				},
				{
					{4,0,100,0},
					{5,1,100,0}
				},
				{
					{0,0,100,0},
					{1,1,100,1},
					{2,0,100,0},
					{3,1,100,2}
				},
				{
					{4,1,100,0},
					{5,0,100,0}
				},
				{
					{0,0,100,0},
					{1,0,100,0},
					{2,1,100,0},
					{3,1,100,0}
				}
			},
			{
				{
					{5,0,100,0}
				}
			}
		},
		{
			{
				{
					{4,0,170,2},
					{2,2,170,0},
					{3,1,170,0}
				}
			},
			{
				{
					{0,1,170,0},
					{1,2,170,0}
				},
				{
					{4,0,170,2},
					{2,0,170,0},
					{3,1,170,0}
				},
				{
					{3,1,170,0}
				},
				{
					{1,0,170,0},
					{5,2,170,0}
				}
			},
			{
				{
					{0,0,170,0},
					{1,1,170,0}
				},
				{
					{1,0,170,0},
					{2,1,170,0}
				},
				{
					{1,0,170,0},
					{3,2,170,1},
					{2,0,170,0}
				},
				{
					{3,1,170,0},
					{1,0,170,0}
				},
				{
					{1,1,170,0},
					{3,2,170,1},
					{2,0,170,0}
				}
			},
			{
				{
					{5,2,170,0}
				}
			}
		},
		{
			{
				{
					{4,0,500,2},
					{2,2,400,0},
					{3,1,300,0}
				}
			},
			{
				{
					{0,1,200,0},
					{1,2,200,0}
				},
				{
					{4,0,200,2},
					{2,0,200,0},
					{3,1,200,0}
				},
				{
					{3,1,200,0}
				},
				{
					{1,0,200,0},
					{5,2,200,0}
				}
			},
			{
				{
					{0,0,200,0},
					{1,1,200,0}
				},
				{
					{1,0,200,0},
					{2,1,200,0}
				},
				{
					{1,0,200,0},
					{3,2,200,1},
					{2,0,200,0}
				},
				{
					{3,1,200,0},
					{1,0,200,0}
				},
				{
					{1,1,200,0},
					{3,2,200,1},
					{2,0,200,0}
				}
			},
			{
				{
					{5,2,200,0}
				}
			}
		},
		{
			{
				{
					{2,1,200,0},
					{3,2,200,0}
				}
			},
			{
				{
					{2,1,200,0},
					{3,2,200,0}
				},
				{
					{4,0,200,2},
					{2,0,200,0},
					{3,1,200,0}
				},
				{
					{3,1,200,0}
				},
				{
					{1,0,200,0},
					{5,2,200,0}
				}
			},
			{
				{
					{2,0,200,0},
					{3,1,200,0}
				},
				{
					{1,2,200,0},
					{2,1,200,0}
				},
				{
					{1,0,200,0},
					{3,2,200,1},
					{2,0,200,0}
				},
				{
					{0,0,200,0},
					{1,2,200,0},
					{0,500,0}
				},
				{
					{0,1,200,0},
					{1,1,200,0},
					{2,2,200,0},
					{3,0,200,2}
				}
			},
			{
				{
					{5,2,200,0}
				}
			}
		},
		{
			{
				{
					{2,0,200,0},
					{3,2,200,0}
				}
			},
			{
				{
					{0,1,200,0},
					{1,2,200,0}
				},
				{
					{4,0,200,0},
					{2,0,200,2},
					{3,1,200,0}
				},
				{
					{3,1,200,0}
				},
				{
					{1,0,200,0},
					{5,2,200,0}
				}
			},
			{
				{
					{0,0,200,0},
					{1,1,200,0}
				},
				{
					{1,1,200,2},
					{2,1,200,0}
				},
				{
					{1,0,200,0},
					{3,2,200,0},
					{2,0,200,0}
				},
				{
					{0,0,200,0},
					{1,2,200,0},
					{2,2,200,0},
					{3,0,200,0}
				},
				{
					{0,1,200,1},
					{1,2,200,0},
					{0,500,0}
				}
			},
			{
				{
					{5,0,200,0}
				}
			}
		},
		{
			{
				{
					{2,1,200,0},
					{3,2,200,0}
				}
			},
			{
				{
					{0,1,200,0},
					{1,2,200,0}
				},
				{
					{4,0,200,0},
					{2,0,200,0},
					{3,1,200,0}
				},
				{
					{1,1,200,0},
					{2,0,200,0},
					{3,2,200,2}
				},
				{
					{1,0,200,0},
					{5,1,200,0},
					{3,2,200,0}
				}
			},
			{
				{
					{0,0,200,0},
					{1,1,200,0}
				},
				{
					{1,1,200,2},
					{2,1,200,0}
				},
				{
					{1,0,200,0},
					{2,2,200,0},
					{3,0,200,0}
				},
				{
					{0,0,200,0},
					{1,2,200,0},
					{2,2,200,0},
					{3,0,200,1}
				},
				{
					{0,1,200,0},
					{1,2,200,0},
					{1,1000,0}
				}
			},
			{
				{
					{5,0,200,0}
				}
			}
		}
	};
	/**
	 * Story entries shown one at a time by drawStoryPage. Indexes 0 to 3 are placed one under
	 * another, 4 to 7 at the same spot, and reaching 8 ends the story.
	 */
	public static String[] storyLines =
	{
		"\u618e\u6068",
		"\u5ac9\u5992",
		"\u72c2\u66b4",
		"\u79c1\u5229",
		"\u4eba\u7c7b\u7684\u8d1f\u9762\u60c5\u611f\u6c47\u96c6\u6210\u4e86\u6df7\u4e71\u4e4b\u795e---\u5927\u86c7.",
		"\u6d41\u6dcc\u7740\u201c\u5927\u86c7\u4e4b\u8840\u201d\u7684\u516b\u5c3a\u743c\u5bb6\u65cf\u4f20\u4eba---\u516b\u795e\u5eb5.",
		"\u5e26\u7740\u5bf9\u529b\u91cf\u7684\u65e0\u5c3d\u6e34\u671b.",
		"\u6765\u5230\u7edd\u671b\u4e0e\u5815\u843d\u7684\u201c\u5948\u843d\u4e4b\u57ce\u201d.",
		"\u5bfb\u627e\u5c01\u5370\u5927\u86c7\u7684\u4e09\u5927\u795e\u5668."
	};
	/**
	 * Help page text. The scroll limit in updateLogic case 3 assumes these 14 lines.
	 */
	public static String[] helpLines =
	{
		"\u666e\u901a\u64cd\u4f5c:",
		"2\u952e\uff1a\u5411\u4e0a\u79fb\u52a8",
		"8\u952e\uff1a\u5411\u4e0b\u79fb\u52a8",
		"4\u952e\uff1a\u5411\u5de6\u79fb\u52a8",
		"6\u952e\uff1a\u5411\u53f3\u79fb\u52a8",
		"5\u952e\uff1a\u666e\u901a\u653b\u51fb",
		"\u5fc5\u6740\u6280:",
		"1\u952e\uff1a\u4f7f\u7528\u98de\u884c\u9053\u5177",
		"3\u952e\uff1a\u53d1\u52a8\u8475\u82b1",
		"\uff08\u53ef\u8fde\u7eed\u8f93\u5165\u4e09\u6b21\uff09",
		"7\u952e\uff1a\u53d1\u52a8\u7434\u6708\u9634",
		"9\u952e\uff1a\u53d1\u52a8\u516b\u7a1a\u5973",
		"0\u952e\uff1a\u53d1\u52a8\u53d8\u8eab",
		"\uff08\u9700\u8981\u56db\u4e2a\u80fd\u91cf\u70b9\uff09"
	};
	/**
	 * Top-left of the help text. helpY goes up to 5 and then falls in 5-pixel steps as the text
	 * scrolls.
	 */
	public static int helpX = 5;
	public static int helpY = 5;
	/**
	 * Set by typeText when a key is held during typing, and by drawStoryPage after its final
	 * entry. It stops drawTextLines and keeps the map from sending the player back into the story.
	 */
	public boolean interrupted = false;
	/**
	 * Next story entry. drawStoryPage increments it after each entry except the last.
	 */
	public int storyIndex = 0;
	/**
	 * Records which spawn branch the last boss took: true for introMode 1.
	 */
	public static boolean stageSideFlag = false;
	/**
	 * Frames between waves. At 62 ms per frame, 32 frames are about two seconds.
	 */
	public static byte beatTimer = 32;
	/**
	 * Set once every wave of the section has spawned and the field is clear. stageCleared and
	 * updateScript's settling wait depend on it.
	 */
	public static boolean stageDone = false;
	/**
	 * Index of the next wave inside scriptTable[stageIndex][substage]. It is reset to 0 when the
	 * section's waves are used up.
	 */
	public static byte scriptStep = 0;
	public boolean introLoopOn = true;
	public byte menuAnimFrame = 0;
	public int scrollTick = 0;
	/**
	 * Only element 0 is read, as the top of the dialogue clip, 320 - 81 = 239.
	 */
	public int[] layoutY = {320 - 81, 242 - 79, 158 + -7, 158 - 10};
	/**
	 * Frames counted towards the next dialogue line. tickDialogTimer advances the line on the 33rd
	 * frame.
	 */
	public int scriptTimer = 0;
	/**
	 * Frame from 0 to 2 of the energy-cell animation, advanced every third call of
	 * drawEnergyCells.
	 */
	public byte bgFrame = 0;
	public byte bgTick = 2;
	/**
	 * Scratch references used only inside sortSprites.
	 */
	public static Entity sortA;
	public static Entity sortB;
	/**
	 * State for runGcPolicy mode 0. The first call stamps lastGcTime, and each later call compares
	 * nowTime with it.
	 */
	public boolean timerStarted = false;
	public long lastGcTime;
	public long nowTime;
	public int idleFrames = 0;
	/**
	 * Height of each curtain bar in pixels. It grows and shrinks by 5 per frame.
	 */
	public int curtainHeight = 0;
	/**
	 * Rest x positions of the left and right title arrows, computed by loadTitleAssets.
	 */
	public int leftLimit;
	public int rightLimit;
	/**
	 * Current x of the left arrow (heroX) and of the right arrow (bgX). Key presses push them
	 * outward and drawTitleMenu slides them back.
	 */
	public int heroX;
	public int bgX;

	/**
	 * Opens the battle for the selected stage. It builds the Level, then switches to state 1 with
	 * mode 10; mode 10 frees the map's UI images and is the only mode for which loadSceneAssets
	 * runs loadScene.
	 */
	public void startStage() {
		stageMap = null;
		stageMap = new Level(stageIndex / 2);
		changeScene((byte) 1, (byte) 10);
	}

	/**
	 * drawables receives only sortable kinds; the others are drawn by the second pass in
	 * drawSprites.
	 */
	public static void addActor(Actor actor) {
		actorSprites.addElement(actor);
		if (isSortedActor(actor))
			drawables.addElement(actor);
	}

	/**
	 * Starts a level section by its position in stageSequence and records substage and cueGroup.
	 * updateScript, the cue placement and playCue all depend on that pair. The pair is only kept
	 * consistent because both are written here.
	 */
	public static void playScript(byte scriptIndex, byte levelMode) {
		stageMap.startLevel(stageSequence[stageIndex][scriptIndex], levelMode);
		substage = stageSequence[stageIndex][scriptIndex];
		cueGroup = scriptIndex;
	}

	/**
	 * Loads the assets for this stage, places the player, then starts the first section.
	 * setLoadProgress redraws the loading bar while the images are loading.
	 */
	public void loadScene() {
		switch (stageIndex) {
			case 0 :
				loadSceneAssetsC();
				break;

			case 1 :
				loadSceneAssetsB();
				break;

			case 2 :
				loadSceneAssetsB();
				break;

			case 3 :
				loadSceneAssetsB();
				break;

			case 4 :
				loadSceneAssetsB();
				break;

			case 5 :
				loadSceneAssetsA();
				break;

			default :
				break;
		}

		// The first call creates the Player2 and adds it to drawables. Later stages reuse the same
		// object, moving it back to x 50, 20 pixels above the lower band edge, and refilling
		// health to maxEnergy.
		if (!nameDrawn) {
			spawnPlayer(fighterNames[0], heroImage, 200 / 4, buttonHeights[Level.levelIndex] - 80 / 4, (byte) 0, Player2.maxEnergy);
			nameDrawn = true;
		} else {
			player.posX = 200 / 4;
			player.posY = buttonHeights[Level.levelIndex] - 80 / 4;
			Player2.health = Player2.maxEnergy;
		}

		// Position 0 is section 3 in every stageSequence row, and it starts with level mode 0.
		playScript((byte) 0, (byte) 0);
	}

	/**
	 * Asset set for stage 5. Unlike loadSceneAssetsB, it keeps all six bar slices, including the
	 * sixth, which drawHpBars uses for boss type 2. The progress values only move the loading bar.
	 */
	public void loadSceneAssetsA() {
		setLoadProgress(8);
		if (heroImage == null)
			heroImage = GameUtil.loadImage("hero");

		setLoadProgress(10);
		enemyImages = new Image[5];
		bossImages = new Image[3];
		setLoadProgress(15);
		setLoadProgress(20);
		enemyImages[0] = GameUtil.loadImage("terry2");
		enemyImages[1] = GameUtil.loadImage("mai2");
		enemyImages[2] = GameUtil.loadImage("chen2");
		maxImage2 = GameUtil.loadImage("max2");
		guoguanImage = GameUtil.loadImage("guoguan");
		shadowImage = GameUtil.loadImage("shadow");
		setLoadProgress(25);
		setLoadProgress(30);
		setLoadProgress(35);
		setLoadProgress(40);
		interfaceImage = GameUtil.loadImage("interface");
		setLoadProgress(45);
		kuangImage = GameUtil.loadImage("kuang1");
		fightMenuImage = GameUtil.loadImage("fightmenu");
		playerFace = GameUtil.loadImage("playerface");
		setLoadProgress(50);
		maxImage = GameUtil.loadImage("max");
		setLoadProgress(55);
		faceSheet = GameUtil.loadImage("face_all");
		uioImage = GameUtil.loadImage("uio");
		setLoadProgress(60);
		hpBarImages = new Image[6];

		// Cuts the face sheet into six equal rows. For example, a 120-pixel-high sheet gives
		// 20-pixel slices at y 0, 20, 40, 60, 80 and 100.
		for (int idx = 0; idx < 6; idx++)
			hpBarImages[idx] = Image.createImage(faceSheet, 0, faceSheet.getHeight() / 6 * idx, faceSheet.getWidth(), faceSheet.getHeight() / 6, 0);

		// Only the slices are kept; the full sheet is released before the remaining loads.
		faceSheet = null;
		System.gc();
		setLoadProgress(90);
		menuImage = GameUtil.loadImage("menu");
		setLoadProgress(95);
		playerFace1 = GameUtil.loadImage("playerface1");
		setLoadProgress(100);
	}

	/**
	 * Asset set for stages 1 to 4, the same as loadSceneAssetsA apart from the order and slice 5.
	 */
	public void loadSceneAssetsB() {
		setLoadProgress(8);
		if (heroImage == null)
			heroImage = GameUtil.loadImage("hero");

		setLoadProgress(10);
		enemyImages = new Image[5];
		bossImages = new Image[3];
		setLoadProgress(15);
		setLoadProgress(20);
		enemyImages[0] = GameUtil.loadImage("terry2");
		enemyImages[1] = GameUtil.loadImage("mai2");
		enemyImages[2] = GameUtil.loadImage("chen2");
		guoguanImage = GameUtil.loadImage("guoguan");
		shadowImage = GameUtil.loadImage("shadow");
		setLoadProgress(25);
		maxImage2 = GameUtil.loadImage("max2");
		setLoadProgress(30);
		setLoadProgress(35);
		setLoadProgress(40);
		interfaceImage = GameUtil.loadImage("interface");
		setLoadProgress(45);
		kuangImage = GameUtil.loadImage("kuang1");
		fightMenuImage = GameUtil.loadImage("fightmenu");
		playerFace = GameUtil.loadImage("playerface");
		setLoadProgress(50);
		maxImage = GameUtil.loadImage("max");
		setLoadProgress(55);
		faceSheet = GameUtil.loadImage("face_all");
		uioImage = GameUtil.loadImage("uio");
		setLoadProgress(60);
		hpBarImages = new Image[6];

		for (int idx = 0; idx < 6; idx++)
			hpBarImages[idx] = Image.createImage(faceSheet, 0, faceSheet.getHeight() / 6 * idx, faceSheet.getWidth(), faceSheet.getHeight() / 6, 0);

		// Only slices 0 to 4 stay loaded for these stages.
		hpBarImages[5] = null;
		faceSheet = null;
		System.gc();
		setLoadProgress(90);
		menuImage = GameUtil.loadImage("menu");
		setLoadProgress(95);
		playerFace1 = GameUtil.loadImage("playerface1");
		setLoadProgress(100);
	}

	/**
	 * Asset set for stage 0. It leaves bossImages as it is and loads hero first, before the first
	 * progress step.
	 */
	public void loadSceneAssetsC() {
		if (heroImage == null)
			heroImage = GameUtil.loadImage("hero");

		setLoadProgress(8);
		enemyImages = new Image[5];
		setLoadProgress(10);
		enemyImages[0] = GameUtil.loadImage("terry2");
		enemyImages[1] = GameUtil.loadImage("mai2");
		enemyImages[2] = GameUtil.loadImage("chen2");
		guoguanImage = GameUtil.loadImage("guoguan");
		shadowImage = GameUtil.loadImage("shadow");
		setLoadProgress(15);
		maxImage2 = GameUtil.loadImage("max2");
		setLoadProgress(20);
		interfaceImage = GameUtil.loadImage("interface");
		setLoadProgress(25);
		playerFace = GameUtil.loadImage("playerface");
		setLoadProgress(30);
		maxImage = GameUtil.loadImage("max");
		setLoadProgress(35);
		faceSheet = GameUtil.loadImage("face_all");
		uioImage = GameUtil.loadImage("uio");
		setLoadProgress(40);
		hpBarImages = new Image[6];

		for (int idx = 0; idx < 6; idx++)
			hpBarImages[idx] = Image.createImage(faceSheet, 0, faceSheet.getHeight() / 6 * idx, faceSheet.getWidth(), faceSheet.getHeight() / 6, 0);

		faceSheet = null;
		setLoadProgress(50);
		kuangImage = GameUtil.loadImage("kuang1");
		fightMenuImage = GameUtil.loadImage("fightmenu");
		setLoadProgress(80);
		menuImage = GameUtil.loadImage("menu");
		setLoadProgress(90);
		playerFace1 = GameUtil.loadImage("playerface1");
		setLoadProgress(100);
	}

	/**
	 * The arrays are replaced by empty ones rather than set to null. spawnBoss and
	 * removeDeadSprites index bossImages without a null check, and loadSceneAssetsC never
	 * reallocates it.
	 */
	public void unloadImages() {
		heroImage = null;
		guoguanImage = null;
		enemyImages = new Image[5];
		bossImages = new Image[3];
		enemyImages[0] = null;
		enemyImages[1] = null;
		enemyImages[2] = null;
		bossImages[0] = null;
		bossImages[1] = null;
		bossImages[2] = null;
		maxImage2 = null;
		shadowImage = null;
		interfaceImage = null;
		kuangImage = null;
		fightMenuImage = null;
		playerFace = null;
		maxImage = null;
		faceSheet = null;
		uioImage = null;
		hpBarImages = new Image[6];

		for (int idx = 0; idx < 6; idx++)
			hpBarImages[idx] = null;

		faceSheet = null;
		System.gc();
		menuImage = null;
		playerFace1 = null;

		// Empties the Level tile slots but keeps the array. The null test covers the case where no
		// Level has loaded tiles yet.
		for (int idx = 0; Level.tiles != null && idx < Level.tiles.length; idx++)
			Level.tiles[idx] = null;

		if (mapImage != null)
			mapImage = null;

	}

	/**
	 * instance is set first because static helpers such as spawnBoss pass it on. The back buffer
	 * and sprite lists exist before the thread starts, since the loop uses them at once.
	 */
	public GameCanvas() {
		instance = this;
		setFullScreenMode(true);
		initGame();
		startThread();
	}

	/**
	 * Creates the player sprite and adds it only to drawables. updateStageLogic ticks it directly,
	 * and the mode argument is not read.
	 */
	public void spawnPlayer(String spriteName, Image image, int x, int y, byte mode, int health) {
		player = new Player2(spriteName, image, health);
		player.setPosition(x, y);
		drawables.addElement(player);
	}

	/**
	 * Spawns a boss of type 0 to 2 (fighterNames 4 to 6), loading its image only now;
	 * removeDeadSprites releases it when the boss dies. introMode 1 places it 50 pixels inside the
	 * right edge, facing left; any other value places it 30 pixels beyond the edge. Both land
	 * on the middle lane.
	 */
	public static void spawnBoss(byte type, int health, byte introMode) {
		String name = "";
		Image image = enemyImages[0];

		switch (type) {
			case 0 :
				name = fighterNames[4];
				bossImages[0] = GameUtil.loadImage("ruker2");
				image = bossImages[0];
				break;

			case 1 :
				name = fighterNames[5];
				bossImages[1] = GameUtil.loadImage("gnz2");
				image = bossImages[1];
				break;

			case 2 :
				name = fighterNames[6];
				bossImages[2] = GameUtil.loadImage("oc2");
				image = bossImages[2];
				break;

			default :
				break;
		}

		// baseX is 30 pixels beyond the right edge of the view. Because + binds tighter than >>,
		// baseY is (lower + upper) >> 1, the middle of the walkable band; with screenHeight 320
		// and level 0 that is (302 + 195) >> 1 = 248.
		int baseX = Level.cameraX + GameUtil.screenWidth + 120 / 4;
		int baseY = buttonHeights[Level.levelIndex] + buttonWidths[Level.levelIndex] >> 1;

		// introMode 1 starts 50 pixels inside the right edge, already facing the player, and sets
		// stageSideFlag.
		if (introMode == 1) {
			int leftX = Level.cameraX + GameUtil.screenWidth - 200 / 4;
			int leftY = buttonHeights[Level.levelIndex] + buttonWidths[Level.levelIndex] >> 1;
			stageSideFlag = true;
			boss = new Monster(name, image, leftX, leftY, (byte) 0, type, health, instance);
			bossActive = true;
			boss.setPosition(leftX, leftY);
			boss.facing = 1;
			drawables.addElement(boss);
		} else {
			stageSideFlag = false;
			boss = new Monster(name, image, baseX, baseY, (byte) 0, type, health, instance);
			bossActive = true;
			boss.setPosition(baseX, baseY);
			drawables.addElement(boss);
		}

		// drawGameScene ends the stage when a boss with introMode 1 has no health left.
		boss.introMode = introMode;
	}

	/**
	 * Spawns an ordinary enemy. Type 0 to 2 selects both the name (fighterNames 1 to 3) and the image
	 * (enemyImages 0 to 2). Any other type keeps an empty name and enemyImages[0].
	 */
	public static void spawnEnemy(int slot, byte type, int health, int dropType) {
		// Slots 0, 1 and 4 enter 30 pixels left of the camera; slots 2, 3 and 5 enter 30 pixels
		// past the right edge. Any other slot spawns nothing.
		String name = "";
		Image image = enemyImages[0];

		switch (type) {
			case 0 :
				name = fighterNames[1];
				image = enemyImages[0];
				break;

			case 1 :
				name = fighterNames[2];
				image = enemyImages[1];
				break;

			case 2 :
				name = fighterNames[3];
				image = enemyImages[2];
				break;

			default :
				break;
		}

		switch (slot) {
			case 0 :
			{
				// Upper lane: the average of the band middle and its top edge. With screenHeight
				// 320 and level 0, ((302 + 195) >> 1) = 248, and (248 + 195) >> 1 = 221.
				int y = (buttonHeights[Level.levelIndex] + buttonWidths[Level.levelIndex] >> 1) + buttonWidths[Level.levelIndex] >> 1;
				addEnemySprite(new Enemy(name, image, Level.cameraX - 120 / 4, y, (byte) 0, type, health, dropType));
			}
			break;

			case 1 :
			{
				// Lower lane: the average of the band middle and its bottom edge. With the same
				// numbers that is (248 + 302) >> 1 = 275.
				int y = (buttonHeights[Level.levelIndex] + buttonWidths[Level.levelIndex] >> 1) + buttonHeights[Level.levelIndex] >> 1;
				addEnemySprite(new Enemy(name, image, Level.cameraX - 120 / 4, y, (byte) 0, type, health, dropType));
			}
			break;

			case 2 :
			{
				int y = (buttonHeights[Level.levelIndex] + buttonWidths[Level.levelIndex] >> 1) + buttonWidths[Level.levelIndex] >> 1;
				addEnemySprite(new Enemy(name, image, Level.cameraX + GameUtil.screenWidth + 120 / 4, y, (byte) 0, type, health, dropType));
			}
			break;

			case 3 :
			{
				int y = (buttonHeights[Level.levelIndex] + buttonWidths[Level.levelIndex] >> 1) + buttonHeights[Level.levelIndex] >> 1;
				addEnemySprite(new Enemy(name, image, Level.cameraX + GameUtil.screenWidth + 120 / 4, y, (byte) 0, type, health, dropType));
			}
			break;

			case 4 :
			{
				// Slots 4 and 5 use the band middle, 248 in the same example.
				int y = buttonHeights[Level.levelIndex] + buttonWidths[Level.levelIndex] >> 1;
				addEnemySprite(new Enemy(name, image, Level.cameraX - 120 / 4, y, (byte) 0, type, health, dropType));
			}
			break;

			case 5 :
			{
				int y = buttonHeights[Level.levelIndex] + buttonWidths[Level.levelIndex] >> 1;
				addEnemySprite(new Enemy(name, image, Level.cameraX + GameUtil.screenWidth + 120 / 4, y, (byte) 0, type, health, dropType));
			}
			break;

			default :
				break;
		}
	}

	/**
	 * Enemies are both updated from enemySprites and drawn from drawables, so they must be in both
	 * lists.
	 */
	public static void addEnemySprite(Enemy enemy) {
		enemySprites.addElement(enemy);
		drawables.addElement(enemy);
	}

	public static void addEffectSprite(Effect effect) {
		effectSprites.addElement(effect);
		drawables.addElement(effect);
	}

	/**
	 * Runs only after the cue markers have been placed. It spawns one wave every beatTimer period,
	 * marks the section done when the waves run out and the field is clear, and finally waits for
	 * the effects to settle before handing control back to cue placement.
	 */
	public void updateScript() {
		if (scriptDone) {
			// Section finished. It waits until no effect remains outside states 4 and 5; one
			// effect in any other state keeps waiting.
			if (stageDone) {
				if (effectSprites.size() == 0)
					scriptDone = false;
				else {
					for (int idx = 0; idx < effectSprites.size(); idx++) {
						if (((Effect) effectSprites.elementAt(idx)).state != 4 && ((Effect) effectSprites.elementAt(idx)).state != 5)
							return;
					}

					scriptDone = false;
				}
			} else if (scriptStep == scriptTable[stageIndex][substage].length) {
				// Every wave has spawned. The section counts as done only when canAdvanceScript
				// allows it, and the next section then starts from wave 0.
				if (canAdvanceScript()) {
					stageDone = true;
					scriptStep = 0;
					return;
				}
			} else if (canAdvanceScript()) {
				// The beat counts down only on frames where the script may advance. Section 0
				// always may, so its waves come every 32 frames; in other sections the next wave
				// waits for an empty field and then 32 more frames.
				beatTimer--;

				if (beatTimer > 0)
					return;

				// Next wave. Every entry of the wave spawns in the same frame, and scriptStep then
				// moves on.
				beatTimer = 32;
				if (useMainTable) {
					for (int idx = 0; idx < scriptTable[stageIndex][substage][scriptStep].length; idx++) {
						// Entry length selects the kind: four values spawn an enemy through
						// spawnEnemy, three spawn a boss through spawnBoss. getScriptStep reads
						// the same table as this loop because both test useMainTable.
						if (scriptTable[stageIndex][substage][scriptStep][idx].length == 4)
							spawnEnemy(getScriptStep(idx)[0], (byte) getScriptStep(idx)[1], getScriptStep(idx)[2], getScriptStep(idx)[3]);

						if (scriptTable[stageIndex][substage][scriptStep][idx].length == 3)
							spawnBoss((byte) getScriptStep(idx)[0], getScriptStep(idx)[1], (byte) getScriptStep(idx)[2]);
					}

					scriptStep++;
				} else {
					// Same spawn step, reading scriptTableAlt.
					for (int idx = 0; idx < scriptTableAlt[stageIndex][substage][scriptStep].length; idx++) {
						if (scriptTableAlt[stageIndex][substage][scriptStep][idx].length == 4)
							spawnEnemy(getScriptStep(idx)[0], (byte) getScriptStep(idx)[1], getScriptStep(idx)[2], getScriptStep(idx)[3]);

						if (scriptTableAlt[stageIndex][substage][scriptStep][idx].length == 3)
							spawnBoss((byte) getScriptStep(idx)[0], getScriptStep(idx)[1], (byte) getScriptStep(idx)[2]);
					}

					scriptStep++;
				}
			}
		}
	}

	/**
	 * Entry index of the current wave, read from whichever table useMainTable selects.
	 */
	public int[] getScriptStep(int index) {
		if (useMainTable)
			return scriptTable[stageIndex][substage][scriptStep][index];

		return scriptTableAlt[stageIndex][substage][scriptStep][index];
	}

	/**
	 * The boss is not checked, only ordinary enemies and the script state.
	 */
	public static boolean stageCleared() {
		if (enemySprites.size() == 0 && stageDone)
			return true;

		return false;
	}

	/**
	 * Section 0 never waits. Other sections wait until no ordinary enemy and no boss is left.
	 */
	public boolean canAdvanceScript() {
		if (substage != 0) {
			if (enemySprites.size() == 0 && !bossActive)
				return true;

			return false;
		}

		return true;
	}

	/**
	 * Starts a shake on the next paint, with offsets that paint then swaps every frame.
	 */
	public static void startShake() {
		shaking = true;
		shakeX = -2;
		shakeY = 2;
	}

	public void paint(Graphics graphics) {
		// Swaps the sign of each offset, so the image jumps 4 pixels each frame. When the shake is
		// not running, both offsets are 0.
		if (shaking) {
			if (shakeX == -2)
				shakeX = 2;
			else if (shakeX == 2)
				shakeX = -2;

			if (shakeY == -2)
				shakeY = 2;
			else if (shakeY == 2)
				shakeY = -2;

			shakeFrames--;
			if (shakeFrames < 0) {
				shaking = false;
				shakeFrames = 4;
			}
		} else {
			shakeX = 0;
			shakeY = 0;
		}

		// Anchor 20 is TOP | LEFT.
		graphics.drawImage(backBuffer, shakeX, shakeY, 20);
	}

	/**
	 * Thread body. The sound prompt runs once, then the frame loop runs until exitRequested.
	 */
	public void run() {
		if (!introDone) {
			showStartMenu();
			introLoop();
		}

		while (!exitRequested) {
			long frameStart = System.currentTimeMillis();
			pollKeys();
			updateLogic();
			// An aborted activation screen has freed the images renderFrame would draw.
			if (exitRequested)
				break;
			renderFrame();
			repaint();
			serviceRepaints();
			long frameTime = System.currentTimeMillis() - frameStart;

			// Caps the speed at about 16 frames per second. For example, a frame that took 20 ms
			// sleeps 42; a frame of 62 ms or more does not sleep.
			if (frameTime < 62L)
				sleepMillis(62L - frameTime);
		}

		// Reached only after exitRequested; it ends the MIDlet.
		MainMIDlet.instance.notifyDestroyed();
	}

	/**
	 * Blocking prompt drawn every 100 ms: a centred line and two labels in the bottom corners.
	 * Mask 524288 (key code 7) continues without sound. Mask 262144 (key code 6) creates the music
	 * player and starts it.
	 */
	private void introLoop() {
		while (introLoopOn) {
			backGraphics.setColor(0);
			backGraphics.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
			backGraphics.setColor(16777215);
			// The width of a single character is used as the line height to place the labels 10
			// pixels above the bottom.
			backGraphics.drawString("\u662f", 5, GameUtil.screenHeight - GameUtil.defaultFont.stringWidth("\u7530") - 10, 0);
			backGraphics.drawString("\u5426", GameUtil.screenWidth - 5 - GameUtil.defaultFont.stringWidth("\u7530"), GameUtil.screenHeight - GameUtil.defaultFont.stringWidth("\u7530") - 10, 0);
			backGraphics.drawString("\u662f\u5426\u64ad\u653e\u58f0\u97f3", GameUtil.screenWidth - GameUtil.defaultFont.stringWidth("\u662f\u5426\u64ad\u653e\u58f0\u97f3") >> 1, GameUtil.screenHeight >> 1, 0);
			pollKeys();

			if (isKeyJustPressed(524288)) {
				introLoopOn = false;
				soundOn = false;
				introDone = true;
			}

			if (isKeyJustPressed(262144)) {
				music = new MidiPlayer("/music.mid", -1);
				MidiPlayer.musicEnabled = true;
				music.play();
				introLoopOn = false;
				soundOn = true;
				introDone = true;
			}

			repaint();
			serviceRepaints();
			sleepMillis(100L);
		}
	}

	/**
	 * Mode -1 matches no release branch in changeScene, so nothing is freed before the title
	 * loads.
	 */
	private void showStartMenu() {
		changeScene((byte) 0, (byte) -1);
	}

	/**
	 * Creates the back buffer and every sprite Vector before the thread starts. addActor,
	 * spawnEnemy and the draw code read these lists without null checks.
	 */
	private void initGame() {
		lastFrameTime = System.currentTimeMillis();
		backBuffer = Image.createImage(GameUtil.screenWidth, GameUtil.screenHeight);
		backGraphics = backBuffer.getGraphics();
		backGraphics.setFont(GameUtil.defaultFont);
		achievementPopups = new Vector();
		enemySprites = new Vector();
		actorSprites = new Vector();
		drawables = new Vector();
		effectSprites = new Vector();
	}

	public void drawTextLines(Vector lines, int x, int y) {
		for (int idx = 0; idx < lines.size(); idx++) {
			typeText((String) lines.elementAt(idx), x, y + idx * 20, 3, 18, 100, backGraphics);

			if (interrupted)
				return;
		}

	}

	/**
	 * Breaks the text into lines that fit maxWidth, using the font's character widths. For
	 * example, with 4-pixel characters and maxWidth 10, "abcdef" becomes "ab", "cd", "ef", because
	 * the third character of each line pushes the width to 12.
	 */
	public static Vector wrapText(String text, int maxWidth, Font font) {
		// Capacity 0, growing by one element at a time.
		Vector lines = new Vector(0, 1);
		int start = 0;
		int width = 0;

		for (int idx = 0; idx < text.length(); idx++) {
			char ch = text.charAt(idx);
			width += font.charWidth(ch);

			// A newline ends the line without being included in it, and the width count restarts.
			if (ch == '\n') {
				lines.addElement(text.substring(start, idx));
				start = Math.min(idx + 1, text.length() - 1);
				width = 0;
			} else if (width >= maxWidth) {
				// The character that overflowed is not consumed: idx-- makes the loop read it
				// again as the first character of the next line.
				lines.addElement(text.substring(start, idx));
				idx--;
				start = Math.min(idx + 1, text.length() - 1);
				width = 0;
			}
		}

		// Adds whatever is left after the last break.
		if (start < text.length())
			lines.addElement(text.substring(start));

		return lines;
	}

	/**
	 * Types the text one character at a time on the game thread, repainting as it goes. With
	 * drawTextLines' arguments (3 steps of 18 ms plus 100 ms), each character takes about 154 ms.
	 */
	public void typeText(String text, int x, int y, int steps, int stepDelay, int charDelay, Graphics graphics) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.setColor(16777215);
		int cursorX = x;

		for (int idx = 0; idx < text.length(); idx++) {
			// anyKeyDown reads the live held bits that the key callbacks write, so a press is seen
			// even while this loop blocks the frame loop. Any key skips to the stage map.
			if (anyKeyDown()) {
				interrupted = true;
				pendingState = 10;
				clearKeys();
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
				return;
			}

			char ch = text.charAt(idx);

			// Reveal each character in growing clip steps
			for (int step = 0; step < steps; step++) {
				// Each step shows more of the glyph, because the clip is the glyph size divided by
				// (steps - step). For a 12 by 15 glyph over 3 steps the clips are 4x5, 6x7 and
				// 12x15.
				graphics.setClip(cursorX, y, graphics.getFont().charWidth(ch) / (steps - step), graphics.getFont().getHeight() / (steps - step));
				graphics.drawChar(ch, cursorX, y, 20);
				repaint();

				try {
					Thread.sleep(stepDelay);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}

			// Advances by the glyph's own width, so proportional fonts line up.
			cursorX += graphics.getFont().charWidth(ch);

			try {
				Thread.sleep(charDelay);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}

			if (interrupted)
				return;
		}

		// Puts back the clip that was in place before typing.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Draws the current screen into the back buffer; paint shows it. setLoadProgress also calls it
	 * directly during loads, so case 9 must only need loadingImages.
	 */
	public void renderFrame() {
		switch (pendingState) {
			case 0 :
				GameUtil.fillBackground(backGraphics, 0);
				drawTitleMenu();
				break;

			// Battle. Both modes draw the fight scene, and mode 2 adds the dialogue box over it.
			case 1 :
				switch (uiMode) {
					case 1 :
						GameUtil.fillBackground(backGraphics, 0);
						drawGameScene();
						break;

					case 2 :
						GameUtil.fillBackground(backGraphics, 0);
						drawGameScene();

						// No dialogue is drawn while the curtain covers the scene.
						if (!curtainOn)
							drawDialogScript();

						break;

					default :
						break;
				}
				break;

			// Settings screen with uiImages from loadSceneAssets case 2. The middle third of strip
			// [1] goes to the bottom right and [3] to the bottom left.
			case 2 :
				backGraphics.drawImage(uiImages[0], GameUtil.screenWidth >> 1, GameUtil.screenHeight >> 1, 3);
				GameUtil.drawTile(GameUtil.screenWidth - uiImages[1].getWidth(), GameUtil.screenHeight - uiImages[1].getHeight() / 3, uiImages[1].getWidth(), uiImages[1].getHeight() / 3, 0, uiImages[1].getHeight() / 3, uiImages[1], backGraphics);
				GameUtil.drawTile(0, GameUtil.screenHeight - uiImages[3].getHeight(), uiImages[1].getWidth(), uiImages[3].getHeight(), 0, 0, uiImages[3], backGraphics);
				backGraphics.setColor(16777215);
				backGraphics.drawString("\u58f0\u97f3\uff1a", (GameUtil.screenWidth >> 1) - GameUtil.defaultFont.stringWidth("\u58f0\u97f3\uff1a") * 2, GameUtil.screenHeight >> 1, 0);
				if (soundOn)
					backGraphics.drawString("\u5f00", (GameUtil.screenWidth >> 1) + GameUtil.defaultFont.stringWidth("\u58f0\u97f3\uff1a"), GameUtil.screenHeight >> 1, 0);
				else
					backGraphics.drawString("\u5173", (GameUtil.screenWidth >> 1) + GameUtil.defaultFont.stringWidth("\u58f0\u97f3\uff1a"), GameUtil.screenHeight >> 1, 0);

				backGraphics.drawImage(uiImages[2], GameUtil.defaultFont.stringWidth("\u5173") + uiImages[2].getWidth() + (GameUtil.screenWidth >> 1) + GameUtil.defaultFont.stringWidth("\u58f0\u97f3\uff1a"), GameUtil.screenHeight >> 1, 0);
				// The same arrow image, mirrored (transform 2 is TRANS_MIRROR), is placed on the
				// left of the value, so the two arrows enclose it.
				backGraphics.drawRegion(uiImages[2], 0, 0, uiImages[2].getWidth(), uiImages[2].getHeight(), 2, (GameUtil.screenWidth >> 1) + GameUtil.defaultFont.stringWidth("\u58f0\u97f3\uff1a") - (uiImages[2].getWidth() << 1), GameUtil.screenHeight >> 1, 0);
				break;

			// Help screen. The text is clipped to a 4-pixel margin and stops above the bottom
			// strip, so lines scrolled above the top disappear.
			case 3 :
				backGraphics.drawImage(uiImages[0], GameUtil.screenWidth >> 1, GameUtil.screenHeight >> 1, 3);
				GameUtil.drawTile(GameUtil.screenWidth - uiImages[1].getWidth(), GameUtil.screenHeight - uiImages[1].getHeight() / 3, uiImages[1].getWidth(), uiImages[1].getHeight() / 3, 0, uiImages[1].getHeight() / 3, uiImages[1], backGraphics);
				backGraphics.setColor(16777215);
				// The bottom of this clip is the full height of uiImages[1], even though only one
				// third of it is drawn.
				backGraphics.setClip(4, 4, GameUtil.screenWidth - 8, GameUtil.screenHeight - uiImages[1].getHeight());

				for (int idx = 0; idx < helpLines.length; idx++)
					backGraphics.drawString(helpLines[idx], helpX, helpY + GameUtil.defaultFont.stringWidth("\u54c8") * idx + idx * 1, 0);

				backGraphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
				break;

			case 7 :
				GameUtil.fillBackground(backGraphics, 0);
				Input.draw(backGraphics);
				break;

			// Stage map. On the first visit, while stage 1 is locked and the story has not been
			// skipped or finished, the frame goes to the story screen instead.
			case 10 :
				GameUtil.fillBackground(backGraphics, 0);

				// The return also skips the popup pass for this frame.
				if (!unlocked[1] && !interrupted) {
					pendingState = 16;
					return;
				}

				drawStageMap();
				break;

			// Pause menu drawn over the frozen level. The highlight cycles through five frames of
			// kuangImage, one per render.
			case 11 :
				stageMap.drawLevel(backGraphics);
				backGraphics.drawImage(fightMenuImage, GameUtil.screenWidth >> 1, GameUtil.screenHeight >> 1, 3);
				// Row spacing is one highlight frame plus 1 pixel, stepped down by menuSelection.
				GameUtil.drawTile(buttonPos[0][0], buttonPos[0][1] + menuSelection * (kuangImage.getHeight() / 5 + 1), kuangImage.getWidth(), kuangImage.getHeight() / 5, 0, kuangImage.getHeight() / 5 * animFrame, kuangImage, backGraphics);
				animFrame++;
				if (animFrame > 4)
					animFrame = 0;

				break;

			case 12 :
				drawAchievementList();
				break;

			// Loading screen: the empty bar centred, then the filled bar clipped to loadProgress
			// percent of its height.
			case 9 :
				GameUtil.fillBackground(backGraphics, 0);
				backGraphics.drawImage(loadingImages[0], GameUtil.screenWidth >> 1, GameUtil.screenHeight >> 1, 3);
				// The clip's top-left is the centred image's corner, because + and - bind tighter
				// than >>.
				backGraphics.setClip(GameUtil.screenWidth - loadingImages[0].getWidth() >> 1, GameUtil.screenHeight - loadingImages[0].getHeight() >> 1, loadingImages[0].getWidth(), loadingImages[0].getHeight() / 100 * loadProgress);
				backGraphics.drawImage(loadingImages[1], GameUtil.screenWidth >> 1, GameUtil.screenHeight >> 1, 3);
				backGraphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
				break;

			// Stage clear. The fight keeps drawing under two black bars closing from the sides.
			// The clear image hangs from fadeHeight (anchor 33 is HCENTER | BOTTOM), so it drops
			// into view as fadeHeight grows.
			case 14 :
				drawGameScene();
				backGraphics.setColor(0);
				backGraphics.fillRect(0, 0, fadeWidth, GameUtil.screenHeight);
				backGraphics.fillRect(GameUtil.screenWidth - fadeWidth, 0, fadeWidth, GameUtil.screenHeight);
				backGraphics.drawLine(fadeWidth - 1, 0, fadeWidth - 1, GameUtil.screenHeight);
				backGraphics.drawLine(GameUtil.screenWidth - fadeWidth, 0, GameUtil.screenWidth - fadeWidth, GameUtil.screenHeight);
				backGraphics.drawImage(guoguanImage, GameUtil.screenWidth >> 1, fadeHeight, 33);
				break;

			// Two-choice screen: one label bottom left and one bottom right. updateLogic case 15
			// maps them to masks 262144 and 524288.
			case 15 :
				backGraphics.setColor(0);
				backGraphics.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
				backGraphics.setColor(16777215);
				backGraphics.drawString("\u539f\u5730\u590d\u6d3b", 5, GameUtil.screenHeight - GameUtil.defaultFont.stringWidth("\u7530") - 10, 0);
				backGraphics.drawString("\u8fd4\u56de\u5730\u56fe", GameUtil.screenWidth - GameUtil.defaultFont.stringWidth("\u8fd4\u56de\u5730\u56fe") - 5, GameUtil.screenHeight - GameUtil.defaultFont.stringWidth("\u7530") - 10, 0);
				break;

			case 16 :
				drawStoryPage();
				break;

			default :
				break;
		}

		// Popups are drawn over every screen except loading.
		if (pendingState != 9)
			for (int idx = 0; idx < achievementPopups.size(); idx++)
				((Achievement) achievementPopups.elementAt(idx)).draw(backGraphics);

	}

	/**
	 * Types one story entry per frame into a cleared screen, so each entry replaces the last. The
	 * typing blocks the frame until the entry is done or a key interrupts it.
	 */
	private void drawStoryPage() {
		GameUtil.fillBackground(backGraphics, 0);
		switch (storyIndex) {
			case 0 :
			{
				// Entries 0 to 3 are centred-left and each sits one text line lower, so index 2
				// lands at screenHeight / 4 + 2 * (line height + 5).
				drawTextLines(wrapText(storyLines[storyIndex], GameUtil.screenWidth >> 1, backGraphics.getFont()), (GameUtil.screenWidth >> 1) - GameUtil.defaultFont.stringWidth("\u7530"), (GameUtil.screenHeight >> 2) + storyIndex * (GameUtil.defaultFont.stringWidth("\u7530") + 5));
				storyIndex++;
			}
			break;

			case 1 :
			{
				drawTextLines(wrapText(storyLines[storyIndex], GameUtil.screenWidth >> 1, backGraphics.getFont()), (GameUtil.screenWidth >> 1) - GameUtil.defaultFont.stringWidth("\u7530"), (GameUtil.screenHeight >> 2) + storyIndex * (GameUtil.defaultFont.stringWidth("\u7530") + 5));
				storyIndex++;
			}
			break;

			case 2 :
			{
				drawTextLines(wrapText(storyLines[storyIndex], GameUtil.screenWidth >> 1, backGraphics.getFont()), (GameUtil.screenWidth >> 1) - GameUtil.defaultFont.stringWidth("\u7530"), (GameUtil.screenHeight >> 2) + storyIndex * (GameUtil.defaultFont.stringWidth("\u7530") + 5));
				storyIndex++;
			}
			break;

			case 3 :
			{
				drawTextLines(wrapText(storyLines[storyIndex], GameUtil.screenWidth >> 1, backGraphics.getFont()), (GameUtil.screenWidth >> 1) - GameUtil.defaultFont.stringWidth("\u7530"), (GameUtil.screenHeight >> 2) + storyIndex * (GameUtil.defaultFont.stringWidth("\u7530") + 5));
				storyIndex++;
			}
			break;

			case 4 :
			{
				// Entries 4 to 7 all start at a quarter of the screen width and height.
				drawTextLines(wrapText(storyLines[storyIndex], GameUtil.screenWidth >> 1, backGraphics.getFont()), GameUtil.screenWidth >> 2, GameUtil.screenHeight >> 2);
				storyIndex++;
			}
			break;

			case 5 :
			{
				drawTextLines(wrapText(storyLines[storyIndex], GameUtil.screenWidth >> 1, backGraphics.getFont()), GameUtil.screenWidth >> 2, GameUtil.screenHeight >> 2);
				storyIndex++;
			}
			break;

			case 6 :
			{
				drawTextLines(wrapText(storyLines[storyIndex], GameUtil.screenWidth >> 1, backGraphics.getFont()), GameUtil.screenWidth >> 2, GameUtil.screenHeight >> 2);
				storyIndex++;
			}
			break;

			case 7 :
			{
				drawTextLines(wrapText(storyLines[storyIndex], GameUtil.screenWidth >> 1, backGraphics.getFont()), GameUtil.screenWidth >> 2, GameUtil.screenHeight >> 2);
				storyIndex++;
			}
			break;

			case 8 :
			{
				drawTextLines(wrapText(storyLines[storyIndex], GameUtil.screenWidth >> 1, backGraphics.getFont()), GameUtil.screenWidth >> 2, GameUtil.screenHeight >> 2);
				// After the last entry the story is marked as seen and the map takes over.
				// renderFrame then stops sending the player back here.
				interrupted = true;
				pendingState = 10;
			}
			break;

			default :
				break;
		}
	}

	/**
	 * Draws the achievement list. It shows four rows from
	 * achievementScroll, each a slice of a 16-row name strip, with an earned or unearned mark from
	 * the two halves of uiImages[4]. The selected row gets the animated frame.
	 */
	public void drawAchievementList() {
		backGraphics.drawImage(uiImages[0], GameUtil.screenWidth >> 1, GameUtil.screenHeight >> 1, 3);
		GameUtil.drawTile(GameUtil.screenWidth - uiImages[2].getWidth(), GameUtil.screenHeight - uiImages[2].getHeight() / 3, uiImages[2].getWidth(), uiImages[2].getHeight() / 3, 0, uiImages[2].getHeight() / 3, uiImages[2], backGraphics);
		int row = 0;

		// Rows achievementScroll to achievementScroll + 3. Row n sits n * (strip height / 16 + 2)
		// pixels below the first.
		for (int slotIdx = achievementScroll; slotIdx < achievementScroll + 4; slotIdx++) {
			GameUtil.drawTile(layout[0][0], layout[0][1] + (uiImages[1].getHeight() / 16 + 2) * row, uiImages[1].getWidth(), uiImages[1].getHeight() / 16, 0, uiImages[1].getHeight() / 16 * slotIdx, uiImages[1], backGraphics);

			if (Achievement.stageFlags[slotIdx])
				GameUtil.drawTile(layout[1][0], layout[1][1] + (uiImages[1].getHeight() / 16 + 2) * row, uiImages[4].getWidth(), uiImages[4].getHeight() >> 1, 0, 0, uiImages[4], backGraphics);
			else
				GameUtil.drawTile(layout[1][0], layout[1][1] + (uiImages[1].getHeight() / 16 + 2) * row, uiImages[4].getWidth(), uiImages[4].getHeight() >> 1, 0, uiImages[4].getHeight() >> 1, uiImages[4], backGraphics);

			if (selectedItem == slotIdx) {
				GameUtil.drawTile(layout[0][0], layout[0][1] + (uiImages[1].getHeight() / 16 + 2) * row, uiImages[3].getWidth(), uiImages[3].getHeight() / 5, 0, menuAnimFrame * (uiImages[3].getHeight() / 5), uiImages[3], backGraphics);
				menuAnimFrame++;
				if (menuAnimFrame >= 5)
					menuAnimFrame = 0;

			}

			row++;
		}

		backGraphics.setColor(16777215);
		backGraphics.setClip(layout[2][0], layout[2][1], layout[2][2], layout[2][3]);
		// Marquee: the description starts layout[2][3] pixels right of the box's left edge and
		// moves 2 pixels left per frame. With the current layout it starts at x 112.
		backGraphics.drawString(Achievement.achievementTable[selectedItem][1], layout[2][0] + layout[2][3] - scrollTick, layout[2][1] + 5, 0);
		backGraphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		scrollTick += 2;

		// Restarts the marquee once the text's right end has passed the left edge of the box.
		if (layout[2][0] + layout[2][3] - scrollTick + GameUtil.defaultFont.stringWidth(Achievement.achievementTable[selectedItem][1]) < layout[2][0])
			scrollTick = 0;

	}

	/**
	 * Dialogue for the stages that have it (1, 3 and 5). dialogueOptions rows hold (marker, text)
	 * pairs, indexed by primaryFlag for the block and secondaryFlag for the pair. Markers "back",
	 * "over" and "new" switch blocks and return to the fight; "3" and "0" choose the arrow image.
	 */
	public void drawDialogScript() {
		switch (stageIndex) {
			case 1 :
				switch (substage) {
					case 0 :
						switch (dialogState) {
							case 0 :
								// "back" in block 1 resumes fighting and queues block 2 for the
								// next dialogue.
								if (DialogueData.primaryFlag == 1 && DialogueData.dialogueOptions[stageIndex][DialogueData.primaryFlag][DialogueData.secondaryFlag].equals("back")) {
									DialogueData.secondaryFlag = 0;
									DialogueData.primaryFlag = 2;
									uiMode = 1;
									return;
								}

								// "over" in block 2 ends the duel: the boss is marked busy, the
								// player is put into state 10 with activeState 16, and block 3 is
								// queued.
								if (DialogueData.primaryFlag == 2 && DialogueData.dialogueOptions[stageIndex][DialogueData.primaryFlag][DialogueData.secondaryFlag].equals("over")) {
									uiMode = 1;
									boss.busy = true;
									player.setState((byte) 10);
									player.activeState = 16;
									DialogueData.secondaryFlag = 0;
									DialogueData.primaryFlag = 3;
									return;
								}

								// Box anchored at the bottom centre (33). The arrow is anchored at
								// its top-right (24), 2 pixels inside the top of the box.
								backGraphics.drawImage(textBoxImage, GameUtil.screenWidth >> 1, GameUtil.screenHeight, 33);
								if (DialogueData.dialogueOptions[stageIndex][DialogueData.primaryFlag][DialogueData.secondaryFlag].equals("3"))
									backGraphics.drawImage(arrowImage, GameUtil.screenWidth, GameUtil.screenHeight - textBoxImage.getHeight() + 2, 24);

								if (DialogueData.dialogueOptions[stageIndex][DialogueData.primaryFlag][DialogueData.secondaryFlag].equals("0"))
									backGraphics.drawImage(arrowImage2, GameUtil.screenWidth, GameUtil.screenHeight - textBoxImage.getHeight() + 2, 24);

								backGraphics.setColor(16777215);
								drawDialogText();
								break;

							default :
								break;
						}
						break;

					case 3 :
						switch (dialogState) {
							case 0 :
								if (DialogueData.primaryFlag == 0) {
									// During pair 6 of block 0 the boss walks right each frame.
									// Once it passes the right edge of the view it is deactivated,
									// and removeDeadSprites then drops it.
									if (DialogueData.secondaryFlag == 6 && bossActive) {
										boss.setAction((byte) 1);
										boss.facing = 0;
										boss.posX += boss.moveSpeed;
										if (boss.posX > Level.cameraX + GameUtil.screenWidth)
											boss.active = false;
									}

									// "new" resumes fighting with block 1 queued and has Level
									// release its resources.
									if (DialogueData.dialogueOptions[stageIndex][DialogueData.primaryFlag][DialogueData.secondaryFlag].equals("new")) {
										uiMode = 1;
										DialogueData.secondaryFlag = 0;
										DialogueData.primaryFlag = 1;
										Level.clearResources();
										return;
									}
								}

								backGraphics.drawImage(textBoxImage, GameUtil.screenWidth >> 1, GameUtil.screenHeight, 33);
								if (DialogueData.dialogueOptions[stageIndex][DialogueData.primaryFlag][DialogueData.secondaryFlag].equals("3"))
									backGraphics.drawImage(arrowImage, GameUtil.screenWidth, GameUtil.screenHeight - textBoxImage.getHeight() + 2, 24);

								if (DialogueData.dialogueOptions[stageIndex][DialogueData.primaryFlag][DialogueData.secondaryFlag].equals("0"))
									backGraphics.drawImage(arrowImage2, GameUtil.screenWidth, GameUtil.screenHeight - textBoxImage.getHeight() + 2, 24);

								backGraphics.setColor(16777215);
								drawDialogText();
								break;

							default :
								break;
						}
						break;

					default :
						break;
				}
				break;

			case 3 :
				switch (substage) {
					case 0 :
						switch (dialogState) {
							case 0 :
								if (DialogueData.primaryFlag == 1 && DialogueData.dialogueOptions[stageIndex][DialogueData.primaryFlag][DialogueData.secondaryFlag].equals("back")) {
									DialogueData.secondaryFlag = 0;
									DialogueData.primaryFlag = 2;
									uiMode = 1;
									return;
								}

								if (DialogueData.primaryFlag == 2 && DialogueData.dialogueOptions[stageIndex][DialogueData.primaryFlag][DialogueData.secondaryFlag].equals("over")) {
									uiMode = 1;
									boss.busy = true;
									player.setState((byte) 10);
									player.activeState = 16;
									DialogueData.secondaryFlag = 0;
									DialogueData.primaryFlag = 3;
									return;
								}

								backGraphics.drawImage(textBoxImage, GameUtil.screenWidth >> 1, GameUtil.screenHeight, 33);
								if (DialogueData.dialogueOptions[stageIndex][DialogueData.primaryFlag][DialogueData.secondaryFlag].equals("3"))
									backGraphics.drawImage(arrowImage, GameUtil.screenWidth, GameUtil.screenHeight - textBoxImage.getHeight() + 2, 24);

								if (DialogueData.dialogueOptions[stageIndex][DialogueData.primaryFlag][DialogueData.secondaryFlag].equals("0"))
									backGraphics.drawImage(arrowImage2, GameUtil.screenWidth, GameUtil.screenHeight - textBoxImage.getHeight() + 2, 24);

								backGraphics.setColor(16777215);
								drawDialogText();
								break;

							default :
								break;
						}
						break;

					case 3 :
						switch (dialogState) {
							case 0 :
								if (DialogueData.primaryFlag == 0) {
									if (DialogueData.secondaryFlag == 6 && bossActive) {
										boss.setAction((byte) 1);
										boss.facing = 0;
										boss.posX += boss.moveSpeed;
										if (boss.posX > Level.cameraX + GameUtil.screenWidth)
											boss.active = false;
									}

									if (DialogueData.dialogueOptions[stageIndex][DialogueData.primaryFlag][DialogueData.secondaryFlag].equals("new")) {
										uiMode = 1;
										DialogueData.secondaryFlag = 0;
										DialogueData.primaryFlag = 1;
										Level.clearResources();
										return;
									}
								}

								backGraphics.drawImage(textBoxImage, GameUtil.screenWidth >> 1, GameUtil.screenHeight, 33);
								if (DialogueData.dialogueOptions[stageIndex][DialogueData.primaryFlag][DialogueData.secondaryFlag].equals("3"))
									backGraphics.drawImage(arrowImage, GameUtil.screenWidth, GameUtil.screenHeight - textBoxImage.getHeight() + 2, 24);

								if (DialogueData.dialogueOptions[stageIndex][DialogueData.primaryFlag][DialogueData.secondaryFlag].equals("0"))
									backGraphics.drawImage(arrowImage2, GameUtil.screenWidth, GameUtil.screenHeight - textBoxImage.getHeight() + 2, 24);

								backGraphics.setColor(16777215);
								drawDialogText();
								break;

							default :
								break;
						}
						break;

					default :
						break;
				}
				break;

			case 5 :
				switch (substage) {
					case 0 :
						switch (dialogState) {
							case 0 :
								// Stage 5 has its own order: "new" in block 1 leads to block 2,
								// "back" in block 2 ends the duel into block 3, and "over" in
								// block 3 starts the stage-clear animation.
								if (DialogueData.primaryFlag == 1 && DialogueData.dialogueOptions[stageIndex][DialogueData.primaryFlag][DialogueData.secondaryFlag].equals("new")) {
									uiMode = 1;
									DialogueData.secondaryFlag = 0;
									DialogueData.primaryFlag = 2;
									return;
								}

								// Switches straight to state 14 with the side bars open.
								if (DialogueData.primaryFlag == 3 && DialogueData.dialogueOptions[stageIndex][DialogueData.primaryFlag][DialogueData.secondaryFlag].equals("over")) {
									pendingState = 14;
									fadeWidth = 0;
									return;
								}

								if (DialogueData.primaryFlag == 2 && DialogueData.dialogueOptions[stageIndex][DialogueData.primaryFlag][DialogueData.secondaryFlag].equals("back")) {
									uiMode = 1;
									boss.busy = true;
									player.setState((byte) 10);
									player.activeState = 16;
									DialogueData.secondaryFlag = 0;
									DialogueData.primaryFlag = 3;
									return;
								}

								// Block 3 is shown on a black screen over the fight.
								if (DialogueData.primaryFlag == 3) {
									backGraphics.setColor(0);
									backGraphics.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
								}

								backGraphics.drawImage(textBoxImage, GameUtil.screenWidth >> 1, GameUtil.screenHeight, 33);
								if (DialogueData.dialogueOptions[stageIndex][DialogueData.primaryFlag][DialogueData.secondaryFlag].equals("3"))
									backGraphics.drawImage(arrowImage, GameUtil.screenWidth, GameUtil.screenHeight - textBoxImage.getHeight() + 2, 24);

								if (DialogueData.dialogueOptions[stageIndex][DialogueData.primaryFlag][DialogueData.secondaryFlag].equals("0"))
									backGraphics.drawImage(arrowImage2, GameUtil.screenWidth, GameUtil.screenHeight - textBoxImage.getHeight() + 2, 24);

								backGraphics.setColor(16777215);
								drawDialogText();
								break;

							default :
								break;
						}
						break;

					default :
						break;
				}
				break;

			default :
				break;
		}
	}

	/**
	 * Draws the text half of the current pair, wrapped to 150 pixels. The clip starts at y 239 and
	 * is three lines tall, so later lines are cut off.
	 */
	public void drawDialogText() {
		backGraphics.setClip(9, layoutY[0], 151, 3 * backGraphics.getFont().stringWidth("\u7530") + 6);
		// secondaryFlag points at the marker and + 1 at its text, which is why tickDialogTimer
		// steps by 2.
		String[] ss = GameUtil.wrapLines(DialogueData.dialogueOptions[stageIndex][DialogueData.primaryFlag][DialogueData.secondaryFlag + 1], GameUtil.defaultFont, 150);
		for (int idx = 0; idx < ss.length; idx++)
			backGraphics.drawString(ss[idx], 10, 240 + idx * backGraphics.getFont().stringWidth("\u7530") + 2 * idx, 0);

		backGraphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
	}

	/**
	 * Rewards for the stage just cleared: it unlocks the next map stage plus stage-specific player
	 * upgrades and achievements, then returns to the map through resetGameState.
	 */
	public void applyProgress() {
		switch (stageIndex) {
			case 0 :
				// unlockAchievement only marks it pending. The popup appears when the map's update
				// finds stageFlags and bossFlags both set.
				if (!Achievement.stageFlags[4])
					unlockAchievement(4);

				if (Player2.currentControlMode == 1)
					Player2.currentControlMode = 2;

				// Raises maxEnergy to at least 150 without lowering a larger value.
				if (Player2.maxEnergy <= 150)
					Player2.maxEnergy = 150;

				if (!Player2.needsRefresh)
					Player2.needsRefresh = true;

				if (!unlocked[1])
					unlocked[1] = true;

				break;

			// grantAchievement shows the popup at once, unlike the pending unlocks used for stages
			// 0 and 3.
			case 1 :
				unlocked[2] = true;
				Player2.currentControlMode = 3;

				if (!Achievement.stageFlags[7])
					grantAchievement(7);

				break;

			case 2 :
				if (!unlocked[3])
					unlocked[3] = true;

				break;

			case 3 :
				if (!unlocked[4])
					unlocked[4] = true;

				if (!Achievement.stageFlags[8])
					grantAchievement(8);

				break;

			case 4 :
				if (!unlocked[5])
					unlocked[5] = true;

				break;

			default :
				break;
		}

		// Runs for every stage, including 5, which unlocks nothing.
		resetGameState();
	}

	/**
	 * Returns to the map as if leaving the battle (mode 1), so camera and counters reset. The
	 * player object is kept, with full health, zero energy, energyCells 1 and timer 320 *
	 * scaleFactor.
	 */
	public void resetGameState() {
		changeScene((byte) 10, (byte) 1);
		Player2.boosting = false;
		Player2.chargeTimer = 320 * Player2.waveEnabled;
		Player2.energyCells = 1;
		Player2.health = player.maxHealth;
		Player2.energyByte = 0;
		player.setState((byte) 0);
		bossActive = false;
		DialogueData.secondaryFlag = 0;
		DialogueData.primaryFlag = 0;
		fadeWidth = 0;
		fadeHeight = 0;
		fadeTimer = 0;
	}

	/**
	 * Advances the dialogue by one (marker, text) pair every 33 frames, about two seconds, for the
	 * same stage and section pairs that drawDialogScript handles.
	 */
	public void tickDialogTimer() {
		switch (stageIndex) {
			case 1 :
				switch (substage) {
					case 0 :
						switch (dialogState) {
							case 0 :
								scriptTimer++;
								// The counter reaches 33 before resetting, so the 33rd call
								// advances the line.
								if (scriptTimer > 32) {
									scriptTimer = 0;
									DialogueData.secondaryFlag += 2;
								}
								break;

							default :
								break;
						}
						break;

					case 3 :
						switch (dialogState) {
							case 0 :
								scriptTimer++;
								if (scriptTimer > 32) {
									scriptTimer = 0;
									DialogueData.secondaryFlag += 2;
								}
								break;

							default :
								break;
						}
						break;

					default :
						break;
				}
				break;

			case 3 :
				switch (substage) {
					case 0 :
						switch (dialogState) {
							case 0 :
								scriptTimer++;
								if (scriptTimer > 32) {
									scriptTimer = 0;
									DialogueData.secondaryFlag += 2;
								}
								break;

							default :
								break;
						}
						break;

					case 3 :
						switch (dialogState) {
							case 0 :
								scriptTimer++;
								if (scriptTimer > 32) {
									scriptTimer = 0;
									DialogueData.secondaryFlag += 2;
								}
								break;

							default :
								break;
						}
						break;

					default :
						break;
				}
				break;

			case 5 :
				switch (substage) {
					case 0 :
						switch (dialogState) {
							case 0 :
								scriptTimer++;
								if (scriptTimer > 32) {
									scriptTimer = 0;
									DialogueData.secondaryFlag += 2;
								}
								break;

							default :
								break;
						}
						break;

					default :
						break;
				}
				break;

			default :
				break;
		}
	}

	/**
	 * Stage map with uiImages from loadMapAssets: background, world map, the selected stage's name
	 * row, the animated pointer, one marker per stage, the stage preview, and the bottom strip
	 * ends.
	 */
	public void drawStageMap() {
		backGraphics.drawImage(uiImages[0], GameUtil.screenWidth >> 1, GameUtil.screenHeight >> 1, 3);
		backGraphics.drawImage(uiImages[2], GameUtil.screenWidth >> 1, GameUtil.screenHeight >> 1, 3);
		// Name strip with six rows; row stageIndex is shown, centred just below the middle of the
		// map.
		GameUtil.drawTile(GameUtil.screenWidth - uiImages[5].getWidth() >> 1, (GameUtil.screenHeight + uiImages[2].getHeight() >> 1) - (uiImages[5].getHeight() >> 3), uiImages[5].getWidth(), uiImages[5].getHeight() / 6, 0, uiImages[5].getHeight() / 6 * stageIndex, uiImages[5], backGraphics);
		backGraphics.drawImage(uiImages[1], 0, uiImages[1].getHeight() >> 1, 0);
		// The pointer has four frames across the image, and each frame lasts four calls.
		GameUtil.drawTile(heroPositions[stageIndex][0] - 2, heroPositions[stageIndex][1] - uiImages[4].getHeight(), uiImages[4].getWidth() >> 2, uiImages[4].getHeight(), (uiImages[4].getWidth() >> 2) * heroFrame, 0, uiImages[4], backGraphics);
		heroFrameTick++;
		if (heroFrameTick > 3) {
			heroFrame++;
			heroFrameTick = 0;
		}

		if (heroFrame > 3)
			heroFrame = 0;

		// The marker image has three columns: the selected stage uses the first, unlocked stages
		// the second, and locked stages the third.
		for (int idx = 0; idx < heroPositions.length; idx++) {
			if (idx == stageIndex)
				GameUtil.drawTile(heroPositions[idx][0], heroPositions[idx][1], uiImages[8].getWidth() / 3, uiImages[8].getHeight(), 0, 0, uiImages[8], backGraphics);
			else if (unlocked[idx])
				GameUtil.drawTile(heroPositions[idx][0], heroPositions[idx][1], uiImages[8].getWidth() / 3, uiImages[8].getHeight(), uiImages[8].getWidth() / 3, 0, uiImages[8], backGraphics);
			else
				GameUtil.drawTile(heroPositions[idx][0], heroPositions[idx][1], uiImages[8].getWidth() / 3, uiImages[8].getHeight(), uiImages[8].getWidth() / 3 * 2, 0, uiImages[8], backGraphics);
		}

		// The preview grid is 2 columns by 3 rows, at column stageIndex % 2 and row stageIndex /
		// 2. Stage 4 is mirrored and right-anchored (24), so it extends left of its marker; the
		// others start 2 pixels right of theirs.
		if (stageIndex == 4)
			backGraphics.drawRegion(uiImages[6], stageIndex % 2 * (uiImages[6].getWidth() >> 1), stageIndex / 2 * (uiImages[6].getHeight() / 3), uiImages[6].getWidth() >> 1, uiImages[6].getHeight() / 3, 2, heroPositions[stageIndex][0] + uiImages[8].getWidth() / 3 - 10, heroPositions[stageIndex][1] - uiImages[6].getHeight() / 6, 24);
		else
			GameUtil.drawTile(heroPositions[stageIndex][0] + uiImages[8].getWidth() / 3 + 2, heroPositions[stageIndex][1] - uiImages[6].getHeight() / 6, uiImages[6].getWidth() >> 1, uiImages[6].getHeight() / 3, stageIndex % 2 * (uiImages[6].getWidth() >> 1), stageIndex / 2 * (uiImages[6].getHeight() / 3), uiImages[6], backGraphics);

		// Top row of the three-row strip at the bottom left, bottom row at the bottom right.
		GameUtil.drawTile(0, GameUtil.screenHeight - uiImages[7].getHeight() / 3, uiImages[7].getWidth(), uiImages[7].getHeight() / 3, 0, 0, uiImages[7], backGraphics);
		GameUtil.drawTile(GameUtil.screenWidth - uiImages[7].getWidth(), GameUtil.screenHeight - uiImages[7].getHeight() / 3, uiImages[7].getWidth(), uiImages[7].getHeight() / 3, 0, uiImages[7].getHeight() / 3 * 2, uiImages[7], backGraphics);
	}

	/**
	 * Title screen. The selected choice is one quarter of the option strip, and the two arrows are
	 * the same image, the left one mirrored.
	 */
	private void drawTitleMenu() {
		backGraphics.drawImage(uiImages[0], GameUtil.screenWidth >> 1, GameUtil.screenHeight >> 1, 3);
		// Arrows slide back towards their rest positions after a key press
		if (heroX < leftLimit)
			heroX += 5;

		if (bgX > rightLimit)
			bgX -= 5;

		// Option strip row menuPhase; each row is a quarter of the image high.
		GameUtil.drawTile(GameUtil.screenWidth - uiImages[1].getWidth() >> 1, GameUtil.screenHeight - (uiImages[1].getHeight() >> 1), uiImages[1].getWidth(), uiImages[1].getHeight() >> 2, 0, (uiImages[1].getHeight() >> 2) * menuPhase, uiImages[1], backGraphics);
		backGraphics.drawImage(uiImages[2], bgX, GameUtil.screenHeight - (uiImages[1].getHeight() >> 1) + (uiImages[1].getHeight() >> 3), 3);
		backGraphics.drawRegion(uiImages[2], 0, 0, uiImages[2].getWidth(), uiImages[2].getHeight(), 2, heroX, GameUtil.screenHeight - (uiImages[1].getHeight() >> 1) + (uiImages[1].getHeight() >> 3), 3);
	}

	/**
	 * Draws the battle from back to front: level, sprites, HUD and bottom corners. The curtain is
	 * drawn last so that it covers everything.
	 */
	private void drawGameScene() {
		stageMap.drawLevel(backGraphics);

		// Only a boss spawned with introMode 1 ends the stage through its own health.
		if (bossActive && boss.introMode == 1 && bossActive && boss.health <= 0)
			stageOver = true;

		if (Player2.health <= 0)
			stageOver = true;

		// While the stage is over every frame is slowed by 150 ms.
		if (stageOver)
			sleepMillis(150L);

		drawSprites();
		backGraphics.drawImage(playerFace, hudPos[0][0], hudPos[0][1], 0);

		// Boost meter: the face overlay is revealed from the bottom in proportion to chargeTimer,
		// in fixed point times 1000. For example, a 40-pixel image, chargeMaxTime 320 and
		// chargeTimer 160 give part2 = 125, which shows the bottom 20 pixels.
		if (Player2.boosting) {
			int part1 = playerFace1.getHeight() * 1000;
			int part2 = part1 / Player2.chargeMaxTime;
			int height = playerFace1.getHeight();
			// part3 is the top of the revealed part, and the source row is the same, so the
			// overlay lines up with the face beneath.
			int part3 = height - part2 * Player2.chargeTimer / 1000;
			int width = playerFace1.getWidth();
			int part4 = part2 * Player2.chargeTimer / 1000;
			int height1 = playerFace1.getHeight();
			GameUtil.drawTile(0, part3, width, part4, 0, height1 - part2 * Player2.chargeTimer / 1000, playerFace1, backGraphics);
		}

		// Bars and cells come after the faces so they are drawn on top.
		drawHpBars();
		drawEnergyCells();
		backGraphics.drawRegion(menuImage, 0, 0, menuImage.getWidth(), menuImage.getHeight() >> 1, 0, 0, GameUtil.screenHeight - (menuImage.getHeight() >> 1), 0);
		backGraphics.drawRegion(menuImage, 0, menuImage.getHeight() >> 1, menuImage.getWidth(), menuImage.getHeight() >> 1, 0, GameUtil.screenWidth - menuImage.getWidth(), GameUtil.screenHeight - (menuImage.getHeight() >> 1), 0);
		// The curtain covers the HUD too.
		drawCurtain(backGraphics);
	}

	/**
	 * Draws the player's health and energy bars, and the bar of any enemy or boss marked for
	 * display. Widths scale by the ratio current / max through a 10000 multiplier, so the integer
	 * division keeps precision.
	 */
	public void drawHpBars() {
		backGraphics.setColor(16750848);
		// For example, bar width 104, maxEnergy 150 and health 75 give 104 * 10000 / 150 = 6933,
		// then * 75 / 10000 = 51 pixels, about half.
		backGraphics.fillRect(hudPos[1][0], hudPos[1][1], barSizes[0][0] * 10000 / Player2.maxEnergy * Player2.health / 10000, barSizes[0][1]);
		backGraphics.fillRect(hudPos[2][0], hudPos[2][1], barSizes[1][0] * 10000 / Player2.energyLimitByte * Player2.energyByte / 10000, barSizes[1][1]);

		for (int idx = 0; idx < enemySprites.size(); idx++) {
			// Every cooling-down enemy draws into the same HUD slot, so the last one in the list
			// is the one seen.
			if (((Enemy) enemySprites.elementAt(idx)).isCoolingDown) {
				backGraphics.drawImage(hpBarImages[((Enemy) enemySprites.elementAt(idx)).enemyType], hudPos[4][0], hudPos[4][1], 0);
				backGraphics.setColor(16777215);
				backGraphics.drawRect(hudPos[4][0], hudPos[4][1], hpBarImages[0].getWidth(), hpBarImages[0].getHeight());
				backGraphics.setColor(16750848);
				backGraphics.fillRect(hudPos[4][0] + hpBarImages[0].getWidth(), hudPos[4][1], barSizes[2][0] * 10000 / ((Enemy) enemySprites.elementAt(idx)).maxHealth * ((Enemy) enemySprites.elementAt(idx)).health / 10000, barSizes[2][1]);
				backGraphics.setColor(16777215);
				backGraphics.drawRect(hudPos[4][0] + hpBarImages[0].getWidth(), hudPos[4][1], barSizes[2][0], barSizes[2][1]);
			}
		}

		// Bosses use face slices 3 to 5, by aiMode.
		if (bossActive && boss.attacking) {
			backGraphics.drawImage(hpBarImages[boss.aiMode + 3], hudPos[4][0], hudPos[4][1], 0);
			backGraphics.drawRect(hudPos[4][0], hudPos[4][1], hpBarImages[0].getWidth(), hpBarImages[0].getHeight());
			backGraphics.setColor(16750848);
			backGraphics.fillRect(hudPos[4][0] + hpBarImages[0].getWidth(), hudPos[4][1], barSizes[2][0] * 10000 / boss.maxHealth * boss.health / 10000, barSizes[2][1]);
			backGraphics.setColor(16777215);
			backGraphics.drawRect(hudPos[4][0] + hpBarImages[0].getWidth(), hudPos[4][1], barSizes[2][0], barSizes[2][1]);
		}
	}

	/**
	 * Energy cells. bgTick counts down from 2 and advances the shared animation frame every third
	 * call.
	 */
	public void drawEnergyCells() {
		bgTick--;
		// After three calls the counter drops below zero; the frame then advances and wraps after
		// frame 2.
		if (bgTick < 0) {
			bgFrame++;
			bgTick = 2;
			if (bgFrame > 2)
				bgFrame = 0;
		}

		// Under 5 energyCells draws one maxImage icon per cell, 1 pixel apart. Five or more draws
		// the single maxImage2 strip instead.
		if (Player2.energyCells < 5)
			for (int idx = 0; idx < Player2.energyCells; idx++)
				backGraphics.drawRegion(maxImage, 0, bgFrame * maxImage.getHeight() / 3, maxImage.getWidth(), maxImage.getHeight() / 3, 0, hudPos[3][0] + idx * maxImage.getWidth() + idx, hudPos[3][1], 0);
		else
			GameUtil.drawTile(hudPos[3][0] - 1, hudPos[3][1] - 1, maxImage2.getWidth(), maxImage2.getHeight() / 3, 0, bgFrame * maxImage2.getHeight() / 3, maxImage2, backGraphics);
	}

	/**
	 * Three passes: first the depth-sorted drawables near the view, then actors kept out of
	 * drawables, then effects in states 0 to 3. Later passes are drawn over the earlier ones.
	 */
	private void drawSprites() {
		sortSprites();

		// Only active sprites that Level reports near the screen, judged by posX, are drawn in
		// this pass.
		for (int idx = 0; idx < drawables.size(); idx++) {
			if (((Entity) drawables.elementAt(idx)).active && Level.isOnScreenLoose(((Entity) drawables.elementAt(idx)).posX))
				((Entity) drawables.elementAt(idx)).render(backGraphics);
		}

		// Actors excluded by isSortedActor are drawn here, above the sorted sprites.
		for (int idx = 0; idx < actorSprites.size(); idx++) {
			if (!isSortedActor((Actor) actorSprites.elementAt(idx)) && isActorActive(idx))
				((Actor) actorSprites.elementAt(idx)).render(backGraphics);
		}

		// Effects whose state is 0 to 3 are drawn here, over both earlier passes.
		for (int idx = 0; idx < effectSprites.size(); idx++) {
			if (!isSortedEffect(idx) && isEffectActive(idx))
				((Effect) effectSprites.elementAt(idx)).render(backGraphics);
		}

	}

	// Bubble sort by vertical position so lower sprites are drawn on top
	public void sortSprites() {
		// Swaps only when one sprite is strictly lower than the next, so sprites with equal posY
		// keep their order. The cost grows with the square of the list size every frame.
		for (int idx = 0; idx < drawables.size() - 1; idx++) {
			for (int idx2 = 0; idx2 < drawables.size() - idx - 1; idx2++) {
				sortA = (Entity) drawables.elementAt(idx2);
				sortB = (Entity) drawables.elementAt(idx2 + 1);
				if (sortA.posY > sortB.posY) {
					drawables.setElementAt(sortB, idx2);
					drawables.setElementAt(sortA, idx2 + 1);
				}
			}
		}
	}

	private boolean isActorActive(int index) {
		return ((Actor) actorSprites.elementAt(index)).active;
	}

	private boolean isEffectActive(int index) {
		return ((Effect) effectSprites.elementAt(index)).active;
	}

	/**
	 * Types 9 to 20 are not sorted: addActor keeps them out of drawables and drawSprites
	 * draws them in a later pass. Every other type joins the sort.
	 */
	public static boolean isSortedActor(Actor actor) {
		if (actor.kind != 9 && actor.kind != 20 && actor.kind != 11 && actor.kind != 12 && actor.kind != 13 && actor.kind != 14 && actor.kind != 15 && actor.kind != 16 && actor.kind != 17 && actor.kind != 18 && actor.kind != 19 && actor.kind != 10)
			return true;

		return false;
	}

	/**
	 * True for any state except 0 to 3; those four are drawn by the third pass of drawSprites.
	 */
	private boolean isSortedEffect(int index) {
		if (((Effect) effectSprites.elementAt(index)).state != 1 && ((Effect) effectSprites.elementAt(index)).state != 2 && ((Effect) effectSprites.elementAt(index)).state != 3 && ((Effect) effectSprites.elementAt(index)).state != 0)
			return true;

		return false;
	}

	/**
	 * The role lists are pruned separately from drawables, so a dead sprite leaves each list on
	 * its own pass.
	 */
	public static void removeDeadActors() {
		for (int idx = 0; idx < actorSprites.size(); idx++) {
			if (!((Actor) actorSprites.elementAt(idx)).active)
				actorSprites.removeElementAt(idx);
		}

	}

	public static void removeDeadEffects() {
		for (int idx = 0; idx < effectSprites.size(); idx++) {
			if (!((Effect) effectSprites.elementAt(idx)).active)
				effectSprites.removeElementAt(idx);
		}

	}

	private void removeDeadEnemies() {
		for (int idx = 0; idx < enemySprites.size(); idx++) {
			if (!((Enemy) enemySprites.elementAt(idx)).active)
				enemySprites.removeElementAt(idx);
		}

	}

	/**
	 * Prunes inactive sprites from drawables and from each role list. Runs after each battle
	 * update, after each stage-clear frame, and when leaving the map.
	 */
	private void removeDeadSprites() {
		for (int idx = 0; idx < drawables.size(); idx++) {
			if (!((Entity) drawables.elementAt(idx)).active)
				drawables.removeElementAt(idx);
		}

		removeDeadActors();
		removeDeadEnemies();
		removeDeadEffects();

		// When the boss dies its image is released. Setting bossActive false also ends its ticks,
		// its HUD bar and the script's wait for it.
		if (bossActive && !boss.active) {
			boss = null;
			bossActive = false;
			for (int idx = 0; idx < bossImages.length; idx++)
				bossImages[idx] = null;
		}

		runGcPolicy(1);

	}

	/**
	 * Mode 0 triggers a collection at most every 30 seconds, timed from its first call.
	 */
	private void runGcPolicy(int mode) {
		switch (mode) {
			case 0 :
				if (!timerStarted) {
					lastGcTime = System.currentTimeMillis();
					timerStarted = true;
				}

				if (timerStarted) {
					nowTime = System.currentTimeMillis();
					if (nowTime - lastGcTime > 30000L) {
						System.gc();
						lastGcTime = System.currentTimeMillis();
					}
				}
				break;

			case 1 :
				if (Runtime.getRuntime().freeMemory() < 0L * Runtime.getRuntime().totalMemory())
					System.gc();

				break;

			default :
				break;
		}
	}

	/**
	 * True only when all six stages are unlocked and achievement 9 is earned.
	 */
	public boolean allStagesCleared() {
		for (int idx = 0; idx < unlocked.length; idx++) {
			if (!unlocked[idx] || !Achievement.stageFlags[9])
				return false;
		}

		return true;
	}

	/**
	 * Closes two black bars with white edges by 5 pixels per frame until they meet in the middle.
	 * It then plays the stageVariant cue, so the section change happens while the screen is
	 * covered, and reopens them. With screenHeight 320 the closing takes 32 frames.
	 */
	public void drawCurtain(Graphics graphics) {
		if (curtainOn) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameUtil.screenWidth, curtainHeight);
			graphics.setColor(16777215);
			graphics.drawLine(0, curtainHeight, GameUtil.screenWidth, curtainHeight);
			graphics.drawLine(0, GameUtil.screenHeight - curtainHeight, GameUtil.screenWidth, GameUtil.screenHeight - curtainHeight);
			graphics.setColor(0);
			graphics.fillRect(0, GameUtil.screenHeight - curtainHeight + 1, GameUtil.screenWidth, GameUtil.screenHeight - curtainHeight + 1);
			if (!curtainOpening) {
				curtainHeight += 5;
				if (curtainHeight >= GameUtil.screenHeight >> 1) {
					curtainOpening = true;
					// playCue is called once per curtain, at the moment it is fully closed.
					playCue(stageVariant);
				}
			} else {
				curtainHeight -= 5;
				if (curtainHeight <= 0) {
					curtainOn = false;
					curtainOpening = false;
				}
			}
		}
	}

	/**
	 * Plays the section and level mode that the chosen cue row names, inside the current cueGroup.
	 */
	public void playCue(int cue) {
		playScript(cueTable[stageIndex][cueGroup][cue][1], cueTable[stageIndex][cueGroup][cue][2]);
	}

	/**
	 * Per-frame logic for the active screen, followed by the popup timers. Most handlers end with
	 * clearKeys, so each press acts once and cannot carry over into the next screen.
	 */
	public void updateLogic() {
		switch (pendingState) {
			// Title menu.
			case 0 :
				updateTitleMenu();
				clearKeys();
				break;

			case 1 :
				switch (uiMode) {
					case 1 :
						if (!curtainOn)
							updateStageLogic();

						break;

					case 2 :
						if (!curtainOn)
							tickDialogTimer();

						clearKeys();
						break;

					default :
						break;
				}
				// Dead sprites are pruned after every battle frame, dialogue frames included.
				removeDeadSprites();
				break;

			// Settings: keys 3 and 4 both toggle the sound flag; select or key 6 applies it by
			// starting or stopping the music; key 7 goes back to the title or the pause menu.
			case 2 :
				if (isKeyJustPressed(8192))
					if (soundOn)
						soundOn = false;
					else
						soundOn = true;

				if (isKeyJustPressed(16384))
					if (soundOn)
						soundOn = false;
					else
						soundOn = true;

				// Turning sound off also drops the player, so the next time it is turned on a new
				// MidiPlayer is created.
				if (isKeyJustPressed(32768) || isKeyJustPressed(262144))
					if (soundOn)
						if (music == null) {
							music = new MidiPlayer("/music.mid", -1);
							MidiPlayer.musicEnabled = true;
							music.play();
						} else {
							MidiPlayer.musicEnabled = true;
							music.play();
						}
					else if (music != null) {
						music.stop();
						MidiPlayer.musicEnabled = false;
						music = null;
					}

				if (isKeyJustPressed(524288))
					if (openedFromTitle) {
						changeScene((byte) 0, (byte) 2);
					} else {
						changeScene((byte) 11, (byte) 2);
					}

				clearKeys();
				break;

			case 3 :
				if (isKeyJustPressed(524288))
					if (openedFromTitle) {
						changeScene((byte) 0, (byte) 3);
					} else {
						changeScene((byte) 11, (byte) 3);
					}

				// Help scrolling uses held keys. Mask 4096 moves the text up only while its
				// bottom, the 14 lines with 1-pixel gaps, is still below the visible area; mask
				// 2048 moves it down and stops at y 5.
				if (isKeyHeld(4096)) {
					if (helpY + GameUtil.defaultFont.stringWidth("\u54c8") * 14 + 14 >= GameUtil.screenHeight - uiImages[1].getHeight())
						helpY -= 5;
				} else if (isKeyHeld(2048)) {
					helpY += 5;
					if (helpY >= 5)
						helpY = 5;

				}
				break;

			// Exit, reached after the title saved state.
			case 5 :
				exitRequested = true;
				break;

			// Shop. The demo runs only while both actors exist.
			case 7 :
				handleShopInput();

				if (heroActor != null && rivalActor != null)
					updateShopDemo();

				break;

			// Stage map. After the input, every pending achievement is checked, so popups owed
			// from battle or applyProgress appear here.
			case 10 :
				updateStageMap();
				clearKeys();
				// A pending flag is stageFlags and bossFlags both true. grantAchievement clears
				// bossFlags, so each popup shows only once.
				if (Achievement.bossFlags[4] && Achievement.stageFlags[4])
					grantAchievement(4);

				// Achievement 15 needs achievements 0 to 14 all earned.
				if (!Achievement.stageFlags[15] && allAchievementsUnlocked())
					unlockAchievement(15);

				if (Achievement.bossFlags[15] && Achievement.stageFlags[15])
					grantAchievement(15);

				if (!Achievement.stageFlags[13] && !Achievement.soundOn)
					unlockAchievement(13);

				if (Achievement.bossFlags[13] && Achievement.stageFlags[13])
					grantAchievement(13);

				if (!Achievement.stageFlags[3] && allStagesCleared())
					unlockAchievement(3);

				if (Achievement.bossFlags[3] && Achievement.stageFlags[3])
					grantAchievement(3);

				break;

			// Pause menu. Confirm is the fire key or '5'; up is key code 1 or '2'; down is key
			// code 2 or '8'. The six choices are shop, resume, map, help, settings and title.
			case 11 :
				if (isKeyJustPressed(64) || isKeyJustPressed(32768))
					switch (menuSelection) {
						case 0 :
							changeScene((byte) 7, (byte) 11);
							break;

						case 1 :
							// Resuming sets the state directly, so nothing is freed or reloaded.
							pendingState = 1;
							break;

						case 2 :
							changeScene((byte) 10, (byte) 11);
							break;

						case 3 :
							openedFromTitle = false;
							changeScene((byte) 3, (byte) 11);
							break;

						case 4 :
							openedFromTitle = false;
							changeScene((byte) 2, (byte) 11);
							break;

						case 5 :
							changeScene((byte) 0, (byte) 11);
							break;

						default :
							break;
					}

				// No wrap-around: the selection stops at 0 and at 5.
				if (isKeyJustPressed(2048) || isKeyJustPressed(8))
					if (--menuSelection < 0)
						menuSelection = 0;

				if (isKeyJustPressed(4096) || isKeyJustPressed(512))
					if (++menuSelection > 5)
						menuSelection = 5;

				clearKeys();
				break;

			case 12 :
				updateAchievementList();
				clearKeys();
				break;

			// Stage-clear animation: the side bars close 10 pixels per frame, then the clear image
			// drops 10 pixels per frame, then it holds for 32 frames. With a 240 by 320 screen
			// that is 12 + 16 + 32 frames.
			case 14 :
				fadeWidth += 10;

				if (fadeWidth >= GameUtil.screenWidth >> 1) {
					fadeWidth = GameUtil.screenWidth >> 1;
					fadeHeight += 10;
					if (fadeHeight >= GameUtil.screenHeight >> 1) {
						fadeHeight = GameUtil.screenHeight >> 1;
						fadeTimer++;
						// applyProgress moves to the map, which also ends this state.
						if (fadeTimer >= 32) {
							applyProgress();
							Player2.timerRunning = false;
							Player2.clearEffects();
							Player2.currentCombo = 0;
							Player2.displayTicks = 32;
						}
					}
				}

				clearKeys();
				removeDeadSprites();
				break;

			// Key 6 refills health and resumes the fight; key 7 returns to the map through
			// resetGameState.
			case 15 :
				if (isKeyJustPressed(262144)) {
					Player2.health = Player2.maxEnergy;
					pendingState = 1;
				}

				if (isKeyJustPressed(524288))
					resetGameState();

				clearKeys();
				break;

			default :
				break;
		}

		// Popups advance on every screen, and any that stop being visible are removed.
		for (int idx = 0; idx < achievementPopups.size(); idx++) {
			((Achievement) achievementPopups.elementAt(idx)).updateScroll();
			if (!((Achievement) achievementPopups.elementAt(idx)).visible)
				achievementPopups.removeElementAt(idx);
		}

	}

	/**
	 * Scripted demo of the selected shop item. Each case waits for animations to finish, then
	 * moves the actors to their next state. Slots 3 to 5 have no demo.
	 */
	public void updateShopDemo() {
		switch (skillSlot) {
			case 0 :
				if (HeroActor.state == 0 && heroActor.animator.isDone())
					heroActor.setState((byte) 20);

				break;

			case 1 :
				// Keeps the hero at mid-screen for the whole slot-1 demo.
				HeroActor.posX = GameUtil.screenWidth >> 1;

				if (HeroActor.state == 0 && heroActor.animator.isDone())
					heroActor.setState((byte) 11);

				break;

			// The rival plays 14 then 15. The hero then plays 17, and on its frame 3 the rival
			// switches to 2; both return to 0 when their animations end. Slot 6 repeats the same
			// sequence.
			case 2 :
				if (rivalActor.state == 0 && rivalActor.animator.isDone())
					rivalActor.setState((byte) 14);

				if (rivalActor.state == 14 && rivalActor.animator.isDone())
					rivalActor.setState((byte) 15);

				if (rivalActor.state == 15)
					heroActor.setState((byte) 17);

				if (HeroActor.state == 17) {
					if (heroActor.animator.frame == 3)
						rivalActor.setState((byte) 2);

					if (heroActor.animator.isDone())
						heroActor.setState((byte) 0);

				}

				if (rivalActor.state == 2 && rivalActor.animator.isDone())
					rivalActor.setState((byte) 0);

				break;

			case 6 :
				if (rivalActor.state == 0 && rivalActor.animator.isDone())
					rivalActor.setState((byte) 14);

				if (rivalActor.state == 14 && rivalActor.animator.isDone())
					rivalActor.setState((byte) 15);

				if (rivalActor.state == 15)
					heroActor.setState((byte) 17);

				if (HeroActor.state == 17) {
					if (heroActor.animator.frame == 3)
						rivalActor.setState((byte) 2);

					if (heroActor.animator.isDone())
						heroActor.setState((byte) 0);

				}

				if (rivalActor.state == 2 && rivalActor.animator.isDone())
					rivalActor.setState((byte) 0);

				break;

			default :
				break;
		}
	}

	/**
	 * True while no Input flag is set. It is tested before the flag is written, so only the very
	 * first purchase sees it true.
	 */
	public boolean noShopItemOwned() {
		for (int idx = 0; idx < Input.flags.length; idx++) {
			if (Input.flags[idx])
				return false;
		}

		return true;
	}

	/**
	 * Shop input. Confirm sets Input.flags for the selected slot. noShopItemOwned is true only
	 * while no flag is set, so achievement 14 is granted by a confirm that arrives then. Slot 3
	 * also grants 11 the first time, and slot 6 needs slot 2's flag first.
	 */
	public void handleShopInput() {
		if (isKeyJustPressed(32768) || isKeyJustPressed(262144)) {
			switch (skillSlot) {
				case 0 :
					if (noShopItemOwned())
						grantAchievement(14);

					Input.flags[0] = true;
					break;

				case 1 :
					if (noShopItemOwned())
						grantAchievement(14);

					Input.flags[1] = true;
					break;

				case 2 :
					if (noShopItemOwned())
						grantAchievement(14);

					Input.flags[2] = true;
					break;

				case 3 :
					if (noShopItemOwned())
						grantAchievement(14);

					// The inner test always passes right after the assignment, so achievement 11
					// is granted exactly when slot 3 is first bought.
					if (!Input.flags[3]) {
						Input.flags[3] = true;

						if (Input.flags[3])
							grantAchievement(11);

					}
					break;

				case 4 :
					if (noShopItemOwned())
						grantAchievement(14);

					Input.flags[4] = true;
					break;

				case 5 :
					if (noShopItemOwned())
						grantAchievement(14);

					Input.flags[5] = true;
					break;

				case 6 :
					if (Input.flags[2]) {
						if (noShopItemOwned())
							grantAchievement(14);

						Input.flags[6] = true;
					}
					break;

				default :
					break;
			}
			// Runs after any confirm, even when slot 6 was refused.
			Input.refresh();
		}

		if (isKeyJustPressed(524288)) {
			skillSlot = 0;
			changeScene((byte) 11, (byte) 7);
		}

		// Moving to another slot resets both actors and the hero's x so the next demo starts
		// fresh. Going down from slot 3 with scroll 0 gives slot 4 and scroll 1, so the window
		// becomes rows 1 to 4.
		if (isKeyJustPressed(4096)) {
			heroActor.setState((byte) 0);
			rivalActor.setState((byte) 0);
			HeroActor.posX = actorPos[0][0];
			skillSlot++;
			if (skillSlot > 6)
				skillSlot = 6;

			if (skillScroll + 4 == skillSlot)
				skillScroll++;

		}

		// Moving up shifts the window once the selection reaches its top row: with scroll 1, going
		// up to slot 1 sets scroll to 0.
		if (isKeyJustPressed(2048)) {
			heroActor.setState((byte) 0);
			rivalActor.setState((byte) 0);
			HeroActor.posX = actorPos[0][0];
			skillSlot--;
			if (skillSlot < 0)
				skillSlot = 0;

			if (skillScroll == skillSlot) {
				skillScroll--;
				if (skillScroll < 0)
					skillScroll = 0;

			}
		}
	}

	/**
	 * Achievement list: key 7 returns to the map; mask 4096 and mask 2048 move the selection
	 * through the 16 entries with a four-row window. Each move restarts the marquee.
	 */
	public void updateAchievementList() {
		if (isKeyJustPressed(524288))
			changeScene((byte) 10, (byte) 12);

		if (isKeyJustPressed(4096)) {
			scrollTick = 0;
			selectedItem++;

			if (selectedItem > 15)
				selectedItem = 15;

			// Going down from row 3 with scroll 0 gives row 4 and scroll 1.
			if (achievementScroll + 4 == selectedItem)
				achievementScroll++;

		}

		if (isKeyJustPressed(2048)) {
			scrollTick = 0;
			selectedItem--;

			if (selectedItem < 0)
				selectedItem = 0;

			// The window moves up when the selection reaches its top row, in the same way as the
			// shop.
			if (achievementScroll == selectedItem) {
				achievementScroll--;

				if (achievementScroll < 0)
					achievementScroll = 0;

			}
		}
	}

	/**
	 * Marks an achievement as earned with its popup still owed. The matching check in updateLogic
	 * or updateStageLogic then calls grantAchievement.
	 */
	public static void unlockAchievement(int index) {
		Achievement.stageFlags[index] = true;
		Achievement.bossFlags[index] = Achievement.stageFlags[index];
	}

	/**
	 * Tests achievements 0 to 14, excluding 15, the one it gates.
	 */
	public boolean allAchievementsUnlocked() {
		return Achievement.stageFlags[0] && Achievement.stageFlags[1] && Achievement.stageFlags[2] && Achievement.stageFlags[3] && Achievement.stageFlags[4] && Achievement.stageFlags[5] && Achievement.stageFlags[6] && Achievement.stageFlags[7] && Achievement.stageFlags[8] && Achievement.stageFlags[9] && Achievement.stageFlags[10] && Achievement.stageFlags[11] && Achievement.stageFlags[12] && Achievement.stageFlags[13] && Achievement.stageFlags[14];
	}

	/**
	 * Queues the popup and marks the achievement earned with nothing owed, so the pending checks
	 * will not show it again.
	 */
	public static void grantAchievement(int index) {
		achievementPopups.addElement(new Achievement(Achievement.achievementTable[index][0], Achievement.achievementTable[index][1]));
		Achievement.stageFlags[index] = true;
		Achievement.bossFlags[index] = false;
		stackAchievementPopups();
	}

	// Offsets simultaneous achievement popups so they do not overlap
	public static void stackAchievementPopups() {
		if (achievementPopups.size() > 1) {
			for (int idx = 0; idx < achievementPopups.size(); idx++)
				((Achievement) achievementPopups.elementAt(idx)).baseY = (GameUtil.screenHeight >> 2) + idx * (6 + GameUtil.defaultFont.stringWidth("\u7530"));
		}
	}

	/**
	 * Stage map input: keys to step between stages, confirm to enter, and key 7 to open the
	 * achievement list.
	 */
	public void updateStageMap() {
		if (isKeyJustPressed(2048) || isKeyJustPressed(8192)) {
			byte previousStage = stageIndex;
			// Adding 5 modulo 6 steps back with wrap-around: 0 becomes 5 and 3 becomes 2. A locked
			// target leaves the selection where it was.
			stageIndex = (byte) ((stageIndex + 5) % 6);
			if (!unlocked[stageIndex])
				stageIndex = previousStage;
		}

		if (isKeyJustPressed(4096) || isKeyJustPressed(16384)) {
			byte previousStage = stageIndex;
			stageIndex = (byte) ((stageIndex + 1) % 6);
			if (!unlocked[stageIndex])
				stageIndex = previousStage;
		}

		// Entering needs save data. Without it, the activation screen runs first, and the game
		// thread polls its state every 200 ms until it leaves STATE_PENDING.
		if (isKeyJustPressed(32768) || isKeyJustPressed(64) || isKeyJustPressed(262144)) {
			if (SaveFile.readSaveData() == null) {
				loadScreen = new ActivationScreen(backGraphics, this, 10);
				loadScreen.startScreen();

				while (loadScreen.state == ActivationScreen.STATE_PENDING)
					sleepMillis(200L);

				// An aborted activation frees all images and asks the loop to exit; run stops
				// before rendering.
				if (loadScreen.state == ActivationScreen.STATE_ABORTED) {
					uiImages = null;
					unloadImages();
					exitRequested = true;
					loadScreen = null;
					return;
				}

				enterStageIfUnlocked();
				loadScreen = null;
			} else {
				enterStageIfUnlocked();
			}
		}

		// Key 7 opens the achievement list.
		if (isKeyJustPressed(524288))
			changeScene((byte) 12, (byte) 10);

	}

	private void enterStageIfUnlocked() {
		if (unlocked[stageIndex])
			startStage();

	}

	/**
	 * Title input. (menuPhase + 3) % 4 steps back through the four choices with wrap-around. Each
	 * press pushes the matching arrow 10 pixels outward, and drawTitleMenu brings it back 5 pixels
	 * per frame.
	 */
	public void updateTitleMenu() {
		if (isKeyJustPressed(2048) || isKeyJustPressed(8192)) {
			heroX -= 10;
			menuPhase = (byte) ((menuPhase + 3) % 4);
		}

		if (isKeyJustPressed(4096) || isKeyJustPressed(16384)) {
			bgX += 10;
			menuPhase = (byte) ((menuPhase + 1) % 4);
		}

		// Confirm: phase 0 opens the map, 1 help, 2 settings, and 3 saves and exits.
		if (isKeyJustPressed(32768) || isKeyJustPressed(64))
			switch (menuPhase) {
				case 0 :
					changeScene((byte) 10, (byte) 0);
					break;

				case 1 :
					// openedFromTitle records where help and settings were opened from: true for the
					// title, false for the pause menu. Their back key returns there.
					openedFromTitle = true;
					changeScene((byte) 3, (byte) 0);
					break;

				case 2 :
					openedFromTitle = true;
					changeScene((byte) 2, (byte) 0);
					break;

				case 3 :
					Achievement.soundOn = false;
					SettingsStore.saveState();
					changeScene((byte) 5, (byte) 0);
					break;

				default :
					break;
			}

		clearKeys();
	}

	/**
	 * One fight frame: achievement checks, pause and shop keys, stage-clear test, updates of every
	 * sprite list, then the script. Each achievement block marks it pending and grants it in the
	 * same frame, so the popup appears at once.
	 */
	private void updateStageLogic() {
		// Combo thresholds: over 8 earns achievement 2, over 10 earns 1, and over 15 earns 0.
		if (Player2.currentCombo > 8) {
			if (!Achievement.stageFlags[2])
				unlockAchievement(2);

			if (Achievement.bossFlags[2] && Achievement.stageFlags[2])
				grantAchievement(2);

		}

		if (Achievement.unlockedCount >= 3) {
			if (!Achievement.stageFlags[6])
				unlockAchievement(6);

			if (Achievement.bossFlags[6] && Achievement.stageFlags[6])
				grantAchievement(6);

		}

		if (Achievement.unlockedCount >= 50) {
			if (!Achievement.stageFlags[10])
				unlockAchievement(10);

			if (Achievement.bossFlags[10] && Achievement.stageFlags[10])
				grantAchievement(10);

		}

		if (Player2.currentCombo > 10) {
			if (!Achievement.stageFlags[1])
				unlockAchievement(1);

			if (Achievement.bossFlags[1] && Achievement.stageFlags[1])
				grantAchievement(1);

		}

		if (Player2.currentCombo > 15) {
			if (!Achievement.stageFlags[0])
				unlockAchievement(0);

			if (Achievement.bossFlags[0] && Achievement.stageFlags[0])
				grantAchievement(0);

		}

		// Key 6 pauses without reloading anything. Key 7 opens the shop with mode 1, which frees
		// battle images but keeps the camera for the way back through the pause menu.
		if (isKeyJustPressed(262144)) {
			menuSelection = 0;
			pendingState = 11;
			clearKeys();
		}

		if (isKeyJustPressed(524288)) {
			changeScene((byte) 7, (byte) 1);
			clearKeys();
		}

		// The stage-clear test runs before the updates, so it sees the field as the last frame
		// left it.
		checkStageClear();
		player.tick();
		Level.updateCamera();

		for (int idx = 0; idx < enemySprites.size(); idx++)
			((Enemy) enemySprites.elementAt(idx)).update();

		for (int idx = 0; idx < actorSprites.size(); idx++)
			((Actor) actorSprites.elementAt(idx)).update();

		for (int idx = 0; idx < effectSprites.size(); idx++)
			((Effect) effectSprites.elementAt(idx)).update();

		if (bossActive)
			boss.update();

		// Cue placement for the current section. Each cue type found among Level.spawnPoints for
		// this section gets an effect at that point, then the script runs.
		if (!scriptDone) {
			for (int idx = 0; idx < cueTable[stageIndex][cueGroup].length; idx++) {
				for (int idx2 = 0; idx2 < Level.spawnPoints[stageSequence[stageIndex][cueGroup]].length; idx2++) {
					if (cueTable[stageIndex][cueGroup][idx][0] == Level.spawnPoints[stageSequence[stageIndex][cueGroup]][idx2][2]) {
						int facing = 0;

						// The marker type sets the effect's facing: 25 gives 3, 21 and 22 give 1,
						// 23 and 24 give 2, and 20 or any other type gives 0.
						if (Level.spawnPoints[stageSequence[stageIndex][cueGroup]][idx2][2] == 25)
							facing = 3;

						if (Level.spawnPoints[stageSequence[stageIndex][cueGroup]][idx2][2] == 21 || Level.spawnPoints[stageSequence[stageIndex][cueGroup]][idx2][2] == 22)
							facing = 1;

						if (Level.spawnPoints[stageSequence[stageIndex][cueGroup]][idx2][2] == 20)
							facing = 0;

						if (Level.spawnPoints[stageSequence[stageIndex][cueGroup]][idx2][2] == 23 || Level.spawnPoints[stageSequence[stageIndex][cueGroup]][idx2][2] == 24)
							facing = 2;

						Level.addEffect(Level.spawnPoints[stageSequence[stageIndex][cueGroup]][idx2][0], Level.spawnPoints[stageSequence[stageIndex][cueGroup]][idx2][1], (byte) facing, (byte) Level.spawnPoints[stageSequence[stageIndex][cueGroup]][idx2][2]);
					}
				}
			}

			// Markers are placed once; the following frames run updateScript.
			scriptDone = true;
		} else
			updateScript();

	}

	/**
	 * Stages 0, 2 and 4 end when section 0 is cleared. The player is put into state 12 if
	 * boosting, otherwise state 0. Stages 1, 3 and 5 end through their dialogue instead.
	 */
	public static void checkStageClear() {
		switch (stageIndex) {
			case 0 :
			case 2 :
			case 4 :
				if (substage == 0 && stageCleared()) {
					pendingState = 14;
					if (!Player2.boosting)
						player.setState((byte) 0);
					else
						player.setState((byte) 12);
				}
				break;

			default :
				break;
		}
		// Resets every fight frame, so a stage-clear animation always starts with open side bars.
		fadeWidth = 0;
	}

	public void startThread() {
		if (gameThread == null)
			gameThread = new Thread(this);

		gameThread.start();
	}

	/**
	 * Any exception during the sleep is ignored and the call simply returns.
	 */
	public static void sleepMillis(long ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {}
	}

	/**
	 * Moves to another screen in two steps. First it frees what the scene named by mode held, then
	 * it loads the target's images behind the loading bar and sets pendingState to the target.
	 * Popups are hidden and keys cleared so the press that caused the switch does nothing on the
	 * new screen.
	 */
	public void changeScene(byte target, byte mode) {
		// The release step, keyed by the scene being left. Most screens simply null their
		// uiImages.
		switch (mode) {
			case 0 :
				for (int idx = 0; idx < uiImages.length; idx++)
					uiImages[idx] = null;

				break;

			// Leaving battle: combo and timers reset and all images are unloaded. Camera and
			// unlockedCount are reset unless the target is the shop or the pause menu, so a shop
			// visit returns to the same spot.
			case 1 :
				Player2.timerRunning = false;
				Player2.clearEffects();
				Player2.currentCombo = 0;
				Player2.displayTicks = 32;
				unloadImages();

				if (target != 7 && target != 11) {
					Level.cameraX = 0;
					Achievement.unlockedCount = 0;
				}
				break;

			case 2 :
				for (int idx = 0; idx < uiImages.length; idx++)
					uiImages[idx] = null;

				break;

			case 3 :
				for (int idx = 0; idx < uiImages.length; idx++)
					uiImages[idx] = null;

				break;

			// Leaving the shop drops its actors and the images loaded for the demo.
			case 7 :
				for (int idx = 0; idx < uiImages.length; idx++)
					uiImages[idx] = null;

				skillSlot = 0;
				skillScroll = 0;
				heroActor = null;
				rivalActor = null;
				heroImage = null;
				enemyImages[0] = null;
				break;

			case 9 :
				loadingImages = null;
				loadingImages[0] = null;
				loadingImages[1] = null;
				break;

			case 10 :
				for (int idx = 0; idx < uiImages.length; idx++)
					uiImages[idx] = null;

				removeDeadSprites();
				break;

			// Leaving the pause menu unloads battle images. The camera is reset only when the
			// target is the map or the title; other targets reload the battle images in
			// loadSceneAssets case 11.
			case 11 :
				unloadImages();

				if (target == 10 || target == 0) {
					Level.cameraX = 0;
					Achievement.unlockedCount = 0;
				}
				break;

			case 12 :
				for (int idx = 0; idx < uiImages.length; idx++)
					uiImages[idx] = null;

				break;

			default :
				break;
		}

		System.gc();

		// The load step. Targets 5, 14, 15 and 16 load nothing and only set pendingState.
		switch (target) {
			case 0 :
				loadSceneAssets((byte) 0, mode);
				break;

			case 1 :
				loadSceneAssets((byte) 1, mode);
				break;

			case 2 :
				loadSceneAssets((byte) 2, mode);
				break;

			case 3 :
				loadSceneAssets((byte) 3, mode);
				break;

			case 7 :
				loadSceneAssets((byte) 7, mode);
				heroActor = new HeroActor(actorPos[0][0], actorPos[0][1], 0);
				rivalActor = new RivalActor(actorPos[1][0], actorPos[1][1], 1);
				break;

			// A new visit to the map clears the boss, loads saved state only when coming from the
			// title, and saves state every time.
			case 10 :
				bossActive = false;

				if (mode == 0)
					SettingsStore.loadState();

				if (unlocked[1])
					Player2.needsRefresh = true;

				loadSceneAssets((byte) 10, mode);
				SettingsStore.saveState();
				break;

			case 11 :
				loadSceneAssets((byte) 11, mode);
				System.gc();
				sleepMillis(100L);
				break;

			case 12 :
				loadSceneAssets((byte) 12, mode);
				break;

			default :
				break;
		}

		// Any state that loadSceneAssets left behind is overwritten here.
		pendingState = target;

		for (int idx = 0; idx < achievementPopups.size(); idx++)
			((Achievement) achievementPopups.elementAt(idx)).visible = false;

		clearKeys();
		System.gc();
	}

	/**
	 * Draws and shows a frame at once, from inside the load on the game thread. pendingState is 9
	 * throughout a load, so that frame is the loading bar.
	 */
	public void setLoadProgress(int progress) {
		loadProgress = progress;
		renderFrame();
		repaint();
		serviceRepaints();
	}

	/**
	 * Shows the loading screen while the images for target load. The loaders call setLoadProgress,
	 * which repaints while the thread is busy.
	 */
	public void loadSceneAssets(byte target, byte mode) {
		loadingImages = new Image[2];
		loadingImages[0] = GameUtil.loadImage("loading1");
		loadingImages[1] = GameUtil.loadImage("loading2");
		pendingState = 9;
		switch (target) {
			case 0 :
				loadTitleAssets();
				break;

			case 1 :
				// Only startStage's mode 10 loads the battle here.
				if (mode == 10)
					loadScene();

				break;

			case 2 :
				uiImages = new Image[4];
				uiImages[0] = GameUtil.loadImage("UIbeijingtu");
				setLoadProgress(40);
				uiImages[1] = GameUtil.loadImage("jinrufanhuichengjiu");
				setLoadProgress(60);
				uiImages[2] = GameUtil.loadImage("fengmianjiantou");
				setLoadProgress(80);
				uiImages[3] = GameUtil.loadImage("queding");
				setLoadProgress(100);
				break;

			case 3 :
				uiImages = new Image[2];
				uiImages[0] = GameUtil.loadImage("UIbeijingtu");
				setLoadProgress(50);
				uiImages[1] = GameUtil.loadImage("jinrufanhuichengjiu");
				setLoadProgress(100);
				break;

			case 7 :
				uiImages = new Image[4];
				uiImages[0] = GameUtil.loadImage("shangdian");
				setLoadProgress(30);
				uiImages[1] = GameUtil.loadImage("jinengmingcheng");
				setLoadProgress(50);
				uiImages[2] = GameUtil.loadImage("kuang1");
				uiImages[3] = GameUtil.loadImage("goumai");
				setLoadProgress(70);
				enemyImages = new Image[3];
				heroImage = GameUtil.loadImage("hero");
				setLoadProgress(90);
				enemyImages[0] = GameUtil.loadImage("terry2");
				setLoadProgress(100);
				break;

			case 10 :
				loadMapAssets();
				break;

			case 11 :
				// Coming back to the pause menu from help, settings or the shop reloads the
				// stage's battle images, its ground tiles and the map background. Level 2 uses
				// "map0"; other levels use "map" plus the index, such as "map1".
				if (mode != 1) {
					switch (stageIndex) {
						case 0 :
							loadSceneAssetsC();
							break;

						case 1 :
						case 2 :
						case 3 :
						case 4 :
							loadSceneAssetsB();
							break;

						case 5 :
							loadSceneAssetsA();
							break;

						default :
							break;
					}

					Level.loadGroundTiles();
					if (Level.levelIndex == 2)
						mapImage = GameUtil.loadImage("map0");
					else
						mapImage = GameUtil.loadImage(new StringBuffer().append("map").append(Level.levelIndex).toString());
				}

				// unloadImages replaced bossImages with an empty array, so a boss still on
				// the field gets its image reloaded here.
				if (bossActive)
					switch (boss.aiMode) {
						case 0 :
							bossImages[0] = GameUtil.loadImage("ruker2");
							break;

						case 1 :
							bossImages[1] = GameUtil.loadImage("gnz2");
							break;

						case 2 :
							bossImages[2] = GameUtil.loadImage("oc2");
							break;

						default :
							break;
					}
				break;

			case 12 :
				loadAchievementAssets();
				break;

			default :
				break;
		}

		// Leaves the mode as the state only briefly; changeScene sets the target right after this
		// returns.
		pendingState = mode;
		loadingImages[0] = null;
		loadingImages[1] = null;
	}

	/**
	 * Key callback: ORs the key's bit into the pressed bits, which collect between polls, and into
	 * the live held bits.
	 */
	public final void KEYPRESSED(int key) {
		int mask = keyToMask(key);
		GameUtil.keysPressed |= mask;
		GameUtil.keysHeld |= mask;
	}

	/**
	 * Key callback: records the release and clears the live held bit.
	 */
	public final void KEYRELEASED(int key) {
		int mask = keyToMask(key);
		GameUtil.keysReleased |= mask;
		GameUtil.keysHeld &= ~mask;
	}

	/**
	 * Tests keys that went down since the previous poll, even if they were
	 * already released. A tap is seen for exactly one frame, unless clearKeys wipes it first.
	 */
	public static final boolean isKeyJustPressed(int mask) {
		return (GameUtil.pressedSnapshot & mask) != 0;
	}

	/**
	 * Tests the held bits captured at the last poll, so it stays true every
	 * frame the key is down. The help screen scrolls with it and does not call clearKeys, so
	 * scrolling repeats while the key is held.
	 */
	public static final boolean isKeyHeld(int mask) {
		return (GameUtil.heldSnapshot & mask) != 0;
	}

	/**
	 * Reads the live held bits rather than the frame snapshot, so it works even in loops that
	 * never call pollKeys.
	 */
	public static final boolean anyKeyDown() {
		return GameUtil.keysHeld != 0;
	}

	/**
	 * Copies the live bits into this frame's snapshots and clears the pressed and released bits,
	 * so a tap appears in exactly one snapshot. Held bits carry over until release.
	 */
	private static final void pollKeys() {
		GameUtil.pressedSnapshot = GameUtil.keysPressed;
		GameUtil.releasedSnapshot = GameUtil.keysReleased;
		GameUtil.heldSnapshot = GameUtil.keysHeld;
		GameUtil.keysPressed = 0;
		GameUtil.keysReleased = 0;
	}

	/**
	 * Also clears the live held bits, so a key still down counts as held again only after it is
	 * released and pressed again.
	 */
	public static final void clearKeys() {
		GameUtil.prevHeldSnapshot = GameUtil.heldSnapshot;
		GameUtil.keysHeld = 0;
		GameUtil.keysPressed = 0;
		GameUtil.keysReleased = 0;
		GameUtil.heldSnapshot = 0;
		GameUtil.pressedSnapshot = 0;
		GameUtil.releasedSnapshot = 0;
	}

	// Maps key codes (digits, '*', '#', direction and soft keys) to bit masks
	private static final int keyToMask(int key) {
		// Negative key codes are folded to positive, so -1 and 1 both give 2048.
		int code = key < 0 ? -key : key;
		int mask = 0;

		if (code == 35) {
			mask = 131072;
		} else if (code == 42) {
			mask = 65536;
		} else if (code == 53 || code == 5) {
			mask = 32768;
		} else if (code == 50 || code == 1) {
			mask = 2048;
		} else if (code == 56 || code == 2) {
			mask = 4096;
		} else if (code == 52 || code == 3) {
			mask = 8192;
		} else if (code == 54 || code == 4) {
			mask = 16384;
		} else if (code == 6) {
			mask = 262144;
		} else if (code == 7) {
			mask = 524288;
		}

		// Digit codes end with bit 1 << (code - 47), replacing any earlier match: '5' (53) gives
		// 64, '2' gives 8 and '8' gives 512. This is why handlers test both a direction mask and a
		// digit mask.
		if (code >= 48 && code <= 57) {
			mask = 1 << code - 47;
		}

		return mask;
	}

	/**
	 * Title images and the arrows' rest positions: 10 pixels beyond half the option strip plus
	 * half an arrow, measured from the centre. Both arrows start at rest.
	 */
	public void loadTitleAssets() {
		uiImages = new Image[4];
		uiImages[0] = GameUtil.loadImage("fengmian");
		setLoadProgress(30);
		uiImages[1] = GameUtil.loadImage("fengmianxuanxiang");
		setLoadProgress(50);
		uiImages[2] = GameUtil.loadImage("fengmianjiantou");
		setLoadProgress(100);
		leftLimit = (GameUtil.screenWidth >> 1) - (uiImages[1].getWidth() >> 1) - (uiImages[2].getWidth() >> 1) - 10;
		rightLimit = (GameUtil.screenWidth >> 1) + (uiImages[1].getWidth() >> 1) + (uiImages[2].getWidth() >> 1) + 10;
		heroX = leftLimit;
		bgX = rightLimit;
	}

	/**
	 * Achievement list images: background, 16-row name strip, bottom strip, animated frame and the
	 * two-state earned mark.
	 */
	public void loadAchievementAssets() {
		uiImages = new Image[5];
		uiImages[0] = GameUtil.loadImage("chengjiujiemian");
		setLoadProgress(30);
		uiImages[1] = GameUtil.loadImage("chengjiuming");
		setLoadProgress(50);
		uiImages[2] = GameUtil.loadImage("jinrufanhuichengjiu");
		setLoadProgress(60);
		uiImages[3] = GameUtil.loadImage("kuang1");
		setLoadProgress(80);
		uiImages[4] = GameUtil.loadImage("huode");
		setLoadProgress(100);
	}

	/**
	 * Stage map images. Slot 3 is left empty, and drawStageMap does not read it.
	 */
	public void loadMapAssets() {
		uiImages = new Image[9];
		uiImages[0] = GameUtil.loadImage("UIbeijingtu");
		setLoadProgress(10);
		uiImages[1] = GameUtil.loadImage("guankaxuanzewenzi");
		setLoadProgress(20);
		uiImages[2] = GameUtil.loadImage("shijieditu");
		setLoadProgress(30);
		setLoadProgress(50);
		uiImages[4] = GameUtil.loadImage("xuanguanzhizhen");
		setLoadProgress(60);
		uiImages[5] = GameUtil.loadImage("guankamingcheng");
		setLoadProgress(70);
		uiImages[6] = GameUtil.loadImage("xuanguanzhanshitu");
		setLoadProgress(90);
		uiImages[7] = GameUtil.loadImage("jinrufanhuichengjiu");
		uiImages[8] = GameUtil.loadImage("xuanguandian");
		setLoadProgress(100);
	}

	/**
	 * Called when the canvas is hidden: stops the music, and a running fight becomes the pause
	 * menu so it waits for the player.
	 */
	public void hideNotify() {
		if (music != null && MidiPlayer.musicEnabled)
			music.stop();

		if (pendingState == 1)
			pendingState = 11;
	}

	/**
	 * Resumes the music only if it was enabled and a player exists.
	 */
	public void showNotify() {
		if (music != null && MidiPlayer.musicEnabled)
			music.play();
	}
}
