/*
 * Plays a sprite animation for each instance and, through static state, scrolls and draws up to
 * three tile-map layers. An instance holds a position, draw flags and an animation id. update
 * advances frames by counting calls against each frame's duration, and draw paints the current
 * frame to the shared canvas graphics. The static side expects initLayers first, then loadLayer
 * for each layer, then setLayerOrigin before drawLayers. Buffered layers keep an off-screen image
 * of the tiles around the view and cache which tile range it holds, so drawLayers repaints only
 * newly exposed columns and rows before copying the image to the screen with wrap-around.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ActorState {

	/**
	 * Top-left position, passed straight to paintFrame by draw.
	 */
	int screenX;
	int screenY;
	/**
	 * Sprite draw flags, also passed unchanged to paintFrame.
	 */
	int flags;
	Sprite sprite;
	int animId;
	int frame;
	/**
	 * Number of update calls spent on the current frame; any excess past the frame's duration
	 * carries into the next frame.
	 */
	public int frameTick;
	/**
	 * Passes still allowed after the current one; a negative value loops forever, since update
	 * only decrements positive counts.
	 */
	private int loopsLeft;
	private boolean finished;
	/**
	 * Multiplies every frame duration read from the sprite, so 2 would make each frame last twice
	 * as many update calls.
	 */
	private static int timeScale = 1;
	/**
	 * loadLayer, allocateLayer and drawLayers do nothing until initLayers sets this.
	 */
	private static boolean initialized = false;
	private static int layerCount = 3;
	/**
	 * Shared tile geometry: [0] and [1] serve as the view width and height in pixels, [2] and [5]
	 * as tile width and height.
	 */
	private static int[] tileDims;
	// Per layer: [0],[1] enabled, [2],[3] size in tiles, [4],[5] size in pixels,
	// [6],[7] buffer size, [8]-[11] tile range held in the buffer,
	// [12],[13] scroll offset, [14] flags (1 repeat X, 2 repeat Y, 4 buffered, 8 flip Y)
	static int[][] layerState;
	private static byte[][][] layerData;
	private static Image[][] layerImages;
	private static Graphics[][] layerGraphics;
	private static Sprite[] layerRenderers;

	ActorState() {
		reset();
	}

	/**
	 * Leaves the actor with no animation, so isFinished returns true and draw and update do
	 * nothing until setAnimation is called.
	 */
	final void reset() {
		screenX = 0;
		screenY = 0;
		animId = -1;
		frame = 0;
		sprite = null;
		flags = 0;
		frameTick = 0;
		loopsLeft = 1;
		finished = true;
	}

	/**
	 * A call naming the animation already playing is ignored, so per-tick calls do not restart it.
	 * loops of 1 plays once (loopsLeft 0), 3 plays three passes, and 0 or less loops until another
	 * animation is set.
	 */
	final void setAnimation(int animId, int loops) {
		if (!finished && animId == this.animId) {
			return;
		}

		this.animId = animId;
		setFrame(0);
		loopsLeft = loops - 1;
		this.finished = false;
	}

	/**
	 * Needs sprite set once animId is non-negative. Out-of-range frames wrap by repeated
	 * subtraction, e.g. 4 frames and frame 9 gives 1; frameTick restarts so the new frame gets its
	 * full duration.
	 */
	final int setFrame(int frame) {
		if (animId < 0) {
			return -1;
		}

		int frameCount = -1;
		if (animId >= 0) {
			frameCount = sprite.getFrameCount(animId);
		}

		while (frame >= frameCount) {
			frame -= frameCount;
		}

		this.frame = frame;
		frameTick = 0;

		return frame;
	}

	private int currentFrameDuration() {
		int duration = 0;
		if (animId >= 0) {
			duration = sprite.getFrameDuration(animId, frame)
					* timeScale;
		}

		return duration;
	}

	final boolean isFinished() {
		if (animId < 0) {
			return true;
		}

		// A looping animation never reports finished.
		if (loopsLeft < 0) {
			return false;
		}

		return finished;
	}

	void draw() {
		if (animId < 0) {
			return;
		}

		sprite.paintFrame(GameCanvas.graphics, animId, frame,
				screenX, screenY, flags, 0, 0);
	}

	/**
	 * tick is not read; each call counts as one time unit.
	 */
	final void update(int tick) {
		if (finished || animId < 0) {
			return;
		}

		frameTick = frameTick + 1;
		int duration = currentFrameDuration();
		if (duration == 0) {
			(new StringBuffer()).append(
					"GLLibPlayer.Update.frame ").append(
					frame).append(" of animation ").append(
					animId).append(" has a duration of 0");
		}

		// Each pass spends one frame's duration from frameTick and steps to the next frame, e.g. a
		// duration of 3 advances on the third call with frameTick back to 0.
		do {
			if (frameTick < duration) {
				return;
			}

			frameTick = frameTick - duration;
			if (frame < sprite.getFrameCount(animId) - 1) {
				frame = frame + 1;
			} else {
				// On the last frame a zero loopsLeft stops there and marks finished; positive
				// counts are decremented and negative ones wrap forever.
				if (loopsLeft == 0) {
					finished = true;
					return;
				}

				if (loopsLeft > 0) {
					loopsLeft = loopsLeft - 1;
				}

				frame = 0;
			}

			duration = currentFrameDuration();
			if (duration == 0) {
				(new StringBuffer()).append(
						"GLLibPlayer.Update.frame ").append(
						frame).append(" of animation ").append(
						animId).append(
						" has a duration of 0");
			}
		} while (true);
	}

	/**
	 * Must run before the other static layer methods; it discards every previously loaded layer
	 * and sets a 128 by 132 view with 10 by 10 tiles.
	 */
	static void initLayers(int maxWidth, int maxHeight,
			int tileWidth, int tileHeight) {
		tileDims = new int[8];
		layerState = new int[layerCount][15];
		layerData = new byte[layerCount][2][];
		layerImages = new Image[layerCount][1];
		layerGraphics = new Graphics[layerCount][1];
		layerRenderers = new Sprite[layerCount];
		tileDims[0] = 128;
		tileDims[1] = 132;
		tileDims[2] = 10;
		tileDims[4] = 0;
		tileDims[5] = 10;
		tileDims[7] = 0;
		initialized = true;
	}

	private static final boolean hasFlag(int layer, int mask) {
		return (layerState[layer][14] & mask) != 0;
	}

	private static final void setFlag(int layer, int mask, boolean enabled) {
		if (enabled) {
			layerState[layer][14] |= mask;
		} else {
			layerState[layer][14] &= ~mask;
		}
	}

	/**
	 * Reads the layer's width and height in tiles from the first two shorts of header and derives
	 * its pixel size, e.g. 30 tiles wide gives 300 pixels. A buttomLayer of -1 draws straight to
	 * the screen. Otherwise the layer gets a circular buffer: its own when buttomLayer equals
	 * layer, or else the one owned by buttomLayer, which must already have been loaded with its
	 * own buffer.
	 */
	static void loadLayer(int layer, byte header[], byte tiles[],
			byte tileFlags[], Sprite renderer, int buttomLayer,
			int reserved1, int reserved2, int animId) {
		if (!initialized) {
			return;
		}

		// Clears the state row but keeps the images, so an existing buffer of the right size is
		// reused below.
		allocateLayer(layer, false);
		layerData[layer][0] = tiles;
		layerData[layer][1] = tileFlags;
		layerState[layer][2] = GameCanvas.getShort(header, 0);
		layerState[layer][3] = GameCanvas.getShort(header, 2);
		layerState[layer][4] = layerState[layer][2]
				* tileDims[2];
		layerState[layer][5] = layerState[layer][3]
				* tileDims[5];
		layerRenderers[layer] = renderer;
		if (buttomLayer > -1) {
			try {
				// Rounds the view down to whole tiles and adds one tile, plus one more if the view
				// is not a multiple of the tile: 128 wide gives 120+20=140, and 132 high gives
				// 130+20=150.
				int remainder = tileDims[0] % tileDims[2];
				layerState[layer][6] = tileDims[0] - remainder
						+ (1 + (remainder == 0 ? 0 : 1))
						* tileDims[2];
				remainder = tileDims[1] % tileDims[5];
				layerState[layer][7] = tileDims[1] - remainder
						+ (1 + (remainder == 0 ? 0 : 1))
						* tileDims[5];

				if (buttomLayer == layer) {
					if (layerImages[layer][0] == null
							|| layerImages[layer][0]
									.getWidth() != layerState[layer][6]
							|| layerImages[layer][0]
									.getHeight() != layerState[layer][7]) {
						layerImages[layer][0] = Image
								.createImage(
										layerState[layer][6],
										layerState[layer][7]);
						layerGraphics[layer][0] = layerImages[layer][0]
								.getGraphics();
					}
				} else {
					if (layerImages[buttomLayer][0] == null) {
						(new StringBuffer())
								.append(
										"GLLibPlayer.Tileset_LoadLayer. layer ")
								.append(
										buttomLayer)
								.append(
										" has no circular buffer allocated");
					}

					layerImages[layer][0] = layerImages[buttomLayer][0];
					layerGraphics[layer][0] = layerGraphics[buttomLayer][0];
				}
				// Reached only when image setup succeeds; if createImage throws, the flag stays
				// clear and drawLayers draws this layer tile by tile instead.
				setFlag(layer, 4, true);
			} catch (Exception exception) {
				(new StringBuffer()).append(
						"GLLibPlayer.Tileset_LoadLayer.pb while ceating circular buffer : ")
						.append(exception.toString());
			}
		}

		// A cached range of -1 matches no real range, so the first drawLayers repaints the whole
		// buffer.
		layerState[layer][8] = -1;
		layerState[layer][9] = -1;
		layerState[layer][10] = -1;
		layerState[layer][11] = -1;
		layerState[layer][0] = 1;
		layerState[layer][1] = 1;
		layerState[layer][12] = 0;
		layerState[layer][13] = 0;
		setFlag(layer, 1, false);
		setFlag(layer, 2, false);
		setFlag(layer, 8, false);
	}

	/**
	 * Zeros the layer's state, disabling it and clearing its flags and cached range; images are
	 * replaced only when reallocateImages is true.
	 */
	static void allocateLayer(int layer, boolean reallocateImages) {
		if (!initialized) {
			return;
		}

		layerState[layer] = new int[15];
		if (reallocateImages) {
			layerImages[layer] = new Image[1];
			layerGraphics[layer] = new Graphics[1];
		}

		layerData[layer] = new byte[2][];
		layerRenderers[layer] = null;
	}

	/**
	 * The layer drawn is always 1 and the vertical screen offset always 28, whatever is passed.
	 * For a buffered layer, a null g only refreshes the buffer.
	 */
	static void drawLayers(Graphics g, int layer,
			int buttomLayer, int originY) {
		if (!initialized) {
			return;
		}
		originY = 28;
		int clipX = 0;
		int clipY = 0;
		int clipW = 0;
		int clipH = 0;

		if (g != null) {
			clipX = g.getClipX();
			clipY = g.getClipY();
			clipW = g.getClipWidth();
			clipH = g.getClipHeight();
		}

		buttomLayer = 1;

		int screenRight = tileDims[0];
		int screenBottom = tileDims[1];
		if (layerState[buttomLayer][0] == 1
				&& layerState[buttomLayer][1] == 1) {
			int offsetX = layerState[buttomLayer][12];
			int offsetY = layerState[buttomLayer][13];
			if (hasFlag(buttomLayer, 4)) {
				int leftIdx = offsetX;
				int topIdx = offsetY;
				// Subtracting one tile before dividing makes a small negative offset land in the
				// tile to its left, e.g. -3 with 10-pixel tiles gives -13/10 = -1 rather than 0.
				if (leftIdx < 0) {
					leftIdx -= tileDims[2];
				}

				if (topIdx < 0) {
					topIdx -= tileDims[5];
				}

				leftIdx /= tileDims[2];
				topIdx /= tileDims[5];
				// The buffer spans a fixed count of tiles, 140/10 = 14, so rightIdx is leftIdx +
				// 13, inclusive.
				int rightIdx = leftIdx
						+ layerState[buttomLayer][6]
						/ tileDims[2] - 1;
				int bottomIdx = topIdx
						+ layerState[buttomLayer][7]
						/ tileDims[5] - 1;
				// Only columns not already in the buffer are drawn. Scrolling right paints from
				// the old right edge + 1, scrolling left paints up to the old left edge - 1, and
				// ranges that do not overlap are repainted whole. drawTiles takes counts minus one
				// because its loops are inclusive.
				if (layerState[buttomLayer][8] != leftIdx
						|| layerState[buttomLayer][10] != rightIdx) {
					int left;
					int right;
					if (layerState[buttomLayer][8] < leftIdx
							|| layerState[buttomLayer][10] < rightIdx) {
						if (layerState[buttomLayer][10] < leftIdx) {
							left = leftIdx;
							right = rightIdx;
						} else {
							left = layerState[buttomLayer][10] + 1;
							right = rightIdx;
						}
					} else if (layerState[buttomLayer][8] > rightIdx) {
						left = leftIdx;
						right = rightIdx;
					} else {
						left = leftIdx;
						right = layerState[buttomLayer][8] - 1;
					}

					drawTiles(layerGraphics[buttomLayer][0],
							buttomLayer, left, topIdx, right - left,
							bottomIdx - topIdx, 0, 0);
					layerState[buttomLayer][8] = leftIdx;
					layerState[buttomLayer][10] = rightIdx;
				}

				// Same for rows, painting the full buffer width for each newly exposed row.
				if (layerState[buttomLayer][9] != topIdx
						|| layerState[buttomLayer][11] != bottomIdx) {
					int top;
					int bottom;
					if (layerState[buttomLayer][9] < topIdx
							|| layerState[buttomLayer][11] < bottomIdx) {
						if (layerState[buttomLayer][11] < topIdx) {
							top = topIdx;
							bottom = bottomIdx;
						} else {
							top = layerState[buttomLayer][11] + 1;
							bottom = bottomIdx;
						}
					} else if (layerState[buttomLayer][9] > bottomIdx) {
						top = topIdx;
						bottom = bottomIdx;
					} else {
						top = topIdx;
						bottom = layerState[buttomLayer][9] - 1;
					}

					drawTiles(layerGraphics[buttomLayer][0],
							buttomLayer, leftIdx, top, rightIdx - leftIdx,
							bottom - top, 0, 0);
					layerState[buttomLayer][9] = topIdx;
					layerState[buttomLayer][11] = bottomIdx;
				}

				if (g == null) {
					return;
				}

				// Makes the offset non-negative so % yields a position inside the buffer.
				while (offsetX < 0) {
					offsetX += layerState[buttomLayer][6];
				}

				while (offsetY < 0) {
					offsetY += layerState[buttomLayer][7];
				}

				// left/top is where the view starts in the buffer and right/bottom where it ends;
				// an end not past the start means the view wraps past the buffer edge and is
				// copied in pieces. E.g. offsetX 30 gives left 30 and right 158 % 140 = 18, so 110
				// columns come from x 30 and 18 from x 0, drawn at screen x 110.
				int left = offsetX
						% layerState[buttomLayer][6];
				int top = offsetY
						% layerState[buttomLayer][7];
				int right = (offsetX + screenRight)
						% layerState[buttomLayer][6];
				int bottom = (offsetY + screenBottom)
						% layerState[buttomLayer][7];
				if (right > left) {
					if (bottom > top) {
						drawRegion(g, buttomLayer, left, top,
								screenRight, screenBottom, 0,
								originY);
					} else {
						drawRegion(g, buttomLayer, left, top,
								screenRight, screenBottom - bottom, 0,
								originY);
						drawRegion(g, buttomLayer, left, 0,
								screenRight, bottom, 0, originY
										+ screenBottom - bottom);
					}
				} else if (bottom > top) {
					drawRegion(g, buttomLayer, left, top,
							screenRight - right, screenBottom, 0,
							originY);
					drawRegion(g, buttomLayer, 0, top, right,
							screenBottom, screenRight
									- right, originY);
				} else {
					drawRegion(g, buttomLayer, left, top,
							screenRight - right, screenBottom
									- bottom, 0, originY);
					drawRegion(g, buttomLayer, left, 0, screenRight
							- right, bottom, 0, originY + screenBottom
							- bottom);
					drawRegion(g, buttomLayer, 0, top, right,
							screenBottom - bottom, screenRight - right,
							originY);
					drawRegion(g, buttomLayer, 0, 0, right, bottom,
							screenRight - right, originY + screenBottom
									- bottom);
				}
			} else {
				// Without a buffer, the visible tiles are drawn straight to g on every call, with
				// a partial first tile at a negative x, e.g. offsetX 25 starts at column 2 drawn
				// at x -5.
				int leftPx = offsetX;
				int topPx = offsetY;
				if (leftPx < 0) {
					leftPx -= tileDims[2];
				}

				if (topPx < 0) {
					topPx -= tileDims[5];
				}

				int startCol = leftPx / tileDims[2];
				int startRow = topPx / tileDims[5];
				// Counts round up (13 columns for 128, 14 rows for 132), and drawTiles draws one
				// more than it is given, which covers the partial tile at each edge.
				int colCount = screenRight / tileDims[2];
				if (colCount * tileDims[2] < screenRight) {
					colCount++;
				}

				int rowCount = screenBottom / tileDims[5];
				if (rowCount * tileDims[5] < screenBottom) {
					rowCount++;
				}

				drawTiles(g, buttomLayer, startCol, startRow, colCount, rowCount,
						startCol * tileDims[2] - offsetX, startRow
								* tileDims[5] - offsetY + originY);
			}
			// Restores the clip read at entry.
			if (g != null) {
				g.setClip(clipX, clipY, clipW, clipH);
			}
			return;
		}
	}

	/**
	 * Copies a rectangle of the layer's buffer image to g untransformed, anchored top-left.
	 */
	private static void drawRegion(Graphics g, int layer, int srcX, int srcY,
			int width, int height, int destX, int destY) {
		g.drawRegion(layerImages[layer][0], srcX, srcY, width, height, 0,
				destX, destY, 0);
	}

	/**
	 * Draws collen+1 by rowlen+1 tiles starting at map column col and row row.
	 */
	private static void drawTiles(Graphics g, int layer, int col, int row,
			int collen, int rowlen, int screenCol, int screenRow) {
		boolean isCircular = hasFlag(layer, 4);
		boolean isRepeatX = hasFlag(layer, 1);
		boolean isRepeatY = hasFlag(layer, 2);
		int tileXCount = layerState[layer][2];
		int tileYCount = layerState[layer][3];
		byte[] primaryLayerData = layerData[layer][0];
		byte[] secondaryLayerData = layerData[layer][1];
		int tileXOffset = tileDims[2];
		int tileYOffset = tileDims[5];
		int screenX = screenCol;
		int screenY = screenRow;
		// In a circular buffer a tile's position is its map position modulo the buffer size, e.g.
		// column 15 lands at x 150 % 140 = 10 and column -1 at -10 + 140 = 130.
		if (isCircular) {
			screenX = col * tileDims[2]
					% layerState[layer][6] + screenCol;
			screenY = row * tileDims[5]
					% layerState[layer][7] + screenRow;
			if (screenX < 0) {
				screenX += layerState[layer][6];
			}
			if (screenY < 0) {
				screenY += layerState[layer][7];
			}
		}
		// A repeating axis wraps the start into the map; otherwise the range is clipped so the
		// last index drawn is at most tileXCount - 1.
		if (isRepeatX) {
			for (; col < 0; col += tileXCount) {
				;
			}
			while (col >= tileXCount) {
				col -= tileXCount;
			}
		} else {
			if (col < 0) {
				collen += col;
				col = 0;
			}
			if (col + collen >= tileXCount) {
				collen = tileXCount - col - 1;
			}
		}
		if (isRepeatY) {
			for (; row < 0; row += tileYCount) {
				;
			}

			while (row >= tileYCount) {
				row -= tileYCount;
			}
		} else {
			if (row < 0) {
				rowlen += row;
				row = 0;
			}
			if (row + rowlen >= tileYCount) {
				rowlen = tileYCount - row - 1;
				if (rowlen < 0) {
					return;
				}
			}
		}
		int y = screenY;
		while (true) {
			int numRow = rowlen;
			rowlen--;
			if (numRow < 0) {
				return;
			}
			int x = screenX;
			int colsLeft = collen;
			int tileCol = col;
			while (true) {
				int numCol = colsLeft;
				colsLeft--;
				if (numCol < 0) {
					break;
				}
				int index = tileCol + row * tileXCount;
				// Cells past the end of the data array are skipped.
				if (index < primaryLayerData.length) {
					int tileId = primaryLayerData[index] & 0xff;
					// 0xff marks an empty cell
					if (tileId != 0xff) {
						// The second array gives per-cell draw flags; without it, tiles are drawn
						// with 0.
						int tileFlags = secondaryLayerData == null ? 0
								: secondaryLayerData[index] & 0xff;
						// Renderer tile mode 0 selects drawTileDirect; any other value selects
						// drawTile.
						if (layerRenderers[layer].getTileMode() == 0) {
							layerRenderers[layer].drawTileDirect(g, tileId, x,
									y, tileFlags);
						} else {
							layerRenderers[layer].drawTile(g, tileId, x,
									y, tileFlags);
						}
					}
				}
				tileCol++;
				// Past the map's right edge, a non-repeating row stops and a repeating one wraps
				// to column 0; x likewise wraps to 0 at the buffer edge.
				if (tileCol >= tileXCount) {
					if (!isRepeatX) {
						break;
					}

					tileCol = 0;
				}
				x += tileXOffset;
				if (isCircular && x >= layerState[layer][6]) {
					x = 0;
				}
			}
			row++;
			if (row >= tileYCount) {
				if (!isRepeatY) {
					return;
				}
				row = 0;
			}
			y += tileYOffset;
			if (isCircular && y >= layerState[layer][7]) {
				y = 0;
			}
		}
	}

	/**
	 * With flag 8 set, y is mirrored so 0 means the bottom of the map: a 300-pixel-high layer with
	 * a 132-pixel view maps 0 to 168.
	 */
	private static final int adjustForFlip(int layer, int n) {
		if (hasFlag(layer, 8)) {
			n = layerState[layer][5] - tileDims[1] - n;
		}
		return n;
	}

	/**
	 * On an axis that does not repeat, the origin is clamped to [0, map size - view size], e.g. a
	 * 200-pixel-wide map with offset 100 gives 200 - 128 = 72.
	 */
	static final void setLayerOrigin(int layer, int offsetX, int offsetY) {
		layerState[layer][12] = offsetX;
		layerState[layer][13] = adjustForFlip(layer,
				offsetY);
		if (!hasFlag(layer, 1)) {
			if (layerState[layer][12] < 0) {
				layerState[layer][12] = 0;
			} else if (layerState[layer][12] + tileDims[0] > layerState[layer][4]) {
				layerState[layer][12] = layerState[layer][4]
						- tileDims[0];
			}
		}
		if (!hasFlag(layer, 2)) {
			if (layerState[layer][13] < 0) {
				layerState[layer][13] = 0;
			} else if (layerState[layer][13] + tileDims[1] > layerState[layer][5]) {
				layerState[layer][13] = layerState[layer][5]
						- tileDims[1];
			}
		}
	}

	/**
	 * Returns the 0-255 tile id at column x and row y of layer 0, with y mirrored when layer 0 has
	 * flag 8.
	 */
	static final int getTileCode(int layer, int x, int y) {
		y = adjustForFlip(0, y);
		return layerData[0][0][y * layerState[0][2]
				+ x] & 0xff;
	}
}
