package com.wellaren.context;

import android.app.Application;
import android.content.Intent;

import com.facebook.drawee.backends.pipeline.Fresco;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** The application: initialises Fresco, loads the app's data file and holds the managers the screens use. */
public class ApplicationContext extends Application {
    public JSONObject appData;

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        appData = loadAppData();
    }

    JSONObject loadAppData() {
        try (InputStream in = getAssets().open("app.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException("app.json", e);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }
}
