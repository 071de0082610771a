package com.pingan.iobs.sdk.util;

import com.pingan.iobs.sdk.common.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * 加解密处理类
 */
public class EncryptAndDncrypt {

	/**
	 * 加密入参数据流
	 * 
	 * @param inputStream
	 * @param keySource
	 *            加密因子
	 * @return
	 * @throws Exception
	 */
	public InputStream encryptInputStream(InputStream inputStream, String keySource) throws Exception {
		// The returned stream encrypts as it is read; closing it also closes inputStream, so the
		// caller owns closing it.
		Cipher cipher = CommonUtil.AESCipher(keySource, Cipher.ENCRYPT_MODE);
		return new CipherInputStream(inputStream, cipher);
	}

	/**
	 * 加密文件
	 * 
	 * @param file
	 * @param keySource
	 *            加密因子
	 * @return
	 * @throws Exception
	 */
	public InputStream encryptFile(File file, String keySource) throws Exception {
		// The caller must close the returned stream, which also closes this file stream. The
		// cipher comes first, so a bad keySource leaves no file open.
		Cipher cipher = CommonUtil.AESCipher(keySource, Cipher.ENCRYPT_MODE);
		InputStream inputStream = new FileInputStream(file);
		return new CipherInputStream(inputStream, cipher);
	}

	/**
	 * 解密
	 * 
	 * @param inputStream
	 *            解密输入的文件流
	 * @param keySource
	 *            密钥的字符串（enckey）
	 * @return
	 * @throws Exception
	 */
	public InputStream decryptInputStream(InputStream inputStream, String keySource) throws Exception {
		Cipher cipher = CommonUtil.AESCipher(keySource, Cipher.DECRYPT_MODE);
		return new CipherInputStream(inputStream, cipher);
	}

	/**
	 * 解密
	 * 
	 * @param file
	 *            加密文件
	 * @param keySource
	 *            密钥的字符串（enckey）
	 * @return
	 * @throws Exception
	 */
	public InputStream decryptFile(File file, String keySource) throws Exception {
		Cipher cipher = CommonUtil.AESCipher(keySource, Cipher.DECRYPT_MODE);
		InputStream inputStream = new FileInputStream(file);
		return new CipherInputStream(inputStream, cipher);
	}

	/**
	 * 缓存InputStream转化成的file文件
	 * 
	 * @param in
	 * @param bucket
	 * @param fileName
	 * @return
	 * @throws IOException
	 */
	public File cacheEncryptFile(InputStream in, String bucket,String fileName) throws IOException {
		String baseDirPath = System.getProperty("java.io.tmpdir") +
				File.separator + "iobs";
		// Bucket and fileName are joined with no separator: "b1" + "/x.dat" gives iobs/b1/x.dat,
		// but "b1" + "x.dat" gives iobs/b1x.dat.
		String fileAbPath = baseDirPath + File.separator + bucket + fileName;
		File ceFile =  new File(fileAbPath);  
		// Comparing canonical paths rejects names whose ".." segments resolve outside the base
		// directory. The trailing separator keeps a sibling such as iobs2 from passing the prefix
		// test.
		String baseCanonical = new File(baseDirPath).getCanonicalPath();
		if (!ceFile.getCanonicalPath().startsWith(baseCanonical + File.separator)) {
			throw new IOException("Invalid cache file path: " + bucket + fileName);
		}
		// The parent folder is created here when it doesn't exist yet.
		ceFile.getParentFile().mkdirs();
		return stream2file(in, ceFile);
	}

	/**
	 * 将输入流写入目标文件
	 * 
	 * @param in
	 * @param destFile
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public File stream2file(InputStream in, File destFile) throws FileNotFoundException, IOException {
		OutputStream out = new FileOutputStream(destFile);
		// This method closes both streams, including the caller's input stream, also on failure.
		try {
			byte[] bytes = new byte[1024];
			int len = 0;
			while ((len = in.read(bytes)) > -1) {
				out.write(bytes, 0, len);
			}
		} finally {
			out.close();
			in.close();
		}
		return destFile;
	}

}
