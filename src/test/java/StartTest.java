import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class StartTest {
    @Test
    public void reachesTitleMenu() throws Exception {
        HeadlessGame.toTitle();
        assertTrue(MusicPlayer.soundEnabled);
    }
}
