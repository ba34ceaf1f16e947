/*
 * Callback that fills a list item's holder for the given list position.
 */
package cn.fendedex.gameclient.activityauxiliary;

import cn.fendedex.gameclient.image.ItemHolder;

interface ItemBinder {
    void bindItem(ItemHolder item, int position);
}
