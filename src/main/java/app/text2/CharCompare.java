/*
 * Static character comparison for subclasses: an exact match returns early, and case folding runs
 * only when ignoreCase is set.
 */
package app.text2;

abstract class CharCompare {

    /**
     * Compares two characters with optional case-sensitiveness.
     */
    public static final boolean equalsChar(char c1, char c2, boolean ignoreCase) {
    	if(c1==c2) return true;
        if (!ignoreCase) return false;

        char upperCharA= Character.toUpperCase(c1);
        char upperCharB=Character.toUpperCase(c2);
        return upperCharA == upperCharB || Character.toLowerCase(upperCharA) == Character.toLowerCase(upperCharB);
    }
}
