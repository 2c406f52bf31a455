package app.model;

/** A file attached to a post. */
public class PostAttachment {
    public String id;
    public String url;
    public String contentType;
    public String fileName;
    public long size;
}
