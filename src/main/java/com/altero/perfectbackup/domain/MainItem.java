/*
 * Describes one selectable item as an icon value, a text value and an id, with a checked flag and
 * start and end flags marking execution. All three flags start false, and ints left out of a
 * constructor stay 0.
 */
package com.altero.perfectbackup.domain;

public class MainItem {
    private int imgIconRes;
    private int textRes;
    private boolean checked = false;
    private int id; //标识
    /**
     * The two execution flags are set separately; nothing here stops both from being true at once.
     */
    private boolean startexecute = false;// 开始运行标示，
    private boolean endexecute = false;// 结束运行标示，

    /**
     * Leaves imgIconRes, textRes and id at 0 until the setters run.
     */
    public MainItem() {
    }

    /**
     * id stays 0 with this constructor.
     */
    public MainItem(int imgIconRes, int textRes) {
        this.imgIconRes = imgIconRes;
        this.textRes = textRes;
    }

    public MainItem(int imgIconRes, int textRes, int id) {
        this.imgIconRes = imgIconRes;
        this.textRes = textRes;
        this.id = id;
    }
    public boolean isStartexecute() {
        return startexecute;
    }

    public boolean isEndexecute() {
        return endexecute;
    }

    public void setStartexecute(boolean startexecute) {
        this.startexecute = startexecute;
    }

    public void setEndexecute(boolean endexecute) {
        this.endexecute = endexecute;
    }

    public int getImgIconRes() {
        return imgIconRes;
    }

    public int getTextRes() {
        return textRes;
    }

    public void setImgIconRes(int imgIconRes) {
        this.imgIconRes = imgIconRes;
    }

    public void setTextRes(int textRes) {
        this.textRes = textRes;
    }

    public boolean isChecked() {
        return checked;
    }

    public int getId() {
        return id;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setId(int id) {
        this.id = id;
    }
}
