// Stand-in for the BBS mod's BBSMod (another mod, not served here).
package mchorse.bbs_mod;

import java.io.File;

public class BBSMod {
    /** config/bbs/assets in the game folder. */
    public static File getAssetsFolder() {
        return new File("config/bbs/assets");
    }
}
