/*
 * Checks game rules computed from stored state: life refill, power-up unlocks, the stored user's
 * maps and purchase token, and the Util helpers for error codes, fail reasons and share text. Each
 * case writes jm.json or jm_user.json through TestSupport and reads the result back through Game,
 * User or Util.
 */
package com.fenrera.jungletheme;

import static com.fenrera.jungletheme.TestSupport.saveGame;
import static com.fenrera.jungletheme.TestSupport.saveUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void startApp() {
        TestSupport.start();
    }

    /**
     * Saves a game with the given lives and maxPuzViewed, a 30-minute refill interval and at most
     * 6 lives. It then moves lifeTimerStart back by the given minutes, using seconds because the
     * timestamp is shifted by minutes times 60. It returns Game.get() once the state is written.
     */
    private static Game game(int lives, int minutesSinceTimerStart, int maxPuzViewed) throws Exception {
        saveGame(0, 1, lives, maxPuzViewed);
        JSONObject game = new JSONObject(Cocos2dxLocalStorage.getItem("jm.json"));
        game.put("lifeTimerStart", Util.getCurrentTimestamp() - minutesSinceTimerStart * 60L);
        Cocos2dxLocalStorage.setItem("jm.json", game.toString());
        return Game.get();
    }

    @Test
    public void livesRefillEveryIntervalUpToTheMaximum() throws Exception {
        // With 30-minute refills: 5 lives after 95 minutes gain 3 and cap at 6, so they are full;
        // 2 lives reach only 5; 0 lives gain none after 20 minutes and one after 31.
        assertTrue(game(5, 95, 0).areLivesFull());
        assertFalse(game(2, 95, 0).areLivesFull());
        assertFalse(game(0, 20, 0).areLivesAvailable());
        assertTrue(game(0, 31, 0).areLivesAvailable());
    }

    @Test
    public void powerUpsUnlockAtTheirPuzzle() throws Exception {
        // One puzzle before powerUpUnlocks[1] nothing is unlocked; at exactly that puzzle, index 1
        // becomes the power-up to grant.
        assertFalse(game(6, 0, Constants.powerUpUnlocks[1] - 1).isAnyPowerUpUnlocked());
        Game unlocked = game(6, 0, Constants.powerUpUnlocks[1]);
        assertTrue(unlocked.isAnyPowerUpUnlocked());
        assertEquals(1, unlocked.getPowerUpToGrant());
    }

    @Test
    public void userMapsAndTokensCarryTheStoredUser() throws Exception {
        saveUser("ref-7", "fb-7");
        User.get();
        HashMap<String, String> base = User.getBaseMap();
        assertEquals("ref-7", base.get("refId"));
        assertEquals("fb-7", base.get("fbid"));
        // An access token that was never stored reads as an empty string in the base map.
        assertEquals("", base.get("fbAccessToken"));
        // The purchase token is the refId, the amount and a run of digits, joined by underscores.
        assertTrue(User.getPurchaseToken(10).matches("ref-7_10_\\d+"));
    }

    @Test
    public void challengeCodesAndShareText() {
        assertTrue(Util.isErrorCode(-3));
        assertFalse(Util.isErrorCode(0));
        assertEquals("no_fbconnect", Util.getFailReason(-2));
        // A code with no known reason reads not_defined; in the share text every placeholder is
        // replaced, including both occurrences of %REF_ID%.
        assertEquals("not_defined", Util.getFailReason(5));
        assertEquals("Get it at L, code R, R for 10", Util.formatShareText("Get it at %GAME_LINK%, code %REF_ID%, %REF_ID% for %CASH_AMT%", "L", "R", "10"));
    }
}
