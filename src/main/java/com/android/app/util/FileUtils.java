package com.android.app.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import android.annotation.SuppressLint;

/**
 * 文件工具类
 * 
 */
public final class FileUtils
{
	/**
	 * 创建XML文件    
	 * @param root 根节点
	 * @param fileName 文件名称 (full path)
	 */
	private static void createXmlFile(String root, String fileName) throws FileNotFoundException, ParserConfigurationException, TransformerException
	{
		// The written document holds nothing but an empty root element; an existing file at
		// fileName is overwritten.
		Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		d.appendChild(d.createElement(root));

		Transformer t = TransformerFactory.newInstance().newTransformer();
		DOMSource source = new DOMSource(d);
		t.setOutputProperty(OutputKeys.ENCODING, "utf8");
		StreamResult result = new StreamResult(new PrintWriter(new FileOutputStream(fileName)));
		t.transform(source, result);
	}
 
	/**
	 * 解压缩
	 * @param zipName 压缩文件名称(full path)
	 * @param dir 输出目录名称
	 * @param zipSubDir 压缩包内目录名称
	 * @return void
	 */	
	public static void unzipFile(String zipName, String dir, String zipSubDir) throws IOException
	{
		BufferedInputStream zis;
		byte[] buffer = new byte[1024];

		ZipFile zf = new ZipFile(zipName);
		Enumeration<?> entries = zf.entries();
		String outDir = dir + File.separator + zipSubDir;

		while (entries.hasMoreElements())
		{
			ZipEntry entry = ((ZipEntry) entries.nextElement());
			// Every entry name is checked against dir/zipSubDir, where entries are written, before
			// anything is written, so a name such as "../x" that lands outside it aborts with IOException.
			checkEntryName(outDir, entry.getName());
			String path = outDir + File.separator + entry.getName();
			if (entry.isDirectory())
			{
				// Directories are made under dir/zipSubDir, where the files are written.
				(new File(new String(path.getBytes("ISO-8859-1"), "utf8"))).mkdirs();
				continue;
			}
			File subDir = new File(path).getParentFile();
			if (!subDir.exists())
			{
				// The entry's folder is made, so "a/b.png" needs no directory entry for "a".
				subDir.mkdirs();
			}
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(path)));
			zis = new BufferedInputStream(zf.getInputStream(entry));

			int size = 0;
			while ((size = zis.read(buffer)) != -1)
			{
				bos.write(buffer, 0, size);
			}
			bos.flush();
			bos.close();
			zis.close();
		}
		zf.close();
		
		LogUtils.logInfo("FileUtils-unzipFile", "完成解压缩广告包！", true);	
	}

	/**
	 * 校验压缩包条目名称不超出输出目录
	 * @param base 输出目录
	 * @param name 条目名称
	 */
	private static void checkEntryName(String base, String name) throws IOException
	{
		// Canonical paths resolve ".." and symlinks, so "sub/../../x" is judged by where it really
		// ends up.
		File baseFile = new File(base).getCanonicalFile();
		String basePath = baseFile.getPath();
		String targetPath = new File(baseFile, name).getCanonicalPath();
		// The prefix ends with a separator so that a base of "/data/out" does not accept
		// "/data/out2/x".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		// The base directory itself counts as inside, as for an entry named ".".
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix))
		{
			throw new IOException("Invalid zip entry: " + name);
		}
	}

	/**
	 * 保存文档 
	 * @param doc 文档对象
	 * @param fullPath 保存路径(full path)
	 * @return void
	 */	
	@SuppressLint("NewApi")
	private static void saveXmlDocument(Document doc, String fullPath) throws FileNotFoundException, TransformerException
	{
		// Uses the same output settings as createXmlFile and overwrites any file at fullPath.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		DOMSource source = new DOMSource(doc);
		transformer.setOutputProperty(OutputKeys.ENCODING, "utf8");
		StreamResult realUriStreamResult = new StreamResult(new PrintWriter(new FileOutputStream(fullPath)));
		transformer.transform(source, realUriStreamResult);
	}

	/**
	 * 保存到文件
	 * @param InputStream 流对象
	 * @param fullPath 保存路径(full path)
	 * @return void
	 */	 
	public static void saveStreamToFile(InputStream is, String fullPath) throws IOException
	{
		// fullPath is the file to write, not a directory; its parent must exist. Reads
		// to end of stream, then closes it.
		File realFile = new File(fullPath);
		BufferedInputStream bufferedInputStream = new BufferedInputStream(is);
		BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(realFile));
		int size = 0;
		byte[] buf = new byte[1024];
		try
		{
			while ((size = bufferedInputStream.read(buf)) != -1)
			{
				bufferedOutputStream.write(buf, 0, size);
			}
			bufferedOutputStream.flush();
		}
		finally
		{
			bufferedInputStream.close();
			bufferedOutputStream.close();
		}
	}
	
    /**
     * 流转文本
     * @param InputStream 流对象
     * @return String 文本内容
     */
	public static String readStreamToString(InputStream is) throws IOException
	{
		// Line breaks are dropped: "a\nb" becomes "ab". The stream is not closed here.
		BufferedReader in = new BufferedReader(new InputStreamReader(is, "utf8"));
		StringBuilder buffer = new StringBuilder();
		String line = "";
		while ((line = in.readLine()) != null)
		{
			buffer.append(line);
		}
		return buffer.toString();
	}
	
    /**
     * 文本转文件
     * @param InputStream 流对象
     * @param fullPath 保存路径(full path)
     * @return void
     */
	private static void copyTextToFile(InputStream is, String fullPath) throws IOException
	{
		// Line breaks are dropped while copying, so the output file is a single line.
		File file = new File(fullPath);
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf8"));
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "utf8"));
		String line;
		while ((line = reader.readLine()) != null)
		{
			writer.write(line);
		}
		reader.close();
		writer.flush();
		writer.close();
	}

	/**
	 * 删除单个文件
	 * @param fullPath 文件路径
	 * @return 文件删除成功返回true，否则返回false
	 */	
	public static boolean deleteFile(String fullPath)
	{
		// true means that the path existed and delete() removed it.
		boolean flag = false;
		File file = new File(fullPath);
		if (file.exists()) 
		{
			flag = file.delete();
		}
		return flag;
	}

	/**
	 * 删除目录及目录下的文件
	 * @param dir 目录路径
	 * @return 目录删除成功返回true，否则返回false
	 */
	public static boolean deleteDirectory(String dir)
	{
		// A trailing separator is added; File normalizes it away, so the path names the same
		// directory.
		if (!dir.endsWith(File.separator))
			dir = dir + File.separator;
		File dirFile = new File(dir);
		// Returns false for a missing path or a plain file without touching it.
		if ((!dirFile.exists()) || (!dirFile.isDirectory()))
		{
			return false;
		}
		boolean flag = true; 
		File[] files = dirFile.listFiles(); 
		// Depth-first: children go before their parent, since File.delete cannot remove a
		// non-empty directory.
		for (int i = 0; i < files.length; i++)
		{
			if(files[i].isFile()) 
			{
				flag = FileUtils.deleteFile(files[i].getAbsolutePath()); // 删除子文件
				if (!flag)
					break;
			} 
			else // 删除子目录
			{ 
				flag = FileUtils.deleteDirectory(files[i].getAbsolutePath());
				if (!flag)
					break;
			} 
		}

		return FileUtils.deleteFile(dir);
	}
	 
	/** 
	 * 根据路径返回文件名称
	 * @param String 路径
	 * @return String 文件名称
	 */ 
	public static String getFileName(String path)
	{
		String result;
		if (!"".equals(path))
		{
			// Splits on File.separator; "/sdcard/a/b.apk" gives "b.apk", and "/a/b/" gives "b"
			// because split drops trailing empty strings.
			String[] names = path.split(File.separator);
			result = names[names.length-1];
		} 
		else
		{
			result = "";
		}

		return result;
	}	
	
}
