/*
 * Saves block progress as a JSON list of Context objects in one directory, one file per bucket and
 * key. initRecorder writes a new list with one Context per block, getRecordCtxList reads it back,
 * and del removes it. set and get move raw bytes. I/O errors in them are printed and not passed
 * on, so a failed write goes unnoticed by the caller.
 */
package com.pingan.iobs.sdk.storage;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pingan.iobs.sdk.auth.EncodeUtil;
import com.pingan.iobs.sdk.common.Config;
import com.pingan.iobs.sdk.model.Context;
import com.pingan.iobs.sdk.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores block progress as bucket_key.json files inside one directory, one file per bucket and
 * key. The key is percent-encoded, "/" included, so every record stays directly in the directory.
 */
public class FileRecorder {
	private final File directory;
	
	 public FileRecorder(String dirPath) throws IOException {
		 directory = new File(dirPath);
	        if(!directory.exists()){
	        	FileUtils.createDirs(dirPath);
	        }
	        // An existing path that is a file, or a directory that could not be created, makes the
	        // constructor throw.
	        if (!directory.isDirectory()) {
	            throw new IOException("does not mkdir");
	        }
	    }
	 
	    public void set(String bucket, String key, byte[] data) {
	        String fileName = bucket+"_"+EncodeUtil.encode(key)+".json";
	        File f = new File(directory, fileName);
	        FileOutputStream fo = null;
	        try {
				fo =new FileOutputStream(f);
				fo.write(data);
			} catch (IOException e) {
				// A failed write is printed and ignored; the caller cannot tell that the record
				// was not saved.
				e.printStackTrace();
			}
	        if(fo != null){
	        	try {
					fo.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
	    }

	    public byte[] get(String bucket, String key) {
	    	String fileName = bucket+"_"+EncodeUtil.encode(key)+".json";
	        File f = new File(directory, fileName);
	        if (!f.exists()) {
	            return null;
	        }
	        FileInputStream fi = null;
	        // The buffer is sized to the file's length and filled by a single read call.
	        byte[] data = new byte[(int) f.length()];
	        int read = 0;
			try {
				fi =new FileInputStream(f);
				read = fi.read(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(fi != null){
				try {
					fi.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	        // Returns null for a missing file, for an empty file (reading into an empty array
	        // gives 0) and when the read failed before any bytes arrived.
	        return read == 0 ? null : data;
	    }
	    
	    public List<Context> initRecorder(File file,String bucket,String key){
	    	List<Context> contextList = new ArrayList<Context>();
	    	// The count is rounded up: a file of 2 * BLOCK_SIZE + 1 bytes gives 2 + 1 = 3 blocks,
	    	// and an empty file gives 0 blocks and the record "[]".
	    	int blockCount = (int) (file.length()/Config.BLOCK_SIZE);
	    	if(file.length()%Config.BLOCK_SIZE !=0){
	    		blockCount++;
	    	}
	    	for (int blockIndex = 1; blockIndex <= blockCount; blockIndex++) {
				// Blocks are numbered from 1 to blockCount.
				contextList.add(new Context(blockIndex,0,false));
			}
	    	String ctxJson = new Gson().toJson(contextList);
	    	set(bucket,key,ctxJson.getBytes());
	    	return contextList;
	    }
	    
	    public List<Context> getRecordCtxList(String bucket,String key){
	    	byte[] bytes = get(bucket,key);
	    	// A record must exist first: get returns null for a missing or empty file, and new
	    	// String throws a NullPointerException on null. The platform default charset matches
	    	// the one getBytes used in initRecorder.
	    	String ctxListJson = new String(bytes);
	    	return new Gson().fromJson(ctxListJson, new TypeToken<List<Context>>() {}.getType());
		}
	    public void del(String bucket, String key) {
	    	String fileName = bucket+"_"+EncodeUtil.encode(key)+".json";
	        File f = new File(directory, fileName);
	        f.delete();
	    }
}
