// Stand-in for Android-skin-support's SkinCompatSupportable: a view or screen that re-applies
// its skin colours.
package skin.support.widget;

public interface SkinCompatSupportable {
    void applySkin();
}
