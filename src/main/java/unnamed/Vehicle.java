package unnamed;

/**
 * One racer: its place on the track, its speed and its gearbox. Distances are in track sections
 * and the lateral position in road half-widths from the centre, both 16.16; speed is 16.16 in the
 * units of the car tables' gear limits, shown as speed >> 17 km/h.
 */
public final class Vehicle {
    // 1 marks the player, 5 a racer that the results leave out (the police car), 0 any other
    public int role;
    // the race time at the finish, in the units that formatTime takes (ms * 64)
    public int time;
    final int car;
    final int power;
    final int grip;
    final int braking;
    final int weight;
    final int[] gearSpeeds;
    final int[] gearStarts;
    final int[] gearLimits;
    final Transmission transmission;
    /**
     * 16.16 sections; negative behind the start and not wrapped at the end of a lap.
     */
    int z;
    int x;
    int speed;
    boolean finished;
    // ms left of a crash, during which the car stands still
    int crashTime;
    // the lane an opponent keeps, and the share of its top speed that it drives at
    int laneX;
    int skill = 65536;

    Vehicle(int car, int role, int power, int grip, int braking, int weight, int[] gearSpeeds, int[] gearStarts,
            int[] gearLimits) {
        this.car = car;
        this.role = role;
        this.power = power;
        this.grip = grip;
        this.braking = braking;
        this.weight = weight;
        this.gearSpeeds = gearSpeeds;
        this.gearStarts = gearStarts;
        this.gearLimits = gearLimits;
        transmission = new Transmission(this);
    }

    final int topSpeed() {
        return gearLimits[gearLimits.length - 1];
    }

    /**
     * One step of ms milliseconds. steer is -1, 0 or 1; curve is the bend of the road under the
     * car, which pushes it outwards the more the faster it goes, less with more grip.
     */
    final void update(int ms, boolean throttle, boolean brake, int steer, int curve) {
        // The step in seconds, 16.16: 16 ms gives 1048.
        int dt = (ms << 16) / 1000;
        Transmission gearbox = transmission;
        if (crashTime > 0) {
            crashTime -= ms;
            speed = 0;
        } else if (brake) {
            speed -= FixedMath.mul(braking, dt);
        } else if (throttle) {
            speed += FixedMath.mul(FixedMath.mul(gearbox.gearRatio, FixedMath.div(power, weight)), dt);
        } else {
            // rolling resistance and drag
            speed -= FixedMath.mul((speed >> 2) + (10 << 16), dt);
        }
        // Taken before the grass and the limits change the speed; it scales the steering and the
        // bend's push.
        int share = FixedMath.div(speed, topSpeed());
        if (x > 65536 || x < -65536) {
            // off the road: the grass brakes hard down to a third of the top speed
            int slowest = topSpeed() / 3;
            if (speed > slowest) {
                // Takes off twice the excess per second, so the speed falls toward a third of the
                // top speed.
                speed -= FixedMath.mul(speed - slowest << 1, dt);
            }
        }
        if (speed < 0) {
            speed = 0;
        }
        if (speed > topSpeed()) {
            speed = topSpeed();
        }
        // One gear at a time, repeated until the speed lies within the gear's range or no gear is
        // left.
        while (gearbox.gearIndex < gearbox.gearCount - 1 && speed > gearbox.maxRpm) {
            gearbox.setGear((byte) (gearbox.gearIndex + 1));
        }
        while (gearbox.gearIndex > 0 && speed < gearbox.minRpm) {
            gearbox.setGear((byte) (gearbox.gearIndex - 1));
        }
        int revs = FixedMath.div(speed - gearbox.minRpm, gearbox.maxRpm - gearbox.minRpm);
        // Clamped to 0..1 in 16.16.
        gearbox.loadFactor = revs < 0 ? 0 : revs > 65536 ? 65536 : revs;
        gearbox.rpm = gearbox.computeRpm();
        // a curve of 20 at the top speed pushes one half-width a second at a grip of 1.0, and
        // steering moves two half-widths a second at the top speed
        int push = FixedMath.div(FixedMath.mul(FixedMath.mul(curve * 3277, share), share), grip);
        x += FixedMath.mul(steer * FixedMath.mul(2 << 16, share) - push, dt);
        // the barriers stand at twice the half-width
        if (x > 131072) {
            x = 131072;
        } else if (x < -131072) {
            x = -131072;
        }
        // Sections advance at speed / 8 a second: 80 << 16 covers 10 sections a second.
        z += FixedMath.mul(speed, dt) >> 3;
    }
}
