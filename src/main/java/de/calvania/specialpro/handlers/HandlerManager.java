/*
 * Fans one activity lifecycle call out to every registered ActivityHandler, in the order they were
 * added. Since a manager is itself an ActivityHandler, it can be nested inside another manager.
 */
package de.calvania.specialpro.handlers;

import java.util.LinkedList;

public class HandlerManager implements ActivityHandler {

    private final LinkedList<ActivityHandler> handlerList;

    public HandlerManager() {
        handlerList = new LinkedList<ActivityHandler>();
    }

    /**
     * Duplicates are kept, so a handler added twice receives each callback twice.
     */
    public void add(ActivityHandler handler) {
        handlerList.add(handler);
    }

    @Override
    public void onResume() {
        for (ActivityHandler handler : handlerList) {
            handler.onResume();
        }
    }

    @Override
    public void onPause() {
        for (ActivityHandler handler : handlerList) {
            handler.onPause();
        }
    }

    @Override
    public void onDestroy() {
        for (ActivityHandler handler : handlerList) {
            handler.onDestroy();
        }
    }

}
