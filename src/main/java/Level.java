/*
 * Loads one level's tile layers from bundled resources, then draws and scrolls the active layer
 * around the player. The constructor sizes per-layer arrays for levels 0 to 2 and calls loadLevel,
 * which cuts the ground sheet into 16-pixel tiles and reads each layer's ground, physics and
 * optional flip files. startLevel clears the entity lists, may start a boss dialogue, picks the
 * layer and puts the player at its left or right end. updateCamera then spawns that layer's
 * objects once and follows the player, and drawLevel paints the tiles in view. Most of this state
 * is static, so cameraX, stateIndex and the map arrays are shared with other classes through
 * Level.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Level
{
    /**
     * Left edge of the view in pixels within the current layer; updateCamera keeps it between 0
     * and the layer's pixel width minus the screen width.
     */
    public static int cameraX;
    public static boolean initialized = false;
    /**
     * Per layer, up to six spawn entries of x pixel, y pixel and physics code, filled while
     * loadLevel reads the physics file.
     */
    public static int[][][] spawnPoints = new int[4][6][3];
    /**
     * Tiles cut from the ground sheet in row-major order; a tileMap value indexes this array
     * directly.
     */
    public static Image[] tiles;
    /**
     * Per layer, tile indices stored as [row][column].
     */
    public short[][][] tileMap;
    /**
     * Per layer, one code per tile: codes 1 to 15 make updateCamera create a GameObject, and codes
     * 20 to 25 are recorded in spawnPoints.
     */
    public static byte[][][] physicsMap;
    public byte[] ignoredCodes;
    public static String spriteSheetName;
    public static String[] spriteSheetNames;
    public static boolean objectsSpawned;
    /**
     * Per layer, transform bits per tile; an entry stays null when the layer's header lacks
     * flipFlag, and drawLevel then draws those tiles untransformed.
     */
    public byte[][][] flipMap;
    /**
     * Layer sizes in tiles, read from each ground file header and indexed by layer.
     */
    public static short[] tileWidths;
    public static short[] tileHeights;
    /**
     * Layer sizes in pixels, the tile counts times tileSize.
     */
    public static int[] pixelWidths;
    public static int[] pixelHeights;
    public int[] sizes;
    public short entryCount;
    /**
     * Per layer, the index list read after the size fields, as 16-bit values or as single bytes
     * depending on hasIndexList.
     */
    public short[][] groundIndices;
    /**
     * Header word of the most recently read ground file; only the indexFlag and flipFlag bits are
     * tested.
     */
    public int flags;
    /**
     * Set from the current file's header: when true, the count, the index list and the tile cells
     * are read as shorts, otherwise as bytes.
     */
    public boolean hasIndexList;
    public boolean hasFlip;
    public static int tileSize;
    private static int indexFlag;
    private static int flagB;
    private static int flagC;
    private static int flipFlag;
    /**
     * Selects the ground sheet, the map image and the resource file prefix.
     */
    public static int levelIndex;
    /**
     * Number of layers loadLevel reads; stays -1 until the constructor sets it.
     */
    public static int levelCount;
    public final int maxLayers;
    /**
     * Layer shown and scrolled now; startLevel sets it, and drawLevel, updateCamera and
     * getEndColumn index the per-layer arrays with it.
     */
    public static int stateIndex;
    /**
     * Player x at the previous updateCamera call, giving the distance moved since then.
     */
    public static int lastPlayerX;
    
    /**
     * Only level indices 0, 1 and 2 set levelCount to 4 and allocate the per-layer size arrays;
     * levels 0 and 2 share the first sprite sheet name and level 1 uses the second.
     */
    public Level(final int n) {
        this.ignoredCodes = new byte[] { -2, -3, -4, -5, -7, -8, -9, -10, -11, -12, -13 };
        this.sizes = new int[] { 12, 9, 12 };
        this.hasIndexList = false;
        this.hasFlip = false;
        this.maxLayers = 4;
        Level.levelIndex = n;
        // A new object list is created for each level, before any object is added to it.
        GameCanvas.levelObjects = new Vector();
        switch (Level.levelIndex) {
            case 0: {
                Level.levelCount = 4;
                Level.spriteSheetName = Level.spriteSheetNames[0];
                Level.tileWidths = new short[Level.levelCount];
                Level.tileHeights = new short[Level.levelCount];
                Level.pixelWidths = new int[Level.levelCount];
                Level.pixelHeights = new int[Level.levelCount];
                break;
            }
            case 1: {
                Level.levelCount = 4;
                Level.spriteSheetName = Level.spriteSheetNames[1];
                Level.tileWidths = new short[Level.levelCount];
                Level.tileHeights = new short[Level.levelCount];
                Level.pixelWidths = new int[Level.levelCount];
                Level.pixelHeights = new int[Level.levelCount];
                break;
            }
            case 2: {
                Level.levelCount = 4;
                Level.spriteSheetName = Level.spriteSheetNames[0];
                Level.tileWidths = new short[Level.levelCount];
                Level.tileHeights = new short[Level.levelCount];
                Level.pixelWidths = new int[Level.levelCount];
                Level.pixelHeights = new int[Level.levelCount];
                break;
            }
        }
        // Runs last because loadLevel writes into the size arrays allocated above.
        this.loadLevel();
    }
    
    /**
     * Cuts the sheet into 16x16 tiles left to right, then top to bottom; a 64x32 sheet gives 4
     * columns by 2 rows, and tile 5 is the square at (16, 16). Any leftover strip narrower than 16
     * pixels is dropped by the integer division.
     */
    public static void loadGroundTiles() {
        GameCanvas.groundSheet = GameUtil.loadImage("ground" + Level.levelIndex);
        final int n = GameCanvas.groundSheet.getWidth() / 16;
        final int n2 = GameCanvas.groundSheet.getHeight() / 16;
        Level.tiles = new Image[n * n2];
        int n3 = 0;
        for (int i = 0; i < n2; ++i) {
            for (int j = 0; j < n; ++j) {
                Level.tiles[n3] = Image.createImage(GameCanvas.groundSheet, j * 16, i * 16, 16, 16, 0);
                ++n3;
            }
        }
        // The full sheet is not needed once the tiles exist, so its reference is dropped.
        GameCanvas.groundSheet = null;
    }
    
    private void loadLevel() {
        loadGroundTiles();
        // Level 2 reuses the map image of level 0.
        if (Level.levelIndex == 2) {
            GameCanvas.mapImage = GameUtil.loadImage("map0");
        }
        else {
            GameCanvas.mapImage = GameUtil.loadImage("map" + Level.levelIndex);
        }
        this.groundIndices = new short[Level.levelCount][];
        this.tileMap = new short[Level.levelCount][][];
        this.flipMap = new byte[Level.levelCount][][];
        Level.physicsMap = new byte[Level.levelCount][][];
        // Each layer i has its own files, '/<levelIndex>_<i>_ground.bin', phy.bin and flip.bin,
        // looked up from the root of the resource path.
        for (int i = 0; i < Level.levelCount; ++i) {
            final InputStream resourceAsStream = "".getClass().getResourceAsStream("/" + Level.levelIndex + "_" + i + "_" + "ground.bin");
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            try {
                // The header word decides the width of the fields that follow and whether a flip
                // file exists.
                this.flags = dataInputStream.readInt();
                if ((this.flags & Level.indexFlag) != 0x0) {
                    this.hasIndexList = true;
                }
                else {
                    this.hasIndexList = false;
                }
                if ((this.flags & Level.flipFlag) != 0x0) {
                    this.hasFlip = true;
                }
                else {
                    this.hasFlip = false;
                }
                // Pixel sizes follow from the tile counts: a layer 40 tiles wide and 12 high is
                // 640 by 192 pixels.
                Level.tileWidths[i] = dataInputStream.readShort();
                Level.tileHeights[i] = dataInputStream.readShort();
                Level.pixelWidths[i] = Level.tileWidths[i] * Level.tileSize;
                Level.pixelHeights[i] = Level.tileHeights[i] * Level.tileSize;
                // The index list is a count followed by that many entries, both shorts or both
                // bytes to match the cell width.
                if (this.hasIndexList) {
                    this.entryCount = dataInputStream.readShort();
                    this.groundIndices[i] = new short[this.entryCount];
                    for (int j = 0; j < this.entryCount; ++j) {
                        this.groundIndices[i][j] = dataInputStream.readShort();
                    }
                }
                else {
                    this.entryCount = (short)dataInputStream.readByte();
                    this.groundIndices[i] = new short[this.entryCount];
                    for (int k = 0; k < this.entryCount; ++k) {
                        this.groundIndices[i][k] = (short)dataInputStream.readByte();
                    }
                }
                // Tile cells are read row by row, so the file must hold height times width cells
                // right after the list.
                if (this.hasIndexList) {
                    this.tileMap[i] = new short[Level.tileHeights[i]][Level.tileWidths[i]];
                    for (int l = 0; l < Level.tileHeights[i]; ++l) {
                        for (int n = 0; n < Level.tileWidths[i]; ++n) {
                            this.tileMap[i][l][n] = dataInputStream.readShort();
                        }
                    }
                }
                else {
                    this.tileMap[i] = new short[Level.tileHeights[i]][Level.tileWidths[i]];
                    for (int n2 = 0; n2 < Level.tileHeights[i]; ++n2) {
                        for (int n3 = 0; n3 < Level.tileWidths[i]; ++n3) {
                            this.tileMap[i][n2][n3] = dataInputStream.readByte();
                        }
                    }
                }
                // The physics file holds one byte per tile, in the same row-major order as the
                // ground cells.
                final InputStream resourceAsStream2 = "".getClass().getResourceAsStream("/" + Level.levelIndex + "_" + i + "_" + "phy.bin");
                final DataInputStream dataInputStream2 = new DataInputStream(resourceAsStream2);
                Level.physicsMap[i] = new byte[Level.tileHeights[i]][Level.tileWidths[i]];
                // Counts this layer's spawn entries and marks the next free slot in
                // spawnPoints[i].
                int n4 = 0;
                for (int n5 = 0; n5 < Level.tileHeights[i]; ++n5) {
                    for (int n6 = 0; n6 < Level.tileWidths[i]; ++n6) {
                        Level.physicsMap[i][n5][n6] = dataInputStream2.readByte();
                        // physics codes 20..25 mark spawn points
                        if (Level.physicsMap[i][n5][n6] >= 20 && Level.physicsMap[i][n5][n6] <= 25) {
                            // Spawn coordinates are the tile's top-left pixel: column 3, row 5
                            // becomes (48, 80).
                            Level.spawnPoints[i][n4][0] = n6 * 16;
                            Level.spawnPoints[i][n4][1] = n5 * 16;
                            Level.spawnPoints[i][n4][2] = Level.physicsMap[i][n5][n6];
                            ++n4;
                        }
                    }
                }
                // Without flipFlag no flip file is opened and flipMap[i] stays null.
                if (this.hasFlip) {
                    final InputStream resourceAsStream3 = "".getClass().getResourceAsStream("/" + Level.levelIndex + "_" + i + "_" + "flip.bin");
                    final DataInputStream dataInputStream3 = new DataInputStream(resourceAsStream3);
                    this.flipMap[i] = new byte[Level.tileHeights[i]][Level.tileWidths[i]];
                    for (int n7 = 0; n7 < Level.tileHeights[i]; ++n7) {
                        for (int n8 = 0; n8 < Level.tileWidths[i]; ++n8) {
                            this.flipMap[i][n7][n8] = dataInputStream3.readByte();
                        }
                    }
                    if (i == 3) {
                        resourceAsStream3.close();
                        dataInputStream3.close();
                        final InputStream inputStream = null;
                        final DataInputStream dataInputStream4 = null;
                    }
                }
                if (i == 3) {
                    resourceAsStream.close();
                    dataInputStream.close();
                    final InputStream inputStream2 = null;
                    final DataInputStream dataInputStream5 = null;
                    resourceAsStream2.close();
                    dataInputStream2.close();
                    final InputStream inputStream3 = null;
                    final DataInputStream dataInputStream6 = null;
                }
            }
            catch (IOException ex) {
                // An IOException is printed and the loop moves on, so the failed layer keeps
                // whatever arrays were filled before the error.
                ex.printStackTrace();
            }
        }
        System.gc();
    }
    
    /**
     * Drops the dialogue images; startLevel calls this first and reloads them only when a boss
     * dialogue begins.
     */
    public static void clearResources() {
        GameCanvas.textBoxImage = null;
        GameCanvas.arrowImage2 = null;
        GameCanvas.arrowImage = null;
        System.gc();
    }
    
    /**
     * stateIndex is the layer to show and n the entry side: 0 starts at the left end, 1 at the
     * right end, and any other value leaves the camera and the player's x untouched.
     */
    public void startLevel(final int stateIndex, final int n) {
        // Entities are marked inactive before the three lists are emptied.
        for (int i = 0; i < GameCanvas.levelObjects.size(); ++i) {
            ((Entity)GameCanvas.levelObjects.elementAt(i)).active = false;
        }
        for (int j = 0; j < GameCanvas.enemySprites.size(); ++j) {
            ((Entity)GameCanvas.enemySprites.elementAt(j)).active = false;
        }
        for (int k = 0; k < GameCanvas.effectSprites.size(); ++k) {
            ((Entity)GameCanvas.effectSprites.elementAt(k)).active = false;
        }
        // drawables is rebuilt with the player alone; addObject later appends level objects to it.
        GameCanvas.drawables.removeAllElements();
        GameCanvas.drawables.addElement(GameCanvas.player);
        GameCanvas.levelObjects.removeAllElements();
        GameCanvas.enemySprites.removeAllElements();
        GameCanvas.effectSprites.removeAllElements();
        clearResources();
        // Entering layer 3 checks the stage's flag 0 and entering layer 0 checks flag 1; a set
        // flag switches uiMode to 2 and resets the dialog, otherwise uiMode becomes 1.
        if (stateIndex == 3) {
            GameCanvas.dirty = GameCanvas.stageFlags[GameCanvas.stageIndex][0];
            if (GameCanvas.dirty) {
                GameCanvas.uiMode = 2;
                GameCanvas.dialogState = 0;
                // Stages 1 and 3 load the text box and both arrow images, with a different second
                // arrow image per stage, and spawn a different boss type.
                switch (GameCanvas.stageIndex) {
                    case 1: {
                        DialogueData.primaryFlag = 0;
                        DialogueData.secondaryFlag = 0;
                        GameCanvas.textBoxImage = GameUtil.loadImage("jinterface_bg");
                        GameCanvas.arrowImage2 = GameUtil.loadImage("talktou1");
                        GameCanvas.arrowImage = GameUtil.loadImage("talktou2");
                        GameCanvas.spawnBoss((byte)0, 100, (byte)1);
                        break;
                    }
                    case 3: {
                        DialogueData.primaryFlag = 0;
                        DialogueData.secondaryFlag = 0;
                        GameCanvas.textBoxImage = GameUtil.loadImage("jinterface_bg");
                        GameCanvas.arrowImage2 = GameUtil.loadImage("talktou1");
                        GameCanvas.arrowImage = GameUtil.loadImage("talktou3");
                        GameCanvas.spawnBoss((byte)1, 100, (byte)1);
                        break;
                    }
                }
            }
            else {
                GameCanvas.uiMode = 1;
            }
        }
        if (stateIndex == 0) {
            GameCanvas.dirty = GameCanvas.stageFlags[GameCanvas.stageIndex][1];
            if (GameCanvas.dirty) {
                GameCanvas.uiMode = 2;
                GameCanvas.dialogState = 0;
                // Here stages 1, 3 and 5 also clear the first enemy image before spawning their
                // boss, and stage 5 also sets the two Player2 flags.
                switch (GameCanvas.stageIndex) {
                    case 1: {
                        DialogueData.primaryFlag = 1;
                        DialogueData.secondaryFlag = 0;
                        GameCanvas.textBoxImage = GameUtil.loadImage("jinterface_bg");
                        GameCanvas.arrowImage2 = GameUtil.loadImage("talktou1");
                        GameCanvas.arrowImage = GameUtil.loadImage("talktou2");
                        GameCanvas.enemyImages[0] = null;
                        GameCanvas.spawnBoss((byte)0, 600, (byte)1);
                        break;
                    }
                    case 3: {
                        DialogueData.primaryFlag = 1;
                        DialogueData.secondaryFlag = 0;
                        GameCanvas.textBoxImage = GameUtil.loadImage("jinterface_bg");
                        GameCanvas.arrowImage2 = GameUtil.loadImage("talktou1");
                        GameCanvas.arrowImage = GameUtil.loadImage("talktou3");
                        GameCanvas.enemyImages[0] = null;
                        GameCanvas.spawnBoss((byte)1, 1000, (byte)1);
                        break;
                    }
                    case 5: {
                        DialogueData.primaryFlag = 1;
                        DialogueData.secondaryFlag = 0;
                        Player2.jumpLocked = false;
                        Player2.needsRefresh = true;
                        GameCanvas.textBoxImage = GameUtil.loadImage("jinterface_bg");
                        GameCanvas.arrowImage2 = GameUtil.loadImage("talktou1");
                        GameCanvas.arrowImage = GameUtil.loadImage("talktou4");
                        GameCanvas.enemyImages[0] = null;
                        GameCanvas.spawnBoss((byte)2, 3600, (byte)1);
                        break;
                    }
                }
                // The boss is placed 50 pixels left of the screen's right edge, with facing 1.
                GameCanvas.boss.posX = GameUtil.screenWidth - 50;
                GameCanvas.boss.facing = 1;
            }
            else {
                GameCanvas.uiMode = 1;
            }
        }
        // Script and stage progress are reset on every layer start, whether or not a dialogue
        // began.
        GameCanvas.scriptDone = true;
        GameCanvas.beatTimer = 32;
        GameCanvas.stageDone = false;
        GameCanvas.scriptStep = 0;
        Level.stateIndex = stateIndex;
        // From the left the view starts at 0, with the player 50 pixels in and facing 0.
        if (n == 0) {
            Level.cameraX = 0;
            GameCanvas.player.posX = 50;
            GameCanvas.player.facing = 0;
            GameCanvas.useMainTable = true;
        }
        else if (n == 1) {
            Level.cameraX = Level.tileWidths[Level.stateIndex] * 16 - GameUtil.screenWidth;
            GameCanvas.player.posX = Level.tileWidths[Level.stateIndex] * 16 - 50;
            GameCanvas.player.facing = 1;
            GameCanvas.useMainTable = false;
        }
        // A shift binds looser than an addition, so this is the mean of the two per-level values:
        // (100 + 140) >> 1 = 120.
        GameCanvas.player.posY = GameCanvas.buttonHeights[Level.levelIndex] + GameCanvas.buttonWidths[Level.levelIndex] >> 1;
        // Cleared so the next updateCamera call creates this layer's objects.
        Level.objectsSpawned = false;
        GameCanvas.sleepMillis(100L);
        System.gc();
    }
    
    /**
     * Draws only the columns in view. n is the first visible column and n2 the pixel offset into
     * it: cameraX 37 gives column 2 and offset 5, so that column is drawn at x = -5 and each later
     * one 16 pixels further right. Rows are not scrolled; row i is drawn at y = i * 16.
     */
    public void drawLevel(final Graphics graphics) {
        final int n = Level.cameraX / Level.tileSize;
        final int n2 = Level.cameraX % Level.tileSize;
        int n3 = 0;
        int n4 = 0;
        for (int endColumn = this.getEndColumn(n), i = 0; i < Level.tileHeights[Level.stateIndex]; ++i) {
            for (int j = n; j < endColumn; ++j) {
                final short n5 = this.tileMap[Level.stateIndex][i][j];
                final int n6 = n3 * Level.tileSize - n2;
                if (this.flipMap[Level.stateIndex] != null) {
                    // Bits 0x30 shifted right by 3 give the drawRegion transform: bit 0x10 alone
                    // gives 2, bit 0x20 alone gives 4, both give 6, and 0 falls back to a plain
                    // drawImage.
                    final int n7 = (this.flipMap[Level.stateIndex][i][j] & 0x30) >> 3;
                    if (n7 != 0) {
                        graphics.drawRegion(Level.tiles[n5], 0, 0, 16, 16, n7, n6, i * 16, 0);
                    }
                    else {
                        graphics.drawImage(Level.tiles[n5], n6, i * 16, 0);
                    }
                }
                else {
                    graphics.drawImage(Level.tiles[n5], n6, i * 16, 0);
                }
                ++n3;
            }
            n3 = 0;
            ++n4;
        }
    }
    
    /**
     * Objects go into both levelObjects and drawables, so startLevel's clearing covers them.
     */
    public static void addObject(final GameObject gameObject) {
        GameCanvas.levelObjects.addElement(gameObject);
        GameCanvas.drawables.addElement(gameObject);
    }
    
    /**
     * Effects go only into effectSprites, not into drawables.
     */
    public static void addEffect(final int n, final int n2, final byte b, final byte b2) {
        GameCanvas.effectSprites.addElement(new Effect(n, n2, b, b2));
    }
    
    /**
     * On the first call after startLevel, scans the whole physics map and adds a GameObject for
     * every code from 1 to 15 at its tile's pixel position, shifted left by the camera's sub-tile
     * offset. After that it moves the camera by the same distance the player moved since the
     * previous call.
     */
    public static void updateCamera() {
        final int n = Level.cameraX % Level.tileSize;
        if (!Level.objectsSpawned) {
            int n2 = 0;
            int n3 = 0;
            for (int i = 0; i < Level.tileHeights[Level.stateIndex]; ++i) {
                for (int j = 0; j < Level.tileWidths[Level.stateIndex]; ++j) {
                    final int n4 = n2 * Level.tileSize;
                    final int n5 = n3 * Level.tileSize;
                    if (Level.physicsMap[Level.stateIndex][i][j] > 0 && Level.physicsMap[Level.stateIndex][i][j] < 16) {
                        addObject(new GameObject(Level.spriteSheetName, n4 - n, n5, Level.physicsMap[Level.stateIndex][i][j]));
                    }
                    ++n2;
                }
                n2 = 0;
                ++n3;
            }
            Level.objectsSpawned = true;
            System.gc();
        }
        // Scrolls right only while the player is right of the screen centre and has not moved
        // left: screen 240, cameraX 100, player x 225 after 221 gives 125 > 120, so cameraX
        // becomes 104, then is capped at the layer's right end.
        if (GameCanvas.player.getX() - Level.cameraX > GameUtil.screenWidth >> 1 && GameCanvas.player.getX() - Level.lastPlayerX >= 0) {
            Level.cameraX += GameCanvas.player.getX() - Level.lastPlayerX;
            if (Level.cameraX > Level.tileWidths[Level.stateIndex] * Level.tileSize - GameUtil.screenWidth) {
                Level.cameraX = Level.tileWidths[Level.stateIndex] * Level.tileSize - GameUtil.screenWidth;
            }
        }
        // The mirror case scrolls left while the player is left of centre and has not moved right,
        // stopping at 0.
        if (GameCanvas.player.getX() - Level.cameraX < GameUtil.screenWidth >> 1 && GameCanvas.player.getX() - Level.lastPlayerX <= 0) {
            Level.cameraX -= Level.lastPlayerX - GameCanvas.player.getX();
            if (Level.cameraX <= 0) {
                Level.cameraX = 0;
            }
        }
        // Stored after both checks, so the next call measures movement from this position.
        Level.lastPlayerX = GameCanvas.player.getX();
    }
    
    /**
     * Exclusive end column: the first column plus one screen of columns plus one for the partly
     * visible tile, capped at the layer width; first column 10 on a 240-pixel screen gives 26, or
     * 20 if the layer is 20 tiles wide.
     */
    private int getEndColumn(final int n) {
        return (n + GameUtil.screenWidth / Level.tileSize + 1 <= Level.tileWidths[Level.stateIndex]) ? (n + GameUtil.screenWidth / Level.tileSize + 1) : ((int)Level.tileWidths[Level.stateIndex]);
    }
    
    /**
     * Accepts x from 40 pixels left of the view to 40 pixels past its right edge.
     */
    public static boolean isOnScreenLoose(final int n) {
        return n >= Level.cameraX - 40 && n <= Level.cameraX + GameUtil.screenWidth + 40;
    }
    
    /**
     * Stricter test: x must lie at least 10 pixels inside both edges of the view.
     */
    public static boolean isOnScreen(final int n) {
        return n >= Level.cameraX + 10 && n <= Level.cameraX + GameUtil.screenWidth - 10;
    }
    
    /**
     * Like isOnScreenLoose, with a 20-pixel margin.
     */
    public static boolean isOnScreenWide(final int n) {
        return n >= Level.cameraX - 20 && n <= Level.cameraX + GameUtil.screenWidth + 20;
    }
    
    static {
        // indexFlag and flipFlag are the ground header bits tested in loadLevel; stateIndex starts
        // at layer 3.
        Level.spriteSheetNames = new String[] { "map_sprite1", "map_sprite2" };
        Level.objectsSpawned = false;
        Level.tileSize = 16;
        Level.indexFlag = 2;
        Level.flagB = 4;
        Level.flagC = 8;
        Level.flipFlag = 16;
        Level.levelIndex = 0;
        Level.levelCount = -1;
        Level.stateIndex = 3;
        Level.lastPlayerX = 0;
    }
}
