/*
 * Holds three mutable static int literals; drawableA and drawableB are consecutive.
 */
package app.model2;

public abstract class DrawableIds2 {
	
	public static int drawableA = 2131755008;
	public static int drawableB = 2131755009;
	
	public static int drawableC = 2131755012;
	
}
