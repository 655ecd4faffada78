/*
 * Exercises the race rules on a Vehicle built directly from the game's per-car tables, and on full
 * races reached through Host. The Vehicle tests call update in 100 ms steps with throttle or brake
 * flags, then read the speed and gearbox fields. The race tests move racers' z to or past the
 * finish, which is laps × trackLength. They then check places, times and the pursuit endings.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import org.junit.Test;

/** The race's rules: gears and revs, leaving the road, the finish and places, pursuit outcomes. */
public class RaceRulesTest {
    /**
     * The first declared constructor is given the car index, a zero, and that car's entry from
     * each per-car table. The argument order must match that constructor.
     */
    private static Object vehicle(Host host, int car) throws Exception {
        Object game = host.game;
        Constructor<?> make = host.type("Vehicle").getDeclaredConstructors()[0];
        make.setAccessible(true);
        return make.newInstance(car, 0, ((int[]) Host.field(game, "carPower"))[car], ((int[]) Host.field(game, "carGrip"))[car],
                ((int[]) Host.field(game, "carBraking"))[car], ((int[]) Host.field(game, "carWeight"))[car],
                ((int[][]) Host.field(game, "carGearSpeeds"))[car], ((int[][]) Host.field(game, "carGearStarts"))[car],
                ((int[][]) Host.field(game, "carGearLimits"))[car]);
    }

    /**
     * Widens any numeric field to int, so callers need not know whether it is stored as int, byte
     * or short.
     */
    private static int value(Object owner, String name) throws Exception {
        return ((Number) Host.field(owner, name)).intValue();
    }

    private static Object[] racers(Host host) throws Exception {
        return (Object[]) Host.field(Host.field(host.game, "animator"), "racers");
    }

    private static int finish(Host host) throws Exception {
        Object race = Host.field(host.game, "animator");
        return value(race, "laps") * value(race, "trackLength");
    }

    @Test
    public void theGearboxShiftsUpWithSpeedAndTheRevsDropAtEachShift() throws Exception {
        Host host = new Host();
        Object car = vehicle(host, 0);
        Object gearbox = Host.field(car, "transmission");
        int gear = 0;
        int lastRpm = 0;
        for (int i = 0; i < 300; i++) {
            // The arguments are a 100 ms step, throttle on and brake off, with the last two
            // arguments zero.
            Host.call(car, "update", 100, true, false, 0, 0);
            int rpm = value(gearbox, "rpm");
            assertTrue(rpm >= 0 && rpm <= value(gearbox, "baseRpm"));
            // Each gear change must go exactly one gear up and drop the revs below the step
            // before.
            if (value(gearbox, "gearIndex") != gear) {
                assertEquals(gear + 1, value(gearbox, "gearIndex"));
                assertTrue(rpm < lastRpm);
                gear++;
            }
            lastRpm = rpm;
        }
        // After 300 steps of 100 ms the car is in gear index 5, and its speed equals that gear's
        // limit.
        assertEquals(5, gear);
        assertEquals(value(car, "speed"), ((int[][]) Host.field(host.game, "carGearLimits"))[0][5]);
        // Braking for the same number of steps brings speed to 0 and the gearbox back to gear 0.
        for (int i = 0; i < 300; i++) {
            Host.call(car, "update", 100, false, true, 0, 0);
        }
        assertEquals(0, value(gearbox, "gearIndex"));
        assertEquals(0, value(car, "speed"));
    }

    @Test
    public void theGrassSlowsACarToAboutAThirdOfItsTopSpeed() throws Exception {
        Host host = new Host();
        Object onRoad = vehicle(host, 0);
        Object offRoad = vehicle(host, 0);
        int top = (Integer) Host.call(onRoad, "topSpeed");
        Host.set(onRoad, "speed", top);
        Host.set(offRoad, "speed", top);
        // x = 100000 lies beyond the ±52000 lanes that Host.drive steers between.
        Host.set(offRoad, "x", 100000);
        for (int i = 0; i < 50; i++) {
            Host.call(onRoad, "update", 100, true, false, 0, 0);
            Host.call(offRoad, "update", 100, true, false, 0, 0);
        }
        assertEquals(top, value(onRoad, "speed"));
        // After 50 steps the on-road car still holds its top speed, while the off-road one has
        // fallen to between a quarter and a half of it.
        assertTrue(value(offRoad, "speed") < top / 2 && value(offRoad, "speed") > top / 4);
    }

    @Test
    public void placesFollowTheOrderOfCrossingAndTheRestGetLaterTimes() throws Exception {
        Host host = Host.inRace(2, 0, 0);
        Object[] racers = racers(host);
        int line = finish(host);
        // racers[2] starts 1000 units short of the line and racers[0] 60 << 16 = 3932160 short.
        // The asserts expect them to finish in that order, with the racers still behind getting
        // times no earlier.
        Host.set(racers[2], "z", line - 1000);
        Host.set(racers[0], "z", line - (60 << 16));
        host.hold(Host.UP, true);
        for (int i = 0; i < 200 && host.mode() == 0; i++) {
            host.frame(100);
        }
        assertEquals(4, host.mode());
        assertEquals(1, Host.field(host.game, "playerPosition"));
        int[] times = (int[]) Host.field(host.game, "raceTimes");
        assertEquals(value(racers[2], "time"), times[0]);
        assertEquals(value(racers[0], "time"), times[1]);
        assertTrue(times[1] < times[2] && times[2] <= times[3]);
    }

    @Test
    public void aPursuitIsLostWhenThePoliceCrossFirstAndFailedWhenTheyTouchThePlayer() throws Exception {
        Host host = Host.inRace(2, 0, 2);
        Object[] racers = racers(host);
        // The pursuit level has only two racers, with role 5 on racers[1].
        assertEquals(2, racers.length);
        assertEquals(5, value(racers[1], "role"));
        // Once racers[1] is at the finish distance, one frame ends the race as lost, with a single
        // entry in raceTimes.
        Host.set(racers[1], "z", finish(host));
        host.frame(100);
        assertEquals(4, host.mode());
        assertFalse((Boolean) Host.field(host.game, "raceWon"));
        assertEquals(1, ((int[]) Host.field(host.game, "raceTimes")).length);
        host.press(Host.FIRE);
        assertEquals(82, host.mode());
        // the next level, a circuit, has no police left over to end it
        host.press(Host.RIGHT_SOFT);
        host.pickRace(0, 0, 0);
        host.frames(31, 100);
        assertEquals(0, host.mode());
        host.press(Host.LEFT_SOFT, Host.UP, Host.FIRE, Host.LEFT_SOFT);
        host.pickRace(0, 0, 2);
        host.frames(31, 100);
        racers = racers(host);
        // Here racers[0] crosses first, so the pursuit is won and the results lead back to the
        // level list, mode 27.
        Host.set(racers[0], "z", finish(host));
        host.frame(100);
        assertTrue((Boolean) Host.field(host.game, "raceWon"));
        host.press(Host.FIRE, Host.LEFT_SOFT);
        assertEquals(27, host.mode());
        host.startLevel(2);
        host.frames(31, 100);
        racers = racers(host);
        // Putting racers[1] on racers[0]'s x and z makes them touch, and one frame gives mode 77.
        Host.set(racers[1], "z", value(racers[0], "z"));
        Host.set(racers[1], "x", value(racers[0], "x"));
        host.frame(100);
        assertEquals(77, host.mode());
    }
}
