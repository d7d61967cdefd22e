/*
 * Routes each frame's update and paint by the current screen id from HG, and draws the level
 * overview dialog with a cached half-scale minimap. On play screens, updateScreen counts down a
 * stats timer and then runs the script, camera, actor, placement and timer updates in a fixed
 * order; paint layers the level, overlay, menu or message for the same ids. measure and
 * clearMessageFor pair up for states 2 and 3, because measure sets a GameCore message whose line
 * count gives its result. paintDialog builds the minimap image on its first call from the region
 * grid, tiles and actors, stores it in LevelLoader.minimapImage and reuses it while that field is
 * set.
 */
package unnamed;

import game2.HG;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-state update and paint dispatch, plus the map overview screen.
 * measure computes layout offsets for a state; paintDialog draws the
 * overview map with its title and hint lines.
 */
public final class ScreenRenderer
{

    public static void updateScreen() {
        switch(HG.getScreenId()) {
            case 0:
            case 1:
            case 3:
            case 7:
            case 8:
            case 10:
            case 11:
                // stats[24] drops by 100 per update and endWave fires once, on the update that
                // reaches zero; for example 250 becomes 150, then 50, then -50, which is clamped
                // to 0 before endWave runs.
                if(LevelLoader.stats != null && LevelLoader.stats[24] > 0) {
                    LevelLoader.stats[24] -= 100;
                    if(LevelLoader.stats[24] <= 0) {
                        LevelLoader.stats[24] = 0;
                        GameCore.endWave();
                    }
                }
                // Suspended scripts resume before the camera and actors move, so state they change
                // is seen by the same frame's updates.
                ScriptVm.resumeSuspended();
                LevelLoader.updateCamera(false);
                GameCore.updateAll();
                GameCore.updatePlacement();
                GameCore.updateTimers();
                return;

            case 4:
                ItemList item = ItemList.create(0x10029, 9, 12);
                // primaryArg defaults to store 5 and is only changed when an existing store holds
                // a larger leading timestamp than the value kept from the previous iteration.
                item.primaryArg = 5;
                long oldest = 0L;
                for(int i = 4; i <= 5; i++) {
                    if(!RecordUtil.recordStoreExists(i)) {
                        continue;
                    }
                    long saveTime = 0L;
                    try {
                        DataInputStream in = RecordUtil.readStore(i);
                        // The first long of the store is its timestamp; a store that fails to read
                        // keeps saveTime at 0 and so is never chosen.
                        saveTime = in.readLong();
                        in.readInt();
                        in.close();
                    } catch(Throwable e) { }
                    // Trace: store 4 stamped 100 and store 5 stamped 50 give 100 > 0, so
                    // primaryArg becomes 4, then 50 > 100 fails, so it stays 4.
                    if(saveTime > oldest) {
                        item.primaryArg = i;
                    }
                    oldest = saveTime;
                }

                return;

            case 5:
                Game.update();
                return;

            case 6:
                return;

            case 9:
                // Screen 0 is restored only when updateMessage reports true.
                if(GameCore.updateMessage()) {
                    HG.setScreen(0);
                }
                return;

            case 2:
            default:
                return;
        }
    }

    /**
     * Wraps the actor as user data of a new list, loads default table 46 and pushes it on top of
     * the current screen.
     */
    public static void showItem(GameActor obj) {
        ItemList item = new ItemList();
        item.setUserData(obj);
        item.pushDefaultTable(46);
        HG.pushScreen(item);
    }

    public static int computeOffset(int offset) {
        // The result is (H - 6*offset + H/10) / 2; with a screen height of 320 and offset 20, the
        // margin is 32 and the result is (320 - 120 + 32) / 2 = 116.
        int margin = GameGraphics.screenHeight / 10;
        margin = (GameGraphics.screenHeight - offset * 6 + margin) / 2;
        return margin;
    }

    public static void paint(Graphics g) {
        switch(HG.getScreenId()) {
            case 0:
            case 10:
            case 11:
                LevelLoader.draw(g);
                GameCore.paintOverlay(g);
                return;

            case 4:
                LevelLoader.draw(g);
                g.setColor(0);
                // Lines from (i,0) to (0,i) fill every other anti-diagonal x+y = i with i even,
                // covering the top-left triangle of the screen.
                for(int i = 0; i < GameGraphics.screenWidth; i += 2) {
                    g.drawLine(i, 0, 0, i);
                }

                // Starting at the parity of the width keeps W+i even, so these lines continue the
                // same even anti-diagonals below the first set and give an unbroken hatch.
                for(int i = GameGraphics.screenWidth & 1; i < GameGraphics.screenHeight; i += 2) {
                    g.drawLine(GameGraphics.screenWidth, i, 0, GameGraphics.screenWidth + i);
                }
                return;

            case 5:
                Game.paint(g, -1, 0);
                return;

            case 6:
                return;

            case 2:
            case 8:
            default:
                return;

            case 7:
                // The order of draws matters: the menu is drawn last so it sits above the level
                // and its overlay.
                LevelLoader.draw(g);
                GameCore.paintOverlay(g);
                Menu.paint(g, true);
                return;

            case 9:
                GameCore.paintMessage(g);
                return;

            case 1:
            case 3:
                LevelLoader.draw(g);
                return;

        }

    }

    /**
     * Returns 0 for any state or mode that has no rule; in states 2 and 3 with mode 1, the call
     * also replaces GameCore's current message.
     */
    public static int measure(int state, int mode) {
        int offset;
        switch(state) {
            case 0:
                if(mode == 1) {
                    int w = GameGraphics.getFrameHeight(189, 0);
                    int h = w + 5;
                    // The content height is (frame height + 5) per menu row plus half a frame and
                    // 5 pixels of padding.
                    offset = h * Menu.getRows() + w / 2 + 5;
                    h = 0;
                    // The loop finds the smallest h whose triangular sum 1+2+...+h reaches the
                    // height, then halves it; with a frame height of 10 and 3 rows, the height is
                    // 55, h stops at 10 and 5 is returned.
                    do {
                        h++;
                    } while((offset -= h) > 0);
                    h >>= 1;
                    return h;
                }

            // When state 0 has a mode other than 1, it falls through to here and returns 0.
            case 1:
            default:
                return 0;

            case 2:
                if(mode == 1) {
                    GameCore.setMessage(Strings.getString(65551), 0, 2);
                    // Two units per wrapped line plus 10, so a three-line message gives 16.
                    offset = (GameCore.getMessageLines().length << 1) + 10;
                    return offset;
                }
                return 0;

            case 3:
                if(mode == 1) {
                    GameCore.setMessage(Strings.getString(65549), 0, 2);
                    offset = (GameCore.getMessageLines().length << 1) + 10;
                    return offset;
                }
                return 0;

            case 4:
                return mode != 1 ? 0 : 8;

            case 5:
                return mode != 1 ? 0 : 10;

            case 6:
                return 0;

        }
    }

    /**
     * Only states 2 and 3 set a message in measure, so only they clear one here.
     */
    public static void clearMessageFor(int state) {
        switch(state) {
            case 2:
            case 3:
                GameCore.clearMessage();
                return;
        }
    }

    public static void paintDialog(Graphics g, boolean overlay) {
        // 16777215 is 0xFFFFFF, so the dialog starts on a white background.
        GameGraphics.fillScreen(g, 16777215);
        String str = Strings.getString(LevelLoader.stats[2]);
        // When stats[0] is 1 and stats[4] is above 1, a one-based index is appended, for example
        // stats[3] = 0 and stats[4] = 3 give "title 1/3".
        if(LevelLoader.stats[0] == 1 && LevelLoader.stats[4] > 1) {
            str = (new StringBuffer(str)).append(' ').append(LevelLoader.stats[3] + 1).append('/').append(LevelLoader.stats[4]).toString();
        }
        String text[] = Strings.wrapText(str, GameGraphics.getFont(0), GameGraphics.screenWidth - 10);
        // y ends as 2 plus the height of the title lines and marks the lowest point the minimap
        // may start from.
        int y = 2;
        for(int i = 0; i < text.length; i++) {
            y += GameGraphics.getFontHeight(0);
            GameGraphics.drawText(g, GameGraphics.screenWidth / 2, i * GameGraphics.getFontHeight(0), text[i], 0, Graphics.TOP | Graphics.HCENTER, 0, GameGraphics.getIntValue(16), 0);
        }

        str = (new StringBuffer()).append(Strings.getString(48)).append("\n").append(Strings.getString(49)).append(" ").append(Strings.getString(EventFlags.firstCharCode(1))).toString();
        String zero[] = Strings.wrapText(str, GameGraphics.getFont(0), GameGraphics.screenWidth - 10);
        int bottom = zero.length * GameGraphics.getFontHeight(0);
        // The footer occupies the bottom bottom pixels of the screen; scrollY adds a 2-pixel gap
        // and is the space the minimap must stay above.
        int scrollY = bottom + 2;
        for(int i = 0; i < zero.length; i++) {
            // Lines are placed so that the last footer line ends exactly at the bottom of the
            // screen.
            GameGraphics.drawText(g, GameGraphics.screenWidth / 2, (GameGraphics.screenHeight - bottom) + i * GameGraphics.getFontHeight(0), zero[i], 0, Graphics.TOP | Graphics.HCENTER, 0, GameGraphics.getIntValue(16), 0);
        }

        int px = 0;
        int py = 0;
        int map[][] = (int[][])LevelLoader.levels[LevelLoader.currentLevel][8];
        int width = LevelLoader.mapWidth;
        int height = LevelLoader.mapHeight;
        // The minimap is half scale: each 2x2 block of tiles becomes one pixel, and a later write
        // to the same pixel replaces an earlier one.
        width /= 2;
        height /= 2;
        px = (GameGraphics.screenWidth - width) / 2;
        py = (GameGraphics.screenHeight - height) / 2;
        // The image is built only when no cached image exists, so later frames only reposition and
        // draw it.
        if(LevelLoader.minimapImage == null) {
            int pixels[] = new int[width * height];
            int cols = LevelLoader.stats[12];
            int rows = LevelLoader.stats[13];
            int cellW = LevelLoader.stats[8];
            int cellH = LevelLoader.stats[9];
            int halfW = LevelLoader.stats[10];
            int halfH = LevelLoader.stats[11];
            int n = pixels.length;
            while(--n >= 0)  {
                // 0xffffffff is opaque white, which stays visible wherever no cell or door is
                // drawn.
                pixels[n] = 0xffffffff;
            }
            // j and x run from rows and cols down to 1, and neighbours at j-1, j+1, x-1 and x+1
            // are read, so map must have at least rows+2 rows and cols+2 columns.
            for(int j = rows + 1; --j != 0;) {
                int x = cols + 1;
                while(--x != 0) {
                    // A single row or column starts at 0; otherwise cell j is centred on j*cellH,
                    // for example cellH 8 and j 2 give a top of 12.
                    int top = rows == 1 ? 0 : j * cellH - cellH / 2;
                    int left = cols == 1 ? 0 : x * cellW - cellW / 2;
                    int tw = cellW;
                    int th = cellH;
                    // An odd stats[10] starts the rectangle one row earlier and makes it one row
                    // taller; an odd stats[11] does the same for columns.
                    if((halfW & 1) == 1) {
                        top--;
                        th++;
                    }
                    if((halfH & 1) == 1) {
                        left--;
                        tw++;
                    }
                    if(map != null && (map[j][x] & 0x40000000) == 0) {
                        // unexplored cell: shade only the edges that face explored neighbours
                        int e = 0;
                        // Edge bits are 1 for the cell above, 2 for right, 4 for below and 8 for
                        // left, set when that neighbour has bit 0x40000000.
                        if((map[j - 1][x] & 0x40000000) != 0) {
                            e |= 1;
                        }
                        if((map[j][x + 1] & 0x40000000) != 0) {
                            e |= 2;
                        }
                        if((map[j + 1][x] & 0x40000000) != 0) {
                            e |= 4;
                        }
                        if((map[j][x - 1] & 0x40000000) != 0) {
                            e |= 8;
                        }
                        // Edges whose bits are set in the cell's own low nibble or next nibble are
                        // removed; if no edge is left, the cell stays white.
                        if((e &= ~map[j][x] & 0xf) != 0 && (e &= ~(map[j][x] >> 4) & 0xf) != 0) {
                            int cy = top;
                            int iy = th;
                            while(--iy >= 0) {
                                int rowMin = 5;
                                // rowMin is the distance in rows from a marked top or bottom edge,
                                // capped at 5; iy counts down, so the bottom row has iy 0 and the
                                // top row has th-iy equal to 1.
                                rowMin = Math.min(rowMin, (e & 4) != 0 ? iy : rowMin);
                                rowMin = Math.min(rowMin, (e & 1) != 0 ? th - iy : rowMin);
                                int cx = left;
                                int iw = tw;
                                while(--iw >= 0) {
                                    int minCell = 5;
                                    minCell = Math.min(minCell, (e & 2) != 0 ? iw : minCell);
                                    minCell = Math.min(minCell, (e & 8) != 0 ? tw - iw : minCell);
                                    // Column and row distances are combined; with only bit 4 set
                                    // and a height of 10, minCell equals iy, so only the bottom
                                    // five rows are drawn, with values 0 to 4.
                                    minCell = minCell * rowMin / 5;
                                    if(minCell < 5) {
                                        int color = LevelLoader.isBlocking(cx, cy) ? 0x888888 : 0xdddddd;
                                        // The distance on a scale of 5 is handed to blendColor
                                        // with white, so shading fades out away from the marked
                                        // edge.
                                        color = GameGraphics.blendColor(color, 0xffffff, minCell, 5);
                                        color |= -16777216;
                                        // Each index is checked because the cell rectangles can
                                        // reach beyond the half-size pixel array.
                                        if((cy / 2) * width + cx / 2 >= 0 && (cy / 2) * width + cx / 2 < pixels.length) {
                                            pixels[(cy / 2) * width + cx / 2] = color;
                                        }
                                    }
                                    cx++;
                                }
                                cy++;
                            }
                        }
                    } else {
                        int cy = top;
                        int iy = th;
                        while(--iy >= 0) {
                            int cx = left;
                            int iw = tw;
                            while(--iw >= 0) {
                                int color = 0;
                                // A blocking tile is drawn darker grey and any other tile light
                                // grey, both made opaque by the alpha bits of -16777216, that is
                                // 0xFF000000.
                                if(LevelLoader.isBlocking(cx, cy)) {
                                    color = 0x888888;
                                } else {
                                    color = 0xdddddd;
                                }
                                color |= -16777216;
                                if((cy / 2) * width + cx / 2 >= 0 && (cy / 2) * width + cx / 2 < pixels.length) {
                                    pixels[(cy / 2) * width + cx / 2] = color;
                                }
                                cx++;
                            }
                            cy++;
                        }
                    }
                }
            }

            int index = GameCore.objectCount;
            while(--index >= 0)  {
                GameActor w = GameCore.objects[index];
                switch(w.objectType) {
                    case 9:
                        // Odd facings make a 1-wide, 2-tall block and even facings a 2-wide,
                        // 1-tall block, centred on the actor's tile.
                        int doorW = (w.facing & 1) != 0 ? 1 : 2;
                        int doorH = (w.facing & 1) != 0 ? 2 : 1;
                        int doorX = w.tileX - doorW / 2;
                        int doorY = w.tileY - doorH / 2;
                        switch(w.facing) {
                            case 1:
                            case 3:
                                doorY++;
                                break;

                            default:
                                break;
                        }
                        // The regions on the facing side and the opposite side are looked up, and
                        // the block is drawn only when at least one has bit 0x40000000 or no map
                        // exists.
                        int cellX1 = LevelLoader.regionX(w.tileX + LevelLoader.dxForDir(w.facing));
                        int cellY1 = LevelLoader.regionY(w.tileY + LevelLoader.dyForDir(w.facing));
                        int cellX2 = LevelLoader.regionX(w.tileX + LevelLoader.dxForDir((w.facing + 2) % 4));
                        int cellY2 = LevelLoader.regionY(w.tileY + LevelLoader.dyForDir((w.facing + 2) % 4));
                        if(map != null && ((map[cellY1][cellX1] | map[cellY2][cellX2]) & 0x40000000) == 0) {
                            continue;
                        }
                        int color;
                        switch(w.state) {
                            case 8:
                                // 255 is 0x0000FF, so state 8 is always drawn in blue.
                                color = 255;
                                break;

                            case 24:
                                int keyId = w.timer;
                                boolean hasKey = false;
                                if(keyId != 0) {
                                    int slot = GameCore.hero.inventory.size();
                                    // Searches the hero's inventory from the last slot down for an
                                    // item with attributes[8] equal to 2 and attributes[11] equal
                                    // to the timer value.
                                    do {
                                        if(--slot < 0) {
                                            break;
                                        }
                                        Unit2 item = (Unit2)GameCore.hero.inventory.elementAt(slot);
                                        if(item.attributes[8] == 2 && item.attributes[11] == keyId) {
                                            hasKey = true;
                                            break;
                                        }
                                    } while(true);
                                }
                                // A nonzero timer with no matching item gives red; a zero timer or
                                // a match gives the same blue as state 8.
                                if(keyId != 0 && !hasKey) {
                                    color = 0xff0000;
                                } else {
                                    color = 255;
                                }
                                break;

                            default:
                                continue;
                        }
                        doorX /= 2;
                        doorY /= 2;
                        // Sizes round up when halved, so both 1 and 2 become one pixel.
                        doorW = (doorW + 1) / 2;
                        doorH = (doorH + 1) / 2;
                        for(int bx = doorW; --bx >= 0;) {
                            for(int by = doorH; --by >= 0;) {
                                pixels[doorX + bx + (doorY + by) * width] = color | -16777216;
                            }

                        }
                        continue;

                    default:
                        continue;
                }
            }
            // Passing true keeps the alpha channel of the pixels, which are all written opaque.
            LevelLoader.minimapImage = Image.createRGBImage(pixels, width, height, true);
        }
        // Moves the map up until it clears the footer, then down below the title; when both cannot
        // fit, the title rule runs last and wins.
        if(py + height > GameGraphics.screenHeight - scrollY) {
            py -= py + height - (GameGraphics.screenHeight - scrollY);
        }
        if(py < y) {
            py += y - py;
        }
        g.drawImage(LevelLoader.minimapImage, px, py, Graphics.TOP | Graphics.LEFT);
        for(int i = GameCore.objectCount; --i >= 0;) {
            GameActor w = GameCore.objects[i];
            int tx = w.tileX;
            int ty = w.tileY;
            // Only type-16 actors inside the map on a tile with tileFlags bit 0x10 are drawn, at
            // half-scale coordinates, with pendingSprite as the sprite and timer as the frame.
            if(tx < LevelLoader.mapWidth && ty < LevelLoader.mapHeight && tx >= 0 && ty >= 0 && (LevelLoader.tileFlags[ty][tx] & 0x10) != 0) {
                switch(w.objectType) {
                    case 16:
                        GameGraphics.drawSprite(g, px + tx / 2, py + ty / 2, w.pendingSprite, w.timer);
                        break;
                }
            }
        }

        // Bit 9 of the clock changes every 512 ms, so the hero marker blinks with a period of
        // about one second.
        if((System.currentTimeMillis() >> 9 & 1L) == 1L) {
            GameGraphics.drawSpriteFrame(g, px + GameCore.hero.tileX / 2, py + GameCore.hero.tileY / 2, 191, 0, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
