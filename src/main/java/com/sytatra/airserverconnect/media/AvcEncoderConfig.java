/*
 * Maps an H.264 encoder level to fixed capture settings: a landscape frame size, the same size
 * turned to portrait, a bit rate and a frame rate. The constructor picks these with one switch on
 * the level. Profile and level are stored as given. The static helpers turn those constants into
 * short labels for toString. Levels the constructor does not list, such as 3.2, 4 and 4.1, take
 * the default of 1280x720 at 3000000 and 30.
 */
package com.sytatra.airserverconnect.media;

import android.media.MediaCodecInfo.CodecProfileLevel;
import android.util.Size;

public class AvcEncoderConfig {

    /**
     * Fixed 1280x720 sizes that do not depend on any level. The instance fields below vary with
     * the level passed to the constructor.
     */
    public static Size landscapeSize = new Size(1280, 720);
    public static Size portraitSize = new Size(720, 1280);

    /**
     * Raw MediaCodecInfo.CodecProfileLevel constants, kept exactly as passed in and never checked.
     */
    public int level;
    public int profile;

    /**
     * In every branch the portrait size is the landscape size with width and height swapped.
     */
    public Size landscapeResolution;
    public Size portraitResolution;

    /**
     * Set only by the constructor's level switch. For example, level 3.1 gives 2000000 and 30.
     */
    public int bitRate;
    public int frameRate;

    /**
     * Encoder name given by the caller. getAvcConfig passes the codec's own name.
     */
    public String name;

    /**
     * Every branch, including the default, assigns all four derived fields, so none is left null.
     * For example, AVCLevel42 gives 1920x1080 landscape, 1080x1920 portrait, 3000000 and 30.
     */
    public AvcEncoderConfig(String name, int level, int profile) {
        this.level = level;
        this.profile = profile;
        this.name = name;
        // Levels 1 through 2 share one case group, so they all get the CIF-sized settings.
        switch (level) {
            case CodecProfileLevel.AVCLevel1:
            case CodecProfileLevel.AVCLevel1b:
            case CodecProfileLevel.AVCLevel11:
            case CodecProfileLevel.AVCLevel12:
            case CodecProfileLevel.AVCLevel13:
            case CodecProfileLevel.AVCLevel2:
                landscapeResolution = new Size(352, 288); //cif
                portraitResolution = new Size(288, 352); //cif
                this.bitRate = 768000;
                this.frameRate = 25;
                break;

            case CodecProfileLevel.AVCLevel21:
                landscapeResolution = new Size(576, 352);
                portraitResolution = new Size(352, 576);
                this.bitRate = 2000000;
                this.frameRate = 25;
                break;

            case CodecProfileLevel.AVCLevel22:
                landscapeResolution = new Size(720, 576); //pal/secam
                portraitResolution = new Size(576, 720); //pal/secam
                this.bitRate = 2000000;
                this.frameRate = 15;
                break;

            case CodecProfileLevel.AVCLevel3:
                landscapeResolution = new Size(720, 480); //ntsc
                portraitResolution = new Size(480, 720); //ntsc
                this.bitRate = 2000000;
                this.frameRate = 30;
                break;

            case CodecProfileLevel.AVCLevel31:
                landscapeResolution = new Size(1280, 720); //720p
                portraitResolution = new Size(720, 1280); //720p
                this.bitRate = 2000000;
                this.frameRate = 30;
                break;

            // Among the 4.x levels only 4.2 is listed. Levels 4 and 4.1 fall through to the
            // default 720p settings.
            case CodecProfileLevel.AVCLevel42:
                landscapeResolution = new Size(1920, 1080); //1080p
                portraitResolution = new Size(1080, 1920); //1080p
                this.bitRate = 3000000;
                this.frameRate = 30;
                break;

            // All three 5.x levels share the highest settings, including the only 60 frame rate.
            case CodecProfileLevel.AVCLevel5:
            case CodecProfileLevel.AVCLevel51:
            case CodecProfileLevel.AVCLevel52:
                landscapeResolution = new Size(1920, 1080); //1080p
                portraitResolution = new Size(1080, 1920); //1080p
                this.bitRate = 4000000;
                this.frameRate = 60;
                break;

            // fallback
            default:
                // Any level constant not matched above ends up here.
                landscapeResolution = new Size(1280, 720); //720p
                portraitResolution = new Size(720, 1280); //720p
                this.bitRate = 3000000;
                this.frameRate = 30;
        }
    }

    /**
     * Returns a readable label for a profile constant. An unmatched value gives its hexadecimal
     * form, so 255 yields "Unknown: 0xff".
     */
    public static String profileName(int profile) {
        String name;
        switch (profile) {
            case CodecProfileLevel.AVCProfileBaseline:
                name = "Baseline";
                break;
            case CodecProfileLevel.AVCProfileMain:
                name = "Main";
                break;
            case CodecProfileLevel.AVCProfileExtended:
                name = "Extended";
                break;
            case CodecProfileLevel.AVCProfileHigh:
                name = "High";
                break;
            case CodecProfileLevel.AVCProfileHigh10:
                name = "High10";
                break;
            case CodecProfileLevel.AVCProfileHigh422:
                name = "High422";
                break;
            case CodecProfileLevel.AVCProfileHigh444:
                name = "High444";
                break;
            default:
                name = "Unknown: 0x" + Integer.toHexString(profile);
        }
        return name;
    }

    /**
     * The labels drop the dot, so level 3.1 reads "31". As in profileName, an unmatched value
     * falls back to "Unknown: 0x" plus its hexadecimal digits.
     */
    public static String levelName(int level) {
        String name;
        switch (level) {
            case CodecProfileLevel.AVCLevel1:
                name = "1";
                break;
            case CodecProfileLevel.AVCLevel1b:
                name = "1b";
                break;
            case CodecProfileLevel.AVCLevel11:
                name = "11";
                break;
            case CodecProfileLevel.AVCLevel12:
                name = "12";
                break;
            case CodecProfileLevel.AVCLevel13:
                name = "13";
                break;
            case CodecProfileLevel.AVCLevel2:
                name = "2";
                break;
            case CodecProfileLevel.AVCLevel21:
                name = "21";
                break;
            case CodecProfileLevel.AVCLevel22:
                name = "22";
                break;
            case CodecProfileLevel.AVCLevel3:
                name = "3";
                break;
            case CodecProfileLevel.AVCLevel31:
                name = "31";
                break;
            case CodecProfileLevel.AVCLevel32:
                name = "32";
                break;
            case CodecProfileLevel.AVCLevel4:
                name = "4";
                break;
            case CodecProfileLevel.AVCLevel41:
                name = "41";
                break;
            case CodecProfileLevel.AVCLevel42:
                name = "42";
                break;
            case CodecProfileLevel.AVCLevel5:
                name = "5";
                break;
            case CodecProfileLevel.AVCLevel51:
                name = "51";
                break;
            case CodecProfileLevel.AVCLevel52:
                name = "52";
                break;

            default:
                name = "Unknown: 0x" + Integer.toHexString(level);
        }
        return name;
    }

    @Override
    public String toString() {
        // h-res is the landscape size and v-res is the portrait size. Profile and level are shown
        // through the label helpers, not as raw numbers.
        return "Name: " + this.name +
                ", h-res: " + this.landscapeResolution +
                ", v-res: " + this.portraitResolution +
                ", bitRate: " + this.bitRate +
                ", frameRate: " + this.frameRate +
                ", profile: " + profileName(this.profile) +
                ", level: " + levelName(this.level);
    }
}
