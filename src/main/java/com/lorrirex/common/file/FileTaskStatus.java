/*
 * Transfer states, each paired with a fixed integer used as its stored form.
 */
package com.lorrirex.common.file;

/**
 * 文件任务状态 
 */
public enum FileTaskStatus {
    
    Default(0),
    
    Waiting(60),
    
    Running(70),
    
    Paused(80),
    
    Completed(90) ;
    
    
    private int mVale;
    private FileTaskStatus(int vale){
        this.mVale = vale;
    }

    public int value(){
        return mVale;
    }
    /**
     * Maps a stored integer back to a state; 0 and any unlisted number give Default.
     */
    public static FileTaskStatus valueOf(int value) {
        switch (value) {
        case 60:
            return Waiting;
        case 70:
            return Running;
        case 80:
            return Paused;
        case 90:
            return Completed;
        default:
            return Default;
        }
    }
}
