/*
 * Runs a product screen whose items come from a packed byte table and from application properties.
 * It paints one of three pages: a product page, a confirm text or a message text. The product page
 * has an optional header, a title, a wrapped description, side arrows and buy and catalog buttons.
 * parseItems must run before initMgConfig, which matches product names against the parsed items.
 * initMgConfig must run before selectItem, which reads productIndex and the URI arrays. selectItem
 * then works out the whole product-page layout into the y fields and buttonWidth, and paint only
 * reads them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class MenuScreen {

	public boolean needsRedraw;
	public int selectedIndex;
	/**
	 * Item index of the shown product, or -1 for the LOG entry, taken by selectItem from
	 * productIndex.
	 */
	public int selectedItem = 0;
	/**
	 * Button with focus: 0 buy, 1 catalog, 2 none, in which case the left soft key is hidden.
	 */
	public int buttonMode = 0;
	public TextBuffer leftSoftKey = null;
	public TextBuffer rightSoftKey = null;
	public boolean showBuyButton = true;
	public boolean showCatalogButton = true;
	/**
	 * One entry per listed product slot in MG_PRODUCTS order, holding the matching item index or
	 * -1 for LOG.
	 */
	public int[] productIndex = null;
	/**
	 * 0 disabled, 1 static, 2 wap, 3 wapstatic, as parsed from MG_Impl.
	 */
	public int mgMode = 0;
	/**
	 * Picks the page paint draws: 0 product page, 1 confirm text, 2 message text; any other value
	 * draws only the footer.
	 */
	public int screenType = 0;
	/**
	 * Line tables as passed to drawLines: element 0 holds the line count and the lines follow from
	 * 1.
	 */
	public short[] messageLines = null;
	public short[] confirmLines = null;
	public byte pressedKeys = 0;
	/**
	 * Read by index: 0 body text, 1 unfocused button, 2 focused button, 3 soft keys, 4 header.
	 */
	public Object[] fonts = null;
	public int screenWidth = -1;
	private boolean showFooter = true;
	private MIDlet midlet = null;
	private String[] itemNames = null;
	private short[] itemNameIds = null;
	private short[] itemLabelIds = null;
	private boolean showHeader = false;
	private short[] itemDescriptionIds = null;
	private String[] buyUris = null;
	public String[] catUris = null;
	private short[] descriptionLines = null;
	private TextBuffer descriptionText = null;
	private TextBuffer nameText = null;
	private TextBuffer itemLabelText = null;
	private int headerHeight = 0;
	private int buttonWidth = 0;
	/**
	 * Counts down from 6 to 0 on each product-page paint; halved, it gives a 0 to 3 pixel arrow
	 * offset.
	 */
	private int blinkCounter = 6;
	private int titleY = 0;
	private int selectorY = 0;
	private int descriptionY = 0;
	private int buyY = 0;
	private int catY = 0;
	private int footerHeight = 0;
	/**
	 * textIds is filled by parseItems; texts is read by slot: 0 message, 4 confirm, 1 to 3 the LOG
	 * entry, 5 and 6 soft keys, 9 header, 10 buy label.
	 */
	public short textIds[] = new short[11];
	public TextBuffer texts[] = new TextBuffer[11];
	private int screenHeight = -1;

	public MenuScreen(int width, int height) {
		needsRedraw = false;
		selectedIndex = 0;
		screenWidth = width;
		screenHeight = height;
	}

	/**
	 * For screen type 0, selectItem must have run first, or descriptionLines is still null when
	 * element 0 is read.
	 */
	public final void paint(Graphics g) {
		clearBackground(g);
		GraphicsUtil.setGraphics(g);
		switch (screenType) {
			case 0:
				blinkCounter--;
				if (blinkCounter < 0) {
					blinkCounter = 6;
				}
				if (showHeader) {
					g.setColor(19855);
					GraphicsUtil.setFont(fonts[4]);
					g.fillRect(0, 0, screenWidth, headerHeight);
					GraphicsUtil.drawText(texts[9], screenWidth >> 1, 1, Graphics.HCENTER | Graphics.TOP);
				}
				GraphicsUtil.setFont(fonts[0]);
				GraphicsUtil.drawText(nameText, screenWidth >> 1, titleY, Graphics.HCENTER | Graphics.TOP);
				GraphicsUtil.drawLines(descriptionText, descriptionLines, 1, descriptionLines[0], screenWidth >> 1, descriptionY, Graphics.HCENTER | Graphics.TOP);
				// Arrows appear only when there is more than one product slot to switch between.
				if (productIndex.length > 1) {
					int arrowY = selectorY;
					// The arrows drift inward and back as blinkCounter cycles; a counter of 5
					// gives leftX 3.
					int leftX = (blinkCounter >> 1) + 1;
					g.setColor(19855);
					// Vertical lines that grow one pixel on each side build a filled triangle with
					// its tip at leftX, so it points left; the three lines after outline it.
					for (int step = 0; step <= 8; step++) {
						g.drawLine(leftX + step, arrowY - step, leftX + step, arrowY + step);
					}

					g.setColor(7314887);
					g.drawLine(leftX, arrowY, leftX + 8, arrowY - 8);
					g.drawLine(leftX, arrowY, leftX + 8, arrowY + 8);
					g.drawLine(leftX + 8, arrowY - 8, leftX + 8, arrowY + 8);
					int rightX = screenWidth - 1 - (blinkCounter >> 1);
					g.setColor(19855);
					// Mirror of the left arrow, with its tip at rightX pointing right.
					for (int step = 0; step <= 8; step++) {
						g.drawLine(rightX - step, arrowY - step, rightX - step, arrowY + step);
					}

					g.setColor(7314887);
					g.drawLine(rightX, arrowY, rightX - 8, arrowY - 8);
					g.drawLine(rightX, arrowY, rightX - 8, arrowY + 8);
					g.drawLine(rightX - 8, arrowY - 8, rightX - 8, arrowY + 8);
				}
				if (showBuyButton) {
					drawButton(g, buyY, buttonWidth, texts[10], buttonMode == 0);
				}
				if (showCatalogButton) {
					drawButton(g, catY, buttonWidth, itemLabelText, buttonMode == 1);
				}
				break;

			case 1:
				GraphicsUtil.setFont(fonts[0]);
				// Precedence makes this (screenHeight - footerHeight) / 2, the middle of the area
				// above the footer.
				GraphicsUtil.drawLines(texts[4], confirmLines, 1, confirmLines[0], screenWidth >> 1, screenHeight - footerHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				break;

			case 2:
				GraphicsUtil.setFont(fonts[0]);
				GraphicsUtil.drawLines(texts[0], messageLines, 1, messageLines[0], screenWidth >> 1, screenHeight - footerHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				break;

		}
		if (showFooter) {
			GraphicsUtil.setFont(fonts[3]);
			if (leftSoftKey != null) {
				GraphicsUtil.drawText(leftSoftKey, 2, (screenHeight + GraphicsUtil.getBaseline()) - 2, Graphics.BOTTOM | Graphics.LEFT);
			}
			if (rightSoftKey != null) {
				GraphicsUtil.drawText(rightSoftKey, screenWidth - 2, (screenHeight + GraphicsUtil.getBaseline()) - 2, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}

	/**
	 * Byte layout: one skipped byte, a count byte, then count length-prefixed names, then three
	 * blocks of count big-endian shorts (name ids, label ids, description ids), then one short per
	 * text slot.
	 */
	public final void parseItems(byte data[]) {
		// the first byte is skipped
		int pos = 1;
		// count is a signed byte, so a value above 127 reads as negative and the array allocations
		// throw.
		byte count = data[pos++];
		itemNames = new String[count];
		itemNameIds = new short[count];
		itemLabelIds = new short[count];
		itemDescriptionIds = new short[count];
		for (int item = 0; item < count; item++) {
			byte length = data[pos++];
			// Builds the name with the platform default encoding.
			itemNames[item] = new String(data, pos, length);
			pos += length;
		}

		// Each id block is count*2 bytes, so labels start 2*count after names and descriptions
		// 4*count after; with 3 items that is offsets +6 and +12.
		int labelOffset = count << 1;
		int descriptionOffset = count << 2;
		for (int item = 0; item < count; item++) {
			itemNameIds[item] = GraphicsUtil.readShort(data, pos);
			itemLabelIds[item] = GraphicsUtil.readShort(data, pos + labelOffset);
			itemDescriptionIds[item] = GraphicsUtil.readShort(data, pos + descriptionOffset);
			pos += 2;
		}

		// The loop advanced past the name block only, so skipping 4*count more lands after the
		// description block.
		pos += descriptionOffset;
		// Reads texts.length (11) shorts, so the data must hold 22 bytes here or the read runs
		// off the array.
		for (int slot = 0; slot < texts.length; slot++) {
			textIds[slot] = GraphicsUtil.readShort(data, pos);
			pos += 2;
		}

	}

	/**
	 * Overridable, unlike paint; the clip is reset first so an earlier clip cannot leave part of
	 * the screen unfilled.
	 */
	protected void clearBackground(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Needs GraphicsUtil.midlet set and parseItems already run, since every non-LOG name is
	 * compared against itemNames.
	 */
	public final void initMgConfig() {
		midlet = GraphicsUtil.midlet;
		String impl;
		// A missing property or exactly "off" disables the feature; the three mode names match in
		// any case, but "off" matches only in lower case.
		if ((impl = readProperty("MG_Impl")) != null && !impl.equals("off")) {
			if (impl.toLowerCase().equals("static")) {
				mgMode = 1;
			} else if (impl.toLowerCase().equals("wap")) {
				mgMode = 2;
			} else if (impl.toLowerCase().equals("wapstatic")) {
				mgMode = 3;
			} else {
				mgMode = 0;
				return;
			}
			String products;
			if ((products = readProperty("MG_PRODUCTS")) == null || products.length() == 0) {
				mgMode = 0;
				return;
			}
			// count the listed products that are known
			int count = 0;
			int comma = -1;
			do {
				int next = products.indexOf(',', comma + 1);
				String name;
				if (next == -1) {
					name = products.substring(comma + 1);
				} else {
					name = products.substring(comma + 1, next);
				}
				comma = next;
				if (!name.equals("LOG")) {
					boolean known = false;
					for (int item = 0; item < itemNames.length; item++) {
						if (itemNames[item].equals(name)) {
							known = true;
							break;
						}
					}

					if (known) {
						count++;
					}
				} else {
					count++;
				}
			} while (comma != -1);
			// With no known names the mode drops to 0, but the arrays are still made with length 0
			// and the method carries on.
			if (count == 0) {
				mgMode = 0;
			}
			productIndex = new int[count];
			buyUris = new String[count];
			catUris = new String[count];
			comma = -1;
			// Second pass walks the same list; unknown names step slot back so slots stay packed in
			// list order.
			for (int slot = 0; slot < productIndex.length; slot++) {
				int next = products.indexOf(',', comma + 1);
				String name;
				if (next == -1) {
					name = products.substring(comma + 1);
				} else {
					name = products.substring(comma + 1, next);
				}
				comma = next;
				// For "A,X,LOG" with only A known, count is 2: A fills slot 0, X takes slot 1 and
				// then steps back, and LOG fills slot 1 with -1.
				if (!name.equals("LOG")) {
					productIndex[slot] = -2;
					buyUris[slot] = null;
					catUris[slot] = null;
					for (int item = 0; item < itemNames.length; item++) {
						if (!itemNames[item].equals(name)) {
							continue;
						}
						productIndex[slot] = item;
						// URIs are looked up by product name and trimmed; either may be null.
						buyUris[slot] = readProperty((new StringBuffer()).append("MG_BUYURI_").append(name).toString());
						catUris[slot] = readProperty((new StringBuffer()).append("MG_CATURI_").append(name).toString());
						if (buyUris[slot] != null) {
							buyUris[slot] = buyUris[slot].trim();
						}
						if (catUris[slot] != null) {
							catUris[slot] = catUris[slot].trim();
						}
						break;
					}

					// unknown product: reuse this slot for the next one
					if (productIndex[slot] == -2) {
						slot--;
					}
				} else {
					// LOG has no item and no buy URI, only a catalog URI.
					productIndex[slot] = -1;
					buyUris[slot] = null;
					catUris[slot] = readProperty("MG_CATURI_LOG");
					if (catUris[slot] != null) {
						catUris[slot] = catUris[slot].trim();
					}
				}
			}

			return;
		}
		mgMode = 0;
	}

	private String readProperty(String key) {
		return midlet.getAppProperty(key);
	}

	/**
	 * i is a slot in productIndex, not an item index: texts come from the item, while buy URIs
	 * come from the slot.
	 */
	public final void selectItem(int i) {
		selectedItem = productIndex[i];
		if (selectedItem == -1) {
			descriptionText = texts[1];
			itemLabelText = texts[2];
			nameText = texts[3];
			showBuyButton = false;
			if (mgMode == 2) {
				showCatalogButton = false;
				buttonMode = 2;
			} else {
				showCatalogButton = true;
				buttonMode = 1;
			}
		} else {
			descriptionText = GraphicsUtil.getText(itemDescriptionIds[selectedItem], null);
			itemLabelText = GraphicsUtil.getText(itemLabelIds[selectedItem], null);
			nameText = GraphicsUtil.getText(itemNameIds[selectedItem], null);
			// There is no case for mode 0, so the button flags and buttonMode then keep their
			// previous values.
			switch (mgMode) {
				case 1:
					showBuyButton = false;
					showCatalogButton = true;
					buttonMode = 1;
					break;

				case 2:
					showBuyButton = false;
					showCatalogButton = false;
					buttonMode = 2;
					break;

				case 3:
					showCatalogButton = true;
					// wapstatic shows the buy button only when the buy URI is non-empty; otherwise
					// the catalog button takes the focus.
					if (buyUris[i] == null || buyUris[i].compareTo("") == 0) {
						showBuyButton = false;
						buttonMode = 1;
					} else {
						showBuyButton = true;
						buttonMode = 0;
					}
					break;

			}
		}
		if (buttonMode != 2) {
			leftSoftKey = texts[5];
		} else {
			leftSoftKey = null;
		}
		rightSoftKey = texts[6];
		// Buttons start at four fifths of the width, 192 on a 240 wide screen, and grow below to
		// fit the widest label.
		buttonWidth = (screenWidth << 2) / 5;
		// Layout is built bottom up: space starts at the screen bottom and each element takes its
		// height off it.
		int space = screenHeight;
		footerHeight = 0;
		if (showFooter) {
			GraphicsUtil.setFont(fonts[3]);
			footerHeight = GraphicsUtil.getFontHeight() - GraphicsUtil.getBaseline();
			space -= footerHeight;
		}
		space -= 2;
		if (showCatalogButton) {
			// The 5 matches drawButton's height of text height plus 3 plus 2; the font follows
			// focus because the focused font may be taller.
			space -= 5;
			if (buttonMode == 1) {
				GraphicsUtil.setFont(fonts[2]);
			} else {
				GraphicsUtil.setFont(fonts[1]);
			}
			space -= GraphicsUtil.getFontHeight() - GraphicsUtil.getBaseline();
			catY = space;
			// Label width plus text height plus 6 of padding, with 6 more added in the check.
			int width = GraphicsUtil.getTextWidth(itemLabelText) + 6 + (GraphicsUtil.getFontHeight() - GraphicsUtil.getBaseline());
			if (width + 6 > buttonWidth) {
				buttonWidth = width + 6;
			}
		}
		if (showBuyButton) {
			space -= 5;
			if (buttonMode == 0) {
				GraphicsUtil.setFont(fonts[2]);
			} else {
				GraphicsUtil.setFont(fonts[1]);
			}
			space -= GraphicsUtil.getFontHeight() - GraphicsUtil.getBaseline();
			buyY = space;
			int width = GraphicsUtil.getTextWidth(texts[10]) + 6 + (GraphicsUtil.getFontHeight() - GraphicsUtil.getBaseline());
			if (width + 6 > buttonWidth) {
				buttonWidth = width + 6;
			}
		}
		// With both buttons shown, a 2 pixel gap goes between them and moves the buy button up.
		if (showCatalogButton && showBuyButton) {
			space -= 2;
			buyY = space;
		}
		space -= 2;
		GraphicsUtil.setFont(fonts[0]);
		// Wraps to the screen width less 7; element 0 of the result is the line count used for the
		// height.
		descriptionLines = GraphicsUtil.wrapText(descriptionText, null, screenWidth - 7, (short) 124);
		space -= descriptionLines[0] * GraphicsUtil.getFontHeight();
		descriptionY = space;
		space -= GraphicsUtil.getFontHeight();
		titleY = space;
		// Middle of the title's text height, where the arrow tips are drawn.
		selectorY = titleY + (GraphicsUtil.getFontHeight() - GraphicsUtil.getBaseline() >> 1);
		space--;
		GraphicsUtil.setFont(fonts[4]);
		headerHeight = GraphicsUtil.getFontHeight() - GraphicsUtil.getBaseline() + 1 + 1;
		// The header is dropped when the remaining space cannot hold it, so a 10 pixel header with
		// 8 pixels left is hidden.
		if (space >= headerHeight) {
			showHeader = true;
			space -= headerHeight;
		} else {
			showHeader = false;
		}
		// spread the remaining vertical space between the elements
		if (space > 0) {
			// The leftover space is shared out: 30% stays above the title, a quarter each between
			// title and description and between description and buttons, the rest below. For 20:
			// title and selector up 14, description up 9, buttons up 4.
			int kept = space * 3 / 10;
			int titleGap = space >> 2;
			int buttonGap = space >> 2;
			titleY -= space - kept;
			selectorY -= space - kept;
			descriptionY -= (space - kept - titleGap);
			buyY -= (space - kept - titleGap - buttonGap);
			catY -= (space - kept - titleGap - buttonGap);
		}
	}

	/**
	 * Draws a centered, bevelled button at y that is text height plus 5 pixels tall.
	 */
	private void drawButton(Graphics g, int y, int width, TextBuffer label, boolean selected) {
		boolean marked = false;
		if (selected) {
			GraphicsUtil.setFont(fonts[2]);
			// When the focused and unfocused fonts are the same object, focus cannot show through
			// the font, so a marker is drawn instead.
			if (fonts[2] == fonts[1]) {
				marked = true;
			}
		} else {
			GraphicsUtil.setFont(fonts[1]);
		}
		int textHeight = GraphicsUtil.getFontHeight() - GraphicsUtil.getBaseline();
		int btnHeight = textHeight + 3 + 2;
		// Centers the button on the screen.
		int x = screenWidth - width >> 1;
		g.setColor(0);
		// The full rect is drawn first and the fill one pixel smaller, leaving a right and bottom
		// edge in color 0; the two lines after light the top and left edges.
		g.fillRect(x, y, width, btnHeight);
		g.setColor(19855);
		g.fillRect(x, y, width - 1, btnHeight - 1);
		g.setColor(7314887);
		g.drawLine(x + 1, y + 1, (x + width) - 2, y + 1);
		g.drawLine(x + 1, y + 1, x + 1, y + btnHeight - 3);
		if (marked) {
			g.setColor(0xffffff);
			int markX = x + (textHeight >> 1) + 3;
			int markY = y + (btnHeight >> 1);
			int markSize = (textHeight >> 1) - 1;
			// A triangle with its tip at markX that widens leftward, so it points right toward the
			// label.
			for (int step = 0; step <= markSize; step++) {
				g.drawLine(markX - step, markY - step, markX - step, markY + step);
			}

		}
		// The text uses the screen center, which is also the button center because x centers the
		// button.
		GraphicsUtil.drawText(label, screenWidth >> 1, y + 2, Graphics.HCENTER | Graphics.TOP);
	}
}
