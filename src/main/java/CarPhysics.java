public class CarPhysics
{
	/**
	 * Compute car physics, updates the object values
	 * @param msDelta Millisecond time elapsed since the last update
	 */
	public void update(int msDelta)
	{
		// Constant downward pull on the speed
		acceleration = acceleration - (AIR_DENSITY * msDelta) / 1000;
				
		// Thrust grows steadily, or approaches the target
		if (targetThrust == 0)
			thrust = thrust + (FUEL * msDelta) / 1000;
		else
		{
			// Gradually get to the desired thruster level
			int delta = (10 * (targetThrust - thrust) * msDelta) / 1000;
			if (targetThrust < thrust)
			{
				thrust = thrust + delta;
				if ((thrust >> 2) <= (targetThrust >> 2))
				{
					thrust       = targetThrust;
					targetThrust = 0;
				}
			}
			else
			{
				thrust = thrust + delta;
				if ((thrust >> 2) >= (targetThrust >> 2))
				{
					thrust       = targetThrust;
					targetThrust = 0;
				}
			}
		}
		
		// Max thrust
		if (thrust > MAX_THRUST)
			thrust = MAX_THRUST;
		
		// Drag decays and drops to zero once small
		drag = drag - (drag * 8 * msDelta) / 10000;
		if (drag < LIFT)
			drag = 0;
		
		// Position
		altitude = altitude + ((thrust + drag) * msDelta) / 1000;
		
		int oldSpeed = speed;
		// Integrate the speed
		speed = speed + (acceleration * msDelta) / 1000;
		
		// Stop at zero, resetting the rotation when crossing it
		if (speed < 0)
		{
			// Only a downward crossing from positive speed resets the rotation; staying at zero
			// keeps it.
			if (oldSpeed > 0)
				rotation = 1638;
			acceleration = 0;
			speed        = 0;
		}

		if (speed <= 0)
			rotation = rotation + (int)((70L * thrust * msDelta) / 1000 >> 12);
		else
			rotation = rotation + ((95 * 4096 * msDelta) / 1000 >> 6);
		
		// Clamp at the start position
		if (altitude < DISPLAY_ORIGIN_Y)
		{
			thrust   = 0;
			altitude = DISPLAY_ORIGIN_Y;
		}
		
		// Keeps rotation range limited
		if (speed <= 0)
		{
			while (rotation > 4096)
				rotation -= 4096;
			while (rotation < 0)
				rotation += 4096;
		}
		else
		{
			if (rotation < 0)
				rotation = 0;
			if (rotation > 4096)
				rotation = 4096;
		}
	}
	
	/**
	 * Returns the car to the default position
	 */
	public void reset()
	{
		altitude     = DISPLAY_ORIGIN_Y;
		speed        = 0;
		thrust       = MAX_THRUST;
		acceleration = 0;
		tilt         = -22  * 4096;
		pivot        =  8   * 4096;
		frontAxle    =  36  * 4096;
		rearAxle     =  36  * 4096;
	}

	// Internal variables
	//** Position, advanced by thrust and drag
	public int altitude;

	//** Integrated from acceleration, never below zero
	public int speed;
	
	//** Current car thrust, capped at MAX_THRUST
	public int thrust;
	
	//** Rate of change of speed
	public int acceleration;

	//** Extra rate added to the thrust, decaying over time
	public int drag;
	
	//** Desired target thrust
	//** When not 0, thrust gradually approaches it and it is then cleared;
	//** when 0, thrust grows steadily.
	public int targetThrust;
	
	//** Car rotation, 4096 being a full turn
	public int rotation;
	
	public int tilt;
	public int pivot;
	public int frontAxle;
	public int rearAxle;

	private static final int AIR_DENSITY      = 2867200;
	private static final int FUEL             = 122880;
	private static final int MAX_THRUST       = 327680;
	private static final int LIFT             = 8192;
	private static final int DISPLAY_ORIGIN_Y = -491520;
}
