/*
 * Wraps one file opened for random read-write so a download can continue after the bytes already
 * saved. open creates or reuses the file, getLength reports how much is on disk, seek places the
 * write pointer, write adds chunks there, and close releases the handle.
 */
package com.quatelix.ota.https;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

class ResumableFile {
    
    private File file = null;
    private RandomAccessFile randomAccessFile = null;
    
    public void close(){
        if(randomAccessFile != null){
            try {
                randomAccessFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    public boolean exists() {
        if (file == null) {
            return false;
        }
        
        return file.exists();
    }
    
    /**
     * Asks the file system on every call, so it counts bytes already written; 0 before open or
     * once the file is gone.
     */
    public long getLength() {
        long fileLength = 0;
        if (file != null && file.exists()) {
            fileLength = file.length();
        }
        
        return fileLength;
    }
    
    /**
     * An existing file keeps its contents, because mode "rw" does not truncate, so later writes
     * can resume after them; false if the file can't be created or opened.
     */
    public boolean open(String path){
        boolean result = false;
        this.file = new File(path);
        
        if(!file.exists()){
            try {
                file.createNewFile();
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
            }
        }else{
            result = true;
        }
        
        if(file.exists()){
            try {
                randomAccessFile = new RandomAccessFile(file, "rw");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        }
        
        return result;
    }
    
    public void seek(long pos){
        try {
            randomAccessFile.seek(pos);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Writes the first len bytes of buff at the current pointer; false on any IO failure.
     */
    public boolean write(byte[] buff, int len){
        try {
            randomAccessFile.write(buff, 0, len);
        } catch (IOException e) {
            return false;
        }
        return true;
    }
}
