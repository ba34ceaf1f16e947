/*
 * Spin direction for SpinningWheel; the XML attribute is matched by ordinal, so order matters.
 */
package cn.fendedex.gameclient.ui;

public enum RotateDirection {

	RIGHT, LEFT
}
