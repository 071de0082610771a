/*
 * Creates directory trees and loads classpath properties files. createDirs first tries mkdirs,
 * then falls back to makeDirs, which rebuilds the path one level at a time through createDir, and
 * throws IOException only when every attempt fails. getProperties loads into one static Properties
 * shared by all calls.
 */
package com.pingan.iobs.sdk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 文件相关工具类
 */
public class FileUtils {
	/**
	 * Every getProperties call loads into this same object and returns it, so keys from earlier
	 * files remain and a repeated key takes its value from the latest load.
	 */
	private static Properties props = new Properties();
	private static FileInputStream in;
	
	/**
	 * 根据提供路径创建目录
	 * @param blockDir
	 * @throws IOException 
	 */
	public static void createDirs(String blockDir) throws IOException
	{
		boolean flag = true;
		File blockDirFile=new File(blockDir);
		if(!blockDirFile.isDirectory()){
			blockDirFile.mkdirs();
		}
		if (!blockDirFile.exists()){
			flag = blockDirFile.mkdirs();
			if (!flag){
				flag = makeDirs(blockDir);
			}
		}
		if (!flag) {
			throw new IOException("Write Index File fail,please check the director : "
					+ blockDirFile.getAbsolutePath());
		}
	}
	
	private static boolean makeDirs(String blockDir) {
		File file = new File(blockDir);
		if (file.mkdirs()) {
			return true;
		} else {
			// The path is rebuilt level by level, from "/" only for an absolute path, so a relative
			// "a/b" stays relative.
			String[] dirs = blockDir.split("/");
			StringBuffer newDir = new StringBuffer(blockDir.startsWith("/") ? "/" : "");
			if (null == dirs || dirs.length == 0) {
				return false;
			} else {
				return createDir(dirs, newDir);
			}
		}
	}

	// 逐级创建目录
	private static boolean createDir(String[] dirs, StringBuffer newDir) {
		for (int i = 0; i < dirs.length; i++) {
			newDir.append(dirs[i]);
			File newFile = new File(newDir.toString());
			// A failed mkdir still counts as success when the directory exists afterwards; only a
			// level that is still missing ends the loop with false.
			if (!newFile.exists())
				if (!newFile.mkdir()) 
					if (!newFile.exists())
						return false;
			newDir.append("/");
		}
		return true;
		
	}
	
	/**
	 * 加载配置文件
	 * @param propertiesName 配置文件名
	 * @return
	 * @throws IOException
	 */
	public static Properties getProperties(String propertiesName) throws IOException {
		 InputStream ins = FileUtils.class.getClassLoader().getResourceAsStream(propertiesName);                 
	     try{
		   props.load(ins);
		 }finally{
		   ins.close();
		 }
		return props;
	}
	 
}
