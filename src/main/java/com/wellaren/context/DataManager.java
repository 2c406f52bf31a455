package com.wellaren.context;

import com.wellaren.data.Forum;
import com.wellaren.data.Module;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/** The modules of the app's data file. */
public class DataManager {
    public final List<Module> modules = new ArrayList<>();

    public DataManager(JSONArray json) {
        for (int i = 0; i < json.length(); i++) {
            modules.add(new Module(json.optJSONObject(i)));
        }
    }

    public Module getModule(long moduleId) {
        for (Module module : modules) {
            if (module.id == moduleId) {
                return module;
            }
        }
        return null;
    }

    public Forum getForum(Long moduleId) {
        return new Forum(getModule(moduleId));
    }
}
