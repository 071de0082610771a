package com.pingan.iobs.sdk.service;

import com.pingan.iobs.sdk.model.Response;
import com.pingan.iobs.sdk.util.EncryptAndDncrypt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps the IobsService transfers with encryption on upload and decryption on download through the
 * given EncryptAndDncrypt.
 */
public class IobsServiceDecorator extends IobsService {
	private EncryptAndDncrypt encryptAndDncrypt;

	public IobsServiceDecorator(EncryptAndDncrypt encryptAndDncrypt){
		this.encryptAndDncrypt = encryptAndDncrypt;
		
	}
	
	 /**
	  * Encrypts f into a cache file and uploads that file with a token built here. The cache file
	  * is deleted once the upload has returned or thrown.
	  */
	 public Response uploadEncryptBigFile(String uploadBucket, String key, File f, 
			 String password) throws Exception{
		 File cacheFile  = getCacheFile(uploadBucket, f, password);
		 try {
			 return upload(uploadBucket, key, cacheFile);
		 } finally {
			 cacheFile.delete();
		 }
	}
	
	public Response uploadEncryptBigFile(String uploadBucket, String key, File f, String uptoken, String password)throws Exception{
		File cacheFile  = getCacheFile(uploadBucket, f, password);
		try {
			return upload(uploadBucket, key, cacheFile,uptoken);
		} finally {
			cacheFile.delete();
		}
		
	}
	
	/**
	 * The stream is first cached to a file. That file then goes through uploadEncryptBigFile,
	 * which encrypts it with password and caches it again. The unencrypted cache file is deleted
	 * afterwards.
	 */
	public Response uploadStreamEncryptBigFile(String uploadBucket,
			String key, InputStream ins, String fileName,String password) throws Exception {
		
		File cacheFile = encryptAndDncrypt.cacheEncryptFile(ins,uploadBucket,fileName);
		try {
			return uploadEncryptBigFile(uploadBucket,key,cacheFile,password);
		} finally {
			cacheFile.delete();
		}
	
	}

	public Response uploadStreamEncryptBigFile(String uploadBucket,
			String key,InputStream ins,String fileName,String uptoken, String passWord) throws Exception {
		
		File cacheFile = encryptAndDncrypt.cacheEncryptFile(ins,uploadBucket,fileName);
		try {
			return uploadEncryptBigFile(uploadBucket, key, cacheFile, uptoken, passWord);
		} finally {
			cacheFile.delete();
		}
		
	}

	private File getCacheFile(String uploadBucket, File f,
			String password) throws Exception {
		InputStream cacheIn = encryptAndDncrypt.encryptFile(f, password);
		return encryptAndDncrypt.cacheEncryptFile(cacheIn,uploadBucket,f.getName());
	}
	
	/**
	 * Uploads the encrypted stream directly without a cache file, passing 0L as the length.
	 */
	public Response uploadEncrypt(String uploadBucket, String key, File file, String passWord) throws Exception {
		
		InputStream ins = encryptAndDncrypt.encryptFile(file,passWord);
		
		return super.uploadStream(uploadBucket, key, ins,file.getName(),0L);
		
	}
	
	public Response uploadEncrypt(String uploadBucket, String key, InputStream ins, String fileName, String passWord) throws Exception {
		
		InputStream in = encryptAndDncrypt.encryptInputStream(ins, passWord);
		
		return super.uploadStream(uploadBucket, key, in,fileName,0L);
		
	}
	
	/**
	 * Returns null when the download fails or its stream cannot be opened or decrypted. Exceptions,
	 * and the error of a failed download, are printed, not thrown.
	 */
	public InputStream downloadDncrypt(String bucket, String key,
			String passWord){
		Response resp = downloadPrivateRs(bucket, key);
		try {
			if (!resp.isOK()) {
				throw new IOException(resp.code() + " " + resp.error());
			}
			InputStream instream = resp.downloadFileStream();
			return encryptAndDncrypt.decryptInputStream(instream,passWord);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}
	
	public InputStream downloadDncryptByUrl(String url,String passWord){
		
		Response resp = download(url);
		try {
			if (!resp.isOK()) {
				throw new IOException(resp.code() + " " + resp.error());
			}
			InputStream instream = resp.downloadFileStream();
			return encryptAndDncrypt.decryptInputStream(instream,passWord);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	
	}
	
	/**
	 * Throws IOException, before destFile is opened, when the download or decryption failed.
	 */
	public File downloadDncryptFile(String bucket, String key,File destFile,
			String passWord) throws FileNotFoundException, IOException{
		InputStream ins = downloadDncrypt(bucket, key, passWord);
		if (ins == null) {
			throw new IOException("download or decryption failed: " + bucket + "/" + key);
		}
		return encryptAndDncrypt.stream2file(ins,destFile);
		
	}

	/**
	 * Returns null on a failed download or an I/O failure instead of throwing.
	 */
	public File downloadDncryptFileByUrl(String url, String passWord,File destFile) {
		
		try {
			InputStream ins = downloadDncryptByUrl(url, passWord);
			if (ins == null) {
				return null;
			}
			return encryptAndDncrypt.stream2file(ins,destFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
		
	}
	
	
}
