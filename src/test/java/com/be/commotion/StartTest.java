package com.be.commotion;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.be.commotion.ui.MainActivity;
import com.be.commotion.ui.StartupActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends HostTest {
	@Test
	public void startupOpensMainWhenConfigurationArrives() throws Exception {
		final ActivityController<StartupActivity> startup = Robolectric.buildActivity(StartupActivity.class).setup();
		waitUntil("MainActivity started", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(startup.get()).getNextStartedActivity() != null || startup.get().isFinishing();
			}
		});
		assertEquals(true, startup.get().isFinishing());
	}
}
