package app.home;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.forza.sasol.R;
import com.wellaren.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScratchDestroyTest {
    @Test
    public void destroyWithExplore() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().findViewById(R.id.home_fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        c.pause().stop().destroy();
        ActivityController<MainActivity> d = Robolectric.buildActivity(MainActivity.class).setup();
        d.get().showModule(d.get().appContext.dataManager.getModule(2L));
        d.recreate();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
