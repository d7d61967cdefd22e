package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Level slots, tile map, cell grid and camera: loads the maps "/m0", "/m1", ... (dungeon levels listed in "/dd"),
 * reveals cells around the hero, converts between tiles, pixels and fixed point, and draws the world.
 */
public final class LevelLoader {

    /** Level slots, 10 entries each: frames, tile flags, objects, count, timers, count, info, -, cell grid, zones. */
    public static Object[][] levels = new Object[2][];
    /** Active slot, -1 = none. */
    public static int currentLevel = -1;
    /** Info array of the active slot (25 values), null when no level is active. */
    public static int[] stats = null;

    /** Tile flags [y][x] of the active slot: 1 wall, 2 low obstacle, 16 seen, 64 active. */
    public static byte[][] tileFlags = null;
    /** Tile frames [y][x] of the active slot, -1 = empty. */
    public static short[][] levelCache = null;
    /** Map size in tiles. */
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    /** Overview map, rebuilt by ScreenRenderer.paintDialog when null. */
    public static Image minimapImage = null;

    /** The actor the camera follows, null = none. */
    public static GameActor cameraTarget = null;
    /** View centre (px), never clamped. */
    public static int smoothCameraX = 0;
    public static int smoothCameraY = 0;
    /** Drawn view centre (px): clamped to the map, plus shake. */
    public static int cameraX = 0;
    public static int cameraY = 0;
    private static int shakeSize = 0;
    private static int shakeTime = 0;

    /**
     * Loads fixed map mapId into a slot without activating it.
     */
    public static void setupLevel(int slot, int mapId) {
        // The global object list and timers are cleared first because storeLevel saves them as
        // this slot's lists.
        GameCore.resetWorld();
        GameCore.clearObjects();
        GameCore.timers = null;
        GameCore.effectCount = 0;

        Object[] level = levels[slot] = new Object[10];
        int[] info = new int[25];
        level[6] = info;

        DataInputStream in = null;
        try {
            in = new DataInputStream(RecordUtil.openResource("/m" + mapId));
            for (int i = 0; i < 25; i++) {
                info[i] = in.readInt();
            }
            int w = in.readShort();
            int h = in.readShort();

            byte[][] flags = new byte[h][w];
            for (int y = 0; y < h; y++) {
                in.readFully(flags[y]);
            }
            level[1] = flags;

            short[][] frames = new short[h][w];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    frames[y][x] = in.readShort();
                }
            }
            level[0] = frames;

            // The header gives the cell grid size: info[12] columns and info[13] rows, each plus a
            // border of one cell.
            int[][] grid = new int[info[13] + 2][info[12] + 2];
            for (int y = 0; y < grid.length; y++) {
                for (int x = 0; x < grid[y].length; x++) {
                    grid[y][x] = in.readInt();
                }
            }
            level[8] = grid;

            int zoneBytes = in.readShort();
            if (zoneBytes > 0) {
                byte[] zones = new byte[zoneBytes];
                in.readFully(zones);
                level[9] = zones;
            }

            info[16] = -1;
            GameCore.readObjects(in, 0, 0, info, null, null);
        } catch (Throwable e) {
        }
        try {
            in.close();
        } catch (Throwable e) {
        }

        // The hero is added after the map objects, so every loaded slot holds the hero in its own
        // list.
        GameCore.addObject(GameCore.hero);

        // storeLevel writes to the active slot, so this slot is made active only while the lists
        // are stored; it is left inactive afterwards.
        currentLevel = slot;
        storeLevel();
        currentLevel = -1;

        info[0] = 0;
        info[1] = mapId;
        info[3] = 0;
        info[4] = 1;
    }

    /**
     * Loads a part of a dungeon level (list "/dd") into a slot; seed -1 picks a new one.
     */
    public static void setupLevel(int slot, int level, int part, int seed) {
        int name = 0;
        int parts = 1;
        int mapId = 0;
        DataInputStream in = null;
        try {
            in = new DataInputStream(RecordUtil.openResource("/dd"));
            in.readShort();
            in.readShort();
            for (int i = 0; i < level; i++) {
                // Each level record starts with its length, so earlier levels are skipped whole.
                in.skip(in.readShort());
            }
            in.readShort();
            name = in.readInt();
            parts = in.readByte();
            for (int i = 0; i < parts; i++) {
                short id = in.readShort();
                // A part outside 0..parts-1 leaves mapId at 0.
                if (i == part) {
                    mapId = id;
                }
            }
        } catch (Throwable e) {
        }
        try {
            in.close();
        } catch (Throwable e) {
        }

        if (seed == -1) {
            // Masking keeps the seed non-negative, so a stored seed never equals -1 and reusing it
            // rebuilds the same part.
            seed = (int) System.currentTimeMillis() & 0x7fffffff;
        }
        // The generator is seeded before the map loads, so random draws made while loading follow
        // the seed.
        RecordUtil.seedRandom(seed);
        setupLevel(slot, mapId);

        int[] info = (int[]) levels[slot][6];
        info[0] = 1;
        info[1] = level;
        info[2] = name;
        info[3] = part;
        info[4] = parts;
        info[5] = seed;
    }

    /**
     * Makes a slot the active level (-1 = none), storing the active one first.
     */
    public static void setLevelActive(int slot, boolean reveal) {
        // The active slot is stored first because the GameCore lists are overwritten below.
        if (currentLevel >= 0 && levels[currentLevel] != null) {
            storeLevel();
        }
        currentLevel = slot;
        minimapImage = null;

        Object[] level;
        if (slot < 0 || (level = levels[slot]) == null) {
            currentLevel = -1;
            stats = null;
            levelCache = null;
            tileFlags = null;
            mapWidth = 0;
            mapHeight = 0;
            return;
        }

        GameCore.objects = (GameActor[]) level[2];
        GameCore.objectCount = ((Integer) level[3]).intValue();
        GameCore.timers = (short[]) level[4];
        GameCore.effectCount = ((Integer) level[5]).intValue();
        // The visible range is reset to the whole object list.
        GameCore.firstVisible = 0;
        GameCore.lastVisible = GameCore.objectCount - 1;

        stats = (int[]) level[6];
        levelCache = (short[][]) level[0];
        tileFlags = (byte[][]) level[1];
        mapHeight = tileFlags == null ? 0 : tileFlags.length;
        mapWidth = mapHeight == 0 ? 0 : tileFlags[0].length;
        cameraTarget = GameCore.hero;

        if (reveal) {
            revealArea(GameCore.hero.tileX, GameCore.hero.tileY);
            updateCamera(true);
        }
    }

    /**
     * Stores the object list and timers into the active slot.
     */
    public static void storeLevel() {
        Object[] level = levels[currentLevel];
        level[2] = GameCore.objects;
        // Counts are boxed because a slot holds only objects.
        level[3] = new Integer(GameCore.objectCount);
        level[4] = GameCore.timers;
        level[5] = new Integer(GameCore.effectCount);
    }

    /**
     * Starts the level's music (lowest set bit of stats[19]).
     */
    public static void startLevelMusic() {
        if (stats == null) {
            return;
        }
        for (int bit = 0; bit < 32; bit++) {
            // Shift binds tighter than &, so this tests bit number bit; with stats[19] = 0 no
            // music starts.
            if ((stats[19] & 1 << bit) != 0) {
                SoundManager.playSoundInGroup(bit);
                break;
            }
        }
    }

    /**
     * Marks every cell explored and every tile seen.
     */
    public static void markAllSeen() {
        if (stats == null) {
            return;
        }
        int[][] grid = (int[][]) levels[currentLevel][8];
        for (int y = 0; y < grid.length; y++) {
            for (int x = 0; x < grid[y].length; x++) {
                grid[y][x] |= 0x40000000;
            }
        }
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                tileFlags[y][x] |= 16;
            }
        }
        minimapImage = null;
    }

    /**
     * Activates the cells reachable from the cell of tile (tx, ty) through open edges;
     * cells explored for the first time get their zone objects.
     */
    public static void revealArea(int tx, int ty) {
        if (stats == null) {
            return;
        }
        int[][] grid = (int[][]) levels[currentLevel][8];
        int w = stats[8];
        int h = stats[9];
        int cols = stats[12];
        int rows = stats[13];

        // Active (64) is cleared on the whole map first, so only the cells reached from this cell
        // stay active; seen (16) is kept.
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                tileFlags[y][x] &= ~64;
            }
        }

        // The grid has a one-cell border, so cells run 1..cols and 1..rows and neighbour lookups
        // stay inside the arrays.
        boolean[][] reached = new boolean[rows + 2][cols + 2];
        // Each cell enters the queue at most once because reached is set before queuing, so cols *
        // rows entries are enough.
        int[] queue = new int[cols * rows];
        int head = 0;
        int tail = 0;
        // regionX and regionY shift tiles by half a cell; with stats[8] = 8, tiles 4..11 lie in
        // column 1 and 12..19 in column 2, and because division truncates toward zero, tiles 0..3
        // also give column 1.
        int cx = regionX(tx);
        int cy = regionY(ty);
        if (cx >= 1 && cx <= cols && cy >= 1 && cy <= rows) {
            reached[cy][cx] = true;
            // Packs row and column into one int; both must stay below 65536.
            queue[tail++] = cy << 16 | cx;
        }
        while (head < tail) {
            cx = queue[head] & 0xffff;
            cy = queue[head++] >> 16;

            // A single-row or single-column map starts at tile 0 instead of half a cell before the
            // first cell.
            int top = rows == 1 ? 0 : cy * h - h / 2;
            int left = cols == 1 ? 0 : cx * w - w / 2;
            for (int y = top < 0 ? 0 : top; y < top + h && y < mapHeight; y++) {
                for (int x = left < 0 ? 0 : left; x < left + w && x < mapWidth; x++) {
                    tileFlags[y][x] |= 16 | 64;
                }
            }
            // Zone objects spawn only the first time a cell is explored, so revisiting a cell
            // spawns nothing.
            if ((grid[cy][cx] & 0x40000000) == 0) {
                grid[cy][cx] |= 0x40000000;
                GameCore.spawnAt(cx, cy, null, false);
            }

            for (int dir = 0; dir < 4; dir++) {
                // A set bit dir or dir + 4 closes that edge; only edges with both bits clear let
                // the search spread.
                if ((grid[cy][cx] & 0x11 << dir) == 0) {
                    int nx = cx + dxForDir(dir);
                    int ny = cy + dyForDir(dir);
                    if (nx >= 1 && nx <= cols && ny >= 1 && ny <= rows && !reached[ny][nx]) {
                        reached[ny][nx] = true;
                        queue[tail++] = ny << 16 | nx;
                    }
                }
            }
        }
        minimapImage = null;
    }

    /**
     * Moves the view towards the camera target (snap: at once), clamps it to the map and adds shake.
     */
    public static void updateCamera(boolean snap) {
        if (stats == null) {
            return;
        }
        if (cameraTarget != null) {
            int tx = cameraTarget.posX >> 4;
            int ty = cameraTarget.posY >> 4;
            if (snap) {
                smoothCameraX = tx;
                smoothCameraY = ty;
            } else {
                // Halves the gap each call: 100 px off becomes 50, then 25; integer division can
                // leave it 1 px short.
                smoothCameraX += (tx - smoothCameraX) / 2;
                smoothCameraY += (ty - smoothCameraY) / 2;
            }
        }
        int size = mapWidth * 12;
        int half = GameGraphics.screenWidth / 2;
        // A map no wider than the screen is centred; otherwise the centre is kept at least half a
        // screen from each edge. With a 360 px map and a 240 px screen, cameraX stays in 120..240.
        cameraX = size <= half * 2 ? size / 2
            : smoothCameraX < half ? half : smoothCameraX > size - half ? size - half : smoothCameraX;
        size = mapHeight * 12;
        half = GameGraphics.screenHeight / 2;
        cameraY = size <= half * 2 ? size / 2
            : smoothCameraY < half ? half : smoothCameraY > size - half ? size - half : smoothCameraY;
        if (shakeTime > 0) {
            shakeTime -= 100;
            // Shake adds an offset in -shakeSize..shakeSize and stops once shakeTime reaches 0 at
            // 100 per call.
            cameraX += RecordUtil.randomBelow(shakeSize * 2 + 1) - shakeSize;
            cameraY += RecordUtil.randomBelow(shakeSize * 2 + 1) - shakeSize;
        }
    }

    public static void setShake(int size, int ms) {
        shakeSize = size;
        shakeTime = ms;
    }

    /** Fixed-point position to screen x. */
    public static int toScreenX(int pos) {
        return (pos >> 4) - cameraX + GameGraphics.screenWidth / 2;
    }

    /** Fixed-point position to screen y. */
    public static int toScreenY(int pos) {
        return (pos >> 4) - cameraY + GameGraphics.screenHeight / 2;
    }

    /**
     * Draws the world view: tiles, ground effects and the visible objects.
     */
    public static void draw(Graphics g) {
        GameGraphics.fillScreen(g, 0);
        if (stats == null) {
            return;
        }
        int left = cameraX - GameGraphics.screenWidth / 2;
        int top = cameraY - GameGraphics.screenHeight / 2;

        if (levelCache != null) {
            // Negative offsets would truncate toward zero, so they start at tile 0 directly.
            int x0 = left < 0 ? 0 : left / 12;
            int y0 = top < 0 ? 0 : top / 12;
            int x1 = (left + GameGraphics.screenWidth) / 12;
            int y1 = (top + GameGraphics.screenHeight) / 12;
            if (x1 >= mapWidth) {
                x1 = mapWidth - 1;
            }
            if (y1 >= mapHeight) {
                y1 = mapHeight - 1;
            }
            for (int y = y0; y <= y1; y++) {
                short[] row = levelCache[y];
                for (int x = x0; x <= x1; x++) {
                    if (row[x] != -1) {
                        GameGraphics.drawPackedTile(g, x * 12 - left, y * 12 - top, stats[17], row[x]);
                    }
                }
            }
        }

        short[] t = GameCore.timers;
        if (t != null) {
            for (int i = 0; i < GameCore.effectCount; i++) {
                // Each effect takes 8 shorts: 3 and 4 select the sprite, 6 and 7 hold its position
                // in pixels.
                int b = i << 3;
                GameGraphics.drawSprite(g, t[b + 6] - left, t[b + 7] - top, t[b + 3], t[b + 4]);
            }
        }

        GameActor[] objs = GameCore.objects;
        if (objs != null) {
            int last = GameCore.lastVisible;
            if (last >= GameCore.objectCount) {
                last = GameCore.objectCount - 1;
            }
            // All drawn flags are cleared in a pass of their own before any paint runs.
            for (int i = GameCore.firstVisible; i <= last; i++) {
                if (objs[i] != null) {
                    objs[i].drawn = false;
                }
            }
            for (int i = GameCore.firstVisible; i <= last; i++) {
                if (objs[i] != null) {
                    objs[i].paint(g);
                }
            }
        }
    }

    /** Tile to fixed point (the tile's corner). */
    public static int tileToPixelX(int t) {
        // A tile is 12 px and positions carry 4 fraction bits, so one tile is 192 units; tile 3
        // spans 576..767.
        return t * 192;
    }

    public static int tileToPixelY(int t) {
        return t * 192;
    }

    /** Fixed point to tile. */
    public static int pixelToTileX(int pos) {
        return pos / 192;
    }

    public static int pixelToTileY(int pos) {
        return pos / 192;
    }

    /** Tile to fixed point (the tile's centre). */
    public static int snapX(int t) {
        // Centre of tile 3 is 576 + 96 = 672, which is 42 px.
        return t * 192 + 96;
    }

    public static int snapY(int t) {
        return t * 192 + 96;
    }

    /** Pixels to fixed point. */
    public static int cellToFixedX(int px) {
        return px << 4;
    }

    public static int cellToFixedY(int px) {
        return px << 4;
    }

    /** Tile to cell column (1..stats[12]). */
    public static int regionX(int t) {
        return (t - stats[8] / 2) / stats[8] + 1;
    }

    /** Tile to cell row (1..stats[13]). */
    public static int regionY(int t) {
        return (t - stats[9] / 2) / stats[9] + 1;
    }

    public static boolean sameTileArea(int tx1, int ty1, int tx2, int ty2) {
        return regionX(tx1) == regionX(tx2) && regionY(ty1) == regionY(ty2);
    }

    /** Directions: 0 up, 1 right, 2 down, 3 left. */
    public static int dxForDir(int d) {
        // Direction 1 gives +1 and 3 gives -1; dyForDir gives -1 for 0 and +1 for 2.
        return (d & 1) == 0 ? 0 : 2 - d;
    }

    public static int dyForDir(int d) {
        return (d & 1) != 0 ? 0 : d - 1;
    }

    public static byte directionTo(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Ties go vertical, and equal points give 0 (up).
        if (Math.abs(dx) > Math.abs(dy)) {
            return (byte) (dx > 0 ? 1 : 3);
        }
        return (byte) (dy > 0 ? 2 : 0);
    }

    /** True outside the map and on walls and low obstacles. */
    public static boolean isBlocking(int tx, int ty) {
        // Bounds are tested before tileFlags is indexed, so any tile coordinate may be passed.
        return tx < 0 || ty < 0 || tx >= mapWidth || ty >= mapHeight || (tileFlags[ty][tx] & 3) != 0;
    }

    /** As isBlocking; layers 2 and up (projectiles) pass low obstacles. */
    public static boolean blocksMove(int tx, int ty, int layer) {
        return tx < 0 || ty < 0 || tx >= mapWidth || ty >= mapHeight
            || (tileFlags[ty][tx] & (layer < 2 ? 3 : 1)) != 0;
    }

    /**
     * True if no tile strictly between the two tiles is a wall or off the map.
     */
    public static boolean hasLineOfSight(int x1, int y1, int x2, int y2) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;
        int err = dx - dy;
        // Bresenham steps; the start and end tiles are never tested, and only walls (bit 1) block
        // sight.
        while (x1 != x2 || y1 != y2) {
            int e2 = err * 2;
            if (e2 > -dy) {
                err -= dy;
                x1 += sx;
            }
            if (e2 < dx) {
                err += dx;
                y1 += sy;
            }
            if (x1 == x2 && y1 == y2) {
                break;
            }
            if (x1 < 0 || y1 < 0 || x1 >= mapWidth || y1 >= mapHeight || (tileFlags[y1][x1] & 1) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * True if (x2, y2) lies in direction dir from (x1, y1) (fixed point) and the line between is clear.
     */
    public static boolean hasLineOfSight(int dir, int x1, int y1, int x2, int y2) {
        // The direction is taken from the fixed-point positions, not from the tiles.
        return directionTo(x1, y1, x2, y2) == dir
            && hasLineOfSight(pixelToTileX(x1), pixelToTileY(y1), pixelToTileX(x2), pixelToTileY(y2));
    }
}
