/*
 * Draws a lobby of game tables as pages of three-by-three desks next to a vertical scroll bar, and
 * turns pointer, key and command input into calls on the RoomController. Table and seat data live
 * in the controller. The canvas keeps only paging state (scrollOffset, firstDesk), popup-menu
 * state and precomputed layout rectangles, and the seat rectangles are relative to each desk's
 * origin. A press goes first to an open popup menu, then to the scroll bar, then to the desks, and
 * the first handler that claims it consumes it. Scrolling moves the thumb and derives the first
 * visible desk from the offset. resetPaging computes the step sizes from the table count at the
 * time it is called.
 */
package room;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui.AppUtil;
import app.ui.PairListener;
import app.ui.Rect;

/**
 * Serves both as listener for its own screen commands and as the PairListener for the exit prompt
 * it opens.
 */
public class TableCanvas extends Canvas implements CommandListener, PairListener {

    private GLWorld world = null;
    private RoomController controller = null;

    private Image background = null;
    private Image deskImage = null;

    /**
     * Index 0 is drawn in seat 0 and index 1 in seat 1. An even or odd gender value picks between
     * the boy and girl arrays.
     */
    private Image boyImages[];

    private Image girlImages[];
    private Image readyImage;
    private Image playImage;
    private Image startImage;
    private Image standUpImage;
    private Image watchImage;
    private Image waitImage;

    private Image upImage;
    private Image upPressedImage;
    private Image downImage;
    private Image downPressedImage;
    private Image scrollBarImage;
    private Image mobileImage;

    /**
     * Scroll bar geometry is in pixels. scrollOffset runs from 0 to scrollRange and is the thumb's
     * distance below the top of the track.
     */
    int scrollWidth;
    int scrollHeight;
    int scrollRange;
    int scrollOffset;
    int prevScrollOffset;
    /**
     * scrollStep is the offset for one desk row and pageStep the offset for one page of nine
     * desks. resetPaging sets both.
     */
    int scrollStep;
    int pageStep;
    Rect panelRect;
    Rect upButtonRect;
    Rect downButtonRect;
    Rect trackRect;
    Rect thumbRect;
    /**
     * The pressed flags make drawScrollBar draw the alternate arrow images.
     */
    boolean upPressed = false;
    boolean downPressed = false;
    /**
     * A press on the thumb sets this and a release clears it. While it is set, drags scroll.
     */
    boolean thumbDragged = false;
    /**
     * When set, the local player's seat shows the start image, and a press on its ready area sends
     * ready. resetPaging clears it.
     */
    boolean ready = false;
    /**
     * Layout in the constructor divides by rows, while scrollBy multiplies by columns.
     * seatsPerPage must equal columns times rows for slots and paging to agree.
     */
    int columns = 3;
    int rows = 3;
    int seatsPerPage = 9;
    /**
     * firstDesk is the table index shown in the top-left slot. renderedFirstDesk holds the last
     * value that caused a full table repaint.
     */
    int firstDesk;
    int renderedFirstDesk;
    Rect tableRect;
    Rect playRect;
    /**
     * deskRects are in canvas coordinates, one per slot. The player, chair, seat and ready
     * rectangles are relative to a desk's origin and are indexed by seat 0 or 1.
     */
    Rect[] deskRects;
    Rect[] playerRects;
    Rect[] chairRects;
    Rect[] seatRects;
    Rect[] readyRects;
    /**
     * 0 means no popup. 1 shows a three-row menu with a watch option, and 2 shows two rows.
     */
    public int menuMode = 0;
    private PlayerRecord selectedPlayer;
    private Rect menuRect;
    /**
     * Row being flashed after a press: 1 to 3 are the menu rows from the top, and 0 means none.
     */
    private int menuHighlight = 0;
    Rect emptyRect;
    String text;

    private String helpText = null;
    Command exitCommand;
    Command settingsCommand;
    Command helpCommand;
    Command changeRoomCommand;
    Command myInfoCommand;
    /**
     * Id passed to showPrompt and matched in onChange to recognise the exit prompt.
     */
    private static int exitDialogId = 10;

    /**
     * controller.tables must already be set, because resetPaging reads its length. Layout also
     * depends on getWidth() at construction time.
     */
    public TableCanvas(GLWorld world, RoomController controller) {
        this.world = world;
        this.controller = controller;

        // All images share one try block, so a failure leaves that image and every later one null,
        // and only a message is shown.
        try {
            boyImages = new Image[2];
            girlImages = new Image[2];

            background = Image.createImage("/roombj.png");
            deskImage = Image.createImage("/tc.png");
            boyImages[0] = Image.createImage("/boy_4.png");
            girlImages[0] = Image.createImage("/girl_4.png");
            boyImages[1] = Image.createImage("/boy_2.png");
            girlImages[1] = Image.createImage("/girl_2.png");
            readyImage = Image.createImage("/ready.png");
            playImage = Image.createImage("/play.png");
            startImage = Image.createImage("/start.png");
            standUpImage = Image.createImage("/standup.png");
            watchImage = Image.createImage("/watch.png");
            waitImage = Image.createImage("/wait.png");

            upImage = Image.createImage("/up.png");
            upPressedImage = Image.createImage("/up2.png");
            downImage = Image.createImage("/down.png");
            downPressedImage = Image.createImage("/down2.png");
            scrollBarImage = Image.createImage("/scrolbar.png");
            mobileImage = Image.createImage("/mobile.png");
        } catch (Exception ex) {
            System.out.println("cannot load image");
            AppUtil.showMessage("load room image err");
        }

        scrollWidth = 18;
        scrollHeight = 236;

        // The panel hugs the right edge. With these sizes the track starts at y 19 and is 222 - 4
        // - 15 - 1 = 202 pixels tall, so the 26-pixel thumb gives scrollRange 202 - 26 + 1 = 177.
        panelRect = new Rect(getWidth() - scrollWidth, 4,
                scrollWidth, scrollHeight);
        upButtonRect = new Rect(panelRect.x, panelRect.y, 18, 15);
        downButtonRect = new Rect(panelRect.x, panelRect.y
                + panelRect.height - scrollWidth, 18, 15);
        trackRect = new Rect(panelRect.x, upButtonRect.y
                + upButtonRect.height, scrollWidth, downButtonRect.y
                - upButtonRect.y - upButtonRect.height - 1);
        thumbRect = new Rect(trackRect.x, trackRect.y, 18, 26);
        scrollRange = trackRect.height - thumbRect.height + 1;

        // trackRect and thumbRect must exist before this call, because it moves the thumb to the
        // top of the track.
        resetPaging();

        // The table area covers everything left of the panel, stopping one pixel short of it, and
        // is as tall as the panel.
        tableRect = new Rect(0, 0, panelRect.x - 1, panelRect.height);
        playRect = new Rect(26, 38, 22, 11);

        // Each slot gets a third of the table area. Slot i sits in column i % 3 and row i / 3,
        // inset 5 pixels on the left. For example, on a 240-pixel-wide canvas the table area is
        // 221 wide, w is 73 and h is 78, so slot 4 is at (78, 78) with size 68 by 78.
        int w = tableRect.width / 3;
        int h = tableRect.height / 3;
        deskRects = new Rect[seatsPerPage];

        for (int i = 0; i < seatsPerPage; i++) {
            deskRects[i] = new Rect(5 + (i % columns) * w,
                    (i / rows) * h, w - 5, h);
        }

        // Seat 0 is the lower-left position within a desk and seat 1 the upper-right one.
        playerRects = new Rect[2];
        playerRects[0] = new Rect(2, 34, 25, 33);
        playerRects[1] = new Rect(41, 2, 26, 38);

        // chairRects are the press targets for an empty seat and seatRects for an occupied one.
        // readyRects are where the own-seat button images are drawn and pressed.
        chairRects = new Rect[2];
        chairRects[0] = new Rect(2, 52, 25, 22);
        chairRects[1] = new Rect(42, 18, 25, 23);

        seatRects = new Rect[2];
        seatRects[0] = new Rect(2, 34, 25, 35);
        seatRects[1] = new Rect(41, 2, 25, 38);

        readyRects = new Rect[2];
        readyRects[0] = new Rect(2, 49, 25, 15);
        readyRects[1] = new Rect(41, 17, 25, 15);
        emptyRect = new Rect(0, 0, 0, 0);
        text = new String();

        // showPlayerMenu sets the height according to the menu mode before the menu is drawn.
        menuRect = new Rect(0, 0);
        menuRect.x = 46;
        menuRect.y = 52;
        menuRect.width = 148;

        addCommand(exitCommand = new Command(" 退出", Command.SCREEN, 1));
        addCommand(changeRoomCommand = new Command("换房间", Command.SCREEN, 1));
        addCommand(helpCommand = new Command("帮助", Command.SCREEN, 1));
        addCommand(settingsCommand = new Command("设置", Command.SCREEN, 1));
        addCommand(myInfoCommand = new Command("我的信息", Command.SCREEN, 1));

        setCommandListener(this);
    }

    /**
     * Returns to the first page and recomputes the scroll steps from the current table count. It
     * queues no repaint by itself.
     */
    public void resetPaging() {
        ready = false;
        scrollOffset = 0;
        prevScrollOffset = 0;
        thumbRect.setPosition(trackRect.x, trackRect.y);
        firstDesk = 0;
        renderedFirstDesk = 0;

        // A list that fits on one page gets steps one past the whole range, so any scroll jumps
        // straight to an end and the first desk stays 0. Otherwise the divisor is the number of
        // rows (or pages) beyond the first page, rounded up. The divisor is never zero: an exact
        // multiple of 3 above 9 is at least 12, and an exact multiple of 9 above 9 is at least 18.
        // For example, 30 tables with scrollRange 177 give scrollStep 177 / 7 = 25 and pageStep
        // 177 / 3 = 59.
        if (controller.tables.length <= seatsPerPage) {
            scrollStep = scrollRange + 1;
            pageStep = scrollRange;
        } else {
            if (controller.tables.length % columns > 0) {
                scrollStep = scrollRange
                        / ((controller.tables.length - seatsPerPage)
                            / columns + 1);
            } else {
                scrollStep = scrollRange
                        / ((controller.tables.length - seatsPerPage)
                            / columns);
            }

            if (controller.tables.length % seatsPerPage > 0) {
                pageStep = scrollRange
                        / ((controller.tables.length - seatsPerPage)
                            / seatsPerPage + 1);
            } else {
                pageStep = scrollRange
                        / ((controller.tables.length - seatsPerPage)
                            / seatsPerPage);
            }
        }
    }

    /**
     * The popup is drawn last so it covers the desks beneath it.
     */
    protected void paint(Graphics g) {
        drawBackground(g);
        drawScrollBar(g);
        drawDesks(g);
        drawMenu(g);
    }

    private void repaintRect(Rect r) {
        repaint(r.x, r.y, r.width, r.height);
    }

    /**
     * Repaints the bottom 23-pixel strip of the table area, after a garbage-collection hint.
     */
    public void repaintStatusBar() {
        System.gc();
        repaint(0, tableRect.height - 23, tableRect.width, 23);
    }

    public void onRefresh() {
    }

    /**
     * Maps an absolute table index to its slot on the current page, and ignores tables off the
     * page or a hidden canvas. For example, with firstDesk 6, table 8 repaints slot 2.
     */
    public void repaintDesk(int index) {
        if (!isShown()) {
            return;
        }

        if (index < firstDesk || index >= firstDesk + seatsPerPage) {
            return;
        }

        repaintRect(deskRects[index - firstDesk]);
    }

    public void repaintDeskAndLog(int index) {
        if (!isShown()) {
            return;
        }

        repaintDesk(index);
        System.out.println("todo:repaintTblSelf");
    }

    /**
     * Repaints the seat given by the record's own table and seat indices.
     */
    public void onPlayerChanged(PlayerRecord p) {
        repaintSeat(p.tableIndex, p.seatIndex);
    }

    /**
     * playerRects are desk-relative, so the desk's canvas origin is added to get the repaint area.
     */
    public void repaintSeat(int index, int seat) {
        if (!isShown()) {
            return;
        }

        if (index < firstDesk || index >= firstDesk + seatsPerPage) {
            return;
        }

        repaint(playerRects[seat].x + deskRects[index - firstDesk].x,
                playerRects[seat].y + deskRects[index - firstDesk].y,
                playerRects[seat].width, playerRects[seat].height);
    }

    /**
     * Repaints only a 12 by 14 area at the top-left of the player rectangle.
     */
    public void repaintSeatIcon(int index, int seat) {
        if (!isShown()) {
            return;
        }

        if (index < firstDesk || index >= firstDesk + seatsPerPage) {
            return;
        }

        repaint(playerRects[seat].x + deskRects[index - firstDesk].x,
                playerRects[seat].y + deskRects[index - firstDesk].y, 12, 14);
    }

    /**
     * Tiles the background image in 32-pixel steps over a fixed 240 by 270 area, whatever the
     * canvas size.
     */
    private void drawBackground(Graphics g) {
        int x, y;

        y = 0;

        for (int j = 0; y < 270; y += 32, j++) {
            x = 0;
            int k = 0;

            for (;
                    x < 240; x += 32, k++)
                g.drawImage(background, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Stops at the end of the page or at the end of the table list, so the last page may hold
     * fewer than nine desks.
     */
    private void drawDesks(Graphics g) {
        for (int index = firstDesk; index < firstDesk + seatsPerPage
                && index != controller.tables.length; index++) {
            drawDesk(g, index);
        }
    }

    /**
     * Translates the origin to the desk so every seat rectangle can be used as it is. The matching
     * translate back at the end must stay, or later desks and the menu would be drawn offset.
     */
    private void drawDesk(Graphics g, int index) {
        int ind = (index - firstDesk);
        g.translate(deskRects[ind].x, deskRects[ind].y);

        g.drawImage(deskImage, 2, 24, Graphics.LEFT | Graphics.TOP);
        g.setColor(g.getGrayScale());

        // Table numbers are shown one-based at the desk's lower-right.
        g.drawString(Integer.toString(index + 1), 67, 82,
                Graphics.BOTTOM | Graphics.RIGHT);

        // Seats are drawn from 1 down to 0, and an empty seat draws nothing.
        for (int j = 1; j >= 0; j--) {

            if (controller.tables[index].seats[j] == null) {
                continue;
            }

            // A seat with role 66 shows only the wait image and skips every other overlay.
            if (controller.tables[index].seats[j].role == 66) {
                g.drawImage(waitImage, playerRects[j].x + 5,
                        playerRects[j].y + 9, Graphics.LEFT | Graphics.TOP);
            } else {
                if (controller.tables[index].seats[j].gender % 2 == 0) {
                    g.drawImage(boyImages[j], playerRects[j].x, playerRects[j].y,
                            Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawImage(girlImages[j], playerRects[j].x, playerRects[j].y,
                            Graphics.LEFT | Graphics.TOP);

                }

                // clientType 11 adds the mobile badge at the player's top-right.
                if (controller.tables[index].seats[j].clientType == 11) {
                    g.drawImage(mobileImage, playerRects[j].x + 17,
                            playerRects[j].y, Graphics.LEFT | Graphics.TOP);
                }

                // Button images appear only on the local player's own seat. Role 3 shows the watch
                // image. Otherwise nothing shows while an action is pending, the start image shows
                // when ready is set, and the stand-up image shows unless the role is 2.
                if (index == controller.myPlayer.tableIndex
                        && j == controller.myPlayer.seatIndex) {
                    if (controller.myPlayer.role == 3) {
                        g.drawImage(watchImage, readyRects[j].x + 4, readyRects[j].y,
                                Graphics.LEFT | Graphics.TOP);
                    } else if (!controller.actionPending) {
                        if (ready) {
                            g.drawImage(startImage, readyRects[j].x,
                                    readyRects[j].y,
                                    Graphics.LEFT | Graphics.TOP);
                        } else if (controller.myPlayer.role
                                != 2) {
                            g.drawImage(standUpImage, readyRects[j].x, readyRects[j].y,
                                    Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }

                // A player's ready flag overlays the ready image, unless that player's role is 2.
                if (controller.tables[index].seats[j].ready
                        && controller.tables[index].seats[j].role
                        != 2) {
                    g.drawImage(readyImage, playerRects[j].x, playerRects[j].y,
                            Graphics.LEFT | Graphics.TOP);
                }

                // The wait image goes over a seat in two cases. One is while the local action is
                // pending on a full table at the local seat index. The other is the seat stored in
                // pendingPlayer with role 65, which handleMenuClick sets when it sends a watch
                // request.
                if ((controller.actionPending
                                && controller.tables[index].full
                                && controller.myPlayer.seatIndex
                                == j)
                        || (controller.pendingPlayer.role
                        == 65
                        && controller.pendingPlayer.seatIndex
                        == j
                        && controller.pendingPlayer.tableIndex
                        == index)) {
                    g.drawImage(waitImage, playerRects[j].x + 5,
                            playerRects[j].y + 6, Graphics.LEFT | Graphics.TOP);
                }
            }
        }

        // Table state 2 adds the play image, and a full table gets an outline rectangle.
        if (controller.tables[index].state == 2) {
            g.drawImage(playImage, playRect.x, playRect.y,
                    Graphics.LEFT | Graphics.TOP);
        }

        if (controller.tables[index].full) {
            g.drawRect(0, 1, deskRects[ind].width - 1, deskRects[ind].height - 3);
        }

        g.translate(-deskRects[ind].x, -deskRects[ind].y);
    }

    /**
     * Draws the track as a two-pixel line down its middle, then each arrow button in its pressed
     * or normal image, then the thumb at its current position.
     */
    private void drawScrollBar(Graphics g) {
        g.setColor(44, 93, 105);
        g.drawLine(trackRect.x + scrollWidth / 2, trackRect.y,
                trackRect.x + scrollWidth / 2, trackRect.y + trackRect.height);
        g.drawLine(trackRect.x + scrollWidth / 2 - 1, trackRect.y,
                trackRect.x + scrollWidth / 2 - 1, trackRect.y + trackRect.height);

        if (upPressed) {
            g.drawImage(upPressedImage, upButtonRect.x, upButtonRect.y,
                    Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(upImage, upButtonRect.x, upButtonRect.y,
                    Graphics.LEFT | Graphics.TOP);
        }

        if (downPressed) {
            g.drawImage(downPressedImage, downButtonRect.x, downButtonRect.y,
                    Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(downImage, downButtonRect.x, downButtonRect.y,
                    Graphics.LEFT | Graphics.TOP);
        }

        g.drawImage(scrollBarImage, thumbRect.x, thumbRect.y,
                Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Three text lines for the selected player come first, then 24-pixel rows at offsets 74, 98
     * and 122. A highlighted row is filled black with white text. Mode 1 shows details, watch and
     * back, and mode 2 shows details and back.
     */
    private void drawMenu(Graphics g) {
        if (menuMode == 0) {
            return;
        }

        g.translate(menuRect.x, menuRect.y);
        g.setColor(16777215);
        g.fillRect(0, 0, menuRect.width, menuRect.height - 1);
        g.setColor(0);
        g.drawRect(0, 0, menuRect.width - 1, menuRect.height - 2);
        g.drawString(selectedPlayer.getUserName(), 2, 2,
                Graphics.LEFT | Graphics.TOP);
        g.drawString(selectedPlayer.nickName, 2, 26,
                Graphics.LEFT | Graphics.TOP);
        g.drawString("分数:" + selectedPlayer.score, 2, 50,
                Graphics.LEFT | Graphics.TOP);
        g.drawRect(0, 74, menuRect.width - 1, 24);

        if (menuHighlight == 1) {
            g.fillRect(0, 74, menuRect.width, 24);
            g.setColor(16777215);
            g.drawString("查看详细信息", 2, 74,
                    Graphics.LEFT | Graphics.TOP);
            g.setColor(0);
        } else {
            g.drawString("查看详细信息", 2, 74,
                    Graphics.LEFT | Graphics.TOP);
        }

        if (menuMode == 1) {
            g.drawRect(0, 98, menuRect.width - 1, 24);

            if (menuHighlight == 2) {
                g.fillRect(0, 98, menuRect.width, 24);
                g.setColor(16777215);
                g.drawString("旁观游戏", 2, 98, Graphics.LEFT | Graphics.TOP);
                g.setColor(0);
            } else {
                g.drawString("旁观游戏", 2, 98, Graphics.LEFT | Graphics.TOP);
            }

            g.drawRect(0, 122, menuRect.width - 1, 24);

            if (menuHighlight == 3) {
                g.fillRect(0, 122, menuRect.width, 24);
                g.setColor(16777215);
                g.drawString("返回", 2, 122, Graphics.LEFT | Graphics.TOP);
                g.setColor(0);
            } else {
                g.drawString("返回", 2, 122, Graphics.LEFT | Graphics.TOP);
            }
        } else {
            g.drawRect(0, 98, menuRect.width - 1, 24);

            if (menuHighlight == 2) {
                g.fillRect(0, 98, menuRect.width, 24);
                g.setColor(16777215);
                g.drawString("返回", 2, 98, Graphics.LEFT | Graphics.TOP);
                g.setColor(0);
            } else {
                g.drawString("返回", 2, 98, Graphics.LEFT | Graphics.TOP);
            }
        }

        g.translate(-menuRect.x, -menuRect.y);
    }

    /**
     * Returns false only when no menu is open. Otherwise it consumes every press, and a press
     * outside the menu just closes it.
     */
    private boolean handleMenuClick(int x, int y) {
        if (menuMode == 0) {
            return false;
        }

        AppUtil.playAlertSound();

        if (!menuRect.contains(x, y)) {
            menuMode = 0;
            menuHighlight = 0;
            repaintRect(menuRect);

            return true;
        }

        // Each row flashes before its action: the highlight is set, that row is repainted and
        // serviceRepaints forces the paint, then the highlight is cleared.
        if (y >= menuRect.y + 74 && y < menuRect.y + 98) {
            menuHighlight = 1;
            repaint(menuRect.x, menuRect.y + 74, menuRect.width, 24);
            serviceRepaints();
            menuHighlight = 0;
            menuMode = 0;
            AppUtil.showUserInfoOnly(selectedPlayer, false);

            return true;
        }

        // In mode 2 this row is back and only closes the menu. In mode 1 it is the watch option.
        if (y >= menuRect.y + 98 && y < menuRect.y + 122) {
            menuHighlight = 2;
            repaint(menuRect.x, menuRect.y + 98, menuRect.width, 24);
            serviceRepaints();
            menuHighlight = 0;

            if (menuMode != 1) {
                menuMode = 0;
                repaintRect(menuRect);

                return true;
            }

            menuMode = 0;

            // Watching goes ahead only for a role-2 player, and a true hasReadyPlayer for that
            // table shows a message instead. Otherwise pendingPlayer takes role 65 and the target
            // seat, so drawDesk shows the wait image there, and then the seat move with code 3 is
            // sent.
            if (selectedPlayer.role == 2) {
                if (controller.hasReadyPlayer(selectedPlayer.tableIndex)) {
                    AppUtil.showMessage("这桌有人设了密码您不能旁观.");
                    return true;
                }

                controller.pendingPlayer.role = 65;
                controller.pendingPlayer.tableIndex = selectedPlayer.tableIndex;
                controller.pendingPlayer.seatIndex = selectedPlayer.seatIndex;
                repaintRect(menuRect);
                onPlayerChanged(selectedPlayer);
                controller.sendSeatMove((short) 3,
                        selectedPlayer.tableIndex,
                        selectedPlayer.seatIndex);

                return true;
            }
        }

        // The third row exists only in mode 1, and a press on it closes the menu.
        if (y >= menuRect.y + 122) {
            menuHighlight = 3;
            repaint(menuRect.x, menuRect.y + 122, menuRect.width, 24);
            serviceRepaints();
            menuHighlight = 0;
            menuMode = 0;
            repaintRect(menuRect);

            return true;
        }

        // Reached by a press inside the menu but on no row, or on the watch row for a player whose
        // role is not 2. Both cases just close the menu.
        menuMode = 0;
        repaintRect(menuRect);

        return true;
    }

    /**
     * Claims any press in the panel column down to y 236, even when nothing is hit. Arrow buttons
     * move one row, track presses above or below the thumb move one page, and a press on the thumb
     * starts a drag.
     */
    private boolean handleScrollPress(int x, int y, boolean dragging) {
        if (x < panelRect.x) {
            return false;
        }

        if (y > panelRect.height) {
            return false;
        }

        AppUtil.playAlertSound();

        if (upButtonRect.contains(x, y)) {
            // The pressed flag is set and cleared around the scroll, and each change queues a
            // repaint of the button.
            upPressed = true;
            repaintRect(upButtonRect);
            scrollBy(-scrollStep);
            upPressed = false;
            repaintRect(upButtonRect);

            return true;
        }

        if (downButtonRect.contains(x, y)) {
            downPressed = true;
            repaintRect(downButtonRect);
            scrollBy(scrollStep);
            downPressed = false;
            repaintRect(downButtonRect);

            return true;
        }

        if (y < thumbRect.y) {
            scrollBy(-pageStep);
        } else if (y > thumbRect.y + thumbRect.height) {
            scrollBy(pageStep);
        } else if (thumbRect.contains(x, y)) {
            thumbDragged = true;
        }

        return true;
    }

    /**
     * Presses are consumed without effect while an action is pending, while pendingPlayer holds
     * both a table and a seat, or when the local role is 3 or 2. An empty seat is tested against
     * its chair rectangle and an occupied one against its seat rectangle, both in desk-relative
     * coordinates.
     */
    private boolean handleDeskPress(int x, int y) {
        if (!tableRect.contains(x, y)) {
            return false;
        }

        if (controller.actionPending
                || (controller.pendingPlayer.seatIndex >= 0
                    && controller.pendingPlayer.tableIndex >= 0)) {
            return true;
        }

        if (controller.myPlayer.role == 3
                || controller.myPlayer.role == 2) {
            return true;
        }

        int tableIndex = -1;

        // Finds the slot under the press. A press in a gap between slots is consumed with no
        // effect.
        for (int i = 0; i < seatsPerPage; i++) {
            if (deskRects[i].contains(x, y)) {
                tableIndex = i;
                break;
            }
        }

        if (tableIndex == -1) {
            return true;
        }

        int absoluteTable = tableIndex + firstDesk;
        // A slot past the last table on the last page holds no desk.
        if (absoluteTable >= controller.tables.length) {
            return true;
        }

        for (byte j = 0; j < 2; j++) {
            if (controller.tables[absoluteTable].seats[j] == null) {
                int x1 = x - deskRects[tableIndex].x;
                int y1 = y - deskRects[tableIndex].y;

                if (chairRects[j].contains(x1, y1)) {
                    // When AppUtil.ready is set, a press on an empty chair calls askRegister
                    // instead of taking the seat.
                    if (AppUtil.ready) {
                        controller.askRegister();
                    } else {
                        AppUtil.playAlertSound();
                        System.out.println("select chair(" + absoluteTable + "," + j
                                + ")");

                        if (controller.myPlayer.role != 2
                                && controller.myPlayer.role != 3) {
                            // If hasReadyPlayer is true for the table, a message is shown instead.
                            // Otherwise takeSeat receives the absolute table index and the seat.
                            if (controller.hasReadyPlayer(absoluteTable)) {
                                AppUtil.showMessage("这桌有人设了密码您不能坐下.");
                            } else {
                                controller.takeSeat(absoluteTable, j);
                            }

                        }
                    }

                    return true;
                }

                x = x1 + deskRects[tableIndex].x;
                y = y1 + deskRects[tableIndex].y;

                continue;
            }

            int x1 = x - deskRects[tableIndex].x;
            int y1 = y - deskRects[tableIndex].y;

            if (seatRects[j].contains(x1, y1)) {
                AppUtil.playAlertSound();
                System.out.println("select player(" + absoluteTable + "," + j + ")"
                        + controller.tables[absoluteTable].seats[j].getUserName());

                // This branch is reached for a seated occupant. A press on the ready area while
                // ready is set sends ready. Any other press marks an action pending and
                // repaints the seat before sending, so the wait icon appears at once.
                if (controller.tables[absoluteTable].seats[j].isSelf) {
                    if (ready && readyRects[j].contains(x1, y1)) {
                        System.out.println("ready");
                        controller.sendReady();
                    } else {
                        System.out.println("standup");

                        if (controller.myPlayer.role != 2) {
                            controller.actionPending = true;
                            repaintSeat(absoluteTable, j);
                            controller.sendSeatMove((short) 0,
                                    controller.myPlayer.tableIndex,
                                    controller.myPlayer.seatIndex);
                        }
                    }

                    return true;
                }

                // A press on another player's seat selects that record and opens the popup menu.
                selectedPlayer = controller.tables[absoluteTable].seats[j];
                showPlayerMenu();

                return true;
            }

            x = x1 + deskRects[tableIndex].x;
            y = y1 + deskRects[tableIndex].y;
        }

        return true;
    }

    /**
     * The three-row menu with the watch option is offered only when the selected player's role is
     * 2, the local role is 0 and no table is pending. Heights 148 and 124 fit three or two
     * 24-pixel rows below offset 74.
     */
    private void showPlayerMenu() {
        if (selectedPlayer.role == 2
                && controller.myPlayer.role == 0
                && controller.pendingPlayer.tableIndex < 0) {
            menuMode = 1;
            menuRect.height = 148;
        } else {
            menuMode = 2;
            menuRect.height = 124;
        }

        repaintRect(menuRect);
    }

    /**
     * Clamps the new offset to 0..scrollRange, and returns early when the clamped offset has not
     * changed.
     */
    private void scrollBy(int offset) {
        prevScrollOffset = scrollOffset;
        scrollOffset += offset;

        if (scrollOffset < 0) {
            scrollOffset = 0;
        }

        if (scrollOffset > scrollRange) {
            scrollOffset = scrollRange;
        }

        int delta = scrollOffset - prevScrollOffset;

        if (delta == 0) {
            return;
        }

        // Moving down, the repaint spans from the old thumb top to the new bottom. Moving up, it
        // spans from the new top to the old bottom. Either way, one call both erases the old thumb
        // and draws the new one.
        int y1 = thumbRect.y;
        int y2 = thumbRect.y + thumbRect.height;
        thumbRect.translate(0, delta);

        if (delta > 0) {
            repaint(thumbRect.x, y1, scrollWidth,
                    (thumbRect.y + thumbRect.height) - y1);
        } else {
            repaint(thumbRect.x, thumbRect.y, scrollWidth, y2 - thumbRect.y);
        }

        // The offset becomes whole rows. With 30 tables scrollStep is 25, so offset 59 gives row 2
        // and firstDesk 6. The maximum 177 gives row 7 and firstDesk 21, the page holding tables
        // 21 to 29.
        firstDesk = (scrollOffset / scrollStep) * columns;

        if (firstDesk != renderedFirstDesk) {
            renderedFirstDesk = firstDesk;
            repaintRect(tableRect);
        }
    }

    /**
     * Offers the press to the open menu, then the scroll panel, then the desks. The first handler
     * that returns true consumes it.
     */
    protected void pointerPressed(int x, int y) {
        if (handleMenuClick(x, y)) {
            return;
        }

        if (handleScrollPress(x, y, false)) {
            return;
        }

        if (handleDeskPress(x, y)) {
            return;
        }
    }

    /**
     * Only ends a thumb drag.
     */
    protected void pointerReleased(int x, int y) {
        if (thumbDragged) {
            thumbDragged = false;
        }
    }

    protected void pointerDragged(int x, int y) {
        // A dragged thumb follows the pointer with its middle.
        if (thumbDragged) {
            // For example, with the thumb top at 19 and the pointer at 60, the offset grows by 60
            // - 19 - 13 = 28, which puts the thumb top at 47 and its middle at 60.
            scrollBy(y - thumbRect.y - thumbRect.height / 2);
        }
    }

    /**
     * Up and left scroll back one row step, and down and right scroll forward one. Other keys are
     * ignored.
     */
    protected void keyPressed(int key) {
        switch (getGameAction(key)) {
            case (UP):
            case (LEFT):
                scrollBy(-scrollStep);

                break;

            case (DOWN):
            case (RIGHT):
                scrollBy(scrollStep);

                break;
        }
    }

    /**
     * Callback from the exit prompt. Answer index 4 returns to this canvas and index 3 exits the
     * game. Other dialog ids are ignored.
     */
    public void onChange(int index, int i) {
        if (i == exitDialogId) {
            if (index == 4) {
                world.display.setCurrent(this);
            } else if (index == 3) {
                world.exitGame();
            }
        }
    }

    /**
     * Every command plays the alert sound, runs its action and then closes any open popup menu.
     */
    public void commandAction(Command c, Displayable displayable) {
        AppUtil.playAlertSound();

        if (c == exitCommand) {
            AppUtil.showPrompt("您确定要退出吗?", this, exitDialogId, 2);
        } else if (c == settingsCommand) {
            controller.showSettings();
        } else if (c == helpCommand) {
            // The help text is built on first use and kept in helpText for later presses.
            if (helpText == null) {
                helpText = new String("\n　　开始游戏：点击游戏桌上的空座位坐下，如果没有设置坐下自动开始选项，您必须点击[开始]按钮准备开始游戏。当同一游戏桌上各方都准备好开始游戏时，游戏立即启动。\n\n"
                        + "　　旁观游戏：点击要旁观的用户图像，在弹出菜单中选择[旁观游戏]。\n\n"
                        + "　　查看用户信息：点击要查看的用户图像，在弹出菜单中选择[查看详细信息]。\n\n"
                        + "　　按钮菜单功能一览：\n"
                        + "换房间：更换游戏房间或服务器;\n"
                        + "我的信息：显示用户自己的详细信息;\n"
                        + "设置：大厅功能设置;\n"
                        + "帮助：显示此帮助信息;\n"
                        + "退出：退出游戏大厅。\n"
                        + "\n星海客户服务热线：\n"
                        + "010-55550100");
            }
            AppUtil.showNotice(helpText, "游戏大厅帮助");
        } else if (c == changeRoomCommand) {
            controller.showSwitchRoom();
        } else if (c == myInfoCommand) {
            // The info text adds the one-based table number only when the local player sits at a
            // table, then the room and server names.
            String text = AppUtil.describeUser(controller.myPlayer, true);

            if (controller.myPlayer.tableIndex >= 0) {
                text = text + "桌号:" + (controller.myPlayer.tableIndex + 1)
                        + "\n";
            }

            text = text + "房间:" + controller.currentRoom.name
                    + "\n";
            text = text + "服务器:" + world.gameServer.getDecodedName();
            AppUtil.showUserMessage(text);
        }

        if (menuMode != 0) {
            menuMode = 0;
            menuHighlight = 0;
            repaintRect(menuRect);
        }
    }
}
