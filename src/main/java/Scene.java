import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * One resource package: a folder of the jar named like the package ("/m.pak"), whose entries are
 * asked for by name ("/hp0.png"). Text entries are UTF-8. A missing entry reads as null.
 */
public class Scene {
    public String name;

    public Scene(String name) {
        this.name = name;
    }

    /**
     * Returns 0 when the package holds the entry and -1 when it does not.
     */
    public int findEntry(String path) {
        InputStream in = getClass().getResourceAsStream(name + path);
        if (in == null) {
            return -1;
        }
        try {
            in.close();
        } catch (Exception ex) {
        }
        return 0;
    }

    public int indexOf(String path) {
        return findEntry(path);
    }

    public int indexOfFile(String path) {
        return findEntry(path);
    }

    public byte[] readBytes(String path) {
        InputStream in = getClass().getResourceAsStream(name + path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception ex) {
            return null;
        }
    }

    public byte[] readData(String path) {
        return readBytes(path);
    }

    public String readText(String path) {
        byte[] data = readBytes(path);
        try {
            return data == null ? null : new String(data, "UTF-8");
        } catch (Exception ex) {
            return null;
        }
    }

    public Image getImage(String path) {
        byte[] data = readBytes(path);
        return data == null ? null : Image.createImage(data, 0, data.length);
    }

    public Image readImage(String path) {
        return getImage(path);
    }

    /**
     * Entries are read whole on each call, so a package holds nothing open.
     */
    public void close() {
    }
}
