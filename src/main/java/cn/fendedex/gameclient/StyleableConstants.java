/*
 * Attribute id arrays for two custom views, each with one index constant per attribute.
 */
package cn.fendedex.gameclient;

public final class StyleableConstants {
	/**
	 * Each ProgressIndicator_ index is the position of its attribute in this array, for example
	 * displayIconCount at 3. Reordering the array means changing the indices too.
	 */
	public static final int[] ProgressIndicator = {R.attr.redrawDelay, R.attr.drawableNormal, R.attr.drawableHighlight, R.attr.displayIconCount};
	public static final int ProgressIndicator_displayIconCount = 3;
	public static final int ProgressIndicator_drawableHighlight = 2;
	public static final int ProgressIndicator_drawableNormal = 1;
	public static final int ProgressIndicator_redrawDelay = 0;
	/**
	 * The same rule holds here: iconDrawable is at 1 and rotateDirection at 3.
	 */
	public static final int[] SpinningWheel = {R.attr.redrawDelay, R.attr.iconDrawable, R.attr.rotateDegree, R.attr.rotateDirection};
	public static final int SpinningWheel_iconDrawable = 1;
	public static final int SpinningWheel_redrawDelay = 0;
	public static final int SpinningWheel_rotateDegree = 2;
	public static final int SpinningWheel_rotateDirection = 3;
}
