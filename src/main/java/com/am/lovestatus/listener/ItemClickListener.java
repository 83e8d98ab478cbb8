/*
 * A callback taking the clicked model and its position.
 */
package com.am.lovestatus.listener;

public interface ItemClickListener {

    void onItemClick(Object model, int position);
}
