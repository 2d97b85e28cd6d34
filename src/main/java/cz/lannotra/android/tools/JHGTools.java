package cz.lannotra.android.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import cz.lannotra.android.R;
import cz.lannotra.android.entities.LibraryBook;
import cz.lannotra.android.entities.MyApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.ssl.OpenSSL;
import org.xeustechnologies.jtar.TarEntry;
import org.xeustechnologies.jtar.TarInputStream;

/**
 * Several useful methods.
 *
 */
public class JHGTools {

	/**
	 * Shared formats for formatDate; SDF_TARGET drops the seconds and writes day and month without
	 * leading zeros.
	 */
	public static final SimpleDateFormat SDF_SOURCE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat SDF_TARGET = new SimpleDateFormat("d. M. yyyy HH:mm");

	/**
	 * Logs error message and exception in log file and also in Android log.
	 * @param e Exception
	 */
	public static void logError(Exception e) {

		/* Print stack trace to a string */
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		String stacktrace = result.toString();

		/* Print to log file */
		try {
			// Appended to errorlog.txt in the app's own files folder.
			FileWriter fw = new FileWriter(new File(MyApplication.getInstance().getFilesDir(), "errorlog.txt"), true);
			fw.write(SDF_TARGET.format(System.currentTimeMillis())+"\n"+stacktrace+"\n\n");
			fw.close();
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		
		/* Print to Android logging system */
		Log.e("JHG_Debug", stacktrace);
	}

	/**
	 * Log error message only in Android log.
	 * @param message
	 */
	public static void logError(String message) {
		Log.e("JHG_Debug", message);		
	}

	/**
	 * Debug log only in Android log.
	 * @param message
	 */
	public static void logDebug(String message) {
		Log.d("JHG_Debug", message);
	}

	/**
	 * Find YouTube URL in text
	 * @param text
	 * @return
	 */
	public static String findYoutubeUrl(String text) {
		// Group 1 is the whole URL. It needs a scheme, a "www" prefix or a domain with a path,
		// followed by a part starting with "youtu". Returns null when nothing matches.
		final Pattern urlPattern = Pattern.compile(
				"(?i)\\b((?:https?://|www\\d{0,3}[.]|[a-z0-9.\\-]+[.][a-z]{2,4}/)(?:youtu[^\\s()<>]+|\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\))+(?:\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\)|[^\\s`!()\\[\\]{};:'\".,<>???“”‘’]))"
		);

		final Matcher matcher = urlPattern.matcher(text);
		if (matcher.find())
		{
			return matcher.group(1);
		} else {
			return null;
		}
	}

	/**
	 * Extract video id from YouTube URL
	 * @param text
	 * @return
	 */
	public static String getYoutubeId(String text) {

		final Pattern requestIdPattern = Pattern.compile("(?:videos\\/|v=)([\\w-]+)",
				Pattern.DOTALL);
		final Matcher matcher = requestIdPattern.matcher(text);
		// Null when the text has no "videos/" or "v=".
		return matcher.find() ? matcher.group(1) : null;

		
	}
	
	/**
	 * Convert dp to px.
	 * For pixels to dp, use DisplayMetrics.densityDpi or DisplayMetrics.scaledDensity.
	 * @param c
	 * @param dp
	 * @return
	 */
	public static int dpToPx(Context c, int dp) {
		// The result is truncated, not rounded: 3 dp at density 1.5 is 4.5, giving 4 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics());
	}

	/**
	 * Each getView gets a null convertView, so every row is inflated fresh. A separator goes only
	 * between rows and only when separatorBackgroundId > 0, which also requires a non-null
	 * activity.
	 */
	public static void useAdapter(Activity a, ViewGroup parent, BaseAdapter mAdapter, int separatorBackgroundId) {
		if (parent == null) return;
		int count = mAdapter.getCount();
		parent.removeAllViews();
		for (int i = 0 ; i < count; i++) {
			parent.addView(mAdapter.getView(i, null, parent));
			if (separatorBackgroundId > 0 && i < count-1) parent.addView(generateSeparator(a, separatorBackgroundId));
		}
	}

	public static void useAdapter(ViewGroup parent, BaseAdapter mAdapter) {
		// Passing -1 means no separator is ever built, so the null activity is never used.
		useAdapter(null, parent, mAdapter, -1);
	}

	/**
	 * Generates view that looks like line to separate other views at vertical orientation (used by{@link #useAdapter(ViewGroup, BaseAdapter)})
	 *
	 * @param activity
	 * @param color
	 * 		Background resource
	 * @return
	 */
	public static View generateSeparator(Activity activity, int color) {
		return generateSeparator(activity, color, 0);
	}

	/**
	 * Generates {@code View} that looks like line to separate other views at vertical orientation
	 *
	 * @param activity
	 * @param color
	 * 		Background resource
	 * @param topMargin
	 * 		Top margin in pixels
	 *
	 * @return {@code View}
	 */
	public static View generateSeparator(Activity activity, int color, int topMargin) {
		View separator = new View(activity);
		// The separator's height comes from R.dimen.tiny. The margin is applied only when
		// positive.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.getResources().getDimensionPixelSize(R.dimen.tiny));
		if (topMargin > 0) lp.topMargin = topMargin;
		separator.setLayoutParams(lp);
		separator.setBackgroundResource(color);
		return separator;
	}



	// Get SHA1 hash
	private static String getSha1Hash(String toHash) {
		String hash = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] bytes = toHash.getBytes("UTF-8");
			digest.update(bytes, 0, bytes.length);
			bytes = digest.digest();

			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// Produces uppercase hex, 40 characters for SHA-1. Returns null if hashing fails.
				sb.append(String.format("%02X", b));
			}
			hash = sb.toString();

		} catch (Exception e) {
			logError(e);
		}
		return hash;
	}

	/**
	 * Get MD5 hash as hex string
	 *
	 * @return MD5 hash
	 */
	public static String getMd5Hash(String toHash) {
		String md5 = null;
		try {
			// compute
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, unlike the UTF-8 used for SHA-1.
			md.update(toHash.getBytes());
			byte byteData[] = md.digest();

			// convert the byte to hex format
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < byteData.length; i++) {
				String hex = Integer.toHexString(0xff & byteData[i]);
				while (hex.length() < 2) hex = 0 + hex;
				sb.append(hex);
			}
			md5 = sb.toString();
		} catch (Exception e) {
			logError(e);
		}
		return md5;
	}


	/**
	 * Get device ID from Android ID and telephony device ID or MAC address - unique for device
	 *
	 * @return Device ID
	 */
	public static String getDeviceId(Context c) {
		String an_id="no_a_id";
		String did="";
		String mac="no_mac";
		try {
			String an_id_tmp = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (an_id_tmp != null && an_id_tmp.length() > 0) {
				an_id = an_id_tmp;
			}
		} catch (Exception e) {
			logError(e);
		}

		try {
			// If this throws, did becomes "no_d_id", which is not empty, so the MAC fallback below
			// is skipped.
			did = ((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			did = "no_d_id";
			logError(e);
		} finally {
			if(did == null || did.length() <= 0) { // generate device ID from wifimac
				try {
					WifiManager wifiMgr = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
					String mactmp = wifiInfo.getMacAddress();
					if (mactmp != null && mactmp.length() > 0) {
						mac = mactmp;
					}
				} catch (Exception e) {
					logError(e);
				} finally {
					// Only a null or empty device ID falls back to the MAC, or to "no_mac" if none
					// is available.
					did = mac;
				}
			}
		}


		// The ID is MD5 of the Android ID and the second part concatenated, e.g. "abc" + "no_mac"
		// hashes "abcno_mac".
		return (getMd5Hash(an_id+did)).toLowerCase();
	}


	/**
	 * Format date String "yyyy-MM-dd HH:mm:ss"
	 * to "d. M. yyyy HH:mm"
	 *
	 * @param s Date
	 * @return Date in new format
	 * @see #SDF_SOURCE
	 * @see #SDF_TARGET
	 */
	public static String formatDate (String s) {
		try {
			// Input that does not parse is returned unchanged.
			s = SDF_TARGET.format(SDF_SOURCE.parse(s));
		} catch (ParseException e) {
			// wrong date, do not format
		}
		return s;
	}


	/**
	 * Returns app's free memory
	 * @return
	 */
	public static long getFreeMemory() {
		// This is how far the heap may still grow. Free space inside the already allocated heap is
		// not counted.
		return Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory();
	}

	/**
	 * Returns total memory available for allocating bitmaps
	 * @return
	 */
	public static long getFreeBitmapMemory() {
		// From Honeycomb on, bitmap pixels live on the Java heap. Before that they are allocated
		// natively, so the native heap size is subtracted instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// in this case, all allocated memory is available
			// CAN'T think of an easier way to get real memory size of allocated bitmaps
			return getFreeMemory();
		} else {
			// remove allocated heap size, as this should be another allocated object
			return Runtime.getRuntime().maxMemory() - Debug.getNativeHeapAllocatedSize();
		}
	}

	/**
	 * Decrypts, unpacks and saves book
	 * @param book
	 * @param key
	 * @throws Exception
	 */
	public static void decryptAndUnpackFile(LibraryBook book, String key) throws Exception {

		/* Decrypt the book */

		File tarFile = null;
		TarInputStream tis = null;
		try { // terminate if exception occurs

			// Requests a collection before the whole encrypted file and its decrypted copy are
			// held in memory.
			System.gc(); /* Garbage collector */


			/* Read encrypted file */
			File cryptFile = new File(book.getEncryptedFileName());
			// The full file is read at once; its length is cast to int.
			int size = (int) cryptFile.length(); // get file size
			byte[] bytes = new byte[size]; // allocate array for the file
			BufferedInputStream buf = new BufferedInputStream(new FileInputStream(cryptFile));
			buf.read(bytes, 0, bytes.length); // read to array
			buf.close();

			/* Decrypt file */
			byte[] fileContent = OpenSSL.decrypt("aes-256-cbc",key.toCharArray(),bytes);


			/* Create tar file */
			tarFile = new File(book.getEncryptedFileName().substring(0, book.getEncryptedFileName().lastIndexOf("."))+".tar");
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tarFile));
			bos.write(fileContent);
			bos.flush();
			bos.close();



			/* Unpack encrypted file */
			String inputFile = tarFile.getAbsolutePath();

			tis = new TarInputStream(new BufferedInputStream(new FileInputStream(inputFile)));

			TarEntry entry;

			// The trailing separator makes the prefix check reject sibling folders, e.g.
			// "/books/1/" does not prefix "/books/12/x".
			String unpackedFolderPath = new File(book.getUnpackedFolderPath()).getCanonicalPath() + File.separator;

			while((entry = tis.getNextEntry()) != null) { // while there are entries in tar file do...

				byte[] data = new byte[2048]; // read file in blocks

				File unpackedFile = new File(book.getUnpackedFolderPath() + "/" + entry.getName()); // unpack new file

				// Canonical paths resolve "..", so an entry such as "../x" fails here and aborts
				// the whole unpack.
				if (!unpackedFile.getCanonicalPath().startsWith(unpackedFolderPath)) { // entry must stay inside the book folder
					throw new IOException("Tar entry is outside of the target folder: " + entry.getName());
				}

				if (entry.isDirectory()) { // a folder entry is made as a folder
					unpackedFile.mkdirs();
					continue;
				}

				unpackedFile.getParentFile().mkdirs(); // make directories

				try (BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(unpackedFile))) {
					int count;

					// read() returns -1 at the end of the current entry, not the end of the archive.
					while ((count = tis.read(data)) != -1) { // read from tar stream
						dest.write(data, 0, count); // write to file
					}
				}


			}

		} catch (Exception e) {
			throw e;

		} finally {
			// Also on a failure: the stream is closed and the tmp tar file deleted.
			closeQuietly(tis);
			if (tarFile != null) tarFile.delete();
		}
	}



	/**
	 * Finds first File in folder, that ends with string
	 *
	 * @param path Path of folder
	 * @param ending Ending of file to find for
	 * @return Found file or null if nothing was found
	 */
	public static File findFileEndingWith(String path, final String ending) {
		File[] files;
		File folder;
		FilenameFilter fnf = new FilenameFilter() {
			/**
			 * Holds temporary file that is checked
			 */
			File filteredFile;

			@Override
			public boolean accept(File file, String name) {
				// Matches a file, not a folder, with the ending as given, in lower case or in upper
				// case, but not other mixed cases.
				if (!(name.endsWith(ending) || name.endsWith(ending.toLowerCase()) || name.endsWith(ending.toUpperCase()))) {
					return false;
				}
				filteredFile = new File(file.getAbsolutePath()+"/"+name);
				return filteredFile.isFile();
			}
		};

		try {
			folder = new File(path);
			String[] names = folder.list(fnf);

			if (names != null && names.length > 0) {
				// list() gives no defined order, so "first" is whichever name the file system
				// returns first.
				return new File(path+"/"+names[0]);
			}
		} catch (Exception e) {
			logError(e);
		}

		return null;
	}

	/**
	 * Checks, if string is numeric
	 *
	 * @param str
	 * @return
	 */
	public static boolean isNumeric(String str) {
		// Accepts "-12" and "3.5" but not "+1", ".5" or "1.".
		return str.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
	}

	public static String addSpaces(String text, int count) {
		StringBuilder spaces = new StringBuilder();
		// A count of zero or less leaves the string unchanged; addSpaces("ab", 2) gives "  ab".
		for(int i = 0; i < count; i++) spaces.append(" ");
		spaces.append(text);
		return spaces.toString();
	}

	/**
	 * Deletes directory.
	 *
	 * @param folderPath
	 * 		Path to folder
	 */
	public static void deleteDirectoryWithContents(String folderPath) {
		try {

			/* Delete book file */
			File bookFolder = new File(folderPath);
			if (bookFolder.exists()) { // delete book folder with files
				String[] children = bookFolder.list();
				if (children != null) {
					for (int i = 0; i < children.length; i++) {
						// A subfolder is deleted with its contents first.
						deleteDirectoryWithContents(new File(bookFolder, children[i]).getPath()); /* delete children of the folder */
					}
				}
				bookFolder.delete();
			}



		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * Is internet connection available?
	 *
	 * @param context
	 * @return
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting also counts as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Gets real path from URI
	 *
	 * @param contentUri
	 * @param activity
	 * @return
	 */
	public static String getRealPathFromURI(Uri contentUri, Activity activity) throws Exception {
		String[] proj = { MediaStore.Images.Media.DATA };
		String result = null;

		Cursor cursor = activity.getContentResolver().query(contentUri, proj, null, null, null);
		if (cursor != null) {
			try { // try to get path else do not return anything
				if (cursor.moveToFirst()) {
					// Only the first row's DATA column is read. Null is returned when the cursor
					// is null or empty. The cursor is closed either way.
					result = cursor.getString(0);
				}
			} catch (Exception e) {
				throw e;
			} finally {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Decode {@link Bitmap} from byte array with max size (resampling method).
	 *
	 * @param b Array of bytes
	 * @param maxWidth Max width
	 * @param maxHeight Max height
	 * @return Decoded {@link Bitmap}
	 */
	public static Bitmap decodeBitmapOfByteArrayWithMaxSize(byte[] b, int maxWidth, int maxHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This pass only fills outWidth and outHeight; both stay non-positive if the bytes cannot
		// be decoded.
		BitmapFactory.decodeByteArray(b, 0, b.length, options); // returns null

		int scale = 1;
		int width = options.outWidth;
		int height = options.outHeight;

		long maximumMemory = getFreeBitmapMemory();

		if (width > 0 && height > 0) {
			// Halves until one side is under its maximum and the 4-bytes-per-pixel estimate fits
			// the free memory, e.g. 4000x3000 with max 1000x1000 gives 2000x1500, then 1000x750,
			// scale 4.
			if (width >= maxWidth && height >= maxHeight || width*height*4 >= maximumMemory) {
				do {
					width /= 2;
					height /= 2;
					scale *= 2;
				} while(width >= maxWidth && height >= maxHeight || width*height*4 >= maximumMemory);
			}

			// Decode bitmap with inSampleSize set
			BitmapFactory.Options options2 = new BitmapFactory.Options();
			// scale is always a power of two, as inSampleSize expects.
			options2.inSampleSize = scale;
			return BitmapFactory.decodeByteArray(b, 0, b.length, options2);
		}
		return null;
	}

    /**
     * Get CPU info: line "abi: %ABI%" followed by the contents of /proc/cpuinfo.
     *
     * @return CPU info
     */
    public static String getCpuInfo() {

        StringBuilder s = new StringBuilder();
        /* Append ABI */
        s.append("abi: ");
        s.append(Build.CPU_ABI);
        s.append("\n");

        try {
            File cpuInfo = new File("/proc/cpuinfo");
            BufferedReader buf;
            String line;
            // Without /proc/cpuinfo the result is only the ABI line.
            if (cpuInfo.exists()) {
                buf = new BufferedReader(new FileReader(cpuInfo));

                while((line = buf.readLine()) != null) {
                    s.append(line);
                    s.append("\n");
                }
                buf.close();
            }
        } catch (Exception e) {
            logError(e);
        }

        return s.toString();
    }


    /**
     * Reads a system property using getprop.
     *
     * @param propName
     *          property name
     * @return property
     */
    public static String readSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        InputStreamReader inputStreamReader = null;
        try {
            Process p = Runtime.getRuntime().exec(new String[]{"/system/bin/getprop", propName});
            inputStreamReader = new InputStreamReader(p.getInputStream());
            input = new BufferedReader(inputStreamReader);
            // Only the first line of getprop output is returned, or null on failure.
            line = input.readLine();
            return line;
        } catch (Exception ex) {
            logError(ex);
            return null;
        } finally {
            closeQuietly(inputStreamReader);
            closeQuietly(input);
        } 
    }

    /**
     * Closes closeable quietly without exception.
     *
     * @param closeable
     *          closeable to close
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Clears app data.
     * @param context
     *      Activity context
     */
    public static void clearData(Context context) {
        try {
            // API 19 brought clearApplicationUserData. Older versions run "pm clear" through the
            // shell instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE))
                        .clearApplicationUserData();

            } else {
                String packageName = context.getPackageName();
                Runtime.getRuntime().exec("pm clear "+packageName);
            }

        } catch (Exception e) {
            logError(e);
        }
    }
}
