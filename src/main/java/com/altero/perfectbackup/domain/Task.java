/*
 * Pairs an integer task code, one of the constants 0 to 5, with a raw Map of parameters for that
 * task.
 */
package com.altero.perfectbackup.domain;

import java.util.Map;

public class Task {
    public static final int TASK_GET_ALL_APP_FROM_SD = 0;
    public static final int TAKS_GET_ALL_BAK_APP_FROM_SD = 1;
    public static final int TASK_GET_ALL_INSTALLED_USER_APP = 2;
    public static final int TASK_GET_ALL_INSTALLED_SYS_APP = 3;
    public static final int TASK_FIRST_RUN_SEND_GET_REQUEST = 4;
    public static final int TASK_APP_STARTUP_SEND_GET_REQUEST = 5;
    
    /**
     * Not checked against the constants, so any int is accepted.
     */
    private int taskID;
    /**
     * A raw Map, so callers must cast its keys and values themselves.
     */
    private Map taskParam;

    public Task(int taskID, Map taskParam) {
        this.taskID = taskID;
        this.taskParam = taskParam;
    }

    public int getTaskID() {
        return taskID;
    }

    public Map getTaskParam() {
        return taskParam;
    }

    public void setTaskID(int taskID) {
        this.taskID = taskID;
    }

    public void setTaskParam(Map taskParam) {
        this.taskParam = taskParam;
    }
}
