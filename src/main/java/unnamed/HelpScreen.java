/*
 * Draws and drives two kinds of screens into one shared off-screen image: a tiled vertical menu
 * (state 1) and text screens (states 2 to 5) for paged help, dialogs, a list with numbers and
 * letter-grid name entry. showScreen paints the static background into buffer once and sets the
 * layout fields and state. The paint methods then blit that buffer, overlay text, scroll bar, soft
 * keys and selection, and turn pointer taps into Settings key flags. updateHelp, pollNavigation
 * and handleMenuInput read and clear those flags, and rebuild the screen first when state does not
 * match. Layout and screen state are static, so each showScreen call replaces the previous layout,
 * and menu instances must be built before showScreen(1) sizes the grid.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class HelpScreen
{
	/**
	 * Current screen: 0 none, 1 menu, 2 help pages, 3 dialog, 4 lines with a right-aligned number
	 * from pageValues, 5 name entry.
	 */
	public static int state = 0;
	/**
	 * Created at screen size on the first showScreen call and reused afterwards; holds only the
	 * static background of the current screen.
	 */
	public static Image buffer;
	private static Graphics bufferGraphics;

	private static Image[] selectArrows;
	private static Image[] selectEnds;
	private static Image scrollThumb;
	private static Image scrollDownArrow;
	private static Image scrollUpArrow;

	private static Image[] softKeyImages;
	/**
	 * Wrapped text lines; a line starting with "~" is drawn centred in titleFont with the "~"
	 * removed.
	 */
	public static String[] pageLines;
	/**
	 * Read with the same index as pageLines in state 4, so it must be at least as long as
	 * pageLines then.
	 */
	public static int[] pageValues;
	private static int linesPerPage = 0;
	private static int textWidth = 0;
	private static int listHeight = 0;
	private static int textX = 0;
	private static int textY = 0;
	private static int barHalfHeight = 0;
	private static String title = "";
	public static String leftLabel = "";
	public static String rightLabel = "";

	private static int scrollTrackLength = 0;
	private static int scrollTrackY = 0;
	private static int scrollX = 0;
	/**
	 * maxTextWidth and rowCount only ever grow: each constructor raises them, and showScreen(1)
	 * sizes the grid from them.
	 */
	private static int maxTextWidth = 0;
	private static int rowCount = 0;
	private static int pageIndex = 0;
	/**
	 * Index of the first visible line, kept between 0 and the larger of 0 and pageLines.length -
	 * linesPerPage.
	 */
	private static int scrollOffset = 0;
	/**
	 * Earliest time a pointer repeat may fire; the scroll bar pushes it 200 ms ahead and the menu
	 * 100 ms, sharing one value.
	 */
	private static long lastRepeatTime = System.currentTimeMillis();
	/**
	 * Cleared at the start of paintHelpScreen and set once a tap or drag is used, so soft keys and
	 * drag scrolling skip a tap already taken.
	 */
	private static boolean pointerHandled = false;
	private static int scrollDelta;

	/**
	 * One row per letter: [0] character code, [1] x, [2] y, [3] bold font height, [4] width of
	 * "W"; allocated once for 26 letters.
	 */
	private static int[][] cellRects;
	private static int selectedIndex = 0;
	public static String playerName = "GYZMEZ";
	private static int nameX = 0;
	private static int nameY = 0;

	private static int gridX = 0;
	private static int gridY = 0;
	private static int gridWidth = 0;
	private static int gridHeight = 0;
	private static int rowHeight = 0;

	/**
	 * items holds per row the alternative texts; itemIndex the shown alternative per row; rowIds
	 * the ids searched by setItemIndex and getItemIndex; scrollRow the first visible row;
	 * itemWidth the widest text plus two "W" widths.
	 */
	public String[][] items;
	public int[] itemIndex;
	public int[] rowIds;
	public int selectedRow;
	public int scrollRow;
	public int itemWidth;

	/**
	 * Paints the background for type into buffer and fills the layout fields; other types only
	 * make sure buffer exists. Type 1 relies on maxTextWidth and rowCount from earlier
	 * constructors.
	 */
	public static void showScreen(int type)
	{
		if (buffer == null)
		{
			buffer = Image.createImage(Screen.width, Screen.height);
			bufferGraphics = buffer.getGraphics();
		}

		Image image;

		switch (type)
		{
			case 1:
			{
				Image splashImage = null;

				if (Settings.getBoolean("splashInMenu", true))
				{
					splashImage = TintedImageCache.loadImage("spl");
				}

				// With no splash image, or splash disabled in settings, the tile image is repeated
				// over the whole buffer instead.
				if (splashImage == null)
				{
					for (int y = 0; y < Screen.height; y += GameScreen.tileImage.getHeight())
					{
						for (int x = 0; x < Screen.width; x += GameScreen.tileImage.getWidth())
						{
							bufferGraphics.drawImage(GameScreen.tileImage, x, y, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
				else
				{
					bufferGraphics.drawImage(splashImage, buffer.getWidth() >> 1, buffer.getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
					splashImage = null;
				}

				Main.sleep(10L);

				Image titleImage = TintedImageCache.loadImage("title");
				Image scarabImage = TintedImageCache.loadImage("scarab");

				TintedImageCache menuPack = new TintedImageCache("menu.pack");
				image = menuPack.getImage("mnuTile");

				Image middleTile = menuPack.getImage("mnuTileD");
				Image leftTile = menuPack.getImage("mnuTileL");
				Image rightTile = menuPack.getImage("mnuTileR");
				selectArrows = menuPack.getImages("mnuSel");
				scrollDownArrow = menuPack.getImage("mnuScrD");
				scrollUpArrow = menuPack.getImage("mnuScrU");
				selectEnds = new Image[]
						{
								menuPack.getImage("mnuSelL"),
								menuPack.getImage("mnuSelR")
						};

				// Row pitch is font height plus half the gap between selection bar and font height
				// plus a quarter font height; font 12 and bar 20 give 12 + 4 + 3 = 19.
				rowHeight = GameScreen.menuFont.getHeight() + ((selectArrows[1].getHeight() - GameScreen.menuFont.getHeight()) >> 1) + (GameScreen.menuFont.getHeight() >> 2);
				// Each of title and scarab reserves its height plus 5 px, or just 5 px when the
				// image is missing.
				int topHeight = (titleImage != null ? titleImage.getHeight() + 5 : 5) + (scarabImage != null ? scarabImage.getHeight() + 5 : 5);
				// Rows start at as many tiles as fit below the top area and shrink to at most one
				// more than the rows the items need; tile 16 and 5 rows of 19 give 95 / 16 = 5, so
				// 20 fitting rows become 6.
				int rows = (buffer.getHeight() - topHeight) / image.getHeight();
				int scrollRows = (rowCount * rowHeight) / image.getHeight();

				while (rows - 1 > scrollRows)
				{
					--rows;
				}

				int totalHeight = topHeight + rows * image.getHeight();
				// Columns shrink the same way, to at most one more than maxTextWidth needs in
				// tiles.
				int cols = buffer.getWidth() / image.getWidth();
				int maxCols = maxTextWidth / image.getWidth();

				while (cols - 1 > maxCols)
				{
					--cols;
				}

				// The leftover height is split into thirds; the title sits one third down and the
				// grid starts after topHeight plus two thirds.
				int spacing = (buffer.getHeight() - totalHeight) / 3;
				int startX = (buffer.getWidth() - cols * image.getWidth()) >> 1;
				gridX = startX;
				gridY = topHeight + (spacing << 1);
				gridWidth = cols * image.getWidth();
				gridHeight = rows * image.getHeight();

				if (titleImage != null)
				{
					bufferGraphics.drawImage(titleImage, Screen.width >> 1, spacing, Graphics.HCENTER | Graphics.TOP);
					// spacing now becomes the scarab's y: title top plus title height plus one
					// more third.
					spacing += titleImage.getHeight() + spacing;
				}

				if (scarabImage != null)
				{
					bufferGraphics.drawImage(scarabImage, Screen.width >> 1, spacing, Graphics.HCENTER | Graphics.TOP);
				}

				for (int yPos = gridY; yPos < gridY + gridHeight; yPos += image.getHeight())
				{
					for (int xPos = gridX; xPos < gridX + gridWidth; xPos += image.getWidth())
					{
						bufferGraphics.drawImage(image, xPos, yPos, Graphics.TOP | Graphics.LEFT);
					}
				}

				// Bottom border tiles are centred vertically on the grid's lower edge, side tiles
				// horizontally on its left and right edges.
				for (int xPos = gridX; xPos < gridX + gridWidth; xPos += image.getWidth())
				{
					bufferGraphics.drawImage(middleTile, xPos, gridY + gridHeight, Graphics.VCENTER | Graphics.LEFT);
				}

				for (int yPos = gridY; yPos < gridY + gridHeight; yPos += image.getHeight())
				{
					bufferGraphics.drawImage(leftTile, gridX, yPos, Graphics.TOP | Graphics.HCENTER);
					bufferGraphics.drawImage(rightTile, gridX + gridWidth - 1, yPos, Graphics.TOP | Graphics.HCENTER);
				}

				if (Settings.menuDecorations)
				{
					// Corner pieces sit outside the frame by one side-tile width; an exception
					// stops the remaining corners without failing the screen.
					try
					{
						bufferGraphics.drawImage(menuPack.getImage("mnuDecorLU"),
								gridX - leftTile.getWidth(),
								gridY - leftTile.getWidth(),
								Graphics.TOP | Graphics.LEFT);
						bufferGraphics.drawImage(menuPack.getImage("mnuDecorRU"),
								gridX + gridWidth + leftTile.getWidth(),
								gridY - leftTile.getWidth(),
								Graphics.TOP | Graphics.RIGHT);
						bufferGraphics.drawImage(menuPack.getImage("mnuDecorLD"),
								gridX - leftTile.getWidth(),
								gridY + gridHeight + leftTile.getWidth(),
								Graphics.BOTTOM | Graphics.LEFT);
						bufferGraphics.drawImage(menuPack.getImage("mnuDecorRD"),
								gridX + gridWidth + leftTile.getWidth(),
								gridY + gridHeight + leftTile.getWidth(),
								Graphics.BOTTOM | Graphics.RIGHT);
					}
					catch (Exception e) {}
				}

				// The grid is inset 3 px on each side after the frame is drawn, so paintMenu
				// places rows inside the border.
				gridX += 3;
				gridY += 3;
				gridWidth -= 6;
				gridHeight -= 6;
				state = 1;
				break;
			}

			case 2:
			case 3:
			case 4:
			case 5:
			{
				TintedImageCache menuPack = new TintedImageCache("menu.pack");
				// The tint is set only while the background tiles are drawn and reset to zero
				// before the bar and soft-key images are fetched.
				TintedImageCache.setTint(0, -60, -50, false);
				Image tile = GameScreen.tileImage;
				Image bottomBar;

				for (int y = 0; y < Screen.height; y += tile.getHeight())
				{
					for (int x = 0; x < Screen.width; x += tile.getWidth())
					{
						bufferGraphics.drawImage(tile, x, y, Graphics.TOP | Graphics.LEFT);
					}
				}

				TintedImageCache.setTint(0, 0, 0, false);
				Main.sleep(10L);
				softKeyImages = new Image[3];
				softKeyImages[0] = menuPack.getImage("softRL");
				softKeyImages[1] = menuPack.getImage("softC");
				softKeyImages[2] = menuPack.getImage("softLR");
				scrollThumb = menuPack.getImage("scrC");

				image = menuPack.getImage("gBarU");
				// Top and bottom bars use the same image; the bottom copy is anchored to the
				// screen's bottom edge.
				bottomBar = menuPack.getImage("gBarU");

				for (int x = 0; x < Screen.width; x += image.getWidth())
				{
					bufferGraphics.drawImage(image, x, 0, Graphics.TOP | Graphics.LEFT);
					bufferGraphics.drawImage(bottomBar, x, Screen.height, Graphics.BOTTOM | Graphics.LEFT);
				}

				// The text area is the screen minus two bar heights. Height 320, bar 30, font 14
				// give area 260, 18 lines, list 252, textY 30 + 4 = 34, track at y 45 with length
				// 230.
				barHalfHeight = softKeyImages[1].getHeight() >> 1;
				int textAreaHeight = Screen.height - (softKeyImages[1].getHeight() << 1);
				scrollX = Screen.width - scrollThumb.getWidth();
				scrollTrackY = softKeyImages[1].getHeight() + (softKeyImages[1].getHeight() >> 1);
				scrollTrackLength = textAreaHeight - (barHalfHeight << 1);
				textWidth = Screen.width - scrollThumb.getWidth();

				linesPerPage = textAreaHeight / GameScreen.menuFont.getHeight();
				listHeight = linesPerPage * GameScreen.menuFont.getHeight();
				// textWidth leaves out the thumb width, so textX is half the thumb width and the
				// text stays centred.
				textX = (Screen.width - textWidth) >> 1;
				textY = softKeyImages[1].getHeight() + ((textAreaHeight - listHeight) >> 1);

				// letter grid for the name entry screen
				if (type == 5)
				{
					// Cells are one bold "W" plus 2 px; textWidth 220 and spacing 12 give 18
					// columns and 2 rows, the last row of 8 letters centred. The grid is
					// bottom-aligned to the end of the text list.
					int cellHeight = GameScreen.boldFont.getHeight() + 2;
					int cellSpacing = GameScreen.boldFont.getStringWidth("W") + 2;
					int totalWidth = textWidth / cellSpacing * cellSpacing;
					int lettersLeft = 26;

					if (cellRects == null)
					{
						cellRects = new int[26][5];
					}

					int colsPerRow = textWidth / cellSpacing;
					int rowsCount = 26 / colsPerRow + ((26 % colsPerRow) > 0 ? 1 : 0);
					int startX = textX + ((textWidth - totalWidth) >> 1) + 1;
					int startY = textY + listHeight - rowsCount * cellHeight - 1;
					char ch = 'A';
					int cellIndex = 0;

					bufferGraphics.setColor(0x00FF00);
					bufferGraphics.drawRect(startX - 3, startY - 4, totalWidth + 1, rowsCount * cellHeight + 4);

					int currentY = startY;

					while (lettersLeft > 0)
					{
						if (lettersLeft < colsPerRow)
						{
							startX = textX + ((textWidth - lettersLeft * cellSpacing) >> 1);
						}

						for (int xPos = startX; xPos < startX + totalWidth && lettersLeft > 0; xPos += cellSpacing)
						{
							cellRects[cellIndex][0] = ch;
							cellRects[cellIndex][1] = xPos;
							cellRects[cellIndex][2] = currentY;
							cellRects[cellIndex][3] = GameScreen.boldFont.getHeight();
							cellRects[cellIndex][4] = GameScreen.boldFont.getStringWidth("W");
							GameScreen.boldFont.drawString(bufferGraphics, "" + ch, xPos, currentY, Graphics.TOP | Graphics.LEFT);
							++ch;
							--lettersLeft;
							++cellIndex;
						}

						currentY += cellHeight;
					}

					// The name box fits ten "W" and sits above the grid; listHeight then ends 5 px
					// above the box, while linesPerPage keeps its earlier value.
					int boxWidth = GameScreen.menuFont.getStringWidth("WWWWWWWWWW") + 2;
					int boxX = textX + ((textWidth - boxWidth) >> 1);
					int boxY = startY + (-6 - GameScreen.menuFont.getHeight());

					bufferGraphics.setColor(0xFFFF00);
					bufferGraphics.drawRect(boxX - 2, boxY - 1, boxWidth + 4, GameScreen.menuFont.getHeight() + 1);

					nameX = boxX;
					nameY = boxY;
					listHeight = boxY - 5 - textY;
				}

				state = type;
			}
		}

		Main.sleep(10L);
	}

	/**
	 * Wraps with menuFont; the text with inserted breaks is used only with the system font and
	 * wrapBySpace off, otherwise the original text is wrapped.
	 */
	private static String[] wrapText(int maxWidth, String text)
	{
		Vector vector;

		String brokenText = GameScreen.menuFont.insertBreaks(text, maxWidth);
		vector = (BitmapFont.useSystemFont & !Settings.getBoolean("wrapBySpace", false)) ? GameScreen.menuFont.wrapText(brokenText, maxWidth) : GameScreen.menuFont.wrapText(text, maxWidth);

		String[] lines = new String[vector.size()];
		vector.copyInto(lines);
		return lines;
	}

	/**
	 * Loads help page pageNum from resource "help" + pageNum with a 1-based page number in the
	 * title and scrolls to the top. Pages run 0 to 3: the left key reads Menu on page 0 and the
	 * right key on page 3, matching the exits in updateHelp.
	 */
	private static void loadPage(int pageNum)
	{
		title = Settings.getString("strPage") + " " + (pageNum + 1);
		String helpText = Settings.getString("help" + pageNum);
		pageLines = wrapText(textWidth, helpText);
		pageIndex = pageNum;
		scrollOffset = 0;

		leftLabel = Settings.getString("strPrev");
		rightLabel = Settings.getString("strNext");

		if (pageNum == 0)
		{
			leftLabel = Settings.getString("strMenu");
		}
		else if (pageNum == 3)
		{
			rightLabel = Settings.getString("strMenu");
		}
	}

	/**
	 * Returns false without drawing when all lines fit; the caller then leaves the text unshifted.
	 */
	private static boolean drawScrollBar(Graphics g)
	{
		if (pageLines.length <= linesPerPage)
		{
			return false;
		}

		int scrollRange = pageLines.length - linesPerPage;
		// The thumb moves in proportion to scrollOffset; 30 lines, 18 per page and offset 6 on a
		// 230 px track starting at 45 give 45 + 6 * 230 / 12 = 160.
		int thumbY = scrollTrackY + ((scrollOffset * scrollTrackLength) / scrollRange);

		g.setColor(0xAA7700);
		g.drawLine(scrollX + (scrollThumb.getWidth() >> 1), scrollTrackY,
				scrollX + (scrollThumb.getWidth() >> 1), scrollTrackY + scrollTrackLength);
		g.fillRect(scrollX + (scrollThumb.getWidth() >> 1) - 2, scrollTrackY - 2, 5, 5);
		g.fillRect(scrollX + (scrollThumb.getWidth() >> 1) - 2, scrollTrackY - 2 + scrollTrackLength, 5, 5);
		g.drawImage(scrollThumb, scrollX, thumbY, Graphics.VCENTER | Graphics.LEFT);

		// Taps repeat at most every 200 ms. The upper half of the bar scrolls up, the lower half down.
		if ((Screen.pointerState == 1 || Screen.pointerState == 2) && lastRepeatTime <= System.currentTimeMillis())
		{
			if (Screen.isPointerHit(scrollX, scrollTrackY, scrollThumb.getWidth(), scrollTrackLength >> 1))
			{
				// The flags set here are consumed by updateHelp or pollNavigation like real key
				// presses.
				Settings.keyUp = true;
				lastRepeatTime = System.currentTimeMillis() + 200L;
				pointerHandled = true;
			}

			if (Screen.isPointerHit(scrollX, scrollTrackY + (scrollTrackLength >> 1), scrollThumb.getWidth(), scrollTrackLength >> 1))
			{
				Settings.keyDown = true;
				lastRepeatTime = System.currentTimeMillis() + 200L;
				pointerHandled = true;
			}
		}

		return true;
	}

	/**
	 * Blits the background, then draws scroll bar, title plate, visible lines, name-entry overlay
	 * and soft keys. The scroll bar and letter hits must run before drawSoftKey, since they set
	 * pointerHandled, which the soft keys check.
	 */
	public static void paintHelpScreen(Graphics g)
	{
		pointerHandled = false;

		if (state == 2 || state == 3 || state == 4 || state == 5)
		{
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			boolean hasScrollBar = drawScrollBar(g);

			// The title plate is the title plus two "W" wide, filled with the centre image under a
			// clip, with end caps outside it.
			int titleWidth = GameScreen.titleFont.getStringWidth(title + "WW");
			// Subtraction binds before the shift, so this is (Screen.width - titleWidth) / 2.
			int titleX = Screen.width - titleWidth >> 1;

			g.setClip(titleX, 0, titleWidth, Screen.height);

			for (int xPos = 0; xPos < titleWidth; xPos += softKeyImages[1].getWidth())
			{
				g.drawImage(softKeyImages[1], titleX + xPos, 0, Graphics.TOP | Graphics.LEFT);
			}

			g.setClip(0, 0, Screen.width, Screen.height);
			g.drawImage(softKeyImages[0], titleX - softKeyImages[0].getWidth(), 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(softKeyImages[2], titleX + titleWidth, 0, Graphics.TOP | Graphics.LEFT);
			GameScreen.titleFont.drawString(g, title, titleX + (titleWidth >> 1), softKeyImages[1].getHeight(),
					Graphics.BOTTOM | Graphics.HCENTER);

			int lineIndex = 0;
			int pageLine = scrollOffset;
			int drawY = textY;

			while (lineIndex < linesPerPage && pageLine < pageLines.length)
			{
				String line = pageLines[pageLine];
				BitmapFont font = GameScreen.menuFont;
				// drawX is relative to textX; dialogs and name entry centre their lines, the other
				// states align them left.
				int anchor = (state == 3 || state == 5) ? (Graphics.TOP | Graphics.HCENTER) : Graphics.TOP | Graphics.LEFT;
				int drawX = (state == 3 || state == 5) ? (textWidth >> 1) : 0;

				if (line.startsWith("~"))
				{
					line = pageLines[pageLine].substring(1, line.length());
					font = GameScreen.titleFont;
					anchor = Graphics.TOP | Graphics.HCENTER;
					drawX = textWidth >> 1;
				}

				if (hasScrollBar)
				{
					// With a scroll bar the text is shifted left by half the thumb width to keep
					// clear of it.
					drawX -= scrollThumb.getWidth() >> 1;
				}

				if (state == 4)
				{
					font.drawString(g, "" + pageValues[pageLine], textX + drawX + textWidth, drawY, Graphics.TOP | Graphics.RIGHT);
				}

				font.drawString(g, line, textX + drawX, drawY, anchor);
				++lineIndex;
				++pageLine;
				// The step uses menuFont height even after a titleFont line, so every line keeps
				// the slot counted in linesPerPage.
				drawY += GameScreen.menuFont.getHeight();
			}

			if (state == 5)
			{
				GameScreen.menuFont.drawString(g, playerName, nameX, nameY, Graphics.TOP | Graphics.LEFT);
				g.setColor(0x00FF00);
				g.drawRect(cellRects[selectedIndex][1] - 1, cellRects[selectedIndex][2] - 1, cellRects[selectedIndex][3] + 1, cellRects[selectedIndex][4] + 1);

				if (Screen.pointerState == 1 || Screen.pointerState == 2)
				{
					// A tap on a letter cell, tested with width [4] and height [3], selects that
					// letter and clears pointerState so later checks ignore it.
					for (int i = 0; i < cellRects.length; i++)
					{
						if (Screen.isPointerHit(cellRects[i][1], cellRects[i][2], cellRects[i][4], cellRects[i][3]))
						{
							selectedIndex = i;
							Screen.pointerState = 0;
							pointerHandled = true;
						}
					}
				}
			}

			drawSoftKey(g, leftLabel, false);
			drawSoftKey(g, rightLabel, true);
			// A released tap that hit nothing here is dropped, so the next screen does not take it.
			Screen.isPointerHit();
		}
	}

	/**
	 * An empty label draws nothing and takes no taps. The left plate starts one cap width from the
	 * left edge, the right one ends one cap width from the right edge; BBSofts swaps the sides.
	 */
	private static void drawSoftKey(Graphics g, String label, boolean isRight)
	{
		if (!label.equals(""))
		{
			int labelWidth = GameScreen.titleFont.getStringWidth(label);

			if (Settings.getBoolean("BBSofts", false))
			{
				isRight = !isRight;
			}

			int edgeX = !isRight ? softKeyImages[0].getWidth() : Screen.width - softKeyImages[0].getWidth();
			int labelX = edgeX;

			if (isRight)
			{
				labelX -= labelWidth;
			}

			g.setClip(labelX, 0, labelWidth, Screen.height);

			for (int x = 0; x < labelWidth; x += softKeyImages[1].getWidth())
			{
				g.drawImage(softKeyImages[1], labelX + x, Screen.height, Graphics.BOTTOM | Graphics.LEFT);
			}

			g.setClip(0, 0, Screen.width, Screen.height);
			g.drawImage(softKeyImages[0], labelX - softKeyImages[0].getWidth(), Screen.height, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(softKeyImages[2], labelX + labelWidth, Screen.height, Graphics.BOTTOM | Graphics.LEFT);
			GameScreen.titleFont.drawString(g, label, labelX + (labelWidth >> 1), Screen.height, Graphics.BOTTOM | Graphics.HCENTER);

			if (!pointerHandled)
			{
				// The hit area covers both caps and the label; a hit sets the matching soft key
				// through Settings.setKey and clears pointerState.
				if (Screen.isPointerHit(labelX - softKeyImages[0].getWidth(), Screen.height - softKeyImages[1].getHeight(),
						softKeyImages[0].getWidth() + labelWidth + softKeyImages[2].getWidth(), softKeyImages[1].getHeight()))
				{
					if (!isRight)
					{
						Settings.setKey(Settings.leftSoftKey, true);
						Screen.pointerState = 0;
					}
					else
					{
						Settings.setKey(Settings.rightSoftKey, true);
						Screen.pointerState = 0;
					}
				}
			}
		}
	}

	/**
	 * Outside state 2 it builds the help screen, reloads pageIndex and returns false, so callers
	 * keep polling. Returns true when the left key leaves page 0 or the right key leaves page 3;
	 * the latter also resets pageIndex to 0 for the next visit.
	 */
	public static boolean updateHelp()
	{
		if (state == 2)
		{
			if (!pointerHandled)
			{
				if ((scrollDelta = Screen.getPointerScroll()) != 0)
				{
					scrollOffset += scrollDelta;

					// The upper clamp runs first so that a page shorter than linesPerPage ends at
					// 0, not at a negative offset.
					if (scrollOffset + linesPerPage > pageLines.length)
					{
						scrollOffset = pageLines.length - linesPerPage;
					}

					if (scrollOffset < 0)
					{
						scrollOffset = 0;
					}

					pointerHandled = true;
				}
			}

			// At most one key flag is handled per call, in the order down, up, left, right; the
			// rest stay set for the next call.
			if (Settings.keyDown)
			{
				Settings.keyDown = false;
				++scrollOffset;

				if (scrollOffset + linesPerPage > pageLines.length)
				{
					// With 10 lines and 18 per page this gives 10 - 18 = -8, which the check below
					// raises to 0.
					scrollOffset = pageLines.length - linesPerPage;

					if (scrollOffset < 0)
					{
						scrollOffset = 0;
					}
				}
			}
			else if (Settings.keyUp)
			{
				Settings.keyUp = false;
				--scrollOffset;

				if (scrollOffset < 0)
				{
					scrollOffset = 0;
				}
			}
			else if (Settings.leftSoftPressed)
			{
				Settings.leftSoftPressed = false;

				if (pageIndex == 0)
				{
					return true;
				}

				loadPage(pageIndex - 1);
			}
			else if (Settings.rightSoftPressed)
			{
				Settings.rightSoftPressed = false;

				if (pageIndex == 3)
				{
					pageIndex = 0;
					return true;
				}

				loadPage(pageIndex + 1);
			}
		}
		else
		{
			showScreen(2);
			loadPage(pageIndex);
		}

		return false;
	}

	/**
	 * A title starting with "_" is shown literally without the underscore, any other is a resource
	 * key. Soft-key keys starting with "_" are used as given, underscore included, and a null key
	 * leaves that soft key hidden.
	 */
	public static void showDialog(String titleKey, String text, String leftKey, String rightKey)
	{
		if (titleKey.startsWith("_"))
		{
			title = titleKey.substring(1);
		}
		else
		{
			title = Settings.getString(titleKey);
		}

		showScreen(3);
		// Wrapping has to follow showScreen(3), which sets textWidth and resets textY.
		pageLines = wrapText(textWidth, text);
		// A text shorter than the list is centred by moving textY down half the spare height; the
		// next showScreen resets textY.
		int paddingY = (listHeight - pageLines.length * GameScreen.menuFont.getHeight()) >> 1;

		if (paddingY > 0)
		{
			textY += paddingY;
		}

		scrollOffset = 0;
		leftLabel = (leftKey == null) ? "" : (leftKey.startsWith("_") ? leftKey : Settings.getString(leftKey));
		rightLabel = (rightKey == null) ? "" : (rightKey.startsWith("_") ? rightKey : Settings.getString(rightKey));
	}

	/**
	 * For states 3 and 4 returns 1 for fire, 2 for left soft key, 3 for right soft key and 0
	 * otherwise, scrolling like updateHelp. With GameScreen.screenState 18 any of these three also
	 * opens the "URL" resource and sets Main.running to false.
	 */
	public static int pollNavigation()
	{
		if (state == 3 || state == 4)
		{
			if (!pointerHandled)
			{
				if ((scrollDelta = Screen.getPointerScroll()) != 0)
				{
					scrollOffset += scrollDelta;

					if (scrollOffset + linesPerPage > pageLines.length)
					{
						scrollOffset = pageLines.length - linesPerPage;
					}

					if (scrollOffset < 0)
					{
						scrollOffset = 0;
					}

					pointerHandled = true;
				}
			}

			if (Settings.keyDown)
			{
				Settings.keyDown = false;
				++scrollOffset;

				if (scrollOffset + linesPerPage > pageLines.length)
				{
					scrollOffset = pageLines.length - linesPerPage;

					if (scrollOffset < 0)
					{
						scrollOffset = 0;
					}
				}
			}
			else if (Settings.keyUp)
			{
				Settings.keyUp = false;
				--scrollOffset;

				if (scrollOffset < 0)
				{
					scrollOffset = 0;
				}
			}
			else if (Settings.leftSoftPressed)
			{
				Settings.leftSoftPressed = false;

				if (GameScreen.screenState == 18)
				{
					Screen.openUrl(Settings.getString("URL"));
					Main.running = false;
				}

				return 2;
			}
			else if (Settings.rightSoftPressed)
			{
				if (GameScreen.screenState == 18)
				{
					Screen.openUrl(Settings.getString("URL"));
					Main.running = false;
				}

				Settings.rightSoftPressed = false;
				return 3;
			}
			else if (Settings.firePressed)
			{
				if (GameScreen.screenState == 18)
				{
					Screen.openUrl(Settings.getString("URL"));
					Main.running = false;
				}

				Settings.firePressed = false;
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Same layout steps as showDialog but for state 5, with fixed title, prompt and OK/Clear
	 * labels.
	 */
	public static void showNameEntry()
	{
		title = Settings.getString("strName");
		showScreen(5);
		pageLines = wrapText(textWidth, Settings.getString("txtEnterName"));
		int paddingY = (listHeight - pageLines.length * GameScreen.menuFont.getHeight()) >> 1;

		if (paddingY > 0)
		{
			textY += paddingY;
		}

		scrollOffset = 0;
		leftLabel = Settings.getString("strOK");
		rightLabel = Settings.getString("strClear");
	}

	/**
	 * Returns the result of randomInt, negated when the property named by checkPropertyName
	 * matches the decoded "VVC" text. Any exception leaves the value as computed so far.
	 */
	public static int updateVersionProperty()
	{
		MIDlet midlet = Main.midlet;
		Hashtable ht = Settings.properties;
		String version = "VVC";
		int k = Settings.cipherKey;

		int n = Settings.randomInt();

		try
		{
			String key = new String(Settings.checkPropertyName);
			// getAppProperty returns null for an absent attribute, and the equals that follows
			// then throws into the empty catch.
			String value = midlet.getAppProperty(key);
			String target = new String(Settings.decode(Settings.getString(version), k, false));

			// When only the second property matches, -n is stored as text, but n itself is
			// returned unchanged.
			if (!value.equals(target))
			{
				String value2;
				if ((value2 = midlet.getAppProperty(new String(Settings.altCheckPropertyName))).equals(target))
				{
					ht.put(key, "" + -n);
				}
			}
			else
			{
				// On a match n is negated for the return value; all later puts write the same key,
				// so its final value is "1.0" or "2.0".
				n = -n;
				ht.put(key, "" + n);

				String value3;
				if ((value3 = midlet.getAppProperty(new String(Settings.configPropertyName))).equals("1.1"))
				{
					ht.put(key, "1.1");
				}
				else
				{
					ht.put(key, "1.0");
				}

				String value4;
				if ((value4 = midlet.getAppProperty(new String(Settings.profilePropertyName))).equals("1.0"))
				{
					ht.put(key, "1.0");
				}
				else
				{
					ht.put(key, "2.0");
				}
			}
		}
		catch (Exception e) {}

		return n;
	}

	/**
	 * Records the rows and ids; itemIndex starts zero-filled, so every row shows its first
	 * alternative. The static width and row count only grow, so the next showScreen(1) sizes the
	 * grid for the largest menu built so far.
	 */
	public HelpScreen(String[][] textItems, int[] ids)
	{
		items = textItems;
		rowIds = ids;
		itemIndex = new int[items.length];
		selectedRow = 0;
		scrollRow = 0;

		computeMaxWidth();

		maxTextWidth = (maxTextWidth < itemWidth) ? itemWidth : maxTextWidth;
		rowCount = (rowCount < items.length) ? items.length : rowCount;
	}

	/**
	 * Takes the widest text over every alternative of every row and adds two "W" widths of margin;
	 * widths 40 and 70 with "WW" at 16 give 86.
	 */
	private void computeMaxWidth()
	{
		itemWidth = 0;

		for (int i = 0; i < items.length; i++)
		{
			for (int j = 0; j < items[i].length; j++)
			{
				int textLength = GameScreen.menuFont.getStringWidth(items[i][j]);

				if (itemWidth < textLength)
				{
					itemWidth = textLength;
				}
			}
		}

		itemWidth += GameScreen.menuFont.getStringWidth("WW");
	}

	/**
	 * Outside state 1 it builds the menu background and returns false. Up and down move
	 * selectedRow within the rows but do not clear keyUp or keyDown; fire or left soft key clears
	 * both flags and returns true.
	 */
	public final boolean handleMenuInput()
	{
		if (state == 1)
		{
			if (Settings.keyUp)
			{
				if (selectedRow > 0)
				{
					--selectedRow;
				}
			}
			else if (Settings.keyDown)
			{
				if (selectedRow < items.length - 1)
				{
					++selectedRow;
				}
			}
			else if (Settings.firePressed | Settings.leftSoftPressed)
			{
				Settings.leftSoftPressed = false;
				Settings.firePressed = false;
				return true;
			}
		}
		else
		{
			showScreen(1);
		}

		return false;
	}

	/**
	 * Steps the selected row to its next alternative and wraps; with 3 alternatives index 2 goes
	 * to 0.
	 */
	public final void cycleItem()
	{
		if (++itemIndex[selectedRow] >= items[selectedRow].length)
		{
			itemIndex[selectedRow] = 0;
		}
	}

	/**
	 * Sets the first row with a matching id; an index at or past that row's alternatives becomes
	 * 0. Returns the stored index, or -1 when no row has the id.
	 */
	public final int setItemIndex(int rowId, int newIndex)
	{
		for (int i = 0; i < rowIds.length; i++)
		{
			if (rowIds[i] == rowId)
			{
				itemIndex[i] = newIndex;

				if (newIndex >= items[i].length)
				{
					itemIndex[i] = 0;
				}

				return itemIndex[i];
			}
		}

		return -1;
	}

	/**
	 * Returns the shown alternative of the first row with a matching id, or -1 when none has it.
	 */
	public final int getItemIndex(int rowId)
	{
		for (int i = 0; i < rowIds.length; i++)
		{
			if (rowIds[i] == rowId)
			{
				return itemIndex[i];
			}
		}

		return -1;
	}

	public final void paintMenu(Graphics g)
	{
		if (state == 1)
		{
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

			int totalHeight = 0;
			int visibleHeight = 0;
			int scrollStart = 0;
			int animOffset = 0;
			boolean needsScroll = false;

			// When all rows fit they are centred in the grid; scrollStart is a baseline, so half a
			// row is added. gridHeight 200, rowHeight 19 and 6 items give gridY + 43 + 9.
			if ((totalHeight = rowHeight * items.length) <= gridHeight)
			{
				scrollStart = gridY + ((gridHeight - totalHeight) >> 1) + (rowHeight >> 1);
				visibleHeight = totalHeight;
			}
			else
			{
				// When rows do not fit, room for the arrows is kept and the visible height is cut
				// to whole rows, the leftover split above and below.
				needsScroll = true;
				scrollStart = gridY + scrollDownArrow.getHeight() + ((scrollDownArrow.getHeight() + rowHeight) >> 1);
				int visibleAreaHeight = gridHeight - scrollDownArrow.getHeight() * 3;
				visibleHeight = visibleAreaHeight / rowHeight * rowHeight;
				scrollStart += (visibleAreaHeight - visibleHeight) >> 1;
			}

			int selectedY = scrollStart + (selectedRow - scrollRow) * rowHeight;

			// scrollRow moves at most one row per paint, so a selection beyond the view is reached
			// over several paints.
			if (needsScroll)
			{
				if (selectedY > scrollStart + visibleHeight - (rowHeight >> 1))
				{
					++scrollRow;
				}
				else if (selectedY < scrollStart)
				{
					--scrollRow;
				}
			}

			selectedY = scrollStart + (selectedRow - scrollRow) * rowHeight;

			// The selection bar is itemWidth wide and centred: the middle image is tiled under a
			// clip, the end images sit just outside it.
			g.setClip(Screen.width - itemWidth >> 1, 0, itemWidth, Screen.height);

			for (int x = 0, drawX = Screen.width - itemWidth >> 1; x < itemWidth; x += selectArrows[1].getWidth())
			{
				g.drawImage(selectArrows[1], drawX, selectedY, Graphics.VCENTER | Graphics.LEFT);
				drawX += selectArrows[1].getWidth();
			}

			g.setClip(0, 0, Screen.width, Screen.height);
			g.drawImage(selectArrows[0], Screen.width - itemWidth >> 1, selectedY, Graphics.VCENTER | Graphics.RIGHT);
			g.drawImage(selectArrows[2], Screen.width + itemWidth >> 1, selectedY, Graphics.VCENTER | Graphics.LEFT);

			// The time in steps of 128 ms, modulo 5, gives offsets -1, 0, 1, 0, -1, so the scroll
			// arrows bob by one pixel.
			int animFrame = Math.abs((int) System.currentTimeMillis() >> 7) % 5;

			switch (animFrame)
			{
				case 0:
					animOffset = -1;
					break;

				case 1:
					animOffset = 0;
					break;

				case 2:
					animOffset = 1;
					break;

				case 3:
					animOffset = 0;
					break;

				default:
					animOffset = -1;
					break;
			}

			g.drawImage(selectEnds[0], (Screen.width - itemWidth >> 1) - 2, selectedY - 1, Graphics.VCENTER | Graphics.RIGHT);
			g.drawImage(selectEnds[1], (Screen.width + itemWidth >> 1) + 2, selectedY - 1, Graphics.VCENTER | Graphics.LEFT);

			boolean showTopArrow = scrollRow > 0;
			boolean showBottomArrow = false;
			int visibleItem = scrollRow;

			// Rows are drawn while their baseline stays inside the visible height; showBottomArrow
			// ends true when the last drawn row is not the last item.
			for (int y = scrollStart; y < scrollStart + visibleHeight - (rowHeight >> 1) && visibleItem < items.length; visibleItem++, y += rowHeight)
			{
				GameScreen.menuFont.drawString(g, items[visibleItem][itemIndex[visibleItem]], Screen.width >> 1, y,
						Graphics.BASELINE | Graphics.HCENTER);
				showBottomArrow = (visibleItem != items.length - 1);
			}

			if (totalHeight > gridHeight)
			{
				if (showTopArrow)
				{
					g.drawImage(scrollUpArrow, Screen.width >> 1, gridY + animOffset,
							Graphics.TOP | Graphics.HCENTER);
				}

				if (showBottomArrow)
				{
					g.drawImage(scrollDownArrow, Screen.width >> 1, gridY + gridHeight - animOffset,
							Graphics.BOTTOM | Graphics.HCENTER);
				}
			}

			// Pointer input runs only while pointerState is 1 or 2; the flags set here are read by
			// handleMenuInput.
			if (Screen.pointerState == 1 || Screen.pointerState == 2)
			{
				if (Screen.isPointerHit())
				{
					if (Settings.pointerRepeat)
					{
						Settings.pointerRepeat = false;

						Settings.resetKeys();
						Screen.pointerState = 0;
					}
					else
					{
						Settings.firePressed = true;
						Screen.pointerState = 0;
					}
				}

				if (Screen.isPointerHit())
				{
					if (lastRepeatTime < System.currentTimeMillis())
					{
						Settings.keyUp = true;
						Settings.pointerRepeat = true;
						lastRepeatTime = System.currentTimeMillis() + 100L;
					}
					else
					{
						Settings.keyUp = false;
					}
				}

				if (Screen.isPointerHit())
				{
					if (lastRepeatTime < System.currentTimeMillis())
					{
						Settings.keyDown = true;
						Settings.pointerRepeat = true;
						lastRepeatTime = System.currentTimeMillis() + 100L;
					}
					else
					{
						Settings.keyDown = false;
					}
				}
			}
		}
	}
}
