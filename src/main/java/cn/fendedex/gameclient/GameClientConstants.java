/*
 * Declares an empty final class with no members or behavior.
 */
package cn.fendedex.gameclient;

public final class GameClientConstants
{
}
