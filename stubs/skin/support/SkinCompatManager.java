// Stand-in for Android-skin-support's SkinCompatManager. Only the default skin exists here; its
// name is "".
package skin.support;

public class SkinCompatManager {
    private static final SkinCompatManager INSTANCE = new SkinCompatManager();

    private SkinCompatManager() {
    }

    public static SkinCompatManager getInstance() {
        return INSTANCE;
    }

    public String getCurSkinName() {
        return "";
    }
}
