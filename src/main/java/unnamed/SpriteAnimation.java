package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The race on the picked level with the picked car. A thread loads the track, the racers, the
 * images and the sounds; then each frame takes the keys, moves the racers and draws the road in
 * perspective from behind the player's car.
 *
 * A track file holds a short name text id, a byte count of opponent cars and their car indices,
 * a byte count of road pieces, and for each piece an unsigned byte length in sections and a signed
 * byte bend (positive to the right).
 */
public final class SpriteAnimation implements Runnable {
    /**
     * ms of countdown; raceTime starts this far below zero and the race runs from 0.
     */
    private static final int COUNTDOWN = 3000;
    // ms * 64 is the unit of formatTime
    private static final int TIME_SHIFT = 6;
    private static final int VIEW_SECTIONS = 60;
    // the camera stands this many sections behind the player's car
    private static final int CAMERA_BACK = 3;
    private static final int HORIZON = 100;
    // road half-width and camera height in pixels at a depth of one section
    private static final int ROAD_SCALE = 240;
    private static final int CAMERA_HEIGHT = 300;
    // a crash when cars touch with this speed difference or more (40 km/h)
    private static final int CRASH_SPEED = 80 << 16;
    private static final int CRASH_TIME = 1500;
    private static final int MENU_KEY = 5;
    private static final int CRASHED_SEQUENCE = 19;
    private static final int TACHO_SEQUENCE = 59;
    private static final int PANEL_SEQUENCE = 53;
    private static final int SKYLINE_SEQUENCE = 56;

    private final FixedMath game;
    /**
     * Set last by the loading thread and read by the one that calls update and paint, so they see
     * the level only once it is complete.
     */
    private volatile boolean loaded;
    private int progress;
    private int laps;
    private int nameTextId;
    private byte[] curves;
    private int trackLength;
    private int imageGroups;
    private Vehicle[] racers;
    private Vehicle player;
    private Vehicle police;
    private int raceTime;
    private int keys;
    private boolean over;
    // the road's centre, height and half-width on the screen, and its bend offset, per section
    private final int[] roadX = new int[VIEW_SECTIONS + 1];
    private final int[] roadY = new int[VIEW_SECTIONS + 1];
    private final int[] roadW = new int[VIEW_SECTIONS + 1];
    private final int[] offsets = new int[VIEW_SECTIONS + 1];

    public SpriteAnimation() {
        game = FixedMath.getInstance();
        reset();
    }

    /**
     * Sets up the level that is picked now, releasing what the last one loaded.
     */
    public final void reset() {
        cleanUp();
        progress = 0;
        raceTime = -COUNTDOWN;
        keys = 0;
        over = false;
        new Thread(this).start();
    }

    public final void run() {
        FixedMath fm = game;
        int slot = fm.getLevelConfigId();
        laps = fm.getSlotValue(slot);
        int car = fm.getSelectedCar();
        police = null;
        player = new Vehicle(car, 1, fm.getCarPower(), fm.getCarGrip(), fm.getCarBraking(), fm.getCarWeight(),
                fm.getGearSpeeds(), fm.getGearStarts(), fm.getGearLimits());
        // A bitmask: the world's group bit and the group of the player car's picture.
        int groups = 1 << fm.getWorldIndex() | imageGroup(fm.getCarModelId(car), false);
        try {
            DataInputStream data = new DataInputStream(fm.resources.openResource(fm.getSlotId(slot)));
            nameTextId = data.readShort();
            int count = data.readByte();
            // Room for every listed car plus the player; the player's own car is skipped below, so
            // the list is trimmed afterwards.
            Vehicle[] all = new Vehicle[count + 1];
            int racer = 0;
            all[racer++] = player;
            for (int i = 0; i < count; i++) {
                int other = data.readByte();
                if (other != car) {
                    // the car that no player may pick is the police
                    Vehicle opponent = new Vehicle(other, (fm.carFlags[other] & 1) == 0 ? 5 : 0, fm.carPower[other],
                            fm.carGrip[other], fm.carBraking[other], fm.carWeight[other], fm.carGearSpeeds[other],
                            fm.carGearStarts[other], fm.carGearLimits[other]);
                    // Out of 65536, so about 0.73 to 0.87 of the top speed.
                    opponent.skill = fm.randomInt(48000, 57000);
                    if (opponent.role == 5) {
                        police = opponent;
                        // The police start 40 sections behind the line; the others stand 4
                        // sections apart ahead of the player at 0, the first at 4.
                        opponent.z = -40 << 16;
                    } else {
                        opponent.z = racer * 4 << 16;
                    }
                    // Even places take the left lane and odd places the right, half a half-width
                    // off centre.
                    opponent.laneX = opponent.x = (racer & 1) == 0 ? -32768 : 32768;
                    all[racer++] = opponent;
                    groups |= imageGroup(fm.getCarModelId(other), true);
                }
            }
            racers = new Vehicle[racer];
            System.arraycopy(all, 0, racers, 0, racer);
            int pieces = data.readByte();
            // Room for 4096 sections in all.
            byte[] bends = new byte[4096];
            int length = 0;
            for (int i = 0; i < pieces; i++) {
                // Unsigned, so a piece may be up to 255 sections long.
                int sections = data.readUnsignedByte();
                byte bend = data.readByte();
                for (int j = 0; j < sections; j++) {
                    bends[length++] = bend;
                }
            }
            data.close();
            curves = new byte[length];
            System.arraycopy(bends, 0, curves, 0, length);
            // The length in 16.16 sections, the unit of Vehicle.z.
            trackLength = length << 16;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Percentages for the loading bar.
        progress = 30;
        imageGroups = groups;
        fm.loadImages(groups);
        progress = 80;
        SpriteLoader.loadSound(1, fm.resources);
        SpriteLoader.loadSound(2, fm.resources);
        SpriteLoader.loadSound(4, fm.resources);
        SpriteLoader.loadSound(5, fm.resources);
        progress = 100;
        loaded = true;
    }

    /**
     * The load group of a car picture: a player's car (its own picture and its angles) comes
     * first in FixedMath.imageResourceFlags, an opponent's (its picture and the smaller sizes) last.
     */
    private static int imageGroup(int image, boolean last) {
        int group = 0;
        // The table holds pairs of picture and group, ending at a picture of -1; a picture listed
        // twice gives its first group to the player and its last to an opponent.
        for (int i = 0; FixedMath.imageResourceFlags[i << 1] != -1; i++) {
            if (FixedMath.imageResourceFlags[i << 1] == image) {
                group = FixedMath.imageResourceFlags[(i << 1) + 1];
                if (!last) {
                    break;
                }
            }
        }
        return group;
    }

    public final boolean completed() {
        return loaded;
    }

    /**
     * Releases the images of the level once its loading is done.
     */
    public final void cleanUp() {
        if (loaded) {
            loaded = false;
            game.releaseImages(imageGroups);
        }
    }

    public final int getPauseScreen() {
        return 25;
    }

    public final void resume() {
        keys = 0;
    }

    public final void onScreenChange() {
        SpriteLoader.stopSound();
    }

    public final TextBuffer getResultText() {
        return FixedMath.getText(nameTextId);
    }

    public final void handleKeys(int pressed, int action) {
        if (!loaded || over) {
            return;
        }
        keys = pressed;
        game.showSoftKeys(0, MENU_KEY);
        if (action == MENU_KEY) {
            // keys held for driving do not act in the menu
            FixedMath.clearKeyFlags(pressed);
            game.setScreen(getPauseScreen());
        }
    }

    private int bendAt(int z) {
        // The double modulo maps a z behind the start into the lap: on 100 sections, -40 sections
        // gives section 60.
        int section = (z % trackLength + trackLength) % trackLength >> 16;
        return curves[section];
    }

    public final void update(int ms) {
        if (!loaded || over) {
            return;
        }
        int before = raceTime;
        raceTime += ms;
        if (raceTime < 0) {
            // a beep on each second of the countdown, another at the start
            if (before / 1000 != raceTime / 1000) {
                SpriteLoader.playSound(1);
            }
            return;
        }
        // The first frame at or past 0 sounds the start.
        if (before < 0) {
            SpriteLoader.playSound(5);
        }
        int steer = 0;
        // Left wins when both directions are held.
        if ((keys & 0x8010) != 0) {
            steer = -1;
        } else if ((keys & 0x10040) != 0) {
            steer = 1;
        }
        player.update(ms, (keys & 0x2004) != 0, (keys & 0x4100) != 0, steer, bendAt(player.z));
        // Index 0 is the player, driven by the keys above.
        for (int i = 1; i < racers.length; i++) {
            drive(racers[i], ms);
        }
        // A touch of the police ends the race inside collide, and nothing more may run after that.
        collide();
        if (over) {
            return;
        }
        int finish = laps * trackLength;
        for (int i = 0; i < racers.length; i++) {
            Vehicle racer = racers[i];
            if (!racer.finished && racer.z >= finish) {
                racer.finished = true;
                racer.time = raceTime << TIME_SHIFT;
            }
        }
        // A tie with the police counts as lost.
        if (player.finished) {
            finishRace(police == null || !police.finished || police.time > player.time);
        } else if (police != null && police.finished) {
            finishRace(false);
        }
    }

    /**
     * Opponents keep their lane at their share of the top speed and take the bends without
     * sliding; the police car heads for the player's.
     */
    private void drive(Vehicle racer, int ms) {
        int target = FixedMath.mul(racer.topSpeed(), racer.skill);
        if (racer == police) {
            racer.laneX = player.x;
        }
        // A dead zone of 1/16 half-width keeps the car from swinging about its lane.
        int steer = racer.laneX > racer.x + 4096 ? 1 : racer.laneX < racer.x - 4096 ? -1 : 0;
        racer.update(ms, racer.speed < target, false, steer, 0);
    }

    /**
     * Cars that touch: the one behind drops below the one in front and is put back behind it. A
     * hard knock crashes the player's car; any touch of the police car fails the race.
     */
    private void collide() {
        FixedMath fm = game;
        for (int i = 0; i < racers.length; i++) {
            for (int j = i + 1; j < racers.length; j++) {
                Vehicle a = racers[i];
                Vehicle b = racers[j];
                // At equal z, b counts as the front car.
                Vehicle front = a.z > b.z ? a : b;
                Vehicle back = front == a ? b : a;
                // + binds before >>: half the summed lengths, the distance between the centres of
                // two touching cars.
                int gap = fm.getCarLength(front.car) + fm.getCarLength(back.car) >> 1;
                int side = fm.getCarWidth(front.car) + fm.getCarWidth(back.car) >> 1;
                // z is compared without wrapping, so cars a lap apart never touch.
                if (front.z - back.z >= gap || Math.abs(front.x - back.x) >= side) {
                    continue;
                }
                // Returning skips the remaining pairs, as the race is over.
                if ((a == player || b == player) && (a == police || b == police)) {
                    over = true;
                    fm.setScreen(77);
                    return;
                }
                // Tested with the speeds from before the knock. When the player is the front car,
                // its speed is already 0 by the next line, so the car behind stops too.
                if (back.speed - front.speed >= CRASH_SPEED && (back == player || front == player)) {
                    player.crashTime = CRASH_TIME;
                    player.speed = 0;
                    fm.vibrate(400);
                    SpriteLoader.playSound(4);
                }
                // 58982 of 65536: the car behind drops to about 0.9 of the front car's speed.
                back.speed = FixedMath.mul(front.speed, 58982);
                back.z = front.z - gap;
            }
        }
    }

    /**
     * Racers still driving get the time that their speed needs for the rest; the results go in
     * the order of the times.
     */
    private void finishRace(boolean won) {
        over = true;
        int finish = laps * trackLength;
        Vehicle[] order = new Vehicle[racers.length];
        for (int i = 0; i < racers.length; i++) {
            Vehicle racer = racers[i];
            if (!racer.finished) {
                // At least half the top speed, so a stopped car still gets a finite time.
                int speed = Math.max(racer.speed, racer.topSpeed() >> 1);
                // z moves speed / 8 sections a second, so the rest takes 8 * distance / speed
                // seconds: 10 sections at 40 << 16 take 2000 ms.
                long rest = ((long) (finish - racer.z) << 3) * 1000L / speed;
                // + binds before <<, so the whole sum is turned into formatTime units.
                racer.time = raceTime + (int) rest << TIME_SHIFT;
            }
            int at = i;
            // Insertion by time; equal times keep the racers' order.
            while (at > 0 && order[at - 1].time > racer.time) {
                order[at] = order[at - 1];
                at--;
            }
            order[at] = racer;
        }
        game.setRaceResults(order, won);
        SpriteLoader.playSound(2);
        game.setScreen(4);
    }

    private int place() {
        int place = 1;
        for (int i = 0; i < racers.length; i++) {
            // The police do not count, and z is raw, so a car a lap down still counts as behind.
            if (racers[i].role != 5 && racers[i].z > player.z) {
                place++;
            }
        }
        return place;
    }

    /**
     * Two triangles split along the diagonal from near left to far right.
     */
    private static void trapezoid(Graphics g, int nearX, int nearY, int nearW, int farX, int farY, int farW) {
        g.fillTriangle(nearX - nearW, nearY, nearX + nearW, nearY, farX + farW, farY);
        g.fillTriangle(nearX - nearW, nearY, farX + farW, farY, farX - farW, farY);
    }

    public final void paint(Graphics g) {
        FixedMath fm = game;
        if (!loaded) {
            fm.drawLoading(g, progress);
            return;
        }
        SpriteLoader sprites = fm.resources;
        int width = fm.getWidth();
        int height = fm.getHeight();
        int centerX = width >> 1;
        g.setClip(0, 0, width, height);
        sprites.setPaletteColor(g, 20);
        g.fillRect(0, 0, width, HORIZON);
        sprites.setPaletteColor(g, 22);
        g.fillRect(0, HORIZON, width, height - HORIZON);
        sprites.drawFrame(g, SKYLINE_SEQUENCE + fm.getWorldIndex(), 0, 0, HORIZON);
        int camera = player.z - (CAMERA_BACK << 16);
        int fraction = camera & 0xffff;
        int first = camera >> 16;
        int offset = 0;
        int step = 0;
        for (int i = 0; i <= VIEW_SECTIONS; i++) {
            // Depth from the camera to the far edge of section i, in 16.16 sections; never 0,
            // since fraction stays below 65536.
            int depth = (i + 1 << 16) - fraction;
            offsets[i] = offset;
            // Perspective: lateral offset * 240 / depth. The road half-width is 240 px one section
            // away and 60 px four sections away.
            roadX[i] = centerX + (int) ((long) (offset - player.x) * ROAD_SCALE / depth);
            // 300 / depth below the horizon: 100 px at the player's car, three sections out.
            roadY[i] = HORIZON + (int) (((long) CAMERA_HEIGHT << 16) / depth);
            roadW[i] = (int) (((long) ROAD_SCALE << 16) / depth);
            // A bend adds to the slope rather than to the offset, so a steady bend curves the road
            // away along a parabola. + binds before <<.
            step += bendAt(first + i << 16) << 5;
            offset += step;
        }
        // Far to near, so each nearer section covers the one behind it.
        for (int i = VIEW_SECTIONS - 1; i >= 0; i--) {
            // Light and dark stripes alternate every three sections.
            int section = (first + i) / 3;
            boolean light = (section & 1) == 0;
            sprites.setPaletteColor(g, light ? 21 : 22);
            g.fillRect(0, roadY[i + 1], width, roadY[i] - roadY[i + 1] + 1);
            if (fm.effectsEnabled) {
                sprites.setPaletteColor(g, light ? 25 : 26);
                // A shoulder 9/8 of the road's width, drawn first so the road covers all of it but
                // the edges.
                trapezoid(g, roadX[i], roadY[i], roadW[i] * 9 >> 3, roadX[i + 1], roadY[i + 1], roadW[i + 1] * 9 >> 3);
            }
            sprites.setPaletteColor(g, light ? 23 : 24);
            trapezoid(g, roadX[i], roadY[i], roadW[i], roadX[i + 1], roadY[i + 1], roadW[i + 1]);
            if (fm.effectsEnabled && light) {
                sprites.setPaletteColor(g, 27);
                trapezoid(g, roadX[i], roadY[i], roadW[i] >> 5, roadX[i + 1], roadY[i + 1], roadW[i + 1] >> 5);
            }
        }
        paintOpponents(g, sprites, camera, centerX);
        // 100 + 300 / 3 + 4 = 204: 4 px below the road's row at the car's depth of three sections.
        int carY = HORIZON + CAMERA_HEIGHT / CAMERA_BACK + 4;
        if (player.crashTime > 0) {
            sprites.drawFrame(g, CRASHED_SEQUENCE, 0, centerX, carY);
        } else {
            // Frame 1 for the keys that steer left, 2 for those that steer right.
            int steer = (keys & 0x8010) != 0 ? 1 : (keys & 0x10040) != 0 ? 2 : 0;
            sprites.drawFrame(g, fm.getCarFrameId(player.car), steer, centerX, carY);
        }
        paintHud(g, sprites, width, height);
    }

    /**
     * Opponents far to near, at the picture size nearest to their distance: frame 0 is the full
     * size at the player's distance, frames 1 to 7 are 7/8 down to 1/8 of it.
     */
    private void paintOpponents(Graphics g, SpriteLoader sprites, int camera, int centerX) {
        FixedMath fm = game;
        boolean[] drawn = new boolean[racers.length];
        // Each pass draws the farthest car not yet drawn, so nearer cars cover farther ones.
        for (int n = 1; n < racers.length; n++) {
            int far = -1;
            int farDepth = 0;
            for (int i = 1; i < racers.length; i++) {
                // Depth is wrapped into one lap, so a car a lap ahead or behind is drawn where it
                // stands on the road.
                int depth = ((racers[i].z - camera) % trackLength + trackLength) % trackLength;
                // Only cars more than one section and less than 60 sections ahead of the camera.
                if (!drawn[i] && depth > 65536 && depth < VIEW_SECTIONS << 16 && depth > farDepth) {
                    far = i;
                    farDepth = depth;
                }
            }
            if (far < 0) {
                return;
            }
            drawn[far] = true;
            Vehicle racer = racers[far];
            // 3 sections / depth in 16.16, with depth shifted down first to keep the quotient in
            // range. Example: 6 sections give 32768, one half, and frame 8 - 4 = 4.
            int ratio = (CAMERA_BACK << 16) / (farDepth >> 8) << 8;
            int frame = ratio >= 61440 ? 0 : 8 - (ratio + 4096 >> 13);
            // Below 1/16 the frame comes to 8 and the car is not drawn, which happens from 48
            // sections on.
            if (frame <= 7) {
                // The bend offset of the car's section shifts it along with the road.
                int x = centerX + (int) ((long) (offsets[farDepth >> 16] + racer.x - player.x) * ROAD_SCALE / farDepth);
                int y = HORIZON + (int) (((long) CAMERA_HEIGHT << 16) / farDepth);
                sprites.drawFrame(g, fm.getCarModelId(racer.car), frame, x, y);
            }
        }
    }

    private void paintHud(Graphics g, SpriteLoader sprites, int width, int height) {
        FixedMath fm = game;
        if (fm.effectsEnabled) {
            sprites.drawFrame(g, PANEL_SEQUENCE, 0, 0, 0);
        }
        FixedMath.drawTextBlock(fm.formatTime(Math.max(raceTime, 0) << TIME_SHIFT, true), 2, 2,
                Graphics.TOP | Graphics.LEFT);
        // Clamped to 1..laps, so the last lap still shows after the line.
        int lap = Math.min(Math.max(player.z / trackLength + 1, 1), laps);
        FixedMath.drawTextBlock(FixedMath.getText(85).concatInt(lap).concatString("/").concatInt(laps), width - 2, 2,
                Graphics.TOP | Graphics.RIGHT);
        FixedMath.drawTextBlock(FixedMath.getText(86).concatInt(place()), width - 2, 11, Graphics.TOP | Graphics.RIGHT);
        int tachoX = width - 42;
        int tachoY = height - 36;
        sprites.drawFrame(g, TACHO_SEQUENCE, 0, tachoX, tachoY);
        // the needle turns from left (no revs) to right (the most)
        int angle = 205887 - FixedMath.mul(205887, FixedMath.div(player.transmission.rpm, player.transmission.baseRpm));
        int needleX = tachoX + sprites.getAnchorX(TACHO_SEQUENCE, 0);
        int needleY = tachoY + sprites.getAnchorY(TACHO_SEQUENCE, 0);
        sprites.setPaletteColor(g, 29);
        // Screen y grows downwards, so the sine is subtracted to point the needle up; the needle
        // is 16 px long.
        g.drawLine(needleX, needleY, needleX + (FixedMath.cos(angle) * 16 >> 16), needleY - (FixedMath.sin(angle) * 16 >> 16));
        FixedMath.drawTextBlock(new TextBuffer(Integer.toString(player.transmission.gearIndex + 1)), tachoX - 4,
                tachoY + 4, Graphics.TOP | Graphics.RIGHT);
        FixedMath.drawTextBlock(new TextBuffer(Integer.toString(player.speed >> 17)), tachoX - 4, tachoY + 14,
                Graphics.TOP | Graphics.RIGHT);
        if (raceTime < 0) {
            // Shows 3, 2, 1: -2500 gives 3, -500 gives 1.
            FixedMath.drawTextBlock(new TextBuffer(Integer.toString(-raceTime / 1000 + 1)), width >> 1, 50,
                    Graphics.HCENTER | Graphics.TOP);
        } else if (raceTime < 1000) {
            FixedMath.drawTextAt(87, width >> 1, 50, Graphics.HCENTER | Graphics.TOP);
        }
        if (player.crashTime > 0) {
            FixedMath.drawTextAt(88, width >> 1, 60, Graphics.HCENTER | Graphics.TOP);
        }
        fm.drawSoftKey(g, MENU_KEY, 70, 0, height, Graphics.TOP | Graphics.LEFT, false);
    }
}
