import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public final class SpriteRenderer extends GameCanvas implements PlayerListener, CommandListener, Runnable
{
	// ---- Drawing / sprite state ----
	private Graphics backBuffer;
	int pageIndex;
	int offsetX, offsetY;
	private int startCode;

	public int[] auxData;
	public int auxValue, auxParam, auxState;

	// ---- Thread / timing ----
	private Thread gameThread;
	private long lastTickTime;
	protected long elapsedMillis;

	// ---- Boolean scene flags ----
	boolean paused;
	boolean fadeActive;
	boolean hidden;
	boolean dirty;
	boolean dirty2;
	boolean bossFlag;
	protected boolean active = true;

	// ---- Input keytable + held-key BITMASKS ----
	// The index of each key code is its bit in heldKeys/releasedKeys/pressedKeys.
	private int[] keyCodes =
	{
		48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, -7, -6, -3, -4,
		-1, -2, -5, -5, 42, 48, 35, 0
	};
	private int[] buffer;

	long heldKeys;
	long releasedKeys;
	long pressedKeys;

	// ---- Cheat buffer / flags ----
	private int currentLevel;

	private int cheatCount;
	public int cheatFlags;

	protected int state2;

	// ---- Graphics ----
	public Image backgroundImage;
	public Image background;

	//all sound things
	private InputStream[] streams;
	private short[] shortTableA;
	private Player[] players;
	private boolean[] flags;
	private int[] colBuffer;
	static final String[] MEDIA_EXTENSIONS =
	{
		"mid", "wav", "amr", "mmf", "spf", "mp3", "bin"
	};
	private int prefetchedCount;
	private int cachedBytes;
	private short[] levelBuffer;

	private int bonusCount;

	private int ammoCount3;

	public ResourceLoader gameData;
	private int cachedIndex;
	static final String[] audioMimeTypes =
	{
		"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mpeg"
	};

	// ---- Combo ----
	public int screenId, comboCount, combo;
	public int[] chainCounts, eventTimes;
	public int[] commandQueue, collisionMap;

	private static boolean gameOver, exitRequested;

	private static int lastCommand;
	private static int animTime;
	private static int playerCount = 1;

	private static int bossPhase;

	private static Image bgImage;

	private static int cardHeight;

	private static int highlightIndex = -1;
	private static final int[] POWERS_OF_TWO =
	{
		1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
		131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432
	};
	private static int labelColor = -1;

	public final void run()
	{
		// Any thread other than gameThread runs the stage for startCode, then sets progress past
		// 100 and clears the loading flag.
		if (Thread.currentThread() == this.gameThread)
		{
			runGameLoop();
		}
		else
		{
			this.fadeActive = false;
			try
			{
				runStage(this.startCode);
			}
			catch (IOException e)
			{
			}
			this.state2 = 101;
			this.startCode = 0;
			resetState2();
		}
	}
	
	public final boolean handleMediaKey(int stage, long keys) {
        // Bits 14 and 15 are the positions of key codes -7 and -6 in keyCodes. They run lane 0 or
        // 1 only while dirty2 is set.
        if ((keys & 0x4000L) != 0L && this.dirty2) {
            return tryCommand(0);
        }
        if ((keys & 0x8000L) != 0L && this.dirty2) {
            return tryCommand(1);
        }
        return false;
    }

	public final boolean handleBack()
	{
		int code = this.pageIndex;
		if ((code & 0xF0000000) == 0x10000000)
		{
			return false;
		}
		clearKeys();
		// Page type 0x2000 clears keys without calling handleFailure.
		if ((code & 0xF000) != 8192)
		{
			handleFailure();
		}
		return true;
	}
	
	private final void runGameLoop()
    {
        this.lastTickTime = System.currentTimeMillis();
        int frameSkip = 0, frameCounter = 0, heapCleanTimer = 0;
        while (this.gameThread != null)
        {
            final long currentTime = System.currentTimeMillis();
            final int deltaTime = (int)(currentTime - this.lastTickTime);
            this.lastTickTime = currentTime;
            this.elapsedMillis += deltaTime;
            // Releases are applied before this frame's tick, so a key pressed and released within
            // one frame still appears in pressedKeys once.
            this.heldKeys &= ~this.releasedKeys;
            this.releasedKeys = 0L;
            if (this.fadeActive && this.shouldSuspend())
            {
                this.fadeActive = false;
            }
            else
            {
                // A clock step outside 0..499 ms skips this frame's logic but still repaints, so a
                // long stall never reaches tick as one large step.
                if (deltaTime >= 0L && deltaTime < 500L)
                {
                    try
                    {
                        final long n = this.heldKeys;
                        final long pressedKeys = this.pressedKeys;
                        this.pressedKeys = 0L;
                        // A handled media key skips the repaint and the sleep for this pass.
                        if (this.handleMediaKey(this.pageIndex, pressedKeys)) continue;
                        if (!this.hidden) this.tick(deltaTime, this.pageIndex, n, pressedKeys);
                    }
                    catch (Exception ex)
                    {
                        continue;
                    }
                }
                if (!this.hidden) this.flushFrame();
                this.sleepMillis(5L);
            }
        }
    }
	
	public final void sleepMillis(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (Exception e)
		{
		}
	}

	public final void setProgress(int progress)
	{
		this.state2 = progress;
	}

	// Paints the loading screen: splash image and progress bar
	public final void paintState(Graphics g, int state)
	{
		g.setClip(0, 0, 240, 320);
		if ((state & 0xF0000000) == (0x1 << 28) && (state & 0xF000) != (0x1 << 12))
		{
			drawMessage(g, this.startCode, this.state2);
			return;
		}
		if ((state & 0xF000) == (0x1 << 12))
		{
			// 536875012 is 0x20001004. After 4 s with background loaded it replaces the splash,
			// and the splash image is dropped.
			if (state == 536875012 && this.elapsedMillis > 4000L && this.background != null)
			{
				drawCenteredImage(g, state, this.background, true, -1);
				this.backgroundImage = null;
				drawBlinkBar(g);
				return;
			}
			drawCenteredImage(g, state, this.backgroundImage, true, -1);
			if (state != 536875012)
			{
				if (this.state2 <= 100)
				{
					g.setColor(0xFF3333);
					// Bar width runs from 0 at progress 1 to 158 px at 100, inside the 160 px
					// outline. Above 100 the fill is not drawn.
					g.fillRect(40, 300, (this.state2 - 1) * 160 / 100, 6);
				}
				g.setColor(0x000000);
				g.drawRect(40, 300, 159, 5);
			}
		}
	}

	public final void drawBlinkBar(Graphics g)
	{
		// Visible for 250 ms, hidden for 250 ms.
		if ((this.elapsedMillis / 250L & 1L) == 0L)
		{
			int bounce = 0, rect = 0, i = 0;
			for (i = 0; i < 5; i++)
			{
				rect = i + 1;
				bounce = 313 + rect;
				g.setColor(0x000000);
				g.drawLine(230 + rect, bounce, 239 - i, bounce);
				g.setColor(0xFF00);
				g.drawLine(230 + i, 313 + i, 238 - i, 313 + i);
			}
		}
	}

	public final void resetTimer()
	{
		this.lastTickTime = System.currentTimeMillis();
	}
	
	public final void applyFlags(int screen, int flags)
    {
        // Flag nibble 2 turns sound on, any other nonzero nibble turns it off, and 0 leaves it as
        // is.
        if ((flags & 0xF0000000) != 0) this.setSoundEnabled((flags & 0xF0000000) == 0x20000000);
    }

	public final int getState2()
	{
		return this.pageIndex;
	}

	public final void transition(int newState)
	{
		clearCommands();
		offsetY = pageIndex;
		// pageIndex packs flags in bits 28-31, a page type in bits 12-15 and a sub index in bits
		// 0-11. The sub index of a 0x3000 page is kept in offsetX and restored on the next entry
		// to a 0x3000 page.
		if ((offsetY & 0xF000) == 12288)
		{
			offsetX = offsetY & 0xFFF;
		}
		else if ((newState & 0xF000) == 12288)
		{
			newState = (newState & 0xFFFFF000) | offsetX;
			if (!paused)
			{
				paused = true;
			}
		}
		// The flag nibble is always cleared here, so applyFlags below leaves the sound setting
		// unchanged.
		this.pageIndex = newState &= 0xFFFFFFF;
		applyFlags(offsetY, pageIndex);
	}

    public final void setLowBits(int v)
    {
        this.transition((this.pageIndex & 0xFFFFF000) | v);
    }
    
    private final void setStateBits(int flags)
    {
        this.offsetY = this.pageIndex;
        this.pageIndex = ((this.pageIndex & 0xFFFFFFF) | flags);
        this.applyFlags(this.offsetY, this.pageIndex);
    }

	public final void resetState2()
	{
		if ((pageIndex & 0xf000) == 0x3000)
		{
			if (dirty)
				dirty = false;
			else if (bossFlag)
				bossFlag = false;
		}
		clearKeys();
		// Flag nibble 2 turns sound on, which lets the media keys and tryCommand act.
		setStateBits(0x1 << 29);
	}

	public final void dispatchCommand(long soundCall, int handleCode,
			long keyBits, long keyEdges)
	{
		switch (handleCode)
		{
		case 0x1000:
			startThread(-1);
			break;
		case 0x1002:
            this.startThread(-5);
            this.elapsedMillis = 0L;
            break;
		case 0x1004:
			startThread(-2);
			break;
		case 0x4000:
			break;
		case 0x20001000:
            this.transition(4097);
            break;
		case 0x20001002:
            this.transition(4100);
            break;
		}
	}
	final int keyToMask(int keyCode)
	{
		int mask = 0;
		int[] kt = keyCodes;
		int[] bt = POWERS_OF_TWO;
		// A key code listed more than once sets every matching bit. Example: 42 sits at indexes 10
		// and 22, giving 1024 | 4194304.
		for (int i = kt.length - 1; i >= 0; i--)
			if (keyCode == kt[i])
				mask |= bt[i];
		return mask;
	}

	public final void keyPressed(int keyCode)
	{
		int digit = 0;
		switch (keyCode)
		{
		case 35:
			digit = 11;
			break;
		case 42:
			digit = 10;
			break;
		case 48:
			digit = 0;
			break;
		case 49:
			digit = 1;
			break;
		case 50:
			digit = 2;
			break;
		case 51:
			digit = 3;
			break;
		case 52:
			digit = 4;
			break;
		case 53:
			digit = 5;
			break;
		case 54:
			digit = 6;
			break;
		case 55:
			digit = 7;
			break;
		case 56:
			digit = 8;
			break;
		case 57:
			digit = 9;
			break;
		default:
			currentLevel = 0;
			break;
		}
		// Digits build up as hex nibbles, with * as 0xA and # as 0xB. A non-digit key resets the
		// sequence to 0. Example: 1, 2, 3 gives 0x123.
		currentLevel = (currentLevel << 4) | digit;
		// Only the last six keys are compared; a match sets bit i of cheatFlags and restarts the
		// sequence. buffer must hold at least cheatCount codes.
		int code = currentLevel & 0xFFFFFF;
		for (int i = 0; i < cheatCount; i++)
		{
			if (buffer[i] == code)
			{
				cheatFlags |= (1 << i);
				currentLevel = 0;
				break;
			}
		}
		int mask = keyToMask(keyCode);
		heldKeys |= mask;
		pressedKeys |= mask;
		releasedKeys &= ~mask;
	}

	protected final void keyRepeated(int keyCode)
	{
		super.keyRepeated(keyCode);
	}

	public final void keyReleased(int keyCode)
	{
		int mask = keyToMask(keyCode);
		releasedKeys |= mask;
	}

	public final void clearKeys()
	{
		releasedKeys = 0;
		pressedKeys = 0;
		heldKeys = 0;
	}

	protected final void pointerPressed(int x, int y)
	{
	}

	protected final void pointerReleased(int x, int y)
	{
	}

	protected final void pointerDragged(int x, int y)
	{
	}

	public final void shutdown()
	{
		paused = false;
		setSoundEnabled(false);
		try
		{
			gameData.saveData();
		}
		catch (IOException e)
		{
		}
		gameData.destroyApp(true);
	}

	public final void showNotify()
	{
		hidden = false;
	}

	public final void hideScreen()
	{
		if (hidden)
			return;
		hidden = true;
		resetState();
		// A 0x3000 page sets fadeActive, so the loop drops one pass without sleeping if
		// shouldSuspend returns true.
		if ((pageIndex & 0xf000) == 12288)
		{
			fadeActive = true;
		}
	}

	public final void loadResource(int resourceId) throws IOException
    {
        switch (resourceId)
        {
            case -5:
                if (this.backgroundImage == null)
                {
                    try { this.backgroundImage = ResourceLoader.loadImage(0); } catch (Exception ex) {}
                    this.gameData.continueStartup();
                    return;
                }
                break;
            case -2:
                this.setProgress(50);
                try { this.background = ResourceLoader.loadImage(2); } catch (Exception ex) {}
                this.setProgress(100);
                this.playOnce(-1, 42);
                return;
            case -1:
                this.loadLevel();
                return;
        }
    }

	public final void startThread(int startCode)
	{
		this.startCode = startCode;

		state2 = 0;
		// Flag nibble 1 (0x10000000) marks loading: paintState shows progress and handleBack
		// returns false.
		setStateBits(268435456);
		final Thread gameThread;
		(gameThread = new Thread(this)).setPriority(5);
		gameThread.start();
	}

	public final String getString(int index)
	{
		return this.gameData.getString(index);
	}

	public final void clearPendingReset()
	{
		this.paused = false;
	}

	public final boolean isPendingReset()
	{
		return this.paused;
	}

	// Builds a paletted PNG in memory (IHDR from pngHead, PLTE, tRNS, stored-deflate IDAT, IEND).
	public static final Image createPngImage(int width, int height, int bitDepth, byte[] pixels, int pixelsLen, byte[] palette, int unusedByte, int flags)
	{
		int rowLen = (width * bitDepth + 7) >> 3;
		int scanlineDataLen = (flags & 1) != 0 ? pixelsLen : (rowLen + 1) * height;

		// Stored deflate blocks hold at most 65535 bytes, so blocks are capped near 64000 and
		// rounded down to whole filtered rows, so no row is ever split across blocks. Example:
		// width 10 at bitDepth 4 gives rowLen 5, and the cap is 10666 * 6 = 63996.
		int maxLitBlockLen = (64000 / (rowLen + 1)) * (rowLen + 1);
		// zlib size is 2 header bytes + 4 Adler bytes + 5 header bytes per stored block + the
		// data. In the example with height 8, scanlineDataLen is 48, one block, so zlibLen = 6 + 5
		// + 48 = 59.
		int zlibLen = 6 + (5 * ((scanlineDataLen + maxLitBlockLen - 1) / maxLitBlockLen)) + scanlineDataLen;

		int palBlockLen = 12 + palette.length;
		int paletteBlockLen = 12 + palette.length / 3;
		int imageBlockLen = 12 + zlibLen;
		int otherLen = 12;
		// Each chunk costs 12 bytes for length, type and CRC. The 33 covers the 8-byte signature
		// and the 25-byte IHDR chunk.
		byte[] result = new byte[33 + palBlockLen + paletteBlockLen + imageBlockLen + otherLen];

		System.arraycopy(pngHead, 0, result, 0, 29);
		// IHDR
		result[18] = (byte) (width >> 8);
		result[19] = (byte) width;
		result[22] = (byte) (height >> 8);
		result[23] = (byte) height;
		result[24] = (byte) bitDepth;
		// CRC of IHDR covers its type and 13 data bytes (17 bytes before position 29), followed by
		// the PLTE length and type.
		int pos = putInt(result, putInt(result, putInt(result, 29, crc32(result, 29, 17)), palette.length), 0x504C5445);

		// PLTE
		System.arraycopy(palette, 0, result, pos, palette.length);
		pos += palette.length;
		// tRNS gets one alpha byte per palette entry, so its length is palette.length / 3.
		pos = putInt(result, putInt(result, putInt(result, pos, crc32(result, pos, palette.length + 4)), palette.length / 3), 0x74524E53);

		// tRNS
		if ((flags & 4) != 0) result[pos++] = 0;
		else result[pos++] = (byte) unusedByte;
		for (int i = 1; i < palette.length / 3; i++) result[pos++] = (byte) unusedByte;

		// tRNS CRC, then IDAT
		pos = putInt(result, pos, crc32(result, pos, palette.length / 3 + 4));
		Image dst;
		int afterImageBlockPosition;
		if ((flags & 1) != 0)
		{
			// 'pixels' already holds a zlib stream
			pos = putInt(result, putInt(result, pos, pixelsLen), 0x49444154);
			System.arraycopy(pixels, 0, result, pos, pixelsLen);
			afterImageBlockPosition = putInt(result, pos + pixelsLen, crc32(result, pos + pixelsLen, scanlineDataLen + 8));
		}
		else
		{
			pos = putInt(result, putInt(result, pos, zlibLen), 0x49444154);

			// zlib header
			result[pos++] = 0x78;
			result[pos++] = (byte) 0xda;

			int len;
			for (int src = 0; src < scanlineDataLen; src += maxLitBlockLen)
			{
				if ((len = scanlineDataLen - src) > maxLitBlockLen) len = maxLitBlockLen;
				// BFINAL is set only on the last block. LEN and NLEN follow little-endian, with
				// NLEN the ones' complement of LEN.
				result[pos++] = (byte) (src + len == scanlineDataLen ? 1 : 0); // BFINAL flag
				result[pos++] = (byte) len;
				result[pos++] = (byte) (len >> 8);
				result[pos++] = (byte) (~len);
				result[pos++] = (byte) (~len >> 8);
				for (int i = src / (rowLen + 1); i < (src + len) / (rowLen + 1); i++)
				{
					// add 0x00 as scanline header...
					result[pos++] = 0;
					// copy scanline data...
					System.arraycopy(pixels, i * rowLen, result, pos, rowLen);
					pos += rowLen;
				}
			}
			// Adler-32 covers only the filtered rows; the span passed adds the 5-byte headers of
			// every block after the first, which adler32 skips.
			pos = putInt(result, pos, adler32(result, pos, scanlineDataLen + 5 * ((scanlineDataLen - 1) / maxLitBlockLen), maxLitBlockLen));
			// IDAT CRC spans 4 type bytes + 2 zlib header + 5 first block header + 4 Adler bytes =
			// 15, plus the data and the later block headers.
			afterImageBlockPosition = putInt(result, pos, crc32(result, pos, 15 + scanlineDataLen + 5 * ((scanlineDataLen - 1) / maxLitBlockLen)));
		}

		// IEND
		System.arraycopy(pngHead, 29, result, afterImageBlockPosition, otherLen);

		return dst = Image.createImage(result, 0, result.length);
	}

	// Adler-32 over the bytes before 'start', skipping the 5-byte block headers after every 'blockSize' bytes.
	private static int adler32(final byte[] array, int start, final int length, final int blockSize)
	{
		int a = 1;
		int b = 0;
		int blockEnd = blockSize;
		// Starts at the first data byte, just after the first block header. After every blockSize
		// data bytes it jumps the next 5-byte header.
		for (int i = start - length; i < start; i++)
		{
			a = (a + (array[i] & 0xff)) % 65521;
			b = (b + a) % 65521;
			if (--blockEnd == 0)
			{
				i += 5;
				blockEnd = blockSize;
			}
		}
		return (b << 16) + a;
	}

	// CRC-32 over the bytes before 'position'.
	private static int crc32(final byte[] result, final int position, final int imageBlockLen)
	{
		int c;
		int crcTable = -1;
		for (int j = position - imageBlockLen; j < position; j++)
		{
			int b = 255 & (crcTable ^ result[j]);
			for (int i = 0; i < 8; i++)
			{
				if ((b & 1) == 1)
				{
					// Bitwise CRC-32 with the reflected polynomial 0xEDB88320, so no lookup table
					// is kept.
					b = (b >>> 1) ^ -306674912;
				}
				else
				{
					b >>>= 1;
				}
			}
			c = b;
			crcTable = c ^ (crcTable >>> 8);
		}
		return ~crcTable;
	}

	// Writes n big-endian and returns the position after it.
	public static final int putInt(final byte[] temp, final int i, final int n)
	{
		temp[i] = (byte) (n >> 24);
		temp[i + 1] = (byte) (n >> 16);
		temp[i + 2] = (byte) (n >> 8);
		temp[i + 3] = (byte) n;
		return i + 4;
	}

	public final void initResources(final ResourceLoader resources)
	{
		gameData = resources;

		gameData = resources;

		// All sound tables are parallel and indexed by the same three slots.
		players = new Player[3];
		shortTableA = new short[3];
		flags = new boolean[3];
		levelBuffer = new short[3];
		streams = new InputStream[3];
		colBuffer = new int[3];
	}

	public final void playOnce(int id, int channel)
	{
		playWithLoops(id, channel, 1, false);
	}

	public final void playWithLoops(int id, int channel, int repeatCount, boolean hasLimit)
	{
		playSoundClip(id, channel, repeatCount, hasLimit, ammoCount3);
	}

	// 'id' 0 is gated by the music setting, 1 and above by the sound setting; 'channel' is the sound to load.
	public final void playSoundClip(int id, int channel, int repeatCount, boolean hasLimit,
			int volumeRate)
	{
		// id 0 follows the music setting, every other id the sound setting.
		if (id == 0 && !gameData.musicEnabled || id >= 1 && !gameData.soundEnabled)
			return;
		if (!gameData.musicEnabled && !gameData.soundEnabled)
			return;
		if (hidden)
			return;
		if (volumeRate <= 0)
			return;
		try
		{

			resetState();
			final int slot = loadPlayer(channel);

			flags[slot] = hasLimit;
			// Loop count is shared by all slots; playerUpdate counts it down for the slot marked
			// hasLimit.
			cachedIndex = repeatCount;

			players[slot].setLoopCount(repeatCount);

			// apply volume level via VolumeControl
			if (volumeRate < 100)
			{
				try
				{
					((VolumeControl) ((Controllable) players[slot])
							.getControl("VolumeControl")).setLevel(volumeRate);
				}
				catch (Exception e)
				{
				}
			}
			try
			{
				players[slot].setMediaTime(0);
			}
			catch (Exception e)
			{
			}
			players[slot].start();
			// Play count per slot, used by prefetchPlayer to free the least-played player first.
			levelBuffer[slot]++;
		}
		catch (Exception e)
		{
		}
	}

	public final void stopAll(int mediaType)
	{
		cachedIndex = 0;
		for (int i = 0; i < 3; i++)
			if (players[i] == null)
				continue;
			else
			{
				try
				{
					players[i].stop();
				}
				catch (Exception e)
				{
				}
			}
		// -1 means no sound is playing.
		bonusCount = -1;
	}

	public final void setVolume(int volume)
	{
		ammoCount3 = volume;
	}

	// Tracks the sound that is playing and releases a counted sound once its loops have run out.
	public final void playerUpdate(Player player, String event, Object eventData)
	{
		int slot = -1;
		if ((slot = indexOfPlayer(player)) != -1)
		{
			if (event.equals("started"))
			{
				bonusCount = shortTableA[slot];
			}
		}
		if (event.equals("endOfMedia") || event.equals("stopped")
				|| event.equals("deviceUnavailable") || event.equals("closed"))
		{
			if (slot != -1)
			{
				bonusCount = -1;
				if (flags[slot])
				{
					// A clip looping forever (-1) is never released on endOfMedia.
					if (event.equals("endOfMedia") && cachedIndex == -1)
						return;
					// Each end or stop event uses up one loop; the sound is released when none
					// remain.
					if (--cachedIndex > 0)
						return;
					flags[slot] = false;
					stopSound(shortTableA[slot]);
				}
			}
		}
	}

	public final int getCurrentSound()
	{
		return bonusCount;
	}

	public final int acquirePlayer(int id) throws IOException
	{
		return loadPlayer(id);
	}

	public final int loadPlayer(int id) throws IOException
	{
		int slot;
		// Reuses the slot already bound to this id, otherwise the slot whose id is 0, which counts
		// as free.
		if ((slot = findSlot(id)) == -1)
			slot = findFreeSlot();
		if (players[slot] == null)
		{
			InputStream is;
			if ((is = streams[slot]) == null)
			{
				int mediaType;
				byte[] buffer;
				if ((buffer = ResourceLoader.getSoundData(id)) != null)
					mediaType = gameData.getAudioType() - 3;
				else
				{
					mediaType = 0;
					// Tries each extension in order. The index found selects the MIME type, and
					// index 6 ("bin") is played as a tone sequence instead.
					while (mediaType < MEDIA_EXTENSIONS.length && (buffer = ResourceLoader.readResource(
							ResourceLoader.resourceName(id, MEDIA_EXTENSIONS[mediaType]))) == null)
						mediaType++;
					if (buffer == null)
						throw new IOException();
				}
				int bufferLength = buffer.length;
				is = new ByteArrayInputStream(buffer);
				colBuffer[slot] = mediaType;
				cachedBytes += bufferLength;
			}
			// Rewinds the stream so a cached stream can build a new player from its first byte.
			is.reset();
			try
			{
				if (colBuffer[slot] == 6)
				{
					ByteArrayOutputStream
							outputStream =
							new ByteArrayOutputStream();
					for (int curChar = -1; (curChar = is.read()) != -1;)
						outputStream.write(curChar);
					players[slot] = Manager.createPlayer("device://tone");
					players[slot].realize();
					ToneControl toneControl = (ToneControl) ((Controllable) players[slot])
							.getControl("ToneControl");
					toneControl.setSequence(outputStream.toByteArray());
				}
				else
				{
					players[slot] = Manager.createPlayer(is, audioMimeTypes[colBuffer[slot]]);
				}
			}
			catch (MediaException e)
			{
				throw new IOException(e.toString());
			}
			streams[slot] = is;
			players[slot].addPlayerListener(this);
		}
		shortTableA[slot] = (short) id;
		levelBuffer[slot] = 0;
		prefetchPlayer(slot);
		resetTimer();
		return slot;
	}

	public final void stopSound(int id)
	{
		int slot = -1;
		if ((slot = findSlot(id)) != -1)
			try
			{
				releasePlayer(slot);
			}
			catch (Exception e)
			{
			}
	}

	private void releasePlayer(int slot)
	{
		closePlayer(slot);
	}

	// Releases every slot that has a sound bound to it.
	public final void releaseAll()
	{
		for (int i = 0; i < shortTableA.length; i++)
			if (shortTableA[i] != 0)
				stopSound(shortTableA[i]);
	}

	private final int indexOfPlayer(Player player)
	{
		for (int i = 0; i < 3; i++)
			if (players[i] == player)
				return i;
		return -1;
	}

	private final int findSlot(int id)
	{
		for (int i = 0; i < 3; i++)
			if (shortTableA[i] == id)
				return i;
		return -1;
	}

	private final int findFreeSlot()
	{
		return findSlot(0);
	}

	// Player.PREFETCHED=300, Player.STARTED=400
	private boolean isReadyState(int state)
	{
		if ((state != 300) && (state != 400))
			return false;

		return true;
	}

	// Frees the least used other players while too many are prefetched or cached, then prefetches this one.
	private void prefetchPlayer(int slot)
	{
		if (isReadyState(players[slot].getState()))
			return;
		// At most one other player stays prefetched. Beyond 16384 cached bytes, any other loaded
		// player may be freed, least-played first.
		while (prefetchedCount >= 1 || cachedBytes > 0x4000)
		{
			int oldSlot = -1;
			int metric = Integer.MAX_VALUE;
			for (int j = 0; j < 3; j++)
				if ((slot != j) && (players[j] != null))
				{
					int playerState = players[j].getState();
					if ((playerState == 300) || (playerState == 400) || cachedBytes > 0x4000)
						if (levelBuffer[j] < metric)
						{
							oldSlot = j;
							metric = levelBuffer[j];
						}
				}
			if (oldSlot == -1)
				break;
			releasePlayer(oldSlot);
		}
		try
		{
			players[slot].prefetch();
			prefetchedCount++;
		}
		catch (Exception e)
		{
		}
	}

	private void closePlayer(int slot)
	{
		Player player = players[slot];
		if (player != null)
		{
			boolean goodState = isReadyState(player.getState());
			player.close();
			// Counters and the slot are cleared only once the player reports CLOSED (0).
			if (player.getState() == 0)
			{
				if (goodState && (!isReadyState(player.getState())))
					prefetchedCount--;
				players[slot] = null;
				levelBuffer[slot] = 0;
			}
		}
	}

	public final void setSoundEnabled(boolean b)
	{
		if (dirty2 == b)
			return;
		dirty2 = b;
	}

	public final void setupGame(ResourceLoader resources)
	{
		initResources(resources);
		chainCounts = new int[8];
		eventTimes = new int[8];
	}

	protected final void loadLevel()
	{
		initGame();
		collisionMap = ResourceLoader.loadInts(135);
		clearCommands();
		setSoundEnabled(true);
	}

    /**
     * Stores an action in one of the two command slots; an odd lane uses the
     * slot at index 4, an even lane the slot at index 8.
     */
    public final void enqueueCommand(int action, int lane, int value, int c)
    {
        setSoundEnabled(false);
        int k = 0, l = 0;
        // An odd lane writes indices 4..7, an even lane writes 8..11. Index 2 counts stores, and
        // commandQueue must already be allocated by clearCommands.
        int m = 4 + (1 - (lane & 1)) * 4;
        commandQueue[m++] = action;
        commandQueue[m++] = lane;
        commandQueue[m++] = value;
        commandQueue[m]   = c;
        commandQueue[2]++;
    }

    public final void clearCommands()
    {
        setSoundEnabled(false);
        if (this.commandQueue == null) this.commandQueue = new int[12];
        else
            for (int i = 0; i < this.commandQueue.length; i++) this.commandQueue[i] = 0;
    }

    /* Runs the command stored for the lane; true when one was run. */
    public final boolean tryCommand(final int lane)
    {
        if ((this.pageIndex & 0xF0000000) != 0x20000000) { return false; }
        // Lane 0 reads index 7 and lane 1 reads index 11, the fourth value stored by
        // enqueueCommand.
        final int action = this.commandQueue[4 + lane * 4 + 3];
        if (action == 0) return false;
        this.handleEvent(action);
        return true;
    }

    public final void commandAction(final Command command, final Displayable displayable) {}

    public final int selectWithCount(final int flat, final int base)
    {
        selectEntry(flat);
        this.comboCount = base;
        return flat;
    }
}
