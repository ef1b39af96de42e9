package svs.homepharmacy.homepharmacy;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
