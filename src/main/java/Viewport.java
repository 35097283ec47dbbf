/*
 * Runs one level of a tile-placing puzzle. loadLevel sizes the grid from HG.levelEntries, builds
 * tile shapes whose shared edges agree, and shuffles tile ids into the tray array order, while
 * placed records which tile id sits in each cell. A tile id is its row-major home index, so id %
 * cols and id / cols give its home cell, and that cell indexes tileTypes for its shape; the id
 * also indexes tileImages. handleInput drives screen 3 (tray) and screen 4 (board): it moves
 * cursor, cursorCol and cursorRow, places and takes back tiles, then calls computeCursorState to
 * recompute mode, which the paint methods and updateHighlight read. checkSolved ends the level
 * once each cell holds its own tile.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* Puzzle board: tile shapes, tray of unplaced tiles, cursor handling and drawing. */
public final class Viewport
{

	/**
	 * checkSolved caps the first two entries at 999999999 and playtime at 1800000000.
	 */
	static int[] stats = {0, 0, 0}; //credits, solved levels, playtime

	public static int currentLevel;

	// PNG encoding
	private static byte[] palette = new byte[768];

	// Pixels of the last tile cut out by extractTile()
	public static byte[] tilePixels;

	/**
	 * Indexed by tile id, not by cell; each image covers the tile with its notch area, so drawing
	 * subtracts getTileX/getTileY times borderSize.
	 */
	public static Image[] tileImages;
	static byte[] sheetTriple; // shapes three borders wide
	static byte[] sheetQuad;   // shapes four borders wide
	static byte[] sheetSingle; // all other shapes

	// The tray: tiles not yet placed, in random order. -1 = empty slot.
	static byte[] order;
	/**
	 * Indexed [col][row] by a tile's home cell. The value is a row of HG.tileGrid, and
	 * computeCursorState reads its low four bits as top, right, bottom and left.
	 */
	public static byte[][] tileTypes;

	// Which tile is in each cell. -1 = empty.
	public static byte[][] placed;

	// Whether the tray is shown below the board
	public static boolean redrawNeeded = true;

	// Size of the tile held in tilePixels
	public static int tileDrawW, tileDrawH;

	// Tiles dealt one by one onto the board
	private static int shuffleTick;
	/**
	 * remaining[0..shuffleIndex-1] holds tray slots already dealt; the rest are still to be
	 * picked.
	 */
	private static int shuffleIndex;
	private static byte[] remaining;
	public static boolean shuffleDone;

	// 0: tray tile does not fit the cell, 1: it fits, 2: nothing to place, 3: cell holds a tile, 4: picking from the tray
	public static int mode = 4;

	public static int tileWidth, tileHeight;

	public static int borderSize;
	/**
	 * Tile size minus one border on each side; extractTile uses it for the height of the centre
	 * part.
	 */
	private static int innerW, innerH;
	static int paddedW, paddedH;

	// Tray slot size; cellSpanY is also the tray height
	public static int cellSpanX, cellSpanY;
	static int maxCol = 0;
	public static int maxRow = 0;
	// Shape and cell of the current highlight image
	static byte lastTileType = -1;
	public static int boardX, boardY;
	static int cursorCol = 0;
	public static int cursorRow = 0;
	public static int cols, rows;
	static int lastCol = -1, lastRow = -1;
	public static int maxLevel = 0;
	public static int levelIndex = 0;
	// The picture list's page and its last page
	public static int pageIndex, pageCount;
	/**
	 * orderLength is one more than cellCount, so order always has a slot past the last tile that
	 * shuffleOrder sets to -1.
	 */
	static int cellCount, orderLength;
	static int cursor;                             // Tray cursor position
	/**
	 * Read once when the class initialises; later changes to Render.width or Render.height are not
	 * seen here.
	 */
	private static int screenW = Render.width;
	private static int screenH = Render.height;

	private static int dragOffsetX = 0;       // Per-tile pixel offset for drawing at the cursor
	private static int dragOffsetY = 0;
	/**
	 * Built by updateHighlight as an 8-bit palette PNG; highlightVisible is cleared while it is
	 * rebuilt and set once Image.createImage succeeds.
	 */
	private static Image highlightImage = null;
	private static boolean highlightVisible = false;
	public static Image pageImage = null;
	public static boolean inputActive;

	public static void requestRedraw()
	{
		redrawNeeded = true;
	}

	public static int getTileX(int typeId)   {return HG.tileGrid[typeId][0];}
	public static int getTileY(int typeId)   {return HG.tileGrid[typeId][1];}
	/**
	 * Per-strip frame numbers are stored from column 5 of the shape's tileGrid row, one per strip,
	 * so edge is a strip index, not a board side.
	 */
	private static int getTileFrame(int typeId, int edge) {return HG.tileGrid[typeId][edge+5];}
	public static byte getTileType(int col, int row) { return tileTypes[col][row];}

	// Sets up the board for the current level; fullLoad also builds new tiles and a new tray
	public static void loadLevel(boolean fullLoad)
	{
		inputActive = false;
		HG.boardReady = false;

		redrawNeeded = true;

		// Example: a board 240 wide with tiles 40 wide gives 6 columns; any remainder pixels are
		// dropped by integer division.
		cols = HG.boardWidth / HG.levelEntries[levelIndex][0];
		rows = HG.boardHeight / HG.levelEntries[levelIndex][1];
		tileWidth = HG.levelEntries[levelIndex][0];
		tileHeight = HG.levelEntries[levelIndex][1];
		borderSize = HG.levelEntries[levelIndex][2];
		// Example: tileWidth 40 and borderSize 5 give cellSpanX 10 + 40 + 5 + 5 = 60, paddedW 50
		// and innerW 30.
		cellSpanX = tileWidth/4 + tileWidth + borderSize+ borderSize;
		cellSpanY = tileHeight/4 + tileHeight + borderSize + borderSize;
		paddedW = tileWidth + borderSize * 2;
		paddedH = tileHeight + borderSize * 2;
		innerW = tileWidth - borderSize * 2;
		innerH = tileHeight - borderSize * 2;

		cellCount = cols * rows;
		orderLength = cellCount + 1;   // extra slot for the terminator

		maxCol = cols - 1;
		maxRow = rows - 1;

		// Without fullLoad the existing tiles, tray, placements, cursor and board position stay;
		// only the sizes above are recomputed before the layout is redone.
		if (fullLoad)
		{
			cursor = 0;
			cursorCol = maxCol / 2;
			cursorRow = maxRow / 2;
			lastTileType = -1;
			lastCol = -1;
			lastRow = -1;

			// Each tile's edges match its left and top neighbours; right and bottom edges are random
			tileTypes = new byte[cols][rows];

			int col, row;
			for (row = 0; row < rows; row++)
			{
				for (col = 0; col < cols; col++)
				{
					tileTypes[col][row] = 0;
					if (row != 0)
					{
						if (col != 0)
						{
							// The left edge takes the value of the left neighbour's right edge
							// (edge 1), so the two tiles share one edge.
							tileTypes[col][row] = Render.setEdge(Render.edgeOf(1, tileTypes[col - 1][row]), 3, tileTypes[col][row]);
						} else
						{
							// Tiles in the first column get 0 on their left edge, the board
							// border.
							tileTypes[col][row] = Render.setEdge(0, 3, tileTypes[col][row]);
						}
						// The top edge takes the value of the upper neighbour's bottom edge (edge
						// 2).
						tileTypes[col][row] = Render.setEdge(Render.edgeOf(2, tileTypes[col][row - 1]), 0, tileTypes[col][row]);
					}

					else
					{
						if (col != 0)
						{
							tileTypes[col][row] = Render.setEdge(Render.edgeOf(1, tileTypes[col - 1][row]), 3, tileTypes[col][row]);
						} else
						{
							tileTypes[col][row] = Render.setEdge(0, 3, tileTypes[col][row]);
						}
						// First-row tiles get 0 on the top edge, the board border.
						tileTypes[col][row] = Render.setEdge(0, 0, tileTypes[col][row]);
					}

					// right edge
					if (col != cols - 1)
					{
						// Only inner right and bottom edges are random; the last column and last
						// row keep 0 on the board border.
						tileTypes[col][row] = Render.setEdge(Render.random(0, 1), 1, tileTypes[col][row]);
					} else
					{
						tileTypes[col][row] = Render.setEdge(0, 1, tileTypes[col][row]);
					}

					// bottom edge
					if (row != rows - 1)
					{
						tileTypes[col][row] = Render.setEdge(Render.random(0, 1), 2, tileTypes[col][row]);
					} else
					{
						tileTypes[col][row] = Render.setEdge(0, 2, tileTypes[col][row]);
					}
				}
			}

			// Must be allocated before shuffleOrder, which writes -1 into every cell.
			placed = new byte[cols][rows];

			shuffleOrder();

			// Centred horizontally; vertically it is centred in the space above the tray strip of
			// height cellSpanY.
			boardX = (screenW - HG.boardWidth) / 2;
			boardY = (screenH - cellSpanY - HG.boardHeight) / 2;

			Progress.update();
		}

		Layout.layoutRegions();
		new LevelThread().start();
	}

	private static void shuffleOrder()
	{
		order = new byte[orderLength];
		// Starts as the identity, so each slot holds a distinct tile id from 0 to cellCount-1.
		for (int j = 0; j < cellCount; j++)
		{ order[j] = (byte) j; }

		order[cellCount] = -1;
		// swap entries addressed by the values found at two random slots
		for (int j = 0; j < (cellCount << 1); j++)
		{
			// Because order[0..cellCount-1] is always a permutation of 0..cellCount-1, a value
			// read from a slot is itself a valid slot index, and swapping keeps the permutation;
			// the terminator is never touched.
			byte idx1 = order[Render.random(0, cellCount - 1)];
			byte idx2 = order[Render.random(0, cellCount - 1)];
			byte tmp = order[idx1];
			order[idx1] = order[idx2];
			order[idx2] = tmp;
		}

		// A full shuffle also empties the board.
		for (int row = 0; row < rows; row++)
		{
			for (int col = 0; col < cols; col++)
			{
				placed[col][row] = -1;
			}
		}
	}

	public static void resetShuffle()
	{
		shuffleTick = 0;
		shuffleIndex = 0;
		shuffleDone = false;
		shuffleOrder();

		// The loop runs to orderLength, but order[cellCount] is the -1 terminator, so
		// remaining[cellCount] is never written; after shuffleOrder remaining is the identity
		// 0..cellCount-1.
		remaining = new byte[cellCount];
		for (int i = 0; i < orderLength; i++)
		{
			if (order[i] != -1)
			{ remaining[i] = (byte) i; }
		}
	}

	// Deals one random tile from the tray onto its own cell
	public static void shuffleStep()
	{
		if (shuffleDone)
		{ return; }
		++shuffleTick;
		if (shuffleTick < 1)
		{ return; }

		shuffleTick = 0;
		// Picks a tray slot only from the part not yet dealt, remaining[shuffleIndex..cellCount-1],
		// and swaps the pick to the front, so no slot is dealt twice.
		int rand = Render.random(shuffleIndex, cellCount - 1);
		byte item = remaining[rand];
		if (rand != shuffleIndex)
		{
			remaining[rand] = remaining[shuffleIndex];
			remaining[shuffleIndex] = item;
		}
		// Example with cols 4: tile id 6 goes to column 2, row 1.
		int col = order[item] % cols;
		int row = order[item] / cols;
		placed[col][row] = order[item];
		// The tray cursor follows the slot just dealt, and that slot is then marked empty.
		cursor = item;
		order[item] = -1;  // consume from tray (mark empty)
		shuffleIndex++;
		// After the last pick shuffleDone stops further calls at the top of the method.
		if (shuffleIndex > cellCount - 1) { shuffleDone = true; return; }
	}

	// Cuts the pixels of a tile shape out of its sprite sheet into tilePixels
	public static void extractTile(byte typeId, int col, int row)
	{
		int boardEdgeOffset = 0;
		// The shape's width in border units comes from tileGrid column 2. Example: tileWidth 40,
		// borderSize 5, so innerW 30; a width of 3 gives 30 + 2*5 = 40, a width of 4 gives 45.
		int width = innerW + (HG.tileGrid[typeId][2] - 1) * borderSize;
		int height = innerH + (HG.tileGrid[typeId][3] - 1) * borderSize;
		// Edge strips are borderSize rows of width pixels each; the sheet keeps five of them (ten
		// for four-wide shapes) before the centre parts.
		int centerOffset = width * borderSize * 5;
		byte[] src;
		tileDrawW = width;
		tileDrawH = height;
		if (HG.tileGrid[typeId][2] == 4)
		{ centerOffset*=2; }
		// A new array per call, filled strip by strip from top to bottom; its size is published
		// through tileDrawW and tileDrawH.
		tilePixels = new byte[tileDrawW * tileDrawH];

		if (HG.tileGrid[typeId][2] == 4)
		{ src = sheetQuad; } else if (HG.tileGrid[typeId][2] == 3)
		{ src = sheetTriple; } else
		{ src = sheetSingle; }

		// tileGrid column 3 is the strip count and column 4 the index of the centre strip; all
		// others are edge strips. Example: 3 strips with innerH 30 and borderSize 5 give a height
		// of 30 + 2*5 = 40.
		for (int i = 0; i < HG.tileGrid[typeId][3]; i++)
		{
			if (i != HG.tileGrid[typeId][4])
			{
				// Edge strip; flat on the board's top and bottom border
				if (row == 0 && i == 0 || row == rows - 1 && i == HG.tileGrid[typeId][3] - 1)
				{
					// On the board's top or bottom row the outer strip is taken from frame 0, or
					// frame 1 for four-wide shapes whose frame is odd, instead of the shape's own
					// frame.
					if (HG.tileGrid[typeId][2] == 4 && getTileFrame(typeId, i) % 2 != 0)
					{ System.arraycopy(src, width * borderSize, tilePixels, boardEdgeOffset, width * borderSize); }
					else
					{ System.arraycopy(src, 0, tilePixels, boardEdgeOffset, width * borderSize); }
				} else
				{ System.arraycopy(src, width * borderSize * getTileFrame(typeId, i), tilePixels, boardEdgeOffset, width * borderSize); }
				// Running write position in tilePixels; it grows by the size of each strip copied.
				boardEdgeOffset += width * borderSize;
			} else
			{
				// Center part, stored after the edge strips
				if (col == 0 || col == cols - 1)
				{
					if (HG.tileGrid[typeId][2] == 3 && col == 0)
					{ System.arraycopy(src, centerOffset + width * innerH * (getTileFrame(typeId, i) - 1), tilePixels, boardEdgeOffset, width * innerH); } else
					{ System.arraycopy(src, centerOffset + width * innerH * (getTileFrame(typeId, i) - 2), tilePixels, boardEdgeOffset, width * innerH); }
				} else
				{
					System.arraycopy(src, centerOffset + width * innerH * getTileFrame(typeId, i), tilePixels, boardEdgeOffset, width * innerH);
				}
				boardEdgeOffset += width * innerH;
			}
		}
	}

	// Sets mode from the selected tray tile and the cell under the cursor
	public static void computeCursorState()
	{
		// Only the board screen (4) recomputes mode; on other screens mode keeps its value, such
		// as 4 or 5 set by the input code.
		switch (HG.getScreenId())
		{
			case 4:
			{
				boolean canPlace = false;
				// Fit is only checked when the selected tray slot holds a tile and the cell under
				// the cursor is empty.
				if (order[cursor] != -1 && placed[cursorCol][cursorRow] == -1)
				{
					// The tray tile fits if its notches match the neighbours already placed

					int tty = order[cursor] / cols;
					int ttx = order[cursor] % cols;
					byte tileType = tileTypes[ttx][tty];
					// Sides without a placed neighbour keep 0 here, so no condition on that side
					// can refuse the tile.
					byte upT = 0, rightT = 0, downT = 0, leftT = 0;

					// Upper tile
					if (cursorRow != 0 && placed[cursorCol][cursorRow - 1] != -1)
					{
						tty = placed[cursorCol][cursorRow - 1] / cols;
						ttx = placed[cursorCol][cursorRow - 1] % cols;
						upT = tileTypes[ttx][tty];
					}
					// Right tile
					if (cursorCol != cols - 1 && placed[cursorCol + 1][cursorRow] != -1)
					{
						tty = placed[cursorCol + 1][cursorRow] / cols;
						ttx = placed[cursorCol + 1][cursorRow] % cols;
						rightT = tileTypes[ttx][tty];
					}
					// Lower tile
					if (cursorRow != rows - 1 && placed[cursorCol][cursorRow + 1] != -1)
					{
						tty = placed[cursorCol][cursorRow + 1] / cols;
						ttx = placed[cursorCol][cursorRow + 1] % cols;
						downT = tileTypes[ttx][tty];
					}
					// Left tile
					if (cursorCol != 0 && placed[cursorCol - 1][cursorRow] != -1)
					{
						tty = placed[cursorCol - 1][cursorRow] / cols;
						ttx = placed[cursorCol - 1][cursorRow] % cols;
						leftT = tileTypes[ttx][tty];
					}

					// Refused when any of twelve conditions holds, three per side: the tile's bit
					// for that side and the neighbour's facing bit are both set; the tile's home
					// lies on that board border while the neighbour's facing bit is set; or the
					// neighbour's home lies on the opposite border while the tile's bit is set.
					// Example: tile bit 2 (bottom) set and the tile below with bit 0 set gives
					// mode 0.
					canPlace = !((tileType & 1) > 0 && (upT >> 2 & 1) > 0 ||
								  order[cursor] / cols == 0 && (upT >> 2 & 1) > 0 ||
								  cursorRow != 0 && placed[cursorCol][cursorRow - 1] != -1 && (tileType & 1) > 0 && placed[cursorCol][cursorRow - 1] / cols == rows - 1 ||
								  (tileType >> 1 & 1) > 0 && (rightT >> 3 & 1) > 0 ||
								  order[cursor] % cols == cols - 1 && (rightT >> 3 & 1) > 0 ||
								  cursorCol != cols - 1 && placed[cursorCol + 1][cursorRow] != -1 && (tileType >> 1 & 1) > 0 && placed[cursorCol + 1][cursorRow] % cols == 0 ||
								  (tileType >> 2 & 1) > 0 && (downT & 1) > 0 ||
								  order[cursor] / cols == rows - 1 && (downT & 1) > 0 ||
								  cursorRow != rows - 1 && placed[cursorCol][cursorRow + 1] != -1 && (tileType >> 2 & 1) > 0 && placed[cursorCol][cursorRow + 1] / cols == 0 ||
								  (tileType >> 3 & 1) > 0 && (leftT >> 1 & 1) > 0 ||
								  order[cursor] % cols == 0 && (leftT >> 1 & 1) > 0 ||
								  cursorCol != 0 && placed[cursorCol - 1][cursorRow] != -1 && (tileType >> 3 & 1) > 0 && placed[cursorCol - 1][cursorRow] % cols == cols - 1);
				}

				// Modes 1, 3 and 2 return at once; mode 0 also covers a filled tray slot over a
				// filled cell.
				if (canPlace)
				{ mode = 1; return; }
				else if (order[cursor] == -1 && placed[cursorCol][cursorRow] != -1)
				{ mode = 3; return; }   // cell has a tile, tray slot empty: can take it back
				else if (placed[cursorCol][cursorRow] == -1 && order[cursor] == -1)
				{ mode = 2; return; }   // cell and tray slot empty
				else
				{ mode = 0; }
				break;
			}
			default:
				break;
		}
	}

	// Moves the empty tray slot to the cursor position
	public static void removeFromOrder()
	{
		// Finds the first empty slot; if there were none, emptyPos would stay 0.
		int emptyPos = 0;
		for (int i = 0; i < orderLength; i++)
		{
			if (order[i] == -1)
			{
				emptyPos = i;
				break;
			}
		}

		// Moves the empty slot next to the selected tile and points cursor at it. Example: order
		// {3,-1,5,7,-1}, cursor 3: slot 1 takes 5, slot 2 becomes -1 and cursor becomes 2, so tile
		// 7 stays at 3, right after the cursor.
		if (emptyPos < cursor)
		{
			for (int i = emptyPos; i < cursor - 1; i++)
			{ order[i] = order[i + 1]; }
			order[cursor - 1] = -1;
			cursor -= 1;
			return;
		}
		// Empty slot to the right: entries shift right by one. Example: order {3,5,7,-1}, cursor 1
		// gives {3,-1,5,7}, cursor still 1 and the selected tile 5 now at 2.
		for (int i = emptyPos; i > cursor; i--)
		{ order[i] = order[i - 1]; }
		order[cursor] = -1;
	}

	// Next filled tray slot; orderLength when there is none
	private static int nextIndex(int from)
	{
		// From the terminator slot there is nothing further, so the result is orderLength, which
		// callers test for.
		if (from == cellCount)
		{
			from++;
			return from;
		}
		do
		{
			from++;
		} while (order[from] == -1 && from < cellCount);
		// Reaching cellCount only returns it when that last slot is filled; otherwise orderLength.
		if (from == cellCount && order[from] == -1)
		{
			from++;
			return from;
		}
		return from;
	}

	// Previous filled tray slot; -1 when called at slot 0
	private static int prevIndex(int from)
	{
		// At slot 0 the result is -1, which ends the left-hand loop in paintTrayAt.
		if (from == 0)
		{
			from--;
			return from;
		}
		do
		{
			from--;
		} while (order[from] == -1 && from > 0);
		// The loop stops at 0 even when order[0] is empty, so callers check order[slot] before
		// using the result.
		return from;
	}

	// Ends the level and updates the stats once every tile is at its own cell
	public static void checkSolved()
	{
		// Solved means cell (col,row) holds tile id row*cols + col, checked in row-major order;
		// any other id or an empty cell returns early.
		int expected = 0;
		for (int row = 0; row < rows; row++)
		{
			for (int col = 0; col < cols; col++)
			{
				if (placed[col][row] != expected)
				{ return; }
				expected++;
			}
		}
		HG.levelRunning = false;

		// On screen 2 the level ends without unlocking, credits or stats.
		if (HG.getScreenId() != 2)
		{
			// The next level is unlocked and saved only if the current one is below maxLevel + 1
			// and is not HG.lastLevel.
			if (Viewport.currentLevel < Viewport.maxLevel+1 && Viewport.currentLevel != HG.lastLevel)
			{ HG.saveUnlockedLevels(++Viewport.currentLevel); }
			Progress.levelFinished();
			int credits = HG.getLevelId(Viewport.levelIndex);
			// Bonus credits for solving within the allotted time
			int allotTime = cellCount * cols * 1000;
			if (TimeDisplay.getElapsed()<allotTime)
			{credits+=1L+(allotTime+1-TimeDisplay.getElapsed())/1000L;}

			// Each counter is capped instead of being allowed to overflow int.
			if (999999999>(stats[0]+credits))
			{stats[0] += credits;}
			else { stats[0]=999999999;}

			if (999999999>(stats[1]+1)) {stats[1]++;}
			if (1800000000L>(stats[2]+TimeDisplay.getElapsed())) {stats[2] += TimeDisplay.getElapsed();} else { stats[2]=1800000000;}


			Progress.save();
			Progress.update();
			HG.previousState = HG.getScreenId();
		} else
		{ HG.previousState = 2; }
		HG.setScreen(7);
	}

	// Scrolls the board so the cursor cell stays on screen
	public static void clampBoardPosition()
	{

		// Minimum gap in pixels kept between the cursor cell and the screen edges.
		int edgePad = 10;

		// Horizontally, one neighbouring column beside the cursor is also kept on screen, except
		// at the board's first and last column where only the cell itself must fit.
		if (cursorCol == 0)
		{
			if (boardX + cursorCol * tileWidth < edgePad)
			{ boardX += edgePad - (boardX + cursorCol * tileWidth); }
		} else
		{
			// Example: tileWidth 40, boardX -50, cursorCol 1: -50 + 40 - 40 = -50 < 10, so boardX
			// grows by 10 + 10 + 40 = 60 to 10, which puts column 0 at x 10.
			if (boardX + cursorCol * tileWidth - tileWidth < edgePad)
			{ boardX += edgePad - (boardX + cursorCol * tileWidth) + tileWidth; }
		}
		if (cursorCol == maxCol)
		{
			if (boardX + (cursorCol + 1) * tileWidth > screenW - edgePad)
			{ boardX -= boardX + (cursorCol + 1) * tileWidth - (screenW - edgePad); }
		} else
		{
			if (boardX + (cursorCol + 1) * tileWidth + tileWidth > screenW - edgePad)
			{ boardX -= boardX + (cursorCol + 1) * tileWidth + tileWidth - (screenW - edgePad); }
		}
		// Vertical; room above the tray is small when it is shown
		if (2 * tileHeight + edgePad + edgePad > screenH - cellSpanY && redrawNeeded)
		{
			if (boardY + cursorRow * tileHeight < edgePad)
			{ boardY += edgePad - (boardY + cursorRow * tileHeight) - tileHeight / 2; }
			if (redrawNeeded)
			{
				if (boardY + (cursorRow + 1) * tileHeight > screenH - cellSpanY - edgePad && redrawNeeded)
				{ boardY -= boardY + (cursorRow + 1) * tileHeight - (screenH - cellSpanY - edgePad); }
			} else
			{
				if (boardY + (cursorRow + 1) * tileHeight > screenH - edgePad)
				{ boardY -= boardY + (cursorRow + 1) * tileHeight - (screenH - edgePad); }
			}
		} else
		{
			if (cursorRow == 0)
			{
				if (boardY + cursorRow * tileHeight < edgePad)
				{ boardY += edgePad - (boardY + cursorRow * tileHeight); }
			} else
			{
				if (boardY + cursorRow * tileHeight - tileHeight / 2 < edgePad)
				{ boardY += edgePad - (boardY + cursorRow * tileHeight) + tileHeight / 2; }
			}
			// With the tray shown the bottom limit moves up by the tray height cellSpanY.
			if (redrawNeeded)
			{
				if (cursorRow == maxRow)
				{
					if (boardY + (cursorRow + 1) * tileHeight > screenH - cellSpanY - edgePad && redrawNeeded)
					{ boardY -= boardY + (cursorRow + 1) * tileHeight - (screenH - cellSpanY - edgePad); }
				} else
				{
					if (boardY + (cursorRow + 1) * tileHeight + tileHeight / 2 > screenH - cellSpanY - edgePad && redrawNeeded)
					{ boardY -= boardY + (cursorRow + 1) * tileHeight - (screenH - cellSpanY - edgePad) + tileHeight / 2; }
				}
			} else
			{
				if (cursorRow == maxRow)
				{
					if (boardY + (cursorRow + 1) * tileHeight > screenH - edgePad)
					{ boardY -= boardY + (cursorRow + 1) * tileHeight - (screenH - edgePad); }
				} else
				{
					if (boardY + (cursorRow + 1) * tileHeight + tileHeight / 2 > screenH - edgePad)
					{ boardY -= boardY + (cursorRow + 1) * tileHeight - (screenH - edgePad) + tileHeight / 2; }
				}
			}
		}
	}

	public static boolean allPlaced()
	{
		// True only when every cell holds some tile; unlike checkSolved it does not check that
		// tiles sit at home.
		for (int col = 0; col < cols; col++)
		{
			for (int row = 0; row < rows; row++)
			{ if (placed[col][row] == -1) return false; }
		}
		return true;
	}

	private static int crc32(byte[] data, int offset, int length)
	{
		// The CRC-32 table for the reflected polynomial 0xedb88320 is built on first use and then
		// reused.
		if (crcTable == null)
		{
			crcTable = new int[256];
			for (int i = 0; i < 256; i++)
			{
				int crc = i;
				for (int j = 0; j < 8; j++)
				{
					if ((crc & 1) == 1)
					{ crc = 0xedb88320 ^ (crc >>> 1); } else
					{ crc = crc >>> 1; }
				}
				crcTable[i] = crc;
			}
		}
		// Runs over data[0..length-1]; encodePng passes each chunk's type and data, as PNG
		// requires.
		int crc = 0xffffffff;
		for (int n = 0; n < length; n++)
		{ crc = crcTable[(crc ^ data[n]) & 0xff] ^ (crc >>> 8); }
		return crc ^ 0xffffffff;
	}

	// Adler-32 over the data after the 7 byte zlib and block header
	private static long adler32(byte[] data, int offset, int length)
	{
		// adler[0] is the running byte sum and adler[1] the sum of those sums, both modulo 65521.
		long[] adler = {1, 0};
		for (int n = 7; n < length + 7; n++)
		{
			adler[0] = (adler[0] + (data[n] & 0xff)) % 65521;
			adler[1] = (adler[1] + adler[0]) % 65521;
		}
		// The high 16 bits hold the second sum, the low 16 the first.
		return (adler[1] << 16) + adler[0];
	}

	private static byte[] intToBytes(int v)
	{
		byte[] r;
		(r = new byte[4])[0] = (byte) (v >> 24);
		r[1] = (byte) (v >> 16);
		r[2] = (byte) (v >> 8);
		r[3] = (byte) v;
		return r;
	}

	/**
	 * Fixed 8-byte PNG file signature.
	 */
	private static final byte[] pngSignature = {
			(byte) 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a
	};
	private static final byte[] ihdrType = {'I', 'H', 'D', 'R'};
	private static final byte[] plteType = {'P', 'L', 'T', 'E'};
	private static final byte[] trnsType = {'t', 'R', 'N', 'S'};
	private static final byte[] idatType = {'I', 'D', 'A', 'T'};

	// Empty IEND chunk with its CRC
	private static byte[] iendChunk = {(byte) 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

	/**
	 * Filled lazily by crc32 and kept for the lifetime of the class.
	 */
	private static int[] crcTable = null;

	/**
	 * Minimum time between handled keys, in HG.time units; 0 means no cooldown.
	 */
	public static long inputCooldown = 0;
	private static long cooldownStart = 0;

	// Builds an 8-bit palette PNG from raw indices
	private static byte[] encodePng(byte[] pixels, int w, int h, byte[] pallete, int alpha)
	{
		byte[] chunk = null;
		try
		{
			ByteArrayOutputStream pngDataSummary = new ByteArrayOutputStream();
			ByteArrayOutputStream pngHdr = new ByteArrayOutputStream();
			pngDataSummary.write(pngSignature);
			// Each chunk is written as length, then type and data, then a CRC over type and data;
			// IHDR data is always 13 bytes.
			pngDataSummary.write(intToBytes(13));
			pngHdr.write(ihdrType);
			pngHdr.write(intToBytes(w));
			pngHdr.write(intToBytes(h));
			pngHdr.write(8); // Bit depth
			pngHdr.write(3); // Colour type: indexed
			pngHdr.write(0); // Compression method
			pngHdr.write(0); // Filter method
			pngHdr.write(0); // Interlace method
			chunk = pngHdr.toByteArray();
			pngDataSummary.write(chunk);
			pngDataSummary.write(intToBytes(crc32(chunk, 0, chunk.length)));
			// PLTE length is the palette byte count; the 768-byte palette gives 256 RGB entries.
			pngDataSummary.write(intToBytes(pallete.length));
			chunk = new byte[pallete.length + 4];
			System.arraycopy(plteType, 0, chunk, 0, plteType.length);
			System.arraycopy(pallete, 0, chunk, 4, pallete.length);
			pngDataSummary.write(chunk);
			pngDataSummary.write(intToBytes(crc32(chunk, 0, chunk.length)));
			pngDataSummary.write(intToBytes(pallete.length / 3));
			// tRNS holds one alpha byte per palette entry, all opaque to start; chunk[259] is
			// entry 255, after the 4 type bytes.
			chunk = new byte[4 + (pallete.length / 3)];
			System.arraycopy(trnsType, 0, chunk, 0, trnsType.length);
			for (int x = 4; x < chunk.length; x++)
			{ chunk[x] = (byte) 0xff; }
			// Palette index 255 is fully transparent
			chunk[259] = 0;
			pngDataSummary.write(chunk);
			pngDataSummary.write(intToBytes(crc32(chunk, 0, chunk.length)));

			// zlib stream holding one stored (uncompressed) deflate block
			byte[] out = new byte[(w + 1) * h + 11];
			// zlib header bytes, followed by the deflate block header.
			out[0] = (byte) 0x78;
			out[1] = (byte) 0xda;
			out[2] = (byte) 0x01; // final stored block

			// LEN is a 16-bit field, so w*h + h, the row bytes plus one filter byte per row, must
			// not exceed 65535.
			short len = (short) (pixels.length + h);
			out[3] = (byte) len;
			out[4] = (byte) (len >> 8);
			// NLEN is the one's complement of LEN; both are stored little-endian, unlike the rest
			// of the PNG.
			short nlen = (short) ~len;
			out[5] = (byte) nlen;
			out[6] = (byte) (nlen >> 8);

			// Each row starts with filter type 0
			for (int i = 0; i < h; i++)
			{
				// Row i starts at 7 + i*(w+1). Example: w 40 puts row 1's filter byte at 48 and
				// its pixels at 49..88.
				out[i * (w + 1) + 7] = 0;
				System.arraycopy(pixels, i * w, out, (w + 1) * i + 1 + 7, w);
			}

			// Checksum
			long adlerVal = adler32(out, 7, pixels.length + h);
			// The checksum goes into the last 4 bytes, big-endian, as zlib requires.
			System.arraycopy(intToBytes((int) adlerVal), 0, out, out.length - 4, 4);

			// IDAT chunks of at most 8192 bytes
			int blockSize = 8192;
			// Example: out of 20000 bytes gives two full IDAT chunks and one of 3616 bytes.
			int blocks = out.length / blockSize;
			int remain = out.length % blockSize;
			int pos = 0;
			for (int block = 0; block < blocks; block++)
			{
				pngHdr.reset();
				pngHdr.write(idatType);
				pngHdr.write(out, pos, blockSize);
				chunk = pngHdr.toByteArray();
				int crc = crc32(chunk, 0, chunk.length);
				pngDataSummary.write(intToBytes(blockSize));
				pngDataSummary.write(chunk);
				pngDataSummary.write(intToBytes(crc));
				pos += blockSize;
			}
			if (remain > 0)
			{
				pngHdr.reset();
				pngHdr.write(idatType);
				pngHdr.write(out, pos, remain);
				chunk = pngHdr.toByteArray();
				int crc = crc32(chunk, 0, chunk.length);
				pngDataSummary.write(intToBytes(remain));
				pngDataSummary.write(chunk);
				pngDataSummary.write(intToBytes(crc));
			}
			// Any exception is printed and whatever chunk last held is returned.
			pngDataSummary.write(iendChunk);
			chunk = pngDataSummary.toByteArray();
			pngDataSummary.close();
			pngHdr.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return chunk;
	}

	public static void paintBoard(final Graphics g)
	{
		paintBoardAt(g, 0, 0);
	}

	public static void paintBoardAt(final Graphics g, int drawOffsetX, int drawOffsetY)
	{
		// Resets the clip to the full screen before drawing.
		g.setClip(0, 0, screenW, screenH);

		// The scroll region is the board inset by Layout.margin on every side.
		Layout.setRegion(Layout.regionScroll, boardX + Layout.margin,
				boardY + Layout.margin,
				HG.boardWidth - (Layout.margin << 1),
				HG.boardHeight - (Layout.margin << 1));

		int color2 = Render.getColor(HG.colorScheme);
		int color3 = Render.getColor(HG.colorScheme + 1);

		int i;

		// Frame fading from the second colour to the first
		for (i = 0; i < 4; i++)
		{
			// Four rectangles, each 2 pixels further in, blend 0, 25, 50 and 75 percent toward the
			// first colour.
			g.setColor(Render.blend(color3, color2, i * 100 / 4));
			g.fillRect(boardX + (i << 1), boardY + drawOffsetY + (i << 1), HG.boardWidth - ((i << 1) << 1), HG.boardHeight - ((i << 1) << 1));
		}

		g.setColor(Render.getColor(HG.colorScheme));
		// The inner area, inset 8 pixels, is filled with the first colour.
		g.fillRect(boardX + 8, boardY + drawOffsetY + 8, HG.boardWidth - 16, HG.boardHeight - 16);

		// Screens 7 and 8 draw no outline.
		if (HG.getScreenId() != 8 && HG.getScreenId() != 7)
		{
			g.setColor(Render.getColor(HG.colorScheme + 1));
			g.drawRect(boardX - 1, boardY - 1 + drawOffsetY, HG.boardWidth + 1, HG.boardHeight + 1);
		}

		int j = boardY + drawOffsetY;
		int homeCol;
		int homeRow;
		byte type;

		for (int row = 0; row < rows; row++)
		{
			int i2 = boardX;
			for (int col = 0; col < cols; col++)
			{
				if (HG.getScreenId() != 8)
				{
					if (placed[col][row] != -1)
					{
						homeCol = placed[col][row] % cols;
						homeRow = placed[col][row] / cols;
						type = tileTypes[homeCol][homeRow];
						// Anchor 20 is Graphics.TOP | Graphics.LEFT; the image is moved up-left by
						// the shape's offset in borders so its notches overlap the neighbouring
						// cells.
						g.drawImage(tileImages[placed[col][row] & 0xff], i2 - getTileX(type) * borderSize, j - getTileY(type) * borderSize, 20);
					}
				} else
				{
					// every tile at its own cell
					type = tileTypes[col][row];
					// On screen 8 placed is ignored and each cell draws the tile whose home it is.
					g.drawImage(tileImages[row * cols + col], i2 - getTileX(type) * borderSize, j - getTileY(type) * borderSize, 20);
				}
				i2 += tileWidth;
			}
			j += tileHeight;
		}

		g.setClip(0, 0, screenW, screenH);

	}

	public static void paintTray(final Graphics g)
	{
		paintTrayAt(g, 0, 0);
	}

	public static void paintTrayAt(final Graphics g, int drawOffsetX, int drawOffsetY)
	{
		// The selected tray tile is centred horizontally and vertically in the tray strip at the
		// bottom of the screen.
		int trayX = (screenW - paddedW) / 2;
		int trayY = screenH - cellSpanY + (cellSpanY - paddedH) / 2;
		int drawCursor = cursor;
		int savedBorder = borderSize;
		int slot;
		int ti;
		int typeIndex;
		int ix;
		int iy;
		byte type;
		g.setColor(Render.getColor(HG.colorScheme + 2));
		g.fillRect(0, screenH - cellSpanY, screenW, cellSpanY);
		g.setColor(30);
		g.drawLine(0, screenH - cellSpanY, screenW, screenH - cellSpanY);

		// If the cursor slot is empty, the nearest filled slot to the right is shown instead, or
		// to the left when none remains on the right.
		if (order[drawCursor] == -1)
		{
			drawCursor = nextIndex(drawCursor);
			if (drawCursor == orderLength)
			{ drawCursor = prevIndex(drawCursor); }
		}
		int drawCursorOriginX = trayX;
		int drawCursorOriginY = trayY;
		int selected = drawCursor;

		int drawCursorX = trayX;
		int drawCursorY = trayY;
		// The selected tile follows the drag offsets on the tray screen; in mode 4 it also shifts
		// one slot width per HG.dragSteps.
		if (selected != -1 && mode != 0 && mode != 1 && order[selected] != -1)
		{
			if (mode != 4 && HG.getScreenId() == 3)
			{
				drawCursorX = trayX + drawOffsetX;
				drawCursorY = trayY + drawOffsetY;
			} else if (mode == 4)
			{
				drawCursorX = trayX + drawOffsetX - cellSpanX * HG.dragSteps;
			}
		}

		// Tiles right of the cursor
		slot = nextIndex(drawCursor);

		if (HG.dragMode == HG.dragModePiece)
		{ drawCursorX = trayX; }

		int slotX = drawCursorX + cellSpanX;

		// Tiles to the right are drawn one slot width apart until the screen edge or the end of
		// order.
		for (; slotX < screenW && slot < orderLength; slot = nextIndex(slot), slotX += cellSpanX)
		{
			if (order[slot] != -1)
			{
				ti = order[slot] % cols;
				typeIndex = order[slot] / cols;
				type = tileTypes[ti][typeIndex];
				// Shapes three or four borders wide are shifted right by borderSize or half of it,
				// and shapes with a zero top offset down by borderSize, to line them up in their
				// slot.
				if (HG.tileGrid[type][2] == 3)
				{ ix = borderSize; } else
				if (HG.tileGrid[type][2] == 4)
				{ ix = borderSize / 2; } else
				{ ix = 0; }

				if (HG.tileGrid[type][1] == 0)
				{ iy = borderSize; } else
				{ iy = 0; }
				g.drawImage(tileImages[order[slot]], slotX + ix, trayY + iy, 20);
			}
		}

		// Tiles left of the cursor
		slot = prevIndex(cursor);

		// If the shown tile was the one left of an empty cursor slot, drawing starts one further
		// left so it is not drawn twice.
		if (slot == selected) { slot = prevIndex(selected); }

		slotX = drawCursorX - cellSpanX;

		// Stops once a slot lies fully off the left edge or prevIndex returns -1.
		for (; slotX + cellSpanX > 0 && slot >= 0; slot = prevIndex(slot), slotX -= cellSpanX)
		{
			if (order[slot] != -1)
			{
				ti = order[slot] % cols;
				typeIndex = order[slot] / cols;
				type = tileTypes[ti][typeIndex];

				if (HG.tileGrid[type][2] == 3)
				{ ix = borderSize; } else
				if (HG.tileGrid[type][2] == 4)
				{ ix = borderSize / 2; } else
				{ ix = 0; }

				if (HG.tileGrid[type][1] == 0)
				{ iy = borderSize; } else
				{ iy = 0; }

				g.drawImage(tileImages[order[slot]], slotX + ix, trayY + iy, 20);

			}
		}

		// Selected tile
		if (selected != -1 && mode != 0 && mode != 1 && order[selected] != -1)
		{
			ti = order[selected] % cols;
			typeIndex = order[selected] / cols;
			type = tileTypes[ti][typeIndex];

			if (HG.tileGrid[type][2] == 3)
			{ ix = borderSize; } else
			if (HG.tileGrid[type][2] == 4)
			{ ix = borderSize / 2; } else
			{ ix = 0; }

			if (HG.tileGrid[type][1] == 0)
			{ iy = borderSize; } else
			{ iy = 0; }

			iy -= savedBorder; // drawn raised above the row

			// The hit region for the selected tile sits one border inside its drawn position.
			Layout.setRegion(Layout.regionTop, drawCursorX + borderSize,
					drawCursorY + borderSize,
					tileWidth + 1, tileHeight + 1);

			if (mode != 4 && HG.getScreenId() == 3)
			{
				drawCursorX = drawCursorOriginX + drawOffsetX;
				drawCursorY = drawCursorOriginY + drawOffsetY;

			} else
			if (mode == 4)
			{
				drawCursorX = drawCursorOriginX + drawOffsetX - cellSpanX * HG.dragSteps;
			}

			updateHighlight(false);

			// Eight copies of the highlight mask, each offset by one pixel, form a one-pixel
			// outline once the tile is drawn on top.
			if (HG.getScreenId() == 3 && highlightVisible)
			{
				// outline: the highlight shape drawn around the tile
				g.drawImage(highlightImage, drawCursorX + ix + 1, drawCursorY + iy + 1, 20);
				g.drawImage(highlightImage, drawCursorX + ix + 1, drawCursorY + iy, 20);
				g.drawImage(highlightImage, drawCursorX + ix + 1, drawCursorY + iy - 1, 20);
				g.drawImage(highlightImage, drawCursorX + ix - 1, drawCursorY + iy + 1, 20);
				g.drawImage(highlightImage, drawCursorX + ix - 1, drawCursorY + iy, 20);
				g.drawImage(highlightImage, drawCursorX + ix - 1, drawCursorY + iy - 1, 20);
				g.drawImage(highlightImage, drawCursorX + ix, drawCursorY + iy + 1, 20);
				g.drawImage(highlightImage, drawCursorX + ix, drawCursorY + iy - 1, 20);
			}
			g.drawImage(tileImages[order[selected]], drawCursorX + ix, drawCursorY + iy, 20);

			if (mode == 5)
			{ HG.cursorStyle = 1; } else
			{ HG.cursorStyle = 0; }
			if (HG.getScreenId() == 3)
			{
				// The pointer sprite is placed a quarter of a tile into the selected tile, raised
				// by the same border as the tile.
				int x3 = drawCursorX - Render.spriteOffsetX(0) + borderSize + tileWidth / 4;
				int y3 = drawCursorY - Render.spriteOffsetY(0) + borderSize + tileHeight / 4 - savedBorder;
				Render.drawPointer(g, x3, y3, 0, HG.cursorStyle);
			}
		}

		ti = Layout.barHeight;
		typeIndex = Layout.tabY;

		// The two tabs at the left and right screen edges, at Layout.tabY.
		Layout.drawIfVisible(g,  0 + 1, typeIndex, 5,  0 + 6 );
		Layout.drawIfVisible(g, screenW - ti + 1, typeIndex, 5,  1 + 6 );

		g.setClip(0, 0, screenW, screenH);
	}

	// Rebuilds the highlight image when the selected tile's shape or border position changed
	public static void updateHighlight(boolean forceRefresh)
	{
		int col, row;
		// Chooses the tile to outline: in mode 2 only on a forced refresh (the nearest filled tray
		// slot), in mode 3 the tile in the cell, otherwise the tray tile at the cursor.
		switch (mode)
		{
			case 2:
				if (forceRefresh)
				{
					int tmpCursor = cursor;
					if (order[tmpCursor] == -1)
					{
						tmpCursor = nextIndex(tmpCursor);
						if (tmpCursor == orderLength)
						{ tmpCursor = prevIndex(tmpCursor); }
					}
					col = order[tmpCursor] % cols;
					row = order[tmpCursor] / cols;
					break;
				}
				col = -1;
				row = -1;
				break;
			case 3:
				col = placed[cursorCol][cursorRow] % cols;
				row = placed[cursorCol][cursorRow] / cols;
				break;
			default:
				// For an empty slot order[cursor] is -1, and Java's -1 % cols is -1, so col
				// becomes -1 and nothing is rebuilt.
				col = order[cursor] % cols;
				row = order[cursor] / cols;
				break;
		}
		if (col != -1)
		{

			byte type = tileTypes[col][row];
			boolean typeMatches = true;

			// extractTile uses flat strips and shifted frames on board borders, so the image is
			// stale whenever the tile moves onto or off the first or last row or column.
			if (col == 0 || lastCol == 0)
			{
				if (lastCol != col)
				{ typeMatches = false; }
			}
			if (col == maxCol || lastCol == maxCol)
			{
				if (lastCol != col)
				{ typeMatches = false; }
			}
			if (row == 0 || lastRow == 0)
			{
				if (lastRow != row)
				{ typeMatches = false; }
			}
			if (row == maxRow || lastRow == maxRow)
			{
				if (lastRow != row)
				{ typeMatches = false; }
			}

			if (lastTileType != type || typeMatches == false || forceRefresh)
			{
				highlightVisible = false;
				lastCol = col;
				lastRow = row;
				// Offsets used by paintCursor to place the highlight over the cell, matching the
				// image offset paintBoardAt uses.
				dragOffsetX = -(getTileX(type) * borderSize);
				dragOffsetY = -(getTileY(type) * borderSize);

				lastTileType = type;
				extractTile(type, col, row);

				// Mask: non-zero pixels become palette index 255, the rest index 0
				byte[] mask = new byte[tileDrawW * tileDrawH];
				int p = 0;
				for (int y = 0; y < tileDrawH; y++)
				{
					for (int x = 0; x < tileDrawW; x++)
					{
						if (tilePixels[x + y * tileDrawW] != (byte) (0))
						{ mask[p] = (byte) 0xff; } else
						{ mask[p] = (byte) 0x00; }
						p++;
					}
				}

				// Palette entry 0 takes the highlight colour; zero pixels in the tile get that
				// colour, and the others get index 255, which tRNS makes transparent.
				int tint = Render.getColor(HG.colorScheme + 3);
				palette[0] = (byte) ((tint >> 16) & 0xff);
				palette[1] = (byte) ((tint >> 8) & 0xff);
				palette[2] = (byte) (tint & 0xff);

				byte[] png = encodePng(mask, tileDrawW, tileDrawH, palette, 255);
				highlightImage = Image.createImage(png, 0, png.length);
				highlightVisible = true;
			}
		}
	}

	public static void loadPage(int i)
	{
		String s = "/p";
		// Builds a two-digit resource name. Example: 7 gives "/p07", 12 gives "/p12".
		if (i < 10)
		{ s = s + "0"; }

		InputStream is = Render.openResource(s + i);
		try
		{
			Viewport.pageImage = Image.createImage(is);
		} catch (IOException ex)
		{
			ex.printStackTrace();
			ex.getMessage();
			return;
		} finally
		{
			try
			{ is.close(); } catch (IOException ex)
			{ ex.printStackTrace(); }
		}
	}

	public static boolean handleKey(int key)
	{ return handleInput(key, false); }

	public static boolean handleInput(int key, boolean repeat)
	{
		boolean fin = false;

		// Input is ignored until inputCooldown has passed since cooldownStart, measured in
		// HG.time units.
		if (inputCooldown > HG.time - cooldownStart)
		{ return false; }
		if (inputActive)
		{
			switch (HG.getScreenId())
			{

				case 3:
					// Mode 5 was set by key 6; the next input moves to the board with the cursor
					// still on the tile, so the tile can be placed.
					if (mode == 5)
					{
						clampBoardPosition();
						HG.setScreen(4);
						Render.playSound(5);
						break;
					}
					switch (key)
					{
						// removeFromOrder leaves cursor on an empty slot, so the board offers only
						// taking tiles back (modes 2 and 3), starting at the bottom row.
						case 2:
							removeFromOrder();
							cursorRow = maxRow;
							clampBoardPosition();
							HG.setScreen(4);
							Render.playSound(4);
							updateHighlight(true);
							redrawNeeded = true;
							fin = true;
							break;

						case 3:
							// Moves to the nearest filled slot to the left; with none, cursor
							// stays put.
							if (cursor > 0)
							{
								int tmpCursor2;
								for (tmpCursor2 = (cursor - 1); tmpCursor2 >= 0; tmpCursor2--)
								{
									if (order[tmpCursor2] != -1)
									{
										cursor = tmpCursor2;
										Render.playSound(4);
										break;
									}
								}
								updateHighlight(true);
							}
							fin = true;
							break;
						case 4:
							if (cursor < orderLength)
							{
								int tmpCursor2;
								for (tmpCursor2 = cursor + 1; tmpCursor2 < orderLength; tmpCursor2++)
								{
									if (order[tmpCursor2] != -1)
									{
										cursor = tmpCursor2;
										Render.playSound(4);
										break;
									}
								}
								updateHighlight(true);
							}
							fin = true;
							break;
						// Only marks the tile for placement; the move to the board happens on the
						// next key through the mode 5 branch.
						case 6:
							mode = 5;
							redrawNeeded = true;
							break;
						// Like key 2 but keeps the board row.
						case 7:
							fin = true;
							removeFromOrder();
							clampBoardPosition();
							HG.setScreen(4);
							redrawNeeded = true;
							break;
						case 8:
							HG.previousState = HG.getScreenId();
							HG.postCommand(1);
							fin = true;
							break;
						// Toggles the tray, which changes how much room clampBoardPosition allows.
						case 19:
							fin = true;
							redrawNeeded = !redrawNeeded;
							clampBoardPosition();
							HG.setScreen(4);
							break;
						case 20:
							fin = true;
							HG.previousState = HG.getScreenId();
							HG.postCommand(23);
							break;
						default:
							break;

					}
					break;

				case 4:
					switch (key)
					{
						case 2:
							fin = true;
							// On the board, keys 2 to 5 move the cell cursor up, left, right and
							// down within the grid.
							if (cursorRow > 0)
							{
								cursorRow--;
								clampBoardPosition();
								Render.playSound(4);
								updateHighlight(true);
								redrawNeeded = true;
							}
							break;
						case 3:
							fin = true;
							if (cursorCol > 0)
							{
								cursorCol--;
								clampBoardPosition();
								Render.playSound(4);
								updateHighlight(true);
							}
							break;

						case 4:
							fin = true;
							if (cursorCol < maxCol)
							{
								cursorCol++;
								clampBoardPosition();
								Render.playSound(4);
								updateHighlight(true);
							}
							break;
						case 5:
							fin = true;
							HG.dragMode = 0;
							if (cursorRow < maxRow)
							{
								cursorRow++;
								clampBoardPosition();
								Render.playSound(4);
								redrawNeeded = true;

								switch (mode)
								{
									case 0:
									case 1:
										// Reaching the last row while holding a tray tile returns
										// true at once, clearing the cooldown and skipping the
										// highlight refresh and the key filtering below.
										if (cursorRow == maxRow)
										{
											inputCooldown = 0;
											computeCursorState();
											return true;
										}
										break;
									default:
										break;
								}
							} else
							{
								// Moving down past the last row goes back to the tray
								switch (mode)
								{
									case 0:
									case 1:
										HG.setScreen(3);
										mode = 4;
										Render.playSound(4);
										break;
									case 2:
									case 3:
										// The tray is only entered while some cell is empty; the
										// cursor is moved off an empty slot first.
										if (!allPlaced())
										{
											if (order[cursor] == -1)
											{
												int tmpCursor = nextIndex(cursor);
												if (tmpCursor == orderLength)
												{ tmpCursor = prevIndex(cursor); }
												cursor = tmpCursor;
											}
											mode = 4;
											HG.setScreen(3);
											Render.playSound(4);
										}
										break;
									default:
										break;
								}
							}
							updateHighlight(true);
							break;
						case 6:
							fin = true;
							switch (mode)
							{
								case 0:
								{
									// Tile does not fit: error sound and vibration.
									Render.playSound(7);
									Render.vibrate(300);
									break;
								}

								case 1:
									// Placing moves the id from the tray slot into the cell and
									// leaves that slot empty.
									placed[cursorCol][cursorRow] = (byte) order[cursor];
									order[cursor] = -1;
									// Sound 8 marks a tile at its home cell, sound 6 a tile that
									// fits but is elsewhere.
									if (placed[cursorCol][cursorRow] == (cursorCol + cursorRow * cols))
									{
										if (allPlaced())
										{
											HG.updateHints();
											if (HG.soundEnabled)
											{ Render.playSound(8); }
											break;
										}
										Render.playSound(8);
										break;
									}
									Render.playSound(6);
									break;

								case 2:
									if (redrawNeeded == false)
									{ redrawNeeded = true; }
									if (order[cursor] == -1)
									{
										int tmpCursor = nextIndex(cursor);
										if (tmpCursor == orderLength)
										{ tmpCursor = prevIndex(cursor); }
										cursor = tmpCursor;
									}
									HG.setScreen(3);
									updateHighlight(true);
									break;

								case 3:
									// Take the tile back into the tray
									order[cursor] = placed[cursorCol][cursorRow];
									// Mode 3 requires the tray slot to be empty, so nothing in
									// order is overwritten.
									placed[cursorCol][cursorRow] = -1;
									Render.playSound(5);
									break;
								default:
									break;
							}
							HG.updateHints();
							break;
						case 7:
							fin = true;
							// Returns to the tray only while some cell is empty.
							if (!allPlaced())
							{
								if (redrawNeeded == false)
								{
									redrawNeeded = true;
								}
								if (order[cursor] == -1)
								{
									int tmpCursor = nextIndex(cursor);
									if (tmpCursor == orderLength)
									{
										tmpCursor = prevIndex(cursor);
									}
									cursor = tmpCursor;
								}
								HG.setScreen(3);
								mode = 4;
								updateHighlight(true);

							}
							break;
						case 8:
							fin = true;
							HG.previousState = HG.getScreenId();
							HG.postCommand(1);
							break;
						case 19:
							fin = true;
							redrawNeeded = !redrawNeeded;
							clampBoardPosition();
							break;
						case 20:
							fin = true;
							HG.previousState = HG.getScreenId();
							HG.postCommand(23);
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
			// Run after each handled key so mode reflects the new cursor, cell and tray state.
			computeCursorState();
		}

		// Starts a 300 cooldown only when none is pending, never for repeats, and only after
		// a handled key.
		if (inputCooldown <= 0 && !repeat && fin)
		{
			// cooldownStart is only updated here, so the wait is measured from this key.
			inputCooldown = 300L;
			cooldownStart = HG.time;
		}
		if (fin)
		{
			// Movement keys do not count as consumed
			switch (key)
			{
				case 2:
				case 3:
				case 4:
				case 5:
				case 11:
				case 13:
				case 15:
				case 17:
					fin = false;
					break;
				default:
					break;

			}
		}

		return fin;
	}

	public static void paintCursor(Graphics g)
	{
		updateHighlight(false);
		HG.cursorStyle = 0;
		int i;
		int j;
		// Modes 0 and 1 set the second pointer style and fall through to mode 3's drawing.
		switch (mode)
		{
			case 0:
			case 1:
				HG.cursorStyle = 1;
			case 3:
				if (highlightVisible)
				{
					// The tray tile is drawn over the cell if the slot holds one, otherwise the
					// tile already in the cell.
					i = boardX + cursorCol * tileWidth + dragOffsetX;
					j = boardY + cursorRow * tileHeight + dragOffsetY;

					// Outline around the tile
					g.drawImage(highlightImage, i + 1, j + 1, 20);
					g.drawImage(highlightImage, i + 1, j, 20);
					g.drawImage(highlightImage, i + 1, j - 1, 20);
					g.drawImage(highlightImage, i - 1, j + 1, 20);
					g.drawImage(highlightImage, i - 1, j, 20);
					g.drawImage(highlightImage, i - 1, j - 1, 20);
					g.drawImage(highlightImage, i, j + 1, 20);
					g.drawImage(highlightImage, i, j - 1, 20);

					// Tile itself at cursor
					if (order[cursor] != -1)
					{ g.drawImage(tileImages[order[cursor]], i, j, 20); } else if (placed[cursorCol][cursorRow] != -1)
					{
						g.drawImage(tileImages[placed[cursorCol][cursorRow]], i, j, 20);
					}
				}
				break;
			case 2:
				g.setColor(Render.getColor(HG.colorScheme + 3));
				// An empty cell with nothing to place gets a plain rectangle one pixel outside the
				// cell.
				g.drawRect(boardX + cursorCol * tileWidth - 1, boardY + cursorRow * tileHeight - 1, tileWidth + 1, tileHeight + 1);
				break;
			default:
				break;
		}
		// The pointer sits a quarter of a tile into the cursor cell.
		i = boardX + cursorCol * tileWidth - Render.spriteOffsetX(0) + tileWidth / 4;
		j = boardY + cursorRow * tileHeight - Render.spriteOffsetY(0) + tileHeight / 4;

		Render.drawPointer(g, i, j, 0, HG.cursorStyle);
		if (mode == 3)
		{
			Layout.drawIfVisible(g, 0, 0, 6, 0);
			Layout.drawIfVisible(g, 0, Layout.tabBottomY, 6, 1);
		}
		g.setClip(0, 0, screenW, screenH);
	}

	// Moves the tray cursor by up to steps filled slots
	public static void moveCursorSteps(int dir, int steps)
	{
		int i = 0;
		// Counts only filled slots; with fewer than steps available the cursor stops on the last
		// filled one reached, and the sound plays only if all steps were taken.
		switch (dir)
		{
			case 3:
				if (cursor > 0)
				{
					int tmpCursor;
					for (tmpCursor = (cursor - 1); tmpCursor >= 0; tmpCursor--)
					{
						if (order[tmpCursor] != -1)
						{
							cursor = tmpCursor;
							i++;
							if (i == steps)
							{
								Render.playSound(4);
								break;
							}
						}
					}
					updateHighlight(false);
					return;
				}
				break;
			case 4:
				if (cursor < orderLength)
				{
					int tmpCursor;
					for (tmpCursor = cursor + 1; tmpCursor < orderLength; tmpCursor++)
					{
						if (order[tmpCursor] != -1)
						{
							cursor = tmpCursor;
							i++;
							if (i == steps)
							{
								Render.playSound(4);
								break;
							}
						}
					}
					updateHighlight(false);
				}
				break;
			default:
				break;
		}
	}

	// Returns from the board to the tray
	public static void releaseTile()
	{
		// Same transitions as moving down past the board's last row in handleInput.
		switch (mode)
		{
			case 0:
			case 1:
				HG.setScreen(3);
				mode = 4;
				Render.playSound(4);
				return;
			case 2:
			case 3:
				if (!allPlaced())
				{
					if (order[cursor] == -1)
					{
						int tmpCursor = nextIndex(cursor);
						if (tmpCursor == orderLength)
						{ tmpCursor = prevIndex(cursor); }
						cursor = tmpCursor;
					}
					HG.setScreen(3);
					mode = 4;
					Render.playSound(4);
				}
				break;
			default:
				break;
		}
	}

}
