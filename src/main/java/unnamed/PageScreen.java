/*
 * Loads and draws the numbered story pages. showPage reads layout records from "dataBin.pack" and
 * images from "artefact.pack", paints the fixed parts once into GameBoard's back buffer, and keeps
 * the animated parts in static fields that paint draws each frame and tick advances. All state is
 * static and shared between these calls, and clearImages drops every loaded image and position.
 * The frame counter, reset by showPage, drives both the blinking artefact and the hero animation.
 * When showArtefacts is false nothing is loaded and paint shows only the page number.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class PageScreen {

    /**
     * artefact is the image that blinks or ends the page, sprites are the page images of pages 27
     * to 32 redrawn each frame, and heroSprites are the hero frames loaded for pages 28 to 34.
     */
    private static Image artefact, sprites[], heroSprites[];
    /**
     * Each position is an x,y pair in layout coordinates; offsetX and offsetY are added only when
     * drawing.
     */
    private static int artefactPos[], spritePos[][], heroPos[][];
    private static int page = 0;
    /**
     * The value -1 marks the layout size as not yet read, so showPage reads the "size" record once
     * and keeps it for later pages.
     */
    private static int width = -1, height = -1;
    /**
     * Centring offsets. With a 240 pixel wide screen and a 176 pixel layout, offsetX is (240 -
     * 176) >> 1 = 32.
     */
    private static int offsetX = -1, offsetY = -1;
    /**
     * Frames since the page was shown; tick increments it and paint derives the animation from it.
     */
    private static int frame = 0;
    public static boolean showArtefacts = true;

    /**
     * Sets the tint from row 4 of GameBoard.bgColors before drawing, and creates the screen-sized
     * back buffer only on first use.
     */
    private static void drawBackground() {
        final TintedImageCache backCache = new TintedImageCache("gameBack.pack");
        TintedImageCache.setTint(GameBoard.bgColors[4][0], GameBoard.bgColors[4][1], GameBoard.bgColors[4][2], false);
        if (GameBoard.backBuffer == null) {
            GameBoard.backBuffer = Image.createImage(Screen.width, Screen.height);
            GameBoard.backGraphics = GameBoard.backBuffer.getGraphics();
        }
        GameBoard.drawBackground(backCache, 0, 8);
        Main.sleep(10);
    }

    /**
     * Page numbers above 34 are clamped to 34 before anything is read, so tick can step past the
     * end safely.
     */
    public static void showPage(int pageNumber) {
        clearImages();
        Main.sleep(50);
        if (pageNumber > 34) {
            pageNumber = 34;
        }
        page = pageNumber;
        DataInputStream input;
        ByteArrayInputStream bais;
        // Page 5 reads records "ar4" and "ar5"; page 0 has no predecessor and reads "ar0" for
        // both.
        int previousPage = pageNumber > 0 ? pageNumber - 1 : pageNumber;
        if (showArtefacts && width == -1) {
            // The size record holds two shorts, width then height.
            bais = new ByteArrayInputStream(Settings.loadData("dataBin.pack", "size"));
            input = new DataInputStream(bais);
            try {
                width = input.readShort();
                height = input.readShort();
                offsetX = (Screen.width - width) >> 1;
                offsetY = (Screen.height - height) >> 1;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    input.close();
                    bais.close();
                } catch (Exception e) {
                }
            }
        }
        // The progress value moves from 0 to 10 after the background and to 101 once loading ends.
        GameScreen.setProgress(0);
        frame = 0;
        drawBackground();
        Main.sleep(50);
        GameScreen.setProgress(10);
        if (showArtefacts) {
            artefact = null;
            final TintedImageCache imgCache = new TintedImageCache("artefact.pack");
            int pos[][] = null;
            String names[] = null;
            // Pages 0 to 32 use the "ar" lists, page 33 keeps only page 32's artefact, and page 34
            // loads only the hero sequence below.
            if (pageNumber <= 32) {
                bais = new ByteArrayInputStream(Settings.loadData("dataBin.pack", "ar" + previousPage));
                input = new DataInputStream(bais);
                try {
                    names = Settings.split(input.readUTF(), ',');
                    pos = new int[names.length][2];
                    for (int i = 0; i < names.length; i++) {
                        pos[i][0] = input.readShort();
                        pos[i][1] = input.readShort();
                    }
                    // The last entry of the previous page's list is the artefact. Its two shorts
                    // are kept in artefactPos and used as the x and y that paint draws it at.
                    artefact = imgCache.getImage(names[names.length - 1]);
                    artefactPos = pos[names.length - 1];
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        input.close();
                        bais.close();
                    } catch (Exception e) {
                    }
                }
                bais = new ByteArrayInputStream(Settings.loadData("dataBin.pack", "ar" + pageNumber));
                input = new DataInputStream(bais);
                try {
                    names = Settings.split(input.readUTF(), ',');
                    pos = new int[names.length][2];
                    for (int i = 0; i < names.length; i++) {
                        pos[i][0] = input.readShort();
                        pos[i][1] = input.readShort();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        input.close();
                        bais.close();
                    } catch (Exception e) {
                    }
                }

                if (names != null && pos != null) {
                    // Pages below 27 need no per-frame work because their images are fixed in the
                    // back buffer; pages 27 to 32 keep them in sprites so paint draws them over
                    // the hero each frame.
                    if (pageNumber < 27) {
                        // early pages are drawn straight into the back buffer
                        for (int i = 0; i < names.length; i++) {
                            Image sprite = imgCache.getImage(names[i]);
                            GameBoard.backGraphics.drawImage(sprite, pos[i][0] + offsetX, pos[i][1] + offsetY, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        spritePos = pos;
                        sprites = new Image[names.length];
                        for (int i = 0; i < names.length; i++) {
                            sprites[i] = imgCache.getImage(names[i]);
                        }
                    }
                }

                // Page 0 has no previous page, so its own last entry is baked into the background.
                // Clearing it afterwards stops paint from blinking it.
                if (pageNumber == 0) {
                    artefact = imgCache.getImage(names[names.length - 1]);
                    GameBoard.backGraphics.drawImage(artefact, pos[names.length - 1][0] + offsetX, pos[names.length - 1][1] + offsetY, Graphics.TOP | Graphics.LEFT);
                    artefact = null;
                }
            } else
                if (pageNumber == 33) {

                    bais = new ByteArrayInputStream(Settings.loadData("dataBin.pack", "ar" + previousPage));
                    input = new DataInputStream(bais);
                    try {
                        artefactPos = new int[2];
                        // Page 32's list, read as page 32 reads it; its last entry is the artefact.
                        names = Settings.split(input.readUTF(), ',');
                        for (int i = 0; i < names.length; i++) {
                            artefactPos[0] = input.readShort();
                            artefactPos[1] = input.readShort();
                        }
                        artefact = imgCache.getImage(names[names.length - 1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            input.close();
                            bais.close();
                        } catch (Exception e) {
                        }
                    }
                }

            // Pages 28 to 34 get a hero animation; GameBoard.unloadAssets runs before those images
            // are loaded.
            if (pageNumber > 27 && pageNumber < 35) {
                GameBoard.unloadAssets();
                // hero sprites
                if (pageNumber < 34) {
                    // The cycle plays frames 0, 1, 2, 1: slot 3 shares the image and, once read,
                    // the position of slot 1.
                    heroSprites = new Image[4];
                    heroPos = new int[4][2];
                    for (int i = 0; i < 3; i++) {
                        heroSprites[i] = imgCache.getImage("arAni" + i);
                    }
                    heroSprites[3] = heroSprites[1];
                } else {
                    heroSprites = imgCache.getImages("arAni");
                    heroPos = new int[heroSprites.length][2];
                    artefact = imgCache.getImage("arEnd");
                }
                Main.sleep(10);
                // "herc" holds three x,y pairs; "herc_morfing" holds one pair per "arAni" image
                // followed by the pair for the "arEnd" image.
                bais = new ByteArrayInputStream(Settings.loadData("dataBin.pack", pageNumber < 34 ? "herc" : "herc_morfing"));
                input = new DataInputStream(bais);
                try {
                    // Only three pairs are read for the cycle because slot 3 is copied from slot 1
                    // afterwards.
                    for (int i = 0; i < (pageNumber < 34 ? 3 : heroSprites.length); i++) {
                        heroPos[i][0] = input.readShort();
                        heroPos[i][1] = input.readShort();
                    }
                    if (pageNumber < 34) {
                        heroSprites[3] = heroSprites[1];
                        heroPos[3] = heroPos[1];
                    } else {
                        artefactPos = new int[2];
                        artefactPos[0] = input.readShort();
                        artefactPos[1] = input.readShort();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        input.close();
                        bais.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        GameScreen.setProgress(101);
        // frame is reset again after loading, so the animation starts from its first step however
        // long loading took.
        frame = 0;

        Settings.resetKeys();
    }

    /**
     * Drops every image and position reference, so paint, which checks artefact, sprites and
     * heroSprites for null, draws only the background until showPage loads the next page.
     */
    public static void clearImages() {
        artefact = null;
        artefactPos = null;
        sprites = null;
        spritePos = null;
        heroSprites = null;
        heroPos = null;
        Main.sleep(50);
    }

    public static void paint(final Graphics g) {
        if (showArtefacts) {
            if (heroSprites != null && page >= 34) {
                // On the final page each morph image lasts two frames. With five images, frames 0
                // to 9 show them in turn and from frame 10 the end image stays on screen.
                int morphFrame = frame >> 1;
                if (morphFrame < heroSprites.length) {
                    if (heroSprites[morphFrame] != null) {
                        g.drawImage(heroSprites[morphFrame], heroPos[morphFrame][0] + offsetX, heroPos[morphFrame][1] + offsetY, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    if (artefact != null) {
                        g.drawImage(artefact, artefactPos[0] + offsetX, artefactPos[1] + offsetY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else {
                // draw hero first
                if (heroSprites != null) {
                    // The hero cycle also advances every two frames; frame 7 gives (7 >> 1) % 4 =
                    // 3, which is the slot sharing image 1.
                    int heroFrame = (frame >> 1) % 4;
                    if (heroSprites[heroFrame] != null) {
                        g.drawImage(heroSprites[heroFrame], heroPos[heroFrame][0] + offsetX, heroPos[heroFrame][1] + offsetY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // draw sprites
                if (sprites != null) {
                    for (int i = 0; i < sprites.length; i++) {
                        g.drawImage(sprites[i], spritePos[i][0] + offsetX, spritePos[i][1] + offsetY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // The artefact is visible on frames 0 to 4, 10 to 14 and so on, so it blinks five
                // times and then stays hidden from frame 50.
                if (artefact != null && frame % 10 < 5 && frame < 50) {
                    // draw artefact
                    g.drawImage(artefact, artefactPos[0] + offsetX, artefactPos[1] + offsetY, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            // When showArtefacts is false, nothing is loaded and only the page number is drawn.
            GameScreen.titleFont.drawString(g, Settings.getString("strPage") + " " + page, Screen.width >> 1, Screen.height >> 1, Graphics.HCENTER | Graphics.BASELINE);
        }
    }

    /**
     * Called once per frame; the page keys are handled only when cheats are enabled, and each
     * consumed flag is cleared so one press moves pages once.
     */
    public static void tick() {
        frame++;
        if (Settings.cheatsEnabled) {
            if (Settings.nextPagePressed) {
                Settings.nextPagePressed = false;
                // showPage clamps the number and writes it back into page, so repeated presses
                // stop at page 34.
                page++;
                showPage(page);
                frame = 0;
            }

            if (Settings.skipPagesPressed) {
                Settings.skipPagesPressed = false;
                page += 5;
                showPage(page);
                frame = 0;
            }
        }
    }

    /**
     * Taking license info
     */
    public static int checkLicense() {
        // Returns a random value, or when a match is found that value negated and lowered by a
        // count from the property; the result is also stored in Settings.properties under the
        // property name.
        MIDlet midlet = Main.midlet;
        Hashtable hashtable = Settings.properties;
        String lic = "LRU";
        // The licence key is passed to Settings.decode as its second argument.
        int isTrial = Settings.licenseKey;
        int f = Settings.randomInt();
        try {
            String k = new String(Settings.licensePropertyName);
            String v = midlet.getAppProperty(k);
            int val = 0;
            // lic becomes the looked-up string for the "LRU" key, and decoding it gives the check
            // string used in both tests below.
            lic = Settings.getString(lic);
            String check = new String(Settings.decode(lic, isTrial, false));
            boolean found = false;
            // found is true at once when the decoded string equals fullLicense; otherwise, if the
            // property starts with the scheme prefix, the scheme and host prefixes are stripped
            // and the first '/' part is searched for any '$' piece of the check string.
            if (!(found = check.equals(new String(Settings.fullLicense)))
                    && v.startsWith(new String(Settings.schemePrefix))) {
                if (v.startsWith(new String(Settings.schemePrefix))) {
                    v = v.substring(Settings.schemePrefix.length);
                }
                if (v.startsWith(new String(Settings.hostPrefix))) {
                    v = v.substring(Settings.hostPrefix.length);
                }
                lic = v;
                String splits[] = Settings.split(lic, '/');
                String checks[] = Settings.split(check, '$');
                for (int i = 0; i < checks.length; i++) {
                    if (splits[0].indexOf(checks[i]) >= 0) {
                        found = true;
                        break;
                    }
                }
            }
            // count the zero bytes of the property masked with the key
            byte[] b = new byte[v.length()];
            // j wraps around the property name, so with a four character name and a ten character
            // value j runs 0, 1, 2, 3, 0, 1, 2, 3, 0, 1.
            for (int i = 0, j = 0; i < b.length; i++, j++) {
                if (j >= k.length()) {
                    j = 0;
                }
                b[i] = (byte) (k.charAt(j) & v.charAt(i));
                if (b[i] == 0) {
                    val++;
                }
            }
            if (found) {
                // With val 3, a name of length 8 and f 100, the result is -(3 * 8) - 100 = -124.
                f = -(val * k.length()) - f;
            }
            // Any exception in the steps above skips this store and the random f is returned
            // unchanged.
            hashtable.put(k, f + "");
        } catch (Exception e) {
        }
        return f;
    }
}
