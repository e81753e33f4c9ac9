/*
 * Empty subclass that carries over only what TextSequenceBase provides.
 */
package app.text2;

public abstract class TextSequence extends TextSequenceBase {
}
