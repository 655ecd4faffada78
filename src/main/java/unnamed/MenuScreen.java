package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class MenuScreen {

	public boolean needsRedraw;
	public int scrollOffset;
	public int selectedItem = 0;
	public int buttonMode = 0;
	public TextBuffer leftSoftKey = null;
	public TextBuffer rightSoftKey = null;
	public boolean showLeftButton = true;
	public boolean showRightButton = true;
	public int[] productIndex = null;
	public int mgMode = 0;
	public int screenType = 0;
	public short[] phraseIds = null;
	public short[] alternateIds = null;
	public byte currentPage = 0;
	public Object[] images = null;
	public int screenWidth = -1;
	private boolean showFooter = true;
	private MIDlet midlet = null;
	private String[] itemNames = null;
	private short[] itemIconIds = null;
	private short[] itemLabelIds = null;
	private boolean hasScrollBar = false;
	private short[] itemTargets = null;
	private String[] buyUris = null;
	public String[] catUris = null;
	private short[] menuItemIds = null;
	private TextBuffer titleText = null;
	private TextBuffer subtitleText = null;
	private TextBuffer itemLabelText = null;
	private int headerHeight = 0;
	private int contentHeight = 0;
	private int blinkCounter = 6;
	private int titleY = 0;
	private int selectorY = 0;
	private int itemsTop = 0;
	private int buyY = 0;
	private int catY = 0;
	private int footerHeight = 0;
	public short buttonIds[] = new short[11];
	public TextBuffer sprites[] = new TextBuffer[11];
	private int screenHeight = -1;

	public MenuScreen(int i, int j) {
		needsRedraw = false;
		scrollOffset = 0;
		screenWidth = i;
		screenHeight = j;
	}

	public final void paint(Graphics g) {
		clearBackground(g);
		GraphicsUtil.setGraphics(g);
		switch (screenType) {
			case 0:
				blinkCounter--;
				if (blinkCounter < 0) {
					blinkCounter = 6;
				}
				if (hasScrollBar) {
					g.setColor(19855);
					GraphicsUtil.setFont(images[4]);
					g.fillRect(0, 0, screenWidth, headerHeight);
					GraphicsUtil.drawText(sprites[9], screenWidth >> 1, 1, 17);
				}
				GraphicsUtil.setFont(images[0]);
				GraphicsUtil.drawText(subtitleText, screenWidth >> 1, titleY, 17);
				GraphicsUtil.drawLines(titleText, menuItemIds, 1, menuItemIds[0], screenWidth >> 1, itemsTop, 17);
				// Arrows are only drawn when there is more than one product to move between;
				// blinkCounter runs 6 down to 0 and shifts them by up to 3 pixels.
				if (productIndex.length > 1) {
					int l = selectorY;
					int j1 = 0 + (blinkCounter >> 1) + 1;
					g.setColor(19855);
					for (int k1 = 0; k1 <= 8; k1++) {
						g.drawLine(j1 + k1, l - k1, j1 + k1, l + k1);
					}

					g.setColor(7314887);
					g.drawLine(j1, l, j1 + 8, l - 8);
					g.drawLine(j1, l, j1 + 8, l + 8);
					g.drawLine(j1 + 8, l - 8, j1 + 8, l + 8);
					l = screenWidth - 1;
					int i2 = selectorY;
					int l1 = l - (blinkCounter >> 1);
					g.setColor(19855);
					for (int j2 = 0; j2 <= 8; j2++) {
						g.drawLine(l1 - j2, i2 - j2, l1 - j2, i2 + j2);
					}

					g.setColor(7314887);
					g.drawLine(l1, i2, l1 - 8, i2 - 8);
					g.drawLine(l1, i2, l1 - 8, i2 + 8);
					g.drawLine(l1 - 8, i2 - 8, l1 - 8, i2 + 8);
				}
				if (showLeftButton) {
					drawButton(g, buyY, contentHeight, sprites[10], buttonMode == 0);
				}
				if (showRightButton) {
					drawButton(g, catY, contentHeight, itemLabelText, buttonMode == 1);
				}
				break;

			case 1:
				GraphicsUtil.setFont(images[0]);
				GraphicsUtil.drawLines(sprites[4], alternateIds, 1, alternateIds[0], screenWidth >> 1, screenHeight - footerHeight >> 1, 3);
				break;

			case 2:
				GraphicsUtil.setFont(images[0]);
				GraphicsUtil.drawLines(sprites[0], phraseIds, 1, phraseIds[0], screenWidth >> 1, screenHeight - footerHeight >> 1, 3);
				break;

		}
		if (showFooter) {
			GraphicsUtil.setFont(images[3]);
			if (leftSoftKey != null) {
				GraphicsUtil.drawText(leftSoftKey, 2, (screenHeight + GraphicsUtil.getBaseline()) - 2, 36);
			}
			if (rightSoftKey != null) {
				GraphicsUtil.drawText(rightSoftKey, screenWidth - 2, (screenHeight + GraphicsUtil.getBaseline()) - 2, 40);
			}
		}
	}

	/**
	 * Byte layout: one skipped byte, a count byte, then count length-prefixed names, then three
	 * blocks of count big-endian shorts (icon ids, label ids, targets), then one short per sprite
	 * slot.
	 */
	public final void parseItems(byte abyte0[]) {
		// the first byte is skipped
		int i = 1;
		byte byte0 = abyte0[i++];
		itemNames = new String[byte0];
		itemIconIds = new short[byte0];
		itemLabelIds = new short[byte0];
		itemTargets = new short[byte0];
		for (int k = 0; k < byte0; k++) {
			byte byte1 = abyte0[i++];
			itemNames[k] = new String(abyte0, i, byte1);
			i += byte1;
		}

		// Each id block is count*2 bytes, so labels start 2*count after icons and targets 4*count
		// after; with 3 items that is offsets +6 and +12.
		int l = byte0 << 1;
		int j1 = byte0 << 2;
		for (int k1 = 0; k1 < byte0; k1++) {
			itemIconIds[k1] = GraphicsUtil.readShort(abyte0, i);
			itemLabelIds[k1] = GraphicsUtil.readShort(abyte0, i + l);
			itemTargets[k1] = GraphicsUtil.readShort(abyte0, i + j1);
			i += 2;
		}

		// The loop advanced past the icon block only, so skipping 4*count more lands after the
		// target block.
		i += j1;
		// Reads sprites.length (11) shorts, so the data must hold 22 bytes here or the read runs
		// off the array.
		for (int l1 = 0; l1 < sprites.length; l1++) {
			buttonIds[l1] = GraphicsUtil.readShort(abyte0, i);
			i += 2;
		}

	}

	protected void clearBackground(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	public final void initMgConfig() {
		midlet = GraphicsUtil.midlet;
		String s;
		if ((s = readProperty("MG_Impl")) != null && !s.equals("off")) {
			if (s.toLowerCase().equals("static")) {
				mgMode = 1;
			} else if (s.toLowerCase().equals("wap")) {
				mgMode = 2;
			} else if (s.toLowerCase().equals("wapstatic")) {
				mgMode = 3;
			} else {
				mgMode = 0;
				return;
			}
			String s1;
			if ((s1 = readProperty("MG_PRODUCTS")) == null || s1.length() == 0) {
				mgMode = 0;
				return;
			}
			// count the listed products that are known
			int i = 0;
			int k = -1;
			// First pass only counts, so the arrays below get exactly one slot per known name or
			// LOG entry.
			do {
				int j = s1.indexOf(',', k + 1);
				String s2;
				if (j == -1) {
					s2 = s1.substring(k + 1);
				} else {
					s2 = s1.substring(k + 1, j);
				}
				k = j;
				if (!s2.equals("LOG")) {
					boolean flag = false;
					for (int j1 = 0; j1 < itemNames.length; j1++) {
						if (itemNames[j1].equals(s2)) {
							flag = true;
							break;
						}
					}

					if (flag) {
						i++;
					}
				} else {
					i++;
				}
			} while (k != -1);
			// With no matches the arrays are still built with length zero, so later code sees an
			// empty productIndex.
			if (i == 0) {
				mgMode = 0;
			}
			productIndex = new int[i];
			buyUris = new String[i];
			catUris = new String[i];
			k = -1;
			// Second pass walks the same list; unknown names step l back so slots stay packed in
			// list order.
			for (int l = 0; l < productIndex.length; l++) {
				int i1 = s1.indexOf(',', k + 1);
				String s3;
				if (i1 == -1) {
					s3 = s1.substring(k + 1);
				} else {
					s3 = s1.substring(k + 1, i1);
				}
				k = i1;
				if (!s3.equals("LOG")) {
					productIndex[l] = -2;
					buyUris[l] = null;
					catUris[l] = null;
					for (int k1 = 0; k1 < itemNames.length; k1++) {
						if (!itemNames[k1].equals(s3)) {
							continue;
						}
						productIndex[l] = k1;
						buyUris[l] = readProperty((new StringBuffer()).append("MG_BUYURI_").append(s3).toString());
						catUris[l] = readProperty((new StringBuffer()).append("MG_CATURI_").append(s3).toString());
						if (buyUris[l] != null) {
							buyUris[l] = buyUris[l].trim();
						}
						if (catUris[l] != null) {
							catUris[l] = catUris[l].trim();
						}
						break;
					}

					// unknown product: reuse this slot for the next one
					if (productIndex[l] == -2) {
						l--;
					}
				} else {
					// -1 marks the LOG entry, which has only a catalog URI and no item data.
					productIndex[l] = -1;
					buyUris[l] = null;
					catUris[l] = readProperty("MG_CATURI_LOG");
					if (catUris[l] != null) {
						catUris[l] = catUris[l].trim();
					}
				}
			}

			return;
		}
		mgMode = 0;
	}

	private String readProperty(String s) {
		return midlet.getAppProperty(s);
	}

	/**
	 * i indexes the product arrays; productIndex maps it to an item, or -1 for the LOG entry.
	 */
	public final void selectItem(int i) {
		selectedItem = productIndex[i];
		if (selectedItem == -1) {
			titleText = sprites[1];
			itemLabelText = sprites[2];
			subtitleText = sprites[3];
			showLeftButton = false;
			if (mgMode == 2) {
				// This test has no effect; the right button is hidden in mode 2 whatever the URI
				// is.
				if (catUris[i] == null || catUris[i].compareTo("") == 0) {
					;
				}
				showRightButton = false;
				buttonMode = 2;
			} else {
				showRightButton = true;
				buttonMode = 1;
			}
		} else {
			titleText = GraphicsUtil.getText(itemTargets[selectedItem], null);
			itemLabelText = GraphicsUtil.getText(itemLabelIds[selectedItem], null);
			subtitleText = GraphicsUtil.getText(itemIconIds[selectedItem], null);
			switch (mgMode) {
				case 1:
					showLeftButton = false;
					showRightButton = true;
					buttonMode = 1;
					break;

				case 2:
					showLeftButton = false;
					showRightButton = false;
					buttonMode = 2;
					break;

				case 3:
					showRightButton = true;
					if (buyUris[i] == null || buyUris[i].compareTo("") == 0) {
						showLeftButton = false;
						buttonMode = 1;
					} else {
						showLeftButton = true;
						buttonMode = 0;
					}
					break;

			}
		}
		if (buttonMode != 2) {
			leftSoftKey = sprites[5];
		} else {
			leftSoftKey = null;
		}
		rightSoftKey = sprites[6];
		// Buttons start at four fifths of the screen width and only grow to fit their label plus
		// 12 pixels of padding.
		contentHeight = (screenWidth << 2) / 5;
		// Layout is built bottom up: k starts at the screen bottom and each element takes its
		// height off it.
		int k = screenHeight;
		footerHeight = 0;
		if (showFooter) {
			GraphicsUtil.setFont(images[3]);
			footerHeight = GraphicsUtil.getFontHeight() - GraphicsUtil.getBaseline();
			k -= footerHeight;
		}
		k -= 2;
		if (showRightButton) {
			k -= 5;
			if (buttonMode == 1) {
				GraphicsUtil.setFont(images[2]);
			} else {
				GraphicsUtil.setFont(images[1]);
			}
			k -= GraphicsUtil.getFontHeight() - GraphicsUtil.getBaseline();
			catY = k;
			int l;
			if ((l = GraphicsUtil.getTextWidth(itemLabelText) + 6 + (GraphicsUtil.getFontHeight() - GraphicsUtil.getBaseline())) + 6 > contentHeight) {
				contentHeight = l + 6;
			}
		}
		if (showLeftButton) {
			k -= 5;
			if (buttonMode == 0) {
				GraphicsUtil.setFont(images[2]);
			} else {
				GraphicsUtil.setFont(images[1]);
			}
			k -= GraphicsUtil.getFontHeight() - GraphicsUtil.getBaseline();
			buyY = k;
			int i1;
			if ((i1 = GraphicsUtil.getTextWidth(sprites[10]) + 6 + (GraphicsUtil.getFontHeight() - GraphicsUtil.getBaseline())) + 6 > contentHeight) {
				contentHeight = i1 + 6;
			}
		}
		// With both buttons shown the buy button moves 2 more pixels up to leave a gap.
		if (showRightButton && showLeftButton) {
			k -= 2;
			buyY = k;
		}
		k -= 2;
		GraphicsUtil.setFont(images[0]);
		menuItemIds = GraphicsUtil.wrapText(titleText, null, screenWidth - 7, (short) 124);
		k -= menuItemIds[0] * GraphicsUtil.getFontHeight();
		itemsTop = k;
		k -= GraphicsUtil.getFontHeight();
		titleY = k;
		selectorY = titleY + (GraphicsUtil.getFontHeight() - GraphicsUtil.getBaseline() >> 1);
		k--;
		GraphicsUtil.setFont(images[4]);
		headerHeight = GraphicsUtil.getFontHeight() - GraphicsUtil.getBaseline() + 1 + 1;
		// The header bar is only drawn when it fits in what space remains.
		if (k >= headerHeight) {
			hasScrollBar = true;
			k -= headerHeight;
		} else {
			hasScrollBar = false;
		}
		// spread the remaining vertical space between the elements
		if (k > 0) {
			// Leftover space k is shared out: 30% stays above the title, a quarter each between
			// title and items and between items and buttons, the rest below. For k=20: title and
			// selector up 14, items up 9, buttons up 4.
			int j1 = k * 3 / 10;
			int k1 = k >> 2;
			int l1 = k >> 2;
			titleY -= k - j1;
			selectorY -= k - j1;
			itemsTop -= (k - j1 - k1);
			buyY -= (k - j1 - k1 - l1);
			catY -= (k - j1 - k1 - l1);
		}
	}

	private void drawButton(Graphics g, int i, int j, TextBuffer buf, boolean flag) {
		boolean flag1 = false;
		if (flag) {
			GraphicsUtil.setFont(images[2]);
			// When the selected and normal fonts are the same object, a white triangle marks the
			// selected button instead.
			if (images[2] == images[1]) {
				flag1 = true;
			}
		} else {
			GraphicsUtil.setFont(images[1]);
		}
		int fh = GraphicsUtil.getFontHeight() - GraphicsUtil.getBaseline();
		int btnHeight = fh + 3 + 2;
		// Centers a button of width j on the screen.
		int x = screenWidth - j >> 1;
		g.setColor(0);
		g.fillRect(x, i, j, btnHeight);
		g.setColor(19855);
		g.fillRect(x, i, j - 1, btnHeight - 1);
		g.setColor(7314887);
		g.drawLine(x + 1, i + 1, (x + j) - 2, i + 1);
		g.drawLine(x + 1, i + 1, x + 1, i + btnHeight - 3);
		if (flag1) {
			g.setColor(0xffffff);
			int i1 = x + (fh >> 1) + 3;
			int j1 = i + (btnHeight >> 1);
			int l = (fh >> 1) - 1;
			for (int k1 = 0; k1 <= l; k1++) {
				g.drawLine(i1 - k1, j1 - k1, i1 - k1, j1 + k1);
			}

		}
		GraphicsUtil.drawText(buf, screenWidth >> 1, i + 2, 17);
	}
}
