/*
 * Turns every ILogger call into one abstract save(level, tag, msg) for subclasses, and manages the
 * rolling log files they write to. start keeps the context, reads the app and device names,
 * creates the SD card and app-data log directories, and prunes expired, misnamed and surplus
 * files. dump then appends text to the file picked by getLatestLogFile, preferring the SD card
 * directory. Files are named by day plus a zero-padded counter. The day, the counter and a sorted
 * list of known files are cached in fields on the first write, so later writes roll to a new
 * counter when a file fills and delete the oldest files past LogConfig.FILE_MAX_NUMBER.
 */
package com.lorrirex.common.log;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.Log;

import com.lorrirex.common.app.BaseApplication;
import com.lorrirex.common.util.FileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 日志类的模板类，提供了基本的日志输出操作基类接口 {@link ILogger} 的大部分方法的实现。
 */
public abstract class AbstractLogger implements ILogger {

    /** 本日志类的标签 */
    private static final String TAG = AbstractLogger.class.getName();

    /**
     * Set by start. When it is null and no SD card is present, dump falls back to logcat, and
     * getAppLogDirPath needs it to be non-null.
     */
    private Context mContext;

    private String mModuleName;

    /** 应用名字 */
    private String mAppName;

    /** 机型 */
    private String mDeviceName;

    /** 日志标签过滤器 */
    private LogTagFilter mTagFilter;

    /** 日志文件名过滤器 */
    private LogFileNameFilter mFileNameFilter;

    /************** 日志文件管理字段 ****************/

    /** 当前文件计数器 */
    private int mFileCount = -1;

    /** 当前日志文件日期 */
    private Date mFileDate = null;

    /** 已经创建的日志文件（有序）列表 */
    private List<File> mSortedLogFiles = null;

    /** 日志文件计数格式化器 */
    private DecimalFormat mFileCountFormat;

    /** 日志文件比较器（日志文件只要文件名前面一部分是日期就行，所有相同日期的文件直接比较文件名就行） */
    private Comparator<File> mFileComparator;

    /**
     * 构造函数
     * 
     * @param moduleName
     */
    protected AbstractLogger(String moduleName) {
        mModuleName = moduleName;
        mTagFilter = new LogTagFilter();
        mFileNameFilter = new LogFileNameFilter();

        // 计数固定为三位，不足补零
        StringBuilder sb = new StringBuilder();
        // Builds the pattern "000", so the counter is padded to at least three digits: 7 becomes
        // "007", while 1234 keeps all four digits.
        for (int i = 0; i < 3; ++i) {
            sb.append('0');
        }
        mFileCountFormat = new DecimalFormat(sb.toString());

        // 本逻辑只需要文件名前面部分是日期就可以，
        // 所有相同日期的文件，可以直接比较文件名
        mFileComparator = new Comparator<File>() {

            // Nulls sort first. Other files sort by name ignoring case, which orders them by day
            // first because names start with the yyyyMMdd date, then by padded counter, so "_009"
            // comes before "_010".
            @Override
            public int compare(File lhs, File rhs) {
                if (lhs == null && rhs == null) {
                    return 0;
                } else if (lhs == null) {
                    return -1;
                } else if (rhs == null) {
                    return 1;
                } else {
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                }
            }
        };
    }

    // 下面的方法基本上是个转接方法，把接口方法转到 abstract void save(LogLevel, tag, msg) 方法，子类只需要实现
    // save方法就可以了

    @Override
    public void v(String tag, String msg) {
        save(LogLevel.V, tag, msg);
    }

    /**
     * Object messages go through String.valueOf, so a null message is stored as the text "null"
     * instead of failing. Every level below follows the same four-overload pattern.
     */
    @Override
    public void v(String tag, Object msg) {
        save(LogLevel.V, tag, String.valueOf(msg));
    }

    /**
     * With a throwable, concat appends a newline and the full stack trace to the message; a null
     * throwable leaves the message unchanged.
     */
    @Override
    public void v(String tag, String msg, Throwable tr) {
        save(LogLevel.V, tag, concat(msg, tr));
    }

    @Override
    public void v(String tag, Object msg, Throwable tr) {
        save(LogLevel.V, tag, concat(String.valueOf(msg), tr));
    }

    @Override
    public void d(String tag, String msg) {
        save(LogLevel.D, tag, msg);
    }

    @Override
    public void d(String tag, Object msg) {
        save(LogLevel.D, tag, String.valueOf(msg));
    }

    @Override
    public void d(String tag, String msg, Throwable tr) {
        save(LogLevel.D, tag, concat(msg, tr));
    }

    @Override
    public void d(String tag, Object msg, Throwable tr) {
        save(LogLevel.D, tag, concat(String.valueOf(msg), tr));
    }

    @Override
    public void i(String tag, String msg) {
        save(LogLevel.I, tag, msg);
    }

    @Override
    public void i(String tag, Object msg) {
        save(LogLevel.I, tag, String.valueOf(msg));
    }

    @Override
    public void i(String tag, String msg, Throwable tr) {
        save(LogLevel.I, tag, concat(msg, tr));
    }

    @Override
    public void i(String tag, Object msg, Throwable tr) {
        save(LogLevel.I, tag, concat(String.valueOf(msg), tr));
    }

    @Override
    public void w(String tag, String msg) {
        save(LogLevel.W, tag, msg);
    }

    @Override
    public void w(String tag, Object msg) {
        save(LogLevel.W, tag, String.valueOf(msg));
    }

    @Override
    public void w(String tag, String msg, Throwable tr) {
        save(LogLevel.W, tag, concat(msg, tr));
    }

    @Override
    public void w(String tag, Object msg, Throwable tr) {
        save(LogLevel.W, tag, concat(String.valueOf(msg), tr));
    }

    @Override
    public void e(String tag, String msg) {
        save(LogLevel.E, tag, msg);
    }

    @Override
    public void e(String tag, Object msg) {
        save(LogLevel.E, tag, String.valueOf(msg));
    }

    @Override
    public void e(String tag, String msg, Throwable tr) {
        save(LogLevel.E, tag, concat(msg, tr));
    }

    @Override
    public void e(String tag, Object msg, Throwable tr) {
        save(LogLevel.E, tag, concat(String.valueOf(msg), tr));
    }

    /**
     * wtf maps to LogLevel.F, which print forwards to Log.wtf.
     */
    @Override
    public void wtf(String tag, String msg) {
        save(LogLevel.F, tag, msg);
    }

    @Override
    public void wtf(String tag, Object msg) {
        save(LogLevel.F, tag, String.valueOf(msg));
    }

    @Override
    public void wtf(String tag, String msg, Throwable tr) {
        save(LogLevel.F, tag, concat(msg, tr));
    }

    @Override
    public void wtf(String tag, Object msg, Throwable tr) {
        save(LogLevel.F, tag, concat(String.valueOf(msg), tr));
    }

    /**
     * Single sink for all level methods above; the subclass decides whether to print, filter,
     * queue or write the message.
     */
    protected abstract void save(LogLevel level, String tag, String msg);

    public String getModuleName() {
        return mModuleName;
    }

    /**
     * 启动相关处理
     * 
     * @param context
     * @return
     */
    protected boolean start(Context context) {
        // Stores the context first so dump and getAppLogDirPath can see it. Returns false only
        // when there is neither a context nor a mounted SD card; otherwise it returns true, even
        // if a directory could not be created.
        mContext = context;
        if (mContext == null && !FileUtil.checkSDCard()) {
            return false;
        }

        // The application context must be a BaseApplication. Its name and device name are read
        // here because getSDCardLogDirPath formats them into the directory path on its first call.
        BaseApplication app = (BaseApplication)mContext.getApplicationContext();
        mAppName = app.getName();
        mDeviceName = app.getDeviceType().getName();

        // 先处理SD卡上的日志目录
        if (FileUtil.checkSDCard()) {
            // 初始化日志文件
            File logDir = new File(getSDCardLogDirPath());
            // Pruning runs only when the directory exists or was just created. The SD card and
            // app-data directories get the same cleanup, since dump may write to either.
            if (createLogDirectory(logDir)) {
                // 删除无用的日志文件
                deleteUselessLogFiles(logDir);
            }
        }

        if (mContext != null) {
            // 初始化日志文件
            File logDir = new File(getAppLogDirPath());
            if (createLogDirectory(logDir)) {
                // 删除无用的日志文件
                deleteUselessLogFiles(logDir);
            }
        }

        return true;
    }

    protected void stop() {
    }

    /**
     * Delegates to LogTagFilter; subclasses call this before keeping a message.
     */
    protected boolean checkTag(String tag) {
        return mTagFilter.accept(tag);
    }

    /**
     * 输出信息
     * 
     * @param msg
     *            输出的信息
     * @throws IOException
     */
    protected void dump(String msg) throws IOException {
        // With no SD card and no context there is no directory to write to, so the text goes to
        // logcat at info level instead.
        if (!FileUtil.checkSDCard() && mContext == null) {
            Log.i(TAG, msg);
            return;
        }

        // The SD card directory wins whenever it is mounted; the app-data directory is used only
        // without it.
        File curLogFile = getLatestLogFile(FileUtil.checkSDCard() ? getSDCardLogDirPath() : getAppLogDirPath());

        BufferedWriter writer = null;
        try {
            // The stream is opened in append mode on each call and closed in finally, so each
            // batch lands at the end of the current file and no handle is held between calls.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(curLogFile, true), "UTF-8"));
            writer.write(msg);
        } catch (Exception ex) {
            // Write failures are logged with the message text and swallowed. An IOException raised
            // while choosing or creating the file, before the try, reaches the caller.
            Log.e(TAG, "Failed to write msg: " + msg, ex);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) {
                    Log.e(TAG, "Failed to close the BufferedWriter.", ex);
                }
            }
        }
    }

    /**
     * Log.wtf exists only from API level 8, which the annotation declares. A null level and
     * LogLevel.S print nothing.
     */
    @TargetApi(8)
    protected void print(LogLevel level, String tag, String msg) {
        if (level == null) {
            return;
        }

        switch (level) {
            case V:
                Log.v(tag, msg);
                break;
            case D:
                Log.d(tag, msg);
                break;
            case I:
                Log.i(tag, msg);
                break;
            case W:
                Log.w(tag, msg);
                break;
            case E:
                Log.e(tag, msg);
                break;
            case F:
                Log.wtf(tag, msg);
                break;
            case S:
            default:
                // do nothing.
                break;
        }
    }

    /**
     * Makes sure the directory exists, asks the overload below for today's file, and creates that
     * file on disk if it is new. Returns null when the directory cannot be made.
     */
    private File getLatestLogFile(String dirPath) throws IOException {
        File logDir = new File(dirPath);
        if (!createLogDirectory(logDir)) {
            return null;
        }

        File curLogFile = getLatestLogFile(logDir, new Date());
        if (!curLogFile.exists()) {
            curLogFile.createNewFile();
        }

        return curLogFile;
    }

    /**
     * 获取当前日志文件
     * 
     * @param logDir
     * @param day
     * @return
     */
    private File getLatestLogFile(File logDir, Date day) {
        // Returns null for a missing directory. Otherwise the caches are filled once, from
        // whichever directory the first call passes, and reused for every later call.
        if (logDir == null || !logDir.isDirectory()) {
            return null;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        if (mSortedLogFiles == null) {
            // 用文件名排序就行了
            mSortedLogFiles = getSortedLogFiles(logDir);

            // 获取文件计数
            getCurLogFileInfo(day, dateFormat);
        }

        String dirName = logDir.getPath() + File.separator;
        String strDay = dateFormat.format(day);
        String fileDate = dateFormat.format(mFileDate);
        // Dates are compared as yyyyMMdd text. When the day has changed, expired files are dropped
        // and the counter restarts at 1 under the new day.
        if (strDay.compareToIgnoreCase(fileDate) != 0) {
            deleteExpiredLogFiles();
            mFileCount = 1;
            mFileDate = day;
            fileDate = strDay;
        }

        // The name is the day, an underscore, the padded counter and ".log"; for example, counter
        // 3 gives yyyyMMdd_003.log.
        File latestLogFile = new File(dirName + fileDate + "_" + mFileCountFormat.format(mFileCount) + ".log");
        // The current file counts too, also when it is the first of an empty folder or of a new
        // day.
        if (!mSortedLogFiles.contains(latestLogFile))
            mSortedLogFiles.add(latestLogFile);
        // A file that does not exist yet has length 0, so this loop stops at the first counter
        // whose file is missing or below LogConfig.FILE_MAX_SIZE. Example: if _002 is full and
        // _003 is absent, the counter becomes 3, and _003 is listed and returned.
        while (latestLogFile.length() >= LogConfig.FILE_MAX_SIZE) {
            // The counter wraps from 999999999 back to 1 rather than overflowing.
            mFileCount = mFileCount == 999999999 ? 1 : mFileCount + 1;

            latestLogFile = new File(dirName + fileDate + "_" + mFileCountFormat.format(mFileCount) + ".log");
            mSortedLogFiles.add(latestLogFile);
        }

        // 最多只能有 LogConfig.FILE_MAX_NUMBER 个日志文件
        while (mSortedLogFiles.size() > LogConfig.FILE_MAX_NUMBER) {
            // Removes from the front, where the sorted load and the appended rising counters put
            // the oldest names, and deletes each removed file from disk.
            mSortedLogFiles.remove(0).delete();
        }

        return latestLogFile;
    }

    /**
     * 返回按日志文件名排序的文件列表
     * 
     * @param logDir
     * @return
     */
    private List<File> getSortedLogFiles(File logDir) {
        // Lists only names accepted by LogFileNameFilter and returns them sorted by
        // mFileComparator. A missing directory or no matches give an empty, modifiable list.
        if (logDir == null || !logDir.isDirectory()) {
            return new ArrayList<File>();
        }

        File[] files = logDir.listFiles(mFileNameFilter);
        if (files == null || files.length == 0) {
            return new ArrayList<File>();
        }

        Arrays.sort(files, mFileComparator);

        List<File> sortedFiles = new ArrayList<File>();
        for (File file : files) {
            sortedFiles.add(file);
        }

        return sortedFiles;
    }

    /**
     * Runs only while mFileCount still holds its initial -1. With no files it starts at counter 1
     * for now; otherwise it resumes from the last, highest-named file.
     */
    private void getCurLogFileInfo(Date now, SimpleDateFormat fileNameFormat) {
        if (mFileCount != -1) {
            return;
        }

        int fileCount = mSortedLogFiles.size();
        if (fileCount == 0) {
            mFileCount = 1;
            mFileDate = now;
            return;
        }

        File lastLogFile = mSortedLogFiles.get(fileCount - 1);
        String fileName = lastLogFile.getName();
        // Example: "yyyyMMdd_012.log" loses ".log" and is split at the last underscore, yielding
        // the date part and counter 12.
        fileName = fileName.replace(".log", "");

        // 从文件名分析出日志文件日期和数量信息。
        int index = fileName.lastIndexOf("_");
        // 日期
        String date = fileName.substring(0, index);
        // An unparsable date falls back to now, and an unparsable counter falls back to 1, so
        // writing can continue.
        try {
            mFileDate = fileNameFormat.parse(date);
        } catch (ParseException ex) {
            Log.e(TAG, "Failed to parse the file name.", ex);
            mFileDate = now;
        }

        // 数量
        String count = fileName.substring(index + 1);
        try {
            mFileCount = Integer.parseInt(count);
        } catch (NumberFormatException ex) {
            Log.e(TAG, "Failed to parse the file name.", ex);
            mFileCount = 1;
        }

        return;
    }

    /** 删除已经过期的日志文件 */
    private void deleteExpiredLogFiles() {
        if (mSortedLogFiles == null || mSortedLogFiles.isEmpty()) {
            return;
        }

        // Iterates over a copy because removing from mSortedLogFiles while iterating it would
        // throw ConcurrentModificationException.
        List<File> logFilesClone = new ArrayList<File>(mSortedLogFiles);
        LogFileExpiredFilter expiredFilter = new LogFileExpiredFilter();
        for (File file : logFilesClone) {
            // Files named before the LogConfig.FILE_SAVE_DAYS cutoff are deleted from disk and
            // dropped from the cache.
            if (expiredFilter.accept(file.getParentFile(), file.getName())) {
                file.delete();
                // 删除的日志文件，要从文件列表中移去
                mSortedLogFiles.remove(file);
            }
        }
    }

    /**
     * 删除无用的日志文件，目前情况有： 1、保存时间超过了保存天数限制的日志文件 2、文件数量超过文件最大数量限制的日志文件
     * 
     * @param logDir
     *            文件所在目录
     */
    private void deleteUselessLogFiles(File logDir) {
        // Checks every entry in the directory, not only log names. Anything LogFileNameFilter
        // rejects, or that LogFileExpiredFilter marks as expired, is deleted before the count
        // limit is applied.
        if (logDir == null || !logDir.isDirectory()) {
            return;
        }

        File[] files = logDir.listFiles();
        if (files == null || files.length <= 0) {
            return;
        }

        LogFileExpiredFilter expiredFilter = new LogFileExpiredFilter();
        for (File file : files) {
            String fileName = file.getName();
            if (!mFileNameFilter.accept(logDir, fileName) || expiredFilter.accept(logDir, fileName)) {
                file.delete();
            }
        }

        // 删除超过最大数量的日志文件
        deleteExcessLogFiles(logDir);
    }

    /**
     * 删除多余的日志文件，是指日志文件数量超过最大数量限制的日志文件
     * 
     * @param logDir
     *            日志文件所在的目录
     */
    private void deleteExcessLogFiles(File logDir) {
        if (logDir == null || !logDir.isDirectory()) {
            return;
        }

        File[] files = logDir.listFiles(mFileNameFilter);
        if (files != null) {
            if (files.length > LogConfig.FILE_MAX_NUMBER) {
                Arrays.sort(files, mFileComparator);
                // Sorted ascending, the first entries are the oldest. If the limit is 10 and there
                // are 13 files, the three lowest names are deleted.
                int delNum = files.length - LogConfig.FILE_MAX_NUMBER;
                for (int i = 0, n = delNum; i < n; ++i) {
                    // 从小到大排列，要删除的日志文件是从前开始的
                    files[i].delete();
                }
            }
        }
    }

    /** 创建日志目录 */
    private boolean createLogDirectory(File logDir) {
        if (logDir == null) {
            return false;
        }

        // A plain file occupying the path is removed first so a directory of that name can be
        // made; the result is what FileUtil.createDirectory reports.
        if (logDir.isFile()) {
            logDir.delete();
        }

        return FileUtil.createDirectory(logDir);
    }

    private String concat(String msg, Throwable tr) {
        // Joins with a single newline so the trace starts on its own line.
        return tr != null ? msg + '\n' + getStackTraceString(tr) : msg;
    }

    private String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "Throwable is null.";
        } else {
            StringWriter sw = new StringWriter();
            tr.printStackTrace(new PrintWriter(sw));
            return sw.toString();
        }
    }

    /** 获取SD卡里的日志文件目录 */
    private String getSDCardLogDirPath() {
        // The path is built once and stored in the static LogConfig.DIR_PATH, so all loggers in
        // the process share that first value. It is formatted from the SD card directory, the app
        // name and the device name.
        if (LogConfig.DIR_PATH == null) {
            LogConfig.DIR_PATH = String.format(LogConfig.DIR_PATH_FORMAT, FileUtil.getSDCardDir(), mAppName,
                    mDeviceName);
        }
        return LogConfig.DIR_PATH;
    }

    /** 获取应用目录下的日志文件目录 */
    private String getAppLogDirPath() {
        // A "log" folder under the app's data directory; it needs mContext, which start sets.
        return mContext.getApplicationInfo().dataDir + File.separator + "log";
    }

    protected boolean isDebug() {
        // Always true here, so save in subclasses echoes every message to logcat; subclasses may
        // override it.
        return true;
    }

}
