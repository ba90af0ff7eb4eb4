/*
 * Checks behaviour shared by the library's base activities. It covers how each base activity keeps
 * the static GzData.STATUS_APP in step with the lifecycle, and how GzBaseActivity opens the
 * more-games page. assertAppStateTracked runs one lifecycle script on an empty subclass of each
 * base type. The more-games tests take the started intent, build MoreGamesActivity from it, and
 * inspect the URL its WebView loaded and its close button.
 */
package com.ralvivia.DragonWarTCG_AND;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.obvono.lib.controls.GzBaseActivity;
import com.obvono.lib.controls.GzBaseActivityKT;
import com.obvono.lib.controls.GzBaseActivityLGT;
import com.obvono.lib.controls.GzBaseActivitySKT;
import com.obvono.lib.controls.GzBaseNativeActivity;
import com.obvono.lib.utils.GzData;
import com.obvono.lib.utils.GzData.GAME_TYPE;
import com.obvono.lib.utils.GzData.P_TYPE;
import com.obvono.lib.utils.GzPrefData;
import com.obvono.lib.utils.GzUtil;
import com.obvono.lib.utils.MoreGamesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	/**
	 * Exposes both startMoreGames forms with app id 12, the arcade type and the Google p_type.
	 */
	public static class Game extends GzBaseActivity {
		void moreGames(GAME_TYPE hidden) {
			startMoreGames(this, 12, GAME_TYPE.GZ_GAME_TYPE_ARCADE, P_TYPE.GZ_PTYPE_GOOGLE, hidden);
		}

		void moreGames(float widthRate, float heightRate) {
			startMoreGames(this, 12, GAME_TYPE.GZ_GAME_TYPE_ARCADE, P_TYPE.GZ_PTYPE_GOOGLE, widthRate, heightRate);
		}
	}

	public static class NativeGame extends GzBaseNativeActivity {
	}

	public static class KtGame extends GzBaseActivityKT {
	}

	public static class LgtGame extends GzBaseActivityLGT {
	}

	public static class SktGame extends GzBaseActivitySKT {
	}

	private final Locale locale = Locale.getDefault();
	private Application app;

	@Before
	public void setUp() {
		app = AppHost.start();
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
	}

	/**
	 * Walks one activity type through pause, resume, a move to another activity of the app,
	 * destruction and back presses, checking STATUS_APP after each. It also checks that pausing
	 * stores the type's name under GZ_MAIN_CLASS.
	 */
	private void assertAppStateTracked(Class<? extends Activity> type) {
		GzPrefData pref = GzPrefData.getGzPreference(app);
		ActivityController<? extends Activity> game = Robolectric.buildActivity(type).setup();
		assertEquals(GzData.RESUME_APP, GzData.STATUS_APP);

		game.pause();
		assertEquals(GzData.PAUSED_APP, GzData.STATUS_APP);
		assertEquals(type.getName(), pref.getString(GzData.GZ_MAIN_CLASS, null));

		game.resume();
		assertEquals(GzData.RESUME_APP, GzData.STATUS_APP);
		// Starting another activity of the app before pausing keeps RESUME_APP, so moving to one's
		// own screen is not counted as going to the background.
		game.get().startActivity(new Intent(app, Game.class));
		game.pause();
		assertEquals(GzData.RESUME_APP, GzData.STATUS_APP);

		ActivityController<Game> next = Robolectric.buildActivity(Game.class).setup();
		game.stop().destroy();
		// While the second activity lives, destroying the first keeps RESUME_APP; only destroying
		// the last gives DESTORY_APP.
		assertEquals(GzData.RESUME_APP, GzData.STATUS_APP);

		next.pause().stop().destroy();
		assertEquals(GzData.DESTORY_APP, GzData.STATUS_APP);

		// Back on a screen above another stays in the app; back on the task's root leaves it.
		ActivityController<? extends Activity> upper = Robolectric.buildActivity(type).setup();
		// Not the task root, so back counts as moving within the app.
		shadowOf(upper.get()).setIsTaskRoot(false);
		upper.get().onBackPressed();
		upper.pause();
		assertEquals(GzData.RESUME_APP, GzData.STATUS_APP);
		ActivityController<? extends Activity> last = Robolectric.buildActivity(type).setup();
		last.get().onBackPressed();
		last.pause();
		// Back on the root pauses as PAUSED_APP, and destroying it then gives DESTORY_APP.
		assertEquals(GzData.PAUSED_APP, GzData.STATUS_APP);
		last.stop().destroy();
		assertEquals(GzData.DESTORY_APP, GzData.STATUS_APP);
	}

	@Test
	public void everyBaseActivityTracksTheAppState() {
		assertAppStateTracked(Game.class);
		assertAppStateTracked(NativeGame.class);
		assertAppStateTracked(KtGame.class);
		assertAppStateTracked(LgtGame.class);
		assertAppStateTracked(SktGame.class);
	}

	private MoreGamesActivity openMoreGames(Game game) {
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(MoreGamesActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MoreGamesActivity.class, intent).setup().get();
	}

	/**
	 * Returns the first direct child of the given type in the page's top layout, the first view
	 * under android.R.id.content, and fails the test if there is none.
	 */
	private static <T> T child(Activity page, Class<T> type) {
		ViewGroup layout = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < layout.getChildCount(); i++)
			if (type.isInstance(layout.getChildAt(i)))
				return type.cast(layout.getChildAt(i));
		throw new AssertionError("no " + type.getSimpleName());
	}

	@Test
	public void moreGamesOpensTheCatalogueForTheLanguage() {
		Locale.setDefault(Locale.US);
		Game game = Robolectric.buildActivity(Game.class).setup().get();
		game.moreGames(GAME_TYPE.GZ_GAME_TYPE_NOTHING);
		MoreGamesActivity page = openMoreGames(game);
		// US locale and GZ_GAME_TYPE_NOTHING: production host, lang=en and no hidden_tab
		// parameter.
		assertEquals("http://ads.catalog-host.example/aplatform/static/applist.php?lang=en&app_id=12&tab=3&openurl=openURL&check_yn=y&p_type=1",
				shadowOf(child(page, WebView.class)).getLastLoadedUrl());
		assertEquals("Close", child(page, Button.class).getText().toString());

		Locale.setDefault(Locale.KOREA);
		// isMoregamesTest switches to the test host, the social type adds hidden_tab=1, and the
		// Korean locale gives lang=ko and a Korean close label.
		GzUtil.isMoregamesTest = true;
		game.moreGames(GAME_TYPE.GZ_GAME_TYPE_SOCIAL);
		page = openMoreGames(game);
		assertEquals("http://dev3.test-host.example/aplatform/static/applist.php?lang=ko&app_id=12&tab=3&openurl=openURL&hidden_tab=1&check_yn=y&p_type=1",
				shadowOf(child(page, WebView.class)).getLastLoadedUrl());
		assertEquals("닫기", child(page, Button.class).getText().toString());
	}

	@Test
	public void moreGamesCloseButtonIsSizedByTheRatesAndFinishesThePage() {
		ActivityController<Game> game = Robolectric.buildActivity(Game.class).setup();
		game.get().moreGames(0.25f, 0.1f);
		game.pause();
		// Opening more games and then pausing keeps RESUME_APP, since the app's own page takes
		// over.
		assertEquals(GzData.RESUME_APP, GzData.STATUS_APP);

		MoreGamesActivity page = openMoreGames(game.get());
		Button close = child(page, Button.class);
		int screenWidth = page.getResources().getDisplayMetrics().widthPixels;
		// Both sides come from the screen width times a rate, truncated: on a 320-pixel-wide
		// screen, 0.25 gives 80 and 0.1 gives 32.
		assertEquals((int) (screenWidth * 0.25f), close.getLayoutParams().width);
		assertEquals((int) (screenWidth * 0.1f), close.getLayoutParams().height);
		assertFalse(page.isFinishing());

		close.performClick();
		assertTrue(page.isFinishing());
	}
}
