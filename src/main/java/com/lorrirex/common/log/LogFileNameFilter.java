package com.lorrirex.common.log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Accepts log file names: a yyyyMMdd date, an underscore, a counter of three or more digits and
 * ".log", such as 20240105_003.log.
 */
class LogFileNameFilter implements FilenameFilter {

    /**
     * CASE_INSENSITIVE lets ".LOG" match too; the counter has no upper bound, so 20240105_1000.log
     * is accepted.
     */
    private static final Pattern LOG_FILE_NAME = Pattern.compile("^\\d{8}_\\d{3,}\\.log$", Pattern.CASE_INSENSITIVE);

    @Override
    public boolean accept(File dir, String filename) {
        return filename != null && LOG_FILE_NAME.matcher(filename).matches();
    }

}
