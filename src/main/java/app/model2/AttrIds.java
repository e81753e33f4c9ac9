/*
 * Shared mutable ints: attrSet's three literals, 1, 2, and attrDefault, left at 0.
 */
package app.model2;

public abstract class AttrIds {
	
	public static int[] attrSet = {2130969105, 2130969223, 2130969542};
	
	public static int attrFirst = 1;
	public static int attrSecond = 2;
	public static int attrDefault;
	
}
