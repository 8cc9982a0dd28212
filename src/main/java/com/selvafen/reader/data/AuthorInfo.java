/*
 * Reads an optional author-information file from external storage and serves author names, text
 * and voice clips out of it. The file's length must equal FILELENGTH. newInstance builds one
 * shared instance, whose private constructor reads the header and three offset tables once and
 * keeps them in memory. getAuthorInfo reopens the file for each text lookup, while playAuthorInfo
 * hands VoiceList a file offset and length instead of the bytes. Callers get an index from
 * getAuthorIndex and pass it to the other two, which check it against the author count and the
 * file bounds.
 */
package com.selvafen.reader.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import com.selvafen.reader.voice.VoiceList;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class AuthorInfo {
	private static AuthorInfo authorInfo = null;
	
	public static final String FILENAME = "AuthorInfo.bin";
	/**
	 * Address with the path segment left unencoded; getUrl builds the same address with that
	 * segment UTF-8 percent-encoded.
	 */
	public static final String URL = "http://www.reader-download.example/download/" + 
			"\u70b9\u8bfb\u673a" + "/" + FILENAME;
	/**
	 * Exact byte size the file must have: the constructor rejects any other length, and isInFile
	 * bounds every later read by it.
	 */
	public static final int FILELENGTH = 83045100;
	
	/**
	 * Builds the instance at most once, and only if the file exists and its tables can be read.
	 * Otherwise instance() keeps returning null, so callers must check for it.
	 */
	public static void newInstance(Context context) {
		if (authorInfo == null) {
			String authorInfoFileName = 
					Environment.getExternalStorageDirectory().getAbsolutePath() +
					"/com.selvafen.reader" + "/" + FILENAME;	
			File file = new File(authorInfoFileName);
			if (file.exists()) {
				authorInfo = new AuthorInfo(context);
				if (authorInfo.authors == null) {
					authorInfo = null;
				}
			}
		}
	}
	
	public static AuthorInfo instance() {
		return authorInfo;
	}
	
	public static String getUrl() {
		String url = null;
		// If UTF-8 encoding is reported unsupported, the raw segment is used, giving the same
		// value as URL.
		try {
			url = "http://www.reader-download.example/download/" + 
					URLEncoder.encode("\u70b9\u8bfb\u673a", "utf-8") +
					"/" + FILENAME;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			url = "http://www.reader-download.example/download/" + "\u70b9\u8bfb\u673a" +
					"/" + FILENAME;
		}
		
		return url;
	}
	
	/**
	 * Works in long so offset + len cannot wrap; for example offset 83000000 with len 100000 sums
	 * to 83100000, which exceeds FILELENGTH and is rejected.
	 */
	private static boolean isInFile(long offset, long len) {
		return offset >= 0 && len >= 0 && offset + len <= FILELENGTH;
	}
	
	/**
	 * Assembles four bytes little-endian, masking each shifted byte so sign extension cannot leak
	 * into higher bits; bytes 0x10, 0x01, 0x00, 0x00 give 0x0110 = 272.
	 */
	private int byteArrayToInt(byte[] b, int offset) {  
         return   b[offset] & 0xff   
                 | (b[offset+1] << 8) & 0xff00   
                 | (b[offset+2] << 16) & 0xff0000   
                 | (b[offset+3] << 24) & 0xff000000;  
     }
	
	private AssetManager manager;
	private Context context;
	/**
	 * Maps each name to its position in the tables, and that same position indexes infoIndexes and
	 * voiceIndexes.
	 */
	private HashMap<String, Integer> authors;
	/**
	 * Holds authorNum + 1 offsets relative to infoData, so entry i's text spans infoIndexes[i] up
	 * to infoIndexes[i+1].
	 */
	private int[] infoIndexes;
	private int infoData;
	private int[] voiceIndexes;
	private int voiceData;
	private String authorInfoFileName;
	/**
	 * The 64-byte header holds little-endian ints at 36 (count), 40 (name index), 44 (name data),
	 * 48 (info index), 52 (info base), 56 (voice index) and 60 (voice base). Any exception leaves
	 * authors null, and newInstance then drops the instance.
	 */
	private AuthorInfo(Context context) {
		this.context = context;
		RandomAccessFile raf = null;
		try {
			authors = new HashMap<String, Integer>();
			authorInfoFileName = 
					Environment.getExternalStorageDirectory().getAbsolutePath() +
					"/com.selvafen.reader" + "/" + FILENAME;
			raf = new RandomAccessFile(authorInfoFileName, "r");
			if (raf.length() != FILELENGTH) {
				throw new RuntimeException("文件错误");
			}
			byte[] buffer = new byte[64];
			raf.read(buffer);
			int authorNum = byteArrayToInt(buffer, 36);
			// The count is widened to long so a huge value cannot overflow before being compared
			// with the file size.
			if (authorNum < 0 || (authorNum + 1L) * 4 > FILELENGTH) {
				throw new RuntimeException("文件错误");
			}
			// One buffer serves all three tables, since each holds authorNum + 1 four-byte
			// entries.
			byte[] indexData = new byte[(authorNum + 1)*4];
			int authorNameIndexAddr = byteArrayToInt(buffer, 40);
			raf.seek(authorNameIndexAddr);
			raf.read(indexData);
			
			// Total name bytes are the last offset minus the first; offsets 0, 6, 14 give a
			// 14-byte name block.
			long nameLen = (long) byteArrayToInt(indexData, authorNum*4) -
			    byteArrayToInt(indexData, 0);
			if (!isInFile(0, nameLen)) {
				throw new RuntimeException("文件错误");
			}
			byte[] nameData = new byte[(int) nameLen];
			raf.seek(byteArrayToInt(buffer, 44));
		    raf.read(nameData);
		    
		    authors = new HashMap<String, Integer>(authorNum);
		    int offset;
		    int dataLen;
		    // Each name is the GBK text between consecutive offsets, so offsets 6 and 14 give an
		    // 8-byte name. A repeated name keeps the later index.
		    for (int i = 0; i < authorNum; i++) {
		    	offset = byteArrayToInt(indexData, i*4);
		    	dataLen = byteArrayToInt(indexData, (i+1)*4);
		    	String name = 
		    			new String(nameData, offset, dataLen - offset, "gbk");
		    	authors.put(name, i);
		    }
		    
		    // authorNum + 1 offsets, so the last author's length can be computed
		    raf.seek(byteArrayToInt(buffer, 48));
		    raf.read(indexData);
		    infoIndexes = new int[authorNum + 1];
		    for (int i = 0; i <= authorNum; i++) {
		    	infoIndexes[i] = byteArrayToInt(indexData, i*4);
		    }
		    // This base is added to each info offset in getAuthorInfo to get an absolute file
		    // position; voiceData plays the same role for voice.
		    infoData = byteArrayToInt(buffer, 52);
		    
		    raf.seek(byteArrayToInt(buffer, 56));
		    raf.read(indexData);
		    voiceIndexes = new int[authorNum + 1];
		    for (int i = 0; i <= authorNum; i++) {
		    	voiceIndexes[i] = byteArrayToInt(indexData, i*4);
		    }
		    voiceData = byteArrayToInt(buffer, 60);
		    
		} catch(Exception ex) {
			ex.printStackTrace();
			authors = null;
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns -1 for a name not in the table.
	 */
	public int getAuthorIndex(String name) {
		Integer index = authors.get(name);
		if (index != null) {
			return index;
		} else {
			return -1;
		}
	}
	
	/**
	 * Any exception while reading is swallowed, so null means out of range, out of bounds, or a
	 * failed read.
	 */
	public String getAuthorInfo(int num) {
		if (num < 0 || num >= authors.size())
			return null;
		RandomAccessFile raf = null;
		String info = null;
		try {
			// Position is base plus offset, and size is the next offset minus this one; base 1000
			// with offsets 200 and 500 reads 300 bytes at 1200.
			long start = (long) infoData + infoIndexes[num];
			long size = (long) infoIndexes[num+1] - infoIndexes[num];
			if (!isInFile(start, size)) {
				return null;
			}
			int offset = (int) start;
			int len = (int) size;
			byte[] data = new byte[len];
			raf = new RandomAccessFile(authorInfoFileName, "r");
			raf.seek(offset);
			raf.read(data);
			info = new String(data, "gbk");
		} catch (Exception ex) {
			
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return info;
	}
	
	/**
	 * Reads nothing itself: the byte range is queued with VoiceList, which plays it from the file.
	 */
	public void playAuthorInfo(int num) {
		if (num < 0 || num >= authors.size())
			return;
		long start = (long) voiceData + voiceIndexes[num];
		long size = (long) voiceIndexes[num+1] - voiceIndexes[num];
		if (!isInFile(start, size))
			return;
		int offset = (int) start;
		int len = (int) size;
		VoiceList.addFileVoice(authorInfoFileName, offset, len);
	}
}
