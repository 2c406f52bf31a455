package com.wellaren.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.forza.sasol.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnTheFirstModule() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Forum", ((TextView) activity.findViewById(R.id.module_title)).getText().toString());
    }
}
