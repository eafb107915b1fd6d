/*
 * Holds one app or backup entry for display: names, a package name, an icon, a status, size and
 * date, plus flags for the storage card, the backup type and list selection. It has no logic.
 * Paired fields such as date and dateStr, fileSize and fileSizeStr, and status and statusStr are
 * set separately, and nothing keeps them in step, so callers must set both halves.
 */
package com.altero.perfectbackup.domain;

import android.graphics.drawable.Drawable;

public class AppInfo {
    private String title; //    名称
    private String fileName; //  文件名称
    private String backupName; //备份名称

    private String fileSizeStr;// 文件大小
    /**
     * Nothing here formats this value into dateStr.
     */
    private long date;//备份日期
    private String dateStr;

    private String fileDir; //文件路径
    private Drawable icon; //图标
    private String statusStr; //状态显示;
    private int status; //状态
    private float fileSize; //大小
    /**
     * Stored as given; nothing here derives it from title.
     */
    private String titlePy;
    private String packageName; //包名
    private boolean sdType; //sd卡标识
    /**
     * Defaults to false, so a new entry starts unselected.
     */
    private boolean isChecked;
    /**
     * Defaults to false; setBackupType and isBackupType are its only accessors.
     */
    private boolean backupType;

    public long getDate() {
        return date;
    }

    public String getDateStr() {
        return dateStr;
    }

    /**
     * Leaves dateStr unchanged.
     */
    public void setDate(long date) {
        this.date = date;
    }

    public void setDateStr(String dateStr) {
        this.dateStr = dateStr;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setBackupName(String backupName) {
        this.backupName = backupName;
    }

    public void setFileSizeStr(String fileSizeStr) {
        this.fileSizeStr = fileSizeStr;
    }

    public void setFileDir(String fileDir) {
        this.fileDir = fileDir;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setStatusStr(String statusStr) {
        this.statusStr = statusStr;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Leaves statusStr unchanged, so the shown text can differ from the code.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public float getFileSize() {
        return fileSize;
    }

    /**
     * Leaves fileSizeStr unchanged; the float and the text are kept apart.
     */
    public void setFileSize(float fileSize) {
        this.fileSize = fileSize;
    }

    public void setTitlePy(String titlePy) {
        this.titlePy = titlePy;
    }

    public void setSdType(boolean sdType) {
        this.sdType = sdType;
    }

    public void setBackupType(boolean backupType) {
        this.backupType = backupType;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * The parameter has the same name as the field, so the this prefix is needed to store it.
     */
    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public String getTitle() {
        return title;
    }

    public String getFileName() {
        return fileName;
    }

    public String getBackupName() {
        return backupName;
    }

    public String getFileSizeStr() {
        return fileSizeStr;
    }

    public String getFileDir() {
        return fileDir;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getStatusStr() {
        return statusStr;
    }

    public String getTitlePy() {
        return titlePy;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isSdType() {
        return sdType;
    }

    public boolean isBackupType() {
        return backupType;
    }

    public boolean isChecked() {
        return isChecked;
    }
}
