import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class Main extends GameCore {

	public static Main instance;

	// the title screen image
	private Image titleImage;

	private Image faceImage;

	// the logo image
	private Image logoImage;

	// whether the face image has been scaled
	private boolean scaled;

	// the best score string
	private String scoreText;

	// face image posn and size
	private int faceX, faceY, faceWidth, faceHeight;

	public static int startTime = (int)System.currentTimeMillis();

	public static int randomSeed = (int)System.currentTimeMillis();

	public static int nextRandom() {
		randomSeed = randomSeed*171%30269+1;
		return randomSeed&0x7FFFFFFF;
	}

	public static void addScore(int score) {
		if (instance != null) {
			instance.lastGain = score*instance.combo;
			instance.gameScore+=instance.lastGain;
			instance.gainTime=instance.screenTime;
		}
	}

	public Main() {
		instance=this;
	}

	// load title image, falling back to the smaller one if it doesn't fit
	private void loadTitle() {
		try {
			titleImage = ImageTiler.loadImage("/t1.png");
			if (titleImage.getWidth()>screenWidth+8)
				throw new RuntimeException();
		}
		catch (Throwable t) {
			titleImage = ImageTiler.loadImage("/t2.png");
		}
	}

	private synchronized void loadFaces(int id) {
		// choose the face image
		String imageName = "/faces0.png";
		if (id != 0)
			imageName = "/faces1.png";

		faceImage = ImageTiler.loadImage(imageName);

		// if the screen has room for a double size image
		if (screenHeight>=faceImage.getHeight()*2 && screenWidth>=faceImage.getWidth()*3/2) {
			// scale up once
			faceImage = ImageTiler.scaleImage(faceImage,faceImage.getWidth()*2, faceImage.getHeight()*2,false);
			scaled=true;
		}
	}

	/** the top left corner of the playing area */
	private int hudTop;
	private int hudBottom;
	private int hudLeft;
	private int hudRight;

	/** the playing field */
	public Projector board;

	// current level
	public int level;

	// current state
	public int state;

	// time in state
	public int stateTime;

	//time played in level
	public int playTime;

	/**
	 * the screen time when the fade out started, or 0 if it
	 * hasn't started yet
	 */
	private int phaseStart;

	/**
	 * the time left in this level in ms.
	 */
	public int pool;

	/** the bonus if one was just scored */
	private int bonus;
	/** the time the bonus was added */
	private int bonusStart;

	/** the bar dimensions within the hole */
	private int barY;
	private int margin;
	private int barWidth;
	/** the digit image and width */
	private Image digitsImage;
	private int digitWidth;
	/** the icon image and width */
	private Image iconsImage;
	private int iconWidth;	

	/** the score being displayed at the moment (allows counting) */
	private int displayScore;
	/** 
	 * the time left for the score flash, set while the score is counting up
	 */ 
	private int flashTimer;
	/** the score string to display instead of the timer */
	private String finalScoreText;
	/** the current combo */
	public int combo;
	/** the combo to display (can be -ve) */
	public int comboDisplay;
	/**
	 * the position in animation (0..1000).  -1 indicates
	 * the combo has been displayed completely and doesn't need
	 * to be animated
	 */
	public int comboAnim;
	/**the position comboAnim started from */
	public int comboStartX, comboStartY;
	/**
	 *  the position of the combo
	 */
	public int comboX, comboY;

	private static final int min(int a, int b){ 
		return a < b ? a : b; 
	};
	private static final int max(int a, int b){ 
		return a > b ? a : b; 
	};

	/** the pixel pos of the digits */
	private int digitsX;

	/** the last score gained */
	private int lastGain;
	private int gainTime;

	/** how much to scale up images by, 4096 = 100% */
	public static int scale;

	/** the average frame time, used to turn off the board's effects on slow devices */
	private int averageFrameTime;

	/**
	 * Loads an Image from a raw palette indexed file, scaling it to the
	 * given size
	 */
	public Image loadRawImage(String fileName, int trans, String palette, int sourceWidth, int sourceHeight,
			int width, int height) {
		int len = width*height;
		if (len < sourceWidth*sourceHeight)
			len = sourceWidth*sourceHeight;
		short[] rgb = new short[len];

		readRawPixels(fileName, trans, palette, rgb, sourceWidth, sourceHeight);

		rgb = scalePixels(rgb, sourceWidth, sourceHeight, width, height);

		byte[] imageData = GameCore.createPng(rgb, width, height);

		rgb=null;
		// free up memory before image creation since we need the RGBA array
		// and the image data
		System.gc();

		return Image.createImage(imageData,0,imageData.length);
	}

	public short[] scalePixels(
			short[] rgb, int sourceWidth, int sourceHeight, int width, int height) {
		// smooth scaling
		if (height == -1)
			height = width*sourceHeight/sourceWidth;
		if (width == -1)
			width = height*sourceWidth/sourceHeight;

		int len = width*height;
		if (width*height > width*sourceHeight)
			len = width*height;
		else
			// only need enough to fit the file in
			len = width*sourceHeight;
		if (rgb.length<len) {
			short[] newRgb = new short[len];
			System.arraycopy(rgb,0,newRgb,0,sourceWidth*sourceHeight);
			rgb=newRgb;
			System.gc();
		}

		int step;

		if (width > sourceWidth) {
			// scale up

			// scan backwards to avoid overwriting
			int newy = width*sourceHeight-1;
			int oldx = sourceWidth-1<<8;
			int maxx = width-1;
			for (int y = sourceHeight-1; y >= 0; --y) {
				step = y*sourceWidth;
				for (int x = width-1; x >= 0; --x) {
					// find which two old pixels we are between
					int x2 = x*oldx/maxx;
					int oldIndex = step+(x2>>8);

					// find the fraction we are between the two pixels by
					int fract = x2&255;

					if (fract == 0)
						// no linear interpolation needed - directly on top of old pixel
						rgb[newy--] = rgb[oldIndex];
					else
						// interpolate between the two pixels
						rgb[newy--] = blendPixel(rgb[oldIndex], rgb[oldIndex+1], fract);
				}
			}
		} else {
			// need to scale down
			// scale horizontally
			step = sourceWidth<<12;
			step = step/width;

			int newIndex = 0,
			oldIndex = 0;
			for (int y = 0; y < sourceHeight; ++y) {
				int value = 0,
				r = 0,
				g = 0,
				b = 0,
				alpha = 0;
				for (int x = 0; x < sourceWidth; ++x) {
					value += 4096;
					short pixel = rgb[oldIndex++];
					int fract = 4096;
					if (value>step)
						// only part of this pixel falls in the current new pixel
						fract -= value-step;
					r += fract*(pixel>>12&15);
					g += fract*(pixel>>8&15);
					b += fract*(pixel>>4&15);
					alpha += fract*(pixel&15);
					if (value>=step || x == sourceWidth-1) {
						rgb[newIndex++] =(short)(r/step<<12|g/step<<8|b/step<<4|alpha/step);
						value = 4096-fract;
						r = value*(pixel>>12&15);
						g = value*(pixel>>8&15);
						b = value*(pixel>>4&15);
						alpha = value*(pixel&15);
					}
				}
			}
		}

		// scale vertically

		if (height > sourceHeight) {
			// scale up
			// don't need to offset rgb array but need
			// to offset where set to so work left to right
			int oldy = sourceHeight-1 << 8;
			int maxy = height-1;
			for (int x = width-1; x >=0 ; --x) {
				int newIndex = (height-1)*width+x;
				for (int y = height-1; y >= 0; --y) {
					int y2 = y*oldy/maxy;
					int oldIndex = (y2>>8)*width+x;
					int fract = y2&255;
					if (fract == 0)
						// no linear interpolation needed - directly on top of old pixel
						rgb[newIndex] = rgb[oldIndex];
					else
						// interpolate between the two pixels
						rgb[newIndex] = blendPixel(rgb[oldIndex], rgb[oldIndex+width], fract);

					newIndex-=width;
				}
			}
		} else {
			// need to scale down
			step = sourceHeight<<12;
			step = step/height;

			for (int x = 0; x < width; ++x) {
				int oldIndex = x,
				newIndex =x;
				int value = 0,
				r = 0,
				g = 0,
				b = 0,
				alpha = 0;
				for (int y = 0; y < sourceHeight; ++y) {
					value += 4096;
					short pixel = rgb[oldIndex];
					oldIndex += width;
					int fract = 4096;
					if (value>step)
						// only part of this pixel falls in the current new pixel
						fract -= value-step;
					r += fract*(pixel>>12&15);
					g += fract*(pixel>>8&15);
					b += fract*(pixel>>4&15);
					alpha += fract*(pixel&15);
					if (value>=step || y == sourceHeight-1) {
						rgb[newIndex] =(short)(r/step<<12|g/step<<8|b/step<<4|alpha/step);
						newIndex += width;
						value = 4096-fract;
						r = value*(pixel>>12&15);
						g = value*(pixel>>8&15);
						b = value*(pixel>>4&15);
						alpha = value*(pixel&15);
					}
				}
			}

		}

		return rgb;
	}

	/** Blends between from and to according to fract, 255 = all of to */
	private short blendPixel(short from, short to, int fract) {
		return (short)(((from>>12&15)*(255-fract)+(to>>12&15)*fract)/255<<12|
				((from>>8&15)*(255-fract)+(to>>8&15)*fract)/255<<8|
				((from>>4&15)*(255-fract)+(to>>4&15)*fract)/255<<4|
				((from&15)*(255-fract)+(to&15)*fract)/255);
	}

	/**
	 * Reads the raw pixels into a short array.  If a pixel's palette
	 * index matches trans then the pixel will be transparent
	 */
	public void readRawPixels(String fileName,  int trans, String palette, short[] rgb,
			int sourceWidth, int sourceHeight) {
		InputStream in = null;
		boolean closed = false;
		try {
			log("text "+fileName);
			in=getClass().getResourceAsStream(fileName);
			int ival;
			closed = false;
			int index = 0;
			log("proc "+fileName);
			int count = sourceWidth*sourceHeight;

			while(index<count && (ival = in.read())>=0) {
				int alpha;
				if (ival == trans)
					alpha = 0;
				else
					alpha = 0xF000;
				rgb[index++] = (short)(alpha|(palette.charAt(ival*3)&0xF0)<<4|palette.charAt(ival*3+1)&0xF0|(palette.charAt(ival*3+2)&0xF0)>>4);
			}
			log("close "+fileName);

			in.close();
			closed = true;
		}
		catch (Throwable t) {
			log("err: "+t.getMessage());
			t.printStackTrace();
		}
		finally {
			try {
				log("close end "+(in==null?"null":"not null"));
				if (in != null && !closed)
					in.close();
			}
			catch (Throwable t) {}
		}
	}

	/**
	 * loads the images, the saved best score and the settings
	 */
	public void initGame() {

		board = new Projector();
		for (int i=0;i<3;++i) {
			log("ready "+i);
		}
		loadImages();

		// now images loaded to 90%
		instance.setProgress(90);
		
		score=0;
		
		// check if we have already saved a score
		String meta = readRecord("", null);
		if (meta != null) {
			try {
				int nextStart = 0;
				int end = meta.indexOf(0);
				score = Integer.parseInt(meta.substring(0,end));
				end++;
				nextStart = end;
				end = meta.indexOf(0,end);
				settings.put("nick",meta.substring(nextStart,end));
				nextStart = end+1;
				settings.put("user_id",meta.substring(nextStart));
			}
			catch (Exception e) {}
		}
		scoreText = score+"";

		// read the settings resource
		loadSettings();
	}
	
	private int score;
	private int whiteColor = 0xFFFFFF;
	
	private Hashtable settings = new Hashtable();
	
	private String[] lines;
	
	private int scrollOffset;
	private int scrollMax;
	private int scrollSpeed;
	// shows the community page
	private Command communityCommand = new Command("", Command.OK, 3);
	private Command submitCommand = new Command("Puan Gönder", Command.OK, 2);
	private Command sendCommand = new Command("Gönder", Command.SCREEN, 0);
	private Command backCommand= new Command("Geri", Command.BACK, 0);
	private Command cancelCommand= new Command("Iptal", Command.CANCEL, 1);
	private TextField nameField;
	
	private static final int STATE_INIT=0, STATE_PLAY=1, STATE_LEVEL_COMPLETE=2, STATE_FINISHED=3,
		STATE_TIME_UP=4, STATE_LEVEL_FAILED=5, STATE_NAME_PROMPT=10,
		STATE_CONTACT_SUCCESS=13, STATE_CONTACT_FAIL=14,
		STATE_SHOW_SCORES=17;
	
	public boolean newHighScore;

	private void log(String msg) {
	}

	/** stores the best score, nick and user id */
	private void saveScore() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(score);
		buffer.append('\0');
		buffer.append((String)settings.get("nick"));
		buffer.append('\0');
		buffer.append((String)settings.get("user_id"));
		writeRecord("", buffer.toString());
	}

	/**
	 * sets up the current screen on its first frame and updates it
	 */
	public void updateScreen() {
		if (frameCount == 0) {
			switch (screenMode) {
			case 0:
				initTitle();
				break;
			case 1:
				initPlay();
				break;
			case 2:
				initGameOver();
				break;
			case 3:
				initLevelStart();
				break;
			case 4:
				initLevelComplete();
				break;
			}
		}
		switch (screenMode) {
		case 0:
			updateState();
			return;
		case 1:
			updatePlay();
			return;
		case 2:
			updateGameOver();
			return;
		case 3:
			updateLevelStart();
			return;
		case 4:
			updateLevelComplete();
			return;
		}
	}

	public void paintScreen(Graphics graphics) {
		switch (screenMode) {
		case 0:
			paintTitle(graphics);
			return;
		case 1:
			paintPlay(graphics);
			return;
		case 2:
			paintGameOver(graphics);
			return;
		case 3:
			paintLevelStart(graphics);
			return;
		case 4:
			paintLevelComplete(graphics);
			return;
		}
	}

	public void initTitle() {
		menuIndex = 0;
	}

	public void handleKey(int key) {
		// ignore fire while a score message is shown
		if (canvas.getGameAction(key) == Canvas.FIRE && state >= 10 && state <= 20)
			return;
		super.handleKey(key);
	}

	public void setScreen(int mode) {
		switch (mode) {
		case 0:
			if (state >= 10 && state <= 20 || settings.get("hiscore_url") == null)
				break;
			canvas.addCommand(communityCommand);
			canvas.addCommand(submitCommand);
			break;
		case 3:
			if (!paused) {
				canvas.removeCommand(communityCommand);
				canvas.removeCommand(submitCommand);
			}
			break;
		}
		super.setScreen(mode);
		if (state >= 10 && state <= 20)
			canvas.removeCommand(playCommand);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == submitCommand) {
			String nick = (String)settings.get("nick");
			Form form = createForm("Puan Gönder", "Adinizi girin:", false);
			nameField = new TextField(null, nick, Math.max(10, nick.length()), 0);
			form.append(nameField);
			form.addCommand(sendCommand);
			form.addCommand(cancelCommand);
			state = STATE_NAME_PROMPT;
			return;
		}
		if (command == communityCommand) {
			setMessage("Lütfen\nbekleyin...\n(birkaç\ndakika\nsürebilir)");
			state = STATE_BEGIN_COMMUNITY;
			stateTime = 0;
			canvas.removeCommand(playCommand);
			canvas.removeCommand(helpCommand);
			canvas.removeCommand(exitCommand);
			canvas.removeCommand(submitCommand);
			canvas.removeCommand(communityCommand);
			return;
		}
		if (command == backCommand) {
			state = STATE_INIT;
			canvas.removeCommand(backCommand);
			canvas.addCommand(playCommand);
			canvas.addCommand(helpCommand);
			canvas.addCommand(exitCommand);
			canvas.addCommand(submitCommand);
			canvas.addCommand(communityCommand);
			Display.getDisplay(this).setCurrent(canvas);
			return;
		}
		if (command == sendCommand) {
			settings.put("nick", sanitizeName(nameField.getString()));
			saveScore();
			setMessage("Lütfen\nbekleyin...\n(birkaç\ndakika\nsürebilir)");
			state = STATE_BEGIN_SCORE;
			stateTime = 0;
			canvas.removeCommand(playCommand);
			canvas.removeCommand(helpCommand);
			canvas.removeCommand(exitCommand);
			canvas.removeCommand(submitCommand);
			canvas.removeCommand(communityCommand);
			Display.getDisplay(this).setCurrent(canvas);
			return;
		}
		if (command == cancelCommand) {
			state = STATE_INIT;
			Display.getDisplay(this).setCurrent(canvas);
			return;
		}
		super.commandAction(command, displayable);
	}

	/**
	 * reads the settings from the plain or encoded settings resource,
	 * creating a user id if there isn't one yet
	 */
	private void loadSettings() {
		boolean encoded = false;
		byte[] data = readResource("/p.txt", null);
		if (data == null) {
			data = readResource("/p.raw", null);
			encoded = true;
		}
		if (data != null) {
			if (encoded)
				data = GameCore.decode(data, "");
			Hashtable props = GameCore.parseProperties(new String(data));
			Enumeration keys = props.keys();
			// a saved nick takes precedence
			Object nick = settings.get("nick");
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				settings.put(key, props.get(key));
			}
			if (nick != null)
				settings.put("nick", nick);
			if (settings.get("nick") == null)
				settings.put("nick", "Anonymous");
			if (settings.get("user_id") == null) {
				String time = Long.toString((System.currentTimeMillis() - 1061964698892L) / 10L);
				String userId = time+(char)(Math.abs(new Random().nextInt()) % 20 + 65);
				settings.put("user_id", userId);
				saveScore();
			}
		}
	}

	/**
	 * load all the images needed for the game, calling
	 * setProgress between images
	 */
	public void loadImages() {
		level = -1;

		scale=(screenWidth<<12)/96;

		log("");		
		digitsImage = ImageTiler.loadImage("/n.png");
		iconsImage = ImageTiler.loadImage("/l.png");
		digitWidth = digitsImage.getWidth();
		iconWidth = iconsImage.getWidth();
		log("");
		Image spectators = loadRawImage("/spectators.raw",24, "", 73, 24, scaleUnit(73)/2, scaleUnit(24)/2);
		setProgress(10);
		Image ads = loadRawImage("/ad.raw",6, "", 60, 32, scaleUnit(60)/2, scaleUnit(32)/2);		
		setProgress(20);
		Image floor = ImageTiler.loadImage("");
		// the floor image is missing: a blank one stands in
		if (floor == null)
			floor = Image.createImage(96, 24);
		setProgress(25);
		floor = ImageTiler.scaleImage(floor,scaleUnit(floor.getWidth()), scaleUnit(floor.getHeight()),true);
		setProgress(30);
		Image foreground = loadRawImage("/foreground.raw",4, "", 96, 8, scaleUnit(96), scaleUnit(8));
		Image bush = loadRawImage("/bush.raw",15, "", 16, 16, scaleUnit(16), scaleUnit(16));

		setProgress(40);
		Image runFrames[] = new Image[6];
		Image jumpFrames[] = new Image[7];
		System.out.println("len="+"".length()+","+"".length()+" trans="+22+""+32+""+30);
		try {
			for (int i = 0; i < runFrames.length; ++i) {
				runFrames[i] = loadRawImage(""+i,22, "", 32, 30, scaleUnit(32), scaleUnit(30));
				setProgress(40+(i+1)*10/runFrames.length);
			}
			for (int i = 0; i < jumpFrames.length; ++i) {
				jumpFrames[i] = loadRawImage(""+i,15, "", 32, 30, scaleUnit(32), scaleUnit(30));
				setProgress(50+(i+1)*10/jumpFrames.length);
			}				
		}
		catch(Exception e) {e.printStackTrace();}
		int floorY = (screenHeight>>1)+scaleUnit(55-33);
		board.setImages(floor, spectators, ads, foreground, bush, runFrames, jumpFrames, floorY);
		setProgress(70);
		log("");
		log("");
		logoImage = ImageTiler.loadImage("/logo.png");
		setProgress(80);

		margin = screenWidth>>5;
		barWidth = screenWidth-margin*2-58;
		barY = margin+(9-margin)/2;
		// right justified
		digitsX = screenWidth-barWidth-margin-22;

		hudLeft=margin;
		hudRight=screenWidth-margin;
		hudTop= margin;
		hudBottom=screenHeight-margin;
		setProgress(85);
	}

	/**
	 * called when the level is first entered or reset
	 */
	public void changeLevel(int newLevel) {
		// make sure at least level zero
		if (newLevel < 0)
			newLevel = 0;
		// don't need to update if on same level as last
		if (newLevel!=level)
			setLevel(newLevel);
		resetGame();
	}

	private void setLevel(int newLevel) {
		releaseBoard();
		this.level = newLevel;
	}

	/**
	 * called to release the board's images from memory.
	 * called to change level and at game over
	 */
	public void releaseBoard() {
		level = -1;

		board.release();
		System.gc();
	}

	public static int scaleUnit(int o) {
		return o*scale>>12;
	}

	/**
	 * called to reset to the beginning of the level
	 */
	public void resetGame() {
		state = STATE_INIT;
		stateTime=0;
		phaseStart=0;
		bonusStart=-2501;
		flashTimer = 0;
		displayScore = gameScore<<8;
		finalScoreText=null;
		lastGain=-1;
		gainTime=0;
		// don't reset combo if played any levels
		if (level<=0)
			combo = 1;
		comboDisplay=combo;
		// the combo animation is finished
		comboAnim = 1000;
		// show the score
		gainTime=screenTime-500+1;
		board.start(level);
		int scoreBonus = 90+0*level/4;
		pool = 8*((board.checkpoints[1] - board.checkpoints[0])>>12);
		pool*= scoreBonus;
		pool/=100;
		pool *= 160;
		pool/=100;
		pool += 250;
		pool /= 500;
		pool *= 500;
		averageFrameTime=0;
	}

	/**
	 * moves between the play states and starts the next screen
	 * when the level ends
	 */
	private void updateTransition() {
		int oldState = state;

		switch (state) {
		case STATE_INIT:
			if (stateTime >= 3000)
				state = STATE_PLAY;
			break;

		case STATE_PLAY:
			if (board.passedLastCheckpoint())
				state = STATE_FINISHED;
			else if (pool<=0)
				state = STATE_TIME_UP;
			break;

		case STATE_FINISHED:
			// time out success
			if (stateTime > 3000) {
				state = STATE_LEVEL_COMPLETE;
			}
			break;
		case STATE_TIME_UP:
			if (stateTime > 3000) {
				state = STATE_LEVEL_FAILED;
			}
			break;
		}
		if (state != oldState) {
			// do transition handling
			stateTime = 0;
			switch (state) {
			case STATE_LEVEL_COMPLETE:
				if (level<9)
					nextScreen();
				else {
					lives = 0;
					loseLife();
				}
				break;
			case STATE_LEVEL_FAILED:
				loseLife();
				break;
			}
		}
	}

	/**
	 * called every frame to update the game state and do
	 * computation that can be done in paint or on key press,
	 * etc.
	 * @param timeStep the time passed since updateGame was last called in ms
	 * @param keyState the keys being held
	 */
	public void updateGame(int timeStep, KeyState keyState) {
		stateTime+=timeStep;

		// update combo text
		if (comboAnim>-1) {
			comboAnim+=timeStep;
			if (comboAnim>1000)
				comboAnim=1000;
		}

		if (state == STATE_PLAY) {
			playTime+=timeStep;
			board.updateFrame(timeStep, keyState);
			if (board.passedFirstCheckpoint())
				pool-=timeStep;
		}

		updateTransition();
		board.handleJump(timeStep, keyState);
		// fade the board in
		if (state == STATE_INIT) {
			int fadeTime = 1000;
			int fadeDuration = 2000;
			if (stateTime > fadeTime) {
				int fract = (stateTime-fadeTime)*100/fadeDuration;
				board.updateCamera(timeStep,fract*fract*100/10000);
			}
		}
		else if (state == STATE_PLAY) {
			board.updateCamera(timeStep, 100);
		}
		else {
			if (state == STATE_FINISHED) {
				// drop in any remaining points
				if (stateTime>1000 && pool>0) {
					Main.addScore(pool/100);
					finalScoreText = String.valueOf(pool/100);
					pool =0;
				}
			}
			// fade the board out
			if (phaseStart==0)
				phaseStart = screenTime;
			int fadeTime = screenTime-phaseStart;
			int fadeDuration = 1500;
			if (fadeTime> fadeDuration)
				fadeTime =fadeDuration;
			int fract = 100-100*fadeTime/fadeDuration;
			board.updateCamera(timeStep,100*(fract*fract)/10000);
		}

		// make the score count up
		int trueScore = gameScore<<8;
		if (trueScore>displayScore) {
			// restart the flash timer
			flashTimer=1500;
			if (screenTime-gainTime>500) {
				displayScore+=max(1,timeStep*200/3);
				if (displayScore>trueScore)
					displayScore = trueScore;
			}
		}
		else if (flashTimer>0)
			flashTimer-=timeStep;
	}

	public void newGame() {
		lives = 3;
		currentLevel = 0;
	}

	public void initLevelStart() {
		prepareScreen();
		levelRunning = false;
	}

	public void updateLevelStart() {
		if (frameCount == 2) {
			changeLevel(currentLevel);
			levelRunning = true;
			return;
		}
		if (frameCount > 2 && screenTime > 3000)
			nextScreen();
	}

	public void paintLevelStart(Graphics graphics) {
		if (retrying)
			loadFaces(0);
		else
			loadFaces(1);
		if (faceImage == null)
			return;
		paintBackground(graphics);
		int fontHeight = graphics.getFont().getHeight();
		boolean showLogo = screenHeight-fontHeight*2 > faceImage.getHeight();
		if (retrying)
			drawFace(graphics, 0);
		else
			drawFace(graphics, 1);
		if (showLogo) {
			int textX = screenWidth/2;
			int textY = logoImage.getHeight()+4+4;
			drawOutlinedString(graphics, 0xFFFFFF, "Seviye "+(currentLevel+1), textX, textY, Graphics.TOP|Graphics.HCENTER);
			drawLogoBar(graphics);
		}
		else
			drawOutlinedString(graphics, 0xFFFFFF, "Seviye "+(currentLevel+1), screenWidth/2, fontHeight, Graphics.BOTTOM|Graphics.HCENTER);
		if (screenTime < 1500) {
			drawOutlinedString(graphics, 0xFFFFFF, retrying ? "Tekrar Dene." : "Hazirlan!", screenWidth/2, screenHeight-5, Graphics.BOTTOM|Graphics.HCENTER);
			return;
		}
		drawOutlinedString(graphics, 0xFFFFFF, "Kalan Denemeler: "+lives, screenWidth/2, screenHeight-5, Graphics.BOTTOM|Graphics.HCENTER);
	}

	public void initPlay() {
		titleImage = null;
		System.gc();
	}

	/** starts the combo falling off the screen and resets it */
	public void breakCombo() {
		if (combo > 1 && comboAnim > -1) {
			comboAnim = 0;
			comboDisplay = -combo;
			combo = 1;
			comboStartX = comboX;
			comboStartY = comboY;
		}
	}

	/**
	 * adds time for the given distance and optionally raises the combo,
	 * animating it from the given position
	 */
	public void addBonus(int distance, boolean increaseCombo, int posX, int posY) {
		if (state == STATE_PLAY) {
			if (distance > 0) {
				int timeBonus = 90+0*level/5;
				bonus = 8*(distance>>12);
				bonus *= timeBonus;
				bonus /= 100;
				bonus += 250;
				bonus /= 500;
				bonus *= 500;
				pool += bonus;
				bonusStart = stateTime;
			}
			if (increaseCombo && combo < 5) {
				combo++;
				comboDisplay = combo;
				comboAnim = 0;
				comboStartX = posX;
				comboStartY = posY;
				comboX = posX;
				comboY = posY;
			}
		}
	}

	public void updatePlay() {
		if (board.highDetail) {
			if (averageFrameTime > 0) {
				if (frameTime < averageFrameTime*3) {
					averageFrameTime *= 3;
					averageFrameTime += frameTime;
					averageFrameTime >>= 2;
				}
			}
			else
				averageFrameTime = frameTime>>1;
			if (averageFrameTime > 190)
				board.highDetail = false;
		}
		// update in steps of at most 50ms
		int timeLeft;
		for (timeLeft = frameTime; timeLeft > 50; timeLeft -= 50)
			updateGame(50, keyState);
		updateGame(timeLeft, keyState);
	}

	public void paintPlay(Graphics graphics) {
		paintGame(graphics);
	}

	public void initLevelComplete() {
		prepareScreen();
	}

	public void updateLevelComplete() {
		if (screenTime > 3000)
			nextScreen();
	}

	/** draws the face image centred on the screen */
	private void drawFace(Graphics graphics, int face) {
		faceWidth = faceImage.getWidth();
		faceHeight = faceImage.getHeight();
		faceX = screenWidth-faceWidth>>1;
		faceY = screenHeight-faceHeight>>1;
		graphics.clipRect(faceX, faceY, faceWidth, faceHeight);
		graphics.drawImage(faceImage, faceX, faceY, Graphics.TOP|Graphics.LEFT);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	public void paintLevelComplete(Graphics graphics) {
		loadFaces(2);
		if (faceImage == null)
			return;
		paintBackground(graphics);
		drawFace(graphics, 2);
		int textY = faceY+faceHeight+graphics.getFont().getHeight();
		if (textY > screenHeight-5)
			textY = screenHeight-5;
		graphics.setColor(0x80FF80);
		if ((screenTime>>9&1) == 0)
			drawOutlinedString(graphics, 0x80FF80, "BASARDIN!", screenWidth/2, textY, Graphics.BOTTOM|Graphics.HCENTER);
		if (screenHeight-graphics.getFont().getHeight()*2 > faceImage.getHeight())
			drawLogoBar(graphics);
	}

	public void initGameOver() {
		releaseBoard();
		newHighScore = gameScore > score;
		if (newHighScore) {
			score = gameScore;
			scoreText = score+"";
			saveScore();
		}
	}

	public void updateGameOver() {
		if (screenTime > 3000)
			nextScreen();
	}

	public void paintGameOver(Graphics graphics) {
		loadFaces(2);
		if (faceImage == null)
			return;
		paintBackground(graphics);
		if (newHighScore)
			drawFace(graphics, 2);
		graphics.setColor(0xFFFFFF);
		if (newHighScore) {
			int textY = faceY+faceHeight+graphics.getFont().getHeight();
			if (textY > screenHeight-5)
				textY = screenHeight-5;
			if (screenTime < 1500)
				graphics.drawString("Tebrikler!", screenWidth/2, textY, Graphics.BOTTOM|Graphics.HCENTER);
			else
				graphics.drawString(""+gameScore, screenWidth/2, textY, Graphics.BOTTOM|Graphics.HCENTER);
		}
		else {
			int textY = screenHeight-graphics.getFont().getHeight()*3/2;
			graphics.drawString("Puan: "+gameScore, screenWidth/2, textY, Graphics.TOP|Graphics.HCENTER);
		}
		if (screenHeight-graphics.getFont().getHeight()*2 > faceImage.getHeight()) {
			graphics.drawString("OYUN BITTI", screenWidth/2, newHighScore ? logoImage.getHeight()+4+4 : screenHeight/2, Graphics.TOP|Graphics.HCENTER);
			drawLogoBar(graphics);
			return;
		}
		graphics.drawString("OYUN BITTI", screenWidth/2, newHighScore ? 2 : screenHeight/2, Graphics.TOP|Graphics.HCENTER);
	}

	/**
	 * called when the screen needs repainting.  Don't do any
	 * computation in here that could go in updateGame.
	 */
	public void paintGame(Graphics graphics) {
		graphics.setClip(0,0,screenWidth,screenHeight);
		board.paint(graphics,frameCount);
		int min = board.checkpoints[0];
		int max = board.checkpoints[board.checkpointCount-1]-min;
		max>>=12;

		// the progress bar with a mark for each checkpoint
		int barX = screenWidth-barWidth-margin;
		graphics.setColor(0);
		graphics.fillRect(barX-1,barY-1,barWidth+2,margin+2);
		graphics.setColor(0xE8E8F0);
		graphics.fillRect(barX,barY,barWidth,margin);
		graphics.setColor(0);
		for (int i = board.checkpointCount-2; i > 0; --i) {
			int diff = board.checkpoints[i]-min;
			diff>>=12;
			graphics.fillRect(barX+margin/2+diff*barWidth/max,barY,1,margin);
		}

		graphics.setColor(0xC030);
		int ballX = board.player.position-min;
		ballX>>=12;
		ballX = min(max(ballX,0),max);
		graphics.fillRect(barX+(barWidth-margin)*ballX/max,barY,margin,margin);

		int clocky = hudTop+margin*3;
		// left of clock
		int clockLeft = hudLeft+hudRight-44>>1;

		// write the time on the screen
		if (state == STATE_FINISHED || state == STATE_TIME_UP) {
			if (finalScoreText != null)
				drawDigits(graphics,finalScoreText,clocky);
			else {
				if (pool>5000 || (stateTime>>8&1)==0)
					// if more than 5 seconds left or flashing then
					// show the time
					drawTime(graphics,clockLeft,clocky,pool,false);
			}
		}
		else if (state == STATE_INIT) {
			// count down to the start
			int start = 3-stateTime/1000;
			if (start < 1)
				start = 1;
			drawDigit(graphics,start,(screenWidth-9)/2,(screenHeight-9)/2);
		}
		else if (state != STATE_LEVEL_COMPLETE && state != STATE_LEVEL_FAILED) {
			if (stateTime < 2500) {
				drawIcon(graphics,0,screenWidth-33>>1,screenHeight-9>>1);
			}
			int bonusTime = stateTime-bonusStart;
			if (state == STATE_PLAY && bonusTime <= 2500) {
				drawTime(graphics,clockLeft,clocky,bonus,true);
			}
			else if (pool>5000 || (stateTime>>8&1)==0)
				// if more than 5 seconds left or flashing then
				// show the time
				drawTime(graphics,clockLeft,clocky,pool,false);
		}

		// show the last score gained
		if (state == STATE_PLAY 
				&& screenTime-gainTime <= 500) {
			
			int l = lastGain;
			int len;
			if (l < 10)
				len = 1;
			else if (l < 100)
				len = 2;
			else if (l < 1000)
				len = 3;
			else if (l < 10000)
				len = 4;
			else if (l < 100000)
				len= 5;
			else
				len = 6;
			int xx = digitsX-len*9-3;
			int yy = hudTop;
			drawNumber(graphics,lastGain,xx,yy);
			drawDigit(graphics,11,xx-9,yy);
		}
		if (comboDisplay != 1) {
			// draw the combo
			if (comboDisplay>0) {
				// animate to the final position
				int anim = 90*comboAnim/1000<<12;
				int frac = FixedTrig.sine(anim);
				comboX = comboStartX+((digitsX-comboStartX)*frac>>12);
				comboY = comboStartY+((hudTop-comboStartY)*frac>>12);
			} else {

				int endTime = 625;
				int time;
				// jump up then fall off the bottom of the screen
				if (comboAnim<endTime) {
					time = 737280*comboAnim/endTime;			
					comboY = FixedTrig.sine(time)*screenHeight>>12;
					comboY = comboStartY-(comboY>>3);
				}
				else {
					time = (comboAnim-endTime)*(screenHeight-comboStartY)/(1000-endTime);
					comboY = comboStartY+time;
				}
			}

			drawDigit(graphics,10,comboX-1,comboY);
			drawNumber(graphics,comboDisplay>0?comboDisplay:-comboDisplay,comboX+9,comboY);
		}
	}

	private void drawDigits(Graphics graphics, String s,
			int y) {
		int len = s.length();
		int startX = hudLeft+hudRight-24-(10*len-1)>>1;
		drawIcon(graphics,5, startX, y);
		startX+=24;
		for (int i = 0; i < len; ++i) {
			drawDigit(graphics,s.charAt(i)-48,startX,y);
			startX+=10;
		}
	}

	public void drawNumber(Graphics graphics,int val, int startX, int startY) {
		boolean anyShown = false;

		int place = 10000000;
		while (place > 0) {
			if (place <= val || anyShown) {
				int digit = val/place;
				val -= digit*place;
				digit = min(digit,9);
				drawDigit(graphics,digit,startX,startY);
				startX+=10;
				anyShown = true;
			}
			place/=10;
		}
		if (anyShown == false) {
			val = min(val,9);
			drawDigit(graphics,val,startX,startY);
		}
	}


	private void drawDigit(Graphics graphics,int num,
			int startX,int startY) {

		int startXX = num*9%digitWidth;
		int startYY = 9*(num*9/digitWidth);
		graphics.setClip(startX, startY, 9,9);
		graphics.drawImage(digitsImage,startX-startXX,startY-startYY,Graphics.TOP|Graphics.LEFT);
	}

	// draws a part of the icons image
	private void drawIcon(Graphics graphics, int i, int left,
			int top) {
		int startXX=0,startYY=0, w=0,h=0;
		switch(i) {
		case 0:
			startXX = 0;
			startYY = 0;
			w = 33;
			h=9;
			break;
		case 1:
			startXX = 0;
			startYY = 9;
			w = 9;
			h=11;
			break;
		default:
			startXX =10;
			startYY=9;
			w=23;
			h=9;
		}
		graphics.setClip(left, top, w, h);

		graphics.drawImage(iconsImage,left-startXX,top-startYY,Graphics.LEFT|Graphics.TOP);
	}

	/**
	 * draw time in ms to screen left aligned
	 */
	public void drawTime(Graphics graphics, int left, int top, int time,
			boolean slashTime) {
		time-=(time/60000)*60000;
		int seconds = time/1000;
		time-=1000*seconds;

		if (min(9,seconds/10)==0) {
			// draw gap instead of number
			left+=10;
		}
		if (slashTime)
			drawDigit(graphics,11,left,top);
		left+=10;
		if (min(9,seconds/10)>0) {
			drawDigit(graphics, min(9,seconds/10),left,top);
			left+= 10;
		}
		drawDigit(graphics,seconds%10, left, top);
		left +=10;
	}	

	//============================================================
	//*****************TITLE SCREEN
	//============================================================

	private static final int STATE_BEGIN_COMMUNITY=15;

	private static final int STATE_BEGIN_SCORE = 11;

	private static final int STATE_BUFFERING_COMMUNITY=16;

	private static final int STATE_BUFFERING_SCORE = 12;

	public void paintTitle(Graphics graphics) {
		if (this.titleImage == null)
			loadTitle();
		paintBackground(graphics);
		if (state == STATE_SHOW_SCORES ||
				state == STATE_BEGIN_SCORE || state == STATE_BUFFERING_SCORE
				|| state == STATE_CONTACT_SUCCESS || state == STATE_CONTACT_FAIL
				||state == STATE_BEGIN_COMMUNITY || state == STATE_BUFFERING_COMMUNITY) {
			drawScrollText(graphics);
		}
		else if (titleImage != null) {
			graphics.drawImage(titleImage,screenWidth-titleImage.getWidth()>>1,0,
					Graphics.TOP|Graphics.LEFT);
			int width = graphics.getFont().stringWidth(scoreText);
			int xx=(screenWidth-width)/2;
			int yy = screenHeight-graphics.getFont().getHeight()*3/2;
			graphics.setColor(0);
			graphics.drawString(scoreText,
					xx-1,yy,Graphics.TOP|Graphics.LEFT);
			graphics.drawString(scoreText,
					xx+1,yy,Graphics.TOP|Graphics.LEFT);
			graphics.drawString(scoreText,
					xx, yy-1,Graphics.TOP|Graphics.LEFT);
			graphics.drawString(scoreText,
					xx, yy+1,Graphics.TOP|Graphics.LEFT);
			graphics.setColor(whiteColor);
			graphics.drawString(scoreText,
					xx, yy,Graphics.TOP|Graphics.LEFT);
		}
	}

	public void paintBackground(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		super.paintBackground(graphics);
	}

	/**
	 * set the string to scroll
	 */
	private void setMessage(String message) {
		scrollOffset = 0;
		scrollMax=-1;
		scrollSpeed =0;
		// count the lines
		int start = -1;
		int lineCount = 1;
		while ((start = message.indexOf('\n',start+1))!=-1) {
			++lineCount;
		}

		lines=new String[lineCount];
		int nextStart =0;
		start=0;
		do {
			int eof = message.indexOf('\n',start);
			if (eof==-1)
				eof = message.length();
			lines[nextStart]=message.substring(start,eof);
			start = eof+1;
			++nextStart;
		} while (start<message.length());
	}

	/**
	 * allow key presses to change the scroll position
	 */
	private void updateScroll(int timeStep, KeyState ks) {
		if (scrollMax > 0) {
			int newPos = scrollOffset;
			if (ks.downKey) {
				newPos+=scrollSpeed*timeStep/1000;
				if (newPos>scrollMax)
					newPos = scrollMax;
			}
			else if (ks.upKey) {
				newPos-=scrollSpeed*timeStep/1000;
				if (newPos < 0)
					newPos = 0;
			}
			scrollOffset = newPos;
		}

	}

	/**
	 * updates the title screen, including sending the score and
	 * reading the community page
	 */
	public void updateState() {
		switch (state) {
		case STATE_BEGIN_SCORE:
			// give the wait message time to show
			if (stateTime >= 500)
				state = STATE_BUFFERING_SCORE;
			break;
		case STATE_BUFFERING_SCORE:
			try {
				String nick,uid;
				uid = (String)settings.get("user_id");
				nick = (String)settings.get("nick");
				String extraParam = (String)settings.get("");
				String secondExtraParam = (String)settings.get("");
				// calculate the checksum
				GameCore.resetChecksum();
				if (extraParam != null)
					GameCore.addChecksum(extraParam.getBytes());
				if (secondExtraParam != null)
					GameCore.addChecksum(secondExtraParam.getBytes());
				GameCore.addChecksum(uid.getBytes());
				GameCore.addChecksum(nick.getBytes());
				GameCore.addChecksum(Integer.toString(score).getBytes());
				StringBuffer buf = new StringBuffer();
				buf.append((String)settings.get("hiscore_url"));
			    
				if (extraParam !=null) {
					buf.append("");
					buf.append(extraParam).append('&');
				}
				if (secondExtraParam !=null) {
					buf.append("");
					buf.append(secondExtraParam).append('&');
				}
			    buf.append("uid=").append(encodeSpaces(uid)).
			    append("&nick=").append(encodeSpaces(nick)).
			    append("&score=").append(score).
			    append("&checksum=").append(GameCore.getChecksum());

				String res = httpGet(buf.toString(), null);
				if (res == null) {
					setMessage("Sunucu\nbulunamadi.\n\nLütfen\ndaha sonra \ntekrar deneyin. Err1");
					state =STATE_CONTACT_FAIL;
				}
				else {
					// the rank is the first word of the reply
					int space = res.indexOf(' ');
					StringBuffer sb = new StringBuffer("Dereceniz\n");
					sb.append(res.substring(0,space));
					setMessage(sb.toString());
					state = STATE_CONTACT_SUCCESS;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				setMessage("Sunucu\nbulunamadi.\n\nLütfen\ndaha sonra \ntekrar deneyin. Err2 "+e.getMessage());
				state = STATE_CONTACT_FAIL;
			}
			finally {
				canvas.addCommand(backCommand);
			}
			break;
		case STATE_CONTACT_SUCCESS:
		case STATE_CONTACT_FAIL:
		case STATE_SHOW_SCORES:
			updateScroll(frameTime,keyState);
			break;
		// community details wait half a second
		case STATE_BEGIN_COMMUNITY:
			if (stateTime>=500)
				state = STATE_BUFFERING_COMMUNITY;
			break;
		case STATE_BUFFERING_COMMUNITY:
			// read from the community url
			try {
			    String extraParam = (String)settings.get("");
			    String secondExtraParam = (String)settings.get("");
			    StringBuffer buf = new StringBuffer();
				buf.append((String)settings.get("community_url"));

				if (extraParam !=null) {
					buf.append("");
					buf.append(extraParam).append('&');
				}
				if (secondExtraParam !=null) {
					buf.append("");
					buf.append(secondExtraParam).append('&');
				}
				String res = httpGet(buf.toString(), null);
				
				if (res == null) {
					setMessage("Sunucu\nbulunamadi.\n\nLütfen\ndaha sonra \ntekrar deneyin. ErrA");
					state =STATE_CONTACT_FAIL;
				}
				else {
					buf.setLength(0);
					buf.append("");
					buf.append(res.trim());
					setMessage(buf.toString());
					state = STATE_SHOW_SCORES;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				setMessage("Sunucu\nbulunamadi.\n\nLütfen\ndaha sonra \ntekrar deneyin.");
				state = STATE_CONTACT_FAIL;
			}
			finally {
				canvas.addCommand(backCommand);
			}
			break;
		}
		stateTime += frameTime;
	}

	private static final String encodeSpaces(String s) {
		if (s != null) {
			s = s.replace(' ', '+');
		}
		return s;
	}
	
	private String sanitizeName(String s) {
		StringBuffer result = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); ++i) {
			char c = s.charAt(i);
			if (Character.isDigit(c) || Character.isUpperCase(c) || Character.isLowerCase(c) || "".indexOf(c)>=0)
				result.append(c);
			else
				result.append('_');
		}
		return result.toString();
	}
	
	/** draws the multiline text in lines */
	private void drawScrollText(Graphics graphics) {
		Font font = graphics.getFont();
		int lineHeight = font.getHeight();
		graphics.setColor(whiteColor);
		// work out the scroll range the first time the text is drawn
		if (scrollMax == -1) {
			int height = lines.length;
			// the score list has three lines per row after the header
			if (state == STATE_SHOW_SCORES)
					height=(lines.length-1)/3+1;
					
			height*=lineHeight;
			if (height < screenHeight) {
				// centre short text vertically
				scrollOffset=-(screenHeight-height>>1);
				scrollOffset<<=12;
				height=0;
			}
			else
				height-=screenHeight;
			scrollMax=height<<12;
			scrollSpeed=lineHeight<<13;
		}

		// the y of the first line
		int firstLine = -scrollOffset>>12;
		int textWidth = font.stringWidth("0");
		for (int i = 0; i < lines.length; ++i) {
			if (state == STATE_SHOW_SCORES && i>0 && i+2<lines.length) {
				// scoreboard style 3 columns
				int prefixLength=lines[i].length();
				String rightJustified = lines[i+1];
				int widthRightCol = font.stringWidth(rightJustified);
				int leftX = textWidth*prefixLength+textWidth/2+font.stringWidth(lines[i+2]);
				if ((leftX+widthRightCol)>screenWidth) {
					// clip the middle column
					int ellipsis = font.stringWidth("...");
					int last = rightJustified.length();
					while ((widthRightCol+
							ellipsis)>(screenWidth-leftX) && last>0) {
						--last;
						widthRightCol-=font.charWidth(rightJustified.charAt(last));
					}
					rightJustified=rightJustified.substring(0,last)+"...";
					lines[i+1]=rightJustified;
				}
				graphics.drawString(lines[i],0,firstLine,Graphics.TOP|Graphics.LEFT);
				graphics.drawString(rightJustified,textWidth*prefixLength+textWidth/2,firstLine,Graphics.TOP|Graphics.LEFT);
				graphics.drawString(lines[i+2],screenWidth,firstLine,Graphics.TOP|Graphics.RIGHT);
				++i;
				++i;
			}
			else
				graphics.drawString(lines[i],screenWidth/2,firstLine,Graphics.TOP|Graphics.HCENTER);
			firstLine+=lineHeight;
		}
		// blink the scroll arrows
		if ((screenTime>>9 & 1) == 0) {
			if (scrollOffset > 0) {
				int px = screenWidth-6-2;
				int py = 2;
				graphics.setColor(0);
				drawArrow(graphics,px+1,py,true);
				drawArrow(graphics,px,py+1,true);
				drawArrow(graphics,px-1,py,true);
				drawArrow(graphics,px,py-1,true);
				graphics.setColor(whiteColor);
				drawArrow(graphics,px,py,true);
			}
			if (scrollMax > 0 && scrollOffset < scrollMax) {
				int px = screenWidth-6-2;
				int py = screenHeight-8-2;
				graphics.setColor(0);
				drawArrow(graphics,px+1,py,false);
				drawArrow(graphics,px,py+1,false);
				drawArrow(graphics,px-1,py,false);
				drawArrow(graphics,px,py-1,false);
				graphics.setColor(whiteColor);
				drawArrow(graphics,px,py,false);
			}
		}
	}
	
	private void drawArrow(Graphics g, int cx, int cy, boolean up) {
		g.drawLine(cx+3,cy,cx+3,cy+8);
		if (up) {
			g.drawLine(cx,cy+3,cx+3,cy);
			g.drawLine(cx+3,cy,cx+6,cy+3);
		}
		else {
			g.drawLine(cx,cy+8-3,cx+3,cy+8);
			g.drawLine(cx+3,cy+8,cx+6,cy+8-3);				
		}
	}

	/** draws the logo on a white bar at the top, fading to black below */
	private void drawLogoBar(Graphics graphics) {
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, screenWidth, logoImage.getHeight()+1);
		for (int i = 0; i < 4; ++i) {
			int grey = 255*(4-i)/4;
			graphics.setColor(grey, grey, grey);
			graphics.drawLine(0, logoImage.getHeight()+i+1, screenWidth, logoImage.getHeight()+i+1);
		}
		graphics.drawImage(logoImage, screenWidth/2, 2, Graphics.TOP|Graphics.HCENTER);
	}

	/** draws a string with a black outline */
	private void drawOutlinedString(Graphics graphics, int color, String text, int x, int y, int anchor) {
		graphics.setColor(0);
		graphics.drawString(text, x+1, y, anchor);
		graphics.drawString(text, x, y+1, anchor);
		graphics.drawString(text, x-1, y, anchor);
		graphics.drawString(text, x, y-1, anchor);
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}
}
