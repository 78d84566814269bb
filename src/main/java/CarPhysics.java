public class CarPhysics
{
	/**
	 * Compute car physics, updates the object values
	 * @param msDelta Millisecond time elapsed since the last update
	 */
	public void update(int msDelta)
	{
		// Constant downward pull on the vertical speed
		verticalSpeed = verticalSpeed - (GRAVITY * msDelta) / 1000;
				
		// Speed grows steadily, or approaches the target
		if (targetSpeed == 0)
			speed = speed + (ACCELERATION * msDelta) / 1000;
		else
		{
			// Gradually get to the desired speed
			int delta = (10 * (targetSpeed - speed) * msDelta) / 1000;
			if (targetSpeed < speed)
			{
				speed = speed + delta;
				if ((speed >> 2) <= (targetSpeed >> 2))
				{
					speed       = targetSpeed;
					targetSpeed = 0;
				}
			}
			else
			{
				speed = speed + delta;
				if ((speed >> 2) >= (targetSpeed >> 2))
				{
					speed       = targetSpeed;
					targetSpeed = 0;
				}
			}
		}
		
		// Max speed
		if (speed > MAX_SPEED)
			speed = MAX_SPEED;
		
		// Boost decays and drops to zero once small
		boost = boost - (boost * 8 * msDelta) / 10000;
		if (boost < MIN_BOOST)
			boost = 0;
		
		// Position
		position = position + ((speed + boost) * msDelta) / 1000;
		
		int oldHeight = height;
		// Integrate the height
		height = height + (verticalSpeed * msDelta) / 1000;
		
		// Stop at zero, resetting the rotation when crossing it
		if (height < 0)
		{
			// Only a downward crossing from positive height resets the rotation; staying at zero
			// keeps it.
			if (oldHeight > 0)
				rotation = 1638;
			verticalSpeed = 0;
			height        = 0;
		}

		if (height <= 0)
			rotation = rotation + (int)((70L * speed * msDelta) / 1000 >> 12);
		else
			rotation = rotation + ((95 * 4096 * msDelta) / 1000 >> 6);
		
		// Clamp at the start position
		if (position < START_POSITION)
		{
			speed    = 0;
			position = START_POSITION;
		}
		
		// Keeps rotation range limited
		if (height <= 0)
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
		position      = START_POSITION;
		height        = 0;
		speed         = MAX_SPEED;
		verticalSpeed = 0;
		rearOffset    = -22  * 4096;
		bottomOffset  =  8   * 4096;
		length        =  36  * 4096;
		rearAxle      =  36  * 4096;
	}

	// Internal variables
	//** Position along the track, advanced by speed and boost
	public int position;

	//** Height above the ground, integrated from verticalSpeed, never below zero
	public int height;
	
	//** Current forward speed, capped at MAX_SPEED
	public int speed;
	
	//** Rate of change of height
	public int verticalSpeed;

	//** Extra forward speed added to speed, decaying over time
	public int boost;
	
	//** Desired target speed
	//** When not 0, speed gradually approaches it and it is then cleared;
	//** when 0, speed grows steadily.
	public int targetSpeed;
	
	//** Car rotation, 4096 being a full turn
	public int rotation;
	
	public int rearOffset;
	public int bottomOffset;
	public int length;
	public int rearAxle;

	private static final int GRAVITY        = 2867200;
	private static final int ACCELERATION   = 122880;
	private static final int MAX_SPEED      = 327680;
	private static final int MIN_BOOST      = 8192;
	private static final int START_POSITION = -491520;
}
