package drawable;

/**
 * Lightweight handle to a sprite sheet image by file name and frame.
 */
public final class Image {

    // Fields

    public int frame;
    public String fileName;
    public boolean flipped;
    public float scale;
    public int index;

    /**
     * @param file   image filename
     */
    public Image(String file, int frame)
    {
        // scale, index and flipped stay at defaults.
        this.fileName = file;
        this.frame = frame;
    }

    /**
     * @param file    image filename
     */
    public Image(String file, boolean flipped, float scale, int index)
    {
        // Parameters are stored as given. frame stays 0.
        this.fileName = file;
        this.flipped = flipped;
        this.scale = scale;
        this.index = index;
    }

    /**
     * Loads and returns the {@link engine.SpriteSheet} for this image.
     *
     * @return sprite sheet asset
     */
    public engine.SpriteSheet getAsset()
    {
        // Loads by file name on each call.
        return engine.SpriteSheet.loadSheet(fileName);
    }

    @Override
    public String toString()
    {
        return "Image:" + fileName + ">" + frame;
    }
}
