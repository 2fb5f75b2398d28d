/*
 * Holds the game's shared static state and loads its resources: the game definition, language
 * texts, saved games, music and images. Each loader reads either the packaged assets, when
 * InAssets is 0, or files in the app's files directory whose names begin with the InAssets slot
 * number. LoadGameData must run before GetImage, because it reads the screen and item counts from
 * the definition and sizes the scrs and itms caches. GetImage fills those caches lazily, and
 * DisposeAll empties them. DownLoadGame fetches remote content into memory, or chunk by chunk into
 * a slot-prefixed file, and keeps its streams in static fields between calls.
 */
package com.seltanix.gs6;

import android.content.res.AssetFileDescriptor;

import com.seltanix.androidgames.framework.Game;
import com.seltanix.androidgames.framework.Graphics;
import com.seltanix.androidgames.framework.Pixelmap;
import com.seltanix.androidgames.framework.SndMusic;
import com.seltanix.androidgames.framework.impl.SndMusicIm;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class Assets {
	public static int appType = 1;
	public static boolean HiResAlways = false;

	public static int gameNumber = 6;	
	public static boolean nomusic = true;
	public static boolean nosound = false;
	public static boolean noitems = true;

	public static String webGames = "http://www.publisher.example/";
	public static String dwlGames = "http://www.publisher.example/gamedownload/1640";
	
	/**
	 * Language codes whose UI text ships in the assets; LoadUILangData reads any other code from
	 * the files directory.
	 */
	public static String[] uiLangs = new String[] {"", "", "", "", "", "", "", ""};
	public static String[] gamedef;
	public static Pixelmap[] scrs;
	public static Pixelmap[] itms;
	public static SndMusic[] music;
	public static Pixelmap menu_left;
	public static Pixelmap menubuttons;
	
	static String spcx1code = "";

	static String allgcode = "";
	
	static String spcgcode = "";
	static String spcx2code = "";

	/**
	 * Single-character separators built from control bytes 17 to 20; LoadGameData splits the
	 * definition into sections on DIVIDER1 and splits the values inside a section on DIVIDER3.
	 */
	public static String DIVIDER1 = new String(new byte[]{17});
	public static String DIVIDER2 = new String(new byte[]{18});
	public static String DIVIDER3 = new String(new byte[]{19});
	public static String DIVIDER4 = new String(new byte[]{20});
	
	/**
	 * A null language selects the default page, and a language that matches none of the
	 * comparisons ends in that same default page.
	 */
	public static String GetwwwGames(String lng) {
		return ((lng == null) ? (webGames + "games-download-1-45") : ((lng.equals("")) ? (webGames + "hry-download-2-46") : 
			((lng.equals("")) ? (webGames + "games-download-1-45") : ((lng.equals("")) ? (webGames + "juego-descargar-6-88") : 
			((lng.equals("")) ? (webGames + "transferir-jogos-7-93") : ((lng.equals("")) ? (webGames + "spiele-herunterladen-4-101") : 
			((lng.equals("")) ? (webGames + "jeux-telecharger-5-102") : ((lng.equals("")) ? (webGames + "igry-skacat-8-92") :
			((lng.equals("")) ? (webGames + "games-download-zh-9-100") : (webGames + "games-download-1-45"))))))))));
	}
 
	/**
	 * lng must not be null, since equals is called on it.
	 */
	public static String GetwwwGame(String lng) {
		return ((lng.equals("")) ? ("" + webGames) : (webGames + "link-from-game"));
	}
	
	/**
	 * 0 means read the packaged assets; any other value is the slot number used as the file-name
	 * prefix for content in the files directory.
	 */
	public static int InAssets = 0;
	/**
	 * Shared 4096-byte buffer for DownLoadGame; loadTextFile allocates its own buffer of the same
	 * length.
	 */
	static byte[] data = new byte[4096];
	/**
	 * Kept static so that a file download can continue across calls.
	 */
	static InputStream input;
	static OutputStream output;
	
	// When saving to a file, only one chunk is read per call; call again with download == true to continue.
	public static String DownLoadGame(Game game, String website, String destination, int slot, boolean download) {
		try {
			ByteArrayOutputStream s = new ByteArrayOutputStream();
			// Only a call with download false opens the connection and the target file; calls with
			// true reuse the streams that such a call opened.
			if (!download) {
				URL url = new URL(website);
				URLConnection connection = url.openConnection();
				connection.connect();
				input = new BufferedInputStream(url.openStream());
				output = null;
				if (destination != null)
					output = new FileOutputStream( game.getFilesDir()+"/"+slot+"_"+destination);
			}
			int count;
			while ((count = input.read(data)) != -1) {
				if (destination != null)
					output.write(data, 0, count);
				else
					s.write(data, 0, count);
				// File mode writes at most one 4096-byte chunk per call and then returns; memory
				// mode loops until the end of the stream.
				if (destination != null) {
					break;
				}
			}

			// The streams are closed only at the end of the stream; otherwise they stay open for
			// the next call.
			if (count == -1) {
				if (destination != null) {
					output.flush();
					output.close();
				}
				input.close();
			}
			// File mode returns an empty string either way; memory mode returns all collected
			// bytes, decoded with the platform default charset.
			return (destination != null) ? ((count == -1) ? "" : "") : s.toString();
		} catch (Exception e) {
			// On any exception, the open streams are closed and the method returns null.
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException e1) {
			}
		}
		return null;
	}

	/**
	 * State of the keystream generator, shared between RandomCode and DtDecode, so only one decode
	 * can run at a time.
	 */
	static int randx;
	static int[] randc = new int[3];
	static int randxx;
	static int randxy;
	
	/**
	 * Called with first true, it seeds the state from key characters 0 to 8 and returns 0.
	 * Otherwise it advances randx by a step modulo 65535 whose increment grows by randxx on each
	 * call, and returns six bits. Those bits come from randx, XORed with one of the three key
	 * products chosen by the range randx falls in.
	 */
	static byte RandomCode(boolean first, String key) {
		byte rx = 0;
		if (first) {
			randx = (key.charAt(0) * key.charAt(1) + key.charAt(2)) % 65535;
			randc[0] = key.charAt(3) * key.charAt(4);
			randc[1] = key.charAt(5) * key.charAt(6);
			randc[2] = key.charAt(7) * key.charAt(8);
			randxx = (key.charAt(3) + key.charAt(8)) % 5 + 1;
			randxy = 0;
		} else {
			// With randx 1 and randxx 2, the first step gives 11213 + 691 + 2 = 11906, which is
			// below 15000, so randc[0] is used.
			randx = (11213 * randx + 691 + randxx * ++randxy) % 65535;
			if (randx < 15000) {
				// The 0x3F mask limits the XOR to the low six bits, so the top two bits of every
				// byte are preserved.
				rx = (byte) ((randx ^ randc[0]) & 0x3F);
			} else if (randx < 30000) {
				rx = (byte) ((randx ^ randc[1]) & 0x3F);
			} else if (randx < 45000) {
				rx = (byte) (randx & 0x3F);
			} else {
				rx = (byte) ((randx ^ randc[2]) & 0x3F);
			}
		}
		return rx;
	}

	/**
	 * XORs each byte whose top two bits are not both set with the next keystream value; bytes 0xC0
	 * to 0xFF pass through unchanged. The mask never alters the top two bits, so the same bytes
	 * are skipped on the way back, and running it again with the same key restores the input.
	 */
	static String DtDecode(String s, String key) {
		byte[] xxx = s.getBytes();
		byte rx;
		RandomCode(true, key);
		int l = xxx.length;
		for (int i = 0; i < l; i++) {
			if ((xxx[i] & 0xC0) != 0xC0) {
				rx = RandomCode(false, "");
				xxx[i] = (byte) ((xxx[i] ^ rx) & 0xFF);
			}
		}
		return new String(xxx);
	}

	/**
	 * Returns true only when sections 1 and 2 both parse and end in a count. An empty section read
	 * from a slot resets InAssets to 0 and retries from the assets once. A read failure leaves the
	 * text empty, and a missing section ends with false.
	 */
	public static boolean LoadGameData(Game game) {
		boolean loaded = false;

		String tmpstr = "";
		try {
			InputStream InMes;
			if (InAssets == 0) {
				InMes = game.getAssetMng().open("deftexts/gamedef.txt");
				tmpstr = Assets.DtDecode(Assets.loadTextFile(InMes), spcgcode.substring(0, 4) + spcgcode.substring(9));
			} else {
				InMes = new FileInputStream(game.getFilesDir() + "/"+InAssets+"_gamedef.txt");
				tmpstr = Assets.DtDecode(Assets.loadTextFile(InMes), allgcode.substring(0, 3) + allgcode.substring(7));
			}
		} catch (IOException e) {
		}

		// The limit of -1 keeps trailing empty sections, so the section indexes stay fixed.
		gamedef = tmpstr.split(Assets.DIVIDER1, -1);
		try {
			String[] tmpstrarr = gamedef[1].split(Assets.DIVIDER3, -1);
			// An empty section splits into a single empty string.
			if (tmpstrarr.length < 2 && tmpstrarr[0].equals("")) {
				if (InAssets != 0) {
					InAssets = 0;
					loaded = Assets.LoadGameData(game);
				}
			} else {
				// The last value is the count: a section ending in "12" gives 12 screen slots,
				// which GetImage addresses as numbers 1 to 12.
				scmaxval = Integer.parseInt(tmpstrarr[tmpstrarr.length-1]);
				scrs = new Pixelmap [scmaxval];

				tmpstrarr = gamedef[2].split(Assets.DIVIDER3, -1);
				if (tmpstrarr.length < 2 && tmpstrarr[0].equals("")) {
					if (InAssets != 0) {
						InAssets = 0;
						loaded = Assets.LoadGameData(game);
					}
				} else {
					pnmaxval = Integer.parseInt(tmpstrarr[tmpstrarr.length-1]);
					itms = new Pixelmap [pnmaxval];
					
					loaded = true;
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		return loaded;
	}
	
	/**
	 * Sizes of scrs and itms; DisposeAll also uses them as its loop bounds.
	 */
	static int scmaxval;
	static int pnmaxval;
	/**
	 * Returns an empty string if the file cannot be opened or read.
	 */
	public static String LoadLangData(Game game, String lng) {
		InputStream InMes;
		String tmpstr = "";
		try {
			if (InAssets == 0) {
				InMes = game.getAssetMng().open("" + lng + ".txt");
			} else
				InMes = new FileInputStream(game.getFilesDir() + "/"+InAssets+""+lng+".txt");
			tmpstr = Assets.loadTextFile(InMes);
		} catch (IOException e) {
		}
		return tmpstr;
	}
	
	/**
	 * Opens deftexts/lngui_<lng>.txt when lng is listed in uiLangs, and otherwise opens the
	 * slot-prefixed file.
	 */
	public static String LoadUILangData(Game game, String lng) {
		InputStream InMes;
		String tmpstr = "";
		try {
			InMes = null;
			for (byte i = 0; i < uiLangs.length; i++) {
				if (lng.equals(uiLangs[i])) {
					InMes = game.getAssetMng().open("deftexts/lngui_" + lng + ".txt");
					break;
				}
			}
			if (InMes == null) 
				InMes = new FileInputStream(game.getFilesDir() + "/"+InAssets+""+lng+".txt");
			tmpstr = Assets.loadTextFile(InMes);
		} catch (IOException e) {
		}
		return tmpstr;
	}

	/**
	 * Returns an empty string if the file is missing or unreadable.
	 */
	public static String LoadSavedGame(Game game, String nofile) {
		InputStream InMes;
		String tmpstr = "";
		try {
			InMes = new FileInputStream(game.getFilesDir()+"/"+nofile);
			tmpstr = Assets.loadTextFile(InMes);
		} catch (IOException e) {
		}
		return tmpstr;
	}

	/**
	 * Reads until read returns 0 or -1, closes the stream and decodes the bytes as UTF-8.
	 */
	public static String loadTextFile(InputStream InMes) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] b = new byte[Assets.data.length];
		int result;
		while ((result = InMes.read(b)) > 0) {
			bo.write(b, 0, result);
		}
		InMes.close();
		return new String(bo.toByteArray(), "UTF8");
	}

	/**
	 * Overwrites the file; any failure is ignored after the stream is closed.
	 */
	public static void saveTextFile(Game game, String nofile, String sdata) {
		FileOutputStream fo = null;
		try {
		    fo = new FileOutputStream(game.getFilesDir()+"/"+nofile);
			fo.write(sdata.getBytes());
		    fo.flush();
		    fo.close();
		} catch (Exception e) {
			try {
				if (fo != null)
					fo.close();
			} catch (IOException e1) {
			}
		}
	}
	
	/**
	 * Even numbers select .mid and odd numbers .ogg; with slot 2, track 3 is read from
	 * <filesDir>/23.ogg, with no separator between the numbers.
	 */
	public static SndMusic GetMusic(Game game, int no) {
		SndMusic mus;

		String ext = ".ogg";
		if (no % 2 == 0) {
			ext = ".mid";
		}
		if (InAssets == 0) {
			mus = newMusic(game, ""+no+ext, true);
		} else {
			String name = game.getFilesDir()+"/"+InAssets+""+no+ext;
			mus = newMusic(game, name, false);
		}
		return mus;
	}

	/**
	 * Returns null if the asset or file cannot be opened.
	 */
	public static SndMusic newMusic(Game game, String name, boolean isAsset) {
		SndMusicIm im = null;
		try {
			if (isAsset) {
				AssetFileDescriptor assetDescr = game.getAssetMng().openFd(name);
				im = new SndMusicIm(assetDescr);
			} else {
		        FileInputStream inpstr = new FileInputStream(name);
		        im = new SndMusicIm(inpstr.getFD());
			}
		} catch (IOException e) {
		}
		return im;
	}
	
	/**
	 * typ 1 selects a screen, loaded from JPEG as RGB565; any other typ selects an item, loaded
	 * from PNG as ARGB4444. no is 1-based, and each image is cached after its first load. A number
	 * outside the array size gives null.
	 */
	public static Pixelmap GetImage(Game game, int typ, int no) {
		Pixelmap image = null;
		
		Graphics g = game.getGraphics();
		if (typ == 1) {
			try {
				if (scrs[no - 1] == null) {
					if (InAssets == 0)
						scrs[no - 1] = g.newPixelmap(""+no+".jpg", Graphics.PixelmapFormat.RGB565, null);
					else {
						String name = game.getFilesDir()+"/"+InAssets+""+no+".jpg";
						scrs[no - 1] = g.newPixelmap(""+no+".jpg", Graphics.PixelmapFormat.RGB565, name);
					}
				}
				image = scrs[no - 1];
			} catch (ArrayIndexOutOfBoundsException e) {
			}
		} else {
			try {
				if (itms[no - 1] == null) {
					if (InAssets == 0)
						itms[no - 1] = g.newPixelmap(""+no+".png", Graphics.PixelmapFormat.ARGB4444, null);
					else {
						String name = game.getFilesDir()+"/"+InAssets+""+no+".png";
						itms[no - 1] = g.newPixelmap(""+no+".png", Graphics.PixelmapFormat.ARGB4444, name);
					}
				}
				image = itms[no - 1];
			} catch (Exception e) {
			}
		}

		return image;
	}

	/**
	 * Clearing each slot makes GetImage reload the image on its next request.
	 */
	public static void DisposeAll() {
		for (int i = 0; i < scmaxval; i++) {
			if (scrs[i] != null) {
				scrs[i].dispose();
				scrs[i] = null;
			}
		}
		for (int i = 0; i < pnmaxval; i++) {
			if (itms[i] != null) {
				itms[i].dispose();
				itms[i] = null;
			}
		}
	}

}
