/*
 * Runs a game through a native emulator engine inside one Android activity. A cartridge URI
 * arriving from NFC is prepared on a background thread and parked in pending fields.
 * maybeStartGame then hands it to a dedicated engine thread, which runs native frames, streams
 * their samples into an AudioTrack and paces itself to the engine's fps. Native engine calls are
 * serialized on engineLock, while volatile flags set by the UI thread pause or end that loop.
 * Menus and dialogs raise menuOpen and return through menuDismissed. Two-player play swaps in a
 * PlaySession whose exchanged inputs drive the frames, after the solo state has been snapshotted
 * for restoring when the session stops.
 */
package br.com.fenrania.familyrage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.locks.LockSupport;

/**
 * Implements SurfaceHolder.Callback so the engine always draws into the current Surface of the
 * screen view, and stops while it is gone.
 */
public final class GameActivity extends Activity implements SurfaceHolder.Callback
{

	/**
	 * The library named retro is loaded before familyrage. If either load fails, an
	 * UnsatisfiedLinkError is thrown during class initialization, so no native method below is
	 * ever reachable without both libraries.
	 */
	static
	{
		System.loadLibrary("retro");
		System.loadLibrary("familyrage");
	}

	/**
	 * Each init form opens a game in the native engine and reports failure as false. emulate calls
	 * exactly one of the bundle form or the byte-array form, holding engineLock.
	 */
	private static native boolean nativeInitBundle(BundleReader bundle, String entryPath, String directory);

	private static native boolean nativeInit(String rom, String directory);

	private static native boolean nativeInitBytes(byte[] rom, String directory);

	private static native void nativeClose();

	private static native void nativeSurface(Surface surface);

	/**
	 * Runs one engine frame with the two players' input masks and fills samples. The returned
	 * count is handed to AudioTrack.write as a number of shorts, so it covers both channels of the
	 * stereo track.
	 */
	private static native int nativeFrame(int player1, int player2, short[] samples);

	private static native void nativeReset();

	/**
	 * Called only with load true, to reload the autoSave file right after nativeReset in
	 * restartDialog.
	 */
	private static native boolean nativeState(String file, boolean load);

	/**
	 * Returns the serialized engine state, or null. Every caller treats null as "nothing to save
	 * or restore".
	 */
	private static native byte[] nativeSnapshot();

	/**
	 * Reports whether the bytes were accepted. restoreSlot falls back to a backup snapshot when
	 * this returns false.
	 */
	private static native boolean nativeRestore(byte[] state);

	/**
	 * Returns width, then height, then ARGB pixels. captureSlot requires at least three entries.
	 */
	private static native int[] nativePreview();

	/**
	 * Hash of the engine state, compared between peers at every tick that is a multiple of 120.
	 */
	private static native int nativeChecksum();

	/**
	 * Sample rate and fps are both range-checked in emulate before the audio track is built.
	 */
	private static native int nativeRate();

	private static native double nativeFps();

	/**
	 * Serializes snapshot, restore, reset, frame, checksum and close calls made from the engine,
	 * connect and UI threads. nativeSurface is called without it.
	 */
	private final Object engineLock = new Object();

	/**
	 * File path of the continue state. It is recomputed per game in maybeStartGame, and
	 * restartDialog loads it after a reset.
	 */
	private String autoSave;
	private File gameDirectory;
	private SurfaceView screen;
	private SaveSlots saveSlots;
	private Pad pad;
	private AudioTrack audio;
	/**
	 * Zero means no capture is in progress. Any other value is the action that the next key
	 * release will be bound to.
	 */
	private int captureAction;
	private AlertDialog controllerDialog;
	private AlertDialog profileDialog;
	private TextView controllerStatus;
	private TextView captureStatus;
	private String playerName;
	/**
	 * True while a network session is being set up. The engine loop parks while it is set, and it
	 * is cleared on connect or in stopNetwork.
	 */
	private volatile boolean netBusy;
	/**
	 * Active two-player session, or null in solo play. The engine loop reads it once per tick and
	 * abandons the tick if it changes mid-way.
	 */
	private volatile PlaySession net;
	/**
	 * The in-flight LAN connector or online session, kept so stopNetwork can close it and abort a
	 * blocking connect.
	 */
	private volatile Closeable connector;
	/**
	 * Engine state captured before networking began. stopNetwork restores it when a game is ready,
	 * then drops it.
	 */
	private byte[] soloSnapshot;
	/**
	 * Once set by blockForUpdate, it parks the engine loop and makes cartridge, menu, start and
	 * network entry points return early.
	 */
	private volatile boolean updateBlocked;
	/**
	 * Incremented by every beginNetwork and stopNetwork call. Connect-thread results carrying an
	 * older value are closed and discarded.
	 */
	private volatile int netGeneration;
	private AlertDialog networkDialog;
	private AlertDialog networkMenuDialog;

	private ControllerInput controllers;
	private WarpBoot boot;
	private SecureCartridge cartridge;
	private CartridgeNfc nfc;
	private AppUpdater updater;
	private Thread worker;
	/**
	 * Main-thread handler used for deferred maybeStartGame calls. onDestroy removes everything
	 * still queued on it.
	 */
	private final Handler launchUi = new Handler(Looper.getMainLooper());
	/**
	 * The pending fields are filled together on the UI thread when a cartridge finishes preparing.
	 * maybeStartGame moves them into the active fields and nulls them, so each prepared cartridge
	 * starts at most once.
	 */
	private byte[] pendingRom;
	private BundleReader pendingBundle;
	private CartridgeCatalog.Game pendingGame;
	private CartridgeCatalog.Game activeGame = CartridgeCatalog.FAMILY;
	private String pendingCartridgeUri;
	private String activeCartridgeUri;
	/**
	 * True from cartridge acceptance until the engine thread's first UI post, or until preparation
	 * fails.
	 */
	private boolean gameLoading;
	private boolean introFinished;

	private volatile boolean running = true;
	private volatile boolean ready;
	private volatile boolean resumed;
	private volatile boolean surfaceReady;
	/**
	 * Bit masks of pressed buttons from touch and from physical controllers. The engine ORs them
	 * into the local input each tick.
	 */
	private volatile int touchKeys;
	private volatile int physicalKeys;
	private volatile boolean menuOpen;
	private volatile boolean muted;
	private volatile boolean focused;
	/**
	 * Mirrors controllers.connected. When true, the game view takes the width TouchLayout allows
	 * without touch controls, and touches on the pad are ignored.
	 */
	private boolean hideTouchControls;

	@Override
	public void onCreate(Bundle saved)
	{
		super.onCreate(saved);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		immersive();

		// Default save location used until a game is chosen. maybeStartGame switches both the
		// directory and the path to the active game's directory.
		gameDirectory = getFilesDir();
		autoSave = new File(gameDirectory, "continue-v1.state").getPath();
		muted = getPreferences(MODE_PRIVATE).getBoolean("muted", false);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		playerName = getPreferences(MODE_PRIVATE).getString("playerName", "");

		controllers = new ControllerInput(this, this::controllerStateChanged);

		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.rgb(7, 11, 20));

		screen = new SurfaceView(this);
		screen.getHolder().addCallback(this);
		// Starts at 1x1 and is centered. layoutGame later sets the real 4:3 size once the root has
		// been measured.
		root.addView(screen, new FrameLayout.LayoutParams(1, 1, Gravity.CENTER));

		// When the intro ends, the boot view calls back here. The callback marks the intro
		// finished and tries to start any pending game.
		boot = new WarpBoot(this, () -> {
			if(!running)
				return;
			introFinished = true;
			waitingStatus();
			maybeStartGame();
		});
		boot.setMuted(muted);
		root.addView(boot, new FrameLayout.LayoutParams(1, 1, Gravity.CENTER));

		pad = new Pad();
		// Added last, so the touch overlay lies above both the game surface and the boot view and
		// receives every touch.
		root.addView(pad, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// Every layout change of the root recomputes the game size. Zero-sized passes are skipped
		// because TouchLayout needs a real area.
		root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
		{
			int viewHeight = bottom - top;
			int viewWidth = right - left;
			if(viewWidth <= 0 || viewHeight <= 0)
				return;
			layoutGame(viewWidth, viewHeight);
		});
		setContentView(root);
		// Runs once by hand so physicalKeys, hideTouchControls and the layout match whatever
		// controllers are already connected.
		controllerStateChanged();
		nfc = new CartridgeNfc(this, this::onCartridge);
		updater = new AppUpdater(this);
		updater.start();
		// openDashboard sets this extra before recreate(). Removing it keeps any later recreation
		// from reopening the dashboard.
		if(getIntent().getBooleanExtra("nomadx_dashboard", false))
		{
			getIntent().removeExtra("nomadx_dashboard");
			boot.dashboard();
		}
	}

	/**
	 * Called by ControllerInput whenever its state changes. It copies the current button mask and
	 * refreshes the settings status if that dialog is open.
	 */
	private void controllerStateChanged()
	{
		if(controllers == null)
			return;
		physicalKeys = controllers.state.mask();
		if(controllerStatus != null)
			controllerStatus.setText(controllers.status());
		// Runs only when controller connection flips. Held touch buttons are dropped, and the game
		// is laid out again, because the game width depends on hideTouchControls.
		if(hideTouchControls != controllers.connected)
		{
			hideTouchControls = controllers.connected;
			touchKeys = 0;
			if(pad != null)
			{
				pad.menuTouch = false;
				pad.invalidate();
				layoutGame(pad.getWidth(), pad.getHeight());
			}
		}
	}

	/**
	 * Sizes the game surface and the boot view identically. The width comes from TouchLayout and
	 * the height is three quarters of it, for example 1200 wide gives 900 high.
	 */
	private void layoutGame(int viewWidth, int viewHeight)
	{
		if(viewWidth <= 0 || viewHeight <= 0 || screen == null)
			return;
		TouchLayout touchLayout = new TouchLayout(viewWidth, viewHeight);
		int gameWidth = touchLayout.gameWidth(hideTouchControls);
		int gameHeight = gameWidth * 3 / 4;
		FrameLayout.LayoutParams out = (FrameLayout.LayoutParams) screen.getLayoutParams();
		// setLayoutParams triggers a new layout pass, which calls this method again through the
		// root listener. The equality check is what ends that cycle.
		if(out.width != gameWidth || out.height != gameHeight)
		{
			out.width = gameWidth;
			out.height = gameHeight;
			screen.setLayoutParams(out);
		}
		if(boot != null)
		{
			FrameLayout.LayoutParams warp = (FrameLayout.LayoutParams) boot.getLayoutParams();
			if(warp.width != gameWidth || warp.height != gameHeight)
			{
				warp.width = gameWidth;
				warp.height = gameHeight;
				boot.setLayoutParams(warp);
			}
		}
	}

	/**
	 * Hides status and navigation bars in sticky immersive mode. It is reapplied on resume, on
	 * regaining focus and after dialogs close.
	 */
	private void immersive()
	{
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Losing focus clears all input, so no button stays held while another window is on top.
		// The engine loop also pauses solo play while focused is false.
		focused = hasFocus;
		if(!hasFocus)
			clearInput();
		if(hasFocus)
			immersive();
	}

	/**
	 * Shows the waiting-for-cartridge prompt only when nothing is loading and no game is running.
	 */
	private void waitingStatus()
	{
		if(boot != null && !gameLoading && !ready)
			boot.status("Aproxime um cartucho", nfc.hint(), -1);
	}

	/**
	 * True only when the activity is resumed and no game is loading, no session or connection
	 * attempt exists, and no menu is open.
	 */
	boolean updateIdle()
	{
		return resumed && !gameLoading && net == null && !netBusy && !menuOpen;
	}

	void blockForUpdate()
	{
		updateBlocked = true;
		clearInput();
	}

	/**
	 * Receives a cartridge URI or an error from CartridgeNfc. On a valid, accepted URI with no
	 * game running or loading, it prepares the game on a background thread.
	 */
	private void onCartridge(String uri, String error)
	{
		if(!running || !resumed || updateBlocked)
			return;
		if(error != null)
		{
			if(!ready && !gameLoading)
				boot.status("Aproxime um cartucho", error, -1);
			notifyText(error);
			return;
		}
		// URIs that GameCartridge does not accept are ignored without any message.
		if(!GameCartridge.accepts(uri))
			return;
		// A running game is never swapped in place. The user is told either that it is already
		// open or how to return to the start screen.
		if(ready)
		{
			notifyText(uri.equals(activeCartridgeUri) ? "Este jogo já está aberto." : "Para trocar de cartucho, use MENU → Voltar ao início e aproxime a nova NFC.");
			return;
		}
		// Only one preparation or engine thread may exist at a time, so further taps are dropped
		// while either is active.
		if(gameLoading || worker != null)
			return;
		gameLoading = true;
		clearInput();
		boot.status("Preparando para saltar", "Conferindo cartucho…", 0);
		SecureCartridge loader = new SecureCartridge();
		// Storing the loader lets every later callback check cartridge == loader, so results from
		// a loader that was replaced or cleared are discarded.
		cartridge = loader;
		new Thread(() ->
		{
			try
			{
				// Progress 100 switches the message to the verification text. Lower values show a
				// download percentage.
				SecureCartridge.Ready loaded = loader.prepare(getFilesDir(), uri, progress -> runOnUiThread(() ->
				{
					if(running && cartridge == loader)
						boot.status("Preparando para saltar", progress == 100 ? "Conferindo o jogo…" : "Baixando jogo · " + progress + "%", progress);
				}));
				runOnUiThread(() ->
				{
					// If the activity stopped running or another loader took over, the prepared
					// result is closed instead of being used.
					if(!running || cartridge != loader)
					{
						loaded.close();
						return;
					}
					pendingRom = loaded.rom;
					pendingBundle = loaded.bundle;
					pendingGame = loaded.game;
					pendingCartridgeUri = uri;
					boot.status("Preparando para saltar", "Abrindo " + loaded.game.title + "…", 100);
					maybeStartGame();
				});
			}
			catch(IOException failure)
			{
				// On failure gameLoading and cartridge are reset, so the next NFC tap can retry
				// from scratch.
				runOnUiThread(() ->
				{
					if(!running || cartridge != loader)
						return;
					gameLoading = false;
					cartridge = null;
					boot.status("Aproxime um cartucho", "Falha ao preparar. Confira a internet/espaço e aproxime a NFC novamente.", -1);
					notifyText(failure.getMessage());
				});
			}
		}, "NomadX-Cartridge").start();
	}

	/**
	 * The single gate for starting the engine thread. It is called from the intro callback,
	 * cartridge completion, onResume and every menu dismissal, and it returns early until every
	 * condition holds.
	 */
	private void maybeStartGame()
	{
		if(!running || isFinishing() || !resumed || menuOpen || updateBlocked)
			return;
		// Before the intro finishes, only an already prepared cartridge may start a game.
		if(!introFinished && pendingRom == null && pendingBundle == null)
			return;
		// A valid player name is required first. The required profile dialog posts maybeStartGame
		// again once a name is saved.
		if(!PlayerName.valid(playerName))
		{
			profile(true);
			return;
		}
		// With no pending game, or with an engine thread already running, there is nothing to do.
		if((pendingRom == null && pendingBundle == null) || worker != null)
			return;
		BundleReader bundle = pendingBundle;
		pendingBundle = null;
		byte[] rom = pendingRom;
		pendingRom = null;
		activeGame = pendingGame;
		pendingGame = null;
		activeCartridgeUri = pendingCartridgeUri;
		pendingCartridgeUri = null;
		// Saves and the continue file now live in the active game's own directory, which emulate
		// passes to the native init.
		gameDirectory = activeGame.directory(getFilesDir());
		autoSave = new File(gameDirectory, "continue-v1.state").getPath();
		clearInput();
		// The engine thread takes ownership of rom and bundle. emulate wipes the ROM bytes and
		// closes the bundle.
		worker = new Thread(() -> emulate(rom, bundle), "FamilyRage-Engine");
		worker.start();
	}

	/**
	 * Engine thread body. It initializes the native engine, validates the audio and video format,
	 * and builds a streaming AudioTrack. It then loops one tick at a time until running turns
	 * false, and on any error shows a dialog that closes the activity.
	 */
	private void emulate(byte[] rom, BundleReader bundle)
	{
		try
		{
			int sampleRate;
			double fps;
			synchronized(engineLock)
			{
				try
				{
					// Checked under the lock, because onDestroy may already have cleared running
					// before this thread got here.
					if(!running)
						return;
					if(bundle != null ? !nativeInitBundle(bundle, "/nomadx/" + bundle.entry, gameDirectory.getPath()) : !nativeInitBytes(rom, gameDirectory.getPath()))
						throw new IOException("Não foi possível abrir o cartucho. Confira o disco e a BIOS da região.");
				}
				finally
				{
					// The ROM bytes are wiped once the engine has (or has not) taken them
					if(rom != null) Arrays.fill(rom, (byte) 0);
				}
				// Set while still holding the lock, so any UI call that checks ready under
				// engineLock sees an opened engine.
				ready = true;
				sampleRate = nativeRate();
				fps = nativeFps();
			}
			// Accepts 8000 to 192000 Hz and 20 to 120 fps. Anything else aborts before the audio
			// track or frame timing is built from these values.
			if(sampleRate < 8000 || sampleRate > 192000 || fps < 20.0 || fps > 120.0)
				throw new IOException("Formato de áudio/vídeo inválido.");
			// Track buffer is the platform minimum for 16-bit stereo, but never less than 8192
			// bytes.
			int minimum = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
			audio = new AudioTrack(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build(),
				new AudioFormat.Builder().setSampleRate(sampleRate).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build(),
				Math.max(minimum, 8192), AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
			if(audio.getState() != AudioTrack.STATE_INITIALIZED)
				throw new IOException("Não foi possível iniciar o áudio.");
			// Scratch space for one frame's samples, reused on every tick.
			short[] buffer = new short[32768];
			// Nominal frame length, for example 60 fps gives 1,000,000,000 / 60, or 16,666,666 ns.
			long frameNanos = (long)(1_000_000_000d / fps);
			long deadline = System.nanoTime();
			boolean playing = false;
			// The first UI post after a successful start ends the loading state and hides the boot
			// view over the game.
			runOnUiThread(() ->
			{
				if(!running)
					return;
				gameLoading = false;
				boot.gameStarted();
				boot.setVisibility(View.GONE);
				clearInput();
				pad.invalidate();
			});
			// The label lets inner checks abandon the whole tick, including any remaining batched
			// inputs, and restart the loop.
			engine:
			while(running)
			{
				PlaySession current = net;
				// Solo play also pauses for an open menu, lost focus or a missing surface. During
				// a session those conditions are instead reported to the peer through
				// exchangeBatch, so the exchange keeps running.
				if(!resumed || updateBlocked || netBusy || current == null && (menuOpen || !focused || !surfaceReady))
				{
					if(playing)
					{
						audio.pause();
						audio.flush();
						playing = false;
					}
					// Resetting the deadline while paused stops a catch-up run of unslept ticks
					// when play resumes.
					deadline = System.nanoTime();
					LockSupport.parkNanos(20_000_000);
					continue;
				}
				int localInput = touchKeys | physicalKeys;
				PlaySession.Inputs[] frameInputs = null;
				if(current != null)
				{
					try
					{
						// LAN sessions carry an engine checksum every 120 ticks
						int check;
						// LAN sessions send a real checksum only when sequence is a multiple of
						// 120. Every other exchange sends 0.
						if(current instanceof NetSession && current.sequence % 120 == 0)
						{
							synchronized(engineLock)
							{
								check = nativeChecksum();
							}
						}
						else
							check = 0;
						// May block on the network. Its result holds the inputs for zero or more
						// frames to run now.
						frameInputs = current.exchangeBatch(localInput, menuOpen || !focused || !surfaceReady, check);
						// If stopNetwork replaced the session during the exchange, the inputs are
						// dropped.
						if(net != current)
							continue;
						// Logs when sequence is one past a multiple of 120, reporting sequence
						// minus one as the tick.
						if(current instanceof NetSession && current.sequence % 120 == 1)
							Log.i("FamilyRageNet", "P" + (current.host ? "1" : "2") + " tick=" + (current.sequence - 1) + " hash=" + Integer.toHexString(check) + " paused=" + frameInputs[0].paused);
					}
					catch(IOException lost)
					{
						// A network failure closes the session here. The UI thread then ends
						// networking only if that same session is still current, which restores
						// the solo state.
						current.close();
						runOnUiThread(() ->
						{
							if(net == current)
								stopNetwork("A partida em rede foi encerrada. " + networkError(lost));
						});
						LockSupport.parkNanos(20_000_000);
						continue;
					}
				}
				// An empty batch means there are no inputs to run yet. Audio stops and the
				// deadline resets, just as for a pause.
				if(frameInputs != null && frameInputs.length == 0)
				{
					if(playing)
					{
						audio.pause();
						audio.flush();
						playing = false;
					}
					deadline = System.nanoTime();
				}
				// Runs exactly one frame in solo play, and one frame per received input during a
				// session.
				for(int index = 0, count = frameInputs == null ? 1 : frameInputs.length; index < count; index++)
				{
					int player1, player2;
					if(frameInputs != null)
					{
						PlaySession.Inputs in = frameInputs[index];
						// Every tick that is a multiple of 120 is checked against the local engine
						// hash. A failed checkpoint ends the session the same way a lost
						// connection does.
						if(in.tick >= 0 && in.tick % 120 == 0)
						{
							int validated;
							synchronized(engineLock)
							{
								// Rechecked under the lock, because the session or lifecycle may
								// have changed since the top of the loop.
								if(!running || !resumed || net != current) continue engine;
								validated = nativeChecksum();
							}
							try
							{
								current.checkpoint(in.tick, validated);
								Log.i("FamilyRageNet", "P" + (current.host ? "1" : "2") + " tick=" + in.tick + " hash=" + Integer.toHexString(validated) + " paused=" + in.paused);
							}
							catch(IOException dropped)
							{
								current.close();
								runOnUiThread(() ->
								{
									if(net == current)
										stopNetwork("A partida em rede foi encerrada. " + networkError(dropped));
								});
								LockSupport.parkNanos(20_000_000);
								continue engine;
							}
						}
						// A paused input from the exchange skips its frame entirely and silences
						// audio.
						if(in.paused)
						{
							if(playing)
							{
								audio.pause();
								audio.flush();
								playing = false;
							}
							deadline = System.nanoTime();
							continue;
						}
						player1 = in.player1;
						player2 = in.player2;
					}
					else
					{
						player1 = localInput;
						player2 = 0;
					}
					// Playback starts lazily, so a track paused and flushed earlier restarts only
					// when a frame actually runs.
					if(!playing)
					{
						audio.play();
						playing = true;
					}
					int frames;
					synchronized(engineLock)
					{
						// The final check before the frame, made under the same lock that snapshot
						// and restore use, so a frame never runs against a session that has just
						// been removed.
						if(!running || !resumed || net != current || current == null && menuOpen)
							continue engine;
						frames = nativeFrame(player1, player2, buffer);
					}
					// When muted, silence is still written, so the blocking writes keep doing
					// their pacing work.
					if(muted) Arrays.fill(buffer, 0, frames, (short) 0);
					int written = 0;
					while(written < frames && running)
					{
						// A blocking write may accept only part of the samples, so it loops on the
						// remainder. A negative result is an AudioTrack error code and ends the
						// engine, and a zero result stops this frame's writes.
						int result = audio.write(buffer, written, frames - written, AudioTrack.WRITE_BLOCKING);
						if(result < 0) throw new IOException("Falha de áudio: " + result);
						if(result == 0) break;
						written += result;
					}
				}
				// Sleeps until the next frame time. If the loop falls more than 100 ms behind, the
				// deadline jumps to now instead of running many unslept ticks to catch up.
				deadline += frameNanos;
				long now = System.nanoTime();
				if(deadline > now) LockSupport.parkNanos(deadline - now);
				else if(now - deadline > 100_000_000) deadline = now;
			}
		}
		catch(Throwable error)
		{
			Log.e("FamilyRage", "Engine error", error);
			runOnUiThread(() ->
			{
				if(!isFinishing())
					new AlertDialog.Builder(this).setTitle("Não foi possível iniciar").setMessage(error.getMessage())
						.setPositiveButton("Fechar", (dialog, which) -> finish()).setCancelable(false).show();
			});
		}
		finally
		{
			// Cleanup runs on every exit path. The audio track is released, the engine is closed
			// under the lock with ready cleared, and the bundle is closed last.
			if(audio != null)
			{
				audio.release();
				audio = null;
			}
			synchronized(engineLock)
			{
				nativeClose();
				ready = false;
			}
			if(bundle != null) bundle.close();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		resumed = true;
		if(controllers != null)
			controllers.refreshConnection(Integer.MIN_VALUE);
		if(nfc != null) nfc.resume();
		// The boot view stays paused while a game is running.
		if(boot != null) boot.setPaused(ready);
		waitingStatus();
		maybeStartGame();
		immersive();
	}

	@Override
	protected void onPause()
	{
		// Cleared first, so the engine loop parks and NFC callbacks are ignored from this point
		// on.
		resumed = false;
		if(nfc != null) nfc.pause();
		if(boot != null) boot.setPaused(true);
		clearInput();
		// Any session or connection attempt ends when the activity pauses, and the solo state is
		// restored before the safety save below.
		if(net != null || netBusy)
			stopNetwork(null);
		// A failed safety save is only logged, because pausing cannot be held up.
		if(ready)
			try { saveSafety(); } catch(IOException error) { Log.w("NomadX", "Safety save unavailable", error); }
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Clearing running ends the engine loop. The join below waits at most 1.5 s for the engine
		// thread to close the engine.
		running = false;
		resumed = false;
		// A prepared ROM that never started is wiped and its bundle closed, because no engine
		// thread will take ownership of them.
		if(pendingRom != null)
		{
			Arrays.fill(pendingRom, (byte) 0);
			pendingRom = null;
		}
		if(pendingBundle != null)
		{
			pendingBundle.close();
			pendingBundle = null;
		}
		launchUi.removeCallbacksAndMessages(null);
		if(cartridge != null) cartridge.close();
		if(boot != null) boot.close();
		if(saveSlots != null) saveSlots.close();
		if(updater != null) updater.close();
		if(controllers != null) controllers.close();
		try { if(worker != null) worker.join(1500); } catch(InterruptedException ignored) { Thread.currentThread().interrupt(); }
		super.onDestroy();
	}

	/**
	 * surfaceReady gates solo frames in the engine loop. A destroyed surface is detached from the
	 * engine by passing null.
	 */
	@Override public void surfaceCreated(SurfaceHolder holder) { nativeSurface(holder.getSurface()); surfaceReady = true; }
	@Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { nativeSurface(holder.getSurface()); }
	@Override public void surfaceDestroyed(SurfaceHolder holder) { surfaceReady = false; nativeSurface(null); }

	/**
	 * Drops every held button from touch and controllers and redraws the pad, so nothing keeps
	 * firing across menus, focus loss or mode changes.
	 */
	private void clearInput()
	{
		physicalKeys = 0;
		touchKeys = 0;
		if(controllers != null) controllers.clear();
		if(pad != null) pad.invalidate();
	}

	private void notifyText(String text)
	{
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Builds a save entry from the engine state plus a 320x240 PNG preview. It throws in network
	 * modes, or when either native result is missing.
	 */
	private SaveStore.Entry captureSlot() throws IOException
	{
		byte[] state;
		int[] argb;
		synchronized(engineLock)
		{
			if(!ready || !running || net != null || netBusy)
				throw new IOException("Salvamento disponível somente no modo solo.");
			state = nativeSnapshot();
			argb = nativePreview();
		}
		if(state == null || argb == null || argb.length < 3)
			throw new IOException("Volte ao jogo por um instante e tente salvar novamente.");
		// Preview layout: width, height, then ARGB pixels
		Bitmap frame = Bitmap.createBitmap(argb, 2, argb[0], argb[0], argb[1], Bitmap.Config.ARGB_8888);
		// Scaled without filtering to a fixed 320x240.
		Bitmap scaled = Bitmap.createScaledBitmap(frame, 320, 240, false);
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		try
		{
			if(!scaled.compress(Bitmap.CompressFormat.PNG, 100, image))
				throw new IOException("Não foi possível capturar a tela.");
		}
		finally
		{
			// createScaledBitmap may return the same bitmap when the size already matches, so it
			// is recycled only once in that case.
			if(scaled != frame) scaled.recycle();
			frame.recycle();
		}
		return new SaveStore.Entry(state, image.toByteArray(), System.currentTimeMillis(), false);
	}

	/**
	 * Only in solo play. It snapshots the current state first, and if the new state is rejected,
	 * it puts that backup back and reports false.
	 */
	private boolean restoreSlot(byte[] state)
	{
		synchronized(engineLock)
		{
			if(!ready || !running || net != null || netBusy)
				return false;
			byte[] backup = nativeSnapshot();
			if(backup == null)
				return false;
			if(nativeRestore(state))
				return true;
			nativeRestore(backup);
			return false;
		}
	}

	/**
	 * Opens the save or load slot screen, depending on save. It runs only in solo play with a game
	 * ready, and only when no slot screen is already showing.
	 */
	private void state(boolean save)
	{
		if(!ready || net != null || netBusy || saveSlots != null)
			return;
		menuOpen = true;
		clearInput();
		saveSlots = new SaveSlots(this, gameDirectory, save, new SaveSlots.Game()
		{
			@Override public SaveStore.Entry capture() throws IOException { return captureSlot(); }
			@Override public boolean restore(byte[] state) { return restoreSlot(state); }
		});
		// The slot screen's close callback clears saveSlots, so it can be opened again, and
		// returns through menuDismissed.
		saveSlots.show(() ->
		{
			saveSlots = null;
			menuDismissed();
		});
	}

	/**
	 * Shows one of three menus: before a game is ready, during a session, or in solo play. Choice
	 * indices match the label arrays, and index 0 does nothing beyond dismissing.
	 */
	private void menu()
	{
		if(menuOpen || updateBlocked)
			return;
		menuOpen = true;
		clearInput();
		if(!ready)
		{
			MegaMenu.show(this, "Seu próximo salto", "CARTUCHO NFC", playerName, new String[]{"Voltar à abertura", "NFC", "Controles", "Meu nome", "Atualizações", "Sair"}, new String[]{"Aguardar a etiqueta do jogo", nfc.hint(), "Bluetooth / USB", "Seu perfil no NomadX", "Procurar nova versão", "Fechar NomadX"}, choice ->
			{
				if(choice == 1) nfcHelp();
				else if(choice == 2) controllerSettings();
				else if(choice == 3) profile(false);
				else if(choice == 4) new Handler().post(() -> updater.check(true));
				else if(choice == 5) exitConsole();
			}, this::menuDismissed);
			return;
		}
		if(net != null)
		{
			networkMenuDialog = MegaMenu.show(this, "Sua dupla", net instanceof OnlineSession ? ((OnlineSession) net).latencyStatus() : "WI-FI · CONECTADO", playerName, new String[]{"Continuar", muted ? "Ativar som" : "Silenciar", "Controles", "Voltar ao solo", "Voltar ao início"},
				new String[]{net.player1Name + " + " + net.player2Name, "Som neste aparelho", "Bluetooth / USB", "Encerra a sala", "Sair da sala e aguardar outro cartucho"}, choice ->
				{
					if(choice == 1) toggleSound();
					if(choice == 2) controllerSettings();
					if(choice == 3) stopNetwork(null);
					if(choice == 4) returnDashboard();
				}, this::menuDismissed);
			return;
		}
		MegaMenu.show(this, "Hora de jogar", controllers.connected ? "CONTROLE CONECTADO" : "CONTROLES NA TELA", playerName, new String[]{"Continuar", "Jogar em dupla", "Controles", "Meu nome", "Salvar partida", "Carregar partida", muted ? "Ativar som" : "Silenciar", "Recomeçar", "Atualizações", "Voltar ao início", "Sair"},
			new String[]{"Voltar para o jogo", "Para jogos com modo de 2 jogadores", "Testar e configurar", "Seu perfil no NomadX", "12 slots com captura da tela", "Escolher o momento salvo", "Som neste aparelho", "Iniciar uma nova partida", "Procurar nova versão", "Save de segurança e aguardar outro cartucho", "Save de segurança e fechar"}, choice ->
			{
				if(choice == 1) networkMenu();
				else if(choice == 2) controllerSettings();
				else if(choice == 3) profile(false);
				else if(choice == 4) state(true);
				else if(choice == 5) state(false);
				else if(choice == 6) toggleSound();
				else if(choice == 7) restartDialog();
				else if(choice == 8) new Handler().post(() -> updater.check(true));
				else if(choice == 9) returnDashboard();
				else if(choice == 10) exitConsole();
			}, this::menuDismissed);
	}

	/**
	 * Common exit of every menu and dialog. It reopens input to the engine, restores immersive
	 * mode and retries a pending game start on the next main-loop pass.
	 */
	private void menuDismissed()
	{
		menuOpen = false;
		immersive();
		launchUi.post(this::maybeStartGame);
	}

	/**
	 * Writes the current solo state and preview into slot 0 of a separate store under the game
	 * directory. It throws when capture or writing fails.
	 */
	private void saveSafety() throws IOException
	{
		SaveStore.Entry backup = captureSlot();
		new SaveStore(new File(gameDirectory, "console-safety")).write(0, backup.state, backup.png, backup.time);
	}

	/**
	 * Saves a safety copy when a game is ready and closes the task. If saving fails, the user
	 * chooses between returning to the game and exiting without a new backup.
	 */
	private void exitConsole()
	{
		menuOpen = true;
		clearInput();
		if(net != null || netBusy)
			stopNetwork(null);
		try
		{
			if(ready)
				saveSafety();
			finishAndRemoveTask();
		}
		catch(IOException error)
		{
			new AlertDialog.Builder(this).setTitle("Save de segurança não concluído")
				.setMessage("O backup anterior foi preservado. Confira o espaço livre antes de sair.")
				.setNegativeButton("Voltar", (dialog, which) -> menuDismissed())
				.setPositiveButton("Sair sem novo backup", (dialog, which) -> finishAndRemoveTask())
				.setCancelable(false).show();
		}
	}

	/**
	 * Same flow as exitConsole, but it ends in openDashboard instead of closing the task.
	 */
	private void returnDashboard()
	{
		menuOpen = true;
		clearInput();
		if(net != null || netBusy)
			stopNetwork(null);
		menuOpen = true;
		try
		{
			if(ready) saveSafety();
			openDashboard();
		}
		catch(IOException error)
		{
			new AlertDialog.Builder(this).setTitle("Save de segurança não concluído")
				.setMessage("O backup anterior foi preservado. Deseja voltar ao início mesmo assim?")
				.setNegativeButton("Continuar no jogo", (dialog, which) -> menuDismissed())
				.setPositiveButton("Voltar sem novo backup", (dialog, which) -> openDashboard())
				.setCancelable(false).show();
		}
	}

	/**
	 * recreate() destroys this instance, which stops the engine, and onCreate of the new instance
	 * sees the extra and opens the boot dashboard.
	 */
	private void openDashboard()
	{
		getIntent().putExtra("nomadx_dashboard", true);
		recreate();
	}

	/**
	 * Help dialog with a shortcut to the system NFC settings. Devices that have no such screen get
	 * a short message.
	 */
	private void nfcHelp()
	{
		menuOpen = true;
		new AlertDialog.Builder(this).setTitle("Cartucho NFC")
			.setMessage(nfc.hint() + "\n\nUse o link de cartucho gerado no painel cartuchos.example/admin. Grave um único registro URL por etiqueta.\n\nO primeiro download precisa de internet; depois funciona offline. O jogo sempre inicia do começo. Para recuperar sua saída anterior: Carregar partida → Segurança.\n\nPara trocar: MENU → Voltar ao início e aproxime outra etiqueta. Links antigos só abrem jogos já guardados neste aparelho.")
			.setPositiveButton("OK", null)
			.setNeutralButton("Configurar NFC", (dialog, which) ->
			{
				try { startActivity(new Intent("android.settings.NFC_SETTINGS")); }
				catch(ActivityNotFoundException missing) { notifyText("Este aparelho não oferece configurações NFC."); }
			}).setOnDismissListener(dialog -> menuDismissed()).show();
	}

	/**
	 * The engine thread reads muted each frame, so the change applies at once. It is also pushed
	 * to the boot view and kept in preferences.
	 */
	private void toggleSound()
	{
		muted = !muted;
		if(boot != null) boot.setMuted(muted);
		getPreferences(MODE_PRIVATE).edit().putBoolean("muted", muted).apply();
		notifyText(muted ? "Som desativado" : "Som ativado");
	}

	/**
	 * After confirmation, the engine is reset and then the continue file is loaded, both under the
	 * lock. The load's result is not checked.
	 */
	private void restartDialog()
	{
		menuOpen = true;
		new AlertDialog.Builder(this).setTitle("Recomeçar?")
			.setMessage("A partida atual será reiniciada. O salvamento manual será mantido.")
			.setNegativeButton("Cancelar", null)
			.setPositiveButton("Recomeçar", (dialog, which) ->
			{
				synchronized(engineLock)
				{
					nativeReset();
					nativeState(autoSave, true);
				}
			})
			.setOnDismissListener(dialog -> menuDismissed()).show();
	}

	/**
	 * Name editor, shown at most once at a time. In required mode it cannot be cancelled, and its
	 * negative button closes the activity.
	 */
	private void profile(boolean required)
	{
		if(profileDialog != null)
			return;
		menuOpen = true;
		clearInput();
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(30, 8, 30, 8);
		ImageView logo = new ImageView(this);
		logo.setImageResource(getResources().getIdentifier("nomadx_logo", "drawable", getPackageName()));
		logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		content.addView(logo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, MegaMenu.dp(this, 78)));
		content.addView(MegaMenu.text(this, "Como você quer aparecer na dupla? Seu nome fica salvo neste aparelho e será mostrado aos dois jogadores.", 14, 0xffb0b1ba));
		EditText input = new EditText(this);
		input.setSingleLine();
		input.setHint("Seu nome ou apelido");
		input.setText(playerName);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
		content.addView(input);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(content);
		profileDialog = new AlertDialog.Builder(this).setTitle(required ? "Bem-vindo ao NomadX" : "Seu perfil").setView(scroll)
			.setPositiveButton(required ? "Vamos jogar" : "Salvar nome", null)
			.setNegativeButton(required ? "Sair" : "Cancelar", (dialog, which) ->
			{
				if(required) finish();
			}).setCancelable(!required).create();
		profileDialog.setOnDismissListener(dialog ->
		{
			profileDialog = null;
			menuDismissed();
		});
		// The positive button's listener is replaced after showing, so invalid input keeps the
		// dialog open with an error instead of dismissing it.
		profileDialog.setOnShowListener(dialog -> profileDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view ->
		{
			String next = PlayerName.clean(input.getText().toString());
			if(!PlayerName.valid(next))
			{
				input.setError("Use 1 a 20 letras/números, sem símbolos especiais");
				return;
			}
			playerName = next;
			getPreferences(MODE_PRIVATE).edit().putString("playerName", playerName).apply();
			profileDialog.dismiss();
			pad.invalidate();
			// A required prompt came from maybeStartGame or beginNetwork. Only the game start is
			// retried automatically.
			if(required)
				launchUi.post(this::maybeStartGame);
		}));
		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		input.setOnEditorActionListener((view, actionId, event) ->
		{
			if(actionId == EditorInfo.IME_ACTION_DONE && profileDialog != null)
			{
				profileDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				return true;
			}
			return false;
		});
		profileDialog.show();
	}

	/**
	 * Choices 0 and 2 host online or on the LAN as player 1. Choices 1 and 3 open the matching
	 * join form, and anything else returns to the main menu.
	 */
	private void networkMenu()
	{
		menuOpen = true;
		MegaMenu.show(this, "Conecte sua dupla", "O JOGO PRECISA TER MODO 2 JOGADORES", playerName,
			new String[] { "Criar online", "Entrar online", "Criar no Wi-Fi", "Entrar no Wi-Fi", "Voltar" },
			new String[] { "Jogue de qualquer rede · P1", "Use o código do amigo · P2", "Mesma rede ou roteador · P1", "Endereço e código local · P2", "Menu principal" },
			choice ->
			{
				if(choice == 0) beginNetwork(true, "", "", true);
				else if(choice == 1) joinOnlineDialog();
				else if(choice == 2) beginNetwork(true, "", "");
				else if(choice == 3) joinDialog();
				else menu();
			}, this::menuDismissed);
	}

	/**
	 * LAN join form. It pre-fills the last saved host address and requires an address accepted by
	 * NetSession.validAddress plus exactly six digits.
	 */
	private void joinDialog()
	{
		menuOpen = true;
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		form.setPadding(36, 8, 36, 8);
		TextView tip = new TextView(this);
		tip.setText("Use o mesmo Wi-Fi ou ponto de acesso. Digite o endereço e o código mostrados no Player 1.");
		form.addView(tip);
		EditText host = new EditText(this);
		host.setSingleLine();
		host.setHint("Endereço: 192.168.1.100");
		host.setInputType(InputType.TYPE_CLASS_PHONE);
		host.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		host.setText(getPreferences(MODE_PRIVATE).getString("hostAddress", ""));
		form.addView(host);
		EditText code = new EditText(this);
		code.setSingleLine();
		code.setHint("Código de 6 números");
		code.setInputType(InputType.TYPE_CLASS_NUMBER);
		form.addView(code);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(form);
		// A one-element array lets the editor and show listeners refer to the dialog before the
		// builder has returned it.
		AlertDialog[] holder = new AlertDialog[1];
		holder[0] = new AlertDialog.Builder(this).setTitle("Entrar — Player 2").setView(scroll)
			.setNegativeButton("Cancelar", null).setPositiveButton("Conectar", null)
			.setOnDismissListener(dialog -> { menuOpen = false; immersive(); }).create();
		code.setImeOptions(EditorInfo.IME_ACTION_DONE);
		code.setOnEditorActionListener((view, actionId, event) ->
		{
			if(actionId == EditorInfo.IME_ACTION_DONE) { holder[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick(); return true; }
			return false;
		});
		holder[0].setOnShowListener(dialog -> holder[0].getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view ->
		{
			String address = host.getText().toString().trim();
			String identifier = code.getText().toString().trim();
			if(!NetSession.validAddress(address)) { host.setError("Digite um IPv4 válido"); return; }
			if(!identifier.matches("[0-9]{6}")) { code.setError("Use os 6 números da sala"); return; }
			// The address is kept only after both fields pass validation.
			getPreferences(MODE_PRIVATE).edit().putString("hostAddress", address).apply();
			holder[0].dismiss();
			beginNetwork(false, address, identifier);
		}));
		holder[0].show();
	}

	/**
	 * Online join form. The entered code is normalized by OnlineSession before validation, and the
	 * address is left empty.
	 */
	private void joinOnlineDialog()
	{
		menuOpen = true;
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		form.setPadding(36, 8, 36, 8);
		TextView tip = new TextView(this);
		tip.setText("Pode usar outra rede Wi-Fi ou 4G/5G. Os dois precisam deste APK online. Digite o código do Player 1. A partida solo fica guardada.");
		form.addView(tip);
		EditText code = new EditText(this);
		code.setSingleLine();
		code.setHint("Código de 12 letras/números");
		code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		form.addView(code);
		AlertDialog[] holder = new AlertDialog[1];
		holder[0] = new AlertDialog.Builder(this).setTitle("Entrar online — Player 2").setView(form)
			.setNegativeButton("Cancelar", null).setPositiveButton("Conectar", null)
			.setOnDismissListener(dialog -> { menuOpen = false; immersive(); }).create();
		code.setImeOptions(EditorInfo.IME_ACTION_DONE);
		code.setOnEditorActionListener((view, actionId, event) ->
		{
			if(actionId == EditorInfo.IME_ACTION_DONE) { holder[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick(); return true; }
			return false;
		});
		holder[0].setOnShowListener(dialog -> holder[0].getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view ->
		{
			String identifier = OnlineSession.normalizeCode(code.getText().toString());
			if(!OnlineSession.validCode(identifier)) { code.setError("Confira os 12 caracteres da sala"); return; }
			holder[0].dismiss();
			beginNetwork(false, "", identifier, true);
		}));
		holder[0].show();
	}

	/**
	 * LAN variant, identical to the four-argument form with online set to false.
	 */
	private void beginNetwork(boolean host, String address, String code)
	{
		beginNetwork(host, address, code, false);
	}

	/**
	 * Starts hosting or joining on a background thread while showing a cancellable waiting dialog.
	 * It takes a solo snapshot first, so stopNetwork can always return to solo play.
	 */
	private void beginNetwork(boolean host, String address, String code, boolean online)
	{
		if(!activeGame.multiplayer)
		{
			notifyText("Este cartucho não tem dupla no NomadX.");
			return;
		}
		// Silently ignored unless a game is ready and no update block, connection attempt or
		// session exists.
		if(!ready || updateBlocked || netBusy || net != null)
			return;
		if(!PlayerName.valid(playerName))
		{
			profile(true);
			return;
		}
		if(online && Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
		{
			notifyText("O modo online requer Android 7 ou mais recente. Wi-Fi local continua disponível.");
			return;
		}
		netBusy = true;
		menuOpen = true;
		clearInput();
		// Captured by every callback of this attempt. Any later begin or stop makes them discard
		// their results.
		final int generation = ++netGeneration;
		// The host draws a zero-padded six-digit LAN room code, for example 4821 becomes "004821".
		// A guest uses the code it entered.
		final String roomCode = host ? String.format(Locale.ROOT, "%06d", new SecureRandom().nextInt(1_000_000)) : code;
		byte[] state = null;
		synchronized(engineLock)
		{
			// If no snapshot can be taken, the attempt is abandoned before anything is opened,
			// with the flags it had already set cleared.
			soloSnapshot = nativeSnapshot();
			if(soloSnapshot == null)
			{
				netBusy = false;
				menuOpen = false;
				notifyText("Não foi possível preparar a sala.");
				return;
			}
			if(host)
			{
				// The host starts the room from a reset engine advanced two frames; this snapshot goes to the guest
				nativeReset();
				short[] warm = new short[32768];
				nativeFrame(0, 0, warm);
				nativeFrame(0, 0, warm);
				// The host then reloads that same snapshot, so its own engine starts from exactly
				// the bytes passed to the room.
				state = nativeSnapshot();
				if(state != null) nativeRestore(state);
			}
		}
		final byte[] initialState = state;
		// Exactly one of these is created, depending on online, and it is published in connector
		// so stopNetwork can close it mid-connect.
		final NetSession.Connector roomConnector = online ? null : new NetSession.Connector(playerName, activeGame.sha);
		final OnlineSession onlineSession = online ? new OnlineSession(host, playerName, activeGame.sha) : null;
		final Closeable openSocket = online ? onlineSession : roomConnector;
		connector = openSocket;
		networkDialog = new AlertDialog.Builder(this).setTitle(host ? "Aguardando Player 2" : "Conectando ao Player 1")
			.setMessage(online ? "Conectando ao servidor online…" : host
				? "Endereço local:\n" + NetSession.localAddresses() + "\n\nCódigo da sala: " + roomCode
					+ "\n\nNo outro celular, escolha Entrar na partida. Após conectar, escolha 2 PLAYERS no menu do jogo. A partida solo fica guardada."
				: "Aguarde a conexão pela rede local…")
			.setNegativeButton("Cancelar", (dialog, which) -> stopNetwork(null)).setCancelable(false).create();
		networkDialog.show();
		new Thread(() ->
		{
			PlaySession candidate = onlineSession;
			try
			{
				// The online host receives a twelve-character code, shown in groups of four, for
				// example "ABCDEFGHJKLM" becomes "ABCD-EFGH-JKLM". The message text is made
				// selectable so it can be copied.
				if(online)
					onlineSession.connect(code, initialState, generatedCode -> runOnUiThread(() ->
					{
						if(generation != netGeneration || networkDialog == null)
							return;
						String shown = generatedCode.substring(0, 4) + "-" + generatedCode.substring(4, 8) + "-" + generatedCode.substring(8);
						networkDialog.setMessage("Código: " + shown + "\n\nNo outro aparelho: MENU → Jogar em dupla → Entrar online com código. Pode estar em outra rede.\n\nA sala aguarda por 5 minutos. Depois de conectar, escolha 2 PLAYERS no jogo. Mantenha o aplicativo aberto.");
						TextView message = networkDialog.findViewById(android.R.id.message);
						if(message != null)
							message.setTextIsSelectable(true);
					}));
				else
					candidate = host ? roomConnector.host(roomCode, initialState) : roomConnector.join(address, roomCode);
				// A newer begin or stop happened while connecting, so this session is closed
				// unused.
				if(generation != netGeneration)
				{
					candidate.close();
					return;
				}
				// The guest loads the state received from the host under the lock, rechecking the
				// generation first, and confirms only after a successful restore.
				if(!host)
				{
					synchronized(engineLock)
					{
						if(generation != netGeneration)
						{
							candidate.close();
							return;
						}
						if(!nativeRestore(candidate.receivedState()))
							throw new IOException("O estado inicial não é compatível com este aparelho.");
					}
					candidate.confirmStateLoaded();
				}
				PlaySession connected = candidate;
				// The session becomes live on the UI thread only if this attempt is still current
				// and the activity is resumed. Otherwise it is closed.
				runOnUiThread(() ->
				{
					if(generation != netGeneration || !resumed)
					{
						connected.close();
						return;
					}
					connector = null;
					net = connected;
					netBusy = false;
					if(networkDialog != null)
					{
						networkDialog.dismiss();
						networkDialog = null;
					}
					menuOpen = false;
					clearInput();
					immersive();
					notifyText(connected.player1Name + " + " + connected.player2Name + " conectados. Escolha 2 PLAYERS.");
					pad.invalidate();
					Log.i("FamilyRageNet", "CONNECTED P" + (host ? "1" : "2") + (online ? " ONLINE AUTO" : " LAN"));
				});
			}
			catch(IOException error)
			{
				if(candidate != null) candidate.close();
				closeConnection(openSocket);
				runOnUiThread(() ->
				{
					if(generation != netGeneration) return;
					stopNetwork("Não foi possível manter a conexão. Confira "
						+ (online ? "internet, código e versão do APK. " : "Wi-Fi, endereço, código e versão do APK. ")
						+ networkError(error));
				});
			}
		}, "FamilyRage-Connect").start();
	}

	/**
	 * Turns connection failures into user text. Timeouts, end of stream and messageless errors get
	 * fixed messages, and anything else shows its own message.
	 */
	private static String networkError(IOException error)
	{
		if(error instanceof SocketTimeoutException)
			return "O outro aparelho não respondeu a tempo.";
		if(error instanceof EOFException || error.getMessage() == null)
			return "O outro aparelho saiu da sala ou a rede foi interrompida.";
		return error.getMessage();
	}

	/**
	 * Ends any session or connection attempt. The generation bump makes pending connect callbacks
	 * discard their results, and restoring the solo snapshot under the lock clears netBusy only
	 * after the engine is back in its solo state.
	 */
	private void stopNetwork(String message)
	{
		netGeneration++;
		PlaySession active = net;
		net = null;
		if(active != null) active.close();
		Closeable pending = connector;
		connector = null;
		closeConnection(pending);
		synchronized(engineLock)
		{
			if(ready && soloSnapshot != null)
				nativeRestore(soloSnapshot);
			soloSnapshot = null;
			netBusy = false;
		}
		if(networkDialog != null)
		{
			networkDialog.dismiss();
			networkDialog = null;
		}
		if(networkMenuDialog != null)
		{
			networkMenuDialog.dismiss();
			networkMenuDialog = null;
		}
		if(controllerDialog != null)
			controllerDialog.dismiss();
		clearInput();
		menuOpen = false;
		Log.i("FamilyRageNet", "DISCONNECTED; solo restored");
		// The optional message is shown only while resumed, and it holds menuOpen until it is
		// dismissed.
		if(message != null && !isFinishing() && resumed)
		{
			menuOpen = true;
			new AlertDialog.Builder(this).setTitle("Jogar em dupla").setMessage(message + "\n\nSeu jogo solo foi preservado.")
				.setPositiveButton("OK", null)
				.setOnDismissListener(dialog -> { menuOpen = false; immersive(); })
				.show();
		}
	}

	/**
	 * Close errors are ignored, because the connection is being abandoned anyway.
	 */
	private static void closeConnection(Closeable socket)
	{
		if(socket == null) return;
		try { socket.close(); } catch(IOException ignored) { }
	}

	@Override public void onBackPressed() { menu(); }

	/**
	 * A key mapped to ControllerInput.MENU opens the menu on release. Before a game runs,
	 * other mapped keys are swallowed; reserved keys always go to the system.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if(controllers != null && resumed && !menuOpen && focused && !ControllerInput.reserved(event.getKeyCode()))
		{
			if(controllers.mapping(event) == ControllerInput.MENU)
			{
				if(event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
					pad.post(this::menu);
				return true;
			}
			// While no game is ready, every non-reserved key that reaches here is consumed, mapped
			// or not.
			if(!ready)
				return true;
			if(controllers.key(event))
				return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event)
	{
		// Analog and axis input reaches ControllerInput only while a game runs in the foreground
		// with no menu open.
		if(controllers != null && ready && resumed && !menuOpen && focused && controllers.motion(event))
			return true;
		return super.dispatchGenericMotionEvent(event);
	}

	/**
	 * Controller test and remap dialog. Key events inside it always go to ControllerInput, so
	 * buttons can be tested live, and while an action is selected the next released key that has a
	 * token is bound to it.
	 */
	private void controllerSettings()
	{
		menuOpen = true;
		clearInput();
		captureAction = 0;
		LinearLayout rows = new LinearLayout(this);
		rows.setOrientation(LinearLayout.VERTICAL);
		rows.setPadding(30, 12, 30, 12);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(rows);
		controllerStatus = new TextView(this);
		controllerStatus.setTextSize(15);
		rows.addView(controllerStatus);
		captureStatus = new TextView(this);
		captureStatus.setText("Teste os botões e o direcional. Para alterar, toque na ação abaixo e pressione/solte o botão desejado. Analógico e direcional por eixo funcionam automaticamente.");
		rows.addView(captureStatus);
		for(int index = 0; index < ControllerInput.ACTIONS.length; index++)
		{
			Button button = new Button(this);
			button.setText("Configurar: " + ControllerInput.LABELS[index]);
			rows.addView(button);
			final int action = ControllerInput.ACTIONS[index];
			final String label = ControllerInput.LABELS[index];
			button.setOnClickListener(view ->
			{
				captureAction = action;
				captureStatus.setText("Pressione e solte o botão para: " + label + ". Use o mesmo controle com que vai jogar.");
				scroll.smoothScrollTo(0, 0);
			});
		}
		controllerDialog = new AlertDialog(this)
		{
			@Override public boolean dispatchKeyEvent(KeyEvent event)
			{
				if(ControllerInput.reserved(event.getKeyCode()))
					return super.dispatchKeyEvent(event);
				if(event.getAction() != KeyEvent.ACTION_DOWN && event.getAction() != KeyEvent.ACTION_UP)
					return super.dispatchKeyEvent(event);
				// Fed even during capture, so the status updates while the user presses the button
				// being assigned.
				controllers.key(event);
				if(captureAction != 0 && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled() && ControllerInput.token(event) != 0)
				{
					controllers.assign(event, captureAction);
					captureAction = 0;
					captureStatus.setText("Botão salvo para este controle. Teste novamente ou configure outra ação.");
				}
				return true;
			}
			@Override public boolean dispatchGenericMotionEvent(MotionEvent event)
			{
				return controllers.motion(event) || super.dispatchGenericMotionEvent(event);
			}
		};
		controllerDialog.setTitle("Testar / configurar controle");
		controllerDialog.setView(scroll);
		// These listeners are placeholders. On show, the negative and neutral buttons get
		// listeners that keep the dialog open.
		controllerDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Fechar", (dialog, which) -> {});
		controllerDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancelar captura", (dialog, which) -> {});
		controllerDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Padrão", (dialog, which) -> {});
		// Closing clears every reference into the dialog, drops capture state and held buttons,
		// and returns through menuDismissed.
		controllerDialog.setOnDismissListener(dialog ->
		{
			controllerDialog = null;
			controllerStatus = null;
			captureStatus = null;
			captureAction = 0;
			clearInput();
			menuDismissed();
		});
		controllerDialog.setOnShowListener(dialog ->
		{
			controllerDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view ->
			{
				captureAction = 0;
				captureStatus.setText("Captura cancelada. Teste o controle ou escolha outra ação.");
			});
			controllerDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view ->
			{
				captureAction = 0;
				controllers.reset();
				controllerStatus.setText(controllers.status());
				captureStatus.setText("Botões padrão restaurados para todos os controles.");
			});
		});
		controllerDialog.show();
		controllerStatus.setText(controllers.status());
	}

	/**
	 * Full-screen overlay that draws the touch controls and player badges and turns touches into
	 * the touchKeys mask. A press on the menu area opens the menu only when released over that
	 * same area.
	 */
	private final class Pad extends View
	{
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final TouchArtwork artwork = new TouchArtwork(GameActivity.this);
		private TouchLayout layout = new TouchLayout(1, 1);
		private float unit;
		private boolean menuTouch;

		Pad()
		{
			super(GameActivity.this);
			setFocusable(true);
			// Background 0x01000000 has an alpha of one out of 255.
			setBackgroundColor(0x01000000);
			setContentDescription("Direcional à esquerda; X Y Z e A B C à direita. A especial, B soco, C pulo. START e MENU no alto.");
		}

		@Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
		{
			// For example, 1400x700 gives min(700, 1000) = 700.
			unit = Math.min(height, width / 1.4f);
			layout = new TouchLayout(width, height);
		}

		@Override protected void onDraw(Canvas g)
		{
			super.onDraw(g);
			artwork.draw(g, layout, touchKeys, hideTouchControls);
			// During a session both players' names are shown, and the local side is marked by
			// whether this device hosts.
			PlaySession current = net;
			if(current != null)
			{
				artwork.badge(g, layout, false, current.player1Name, "P1" + (current.host ? " · VOCÊ" : ""));
				artwork.badge(g, layout, true, current.player2Name, "P2" + (current.host ? "" : " · VOCÊ"));
			}
			else if(!hideTouchControls)
			{
				artwork.badge(g, layout, false, playerName, "P1");
			}
		}

		@Override public boolean onTouchEvent(MotionEvent event)
		{
			int action = event.getActionMasked();
			// Lifting the last finger or a cancel clears every touch button. The menu opens only
			// if the press began on the menu area and ended there with a real release.
			if(action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP)
			{
				boolean release = menuTouch && action == MotionEvent.ACTION_UP
					&& layout.menu(event.getX(), event.getY());
				menuTouch = false;
				touchKeys = 0;
				invalidate();
				if(release) post(GameActivity.this::menu);
				return true;
			}
			if(action == MotionEvent.ACTION_DOWN && layout.menu(event.getX(), event.getY()))
			{
				menuTouch = true;
				touchKeys = 0;
				return true;
			}
			// Once a press starts on the menu area, the rest of that gesture is ignored for game
			// buttons.
			if(menuTouch)
				return true;
			if(hideTouchControls)
			{
				touchKeys = 0;
				return true;
			}
			// Touches are swallowed without input while a menu is open or before a game is ready.
			if(menuOpen || !ready)
				return true;
			// The mask is rebuilt from every pointer still down, skipping the one being lifted.
			// For example, one finger on the pad and one on a button yields both bits ORed
			// together.
			int next = 0;
			for(int index = 0; index < event.getPointerCount(); index++)
			{
				if(action == MotionEvent.ACTION_POINTER_UP && index == event.getActionIndex())
					continue;
				float x = event.getX(index);
				float y = event.getY(index);
				next |= layout.hit(x, y);
			}
			touchKeys = next;
			invalidate();
			return true;
		}
	}
}
