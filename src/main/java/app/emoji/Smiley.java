package app.emoji;

/** A two-string pair: an emoticon code and its HTML, or a label and its value. */
public class Smiley {
    public String code;
    public String html;
    public String label;
    public String value;

    /**
     * Leaves all four fields null; fill either code and html or label and value.
     */
    public Smiley() {
    }

    public Smiley(String code, String html) {
        this.code = code;
        this.html = html;
    }
}
