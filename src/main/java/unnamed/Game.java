package unnamed;

import game2.HG;

import javax.microedition.lcdui.Graphics;

/** Minigame in which a pointer is steered across rows of sliding bars against a
 * timer. Leaving the top edge completes the target; touching a kind 2 bar or
 * running out of time starts a wave instead. Bar positions are in thousandths of
 * the screen width, the pointer row in hundredths of a row height. */
public final class Game {

   /**
    * Bar colors, indexed by bar kind 0 to 2, which is lane entry 3.
    */
   private static int[] colors =
      {0xFFEE00, 0xFF8800, 0xDD0000};

   // bar rows: 6 rows × 15 ints {row, width, speed, kind, x, previous x 0..9}
   private static int[][] lanes = null;
   /**
    * pointerX is in thousandths of the screen width, so 500 is the middle. pointerY is in
    * hundredths of a row height below bandTop, so 660 sits between rows 6 and 7, and values below
    * 0 are above the first row.
    */
   private static int pointerX, pointerY;
   // movement direction of the pointer: 0 = up, 1 = right, 2 = down, 3 = left, 5 = stand
   private static int mode = 5;
   // target object passed as parameter
   private static GameActor target;
   // time left, counted down by 100 per update
   private static int timer;

   public static final void start(int param, GameActor target) {
      // I need elements, so instantiate them all!
      lanes = new int[6][10 + 5];
      // the rows are placed in random order, drawn from a bit mask
      int mask = 0;
      for (int i = 0, j, lane; i < 6; ++i) {
         // remaining mask depleted, refill!
         if (mask == 0)
            mask = RecordUtil.powerOfTwo(2, 6) - 1;

         // pick a bit from the bitmask
         lane = RecordUtil.randomSetBit(mask);

         // clear it!
				mask &= ~(1 << lane);
				
				// compose the entry now
				lanes[i][0] = lane;
				// Widths run from about 100 to 200 thousandths, a tenth to a fifth of the screen.
				// The start position keeps the whole bar on screen.
				lanes[i][1] = RecordUtil.randomRange(100, 200); //size
				lanes[i][4] = RecordUtil.randomRange(0, 1000 - lanes[i][1]); //pos
            // Speed is 25 to 50 thousandths per update. The sign comes from the row number, not
            // from the array index.
            lanes[i][2] = RecordUtil.randomRange(25, 50) * ((lane & 1) == 0 ? -1 : 1); //speed
                                                             // odd rows move right, even rows move left
            
            // kind 2 gets likelier as stats[1] grows
            if (RecordUtil.randomBelow(100) < (0x14 + LevelLoader.stats[1]))
               lanes[i][3] = 2;
            else
                lanes[i][3] = RecordUtil.randomBelow(2);
				
            // All ten trail slots start at the bar's position, so the first frames draw no trail
            // anywhere else.
            for (j = 5; j <= 14; ++j)
               lanes[i][j] = lanes[i][4];
			}
         
         // pointer
         pointerX = 500;
         // With rowHeight 32, the value 660 puts the pointer 211 pixels below bandTop.
         pointerY = 660;

         // The pointer stands still until a key is pressed.
         Game.mode = 5;
         Game.target = target;

         // 25000, minus 1000 per stats[1], plus 5000 per wave entry of kind 1; never below 10000
         timer = Math.max(10000, 25000 + -1000 * LevelLoader.stats[1] + 5000 * GameCore.hero.getCurrentValue(1));

         HG.setScreen(5); // game
   }

   // -1: the pointer left the top edge; otherwise start a wave
   private static void triggerAction(int type) {
      // Screen 6 with transition 12288 is used unless the top edge was reached with a target.
      int transition = 12288;
      int screen = 6;

      // Only the top edge passes -1. Kind 2 bars and the timer both pass 2, and both start a wave.
      if (type == -1) {
         if (target != null) {
            target.flags |= 0x40000000;
            target.fireEvent(11);

            ScreenRenderer.showItem(target);
            transition = -1;
         }

         screen = 5;
      }
      // start the wave
      else {
         GameCore.startWave();

         if (target != null)
            target.fireEvent(12);
      }

      EventFlags.markDirty();
      HG.startTransition(screen, transition);
      // Cleared so that further triggers in the same update fire no more target events.
      target = null;
   }

   public static final void reset() {
      lanes = null;
   }

   /**
    * Keys act only while the pointer stands, so one press moves it one grid step of 100. The
    * bounds keep x between 100 and 900 and y at most 800. Up is allowed from 0, which lets the
    * pointer leave the top edge. Always returns false.
    */
   public static final boolean onKey(int keycode) {
      switch (keycode) {
         case 2: {
            // up
            if (mode == 5 && pointerY >= 0)
               mode = 0;
         } break;
         case 3: {
            // left
            if (mode == 5 && pointerX > 100)
               mode = 3;
         } break;
         case 4: {
            // right
            if (mode == 5 && pointerX < 900)
               mode = 1;
         } break;
         case 5: {
            // down
            if (mode == 5 && pointerY < 800)
               mode = 2;
         } break;
      }

      return false;
   }

   /**
    * Bars move and are hit-tested against the pointer position from before this update's step. The
    * pointer moves afterwards, and then the timer counts down.
    */
   public static final void update() {
      int rowHeight, bandTop, bandH, ptrX, ptrY, i, j, k, t;
		int[] band;
		
		rowHeight = GameGraphics.screenHeight / 10;
      bandTop = ScreenRenderer.computeOffset(rowHeight);
		bandH = rowHeight * 3 / 4;
		ptrX = pointerX * GameGraphics.screenWidth / 1000;
		ptrY = bandTop + pointerY * rowHeight / 100;

		i = lanes.length;
		while (--i >= 0) {
			band = lanes[i];
			
			// update trailing positions here
         for (j = 14, k = 4; j >= 5; --j) {
            band[j] = band[j - 1];
         }
			
			// increase x
			band[k] += band[2];
			// Wrap around. Past the right edge, the bar restarts fully off the left at minus its
			// width. Once fully off the left, it restarts at 1000. Example: width 150, speed -30
			// turns -140 into -170, which is below -150, so the bar jumps to 1000.
			if (band[k] > 1000)
            band[k] = -band[1];
         else if (band[k] < -band[1])
            band[k] =  1000;

			// check if inside
			t = bandTop + band[0] * rowHeight;
			// From here k holds the bar's x. The trail loop resets it to 4 for the next lane.
			k = band[k];

			// The bounds are strict: the pointer must lie inside the bar's pixel rectangle, within
			// half a bar height of the row centre t.
			if (ptrY > (t) - (bandH / 2)
					&& ptrY < (t) + (bandH / 2)
					&& ptrX > k * GameGraphics.screenWidth / 1000
					&& ptrX < (k + band[1]) * GameGraphics.screenWidth / 1000) {
					// we're inside! :D
				switch (band[3]) {
               case 0: {
                  // stop the pointer
                  mode = 5;
         		} break;
               case 1: {
                  // stop and put the pointer back at its start
                  mode = 5;
                  pointerX = 500;
                  pointerY = 660;
         		} break;
               case 2: {
						// band[3] is 2 here, which is not -1, so this starts a wave. The remaining
						// lanes are still checked afterwards.
						triggerAction(band[3]);
         		} break;
         	}
			}
		}

      // move the pointer
      if (mode != 5) {
         switch (mode) {
            case 0: {
               // Steps of 20 take five updates to cross one grid unit of 100.
               pointerY -= 20;
            } break;
            case 1: {
               pointerX += 20;
            } break;
            case 2: {
               pointerY += 20;
            } break;
            case 3: {
               pointerX -= 20;
            } break;
         }

         // snap to the grid and stop on multiples of 100
         switch (mode & 1) {
            // Modes 0 and 2 are vertical; modes 1 and 3 are horizontal.
            case 0:
               // Vertical motion stops only above 0. Moving up from row 1 therefore passes 0 and
               // continues to -60, below -50, which leaves the top edge. Rounding to the nearest
               // 20 keeps positions on the step grid.
               if (pointerY > 0 && (pointerY = (pointerY + 10) / 20 * 20) % 100 == 0)
                  mode = 5;
            break;
            case 1:
               if ((pointerX = (pointerX + 10) / 20 * 20) % 100 == 0)
                  mode = 5;
            break;
         }

         // left the top edge
         if (pointerY < -50)
            triggerAction(-1);
      }

      // update timer
      if ((timer -= 100) <= 0)
         triggerAction(2);
		}

		public static final void paint(Graphics g, int phase, int intensity) {
			int barY, top, rowHeight, cellWidth, cellHeight, color, i, j, k;
			// The background color is painted first. It is also the blend target for the phase
			// fades and the trail.
			int blendColor = GameGraphics.getIntValue(32);
			int[] cell;

			GameGraphics.fillScreen(g, blendColor);
			
			rowHeight = GameGraphics.screenHeight / 10;
         top = ScreenRenderer.computeOffset(rowHeight);
			cellHeight = rowHeight * 3 / 4;
			
			// draw rectangles 
			for (i = lanes.length; --i >= 0; ) {
				cell = lanes[i];
				barY = top + cell[0] * rowHeight - cellHeight / 2;
				k = cell[4];
            cellWidth = cell[1];
            color = colors[cell[3]];

            switch (phase) {
               case 5 : color = GameGraphics.blendColor(color, blendColor, intensity, 10); break;
               case 6 : color = GameGraphics.blendColor(color, blendColor, intensity, 10); break;
            }
				
            // fading trail of the earlier positions
            for (j = 15; --j >= 5;) {
					// Trail slots run from 14, the oldest, down to 5. They are painted oldest
					// first with blend steps 9 down to 0, and the bar itself is painted last on
					// top.
					g.setColor(GameGraphics.blendColor(color, blendColor, j - 5, 10));
					g.fillRect(cell[j] * GameGraphics.screenWidth / 1000, barY,
                    cellWidth * GameGraphics.screenWidth / 1000, cellHeight);
				}

				g.setColor(color);
            g.fillRect(k * GameGraphics.screenWidth / 1000, barY,
                    cellWidth * GameGraphics.screenWidth / 1000, cellHeight);
			}

			g.setColor(0xFF00);
			
			// draw pointer, moved up when it would start below the screen
			i = top + pointerY * rowHeight / 100 - 2;

         // Keeps the pointer sprite on screen when its row falls below the bottom edge.
         if (i > GameGraphics.screenHeight)
            i -= GameGraphics.getSpriteHeight(191) + 2;
			
         GameGraphics.drawSpriteFrame(g, pointerX * GameGraphics.screenWidth / 1000 - 2, i, 191, 0, Graphics.HCENTER | Graphics.VCENTER);

			// draw the timer
	    GameGraphics.drawNumber(g, GameGraphics.screenWidth / 2, 5, timer / 1000, Graphics.TOP | Graphics.HCENTER, -1);
	}
}
