package app.model2;

/**
 * Eight static non-final menu ids, consecutive from 2131558400 to 2131558407.
 */
public abstract class MenuIds2 {
	
	public static int menuA = 2131558400;
	public static int menuB = 2131558401;
	public static int menuC = 2131558402;
	public static int menuD = 2131558403;
	public static int menuE = 2131558404;
	public static int menuF = 2131558405;
	public static int menuG = 2131558406;
	public static int menuH = 2131558407;
	
}
