import com.nokia.mid.ui.DeviceControl;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Canvas that also runs as a Runnable; all game, menu, pack and sound state is held in static
 * fields, so there is effectively one instance.
 */
public final class GameCanvas extends Canvas implements Runnable {

   private static byte mode;

   private static byte layoutVariant;

   private static int cheatFlags;

   private static int keySequenceMod;

   private static int keySequence;

   private static int counter;

   private static int nextState;

   private static int itemCountLimit;

   private static int scrollX;

   private static int itemIndex;

   private static int activeMode;

   private static int speed;

   private static int climbRate;

   private static int scrollW;

   private static int gapHeight;

   private static int columnCount;

   private static int currentTab;

   private static int bonusCount2;

   static int scrollX2;

   static int lastIndex;

   static int phase3;

   static int scrollY;

   static int pitchAngle;

   static int startBonus;

   static Sprite plane;

   private static Sprite farBackground;

   private static Sprite effectA;

   private static String pendingName;

   private static String activeName;

   public static Random random;

   static boolean airborne;

   private static boolean hasInfoUrl;

   private static boolean showBonus;

   private static boolean compactLayout;

   private static boolean compact;

   private static boolean tileGridVisible;

   private static int[] validLevelIndices;

   private static int[] levelIds;

   private static int[] itemFlags;

   public static Sprite2[] sprites;

   private static short[] slotIdsShort;

   private static byte[][] tileGrid;

   private static short[][] slotBuffers;

   private static short[][] cacheBuffers;

   private static short[][] packEntries;

   private static short[][] levelData;

   private static int slotCount = 0;

   private static short[] packHeader = new short[3];

   private static boolean vibrateFlag;

   private static boolean dirty;

   private static boolean busy;

   private static Player[] players;

   private static int[] playerIds;

   private static int[] playerStates;

   private static byte pendingValue;

   private static int slotLimit;

   private static int pendingSlot;

   private static boolean inPlayLoop;

   private static boolean locked;

   private static int playRequest;

   private static long inputBits;

   private static long flagBits;

   private static long accumulatedInput;

   private static final int[][] maskTable;

   private static int flowStep;

   public static int width;

   public static int height;

   private static int level;

   private static boolean dialogShown;

   private static byte[][] sceneMap;

   private static int lastLevel;

   private static int currentScene;

   private static int cursorIndex;

   private static int[] scoreListB;

   private static int[] scoreListA;

   private static int menuIndex;

   private static boolean firstRun;

   private static byte selectedOption;

   private static boolean needsRedraw;

   private static int[][] itemCounts;

   private static int[] itemStarts;

   private static boolean[] tabsDone;

   private static int[] bgColors;

   private static boolean[] optionsChecked;

   private static int[] scoreListD;

   private static int[] scoreListC;

   private static void loadLevelIndex() {
      try {
         // First pass reads the level names, second pass records the indices of available levels
         DataInputStream stream = openResource("I");
         // The first byte is the level count. The second is the highest level id, so levelData can
         // be indexed directly by id.
         byte levelCount = stream.readByte();
         levelData = new short[stream.readByte() + 1][];
         levelIds = new int[levelCount];
         int validCount = 0;

         for (int i = 0; i < levelCount; i++) {
            levelIds[i] = stream.readByte();
            if (packExists(levelIds[i])) {
               levelData[levelIds[i]] = encodeText(readUtfString(stream));
               validCount++;
            } else {
               readUtfString(stream);
            }
         }

         stream.close();
         // The valid count is only known after the first pass, so the resource is reopened and
         // read again.
         validLevelIndices = new int[validCount];
         stream = openResource("I");
         levelCount = stream.readByte();
         // Skips the highest-id byte already used above.
         stream.readByte();

         for (int valid = 0, i = 0; i < levelCount; i++) {
            levelIds[i] = stream.readByte();
            readUtfString(stream);
            if (packExists(levelIds[i])) {
               // Stores the position in levelIds, not the level id itself.
               validLevelIndices[valid] = i;
               valid++;
            }
         }

         stream.close();
      } catch (Exception e) {
      }
   }

   private static void stopPlayer(int index) {
      try {
         players[index].stop();
      } catch (Throwable e) {
      }

      // The state is reset even if stop() threw.
      playerStates[index] = 0;
      // A pending request for this player's id is dropped.
      if (pendingSlot == playerIds[index]) {
         pendingSlot = -1;
      }
   }

   private static void drawLayers(Graphics graphics) {
      graphics.setClip(0, 0, width, height);
      plane.drawAt(graphics, phase3, scrollY);
      // The effect is drawn only while it is not ready and the plane is not in mode 6.
      if (!effectA.isReady() && plane.mode != 6) {
         effectA.drawAt(graphics, phase3, scrollY);
      }
   }

   private static void loadPack() {
      // packHeader[0] records the mode whose pack is loaded; loading the same mode again is
      // skipped.
      if (packHeader[0] != mode) {
         try {
            DataInputStream stream = openResource(new StringBuffer().append("PACK").append(mode).toString());
            stream.skip(0L);
            // The leading unsigned short gives the length of a block that is skipped.
            stream.skip(stream.readUnsignedShort());
            short first = 0;
            short count;

            try {
               first = stream.readShort();
               count = stream.readShort();
            } catch (Exception e) {
               // A pack without a range header loads no entries but is still marked as loaded.
               count = 0;
            }

            packHeader[1] = first;
            packHeader[2] = count;

            for (int i = 0; i < count; i++) {
               int entry = first + i;
               packEntries[entry] = readShortArray(stream);
               int pos = 0;

               boolean hasMarker;
               while (true) {
                  if (pos >= packEntries[entry].length) {
                     hasMarker = false;
                     break;
                  }

                  // The mask compares the short as unsigned, so a marker is any element equal to
                  // -1.
                  if ((packEntries[entry][pos] & 65535) == 65535) {
                     hasMarker = true;
                     break;
                  }

                  pos++;
               }

               // Entries containing a 0xFFFF marker are moved into the slot buffers
               if (hasMarker) {
                  int slot = -1;

                  // When several slots hold the same entry id, the last match is reused.
                  for (int j = 0; j < slotCount; j++) {
                     if (slotIdsShort[j] == entry) {
                        slot = j;
                     }
                  }

                  if (slot == -1) {
                     slotBuffers[slotCount] = packEntries[entry];
                     slotIdsShort[slotCount++] = (short)entry;
                  } else {
                     slotBuffers[slot] = packEntries[entry];
                     slotIdsShort[slot] = (short)entry;
                  }

                  // Marked entries then live only in slotBuffers.
                  packEntries[entry] = null;
               }
            }

            stream.close();
            System.gc();
            // Set only after a full read. On an exception the old mode stays, so the next call
            // retries.
            packHeader[0] = (short)mode;
            if (!showBonus) {
               showBonus = true;
            }
         } catch (Exception e) {
         }
      }
   }

   private static void requestScene(int request) {
      if (pendingSlot == request) {
         pendingSlot = -1;
      }

      // While dirty, only the slotLimit request is accepted.
      if (!dirty || request == slotLimit) {
         if (playRequest != request) {
            // Spins until the other thread consumes the previous request and sets playRequest
            // negative. The caller blocks until then.
            while (playRequest >= 0) {
               try {
                  Thread.sleep(1L);
               } catch (Exception e) {
               }
            }

            playRequest = request;
         }
      }
   }

   private static void drawTileGrid(Graphics graphics) {
      if (tileGridVisible) {
         graphics.setClip(0, 0, width, height);

         for (int col = 0; col < lastIndex / sprites[24].widths[2]; col++) {
            for (int row = 0; row < height / sprites[24].widths[2]; row++) {
               // Rows or columns outside tileGrid are skipped, so the grid may be smaller than the
               // screen.
               if (row < tileGrid.length && col < tileGrid[row].length && tileGrid[row][col] != 0) {
                  int x = scrollX2 + sprites[24].widths[2] * col;
                  int y = row * sprites[24].widths[2];
                  if (x >= 0 && x < width && y >= 0 && y < height) {
                     // Tile value 0 is empty, and frame numbers are the value minus 1.
                     sprites[24].paintLayer(graphics, tileGrid[row][col] - 1, x, y, 0);
                  }
               }
            }
         }
      }
   }

   private static void lockLoop() {
      locked = true;

      // After setting locked, waits for the play loop thread to acknowledge by setting inPlayLoop.
      while (!inPlayLoop) {
         try {
            Thread.sleep(1L);
         } catch (Exception e) {
         }
      }
   }

   private static void vibrate(int duration) {
      if (vibrateFlag) {
         long millis = duration;

         try {
            // Vibrates at intensity 50. Throwable is caught so devices without this API keep
            // running.
            DeviceControl.startVibra(50, millis);
         } catch (Throwable e) {
         }
      }
   }

   private static void drawStars(Graphics graphics) {
      if (plane.mode == 2) {
         graphics.setClip(0, 0, width, height);
         // Rescales trigFixed's result from a base of 1000 to a base of 1024; for example 500
         // becomes 512.
         int stepY = (trigFixed(90 - pitchAngle) << 10) / 1000;
         int stepX = (trigFixed(pitchAngle) << 10) / 1000;
         graphics.setColor(9627387);
         if (airborne) {
            for (int n = 0; n < 8; n++) {
               // Masking with 2147483647 clears the sign bit so the modulo is never negative.
               // Length falls in [width/6, width/3], so a width of 240 gives 40..80.
               int length = width / 6 + (random.nextInt() & 2147483647) % (width / 3 - width / 6 + 1);
               int x = (random.nextInt() & 2147483647) % (width + 1);
               int y = (random.nextInt() & 2147483647) % (height + 1);
               // length << 10 times a 1024-based step, shifted right 10 and then 10 again, yields
               // a whole pixel offset.
               graphics.drawLine(x, y, x - ((int)((long)(length << 10) * stepX >> 10) >> 10),
                     ((int)((long)(length << 10) * stepY >> 10) >> 10) + y);
            }
         } else {
            // One streak per 40 units of speed; below 40 no streaks are drawn.
            int count = speed / 40;
            int length = width >> 2;
            // When not climbing, the streaks are drawn straight down (step 1024 equals 1.0).
            if (climbRate <= 0) {
               stepY = 1024;
               stepX = 0;
            }

            for (int n = 0; n < count; n++) {
               int x = (random.nextInt() & 2147483647) % (width + 1);
               int y = (random.nextInt() & 2147483647) % (height + 1);
               graphics.drawLine(x, y, x - ((int)((long)(length << 10) * stepX >> 10) >> 10),
                     ((int)((long)(length << 10) * stepY >> 10) >> 10) + y);
            }
         }
      }
   }

   private static void waitBusy() {
      while (busy) {
         try {
            Thread.sleep(1L);
         } catch (Exception e) {
         }
      }
   }

   private static void clearInputBit(int index) {
      long mask = maskOf(index);
      // A zero mask means the index has no input bit, so nothing is cleared.
      if (mask != 0L) {
         inputBits = ~mask & inputBits;
      }
   }

   private static void drawHorizon(Graphics graphics) {
      drawOverlay(graphics);
      paintSprites(graphics);
      if (phase3 < gapHeight) {
         graphics.setClip(0, 0, width, height);
         // phase3 is below gapHeight here, so the modulo leaves phase3 unchanged. The >> 10 drops
         // its 10 fractional bits.
         int startX = -(phase3 % gapHeight >> 10);
         int baseY = height - getSelectedIndex() - startBonus + (scrollY >> 10);
         int x = startX;

         // Draws currentTab + 6 columns, repeating frame 19 in the middle. With currentTab 2 the
         // frames are 17, 18, 19, 19, 19, 20, 21, 22.
         for (int n = 0; n < currentTab + 6; n++) {
            int frame = n + 17;
            if (currentTab > 0) {
               if (n >= 2) {
                  frame = 19;
               }

               if (n > currentTab + 2) {
                  frame = n + 17 - currentTab;
               }
            }

            int y = sprites[19].cellOffsetY(currentTab + 24, n) + baseY;
            graphics.setColor(11662331);
            // Each column is filled from its top edge to the bottom of the screen before the strip
            // sprite is drawn over it.
            graphics.fillRect(x, y + sprites[19].offsetsY[frame], sprites[19].widths[frame], height);
            x += sprites[19].widths[frame];
         }

         sprites[19].paintLayer(graphics, currentTab + 24, startX, baseY, 0);
      }

      drawFloor(graphics);
   }

   private static void resetMenus() {
      pendingSlot = -1;
      // Waits for any busy player work before taking the lock.
      waitBusy();
      if (!dirty) {
         lockLoop();

         for (int i = 0; i < 12; i++) {
            if (players[i] != null) {
               clearSlot(i);
            }
         }

         pendingValue = -1;
         slotLimit = -1;
         locked = false;
         System.gc();
      }
   }

   private static void playSound(int state) {
      // A request for the state already in counter is ignored.
      if (state != counter) {
         nextState = state;
      }
   }

   private static void drawOverlay(Graphics graphics) {
      // scrollY carries 10 fractional bits. The band is clamped to 0..5, so bgColors needs six
      // entries.
      int band = scrollY / 1666 >> 10;
      if (band <= 0) {
         band = 0;
      } else if (band >= 6) {
         band = 5;
      }

      graphics.setClip(0, 0, width, height);
      graphics.setColor(bgColors[band]);
      graphics.fillRect(0, 0, width, height);
   }

   private static void clearResources() {
      if (!dirty) {
         lockLoop();

         for (int i = 0; i < 12; i++) {
            if (playerIds[i] >= 0) {
               // 400 is Player.STARTED. Only started players are stopped; the others just have
               // their state cleared.
               if (players[i].getState() == 400) {
                  stopPlayer(i);
               } else {
                  playerStates[i] = 0;
               }
            }
         }

         pendingValue = -1;
         slotLimit = -1;
         locked = false;
      }
   }

   private static void selectMenu(int action) {
      while (true) {
         switch (action) {
            case 1:
               switch (currentScene) {
                  case 1:
                     menuIndex = cursorIndex - 1;
                     applyMenuChoice();
                     playSound(20);
                     break;
                  case 18:
                     if (compact) {
                        if (layoutVariant == 0) {
                           scrollX = 3;
                           itemIndex = itemStarts[scrollX];
                           if (itemIndex >= itemCounts[scrollX].length) {
                              itemIndex = itemCounts[scrollX].length - 1;
                           }

                           layoutVariant = 1;
                           buildMenuTiles();
                           break;
                        }

                        enterScene(19, true);
                        break;
                     }

                     enterScene(19, true);
                     break;
                  case 19:
                     playSound(60);
                     break;
                  case 20:
                     updateScore();
                     break;
                  case 21:
                     playSound(45);
                     break;
                  case 22:
                     if (!tabsDone[0] && !tabsDone[1] && !tabsDone[2]) {
                        playSound(65);
                     }
                     break;
                  default:
                     // Run the action mapped to the selected entry of this scene
                     action = sceneMap[currentScene][cursorIndex];
                     continue;
               }
               break;
            case 2:
               switch (currentScene) {
                  case 18: {
                     if (!compact || layoutVariant != 1) {
                        int scoreA = pollFirst(scoreListA);
                        int scoreB = pollFirst(scoreListB);
                        int scoreC = pollFirst(scoreListC);
                        // The three queued values are taken before switching, so the queues
                        // advance together.
                        switchScene(scoreA, scoreB, false);
                        if (scoreC != columnCount) {
                           scoreListD[0] = 0;
                           if (cursorIndex > columnCount) {
                              int flagged = 0;

                              for (int i = 1; i <= cursorIndex; i++) {
                                 if ((itemFlags[i] & 4096) != 0) {
                                    flagged++;
                                 }
                              }

                              // Items flagged with bit 4096 among entries 1..cursorIndex are
                              // excluded. With cursorIndex 7, columnCount 3 and one flagged item,
                              // the result is 3.
                              scoreListD[0] = cursorIndex - columnCount - flagged;
                           }
                        }

                        bonusCount2 = pollFirst(scoreListD);
                        break;
                     }

                     scrollX = 0;
                     layoutVariant = 0;
                     itemIndex = itemStarts[scrollX];
                     if (itemIndex >= itemCounts[scrollX].length) {
                        itemIndex = itemCounts[scrollX].length - 1;
                     }

                     buildMenuTiles();
                     break;
                  }
                  case 19:
                     pollFirst(scoreListA);
                     pollFirst(scoreListB);
                     pollFirst(scoreListC);
                     pollFirst(scoreListD);
                     enterScene(18, false);
                     if (compact) {
                        layoutVariant = 1;
                        scrollX = 3;
                        itemIndex = itemStarts[scrollX];
                        if (itemIndex >= itemCounts[scrollX].length) {
                           itemIndex = itemCounts[scrollX].length - 1;
                        }

                        buildMenuTiles();
                     }
                     break;
                  default: {
                     int scoreA = pollFirst(scoreListA);
                     int scoreB = pollFirst(scoreListB);
                     int scoreC = pollFirst(scoreListC);
                     switchScene(scoreA, scoreB, false);
                     if (scoreC != columnCount) {
                        scoreListD[0] = 0;
                        if (cursorIndex > columnCount) {
                           int flagged = 0;

                           for (int i = 1; i <= cursorIndex; i++) {
                              if ((itemFlags[i] & 4096) != 0) {
                                 flagged++;
                              }
                           }

                           scoreListD[0] = cursorIndex - columnCount - flagged;
                        }
                     }

                     bonusCount2 = pollFirst(scoreListD);
                     break;
                  }
               }
               break;
            case 3:
               switch (currentScene) {
                  case 11:
                     playSound(100);
                     break;
                  case 12:
                     compactLayout = false;
                     playSound(45);
                     break;
                  case 13:
                     resetSettings();
                     dialogShown = false;
                     resetState();
                     enterScene(2, true);
                     break;
                  case 14:
                     compactLayout = false;
                     selectedOption = 0;

                     for (int i = 0; i <= 4; i++) {
                        if (optionsChecked[i]) {
                           optionsChecked[i] = false;
                        }
                     }

                     playSound(65);
                     initLevel();
                     break;
                  case 23:
                     restartLevel();
                     break;
                  default:
                     break;
               }
               break;
            case 4:
               switch (currentScene) {
                  case 23:
                     playSound(100);
                     break;
                  default:
                     // Outside scene 23 this action behaves like action 2.
                     action = 2;
                     continue;
               }
               break;
            case 5:
               cycleMenuIndex(true);
               break;
            case 6:
               toggleOption();
               break;
            case 7:
               if (currentScene == 15) {
                  enterScene(16, true);
               } else {
                  enterScene(3, true);
               }
               break;
            case 8:
               if (currentScene == 15) {
                  enterScene(17, true);
               } else {
                  enterScene(4, true);
               }
               break;
            case 9:
               enterScene(5, true);
               break;
            case 10:
               enterScene(7, true);
               break;
            case 11:
               enterScene(8, true);
               break;
            case 12:
               enterScene(6, true);
               break;
            case 13:
               enterScene(9, true);
               break;
            case 14:
               enterScene(10, true);
               break;
            case 15:
               enterScene(11, true);
               break;
            case 16:
               needsRedraw = true;
               clearResources();
               if (hasInfoUrl) {
                  pendingName = activeName;
               }
               break;
            case 17:
               switchScene(0, lastLevel + 1, true);
               break;
            case 18: {
               // Menu entry 0 is not a level, so cursor position 1 maps to levelIds[0].
               int levelIndex = cursorIndex - 1;
               lastLevel = levelIndex;
               // If a return target is queued and this level's pack is already the loaded mode, go
               // back without reloading.
               if (scoreListA[0] != -1 && mode == levelIds[levelIndex]) {
                  selectMenu(2);
                  break;
               }

               // Release the entries of the previously loaded pack
               for (int pass = 0; pass <= 0; pass++) {
                  if (packHeader[0] != -1) {
                     short start = packHeader[1];
                     short count = packHeader[2];
                     int entry = start;

                     for (int i = 0; i < count; i++) {
                        packEntries[entry] = null;
                        int cached = indexOfId(entry);
                        if (cached > 0) {
                           cacheBuffers[cached] = null;
                        }

                        releaseSlot(findSlot(entry, false));
                        entry++;
                     }

                     // Setting packHeader[0] to -1 forces the next loadPack to read the pack even
                     // when mode has not changed.
                     packHeader[0] = -1;
                  }
               }

               resetAll(levelIds[levelIndex]);
               loadPack();
               if (scoreListA[0] != -1) {
                  selectMenu(2);
               } else if (firstRun) {
                  enterScene(23, false);
               } else {
                  startLevel();
               }

               resetState();
               elapsedMillis();
               break;
            }
            case 19:
               enterScene(12, true);
               break;
            case 20:
               if (level == 0) {
                  tabsDone[0] = true;
               }

               if (level == 0 && !dialogShown) {
                  playSound(55);
                  break;
               }

               enterScene(18, true);
               break;
            case 21:
               enterScene(13, true);
               break;
            case 22:
               buildLevelTiles();
               compactLayout = false;
               if (plane.mode != 6 && activeMode == 2) {
                  playEffect(32769, -1);
               }

               playSound(65);
               break;
            case 23:
               enterScene(14, true);
               break;
            default:
               break;
         }

         // Only one action is handled per call; continue is used just to re-dispatch.
         return;
      }
   }

   private static void drawMenu2(Graphics graphics) {
      int y = height + (scrollY >> 10);
      if (y <= height) {
         graphics.setClip(0, 0, width, height);
         // x starts in (-scrollW, 0] so the tiles cover the left edge. With a scroll of 250 and
         // scrollW 100, x is -50.
         int x = -((phase3 >> 10) % scrollW);

         while (x < width) {
            farBackground.setPosition(x, y);
            farBackground.draw(graphics);
            x += scrollW;
         }
      }
   }

   private static void resetCheats() {
      keySequenceMod = 1;
      keySequence = 0;
      cheatFlags = 0;

      for (int i = 0; i < 8; i++) {
         // Makes keySequenceMod 10^8, which fits in an int.
         keySequenceMod = keySequenceMod * 10;
      }
   }

   private static void selectIndex(int index) {
      menuIndex = index;
      applyMenuChoice();
   }

   private static void drawFloor(Graphics graphics) {
      // The floor shows only while scrollY is zero or negative. The second clip limits drawing to
      // the area below y.
      int y = height + (scrollY >> 10);
      if (y <= height) {
         graphics.setClip(0, 0, width, height);
         graphics.setColor(1079716);
         graphics.setClip(0, y, width, height - y);
         graphics.fillRect(0, y, width, height - y);
      }
   }

   private static void resetFlags() {
      flagBits = 0L;
      accumulatedInput = 0L;
      // Only flow step 3 is reset; other steps are kept.
      if (flowStep == 3) {
         flowStep = 0;
      }

      for (int i = 0; i < 32; i++) {
         if (0L != 0L) {
            for (int j = 0; j < maskTable[i].length; j++) {
               clearInputBit(maskTable[i][j]);
            }
         }
      }
   }

   private static void clampSlotLength(int slot) {
      int total = 0;
      int[] counts = itemCounts[slot];

      // Entries before itemStarts[slot] are neither counted nor changed.
      for (int i = itemStarts[slot]; i < counts.length; i++) {
         int count;
         if (counts[i] > 0) {
            count = counts[i];
         } else {
            count = -counts[i];
         }

         // Entries past the limit are marked by a negative count
         if (total + count > itemCountLimit) {
            counts[i] = -count;
         } else {
            counts[i] = count;
            total += count;
         }
      }
   }
}
