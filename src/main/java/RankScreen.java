/*
 * Draws and drives a 240×320 leaderboard screen with five states kept in the static state field: 0
 * a paged list that can request more rows, 1 a score-submission panel with name and phone fields,
 * 2 and 3 record lists, and 4 a loading overlay. initScreen or resetScreen must run first to set
 * the server data, create the ScoreClient and derive layout from GameCanvas.font. Each paint call
 * both draws the current state and reacts to GameCanvas.keysPressed. Requests go through
 * switchState, which parks the target in savedState while state 4 waits for ScoreClient.status to
 * reach 4.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class RankScreen {
	/**
	 * Nonzero values replace every state with an error box; 1, 2 and 3 each select a message, and
	 * release resets it to 0.
	 */
	public static byte errorCode = 0;

	/**
	 * Font height, the unit for every box and row height on this screen.
	 */
	private static int itemHeight;

	/**
	 * Selects the paint branch: 0 paged list with requests, 1 submission panel, 2 unpaged list, 3
	 * paged list of held rows, 4 loading overlay.
	 */
	private static byte state = 0;

	/**
	 * State to resume once the loading overlay sees ScoreClient.status equal to 4.
	 */
	private static byte savedState = 0;

	private static byte loadStep = 0;

	public static String serverAddress;

	public static String gameId;

	public static String token;
	/**
	 * Shown in the panel's name box; a value that is blank after trim shows a prompt instead.
	 */
	public static String playerName = "";
	public static String phoneNumber = "";
	public static int score;
	public static Vector records;

	private static boolean pending = false;

	private static ScoreClient connection;
	private static int frameCounter = 0;
	private static int listTop;
	private static int listHeight;
	private static int bottomBarHeight;
	private static int panelHeight;
	/**
	 * Horizontal inset of the submission panel; panelWidth is 240 minus twice this.
	 */
	private static int margin = 3;
	private static int panelTop;
	private static int panelWidth;
	private static int nameBoxLeft = 7;
	private static int nameBoxTop;
	private static int nameBoxWidth;
	private static int nameBoxHeight;
	private static int scoreBoxLeft = 7;
	private static int scoreBoxTop;
	private static int scoreBoxWidth;
	private static int scoreBoxHeight;
	private static int phoneBoxLeft = 7;
	private static int phoneBoxTop;
	private static int phoneBoxWidth;
	private static int phoneBoxHeight;
	private static int rowMargin = 3;
	private static int rowWidth;
	private static int rowHeight;
	/**
	 * 1-based page shown; rows (page-1)*itemCount up to page*itemCount-1 of records are drawn.
	 */
	public static int page = 1;
	public static int itemCount;
	/**
	 * Row count for the whole server list; state 0 derives its page total from this rather than
	 * from records.size(). resetScreen sets it to 0.
	 */
	public static int totalCount;
	private static NameInputForm inputDialog;
	/**
	 * Chooses which box gets the blinking frame and is passed to inputDialog.show; bits 256 and 4
	 * move it.
	 */
	private static boolean nameFocused = true;

	/**
	 * Text of the loading overlay; it gains a dot on most frames and is reset every fifth frame.
	 */
	private static String loadingText = "正在链接网络.";

    /**
     * Prepares the submission flow: stores server data and score, then derives layout from the
     * font height. With a 16-pixel font, listTop is 18, bottomBarHeight 22, listHeight 280,
     * rowHeight 45 and itemCount (280-12)/45 = 5; the panel is 96 tall and starts at y 112.
     */
    public static void initScreen(int finalScore, String gameId, String token, String serverURL) {
        serverAddress = serverURL;
        RankScreen.token = token;
        RankScreen.gameId = gameId;
        records = new Vector();
        connection = new ScoreClient();
        score = finalScore;
        loadStep = 0;
        // Starts in the submission panel rather than the list.
        state = 1;
        page = 1;
        // Layout assumes a fixed 240×320 screen; the list sits between a one-line title and a
        // bottom bar of buttons.
        listTop = (itemHeight = GameCanvas.font.getHeight()) + 2;
        bottomBarHeight = itemHeight + 6;
        listHeight = 320 - listTop - bottomBarHeight;
        rowWidth = 240 - 2 * rowMargin;
        rowHeight = (itemHeight << 1) + 13;
        itemCount = (listHeight - 12) / rowHeight;
        panelHeight = (itemHeight << 2) + 32;
        panelTop = (320 - panelHeight) / 2;
        panelWidth = 240 - 2 * margin;
        nameBoxWidth = 240 - 2 * nameBoxLeft;
        nameBoxHeight = itemHeight + 4;
        scoreBoxWidth = nameBoxWidth;
        scoreBoxHeight = nameBoxHeight;
        phoneBoxWidth = 240 - 2 * phoneBoxLeft;
        phoneBoxHeight = itemHeight + 4;
        inputDialog = new NameInputForm();
    }

    /**
     * Prepares the list-only flow, starting at state 0 with totalCount cleared. Rows here are 6
     * pixels shorter than in initScreen, so with a 16-pixel font rowHeight is 39 and itemCount is
     * 268/39 = 6. It creates no inputDialog and leaves score and the panel sizes as any earlier
     * initScreen set them.
     */
    public static void resetScreen(String gameId, String token, String serverURL) {
        serverAddress = serverURL;
        RankScreen.token = token;
        RankScreen.gameId = gameId;
        records = new Vector();
        page = 1;
        totalCount = 0;
        listTop = (itemHeight = GameCanvas.font.getHeight()) + 2;
        bottomBarHeight = itemHeight + 6;
        listHeight = 320 - listTop - bottomBarHeight;
        rowWidth = 240 - 2 * rowMargin;
        rowHeight = (itemHeight << 1) + 7;
        itemCount = (listHeight - 12) / rowHeight;
        connection = new ScoreClient();
        loadStep = 0;
        state = 0;
    }

	/**
	 * Called each frame; draws the current state and applies that frame's key bits, so actions
	 * such as release or switchState happen during painting.
	 */
	public static void paint(Graphics g) {
		// An error overrides every state; the box is three font lines tall and centred vertically,
		// with the message on its first line and a button on its third. Anchor 17 centres text
		// horizontally at its top edge.
		if (errorCode != 0) {
            g.setColor(1097185);
            g.fillRect(3, (320 - 3 * itemHeight) / 2, 234, 3 * itemHeight);
            g.setColor(496568);
            g.drawRect(3, (320 - 3 * itemHeight) / 2, 234, 3 * itemHeight);
            g.setColor(16777215);
            if (errorCode == 1) {
                g.drawString("网络故障", 120, (320 - 3 * itemHeight) / 2 + 3, 17);
            } else if (errorCode == 2) {
                g.drawString("数据错误", 120, (320 - 3 * itemHeight) / 2 + 3, 17);
            } else if (errorCode == 3) {
                g.drawString("UTF-8错误", 120, (320 - 3 * itemHeight) / 2 + 3, 17);
            }
            g.setColor(16765184);
            g.fillRect(120 - g.getFont().stringWidth("退出") / 2 - 1, (320 - 3 * itemHeight) / 2 + 2 * itemHeight, g.getFont().stringWidth("退出") + 2, itemHeight + 2);
            g.setColor(16746752);
            g.drawRect(120 - g.getFont().stringWidth("退出") / 2 - 1, (320 - 3 * itemHeight) / 2 + 2 * itemHeight, g.getFont().stringWidth("退出") + 2, itemHeight + 2);
            g.setColor(16777215);
            g.drawString("退出", 120 - g.getFont().stringWidth("退出") / 2 - 1, (320 - 3 * itemHeight) / 2 + 2 * itemHeight, 20);
            // Bit 32 is the only key handled while an error is shown.
            if ((GameCanvas.keysPressed & 32) != 0) {
                release();
            }
		} else {
			int start, end;
			switch (state) {
			case 0:
                paintBackgroundFrame(g, 7853799);
                g.setColor(12579066);
                g.fillRect(0, listTop, 240, listHeight);
                g.setColor(5751000);
                g.drawLine(0, listTop, 240, listTop);
                g.drawLine(0, 320 - bottomBarHeight, 240, 320 - bottomBarHeight);
                g.setColor(1097185);
                g.fillRect(3, 320 - bottomBarHeight + 1, g.getFont().stringWidth("上传") + 6, itemHeight + 2);
                g.setColor(496568);
                g.drawRect(3, 320 - bottomBarHeight + 1, g.getFont().stringWidth("上传") + 6, itemHeight + 2);
                g.setColor(1097185);
                g.fillRect(240 - g.getFont().stringWidth("返回") - 6 - 3, 320 - bottomBarHeight + 1, g.getFont().stringWidth("返回") + 6, itemHeight + 2);
                g.setColor(496568);
                g.drawRect(240 - g.getFont().stringWidth("返回") - 6 - 3, 320 - bottomBarHeight + 1, g.getFont().stringWidth("返回") + 6, itemHeight + 2);
                g.setColor(16777215);
                g.drawString("查询", 3, 320 - bottomBarHeight + 1, 20);
                g.drawString("返回", 240 - g.getFont().stringWidth("返回") - 6 - 3, 320 - bottomBarHeight + 1, 20);
                g.setColor(24183);
                g.drawString("积分榜", 120, 2, 17);
                // Only the slice for the current page is drawn; the row's y uses i % itemCount so
                // each page starts again at the top of the list.
                if (records.size() != 0) {
                    start = (page - 1) * itemCount;
                    if ((end = start + itemCount) > records.size()) {
                        end = records.size();
                    }
                    for (int i = start; i < end; i++) {
                        drawRankRow(g, (String[]) records.elementAt(i), listTop + 6 + i % itemCount * rowHeight);
                    }
                    g.setColor(1097185);
                    if (page > 1) {
                        drawArrow(g, 120, listTop + 1, 118, listTop + 1 + 4, 122, listTop + 1 + 4);
                    }
                    // The page total rounds totalCount up: 13 rows with itemCount 5 gives 2 + 1 =
                    // 3 pages. The down arrow shows while page differs from it.
                    int maxPage = totalCount / itemCount + (totalCount % itemCount == 0 ? 0 : 1);
                    if (page != maxPage) {
                        drawArrow(g, 120, listTop + listHeight - 1, 118, listTop + listHeight - 1 - 4, 122, listTop + listHeight - 1 - 4);
                    }
                } else {
                    g.setColor(16777215);
                    g.drawString("按左软键查询", 120, 160, 17);
                }
                // Bit 4096 requests rows and returns to state 0 after loading; bit 8192 leaves the
                // screen.
                if ((GameCanvas.keysPressed & 4096) != 0) {
                    switchState((byte) 0, (byte) 1);
                } else if ((GameCanvas.keysPressed & 8192) != 0) {
                    release();
                } else if ((GameCanvas.keysPressed & 256) != 0) {
                    int maxPage = totalCount / itemCount + (totalCount % itemCount == 0 ? 0 : 1);
                    if (page < maxPage) {
                        page++;
                        // the next page has not been downloaded yet
                        int loadedPages = records.size() / itemCount + (records.size() % itemCount == 0 ? 0 : 1);
                        // loadedPages rounds records.size() up the same way; with 10 rows held and
                        // itemCount 5 it is 2, so moving to page 3 starts a request and the
                        // loading overlay.
                        if (loadedPages < page) {
                            switchState((byte) 0, (byte) 1);
                        }
                    }
                } else if ((GameCanvas.keysPressed & 4) != 0 && page > 1) {
                    page--;
                }
				break;
			case 1:
                paintBackgroundFrame(g, 7853799);
                g.setColor(12579066);
                g.fillRect(0, listTop, 240, listHeight);
                g.setColor(5751000);
                g.drawLine(0, listTop, 240, listTop);
                g.drawLine(0, 320 - bottomBarHeight, 240, 320 - bottomBarHeight);
                g.setColor(16777215);
                g.fillRect(margin, panelTop, panelWidth, panelHeight);
                g.setColor(5751000);
                g.drawRect(margin, panelTop, panelWidth, panelHeight);
                g.setColor(16765184);
                g.fillRect(margin, panelTop, panelWidth, itemHeight + 4);
                g.setColor(16746752);
                g.drawRect(margin, panelTop, panelWidth, itemHeight + 4);
                // Positions inside the panel are recomputed each frame, each box placed below the
                // previous one: score box, then name box, then phone box.
                scoreBoxTop = panelTop + itemHeight + 4 + 4;
                g.setColor(1097185);
                g.fillRect(scoreBoxLeft, scoreBoxTop, scoreBoxWidth, scoreBoxHeight);
                g.setColor(496568);
                g.drawRect(scoreBoxLeft, scoreBoxTop, scoreBoxWidth, scoreBoxHeight);
                g.setColor(1097185);
                g.fillRect(3, 320 - bottomBarHeight + 1, g.getFont().stringWidth("上传") + 6, itemHeight + 2);
                g.setColor(496568);
                g.drawRect(3, 320 - bottomBarHeight + 1, g.getFont().stringWidth("上传") + 6, itemHeight + 2);
                nameBoxTop = scoreBoxTop + scoreBoxHeight + 2 + 2 + 2;
                g.setColor(15790320);
                g.fillRect(nameBoxLeft, nameBoxTop, nameBoxWidth, nameBoxHeight);
                g.setColor(10868963);
                g.drawRect(nameBoxLeft, nameBoxTop, nameBoxWidth, nameBoxHeight);
                g.setColor(12903917);
                g.drawLine(nameBoxLeft - 2, nameBoxTop + nameBoxHeight + 2 + 2, nameBoxLeft - 2 + nameBoxWidth + 4, nameBoxTop + nameBoxHeight + 2 + 2);
                g.setColor(1097185);
                g.fillRect(240 - g.getFont().stringWidth("返回") - 6 - 3, 320 - bottomBarHeight + 1, g.getFont().stringWidth("返回") + 6, itemHeight + 2);
                g.setColor(496568);
                g.drawRect(240 - g.getFont().stringWidth("返回") - 6 - 3, 320 - bottomBarHeight + 1, g.getFont().stringWidth("返回") + 6, itemHeight + 2);
                g.setColor(6250335);
                g.drawString("积分", 120, panelTop + 2, 17);
                // Clipping to each box keeps long text inside its frame; the clip is restored to
                // the full screen afterwards.
                g.setClip(scoreBoxLeft, scoreBoxTop, scoreBoxWidth, scoreBoxHeight);
                g.setColor(16777215);
                g.drawString(new StringBuffer().append(score).toString(), 120, scoreBoxTop + 2, 17);
                g.setColor(16, 180, 240);
                g.setClip(nameBoxLeft, nameBoxTop, nameBoxWidth, nameBoxHeight);
                if (playerName.trim().equals("")) {
                    g.drawString("按5键输入姓名", 120, nameBoxTop + 2, 17);
                } else {
                    g.drawString(playerName, 120, nameBoxTop + 2, 17);
                }
                g.setClip(0, 0, 240, 320);
                phoneBoxTop = nameBoxTop + nameBoxHeight + 3;
                g.setColor(15790320);
                g.fillRect(phoneBoxLeft, phoneBoxTop, phoneBoxWidth, phoneBoxHeight);
                g.setColor(10868963);
                g.drawRect(phoneBoxLeft, phoneBoxTop, phoneBoxWidth, phoneBoxHeight);
                g.setColor(16, 180, 240);
                g.setClip(phoneBoxLeft, phoneBoxTop, phoneBoxWidth, phoneBoxHeight);
                if (phoneNumber.trim().equals("")) {
                    g.drawString("按5键输入手机号", 120, phoneBoxTop + 2, 17);
                } else {
                    g.drawString(phoneNumber, 120, phoneBoxTop + 2, 17);
                }
                g.setClip(0, 0, 240, 320);
                // frameCounter wraps from 200 to 0; its parity flips the focus frame colour on
                // every frame, which makes it blink.
                frameCounter = frameCounter < 200 ? frameCounter + 1 : 0;
                if (frameCounter % 2 == 0) {
                    g.setColor(6013140);
                } else {
                    g.setColor(2726576);
                }
                if (nameFocused) {
                    g.drawRect(nameBoxLeft - 2, nameBoxTop - 2, nameBoxWidth + 4, nameBoxHeight + 4);
                } else {
                    g.drawRect(phoneBoxLeft - 2, phoneBoxTop - 2, phoneBoxWidth + 4, phoneBoxHeight + 4);
                }
                g.setColor(16777215);
                g.setClip(0, 0, 240, 320);
                g.drawString("上传", 3, 320 - bottomBarHeight + 1, 20);
                g.drawString("返回", 240 - g.getFont().stringWidth("返回") - 6 - 3, 320 - bottomBarHeight + 1, 20);
                // Bit 32 opens the dialog for the focused field. Bit 4096 submits only with a
                // non-blank name; otherwise it calls show(true) and stops this frame.
                if ((GameCanvas.keysPressed & 32) != 0) {
                    inputDialog.show(nameFocused);
                } else if ((GameCanvas.keysPressed & 4096) != 0) {
                    if (playerName.trim().equals("")) {
                        inputDialog.show(true);
                        break;
                    }
                    // The request runs with operation 0, and state 2 is shown once
                    // ScoreClient.status reaches 4.
                    switchState((byte) 2, (byte) 0);
                } else if ((GameCanvas.keysPressed & 8192) != 0) {
                    release();
                } else if ((GameCanvas.keysPressed & 256) != 0) {
                    nameFocused = false;
                } else if ((GameCanvas.keysPressed & 4) != 0) {
                    nameFocused = true;
                }
				break;
			case 2:
                paintRankNoPaging(g);
				break;
			case 3:
                paintRankPaged(g);
				break;
			case 4:
                g.setColor(1097185);
                g.fillRect(3, (320 - 3 * itemHeight) / 2, 234, 3 * itemHeight);
                g.setColor(496568);
                g.drawRect(3, (320 - 3 * itemHeight) / 2, 234, 3 * itemHeight);
                g.setColor(16777215);
                // Every fifth frame the text is reset to a phrase chosen by ScoreClient.status;
                // between resets one dot is appended per frame, so at most four dots are added
                // before the next reset.
                frameCounter = frameCounter < 200 ? frameCounter + 1 : 0;
                if (frameCounter % 5 == 0) {
                    String msg = "正在链接网络.";
                    if (ScoreClient.status == 1) {
                        msg = "链接中.";
                    } else if (ScoreClient.status == 2) {
                        msg = "数据下载.";
                    } else if (ScoreClient.status == 3) {
                        msg = "数据处理中.";
                    }
                    loadingText = msg;
                } else {
                    loadingText = new StringBuffer(String.valueOf(loadingText)).append(".").toString();
                }
                g.drawString(loadingText, 120, 160, 17);
                // Status 4 returns to the state saved by switchState; no key is read while
                // loading.
                if (ScoreClient.status == 4) {
                    state = savedState;
                }
				break;
			}
		}
	}

    /**
     * Outlines a 4-pixel-wide triangle at the screen's horizontal centre; whether the apex y is
     * above or below the base y decides whether it points up or down.
     */
    private static void drawArrow(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.drawLine(120, y1, 118, y2);
        g.drawLine(118, y2, 122, y3);
        g.drawLine(122, y3, 120, y1);
    }

    /**
     * Resets the clip to the whole screen and fills it, so each state starts from a cleared frame.
     */
    private static void paintBackgroundFrame(Graphics g, int color) {
        g.setClip(0, 0, 240, 320);
        g.setColor(7853799);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Draws each element of records, positioned by i % itemCount, without paging or arrows; bit
     * 8192 is the only key handled.
     */
    private static void paintRankNoPaging(Graphics g) {
        paintBackgroundFrame(g, 7853799);
        g.setColor(12579066);
        g.fillRect(0, listTop, 240, listHeight);
        g.setColor(5751000);
        g.drawLine(0, listTop, 240, listTop);
        g.drawLine(0, 320 - bottomBarHeight, 240, 320 - bottomBarHeight);
        g.setColor(1097185);
        g.fillRect(240 - g.getFont().stringWidth("返回") - 6 - 3, 320 - bottomBarHeight + 1, g.getFont().stringWidth("返回") + 6, itemHeight + 2);
        g.setColor(496568);
        g.drawRect(240 - g.getFont().stringWidth("返回") - 6 - 3, 320 - bottomBarHeight + 1, g.getFont().stringWidth("返回") + 6, itemHeight + 2);
        g.setColor(16777215);
        g.drawString("返回", 240 - g.getFont().stringWidth("返回") - 6 - 3, 320 - bottomBarHeight + 1, 20);
        g.setColor(24183);
        g.drawString("积分榜", 120, 2, 17);
        for (int i = 0; i < records.size(); i++) {
            drawRankRow(g, (String[]) records.elementAt(i), listTop + 6 + i % itemCount * rowHeight);
        }
        if ((GameCanvas.keysPressed & 8192) != 0) {
            release();
        }
    }

    /**
     * Pages through the rows already held and never starts a request; unlike state 0, its page
     * total comes from records.size(). With 7 rows and itemCount 5 there are 2 pages.
     */
    private static void paintRankPaged(Graphics g) {
        int end;
        int start;
        paintBackgroundFrame(g, 7853799);
        g.setColor(12579066);
        g.fillRect(0, listTop, 240, listHeight);
        g.setColor(5751000);
        g.drawLine(0, listTop, 240, listTop);
        g.drawLine(0, 320 - bottomBarHeight, 240, 320 - bottomBarHeight);
        g.setColor(1097185);
        g.fillRect(240 - g.getFont().stringWidth("返回") - 6 - 3, 320 - bottomBarHeight + 1, g.getFont().stringWidth("返回") + 6, itemHeight + 2);
        g.setColor(496568);
        g.drawRect(240 - g.getFont().stringWidth("返回") - 6 - 3, 320 - bottomBarHeight + 1, g.getFont().stringWidth("返回") + 6, itemHeight + 2);
        g.setColor(16777215);
        g.drawString("返回", 240 - g.getFont().stringWidth("返回") - 6 - 3, 320 - bottomBarHeight + 1, 20);
        g.setColor(24183);
        g.drawString("积分榜", 120, 2, 17);
        if (records.size() != 0) {
            start = (page - 1) * itemCount;
            if ((end = start + itemCount) > records.size()) {
                end = records.size();
            }
            for (int i = start; i < end; i++) {
                drawRankRow(g, (String[]) records.elementAt(i), listTop + 6 + i % itemCount * rowHeight);
            }
            g.setColor(1097185);
            if (page > 1) {
                drawArrow(g, 120, listTop + 1, 118, listTop + 1 + 4, 122, listTop + 1 + 4);
            }
            int maxPage = records.size() / itemCount;
            if (records.size() % itemCount != 0) {
                maxPage++;
            }
            if (page != maxPage) {
                drawArrow(g, 120, listTop + listHeight - 1, 118, listTop + listHeight - 1 - 4, 122, listTop + listHeight - 1 - 4);
            }
        } else {
            g.setColor(16777215);
            g.drawString("暂无记录", 120, 160, 17);
        }
        if ((GameCanvas.keysPressed & 256) != 0) {
            int maxPage2 = records.size() / itemCount;
            if (records.size() % itemCount != 0) {
                maxPage2++;
            }
            if (page < maxPage2) {
                page++;
            }
        } else if ((GameCanvas.keysPressed & 4) != 0) {
            if (page > 1) {
                page--;
            }
        } else if ((GameCanvas.keysPressed & 4096) == 0 && (GameCanvas.keysPressed & 8192) != 0) {
            release();
        }
    }

    // operation -1 switches directly; otherwise the request runs and the loading screen returns to nextState
    private static void switchState(byte nextState, byte operation) {
        if (operation == -1) {
            state = nextState;
            return;
        }
        // Loading sets state 4 and resets ScoreClient.status to 0 before prepareRequest, so a
        // status of 4 left from an earlier request does not end the overlay at once.
        state = 4;
        savedState = nextState;
        ScoreClient.status = 0;
        connection.prepareRequest(operation);
    }

	/**
	 * Clears the connection's running flag, drops the records and dialog, clears errorCode and
	 * then starts GameCanvas's fade-out. paint reads records in every list state, so it needs
	 * initScreen or resetScreen to run again before this screen is painted.
	 */
	private static void release() {
		if (connection != null) {
			connection.running = false;
		}
		connection = null;
		errorCode = 0;
		records.removeAllElements();
		records = null;
		inputDialog = null;
		GameCanvas.startFadeOut();
	}

    /**
     * Draws one two-line row: the first line holds row[0] in a badge sized to its text, followed
     * by row[1]; the second line holds row[2], centred. Frames are drawn before the length check,
     * so an array with fewer than three entries gets no text.
     */
    private static void drawRankRow(Graphics g, String[] row, int y) {
        g.setColor(16777215);
        g.fillRect(rowMargin, y, rowWidth, rowHeight);
        g.setColor(5751000);
        g.drawRect(rowMargin, y, rowWidth, rowHeight);
        g.setColor(16765184);
        g.fillRect(rowMargin + 2, y + 1, g.getFont().stringWidth(row[0]) + 2, itemHeight + 2);
        g.setColor(16746752);
        g.drawRect(rowMargin + 2, y + 1, g.getFont().stringWidth(row[0]) + 2, itemHeight + 2);
        g.setColor(1097185);
        g.fillRect(rowMargin + 2, y + itemHeight + 4, 240 - 2 * rowMargin - 4, itemHeight + 2);
        g.setColor(496568);
        g.drawRect(rowMargin + 2, y + itemHeight + 4, 240 - 2 * rowMargin - 4, itemHeight + 2);
        if (row == null || row.length < 3) {
            return;
        }
        g.setColor(16777215);
        g.drawString(row[0], rowMargin + 2, y + 2, 20);
        int pointStartX = rowMargin + 2 + g.getFont().stringWidth(row[0]) + 2;
        g.setColor(364199);
        // The clip starts just right of the badge so that row[1] cannot draw over it; row[1] is
        // centred at 120, shifted right by the badge's text width.
        g.setClip(pointStartX, y + 1, 240 - rowMargin - pointStartX, itemHeight + 2);
        g.drawString(row[1], 120 + g.getFont().stringWidth(row[0]) + 1, y + 1, 17);
        g.setColor(16777215);
        g.setClip(rowMargin + 2, y + itemHeight + 4, 240 - 2 * rowMargin - 4, itemHeight + 2);
        g.drawString(row[2], 120, y + itemHeight + 4 + 1, 17);
        g.setClip(0, 0, 240, 320);
    }
}
