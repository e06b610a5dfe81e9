/*
 * Runs one platformer level on a MIDP canvas. loadLevel reads /level.bin into a tile map, moving
 * platforms and cutscene triggers. onFrame then steps the game once at least 20 ms have gathered,
 * choosing by gameState between play (updatePlayer), scripted cutscenes, game over, the ending and
 * sliding screen transitions. Player coordinates use 1/16-pixel fixed point, while platforms,
 * enemies, tiles and the camera use pixels. updateVisibleRange keeps a window (visibleStart,
 * visibleCount) into tileRows that collision, platform motion, enemies and drawing all share, so
 * tileRows must stay sorted by y. paintGame reads the same state and draws either the world or a
 * frozen frameImage.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelScreen extends PauseOnHideScreen implements Scorable {

    GameImages images;
    /**
     * Row-major map indices of tile pairs. enterState(1) turns each pair (index and index+1) into
     * tile 23, one pair for each spawn tile taken outside the timed area.
     */
    private short[] bonusTileIds;
    /**
     * Row-major map indices. Entry 0 starts the chain, and the others are cleared on entry to the
     * timed area, then revealed one at a time.
     */
    private short[] spawnIds; // T12 spawn tile'larının konumları
    private int hitCount;
    private int spawnIndex; // aktif spawn indeksi
    private boolean finished=false;
    private boolean running;

    private TileMap tileMap;
    private TileCollider collider;

    private Image gameOverImage;
    Image damageImage;
    int itemWidth,itemHeight;

    Image itemsImage;
    Image lordImage;
    Image playerImage;
    private Image[] numberImages;
    private Image[] numberImageSet;
    private Image[] tileImages;
    private int tileWidth,tileHeight;
    private final byte playerIdleKind = 0;
    private final byte playerRunKind = 1;
    private final byte playerJumpKind = 2;
    /**
     * 0 is the main area, 1 a door section, 2 the timed area and -1 the ending. enterState sets
     * it, and it decides the HUD and where a down-key request leads.
     */
    private byte levelMode;
    /**
     * Argument passed to enterState when a slide-out transition (gameState 11) completes.
     */
    private byte pendingMode;
    /**
     * Length in ticks of each half of a screen slide. gameState 6 also uses it as the cycle length
     * of the boss's enemy throws.
     */
    private final int frameCount=35;

    // Platform bayrakları (tileRows[i][3])
    public static final int PLATFORM_HIDDEN = 1;
    /**
     * ANDing the flag word with this value clears bit 0 and so shows a hidden platform. The
     * cutscenes do the same with the equal literal 0xFFFE.
     */
    public static final int PLATFORM_SHOW_MASK = 65534;
    /**
     * Bits 1-2 of the flag word give the direction, and only exactly 2 or exactly 4 moves in
     * updatePlatforms. Bits 3-5 give the travel range in tiles, and bits 6-7 give the speed minus
     * one.
     */
    public static final int MOVE_RIGHT = 2;
    public static final int MOVE_LEFT = 4;
    public static final int MOVE_MASK = 6;
    public static final int MOVE_BOTH = 6;
    public static final int RANGE_SHIFT = 3;
    public static final int RANGE_MASK = 56;
    public static final int RANGE_0 = 0;
    public static final int RANGE_1 = 8;
    public static final int RANGE_2 = 16;
    public static final int RANGE_3 = 24;
    public static final int RANGE_4 = 32;
    public static final int SPEED_SHIFT = 6;
    public static final int SPEED_MASK = 192;
    public static final int SPEED_DIVISOR = 4;
    public static final int SPEED_1 = 0;
    public static final int SPEED_2 = 64;
    public static final int SPEED_3 = 128;

    private final byte idleFrames = 13;
    private final byte runFrames = 12;
    private final byte fallFrames = 21;
    private final byte landFrames = 6;
    private final byte attackFrames =20;
    private final byte hurtFrames =7;
    private final byte deathFrames = 15;
    private final byte exitFrames =22;

    private final byte hitPause=23;
    private final byte hitPauseAlt=23;

    private final byte stepSize=1;
    private final byte climbStep=1;
    /**
     * Milliseconds gathered since the last step. onFrame steps once this reaches 20.
     */
    private int frameAccumulator;

    int playerWidth, playerHeight;
    private int footHalfSpan;
    /**
     * Fixed point with 4 fraction bits (tileShift). playerX is the left edge and playerY the feet
     * line, so a value of 160 means pixel 10.
     */
    private int playerX, playerY;
    /**
     * Main-area position kept while the player is inside a door section. -1 means none, and
     * enterState(0) then uses startX/startY.
     */
    private int savedX=-1,savedY=-1;
    private short startX,startY;
    private short goalX,goalY;
    private short[] doorXs,doorYs;

    /**
     * Rise per tick of a jump, in 1/16 px for 8 px tiles; init rescales it. The values mirror
     * around zero and sum to 0, so an unblocked 14-tick jump ends at its starting height.
     */
    private int[] jumpOffsets={67,64,58,48,36,23,7,-7,-23,-36,-48,-58,-64,-67};
    private int jumpIndex;
    private int playerFrame;
    private final int maxFallSpeed=21 ;
    private int runStep,jumpStep,fallSpeedStep;
    private Random random;
    /**
     * Milliseconds counted during game over and the ending. The fire key in gameState 7 also reads
     * and sets it.
     */
    private int timer;
    /**
     * 0 is play, 3 game over, 4 the checkpoint cutscene, 5 the exit cutscene, 6 the timed area, 7
     * the ending, 11 slide-out and 10 slide-in.
     */
    private int gameState;
    /**
     * gameState restored when a slide-in (state 10) ends.
     */
    private int returnState;
    private final int initialGravity=0;
    private final int tileStep=3;
    private final int tileShift=4;
    private final int tileBits=5;
    private final int maxTiles=7;
    private final int maxLives=6;
    private final int loopLimit=10;
    private final int cancelTicks=11;
    private Image endImage;
    private boolean reachedEnd;
    /**
     * Holds one of the mode constants below. updatePlayer reads new input only in the idle and
     * walking modes.
     */
    private int moveDirection;
    private final int modeIdle=0;
    private final int modeWalkLeft=1;
    private final int modeWalkRight=2;
    private final int modeJumpLeft=3;
    private final int modeJump=4;
    private final int modeJumpRight=5;
    private final int modeFall=6;
    private int itemsGathered;
    private short totalItems=55;
    private Image frameImage;
    /**
     * Milliseconds left in the timed area. Values at or above 60000 mark the intro, which
     * enterState(1) starts at 67000.
     */
    private int timerValue;
    private int livesLeft;
    /**
     * Set by key presses; any key release clears both. A vertical value of -1 means jump, and a
     * horizontal value of ±2 gives a direction.
     */
    private int horizontalInput,verticalInput;
    /**
     * First tileRows entry of the window kept by updateVisibleRange. The visibleCount entries from
     * here are moved, collided with and drawn.
     */
    private int visibleStart;
    /**
     * One entry per moving platform: [0] home x in px, [1] top y in px, [2] length in tiles, [3]
     * flag bits. Entries are built in map scan order, so y never decreases.
     */
    private short[][] tileRows;
    /**
     * Current x of each platform, recomputed from tick by updatePlatforms.
     */
    private short[] tileXs;
    private int visibleCount;
    /**
     * Index into tileRows of the platform under the player, or -1 when there is none.
     */
    private int standingOn;
    private int tick;
    /**
     * One x,y pair per enemy slot, in pixels, with x the left edge and y the bottom.
     */
    private short[] enemyPos;
    private final int enemyCount=3;
    private int enemyIndex;
    private byte[] enemyDirs;
    /**
     * -1 marks a free slot, 0 a falling enemy and 1 one walking on ground.
     */
    private byte[] enemyStates;
    /**
     * Pixel position of the damage flash for each slot. An x of -1 hides it, and hitMarkerTicks
     * holds the tick it started.
     */
    private short[] hitMarkers;
    private int[] hitMarkerTicks;
    private int damageOffsetX,damageOffsetY;
    private final int enemyStep=1;
    private int projectileX,projectileY;
    /**
     * tileRows index whose landing starts the checkpoint cutscene in stage 0. exitTile does the
     * same for the exit cutscene in stage 2.
     */
    private short checkpointTile;
    /**
     * Up to three tileRows indices packed in 10-bit fields. The cutscene reveals the low field
     * first and skips any field that is 0.
     */
    private int checkpointBits;
    private short exitTile;
    private int exitBits;
    /**
     * Runs from 0 to 4. Landing on the checkpoint moves 0→1, the end of its cutscene 1→2, landing
     * on the exit 2→3 and the end of the exit cutscene 3→4. Enemies rain only in stage 2.
     */
    private int stage;
    private int stageStartTick;
    /**
     * World position of the figure drawn from lordImage in the cutscene, timed and ending states.
     * cutFrame picks its frame.
     */
    private short cutX,cutY;
    private short checkpointX,checkpointY;
    private short exitX,exitY;
    private short bossX,bossY;
    private byte cutFrame;
    /**
     * Map rows that bound the camera: the main area ends at topRowIndex, and the timed area runs
     * from it to bottomRowIndex.
     */
    private short topRowIndex;
    private short bottomRowIndex;
    /**
     * Lower map-row bound of each door section's camera band.
     */
    private short[] checkpointRows;
    private short lockedDoorX,lockedDoorY;
    private final byte tileSize=8;
    private final byte tileSizeBig=16;
    /**
     * Twice the tile size (16*tile/8); for 8 px tiles both values are 16. Multiplying a base-scale
     * pixel value by it both rescales the value and converts it to fixed point.
     */
    int halfTileW,halfTileH;
    private boolean restartRequested;
    /**
     * Map index of a hint tile under the player, 65535 for the opened door tiles, or -1. It is
     * found again on every tick.
     */
    private int pendingItem;
    private int hintTimer;
    private short[] hintTileIds;
    private int lastEventTick;
    /**
     * Collision flags indexed by tile id, handed to the TileCollider.
     */
    private byte[] tileFlags={0,0,22,22,22,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,22};
    /**
     * Triples (column, row, last phase) for the animated item and hint tiles, in row order.
     * spriteIndex marks the first triple near the view top.
     */
    private short[] spriteTable;
    private int spriteIndex;
    private boolean keyCollected;
    private boolean followingX,followingY;

    private int cameraMarginX,cameraMarginY;
    private int cameraThresholdX,cameraThresholdY;
    private int cameraX,cameraY;
    /**
     * Camera bounds in pixels. enterState sets the vertical band for each area, and loadLevelData
     * sets maxCameraX from the map width.
     */
    private int maxCameraX,minCameraY,maxCameraY;
    private int cameraStepX,cameraStepY;
    boolean airborne=false;

    public LevelScreen() {
        random=new Random(System.currentTimeMillis());
    }

    /**
     * Must run before startGame. It loads the shared images and derives every movement step that
     * scales with tile size.
     */
    public void init(Object o) throws Exception {
        super.initMenu(o);
        GameImages info = (GameImages)o;
        images = info;
        frameImage = Image.createImage(images.getViewWidth(), images.getViewHeight());
        tileImages=info.loadTiles();

        tileWidth = tileImages[0].getWidth();
        tileHeight = tileImages[0].getHeight();
        lordImage = Image.createImage("/lord.png");
        playerImage = Image.createImage("/player.png");

        itemsImage = Image.createImage("/items.png");
        // items.png holds five frames side by side. The projectile uses frames 1-2 and the enemies
        // frames 3-4.
        itemWidth = itemsImage.getWidth()/5;
        itemHeight = itemsImage.getHeight();
        playerWidth = info.getPlayerWidth();
        numberImages=info.loadNumbers();
        numberImageSet = numberImages;

        // Half-width of the foot span used for platform contact, centered on the player.
        footHalfSpan = playerWidth*3/ 7;

        enemyPos=new short[enemyCount*2];
        enemyDirs=new byte[enemyCount];
        enemyStates=new byte[enemyCount];
        hitMarkers=new short[enemyCount*2];
        hitMarkerTicks=new int[enemyCount];
        tileMap = new TileMap();
        collider = new TileCollider();
        // For 8 px tiles these are 16; for 12 px tiles they are 24.
        halfTileW=tileSizeBig*tileWidth/tileSize;
        halfTileH=tileSizeBig*tileHeight/tileSize;
        // Rescales the jump table to the tile height. For 16 px tiles halfTileH is 32, so 67
        // becomes 67*32>>4 = 134, about 8 px per tick.
        for (int i=0;i<jumpOffsets.length;i++) {
            jumpOffsets[i]=jumpOffsets[i]*halfTileH >> 4;
        }
        // With 8 px tiles, runStep is 16*9/10 = 14 and jumpStep is 28 (about 0.9 and 1.8 px per
        // tick), and fallSpeedStep is 32 (2 px).
        runStep = stepSize *halfTileW *9/10;
        jumpStep = 2 *halfTileW *9/10;
        fallSpeedStep = 2*halfTileH;
        cameraStepX=1;
        cameraStepY=2;
    }


    /**
     * verticalInput=-1 requests a jump and horizontalInput of ±2 gives left or right. '1' and '3'
     * combine both for diagonal jumps.
     */
    public void onKeyPressed(int keyCode, int gameAction) {

        // In the ending, the first fire press skips to the text screen by setting timer to 7000,
        // and a second press ends the game.
        if (gameState==7 && (keyCode==KEY_NUM5 || gameAction == FIRE)) {
            if (timer < 7000) {
                timer=7000;
            } else {
                running=false;
                finished=true;
            }
            return;
        } else if (keyCode==KEY_NUM3) {
            verticalInput=-1;
            horizontalInput=2;
        } else if (keyCode==KEY_NUM6 || gameAction==RIGHT) {
            horizontalInput=2;
        } else if (keyCode==KEY_NUM1) {
            verticalInput=-1;
            horizontalInput=-2;
        } else if (keyCode==KEY_NUM4 || gameAction==LEFT) {
            horizontalInput=-2;
        } else if (keyCode==KEY_NUM2 || gameAction==UP) {
            verticalInput=-1;
        } else if ((keyCode==KEY_NUM8 || gameAction==DOWN) && pendingItem!=-1) {
            restartRequested=true;
        }
    }

    /**
     * Any release clears both axes, so releasing one key while holding another also stops
     * movement.
     */
    public void onKeyReleased(int keyCode, int gameAction) {
        horizontalInput=0;
        verticalInput=0;
    }

    public void startGame() {

        finished=false;
        running=true;
        // The score is reset here and not in loadLevel.
        itemsGathered=0;
        loadLevel();
        reachedEnd=false;
        // Set after loadLevel, because enterState(0) leaves gameState as it was.
        gameState=0;
        super.start();
    }

    /**
     * Resets per-level state, then reads /level.bin strictly in order: platform flags, checkpoint
     * and exit data, start and goal, doors, camera rows, bonus and spawn ids, item count and boss
     * position, followed by the map itself.
     */
    public void loadLevel() {
        timer=0;
        enemyIndex=0;
        pendingItem=-1;
        hintTimer = 0;
        restartRequested=false;
        livesLeft=3;
        standingOn=-1;
        keyCollected=false;
        visibleStart=0;

        try {
            damageImage=Image.createImage("/damage.png");
            gameOverImage=Image.createImage("/gameover.png");
            endImage=Image.createImage("/end.png");
        } catch (Exception e) {
        }

        playerHeight=playerImage.getHeight();
        // Offsets that center one damage frame (half of damage.png) on one player frame (an eighth
        // of player.png).
        damageOffsetX=(playerImage.getWidth()/8-damageImage.getWidth()/2)/2;
        damageOffsetY=(playerImage.getHeight()/8-damageImage.getHeight()/2)/2;
        stage=0;
        moveDirection=0;
        hitCount=0;
        spawnIndex=0;

        timerValue = 60000;

        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(getClass().getResourceAsStream("/level.bin"));

            // Platform bayrakları
            byte[] platformFlags = new byte[dataInputStream.readByte()];
            for (int i=0; i<platformFlags.length; i++) platformFlags[i]=dataInputStream.readByte();

            // Checkpoints
            checkpointTile=(short)dataInputStream.readByte();
            byte checkpointCount=dataInputStream.readByte();
            // Each read shifts the earlier fields up by 10 bits, so the last index read lands in
            // the low field, which the cutscene reveals first.
            for (int i=0; i<checkpointCount; i++) checkpointBits=(checkpointBits << 10) | dataInputStream.readByte();
            // File coordinates are in pixels at 8 px tiles. Multiplying by halfTileW/16 rescales
            // them to the current tile width.
            checkpointX=(short)(dataInputStream.readShort()*halfTileW/tileSizeBig);
            checkpointY=(short)(dataInputStream.readShort()*halfTileH/tileSizeBig);
            exitTile=(short)dataInputStream.readByte();
            byte exitCount=dataInputStream.readByte();
            for (int i=0; i<exitCount; i++) exitBits=(exitBits << 10) | dataInputStream.readByte();
            exitX=(short)(dataInputStream.readShort()*halfTileW/tileSizeBig);
            exitY=(short)(dataInputStream.readShort()*halfTileH/tileSizeBig);

            // Başlangıç konumları
            startX=(short)(dataInputStream.readShort()*halfTileW); startY=(short)(dataInputStream.readShort()*halfTileH);
            goalX=(short)(dataInputStream.readShort()*halfTileW);  goalY=(short)(dataInputStream.readShort()*halfTileH);

            // Kapı pozisyonları
            byte doorCount=dataInputStream.readByte();
            doorXs=new short[doorCount]; doorYs=new short[doorCount];
            for (int i=0; i<doorCount; i++) {
                doorXs[i]=(short)(dataInputStream.readShort()*halfTileW);
                doorYs[i]=(short)(dataInputStream.readShort()*halfTileH);
            }

            // Bölge sınırları
            topRowIndex=dataInputStream.readShort();
            bottomRowIndex=dataInputStream.readShort();
            // Sized by doorCount. Door section s uses checkpointRows[s] as its lower bound, and
            // from the second section on, checkpointRows[s-1] as its upper bound.
            checkpointRows=new short[doorCount];
            for (int i=0; i<doorCount; i++) checkpointRows[i]=dataInputStream.readShort();

            // Spawn + İtem sayısı
            bonusTileIds=new short[dataInputStream.readByte()];
            for (int i=0; i<bonusTileIds.length; i++) bonusTileIds[i]=dataInputStream.readShort();
            spawnIds=new short[dataInputStream.readByte()];
            for (int i=0; i<spawnIds.length; i++) spawnIds[i]=dataInputStream.readShort();
            // buildSprites later replaces this with its own count of T6 tiles.
            totalItems=(short)dataInputStream.readByte();
            bossX=(short)(dataInputStream.readShort()*halfTileW/tileSizeBig);
            bossY=(short)(dataInputStream.readShort()*halfTileH/tileSizeBig);

            // The map follows the header in the same stream, so this must come after all the reads
            // above. buildSprites needs the loaded map.
            loadLevelData(dataInputStream);
            buildSprites(platformFlags);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { if (dataInputStream != null) dataInputStream.close(); } catch (Exception ignore) {}
        }
        savedX=-1;
        savedY=-1;
        // savedX was just cleared, so enterState(0) places the player at startX/startY and sets
        // the camera.
        enterState(0);
        projectileX=-1;
        projectileY=-1;

        // Builds the first platform and sprite window from the camera position that enterState
        // set.
        int bottom = cameraY + images.getViewHeight() + tileHeight;
        updateVisibleRange(cameraY, bottom);
        // 40 is already past the 20 ms threshold, so the first onFrame call takes a step at once.
        frameAccumulator=frameCount+5;
    }

    /**
     * Scans the map row by row. It lifts each run of T13 tiles out of the map into a moving
     * platform, and collects the animated tiles, the locked door and the item count. The i-th run
     * found gets platformFlags[i], so the map needs at least as many runs as there are flags.
     */
    private void buildSprites(byte[] platformFlags){
        Vector animatedTiles = new Vector();
        Vector hintTiles = new Vector();
        Vector runs = new Vector();
        byte[] tiles = tileMap.getTiles();
        int w = tileMap.getMapWidth();
        int h = tileMap.getMapHeight();
        int idx = 0;
        totalItems = 0;

        // Yatay platform dizileri (T13)
        for (int y=0; y<h; y++) {
            for (int x=0; x<w; ) {
                if (tiles[idx] == 13) {
                    runs.addElement(new Integer(x));
                    runs.addElement(new Integer(y));
                    int runLen = 0;
                    while (x < w && tiles[idx] == 13) { tiles[idx]=0; x++; runLen++; idx++; }
                    // The shared x++/idx++ below still runs, so both step back once to land on the
                    // cell after the run, or on the next row's first cell at the row end.
                    x--; idx--;
                    runs.addElement(new Integer(runLen));
                }
                // Kilitli kapının konumu (T8)
                else if (tiles[idx] == 8) { lockedDoorX=(short)x; lockedDoorY=(short)y; }
                // Animasyonlu tile'ları listeye topla
                else if (tiles[idx] == 15) {
                    Integer ii = new Integer(idx);
                    hintTiles.addElement(ii); animatedTiles.addElement(ii);
                }
                else if (tiles[idx] == 6) {
                    totalItems++; animatedTiles.addElement(new Integer(idx));
                }
                else if (tiles[idx] == 12) tileMap.setTile(x, y-1, (byte)21);
                x++; idx++;
            }
        }
        hintTileIds = new short[hintTiles.size()];
        for (int i=0; i<hintTiles.size(); i++) hintTileIds[i]=((Integer)hintTiles.elementAt(i)).shortValue();
        spriteTable = new short[animatedTiles.size()*3];
        for (int i=0; i<animatedTiles.size(); i++) {
            int id = ((Integer)animatedTiles.elementAt(i)).intValue();
            spriteTable[i*3] =(short)(id % tileMap.getMapWidth());
            spriteTable[i*3+1]=(short)(id / tileMap.getMapWidth());
            // -1 never equals a phase, so onFrame sets every animated tile on its first pass.
            spriteTable[i*3+2]=-1;
        }
        spriteIndex = 0;
        tileRows = new short[platformFlags.length][4];
        tileXs = new short[platformFlags.length];
        for (int i=0; i<platformFlags.length; i++) {
            short x = ((Integer)runs.elementAt(i*3)).shortValue();
            short y = ((Integer)runs.elementAt(i*3+1)).shortValue();
            short count = ((Integer)runs.elementAt(i*3+2)).shortValue();
            // Example with 16 px tiles: a run at column 3 gives pixX 24 at base scale, and scX =
            // 24*32/16 = 48, which is 3*16.
            short pixX = (short)(x*tileSize), pixY=(short)(y*tileSize);
            short bits = (short)(platformFlags[i] & 0xFF);
            short scX = (short)(pixX*halfTileW/tileSizeBig), scY=(short)(pixY*halfTileH/tileSizeBig);
            if (count == 0) count = (short)tileMap.getMapWidth();
            tileRows[i][0]=scX; tileRows[i][1]=scY; tileRows[i][2]=count; tileRows[i][3]=bits;
            tileXs[i] = scX;
        }
    }

    /**
     * Moves spriteIndex and the platform window step by step from their last positions, which
     * relies on both tables being sorted by row. Example with platform tops 0, 40, 80, 120 and
     * visibleStart 0: top 50 with bottom 130 gives visibleStart 2 and visibleCount 2. Then top 30
     * with bottom 110 walks back to 0 and gives a count of 3.
     */
    private void updateVisibleRange(int top, int bottom) {
        // Moving forward, it stops on the first sprite row at or below top, or on the last triple.
        // Moving backward, it stops at index 0 or on the first row above top.
        if (spriteTable[spriteIndex+1]*tileHeight<top) {
            while (spriteIndex<spriteTable.length-3 && spriteTable[spriteIndex+1]*tileHeight<top) spriteIndex+=3;
        } else if (spriteTable[spriteIndex+1]*tileHeight>top) {
            while (spriteIndex>0 && spriteTable[spriteIndex+1]*tileHeight>=top) spriteIndex-=3;
        }

        // If no platform top reaches top, the forward search leaves visibleStart unchanged.
        if (top>tileRows[visibleStart][1]) {
            for (int i=visibleStart; i<tileRows.length; i++) {
                if (tileRows[i][1]>=top) { visibleStart=i; break; }
            }
            int e=-1;
            for (int i=visibleStart; i<tileRows.length; i++) {
                if (tileRows[i][1]>=bottom) { e=i; break; }
            }
            if (e==-1) e=tileRows.length;
            visibleCount=e-visibleStart;
        } else if (visibleStart<tileRows.length) {
            // The backward search keeps one platform above top, or starts at 0, so a platform
            // lying partly above the window stays included.
            for (int i=visibleStart; i>=0; i--) {
                if (tileRows[i][1]<top || i==0) { visibleStart=i; break; }
            }
            int e=-1;
            for (int i=visibleStart; i<tileRows.length; i++) {
                if (tileRows[i][1]>=bottom) { e=i; break; }
            }
            if (e==-1) e=tileRows.length;
            visibleCount=e-visibleStart;
        }
    }

    /**
     * Releases the level images and tables; loadLevel and buildSprites rebuild them on the next
     * startGame.
     */
    public void stop() {
        endImage = null;
        damageImage = null;
        gameOverImage = null;

        doorXs = null;
        doorYs = null;
        spawnIds = null;
        bonusTileIds = null;
        checkpointRows = null;
        hintTileIds = null;
        tileRows = null;
        tileXs = null;
        spriteTable = null;
        super.stop();
    }

    /**
     * One play tick. It handles area-change requests and turns input into a movement mode. It
     * computes the x step m and y step u in 1/16 px, carries the player along with a platform, and
     * lands on or leaves platforms. Then it lets the tile collider clip the move, picks up tiles
     * and checks enemy contact.
     */
    private void updatePlayer(int dt,int i1){

        // Inside a door section (levelMode 1), this returns to the main area, which restores the
        // saved position. On a hint tile it enters door section 2+s, where s is the tile's order
        // in hintTileIds. On door tiles it enters the timed area and resumes in state 6. Each path
        // first freezes the view into frameImage for the slide-out.
        if (restartRequested) {
            hintTimer=0;
            if (levelMode==1) {
                drawWorld(frameImage.getGraphics());
                tick=0;
                returnState=gameState;
                gameState=11;
                pendingMode=0;
            } else if (pendingItem!=65535) {
                for (int s=0; s<hintTileIds.length; s++) {
                    if (pendingItem==hintTileIds[s]) {
                        drawWorld(frameImage.getGraphics());
                        tick=0;
                        returnState=gameState;
                        gameState=11;
                        pendingMode=(byte)(2+s);
                        pendingItem=-1;
                        break;
                    }
                }
            } else {
                drawWorld(frameImage.getGraphics());
                tick=0;
                returnState=6;
                gameState=11;
                pendingMode=1;
                pendingItem=-1;
            }
            restartRequested=false;
        }
        tick++;
        // In stage 2 in the main area, an enemy drops every 35 ticks at a random x on the camera's
        // top line, if the next slot is free.
        if (stage==2 && levelMode==0 && tick%35==0) spawnEnemy(-1,cameraY);

        // New input is read only while standing or walking.
        if (moveDirection==modeIdle || moveDirection==modeWalkLeft || moveDirection==modeWalkRight) {
            if (verticalInput<0 && horizontalInput<0) {
                moveDirection=modeJumpLeft;
                jumpIndex=0;
                playerFrame=1;
                airborne=true;
            } else if (verticalInput<0 && horizontalInput>0) {
                moveDirection=modeJumpRight;
                jumpIndex=0;
                playerFrame=3;
                airborne=true;
            }else if (verticalInput<0) {
                moveDirection=modeJump;
                jumpIndex=0;
            }else if (horizontalInput<0) {
                moveDirection=modeWalkLeft;
            } else if (horizontalInput>0)  {
                moveDirection=modeWalkRight;
            }
        }
        if (horizontalInput==0 && (moveDirection==modeWalkLeft || moveDirection==modeWalkRight)) {
            moveDirection=modeIdle;
        }
        // m and u start at zero on each tick, so a fall moves a constant fallSpeedStep per tick.
        int m=0;
        int u=0;
        switch (moveDirection) {
            case modeIdle:
            {
                // Idle keeps the facing: frames 0-1 face left and frames 2-3 face right.
                if (playerFrame>=2) {
                    playerFrame=2;
                } else playerFrame=0;
                break;
            }
            case modeWalkLeft: {
                // Walking alternates between two frames every 3 ticks: 0/1 going left, 2/3 going
                // right.
                playerFrame=tick/3%2;
                m-=jumpStep;
                break;
            }
            case modeWalkRight: {
                playerFrame=2+tick/3%2;
                m+=jumpStep;
                break;
            }
            case modeJumpLeft: {
                // A pure left or right key during the jump (the diagonal key was released,
                // clearing both axes) steers at runStep and ends the drift. Until then, an
                // airborne jump drifts left by jumpStep.
                u=-jumpOffsets[jumpIndex];
                if ((horizontalInput<0) && (verticalInput==0)){
                    m=-runStep;
                    airborne=false;
                    playerFrame=1;
                } else if ((horizontalInput>0) && (verticalInput==0)){
                    m=runStep;
                    airborne=false;
                    playerFrame=3;
                }else if (airborne) {
                    m-=jumpStep;
                }
                jumpIndex++;
                // After 14 ticks the table is used up and the mode returns to idle; the player
                // falls on the next tick if unsupported.
                if (jumpIndex==jumpOffsets.length) {
                    jumpIndex=0;
                    moveDirection=modeIdle;
                }
                break;
            }
            case modeJump: {
                if (horizontalInput<0) {
                    playerFrame=1;
                    m=-jumpStep;
                } else if (horizontalInput>0) {
                    playerFrame=3;
                    m=jumpStep;
                }
                u=-jumpOffsets[jumpIndex];
                jumpIndex++;
                if (jumpIndex==jumpOffsets.length) {
                    jumpIndex=0;
                    moveDirection=modeIdle;
                }
                break;
            }
            case modeJumpRight: {
                u=-jumpOffsets[jumpIndex];
                if (airborne)  {
                    m+=jumpStep;
                }
                // Steering here uses jumpStep and overrides the drift added just above.
                if ((horizontalInput<0) && (verticalInput==0)){
                    m=-jumpStep;
                    airborne=false;
                    playerFrame=1;
                } else if ((horizontalInput>0) && (verticalInput==0)){
                    m=jumpStep;
                    airborne=false;
                    playerFrame=3;
                }
                jumpIndex++;
                if (jumpIndex==jumpOffsets.length) {
                    jumpIndex=0;
                    moveDirection=modeIdle;
                }
                break;
            }
            case modeFall: {
                if (horizontalInput<0) {
                    playerFrame=1;
                    m=-runStep;
                } else if (horizontalInput>0) {
                    playerFrame=3;
                    m=runStep;
                }
                u+=fallSpeedStep;
                break;
            }
        }
        // Saves the platform's x before updatePlatforms, so that the difference, shifted into
        // fixed point, carries the player along.
        short hh = 0;
        if (standingOn!=-1) {
            hh=tileXs[standingOn];
        }
        updatePlatforms();
        if (standingOn!=-1) {
            m+=(tileXs[standingOn]-hh) << tileShift;
        }

        // Pixel feet position and the foot span, footHalfSpan on each side of the center, used for
        // the platform tests.
        int ax=playerX >> tileShift;
        int ay=playerY >> tileShift;
        int tcX1=ax+playerWidth/2-footHalfSpan;
        int tcX2=ax+playerWidth/2+footHalfSpan;
        boolean collided=false;
        // Landing is tested only while off a platform and moving down, against the visible
        // platforms that are not hidden. Example: feet at ay=99, u=48 and a platform top at 102
        // give footY 100; collideSegment returns (102-100)<<4 = 32, so the feet end at row 101,
        // one pixel above the top.
        if (standingOn==-1 && u>0) {
            int footY=ay+1;
            int ti = visibleStart;
            int tl = visibleStart+visibleCount;
            while (ti<tl && !collided) {
                if ((tileRows[ti][3]&1)==0) {
                    short cx=tileXs[ti];
                    short cy=tileRows[ti][1];
                    int resolved=collideSegment(tcX1 << tileShift,tcX2 << tileShift,footY << tileShift,u,cx << tileShift,cx+tileWidth*tileRows[ti][2] << tileShift,cy << tileShift);
                    if (resolved<u) {
                        collided=true;
                        standingOn=ti;
                        u=resolved;
                        // These triggers compare the platform index, not a position. The
                        // checkpoint in stage 0 starts cutscene state 4, and the exit in stage 2
                        // starts state 5.
                        if (stage==0 && standingOn==checkpointTile) {
                            stage=stage+1;
                            stageStartTick=tick;
                            cutFrame=0;
                            lastEventTick=tick;
                            cutX=checkpointX;
                            cutY=checkpointY;
                            gameState=4;
                        } else if (stage==2 && standingOn==exitTile) {
                            stage=stage+1;
                            stageStartTick=tick;
                            cutFrame=0;
                            lastEventTick=tick;
                            cutX=exitX;
                            cutY=exitY;
                            gameState=5;
                        }
                    }
                }
                ti++;
            }
        } else if (standingOn!=-1) {
            int footY=ay;
            short cx=tileXs[standingOn];
            short cy=tileRows[standingOn][1];
            int rx=cx+tileWidth*tileRows[standingOn][2];
            // The player leaves the platform when the foot span no longer overlaps it, when its
            // top is not exactly one pixel below the feet, or once it is hidden.
            if (!((tcX1>=cx && tcX1<=rx) || (tcX2>=cx && tcX2<=rx) || (tcX1<=cx && tcX2>=rx)) || cy-footY!=1 || (tileRows[standingOn][3]&1)!=0) {
                standingOn=-1;
            }
        }

        int eb=70*playerWidth/200;
        // The tile collider checks a box of the player's height above the feet. On a hit, its
        // clipped offsets replace m and u.
        if (collider.resolveMove(playerX+eb,playerY-(playerHeight << tileShift),(playerWidth-eb << tileShift),(playerHeight << tileShift),m,u)) {
            collided=true;
            m=collider.getHitOffsetX();
            u=collider.getHitOffsetY();
        }

        // Walking off an edge switches to falling. A jump keeps following its table even on the
        // way down, and any collision ends a jump or a fall.
        if (!collided) {
            if (standingOn==-1 && moveDirection!=modeFall) {
                if (u>=0 && moveDirection!=modeJumpLeft && moveDirection!=modeJumpRight && moveDirection!=modeJump) {
                    moveDirection=modeFall;
                }
            }
        } else {
            if (moveDirection==modeFall || moveDirection==modeJumpLeft || moveDirection==modeJumpRight || moveDirection==modeJump) {
                moveDirection=modeIdle;
            }
        }

        // Movement stops 2 px from either map edge; 32 is 2 px in fixed point.
        if (ax<=2 && m < 0) {
            playerX=32;
            m=0;
        } else if (ax+playerWidth+2>=tileMap.getMapWidth()*tileWidth && m>0) {
            playerX=(tileMap.getMapWidth()*tileWidth-playerWidth-2) << 4;
            m=0;
        }

        playerX+=m;
        playerY+=u;

        // The pickup area runs from half the player's height above the feet down to the feet row,
        // and from a third of the width in on each side.
        int pX=(playerX >> tileShift);
        int pY=(playerY >> tileShift);
        int topEdge=(pY-playerHeight/2)/tileHeight;
        int bottomEdge=pY/tileHeight;
        int leftEdge=(pX+playerWidth/3)/tileWidth;
        int rightEdge=(pX+playerWidth-playerWidth/3)/tileWidth;

        byte[] tiles=tileMap.getTiles();
        // hintTimer restarts at 2000 ms only on the tick the player first reaches a hint or door
        // tile, because pendingItem was -1 on the tick before.
        if (pendingItem==-1) hintTimer=2000;
        pendingItem=-1;
        for (int row=topEdge; row<=bottomEdge; row++) {
            int tileIndex=row*tileMap.getMapWidth()+leftEdge;
            int ex=leftEdge;
            while (ex <= rightEdge) {
                switch (tiles[tileIndex]) {

                    case 6:         // item (iki animasyon karesi)
                    case 20: {
                        tileMap.setTile(ex,row,(byte)0);
                        itemsGathered++;
                        // Every 15th item adds a life, up to maxLives (6).
                        if (itemsGathered%15==0 && livesLeft<maxLives) livesLeft++;
                        break;
                    }

                    case 7: {       // anahtar: kapıyı açar
                        tileMap.setTile(ex,row,(byte)0);
                        // Replaces the 2×2 locked door at lockedDoorX/Y with tiles 16-19. Those
                        // tiles set pendingItem to 65535, so a down key there leads into the timed
                        // area. Setting both event ticks restarts the exit cutscene count.
                        tileMap.setTile(lockedDoorX,lockedDoorY,(byte)16);
                        tileMap.setTile(lockedDoorX+1,lockedDoorY,(byte)17);
                        tileMap.setTile(lockedDoorX,lockedDoorY+1,(byte)18);
                        tileMap.setTile(lockedDoorX+1,lockedDoorY+1,(byte)19);
                        keyCollected=true;
                        lastEventTick=tick;
                        stageStartTick=tick;
                        break;
                    }

                    case 12: {      // spawn tile
                        tileMap.setTile(ex,row,(byte)0);
                        tileMap.setTile(ex,row-1,(byte)0);
                        // The projectile starts at the tile's column and then moves right 1 px per
                        // tick.
                        projectileX=ex*tileWidth;
                        projectileY=(row+1)*tileHeight-itemHeight/2+3;
                        // In the timed area, spawn tiles form a chain: taking one reveals the next
                        // from spawnIds, and the last one starts the ending (-1). Elsewhere they
                        // are only counted; enterState(1) turns the first hitCount bonusTileIds
                        // pairs into tile 23.
                        if (levelMode==2) {
                            spawnIndex++;
                            if (spawnIndex<spawnIds.length) {
                                int sx=spawnIds[spawnIndex]%tileMap.getMapWidth();
                                int sy=spawnIds[spawnIndex]/tileMap.getMapWidth();
                                tileMap.setTile(sx,sy,(byte)12);
                                tileMap.setTile(sx,sy-1,(byte)21);
                            } else {
                                drawWorld(frameImage.getGraphics());
                                tick=0;
                                returnState=7;
                                gameState=11;
                                pendingMode=-1;
                                projectileX=-1;
                                playerFrame=2;
                            }
                        } else hitCount++;
                        break;
                    }

                    case 22:
                    case 15: {      // İtem - hint
                        // Stores the map index so that a down key can match it against
                        // hintTileIds.
                        pendingItem=tileIndex;
                        break;
                    }
                    case 16:
                    case 17:
                    case 18:
                    case 19:  {
                        pendingItem=65535;
                        break;
                    }
                }
                ex++;
                tileIndex++;
            }
        }

        updateProjectile();
        updateEnemies();

        // Contact uses the player's center x against the enemy's left x: within 4 px sideways,
        // with the enemy's bottom between 4 px above and 1 px below the feet line.
        int cX=pX+playerWidth/2;
        for (int i=0; i<enemyCount; i++) {
            if (enemyStates[i]!=-1) {
                int dx=cX-enemyPos[i*2];
                int dy=pY-enemyPos[i*2+1];
                if (dx<0) dx=-dx;
                if (dx<4 && dy<5 && dy>-2) {
                    enemyStates[i]=-1;
                    livesLeft--;
                    hitMarkers[i*2]=(short)(pX+damageOffsetX);
                    hitMarkers[i*2+1]=(short)(pY+damageOffsetY);
                    hitMarkerTicks[i]=tick;
                    // Running out of lives starts game over; drawWorld shows the top half of
                    // gameover.png when livesLeft is 0.
                    if (livesLeft<=0) {
                        livesLeft=0;
                        timer=0;
                        gameState=3;
                    }
                }
            }
            // Damage flashes disappear 21 ticks after the hit.
            if (hitMarkers[i*2]!=-1 && tick-hitMarkerTicks[i]>21) hitMarkers[i*2]=-1;
        }
    }

    /**
     * Keeps platforms, the projectile and enemies moving for 3000 ms, then ends the game.
     */
    private void updateGameOver(int i,int i1){
        tick++;
        updatePlatforms();
        updateProjectile();
        updateEnemies();
        timer+=i;
        if (timer>3000) {
            running=false;
            finished=true;
        }
    }

    /**
     * Dead-zone follow. Tracking starts when the player comes within the margin of an edge, and
     * stops once the player is at least cameraThreshold from both edges. Under a third of the
     * threshold from an edge the camera snaps; otherwise it moves cameraStep per frame. Example
     * with a 128 px view, where the threshold is 62: a player 10 px from the left edge sets
     * cameraX to pX-20, and one 30 px away moves it 1 px.
     */
    private void updateCamera(int pX, int pY, int cX, int cY, int vW, int vH){

        if (!followingX) followingX=(pX-cX<cameraMarginX) || (cX+vW-pX < cameraMarginX+tileWidth);
        if (!followingY) followingY=(pY-cY <cameraMarginY) || (cY+vH-pY < cameraMarginY+tileHeight);

        if (followingX) {
            if ((pX-cX>=cameraThresholdX) && (cX+vW-pX>=cameraThresholdX)) followingX=false;
            else if (pX-cX<cameraThresholdX/3) cameraX=pX-cameraThresholdX/3;
            else if (cX+vW-pX<cameraThresholdX/3) cameraX=pX+cameraThresholdX/3-vW;
            else if (pX-cX<cameraThresholdX) cameraX-=cameraStepX;
            else if (cX+vW-pX<cameraThresholdX) cameraX+=cameraStepX;
        }

        if (followingY) {
            if ((pY-cY>=cameraThresholdY) && (cY+vH-pY>=cameraThresholdY)) followingY=false;
            else if (pY-cY<cameraThresholdY/3) cameraY=pY-cameraThresholdY/3;
            else if (cY+vH-pY<cameraThresholdY/3) cameraY=pY+cameraThresholdY/3-vH;
            else if (pY-cY<cameraThresholdY) cameraY-=cameraStepY;
            else if (cY+vH-pY<cameraThresholdY) cameraY+=cameraStepY;
        }

        // Reaching a bound ends following, so it resumes only when the margin test fires again.
        if (cameraX<0) { cameraX=0; followingX=false; }
        else if (cameraX>maxCameraX) { cameraX=maxCameraX; followingX=false; }
        if (cameraY<minCameraY) { cameraY=minCameraY; followingY=false; }
        else if (cameraY>maxCameraY) { cameraY=maxCameraY; followingY=false; }
    }

    /**
     * i is elapsed milliseconds. A step runs only once 20 ms have accumulated, and it then uses
     * the whole accumulated time.
     */
    public void onFrame(int i,int i1) {
        frameAccumulator+=i;
        if (frameAccumulator>=20) {
            i=frameAccumulator;
            frameAccumulator=0;
            boolean followCamera=true;
            hintTimer-=i;

            // Slide-out: after frameCount ticks, the new area is entered, redrawn into frameImage
            // and slid in as state 10. The nested onFrame call finds gameState still 11, so it
            // only advances tick to 1 and resets frameAccumulator.
            if (gameState==11) {
                tick++;
                if (tick==frameCount) {
                    enterState(pendingMode);
                    frameAccumulator=frameCount-5;
                    tick=0;
                    onFrame(i,i1);
                    hintTimer=0;
                    drawWorld(frameImage.getGraphics());
                    gameState=10;
                }
                return;
            } else if (gameState==10) {
                tick++;
                if (tick==frameCount) {
                    tick=0;
                    // The slide-in is done, and play resumes in the state saved before the slide.
                    gameState=returnState;
                }
                return;
            }
            // The window reaches one tile beyond each edge of the view.
            updateVisibleRange(cameraY-tileHeight,cameraY+images.getViewHeight()+tileHeight);
            byte[] tts = tileMap.getTiles();
            int fm = tileMap.getMapWidth()*tileWidth*tileHeight;
            int vB= cameraY+images.getViewHeight();
            for (int ti=spriteIndex; ti<spriteTable.length && spriteTable[ti+1]*tileHeight < vB; ti+=3) {
                short cx=spriteTable[ti];
                short cy=spriteTable[ti+1];
                int id = cx + tileMap.getMapWidth()*cy;
                // Phase is 0 for one 10-tick slot in three and 1 for the other two, offset by
                // position so that neighbours do not change together. Item tiles swap between 6
                // and 20 and hint tiles between 15 and 22; taken items are 0 and stay that way.
                int phase = (tick/10+cx+cy)%3;
                if (phase>1) phase=1;
                // Tiles are rewritten only when the phase changes.
                if (spriteTable[ti+2] != phase) {
                    spriteTable[ti+2] = (short)phase;
                    switch (tts[id]) {
                        case 6:
                        case 20: {
                            if (phase == 0) tileMap.setTile(cx, cy, (byte)6);
                            else tileMap.setTile(cx, cy, (byte)20);
                            break;
                        }
                        case 15:
                        case 22: {
                            if (phase == 0) tileMap.setTile(cx, cy, (byte)15);
                            else tileMap.setTile(cx, cy, (byte)22);
                            break;
                        }
                    }
                }
            }

            switch (gameState) {
                case 0: {
                    updatePlayer(i,i1);
                    break;
                }
                case 5: {
                    // eT counts frames since the cutscene started: both ticks were set equal at
                    // the trigger, and only lastEventTick grows here.
                    int eT=lastEventTick-stageStartTick;
                    lastEventTick++;
                    // Until the key is taken, the figure throws an enemy in each 35-tick cycle
                    // whenever the next slot is free.
                    if (!keyCollected) {
                        if (enemyStates[enemyIndex]==-1) {
                            int cTick=eT%35;
                            if (cTick<23) cutFrame=1;
                            else if (cTick==23) {
                                cutFrame=0;
                                int offset=lordImage.getHeight()-itemHeight-2;
                                spawnEnemy(exitX,exitY-offset);
                            }
                        }
                    } else if (eT>0 && eT<30) {
                        cutFrame=0;
                        if (eT/4%2==0) cutY=exitY;
                        else cutY=0;
                    } else if (eT==30) {
                        cutY=0;
                        int row=exitBits & 0x3FF;
                        // Clearing bit 0 shows a hidden platform; a field of 0 means there is no
                        // platform to show.
                        if (row != 0) tileRows[row][3] &= 0xFFFE;
                    } else if (eT==50) {
                        int row=(exitBits >> 10) & 0x3FF;
                        if (row != 0) tileRows[row][3] &= 0xFFFE;
                    } else if (eT==70) {
                        int row=(exitBits >> 20) & 0x3FF;
                        if (row != 0) tileRows[row][3] &= 0xFFFE;
                        stage=stage+1;
                        gameState=0;
                    }
                    updatePlayer(i,i1);
                    break;
                }
                case 4: {
                    int eT=lastEventTick - stageStartTick;
                    lastEventTick++;
                    // Checkpoint timeline in frames: blinking from 0 to 29, the figure shown at
                    // 30, an enemy thrown at 60, blinking again from 61 to 89, platforms revealed
                    // at 90, 110 and 130, then stage 2.
                    if ((eT>=0 && eT<30) || (eT>60 && eT<90)) {
                        if (eT/4%2==0) cutY=checkpointY;
                        else cutY=0;
                    } else if (eT==30) {
                        cutY=checkpointY;
                        cutFrame=1;
                    } else if (eT==60) {
                        cutFrame=0;
                        int offset=lordImage.getHeight()-itemHeight-2;
                        spawnEnemy(checkpointX,checkpointY-offset);
                    }else if (eT==90) {
                        cutY=0;
                        int row=checkpointBits & 0x3FF;
                        if (row != 0) tileRows[row][3] &= 0xFFFE;
                    }else if (eT==110) {
                        int row=(checkpointBits >> 10) & 0x3FF;
                        if (row != 0) tileRows[row][3] &= 0xFFFE;
                    } else if (eT==130) {
                        int row=(checkpointBits >> 20) & 0x3FF;
                        if (row != 0) tileRows[row][3] &= 0xFFFE;
                        stage=stage+1;
                        gameState=0;
                    }
                    // The player keeps moving during the cutscene.
                    updatePlayer(i,i1);
                    break;
                }
                case 6: {
                    if (levelMode==2) {
                        // The countdown uses the real elapsed milliseconds, not ticks.
                        timerValue-=i;
                        if (timerValue<0) {
                            if (timerValue<0) timerValue=0;
                            timer=0;
                            gameState=3;
                        }
                    }
                    // Intro: the camera holds at the top for 2000 ms, then pans by
                    // (65000-t)*115*range/500000, reaching the full range after about 4350 ms. The
                    // break skips updatePlayer, and followCamera=false stops camera following.
                    if (timerValue>=60000) {
                        if (timerValue>=65000) cameraY=minCameraY;
                        else cameraY=minCameraY+(65000-timerValue)*115*(maxCameraY-minCameraY)/500000;

                        if (cameraY>=maxCameraY) cameraY=maxCameraY;
                        followCamera=false;
                        break;
                    }
                    // After the intro, the boss figure throws enemies from bossX/bossY once per
                    // frameCount ticks whenever the next slot is free.
                    if (enemyStates[enemyIndex]==-1) {
                        int cTick=tick%frameCount;
                        if (cTick<23) cutFrame=1;
                        else if (cTick==23) {
                            cutFrame=0;
                            int offset=lordImage.getHeight()-itemHeight-2;
                            spawnEnemy(bossX,bossY-offset);
                        }
                    }
                    updatePlayer(i,i1);
                    break;
                }
                case 3: {
                    updateGameOver(i,i1);
                    break;
                }
                case 7: {
                    // Ending timeline in ticks. From 30 to 49 the figure slides 20 px in from the
                    // right edge, from 50 to 79 it shows frame 1, from 80 to 102 it slides back
                    // out, and at 120 the end image appears. All other ticks add to timer, and
                    // past 14000 ms the game ends.
                    int eT=tick;
                    playerFrame=2;
                    if (eT>=30 && eT<50) {
                        cutFrame=0;
                        cutX=(short)(cameraX+images.getViewWidth() -(eT-29));
                    } else if (eT>=50 && eT<80) {
                        cutFrame=1;
                    } else if (eT>=80 && eT<103) {
                        cutFrame=1;
                        cutX=(short)(cameraX+images.getViewWidth() -(100-eT));
                    } else if (eT==120) {
                        reachedEnd=true;
                    } else {
                        timer+=i;
                        if (timer>7000*2) {
                            running=false;
                            finished=true;
                        }
                    }
                    updatePlayer(i,i1);
                    break;
                }
            }

            // The camera follows the player's center x and mid-height y.
            if (followCamera) {
                int vW = images.getViewWidth();
                int vH = images.getViewHeight();
                updateCamera((playerX >> tileShift)+playerWidth/2,(playerY >> tileShift)-playerHeight/2,cameraX,cameraY,vW,vH);
            }
        }
    }

    /**
     * Clips a vertical move dy starting at y1, for a horizontal span x1..x2, against a horizontal
     * line at h3 spanning h1..h2. It returns dy unless the spans overlap and h3 lies within the
     * swept range; then it returns the distance to h3. Example: y1=100, dy=20, h3=110 gives 10,
     * and y1=100, dy=-20, h3=90 gives -10.
     */
    public int collideSegment(int x1, int x2, int y1, int dy, int h1, int h2, int h3) {
        // The overlap test counts touching ends, and also a span that fully covers the line.
        if (!((x1>=h1 && x1<=h2) || (x2>=h1 && x2<=h2) || (x1<=h1 && x2>=h2))) return dy;
        int lo=y1;
        int hi=y1+dy;
        if (hi<lo) {
            int t=lo;
            lo=hi;
            hi=t;
        }
        if (h3>=lo && h3<=hi) {
            if (dy>0) return h3-lo;
            return h3-hi;
        }
        return dy;
    }

    /**
     * Recomputes each visible moving platform's x from tick alone, so a platform outside the
     * window resumes at the right place when it comes back in.
     */
    private void updatePlatforms() {
        for (int i=visibleStart; i<visibleStart+visibleCount; i++) {
            short bits=tileRows[i][3];
            // Only a direction field of exactly 2 or 4 moves the platform; 0 or 6 leaves it at its
            // last x.
            if (((bits)&6)!=2 && ((bits)&6)!=4) continue;
            // Range in pixels is the field × tileWidth. Speed is (field+1) × tileWidth/8 px, and
            // tick*sp/4 gives the distance travelled.
            int ms=((bits & 0x38)>>3)*tileWidth;
            int sp=(((bits)& 0xC0)>>6)+1;
            sp=(sp*halfTileW) >> 4;
            int off = 0;
            // A range of 0 wraps across the map. The cycle is the map width plus the platform
            // length, and subtracting the length lets the platform enter fully from beyond one
            // edge before reaching the other.
            if (ms==0) {
                int cs = (tileMap.getMapWidth()+tileRows[i][2])*tileWidth;
                if (((bits)&6)==2)
                    off=(tick*sp/4 + tileRows[i][0]+tileRows[i][2]*tileWidth) % cs;
                else if (((bits)&6)==4)
                    off = (tileRows[i][0]+cs-tick*sp/4 % cs) % cs;
                off-=tileRows[i][2]*tileWidth;
                tileXs[i]=(short)off;
            } else {
                // Ping-pong over ms pixels: p folds back after ms. Example with ms=16: a distance
                // of 20 folds to p=12.
                int mt=ms*2;
                int p=(tick*sp/4)%mt;
                if (p>ms) p=ms-(p-ms);
                if (((bits)&6)==2)
                    tileXs[i]=(short)(tileRows[i][0]+p);
                else if (((bits)&6)==4)
                    tileXs[i]=(short)(tileRows[i][0]-p);
            }
        }
    }

    private void updateProjectile() {
        if (projectileX==-1) return;
        projectileX++;
        if (projectileX>tileMap.getMapWidth()*tileWidth) projectileX=-1;
    }

    /**
     * Each live enemy falls 1 px per tick until it rests on a visible platform or a solid tile. It
     * then walks sideways in a random direction, bouncing off the map edges, and falls again when
     * its support ends. Enemies more than half a view below the view's bottom are freed.
     */
    private void updateEnemies() {
        int vH=cameraY+(images.getViewHeight()*3)/2;
        int sW=itemWidth;
        int sH=itemHeight;
        for (int i=0; i<enemyCount; i++) {
            if (enemyStates[i]==-1) continue;
            boolean ce = false;
            short ex = (short)enemyPos[i*2];
            int eRight = ex+sW;
            short ey = (short)enemyPos[i*2+1];
            int uy = enemyPos[i*2+1];
            if (uy>vH) {
                enemyStates[i]=-1;
                continue;
            }
            int step = enemyStep;
            for (int ci=visibleStart; ci<visibleStart+visibleCount; ci++) {
                if ((tileRows[ci][3]&1)!=0) continue;
                short cx = (tileXs[ci]);
                short cy = (tileRows[ci][1]);
                // Support test: a downward sweep of 2 px against each visible platform.
                int r = collideSegment(ex,eRight,ey,2,cx,cx+tileWidth*tileRows[ci][2],cy);
                if (r<2) { ce = true; break; }
            }
            int et = ex;
            int eb = ey-sH;
            if (collider.resolveMove(et << tileShift,eb << tileShift,sW << tileShift,sH << tileShift,0,step << tileShift)) {
                ce=true;
                step=collider.getHitOffsetY();
            }
            switch (enemyStates[i]) {
                case 0: {
                    if (ce) {
                        enemyStates[i]=1;
                        // A negative odd nextInt gives -1, which also takes the else branch.
                        if ((random.nextInt())%2==0) enemyDirs[i]=climbStep;
                        else enemyDirs[i]=-climbStep;
                    } else {
                        enemyPos[i*2+1]+=step;
                    }
                    break;
                }
                case 1: {

                    if (!ce) {
                        enemyStates[i]=0;
                        enemyPos[i*2+1]+=step;
                        break;
                    }

                    int nxp = enemyPos[i*2] + enemyDirs[i];
                    // At a map edge the enemy is placed one step inside and turns around.
                    if (nxp<=0) {
                        nxp=climbStep;
                        enemyDirs[i]=(byte)-enemyDirs[i];
                    } else if (nxp+sW>=tileMap.getMapWidth()*tileWidth) {
                        nxp=tileMap.getMapWidth()*tileWidth-sW-climbStep;
                        enemyDirs[i]=(byte)-enemyDirs[i];
                    }
                    enemyPos[i*2]=(short)nxp;
                    break;
                }
            }
        }
    }

    /**
     * Fills the next slot of the ring only when that slot is free. Otherwise the request is
     * dropped and enemyIndex stays put, so a busy slot blocks every spawn until it frees.
     */
    private void spawnEnemy(int x, int y) {
        if (enemyStates[enemyIndex] == -1) {
            if (x==-1) {
                // nextInt() may be negative, hence the sign flip below. x lands within
                // getViewColumns()*tileWidth-8 px of the camera's left edge.
                enemyPos[enemyIndex*2] = (short)(random.nextInt()%(images.getViewColumns()*tileWidth-8));
                if (enemyPos[enemyIndex*2]<0) enemyPos[enemyIndex*2]=(short)-enemyPos[enemyIndex*2];
                enemyPos[enemyIndex*2]+=cameraX;
            } else {
                enemyPos[enemyIndex*2]=(short)x;
            }
            enemyPos[enemyIndex*2+1]=(short)y;
            enemyStates[enemyIndex]=0;
            enemyIndex = (enemyIndex + 1) % enemyCount;
        }
    }

    public void paintGame(Graphics g) {
        // Every pixel outside the view is cleared too, or the previous screen shows around it.
        g.setColor(0,0,0);
        g.fillRect(g.getClipX(),g.getClipY(),g.getClipWidth(),g.getClipHeight());
        // All later drawing uses view coordinates, with the view centered in the canvas.
        g.translate((getWidth() - images.getViewWidth()) / 2,(getHeight() - images.getViewHeight()) / 2);

        if (gameState==10) {
            g.setClip(0,0,images.getViewWidth(),images.getViewHeight());
            // At tick 0 the frozen frame sits a full view width to the left, and at frameCount at 0.
            int offset=-images.getViewWidth() *(frameCount-tick)/frameCount;
            g.setColor(0,0,0);
            g.fillRect(offset+images.getViewWidth(),0,-offset,images.getViewHeight());
            g.drawImage(frameImage,offset,0,Graphics.TOP|Graphics.LEFT);
        } else if (gameState==11) {
            g.setClip(0,0,images.getViewWidth(),images.getViewHeight());
            // Slide-out: the frozen frame moves right by vW*tick/35 while black fills the
            // uncovered part on the left.
            int offset=images.getViewWidth() *tick/frameCount;
            g.setColor(0,0,0);
            g.fillRect(0,0,offset,images.getViewHeight());
            g.drawImage(frameImage,offset,0,Graphics.TOP|Graphics.LEFT);
        } else {
            drawWorld(g);
        }

        // The ending shows end.png until timer passes 7000 ms, then four text lines on black.
        if (gameState==7 && reachedEnd) {
            if (timer>7000) {
                Font fnt= Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD, Font.SIZE_SMALL);
                g.setFont(fnt);
                g.setClip(0,0,images.getViewWidth(),images.getViewHeight());
                g.setColor(0,0,0);
                g.fillRect(0,0,images.getViewWidth(),images.getViewHeight());
                g.setColor(255,255,255);

                int ax=images.getViewWidth()/2;
                // Lines are bottom-anchored, and the first one sits one line above the center.
                int ay=images.getViewHeight()/2-fnt.getHeight();
                g.drawString(GameMIDlet.getExtraText(4),ax,ay,Graphics.BOTTOM|Graphics.HCENTER);
                ay=ay+fnt.getHeight();
                g.drawString(GameMIDlet.getExtraText(5),ax,ay,Graphics.BOTTOM|Graphics.HCENTER);
                ay=ay+fnt.getHeight();
                g.drawString(GameMIDlet.getExtraText(6),ax,ay,Graphics.BOTTOM|Graphics.HCENTER);
                ay=ay+fnt.getHeight();
                g.drawString(GameMIDlet.getExtraText(7),ax,ay,Graphics.BOTTOM|Graphics.HCENTER);
            } else {
                g.setClip(0,0,images.getViewWidth(),images.getViewHeight());
                g.drawImage(endImage,(images.getViewWidth()-endImage.getWidth())/2,(images.getViewHeight()-endImage.getHeight())/2,Graphics.TOP|Graphics.LEFT);
            }
        }
    }

    /**
     * Draws in view coordinates: the scrolled tile map, the visible platforms, sprites and damage
     * flashes, then the game-over and HUD overlays. updatePlayer and onFrame also use it to freeze
     * a frame into frameImage.
     */
    private void drawWorld(Graphics g){
        int vW=images.getViewWidth();
        int vH=images.getViewHeight();

        g.setClip(0,0,vW,vH);

        g.setClip(0,0,vW,vH);
        tileMap.drawScrolled(g,0,0,images.getViewWidth(),images.getViewHeight(),cameraX,cameraY);

        for (int i=visibleStart; i<visibleStart+visibleCount; i++) {
            int x=tileXs[i]-cameraX;
            int y=tileRows[i][1]-cameraY;
            if ((tileRows[i][3]&1)==0) {
                // Each platform tile bobs by 0 or 1 px. The phase/2 offset runs over a 4-step
                // cycle shifted per tile and per platform, advancing every 32 ticks.
                int phase=(tick+i*3)/32%4;
                for (int j=0; j<tileRows[i][2]; j++) {
                    g.drawImage(tileImages[13],x,y+phase/2,Graphics.TOP|Graphics.LEFT);
                    phase++;
                    phase = phase%4;
                    x+=tileWidth;
                }
            }
        }

        drawSprites(g);

        int dw=damageImage.getWidth()/2;
        int dh=damageImage.getHeight();
        for (int i=0; i<hitMarkers.length; i+=2) {
            if (hitMarkers[i]==-1) continue;
            int x=hitMarkers[i]-cameraX;
            int y=hitMarkers[i+1]-cameraY;
            g.setClip(0,0,vW,vH);
            g.clipRect(x,y-dh,dw,dh);
            // Shows the two damage frames in turn, switching every 3 ticks since the hit.
            g.drawImage(damageImage,x-dw*((tick-hitMarkerTicks[i/2])/3%2),y,Graphics.BOTTOM|Graphics.LEFT);
        }

        if (gameState==3) {
            int sX=images.getGameOverX();
            int sY=images.getGameOverY();
            // Clipped to half the image. Running out of lives shows the top half; any other game
            // over (a timeout) shows the bottom half.
            g.setClip(sX,sY,gameOverImage.getWidth(),gameOverImage.getHeight()/2);
            g.drawImage(gameOverImage,sX,sY-
                    (livesLeft==0 ? 0 : gameOverImage.getHeight()/2),Graphics.TOP|Graphics.LEFT);
        }

        // No HUD is drawn in the ending (gameState 7, levelMode -1).
        if (gameState!=7 && levelMode>=0) {
            g.setClip(0,0,vW,vH);
            int ax=images.getLivesX();
            int ay=images.getLivesY();
            // Life icons are drawn from livesX toward the left.
            for (int i=0; i<livesLeft; i++) {
                g.setClip(ax,ay,tileWidth,tileHeight);
                g.drawImage(tileImages[24],ax,ay,Graphics.TOP|Graphics.LEFT);
                ax-=tileWidth;
            }

            if (levelMode==2) {
                // After the intro's first 2000 ms, three messages follow one another, the last
                // blinking every 200 ms.
                if (timerValue>=60000) {
                    int t=timerValue-60000;
                    if (t>3500 && t<5000) {
                        drawMessage(g,GameMIDlet.getExtraText(1));
                    } else if (t>2000 && t<3400) {
                        drawMessage(g,GameMIDlet.getExtraText(2));
                    }else if (t>0 && t<1900  &&  timerValue/200%2==0) {
                        drawMessage(g,GameMIDlet.getExtraText(3));
                    }
                }

                // Remaining spawn tiles are shown with their two-tile icon; the counter blinks
                // every 500 ms during the intro.
                if (timerValue<60000 || timerValue/500%2==0) {
                    g.setClip(0,0,vW,vH);
                    int bx=images.getCounterX();
                    int by=images.getCounterY()-2;
                    g.drawImage(tileImages[12],bx,by,Graphics.TOP|Graphics.LEFT);
                    g.drawImage(tileImages[21],bx,by-tileHeight,Graphics.TOP|Graphics.LEFT);

                    bx=bx+tileWidth+3;
                    by=by+(tileHeight-numberImages[0].getHeight())/2;
                    drawDigits(g,bx,by,numberImages,images.getNumberFrameWidth(),1,spawnIds.length-spawnIndex, false);
                }
                // Saniye göstergesi
                if (timerValue>10000 || tick/15%2==0) {
                    int sec=timerValue/1000;
                    if (sec>60) sec=60;
                    g.setClip(0,0,vW,vH);
                    int sx=images.getSecondsX();
                    int sy=images.getSecondsY();
                    drawDigits(g,sx,sy,numberImageSet,images.getNumberSpacing(),2,sec, false);
                }
            } else {
                g.setClip(0,0,vW,vH);
                int x=images.getCounterX();
                int y=images.getCounterY();
                // Items left, never below 0, on four places with the leftmost replaced by image
                // 10.
                int displayItems=totalItems-itemsGathered;
                if (displayItems<0) displayItems=0;
                drawDigits(g,x,y,numberImages,
                        images.getNumberFrameWidth(),4,displayItems, true);
            }
        }

        // The hint shows while a hint or door tile is under the player, for 2000 ms from first
        // contact.
        if (pendingItem!=-1 && hintTimer>0) {
            drawMessage(g,GameMIDlet.getExtraText(0));
        }
    }

    /**
     * Draws a black box the size of the text plus 4 px, centered horizontally, with the text's
     * bottom 3 px below the middle of the view.
     */
    public void drawMessage(Graphics g, String message) {
        g.setClip(0,0,images.getViewWidth(),images.getViewHeight());

        Font hintFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
        g.setFont(hintFont);
        int hintWidth=hintFont.stringWidth(message)+4;
        int hintHeight=hintFont.getHeight()+4;
        int hintY=images.getViewHeight()/2+3;

        g.setColor(0,0,0);
        g.fillRect(images.getViewWidth()/2-hintWidth/2,hintY-hintHeight+2,hintWidth,hintHeight);
        g.setColor(255,255,255);
        g.drawString(message,images.getViewWidth()/2,hintY,Graphics.BOTTOM|Graphics.HCENTER);
    }

    /**
     * Draws one frame from each sprite sheet by clipping to that frame and shifting the sheet left
     * by frame × width.
     */
    private void drawSprites(Graphics g){
        int vW=images.getViewWidth();
        int vH=images.getViewHeight();
        if (gameState==4 || gameState==5 || gameState==6 || gameState==7) {
            int cX=cutX-cameraX;
            int cY=cutY-cameraY;
            int sw=images.getEndingFrameWidth();
            int fh=images.getFigureFrameWidth();
            int ih=lordImage.getHeight();
            g.setClip(0,0,vW,vH);
            int aa;
            // The ending uses frames at the start of lordImage; the other states use figure frames
            // placed after two ending-width frames.
            if (gameState==7) {
                g.clipRect(cX,cY-ih,sw,ih);
                aa=cX-sw*cutFrame;
            } else {
                g.clipRect(cX,cY-ih,fh,ih);
                aa=cX-(sw*2+fh*cutFrame);
            }
            g.drawImage(lordImage,aa,cY,Graphics.BOTTOM|Graphics.LEFT);
        }

        if (projectileX!=-1) {
            int cX=projectileX-cameraX;
            int cY=projectileY-cameraY;
            int sw=itemWidth;
            int ih=itemHeight;
            g.setClip(0,0,vW,vH);
            g.clipRect(cX,cY-ih,sw,ih);
            // Projectile frames 1 and 2 of items.png, switching every 6 ticks.
            int ii=cX+-sw*(1+tick/6%2);
            g.drawImage(itemsImage,ii,cY,Graphics.BOTTOM|Graphics.LEFT);
        }

        int sw=itemWidth;
        int ih=itemHeight;

        for (int i=0; i<enemyCount; i++) {
            if (enemyStates[i]==-1) continue;
            int cX=enemyPos[i*2]-cameraX;
            int cY=enemyPos[i*2+1]-cameraY;
            g.setClip(0,0,vW,vH);
            g.clipRect(cX,cY-ih,sw,ih);
            // Enemy frames 3 and 4, switching every 2 ticks.
            int ii=cX-sw*(3+tick/2%2);
            g.drawImage(itemsImage,ii,cY,Graphics.BOTTOM|Graphics.LEFT);
        }

        if (gameState != 3){
            int cX = (playerX >> 4)-cameraX;
            // The player is drawn one pixel lower than the feet line.
            int cY = (playerY >> 4)-cameraY+1;
            int ih2 = playerImage.getHeight();
            g.setClip(0,0,vW,vH);
            g.clipRect(cX,cY-ih2,playerWidth,ih2);
            int ii = cX-playerWidth*playerFrame;
            g.drawImage(playerImage,ii,cY,Graphics.BOTTOM|Graphics.LEFT);
        }
    }

    /**
     * Draws val right-aligned, least significant digit first, moving left by w each time. Without
     * last it stops after the highest nonzero digit, so 0 draws a single digit. With last it fills
     * all len places and draws the leftmost as image 10. Example: val 7, len 4, last gives image
     * 10, 0, 0, 7.
     */
    private void drawDigits(Graphics g, int x, int y, Image[] images, int w, int len, int val, boolean last) {
        int cx=x+(len-1)*w;
        for (int i=0; i<len; i++) {
            int dig=val%10;
            val=val/10;
            if (last && i==len-1) dig=10;
            g.drawImage(images[dig],cx,y,Graphics.TOP|Graphics.LEFT);
            cx-=w;
            if (!last && val==0) break;
        }
    }

    public boolean isGameActive() {
        return running;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * The score is the number of items collected in this game.
     */
    public int getScore() {
        return itemsGathered;
    }

    public void setScore(int score) {
        itemsGathered = score;
    }

    /**
     * Reads the map from the stream's current position. It then gives the collider the tile array
     * and the per-tile flags, and sets the camera margins and the horizontal camera bound.
     */
    private void loadLevelData(DataInputStream stream) throws Exception {
        tileMap.setViewSize(tileImages, images.getViewColumns(), images.getViewRows());
        tileMap.loadMap(stream,0);

        collider.setMap(tileMap.getTiles(), tileMap.getMapWidth(), tileMap.getMapHeight(), tileWidth, tileHeight, tileFlags);

        followingX=false;
        followingY=false;
        // Margin and threshold are both half the view minus 2, for example 62 for a 128 px view.
        cameraMarginX=(images.getViewWidth() /2)-2;
        cameraMarginY=(images.getViewHeight() /2)-2;
        cameraThresholdX=(images.getViewWidth()/2)-2;
        cameraThresholdY=(images.getViewHeight()/2)-2;
        // A map narrower than the view pins the camera at 0.
        maxCameraX= tileMap.getMapWidth()*tileWidth-images.getViewWidth();
        if (maxCameraX<0) maxCameraX=0;
        collider.setShift(tileShift);
    }

    /**
     * Places the player and sets the camera's vertical band for an area: -1 the ending, 0 the main
     * area, 1 the timed area, and 2 and up the door sections. Each call also frees all enemies and
     * damage flashes. Only -1 and 1 set gameState; after a slide, returnState decides the state.
     */
    void enterState(int state){
        if (state==-1) {
            // Ending: min and max are equal, so the camera cannot move vertically.
            maxCameraY=tileMap.getMapHeight()*tileHeight-images.getViewHeight()-tileHeight*5+3;
            minCameraY=maxCameraY;
            playerX=(images.getViewColumns()*tileWidth/2 - tileWidth*3) << 4;
            playerY=((tileMap.getMapHeight()-7)*tileHeight -1) << 4;
            cutX=(short)((playerX >> 4) - getWidth()/2+images.getViewWidth() +49);
            cutY=(short)(playerY >> 4);
            gameState=7;
            levelMode=-1;
        } else if (state==0) {
            minCameraY=0;
            maxCameraY=topRowIndex*tileHeight - images.getViewHeight() -1;
            playerX=startX;
            playerY=startY;
            // Returning from a door section restores the saved position once.
            if (savedX!=-1) {
                playerX=savedX;
                playerY=savedY;
                savedX=-1;
                savedY=-1;
            }
            levelMode=0;
        } else if (state==1) {
            minCameraY= topRowIndex*tileHeight;
            maxCameraY= bottomRowIndex*tileHeight - images.getViewHeight() -1;
            playerX=goalX;
            playerY=goalY;
            timerValue=67000;
            cutX=bossX;
            cutY=bossY;
            byte[] whs = tileMap.getTiles();
            int mw = tileMap.getMapWidth();
            // Each spawn tile taken outside the timed area (hitCount) turns one bonus pair into
            // tile 23, up to the number of pairs.
            for (int k=0; k<hitCount && k<bonusTileIds.length; k++) {
                short bi = bonusTileIds[k];
                whs[bi]=(byte)23;
                whs[bi+1]=(byte)23;
            }
            // Removes every spawn tile but the first, together with the tile above it (one map row
            // back), so the chain in updatePlayer reveals them one at a time.
            for (int bi=1; bi<spawnIds.length; bi++) {
                short sid=spawnIds[bi];
                whs[sid]=0;
                whs[sid-mw]=0;
            }
            spawnIndex=0;
            for (int bi=0; bi<enemyStates.length; bi++) {
                enemyStates[bi]=-1;
            }
            gameState=6;
            levelMode=2;
        } else {
            if (state==2) {
                minCameraY= bottomRowIndex*tileHeight;
            } else {
                // Door section s (state 2+s) spans from the previous section's lower row, or from
                // bottomRowIndex for the first section, down to checkpointRows[s].
                minCameraY=checkpointRows[state -3]*tileHeight;
            }
            maxCameraY=checkpointRows[state-2]*tileHeight - images.getViewHeight() -1;
            savedX=playerX;
            savedY=playerY;
            playerX=doorXs[state-2];
            playerY=doorYs[state-2];
            levelMode=1;
        }
        // Horizontally the player starts half the view minus 2 from the left edge. Vertically the
        // camera centers the player using half the canvas height (getHeight), then both axes are
        // clamped.
        cameraX=(playerX >> tileShift)+playerWidth/2-cameraMarginX;
        cameraY=(playerY >> tileShift)-getHeight()/2;
        if (cameraX<0) cameraX=0;
        if (cameraX>maxCameraX) cameraX=maxCameraX;
        if (cameraY<minCameraY) cameraY=minCameraY;
        if (cameraY>maxCameraY) cameraY=maxCameraY;
        // enemyPos and hitMarkers both hold 2*enemyCount entries, so one loop clears both.
        for (int i = 0; i < enemyPos.length; i++) {
            hitMarkers[i]=-1;
            enemyPos[i]=-1;
        }
        for (int i = 0; i < enemyDirs.length; i++) {
            enemyDirs[i]=0;
            enemyStates[i] = -1;
        }
    }

}
