package com.wellaren.data;

/** View options of one forum module (the "options" of its entry in the app's data file). */
public class Forum {
    private final Module module;

    /**
     * Every getter reads module.options, so the module's entry needs an "options" object.
     */
    public Forum(Module module) {
        this.module = module;
    }

    public boolean getIsViewImageOnTouch() {
        // Defaults when absent: view image on touch is on, and right-to-left text and the external
        // browser are off.
        return module.options.optBoolean("viewImageOnTouch", true);
    }

    public boolean getIsTextRTL() {
        return module.options.optBoolean("textRtl", false);
    }

    public boolean getIsOpenLinkExtBrowser() {
        return module.options.optBoolean("openLinkExtBrowser", false);
    }
}
