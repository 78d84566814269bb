/**
 * Snapshot of the five direction and fire keys.
 */
public class KeyState
{
	// Internal variables
	//** True when the left key is pressed
	public boolean leftKey;
	//** True when the right key is pressed
	public boolean rightKey;
	//** True when the up key is pressed
	public boolean upKey;
	//** True when the down key is pressed
	public boolean downKey;
	//** True when the fire key is pressed
	public boolean fireKey;

	/**
	 * Copy the key state from another object
	 */
	public void copyFrom(KeyState src)
	{
		// Copies each field, so later changes to src do not reach this object.
		leftKey   = src.leftKey;
		rightKey  = src.rightKey;
		upKey     = src.upKey;
		downKey   = src.downKey;
		fireKey   = src.fireKey;
	}
}
