import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's MIDlet: joins the host canvas the device has, runs the frame loop
 * and keeps the screens, keys, commands, records and resources.
 */
public abstract class GameCore extends MIDlet implements CommandListener, Runnable {

	// the host the game draws through, also seen as its canvas
	public static ScreenHost screenHost;
	/**
	 * Same object as screenHost. A non-null canvas tells startApp that the MIDlet already started.
	 */
	public Canvas canvas;

	public static boolean vibrationEnabled = true;

	public int screenWidth, screenHeight;

	// 0 title, 1 play, 2 game over, 3 level start, 4 level complete
	public int screenMode;

	// ms since the last frame, ms since start, ms and frames on this screen
	public int frameTime, time, screenTime, frameCount;

	public KeyState keyState = new KeyState();

	public int lives, currentLevel, gameScore, menuIndex;
	public boolean retrying, levelRunning, paused;

	public Command playCommand = new Command("Oyna", Command.SCREEN, 1);
	public Command helpCommand = new Command("Yardim", Command.HELP, 4);
	public Command exitCommand = new Command("Cikis", Command.EXIT, 5);
	public Command selectCommand = new Command("Sec", Command.OK, 0);
	private Command formBackCommand = new Command("Geri", Command.BACK, 0);

	// loading progress in percent, -1 once loaded
	private int progress;
	// set when the screen changed during this frame
	private boolean screenSet;
	private boolean running;

	private static int[] crcTable;
	private static int checksum;

	public abstract void initGame();

	public abstract void updateScreen();

	public abstract void paintScreen(Graphics graphics);

	public abstract void newGame();

	/**
	 * startApp runs again after every pauseApp, so it must not build a second host or start a
	 * second loop thread.
	 */
	public void startApp() {
		if (canvas != null) {
			// resumed: the game goes on if it is showing
			if (canvas.isShown())
				onShow();
			return;
		}
		canvas = createHost();
		screenHost = (ScreenHost)canvas;
		// The delegate and listener are set before the canvas is made current, so its first events
		// reach the game.
		screenHost.setDelegate(this);
		canvas.setCommandListener(this);
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		Display.getDisplay(this).setCurrent(canvas);
		running = true;
		// Loading and the frame loop run on their own thread, so startApp returns at once.
		new Thread(this).start();
	}

	/** the host for the phone's own api if it has one, else the plain one */
	private static Canvas createHost() {
		// Each pair is a class found only on that phone, then the host class to load for it. The
		// first pair whose probe class loads wins.
		String[][] hosts = {{"com.nokia.mid.ui.FullCanvas", "CommandMenuCanvas"},
				{"com.siemens.mp.game.Light", "VibraLightCanvas"}};
		for (int i = 0; i < hosts.length; ++i) {
			try {
				Class.forName(hosts[i][0]);
				return (Canvas)Class.forName(hosts[i][1]).newInstance();
			}
			catch (Throwable t) {}
		}
		return new PlainCanvas();
	}

	public void pauseApp() {
		// Only frames stop; the thread still wakes every 50 ms.
		paused = true;
	}

	public void destroyApp(boolean unconditional) {
		running = false;
	}

	/** loads the game, then runs a frame at a time until the MIDlet ends */
	public void run() {
		// initGame may call setProgress to draw the bar. Setting -1 afterwards switches render
		// over to paintScreen.
		initGame();
		progress = -1;
		setScreen(0);
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			if (!paused) {
				frameTime = (int)(now-last);
				time += frameTime;
				screenTime += frameTime;
				// Cleared before updateScreen, so a setScreen call made during this update is seen
				// below.
				screenSet = false;
				updateScreen();
				canvas.repaint();
				// Waits for the paint, so update and paint never overlap and the sleep counts from
				// after the paint.
				canvas.serviceRepaints();
				// a new screen starts counting from 0
				if (!screenSet)
					++frameCount;
			}
			// last also moves on while paused, so the first frame after a resume gets about one
			// loop's time, not the whole pause.
			last = now;
			// frames of about 50 ms: the car's speed settles only in steps of 25 ms or more
			try {
				// Sleeps out the rest of 50 ms from the frame's start: a 30 ms frame sleeps 20. An
				// overlong frame still sleeps 1 ms.
				Thread.sleep(Math.max(1, now+50-System.currentTimeMillis()));
			}
			catch (InterruptedException e) {}
		}
	}

	public void setProgress(int percent) {
		// Called from the loading thread before the loop runs, so the bar is drawn here at once.
		progress = percent;
		canvas.repaint();
		canvas.serviceRepaints();
	}

	/** paints the progress bar while loading, else the screen */
	public void render(Graphics graphics) {
		if (progress < 0) {
			paintScreen(graphics);
			return;
		}
		paintBackground(graphics);
		// The bar is 3/4 of the width, centred. With width 240 it is 180 wide at x 30.
		int width = screenWidth*3/4;
		int x = screenWidth-width>>1;
		int y = screenHeight>>1;
		graphics.setColor(0xFFFFFF);
		graphics.drawRect(x, y, width, 8);
		// The fill sits 2 px inside the border. Example: width 180 at 50% fills 88 px.
		graphics.fillRect(x+2, y+2, (width-3)*progress/100, 5);
	}

	public void paintBackground(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	public void onKeyPressed(int key) {
		// The key is marked as held before handleKey runs.
		setKey(key, true);
		handleKey(key);
	}

	public void onKeyReleased(int key) {
		setKey(key, false);
	}

	/** fire on the title starts a game */
	public void handleKey(int key) {
		// progress < 0 ignores fire while loading.
		if (progress < 0 && screenMode == 0 && canvas.getGameAction(key) == Canvas.FIRE)
			startGame();
	}

	private void setKey(int key, boolean down) {
		switch (canvas.getGameAction(key)) {
		case Canvas.LEFT:
			keyState.leftKey = down;
			break;
		case Canvas.RIGHT:
			keyState.rightKey = down;
			break;
		case Canvas.UP:
			keyState.upKey = down;
			break;
		case Canvas.DOWN:
			keyState.downKey = down;
			break;
		case Canvas.FIRE:
			keyState.fireKey = down;
			break;
		}
	}

	/** hiding pauses the game, unless the canvas was shown again in the meantime */
	public void onHide() {
		if (!canvas.isShown())
			paused = true;
	}

	/** showing resumes it, with the light on */
	public void onShow() {
		paused = false;
		screenHost.setLight(0, 100);
	}

	public void vibrate(long duration) {
		screenHost.vibrate(100, duration);
	}

	public void setScreen(int mode) {
		// Resets the screen's counters. screenSet stops this frame's ++frameCount, so the new
		// screen starts at 0.
		screenMode = mode;
		screenTime = 0;
		frameCount = 0;
		screenSet = true;
		// the title's commands show on the title only
		if (mode == 0) {
			// Adding a command already present, or removing one that is absent, does nothing, so
			// repeated calls are harmless.
			canvas.addCommand(playCommand);
			canvas.addCommand(helpCommand);
			canvas.addCommand(exitCommand);
		}
		else {
			canvas.removeCommand(playCommand);
			canvas.removeCommand(helpCommand);
			canvas.removeCommand(exitCommand);
		}
	}

	private void startGame() {
		// Score and retry are reset before newGame runs. setScreen(3) then takes the title
		// commands away.
		gameScore = 0;
		retrying = false;
		newGame();
		setScreen(3);
	}

	/** level start, play, level complete, the next level's start; game over to the title */
	public void nextScreen() {
		// The title and play-over screens have no case here. The title is left only through
		// startGame.
		switch (screenMode) {
		case 3:
			setScreen(1);
			break;
		case 1:
			setScreen(4);
			break;
		case 4:
			++currentLevel;
			retrying = false;
			setScreen(3);
			break;
		case 2:
			setScreen(0);
			break;
		}
	}

	/** retries the level while lives are left, else the game is over */
	public void loseLife() {
		// Lives drop first: 3 becomes 2 and retries, while 1 becomes 0 and the game is over.
		if (--lives > 0) {
			retrying = true;
			setScreen(3);
		}
		else
			setScreen(2);
	}

	/** forgets the keys held before a screen between levels */
	public void prepareScreen() {
		// Cleared through copyFrom, so keyState stays the same object.
		keyState.copyFrom(new KeyState());
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == playCommand)
			startGame();
		else if (command == helpCommand)
			createForm("Yardim", "Ates tusu ile zipla. Engelleri devirmeden atla, sure bitmeden bitis bayragina ulas.", true);
		else if (command == exitCommand) {
			// Ends the loop before the MIDlet is destroyed.
			destroyApp(true);
			notifyDestroyed();
		}
		else if (command == formBackCommand)
			Display.getDisplay(this).setCurrent(canvas);
	}

	/** shows a form with the text; back returns to the game */
	public Form createForm(String title, String text, boolean back) {
		Form form = new Form(title);
		form.append(text);
		if (back)
			form.addCommand(formBackCommand);
		form.setCommandListener(this);
		Display.getDisplay(this).setCurrent(form);
		return form;
	}

	/** the string kept in the named record store */
	public String readRecord(String name, String value) {
		try {
			// Not created: a missing store throws and gives the default. The string is kept in
			// record 1.
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				return new String(store.getRecord(1), "UTF-8");
			}
			finally {
				store.closeRecordStore();
			}
		}
		catch (Exception e) {
			// A missing store, a missing record or a bad encoding all return value.
			return value;
		}
	}

	public void writeRecord(String name, String value) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			byte[] data = value.getBytes("UTF-8");
			// The first write adds record 1; later writes overwrite it. Failures are dropped.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception e) {}
	}

	public byte[] readResource(String name, byte[] value) {
		try {
			// A missing resource gives null; the exception that follows falls through to the
			// default.
			InputStream in = getClass().getResourceAsStream(name);
			try {
				return readAll(in);
			}
			finally {
				in.close();
			}
		}
		catch (Exception e) {
			return value;
		}
	}

	/** the body of a GET request */
	public String httpGet(String url, String value) {
		HttpConnection connection = null;
		try {
			connection = (HttpConnection)Connector.open(url);
			connection.setRequestMethod(HttpConnection.GET);
			if (connection.getResponseCode() != HttpConnection.HTTP_OK)
				return value;
			InputStream in = connection.openInputStream();
			try {
				return new String(readAll(in), "UTF-8");
			}
			finally {
				in.close();
			}
		}
		catch (Exception e) {
			return value;
		}
		finally {
			try {
				if (connection != null)
					connection.close();
			}
			catch (Exception e) {}
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[512];
		int count;
		while ((count = in.read(buffer)) > 0)
			out.write(buffer, 0, count);
		return out.toByteArray();
	}

	/** key=value lines */
	public static Hashtable parseProperties(String text) {
		Hashtable props = new Hashtable();
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end == -1)
				end = text.length();
			String line = text.substring(start, end);
			int equals = line.indexOf('=');
			if (equals > 0)
				props.put(line.substring(0, equals).trim(), line.substring(equals+1).trim());
			start = end+1;
		}
		return props;
	}

	/** the settings' encoding is hidden, so nothing is decoded */
	public static byte[] decode(byte[] data, String key) {
		return new byte[0];
	}

	/** a PNG of the ARGB 4444 pixels: RGBA 8 bit, zlib stored blocks */
	public static byte[] createPng(short[] argb, int width, int height) {
		// 4 bytes per pixel plus a filter byte: width 2 gives 9.
		int rowLength = width*4+1;
		byte[] raw = new byte[rowLength*height];
		for (int y = 0; y < height; ++y) {
			// filter byte 0 starts each row
			int i = y*rowLength+1;
			for (int x = 0; x < width; ++x) {
				// The short sign-extends; the &15 masks drop those bits.
				int pixel = argb[y*width+x];
				// ×17 spreads 0..15 over 0..255: 8 becomes 0x88. The order written is R, G, B, A,
				// so 0xF800 gives 0x88, 0, 0, 0xFF.
				raw[i++] = (byte)((pixel>>8&15)*17);
				raw[i++] = (byte)((pixel>>4&15)*17);
				raw[i++] = (byte)((pixel&15)*17);
				raw[i++] = (byte)((pixel>>12&15)*17);
			}
		}
		// A stored block holds at most 65535 bytes, so the count rounds up.
		int blocks = (raw.length+65534)/65535;
		// 2 header bytes, the data, 5 bytes per block, then 4 for adler-32.
		byte[] zlib = new byte[2+raw.length+blocks*5+4];
		// 0x7801 is 30721 = 31×991, the multiple of 31 a zlib header must be.
		zlib[0] = 0x78;
		zlib[1] = 1;
		int pos = 2;
		for (int start = 0; start < raw.length; start += 65535) {
			int length = Math.min(65535, raw.length-start);
			// BFINAL is set on the last block only. BTYPE 00 means stored.
			zlib[pos++] = (byte)(start+length == raw.length ? 1 : 0);
			// LEN is little-endian, followed by NLEN, its one's complement.
			zlib[pos++] = (byte)length;
			zlib[pos++] = (byte)(length>>8);
			zlib[pos++] = (byte)~length;
			zlib[pos++] = (byte)(~length>>8);
			System.arraycopy(raw, start, zlib, pos, length);
			pos += length;
		}
		// adler-32 of the raw rows
		int a = 1, b = 0;
		for (int i = 0; i < raw.length; ++i) {
			// Reducing mod 65521 on every byte keeps a and b from overflowing.
			a = (a+(raw[i]&255))%65521;
			b = (b+a)%65521;
		}
		putInt(zlib, pos, b<<16|a);

		byte[] header = new byte[13];
		putInt(header, 0, width);
		putInt(header, 4, height);
		// Bit depth 8 and colour type 6 (RGBA). Compression, filter and interlace stay 0.
		header[8] = 8;
		header[9] = 6;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte)137, 80, 78, 71, 13, 10, 26, 10}, 0, 8);
		writeChunk(out, "IHDR", header);
		writeChunk(out, "IDAT", zlib);
		writeChunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] chunk = new byte[data.length+12];
		putInt(chunk, 0, data.length);
		for (int i = 0; i < 4; ++i)
			chunk[4+i] = (byte)type.charAt(i);
		System.arraycopy(data, 0, chunk, 8, data.length);
		// The CRC covers type and data, not length. It starts at ~0 and is inverted at the end.
		putInt(chunk, data.length+8, ~crc(~0, chunk, 4, data.length+4));
		out.write(chunk, 0, chunk.length);
	}

	private static void putInt(byte[] data, int pos, int value) {
		data[pos] = (byte)(value>>24);
		data[pos+1] = (byte)(value>>16);
		data[pos+2] = (byte)(value>>8);
		data[pos+3] = (byte)value;
	}

	/** crc-32 of the bytes, carried on from crc */
	private static int crc(int crc, byte[] data, int start, int length) {
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; ++n) {
				int c = n;
				for (int k = 0; k < 8; ++k)
					c = (c&1) != 0 ? 0xEDB88320^c>>>1 : c>>>1;
				crcTable[n] = c;
			}
		}
		for (int i = start; i < start+length; ++i)
			crc = crcTable[(crc^data[i])&255]^crc>>>8;
		return crc;
	}

	/** starts the checksum of the score request */
	public static void resetChecksum() {
		// The register is carried over between adds, so the pieces give the CRC of their
		// concatenation.
		checksum = ~0;
	}

	public static void addChecksum(byte[] data) {
		checksum = crc(checksum, data, 0, data.length);
	}

	/** the crc-32 of the bytes added since the reset */
	public static long getChecksum() {
		// Final inversion, held unsigned in a long as java.util.zip.CRC32.getValue gives it.
		return ~checksum&0xFFFFFFFFL;
	}
}
