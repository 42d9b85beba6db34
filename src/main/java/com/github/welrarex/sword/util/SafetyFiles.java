/*
 * Reads and writes whole text files while holding a file lock on the file's channel, so processes
 * that also lock the file do not see half-written content. writeText takes an exclusive lock,
 * truncates the file and writes the encoded text. readText takes a shared lock and reads the
 * channel to its end before decoding. Both retry while tryLock throws, which happens when the lock
 * is already taken in this JVM. Both treat a null lock, which means another process holds it, as a
 * skipped write or as an error. openInputStream checks the path before readText opens it.
 */
package com.github.welrarex.sword.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件操作工具
 * 
 */
public class SafetyFiles {

	private static final Logger LOG = LoggerFactory.getLogger(SafetyFiles.class);
	
	/**
	 * 写文本
	 */
	public static boolean writeText(File file, String text, String charset) throws IOException {
        // Stays false unless the lock was obtained and the write finished, so a caller sees false
        // when another process held the lock.
        boolean suc = false;
        if(!file.exists()) {
        	FileUtil.createFile(file);
        }
        FileOutputStream fileOutputStream=null;
        FileChannel fileChannel=null;
        FileLock fileLock=null;
		try {
			// The stream is opened in append mode, so the file is truncated only once the lock is
			// held; a skipped write leaves the content as it was.
			fileOutputStream=new FileOutputStream(file, true);
			fileChannel=fileOutputStream.getChannel();
			// The give-up bound is half of Long.MAX_VALUE attempts, about 4.6e18, so in practice
			// the loop keeps retrying until the lock held in this JVM is freed.
			for(long tryTimes=0;;) {
				
				try {
					tryTimes++;
					fileLock=fileChannel.tryLock();
					
				} catch (Exception e) {
					LOG.error("FileLock occupied operation-ing File = {}，thread = {}",
							file.getAbsolutePath(),
							Thread.currentThread().getName());
					if(null==fileLock) {
						if(tryTimes > Long.MAX_VALUE>>1) {
							throw new IOException("FileLock require failed when writeText to file: "+file.getAbsolutePath());
						}
					}
					continue;
				}
				
				// A null lock leaves the file untouched and falls through to break, so the method
				// returns false rather than waiting.
				if(null!=fileLock) {
					fileChannel.truncate(0);
					// An unknown charset name throws UnsupportedEncodingException here, which is
					// after the truncation, so the file is left empty.
					fileChannel.write(ByteBuffer.wrap(text.getBytes(charset)));
					suc = true;
				} 
				
				break;
				
			}
			
		}finally {
			Utils.release(fileLock);
			Utils.close(fileChannel);
			Utils.close(fileOutputStream);
		}
		return suc;
    }
	
	/**
	 * 读文本
	 */
	public static String readText(File file, String charset) throws IOException {
		FileInputStream input = openInputStream(file);
		FileChannel fileChannel=input.getChannel();
		FileLock fileLock=null;
		for(long tryTimes=0;;) {
			
			try {
				tryTimes++;
				fileLock=fileChannel.tryLock(0, Long.MAX_VALUE, true);
				
			} catch (Exception e) {
				LOG.error("Occupied operation-ing File = {}，thread = {}",
						file.getAbsolutePath(),
						Thread.currentThread().getName());
				if(null==fileLock) {
					if(tryTimes > Long.MAX_VALUE>>1) {
						throw new IOException("FileLock require failed when readText from file: "+file.getAbsolutePath());
					}
				}
				continue;
			}
			try {
				// A null lock means another process holds an exclusive lock: an error, not an empty text.
				if(null==fileLock) {
					throw new IOException("FileLock require failed when readText from file: "+file.getAbsolutePath());
				}
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				if(null!=fileLock) {
					// Reads in 1 KB chunks: position() is the byte count of each read, and clear()
					// resets the buffer for the next read.
					ByteBuffer byteBuffer=ByteBuffer.allocate(1<<10);
					while(fileChannel.read(byteBuffer)!=-1) {
						byteArrayOutputStream.write(byteBuffer.array(),0,byteBuffer.position());
						byteBuffer.clear();
					}
				}
				return byteArrayOutputStream.toString(charset);
			}finally {
				Utils.release(fileLock);
				Utils.close(fileChannel);
				Utils.close(input);
			}
			
		}
	}

	/**
     * 打开输入流
     *
     * @param file 文件
     * @return 输入流
     */
	public static FileInputStream openInputStream(File file) throws IOException {
        if (file.exists()) {
            if (file.isDirectory()) {
                throw new IOException("File '" + file + "' exists but is a directory");
            }
            if (file.canRead() == false) {
                throw new IOException("File '" + file + "' cannot be read");
            }
        } else {
            throw new FileNotFoundException("File '" + file + "' does not exist");
        }
        return new FileInputStream(file);
    }
	
	private SafetyFiles() {
		
	}
	
}
