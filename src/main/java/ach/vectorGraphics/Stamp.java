package ach.vectorGraphics;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

/**
 * A stamp to place on a picture: an image (type 1, content is its name or
 * URL) or a text (type 0) whose %DATE and %TIME become the date and time
 * it is placed.
 */
public class Stamp implements Serializable {
    public static final int TEXT = 0;
    public static final int IMAGE = 1;

    public String name;
    public int type;
    public String content;

    public Stamp(String name, int type, String content) {
        this.name = name;
        this.type = type;
        this.content = content;
    }

    /**
     * @return the text with the date and time of now
     */
    String getText() {
        Date now = new Date();
        return content.replace("%DATE", DateFormat.getDateInstance().format(now))
                .replace("%TIME", DateFormat.getTimeInstance().format(now));
    }
}
