/*
 * Loads files bundled in the app's assets, either decoding one as UTF-8 text or copying its bytes
 * to a file path. Both helpers report failure through their return value instead of throwing.
 */
package com.sellalia.utils;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AssetFileUtils {

	/**
	 * 读取assets下的文件,作为字符串
	 */
	public static String readAssetAsString(Context context, String fileName) {
		String result = "";
		// Any IOException, a missing asset included, is logged and gives an empty string; text
		// read before the failure is dropped, because result is only set after the loop.
		try {
			InputStream in = null;
			StringBuffer sb = new StringBuffer();
			in = context.getAssets().open(fileName);
			InputStreamReader ir = new InputStreamReader(in, "UTF-8");
			char[] bbuf = new char[1024];
			int hasRead = 0;
			while ((hasRead = ir.read(bbuf)) != -1) {
				String tmp = new String(bbuf, 0, hasRead);
				sb.append(tmp);
			}
			in.close();
			result = sb.toString();
		} catch (IOException e) {
			Logger.error(e.toString());
		}
		return result;
	}

	public static boolean copyAssetToFile(Context context, String assetFileName, String path) {
		try {
			InputStream in = context.getAssets().open(assetFileName);
			File file = new File(path);
			// createNewFile leaves an existing file alone and the stream opened next truncates it,
			// so an existing target is overwritten; a missing parent directory makes the method
			// return false.
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int byteCount = 0;
			while ((byteCount = in.read(buffer)) > 0) {
				fos.write(buffer, 0, byteCount);
			}
			fos.close();
			in.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
}
