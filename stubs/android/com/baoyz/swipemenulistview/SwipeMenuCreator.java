/* Stand-in for the swipe-menu list library, which is not served (see SwipeMenuListView). */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
