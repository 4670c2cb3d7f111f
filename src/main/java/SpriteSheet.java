/*
 * Decodes a packed sprite description into three layers and draws them: atlas cells, frames and
 * groups. Cells are source rectangles in one image. Frames are lists of cells or nested frame
 * references, each with offsets and flip bits. Groups are sequences of frames with positions,
 * durations and flags. load fills every table, choosing byte or short fields by headerFlags, and
 * the offset accessors test headerFlags again to pick the table that exists. paintStep turns a
 * group step into a frame, and paintFrame walks its entries, cutting cells from atlas or recursing
 * into referenced frames.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Frames built from rectangular cells cut out of one atlas image, plus groups of placed frames.
 * Every table is filled by load from one packed byte stream.
 */
final class SpriteSheet {
   /**
    * Source of every cell's pixels; paintFrame reads its width, height, format and current image,
    * so it has to be set before any drawing.
    */
   FrameSet atlas;
   /**
    * Number of groups, read from one unsigned byte, so 0 to 255; it sizes animLengths and every
    * per-group table.
    */
   short animCount;
   /**
    * Header bits from the stream. Each bit picks a 2-byte field over a 1-byte one: 1 srcX, 2 srcY,
    * 4 cell count and tile table, 8 frame count and group tile ids, 256/512 cell width/height,
    * 1024/2048 frame width/height, 4096/8192 frame and group X/Y offsets, 16384/0x8000 per-cell
    * X/Y offsets. Bits 32, 64 and 128 mark whether group positions, flag bytes and frame sizes are
    * present.
    */
   private short headerFlags;
   /**
    * Number of atlas cells; sizes srcX, srcY, cellWidths, cellHeights and every row of cellRemap.
    */
   private short cellCount;
   /**
    * Number of frames; sizes the per-frame offset, size, count and entry tables.
    */
   private short frameCount;
   /**
    * Number of cellRemap rows read from the stream, not counting the identity row 0.
    */
   private short cellRemapCount;
   /**
    * Per-frame X anchor offsets when bit 4096 is clear; otherwise offsetXShorts holds them, and
    * after load the unused one is null.
    */
   private byte[] offsetXBytes;
   private byte[] offsetYBytes;
   /**
    * Indexed by cell, while frameWidths and frameHeights below are indexed by frame.
    */
   short[] cellWidths;
   short[] cellHeights;
   short[] frameWidths;
   short[] frameHeights;
   /**
    * Step count of each group, one unsigned byte each, so a group has 0 to 255 steps.
    */
   short[] animLengths;
   private short[] srcX;
   private short[] srcY;
   private short[] offsetXShorts;
   private short[] offsetYShorts;
   /**
    * Entries per frame, 0 to 255; a frame with 0 entries paints nothing.
    */
   private short[] cellCounts;
   private byte[][] cellOffsetXBytes;
   private byte[][] cellOffsetYBytes;
   /**
    * One byte per frame entry: bit 1 mirrors, bit 2 flips vertically, bit 4 turns the entry into a
    * frame reference.
    */
   private byte[][] cellFlags;
   /**
    * Per step; paintStep XORs it into the caller's flags.
    */
   private byte[][] stepFlags;
   short[][] stepFrames;
   /**
    * One unsigned byte per step, so 0 to 254 once load has mapped 255 to 0.
    */
   short[][] stepDurations;
   /**
    * Per entry, an atlas cell index, or a frame index when the entry's flag bit 4 is set.
    */
   private short[][] cellRefs;
   private short[][] cellOffsetXShorts;
   private short[][] cellOffsetYShorts;
   /**
    * Per-step positions that paintStep adds to its anchor; they stay zero when header bit 32 was
    * clear.
    */
   private short[][] stepOffsetsX;
   private short[][] stepOffsetsY;
   /**
    * Row 0 maps each cell to itself; paintFrame reads only row 0.
    */
   private short[][] cellRemap;
   /**
    * Only the table matching the bit exists after load, so the flags must stay unchanged between
    * load and drawing.
    */
   private int cellOffsetX(int frame, int cell) {
      return (this.headerFlags & 16384) == 0 ? this.cellOffsetXBytes[frame][cell] : this.cellOffsetXShorts[frame][cell];
   }
   /**
    * Bit 4096 selects the table that load allocated; the other one is null after load, so flags
    * and tables must come from the same load.
    */
   final int frameOffsetX(int frame) {
      return (this.headerFlags & 4096) == 0 ? this.offsetXBytes[frame] : this.offsetXShorts[frame];
   }
   /**
    * Width of the frame that a group entry points at, not of the entry itself.
    */
   final int stepFrameWidth(int group, int index) {
      return this.frameWidths[this.stepFrames[group][index]];
   }
   final int getFrameWidth(int frame) {
      return this.frameWidths[frame];
   }
   final int getStepFrame(int group, int index) {
      return this.stepFrames[group][index];
   }
   final int getFrameHeight(int frame) {
      return this.frameHeights[frame];
   }
   final int getStepX(int group, int index) {
      // The stored value as is, without the frame offsets that paintFrame subtracts later.
      return this.stepOffsetsX[group][index];
   }
   final int getStepY(int group, int index) {
      return this.stepOffsetsY[group][index];
   }
   /**
    * Bit 1 of flags mirrors horizontally. Bit 2 lifts the frame by half its height and reaches the
    * cells as their vertical flip.
    */
   final void paintFrame(Graphics g, int frame, int cx, int cy, int flags) {
      if ((flags & 1) == 0) {
         cx -= this.frameOffsetX(frame);
      } else {
         // A mirrored frame is anchored from its right edge. With width 32, offset 4 and anchor
         // 100, cx becomes 72 instead of 96.
         cx += -this.frameWidths[frame] + this.frameOffsetX(frame);
      }

      // animRow is the frame's top edge: anchor Y minus the frame's Y offset, with no mirroring in
      // Y.
      int animRow = cy - this.frameOffsetY(frame);
      if ((flags & 2) != 0) {
         // A frame 40 high is lifted by 20.
         animRow -= this.frameHeights[frame] >> 1;
      }

      // Fetched once because the loop indexes these rows for every entry.
      byte[] cellFlagRow = this.cellFlags[frame];
      short[] cellRefRow = this.cellRefs[frame];

      // Runs backward, so cell 0 is drawn last and sits on top.
      for(int i = this.cellCounts[frame] - 1; i >= 0; --i) {
         int x;
         int cellFlip;
         if ((flags & 1) == 0) {
            // Unmirrored, an entry sits at its X offset to the right of the frame's left edge.
            x = cx + this.cellOffsetX(frame, i);
         } else {
            // With cell offset 10 and width 8, the cell lands at 106 unmirrored and at 72+32-10-8
            // = 86 mirrored. Both copies span 6 to 14 pixels from the anchor, on opposite sides.
            x = cx + this.frameWidths[frame] - this.cellOffsetX(frame, i);
            // A referenced frame is not shifted by a cell width here, because the nested call
            // applies its own mirror.
            if ((cellFlagRow[i] & 4) == 0) {
               x -= this.cellWidths[cellRefRow[i]];
            }
         }

         // Y is the same for mirrored and unmirrored frames; a vertical flip changes only the cell
         // image and, at this level, the half-height lift.
         int y = animRow + this.cellOffsetY(frame, i);
         // bit 4 marks a reference to another frame instead of an image cell
         if ((cellFlagRow[i] & 4) == 0) {
            // XOR, so a flipped cell inside a flipped frame ends up unflipped.
            cellFlip = cellFlagRow[i] ^ flags;
            // Row 0 of the tile table is the identity, so k equals t[i].
            short cellIndex = this.cellRemap[0][cellRefRow[i]];
            // The source rectangle uses the remapped index, while the mirrored placement above
            // used cellRefRow[i] directly; the two agree because row 0 maps every cell to itself.
            int sx = this.srcX[cellIndex];
            int sy = this.srcY[cellIndex];
            int w = this.cellWidths[cellIndex];
            int h = this.cellHeights[cellIndex];
            // transform keeps the combined mirror in bit 1 and the vertical flip in bit 2, the
            // same layout as the flag bits.
            int mirror = 0;
            if ((cellFlip & 1) != 0) {
               mirror = 1;
            }

            byte transform;
            if ((cellFlip & 2) != 0) {
               transform = (byte)(mirror | 2);
            } else {
               transform = (byte)mirror;
            }

            // Runs for every drawn cell, before the atlas's size, format and current image are
            // read.
            this.atlas.loadFrame(0);
            FrameSet frames = this.atlas;
            // Cells wholly outside the atlas are skipped. The rest are trimmed to the atlas bounds
            // before drawing.
            if (sx < frames.width && sy < frames.height && sx + w > 0 && sy + h > 0) {
               // Trim example: sx -3 with w 10 becomes sx 0 with w 7.
               if (sx < 0) {
                  w += sx;
                  sx = 0;
               }

               if (sy < 0) {
                  h += sy;
                  sy = 0;
               }

               // With atlas width 64, sx 60 and w 10, w is cut to 4; an exact fit such as sx 54, w
               // 10 also enters this branch but keeps w 10.
               if (sx + w >= frames.width) {
                  w = frames.width - sx;
               }

               if (sy + h >= frames.height) {
                  h = frames.height - sy;
               }

               if (frames.format == 32) {
                  // Maps to MIDP Sprite transforms: 2 is TRANS_MIRROR, 1 is TRANS_MIRROR_ROT180 (a
                  // vertical flip), and both together give 3, TRANS_ROT180.
                  int region = (transform & 1) != 0 ? 2 : 0;
                  int regionTransform = (transform & 2) != 0 ? region | 1 : region;
                  // Anchor 0 places the transformed region's top-left corner at (x, y).
                  g.drawRegion(frames.frames[frames.currentFrame], sx, sy, w, h, regionTransform, x, y, 0);
               } else {
                  // The whole atlas is drawn shifted by (-sx, -sy) under a clip, so only the
                  // cell's rectangle appears at (x, y).
                  g.setClip(x, y, w, h);
                  if ((transform & 1) == 0) {
                     g.drawImage(frames.frames[frames.currentFrame], x - sx, y - sy, 0);
                  }
               }
            }
         } else {
            // The reference's flip bits are combined with the caller's before recursing.
            this.paintFrame(g, cellRefRow[i], x, y, flags ^ cellFlagRow[i]);
         }
      }

   }
   /**
    * Draws step of animation anim at its stored offset from (x, y), with its flip bits XORed into
    * flags.
    */
   final void paintStep(Graphics g, int anim, int step, int x, int y, int flags) {
      // Example: step offset (5, -3) from (100, 50) anchors the frame at (105, 47); a step flag 1
      // with caller flag 1 cancels the mirror.
      int frameX = x + this.stepOffsetsX[anim][step];
      int frameY = y + this.stepOffsetsY[anim][step];
      int frameFlags = flags ^ this.stepFlags[anim][step];
      this.paintFrame(g, this.stepFrames[anim][step], frameX, frameY, frameFlags);
   }
   /**
    * Drops the previous sprite's tables so that a reload does not keep both sets alive.
    */
   private void clearArrays() {
      // cellRemap is not cleared here; load replaces it at its end.
      this.srcX = null;
      this.srcY = null;
      this.cellWidths = null;
      this.cellHeights = null;
      this.frameWidths = null;
      this.frameHeights = null;
      this.offsetXShorts = null;
      this.offsetXBytes = null;
      this.offsetYShorts = null;
      this.offsetYBytes = null;
      this.cellRefs = null;
      this.cellOffsetXShorts = null;
      this.cellOffsetXBytes = null;
      this.cellOffsetYShorts = null;
      this.cellOffsetYBytes = null;
      this.cellFlags = null;
      this.animLengths = null;
      this.stepFrames = null;
      this.stepOffsetsX = null;
      this.stepOffsetsY = null;
      this.stepDurations = null;
      this.stepFlags = null;
      this.cellCounts = null;
   }
   /**
    * Same pattern as frameOffsetX, with bit 8192 picking the Y table.
    */
   final int frameOffsetY(int frame) {
      return (this.headerFlags & 8192) == 0 ? this.offsetYBytes[frame] : this.offsetYShorts[frame];
   }
   /**
    * headerFlags is a short, so 0x8000 is its sign bit; after widening to int, sign extension
    * keeps that bit set, so the mask still sees it.
    */
   final int cellOffsetY(int frame, int cell) {
      return (this.headerFlags & 0x8000) == 0 ? this.cellOffsetYBytes[frame][cell] : this.cellOffsetYShorts[frame][cell];
   }
   /**
    * Height of the frame a step points at, as stepFrameWidth gives the width.
    */
   final int stepFrameHeight(int group, int index) {
      return this.frameHeights[this.stepFrames[group][index]];
   }
   /**
    * Reads the packed layout in one fixed order. Each field's width follows the header bits, so
    * this order must match the stream's order exactly.
    */
   final void load(byte[] data, int offset) {
      // Needed because load allocates only one of each byte/short pair; without this, the
      // other-width member from an earlier load would stay alive.
      this.clearArrays();
      short headerBits = GameCanvas.readShortAt(data, offset);
      // readPos advances past each field as it is read; the count below is read at offset + 2,
      // which is the same position.
      int readPos = offset + 2;
      this.headerFlags = headerBits;
      // The cell count is one unsigned byte unless bit 4 is set.
      if ((headerBits & 4) == 0) {
         this.cellCount = GameCanvas.readUnsignedByte(data, offset + 2);
         ++readPos;
      } else {
         this.cellCount = GameCanvas.readShortAt(data, offset + 2);
         readPos += 2;
      }

      this.srcX = new short[this.cellCount];
      this.srcY = new short[this.cellCount];
      this.cellWidths = new short[this.cellCount];
      this.cellHeights = new short[this.cellCount];

      int j;
      // Each column is stored whole: all srcX values, then all srcY, widths and heights. With 3
      // cells and bits 1, 2, 256 and 512 clear, these take 12 bytes.
      for(j = 0; j < this.cellCount; ++j) {
         if ((headerBits & 1) == 0) {
            this.srcX[j] = GameCanvas.readUnsignedByte(data, readPos);
            ++readPos;
         } else {
            this.srcX[j] = GameCanvas.readShortAt(data, readPos);
            readPos += 2;
         }
      }

      for(j = 0; j < this.cellCount; ++j) {
         if ((headerBits & 2) == 0) {
            this.srcY[j] = GameCanvas.readUnsignedByte(data, readPos);
            ++readPos;
         } else {
            this.srcY[j] = GameCanvas.readShortAt(data, readPos);
            readPos += 2;
         }
      }

      for(j = 0; j < this.cellCount; ++j) {
         if ((headerBits & 256) == 0) {
            this.cellWidths[j] = GameCanvas.readUnsignedByte(data, readPos);
            ++readPos;
         } else {
            this.cellWidths[j] = GameCanvas.readShortAt(data, readPos);
            readPos += 2;
         }
      }

      for(j = 0; j < this.cellCount; ++j) {
         if ((headerBits & 512) == 0) {
            this.cellHeights[j] = GameCanvas.readUnsignedByte(data, readPos);
            ++readPos;
         } else {
            this.cellHeights[j] = GameCanvas.readShortAt(data, readPos);
            readPos += 2;
         }
      }

      // The frame count's width follows bit 8, which later also sets the width of the step frame
      // indices.
      if ((headerBits & 8) == 0) {
         this.frameCount = GameCanvas.readUnsignedByte(data, readPos);
         ++readPos;
      } else {
         this.frameCount = GameCanvas.readShortAt(data, readPos);
         readPos += 2;
      }

      // Only one array of each byte/short pair is allocated; the accessors choose by the same bit.
      if ((headerBits & 4096) == 0) {
         this.offsetXBytes = new byte[this.frameCount];
      } else {
         this.offsetXShorts = new short[this.frameCount];
      }

      if ((headerBits & 8192) == 0) {
         this.offsetYBytes = new byte[this.frameCount];
      } else {
         this.offsetYShorts = new short[this.frameCount];
      }

      this.frameWidths = new short[this.frameCount];
      this.frameHeights = new short[this.frameCount];
      // These three are always allocated; the nested rows follow once each frame's entry count is
      // known.
      this.cellCounts = new short[this.frameCount];
      this.cellRefs = new short[this.frameCount][];
      this.cellFlags = new byte[this.frameCount][];
      if ((headerBits & 16384) == 0) {
         this.cellOffsetXBytes = new byte[this.frameCount][];
      } else {
         this.cellOffsetXShorts = new short[this.frameCount][];
      }

      if ((headerBits & 0x8000) == 0) {
         this.cellOffsetYBytes = new byte[this.frameCount][];
      } else {
         this.cellOffsetYShorts = new short[this.frameCount][];
      }

      // Without bit 128, frame widths and heights stay 0.
      if ((headerBits & 128) != 0) {
         for(j = 0; j < this.frameCount; ++j) {
            if ((headerBits & 1024) == 0) {
               this.frameWidths[j] = GameCanvas.readUnsignedByte(data, readPos);
               ++readPos;
            } else {
               this.frameWidths[j] = GameCanvas.readShortAt(data, readPos);
               readPos += 2;
            }
         }

         for(j = 0; j < this.frameCount; ++j) {
            if ((headerBits & 2048) == 0) {
               this.frameHeights[j] = GameCanvas.readUnsignedByte(data, readPos);
               ++readPos;
            } else {
               this.frameHeights[j] = GameCanvas.readShortAt(data, readPos);
               readPos += 2;
            }
         }
      }

      // X offsets for all frames come before any Y offset.
      for(j = 0; j < this.frameCount; ++j) {
         if ((headerBits & 4096) == 0) {
            // Byte offsets are taken straight from the stream as signed values, -128 to 127.
            this.offsetXBytes[j] = data[readPos];
            ++readPos;
         } else {
            this.offsetXShorts[j] = GameCanvas.readShortAt(data, readPos);
            readPos += 2;
         }
      }

      for(j = 0; j < this.frameCount; ++j) {
         if ((headerBits & 8192) == 0) {
            this.offsetYBytes[j] = data[readPos];
            ++readPos;
         } else {
            this.offsetYShorts[j] = GameCanvas.readShortAt(data, readPos);
            readPos += 2;
         }
      }

      for(j = 0; j < this.frameCount; ++j) {
         // The per-frame cell count is always one byte, whatever the header says.
         this.cellCounts[j] = GameCanvas.readUnsignedByte(data, readPos);
         ++readPos;
         // Row lengths come from cellCounts, so a frame with 0 entries gets empty rows.
         this.cellRefs[j] = new short[this.cellCounts[j]];
         if ((headerBits & 16384) == 0) {
            this.cellOffsetXBytes[j] = new byte[this.cellCounts[j]];
         } else {
            this.cellOffsetXShorts[j] = new short[this.cellCounts[j]];
         }

         if ((headerBits & 0x8000) == 0) {
            this.cellOffsetYBytes[j] = new byte[this.cellCounts[j]];
         } else {
            this.cellOffsetYShorts[j] = new short[this.cellCounts[j]];
         }

         this.cellFlags[j] = new byte[this.cellCounts[j]];
      }

      int k;
      // Without bit 64, every cell flag is 0: no flip and no frame reference.
      if ((headerBits & 64) != 0) {
         for(j = 0; j < this.frameCount; ++j) {
            for(k = 0; k < this.cellCounts[j]; ++k) {
               this.cellFlags[j][k] = data[readPos];
               ++readPos;
            }
         }
      }

      // Cell references are always two bytes, whatever the header says.
      for(j = 0; j < this.frameCount; ++j) {
         for(k = 0; k < this.cellCounts[j]; ++k) {
            this.cellRefs[j][k] = GameCanvas.readShortAt(data, readPos);
            readPos += 2;
         }
      }

      // X offsets of every entry of every frame precede all Y offsets, in the same
      // frame-then-entry order as the flags and references.
      for(j = 0; j < this.frameCount; ++j) {
         for(k = 0; k < this.cellCounts[j]; ++k) {
            if ((headerBits & 16384) == 0) {
               // The cast keeps the stored value in the signed byte range, -128 to 127.
               this.cellOffsetXBytes[j][k] = (byte)GameCanvas.readUnsignedByte(data, readPos);
               ++readPos;
            } else {
               this.cellOffsetXShorts[j][k] = GameCanvas.readShortAt(data, readPos);
               readPos += 2;
            }
         }
      }

      for(j = 0; j < this.frameCount; ++j) {
         for(k = 0; k < this.cellCounts[j]; ++k) {
            if ((headerBits & 0x8000) == 0) {
               this.cellOffsetYBytes[j][k] = (byte)GameCanvas.readUnsignedByte(data, readPos);
               ++readPos;
            } else {
               this.cellOffsetYShorts[j][k] = GameCanvas.readShortAt(data, readPos);
               readPos += 2;
            }
         }
      }

      // The group count is always one unsigned byte.
      this.animCount = GameCanvas.readUnsignedByte(data, readPos);
      this.animLengths = new short[this.animCount];
      this.stepFrames = new short[this.animCount][];
      this.stepOffsetsX = new short[this.animCount][];
      this.stepOffsetsY = new short[this.animCount][];
      this.stepDurations = new short[this.animCount][];
      this.stepFlags = new byte[this.animCount][];
      // This increment, placed after the allocations, only moves readPos past the count byte just
      // read.
      ++readPos;

      // All group lengths are read first; the per-step tables then follow column by column across
      // all groups.
      for(j = 0; j < this.animCount; ++j) {
         this.animLengths[j] = GameCanvas.readUnsignedByte(data, readPos);
         ++readPos;
         this.stepOffsetsX[j] = new short[this.animLengths[j]];
         this.stepOffsetsY[j] = new short[this.animLengths[j]];
         this.stepDurations[j] = new short[this.animLengths[j]];
         this.stepFlags[j] = new byte[this.animLengths[j]];
         this.stepFrames[j] = new short[this.animLengths[j]];
      }

      // Step frame indices use bit 8, the same width as the frame count.
      for(j = 0; j < this.animCount; ++j) {
         for(k = 0; k < this.animLengths[j]; ++k) {
            if ((headerBits & 8) == 0) {
               this.stepFrames[j][k] = GameCanvas.readUnsignedByte(data, readPos);
               ++readPos;
            } else {
               this.stepFrames[j][k] = GameCanvas.readShortAt(data, readPos);
               readPos += 2;
            }
         }
      }

      // Durations are always one unsigned byte each.
      for(j = 0; j < this.animCount; ++j) {
         for(k = 0; k < this.animLengths[j]; ++k) {
            this.stepDurations[j][k] = GameCanvas.readUnsignedByte(data, readPos);
            ++readPos;
            // 255 marks no index and is stored as 0.
            if (this.stepDurations[j][k] == 255) {
               this.stepDurations[j][k] = 0;
            }
         }
      }

      // Without bit 32, group positions stay 0. Their widths follow the frame offset bits 4096 and
      // 8192.
      if ((headerBits & 32) != 0) {
         for(j = 0; j < this.animCount; ++j) {
            for(k = 0; k < this.animLengths[j]; ++k) {
               if ((headerBits & 4096) == 0) {
                  // The cast sign-extends the byte, so stored positions range from -128 to 127.
                  this.stepOffsetsX[j][k] = (short)data[readPos];
                  ++readPos;
               } else {
                  this.stepOffsetsX[j][k] = GameCanvas.readShortAt(data, readPos);
                  readPos += 2;
               }
            }
         }

         for(j = 0; j < this.animCount; ++j) {
            for(k = 0; k < this.animLengths[j]; ++k) {
               if ((headerBits & 8192) == 0) {
                  this.stepOffsetsY[j][k] = (short)data[readPos];
                  ++readPos;
               } else {
                  this.stepOffsetsY[j][k] = GameCanvas.readShortAt(data, readPos);
                  readPos += 2;
               }
            }
         }
      }

      // Group flag bytes share bit 64 with the cell flags.
      if ((headerBits & 64) != 0) {
         for(j = 0; j < this.animCount; ++j) {
            for(k = 0; k < this.animLengths[j]; ++k) {
               if ((headerBits & 64) != 0) {
                  this.stepFlags[j][k] = data[readPos];
                  ++readPos;
               }
            }
         }
      }

      // Read as a signed byte.
      this.cellRemapCount = (short)data[readPos];
      ++readPos;
      // Row 0 is the identity mapping built here. Rows 1 to cellRemapCount come from the stream, one
      // entry per cell.
      this.cellRemap = new short[this.cellRemapCount + 1][this.cellCount];

      // Built before the stream rows, so row 0 exists even when cellRemapCount is 0.
      for(k = 0; k < this.cellCount; ++k) {
         this.cellRemap[0][k] = (short)k;
      }

      for(j = 1; j <= this.cellRemapCount; ++j) {
         for(k = 0; k < this.cellCount; ++k) {
            // Stream rows use the cell-count width chosen by bit 4, with one entry per cell.
            if ((headerBits & 4) == 0) {
               this.cellRemap[j][k] = GameCanvas.readUnsignedByte(data, readPos);
               ++readPos;
            } else {
               this.cellRemap[j][k] = GameCanvas.readShortAt(data, readPos);
               readPos += 2;
            }
         }
      }

   }
}
