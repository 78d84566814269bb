/**
 * Fixed point trigonometry.
 * Angles are degrees shifted left by 12 (90 degrees = 90 << 12); results
 * use 12 fractional bits. The angle is folded into the range -90..90 degrees
 * and evaluated with a polynomial in Horner form.
 */
public abstract class FixedTrig
{
	/**
	 * e to the powers 0 to 4, with 12 fractional bits; sine and cosine do not read it.
	 */
	public static final int[] expTable = {4096, 11134, 30266, 82270, 223636};
	
	public static final int E = expTable[1];
	
	/**
	 * Compute the sine of the specified angle
	 * @param angle Angle expressed in fixed point notation. (90 degrees = 90 << 12)
	 */
	public static int sine(int angle)
	{
		// Circular domain
		angle = angle % (360 << 12);
		if (angle < 0)
			angle = 360 * 4096 + angle;
		
		// Second and third quarter: mirror around 90 degrees
		if (angle >= (90 << 12) && angle < (270 << 12))
			angle = (180 << 12) - angle;
		// Fourth quarter: shift to negative angles
		else if (angle >= (270 << 12) && angle < (360 << 12))
			angle = -((360 << 12) - angle);
		
		// Polynomial in angle / 90 degrees
		int x  = angle / 90;
		int x2 = (x * x) >> 12;
		return ((((((-18 * x2 >> 12) + 326) * x2 >> 12) - 2646) * x2 >> 12) + 6434) * x >> 12;
	}
	
	/**
	 * Compute the cosine of the specified angle
	 * @param angle Angle expressed in fixed point notation. (90 degrees = 90 << 12)
	 */
	public static int cosine(int angle)
	{
		// Derives cosine from sine
		return sine(90 * 4096 - angle);
	}
}
