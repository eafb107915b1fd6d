/*
 * Callback that is handed a single int size.
 */
package com.altero.perfectbackup.listener;

public interface ProcessListener {
    public void onProcessSize(int size);
}
