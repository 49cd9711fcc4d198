/*
 * Plays one MIDI track at a time from the /mid/ resources through a single shared Player, which
 * playTrack replaces and stopPlayer closes. adjustVolume clamps the shared volume to 0–100, turns
 * sound off below 20, and can restart the first track when the volume is raised from zero.
 * currentTrack and looping keep the last request even while sound is off.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
	
	public static boolean soundEnabled = true;
	private static Player player = null;
	private static String[] trackNames = {
		"open.mid",
		"game.mid",
		"moto.mid",
		"win.mid",
		"lose.mid",
		"logosound.mid"
    };

    static int currentTrack = -1;
    static boolean looping = false;
    static int volume = 80;
	
	/**
	 * A restart is chosen only when raising from exactly 0 and the result reaches 20. From 0, +10
	 * gives 10, which turns sound off instead; +20 gives 20 and plays track 0 looping. A prevScene
	 * of 5 suppresses the restart.
	 */
	public static void adjustVolume(int delta) {
		boolean restartMusic = false;
		if (delta > 0 && volume == 0) {
			restartMusic = true;
		}
		if (GameCanvas.prevScene == 5) {
			restartMusic = false;
		}
		volume += delta;
		volume = Math.max(volume, 0);
		volume = Math.min(volume, 100);

		if (volume < 20) {
			soundEnabled = false;
			stopPlayer();
			return;
		}
		soundEnabled = true;
		if (restartMusic) {
			playTrack(0, true);
		}
		if (player != null) {
			((VolumeControl) ((Controllable) player).getControl("VolumeControl")).setLevel(volume);
		}
	}
	
	/**
	 * Stops, deallocates and then closes the player; a null player is ignored so callers can pass
	 * the field unchecked.
	 */
	private static void closePlayer(Player player) throws MediaException {
		if (player == null) {
			return;
		}
		player.stop();
		player.deallocate();
		player.close();
	}
	
	public static void playTrack(int track, boolean isLoop) {
		if (track < 0 || track >= trackNames.length) {
			return;
		}
		
		currentTrack = track;
		looping = isLoop;
		
		// Track and loop flag are stored before this check, so a request made while muted is still
		// recorded.
		if (!soundEnabled) {
			return;
		}
		
		try {
			closePlayer(player);
			player = null;
			player = Manager.createPlayer("a".getClass().getResourceAsStream(new StringBuffer().append("/mid/").append(trackNames[track]).toString()), "audio/midi");
			player.realize();
			if (isLoop) {
				player.setLoopCount(-1);
			}
			
			VolumeControl control = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
			control.setLevel(volume);
			player.prefetch();
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void stopPlayer() {
		try {
			closePlayer(player);
			player = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
