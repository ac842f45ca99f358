/*
 * Provides file-system helpers: extracting a zip archive into a directory and then deleting the
 * archive, copying a directory tree, and deleting files or whole trees. copyDirectory recurses
 * into subdirectories and copies each regular file with copyFile, calling PermissionUtil.chmod755
 * on the source first. deleteDir and deleteDirWithFile remove a directory's contents depth first
 * before removing the directory itself.
 */
package com.quatelix.ota.common;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {
	private static final String TAG = "RsFileUtil";

	/**
	 * Extracts entry by entry and deletes the archive only after the stream is closed, so an
	 * IOException partway through leaves the archive in place.
	 */
	public static void UnZipFolder(String zipFileString, String outPathString) throws IOException {
		File outfile = new File(outPathString);
		if (!outfile.exists()) {
			outfile.mkdirs();
		}
		
		ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFileString));
		ZipEntry zipEntry;
		String szName = "";
		while ((zipEntry = inZip.getNextEntry()) != null) {
			szName = zipEntry.getName();
			if (zipEntry.isDirectory()) {
				// strip the trailing separator of the directory entry
				szName = szName.substring(0, szName.length() - 1);
				new File(outPathString + File.separator + szName).mkdirs();

			} else {
				// For output /data/up, the entry a/b.bin maps to /data/up/a/b.bin, while an entry
				// ../x resolves outside /data/up and fails the check below.
				File file = new File(outPathString + File.separator + szName);
				// skip entries that would be written outside the target directory
				if (!file.getCanonicalPath().startsWith(outfile.getCanonicalPath() + File.separator)) {
					continue;
				}
				if (!file.exists()) {
				
					file.createNewFile();
				}
				// get the output stream of the file
				FileOutputStream out = new FileOutputStream(file);
				int len;
				byte[] buffer = new byte[1024];
				// read (len) bytes into buffer
				while ((len = inZip.read(buffer)) != -1) {
					// write (len) byte from buffer at the position 0
					out.write(buffer, 0, len);
					out.flush();
				}
				out.close();
			}
		}
		inZip.close();
		
		// 解压完之后删除压缩包文件
		deleteFile(zipFileString);
	}
	
    public static void copyDirectory(String sourceDir, String targetDir) throws IOException { 
    	File file = new File(targetDir);
		if (!file.exists()) {
			file.mkdirs();
		}
        // 复制路径下的所有文件  
    	File[] sourceFile=new File(sourceDir).listFiles();  
    	// listFiles returns null when the source is missing or not a readable directory, and that
    	// case is reported as an IOException with no message.
    	if (sourceFile == null) {
    		throw new IOException();
    	}
        for(int i=0;i<sourceFile.length;i++) {  
            if(sourceFile[i].isFile()) {  
                // 源文件
                File sourceFilePath=sourceFile[i]; 
                // 目标文件
                File targetFilePath=new File(new File(targetDir).getAbsolutePath()+File.separator+sourceFile[i].getName()); 
                Logger.i(TAG, sourceFilePath.getPath());
                PermissionUtil.chmod755(sourceFilePath.getPath(), true);
                copyFile(sourceFilePath, targetFilePath);  
            }  
            if(sourceFile[i].isDirectory()){
                // 准备复制的源文件夹  
                String dir1=sourceDir + "/"+ sourceFile[i].getName();  
                // 准备复制的目标文件夹  
                String dir2=targetDir + "/"+ sourceFile[i].getName();  
                // The nested call creates the target subfolder itself before copying into it.
                copyDirectory(dir1, dir2);  
            }  
        }  
    }
    
	public static void copyFile(File sourceFilePath, File targetFilePath) throws IOException {  
		// 通过FileOutputStream对象创建一个空的目标文件   
		FileOutputStream targetFile =new FileOutputStream(targetFilePath);  
		// 为目标文件创建一个带缓冲的输出流对象   
		BufferedOutputStream targetBuff = new BufferedOutputStream(targetFile);  
		// 为源文件打开一个输入流对象   
		FileInputStream sourceFile =new FileInputStream(sourceFilePath);  
		// 为源文件型一个带缓冲的输入流对象   
		BufferedInputStream sourceBuff =new BufferedInputStream(sourceFile);  
		// 创建一个初始大小为5K字节的byte型缓冲区   
		byte temp[] =new byte[5*1024];  
		int length = 0;  
		// 循环向缓冲区读入源文件，直到读完   
		while((length = sourceBuff.read(temp)) != -1) {  
			targetBuff.write(temp, 0, length);  
		}  
		// Flushing before close writes the last buffered bytes into the target file.
		targetBuff.flush();  
		sourceBuff.close();  
		targetBuff.close();  
		sourceFile.close();  
		targetFile.close();  
	}  
	
	public static void deleteDir(String dirPath) {
        File file = new File(dirPath);
        deleteDirWithFile(file);
    }

   public static void deleteDirWithFile(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
        	Logger.d(TAG, "file is not exists");
        	return;
        }
        for (File file : dir.listFiles()) {
            if (file.isFile()) {
				Logger.d(TAG, "delete" + file.getPath());
                file.delete();
            } else if (file.isDirectory()) {
                deleteDirWithFile(file); // 递规的方式删除文件夹
            }
        }
        // The directory's own delete succeeds only if every child was removed, and its result is
        // ignored.
        dir.delete();// 删除目录本身
    }

	public static  boolean deleteFile(String filePath) {
		// An empty or null path and a missing file both return false, so false does not always
		// mean a failed delete.
		if(TextUtils.isEmpty(filePath)) {
			Logger.d(TAG, "deleteFile path is null.");
			return false;
		}
		File file = new File(filePath);
		if(file.exists()) {
			return file.delete();
		}
		Logger.d(TAG, "file is not exists");
		return false;
	}
}
