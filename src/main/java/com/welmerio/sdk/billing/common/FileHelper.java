package com.welmerio.sdk.billing.common;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileHelper {
	private static final String TAG = FileHelper.class.getSimpleName();

	/**
	 * 拷贝assets目录文件到应用数据目录下的res目录
	 * @return 拷贝成功返回true
	 */
	public static boolean copyAssetFile(String src, String dst) {
		// Copies asset src to <app data dir>/res/dst, where the data dir is the parent of
		// getFilesDir. Returns false if SdkConfig.context is unset or on any IOException.
		if (SdkConfig.context == null) {
			return false;
		}
		
		String resPath = SdkConfig.context.getFilesDir().getParent()+File.separator+"res";
		
		File dir = new File(resPath);
		if (!dir.exists()) {
			if (dir.mkdirs()) {
				Log.i(TAG, "create dirs success");
			} else {
				// A failed mkdirs is only logged; if the folder really is missing, the copy below
				// fails with an IOException and returns false.
				Log.i(TAG, "create dirs failed");
			}
		}
		
		
		String filePath = resPath + File.separator + dst;
		File file = new File(filePath);
		// Deleting first means a shorter asset never leaves stale tail bytes from an older copy.
		if (file.exists()) {
			// remove existing file
			file.delete();
		}
		
		// if file not exist, need create dirs first
		if (!file.getParentFile().exists()) {
			// dst may name subfolders, such as "a/b.bin", which need their own folders under res.
			file.getParentFile().mkdirs();
		}

		AssetManager asset = SdkConfig.context.getAssets();
		InputStream is = null;
		BufferedOutputStream bos = null;
		try {
			is = asset.open(src);
			file.createNewFile();

			bos = new BufferedOutputStream(
					new FileOutputStream(file), 1024 * 1024);

			int count;
			byte[] buf = new byte[1024 * 1024];

			// Copies in 1 MiB chunks. read returns -1 at end of stream, which ends the loop.
			count = is.read(buf, 0, buf.length);
			while (count > 0) {
				bos.write(buf, 0, count);
				count = is.read(buf, 0, buf.length);
			}
			bos.flush();
			bos.close();
			
		} catch (IOException e) {
			Log.i(TAG, resPath+"/"+src + " file error:" + e.getMessage());
			return false;
		} finally {
			try {
				if (is != null) is.close();
				if (bos != null) bos.close();
			} catch (IOException e) {
			}
		}
		
		return true;
	}
	
	/**
	 * The chmod runs as a separate process that is not waited on. Its exit status and any
	 * IOException are dropped, and nothing is done if the file is absent. Others may read the
	 * file but not write it.
	 */
	public static void setFileAccess(File f) {
		if (!f.exists()) {
			return;
		}
		
		try {
			String[] cmd = {"chmod", "644", f.getAbsolutePath()};
			Runtime runtime = Runtime.getRuntime();
			runtime.exec(cmd);
		} catch (IOException e) {
			// ignoring the exception
		}
	}
}
