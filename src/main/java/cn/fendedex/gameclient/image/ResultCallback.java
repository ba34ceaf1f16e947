/*
 * Single-method callback that receives an untyped result, such as the download service.
 */
package cn.fendedex.gameclient.image;

public interface ResultCallback
{
    void onResult(Object result);
}
