package com.galnotec.lenovolbg.zip;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Used to check SD card have enough space.
 */
public class SDCardTools {
	/**
	 * 1M limited size.
	 */
	private static final long LIMIT_SIZE = 1L;
	/**
	 * SD card status is available.
	 */
	public static final int AVAILABLE = 0;
	/**
	 * SD card has no enough size.
	 */
	public static final int NO_FREE_SIZE = 1;
	/**
	 * SD card is not exist or only read.
	 */
	public static final int NO_EXIST_OR_READONLY = 2;

	/**
	 * Check the SD card status.
	 * @return check result.{@link #AVAILABLE},{@link #NO_FREE_SIZE},{@link #NO_EXIST_OR_READONLY}
	 */
	public static int checkSDCard(){
		// Free space is queried only on a mounted card.
		if(isSDCardExist()){
			if(hasFreeSize()){
				return AVAILABLE;
			}
			return NO_FREE_SIZE;
		}
		return NO_EXIST_OR_READONLY;
	}

	/**
	 * Check if SD card exist and not be only read.
	 * @return true if available,false else.
	 */
	private static boolean isSDCardExist() {
		String sdcardState = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; a read-only mount or any other state fails.
		if(sdcardState.equals(Environment.MEDIA_MOUNTED)){
			return true;
		}
		return false;
	}

	/**
	 * If SD card has free size bigger than {@link #LIMIT_SIZE}(MB).
	 * @return true has,false else.
	 */
	public static boolean hasFreeSize(){
		File sdFileDir = Environment.getExternalStorageDirectory();
		StatFs statFs = new StatFs(sdFileDir.getPath());
		long blockSize = statFs.getBlockSize();
		long freeBlocks = statFs.getAvailableBlocks();

		// Integer division truncates to whole megabytes: 500 free 4096-byte blocks is 2,048,000
		// bytes, giving 1, which fails the strict > 1 check.
		long freeSize = freeBlocks*blockSize/1024/1024;

		if(freeSize > LIMIT_SIZE){
			return true;
		}
		return false;
	}
	
}
