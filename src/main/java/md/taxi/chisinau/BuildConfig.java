package md.taxi.chisinau;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
