/*
 * Public empty subclass making CharCompare's comparison reachable outside this package.
 */
package app.text2;

public abstract class CharSequenceMatcher extends CharCompare {

}
