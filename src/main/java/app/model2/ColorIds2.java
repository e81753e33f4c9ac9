package app.model2;

public abstract class ColorIds2 {

	/**
	 * The single colour id; like the other tables, it is static and non-final.
	 */
	public static int colorA = 2131886089;
	
}
