/*
 * Marks log file names as expired when they sort before a cutoff name built from the date a given
 * number of days before now; non-positive days fall back to LogConfig.FILE_SAVE_DAYS. The cutoff
 * ends in "_0.log", and "." sorts below "0", so a file of the cutoff day such as yyyyMMdd_001.log
 * is kept, while any earlier day is accepted.
 */
package com.lorrirex.common.log;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日志文件过期验证
 * 
 */
class LogFileExpiredFilter implements FilenameFilter {

    /**
     * 过期文件名
     * 
     */
    private String mExpiredFileName;

    public LogFileExpiredFilter() {
        this(new Date(), LogConfig.FILE_SAVE_DAYS);
    }

    public LogFileExpiredFilter(int days) {
        this(new Date(), days);
    }

    public LogFileExpiredFilter(Date now, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(now);
        c.add(Calendar.DATE, -1 * (days <= 0 ? LogConfig.FILE_SAVE_DAYS : days));
        Date expiredDate = c.getTime();

        SimpleDateFormat fileNameFmt = new SimpleDateFormat("yyyyMMdd");
        mExpiredFileName = fileNameFmt.format(expiredDate) + "_" + "0" + ".log";
    }

    @Override
    public boolean accept(File dir, String filename) {
        return filename.compareToIgnoreCase(mExpiredFileName) < 0;
    }

}
