/*
 * Loads a binary animation resource into lookup tables and, once per tick, emits one sprite per
 * part of the current frame through SpriteManager while tracking that frame's bounding box. The
 * tables chain together: each sequence in frames lists frames whose first byte picks a row of
 * boxTable and frameParts, and each part names a row of partTable, an offset and a flip mode. load
 * or copyFrom must fill the tables before update, advanceFrame or the frame queries run, since
 * they all index frames[sequence]. sequence and frameIndex form a cursor that release resets to
 * zero.
 */
import java.io.DataInputStream;

public class Animation {
    public int sheetId;
    /**
     * Rows of four shorts read from the file; update passes the row a part names to SpriteManager
     * as the sprite region.
     */
    private short[][] partTable = null;
    /**
     * Eight bytes per box; bytes 0 to 3 act as left, top, right and bottom relative to the
     * position, so the bounds are right minus left wide and bottom minus top high.
     */
    private byte[][] boxTable = null;
	/**
	 * Indexed by box, then part: each part holds a partTable index, an x offset, a y offset and
	 * the remapped flip mode.
	 */
	private byte[][][] frameParts = null;
    /**
     * Four bytes per sequence, read in step with frames.
     */
    private byte[][] frameOffsets = null;
    /**
     * Indexed by sequence, then frame; byte 0 of each frame is read unsigned as the box index.
     */
    public byte[][][] frames = null;
    private int frameIndex = 0;
	private int prevSequence = 0;
    private int sequence = 0;
    public int posX;
    public int posY;
	private Rect bounds;
	private boolean looping = true;
    /**
     * -1 leaves the countdown off; any other value is decremented by update until it reaches zero,
     * after which looping turns false and update stops drawing.
     */
    private byte delay;
    private boolean drawEnabled = true;
    private short layer;

    /**
     * Starts with the countdown off and no tables, so load or copyFrom must follow before the
     * animation is used.
     */
    public Animation(boolean unusedFlag, int sheet, int layer) {
        looping = true;
        sheetId = sheet;
        delay = -1;
        this.layer = (short) layer;
    }

    /**
     * Only the table references are taken, so both animations share the same arrays while this one
     * keeps its own cursor and position. Bounds are rebuilt from this object's current cursor; a
     * RuntimeException there is printed and leaves the previous bounds in place.
     */
    public final void copyFrom(Animation sourceAnim) {
        sheetId = sourceAnim.sheetId;
        partTable = sourceAnim.partTable;
        boxTable = sourceAnim.boxTable;
        frameParts = sourceAnim.frameParts;
        frames = sourceAnim.frames;
        frameOffsets = sourceAnim.frameOffsets;
        try {
			computeBounds();
		} catch (RuntimeException ex) {
            ex.printStackTrace();
			return;
		}
    }

	/**
	 * Clearing first means a header mismatch returns false with every table null; a missing or cut
	 * resource returns false too. The header is a five-byte magic at offsets 0 to 4 followed by a
	 * three-byte version at offsets 5 to 7.
	 */
	public final boolean load(String path) {
		byte[] buffer;
		// Resets the cursor to sequence 0, frame 0, which computeBounds relies on after reading.
		release();
		// The leading slash makes the lookup start at the classpath root.
		DataInputStream dataInputStream = new DataInputStream("a".getClass().getResourceAsStream(new StringBuffer("/").append(path).toString()));
		byte[] magic = {74, 67, 65, 78, 73};
		byte[] version = {48, 49, 49};
		buffer = new byte[8];
		try {
			dataInputStream.read(buffer);
			int j = 0;
			while (j < magic.length) {
				if (magic[j] != buffer[j]) {
					return false;
				}
				j++;
			}
			int j2 = 0;
			while (j2 < version.length) {
				if (version[j2] != buffer[j2 + 5]) {
					return false;
				}
				j2++;
			}
			// Skips a length-prefixed string; its text is not kept.
			dataInputStream.readUTF();
            
            {
			// Each count is one unsigned byte from read(), so a table holds at most 255 rows; at
			// end of stream read() gives -1, the array size is negative and the exception is
			// caught below, returning false.
			partTable = new short[dataInputStream.read()][4];
			for (int i = 0; i < partTable.length; i++) {
				partTable[i][0] = dataInputStream.readShort();
				partTable[i][1] = dataInputStream.readShort();
				partTable[i][2] = dataInputStream.readShort();
				partTable[i][3] = dataInputStream.readShort();
			}
            
            boxTable = new byte[dataInputStream.read()][8];
			frameParts = new byte[boxTable.length][][];
			for (int i = 0; i < boxTable.length; i++) {
				boxTable[i][0] = dataInputStream.readByte();
				boxTable[i][1] = dataInputStream.readByte();
				boxTable[i][2] = dataInputStream.readByte();
				boxTable[i][3] = dataInputStream.readByte();
				boxTable[i][4] = dataInputStream.readByte();
				boxTable[i][5] = dataInputStream.readByte();
				boxTable[i][6] = dataInputStream.readByte();
				boxTable[i][7] = dataInputStream.readByte();
				// Parts per box use the same one-byte count.
				frameParts[i] = new byte[dataInputStream.read()][4];
				for (int i2 = 0; i2 < frameParts[i].length; i2++) {
					frameParts[i][i2][0] = dataInputStream.readByte();
					frameParts[i][i2][1] = dataInputStream.readByte();
					frameParts[i][i2][2] = dataInputStream.readByte();
					// buffer now aliases the part row, so writing buffer[3] below sets this part's
					// flip mode.
					buffer = frameParts[i][i2];
					// The stored flip code is remapped: 0 stays 0, 2 becomes 3, 4 becomes 1, 6
					// becomes 2 and any other code falls back to 0; a code of 4 is stored as 1.
					byte flipCode = dataInputStream.readByte();
					byte flipMode;
					switch (flipCode) {
						case 0: flipMode = 0; break;
						case 2: flipMode = 3; break;
						case 4: flipMode = 1; break;
						case 6: flipMode = 2; break;
						default: flipMode = 0; break;
					}
					buffer[3] = flipMode;
				}
			}
            
            frameOffsets = new byte[dataInputStream.read()][4];
			frames = new byte[frameOffsets.length][][];
			for (int i = 0; i < frameOffsets.length; i++) {
				frameOffsets[i][0] = dataInputStream.readByte();
				frameOffsets[i][1] = dataInputStream.readByte();
				frameOffsets[i][2] = dataInputStream.readByte();
				frameOffsets[i][3] = dataInputStream.readByte();
				// Two bytes per frame; only byte 0 is read elsewhere in this class.
				frames[i] = new byte[dataInputStream.read()][2];
				for (int i3 = 0; i3 < frames[i].length; i3++) {
					frames[i][i3][0] = dataInputStream.readByte();
					frames[i][i3][1] = dataInputStream.readByte();
				}
			}
            }
		} catch (Exception e) {
            e.printStackTrace();
            return false;
		} finally {
			try {
				dataInputStream.close();
			} catch (Exception e) {
			}
		}
		// Runs after the stream is closed and outside the try, so sequence 0 must hold at least
		// one frame; an exception here escapes load instead of returning false.
		computeBounds();
        // Prints a message with the loaded path.
        System.out.println(new StringBuffer("载入").append(path).toString());
        return true;
	}

	private void computeBounds() {
		// Bounds start at a fixed -100 origin; only the size is real until update moves them to
		// the current position.
		int originX = -100;			// 默认坐标偏移
        if(frames == null) {
            originX = 100;
        }
        // Example: a box with left -5, top -20, right 5 and bottom 0 gives a 10 by 20 rectangle.
        int boxIndex = SpriteManager.toUnsigned(frames[sequence][frameIndex][0]);
			int boundsW = boxTable[boxIndex][2] - boxTable[boxIndex][0];
			int boundsH = boxTable[boxIndex][3] - boxTable[boxIndex][1];
			bounds = new Rect(originX, -100, boundsW, boundsH);
    }
    
	public final Rect getBounds() {
		return bounds;
	}

	/**
	 * Because copyFrom shares these arrays, clearing their rows here also empties them for any
	 * animation copied from this one.
	 */
	public final void release() {
        frameIndex = 0;
		prevSequence = 0;
        sequence = 0;
        if (partTable != null) {
            partTable = null;
        }
        if (boxTable != null) {
            boxTable = null;
        }
        if (frameParts != null) {
            for (int i = 0; i < frameParts.length; i++) {
                frameParts[i] = null;
            }
            frameParts = null;
        }
        if (frameOffsets != null) {
            frameOffsets = null;
        }
        if (frames != null) {
            for (int i2 = 0; i2 < frames.length; i2++) {
                frames[i2] = null;
            }
            frames = null;
        }
    }

    public final int getFrame() {
        return frameIndex;
    }

    public final boolean isNearEnd(int i) {
        // True only on the second-to-last frame; with five frames that is index 3.
        if (frameIndex == frames[sequence].length - 2) {
            return true;
        }
        return false;
    }

    public final boolean isLastFrame() {
        if (frameIndex == frames[sequence].length - 1) {
            return true;
        }
        return false;
    }

    /**
     * Counts down the delay, then, while looping, emits the current frame's parts and moves the
     * bounds onto them.
     */
    public final void update() {
        if (delay != -1) {
            if (delay > 0) {
                delay = (byte) (delay - 1);
            } else {
                looping = false;
            }
        }
        if (!looping) {
			return;
		}
        if (drawEnabled) {
            // Wraps an index left past the end, such as after setSequence picks a shorter
            // sequence, since setSequence does not reset the frame.
            if (frameIndex > frames[sequence].length - 1) {
                frameIndex = 0;
            }
            int boxIndex = SpriteManager.toUnsigned(frames[sequence][frameIndex][0]);
            for (int i = 0; i < frameParts[boxIndex].length; i++) {
                byte[] part = frameParts[boxIndex][i];
                short[] region = partTable[SpriteManager.toUnsigned(part[0])];
                byte flip = part[3];
                // Each part is drawn at its offset from posX and posY on this object's sheet and
                // layer.
                SpriteManager.addShortSprite(sheetId, part[1] + posX, part[2] + posY, region, 20, flip, layer);
            }
        }
        int boxIndex = SpriteManager.toUnsigned(frames[sequence][frameIndex][0]);
        try {
			// Example: posX 100 and a box left of -5 put the bounds x at 95.
			int animX = posX + boxTable[boxIndex][0];
			int animY = posY + boxTable[boxIndex][1];
			int animW = boxTable[boxIndex][2] - boxTable[boxIndex][0];
			int animH = boxTable[boxIndex][3] - boxTable[boxIndex][1];
			bounds.setBounds(animX, animY, animW, animH);
		} catch (RuntimeException ex) {
            System.out.println(new StringBuffer(" ").append(sequence).append(" ").append(boxTable.length).toString());
		}
    }

    public final void advanceFrame() {
		prevSequence = sequence;
		if (prevSequence != sequence) {
                    frameIndex = 0;
		}
            // Steps to the next frame and wraps to 0 after the last; with four frames, index 3
            // goes to 0.
            frameIndex = frameIndex < frames[sequence].length - 1 ? frameIndex + 1 : 0;
    }

    public final void setSequence(int seq) {
		// Leaves frameIndex as it is; update wraps it if it is past the end of the new sequence.
		sequence = seq;
	}

	public final int getSequence() {
		return sequence;
	}

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final void setLayer(int newLayer) {
        layer = (short) newLayer;
    }

    public final void resetFrame() {
        frameIndex = 0;
    }

    public final void setFrame(int f) {
        // Wraps by the sequence length: 7 with five frames gives 2.
        frameIndex = f % frames[sequence].length;
	}

	public final void resetTimer(int i) {
        // Zero makes the next update clear looping, which stops drawing and bounds updates from
        // then on.
        delay = 0;
	}

	public final boolean isLooping() {
		return looping;
	}
}
