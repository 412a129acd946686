package com.lorrirex.common.compressor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 压缩解压工具包 支持所有JAVA支持的zip压缩
 * <ul>
 * <li>压缩字节数组</li>
 * <li>解压字节数组</li>
 * <li>解压ZIP文件</li>
 * <li>压缩多个文件压缩</li>
 * <ul>
 */
public class ZipUtil {
	/** 缓冲区大小 */
	private static final int BUFF_SIZE = 1024 * 1024;

	/**
	 * 压缩字节数组
	 * 
	 * @param in
	 *            需要压缩的字节数组
	 * @return 返回压缩后的数据内容
	 */
	public static byte[] zipBuffer(byte[] in) throws IOException {
		// Pairs with unZipBuffer, which reads only the first entry.
		ZipOutputStream zos = null;
		ByteArrayOutputStream bos = null;
		try {
			bos = new ByteArrayOutputStream();
			zos = new ZipOutputStream(bos);
			zos.putNextEntry(new ZipEntry("buffer"));
			zos.write(in);
			// finish writes the central directory; without it toByteArray returns an incomplete
			// archive.
			zos.finish();
			return bos.toByteArray();
		} finally {
			try {
				if (bos != null)
					bos.close();
			} catch (IOException ex) {

			}
			try {
				if (zos != null)
					zos.close();
			} catch (IOException ex) {

			}
		}
	}

	/**
	 * 压缩多个文件到目标文件
	 * 
	 * @param fileList
	 *            需要压缩的文件列表
	 * @param dst
	 *            压缩目标文件
	 */
	public static void zipFiles(Collection<File> fileList, File dst)
			throws IOException {
		ZipOutputStream zos = null;
		try {
			zos = new ZipOutputStream(new BufferedOutputStream(
					new FileOutputStream(dst), BUFF_SIZE));
			for (File file : fileList) {
				// An empty root path makes each top-level file's entry name start with its own
				// name.
				zipFile(file, zos, "");
			}
		} finally {
			try {
				if (zos != null)
					zos.close();
			} catch (IOException ex) {

			}
		}
	}

	/**
	 * 根据指定的注释压缩多个文件
	 * 
	 * @param fileList
	 *            需要压缩的文件列表
	 * @param dst
	 *            目标文件
	 * @param comment
	 *            注释
	 * @throws IOException
	 */
	public static void zipFiles(Collection<File> fileList, File dst,
			String comment) throws IOException {
		ZipOutputStream zos = null;
		try {
			zos = new ZipOutputStream(new BufferedOutputStream(
					new FileOutputStream(dst), BUFF_SIZE));
			for (File file : fileList) {
				zipFile(file, zos, "");
			}
			// The comment is written with the central directory when zos closes, so it only needs
			// setting before close.
			zos.setComment(comment);
		} finally {
			try {
				if (zos != null)
					zos.close();
			} catch (IOException ex) {

			}
		}
	}

	/**
	 * 解压字节数组
	 * 
	 * @param in
	 *            需要解压的字节对象
	 * @return 解压后的字节数组
	 */
	public static byte[] unZipBuffer(byte[] in) throws IOException {
		ZipInputStream zin = null;
		ByteArrayInputStream bin = null;
		ByteArrayOutputStream bout = null;
		try {
			bin = new ByteArrayInputStream(in);
			zin = new ZipInputStream(bin);
			// Only the first entry is read; with no entry, read returns -1 and the result is an
			// empty array.
			zin.getNextEntry();
			bout = new ByteArrayOutputStream();
			byte[] buff = new byte[BUFF_SIZE];
			int len = -1;
			while ((len = zin.read(buff)) > 0) {
				bout.write(buff, 0, len);
				bout.flush();
			}
			return bout.toByteArray();
		} finally {
			try {
				if (bout != null)
					bout.close();
			} catch (IOException ex) {

			}
			try {
				if (bin != null)
					bin.close();
			} catch (IOException ex) {

			}
			try {
				if (zin != null)
					zin.close();
			} catch (IOException ex) {

			}
		}
	}

	/**
	 * 解压zip文件内容
	 * 
	 * @param zip
	 *            需要解压的zip文件
	 * @param dstDirPath
	 *            解压的目标路径
	 */
	public static void unZipFile(File zip, String dstDirPath)
			throws ZipException, IOException {
		InputStream in = null;
		OutputStream out = null;
		ZipFile zipFile = null;
		try {
			File dir = new File(dstDirPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			zipFile = new ZipFile(zip);
			for (Enumeration<?> entries = zipFile.entries(); entries
					.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				in = zipFile.getInputStream(entry);
				String dstPath = dstDirPath + File.separator + entry.getName();
				// The check below appends the separator so a sibling like /data/out2 does not pass
				// as inside /data/out; an entry resolving to dir itself is skipped too.
				File dstFile = new File(dstPath);
				// 跳过指向目标目录之外的条目
				if (!dstFile.getCanonicalPath().startsWith(
						dir.getCanonicalPath() + File.separator)) {
					// The stream is opened before the check, so skipped entries must close it.
					in.close();
					continue;
				}
				// 目录条目只建目录
				if (entry.isDirectory()) {
					dstFile.mkdirs();
					in.close();
					continue;
				}
				// Parents are created here because a file entry may come before its directory
				// entry, or have none.
				if (!dstFile.exists()) {
					File dstParentFile = dstFile.getParentFile();
					if (!dstParentFile.exists())
						dstParentFile.mkdirs();
					dstFile.createNewFile();
				}
				// FileOutputStream truncates, so existing files are overwritten.
				out = new FileOutputStream(dstFile);
				byte[] buffer = new byte[BUFF_SIZE];
				int len = 0;
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
					out.flush();
				}
				// Closed per entry; finally only reaches the streams of the entry in progress when
				// an exception occurs.
				in.close();
				out.close();
			}
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException ex) {

			}
			try {
				if (out != null)
					out.close();
			} catch (IOException ex) {

			}
			try {
				if (zipFile != null) // 关闭流
					zipFile.close();
			} catch (IOException ex) {

			}
		}
	}

	/**
	 * 解压zip文件中名称包含指定字符串的条目
	 * 
	 * @param zip
	 *            需要解压的zip文件
	 * @param dstDirPath
	 *            解压的目标路径
	 * @param suffix
	 *            条目名称需包含的字符串
	 * @return 解压后的文件列表
	 */
	public static ArrayList<File> unZipFile(File zip, String dstDirPath,
			String suffix) throws ZipException, IOException {
		InputStream in = null;
		OutputStream out = null;
		ZipFile zipFile = null;
		try {
			File dir = new File(dstDirPath);
			if (!dir.exists()) {
				dir.mkdir();
			}
			ArrayList<File> fileList = new ArrayList<File>();
			zipFile = new ZipFile(zip);
			for (Enumeration<?> entries = zipFile.entries(); entries
					.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				String fileName = entry.getName();
				// A match anywhere in the path counts, e.g. ".so" matches "lib/a.so" and "x.sox";
				// an empty suffix matches every entry.
				if (fileName.contains(suffix)) {
					in = zipFile.getInputStream(entry);
					String dstPath = dstDirPath + File.separator
							+ entry.getName();
					File dstFile = new File(dstPath);
					// 跳过指向目标目录之外的条目
					if (!dstFile.getCanonicalPath().startsWith(
							dir.getCanonicalPath() + File.separator)) {
						in.close();
						continue;
					}
					// 目录条目只建目录
					if (entry.isDirectory()) {
						dstFile.mkdirs();
						in.close();
						continue;
					}
					if (!dstFile.exists()) {
						File dstParentFile = dstFile.getParentFile();
						if (!dstParentFile.exists())
							dstParentFile.mkdirs();
						dstFile.createNewFile();
					}
					out = new FileOutputStream(dstFile);
					byte[] buffer = new byte[BUFF_SIZE];
					int len = 0;
					while ((len = in.read(buffer)) > 0) {
						out.write(buffer, 0, len);
						out.flush();
					}
					// Only written files are listed; directories and skipped entries are not.
					fileList.add(dstFile);
					in.close();
					out.close();
				}
			}
			return fileList;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException ex) {

			}
			try {
				if (out != null)
					out.close();
			} catch (IOException ex) {

			}
			try {
				if (zipFile != null)
					zipFile.close();
			} catch (IOException ex) {

			}
		}
	}

	/**
	 * 唯一的压缩方法
	 * 
	 * @param file
	 *            需要压缩的文件
	 * @param zos
	 *            Zip文件输出流
	 * @param rootPath
	 *            压缩的跟目录
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private static void zipFile(File file, ZipOutputStream zos, String rootPath)
			throws FileNotFoundException, IOException {
		// Builds the entry path, e.g. "" with "a" gives "a", then "a" with "b.txt" gives "a/b.txt"
		// on a "/" platform.
		rootPath = rootPath + (rootPath.trim().length() == 0 ? "" : File.separator)
				+ file.getName();
		if (file.isDirectory()) // 如果是文件夹
		{
			// Recursion adds only files, so empty directories produce no entry.
			for (File fileSec : file.listFiles()) {
				zipFile(fileSec, zos, rootPath);
			}
		} else {
			BufferedInputStream bis = null;
			try {
				byte[] buffer = new byte[BUFF_SIZE];
				bis = new BufferedInputStream(
						new FileInputStream(file), BUFF_SIZE); // 为缓冲大小认为
																// 1MB

				zos.putNextEntry(new ZipEntry(rootPath));
				int size = 0;
				while ((size = bis.read(buffer)) != -1)
					zos.write(buffer, 0, size);
			} finally {
				try {
					if (bis != null)
						bis.close();
				} catch (IOException ex) {
				}
				try {
					if (zos != null) {
						// closeEntry runs even after a read failure so the stream is ready for the
						// next entry.
						zos.flush();
						zos.closeEntry();
					}
				} catch (IOException ex) {
				}
			}
		}
	}
}
