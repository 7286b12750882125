package com.lorredor.xiaoneitong;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestBase {

    @Test
    public void startShowsWelcomeThenLoginWhenNoUserIsSaved() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WelcomeScreen.class.getName(), launcher.getComponent().getClassName());
        Activity welcome = Robolectric.buildActivity(WelcomeScreen.class, launcher).setup().get();

        idleFor(1900);
        assertNull(shadowOf(app).getNextStartedActivity());
        idleFor(200);
        LoginActivity login = follow(LoginActivity.class);
        assertEquals(true, welcome.isFinishing());
        assertEquals("", text(login, R.id.username_edt));
    }
}
