package unnamed;

public final class Transmission {

	public int rpm;

	public int gearNumber = 0;
	public int prevGear = 0;
	public int clutch = 0;
	public int throttle = 0;
	public int brake = 0;

	int shiftDelay = 0x30000;

	public int accelFactor = 0x10000;
	public int brakeFactor = 0x10000;

	int clutchTime = 0x999A;
	public int targetGear = -1;
	public boolean clutchEngaged = false;
	public int slipRatio = 0;
	public int ratioScale = 0x1;
	public int speedCounter = 0;
	public int wheelSpeed = 0;
	public int engineTorque = 0;
	public int autoShiftTimer;

	boolean shiftPending;

	public int unitFixed = 0x10000;
	public int unitScale = 0x10000;
	public int gearRatio;
	public int timeStep = 0;
	public int ratioLimit = 0x20000;
	public int torqueOffset = 0;
	public int rpmOffset = 0;
	public int baseRpm = 0;
	int ticks;
	int minRpm;
	int maxRpm;
	int loadFactor;
	int accumulator;
	int lastRpm;
	int shiftCounter;
	int gearHold;
	public byte gearCount = 1;
	public byte gearIndex;
	byte shiftStage;
	public int[] ratioTable;

	public int[] minRpmTable;
	public int[] maxRpmTable;
	public boolean autoShift;
	public boolean manualMode;
	public boolean reverseEnabled;

	/**
	 * The gear tables are the vehicle's: ratios from its gear speeds, limits from its gear starts
	 * and limits. It starts in first gear.
	 */
	public Transmission(Vehicle vehicle) {
		ratioTable = vehicle.gearSpeeds;
		minRpmTable = vehicle.gearStarts;
		maxRpmTable = vehicle.gearLimits;
		gearCount = (byte) ratioTable.length;
		// the revs run from 0 at the start of a gear to 8000 at its limit
		baseRpm = 8000 << 16;
		setGear((byte) 0);
	}

	public Transmission() {
		gearHold = 0x10001;
	}

	/**
	 * Both factors are fixed point with 0x10000 as 1.0.
	 */
	public final int computeRpm() {
		return FixedMath.mul(baseRpm, loadFactor);
	}

	/**
	 * A shift request is held while the delay is still running; otherwise the delay resets to 3.0
	 * and any pending shift clears.
	 */
	public final void setShifting(boolean requested) {
		if (requested && shiftDelay > 0) {
			shiftPending = true;
			return;
		}
		shiftDelay = 0x30000;
		shiftPending = false;
	}

	/**
	 * gear must be a valid index into all three per-gear tables; limits and ratio are rescaled by
	 * unitFixed and the tick count restarts.
	 */
	public final void setGear(byte gear) {
		gearIndex = gear;
		minRpm = FixedMath.mul(minRpmTable[gearIndex], unitFixed);
		maxRpm = FixedMath.mul(maxRpmTable[gearIndex], unitFixed);
		gearRatio = FixedMath.mul(ratioTable[gearIndex], unitFixed);
		ticks = 0;
	}

	/**
	 * True when shiftStage is the last of gearCount stages.
	 */
	public final boolean isTopGear() {
		if (shiftStage == gearCount - 1) {
			return true;
		}
		return false;
	}

	public final boolean isFifthGearHeld() {
		if (shiftCounter >= 4 && gearNumber == 5) {
			return true;
		}
		return false;
	}

	/**
	 * The no-argument constructor sets gearHold just above 1.0, so this starts false.
	 */
	public final boolean isGearHeld() {
		if (gearHold < 0x10000) {
			return true;
		}
		return false;
	}
}
